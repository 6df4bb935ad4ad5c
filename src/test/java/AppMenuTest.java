/*
 * The helpers move the cursor with UP and DOWN until selectedRow matches, confirm with FIRE, and
 * wait for the target state and its fade. The tests use them on the volume screen (row 2, state 2)
 * and the intro (row 3, state 1). They check that FIRE and SOFT_LEFT save the volume while
 * SOFT_RIGHT keeps it only live. Volume 0 stops the menu music and any other volume plays it.
 * Hiding the canvas outside play stops the music without a pause screen. The intro scrolls to each
 * end and stops there.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's own screens: volume, intro and controls, and the music that follows the sound setting. */
public class AppMenuTest {
    static GameCanvas2 game;

    @BeforeClass
    public static void start() {
        game = GameHarness.start();
    }

    /** Opens menu row `row` from the menu (reaching the menu first if the app has not yet). */
    static void open(int row, int state) {
        GameCanvas2 game = GameHarness.game;
        if (GameCanvas2.currentState != -6) {
            GameHarness.toMenu();
        }
        GameHarness.waitFor("the menu is still", () -> GameCanvas2.timer == 0 && game.slideFrames == 0);
        while (game.selectedRow != row) {
            GameHarness.press(game.selectedRow < row ? GameHarness.DOWN : GameHarness.UP);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(state);
        GameHarness.waitFade();
    }

    /**
     * The volume is stepped one press at a time until it equals the target. `key` is then pressed,
     * and every key the tests use here returns to the menu (-6).
     */
    static void setVolume(int volume, int key) {
        open(2, 2);
        while (GameCanvas2.volume != volume) {
            GameHarness.press(GameCanvas2.volume < volume ? GameHarness.RIGHT : GameHarness.LEFT);
        }
        GameHarness.press(key);
        GameHarness.waitState(-6);
    }

    @Test
    public void volumeIsSavedOnConfirmOnly() throws Exception {
        setVolume(9, GameHarness.FIRE);
        assertEquals(9, GameCanvas2.saveStore.read(1)[0]);
        setVolume(3, GameHarness.SOFT_RIGHT);
        assertEquals("back keeps the volume live", 3, GameCanvas2.volume);
        assertEquals("but does not write it", 9, GameCanvas2.saveStore.read(1)[0]);
        open(2, 2);
        // Starting from 3, thirteen RIGHT presses would reach 16, so the check at 11 shows that
        // the volume is capped.
        for (int i = 0; i < 13; i++) {
            GameHarness.press(GameHarness.RIGHT);
        }
        assertEquals("the volume stops at 11", 11, GameCanvas2.volume);
        AppScreensTest.drawn();
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitState(-6);
        assertEquals(11, GameCanvas2.saveStore.read(1)[0]);
    }

    @Test
    public void musicFollowsTheSoundSetting() {
        setVolume(0, GameHarness.FIRE);
        assertFalse("volume 0 turns sound off", GameCanvas2.soundOn);
        GameHarness.frames(3);
        assertEquals("the menu's music stays stopped", 2, GameCanvas2.musicState);
        setVolume(5, GameHarness.FIRE);
        assertTrue(GameCanvas2.soundOn);
        GameHarness.frames(3);
        assertEquals("the menu's music plays again", 1, GameCanvas2.musicState);
        // Making a Form current hides the canvas, which marks it paused and stops the music.
        // Showing the canvas again resumes the music, because the game is not in play.
        AppPauseTest.show(new javax.microedition.lcdui.Form("call"));
        GameHarness.waitFor("hidden, the music stops", () -> GameHarness.game.paused && GameCanvas2.musicState == 2);
        AppPauseTest.show(GameHarness.game);
        GameHarness.frames(2);
        assertEquals("out of play there is no pause screen", -6, GameCanvas2.currentState);
        assertEquals("and the music plays on", 1, GameCanvas2.musicState);
    }

    @Test
    public void introScrollsBothWaysAndGoesBack() throws Exception {
        open(3, 1);
        // 244 is the height the test takes for the intro's view. The scroll should stop exactly at
        // text height minus 244, and at 0 on the way back.
        int end = GameCanvas2.textPanel.getTextHeight() - 244;
        assertTrue("the intro is longer than its view", end > 0);
        AppScreensTest.drawn();
        GameHarness.press(GameHarness.DOWN);
        GameHarness.waitFor("the text scrolls to its end and stops", () -> game.scrollPos == end && game.scrollVelocity == 0);
        GameHarness.press(GameHarness.UP);
        GameHarness.waitFor("the text scrolls back to its top and stops", () -> game.scrollPos == 0 && game.scrollVelocity == 0);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(-6);
    }
}
