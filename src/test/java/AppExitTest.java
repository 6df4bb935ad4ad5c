/*
 * An earlier run's settings record {5, 0} is written first. Turning sound off on the first screen
 * then writes volume 0 back. The exit row is opened twice: answering no returns to the menu, and
 * answering yes leads to state -9, where the loop stops, the MIDlet context goes and the scene is
 * released.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** A later run with sound turned off, then the exit confirmation and the shutdown (the MIDlet ends). */
public class AppExitTest {
    static GameCanvas2 game;

    @BeforeClass
    public static void start() {
        game = GameHarness.start();
    }

    /**
     * Only a still menu takes input, so this first waits for the timer and the slide to end. It
     * then steps down to row 5 and confirms. The question opens with no selected.
     */
    static void openExit() {
        GameHarness.waitFor("the menu is still", () -> GameCanvas2.timer == 0 && game.slideFrames == 0);
        while (game.selectedRow != 5) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(-8);
        assertFalse("no is preselected", game.yesSelected);
    }

    @Test
    public void soundOffThenExitConfirmEndsTheMidlet() throws Exception {
        GameHarness.waitState(-3);
        // an earlier run saved volume 5 and flag 0
        new SaveStore("Game").write(1, new byte[] {5, 0});
        // On the first screen, RIGHT then FIRE picks sound off. This leads through state -4, where
        // record 1 already reads {0, 0}, and then to -5.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(-4);
        assertArrayEquals("sound off writes volume 0 back", new byte[] {0, 0}, GameCanvas2.saveStore.read(1));
        assertFalse(GameCanvas2.autoCollect);
        GameHarness.waitState(-5);
        GameHarness.waitFade();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(-6);
        assertNotEquals("no music with sound off", 1, GameCanvas2.musicState);

        openExit();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(-6);
        openExit();
        // UP moves the choice from no to yes. The earlier FIRE on no only went back to state -6.
        GameHarness.press(GameHarness.UP);
        assertTrue(game.yesSelected);
        AppScreensTest.drawn();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(-9);
        GameHarness.waitFor("the MIDlet ends", () -> !game.running
                && org.microemu.MIDletBridge.getMIDletContext(BehindCheckMidlet.instance) == null);
        assertNull("the scene is released", GameCanvas2.gameScene);
    }
}
