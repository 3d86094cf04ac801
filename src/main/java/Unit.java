/*
 * Drives one unit of a two-unit team: each `update` advances its timers and its ground, jump or
 * arc motion, and on a forced pass (or when `needsUpdate` is set) runs AI that scores every mode
 * and switches to the best one. `updateSensors` rebuilds the `distances` table from the partner,
 * both opponents, the team's target and side points and the ball, then steers by mode into
 * `moveVec` and the velocity. `claimTurn` and `endTurn` move the turn between units and keep
 * `team.selected`, `engaged` and the game's ball position in step. `startShot`, `launch` and
 * `beginPhase` carry a shot from take-off to the ball's placement, while `startPass` and
 * `handleArrival` hand the turn to the partner. `setAnimation` maps an action and the heading to
 * an animator sequence and a `frameBase` into the shared `frameOffsets` table, which `claimTurn`
 * and `update` read to put the ball at the unit's hand.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A unit on the field: movement, AI decisions and animation
public final class Unit {
    /**
     * Screen that holds the shared ball, clock and play-phase state; copied from the team in the
     * constructor and written directly by many methods here.
     */
    RaceScreen game;

    /**
     * Sequence player chosen by `setAnimation`; `update` advances it and calls `handleArrival`
     * when it finishes. `setAnimation` dereferences it on every path, so it must be set before
     * `resetState`, `place` or `claimTurn` is called.
     */
    Controller animator;
    /**
     * Marker drawn under the unit by `drawOverlay`; it is attached in `setup`.
     */
    Controller overlay;
    /**
     * Draw node whose z order tracks `posY`, so units farther back on the depth axis sort behind
     * nearer ones; `setActive` toggles its visibility.
     */
    Camera camera;
    /**
     * `posX` runs between the two rims and is compared with `CENTRE_X`, `posY` is the depth axis
     * compared with `MID_DEPTH`, and `altitude` is the height, which the jump branch of `update`
     * computes in small steps and then shifts left by 10.
     */
    public int posX;
    public int altitude;
    public int posY;
    /**
     * Set in `updateSensors` from `moveVec` normalised to `currentSpeed`; `update` moves the
     * position by `velX * ticks / 25`, so a `velX` of 1200 covers 48 units per tick.
     */
    public int velX = 0;   // velocity local X
    public int velY = 0;   // velocity local Y
    /**
     * Counted down once per forced `update`, not per tick. A state-5 unit becomes idle when it
     * reaches 0, and mode 4 only attempts a steal while it is 0.
     */
    public int stateTimer = 0;
    /**
     * Raised each time a mode 7 or 8 waypoint turns out to be blocked by an opponent; at 10 the
     * forced pass of `update` drops the unit out of those modes.
     */
    public int missCount = 0;
    /**
     * Headings run 0..7 around the compass; targets come from `quadrantOf` shifted left by one, so
     * they are even values, and `stepHeading` moves `heading` one step per call toward
     * `targetHeading`.
     */
    public int targetHeading = 0;
    public int heading = 0;
    /**
     * `desiredHeading` faces the team's target and is refreshed in `updateSensors`; `lastHeading`
     * is the direction of travel, which `setAnimation` compares with `heading` to decide on
     * mirroring.
     */
    public int desiredHeading = 0;
    public int lastHeading = 0;
    /**
     * Hit chance from `calcHitChance(false)`, stored at the start of `startShot`; the partner
     * reads it in `calcHitChance` and `scorePass` to judge which of the two is better placed.
     */
    public int threat = 0;
    /**
     * Set at release to duration * 100 / 600; `launch` rolls for success only when it is above 30.
     * For a 440-tick jump it is 73.
     */
    public int accuracy = 0;
    /**
     * `getEffectiveRange` derives the speed cap from this: 960 (four fifths) when engaged, 1800
     * (one and a half times) during a positive cooldown, otherwise 1200.
     */
    int baseSpeed = 1200;
    /**
     * Ramps toward `getEffectiveRange()` by a fifth of that range per `updateSensors` call, and
     * drops to a quarter of the range whenever the unit stops.
     */
    int currentSpeed = 0;
    /**
     * Each point of skill adds 40 ticks to the jump lengths in `update` and to the `startShot`
     * jump duration.
     */
    int skill = 6 + ScoreMidlet.randomBelow(8);
    /**
     * Steal threshold on a 0..19 roll in `attemptSteal`; 0 disables stealing entirely.
     */
    int stealRate = 8;
    /**
     * Threshold for the reaction rolls: `chooseAction` sets covering when a roll mod 15 or mod 18
     * is below it, and `shouldIntercept` reacts when a roll mod 9 is at least it (4 of 9 outcomes
     * for 5).
     */
    int alertLevel = 5;
    public Team team;
    /**
     * The other unit of the same team. Passing, leadership hand-over, spacing and most scores
     * dereference it, so it must be set before any AI call.
     */
    Unit partner;
    /**
     * Unit being marked: mode 4 sets an opponent, mode 7 sets the partner, and `changeMode` clears
     * it whenever the mode actually changes.
     */
    Unit target = null;
    /**
     * `shouldIntercept` compares it with `game.actingUnit`; a forced reaction is considered only
     * when the two match.
     */
    Unit pendingUnit = null;
    /**
     * Game time at which this unit claimed the turn; `endTurn` adds the ticks held since then to
     * `stats[5]`.
     */
    int tickMark = 0;
    /**
     * AI behaviour 0..10, picked by the scoring loop in `update`. Mode 10 follows a waypoint set
     * by `setTargetPoint` and refuses unforced `changeMode` calls.
     */
    public int mode = 0;
    /**
     * Counts up through the rise of a jump, is then set to minus the duration and counts back to 0
     * through the fall, so a negative value means descending.
     */
    public int airTime = 0;
    /**
     * Holds a jump duration in ticks, not a speed: `update` uses it as the air time of an engaged
     * non-leader.
     */
    public int maxSpeed = 0;
    /**
     * Distance to the side point in quarters of 278528: 139264 gives lane 2, and anything under
     * 69632 gives lane 0.
     */
    public int lane;
    /**
     * Nine rows of (dx, dy, unused, length). Row 8 is the offset to the current waypoint, written
     * by `setTargetPoint` and by mode 10.
     */
    int[][] distances;
    /**
     * Holds two things by context: a waypoint (x, y, arrival radius) for modes 7, 8 and 10, or the
     * start (x, altitude, y) of the arc move used in states 6 to 8. A first entry of -1 means a
     * mode 7 or 8 unit has no waypoint.
     */
    int[] targetPoint;
    /**
     * `tmpPos` and `steerVec` are the team's own arrays, so both units built from that team write
     * the same scratch storage; their contents only hold within a single call.
     */
    int[] tmpPos;
    int[] steerVec;
    /**
     * True while this unit holds the turn; only `claimTurn` sets it and `endTurn` clears it.
     */
    public boolean engaged = false;
    /**
     * `flagged` marks a unit that has just received a pass and is cleared when the ball is loose;
     * `spotted` is set on the partner by scoring code and cleared by modes 2 and 5 and by leaving
     * modes 7 and 8.
     */
    public boolean flagged = false;
    public boolean spotted = false;
    public boolean defensive = false;
    public boolean clearShot = false;
    public boolean safe = true;
    /**
     * When set, `calcHitChance(true)` returns 120, and a shot while no opponent is covering sends
     * the partner to mode 9.
     */
    public boolean aiming = false;
    public boolean canIntercept = false;
    /**
     * True during a jump; `update` stops applying the ground velocity while it is set and clears
     * it on landing.
     */
    public boolean isMoving = false;
    /**
     * Set when the unit jumps as a reaction to an opponent's action; it makes the jump use the
     * long duration and stops `chooseAction` from sending the unit to mode 6.
     */
    public boolean isCharging = false;
    public boolean isCovering = false;
    public boolean isFlanking = false;
    /**
     * Makes the next `update` run its AI pass even when the caller does not force it; `claimTurn`
     * and `endTurn` set it.
     */
    public boolean needsUpdate = false;
    /**
     * `isSprinting` goes with `sprintTime`: a positive time is the sprint left, a negative time is
     * the lock-out counted back to 0.
     */
    public boolean isSprinting = false;
    public boolean hasPath = false;
    /**
     * Blocks the AI scoring loop and the leader's travel-facing until the current action (shot,
     * pass, jump) ends.
     */
    public boolean isBusy = false;
    public boolean isActive = true;
    public boolean isLocked = false;
    /**
     * Set when a leader tries to shoot too close to or beyond the rim; nothing here consumes it.
     */
    public boolean pendingShot = false;
    /**
     * The unit a human steers for its team (`team.controlled`); the AI steering and decisions in
     * `updateSensors` and `update` are skipped for it.
     */
    public boolean isLeader = false;
    /**
     * 0 idle, 1 in a shot jump, 2 just released, 3 passing, 4 turning to face the goal before a
     * jump, 5 stunned after a steal, 6 to 8 moving along the arc to the rim.
     */
    public int state = 0;
    /**
     * Grows by ticks / 10 while engaged, so the 500 used in scoring is 5000 ticks of holding the
     * ball.
     */
    int waitTicks = 0;
    /**
     * Positive values are a 4000-tick speed boost counting down; `update` then sets it to -20000,
     * a lock-out counted back to 0, and steering only restarts the boost once it is exactly 0.
     */
    int cooldown = 0;
    int sprintTime = 0;
    /**
     * Pairs of signed hand offsets (x, y) per animation frame, indexed by `frameBase + 2 * frame`
     * and scaled by 1024 where read.
     */
    static byte[] frameOffsets = ScoreMidlet.loadResource(100);
    int frameBase = 0;
    /**
     * Index of this unit in its team's `units` array; mode 4 uses the ball holder's value to
     * choose which opponent to mark.
     */
    public int side;
    /**
     * Shot type passed to `startShot`: 1 selects animation 6, does not need to face the goal first
     * and does not make the opponents react.
     */
    int commandType = 0;
    /**
     * Pass kind from `startPass`: 1 uses animation 9, 2 uses animation 1, and any other value uses
     * animation 5. A non-zero kind clears the opponents' covering on arrival.
     */
    int subCommand = 0;
    /**
     * Steering accumulator rebuilt in each `updateSensors` call and finally normalised into the
     * velocity.
     */
    int[] moveVec = {0, 0};
    /**
     * `timerA` is a delay in ticks before a reaction jump, counted down by `update` while the team
     * is in mode 3; `timerB` is reset to 0 wherever it is touched here.
     */
    int timerA = 0;
    int timerB = 0;
    /**
     * Position along the arc move from 0 to 1000; `update` interpolates from `targetPoint` toward
     * the team formation row `animIndex`.
     */
    int progress = 0;
    /**
     * Row of `team.formation` used as the arc's end point; chosen by `setAnimation` for actions 7
     * and 8 from the heading.
     */
    int animIndex = 0;
    /**
     * Position restored by `setActive(true, true)`.
     */
    int homeX;
    int homeY;

    /**
     * Last explicit action given to `setAnimation`; -1 replays it, and `handleArrival` uses it to
     * tell which action just finished.
     */
    int lastCmd;
    /**
     * True when the current walking sequence is a mirrored one; frame reads then count steps from
     * the end of the sequence.
     */
    boolean flipped;
    /**
     * Both units of a team get the same `moveBuf` and `offsets` arrays from it, and `partner`,
     * `camera` and `animator` are left unset.
     */
    public Unit(Team team) {

        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.lastCmd = 0;
        this.flipped = false;
        this.game = team.game;
        this.team = team;
        this.distances = new int[9][4];
        this.targetPoint = new int[3];
        this.tmpPos = team.moveBuf;
        this.steerVec = team.offsets;
    }

    // Attach camera and overlay, clear the distance table
    public final void setup(Camera camera, Controller overlay) {
        this.camera = camera;
        this.camera.setZOrder(0);
        this.overlay = overlay;

        // Clears all 36 entries so scoring that runs before the first `updateSensors` call sees
        // zero distances.
        for(int i = 0; i < 9; ++i) {
            for(int j = 0; j < 4; ++j) {
                this.distances[i][j] = 0;
            }
        }

    }

    // Reset position, motion and flags
    public final void resetState(boolean active, int newMode) {
        this.posX = this.posY = this.altitude = this.velX = this.velY = this.maxSpeed = this.airTime = 0;
        this.engaged = false;
        this.isCovering = false;
        this.isMoving = false;
        // Runs before `changeMode` because `changeMode` refuses an inactive unit;
        // `resetState(false, m)` therefore leaves the mode unchanged.
        this.softReset(active);
        this.isBusy = false;
        this.hasPath = false;
        this.isSprinting = false;
        // Clearing the state before `changeMode` keeps the playPhase-2 guard from refusing the new
        // mode.
        this.state = 0;
        this.flagged = false;
        // `forced` lets this override a unit stuck in mode 10; a new mode of 3 or 2 would start a
        // shot or a pass right away.
        this.changeMode(newMode, true);
        // With the velocity already zeroed this picks a standing sequence and drops `currentSpeed`
        // to a quarter of the range.
        this.setAnimation(0);
        this.target = null;
        this.sprintTime = this.timerA = this.timerB = 0;
    }

    // Calculate hit chance and attempt attack
    public final void attemptSteal() {
        // The ball holder of the other team, or null when that team does not hold the turn.
        Unit opponent = this.team.opponent.selected;
        int roll;
        // In game mode 3 the steal succeeds with no roll and no proximity check.
        if (this.game.gameMode == 3 && opponent != null) {
            this.setAnimation(3);
            opponent.endTurn(false);
            this.claimTurn(1);
        } else if (this.game.stealCooldown == 0 && this.stealRate != 0) {
            if (opponent != null && this.game.playPhase == 2) {
                if (!opponent.isSprinting && opponent.state == 0) {
                    // The ball must be within 29700 plus the ball radius, and the opponent not
                    // sprinting, idle and not moving.
                    if (this.distances[7][3] < 29700 + RaceScreen.ballRadius && opponent.state == 0 && !opponent.isMoving) {
                        this.setAnimation(3);
                        // The roll is taken mod 20; facing the same way as the holder halves it,
                        // so a raw 17 becomes 8 and hits at the default rate.
                        roll = ScoreMidlet.randomBelow(200000) % 20;
                        if (this.heading == opponent.heading) {
                            roll >>= 1;
                        }

                        // A hit needs roll <= stealRate; with the default 8 that is 9 of 20
                        // values. A roll up to stealRate / 4 (0..2 for 8) is a strong hit that
                        // finishes the exchange.
                        if (roll > this.stealRate) {
                            this.stateTimer = 6;
                        } else {
                            // The holder loses the turn before this unit claims it, so `claimTurn`
                            // sees a `lastHolder` from the other team and resets the time left.
                            opponent.endTurn(false);
                            this.stateTimer = 6;
                            if (roll <= this.stealRate >> 2 && !this.game.finished) {
                                this.game.finished = true;
                                opponent.stateTimer = 4;
                                opponent.state = 5;
                                opponent.isBusy = true;
                                opponent.setAnimation(2);
                                // A strong hit swings the boosts by +4 and -2 and stuns the holder
                                // in state 5 until its `stateTimer` of 4 forced updates runs out.
                                game.addBoost(this.team, 4);
                                game.addBoost(this.team.opponent, -2);
                            }else{
                                opponent.stateTimer = 4;
                                this.game.addBoost(this.team, 2);
                                this.game.addBoost(this.team.opponent, -1);
                            }

                            // A stolen-from leader hands leadership and human control to its
                            // partner.
                            if (opponent.isLeader) {
                                opponent.isLeader = false;
                                opponent.team.controlled = opponent.partner;
                                opponent.partner.isLeader = true;
                            }

                            if (this.isLeader) {
                                this.team.cooldown = 800;
                            }

                            this.claimTurn(1);
                            // `stats[4]` counts successful steals.
                            this.team.stats[4]++;
                        }
                    }
                }
            }
        }
    }

    // Start a jump or a kick toward the target
    public final void startShot(int type, int spd, boolean rand) {
        // The threat is recorded even when the position check below makes the call do nothing.
        this.threat = this.calcHitChance(false);
        // Units within 8910 of the rim they attack, or past it, do not act; a leader keeps
        // the request as pendingShot.
        if ((!this.team.flipped || this.posX < RaceScreen.rightRimX - 8910) && (this.team.flipped || this.posX > RaceScreen.leftRimX + 8910)) {
            this.isBusy = true;
            this.commandType = type;
            this.game.actingUnit = this;
            this.game.ballSettled = false;
            // A shot from farther than 76800 from the target counts as a three-pointer, both for
            // the outcome kind and for the stats in `launch`.
            RaceScreen.threePointer = this.distances[6][3] > 76800;
            // Far from the target, or moving below half the base speed, the unit makes a normal
            // jump. Close and fast it takes the arc move instead: at 30000 from the target and
            // speed 1000 against a base of 1200, 30000 <= 39647 and 1000 >= 600, so it moves along
            // the arc. Game mode 4 always uses the arc.
            if (this.game.gameMode != 4 && (this.distances[6][3] > 39647 || this.currentSpeed < this.baseSpeed >> 1)) {
                if (this.commandType == 1) {
                    this.game.outcomeKind = RaceScreen.threePointer ? 4 : 3;
                } else {
                    this.game.outcomeKind = RaceScreen.threePointer ? 1 : 0;
                }

                // A type-1 action or a unit already facing the goal jumps now; otherwise it enters
                // state 4, and `updateSensors` starts the jump once `stepHeading` has turned it
                // round.
                if (this.commandType == 1 || this.heading == this.desiredHeading) {
                    // The `mode` checked here is still the previous one when `changeMode` calls
                    // this, because the new mode is stored only after this call returns.
                    if (this.mode == 10) {
                        this.maxSpeed = spd;
                    } else {
                        // Duration = two thirds of 200 + 40 * skill plus a random share of up to a
                        // third: skill 6 gives 440, so 293 plus a random value drawn with 146.
                        spd = 200 + this.skill * 40;
                        this.maxSpeed = (spd << 1) / 3 + ScoreMidlet.randomBelow(spd / 3);
                    }

                    this.state = 1;
                    this.isMoving = true;
                    this.setAnimation(this.commandType == 0 ? 1 : 6);
                    this.airTime = 0;
                    if (this.commandType == 0) {
                        // Both opponents get a forced reaction check, which may make them jump to
                        // block or send them to mode 6.
                        this.team.opponent.units[0].chooseAction(true);
                        this.team.opponent.units[1].chooseAction(true);
                    }

                    if (this.aiming && !this.team.opponent.units[0].isCovering && !this.team.opponent.units[1].isCovering && this.team.tryAbility(this, 0, true)) {
                        this.partner.changeMode(9, this.game.gameMode == 3);
                    }

                } else {
                    // Turn toward the goal first
                    this.state = 4;
                    this.targetHeading = this.desiredHeading;
                }
            } else {
                // The arc move snaps all headings to the goal and records the start point (x,
                // altitude, y) that `update` interpolates from.
                this.lastHeading = this.desiredHeading;
                this.targetHeading = this.lastHeading;
                this.heading = this.lastHeading;
                this.targetPoint[0] = this.posX;
                this.targetPoint[1] = this.altitude;
                this.targetPoint[2] = this.posY;
                this.progress = 0;
                // With `rand` the type decides the arc; otherwise the team ability check does, and
                // its answer selects animation 8 (outcome 5) over animation 7 (outcome 2).
                if (rand) {
                    if (type == 0) {
                        this.game.outcomeKind = 2;
                        this.state = 6;
                        this.setAnimation(7);
                    } else {
                        this.game.outcomeKind = 5;
                        this.state = 8;
                        this.setAnimation(8);
                    }
                } else if (this.team.tryAbility(this, 1, true)) {
                    this.game.outcomeKind = 5;
                    this.state = 8;
                    this.setAnimation(8);
                } else {
                    this.game.outcomeKind = 2;
                    this.state = 6;
                    this.setAnimation(7);
                }

            }
        } else {
            if (this.isLeader) {
                this.pendingShot = true;
            }

        }
    }

    // Release toward the target position and end the turn
    public final void launch() {
        if (this.game.gameMode == 3) {
            this.game.shotGoesIn = true;
        } else {
            // The success roll needs `accuracy` above 30 and a roll mod 100 below `threat` +
            // `accuracy` / 4; threat 40 and accuracy 73 give 40 + 18, so 58 of 100 rolls succeed.
            this.game.shotGoesIn = this.accuracy > 30 ? ScoreMidlet.randomBelow(1000000) % 100 < this.threat + (this.accuracy >> 2) : false;
        }

        // The ball flies to the team's target at height 36864, the same height `beginPhase` places
        // it at.
        this.game.startBallFlight(this.team.targetPos[0], 36864, this.team.targetPos[1], true);
        this.game.actingUnit = this;
        this.state = 2;
        // The stats slot used depends on the same 76800 bonus distance as in startShot.
        if (this.distances[6][3] > 76800) {
            this.team.stats[9]++;
        } else {
            this.team.stats[8]++;
        }

        // `endTurn` resets state 2 to 0 again, so the unit ends idle with `actingUnit` still
        // pointing at it.
        this.endTurn(false);
    }

    // Put the ball on the rim and start the next phase
    public final void beginPhase(boolean success) {
        // The ball is set directly onto the target at height 36864 instead of flying there, and
        // its draw node is re-sorted by its new depth.
        game.posX = team.targetPos[0];
        game.posY = 36864;
        game.posZ = team.targetPos[1];
        RaceScreen.drawNodes[6].setZOrder(game.posZ);
        this.endTurn(false);
        game.setClockStopped(true);
        if (success) {
            this.team.stats[6]++;
            // Only the net on the scoring team's side plays its sequence: a flipped team sets
            // `rightSwish`, the other sets `leftSwish`.
            game.rightSwish = this.team.flipped;
            game.leftSwish = !this.team.flipped;
            if (game.leftSwish) {
                game.leftNet.setSequence(0);
            }

            if (game.rightSwish) {
                game.rightNet.setSequence(0);
            }

            if (game.gameMode != 3) {
                game.deadBall = true;
            }

            game.ballState = 4;
            game.ballSettled = false;
            game.ballVelocity = 0;
            // The next phase's second argument is 1 when the scoring team is `game.playerTeam`,
            // otherwise 0.
            game.setPlayPhase(3, this.team == game.playerTeam ? 1 : 0);
        } else {
            game.ballSettled = false;
            game.ballState = 5;
            game.startPosX = game.posX;
            game.startPosY = game.posY;
            game.startPosZ = game.posZ;
            // On failure the ball runs back 59400 along X to the floor; moveFactor ends up in
            // 4..24 and moveLimit is 250000 divided by it.
            game.targetX = game.startPosX - 59400;
            game.targetY = RaceScreen.ballRadius;
            game.targetZ = game.startPosZ;

            game.moveSpeed = RaceScreen.clamp(355, 2, 750);
            game.moveFactor = RaceScreen.clamp(game.moveSpeed / 60, 2, 22) + 2;
            game.moveLimit = 250000 / game.moveFactor;
            game.moveTicks = 0;
            if (game.gameMode == 4) {
                game.sceneState = 3;
                game.stateTimer = 2500L;
                // Game mode 4 also shows one of three messages picked at random and holds the
                // scene for 2500.
                game.statusText = game.getText(940 + ScoreMidlet.randomBelow(3));
            }
        }

    }

    // Face the partner and start a pass to it
    public final void startPass(int kind) {
        // Passing requires both units to be idle; otherwise the call does nothing.
        if (this.state == 0 && this.partner.state == 0) {
            boolean blocked;
            if (this.team.flipped) {
                // A pass is blocked when this unit is past the centre line and its partner is
                // back in its own half.
                blocked = this.posX >= RaceScreen.CENTRE_X && this.partner.posX < RaceScreen.CENTRE_X;
            } else {
                blocked = this.posX <= RaceScreen.CENTRE_X && this.partner.posX > RaceScreen.CENTRE_X;
            }

            if (!blocked) {
                // The passer faces its partner using row 2 of its own distances, which date from
                // the last `updateSensors` call.
                this.heading = RaceScreen.quadrantOf(this.distances[2][0], this.distances[2][1]) << 1;
                this.targetHeading = this.heading;
                // The receiver goes to mode 5 and faces heading 0 for a flipped team or 4
                // otherwise; mode 5 in `update` keeps it pointed that way.
                this.partner.changeMode(5, false);
                this.partner.targetHeading = this.partner.heading = this.team.flipped ? 0 : 4;
                this.state = 3;
                this.subCommand = kind;
                int animation = 5;
                // `handleArrival` completes the pass when one of these three animations ends, so a
                // new kind needs a matching entry there.
                switch (this.subCommand) {
                    case 1:
                        animation = 9;
                        break;
                    case 2:
                        animation = 1;
                }

                this.setAnimation(animation);
                this.isBusy = true;
            }
        }

    }

    // Take the turn back and release the other unit
    public final void disengage() {
        // Claiming first lets the clock check in `claimTurn` see the previous holder before the
        // acting unit's `endTurn` overwrites `game.lastHolder`.
        this.claimTurn(0);
        this.game.actingUnit.endTurn(false);
        this.state = 0;
        this.partner.state = 0;
        // The partner goes to mode 4 and this unit to mode 1, and the state resets come first so
        // the playPhase-2 guard in `changeMode` does not refuse them.
        this.partner.changeMode(4, false);
        this.isBusy = false;
        this.flagged = false;
        this.target = null;
        this.changeMode(1, false);
    }

    // Give up the turn
    public final void endTurn(boolean resetCameraY) {
        this.engaged = false;
        this.needsUpdate = true;
        // States 2, 3, 6 and 8 only make sense while holding the turn; state 1 stays set so a jump
        // in progress still lands normally.
        if (this.state == 3 || this.state == 2 || this.state == 8 || this.state == 6) {
            this.state = 0;
        }

        this.waitTicks = 0;
        if (this.isSprinting) {
            this.isSprinting = false;
            // Losing the turn while sprinting ends the sprint with a 10000-tick lock-out, as a
            // natural sprint expiry does.
            this.sprintTime = -10000;
        }

        if (this.team.selected == this) {
            this.team.selected = null;
        }

        // `claimTurn` reads `lastHolder` to decide whether possession changed teams and the time
        // left must be reset.
        this.game.lastHolder = this;
        // `engaged` is already false here, so replaying the last action picks the non-engaged
        // sequence, which is 4 higher for walking and standing.
        this.setAnimation(-1);
        if (resetCameraY) {
            game.posY = RaceScreen.ballRadius;
        }

        // `stats[5]` accumulates ticks of possession using the mark set in `claimTurn`.
        this.team.stats[5] += this.game.elapsedTicks - this.tickMark;
    }

    // Take the turn for this unit
    public final void claimTurn(int reason) {
        // Repeated calls while holding the turn do nothing, so the clock and `tickMark` are not
        // reset.
        if (engaged) {
            return;
        }
        if (game.lastHolder == null) {
            game.setTimeLeft();
        } else if (game.lastHolder.team != this.team) {
            game.setTimeLeft();
        }

        game.setClockStopped(false);
        game.ballState = 3;
        game.moveTicks = 0;
        this.team.selected = this;
        this.engaged = true;
        this.needsUpdate = true;
        this.timerB = this.timerA = 0;
        // A boost still running is turned into a 4000-tick lock-out, and any lock-out already
        // running is cleared.
        this.cooldown = this.cooldown > 0 ? -4000 : 0;
        // Under human control, taking the ball also takes leadership from whichever unit had it.
        if (this.team.humanControlled) {
            if (this.team.controlled != null) {
                this.team.controlled.isLeader = false;
            }

            this.team.controlled = this;
            this.isLeader = true;
        }

        // The animation is refreshed after `engaged` is set so the engaged sequence and its
        // `frameBase` are current before the hand offset is read.
        this.setAnimation(-1);
        // A mirrored sequence reads its frames from the end, so frame k of n uses the offsets of
        // frame n-1-k.
        int frame = this.flipped ? this.animator.getSequenceLength() - 1 - this.animator.getSequenceStep() : this.animator.getSequenceStep();
        game.posX = this.posX + (frameOffsets[this.frameBase + (frame << 1)] << 10);
        game.posY = this.altitude - (frameOffsets[this.frameBase + ((frame << 1) + 1)] << 10);
        game.posZ = this.posY;
        this.tickMark = this.game.elapsedTicks;
    }

    // Calculate hit chance
    public final int calcHitChance(boolean checkTarget) {
        int hitChance;
        // Within 14850 of the target the shot is certain before any penalties.
        if (this.distances[6][3] <= 14850) {
            hitChance = 100;
        } else {
            int falloff;
            // The falloff is -10 minus 30 per 263678 of extra distance, and the chance is 10000
            // over its square. At 146689 the extra is 131839, which gives -10 - 15 = -25 and a
            // chance of 16. The 33-point penalty for 139264 or more then brings it to -17.
            if ((falloff = -10 - (this.distances[6][3] - 14850) * 30 / 263678) == 0) {
                hitChance = 0;
            } else {
                hitChance = 10000 / (falloff * falloff);
            }
        }

        if (this.distances[6][3] >= 139264) {
            hitChance -= 33;
        }

        // An aiming unit asked with `checkTarget` gets 120 and skips every penalty; `startShot`
        // calls with false, so aiming does not change the stored threat.
        if (this.aiming && checkTarget) {
            return 120;
        } else {
            if (hitChance < 100) {
                // Lane 3 with a clear shot has no penalty; lane 3 without one and other lanes with
                // one lose 15; other lanes without one lose 30. A sure chance of 100 is never
                // lowered here.
                hitChance -= this.lane == 3 ? (this.clearShot ? 0 : 15) : (this.clearShot ? 15 : 30);
            }

            // Standing beyond either rim costs 60 more.
            if (this.posX < RaceScreen.leftRimX || this.posX > RaceScreen.rightRimX) {
                hitChance -= 60;
            }

            // Without `defensive`, holding the ball for 5000 ticks adds 25, and a partner with a
            // better threat subtracts 50.
            if (checkTarget && !this.defensive) {
                if (this.waitTicks >= 500) {
                    hitChance += 25;
                } else if (this.partner.threat > hitChance) {
                    hitChance -= 50;
                }
            }

            return hitChance;
        }
    }

    // Score an attack action
    public final int scorePass() {
        int score = 100;
        // A stunned partner (state 5) or an aiming unit rules out passing; -25 is still above the
        // -125 floor of the scoring loop in `update`.
        if (this.aiming || this.partner.state == 5) {
            return -25;
        } else {
            boolean blocked;
            if (this.team.flipped) {
                // The same half-court test as in `startPass`, so a pass that would be refused
                // scores -100.
                blocked = this.posX >= RaceScreen.CENTRE_X && this.partner.posX < RaceScreen.CENTRE_X;
            } else {
                blocked = this.posX <= RaceScreen.CENTRE_X && this.partner.posX > RaceScreen.CENTRE_X;
            }

            if (blocked) {
                return -100;
            } else {
                if (this.isSprinting) {
                    score -= 50;
                }

                // With team energy of 50 or more every other factor is ignored: 100 for a partner
                // farther than 69629, 35 otherwise.
                if (this.team.energy >= 50) {
                    score = this.distances[2][3] > 69629 ? 100 : 35;
                } else {
                    // Without `defensive` a far partner costs 95 and a near one 55; for example a
                    // near partner with the `safe` flag set gives 100 - 55 - 50 = -5.
                    if (!this.defensive) {
                        score -= this.distances[2][3] > 69629 ? 95 : 55;
                    } else if (this.threat < 65 && this.partner.threat > this.threat + 5) {
                        score += 75;
                    }

                    if (this.safe) {
                        score -= 50;
                    }

                    if (!this.partner.safe) {
                        score -= 50;
                    }

                    if (this.partner.distances[6][3] > this.distances[6][3] + 17407) {
                        score -= 25;
                    }

                    if (this.clearShot && this.distances[6][3] < 14850) {
                        score -= 35;
                    } else if (this.waitTicks >= 500) {
                        score += 60;
                    }

                    // Scoring has a side effect: a good short pass marks the partner as spotted,
                    // which mode 7 scoring reads.
                    if (score >= 25 && !this.defensive && this.distances[2][3] <= 69629) {
                        this.partner.spotted = true;
                    }
                }

                return score;
            }
        }
    }

    // Set target waypoint
    public final void setTargetPoint(int x, int y, int radius) {
        this.targetPoint[0] = x;
        this.targetPoint[1] = y;
        // The third entry is the arrival radius that mode 10 compares with the row-8 length.
        this.targetPoint[2] = radius;
        this.distances[8][0] = this.targetPoint[0] - this.posX;
        this.distances[8][1] = this.targetPoint[1] - this.posY;
        this.distances[8][3] = RaceScreen.vectorLength(this.distances[8][0], this.distances[8][1]);
        // Row 8 is filled here so mode 10 and the arrival check in `update` see the new offset
        // before the next `updateSensors`.
        this.hasPath = true;
    }

    // Switch to another mode
    // Returns false if the unit is not active, is locked in mode 10 or is busy
    public final boolean changeMode(int newMode, boolean forced) {
        // An inactive unit keeps its mode, and so does mode 10 unless the change is forced.
        if (!this.isActive) {
            return false;
        } else if (this.mode == 10 && !forced) {
            return false;
        } else {
            if (newMode != this.mode) {
                this.target = null;
            }

            // A unit in the middle of an action cannot change mode while playPhase is 2. The target
            // is already cleared at that point even though the change is refused.
            if (this.state != 0 && this.game.playPhase == 2) {
                return false;
            } else {
                if (newMode == 7) {
                    // Mode 7 marks the partner so that `updateSensors` faces it while not engaged.
                    this.target = this.partner;
                }

                // Mode 3 starts a jump or a kick at once, and mode 2 starts a pass; modes 2 and
                // 5 also clear spotted.
                if (newMode != 2 && newMode != 5) {
                    // Mode 3 starts the shot only when idle; a unit already in an action just
                    // takes the mode.
                    if (newMode == 3 && this.state == 0) {
                        if (this.team.tryAbility(this, 2, true)) {
                            this.startShot(1, 0, false);
                        } else {
                            this.startShot(0, 0, false);
                        }
                    }
                } else {
                    this.spotted = false;
                    if (newMode == 2) {
                        this.startPass(this.team.tryAbility(this, 3, true) ? 1 : 0);
                    }
                }

                // Entering or leaving mode 10 clears the charge and busy flags and the reaction
                // timers so path following starts and ends from rest.
                if (this.mode == 10 || newMode == 10) {
                    this.isCharging = false;
                    this.isBusy = false;
                    this.timerB = this.timerA = 0;
                }

                this.mode = newMode;
                return true;
            }
        }
    }

    // Score a mode the unit is not currently in
    public final int scoreAction(int action) {
        // Mode 0 is never chosen
        if (action == 0) return -150;

        // Check if either team has a selected unit
        boolean playerSelected = (team.selected != null);
        boolean noSelected = !playerSelected && (team.opponent.selected == null);
        int score;

        // Modes 1-3 need the turn and modes 4-6 need the unit not to have it; mode 6 is valid only
        // when nobody has the turn and ballState is 3.
        if (action >= 1 && action <= 3 && !engaged) {
            // Modes 1-3 need the turn
            return -145;
        } else if (action >= 4 && action <= 6 && engaged) {
            // Modes 4-6 are for units without the turn
            return -100;
        } else if (noSelected && action != 6) {
            // If no one is selected and action != 6, score -100
            return -100;
        } else if ((!noSelected || game.ballState != 3) && action == 6) {
            // Mode 6 only when no one is selected and ball state is 3
            return -100;
        }

        // Each case returns a score compared against the -125 floor and the other candidates in
        // `update`; 150 is the highest value any case returns.
        switch (action) {
            case 1:
                // A stunned partner makes staying with the ball in mode 1 the top choice at 100.
                if (partner.state == 5) return 100;
                if (this.waitTicks >= 500) return 0;

                score = 0;
                // The `safe` flag in the three inner lanes is worth 50; otherwise a high threat
                // costs 25 and a near partner is worth 15 to 30 unless `defensive`.
                if (this.safe && this.lane < 3) {  // If in safe position, score +50
                    score += 50;
                } else {
                    // If threat level is high, score -25
                    if (this.threat >= 65) {
                        score -= 25;
                    }

                    if (this.distances[2][3] < 69629) {
                        if (!this.defensive) {
                            // Scoring mode 1 also marks the partner as spotted whenever it is near
                            // and this unit is not `defensive`.
                            partner.spotted = true;
                            score += 15;
                            if (this.waitTicks <= 250) {
                                score += 15;
                            }
                        } else {
                            score -= 15;
                        }
                    } else {
                        score += 15;
                    }
                }
                return score;

            case 2:
                return scorePass();

            case 3:
                // In the last tenth of the time limit, shooting scores 150: with a limit of 60000
                // that begins at 54000.
                if (game.elapsedTicks >= game.timeLimit * 9 / 10) {
                    return 150;
                }
                return threat;

            case 4:
                // Covering scores 50 when 29700 or more from the target, 25 more when the partner
                // is far, and 50 more with the `safe` flag or a clear shot.
                score = this.distances[6][3] >= 29700 ? 50 : 0;

                if (this.distances[2][3] > 69629) {
                    score += 25;
                }

                return (!this.safe && !this.clearShot) ? score : score + 50;

            case 5:
                if (playerSelected) {
                    // `playerSelected` means this unit's own team holds the turn; mode 5 is then
                    // worth 150 only while the partner is passing or this unit was just passed to.
                    score = (partner.mode == 2 || flagged) ? 150 : -100;
                } else {
                    return -100;
                }
                return score;

            case 6:
                if (game.gameMode != 3) {
                    if (!game.deadBall) {
                        return -100;
                    }
                    // A loose ball is chased only after a dead ball and while neither team holds
                    // the turn; game mode 3 never chases.
                    return noSelected ? 100 : -100;
                }
                return -150;

            case 7:
                if (!playerSelected) {
                    return -75;
                }

                if (this.engaged) {
                    score = 0;
                    // For the ball holder, mode 7 pays only beyond 76800 without the `safe` flag.
                    if (this.distances[6][3] > 76800 && !this.safe) {
                        score = 100;
                    }
                    return score;
                }

                score = 0;
                if (this.spotted && !this.defensive) {
                    score = this.distances[2][3] > 69629 ? -50 : 100;
                }
                return score;

            case 8:
                if (!playerSelected) {
                    return -75;
                }

                score = 0;
                // Mode 8 is worth 35 for a teammate within 76800 of the target without a clear
                // shot.
                if (this.distances[6][3] <= 76800 && !this.clearShot) {
                    score = 35;
                }
                return score;

            default:
                // Modes 9 to 11 score -150 here, which is below the floor, so the loop in `update`
                // never picks them; mode 9 is entered only through `changeMode`.
                return -150;
        }
    }

    // Score the mode the unit is currently in
    public final int scoreMode() {
        if (this.mode == 0) {
            return -150;
        } else {
            boolean playerSelected = this.team.selected != null;
            boolean noSelected = !playerSelected && this.team.opponent.selected == null;
            int score = 0;
            // A mode-3 unit turning to face the goal or already in the jump scores 150, so the AI
            // keeps it in mode 3 until the shot ends.
            if (this.mode == 3 && (this.state == 4 || this.state == 1)) {
                return 150;
            } else {
                if (this.mode >= 1 && this.mode <= 3 && !this.engaged) {
                    score = -100;
                } else if (this.mode >= 4 && this.mode <= 6 && this.engaged) {
                    score = -100;
                } else if (noSelected && this.mode != 6 && this.mode != 9) {
                    score = -100;
                } else {
                    switch (this.mode) {
                        case 1:
                            if (this.partner.state == 5) {
                                return 100;
                            }

                            if (this.waitTicks >= 500) {
                                return 0;
                            }

                            // Keeping mode 1 uses its own rules: 25 beyond 76800, 55 unless the
                            // unit has a clear shot, no `safe` flag and a threat of 65 or more,
                            // and 25 for an early hold without `defensive`.
                            score = this.distances[6][3] >= 76800 ? 25 : 0;
                            if (this.safe || !this.clearShot || this.threat < 65) {
                                score += 55;
                            }

                            if (!this.defensive) {
                                this.partner.spotted = true;
                                if (this.waitTicks <= 250) {
                                    score += 25;
                                }
                            }
                            break;
                        case 2:
                            // The current mode gets a small +5 bias in modes 2 and 3 so equal
                            // scores favour staying put.
                            score = this.scorePass() + 5;
                            break;
                        case 3:
                            if (this.game.elapsedTicks >= this.game.timeLimit * 9 / 10) {
                                return 150;
                            }

                            return this.threat + 5;
                        case 4:
                            score = this.distances[6][3] >= 29700 ? 50 : 0;
                            if (this.distances[2][3] > 69629) {
                                score += 25;
                            }

                            if (!this.safe && !this.clearShot) {
                                score += this.defensive ? -25 : 0;
                            } else {
                                score += 55;
                            }
                            break;
                        case 5:
                            if (playerSelected) {
                                if (this.partner.mode != 2 && !this.flagged) {
                                    return -100;
                                }

                                score = 100;
                            } else {
                                return -100;
                            }
                            break;
                        case 6:
                            if (this.game.gameMode != 3) {
                                score = noSelected ? 100 : -100;
                            } else {
                                score = -150;
                            }
                            break;
                        case 7:
                            if (playerSelected) {
                                if (this.spotted && !this.defensive) {
                                    score = this.distances[2][3] > 69629 ? -50 : 100;
                                } else {
                                    score = this.engaged ? 45 : 0;
                                }
                            } else {
                                return -75;
                            }
                            break;
                        case 8:
                            if (playerSelected) {
                                if ((this.distances[6][3] > 76800 || this.clearShot) && this.defensive) {
                                    score = 0;
                                } else {
                                    score = 45;
                                }
                            } else {
                                return -75;
                            }
                            break;
                        case 9:
                            // Mode 9 scores 150, so only a candidate that also reaches 150 and
                            // comes earlier in the loop in `update` can replace it.
                            return 150;
                        default:
                            break;
                    }
                }

                return score;
            }
        }
    }

    // Get effective speed based on state
    public final int getEffectiveRange() {
        // Mode 10 ignores the engaged slowdown so path following keeps its speed.
        if (this.engaged && this.mode != 10) {
            return (this.baseSpeed << 2) / 5;
        } else {
            // A negative cooldown (lock-out) gives the plain base speed, not the boost.
            return this.cooldown > 0 ? this.baseSpeed * 3 >> 1 : this.baseSpeed;
        }
    }

    // Update distances to targets and steer according to the current mode
    public final void updateSensors() {
        int range = this.getEffectiveRange();
        // One fifth of the range per call: a range of 1200 accelerates by 240, halved for each
        // opponent the next step would run into.
        int accel = range / 5;
        Team opponentTeam = this.team.opponent;
        this.distances[1][0] = 0;
        // Rows 0 and 1 hold only the direction of the field centre (+1 or -1) on one axis. Rows
        // 2-7 are offsets to the partner, opponents 0 and 1, side position, target and ball.
        // Column 3 is the length.
        this.distances[0][0] = this.posX >= RaceScreen.CENTRE_X ? -1 : 1;
        this.distances[0][1] = 0;
        this.distances[1][1] = this.posY >= RaceScreen.MID_DEPTH ? -1 : 1;
        this.distances[2][0] = this.partner.posX - this.posX;
        this.distances[2][1] = this.partner.posY - this.posY;
        this.distances[7][0] = game.posX - this.posX;
        this.distances[7][1] = game.posZ - this.posY;
        this.distances[3][0] = opponentTeam.units[0].posX - this.posX;
        this.distances[3][1] = opponentTeam.units[0].posY - this.posY;
        this.distances[4][0] = opponentTeam.units[1].posX - this.posX;
        this.distances[4][1] = opponentTeam.units[1].posY - this.posY;
        this.distances[6][0] = this.team.targetPos[0] - this.posX;
        this.distances[6][1] = this.team.targetPos[1] - this.posY;
        this.distances[5][0] = this.team.sidePos[0] - this.posX;
        this.distances[5][1] = this.team.sidePos[1] - this.posY;

        // Row 8's offsets are not refreshed here, so its length is recomputed from the values last
        // stored by `setTargetPoint` or mode 10; rows 0 and 1 always have length 1.
        for (int i = 0; i < 9; ++i) {
            this.distances[i][3] = RaceScreen.vectorLength(this.distances[i][0], this.distances[i][1]);
        }

        this.lane = 4 * this.distances[5][3] / 278528;
        // `desiredHeading` always faces the team's target, whatever the mode.
        this.desiredHeading = RaceScreen.quadrantOf(this.distances[6][0], this.distances[6][1]) << 1;
        // The leader faces its direction of travel
        if (this.isLeader && !this.isBusy && this.mode != 10) {
            // A standing leader keeps its heading; a moving one faces its velocity, so human
            // steering turns the unit.
            this.targetHeading = this.velX == 0 && this.velY == 0 ? this.heading : RaceScreen.quadrantOf(this.velX, this.velY) << 1;
            this.setAnimation(-1);
        } else {
            // Reset movement vector
            if (this.mode != 10) {
                // Steering starts from twice the current velocity, so each mode's pulls blend with
                // existing motion instead of replacing it; mode 10 starts from zero.
                this.moveVec[0] = this.velX << 1;
                this.moveVec[1] = this.velY << 1;
            } else {
                this.moveVec[1] = this.moveVec[0] = 0;
            }

            // AI movement based on current mode
            switch (this.mode) {
                case 1:
                    // A unit past its own rim first walks back along X toward its side point.
                    if (this.team.flipped && this.posX >= RaceScreen.rightRimX || !this.team.flipped && this.posX <= RaceScreen.leftRimX) {
                        // Move toward side position when past the edge
                        RaceScreen.moveVector(this.moveVec, this.distances[5][0], 0, 9216);
                    } else if (this.distances[6][3] > 29700) {
                        // Far up the court without the `safe` flag, the unit runs straight along X
                        // and ignores depth.
                        if (this.distances[6][0] >= 76800 && !this.safe) {
                            RaceScreen.moveVector(this.moveVec, this.distances[6][0], 0, 9216);
                        } else {
                            RaceScreen.moveVector(this.moveVec, this.distances[6][0], this.distances[6][1], 9216);
                        }
                    }

                    // Within 59400 of an opponent a half-weight pull is added toward it, pressing
                    // close to that opponent.
                    if (this.distances[3][3] < 59400) {
                        RaceScreen.moveVector(this.moveVec, this.distances[3][0], this.distances[3][1], 4608);
                    }

                    if (this.distances[4][3] < 59400) {
                        RaceScreen.moveVector(this.moveVec, this.distances[4][0], this.distances[4][1], 4608);
                    }
                    break;
                case 2:
                default:
                    break;
                case 3:
                    if (this.distances[6][3] > 29700) {
                        RaceScreen.moveVector(this.moveVec, this.distances[6][0], this.distances[6][1], 9216);
                    }
                    break;
                case 4:
                    // Defend or cover position
                    if (opponentTeam.selected != null) {
                        int targetIndex;
                        // The defender nearer the ball than its partner marks the ball holder; the
                        // other marks the holder's teammate.
                        if (this.distances[7][3] < this.partner.distances[7][3]) {
                            targetIndex = opponentTeam.selected.side;
                        } else {
                            targetIndex = opponentTeam.selected.side == 0 ? 1 : 0;
                        }

                        this.target = opponentTeam.units[targetIndex];
                        if (this.target.engaged) {
                            // Once the marked unit is within 76800 of its target, the defender
                            // falls back to its side point and stops within 29700 of it.
                            if (this.target.distances[6][3] <= 76800) {
                                // Fall back to the side position
                                if (this.distances[5][3] > 29700) {
                                    RaceScreen.moveVector(this.moveVec, this.distances[5][0], this.distances[5][1], 9216);
                                } else {
                                    this.moveVec[0] = this.moveVec[1] = 0;
                                }
                                break;
                            } else if (this.target.velX != 0 || this.target.velY != 0) {
                                // A moving holder is met at a point 29700 along the holder's
                                // offset to its target, between the holder and its goal, with a
                                // speed boost when the cooldown is free.
                                this.tmpPos[0] = this.target.distances[6][0];
                                this.tmpPos[1] = this.target.distances[6][1];
                                RaceScreen.normalizeVector(this.tmpPos, 29700L);
                                if (this.cooldown == 0) {
                                    this.cooldown = 4000;
                                    this.currentSpeed = this.baseSpeed;
                                }
                            } else {
                                // Stay on guard
                                int guardIndex = targetIndex != 0 ? 4 : 3;
                                // A standing holder is guarded from 23760 away: the defender stops
                                // inside that distance and closes in beyond it.
                                if (this.distances[guardIndex][3] < 23760) {
                                    this.moveVec[0] = this.moveVec[1] = 0;
                                } else {
                                    RaceScreen.moveVector(this.moveVec, this.distances[guardIndex][0], this.distances[guardIndex][1], 9216);
                                }
                                break;
                            }
                        } else {
                            if (this.target.distances[6][3] <= 76800) {
                                if (this.distances[5][3] < 29700) {
                                    this.moveVec[0] = this.moveVec[1] = 0;
                                } else {
                                    RaceScreen.moveVector(this.moveVec, this.distances[5][0], this.distances[5][1], 9216);
                                }
                                break;
                            }

                            this.tmpPos[0] = this.target.distances[2][0];
                            this.tmpPos[1] = this.target.distances[2][1];
                            // A marked unit without the ball is cut off on its line to its holder,
                            // at half that distance but no less than 29700.
                            RaceScreen.normalizeVector(this.tmpPos, Math.max(29700, this.target.distances[2][3] >> 1));
                        }

                        // The point found so far is relative to the marked unit; adding its
                        // position and subtracting this unit's gives the offset to steer along,
                        // with a stop within 17820.
                        this.tmpPos[0] = this.tmpPos[0] + this.target.posX - this.posX;
                        this.tmpPos[1] = this.tmpPos[1] + this.target.posY - this.posY;
                        if (RaceScreen.vectorLength(this.tmpPos[0], this.tmpPos[1]) > 17820) {
                            RaceScreen.moveVector(this.moveVec, this.tmpPos[0], this.tmpPos[1], 9216);
                        } else {
                            this.moveVec[0] = this.moveVec[1] = 0;
                        }
                        break;
                    }

                    // When this unit's own team holds the turn and the partner is in lane 0 or 1,
                    // it moves depending on energy and how far it is from the partner; otherwise
                    // it heads for the target.
                    if (this.team.selected != null) {
                        if (this.partner.lane <= 1) {
                            if (this.team.energy >= 50 && this.partner.lane > 0) {
                                if (this.distances[6][3] > 29700) {
                                    RaceScreen.moveVector(this.moveVec, this.distances[6][0], this.distances[6][1], 9216);
                                } else {
                                    this.moveVec[0] = this.moveVec[1] = 0;
                                }
                            } else if (this.distances[2][3] > 69629) {
                                // Move toward the other unit
                                RaceScreen.moveVector(this.moveVec, this.distances[2][0], this.distances[2][1], this.partner.distances[6][3] > this.distances[6][3] ? 9216 : 4608);
                                if (this.cooldown == 0) {
                                    this.cooldown = 4000;
                                    this.currentSpeed = this.baseSpeed;
                                }
                            } else if (this.distances[6][3] + 39929 > this.partner.distances[6][3]) {
                                if (this.distances[6][3] > 29700) {
                                    RaceScreen.moveVector(this.moveVec, this.distances[6][0], 0, 9216);
                                    if (this.distances[3][3] > 59400 && opponentTeam.units[0].isActive) {
                                        RaceScreen.moveVector(this.moveVec, 0, this.distances[3][1], 9216);
                                    }

                                    if (this.distances[4][3] > 59400 && opponentTeam.units[1].isActive) {
                                        RaceScreen.moveVector(this.moveVec, 0, this.distances[4][1], 9216);
                                    }

                                    if (this.cooldown == 0) {
                                        this.cooldown = 4000;
                                        this.currentSpeed = this.baseSpeed;
                                    }
                                } else {
                                    this.moveVec[0] = this.moveVec[1] = 0;
                                }
                            } else {
                                this.moveVec[0] = this.moveVec[1] = 0;
                            }
                        } else if (this.distances[6][3] > 29700) {
                            RaceScreen.moveVector(this.moveVec, this.distances[6][0], this.distances[6][1], 9216);
                        } else {
                            this.moveVec[0] = this.moveVec[1] = 0;
                        }
                    }
                    break;
                case 5:
                    if (this.distances[6][3] > 29700) {
                        RaceScreen.moveVector(this.moveVec, this.distances[6][0], this.distances[6][1], 9216);
                    }
                    break;
                case 6:
                    // Follow the ball
                    if (this.game.ballState != 5 && this.game.ballState != 6) {
                        if (this.game.ballState == 1) {
                            // While the ball is in state 1, the unit aims two thirds of the way
                            // from the ball's start to its target: a start of 0 and a target of
                            // 90000 give 60000.
                            this.tmpPos[0] = ((this.game.targetX << 1) + this.game.startPosX) / 3 - this.posX;
                            this.tmpPos[1] = ((this.game.targetZ << 1) + this.game.startPosZ) / 3 - this.posY;
                            // 317552400 is 17820 squared, so the unit stops within 17820 of the
                            // point without taking a square root.
                            if ((long) this.tmpPos[0] * this.tmpPos[0] + (long) this.tmpPos[1] * this.tmpPos[1] > 317552400L) {
                                RaceScreen.moveVector(this.moveVec, this.tmpPos[0], this.tmpPos[1], 9216);
                            }
                        } else {
                            RaceScreen.moveVector(this.moveVec, this.distances[7][0], this.distances[7][1], 9216);
                        }
                    } else {
                        this.tmpPos[0] = this.game.targetX - this.posX;
                        this.tmpPos[1] = this.game.targetZ - this.posY;
                        if ((long) this.tmpPos[0] * this.tmpPos[0] + (long) this.tmpPos[1] * this.tmpPos[1] > 317552400L) {
                            RaceScreen.moveVector(this.moveVec, this.tmpPos[0], this.tmpPos[1], 9216);
                        }
                    }

                    if (this.cooldown == 0) {
                        this.cooldown = 4000;
                        this.currentSpeed = this.baseSpeed;
                    }
                    break;
                case 7:
                case 8:
                    if (this.targetPoint[0] != -1) {
                        // A waypoint whose straight line is touched by an opponent within a ball
                        // radius is dropped and counted as a miss.
                        if (opponentTeam.touchesAny(this.posX, this.posY, this.targetPoint[0], this.targetPoint[1], RaceScreen.ballRadius)) {
                            this.targetPoint[0] = this.targetPoint[1] = -1;
                            ++this.missCount;
                        } else {
                            RaceScreen.moveVector(this.moveVec, this.targetPoint[0] - this.posX, this.targetPoint[1] - this.posY, 9216);
                        }
                        break;
                    }

                    this.tmpPos[0] = this.mode == 8 ? this.team.targetPos[0] : this.partner.posX;
                    this.tmpPos[1] = this.mode == 8 ? this.team.targetPos[1] : this.partner.posY;
                    this.steerVec[0] = this.posX - this.tmpPos[0];
                    this.steerVec[1] = this.posY - this.tmpPos[1];

                    // Search for a free waypoint by rotating around the target
                    for (int angle = 0; angle <= 95; angle += 5) {
                        boolean found = false;
                        this.game.rotateVector(this.steerVec, angle);
                        if (!opponentTeam.touchesAny(this.tmpPos[0] + this.steerVec[0], this.tmpPos[1] + this.steerVec[1], this.tmpPos[0], this.tmpPos[1], RaceScreen.ballRadius)) {
                            found = true;
                        } else {
                            this.steerVec[0] = this.posX - this.tmpPos[0];
                            this.steerVec[1] = this.posY - this.tmpPos[1];
                            this.game.rotateVector(this.steerVec, 360 - angle);
                            if (!opponentTeam.touchesAny(this.tmpPos[0] + this.steerVec[0], this.tmpPos[1] + this.steerVec[1], this.tmpPos[0], this.tmpPos[1], RaceScreen.ballRadius)) {
                                found = true;
                            }
                        }

                        if (found) {
                            this.targetPoint[0] = this.tmpPos[0] + this.steerVec[0];
                            this.targetPoint[1] = this.tmpPos[1] + this.steerVec[1];
                            break;
                        }
                    }
                    break;
                case 9:
                    // Mode 9 holds the unit still; the avoidance step below can still push it.
                    this.velY = 0;
                    this.velX = 0;
                    this.moveVec[1] = this.moveVec[0] = 0;
                    break;
                case 10:
                    // Move to the waypoint until inside its radius
                    if (this.hasPath) {
                        // Row 8 is refreshed here as well, and `update` compares its length with
                        // the radius to end the path.
                        this.moveVec[0] = this.distances[8][0] = this.targetPoint[0] - this.posX;
                        this.moveVec[1] = this.distances[8][1] = this.targetPoint[1] - this.posY;
                        this.distances[8][3] = RaceScreen.vectorLength(this.moveVec[0], this.moveVec[1]);
                        if (this.distances[8][3] > this.targetPoint[2]) {
                            RaceScreen.normalizeVector(this.moveVec, 9216L);
                        } else {
                            this.hasPath = false;
                            this.velY = 0;
                            this.velX = 0;
                            this.moveVec[1] = this.moveVec[0] = 0;
                        }
                    }
            }

            // Do not avoid other units while following a path
            if ((this.mode != 10 || !this.hasPath) && this.game.playPhase != 3) {
                // Keep away from nearby units
                if (this.distances[2][3] <= 17820) {
                    // A partner within 17820 pushes this unit away at full weight.
                    RaceScreen.moveVector(this.moveVec, this.distances[2][0], this.distances[2][1], -9216);
                }

                if (this.distances[3][3] <= 17820 && !this.isSprinting) {
                    // If the next step would run into an opponent, acceleration is halved for this
                    // tick; a sprinting opponent pushes away twice as hard.
                    if (RaceScreen.circlesCollide(this.posX, this.posY, this.posX + this.velX + 17820, this.posY + this.velY + 17820, opponentTeam.units[0].posX, opponentTeam.units[0].posY, 17820L)) {
                        accel >>= 1;
                    }

                    RaceScreen.moveVector(this.moveVec, this.distances[3][0], this.distances[3][1], -(opponentTeam.units[0].isSprinting ? 18432 : 9216));
                }

                if (this.distances[4][3] <= 17820 && !this.isSprinting) {
                    if (RaceScreen.circlesCollide(this.posX, this.posY, this.posX + this.velX + 17820, this.posY + this.velY + 17820, opponentTeam.units[1].posX, opponentTeam.units[1].posY, 17820L)) {
                        accel >>= 1;
                    }

                    RaceScreen.moveVector(this.moveVec, this.distances[4][0], this.distances[4][1], -(opponentTeam.units[1].isSprinting ? 18432 : 9216));
                }
            }

            // Net steering below 1152, an eighth of 9216, counts as standing still, which stops
            // the unit from jittering when the pulls cancel; mode 10 always moves.
            if (RaceScreen.vectorLength(this.moveVec[0], this.moveVec[1]) >= 1152 || this.mode == 10) {
                RaceScreen.normalizeVector(this.moveVec, this.currentSpeed);
                this.velX = this.moveVec[0];
                this.velY = this.moveVec[1];
            } else {
                this.velX = 0;
                this.velY = 0;
                // Restart slowly once stopped
                this.currentSpeed = this.getEffectiveRange() >> 2;
            }

            // Face the direction of travel, or the target
            this.lastHeading = this.velX == 0 && this.velY == 0 ? this.heading : RaceScreen.quadrantOf(this.velX, this.velY) << 1;
            if (!this.isBusy && !this.isMoving) {
                if (this.engaged) {
                    this.targetHeading = this.lastHeading;
                } else if (this.target != null) {
                    this.targetHeading = RaceScreen.quadrantOf(this.target.posX - this.posX, this.target.posY - this.posY) << 1;
                } else {
                    this.targetHeading = this.lastHeading;
                }

                this.setAnimation(0);
            }
        }

        // The range is read again because the cases above may have started a boost. At a speed of
        // 300 against a range of 1200 with an acceleration of 240 the speed becomes 540; after a
        // boost ends, 1800 falls by at most 240 per call down to 1200.
        range = this.getEffectiveRange();
        if (this.currentSpeed < range) {
            // Accelerate if speed is lower than effective speed
            this.currentSpeed += accel;
        } else if (this.currentSpeed > range) {
            // Slow down if speed is greater than effective speed
            this.currentSpeed -= Math.min(this.currentSpeed - range, accel);
        }

        // The heading moves one step per call, so a state-4 unit jumps only on the call after it
        // faces its target.
        if (this.targetHeading != this.heading) {
            this.stepHeading();
        } else if (this.state == 4) {
            // Turned toward the goal, start the jump
            this.state = 1;
            this.isMoving = true;
            this.setAnimation(this.commandType == 1 ? 6 : 1);
            this.airTime = 0;
            if (this.commandType != 1) {
                // Let the opposing units react
                this.team.opponent.units[0].chooseAction(true);
                this.team.opponent.units[1].chooseAction(true);
            }

            // Unlike in `startShot`, this path sends the partner to mode 9 unforced and without
            // the team ability check.
            if (this.aiming && !this.team.opponent.units[0].isCovering && !this.team.opponent.units[1].isCovering) {
                this.partner.changeMode(9, false);
            }

        }
    }

    // Check if unit should break away to react
    final boolean shouldIntercept(boolean forced) {
        // Not while moving, busy or while this team has a selected unit
        if (!this.isMoving && !this.isBusy && this.team.selected == null && this.state == 0) {
            if (!forced && this.canIntercept) {
                return true;
            } else if (forced && this.pendingUnit == game.actingUnit) {
                // Compare the distance to the acting unit with its distance to the target
                int playerDist = game.actingUnit.distances[6][3];
                // The distance to the acting unit, less 8910 of reach, is set against half of that
                // unit's distance to its target.
                int maxCatchDist = Math.max(0, this.distances[game.actingUnit == this.team.opponent.units[0] ? 3 : 4][3] - 8910);

                // When the gap is small enough the decision is random: with an acting unit 60000
                // from its target and this unit 20000 away, 11090 + 29700 >= 30000, so it reacts
                // on 4 of 9 rolls. When this branch is not taken, `maxCatchDist` + 29700 <
                // `playerDist` / 2, so the next test always passes; at 100000 and 15000 that is
                // 35790 < 50000.
                if (maxCatchDist + 29700 >= playerDist >> 1) {
                    return ScoreMidlet.randomBelow(100000) % 9 >= this.alertLevel;
                }
                if (maxCatchDist < playerDist) {
                    return true;
                }
            }
        }

        return false;
    }

    // Choose how to react to the acting unit
    public final void chooseAction(boolean forced) {
        // Leaders are steered by a human and inactive units are off the court, so neither reacts.
        if (!this.isActive || this.isLeader) {
            return;
        }

        this.isCovering = false;

        boolean training = this.game.gameMode == 3;
        int nearIndex = this.game.actingUnit == this.team.opponent.units[0] ? 3 : 4;
        if (this.shouldIntercept(forced) || training) {
            // A reacting unit snaps to face the acting opponent, row 3 or 4 depending on which
            // opponent acts.
            this.heading = RaceScreen.quadrantOf(this.distances[nearIndex][0], this.distances[nearIndex][1]) << 1;
            this.targetHeading = this.heading;
            // An unforced reaction (a pass in flight) makes the unit charge in place with
            // animation 4 and covers on a roll mod 15 below `alertLevel`.
            if (!forced) {
                this.isCharging = true;
                this.setAnimation(4);
                this.isCovering = ScoreMidlet.randomBelow(4000000) % 15 < this.alertLevel;
                this.timerB = this.timerA = 0;
            } else {
                nearIndex = this.game.actingUnit == this.team.opponent.units[0] ? 3 : 4;
                // Leave it to the other unit if it reacts too and is closer
                if (this.partner.shouldIntercept(forced) && !training && this.partner.distances[nearIndex][3] < this.distances[nearIndex][3]) {
                    return;
                }

                int distWithPlayer = this.game.actingUnit.distances[6][3];
                int catchDist = Math.max(0, this.distances[nearIndex][3] - 8910);
                // Guards the divisions below against a zero distance to the target.
                if (distWithPlayer == 0) {
                    distWithPlayer = 1;
                }

                // The delay scales with the catch distance over the acting unit's distance to its
                // target: 20000 against 60000 gives 333 ticks, which `update` counts down before
                // the jump in team mode 3.
                this.timerA = catchDist * 1000 / distWithPlayer;
                this.timerB = 0;
                int reachTime = 23040000 / distWithPlayer;
                int reachRatio = reachTime == 0 ? 0 : 250 * this.timerB / reachTime;
                if (reachRatio <= 700 || this.distances[5][3] < 29700) {
                    this.isBusy = true;
                    this.isCharging = true;
                    this.isMoving = true;
                    this.setAnimation(1);
                    // A roll mod 18 sets covering when below `alertLevel` (5 of 18 by default) and
                    // flanking when below two thirds of it (3 of 18).
                    int roll = ScoreMidlet.randomBelow(400000) % 18;
                    this.isCovering = roll < this.alertLevel;
                    this.isFlanking = roll < (this.alertLevel << 1) / 3;
                    this.airTime = 0;
                    this.stateTimer = 4;
                    this.timerA = 0;
                }
            }
        }

        // A forced check that did not end in a charge sends the unit after the ball in mode 6 and
        // re-steers it at once.
        if (forced && !this.isCharging) {
            this.changeMode(6, false);
            this.updateSensors();
        }

    }

    // Update state every tick
    public final void update(long ticks, boolean forced) {
        Team opponentTeam = this.team.opponent;
        // `needsUpdate` forces a single AI pass and is consumed here.
        forced |= this.needsUpdate;
        this.needsUpdate = false;
        // The delayed reaction jump set by `chooseAction` fires here when its countdown runs out.
        if (this.team.mode == 3 && this.timerA != 0) {
            this.timerA = (int) (this.timerA - ticks);
            if (this.timerA <= 0) {
                this.isCharging = true;
                this.isMoving = true;
                this.setAnimation(1);
                this.airTime = 0;
                this.stateTimer = 4;
                this.timerA = 0;
            }
        }

        // A boost runs down to below 0 and then becomes a 20000-tick lock-out counted back up to
        // 0; only at exactly 0 can steering start a new boost.
        if (this.cooldown != 0) {
            if (this.cooldown < 0) {
                if ((this.cooldown = (int) (this.cooldown + ticks)) >= 0) {
                    this.cooldown = 0;
                }
            } else if (this.cooldown > 0 && (this.cooldown = (int) (this.cooldown - ticks)) < 0) {
                this.cooldown = -20000;
            }
        }

        if (this.sprintTime != 0) {
            if (this.sprintTime < 0) {
                // A natural sprint expiry leads to a 10000-tick lock-out, the same one `endTurn`
                // applies.
                if ((this.sprintTime = (int) (this.sprintTime + ticks)) >= 0) {
                    this.sprintTime = 0;
                }
            } else if (this.sprintTime > 0 && (this.sprintTime = (int) (this.sprintTime - ticks)) < 0) {
                this.sprintTime = -10000;
                this.isSprinting = false;
            }
        }

        // Leadership passes to the partner only when it is nearer the ball by more than
        // 24750, so small differences do not swap the leader back and forth.
        if (!this.engaged && this.isLeader && this.mode != 10 && this.partner.state != 5 && this.distances[7][3] > this.partner.distances[7][3] && this.distances[7][3] - this.partner.distances[7][3] > 24750) {
            this.team.controlled = this.partner;
            this.isLeader = false;
            this.partner.isLeader = true;
        }

        // Fixed jump lengths: skill 6 gives 440 ticks for the short jump and 640 for the long
        // jump.
        long shortJump = 200 + this.skill * 40;
        long longJump = 400 + this.skill * 40;
        if (this.state != 6 && this.state != 8 && this.state != 7) {
            if (!this.isMoving) {
                // Velocity is applied per 25 ticks; ticks is a long, so velX * ticks does not
                // overflow int on long frames.
                this.posX = (int) (this.posX + this.velX * ticks / 25L);
                this.posY = (int) (this.posY + this.velY * ticks / 25L);
                camera.setZOrder(this.posY);
            } else {
                long duration;
                if (!this.isCharging && this.state != 0) {
                    // Only an engaged non-leader uses the per-action maxSpeed set in startShot; the
                    // leader and unengaged units use the fixed lengths.
                    duration = this.engaged ? (this.isLeader ? shortJump : this.maxSpeed) : longJump;
                } else {
                    duration = longJump;
                }

                // During the rise the height grows by one unit per 25 ticks; a 640-tick jump peaks
                // at 25, which is 25600 after the shift.
                if (this.airTime >= 0) {
                    if ((this.airTime = (int)(this.airTime + ticks)) >= duration) {
                        // An engaged non-leader in a shot releases at the peak; a leader releases
                        // on landing instead.
                        if (this.state == 1 && !this.isLeader) {
                            this.accuracy = Math.abs((int)(duration * 100L / 600L));
                            this.launch();
                        }

                        // Air time is set to minus the duration so the fall takes as long as the
                        // rise and mirrors its heights.
                        this.airTime = (int)(-duration);
                        this.altitude = -(this.airTime / 25);
                    } else {
                        this.altitude = this.airTime / 25;
                    }
                } else if ((this.airTime = (int)(this.airTime + ticks)) >= 0) {
                    this.altitude = 0;
                    this.airTime = 0;
                    this.isMoving = false;
                    this.isBusy = false;
                    // A type-1 action lands facing the goal.
                    if (this.commandType == 1) {
                        this.lastHeading = this.desiredHeading;
                        this.targetHeading = this.lastHeading;
                        this.heading = this.lastHeading;
                    }

                    if (this.isLeader && !this.isCharging && this.state == 1 && this.engaged) {
                        this.accuracy = Math.abs((int)(duration * 100L / 600L));
                        this.launch();
                    } else {
                        this.state = 0;
                    }

                    this.setAnimation(0);
                } else {
                    this.altitude = -(this.airTime / 25);
                }

                this.altitude <<= 10;
            }
        } else {
            // Progress gains 4/3 per tick, so the arc move reaches 1000 after 750 ticks.
            this.progress = (int)(this.progress + (ticks << 2) / 3L);
            if (this.progress >= 1000) {
                if (this.state == 7) {
                    this.game.moveTicks = 0;
                    this.game.actingUnit = this;
                }

                this.progress = 1000;
                this.isMoving = true;
                this.state = 1;
                // At the end of the arc the unit enters a state-1 jump with negative air time, so
                // it falls from its current height.
                this.airTime = -(this.altitude * 20 >> 10);
                if (this.game.gameMode == 4) {
                    // Game mode 4 scores only when the gauge has stopped and its error is within
                    // tolerance.
                    boolean success = !this.game.gaugeActive && this.game.gaugeDelta <= this.game.gaugeTolerance;
                    this.beginPhase(success);
                    if (success) {
                        // Each attempt sets one bit in successBits at the position given by
                        // attemptCount before that count is advanced, so the bit order follows the
                        // order of attempts.
                        this.game.successBits |= 1 << this.game.attemptCount;
                    }

                    ++this.game.attemptCount;
                } else {
                    this.beginPhase(true);
                }
            }

            // Linear interpolation in thousandths: at 500 the unit is halfway between its start
            // and the formation point.
            this.posX = this.targetPoint[0] + (this.progress * (this.team.formation[this.animIndex][0] - this.targetPoint[0]) / 1000);
            this.altitude = this.targetPoint[1] + this.progress * (this.team.formation[this.animIndex][1] - this.targetPoint[1]) / 1000;
            this.posY = this.targetPoint[2] + this.progress * (this.team.formation[this.animIndex][2] - this.targetPoint[2]) / 1000;
            // Parabolic arc over the move
            long arc = this.progress - 500;
            // The arc height is -(p-500)²/16 + 15625: 0 at both ends and 15625 at the midpoint.
            this.altitude = (int)(this.altitude + (-(arc * arc >> 4) + 15625L));
            this.camera.setZOrder(this.posY);
        }

        this.animator.update(ticks);
        this.overlay.update(ticks);
        if (this.animator.isFinished()) {
            this.handleArrival();
        }

        if (this.engaged) {
            // The engaged unit carries the ball at its hand offset for the current frame, the same
            // way `claimTurn` places it.
            int frame = this.flipped ? this.animator.getSequenceLength() - 1 - this.animator.getSequenceStep() : this.animator.getSequenceStep();
            game.posX = this.posX + (frameOffsets[this.frameBase + (frame << 1)] << 10);
            game.posY = this.altitude - (frameOffsets[this.frameBase + ((frame << 1) + 1)] << 10);
            game.posZ = this.posY;
            if (this.heading == 6) {
                // The ball's depth is nudged by 10 so the ball sorts in front of or behind
                // the unit depending on whether it faces heading 6.
                game.posZ += 10;
            } else {
                game.posZ -= 10;
            }

            RaceScreen.drawNodes[6].setZOrder(game.posZ);
            // `waitTicks` counts tenths of ticks of possession and feeds the 250 and 500
            // thresholds in scoring.
            this.waitTicks = (int)(this.waitTicks + ticks / 10L);
        }
        // AI decisions
        if (forced) {
            // `stateTimer` counts AI passes, not ticks, and a unit leaving the stun sends the game
            // back to unfinished and re-enters mode 4.
            if (this.stateTimer > 0) {
                --this.stateTimer;
                if (this.stateTimer == 0 && this.state == 5) {
                    this.state = 0;
                    this.game.finished = false;
                    this.setAnimation(0);
                    this.isBusy = false;
                    if (this.mode != 10) {
                        this.changeMode(4, false);
                    }
                }
            }

            // The leader keeps its timers and motion but gets no AI decisions.
            if (this.isLeader) {
                return;
            }
            if (this.mode != 10 && !this.isBusy && this.team.mode != 3) {
                // While the ball is in a state above 2 and nobody has the turn, idle units are
                // sent to mode 6 to go after the ball.
                if (this.game.ballState > 2) {
                    this.flagged = false;
                    if (this.game.gameMode != 3 && !this.engaged && !this.partner.engaged && opponentTeam.selected == null && this.mode != 6 && this.mode != 2) {
                        this.changeMode(6, false);
                        return;
                    }
                }

                // Units mid-action keep their mode until the action ends.
                if (this.isMoving || this.state != 0) {
                    return;
                }

                // Pick the best scoring mode
                int bestScore = -125;
                int bestMode = -1;

                // Candidates run 0 to 11; the current mode is scored with `scoreMode` and all
                // others with `scoreAction`.
                for (int candidate = 0; candidate < 12; ++candidate) {
                    int score = this.mode == candidate ? this.scoreMode() : this.scoreAction(candidate);
                    if (score > bestScore) {
                        bestScore = score;
                        bestMode = candidate;
                    }
                }

                if (bestMode >= 0 && bestMode != this.mode) {
                    this.changeMode(bestMode, false);
                }
            }

            switch(this.mode) {
                case 1:
                    // An unsafe unit in mode 1 may be granted a sprint: 4000 ticks at
                    // 1.5 times base speed.
                    if (!this.safe && this.team.tryAbility(this, 4, true)) {
                        this.sprintTime = 4000;
                        this.isSprinting = true;
                        this.currentSpeed = this.baseSpeed * 3 >> 1;
                        return;
                    }
                    break;
                case 2:
                    return;
                case 3:
                    if (this.engaged && this.state == 0) {
                        // Mode 3 started while the turn was not held shoots as soon as the unit
                        // holds the turn and is idle.
                        this.startShot(this.team.tryAbility(this, 2, true) ? 1 : 0, 0, false);
                        return;
                    }
                    break;
                case 4:
                    // A computer-controlled defender attempts a steal only when its stun timer is
                    // clear, the ball is past state 2, its partner does not hold the turn and the
                    // game is not busy.
                    if (this.stateTimer == 0 && !this.team.humanControlled && (this.game.ballState > 2) && !this.partner.engaged && !this.game.isBusy) {
                        this.attemptSteal();
                        return;
                    }
                    break;
                case 5:
                    this.targetHeading = this.team.flipped ? 0 : 4;
                    return;
                case 6:
                    if (!(this.engaged | this.partner.engaged) && opponentTeam.selected == null && this.game.ballState > 2) {
                        // Take the turn when close to the ball
                        if (this.distances[7][3] <= 17820 && this.game.posY <= 19894) {
                            this.claimTurn(0);
                            return;
                        }
                    }
                    break;
                case 7:
                case 8:
                    // After 10 blocked waypoints the unit falls back: mode 8 to shooting or
                    // covering, mode 7 to passing or covering.
                    if (this.missCount >= 10) {
                        if (this.mode == 8) {
                            this.changeMode(this.engaged ? 3 : 4, false);
                        } else {
                            this.changeMode(this.engaged ? 2 : 4, false);
                        }

                        this.spotted = false;
                        return;
                    }

                    // Mode 8 continues only while the unit has a clear shot and mode 7 only while
                    // it is `defensive`; otherwise it falls back the same way.
                    boolean keepGoing = this.mode == 8 ? this.clearShot : this.defensive;
                    if (!keepGoing) {
                        if (this.mode == 8) {
                            this.changeMode(this.engaged ? 3 : 4, false);
                        } else {
                            this.changeMode(this.engaged ? 2 : 4, false);
                        }

                        this.spotted = false;
                    }
                    return;
                case 10:
                    // Arrival also ends here, covering a path whose waypoint was reached between
                    // steering calls.
                    if (this.hasPath && this.distances[8][3] <= this.targetPoint[2]) {
                        this.velX = this.velY = 0;
                        this.hasPath = false;
                    }
            }
        }
    }

    // set unit active status
    public final void setActive(boolean active, boolean reset) {
        // Setting the same status again changes nothing, not even the position.
        if (this.isActive == active) {
            return;
        }

        this.isActive = active;
        if (reset) {
            if (active) {
                // reset to home location
                this.posX = this.homeX;
                this.posY = this.homeY;
            } else {
                // move off-screen
                this.posX = this.posY = -29700;
            }
        }

        // `posY` is passed so the node is shown at the right depth.
        this.camera.setVisible(active, this.posY);
    }

    // set active status without changing position
    public final void softReset(boolean active) {
        this.setActive(active, false);
    }

    // called when the current animation finishes
    private void handleArrival() {
        // The pass animations (5, 9 and 1) hand the turn over when they finish: the partner gets
        // the focus and is flagged.
        if (this.state == 3 && (this.lastCmd == 5 || this.lastCmd == 9 || this.lastCmd == 1)) {
            this.isBusy = false;
            this.game.actingUnit = this;
            // After a special pass the opponents stop covering; after a normal one they get an
            // unforced reaction check, which may make them charge in place.
            if (this.subCommand != 0) {
                this.team.opponent.units[1].isCovering = false;
                this.team.opponent.units[0].isCovering = false;
            } else {
                this.team.opponent.units[0].chooseAction(false);
                this.team.opponent.units[1].chooseAction(false);
            }

            // The game hands the turn to the partner, and `flagged` lets the partner score mode 5
            // until the ball is loose.
            this.game.passTo(this.partner);
            this.partner.flagged = true;
        }

        // Steal, charge and pass animations return to walking or standing when they finish.
        if (this.lastCmd == 3 || this.lastCmd == 4 || this.lastCmd == 5) {
            this.setAnimation(0);
        }

    }

    // draw unit
    public final void draw(Graphics g, int offsetX, int offsetY) {
        // `setScreenPos` writes the shared `screenPos` array, so it is read right away before
        // another unit overwrites it.
        this.game.setScreenPos(this.posX, this.altitude, this.posY);
        this.animator.paintAt(g, RaceScreen.screenPos[0] - offsetX, RaceScreen.screenPos[1] - offsetY);
    }

    // draw overlay
    public final void drawOverlay(Graphics g, int offsetX, int offsetY) {
        if (!this.isActive) {
            return;
        }

        int marker = 0;
        // Height 0 keeps the marker on the floor under a jumping unit.
        this.game.setScreenPos(this.posX, 0, this.posY);
        if (this.isSprinting) {
            // Blink while sprinting
            if (this.sprintTime >= 800 || this.sprintTime % 300 < 150) {
                marker = 2;
            }
        } else {
            // A leader's marker shows its cooldown: 4 during a lock-out, 1 during a boost, 3 when
            // free; other units show 0.
            if (this.isLeader) {
            if (this.cooldown < 0) {
                marker = 4;
            } else if (this.cooldown > 0) {
                marker = 1;
            } else {
                marker = 3;
            }
            }
        }

        // The sequence is set only on change so the marker's animation is not restarted each
        // frame.
        if (this.overlay.getSequence() != marker) {
            this.overlay.setSequence(marker);
        }

        this.overlay.paintAt(g, RaceScreen.screenPos[0] - offsetX, RaceScreen.screenPos[1] - offsetY);
    }

    // set animation for the given action (-1 keeps the last one) and current heading
    public final void setAnimation(int anim) {
        // Mirroring is cleared on every call, so only the moving branch below can set it.
        flipped = false;

        // Once action 2 is playing, replays and repeats are ignored; only another explicit action
        // replaces it.
        if (lastCmd == 2 && (lastCmd == anim || anim == -1)) {
            return;
        }

        int current = animator.getSequence();
        int offset;
        int base;

        if (anim < 0) {
            anim = lastCmd;
        } else {
            lastCmd = anim;
        }

        switch (anim) {
            case 0:
            case 10: {
                // A standing unit also drops to a quarter of its range, the same slow restart
                // `updateSensors` uses.
                if (this.velX == 0 && this.velY == 0) {
                    this.currentSpeed = this.getEffectiveRange() >> 2;

                    // Headings fall into four groups: 0, 1 and 7; 2; 3, 4 and 5; and 6.
                    // Non-engaged units use the sequence 4 higher, so a standing unit at heading 2
                    // that is not engaged gets 58 with `frameBase` 228.
                    switch (this.heading) {
                        case 0:
                        case 1:
                        case 7: {
                            offset = 53 + (this.engaged ? 0 : 4);
                            base = 222;
                            break;
                        }
                        case 2: {
                            offset = 54 + (this.engaged ? 0 : 4);
                            base = 228;
                            break;
                        }
                        case 3:
                        case 4:
                        case 5: {
                            offset = 52 + (this.engaged ? 0 : 4);
                            base = 216;
                            break;
                        }
                        default: {
                            offset = 55 + (this.engaged ? 0 : 4);
                            base = 234;
                            break;
                        }
                    }

                    // The sequence is set only on change so it is not restarted every tick, and
                    // `frameBase` moves with it so hand offsets match the frames.
                    if (current != offset) {
                        animator.setSequence(offset);
                        frameBase = base;
                    }
                } else {
                    // Mirror when moving opposite to the last heading
                    if (Math.abs(lastHeading - heading) == 4 && anim != 10) {
                        flipped = true;
                    }

                    switch (heading) {
                        case 0:
                        case 1:
                        case 7: {
                            offset = 1 + (this.engaged ? 0 : 4) + (flipped ? 28 : 0);
                            base = 6;
                            break;
                        }
                        case 2: {
                            offset = 2 + (this.engaged ? 0 : 4) + (flipped ? 28 : 0);
                            base = 12;
                            break;
                        }
                        case 3:
                        case 4:
                        case 5: {
                            offset = 0 + (this.engaged ? 0 : 4) + (flipped ? 28 : 0);
                            base = 0;
                            break;
                        }
                        default: {
                            offset = 3 + (this.engaged ? 0 : 4) + (flipped ? 28 : 0);
                            base = 18;
                            break;
                        }
                    }

                    if (current != offset) {
                        animator.setSequence(offset);
                        frameBase = base;
                    }
                }

                break;
            }
            case 1: {
                switch (heading) {
                    case 0:
                    case 1:
                    case 7: {
                        offset = 9;
                        base = 32;
                        break;
                    }
                    case 2: {
                        offset = 10;
                        base = 40;
                        break;
                    }
                    case 3:
                    case 4:
                    case 5: {
                        offset = 8;
                        base = 24;
                        break;
                    }
                    default: {
                        offset = 11;
                        base = 48;
                        break;
                    }
                }

                if (current != offset) {
                    animator.setSequence(offset);
                    frameBase = base;
                }

                break;
            }
            case 2: {
                offset = (heading >= 2 && heading <= 5) ? 0 : 1;

                if (current != 8 + offset) {
                    animator.setSequence(12 + offset);
                    frameBase = 0;
                }

                break;
            }
            case 3: {
                switch (heading) {
                    case 0:
                    case 1:
                    case 7: {
                        offset = 21;
                        break;
                    }
                    case 2: {
                        offset = 22;
                        break;
                    }
                    case 3:
                    case 4:
                    case 5: {
                        offset = 20;
                        break;
                    }
                    default: {
                        offset = 23;
                        break;
                    }
                }

                // Steal and charge animations use `frameBase` 0, so the hand offsets start at the
                // front of the table.
                frameBase = 0;

                if (current != offset) {
                    animator.setSequence(offset);
                }

                break;
            }
            case 4: {
                switch (heading) {
                    case 0:
                    case 1:
                    case 7: {
                        offset = 17;
                        break;
                    }
                    case 2: {
                        offset = 18;
                        break;
                    }
                    case 3:
                    case 4:
                    case 5: {
                        offset = 16;
                        break;
                    }
                    default: {
                        offset = 19;
                        break;
                    }
                }

                frameBase = 0;

                if (current != offset) {
                    animator.setSequence(offset);
                }

                break;
            }
            case 5: {
                switch (heading) {
                    case 0:
                    case 1:
                    case 7: {
                        offset = 25;
                        base = 192;
                        break;
                    }
                    case 2: {
                        offset = 26;
                        base = 200;
                        break;
                    }
                    case 3:
                    case 4:
                    case 5: {
                        offset = 24;
                        base = 184;
                        break;
                    }
                    default: {
                        offset = 27;
                        base = 208;
                        break;
                    }
                }

                if (current != offset) {
                    animator.setSequence(offset);
                    frameBase = base;
                }

                break;
            }
            case 6: {
                switch (heading) {
                    case 0:
                    case 1:
                    case 7: {
                        offset = 37;
                        base = 66;
                        break;
                    }
                    case 2: {
                        offset = 38;
                        base = 76;
                        break;
                    }
                    case 3:
                    case 4:
                    case 5: {
                        offset = 36;
                        base = 56;
                        break;
                    }
                    default: {
                        offset = 39;
                        base = 86;
                        break;
                    }
                }

                if (current != offset) {
                    animator.setSequence(offset);
                    frameBase = base;
                }

                break;
            }
            case 7: {
                switch (heading) {
                    case 0:
                    case 1:
                    case 7: {
                        offset = 41;
                        // Arc animations also choose the formation row the arc ends at: 2 for
                        // headings 0, 1, 3, 4, 5 and 7, 1 for heading 2, and 0 for heading 6.
                        animIndex = 2;
                        base = 102;
                        break;
                    }
                    case 2: {
                        offset = 42;
                        animIndex = 1;
                        base = 108;
                        break;
                    }
                    case 3:
                    case 4:
                    case 5: {
                        offset = 40;
                        animIndex = 2;
                        base = 96;
                        break;
                    }
                    default: {
                        offset = 43;
                        animIndex = 0;
                        base = 114;
                        break;
                    }
                }

                if (current != offset) {
                    animator.setSequence(offset);
                    frameBase = base;
                }

                break;
            }
            case 8: {
                switch (heading) {
                    case 0:
                    case 1:
                    case 7: {
                        offset = 45;
                        animIndex = 5;
                        base = 128;
                        break;
                    }
                    case 2: {
                        offset = 46;
                        animIndex = 4;
                        base = 136;
                        break;
                    }
                    case 3:
                    case 4:
                    case 5: {
                        offset = 44;
                        animIndex = 5;
                        base = 120;
                        break;
                    }
                    default: {
                        offset = 47;
                        animIndex = 3;
                        base = 144;
                        break;
                    }
                }

                if (current != offset) {
                    animator.setSequence(offset);
                    frameBase = base;
                }

                break;
            }
            case 9: {
                switch (heading) {
                    case 0:
                    case 1:
                    case 7: {
                        offset = 49;
                        base = 160;
                        break;
                    }
                    case 2: {
                        offset = 50;
                        base = 168;
                        break;
                    }
                    case 3:
                    case 4:
                    case 5: {
                        offset = 48;
                        base = 152;
                        break;
                    }
                    default: {
                        offset = 51;
                        base = 176;
                        break;
                    }
                }

                if (current != offset) {
                    animator.setSequence(offset);
                    frameBase = base;
                }

                break;
            }
        }
    }


    // horizontal offset of the last animation frame
    public final int getFrameOffset() {
        // Uses the x offset of the sequence's last frame, counted in the unmirrored order, scaled
        // by 1024.
        int lastFrame = this.animator.getSequenceLength() - 1;
        return frameOffsets[this.frameBase + (lastFrame << 1)] << 10;
    }

    // set position and orientation
    public final void place(int x, int alt, int y, int newHeading) {
        this.posX = x;
        this.altitude = alt;
        this.posY = y;
        // All four headings are set together so no turn runs afterwards, and the animation replays
        // for the new heading.
        this.targetHeading = newHeading;
        this.lastHeading = newHeading;
        this.heading = newHeading;
        this.setAnimation(-1);
        this.camera.setZOrder(this.posY);
    }

    // rotate one step toward the target heading
    final void stepHeading() {
        // Turning goes the shorter way: from 1 toward 7 the difference is 6, so it steps 1, 0, 7;
        // from 2 toward 5 the difference is 3, so it steps up.
        int diff = Math.abs(this.targetHeading - this.heading);
        // Take the shorter way round
        if (diff <= 4 ? this.targetHeading > this.heading : this.targetHeading < this.heading) {
            // Clockwise
            this.heading = this.heading == 7 ? 0 : this.heading + 1;
        } else {
            // Counterclockwise
            this.heading = this.heading == 0 ? 7 : this.heading - 1;
        }

        // Animation
        this.setAnimation(-1);
        // While still turning above a quarter of its range, the unit loses a fifth of the range
        // per step, so sharp turns slow it.
        if (this.heading != this.targetHeading && this.currentSpeed > this.getEffectiveRange() >> 2) {
            this.currentSpeed -= this.getEffectiveRange() / 5;
        }

    }

    // get Z order
    public final int getDepth() {
        // The animator's depth offset is scaled by 1024, the same fixed-point scale as `altitude`.
        return this.altitude + (this.animator.getDepthOffset() << 10);
    }
}
