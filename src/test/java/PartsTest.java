/*
 * Checks the building blocks on their own: the depth-sorted draw list, the frame layout of the
 * unit animations, the high score table's order and limit, texts read from the locale table, and
 * the court geometry and vector helpers the units steer by.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PartsTest {

    @Test
    public void theDrawListStaysInDepthOrder() throws Exception {
        RaceScreen screen = MatchTest.live(0);
        Unit unit = screen.playerTeam.units[0];
        // A zOrder of 160000 moves this camera to the head, since the list runs from highest
        // zOrder to lowest; it then goes back to 100.
        unit.camera.setZOrder(160000);
        assertSame(unit.camera, RaceScreen.drawListHead);
        unit.camera.setZOrder(100);
        // softReset(false) moves that unit's camera to the tail with zOrder -1, as the last
        // asserts check.
        screen.teams[0].units[1].softReset(false);
        int last = Integer.MAX_VALUE;
        int count = 0;
        Camera previous = null;
        // The walk checks that zOrder never rises and that each prevNode points back at the node
        // before it.
        for (Camera node = RaceScreen.drawListHead; node != null; node = node.nextNode) {
            assertTrue(node.zOrder <= last);
            assertSame(previous, node.prevNode);
            last = node.zOrder;
            previous = node;
            count++;
        }
        assertEquals(9, count);
        assertSame(previous, RaceScreen.drawListTail);
        assertSame(screen.teams[0].units[1].camera, RaceScreen.drawListTail);
        assertEquals(-1, RaceScreen.drawListTail.zOrder);
    }

    @Test
    public void unitAnimationsHoldTheFramesUnitsReadOffsetsFor() throws Exception {
        RaceScreen screen = Host.start().engine;
        Controller animation = Controller.load(screen, 0x10);
        // sequences and their frame counts as Unit.setAnimation lays out Unit.frameOffsets
        int[][] blocks = {{0, 3}, {8, 4}, {24, 4}, {36, 5}, {40, 3}, {44, 4}, {48, 4}, {52, 3}};
        int bytes = 0;
        for (int b = 0; b < blocks.length; b++) {
            for (int s = blocks[b][0]; s < blocks[b][0] + 4; s++) {
                animation.setSequence(s);
                assertEquals(blocks[b][1], animation.getSequenceLength());
            }
            // frameOffsets holds 4 × 2 values per frame of every block: 8 × (3+4+4+5+3+4+4+3) = 8
            // × 30 = 240.
            bytes += 4 * 2 * blocks[b][1];
        }
        assertEquals(bytes, Unit.frameOffsets.length);
        // a pass animation ends and holds; a run loops
        animation.setSequence(24);
        animation.update(1000L);
        assertTrue(animation.isFinished());
        assertEquals(3, animation.getSequenceStep());
        // Sequence 0 has three frames and loops: after 370 ms it is back at step 0 and not
        // finished.
        animation.setSequence(0);
        animation.update(370L);
        assertFalse(animation.isFinished());
        assertEquals(0, animation.getSequenceStep());
    }

    @Test
    public void theHighScoreTableKeepsTheBestFiveInOrder() throws Exception {
        ScoreMidlet midlet = Host.start();
        // The shared MIDlet's table and name are saved here and put back in finally, so later
        // tests see the entries they had before.
        String[] names = midlet.entryNames;
        int[] scores = midlet.entryScores;
        int count = midlet.entryCount;
        String player = midlet.playerName;
        try {
            midlet.resetEntries();
            // Five scores fill the table; 40 then pushes out 5, leaving 40, 30 (p1), 30 (p3), 20,
            // 10.
            int[] offered = {10, 30, 20, 30, 5, 40};
            for (int i = 0; i < offered.length; i++) {
                assertTrue(midlet.insertEntry(offered[i], "p" + i));
            }
            assertEquals(5, midlet.entryCount);
            assertEquals("p5", midlet.entryNames[0]);
            // equal scores go after the one already there
            assertEquals("p1", midlet.entryNames[1]);
            assertEquals("p3", midlet.entryNames[2]);
            assertEquals(10, midlet.entryScores[4]);
            // 10 only ties the lowest score, and ties go after, so there is no place for it in a
            // full table.
            assertFalse(midlet.insertEntry(10, "late"));
            assertEquals(3, midlet.submitScore(1));
        } finally {
            midlet.entryNames = names;
            midlet.entryScores = scores;
            midlet.entryCount = count;
            midlet.playerName = player;
        }
    }

    @Test
    public void textsComeFromTheLocaleTableAcrossPages() throws Exception {
        ScoreMidlet midlet = Host.start();
        assertEquals("30", midlet.getText(98));
        assertEquals("Match", midlet.getText(100));
        assertEquals("Too early!", midlet.getText(941));
        assertEquals("Island Owls", midlet.getText(205));
        assertEquals("Your name", midlet.getText(18));
        // Id 97 has no text and gives null.
        assertNull(midlet.getText(97));
        // Reading 100 again after ids from other ranges shows that changing pages gives the same
        // text back.
        assertEquals("Match", midlet.getText(100));
    }

    @Test
    public void theCourtGeometryTheUnitsSteerBy() throws Exception {
        RaceScreen screen = Host.start().engine;
        int[] world = new int[3];
        screen.setScreenPos(RaceScreen.rightRimX, 36864, RaceScreen.MID_DEPTH);
        // Converting to screen coordinates and back at the same depth keeps y exactly, but x only
        // to within 1024, so x is compared after >> 10.
        screen.setVectorFromScreen(world, RaceScreen.screenPos[0], RaceScreen.screenPos[1], RaceScreen.MID_DEPTH);
        assertEquals(RaceScreen.rightRimX >> 10, world[0] >> 10);
        assertEquals(36864, world[1]);
        // quadrantOf << 1 is a heading: 0 +x, 2 +depth, 4 -x, 6 -depth
        assertEquals(0, RaceScreen.quadrantOf(500, 20) << 1);
        assertEquals(2, RaceScreen.quadrantOf(20, 500) << 1);
        assertEquals(4, RaceScreen.quadrantOf(-500, 20) << 1);
        assertEquals(6, RaceScreen.quadrantOf(20, -500) << 1);
        // The opposite heading is four steps around eight: 0 gives 4, and 6 gives 2.
        assertEquals(4, RaceScreen.oppositeDirection(0));
        assertEquals(2, RaceScreen.oppositeDirection(6));
        // A 3-4-5 triangle: 30000 and 40000 give 50000.
        assertEquals(50000, RaceScreen.vectorLength(30000, -40000));
        // a segment passing a point, ending short of it, and a point beyond its end
        assertTrue(RaceScreen.circlesCollide(0, 0, 100000, 0, 50000, 17000, 17820L));
        assertFalse(RaceScreen.circlesCollide(0, 0, 30000, 0, 50000, 0, 17820L));
        assertTrue(RaceScreen.circlesCollide(0, 0, 40000, 0, 50000, 0, 17820L));
        int[] v = {30000, 0};
        // Turning (30000, 0) by 90 degrees gives about (0, 30000), with x off by less than 10 from
        // rounding.
        screen.rotateVector(v, 90);
        assertTrue(Math.abs(v[0]) < 10 && v[1] == 30000);
        // y grows by 9216, from 30000 to 39216.
        RaceScreen.moveVector(v, 0, -5, -9216);
        assertEquals(39216, v[1]);
        RaceScreen.normalizeVector(v, 1000L);
        assertEquals(1000, RaceScreen.vectorLength(v[0], v[1]), 1);
    }
}
