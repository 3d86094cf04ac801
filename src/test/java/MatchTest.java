/*
 * Plays real matches on the one shared MIDlet and checks made shots, three-pointers, rebounds,
 * passes, the possession clock and a unit's steering while it follows the ball in flight. live
 * starts a match, stops the game thread and calls RaceScreen.step itself until play is live.
 * holder then hands the ball to the player's unit 0, and stepUntil steps frames until the ball
 * reaches a wanted state. Every test gets the same RaceScreen from Host.start, so each one places
 * units and sets the fields it relies on before acting, rather than counting on a fresh match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class MatchTest {

    // a match from the menu's Match entry, driven by RaceScreen's own frame step until play is live
    static RaceScreen live(int mode) throws Exception {
        // Host.start returns the same MIDlet every time in one JVM, so this screen still holds
        // whatever earlier tests left; startGame sets up a new match on it.
        RaceScreen screen = Host.start().engine;
        screen.startGame(mode, 0, 1);
        // From here on the test moves the match only through step calls, so each test sees the
        // same sequence of frames.
        screen.stopThread();
        // The display switches asynchronously, so Host.shown polls for up to about two seconds
        // until the canvas is current.
        assertSame(screen, Host.shown(RaceScreen.class));
        Thread.sleep(100L);
        // Up to 400 frames of 50 ms, or 20 s of game time, may pass before playPhase reaches 2,
        // which these tests treat as live play.
        for (int i = 0; i < 400 && screen.playPhase != 2; i++) {
            screen.step(50L);
        }
        assertEquals(2, screen.playPhase);
        return screen;
    }

    // the player's unit 0 takes the ball at x, mid depth, facing the right hoop
    static Unit holder(RaceScreen screen, int x) {
        Unit unit = screen.playerTeam.units[0];
        // Either team may hold the ball, and team 0 is checked first; the holder ends its turn so
        // that unit 0's claim below is the only hold.
        Unit holding = screen.teams[0].selected != null ? screen.teams[0].selected : screen.teams[1].selected;
        if (holding != null) {
            holding.endTurn(false);
        }
        // Heading 0 points along +x (see PartsTest), so the unit faces the right hoop it will
        // shoot at.
        unit.place(x, 0, RaceScreen.MID_DEPTH, 0);
        unit.updateSensors();
        unit.claimTurn(0);
        return unit;
    }

    static void stepUntil(RaceScreen screen, int ballState) {
        // A bound of 200 frames, or 10 s of game time, makes a stalled ball fail on the assertion
        // below instead of hanging the test.
        for (int i = 0; i < 200 && screen.ballState != ballState; i++) {
            screen.step(50L);
        }
        assertEquals(ballState, screen.ballState);
    }

    @Test
    public void aScoredShotCountsAndTheEndRecordsTheStatisticsAndOffersTheScore() throws Exception {
        RaceScreen screen = live(0);
        // 40000 short of the rim is inside the line, so the shot is worth 2 points; the
        // three-point test uses 100000.
        Unit shooter = holder(screen, RaceScreen.rightRimX - 40000);
        // launch is called without startShot, which sets outcomeKind to 1 for a long shot, so a
        // value left on the shared screen is reset to 0 here.
        screen.outcomeKind = 0;
        // With full accuracy and threat, launch decides the shot goes in, as shotGoesIn confirms;
        // the miss test uses accuracy 0 and gets false.
        shooter.accuracy = 100;
        shooter.threat = 100;
        shooter.launch();
        assertTrue(screen.shotGoesIn);
        // State 4 follows a made basket; after a miss the ball goes to state 5 instead.
        stepUntil(screen, 4);
        assertEquals(2, screen.points[1]);
        // stats[1] counts this two-point basket; the three-pointer is counted in stats[2] and
        // stats[9].
        assertEquals(1, screen.playerTeam.stats[1]);

        // Play is forced live with the clock running and 40 left on matchClock, so one 50 ms step
        // runs the clock out and moves sceneState to 2, the results.
        screen.setPlayPhase(2, 0);
        screen.setClockStopped(false);
        screen.matchClock = 40;
        screen.step(50L);
        assertEquals(2, screen.sceneState);
        // the results screen paints every label
        screen.paint(javax.microedition.lcdui.Image.createImage(176, 176).getGraphics());
        assertEquals(100, screen.matchStats[0][1]);
        // Column 1 of matchStats holds the player side's figures, and row 7 equals the 2 points
        // just scored.
        assertEquals(2, screen.matchStats[7][1]);

        final ScoreMidlet midlet = Host.start();
        // finishMatch waits until the name box is answered, so it runs on its own thread while
        // this test types the name and presses Save.
        Thread game = new Thread(new Runnable() {
            public void run() {
                Host.midlet.engine.finishMatch();
            }
        });
        game.start();
        TextBox name = (TextBox) Host.shown(TextBox.class);
        assertSame(midlet.nameInput, name);
        // Six letters pass the name check; StorageTest shows that a two-letter name only brings up
        // an Alert.
        name.setString("Tester");
        midlet.commandAction(midlet.saveCommand, name);
        game.join(5000L);
        boolean saved = false;
        // Entries from earlier tests may share the table, so every row is searched for this name
        // paired with 2 points.
        for (int i = 0; i < midlet.entryCount; i++) {
            saved |= "Tester".equals(midlet.entryNames[i]) && midlet.entryScores[i] == 2;
        }
        assertTrue(saved);
        assertTrue(Host.shown(Form.class) instanceof Form);
    }

    @Test
    public void aShotFromBeyondTheLineScoresThree() throws Exception {
        RaceScreen screen = live(0);
        // 100000 short of the rim is beyond the line.
        Unit shooter = holder(screen, RaceScreen.rightRimX - 100000);
        // startShot checks the shooter's distance, sets the static threePointer flag and gives
        // outcomeKind 1.
        shooter.startShot(0, 0, false);
        assertTrue(RaceScreen.threePointer);
        assertEquals(1, screen.outcomeKind);
        // Four frames pass between starting and releasing the shot, as between pressing and
        // releasing the shoot key in ModesTest.
        for (int i = 0; i < 4; i++) {
            screen.step(50L);
        }
        shooter.accuracy = 100;
        shooter.threat = 100;
        shooter.launch();
        stepUntil(screen, 4);
        assertEquals(3, screen.points[1]);
        assertEquals(1, screen.playerTeam.stats[2]);
        assertEquals(1, screen.playerTeam.stats[9]);
    }

    @Test
    public void aMissReboundsAndWhoTakesItCountsARebound() throws Exception {
        RaceScreen screen = live(0);
        Unit shooter = holder(screen, RaceScreen.rightRimX - 40000);
        // Accuracy 0 makes launch decide on a miss, so the ball comes off the rim into state 5.
        shooter.accuracy = 0;
        shooter.launch();
        assertFalse(screen.shotGoesIn);
        stepUntil(screen, 5);
        // The rebound target lies short of the rim, back on the court side.
        assertTrue(screen.targetX < RaceScreen.rightRimX);
        // The ball stays in state 5 while the rebound is in the air; state 6 means it has landed
        // and nobody has taken it.
        for (int i = 0; i < 200 && screen.ballState == 5; i++) {
            screen.step(50L);
        }
        assertEquals(0, screen.points[0] + screen.points[1]);
        // A loose ball is given to computer unit 0, placed on the ball's spot, so that one frame
        // records the rebound.
        if (screen.ballState == 6) {
            Unit taker = screen.teams[0].units[0];
            taker.place(screen.posX, 0, screen.posZ, 0);
            taker.claimTurn(0);
            screen.step(50L);
        }
        // Exactly one rebound is counted, and it may belong to either side.
        assertEquals(1, screen.teams[0].stats[3] + screen.teams[1].stats[3]);
    }

    @Test
    public void aPassFliesToThePartnerWhoTakesIt() throws Exception {
        RaceScreen screen = live(0);
        Unit passer = holder(screen, RaceScreen.CENTRE_X);
        Unit partner = passer.partner;
        // The partner stands 40000 to the right, facing -x toward the passer.
        partner.place(RaceScreen.CENTRE_X + 40000, 0, RaceScreen.MID_DEPTH, 4);
        // The passer senses again after the partner moves, so startPass finds the partner at its
        // new spot.
        passer.updateSensors();
        passer.startPass(0);
        // State 2 is the pass in flight and state 3 the catch, after which the ball, engagement
        // and the player's selection all belong to the partner.
        stepUntil(screen, 2);
        assertSame(partner, screen.passTarget);
        stepUntil(screen, 3);
        assertTrue(partner.engaged);
        assertFalse(passer.engaged);
        assertSame(partner, screen.playerTeam.selected);
    }

    @Test
    public void thePossessionClockGivesTheBallToThePlayerWhoInboundsWithTheKey() throws Exception {
        RaceScreen screen = live(0);
        Unit computer = screen.teams[0].units[0];
        if (screen.playerTeam.selected != null) {
            screen.playerTeam.selected.endTurn(false);
        }
        computer.place(RaceScreen.CENTRE_X, 0, RaceScreen.MID_DEPTH, 4);
        // The computer holds the ball at the centre, so the clock's expiry must take it away.
        computer.claimTurn(0);
        // One tick short of the limit, so the single 150 ms step below passes it.
        screen.elapsedTicks = screen.timeLimit - 1;
        screen.step(150L);
        // Expiry stops play (phase 1), puts the player's team in mode 1 and the computer's in mode
        // 2, and takes the ball from the holder.
        assertEquals(1, screen.playPhase);
        assertEquals(1, screen.playerTeam.mode);
        assertEquals(2, screen.teams[0].mode);
        assertFalse(computer.engaged);

        // Up to 600 frames (30 s) for the player's team to reach step 3 with the inbound waiting
        // and all four units done with their paths.
        for (int i = 0; i < 600 && !(screen.playerTeam.step == 3 && screen.inboundWaiting
                && !screen.playerTeam.units[0].hasPath && !screen.playerTeam.units[1].hasPath
                && !computer.hasPath && !computer.partner.hasPath); i++) {
            screen.step(50L);
        }
        // The pound key makes the inbound pass, which play then takes up again as a caught pass
        // (ballState 3).
        ModesTest.press(screen, javax.microedition.lcdui.Canvas.KEY_POUND);
        for (int i = 0; i < 200 && !(screen.playPhase == 2 && screen.ballState == 3); i++) {
            screen.step(50L);
        }
        assertEquals(2, screen.playPhase);
        assertSame(screen.playerTeam, screen.playerTeam.selected.team);
        // both of the player's units play on, the passer too
        assertTrue(screen.playerTeam.units[0].mode != 10 && screen.playerTeam.units[1].mode != 10);
    }

    @Test
    public void aUnitFollowingTheFlightStopsNearItsPointAndHeadsForItFromAfar() throws Exception {
        RaceScreen screen = live(0);
        // Computer unit 1 follows the flight in mode 6 while the ball is in state 1, the state a
        // shot is in just after release.
        Unit unit = screen.teams[0].units[1];
        // The other three units are moved well away from the flight point so they do not affect
        // this unit's steering.
        unit.partner.place(200000, 0, 20000, 0);
        screen.playerTeam.units[0].place(200000, 0, 80000, 0);
        screen.playerTeam.units[1].place(200000, 0, 140000, 0);
        unit.mode = 6;
        screen.ballState = 1;
        // Start and target are the same point, (40000, 60000), so the unit has one fixed spot to
        // go to.
        screen.startPosX = screen.targetX = 40000;
        screen.startPosZ = screen.targetZ = 60000;
        unit.place(50000, 0, 60000, 0);
        // Velocity is cleared so the check sees only what updateSensors sets; 10000 from the point
        // it stays at 0.
        unit.velX = unit.velY = 0;
        unit.updateSensors();
        assertEquals(0, unit.velX);
        // 60000 from the point, it moves toward it, which is along -x.
        unit.place(100000, 0, 60000, 0);
        unit.updateSensors();
        assertTrue(unit.velX < 0);
    }
}
