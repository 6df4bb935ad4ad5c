/*
 * A fake earlier run is written into the "Game" store: record 1 holds the settings and record 2
 * indexes one save in slot 3. The test then drives the menu's continue row and checks that the
 * loaded game has that slot's progress and play time. Progress is set to 7 before saving and back
 * to 0 afterwards, so a 7 after loading can only come from the record.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** A later run with one saved record: the menu offers continue, and the record is loaded into a game. */
public class AppContinueTest {
    static GameCanvas2 game;

    @BeforeClass
    public static void start() {
        game = GameHarness.start();
    }

    /** What an earlier run left: volume 0 with flag 1, and record 1 in slot 3, saved at progress 7 after 1:02:05 of play. */
    static void earlierRun() {
        NodeTable.initialize();
        GameData.progress = 7;
        GameCanvas2.saveStore = new SaveStore("Game");
        GameCanvas.saveState(3);
        // Index record layout as used here: byte 0 is the record count, byte 1 the slot, bytes 10
        // to 17 the play time in milliseconds, and byte 18 a value of 5.
        byte[] index = new byte[19];
        index[0] = 1;
        index[1] = 3;
        for (int i = 0; i < 8; i++) {
            // The play time is stored low byte first. 3725000 ms is 3600000 + 120000 + 5000, which
            // is 1 h 2 min 5 s.
            index[10 + i] = (byte) (3725000L >>> (i * 8));
        }
        index[18] = 5;
        GameCanvas2.saveStore.write(2, index);
        GameCanvas2.saveStore.write(1, new byte[] {0, 1});
        GameData.progress = 0;
    }

    @Test
    public void continueLoadsTheSavedRecord() throws Exception {
        GameHarness.waitState(-3);
        earlierRun();
        GameHarness.toMenu();
        // Record 1 is {volume 0, flag 1}. Loading it gives volume 6, yet the stored bytes stay {0,
        // 1}.
        assertEquals("a stored volume 0 plays at 6 with sound on", 6, GameCanvas2.volume);
        assertArrayEquals("but is not written", new byte[] {0, 1}, GameCanvas2.saveStore.read(1));
        assertEquals("the cursor starts on continue", 0, game.selectedRow);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(-11);
        GameHarness.waitFade();
        AppRecordsTest.list(GameHarness.FIRE, GameHarness.FIRE);
        assertEquals("no closes the question", 0, game.menuMode);
        AppRecordsTest.list(GameHarness.FIRE, GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(-7);
        assertEquals("the record is loaded", 7, GameData.progress);
        assertEquals("with its play time", 3725000L, AppPauseTest.field("playTime"));
        GameHarness.waitFor("the level load ends", () -> GameCanvas2.gameScene.activeState > 40);
    }
}
