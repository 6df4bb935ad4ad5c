/*
 * Walks the app's first-run screens and checks that each one can be drawn. drawn() picks the
 * GameCanvas2 draw method for the current state by reflection and runs it on the event thread into
 * an off-screen 240x320 image, so a drawing exception becomes an assertion failure. The test
 * follows states -2, -3, -4, -5 and -6 in order. It checks the records that the sound prompt
 * writes, the settings it sets and the main menu's starting row.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class AppScreensTest {
    static GameCanvas2 game;

    @BeforeClass
    public static void start() {
        game = GameHarness.start();
    }

    /** Draws the current app screen on the event thread, as paint would; a drawing fault fails the test. */
    static void drawn() throws Exception {
        int state = GameCanvas2.currentState;
        // Maps each app state to its draw method; for example, -11 gives drawRecordList, and any
        // state not listed falls through to drawAbout.
        String name = state == -11 ? "drawRecordList" : state == -10 ? "drawPaused" : state == -8 ? "drawConfirm"
                : state == -6 ? "drawMenu" : state == -5 ? "drawCutscene" : state == -4 ? "drawLoading"
                : state == -3 ? "drawSoundPrompt" : state == 1 ? "drawIntro" : state == 2 ? "drawVolume" : "drawAbout";
        // getDeclaredMethod finds the method whatever its access, and setAccessible lets invoke
        // call it from the test.
        Method draw = GameCanvas2.class.getDeclaredMethod(name, Graphics.class);
        draw.setAccessible(true);
        // A one-element array lets the lambda hand the fault back; getCause unwraps the
        // InvocationTargetException into the draw method's own throwable.
        Throwable[] fault = new Throwable[1];
        Display.getDisplay(BehindCheckMidlet.instance).callSerially(() -> {
            try {
                draw.invoke(GameHarness.game, Image.createImage(240, 320).getGraphics());
            } catch (Exception e) {
                fault[0] = e.getCause();
            }
        });
        // Waits a frame so that the queued draw can run before fault[0] is checked.
        GameHarness.frames(1);
        assertNull(name + " draws", fault[0]);
    }

    /** First run: the splash, the sound prompt that creates records 1 and 2, loading, title, menu. */
    @Test
    public void splashSoundPromptLoadingTitleAndMenu() throws Exception {
        GameHarness.waitFor("the logo shows", () -> GameCanvas2.currentState == -2
                && ImageBank.images[ImageBank.find("Logo1")] != null);
        GameHarness.waitState(-3);
        assertNull("the missing Logo2 ends the splash", ImageBank.images[ImageBank.find("Logo2")]);
        assertTrue("sound on is preselected", GameCanvas2.soundOn);
        drawn();
        // Right turns sound off and left turns it back on, so fire confirms with sound on, and
        // record 1 gets volume 6 and flag 1.
        GameHarness.press(GameHarness.RIGHT);
        assertFalse(GameCanvas2.soundOn);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(-4);
        assertArrayEquals("record 1 is created: volume 6, flag 1", new byte[] {6, 1}, GameCanvas2.saveStore.read(1));
        assertArrayEquals("record 2 is created with no records", new byte[] {0}, GameCanvas2.saveStore.read(2));
        assertEquals(6, GameCanvas2.volume);
        assertTrue(GameCanvas2.autoCollect);
        GameHarness.waitState(-5);
        assertNotNull("loading preloaded the screens' images", ImageBank.images[GameCanvas2.ui1Image]);
        assertNotNull(GameCanvas2.gameScene);
        assertEquals("title music plays", 1, GameCanvas2.musicState);
        drawn();
        GameHarness.waitFade();
        GameHarness.press(GameHarness.FIRE);
        // slidePhase 3 shows that the first key skipped the title sequence; the second fire then
        // opens the menu.
        assertEquals("the first key ends the title sequence", 3, game.slidePhase);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(-6);
        assertEquals("with no records the cursor starts on new game", 1, game.selectedRow);
        GameHarness.waitFor("the menu slides in", () -> game.slideFrames == 0);
        drawn();
        // With no records, up from row 1 stays on row 1 because row 0 is hidden.
        GameHarness.press(GameHarness.UP);
        assertEquals("row 0 (continue) is hidden without records", 1, game.selectedRow);
    }
}
