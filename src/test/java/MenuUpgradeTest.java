/*
 * JUnit tests of the upgrade, build and field screens, each opened through MenuTabsTest.command as
 * a talk menu with a single command. Each test sets levels and mineral stock in GameData's static
 * arrays and presses keys. It then checks the new levels, the minerals spent, and whether the
 * screen refused for lack of stock. Every test ends back in play (state 41) for the next.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The screens the talk menu opens: upgrades (10, 11, 8/14), building (13/7), fielding (12). */
public class MenuUpgradeTest {
    static GameCanvas scene;

    @BeforeClass
    public static void start() {
        GameHarness.start();
        scene = GameHarness.newGame();
    }

    /**
     * Fills every mineral stock with n so the cost and shortage cases come out exact.
     */
    static void stock(int n) {
        Arrays.fill(GameData.resourceAmounts, n);
    }

    @Test
    public void hullAndDefenceUpgradesSpendMineralsOrRefuse() {
        // hull 1 -> 2 costs 10 of minerals 1 and 2
        GameData.hullLevel = 1;
        stock(30);
        MenuTabsTest.command(scene, 43, 11);
        MenuTabsTest.Frame f = new MenuTabsTest.Frame(scene);
        assertTrue(f.shows("Lv 1") && f.shows("銅礦") && f.shows("10") && f.shows("/30"));
        // Buying drops minerals 1 and 2 from 30 to 20 and leaves all others at 30.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(2, GameData.hullLevel);
        assertArrayEquals(new int[] {30, 20, 20, 30, 30, 30, 30, 30, 30}, GameData.resourceAmounts);
        // hull 2 -> 3 needs 25 of minerals 3 and 4: too few, so select leaves without buying
        stock(24);
        f = new MenuTabsTest.Frame(scene);
        assertTrue(f.shows("25") && f.shows("/24") && f.shows("資源不足"));
        // FIRE with too few minerals buys nothing and goes straight back to play.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("play again", () -> scene.activeState == 41);
        assertEquals(2, GameData.hullLevel);
        assertEquals(24, GameData.resourceAmounts[3]);

        // defence 2 -> 3 costs 100 of mineral 0; 99 is too few
        GameData.defenseLevel = 2;
        stock(99);
        MenuTabsTest.command(scene, 42, 10);
        assertTrue(new MenuTabsTest.Frame(scene).shows("資源不足"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("play again", () -> scene.activeState == 41);
        assertEquals(2, GameData.defenseLevel);
        stock(100);
        MenuTabsTest.command(scene, 42, 10);
        // Exactly 100 is enough and spends all of mineral 0. Unlike a refusal, the screen stays
        // open, so back is pressed.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(3, GameData.defenseLevel);
        assertEquals(0, GameData.resourceAmounts[0]);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("play again", () -> scene.activeState == 41);
    }

    @Test
    public void weaponUpgradeRaisesTheChosenWeaponAndRefusesAtMax() {
        // Weapon 0 is maxed and weapon 1 is at level 1; 100 of each mineral pays for only one
        // level of weapon 1.
        GameData.levels[0] = GameData2.maxLevels[0];
        GameData.levels[1] = 1;
        stock(100);
        MenuTabsTest.command(scene, 41, 8);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("a maxed weapon only shows a notice", 8, scene.menuScreen.prevScreen);
        assertTrue(MenuTabsTest.menuValue(scene, "toastTimer") > 0);
        // DOWN then FIRE opens upgrade screen 14 for weapon 1.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        MenuTabsTest.waitScreen(scene, 14);
        // fighter level 1 -> 2: 100 of mineral 1; attack 15 -> 20
        MenuTabsTest.Frame f = new MenuTabsTest.Frame(scene);
        assertTrue(f.shows("100/100") && f.shows("15") && f.shows("20"));
        GameHarness.press(GameHarness.FIRE);
        MenuTabsTest.waitScreen(scene, 8);
        assertEquals(2, GameData.levels[1]);
        assertEquals(0, GameData.resourceAmounts[1]);
        assertEquals("the selection is kept", 1, GameCanvas2.selectedIndex);
        // level 2 -> 3 costs 100 more: refused with a notice
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        MenuTabsTest.waitScreen(scene, 8);
        assertEquals(2, GameData.levels[1]);
        assertTrue(new MenuTabsTest.Frame(scene).shows("資源不足"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("play again", () -> scene.activeState == 41);
    }

    @Test
    public void buildingUnitWeaponsIsPaidInMineralsAndCappedAt99() {
        // Held count 95 leaves room for 4 under the cap of 99, so five RIGHT presses stop at
        // quantity 4.
        GameData.levels[1] = 1;
        GameData.heldCounts[1] = 95;
        stock(50);
        MenuTabsTest.command(scene, 48, 13);
        GameHarness.press(GameHarness.FIRE);
        MenuTabsTest.waitScreen(scene, 7);
        for (int i = 0; i < 5; i++) {
            GameHarness.press(GameHarness.RIGHT);
        }
        // 4 more make 99; each costs 2 of mineral 1
        assertEquals(4, MenuTabsTest.menuValue(scene, "quantity"));
        // 4 units at 2 each cost 8 of mineral 1 against a stock of 50, leaving 50 - 8 = 42 after
        // FIRE.
        MenuTabsTest.Frame f = new MenuTabsTest.Frame(scene);
        assertTrue(f.shows("8") && f.shows("/50"));
        GameHarness.press(GameHarness.FIRE);
        MenuTabsTest.waitScreen(scene, 13);
        assertEquals(99, GameData.heldCounts[1]);
        assertEquals(42, GameData.resourceAmounts[1]);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("no dialog at 99", 13, scene.menuScreen.prevScreen);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("play again", () -> scene.activeState == 41);
    }

    @Test
    public void choosingAUnitWeaponFieldsItAndReturnsToPlay() {
        GameData.weaponIndex = 0;
        // Command 40 opens screen 12. One DOWN then FIRE fields the weapon on that row and returns
        // to play at once; the assert expects index 2.
        MenuTabsTest.command(scene, 40, 12);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("play again", () -> scene.activeState == 41);
        assertEquals(2, GameData.weaponIndex);
    }
}
