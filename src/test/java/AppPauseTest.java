/*
 * A new game is started and moved straight to map 3 in play (activeState 41). A Form then hides
 * the canvas for 1.5 s. The tests check that the game pauses toward state -10 with the music
 * stopped, that FIRE is ignored, and that SOFT_LEFT returns to play (-7) with the scene still at
 * 41. They also check that the hidden time is not added to playTime.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** An interruption during play (hideNotify) pauses the game; the left soft key resumes it. */
public class AppPauseTest {
    static GameCanvas2 game;

    @BeforeClass
    public static void start() {
        game = GameHarness.start();
    }

    /**
     * Play time so far is the stored playTime plus the time since sessionStart; both fields are
     * private static longs.
     */
    static long playTimeNow() throws Exception {
        return field("playTime") + GameCanvas2.currentTime - field("sessionStart");
    }

    static long field(String name) throws Exception {
        Field f = GameCanvas2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getLong(null);
    }

    static void show(javax.microedition.lcdui.Displayable d) {
        Display display = Display.getDisplay(BehindCheckMidlet.instance);
        display.callSerially(() -> display.setCurrent(d));
    }

    @Test
    public void hiddenDuringPlayPausesAndResumes() throws Exception {
        GameCanvas scene = GameHarness.newGame();
        // play on map 3 (the opening would take a user a minute of dialogs)
        Display.getDisplay(BehindCheckMidlet.instance).callSerially(() -> {
            GameCanvas.mode = 3;
            scene.state = 40;
        });
        GameHarness.waitFor("play starts", () -> scene.activeState == 41);
        show(new Form("call"));
        GameHarness.waitFor("the game is hidden", () -> game.paused && GameCanvas2.targetState == -10);
        long counted = field("playTime");
        GameHarness.sleep(1500);
        long shown = System.currentTimeMillis();
        show(game);
        GameHarness.waitState(-10);
        assertEquals("the music stays stopped", 2, GameCanvas2.musicState);
        AppScreensTest.drawn();
        GameHarness.press(GameHarness.FIRE);
        assertEquals("only the left soft key resumes", -10, GameCanvas2.currentState);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitState(-7);
        assertEquals("the scene goes on where it was", 41, scene.activeState);
        // Play time may grow by no more than the time since the canvas was shown again, plus 100
        // ms of slack. This is how the test shows that the 1.5 s spent hidden was not counted.
        assertTrue("the hidden time is not play time", playTimeNow() - counted <= System.currentTimeMillis() - shown + 100);
    }
}
