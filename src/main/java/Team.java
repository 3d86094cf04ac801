/*
 * Represents a player or opponent team consisting of two units.
 * Handles team state, formation, stats, and mode transitions.
 */
public final class Team {

    protected RaceScreen game;                   // reference to game screen

    public Team opponent;                        // reference to opposing team
    public int mode;                             // current team mode

    public Unit[] units;                         // two units in this team
    public Unit selected;                        // currently selected unit
    public Unit controlled;                      // unit being human-controlled

    public boolean flipped;                      // true for the mirrored side

    int[] sidePos;                               // formation side position
    int[] targetPos;                             // target side position
    int[] moveBuf = RaceScreen.scrollOffset;     // reusable movement buffer
    int[] offsets = RaceScreen.screenPos;        // reusable offset buffer
    int[][] formation = new int[6][3];           // formation vectors

    short[] stats = new short[10];               // team statistics counters
    short score = 0;                             // running value compared with stats[7]
    public String name;                          // team name
    public int rank = 0;                         // current rank

    public int energy = 0;                       // team energy stat
    public int momentum = 0;                     // team momentum stat
    public int strength = 0;                     // calculated team strength
    public int setting;

    int cooldown = 0;                            // ability activation cooldown

    public boolean humanControlled = false;      // true when controlled by human player

    long frameAccum = 0L;                        // accumulated frame time
    long cycles = 0L;                            // update cycles (one per 100 time units)
    int step = 0;                                // current mode step
    int leader;                                  // index of leading unit in multi-step sequences
    long holdTime = 0L;                          // duration for input-hold mechanics
    long inputState = 0L;                        // current input state (bitmask)

    /*
     * Create a team attached to the game screen.
     * Creates the two units.
     */
    public Team(RaceScreen game) {
        this.game = game;
        units = new Unit[2];
        for (int i = 0; i < units.length; i++) {
            units[i] = new Unit(this);
            units[i].side = i;
        }
    }

    /*
     * Reset both units to an active or inactive state.
     * active: true to enable units, false to disable.
     */
    public final void setActive(boolean active) {
        units[0].softReset(active);
        units[1].softReset(active);
    }

    /*
     * Generate randomized unit stats based on base values and difficulty level.
     * base: base stat array (speed, skill, attack, alertLevel).
     * training: when true, the difficulty modifiers are skipped (only attack drops on difficulty 0).
     */
    public final void randomizeStats(short[] base, boolean training) {
        int totalStrength = 0;
        for (int i = 0; i < this.units.length; i++) {
            // Speed varies by -50 to +49 around its base. Skill and attack vary by -1 to 0, and
            // alert by -2 to +1.
            int speed = base[0] - 50 + ScoreMidlet.randomBelow(100);
            int skill = base[1] - 1 + ScoreMidlet.randomBelow(2);
            int attack = base[2] - 1 + ScoreMidlet.randomBelow(2);
            int alert = base[3] - 2 + ScoreMidlet.randomBelow(4);

            if (!training) {
                // apply difficulty modifiers
                speed += game.difficulty == 0 ? -200 : game.difficulty == 2 ? 0 : -150;
                // Each stat has its own floor after the difficulty penalty: speed 400, skill 2,
                // attack 1 and alert 0. Difficulty 2 is the lightest level.
                speed = Math.max(speed, 400);
                skill += game.difficulty == 0 ? -3 : game.difficulty == 2 ? 0 : -2;
                skill = Math.max(skill, 2);
                attack += game.difficulty == 0 ? -5 : game.difficulty == 2 ? -2 : -4;
                attack = Math.max(attack, 1);
                alert += game.difficulty == 0 ? -4 : game.difficulty == 2 ? 0 : -2;
                alert = Math.max(alert, 0);
            } else if (game.difficulty == 0) {
                attack--;
            }

            // Skill, attack and alert are weighted 50/30 and speed 50/1500, both in integer steps.
            // For example, 5+4+3 and speed 1000 give 20+33=53.
            totalStrength += (skill + attack + alert) * 50 / 30 + speed * 50 / 1500;

            // assign stats to unit
            this.units[i].baseSpeed = speed;
            this.units[i].skill = skill;
            this.units[i].stealRate = attack;
            this.units[i].alertLevel = alert;
        }

        int avgStrength = totalStrength / this.units.length;
        if (game.strengthSpread != 0) {
            // scale strength, at least 1
            strength = Math.max(1, (avgStrength - game.minStrength) * 15 / game.strengthSpread);
        } else {
            strength = 0;
        }
    }

    /*
     * Apply momentum-based boosts to random unit stats.
     */
    final void applyBoost() {
        // Boosts start at 75 momentum and double at 100. Momentum is not used up here, so each
        // call can boost again.
        if (momentum >= 75) {
            int stat = 1 + ScoreMidlet.randomBelow(4);
            int boost = momentum >= 100 ? 2 : 1;
            // A speed boost adds 100 or 200, because speed works on a much larger scale than the
            // other stats.
            if (stat == 1) boost *= 100; // speed boosts are large multiples of 100

            if (humanControlled) {
                game.bonusIndex = stat;
                game.bonusPoints = boost;
            }

            for (int i = 0; i < units.length; i++) {
                switch (stat) {
                    case 1: units[i].baseSpeed += boost; break;
                    case 2: units[i].skill += boost; break;
                    case 3: units[i].stealRate += boost; break;
                    case 4: units[i].alertLevel += boost; break;
                    default: break;
                }
            }
        }
    }

    /*
     * Set up formation positions based on team orientation.
     * flipped: true for the mirrored side.
     */
    final void setupFormation(boolean flipped) {
        this.flipped = flipped;

        // link the two units to each other
        units[0].partner = units[1];
        units[1].partner = units[0];

        sidePos = new int[2];
        targetPos = new int[2];
        // Both side positions share the same depth. Only the X value depends on orientation.
        sidePos[1] = targetPos[1] = RaceScreen.MID_DEPTH;

        if (flipped) {
            sidePos[0] = RaceScreen.leftRimX;
            targetPos[0] = RaceScreen.rightRimX;
            // Only the mirrored side sets its units to mode 6 here.
            units[0].changeMode(6, true);
            units[1].changeMode(6, true);

            // formation vectors (mirrored side)
            game.setVectorFromScreen(formation[0], 1 + RaceScreen.rightHoopX, 42 + RaceScreen.rightHoopY, targetPos[1] - 10);
            game.setVectorFromScreen(formation[1], 4 + RaceScreen.rightHoopX, 39 + RaceScreen.rightHoopY, targetPos[1] + 10);
            game.setVectorFromScreen(formation[2], -7 + RaceScreen.rightHoopX, 45 + RaceScreen.rightHoopY, targetPos[1]);
            game.setVectorFromScreen(formation[3], 4 + RaceScreen.rightHoopX, 45 + RaceScreen.rightHoopY, targetPos[1] - 10);
            game.setVectorFromScreen(formation[4], 0 + RaceScreen.rightHoopX, 39 + RaceScreen.rightHoopY, targetPos[1] + 10);
            game.setVectorFromScreen(formation[5], -5 + RaceScreen.rightHoopX, 43 + RaceScreen.rightHoopY, targetPos[1]);
        } else {
            targetPos[0] = RaceScreen.leftRimX;
            sidePos[0] = RaceScreen.rightRimX;

            // formation vectors (normal side)
            game.setVectorFromScreen(formation[0], 49 + RaceScreen.leftHoopX, 42 + RaceScreen.leftHoopY, targetPos[1] - 10);
            game.setVectorFromScreen(formation[1], 50 + RaceScreen.leftHoopX, 39 + RaceScreen.leftHoopY, targetPos[1] + 10);
            game.setVectorFromScreen(formation[2], 59 + RaceScreen.leftHoopX, 45 + RaceScreen.leftHoopY, targetPos[1]);
            game.setVectorFromScreen(formation[3], 49 + RaceScreen.leftHoopX, 45 + RaceScreen.leftHoopY, targetPos[1] - 10);
            game.setVectorFromScreen(formation[4], 53 + RaceScreen.leftHoopX, 39 + RaceScreen.leftHoopY, targetPos[1] + 10);
            game.setVectorFromScreen(formation[5], 57 + RaceScreen.leftHoopX, 43 + RaceScreen.leftHoopY, targetPos[1]);
        }

        // reset both units in formation
        resetUnits(true, true);
    }

    /*
     * Assign an animation to both units.
     * animator: the base animation for unit 0.
     * A copy is created for unit 1.
     */
    public final void setAnimator(Controller animator) {
        units[1].animator = null;
        units[0].animator = null;

        // The animator references on both units are cleared before the hint so that the old
        // controllers can be collected before the new ones are made.
        System.gc(); // hint to free memory

        units[0].animator = animator;
        // Unit 1 gets its own Controller built from the first one, so the two units do not share
        // controller state.
        units[1].animator = new Controller(animator); // clone animation
    }

    /*
     * Attempt to activate or check an ability (special maneuver) for a unit.
     * unit: subject performing ability.
     * kind: type of ability (0–4).
     * active: if true, consume resources when successful.
     * Returns true if ability conditions are met.
     */
    public final boolean tryAbility(Unit unit, int kind, boolean active) {
        boolean success = false;
        int value = 0;

        if (unit == null) return false;
        // Game mode 3 allows every ability without spending energy. Mode 2 checks the conditions
        // but never spends.
        if (game.gameMode == 3) return true;
        // Below 50 energy no ability can succeed, even though each one only costs 10.
        if (energy < 50) return false;
        if (game.gameMode == 2) active = false;

        switch (kind) {
            case 0: // partner within distance entry 6 while this unit is not
                // Kind 0 succeeds when the partner is within 39647 of entry 6 and this unit is
                // not.
                success = unit.partner.distances[6][3] <= 39647 && unit.distances[6][3] > 39647;
                value = 15;
                break;
            case 1: // random ability chance
                // This is about a 50% chance: the last digit of a draw from 0 to 999 must be 5 or
                // higher.
                success = ScoreMidlet.randomBelow(1000) % 10 >= 5;
                value = 10;
                break;
            case 2: // directly opposite heading
                success = unit.desiredHeading == RaceScreen.oppositeDirection(unit.heading);
                value = 5;
                break;
            case 3: // far enough from partner
                success = unit.distances[2][3] > 29700;
                value = 5;
                break;
            case 4: // sprint requirement (hold of at least 400)
                success = !unit.isSprinting && unit.engaged && holdTime >= 400L && unit.sprintTime == 0;
                value = 10;
                break;
            default: break;
        }

        // consume team energy and add momentum if activated
        if (success && active) {
            // Energy and momentum are changed only when the ability succeeds and active is set.
            // Neither is clamped, so momentum can rise past 100.
            energy -= 10;
            momentum += value;
        }
        return success;
    }

    /*
     * Reset both units to default starting state.
     * placeUnits: also place the units at their start positions.
     * active: passed to each unit's reset.
     */
    public final void resetUnits(boolean placeUnits, boolean active) {
        for (int i = 0; i < units.length; i++) {
            // In game mode 3 each unit is reset with the value 10, and in all other modes with 0.
            units[i].resetState(active, game.gameMode == 3 ? 10 : 0);
        }

        selected = null;

        if (humanControlled) {
            controlled = units[0];
            units[1].isLeader = false;
            units[0].isLeader = true;
        }

        if (placeUnits) {
            // starting positions based on flip
            int x = flipped ? 121444 : 157084;
            int distBase = flipped ? 0 : 4;

            // assign starting coordinates
            units[0].place(x, 0, 66148, distBase);
            units[1].place(x, 0, 101788, distBase);

            units[1].tickMark = 0;
            units[0].tickMark = 0;
        }
    }

    /*
     * Update collision detection, hit chances, and clear shots.
     * Determines whether units can guard, retreat, or intercept.
     */
    public final void updateContacts() {
        // default flags for our units; clear the opponent's flags
        Unit first = units[0], second = units[1];
        // Our flags start out permissive and the opponent's start cleared. The checks below only
        // ever tighten them, so the order of the loops does not matter.
        second.defensive = true;
        first.defensive = true;

        second.safe = true;
        first.safe = true;

        Unit oppFirst = opponent.units[0];
        Unit oppSecond = opponent.units[1];

        oppSecond.canIntercept = false;
        oppFirst.canIntercept = false;

        oppSecond.pendingUnit = null;
        oppFirst.pendingUnit = null;

        // compute our units' chance to hit
        units[0].threat = units[0].calcHitChance(true);
        units[1].threat = units[1].calcHitChance(true);

        // check if our units are within bounds
        if (units[0].posX < RaceScreen.leftRimX || units[0].posX > RaceScreen.rightRimX) {
            units[0].clearShot = false;
        } else {
            units[0].clearShot = true;
        }

        if (units[1].posX < RaceScreen.leftRimX || units[1].posX > RaceScreen.rightRimX) {
            units[1].clearShot = false;
        } else {
            units[1].clearShot = true;
        }

        // cross-check opponent units against our positions
        for (int i = 0; i < opponent.units.length; i++) {
            // opponent unit near the line between our two units
            if (RaceScreen.circlesCollide(
                    units[0].posX, units[0].posY, units[1].posX, units[1].posY,
                    opponent.units[i].posX, opponent.units[i].posY,
                    17820L)) {
                second.defensive = false;
                first.defensive = false;
                opponent.units[i].canIntercept = true;
            }

            // detailed checks for individual threats
            for (int k = 0; k < units.length; k++) {
                if (units[k].isActive) {

                    // check collision with current target
                    if (RaceScreen.circlesCollide(
                            units[k].posX, units[k].posY, targetPos[0], targetPos[1],
                            opponent.units[i].posX, opponent.units[i].posY,
                            17820L)) {
                        units[k].clearShot = false;

                        // assign attacking unit if none assigned or previous not engaged
                        if (opponent.units[i].pendingUnit != null) {
                            if (!opponent.units[i].pendingUnit.engaged) {
                                opponent.units[i].pendingUnit = units[k];
                            }
                        } else {
                            opponent.units[i].pendingUnit = units[k];
                        }
                    }

                    // check proposed movement into opponent zone
                    if (RaceScreen.circlesCollide(
                            units[k].posX, units[k].posY,
                            units[k].posX + units[k].velX * units[k].currentSpeed,
                            units[k].posY + units[k].velY * units[k].currentSpeed,
                            opponent.units[i].posX, opponent.units[i].posY,
                            17820L)
                            && units[k].distances[i == 0 ? 3 : 4][3] < 29700) {
                        units[k].safe = false;
                    }
                }
            }
        }

        // aiming logic for player focus
        if (game.gameMode != 3) {
            second.aiming = false;
            first.aiming = false;
            // Only the selected unit may aim. It must pass the kind 0 check, which is a pure check
            // that spends no energy. When selected is null this returns false.
            if (tryAbility(selected, 0, false)) {
                selected.aiming = true;
            }
        }
    }

    /*
     * Record accuracy and performance stats into game stat arrays.
     * Values are percentages, raw counts or a maximum.
     */
    public final void recordStats(int teamIndex) {
        int[][] statsArr = game.matchStats;

        // ratio of stat 1 to stat 8
        statsArr[1][teamIndex] = stats[8] == 0 ? 0 : stats[1] * 100 / stats[8];
        // ratio of stat 2 to stat 9
        statsArr[2][teamIndex] = stats[9] == 0 ? 0 : stats[2] * 100 / stats[9];

        // combined ratio
        int t = stats[8] + stats[9];
        statsArr[0][teamIndex] = t == 0 ? 0 : (stats[2] + stats[1]) * 100 / t;

        // share of stat 5 vs opponent
        int poss = stats[5] + opponent.stats[5];
        statsArr[5][teamIndex] = poss == 0 ? 0 : stats[5] * 100 / poss;

        // copy raw stats
        statsArr[3][teamIndex] = stats[3];
        statsArr[6][teamIndex] = stats[6];
        statsArr[4][teamIndex] = stats[4];

        // larger of the running value and the stored one
        statsArr[7][teamIndex] = score > stats[7] ? score : stats[7];
    }

    /*
     * Update team state each frame.
     * t: elapsed delta time.
     * buttons: current button bitmask.
     * last: previous frame’s button bitmask.
     */
    public final void update(long t, long buttons, long last) {
        // A press of mask 0x100000 counts only on the frame it is released: set in the previous
        // mask and clear in the current one. This lets a human team advance past the start
        // sequence in step 3.
        boolean force = (last & 0x100000L) != 0L && (buttons & 0x100000L) == 0L;

        if (cooldown > 0) {
            // Cooldown counts down by the elapsed time and is clamped at zero. Zero is the value
            // the ability and startShot checks require, so a negative value would never be seen.
            cooldown = Math.max(cooldown - (int) t, 0);
        }

        frameAccum += t;
        // Contacts and sensors run at a fixed rate of once per 100 time units, whatever the frame
        // time. The remainder is kept, so a frame of 130 leaves 30 toward the next run. One long
        // frame still triggers only one run.
        if (frameAccum >= 100L) {
            frameAccum -= 100L;
            updateContacts();
            for (int i = 0; i < units.length; i++) {
                if (units[i].isActive) units[i].updateSensors();
            }
            cycles++;
        }

        if (mode != 4) {
            // The tick flag is true once five fixed cycles (500 time units) have gone by. A
            // scripted step can also force it for a single frame so the units react at once.
            boolean tick = cycles >= 5L;

            switch (mode) {
                case 1: // scripted start sequence
                    switch (step) {
                        case 0:
                            // The unit with the smaller distance in entry 7 leads the start
                            // sequence, and ties go to unit 1. The leader index holds until the
                            // next pass through step 0.
                            leader = units[0].distances[7][3] < units[1].distances[7][3] ? 0 : 1;
                            game.setTimeLeft();
                            game.setClockStopped(true);
                            game.inboundWaiting = true;
                            step++;
                            break;
                        case 1:
                            if (game.ballSettled) {
                                int other = leader == 0 ? 1 : 0;
                                units[leader].setTargetPoint(game.posX, game.posZ, 17820);
                                units[other].setTargetPoint(flipped ? 49735 : 228793,
                                        game.posZ, 17820);
                                tick = true;
                                step++;
                            }
                            break;
                        case 2:
                            if (!units[leader].hasPath) {
                                units[leader].claimTurn(-1);
                                game.setClockStopped(true);
                                units[leader].setTargetPoint(flipped ? -17820 : 296348,
                                        game.posZ, 17820);
                                tick = true;
                                step++;
                            }
                            break;
                        case 3:
                            if (!units[leader].hasPath) {
                                // A leader that has reached its point faces along the track:
                                // heading 0 on the mirrored side and 4 on the normal side. The
                                // target, last and current headings are all set so that no turn
                                // starts.
                                units[leader].targetHeading = units[leader].lastHeading = units[leader].heading =
                                        flipped ? 0 : 4;
                                units[leader].setAnimation(-1);
                            }

                            // Play starts only after all four units on both teams have
                            // finished their paths. A human team must also press and release mask
                            // 0x100000 before it continues.
                            if (!units[0].hasPath && !units[1].hasPath &&
                                    !opponent.units[0].hasPath && !opponent.units[1].hasPath) {
                                if (!humanControlled || force) {
                                    units[leader].startPass(2);
                                    game.stealCooldown = 3000;
                                    int other = leader == 1 ? 0 : 1;
                                    // The partner receives a 4000 cooldown and a speed reset only
                                    // when it has no cooldown running, so a cooldown already in
                                    // progress is not lengthened.
                                    if (units[other].cooldown == 0) {
                                        units[other].cooldown = 4000;
                                        units[other].currentSpeed = units[other].baseSpeed;
                                    }
                                    game.setClockStopped(false);
                                    game.inboundWaiting = false;
                                    step++;
                                }
                            }
                            break;
                        case 4:
                            if (!units[leader].isBusy) {
                                game.setPlayPhase(2, 0);
                                tick = true;
                            }
                            break;
                    }
                    break;

                case 2: // scripted positioning
                    switch (step) {
                        case 0:
                            units[0].setTargetPoint(flipped ? RaceScreen.rightRimX : RaceScreen.leftRimX,
                                    game.posZ, 9947);
                            if (!humanControlled) {
                                units[1].setTargetPoint(RaceScreen.CENTRE_X + (flipped ? 19894 : -19894),
                                        game.posZ, 9947);
                            }
                            step++;
                            break;
                        case 1:
                            // This waits for the opposing team to reach step 4 of its own
                            // sequence. Opponent.step is read directly, so both teams must be
                            // updated every frame.
                            if (opponent.step < 4) break;
                            if (!humanControlled) {
                                units[1].changeMode(4, true);
                            }
                            step++;
                            break;
                    }
                    break;

                case 3: // waits for the ball's vertical velocity to turn negative
                    switch (step) {
                        case 0:
                            if (game.ballVelocity < 0) {
                                if (humanControlled) {
                                    controlled.changeMode(0, true);
                                }
                                step++;
                            }
                            break;
                        case 1:
                            if (humanControlled) {
                                if (opponent.selected == null) {
                                    // For a human team only the unit not under control gets a
                                    // random delay. The delay is 100 plus 0 to 399, which gives a
                                    // value from 100 to 499.
                                    otherUnit(controlled).timerA = 100 + ScoreMidlet.randomBelow(400);
                                }
                            } else {
                                if (opponent.selected == null) {
                                    units[0].timerA = 100 + ScoreMidlet.randomBelow(400);
                                    units[1].timerA = 100 + ScoreMidlet.randomBelow(400);
                                }
                            }
                            step++;
                            break;
                    }
                    break;
            }

            // update units themselves
            for (int i = 0; i < units.length; i++) {
                Unit u = units[i];
                if (u.isActive) u.update(t, tick);
            }

            // The cycle counter resets only after the units have seen the tick. Resetting earlier
            // would hide the tick from Unit.update.
            if (cycles >= 5L) cycles = 0L;
            return;
        }

        // mode == 4: free play
        for (int i = 0; i < units.length; i++) {
            Unit u = units[i];
            if (u.isActive) {
                // Only the leader reads input. Velocity and the shared move buffer are cleared
                // first, so a frame with no keys pressed stops the unit.
                if (u.isLeader && u.mode != 10) {
                    u.velY = 0;
                    u.velX = 0;
                    moveBuf[1] = 0;
                    moveBuf[0] = 0;

                    if (u.pendingShot) {
                        // move out of the edge zone first
                        if (flipped) {
                            // An attack waiting on a leader first pushes it out of the strip one
                            // radius (17820) wide at its own edge. The attack is engaged only
                            // after the unit has left that strip.
                            if (u.posX >= RaceScreen.rightRimX - 17820) {
                                moveBuf[0] = -1;
                            } else {
                                u.pendingShot = false;
                                if (controlled.engaged && cooldown == 0 && controlled.state == 0) {
                                    controlled.startShot(tryAbility(controlled, 2, true) ? 1 : 0, 0, false);
                                }
                            }
                        } else if (u.posX <= RaceScreen.leftRimX + 17820) {
                            moveBuf[0] = 1;
                        } else {
                            u.pendingShot = false;
                            if (controlled.engaged && cooldown == 0 && controlled.state == 0) {
                                controlled.startShot(tryAbility(controlled, 2, true) ? 1 : 0, 0, false);
                            }
                        }
                    } else {
                        // human input horizontal
                        if ((inputState & 0x10000L) != 0L) {
                            moveBuf[0] = -1;
                        } else if ((inputState & 0x20000L) != 0L) {
                            moveBuf[0] = 1;
                        }
                    }

                    // vertical input
                    if ((inputState & 0x40000L) != 0L) {
                        moveBuf[1] = 1;
                    } else if ((inputState & 0x80000L) != 0L) {
                        moveBuf[1] = -1;
                    }

                    // Normalising scales the direction to currentSpeed. A diagonal input therefore
                    // moves no faster than a straight one.
                    RaceScreen.normalizeVector(moveBuf, u.currentSpeed);
                    u.velX = moveBuf[0];
                    u.velY = moveBuf[1];

                    // Avoidance of partner and opponents applies only while the unit is moving
                    // from input, so a unit standing still is never pushed.
                    boolean tap = moveBuf[0] != 0 || moveBuf[1] != 0;

                    // steer away from partner when too close
                    if (tap && u.partner.isActive && u.distances[2][3] < 17820) {
                        // The push points away from the partner along the negated entry 2 offset.
                        // It is normalised to the same speed and added to the input velocity, not
                        // put in its place.
                        moveBuf[0] = -u.distances[2][0];
                        moveBuf[1] = -u.distances[2][1];
                        RaceScreen.normalizeVector(moveBuf, u.currentSpeed);
                        u.velX += moveBuf[0];
                        u.velY += moveBuf[1];
                    }

                    int adj = 0;
                    if (tap && opponent.units[0].isActive && u.distances[3][3] < 17820) {
                        moveBuf[0] = -u.distances[3][0];
                        moveBuf[1] = -u.distances[3][1];
                        RaceScreen.normalizeVector(moveBuf, u.currentSpeed);
                        u.velX += moveBuf[0];
                        u.velY += moveBuf[1];
                        if (RaceScreen.circlesCollide(u.posX, u.posY,
                                u.posX + u.velX + 17820,
                                u.posY + u.velY + 17820,
                                opponent.units[0].posX, opponent.units[0].posY,
                                17820L)) {
                            adj = 1;
                        }
                    }

                    if (tap && opponent.units[1].isActive && u.distances[4][3] < 17820) {
                        moveBuf[0] = -u.distances[4][0];
                        moveBuf[1] = -u.distances[4][1];
                        RaceScreen.normalizeVector(moveBuf, u.currentSpeed);
                        u.velX += moveBuf[0];
                        u.velY += moveBuf[1];
                        if (RaceScreen.circlesCollide(u.posX, u.posY,
                                u.posX + u.velX + 17820,
                                u.posY + u.velY + 17820,
                                opponent.units[1].posX, opponent.units[1].posY,
                                17820L)) {
                            adj = 1;
                        }
                    }

                    // reduce speed if blocked
                    if (adj != 0) {
                        // Speed drops by one twentieth of the effective range for each frame the
                        // projected step still meets an opponent. There is no lower limit set
                        // here.
                        u.currentSpeed -= u.getEffectiveRange() / 20;
                    }

                    // claim the turn when close enough
                    if (selected == null && opponent.selected == null && u.state != 5 &&
                            u.distances[7][3] < 17820 && game.introSeconds > 2 &&
                            game.posY <= 19894 && !game.deadBall) {
                        u.claimTurn(0);
                    }
                }

                // free movement if not on path
                if (u.mode != 10 || !u.hasPath) {
                    // Velocity is given per 25 time units. With velX 4 and t 50, the unit moves 8
                    // on X.
                    int nx = u.posX + (int) (u.velX * t / 25L);
                    int ny = u.posY + (int) (u.velY * t / 25L);

                    // bounds checking (X)
                    if ((u.velX <= 0 || nx + 17820 < 278528) &&
                            (u.velX >= 0 || nx - 17820 > 0)) {
                        // inside X bounds
                    } else {
                        u.velX = 0;
                        // When one axis is blocked, the other axis is set to full speed in its
                        // current sign. Sliding along a wall therefore keeps the same speed.
                        u.velY = u.velY < 0 ? -u.currentSpeed : u.velY > 0 ? u.currentSpeed : 0;
                    }

                    // bounds checking (Y)
                    if ((u.velY <= 0 || ny + 8910 < 167936) &&
                            (u.velY >= 0 || ny - 8910 >= 0)) {
                        // inside Y bounds
                    } else {
                        u.velX = u.velX < 0 ? -u.currentSpeed : u.velX > 0 ? u.currentSpeed : 0;
                        u.velY = 0;
                    }

                    // prevent crossing the mid-line
                    if (selected != null && !game.backcourtOpen && game.playPhase != 1 && u.state == 0) {
                        if (flipped) {
                            if (u.posX > RaceScreen.CENTRE_X && nx <= RaceScreen.CENTRE_X) {
                                u.velX = 0;
                                u.velY = u.velY < 0 ? -u.currentSpeed : u.velY > 0 ? u.currentSpeed : 0;
                            }
                        } else if (u.posX < RaceScreen.CENTRE_X && nx >= RaceScreen.CENTRE_X) {
                            u.velX = 0;
                            u.velY = u.velY < 0 ? -u.currentSpeed : u.velY > 0 ? u.currentSpeed : 0;
                        }
                    }

                    // update heading when not leader
                    if (!u.isLeader) {
                        // quadrantOf is shifted left by one so that it maps into the same heading
                        // space as heading, which has steps of 2 per quadrant. A unit standing
                        // still keeps its heading.
                        u.lastHeading = u.velX == 0 && u.velY == 0 ? u.heading : RaceScreen.quadrantOf(u.velX, u.velY) << 1;
                    }
                }

                // Every active unit is updated in free play. The leader is included.
                u.update(t, cycles >= 5L);
            }
        }

        if (cycles >= 5L) cycles = 0L;
    }

    /*
     * Enable or disable human control of this team.
     * on: true to take control, false to release control.
     */
    public final void setHumanControl(boolean on) {
        if (on) {
            humanControlled = true;
            // Control goes to the selected unit if there is one and falls back to unit 0.
            controlled = selected != null ? selected : units[0];
            controlled.isLeader = true;
            game.focusTeam = this;
        } else {
            humanControlled = false;
            // When control is released, focusTeam is cleared only if this team holds it, so
            // another team's focus is not removed.
            if (controlled != null) controlled.isLeader = false;
            controlled = null;
            if (this == game.focusTeam) {
                game.focusTeam = null;
            }
        }
    }

    /*
     * Handle player input for the controlled unit.
     * keys: bitmask of pressed keys this frame.
     * t: delta time since last frame.
     */
    public final void handleInput(long keys, long t) {
        // Input is ignored while the controlled unit follows a path (mode 10) and during game mode
        // 4.
        if (!humanControlled || controlled.mode == 10 || game.gameMode == 4) return;

        // action buttons (mask 0xC00)
        if ((keys & 0xC00L) != 0L) {
            // The first frame a key is pressed acts at once and resets the hold time. Later frames
            // only add to it. A single holdTime is shared by all three key groups.
            if ((inputState & 0xC00L) == 0L) {
                holdTime = 0L;
                if (mode == 3) controlled.isLocked = true;

                if (controlled.engaged && cooldown == 0) {
                    if (controlled.state == 0) {
                        controlled.startShot(tryAbility(controlled, 2, true) ? 1 : 0, 0, false);
                    }
                } else if (game.introSeconds > 2 && !controlled.partner.engaged) {
                    controlled.attemptSteal();
                }
            } else {
                holdTime += t;
            }
        } else if ((inputState & 0xC00L) != 0L) {
            // release of the action buttons
            if (controlled.isMoving && controlled.state != 6) {
                if (controlled.state != 0 && !controlled.isLocked && controlled.engaged) {
                    controlled.launch();
                    // Accuracy grows with air time at 80 per 600, so 300 air time gives 40.
                    controlled.accuracy = Math.abs(controlled.airTime * 80 / 600);
                }
                if (controlled.airTime > 0) {
                    // A positive air time is negated when the key is released, and the altitude
                    // follows from it at one twenty-fifth of that value.
                    controlled.airTime = -controlled.airTime;
                    controlled.altitude = -(controlled.airTime / 25);
                }
            }
            controlled.isLocked = false;
        }

        // sprint (button mask 0x1)
        if ((keys & 0x1L) != 0L) {
            if ((inputState & 0x1L) == 0L) {
                holdTime = 0L;
            } else {
                holdTime += t;
                // Holding for 400 starts the sprint boost of speed times 1.5, lasting 4000. Kind 4
                // rejects a unit that is sprinting or still locked out, so the boost does not
                // repeat.
                if (holdTime >= 400L && tryAbility(controlled, 4, true)) {
                    controlled.sprintTime = 4000; // start the sprint
                    controlled.isSprinting = true;
                    controlled.currentSpeed = controlled.baseSpeed * 3 >> 1; // sprint boost
                }
            }
        } else if ((inputState & 0x1L) != 0L) {
            // release → reset cooldown
            holdTime = 0L;
            if (controlled.cooldown == 0 && !controlled.isSprinting) {
                controlled.cooldown = 4000;
                controlled.currentSpeed = controlled.baseSpeed;
            }
        }

        // input mask 0x100000
        if ((keys & 0x100000L) != 0L) {
            if ((inputState & 0x100000L) == 0L) {
                holdTime = 0L;
            } else {
                holdTime += t;
            }
        } else if ((inputState & 0x100000L) != 0L) {
            // on release
            if (controlled.engaged) {
                // Only a hold of 400 or more may start pass kind 1, and only when the kind 3 check
                // passes.
                if (holdTime >= 400L) {
                    if (tryAbility(controlled, 3, true)) {
                        controlled.startPass(1);
                    } else {
                        controlled.startPass(0);
                    }
                } else {
                    controlled.startPass(0);
                }
            } else if (!controlled.isMoving && controlled.state == 0) {
                controlled.isMoving = true;
                controlled.setAnimation(1);
                controlled.airTime = 0;
                if (controlled.canIntercept) {
                    // Cover is rolled only when retreat is possible. The chance is about
                    // alertLevel in 15.
                    controlled.isCovering = ScoreMidlet.randomBelow(4000000) % 15 < controlled.alertLevel;
                } else {
                    controlled.isCovering = false;
                }
            }
        }

        // store current input state for next frame
        inputState = keys;
    }

    /*
     * Get the other unit within the team.
     * unit: current unit.
     * Returns the other unit of the team.
     */
    public final Unit otherUnit(Unit unit) {
        // Any unit other than units[0], null included, returns units[0].
        return unit == units[0] ? units[1] : units[0];
    }

    /*
     * Check if a segment comes close to any of this team's units.
     * x1,y1: segment start.
     * x2,y2: segment end.
     * radius: extra hit radius.
     * Returns true if collision detected.
     */
    public final boolean touchesAny(int x1, int y1, int x2, int y2, int radius) {
        for (int i = 0; i < units.length; i++) {
            if (RaceScreen.circlesCollide(x1, y1, x2, y2, units[i].posX, units[i].posY,
                    29700 + radius)) {
                return true;
            }
        }
        return false;
    }

    /*
     * Set the team’s mode and initialize unit modes accordingly.
     * newMode: new mode value (0–4).
     */
    public final void setMode(int newMode) {
        switch (newMode) {
            case 1:
            case 2:
                mode = newMode;
                units[0].changeMode(10, true);
                units[1].changeMode(10, true);
                step = 0;
                break;

            case 0:
                mode = newMode;
                units[0].changeMode(10, true);
                units[1].changeMode(10, true);
                step = 0;
                break;

            case 3:
                mode = newMode;
                units[0].changeMode(10, true);
                units[1].changeMode(10, true);
                step = 0;
                break;

            case 4:
                // the selected unit gets mode 1, the other one mode 4
                units[0].changeMode(units[0] == selected ? 1 : 4, true);
                units[1].changeMode(units[1] == selected ? 1 : 4, true);
                step = 0;
                break;
            default:
                break;
        }
        // The mode is stored for every value, even one with no case. Steps are reset only for
        // modes 0 to 4.
        mode = newMode;
    }
}
