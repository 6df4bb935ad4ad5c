import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level load (40): a new game loads map 0 (a scripted scene), then map 3 (play); each load builds the map's world. */
public class SceneLoadTest {
    static GameCanvas scene;

    @BeforeClass
    public static void start() {
        GameHarness.start();
        scene = GameHarness.newGame();
    }

    @Test
    public void newGameLoadsMap0ThenMap3AndShowsTheHero() throws Exception {
        // map 0: the opening script is queued, so the load ends in the scripted scene
        assertEquals(0, GameCanvas.mode);
        assertEquals(46, scene.activeState);
        Level w = scene.world;
        assertSame(PlayerData.player, w.sprites[w.playerIndex]);
        assertEquals("a talk", -27, actor(w, 1, 3, 3, -1, 80, 120).trigger.opcode);
        assertEquals(6, w.anchors.length);
        assertEquals(1, w.anchors[0].nextIndex);

        // through the opening's dialogs until map 3 shows its loading screen
        int[] bar = new int[1];
        long end = System.currentTimeMillis() + 20000;
        while (!(GameCanvas.mode == 3 && scene.activeState == 40 && GameCanvas2.timer == 0 && scene.phase > 0)) {
            assertTrue("the opening reaches map 3", System.currentTimeMillis() < end);
            if (scene.activeState == 45) {
                GameHarness.press('5');
            } else {
                GameHarness.frames(1);
            }
        }
        onFrameGap(() -> bar[0] = pixel(scene, 200, 160));
        assertEquals("the loading bar", 0x00225b, bar[0] & 0xffffff);

        // map 3: no script, so play starts; the hero stands at the start for bonus -1
        GameHarness.waitFor("play on map 3", () -> scene.activeState == 41);
        Level map = scene.world;
        Entity hero = map.sprites[map.playerIndex];
        assertSame(PlayerData.player, hero);
        assertEquals(160, hero.posX);
        assertEquals(192, hero.posY);
        // the map's actors, then 50 free slots for shots and markers
        assertEquals(map.spriteCount + 50, map.sprites.length);
        assertEquals(map.spriteCount, map.firstIndex);
        Entity door = actor(map, 50, 99, 10, -1, 160, 24);
        assertEquals(-3, door.trigger.opcode);
        assertEquals("the door leads to map 4", 4, door.trigger.value);
        actor(map, 20, 13, 2, 2, 40, 300);
        // the camera keeps the hero in view, inside the 320x384 map
        assertEquals(40, map.camera.x);
        assertEquals(32, map.camera.y);
        // the scene drawn with and without him differs where he stands (whatever tint the hour gives)
        int[] drawn = new int[2];
        onFrameGap(() -> {
            int x = hero.posX - map.camera.x - 7, y = hero.posY - map.camera.y - 2;
            drawn[0] = pixel(scene, x, y);
            byte state = hero.state;
            hero.state = 0;
            drawn[1] = pixel(scene, x, y);
            hero.state = state;
        });
        assertNotEquals("the hero is drawn", drawn[1], drawn[0]);
    }

    static Entity actor(Level w, int id, int type, int category, int team, int x, int y) {
        for (int i = 0; i < w.spriteCount; i++) {
            Entity e = w.sprites[i];
            if (e.id == id) {
                assertEquals(type, e.typeId);
                assertEquals(category, e.category);
                assertEquals(team, e.team);
                assertEquals(x, e.posX);
                assertEquals(y, e.posY);
                return e;
            }
        }
        throw new AssertionError("no actor " + id);
    }

    /** Runs r on the event thread between two frames, so the scene is not changing under it. */
    static void onFrameGap(Runnable r) {
        boolean[] done = new boolean[1];
        Display.getDisplay(BehindCheckMidlet.instance).callSerially(() -> {
            r.run();
            done[0] = true;
        });
        GameHarness.waitFor("the event thread", () -> done[0]);
    }

    static int pixel(GameCanvas scene, int x, int y) {
        Image img = Image.createImage(240, 320);
        scene.paintState(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
