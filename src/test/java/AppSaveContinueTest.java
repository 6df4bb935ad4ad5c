/*
 * Checks that a saved record outlives quitting to the title. A new game chosen from the main menu
 * must show the starting values, and continue must restore the played ones. ship() joins the
 * checked GameData fields into one string, so a whole state is compared in one assertEquals.
 * quitToTheMenu and menuRow reach the settings tab, the yes/no prompt, the title and the main menu
 * by key presses, waiting on app states in between. The record is made through the same save list
 * that AppRecordsTest drives.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Save in play, quit to the title: a new game starts from the starting values, continue brings the save back. */
public class AppSaveContinueTest {
    static GameCanvas scene;

    @BeforeClass
    public static void start() {
        GameHarness.start();
        scene = GameHarness.newGame();
    }

    /** Settings row 2, yes: back to the title, then on to the main menu. */
    static void quitToTheMenu() {
        // Tab 4, two downs and fire pick settings row 2; screen 16 is the prompt, where up then
        // fire answers yes and the app goes to the title (-5).
        MenuTabsTest.openTab(scene, 4);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        MenuTabsTest.waitScreen(scene, 16);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(-5);
        GameHarness.waitFade();
        // As in AppScreensTest, the first fire ends the title sequence and the second opens the
        // main menu (-6).
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(-6);
        // Waits for the fade timer and the slide-in to reach zero before menuRow starts moving the
        // cursor.
        GameHarness.waitFor("the menu slides in", () -> GameCanvas2.timer == 0 && GameHarness.game.slideFrames == 0);
    }

    static void menuRow(int row) {
        // Steps the cursor one row at a time toward the target, then confirms. Row 0 (continue) is
        // hidden while no record exists, so the target must be a row the menu shows, otherwise the
        // loop never ends.
        while (GameHarness.game.selectedRow != row) {
            GameHarness.press(GameHarness.game.selectedRow < row ? GameHarness.DOWN : GameHarness.UP);
        }
        GameHarness.press(GameHarness.FIRE);
    }

    static String ship() {
        // Fields are joined with spaces between groups only. For example, the fresh state gives 0,
        // 11, 0, 011, -1, 000, and the values set below give 37 23 7 232 12 112, where itemCount 1
        // comes from the one addItem.
        return GameData.resourceAmounts[4] + " " + GameData.levels[0] + GameData.levels[2] + " " + GameData.heldCounts[2]
                + " " + GameData.weaponIndex + GameData.defenseLevel + GameData.hullLevel + " " + GameData.slotItems[1]
                + " " + GameData.itemCount + GameData.queueSize + GameData.siteStatus[0];
    }

    @Test
    public void aNewGameAfterQuittingStartsAfreshAndContinueBringsTheSaveBack() throws Exception {
        // in the town (map 2): an upgraded, built, fielded and socketed ship, minerals, a gem, a mail, a site
        MenuTabsTest.toPlay(scene);
        String fresh = ship();
        assertEquals("0 11 0 011 -1 000", fresh);
        GameData.resourceAmounts[4] = 37;
        GameData.levels[0] = 2;
        GameData.levels[2] = 3;
        GameData.heldCounts[2] = 7;
        GameData.weaponIndex = 2;
        GameData.defenseLevel = 3;
        GameData.hullLevel = 2;
        GameData.slotItems[1] = 12;
        GameData.addItem((short) 7, 1);
        GameData.queueSize = 1;
        GameData.siteStatus[0] = 2;
        String played = ship();

        // what command 44 does: the scene asks the app for the save list; a new record
        MenuTabsTest.onEventThread(() -> {
            GameHarness.game.listMode = 0;
            GameCanvas2.targetState = -11;
        });
        GameHarness.waitState(-11);
        GameHarness.waitFade();
        // The same keys as in AppRecordsTest make one new record from the played state.
        AppRecordsTest.list(GameHarness.FIRE, GameHarness.UP, GameHarness.FIRE);
        assertEquals(1, GameHarness.game.recordCount);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(-7);

        quitToTheMenu();
        // Row 1 is new game; the wait for activeState above 40 lets the level load finish before
        // the values are compared.
        menuRow(1);
        GameHarness.waitState(-7);
        GameHarness.waitFor("the level load ends", () -> scene.activeState > 40);
        assertEquals("a new game starts from the starting values", fresh, ship());

        MenuTabsTest.inTown = false;
        quitToTheMenu();
        menuRow(0);
        GameHarness.waitState(-11);
        GameHarness.waitFade();
        // Continue opens the save list; fire, up, then fire loads the first record, and the scene
        // reloads on the map it was saved on (bank 2).
        AppRecordsTest.list(GameHarness.FIRE, GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(-7);
        GameHarness.waitFor("the level load ends", () -> scene.activeState > 40);
        assertEquals("continue brings the saved values back", played, ship());
        assertEquals("on the map it was saved on", 2, GameCanvas.currentBank);
    }
}
