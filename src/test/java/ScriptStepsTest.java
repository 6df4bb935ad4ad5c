import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.Test;

/** Script steps queued on map entry or on victory - dialogs, text pages, quest nodes, map changes. */
public class ScriptStepsTest {
    static GameCanvas scene;

    @BeforeClass
    public static void start() {
        GameHarness.start();
        scene = GameHarness.newGame();
    }

    /** Between two frames: fresh quest nodes, the given ones done (4) or open (1), then map `mode` loads. */
    static void enter(final int mode, final int[] done, final int[] open) {
        final GameCanvas scene = GameCanvas2.gameScene;
        onEventThread(() -> {
            NodeTable.initialize();
            for (int i = 0; i < done.length; i++) {
                NodeTable.nodes[done[i]].state = 4;
            }
            for (int i = 0; i < open.length; i++) {
                NodeTable.nodes[open[i]].state = 1;
            }
            GameCanvas.mode = (byte) mode;
            GameCanvas.bonus = 0;
            scene.state = 40;
        });
        GameHarness.waitFor("map " + mode + " is loaded", () -> scene.activeState > 40 && scene.currentBank == mode);
        // the hero is kept alive while the test looks on (fights are not this test's)
        scene.world.sprites[scene.world.playerIndex].health = 100000;
    }

    static void onEventThread(Runnable r) {
        Display.getDisplay(BehindCheckMidlet.instance).callSerially(r);
        GameHarness.frames(2);
    }

    static Entity actor(GameCanvas g, int id) {
        for (int i = 0; i < g.world.spriteCount; i++) {
            if (g.world.sprites[i].id == id) {
                return g.world.sprites[i];
            }
        }
        throw new AssertionError("no actor " + id);
    }

    static Object field(GameCanvas g, String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(g);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int dialog(GameCanvas g) {
        return ((Integer) field(g, "dialogIndex")).intValue();
    }

    static void waitDialog(GameCanvas g, int n) {
        GameHarness.waitFor("dialog " + n + " (now " + dialog(g) + ", state " + g.activeState + ")",
                () -> g.activeState == 45 && dialog(g) == n);
    }

    /** Reads the open dialog to its end with the select key, as a player does. */
    static void readDialog() {
        GameCanvas scene = GameCanvas2.gameScene;
        int n = dialog(scene);
        do {
            GameHarness.press(GameHarness.FIRE);
        } while (scene.activeState == 45 && dialog(scene) == n);
    }

    @Test
    public void questNodeStepDoneAfterDialogPostsItsMail() {
        // map 0 once node 1 is done: dialog 10 in play, then log 1 and node 2 (its hook posts mail 13)
        enter(0, new int[] {1}, new int[] {2});
        waitDialog(scene, 10);
        assertEquals(41, scene.baseState);
        int mails = GameData.queueSize;
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("node 2 done", () -> NodeTable.nodes[2].state == 4);
        assertEquals(41, scene.activeState);
        assertEquals(mails + 2, GameData.queueSize);
        assertEquals(13 + GameData2.locationIds.length, GameData.queueCodes[0]);
        assertEquals(1 + GameData2.locationIds.length, GameData.queueCodes[1]);
    }

    @Test
    public void dialogWhoseNextGroupQueuesNothingEndsInPlay() {
        // map 0 with nodes 1 and 2 done; a dialog step in play starts group 99, which has no steps
        enter(0, new int[] {1, 2}, new int[0]);
        GameHarness.waitFor("play", () -> scene.activeState == 41);
        onEventThread(() -> {
            ScriptStep d = new ScriptStep();
            d.parent = 98;
            d.nextIndex = 99;
            d.opcode = -7;
            d.value = 10;
            TaskScheduler.addSlot(d);
            TaskScheduler.checkNavigation(98);
        });
        waitDialog(scene, 10);
        GameHarness.waitFor("play again after the dialog", () -> {
            GameHarness.press(GameHarness.FIRE);
            return scene.activeState == 41;
        });
    }

    @Test
    public void stepWithANodeFlagWaitsUntilThatNodeIsDone() {
        // map 1 with node 35 done: log 11 waits for node 36 (flags 288), then node 24 follows
        enter(1, new int[] {35}, new int[] {36});
        int mails = GameData.queueSize;
        GameHarness.frames(5);
        assertEquals(mails, GameData.queueSize);
        assertEquals(1, NodeTable.nodes[24].state);
        onEventThread(() -> NodeTable.nodes[36].state = 4);
        GameHarness.waitFor("node 24 done", () -> NodeTable.nodes[24].state == 4);
        assertEquals(11 + GameData2.locationIds.length, GameData.queueCodes[0]);
    }

    @Test
    public void messagePageStepShowsItsPageAndTheSceneGoesOn() {
        // map 10 with node 8 open: a scene whose group 7 is page 0, then dialog 15 and node 8
        enter(10, new int[] {7}, new int[] {8});
        assertEquals(46, scene.activeState);
        waitDialog(scene, 13);
        readDialog();
        waitDialog(scene, 14);
        readDialog();
        GameHarness.waitFor("the page", () -> scene.activeState == 47);
        assertEquals(GameStrings.journalEntries[0], field(scene, "message"));
        assertEquals(1, NodeTable.nodes[8].state);
        GameHarness.press(GameHarness.FIRE);
        waitDialog(scene, 15);
        assertEquals(46, scene.baseState);
        readDialog();
        GameHarness.waitFor("the scene ends in play", () -> scene.activeState == 41 && NodeTable.nodes[8].state == 4);
    }

    @Test
    public void postVictorySceneRunsOnceThenLoadsMap20() {
        // map 12 with node 10 open and node 20 done: group -2 waits for the victory
        enter(12, new int[] {20}, new int[] {10});
        assertEquals(41, scene.activeState);
        int items = GameData.itemCount;
        onEventThread(() -> {
            for (int i = 0; i < scene.world.spriteCount; i++) {
                if (scene.world.sprites[i].category == 2) {
                    scene.world.sprites[i].state = 0;
                }
            }
        });
        waitDialog(scene, 40);
        assertEquals(46, scene.baseState);
        readDialog();
        // item 20 x1 (-16), then actor 2 walks route 2 and dialog 41 follows
        waitDialog(scene, 41);
        assertEquals(items + 1, GameData.itemCount);
        readDialog();
        GameHarness.waitFor("map 20 loads", () -> GameCanvas.mode == 20 && scene.activeState == 40);
        assertEquals(4, NodeTable.nodes[10].state);
        assertEquals(4, NodeTable.nodes[21].state);
    }
}
