import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Portrait dialog (45), message page (47) and dial puzzle (51), as scripted scenes bring them. */
public class DialogTest {
    static GameCanvas scene;

    @BeforeClass
    public static void start() {
        GameHarness.start();
        scene = GameHarness.newGame();
    }

    @Test
    public void dialogPagesAdvanceWith5AndSkipWithTheLeftSoftKeyPortraitsLeftOrRight() {
        // the ending's scene opens with dialog 73: the other speaker (1), then the hero (0)
        load(56);
        GameHarness.waitFor("dialog 73", () -> scene.activeState == 45);
        assertEquals(73, get("dialogIndex"));
        assertEquals(0, get("subIndex"));
        int[] head = pixels(ImageBank.images[GameCanvas.pictureImage]);
        int[] px = shot();
        assertEquals("speaker 1 on the right", head[0], px[200 * 240 + 230]);
        assertNotEquals(head[0], px[200 * 240 + 10]);

        GameHarness.press('5');
        GameHarness.waitFor("the hero's line", () -> ((Integer) get("subIndex")).intValue() == 1);
        GameHarness.frames(1);
        head = pixels(ImageBank.images[GameCanvas.pictureImage]);
        px = shot();
        assertEquals("the hero on the left", head[0], px[200 * 240 + 10]);
        assertNotEquals(head[0], px[200 * 240 + 230]);

        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the script goes on to dialog 74", () -> scene.activeState == 45
                && ((Integer) get("dialogIndex")).intValue() == 74);
    }

    @Test
    public void messagePageThenDialPuzzleThenTheScriptGoesOn() {
        // mode 31's scene with its four flags set: journal page 8, the dial, then dialog 45
        NodeTable.nodes[26].state = 1;
        for (int i = 0; i < 4; i++) {
            NodeTable.flags[i] = 1;
        }
        load(31);
        GameHarness.waitFor("the message page", () -> scene.activeState == 47);
        assertEquals(GameStrings.journalEntries[8], get("message"));
        int[] px = shot();
        assertEquals("the page box is drawn", 0x00225B, px[236 * 240 + 150] & 0xFFFFFF);
        int pages = GameCanvas2.textPanel.getPageCount();
        for (int i = 0; i < pages; i++) {
            assertEquals(47, scene.state);
            GameHarness.press('5');
        }
        GameHarness.waitFor("the dial", () -> scene.activeState == 51 && GameCanvas2.timer == 0);

        // each mark toggles itself and the marks two away, so pressing 5 once on every mark sets all
        for (int mark = 0; mark < 8; mark++) {
            GameHarness.waitFor("the pointer stops", () -> get("dialAngle").equals(Byte.valueOf((byte) ((Byte) get("selectedMark") << 1))));
            GameHarness.press('5');
            if (mark < 7) {
                assertEquals(51, scene.activeState);
                GameHarness.press('6');
            }
        }
        assertEquals((byte) -1, ((Byte) get("markBits")).byteValue());
        GameHarness.waitFor("the scene goes on to dialog 45", () -> scene.activeState == 45);
        assertEquals(45, get("dialogIndex"));
    }

    // ---- shared by the Dialog, Town and Ending tests ----

    /** Loads the map of a mode as the script op -3 and the menu commands do: mode, then state 40. */
    static void load(int mode) {
        GameHarness.waitFor("a settled state", () -> scene.state == scene.activeState);
        GameCanvas.mode = (byte) mode;
        scene.state = 40;
        GameHarness.waitFor("the level load starts", () -> scene.activeState == 40);
        GameHarness.waitFor("the level load ends", () -> scene.activeState != 40);
    }

    /** A new game, played through its opening until play starts on map 3. */
    static GameCanvas afterOpening() {
        scene = GameHarness.newGame();
        GameHarness.waitFor("the opening ends", () -> {
            if (scene.activeState == 45) {
                GameHarness.press('5');
            }
            return GameCanvas.currentBank == 3 && scene.activeState == 41 && GameCanvas2.timer == 0;
        });
        return scene;
    }

    /** The base map after the first mission (story nodes 1 and 2 done), when no scene plays there. */
    static void toTown() {
        NodeTable.nodes[1].state = 4;
        NodeTable.nodes[2].state = 4;
        load(0);
        play();
    }

    /** Walks the hero up to the character's feet and presses 5; its trigger opens the menu. */
    static void talkTo(int id) {
        approach(id);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the action menu", () -> scene.activeState == 48);
    }

    static void approach(int id) {
        Entity npc = scene.world.sprites[indexOf(id)];
        Entity hero = scene.world.sprites[scene.world.playerIndex];
        hero.posX = npc.posX;
        hero.posY = npc.posY + 20;
        GameHarness.press(GameHarness.UP);
    }

    static int indexOf(int id) {
        for (int i = scene.world.spriteCount - 1; i > 0; i--) {
            if (scene.world.sprites[i].id == id) {
                return i;
            }
        }
        throw new AssertionError("no character " + id);
    }

    /** Moves the menu's highlight down to an event and confirms it. */
    static void choose(int event) {
        for (int row = 0; row < 7 && !get("selectedNode").equals(Integer.valueOf(event)); row++) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals(Integer.valueOf(event), get("selectedNode"));
        GameHarness.press(GameHarness.FIRE);
    }

    /** The menu of character 1 set to list one command (a situation the data gives on other maps). */
    static void command(int id) {
        set("talkerIndex", Integer.valueOf(indexOf(1)));
        set("buffer", new int[] {2, id, 0, 0, 0, 0, 0});
        scene.state = 48;
        GameHarness.waitFor("the action menu", () -> scene.activeState == 48);
        choose(id);
    }

    /** Plays through dialogs with 5 until play (41) runs without a fade. */
    static void play() {
        GameHarness.waitFor("play", () -> {
            if (scene.activeState == 45) {
                GameHarness.press('5');
            }
            return scene.activeState == 41 && GameCanvas2.timer == 0;
        });
    }

    static Object get(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(scene);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(scene, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The scene's picture now, painted on the event thread between two frames. */
    static int[] shot() {
        final Image img = Image.createImage(240, 320);
        final boolean[] done = {false};
        Display.getDisplay(BehindCheckMidlet.instance).callSerially(() -> {
            scene.paintState(img.getGraphics());
            done[0] = true;
        });
        GameHarness.waitFor("a picture", () -> done[0]);
        return pixels(img);
    }

    static int[] pixels(Image img) {
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return px;
    }
}
