/*
 * Runs a two-team basketball match on an MIDP canvas, together with its menus, options, high-score
 * table and saved match. A game thread calls step every 50 ms of game time under lock. Each step
 * merges the keys, runs the clocks, updates both teams and moves the ball, and the thread then
 * repaints; paint takes the same lock. The ball is a small state machine: flyTo starts a flight,
 * moveBall advances it, and arrive or ballDown settle it and call setPlayPhase. That call switches
 * between inbound, live play and the pause after a score. Menu choices go through commandAction to
 * startGame, which calls setUp and then play; resumePrevious rebuilds a match from the saved
 * string instead.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/*
 * The game canvas: game thread, drawing, keys, menus, the ball and the match rules.
 * Court pixels: x = world x >> 10, y = FLOOR_Y + (depth >> 11) - (height >> 10).
 */
public final class RaceScreen extends Canvas implements Runnable, CommandListener {

    static final int FLOOR_Y = 40;               // court pixel row of depth 0
    /**
     * Shifted right by 10 this is court pixel 136, where paintCourt draws the centre line.
     */
    static final int CENTRE_X = 139264;          // centre line
    /**
     * Shifted right by 11 this puts the rims 41 pixels below FLOOR_Y; setUp orders the hoop and
     * net draw nodes around this depth.
     */
    static final int MID_DEPTH = 83968;          // depth of the rims
    static final int STEP_MS = 50;               // fixed frame step of the game thread
    /**
     * In milliseconds; runClocks counts it down and paintHud shows it as minutes and seconds, so
     * 120000 starts at 2:00.
     */
    static final int MATCH_MS = 120000;          // match clock
    /**
     * 240 tenths are 24 seconds; once elapsedTicks reaches timeLimit, runClocks gives the ball to
     * the other side.
     */
    static final int POSSESSION = 240;           // possession clock, tenths of a second
    /**
     * nextAttempt ends the contest once attemptCount reaches this.
     */
    static final int ATTEMPTS = 5;               // contest attempts

    // left hoop image and right hoop image (court pixels); the rims (world x)
    static final int leftHoopX = -25;
    static final int leftHoopY = 26;
    static final int rightHoopX = 235;
    static final int rightHoopY = 26;
    /**
     * Shifted right by 10 the two rims are court pixels 29 and 242, which are the centres of the
     * arcs paintCourt draws.
     */
    static final int leftRimX = 29841;
    static final int rightRimX = 248687;
    static final int ballRadius = 3072;          // ball radius; height of a ball on the floor

    /**
     * Scratch output of setScreenPos: pixel x, then pixel y.
     */
    static final int[] screenPos = new int[2];
    /**
     * Horizontal scroll that paintCourt sets from the ball's x; paintCourt resets the vertical
     * part to zero.
     */
    static final int[] scrollOffset = new int[2];
    static Camera[] drawNodes = new Camera[9];   // 0..3 units, 4, 5 hoops, 6 ball, 7, 8 nets
    /**
     * Ends of the draw list that Camera.insertAfter builds; paintCourt walks it from the tail
     * through prevNode.
     */
    static Camera drawListHead;
    static Camera drawListTail;
    static boolean ballVisible;
    static boolean threePointer;
    static Controller ballSprite;
    static Image leftHoopImage;
    static Image rightHoopImage;

    // base stats of the teams (speed, skill, attack, alert); the names are texts 200 + row
    static final short[][] TEAM_STATS = {
        {1200, 8, 9, 6}, {1150, 9, 8, 5}, {1250, 7, 8, 7},
        {1100, 10, 9, 4}, {1300, 7, 7, 6}, {1180, 8, 10, 5}};
    // the strength lost to each difficulty, as Team.randomizeStats takes it off
    static final int[] STAT_PENALTY = {12, 8, 2};
    /**
     * Taken off the speed column before it is scaled into a strength; indexed by difficulty, like
     * STAT_PENALTY.
     */
    static final int[] SPEED_PENALTY = {200, 150, 0};
    /**
     * Half-width of the contest gauge's target band, in gauge units out of 100, for each
     * difficulty; paintHud draws the band around the centre.
     */
    static final int[] GAUGE_TOLERANCE = {12, 8, 5};
    /**
     * A quarter wave of sine in 5 degree steps scaled by 1024, from 0 to 90 degrees; sine()
     * mirrors it into a full turn of 72 steps.
     */
    static final int[] SINES = {0, 89, 178, 265, 350, 433, 512, 587, 658, 724, 784, 839, 887, 928, 962, 989, 1008, 1020, 1024};

    ScoreMidlet midlet;
    /**
     * Set at the end of the constructor only when storage is ready; resumePrevious, saveOptions
     * and saveGame do nothing without it.
     */
    boolean started;
    /**
     * run keeps looping only while this field still refers to its own thread, so clearing it stops
     * the loop after the current frame.
     */
    Thread thread;
    /**
     * Held by step and paint, and by startGame and resumePrevious while they rebuild the match, so
     * neither a frame nor a paint sees a half-built match.
     */
    final Object lock = new Object();
    boolean paused;
    boolean inGame;
    boolean submitPending;
    /**
     * Bits of the keys held down, set and cleared through maskOf.
     */
    long keys;
    /**
     * Bits of keys pressed since the last frame; step ORs them into the held keys and clears them,
     * so a tap that ends between two frames still counts once.
     */
    long pressed;
    /**
     * The previous frame's key bits, used to find presses and releases as edges.
     */
    long lastKeys;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Controller[] unitSprites = new Controller[2];
    Controller markerSprite;
    Controller netSprite;
    Player player;
    boolean soundOn = true;
    List menu;
    Form options;
    ChoiceGroup difficultyChoice;
    ChoiceGroup soundChoice;
    /**
     * The screen showScreen moves to after the next Alert; showScreen clears it once used.
     */
    Displayable alertNext;
    Command okCommand;
    Command backCommand;
    Command menuCommand;
    Command exitCommand;
    // texts 100..160 for paint: MicroEmulator finds the MIDlet's resources on the MIDlet's own
    // threads, not on the event thread that paints
    String[] labels = new String[61];

    Team[] teams;
    /**
     * The TEAM_STATS rows of teams[0] and teams[1]; they are saved with the match so
     * resumePrevious can rebuild the same teams.
     */
    int[] teamRows = new int[2];
    /**
     * points[1] belongs to the player's team, and finishMatch submits it as the score.
     */
    int[] points = new int[2];
    Team playerTeam;
    Team focusTeam;
    Unit actingUnit;                             // the unit acting: shooter, passer
    Unit lastHolder;                             // the last holder
    Unit passTarget;

    // the ball: x, height, depth, and its flight
    int posX;
    int posY;
    int posZ;
    int ballState;                               // 1 shot, 2 pass, 3 held, 4 through the net, 5 off the rim, 6 loose
    /**
     * During a flight this is the height change of the last frame; while the ball falls through
     * the net it is a speed per second that moveBall lowers each frame.
     */
    int ballVelocity;
    boolean ballSettled;
    /**
     * Start and target of the current flight, which moveBall interpolates between.
     */
    int startPosX;
    int startPosY;
    int startPosZ;
    int targetX;
    int targetY;
    int targetZ;
    /**
     * flyTo derives moveFactor from moveSpeed and moveLimit from moveFactor; moveTicks counts the
     * milliseconds flown so far.
     */
    int moveSpeed;
    int moveFactor;
    int moveLimit;
    int moveTicks;
    /**
     * Read by arrive when a shot lands: true sends the ball through the net, false off the rim.
     */
    boolean shotGoesIn;
    /**
     * Set by tossUp; the first landing after it starts live play.
     */
    boolean kickOff;
    /**
     * Set when a shot misses; in the next frame in which a unit holds the ball, stats[3] of that
     * unit's team is counted up.
     */
    boolean reboundLive;
    int scoredSide;

    int gameMode;                                // 0 match, 2 free specials, 3 training, 4 contest
    int difficulty = 1;
    int playPhase;                               // 1 inbound, 2 live, 3 after a score
    /**
     * Whole seconds of the intro; paintHud counts down 3 minus this.
     */
    int introSeconds;
    /**
     * Tenths of the possession clock used so far, capped at timeLimit.
     */
    int elapsedTicks;
    int timeLimit = POSSESSION;
    /**
     * Milliseconds not yet worth a whole tenth.
     */
    int clockRest;
    int matchClock;
    boolean timerStopped;
    boolean inboundWaiting;
    boolean backcourtOpen;
    boolean deadBall;
    boolean isBusy;
    boolean finished;
    int stealCooldown;
    /**
     * Chooses points and text in setPlayPhase(3): kinds 1 and 4 score three and the others two,
     * and kinds 2 and 5 add no shot stat.
     */
    int outcomeKind;
    /**
     * Cleared by setPlayPhase(1) before both teams call applyBoost; if it is not zero afterwards,
     * the bonus text shows for 2.5 seconds.
     */
    int bonusIndex;
    int bonusPoints;
    long bonusTimer;
    /**
     * Eight rows by two teams, shown by paintResults and rebuilt by setUp.
     */
    int[][] matchStats = new int[8][2];
    int minStrength;
    int strengthSpread;
    boolean rightSwish;
    boolean leftSwish;
    Controller rightNet;
    Controller leftNet;

    boolean gaugeActive;
    /**
     * Runs from 0 to 100 and back; 50 is the centre of the bar.
     */
    int gauge;
    long gaugeStart;
    int gaugeDelta;
    int gaugeTolerance;
    int attemptCount;
    int successBits;
    int sceneState;                              // 0 intro, 1 play, 2 results, 3 a miss shown
    long sceneTime;
    /**
     * Milliseconds left for statusText; when it runs out, the text goes and a shown miss returns
     * to play.
     */
    long stateTimer;
    String statusText;

    /**
     * Loads the settings, the texts and the sprites and registers the canvas commands; loadSprite
     * throws IOException when an image's bytes are missing.
     */
    public RaceScreen(ScoreMidlet midlet) throws IOException {
        this.midlet = midlet;
        // a false answer leaves the trial or save-failure form on screen
        if (!midlet.initStorage()) {
            return;
        }
        // The stored difficulty is an index 0 to 2 into the penalty and tolerance tables, as
        // saveOptions writes it.
        String value = midlet.getString("difficulty");
        if (value != null) {
            this.difficulty = Integer.parseInt(value);
        }
        // Sound stays on unless the stored value is exactly "0", so a missing value means on.
        this.soundOn = !"0".equals(midlet.getString("sound"));
        // Texts 100 to 160 are copied here, on the thread that builds the canvas, for label() to
        // use while painting.
        for (int id = 100; id <= 160; id++) {
            this.labels[id - 100] = getText(id);
        }
        this.unitSprites[0] = Controller.load(this, 0x10);
        this.unitSprites[1] = Controller.load(this, 0x11);
        this.markerSprite = Controller.load(this, 0x20);
        ballSprite = Controller.load(this, 0x21);
        this.netSprite = Controller.load(this, 0x22);
        leftHoopImage = loadSprite(0x45);
        rightHoopImage = loadSprite(0x46);
        this.menuCommand = new Command(getText(117), Command.BACK, 1);
        this.exitCommand = new Command(getText(9), Command.EXIT, 2);
        this.okCommand = new Command(getText(118), Command.OK, 1);
        this.backCommand = new Command(getText(22), Command.BACK, 1);
        addCommand(this.menuCommand);
        addCommand(this.exitCommand);
        setCommandListener(this);
        this.started = true;
    }

    // ---- geometry -------------------------------------------------------------------------

    public static final int clamp(int value, int low, int high) {
        // For example clamp(130, 0, 100) gives 100 and clamp(-4, 0, 100) gives 0.
        return value < low ? low : value > high ? high : value;
    }

    /**
     * Integer square root of dx² + dy², found bit by bit. For 3 and 4 the square is 25: the trial
     * bit falls to 16, root becomes 16, then 8, then 5 after the last bit, and 5 is returned.
     */
    public static final int vectorLength(int dx, int dy) {
        // The squares are summed as long, so components across the full int range do not overflow.
        long square = (long) dx * dx + (long) dy * dy;
        long root = 0L;
        long bit = 1L << 62;
        // Starts the trial bit at the highest power of four not above the square.
        while (bit > square) {
            bit >>= 2;
        }
        while (bit != 0L) {
            if (square >= root + bit) {
                square -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }

    // scales v to the length len; a zero vector stays zero
    public static final void normalizeVector(int[] v, long len) {
        // For example (3, 4) with len 10 becomes (6, 8); the product is taken in long, so large
        // len does not overflow.
        int length = vectorLength(v[0], v[1]);
        if (length != 0) {
            v[0] = (int) (v[0] * len / length);
            v[1] = (int) (v[1] * len / length);
        }
    }

    // adds (dx, dy) scaled to len; a negative len pushes away
    public static final void moveVector(int[] v, int dx, int dy, int len) {
        // For example v = (0, 0), dx = 3, dy = 4 and len 10 gives (6, 8), and len -10 gives (-6,
        // -8).
        int length = vectorLength(dx, dy);
        if (length != 0) {
            v[0] += (int) ((long) dx * len / length);
            v[1] += (int) ((long) dy * len / length);
        }
    }

    // true when the segment (x1, y1)-(x2, y2) passes within r of (cx, cy)
    public static final boolean circlesCollide(int x1, int y1, int x2, int y2, int cx, int cy, long r) {
        // Projects the centre onto the segment. For (0,0)-(100,0) and centre (50,10), span is
        // 10000, along is 5000, f is 512, the offset becomes (0, 10), and 100 is compared with r².
        long dx = x2 - x1;
        long dy = y2 - y1;
        long px = cx - x1;
        long py = cy - y1;
        long span = dx * dx + dy * dy;
        long along = px * dx + py * dy;
        // When the projection falls before the start, or the segment has zero length, the distance
        // is measured from (x1, y1).
        if (span != 0L && along > 0L) {
            if (along >= span) {
                px = cx - x2;
                py = cy - y2;
            } else {
                // the closest point of the segment, as a fraction of 1024
                long f = (along << 10) / span;
                px -= dx * f >> 10;
                py -= dy * f >> 10;
            }
        }
        return px * px + py * py <= r * r;
    }

    // 0 +x, 1 +depth, 2 -x, 3 -depth
    public static final int quadrantOf(int dx, int dy) {
        // Ties go to the x axis; for example (-5, 3) gives 2 and (2, -7) gives 3.
        if (Math.abs(dx) >= Math.abs(dy)) {
            return dx >= 0 ? 0 : 2;
        }
        return dy > 0 ? 1 : 3;
    }

    public static final int oppositeDirection(int heading) {
        // Headings run 0 to 7; adding 4 and masking with 7 wraps, so 6 gives 2.
        return heading + 4 & 7;
    }

    // turns v by degrees (multiples of 5)
    public final void rotateVector(int[] v, int degrees) {
        // The double modulo brings negative angles into 0..359 before the division into 5 degree
        // steps; any other angle drops to the step below.
        int step = (degrees % 360 + 360) % 360 / 5;
        int sin = sine(step);
        // The cosine is the sine 18 steps, that is 90 degrees, later. For -90 degrees the step is
        // 54, sin is -1024 and cos 0, so (x, y) becomes (y, -x).
        int cos = sine(step + 18);
        int x = v[0];
        int y = v[1];
        v[0] = (int) (((long) x * cos - (long) y * sin) >> 10);
        v[1] = (int) (((long) x * sin + (long) y * cos) >> 10);
    }

    static final int sine(int step) {
        // Step 20, for 100 degrees, has quarter 2 and lies in the second quarter, so it reads
        // SINES[16] = 1008, about 0.984 × 1024.
        step %= 72;
        int quarter = step % 18;
        switch (step / 18) {
            case 0: return SINES[quarter];
            case 1: return SINES[18 - quarter];
            case 2: return -SINES[quarter];
            default: return -SINES[18 - quarter];
        }
    }

    // world (x, height, depth) to court pixels
    public final void setScreenPos(int x, int height, int depth) {
        // For the ball at the centre on the floor: 139264 >> 10 = 136, and 40 + (83968 >> 11) -
        // (3072 >> 10) = 40 + 41 - 3 = 78.
        screenPos[0] = x >> 10;
        screenPos[1] = FLOOR_Y + (depth >> 11) - (height >> 10);
    }

    // court pixels at a given depth to world: out = x, height, depth
    public final void setVectorFromScreen(int[] out, int sx, int sy, int depth) {
        // The inverse of setScreenPos for the height: pixel (136, 78) at depth 83968 gives height
        // (40 + 41 - 78) << 10 = 3072.
        out[0] = sx << 10;
        out[1] = (FLOOR_Y + (depth >> 11) - sy) << 10;
        out[2] = depth;
    }

    // ---- resources, texts, screens ---------------------------------------------------------

    public final Image loadSprite(int id) throws IOException {
        byte[] data = ScoreMidlet.readResourceBytes(ScoreMidlet.buildResourcePath(id, "png"));
        if (data == null) {
            throw new IOException();
        }
        return Image.createImage(data, 0, data.length);
    }

    public final String getText(int id) {
        return this.midlet.getText(id);
    }

    final String label(int id) {
        return this.labels[id - 100];
    }

    public final Alert createAlert(String title, String text, Image image, AlertType type, Displayable next) {
        // The next showScreen of this alert moves to next once the alert is dismissed.
        this.alertNext = next;
        return new Alert(title, text, image, type);
    }

    public final void showScreen(Displayable screen) {
        Display display = Display.getDisplay(this.midlet);
        // Display.setCurrent(alert, next) needs a screen to follow; an alert shown without one
        // goes through the plain setCurrent.
        if (screen instanceof Alert && this.alertNext != null) {
            display.setCurrent((Alert) screen, this.alertNext);
            this.alertNext = null;
        } else {
            display.setCurrent(screen);
        }
    }

    // after construction: a saved match goes on from a restart, else the menu
    public final void resumePrevious() {
        if (!this.started) {
            return;
        }
        String saved = this.midlet.getString("match");
        if (saved == null) {
            showMenu();
            return;
        }
        // Reads eight comma-separated decimal fields in saveGame's order, e.g.
        // "0,1,2,5,10,8,61500,1". Only digits and commas are expected, and fields past the eighth
        // are ignored.
        int[] v = new int[8];
        int field = 0;
        for (int i = 0; i < saved.length() && field < v.length; i++) {
            char c = saved.charAt(i);
            if (c == ',') {
                field++;
            } else {
                v[field] = v[field] * 10 + (c - '0');
            }
        }
        // The stored match is dropped before it is rebuilt, so it is restored only once.
        saveGame(true);
        this.difficulty = v[1];
        synchronized (this.lock) {
            setUp(v[0], v[2], v[3]);
            this.points[0] = v[4];
            this.points[1] = v[5];
            this.matchClock = v[6];
            // sceneState 1 skips the intro and its toss-up; play goes on with an inbound by the
            // saved side.
            this.sceneState = 1;
            this.introSeconds = 3;
            Team side = this.teams[v[7]];
            // The ball is put at the inbounding team's sidePos.
            this.posX = side.sidePos[0];
            this.posZ = side.sidePos[1];
            this.deadBall = true;
            setPlayPhase(1, v[7]);
        }
        play();
    }

    final void showMenu() {
        this.inGame = false;
        stopThread();
        if (this.menu == null) {
            // Built once; entries 0 to 5 are texts 100 to 105 and the last is the exit text,
            // matching the indexes commandAction switches on.
            this.menu = new List(getText(107), List.IMPLICIT);
            for (int id = 100; id <= 105; id++) {
                this.menu.append(getText(id), null);
            }
            this.menu.append(getText(9), null);
            this.menu.setCommandListener(this);
        }
        showScreen(this.menu);
    }

    final void showOptions() {
        // Built anew each time with the current difficulty and sound preselected; OK in
        // commandAction reads these two groups back.
        this.options = new Form(getText(104));
        this.difficultyChoice = new ChoiceGroup(getText(110), ChoiceGroup.EXCLUSIVE,
                new String[] {getText(111), getText(112), getText(113)}, null);
        this.difficultyChoice.setSelectedIndex(this.difficulty, true);
        this.soundChoice = new ChoiceGroup(getText(114), ChoiceGroup.EXCLUSIVE,
                new String[] {getText(115), getText(116)}, null);
        this.soundChoice.setSelectedIndex(this.soundOn ? 0 : 1, true);
        this.options.append(this.difficultyChoice);
        this.options.append(this.soundChoice);
        this.options.addCommand(this.okCommand);
        this.options.addCommand(this.backCommand);
        this.options.setCommandListener(this);
        showScreen(this.options);
    }

    final void showHighScores() {
        Form table = new Form(getText(105));
        for (int i = 0; i < this.midlet.entryCount; i++) {
            table.append((i + 1) + ". " + this.midlet.entryNames[i] + "  " + this.midlet.entryScores[i] + "\n");
        }
        table.addCommand(this.backCommand);
        table.setCommandListener(this);
        showScreen(table);
    }

    public final void commandAction(Command command, Displayable screen) {
        // The menu list is the only screen here that passes selections rather than commands; every
        // other screen gives OK, back, exit or the canvas menu command.
        if (screen == this.menu) {
            int row1 = ScoreMidlet.randomBelow(TEAM_STATS.length);
            // Shifting row1 by 1 plus a value below 5, modulo 6, keeps the rows apart as long as
            // randomBelow(n) stays below n; for example row1 5 and an offset of 1 give row0 0.
            int row0 = (row1 + 1 + ScoreMidlet.randomBelow(TEAM_STATS.length - 1)) % TEAM_STATS.length;
            switch (this.menu.getSelectedIndex()) {
                case 0: startGame(0, row0, row1); break;
                case 1: startGame(3, row0, row1); break;
                case 2: startGame(4, row0, row1); break;
                case 3: startGame(2, row0, row1); break;
                case 4: showOptions(); break;
                case 5: showHighScores(); break;
                // The last entry, exit, and any other index end the MIDlet.
                default: this.midlet.destroyApp(true); break;
            }
        } else if (command == this.exitCommand) {
            this.midlet.destroyApp(true);
        } else {
            // Only OK on the options form commits the choices; back, the canvas menu command and
            // the table's back just return to the menu.
            if (command == this.okCommand) {
                this.difficulty = this.difficultyChoice.getSelectedIndex();
                this.soundOn = this.soundChoice.getSelectedIndex() == 0;
                saveOptions();
            }
            showMenu();
        }
    }

    public final void saveOptions() {
        if (this.started) {
            this.midlet.putString("difficulty", String.valueOf(this.difficulty), false);
            this.midlet.putString("sound", this.soundOn ? "1" : "0", true);
        }
    }

    // a match under way is saved on exit
    public final boolean matchUnderWay() {
        // Training and contest are never saved, nor is a match whose results are already showing.
        return this.inGame && (this.gameMode == 0 || this.gameMode == 2) && this.sceneState != 2;
    }

    // saves mode, difficulty, teams, points, match clock and the side with the ball; drop removes it
    public final void saveGame(boolean drop) {
        if (!this.started) {
            return;
        }
        String data = null;
        if (!drop) {
            // the team that holds the ball, or held it last
            Unit last = holder() != null ? holder() : this.lastHolder;
            // With no holder and no earlier holder, the side saved is teams[1], the player's team.
            Team side = last != null ? last.team : this.teams[1];
            // For example, mode 0 at difficulty 1 with rows 2 and 5, score 10:8, 61.5 s left and
            // the player's side gives "0,1,2,5,10,8,61500,1".
            data = this.gameMode + "," + this.difficulty + "," + this.teamRows[0] + "," + this.teamRows[1] + ","
                    + this.points[0] + "," + this.points[1] + "," + this.matchClock + "," + (side == this.teams[0] ? 0 : 1);
        }
        this.midlet.putString("match", data, true);
    }

    public final void showNotify() {
        this.paused = false;
    }

    public final void hideNotify() {
        // step returns at once while paused, and paintHud shows the pause text.
        this.paused = true;
    }

    // ---- sound ----------------------------------------------------------------------------

    final void playSound() {
        if (!this.soundOn) {
            return;
        }
        try {
            // The previous player is stopped and closed first, so a new sound cuts off the old
            // one; any failure while creating or starting leaves player null and the game silent.
            stopAudio();
            this.player = Manager.createPlayer(getClass().getResourceAsStream("/score.wav"), "audio/x-wav");
            this.player.start();
        } catch (Throwable noAudio) {
            this.player = null;
        }
    }

    public final void stopAudio() {
        if (this.player != null) {
            try {
                this.player.stop();
                this.player.close();
            } catch (Throwable noAudio) {
            }
            this.player = null;
        }
    }

    // ---- thread and keys ------------------------------------------------------------------

    final void play() {
        // Every call starts a new thread; the earlier one has already been told to stop through
        // stopThread in setUp or showMenu.
        this.paused = false;
        this.inGame = true;
        // showing the canvas again would post it a hideNotify after its showNotify
        if (Display.getDisplay(this.midlet).getCurrent() != this) {
            showScreen(this);
        }
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void stopThread() {
        this.thread = null;
    }

    public final void run() {
        // Each loop advances exactly 50 ms of game time, then paints and waits in serviceRepaints
        // until the paint is done.
        while (this.thread == Thread.currentThread()) {
            long begin = System.currentTimeMillis();
            // finishMatch runs here and then the thread ends, so the score entry it opens never
            // happens inside the locked step.
            if (this.submitPending) {
                finishMatch();
                return;
            }
            step(STEP_MS);
            repaint();
            serviceRepaints();
            try {
                // Sleeps for the rest of the frame but at least 5 ms: a 30 ms frame sleeps 20 ms
                // and a 60 ms frame sleeps 5 ms.
                Thread.sleep(Math.max(5L, STEP_MS - (System.currentTimeMillis() - begin)));
            } catch (InterruptedException stop) {
            }
        }
    }

    protected final void keyPressed(int code) {
        long mask = maskOf(code);
        this.keys |= mask;
        this.pressed |= mask;
    }

    protected final void keyReleased(int code) {
        this.keys &= ~maskOf(code);
    }

    final long maskOf(int code) {
        // Number keys map first: 2, 4, 6 and 8 share bits with the UP, LEFT, RIGHT and DOWN
        // actions, 5 shares with FIRE, 3 with star and 0 with pound.
        switch (code) {
            case KEY_NUM2: return 0x80000L;
            case KEY_NUM4: return 0x10000L;
            case KEY_NUM6: return 0x20000L;
            case KEY_NUM8: return 0x40000L;
            case KEY_NUM5: return 0x400L;
            case KEY_NUM1: return 0x800L;
            case KEY_NUM3:
            case KEY_STAR: return 0x1L;
            case KEY_NUM0:
            case KEY_POUND: return 0x100000L;
            default: break;
        }
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a key; action
            // then stays 0 and the key gives no bit.
            action = getGameAction(code);
        } catch (Exception none) {
        }
        switch (action) {
            case LEFT: return 0x10000L;
            case RIGHT: return 0x20000L;
            case DOWN: return 0x40000L;
            case UP: return 0x80000L;
            case FIRE: return 0x400L;
            default: return 0L;
        }
    }

    // ---- set-up ---------------------------------------------------------------------------

    final void startGame(int mode, int row0, int row1) {
        synchronized (this.lock) {
            setUp(mode, row0, row1);
            // Modes 0 and 2 keep setUp's sceneState 0, which plays the three-second intro and then
            // the toss-up; training and contest skip the intro and start live play at once.
            if (mode == 3) {
                this.sceneState = 1;
                this.introSeconds = 3;
                // Training also plays without the difficulty penalties, since setUp sees mode 3,
                // and runClocks never runs for it.
                this.backcourtOpen = true;
                this.playPhase = 2;
                this.playerTeam.setMode(4);
                this.playerTeam.opponent.setMode(0);
                this.playerTeam.units[0].claimTurn(0);
            } else if (mode == 4) {
                this.sceneState = 1;
                this.introSeconds = 3;
                this.playPhase = 2;
                // The band is 12, 8 or 5 gauge units either side of the centre, depending on the
                // difficulty index.
                this.gaugeTolerance = GAUGE_TOLERANCE[this.difficulty];
                // Only units[0] of the player's team shoots in the contest; the opposing team is
                // set inactive and the partner unit is soft-reset.
                this.playerTeam.opponent.setActive(false);
                this.playerTeam.units[1].softReset(false);
                this.playerTeam.setMode(0);
                this.playerTeam.opponent.setMode(0);
                nextAttempt();
            }
        }
        play();
    }

    // two teams linked as opponents, the draw list, the ball at the centre; the player's team
    // is teams[1], flipped (it attacks the right hoop)
    final void setUp(int mode, int row0, int row1) {
        // The old thread is told to stop here, and the caller starts the next one with play; both
        // callers hold the lock.
        stopThread();
        this.gameMode = mode;
        this.teamRows[0] = row0;
        this.teamRows[1] = row1;
        this.points[0] = this.points[1] = 0;
        this.matchStats = new int[8][2];
        drawListHead = drawListTail = null;
        this.teams = new Team[2];
        int low = Integer.MAX_VALUE;
        int high = 0;
        // Training has no difficulty penalty.
        int penalty = mode == 3 ? 0 : STAT_PENALTY[this.difficulty];
        int speedPenalty = mode == 3 ? 0 : SPEED_PENALTY[this.difficulty];
        for (int row = 0; row < TEAM_STATS.length; row++) {
            short[] base = TEAM_STATS[row];
            // Row 0 at difficulty 1: (8 + 9 + 6 - 8) × 50 / 30 = 25, plus (1200 - 150) × 50 / 1500
            // = 35, for a strength of 60.
            int strength = (base[1] + base[2] + base[3] - penalty) * 50 / 30 + (base[0] - speedPenalty) * 50 / 1500;
            low = Math.min(low, strength);
            high = Math.max(high, strength);
        }
        // The range is widened to 7 below the weakest row and 3 above the strongest, since the top
        // is minStrength + strengthSpread = high + 3.
        this.minStrength = low - 7;
        this.strengthSpread = high - low + 10;
        for (int i = 0; i < 2; i++) {
            Team team = new Team(this);
            this.teams[i] = team;
            // Each team animates from its own sprite, unitSprites[0] or unitSprites[1], while
            // every unit gets a new Controller made from the shared marker sprite.
            team.setAnimator(new Controller(this.unitSprites[i]));
            for (int k = 0; k < 2; k++) {
                Camera node = new Camera(this, team.units[k], 0);
                // insertAfter(null) puts each node into the draw list, and drawNodes keeps it at
                // index team × 2 + unit.
                node.insertAfter(null);
                drawNodes[i * 2 + k] = node;
                team.units[k].setup(node, new Controller(this.markerSprite));
            }
            team.name = getText(200 + this.teamRows[i]);
        }
        this.teams[0].opponent = this.teams[1];
        this.teams[1].opponent = this.teams[0];
        // Only teams[1] is flipped and under human control.
        this.teams[1].setupFormation(true);
        this.teams[0].setupFormation(false);
        this.teams[1].setHumanControl(true);
        this.playerTeam = this.teams[1];
        this.teams[0].randomizeStats(TEAM_STATS[row0], mode == 3);
        this.teams[1].randomizeStats(TEAM_STATS[row1], mode == 3);
        this.leftNet = new Controller(this.netSprite);
        this.leftNet.setSequence(1);
        this.rightNet = new Controller(this.netSprite);
        this.rightNet.setSequence(1);
        drawNodes[4] = new Camera(this, null, 2);
        drawNodes[5] = new Camera(this, null, 3);
        drawNodes[6] = new Camera(this, null, 1);
        drawNodes[7] = new Camera(this, this.leftNet, 4);
        drawNodes[8] = new Camera(this, this.rightNet, 5);
        for (int i = 4; i < 9; i++) {
            drawNodes[i].insertAfter(null);
            // The hoops get a depth 100 before the rims and the nets one past them, so drawing
            // from the tail puts the hoops under the nets.
            drawNodes[i].setZOrder(i == 4 || i == 5 ? MID_DEPTH - 100 : MID_DEPTH + 1);
        }
        ballVisible = true;
        // The ball starts loose and still on the floor at the centre of the court.
        this.posX = CENTRE_X;
        this.posY = ballRadius;
        this.posZ = MID_DEPTH;
        this.ballState = 6;
        this.ballSettled = true;
        this.actingUnit = this.lastHolder = this.passTarget = null;
        this.kickOff = this.reboundLive = this.deadBall = this.finished = false;
        this.rightSwish = this.leftSwish = this.gaugeActive = false;
        this.backcourtOpen = this.inboundWaiting = false;
        this.playPhase = this.sceneState = this.introSeconds = 0;
        this.sceneTime = this.stateTimer = this.bonusTimer = 0L;
        this.statusText = null;
        this.attemptCount = this.successBits = this.stealCooldown = 0;
        this.matchClock = MATCH_MS;
        this.timeLimit = POSSESSION;
        setTimeLeft();
        // The clocks stay stopped and isBusy stays set until setPlayPhase(2) starts live play.
        this.timerStopped = true;
        this.isBusy = true;
        this.keys = this.pressed = this.lastKeys = 0L;
        this.submitPending = false;
    }

    // kick-off: the ball goes up at the centre and both teams wait for it
    final void tossUp() {
        // Both teams go to mode 3 and the ball drops from height 20480, 20 pixels above the floor.
        // Speed 5 gives moveFactor 4 and moveLimit 62500, so the fall lasts about 1563 ms with a
        // rise of 62500 halfway. Its state 5 lets arrive start live play.
        this.teams[0].setMode(3);
        this.teams[1].setMode(3);
        this.posX = CENTRE_X;
        this.posY = 20480;
        this.posZ = MID_DEPTH;
        flyTo(CENTRE_X, ballRadius, MID_DEPTH, 2, 5);
        this.kickOff = true;
    }

    // ---- the frame step -------------------------------------------------------------------

    public final void step(long t) {
        // Under the lock, in this order: merge the keys, advance the scene and timers, run the
        // clocks, update both teams, then move the ball.
        synchronized (this.lock) {
            if (this.paused || !this.inGame) {
                return;
            }
            long current = this.keys | this.pressed;
            this.pressed = 0L;
            this.sceneTime += t;
            // While the intro runs, nothing moves; the toss-up comes once three whole seconds have
            // passed.
            if (this.sceneState == 0) {
                this.introSeconds = (int) (this.sceneTime / 1000L);
                if (this.introSeconds >= 3) {
                    this.sceneState = 1;
                    tossUp();
                }
                return;
            }
            if (this.sceneState == 2) {
                // a released key leaves the results
                if ((this.lastKeys & ~current & 0x100C00L) != 0L) {
                    // The game thread sees this flag in run and calls finishMatch outside the
                    // lock.
                    this.submitPending = true;
                }
                this.lastKeys = current;
                return;
            }
            if (this.stateTimer > 0L) {
                this.stateTimer -= t;
                if (this.stateTimer <= 0L) {
                    this.stateTimer = 0L;
                    this.statusText = null;
                    if (this.sceneState == 3) {
                        this.sceneState = 1;
                    }
                }
            }
            this.bonusTimer = Math.max(0L, this.bonusTimer - t);
            this.stealCooldown = Math.max(0, this.stealCooldown - (int) t);
            // runClocks may end the match, so the results check follows it before anything moves.
            runClocks(t);
            if (this.sceneState == 2) {
                return;
            }
            // In the contest the gauge takes the place of the player's normal input handling.
            if (this.gameMode == 4) {
                contestStep(current);
            } else {
                this.playerTeam.handleInput(current, t);
            }
            // The player's team gets this frame's and the last frame's keys to find edges; the
            // computer team gets no keys.
            this.playerTeam.update(t, current, this.lastKeys);
            this.playerTeam.opponent.update(t, 0L, 0L);
            this.lastKeys = current;
            moveBall(t);
            // After a score, the first frame in which a unit holds the ball ends the score phase
            // as if the ball had landed.
            if (this.playPhase == 3 && this.ballState == 3) {
                ballDown();
            }
            if (this.reboundLive && this.ballState == 3) {
                this.reboundLive = false;
                holder().team.stats[3]++;
            }
            // A swish flag stays on while its net animation runs; the && skips updating a net that
            // is not swishing.
            this.leftSwish = this.leftSwish && swishing(this.leftNet, t);
            this.rightSwish = this.rightSwish && swishing(this.rightNet, t);
        }
    }

    // plays a net's swish; once it ends the net stands still again
    final boolean swishing(Controller net, long t) {
        net.update(t);
        if (net.isFinished()) {
            net.setSequence(1);
            return false;
        }
        return true;
    }

    // the possession clock (tenths) and the match clock run only while play is live
    final void runClocks(long t) {
        // Modes 3 and 4 have no clocks.
        if (this.timerStopped || this.playPhase != 2 || this.gameMode >= 3) {
            return;
        }
        // With 50 ms frames the rest goes 50, then 100, which adds one tenth and leaves 0, so a
        // tenth passes every two frames.
        this.clockRest += (int) t;
        this.elapsedTicks = Math.min(this.timeLimit, this.elapsedTicks + this.clockRest / 100);
        this.clockRest %= 100;
        this.matchClock -= (int) t;
        if (this.matchClock <= 0) {
            this.matchClock = 0;
            endMatch();
        } else if (this.elapsedTicks >= this.timeLimit && (this.ballState == 3 || this.ballState == 6)) {
            // the team with the ball loses it to the other
            Unit last = holder() != null ? holder() : this.lastHolder;
            Team losing = last != null ? last.team : this.teams[0];
            if (holder() != null) {
                holder().endTurn(true);
            }
            this.posY = ballRadius;
            this.ballState = 6;
            this.ballSettled = true;
            this.deadBall = true;
            showText(146, 1500L);
            // The other side inbounds: if teams[0] loses the ball, side 1 gets it.
            setPlayPhase(1, losing == this.teams[0] ? 1 : 0);
        }
    }

    // the unit that holds the ball, if any
    final Unit holder() {
        // teams[0] is asked first.
        return this.teams[0].selected != null ? this.teams[0].selected : this.teams[1].selected;
    }

    public final void setTimeLeft() {
        this.elapsedTicks = 0;
        this.clockRest = 0;
    }

    // true stops the clocks (the ball is dead), false lets them run
    public final void setClockStopped(boolean stopped) {
        this.timerStopped = stopped;
    }

    public final void addBoost(Team team, int amount) {
        // Energy stays within 0 to 100 and moves 5 per point: a three-pointer adds 15, and a
        // negative amount drains it.
        team.energy = clamp(team.energy + amount * 5, 0, 100);
    }

    final void showText(int id, long ms) {
        this.statusText = getText(id);
        this.stateTimer = ms;
    }

    // 1: team side inbounds, 2: both teams play free, 3: team side has scored
    public final void setPlayPhase(int mode, int side) {
        if (mode == 2) {
            if (this.playPhase == 2) {
                return;
            }
            // the units change mode before play is live: Unit.changeMode refuses a unit that is
            // acting (the inbound passer) once playPhase is 2
            this.teams[0].setMode(4);
            this.teams[1].setMode(4);
            this.playPhase = 2;
            this.isBusy = false;
            this.deadBall = false;
            setClockStopped(false);
        } else if (mode == 1) {
            this.playPhase = 1;
            this.isBusy = true;
            this.reboundLive = false;
            // The inbounding side goes to mode 1 and the defence to mode 2.
            this.teams[side].setMode(1);
            this.teams[1 - side].setMode(2);
            this.bonusIndex = 0;
            this.teams[0].applyBoost();
            this.teams[1].applyBoost();
            if (this.bonusIndex != 0) {
                this.bonusTimer = 2500L;
            }
        } else if (mode == 3) {
            this.playPhase = 3;
            this.isBusy = true;
            this.scoredSide = side;
            Team scorer = this.teams[side];
            // Kinds 1 and 4 give 3 points and count stats[2]; others give 2 and count stats[1],
            // except kinds 2 and 5, which count no shot.
            int score = this.outcomeKind == 1 || this.outcomeKind == 4 ? 3 : 2;
            this.points[side] += score;
            if (this.outcomeKind != 2 && this.outcomeKind != 5) {
                scorer.stats[score == 3 ? 2 : 1]++;
            }
            scorer.score += score;
            // score holds the points made since the opponent last scored, so stats[7] keeps the
            // best such run.
            if (scorer.score > scorer.stats[7]) {
                scorer.stats[7] = scorer.score;
            }
            scorer.opponent.score = 0;
            addBoost(scorer, score);
            showText(140 + this.outcomeKind, 1500L);
            playSound();
        }
    }

    // ---- the ball -------------------------------------------------------------------------

    final void flyTo(int x, int y, int z, int speed, int state) {
        // For speed 355: moveFactor is 355 / 60 = 5, plus 2 gives 7, and moveLimit is 250000 / 7 =
        // 35714, so the flight lasts about 893 ms and peaks 35714 above the straight line.
        this.startPosX = this.posX;
        this.startPosY = this.posY;
        this.startPosZ = this.posZ;
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
        this.moveSpeed = clamp(speed, 2, 750);
        this.moveFactor = clamp(this.moveSpeed / 60, 2, 22) + 2;
        this.moveLimit = 250000 / this.moveFactor;
        this.moveTicks = 0;
        this.ballState = state;
        this.ballSettled = false;
    }

    // a shot (to the rim) or a pass; the nearer the target, the quicker and flatter the flight
    public final void startBallFlight(int x, int y, int z, boolean shot) {
        // A target 100000 away gives speed 750 - 390 = 360; a longer throw gets a lower speed,
        // hence a smaller moveFactor and a longer, higher flight.
        flyTo(x, y, z, 750 - vectorLength(x - this.posX, z - this.posZ) / 256, shot ? 1 : 2);
    }

    // the pass to the partner; the handing unit asks every frame until the ball is off
    public final void passTo(Unit partner) {
        if (this.ballState == 2) {
            return;
        }
        this.passTarget = partner;
        // The pass aims at height 16384 at the partner's position when thrown; moveBall then keeps
        // moving the target with the partner.
        startBallFlight(partner.posX, 16384, partner.posY, false);
    }

    final void moveBall(long t) {
        int lastY = this.posY;
        if (this.ballState == 1 || this.ballState == 2 || this.ballState == 5) {
            if (this.ballState == 2) {
                // into the partner's hand at the end of its animation
                this.targetX = this.passTarget.posX + this.passTarget.getFrameOffset();
                this.targetZ = this.passTarget.posY;
            }
            this.moveTicks += (int) t;
            // f is the flown fraction in 1024ths; it reaches 1024 after moveLimit / 40 ms, e.g. 50
            // ms of a 35714 limit gives f = 57.
            int f = (int) Math.min(1024L, (long) this.moveTicks * 40960L / this.moveLimit);
            // Passes arc a quarter as high as shots and rebounds.
            int arc = this.ballState == 2 ? this.moveLimit >> 2 : this.moveLimit;
            this.posX = this.startPosX + (int) ((long) (this.targetX - this.startPosX) * f >> 10);
            this.posZ = this.startPosZ + (int) ((long) (this.targetZ - this.startPosZ) * f >> 10);
            // The added term 4·arc·f·(1024 - f) / 2^20 is 0 at both ends and exactly arc at f =
            // 512, which gives a parabolic arc.
            this.posY = this.startPosY + (int) ((long) (this.targetY - this.startPosY) * f >> 10)
                    + (int) ((long) arc * 4L * f * (1024 - f) >> 20);
            // The ball's draw depth follows its court depth, so it sorts among the units as it
            // flies.
            drawNodes[6].setZOrder(this.posZ);
            this.ballVelocity = this.posY - lastY;
            if (f >= 1024) {
                arrive();
            }
        } else if (this.ballState == 4) {
            // through the net and down to the floor
            this.ballVelocity -= (int) t * 100;
            this.posY += (int) (this.ballVelocity * t / 1000L);
            if (this.posY <= ballRadius) {
                this.posY = ballRadius;
                ballDown();
            }
        }
    }

    // after a score the ball is down or taken: play goes on, or the other team inbounds
    final void ballDown() {
        // Training and contest have no inbound: the ball comes to rest and play stays live.
        if (this.gameMode >= 3) {
            this.ballState = this.ballState == 4 ? 6 : this.ballState;
            this.ballSettled = true;
            this.playPhase = 2;
            this.isBusy = false;
            return;
        }
        if (holder() != null) {
            holder().endTurn(true);
        }
        this.ballState = 6;
        this.ballSettled = true;
        // The side that did not score inbounds.
        setPlayPhase(1, 1 - this.scoredSide);
    }

    final void arrive() {
        // Ends a flight according to its state: a shot scores or bounces off, a pass reaches the
        // partner, and a rebound or the toss-up lands loose.
        if (this.ballState == 1) {
            Team shooter = this.actingUnit.team;
            if (this.shotGoesIn) {
                // The net that swishes is the one the shooter attacks: the right one for the
                // flipped team.
                this.rightSwish = shooter.flipped;
                this.leftSwish = !shooter.flipped;
                (shooter.flipped ? this.rightNet : this.leftNet).setSequence(0);
                // In training a score does not make the ball dead.
                if (this.gameMode != 3) {
                    this.deadBall = true;
                }
                this.ballState = 4;
                this.ballSettled = false;
                this.ballVelocity = 0;
                setClockStopped(true);
                // Side 1 when the player's team scored, otherwise side 0.
                setPlayPhase(3, shooter == this.playerTeam ? 1 : 0);
            } else {
                // off the rim, back toward the court
                int direction = this.targetX < CENTRE_X ? 1 : -1;
                flyTo(this.posX + direction * 59400, ballRadius,
                        clamp(this.posZ + (ScoreMidlet.randomBelow(3) - 1) * 30000, 20000, 147936), 355, 5);
                this.reboundLive = true;
            }
        } else if (this.ballState == 2) {
            Unit partner = this.passTarget;
            this.passTarget = null;
            // The partner is released from its catch once the ball reaches it.
            partner.disengage();
        } else {
            this.ballState = 6;
            this.ballSettled = true;
            if (this.kickOff) {
                this.kickOff = false;
                setPlayPhase(2, 0);
            }
        }
    }

    // ---- contest and the end ----------------------------------------------------------------

    // the player stops the gauge with the shoot key; the attempt runs through Unit.startShot
    final void contestStep(long current) {
        Unit shooter = this.playerTeam.units[0];
        if (this.gaugeActive) {
            // A triangle wave with a 2 s period: a phase of 300 gives 30, and 1300 gives (2000 -
            // 1300) / 10 = 70.
            int phase = (int) ((this.sceneTime - this.gaugeStart) % 2000L);
            this.gauge = phase < 1000 ? phase / 10 : (2000 - phase) / 10;
            // Only a new press of 5, FIRE or 1 (bits 0x400 and 0x800) stops the gauge; holding the
            // key does nothing.
            if ((current & ~this.lastKeys & 0xC00L) != 0L) {
                this.gaugeActive = false;
                // 0 means the gauge was stopped dead in the centre; 70 gives a delta of 20.
                this.gaugeDelta = Math.abs(this.gauge - 50);
                shooter.startShot(0, 0, true);
            }
        } else if (this.sceneState == 1 && this.stateTimer == 0L && this.ballState == 6 && !shooter.isMoving
                && shooter.state == 0) {
            nextAttempt();
        }
    }

    final void nextAttempt() {
        if (this.attemptCount >= ATTEMPTS) {
            endMatch();
            return;
        }
        Unit shooter = this.playerTeam.units[0];
        // Each attempt starts 40000 left of the right rim (about 39 pixels), at rim depth.
        shooter.place(rightRimX - 40000, 0, MID_DEPTH, 0);
        shooter.updateSensors();
        shooter.claimTurn(0);
        this.gaugeActive = true;
        this.gaugeStart = this.sceneTime;
    }

    final void endMatch() {
        // Results stop the frame before any movement; both teams record into columns 0 and 1, and
        // any saved match is dropped.
        this.sceneState = 2;
        this.gaugeActive = false;
        setClockStopped(true);
        this.teams[0].recordStats(0);
        this.teams[1].recordStats(1);
        saveGame(true);
    }

    // on the game thread: the score is offered (the name box blocks it), then the table
    final void finishMatch() {
        this.submitPending = false;
        this.inGame = false;
        this.thread = null;
        // Training submits no score.
        if (this.gameMode != 3) {
            this.midlet.submitScore(this.points[1]);
        }
        showHighScores();
    }

    // ---- drawing --------------------------------------------------------------------------

    protected final void paint(Graphics g) {
        // the frame step lends scrollOffset and screenPos to the units as scratch space
        synchronized (this.lock) {
            paintCourt(g);
        }
    }

    final void paintCourt(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        g.setFont(this.font);
        g.setColor(0x203020);
        g.fillRect(0, 0, width, height);
        // Before a game has been set up, and outside a game, only the background is filled.
        if (!this.inGame || this.teams == null) {
            return;
        }
        if (this.sceneState == 2) {
            paintResults(g, width);
            return;
        }
        // With a screen 176 wide and the ball at pixel 136: 136 - 88 = 48, inside -30..126, so the
        // court scrolls 48 pixels.
        scrollOffset[0] = clamp((this.posX >> 10) - width / 2, -30, 302 - width);
        scrollOffset[1] = 0;
        int ox = scrollOffset[0];
        int oy = scrollOffset[1];
        g.setColor(0xC08850);
        // The floor is 272 by 82 pixels from world x 0 and depth 0; 82 pixels are depth 167936.
        g.fillRect(-ox, FLOOR_Y - oy, 272, 82);
        g.setColor(0xFFFFFF);
        g.drawRect(-ox, FLOOR_Y - oy, 272, 82);
        g.drawLine(136 - ox, FLOOR_Y - oy, 136 - ox, FLOOR_Y + 82 - oy);
        // Half ellipses of 150 by 74 centred on the rims at pixels 29 and 242 and at rim depth
        // (FLOOR_Y + 41), each opening toward the centre.
        g.drawArc(29 - 75 - ox, FLOOR_Y + 4 - oy, 150, 74, -90, 180);
        g.drawArc(242 - 75 - ox, FLOOR_Y + 4 - oy, 150, 74, 90, 180);
        for (int i = 0; i < 2; i++) {
            // The overlays go down before the draw list, so every sprite draws over them.
            this.teams[i].units[0].drawOverlay(g, ox, oy);
            this.teams[i].units[1].drawOverlay(g, ox, oy);
        }
        // far to near: the tail holds the lowest depth
        for (Camera node = drawListTail; node != null; node = node.prevNode) {
            node.render(g, ox, oy);
        }
        paintHud(g, width, height);
    }

    final void paintHud(Graphics g, int width, int height) {
        int line = this.font.getHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, width, line + 1);
        g.setColor(0xFF6060);
        g.drawString(String.valueOf(this.points[0]), 2, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x8090FF);
        g.drawString(String.valueOf(this.points[1]), width - 2, 0, Graphics.TOP | Graphics.RIGHT);
        g.setColor(0xFFFFFF);
        // Rounds up: 61500 ms shows 1:02, and 235 tenths used shows (240 - 235 + 9) / 10 = 1
        // second of possession.
        int seconds = (this.matchClock + 999) / 1000;
        // Training and contest show labels 101 and 102 in place of the clocks.
        String clock = this.gameMode >= 3 ? label(this.gameMode == 3 ? 101 : 102)
                : seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60 + "  " + (this.timeLimit - this.elapsedTicks + 9) / 10;
        g.drawString(clock, width / 2, 0, Graphics.TOP | Graphics.HCENTER);
        // the player's energy
        g.setColor(0x404040);
        g.fillRect(2, height - 6, 50, 4);
        g.setColor(0x40FF40);
        // Energy 0 to 100 fills a 50 pixel bar.
        g.fillRect(2, height - 6, this.playerTeam.energy / 2, 4);
        g.setColor(0xFFFFFF);
        int y = height / 2 + 24;
        if (this.sceneState == 0) {
            for (int i = 0; i < 2; i++) {
                g.drawString(this.teams[i].name + "  " + label(121) + " " + this.teams[i].strength, width / 2,
                        y - 2 * line + i * 2 * line, Graphics.TOP | Graphics.HCENTER);
            }
            g.drawString(label(120), width / 2, y - line, Graphics.TOP | Graphics.HCENTER);
            g.drawString(String.valueOf(3 - this.introSeconds), width / 2, y + 2 * line, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.statusText != null) {
            g.drawString(this.statusText, width / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.bonusTimer > 0L) {
            g.drawString(label(124) + ": " + label(129 + this.bonusIndex) + " +" + this.bonusPoints, width / 2,
                    y + line, Graphics.TOP | Graphics.HCENTER);
        }
        // Team step 3 with every unit in place: the inbound waits for the key
        boolean placed = this.inboundWaiting && this.playerTeam.mode == 1 && this.playerTeam.step == 3;
        // i >> 1 picks the team and i & 1 the unit; the hint shows only when none of the four
        // units still has a path.
        for (int i = 0; i < 4; i++) {
            placed &= !this.teams[i >> 1].units[i & 1].hasPath;
        }
        if (placed) {
            g.drawString(label(122), width / 2, y + 2 * line, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.paused) {
            g.drawString(label(123), width / 2, y - line, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.gameMode == 4) {
            g.drawString(this.attemptCount + "/" + ATTEMPTS, 2, line, Graphics.TOP | Graphics.LEFT);
            if (this.gaugeActive) {
                g.drawString(label(160), width / 2, y - line, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0x000000);
                // The bar is 101 wide, so a gauge of 50 puts the marker on the centre of the
                // yellow band.
                g.fillRect(width / 2 - 50, height - 14, 101, 8);
                g.setColor(0xFFFF00);
                g.fillRect(width / 2 - this.gaugeTolerance, height - 14, this.gaugeTolerance * 2 + 1, 8);
                g.setColor(0xFF0000);
                g.fillRect(width / 2 - 50 + this.gauge, height - 16, 2, 12);
            }
        }
    }

    final void paintResults(Graphics g, int width) {
        int line = this.font.getHeight();
        g.setColor(0xFFFFFF);
        g.drawString(label(150), width / 2, 0, Graphics.TOP | Graphics.HCENTER);
        g.drawString(this.teams[0].name + " " + this.points[0], 2, line, Graphics.TOP | Graphics.LEFT);
        g.drawString(this.points[1] + " " + this.teams[1].name, width - 2, 2 * line, Graphics.TOP | Graphics.RIGHT);
        // The contest shows only the score.
        if (this.gameMode == 4) {
            return;
        }
        // Eight rows with labels 151 to 158, team 0 in the left column and team 1 at the right
        // edge.
        for (int row = 0; row < 8; row++) {
            int y = (row + 3) * line + 2;
            g.drawString(label(151 + row), 2, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(String.valueOf(this.matchStats[row][0]), width - 36, y, Graphics.TOP | Graphics.RIGHT);
            g.drawString(String.valueOf(this.matchStats[row][1]), width - 2, y, Graphics.TOP | Graphics.RIGHT);
        }
    }
}
