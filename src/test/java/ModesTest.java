/*
 * Covers the three variants other than the plain match: training (mode 3), the contest (mode 4)
 * and the free-specials match (mode 2). start opens a mode with the game thread stopped so steps
 * come only from the test. press sends a key down and up with no frame between them, which suits
 * keys that act on release or on a single press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ModesTest {

    static RaceScreen start(int mode) throws Exception {
        RaceScreen screen = Host.start().engine;
        // Unlike MatchTest.live, start does not wait for live play; training and the contest are
        // ready as soon as the canvas shows.
        screen.startGame(mode, 2, 3);
        screen.stopThread();
        Host.shown(RaceScreen.class);
        Thread.sleep(100L);
        return screen;
    }

    static void press(RaceScreen screen, int key) {
        screen.keyPressed(key);
        screen.keyReleased(key);
    }

    @Test
    public void trainingShotsScoreAgainstTheStandingTeam() throws Exception {
        // In training the player's unit 0 starts with the ball and the opponent's unit 0 stands in
        // mode 10, so shots meet no defence.
        RaceScreen screen = start(3);
        Unit shooter = screen.playerTeam.units[0];
        assertTrue(shooter.engaged);
        assertEquals(10, screen.playerTeam.opponent.units[0].mode);
        // press shoot to jump, release in the air to shoot
        screen.keyPressed(Canvas.KEY_NUM1);
        for (int i = 0; i < 4; i++) {
            screen.step(50L);
        }
        screen.keyReleased(Canvas.KEY_NUM1);
        screen.step(50L);
        assertEquals(1, screen.ballState);
        assertTrue(screen.shotGoesIn);
        for (int i = 0; i < 200 && screen.points[1] == 0; i++) {
            screen.step(50L);
        }
        assertEquals(2, screen.points[1]);
        // Scoring in training does not make it a match under way.
        assertFalse(screen.matchUnderWay());
        // shoot without the ball, with nobody holding it to steal from
        if (screen.holder() != null) {
            screen.holder().endTurn(false);
        }
        press(screen, Canvas.KEY_NUM1);
        screen.step(50L);
        screen.step(50L);
    }

    @Test
    public void aContestGaugeStoppedOnTheMarkScoresAndOneFarOffMisses() throws Exception {
        // The contest starts with the gauge running and the player's unit 1 and the opponent's
        // unit 0 taken out of play.
        RaceScreen screen = start(4);
        assertTrue(screen.gaugeActive);
        assertFalse(screen.playerTeam.units[1].isActive);
        assertFalse(screen.playerTeam.opponent.units[0].isActive);
        // the gauge stands on the mark (50) at the next step
        screen.gaugeStart = screen.sceneTime + 50L - 500L;
        press(screen, Canvas.KEY_NUM1);
        screen.step(50L);
        assertFalse(screen.gaugeActive);
        assertEquals(0, screen.gaugeDelta);
        for (int i = 0; i < 200 && screen.attemptCount == 0; i++) {
            screen.step(50L);
        }
        // Bit 0 of successBits records the first attempt as scored.
        assertEquals(1, screen.successBits);
        assertEquals(2, screen.points[1]);

        for (int i = 0; i < 400 && !screen.gaugeActive; i++) {
            screen.step(50L);
        }
        assertTrue(screen.gaugeActive);
        // This time 0 ms have passed at the next step, so the gauge stops 50 off the mark and the
        // attempt misses.
        screen.gaugeStart = screen.sceneTime + 50L;
        press(screen, Canvas.KEY_NUM1);
        screen.step(50L);
        assertEquals(50, screen.gaugeDelta);
        for (int i = 0; i < 200 && screen.attemptCount == 1; i++) {
            screen.step(50L);
        }
        // The miss leaves successBits at 1; after two attempts sceneState goes to 3 with one of
        // three result texts, 941 being the "Too early!" one.
        assertEquals(1, screen.successBits);
        assertEquals(3, screen.sceneState);
        assertNotNull(screen.statusText);
        assertTrue(screen.statusText.equals(screen.getText(940)) || screen.statusText.equals(screen.getText(941))
                || screen.statusText.equals(screen.getText(942)));
    }

    @Test
    public void specialsInTheFreeSpecialsMatchSpendNoEnergy() throws Exception {
        RaceScreen screen = MatchTest.live(2);
        Unit shooter = MatchTest.holder(screen, RaceScreen.CENTRE_X + 20000);
        // Energy is set to a known 60 so that any spending would show.
        screen.playerTeam.energy = 60;
        // Heading 4 faces -x, away from the right hoop, so the shoot key takes the special jump
        // shot (command type 1).
        shooter.heading = 4;
        press(screen, Canvas.KEY_NUM1);
        screen.step(50L);
        // the special (a jump shot against the heading) was taken
        assertEquals(1, shooter.commandType);
        assertEquals(60, screen.playerTeam.energy);
    }
}
