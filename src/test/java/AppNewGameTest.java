import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Menu row 1: a new game sets the started flag in record 1 and the scene loads its first level. */
public class AppNewGameTest {
    static GameCanvas2 game;

    @BeforeClass
    public static void start() {
        game = GameHarness.start();
    }

    @Test
    public void newGameLoadsTheFirstLevel() {
        GameHarness.waitState(-3);
        // an earlier run saved volume 6 and flag 0
        new SaveStore("Game").write(1, new byte[] {6, 0});
        GameHarness.toMenu();
        assertFalse(GameCanvas2.autoCollect);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(-7);
        assertTrue(GameCanvas2.gameStarted);
        assertFalse(game.continueGame);
        assertTrue(GameCanvas2.autoCollect);
        assertArrayEquals("a new game sets flag 1 in record 1", new byte[] {6, 1}, GameCanvas2.saveStore.read(1));
        assertNull("the title art is dropped", ImageBank.images[ImageBank.find("tb")]);
        assertNotNull(ImageBank.images[GameCanvas2.ui11Image]);
        GameCanvas scene = GameCanvas2.gameScene;
        assertEquals("the scene loads a level", 40, scene.activeState);
        assertEquals("the opening's map", 0, GameCanvas.mode);
        GameHarness.waitFor("the level load ends", () -> scene.activeState > 40);
    }
}
