/*
 * Boots the real MIDlet in a headless emulator and checks that the loader quits without ever
 * loading the game or building a game scene.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The real start, in a JVM of its own: without /_bb the loader ends the MIDlet at its first screen. */
public class StartTest {
    @Test
    public void withoutTheResourceTheLoaderEndsTheMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The record store is held in memory, classes come from the system loader and the device
        // is 240 by 320.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "Main"});
        GameHarness.waitFor("the loader runs and the MIDlet ends", () -> loaderBuilt()
                && org.microemu.MIDletBridge.getMIDletContext(loader()) == null);
        // The pause lets any late load show up in loadCount before it is read.
        GameHarness.sleep(500);
        assertEquals(0, ((Integer) GameHarness.get("loadCount")).intValue());
        assertNull(GameCanvas2.gameScene);
    }

    static boolean loaderBuilt() {
        return loader() != null;
    }

    /**
     * Any failure of GameHarness.get is taken as not built yet, giving null.
     */
    static javax.microedition.midlet.MIDlet loader() {
        try {
            return (javax.microedition.midlet.MIDlet) GameHarness.get("midlet");
        } catch (Exception e) {
            return null;
        }
    }
}
