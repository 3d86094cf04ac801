/*
 * Shows the menu on the shared MIDlet, checks its title and entries, then chooses Match as the
 * user would and checks the court it builds: game mode 0, two opposing teams and nine nodes in the
 * draw list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class MenuTest {

    @Test
    public void startsOnTheMenuAndMatchOpensTheCourt() throws Exception {
        ScoreMidlet midlet = Host.start();
        RaceScreen screen = midlet.engine;
        // Earlier tests may have left another screen current, so the menu is asked for explicitly.
        screen.showMenu();
        List menu = (List) Host.shown(List.class);
        assertEquals("Court", menu.getTitle());
        assertEquals(7, menu.size());
        assertEquals("Match", menu.getString(0));
        assertEquals("Exit", menu.getString(6));

        menu.setSelectedIndex(0, true);
        // The list delivers List.SELECT_COMMAND to the screen for the selected entry, so choosing
        // Match is simulated this way.
        screen.commandAction(List.SELECT_COMMAND, menu);
        screen.stopThread();
        assertSame(screen, Host.shown(RaceScreen.class));
        assertEquals(0, screen.gameMode);
        assertTrue(screen.teams[0].opponent == screen.teams[1] && screen.playerTeam.flipped);
        // both teams, the hoops, the ball and the nets stand in the draw list
        int nodes = 0;
        // The draw list is walked from its head through nextNode to count every node.
        for (Camera node = RaceScreen.drawListHead; node != null; node = node.nextNode) {
            nodes++;
        }
        assertEquals(9, nodes);
        // the court, both teams, hoops, nets, ball and the intro draw
        screen.paint(javax.microedition.lcdui.Image.createImage(176, 176).getGraphics());
    }
}
