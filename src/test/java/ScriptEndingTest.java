/*
 * Plays the scripted ending of map 56 on a fresh game: it enters the map with no quest nodes set,
 * reads the scene's dialogs in order, follows the ending slides and checks that the game is no
 * longer marked as started.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The last scene on map 56 ends with step -2, the ending slides (state 43), then the title. */
public class ScriptEndingTest {
    static GameCanvas scene;

    @BeforeClass
    public static void start() {
        GameHarness.start();
        scene = GameHarness.newGame();
    }

    @Test
    public void lastSceneOnMap56PlaysTheEndingSlides() {
        ScriptStepsTest.enter(56, new int[0], new int[0]);
        assertEquals(46, scene.activeState);
        // Each readDialog presses select until the dialog id changes, so every wait starts after
        // the previous dialog is closed.
        int[] dialogs = {73, 74, 76, 77};
        for (int i = 0; i < dialogs.length; i++) {
            ScriptStepsTest.waitDialog(scene, dialogs[i]);
            ScriptStepsTest.readDialog();
        }
        // -6 waits one pass, then -2
        GameHarness.waitFor("the ending", () -> scene.activeState == 43);
        assertEquals(8, ScriptStepsTest.actor(scene, 3).state);
        // slides 1-4, each with its picture end1-end4
        for (int slide = 1; slide <= 4; slide++) {
            final int s = slide;
            final int picture = ImageBank.find("end" + s);
            // A slide counts only when its phase and its picture match together, so a phase still
            // drawn with the last picture keeps waiting.
            GameHarness.waitFor("slide " + s, () -> scene.activeState == 43 && GameHarness.game.slidePhase == s
                    && GameCanvas.pictureImage == picture);
        }
        GameHarness.waitState(-5);
        assertFalse(GameCanvas2.gameStarted);
    }
}
