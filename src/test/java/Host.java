import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * Starts ScoreMidlet in the emulator's headless host (memory record stores) once per test JVM
 * and hands the running MIDlet to the tests.
 */
final class Host {
    static ScoreMidlet midlet;

    /**
     * Launches the host only once per JVM. Returns null if no MIDlet appears within about 5 s (100
     * polls, 50 ms apart).
     */
    static synchronized ScoreMidlet start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "ScoreMidlet"});
            for (int i = 0; i < 100 && midlet == null; i++) {
                midlet = (ScoreMidlet) MIDletBridge.getCurrentMIDlet();
                Thread.sleep(50L);
            }
        }
        return midlet;
    }

    // what the display shows once it is of the given type (the display switches asynchronously)
    static Object shown(Class type) throws InterruptedException {
        Object current = null;
        // Gives up after about 2 s and returns whatever is shown, so callers must still check the
        // type.
        for (int i = 0; i < 100; i++) {
            current = Display.getDisplay(midlet).getCurrent();
            if (type.isInstance(current)) {
                break;
            }
            Thread.sleep(20L);
        }
        return current;
    }
}
