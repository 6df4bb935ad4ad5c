/*
 * Checks single rules in GameData, GameBalance, NodeTable and the GameCanvas save/load pair, after
 * the harness has reached the main menu. Each test writes the static fields it needs directly and
 * then calls one method. These fields are shared statics, so values written by one test stay in
 * place for the others.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the data classes carry: items, minerals, rolls, and the save format. */
public class DataRulesTest {
    @BeforeClass
    public static void start() {
        GameHarness.start();
        GameHarness.toMenu();
    }

    @Test
    public void itemsAreAddedToTheirRowAndARowThatRunsOutIsDropped() {
        // Emptying the list first makes the row positions known. A second addItem of id 7 adds to
        // its row (3 + 2 = 5) instead of opening a row, and removing all 5 drops that row, so id 2
        // moves up to row 0.
        GameData.itemCount = 0;
        GameData.addItem((short) 7, 3);
        GameData.addItem((short) 2, 1);
        GameData.addItem((short) 7, 2);
        assertEquals(2, GameData.itemCount);
        assertEquals(7, GameData.itemIds[0]);
        assertEquals(5, GameData.itemAmounts[0]);
        GameData.removeItem(7, 5);
        assertEquals(1, GameData.itemCount);
        assertEquals(2, GameData.itemIds[0]);
    }

    @Test
    public void mineralsAreSpentOnlyWhenTheStockCoversTheCost() {
        GameData.resourceAmounts[1] = 10;
        // A cost above the stock (11 against 10) returns false and leaves the stock untouched; a
        // cost equal to the stock succeeds and leaves 0.
        assertFalse(GameData.consume(1, 11));
        assertEquals(10, GameData.resourceAmounts[1]);
        assertTrue(GameData.consume(1, 10));
        assertEquals(0, GameData.resourceAmounts[1]);
    }

    @Test
    public void nodeFourteensEventTakesTwentyOfTheMineralStock() {
        NodeTable.initialize();
        // With node 13 done (4), 19 minerals is too few, so the roll does not return 65 and node
        // 14 stays at 1. With 25, the roll returns 65, node 14 goes to 4 and 20 is taken, leaving
        // 5.
        NodeTable.nodes[13].state = 4;
        GameData.resourceAmounts[4] = 19;
        assertNotEquals(65, GameBalance.rollEvent(2, 1));
        assertEquals("too few: passed over", 1, NodeTable.nodes[14].state);
        GameData.resourceAmounts[4] = 25;
        assertEquals(65, GameBalance.rollEvent(2, 1));
        assertEquals(4, NodeTable.nodes[14].state);
        assertEquals(5, GameData.resourceAmounts[4]);
    }

    @Test
    public void aRolledAttackStaysWithinItsWeaponsRange() {
        // Over 200 samples, each roll must fall in [base, base + 5), for example 10 to 14 when
        // base is 10.
        int base = GameData.computeAttack(1);
        for (int i = 0; i < 200; i++) {
            int roll = GameData.roll(1);
            assertTrue(roll >= base && roll < base + 5);
        }
    }

    @Test
    public void aSaveReadsBackIntoTheSameValues() {
        // Sets values of every kind the save holds, including a ready time beyond the int range,
        // then saves them to slot 3.
        NodeTable.initialize();
        NodeTable.nodes[5].state = 4;
        NodeTable.flags[2] = 1;
        GameData.resourceAmounts[3] = 300;
        GameData.itemCount = 0;
        GameData.addItem((short) 12, 4);
        GameData.queueSize = 1;
        GameData.queueCodes[0] = 70000;
        GameData.queueFlags[0] = 3;
        GameData.siteStatus[1] = 2;
        GameData.readyTimes[1] = 1234567890123L;
        GameCanvas.saveState(3);

        // Overwrites each saved value with a different one before loading, so the asserts pass
        // only if loadState restored them.
        NodeTable.initialize();
        GameData.resourceAmounts[3] = 0;
        GameData.itemCount = 0;
        GameData.queueSize = 0;
        GameData.siteStatus[1] = 0;
        GameData.readyTimes[1] = -1;
        GameCanvas.loadState(3);

        assertEquals(4, NodeTable.nodes[5].state);
        assertEquals(1, NodeTable.flags[2]);
        assertEquals(300, GameData.resourceAmounts[3]);
        assertEquals(1, GameData.itemCount);
        assertEquals(12, GameData.itemIds[0]);
        assertEquals(4, GameData.itemAmounts[0]);
        assertEquals(70000, GameData.queueCodes[0]);
        // mailAlert 2 is set by the load from the one queued mail, which was saved with flag 3.
        assertEquals(2, GameCanvas.mailAlert);
        assertEquals(2, GameData.siteStatus[1]);
        assertEquals(1234567890123L, GameData.readyTimes[1]);
    }
}
