/*
 * Drives the in-play save list through the shared harness: a new game is put into play, then the
 * app is switched to the list the way a scene command would switch it. Each key sequence goes
 * through list(), which also draws the list so that a drawing fault fails the test. The asserts
 * read the record index (game.records, game.recordCount) and each slot's saved progress byte. The
 * steps build on each other, because each press sequence relies on the records that the earlier
 * ones made.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/** The save list a save point opens in play (command 44): a new record, overwrite, delete, back to play. */
public class AppRecordsTest {
    static GameCanvas2 game;

    @BeforeClass
    public static void start() {
        game = GameHarness.start();
    }

    /** Presses `keys` in the list, then checks that it draws. */
    static void list(int... keys) throws Exception {
        for (int k : keys) {
            GameHarness.press(k);
        }
        AppScreensTest.drawn();
    }

    static byte progressIn(int slot) {
        // Reads the byte at offset 1 + 38 + 10 = 49 of a slot's record, which is the byte the
        // asserts compare with GameData.progress at save time.
        return GameCanvas2.saveStore.read(slot)[1 + 38 + 10];
    }

    @Test
    public void saveOverwriteAndDeleteRecords() throws Exception {
        GameCanvas scene = GameHarness.newGame();
        Display.getDisplay(BehindCheckMidlet.instance).callSerially(() -> {
            GameCanvas.mode = 3;
            scene.state = 40;
        });
        // Waits for play (41) so that the list is opened from a running scene.
        GameHarness.waitFor("play starts", () -> scene.activeState == 41);
        // what command 44 does: the scene asks the app for the save list
        Display.getDisplay(BehindCheckMidlet.instance).callSerially(() -> {
            // listMode 0 together with targetState -11 opens the list; waitState and waitFade make
            // the later presses reach the list after its fade.
            game.listMode = 0;
            GameCanvas2.targetState = -11;
        });
        GameHarness.waitState(-11);
        GameHarness.waitFade();
        int up = GameHarness.UP, down = GameHarness.DOWN, fire = GameHarness.FIRE;

        GameData.progress = 1;
        // fire, up, fire makes one new record in slot 3; records[0] then equals the count and
        // records[1] holds the slot of the first row.
        list(fire, up, fire);
        assertEquals("a new record", 1, game.recordCount);
        assertEquals("in slot 3", 3, game.records[1]);
        assertEquals(1, progressIn(3));
        GameData.progress = 2;
        list(up, fire, up, fire);
        assertArrayEquals("the newest is first", new byte[] {2, 4, 3}, new byte[] {game.records[0], game.records[1], game.records[19]});
        assertEquals(2, progressIn(4));

        GameData.progress = 3;
        // down, fire, fire, up, fire overwrites the row holding slot 3, so slot 3 takes progress 3
        // and moves to records[1], while slot 4 keeps its 2.
        list(down, fire, fire, up, fire);
        assertArrayEquals("an overwritten record moves to the front", new byte[] {3, 4}, new byte[] {game.records[1], game.records[19]});
        assertEquals(3, progressIn(3));
        assertEquals(2, progressIn(4));

        list(fire, down, fire, up, fire);
        assertEquals("row 2 (slot 4) is deleted", 1, game.recordCount);
        // After the delete, the index in memory must match record 2 of the store, which shows the
        // index is written back on a change.
        assertArrayEquals("and the index is saved", game.records, GameCanvas2.saveStore.read(2));
        assertEquals(19, game.records.length);
        assertEquals(3, game.records[1]);

        // The right soft key leaves the list; the app returns through state -7 to the scene, which
        // is still in play.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(-7);
        assertEquals("back to play", 41, scene.activeState);
    }
}
