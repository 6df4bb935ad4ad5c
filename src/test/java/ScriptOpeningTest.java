import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The opening scene a new game plays on map 0, queued by SequenceDispatcher and run step by step. */
public class ScriptOpeningTest {
    static GameCanvas scene;

    @BeforeClass
    public static void start() {
        GameHarness.start();
        scene = GameHarness.newGame();
    }

    @Test
    public void openingDialogsAndRoutesThenMap3() {
        Entity hero = scene.world.sprites[scene.world.playerIndex];
        Entity walker = ScriptStepsTest.actor(scene, 5);
        assertEquals("map 0 starts as a scene (-9)", 46, scene.activeState);

        ScriptStepsTest.waitDialog(scene, 6);
        assertEquals("walker still at home", 240, walker.posX);
        ScriptStepsTest.readDialog();
        // group 2: actor 5 walks route 0 to its end; the last node wakes group 3 (dialog 7)
        ScriptStepsTest.waitDialog(scene, 7);
        assertEquals(180, walker.posX);
        assertEquals(270, walker.posY);
        ScriptStepsTest.readDialog();
        // group 4: the hero walks route 1
        ScriptStepsTest.waitDialog(scene, 8);
        assertEquals(210, hero.posX);
        assertEquals(270, hero.posY);
        ScriptStepsTest.readDialog();
        // -10 ends the scene, -3 loads map 3 at entry -1 (the hero's 2 respawns)
        GameHarness.waitFor("map 3 is played", () -> scene.currentBank == 3 && scene.activeState == 41);
        assertEquals(160, hero.posX);
        assertEquals(192, hero.posY);
        assertEquals(2, hero.respawns);
    }
}
