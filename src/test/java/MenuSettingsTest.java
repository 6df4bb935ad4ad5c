/*
 * JUnit test that walks the settings tab (screen 5) row by row. Each row opens dialog screen 16,
 * and its outcome is checked in GameCanvas2's static fields, in record 1 of saveStore and in the
 * page texts. The last row quits to the title, so the test leaves the app at the main menu (state
 * -6) rather than in play.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The settings page and its dialogs (menu screens 5 and 16). */
public class MenuSettingsTest {
    static GameCanvas scene;

    @BeforeClass
    public static void start() {
        GameHarness.start();
        scene = GameHarness.newGame();
    }

    @Test
    public void volumeAndOptionAreSavedThenQuitGoesToTheTitle() {
        // Known start values: volume 5, so two LEFT presses give 3, and auto-collect on, so the
        // dialog can turn it off.
        GameCanvas2.volume = 5;
        GameCanvas2.autoCollect = true;
        MenuTabsTest.openTab(scene, 4);
        assertTrue(new MenuTabsTest.Frame(scene).shows("當前音量: 5"));

        // row 0: the volume, saved in record 1 on confirm
        GameHarness.press(GameHarness.FIRE);
        MenuTabsTest.waitScreen(scene, 16);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.LEFT);
        assertEquals(3, GameCanvas2.volume);
        GameHarness.press(GameHarness.FIRE);
        MenuTabsTest.waitScreen(scene, 5);
        // Record 1 holds the volume in byte 0 and the auto-collect flag in byte 1, written when a
        // dialog is confirmed.
        assertEquals(3, GameCanvas2.saveStore.read(1)[0]);
        assertTrue(new MenuTabsTest.Frame(scene).shows("當前音量: 3"));

        // row 1: auto-collect and raids, on to off, saved in record 1
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        MenuTabsTest.waitScreen(scene, 16);
        assertTrue(new MenuTabsTest.Frame(scene).shows("自動回收資源、定期遭到襲擊"));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        MenuTabsTest.waitScreen(scene, 5);
        assertFalse(GameCanvas2.autoCollect);
        assertEquals(0, GameCanvas2.saveStore.read(1)[1]);
        assertTrue(new MenuTabsTest.Frame(scene).shows("當前設定: 關"));

        // row 2: quit; "no" is preselected, "yes" leaves the game for the title
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        MenuTabsTest.waitScreen(scene, 16);
        // UP moves the choice from the preselected "no" to "yes".
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(-5);
        GameHarness.waitFade();
        // The same presses GameHarness.toMenu uses after the title fade, ending at the main menu.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(-6);
    }
}
