import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Game over (42) when the hero dies, then back to the title (44). */
public class CombatGameOverTest {
    static GameCanvas scene;

    @BeforeClass
    public static void start() {
        GameHarness.start();
        scene = GameHarness.newGame();
    }

    @Test
    public void theHeroDiesAndTheGameEndsAtTheTitle() {
        Entity hero = ScenePlayTest.play(7);
        ScenePlayTest.onFrameGap(() -> hero.health = 1);
        GameHarness.waitFor("an enemy's hit kills the hero", () -> hero.state == 8);
        assertEquals(0, hero.health);
        // a regeneration tick (every 16 frames) falls while he is dying: it must not revive him
        ScenePlayTest.onFrameGap(() -> GameCanvas2.tick = 14);
        GameHarness.waitFor("game over", () -> scene.activeState == 42);
        assertEquals(0, hero.health);
        GameHarness.waitFor("back to the title", () -> scene.activeState == 44);
        GameHarness.waitState(-5);
        assertFalse(GameHarness.game.gameStarted);
    }
}
