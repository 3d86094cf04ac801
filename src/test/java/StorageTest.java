/*
 * Checks what survives in the record stores when a new ScoreMidlet starts in the same JVM, as the
 * phone would restart it: options, high scores, settings in an older format, an expired trial, a
 * match left at exit, and pause and resume. launch builds and starts a new instance off the test
 * thread. inContextOf runs a call under a given instance's MIDlet context, so exit and destroy act
 * on that instance. Tests that change shared settings or records put them back at the end so later
 * starts see the defaults.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StorageTest {

    // a new start of the MIDlet, as the phone makes it, on the same record stores
    static ScoreMidlet launch() throws Exception {
        // The array lets the worker thread hand back the instance; if startApp has not returned
        // within 10 s, the entry may still be null.
        final ScoreMidlet[] made = new ScoreMidlet[1];
        Thread start = new Thread(new Runnable() {
            public void run() {
                made[0] = new ScoreMidlet();
                made[0].startApp();
            }
        });
        start.start();
        start.join(10000L);
        return made[0];
    }

    // runs a call of the given MIDlet's on a thread of its own context, as the host does
    static void inContextOf(final ScoreMidlet midlet, final Runnable call) throws InterruptedException {
        Thread host = new Thread(new Runnable() {
            public void run() {
                // Without this, calls made on the new thread would act on the MIDlet that is
                // current in the emulator, which is Host's.
                MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
                call.run();
            }
        });
        host.start();
        host.join(10000L);
    }

    /**
     * Unlike Host.shown, this reads the given instance's display and sleeps before its first look.
     */
    static Object shown(ScoreMidlet midlet, Class type) throws InterruptedException {
        Object current = null;
        for (int i = 0; i < 100 && !type.isInstance(current); i++) {
            Thread.sleep(20L);
            current = Display.getDisplay(midlet).getCurrent();
        }
        return current;
    }

    @Test
    public void optionsAndHighScoresSurviveANewStart() throws Exception {
        ScoreMidlet midlet = Host.start();
        RaceScreen screen = midlet.engine;
        screen.showOptions();
        // Difficulty choice 2 and sound choice 1 come back after OK as difficulty 2 with sound
        // off.
        screen.difficultyChoice.setSelectedIndex(2, true);
        screen.soundChoice.setSelectedIndex(1, true);
        screen.commandAction(screen.okCommand, screen.options);
        midlet.insertEntry(900, "Keeper");
        // High scores are written only when saveHighScores is called with the serialized table.
        midlet.saveHighScores(midlet.toBytes());

        ScoreMidlet again = launch();
        assertEquals(2, again.engine.difficulty);
        assertFalse(again.engine.soundOn);
        assertEquals("Keeper", again.entryNames[0]);
        assertEquals(900, again.entryScores[0]);
        again.engine.showHighScores();
        Form table = (Form) shown(again, Form.class);
        assertTrue(table.get(0).toString().length() > 0);
        // Difficulty 1 with sound on is saved back so later starts do not inherit this test's
        // options.
        screen.difficulty = 1;
        screen.soundOn = true;
        screen.saveOptions();
    }

    @Test
    public void settingsInTheOlderStringFormatSurviveTwoStartsWithoutASave() throws Exception {
        ScoreMidlet midlet = Host.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The older format is a count followed by key/value pairs of UTF strings; here a single
        // pair sets difficulty to 2.
        out.writeInt(1);
        out.writeUTF("difficulty");
        out.writeUTF("2");
        midlet.writeRecord("RSAD8", bytes.toByteArray());
        // The newer store is deleted, so a start can find the setting only in the older record.
        RecordStore.deleteRecordStore("RSAD9");
        assertEquals(2, launch().engine.difficulty);
        // A second start still reads 2, so the first start did not lose the older record even
        // though nothing saved it again.
        RaceScreen screen = launch().engine;
        assertEquals(2, screen.difficulty);
        screen.difficulty = 1;
        screen.saveOptions();
    }

    @Test
    public void anExpiredTrialShowsItsFormAndNoGame() throws Exception {
        ScoreMidlet midlet = Host.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The first long in TS is a start time 31 days ago (2,678,400,000 ms); the Form shown for
        // it says the trial is over.
        out.writeLong(System.currentTimeMillis() - 31L * 24L * 60L * 60L * 1000L);
        out.writeLong(0L);
        midlet.writeRecord("TS", bytes.toByteArray());
        try {
            ScoreMidlet expired = launch();
            Form form = (Form) shown(expired, Form.class);
            assertEquals("The trial period is over.", ((StringItem) form.get(0)).getText());
            // No match is set up behind the trial form: not in game and no teams.
            assertFalse(expired.engine.inGame);
            assertNull(expired.engine.teams);
            final ScoreMidlet leaving = expired;
            inContextOf(expired, new Runnable() {
                public void run() {
                    leaving.commandAction(leaving.exitCommand, null);
                }
            });
        } finally {
            // TS is removed even if the test fails, so later starts are not taken as expired.
            RecordStore.deleteRecordStore("TS");
        }
    }

    @Test
    public void aShortNameKeepsTheNameBoxOpenAndBackSavesNothing() throws Exception {
        final ScoreMidlet midlet = Host.start();
        final boolean[] saved = {true};
        Thread game = new Thread(new Runnable() {
            public void run() {
                // recordScore waits until the name box is answered, so it runs on its own thread;
                // the flag starts true so that only recordScore's return can clear it.
                saved[0] = midlet.recordScore(5);
            }
        });
        game.start();
        TextBox name = (TextBox) Host.shown(TextBox.class);
        name.setString("ab");
        midlet.commandAction(midlet.saveCommand, name);
        // A two-letter name brings up an Alert and leaves recordScore still waiting.
        assertTrue(Host.shown(Alert.class) instanceof Alert);
        assertTrue(game.isAlive());
        // Back closes the box, and recordScore returns false without saving anything.
        midlet.commandAction(midlet.backCommand, name);
        game.join(5000L);
        assertFalse(saved[0]);
    }

    @Test
    public void aMatchUnderWayAtExitResumesWithItsPoints() throws Exception {
        ScoreMidlet first = launch();
        first.engine.startGame(0, 1, 4);
        first.engine.stopThread();
        // These points exist only in memory until destroyApp stores the match under the "match"
        // key.
        first.engine.points[0] = 7;
        first.engine.points[1] = 9;
        final ScoreMidlet leaving = first;
        inContextOf(first, new Runnable() {
            public void run() {
                leaving.destroyApp(true);
            }
        });
        assertTrue(first.getString("match") != null);

        ScoreMidlet next = launch();
        RaceScreen screen = next.engine;
        screen.stopThread();
        assertTrue(screen.inGame);
        assertEquals(7, screen.points[0]);
        assertEquals(9, screen.points[1]);
        // The next start resumes the stored match with its points and play stopped (phase 1), and
        // removes the "match" record once it has been read.
        assertEquals(1, screen.playPhase);
        assertNull(next.getString("match"));
    }

    @Test
    public void pausingStopsTheMatchAndStartingResumesIt() throws Exception {
        ScoreMidlet midlet = Host.start();
        RaceScreen screen = MatchTest.live(0);
        // While paused, a step leaves sceneTime where it was; after startApp the same engine gains
        // the full 50 ms from a step.
        midlet.pauseApp();
        long time = screen.sceneTime;
        screen.step(50L);
        assertEquals(time, screen.sceneTime);
        midlet.startApp();
        screen.step(50L);
        assertEquals(time + 50L, screen.sceneTime);
        assertSame(screen, midlet.engine);
    }
}
