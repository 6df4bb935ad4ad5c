/*
 * JUnit tests that socket a gem and fuse gems by driving the in-game menu with key presses against
 * one shared new-game scene. Each test first rewrites the static inventory in GameData, then opens
 * the screen through the MenuTabsTest helpers. It asserts on GameData, on menu fields read by
 * reflection, and on the texts of a painted frame. Both tests share the running game and its
 * static data, so each returns to play (state 41) before the next one starts.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Socketing gems (menu screen 6) and fusing them (9 and 15). */
public class MenuGemTest {
    static GameCanvas scene;

    @BeforeClass
    public static void start() {
        GameHarness.start();
        scene = GameHarness.newGame();
    }

    @Test
    public void aSocketedGemLeavesTheInventoryAndRaisesItsStat() {
        // Resetting itemCount empties the inventory, so item 21 fills row 0 and item 7 fills row
        // 1. The single DOWN press below relies on that order.
        GameData.itemCount = 0;
        GameData.addItem((short) 21, 1);
        GameData.addItem((short) 7, 2);
        // All sockets start empty so the expected array is exact; on screen 6 one RIGHT press
        // picks socket 1.
        GameData.slotItems[0] = -1;
        GameData.slotItems[1] = -1;
        GameData.slotItems[2] = -1;
        int crit = GameData.critBonus();
        MenuTabsTest.openTab(scene, 2);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("an item that is no gem has no socket box", 0, MenuTabsTest.menuValue(scene, "dialogState"));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        MenuTabsTest.waitScreen(scene, 6);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("'no' is preselected", 1, MenuTabsTest.menuValue(scene, "confirmFlag"));
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        MenuTabsTest.waitScreen(scene, 3);
        assertArrayEquals(new short[] {-1, 7, -1}, GameData.slotItems);
        // Two of item 7 were added and one went into the socket, leaving 1 in row 1.
        assertEquals(1, GameData.itemAmounts[1]);
        assertEquals(crit + 6, GameData.critBonus());
        MenuTabsTest.backToPlay(scene);
        MenuTabsTest.openTab(scene, 0);
        assertTrue(new MenuTabsTest.Frame(scene).shows("命中寶石Lv3"));
        MenuTabsTest.backToPlay(scene);
    }

    @Test
    public void fiveGemsOfAKindFuseIntoOneOfTheNext() {
        GameData.itemCount = 0;
        GameData.addItem((short) 4, 9);
        GameData.addItem((short) 0, 11);
        MenuTabsTest.command(scene, 50, 9);
        assertTrue("only gems with a next level are listed",
                new MenuTabsTest.Frame(scene).shows("5個攻擊寶石Lv1可以合成1個攻擊寶石Lv2。"));
        assertEquals(1, GameCanvas2.rowsTotal);
        GameHarness.press(GameHarness.FIRE);
        MenuTabsTest.waitScreen(scene, 15);
        // The fuse count is capped by the stock: 11 gems allow at most 11 / 5 = 2 fusions.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        MenuTabsTest.waitScreen(scene, 9);
        // Ten of item 0 are spent, so row 1 keeps 1 of it and a new row 2 holds 2 of item 1,
        // making three rows.
        assertEquals(3, GameData.itemCount);
        // Checks id and amount in one assert: a wrong id yields -1 instead of the amount.
        assertEquals(1, GameData.itemIds[1] == 0 ? GameData.itemAmounts[1] : -1);
        assertEquals(1, GameData.itemIds[2]);
        assertEquals("two fused, capped by 11 / 5", 2, GameData.itemAmounts[2]);
        assertEquals(0, GameCanvas2.rowsTotal);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("play again", () -> scene.activeState == 41);
    }
}
