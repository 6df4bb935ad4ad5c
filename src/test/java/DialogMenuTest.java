/*
 * Tests a town character's action menu (48) and the commands it can hold, using the DialogTest
 * helpers. afterOpening plays a new game through its opening, toTown loads the base map, talkTo
 * walks the hero to a character and opens its menu, and command fakes a menu that lists a single
 * command. The menu's contents are read through the reflected buffer field. Each command is
 * followed by a wait on the scene's activeState and a return to play, so the next step starts from
 * play.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The action menu (48) of a town character with several events, and its commands. */
public class DialogMenuTest {
    static GameCanvas scene;

    @BeforeClass
    public static void start() {
        GameHarness.start();
        scene = DialogTest.afterOpening();
    }

    @Test
    public void talkCancelAndTravelFromTheMenuOfACharacterWithSeveralEvents() {
        // character 3 of the base map lists its two travel events once their parent stories (2, 8) are done
        NodeTable.nodes[8].state = 4;
        DialogTest.toTown();
        DialogTest.talkTo(3);
        int[] buffer = (int[]) DialogTest.get("buffer");
        // buffer[0] is one more than the ids listed after it: 3 for 46 and 47 here, and 2 for the
        // single id that command() writes.
        assertEquals(3, buffer[0]);
        assertEquals(46, buffer[1]);
        assertEquals(47, buffer[2]);

        // Fire on the first row talks (45); the left soft key then skips the dialog back to play.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("talk: the dialog", () -> scene.activeState == 45);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("back to play", () -> scene.activeState == 41);

        DialogTest.talkTo(3);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("cancelled: back to play", () -> scene.activeState == 41);

        DialogTest.talkTo(3);
        DialogTest.choose(46);
        GameHarness.waitFor("travel to map 1", () -> scene.activeState == 40 && GameCanvas.mode == 1);
        DialogTest.play();
        assertEquals(1, GameCanvas.currentBank);
    }

    @Test
    public void commandsOpenTheMenuScreensTheRecordListTheMapsAndTheStarMap() {
        DialogTest.toTown();
        // Parallel arrays: command 40 opens menu screen 12, 41 opens 8, and so on; setting state
        // 41 returns to play before the next command.
        int[] commands = {40, 41, 42, 43, 48, 50};
        int[] screens = {12, 8, 10, 11, 13, 9};
        for (int i = 0; i < commands.length; i++) {
            DialogTest.command(commands[i]);
            GameHarness.waitFor("menu screen " + screens[i], () -> scene.activeState == 50);
            assertEquals(screens[i], scene.menuScreen.screen);
            scene.state = 41;
            GameHarness.waitFor("back in play", () -> scene.activeState == 41);
        }

        // Command 44 opens the app's save list (-11) in list mode 0, and the right soft key
        // returns through -7.
        DialogTest.command(44);
        GameHarness.waitState(-11);
        assertEquals(0, GameHarness.game.listMode);
        GameHarness.waitFade();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(-7);

        DialogTest.command(49);
        GameHarness.waitFor("the star map", () -> scene.activeState == 52);
        GameHarness.waitFade();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("back in play", () -> scene.activeState == 41);

        // Commands 47, 46 and 45 travel to modes 2, 1 and 0; counting down ends on the base map,
        // and the final copy m is needed by the lambda.
        for (int mode = 2; mode >= 0; mode--) {
            DialogTest.command(45 + mode);
            final int m = mode;
            GameHarness.waitFor("travel to map " + mode, () -> scene.activeState == 40 && GameCanvas.mode == m);
            DialogTest.play();
        }
    }

    @Test
    public void theTextPageOfAnActionEventShowsItsPagesThenReturns() {
        DialogTest.toTown();
        // an open event with a follow-up page (no event of the shipped data has one)
        NodeTable.nodes[36].state = 1;
        GameStrings.placeholderStrings[0] = "follow-up";
        DialogTest.set("message", "page one");
        try {
            DialogTest.command(36);
            GameHarness.waitFor("the text page", () -> scene.activeState == 49);
            assertEquals("page one", DialogTest.get("message"));
            assertEquals(1, GameCanvas2.textPanel.getPageCount());
            int[] px = DialogTest.shot();
            // Checks one pixel inside the page box, at x 150, y 236 of the 240-wide shot.
            assertEquals("the page box is drawn", 0x00225B, px[236 * 240 + 150] & 0xFFFFFF);
            GameHarness.press('5');
            GameHarness.waitFor("back to the menu", () -> scene.activeState == 48);
        } finally {
            // Restored in finally so that the changed string does not stay behind for later tests
            // when an assert fails.
            GameStrings.placeholderStrings[0] = "";
        }
    }
}
