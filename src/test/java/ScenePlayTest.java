import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/** Play (41): the keys a user presses on a map. */
public class ScenePlayTest {
    static GameCanvas scene;

    @BeforeClass
    public static void start() {
        GameHarness.start();
        scene = GameHarness.newGame();
    }

    /** Loads the map of a mode through the level load (40), as a travel command does, and waits for play. */
    static Entity play(int mode) {
        GameCanvas scene = GameCanvas2.gameScene;
        onFrameGap(() -> {
            GameCanvas.mode = (byte) mode;
            GameCanvas.bonus = 0;
            scene.state = 40;
        });
        GameHarness.waitFor("the load of map " + mode, () -> scene.activeState == 40);
        GameHarness.waitFor("play on map " + mode, () -> scene.activeState == 41 && GameCanvas2.timer == 0);
        return scene.world.sprites[scene.world.playerIndex];
    }

    static void onFrameGap(Runnable r) {
        boolean[] done = new boolean[1];
        Display.getDisplay(BehindCheckMidlet.instance).callSerially(() -> {
            r.run();
            done[0] = true;
        });
        GameHarness.waitFor("the event thread", () -> done[0]);
    }

    /** Holds a key down for n frames, as a user walking does. */
    static void hold(int key, int n) {
        onFrameGap(() -> GameHarness.game.keyPressed(key));
        GameHarness.frames(n);
        onFrameGap(() -> GameHarness.game.keyReleased(key));
        GameHarness.frames(1);
    }

    /** Holds a key down until cond holds, as a user walking does. */
    static void holdUntil(int key, java.util.function.BooleanSupplier cond) {
        onFrameGap(() -> GameHarness.game.keyPressed(key));
        GameHarness.waitFor("the walk", cond);
        onFrameGap(() -> GameHarness.game.keyReleased(key));
        GameHarness.frames(1);
    }

    @Test
    public void walkWith2468() {
        // map 2, a town: the hero at the south gate (160,324)
        Entity hero = play(2);
        int x = hero.posX, y = hero.posY;
        holdUntil('2', () -> hero.posY < y);
        assertEquals("2 walks up", x, hero.posX);
        assertEquals(0, hero.direction);
        holdUntil('8', () -> hero.posY >= y);
        assertEquals(2, hero.direction);
        holdUntil('4', () -> hero.posX < x);
        assertTrue("4 walks left", hero.posY >= y);
        assertEquals(3, hero.direction);
        holdUntil('6', () -> hero.posX >= x);
        assertEquals(1, hero.direction);
        GameHarness.frames(2);
        assertEquals("he stands once the key is up", 3, hero.state);
    }

    @Test
    public void talkWith5() {
        // up from the south gate to the person at (160,120), whose trigger is a talk (-27) fired by key 5
        Entity hero = play(2);
        hold('2', 12);
        assertEquals("the person stops him", 136, hero.posY);
        assertEquals(41, scene.activeState);
        GameHarness.press('5');
        GameHarness.waitFor("the talk opens a dialog or the action menu", () -> scene.activeState == 45 || scene.activeState == 48);
    }

    @Test
    public void sidePanelQuickMailAndGameMenu() {
        play(2);
        boolean panel = GameCanvas.panelShown;
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals("11 toggles the side panel", !panel, GameCanvas.panelShown);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(panel, GameCanvas.panelShown);

        GameHarness.press(GameHarness.STAR);
        GameHarness.waitFor("'*' opens the mail page of the menu", () -> scene.activeState == 50);
        assertEquals(4, scene.menuScreen.screen);
        assertTrue(scene.menuScreen.retreatFlag);

        play(2);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the left soft key opens the game menu", () -> scene.activeState == 50);
        assertEquals(0, scene.menuScreen.screen);
    }

    @Test
    public void itemsWith1AndTheSpecialAttackWith7() {
        // map 7, a mission: control flag 1 lets the hero use items and the special attack
        Entity hero = play(7);
        Level w = scene.world;
        onFrameGap(() -> {
            GameData.weaponIndex = 1;
            GameData.levels[1] = 1;
            GameData.heldCounts[1] = 2;
            GameCanvas.cooldowns[0] = 0;
            hero.health = hero.maxHealth;
        });
        // item 1 at level 1: a wave of 3 shots from the hero
        GameHarness.press('1');
        assertEquals(1, GameData.heldCounts[1]);
        int shots = 0;
        for (int i = w.firstIndex; i < w.sprites.length; i++) {
            if (w.sprites[i].typeId == 60 && w.sprites[i].category == 6 && w.sprites[i].state == 1) {
                shots++;
            }
        }
        assertEquals(3, shots);
        GameHarness.waitFor("the item use ends", () -> hero.state == 3);

        // the special attack: after its 50-frame countdown every enemy on screen dies
        GameHarness.press('7');
        assertTrue(GameCanvas.countdown > 0);
        assertTrue(GameCanvas.cooldowns[0] > 0);
        GameHarness.waitFor("the countdown ends", () -> GameCanvas.countdown == 0);
        int killed = 0;
        for (int i = 0; i < w.spriteCount; i++) {
            Entity e = w.sprites[i];
            if (e.category == 2 && e.posX >= w.camera.x && e.posX <= w.camera.x + 240 && e.posY >= w.camera.y && e.posY <= w.camera.y + 320) {
                assertEquals(0, e.health);
                killed++;
            }
        }
        assertTrue(killed > 0);

        // item 2 with no enemy on screen to mark: nothing is placed, and play goes on
        onFrameGap(() -> {
            GameData.weaponIndex = 2;
            GameData.heldCounts[2] = 1;
            for (int i = 0; i < w.spriteCount; i++) {
                if (w.sprites[i].category == 2) {
                    w.sprites[i].state = 0;
                }
            }
        });
        // the device reports a frame's exception on the error stream
        java.io.PrintStream err = System.err;
        java.io.ByteArrayOutputStream report = new java.io.ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(report, true));
        try {
            GameHarness.press('1');
            GameHarness.frames(3);
        } finally {
            System.setErr(err);
        }
        assertEquals("", report.toString());
        assertEquals(-1, GameCanvas.markerIndex);
        assertEquals(41, scene.activeState);

        // item 2 marks an enemy on screen; while the marker is out a second use is refused
        onFrameGap(() -> {
            GameData.heldCounts[2] = 2;
            for (int i = 0; i < w.spriteCount; i++) {
                if (w.sprites[i].category == 2) {
                    w.sprites[i].state = 3;
                    w.sprites[i].timer = 0;
                    w.sprites[i].health = w.sprites[i].maxHealth;
                    w.sprites[i].posX = hero.posX + 40;
                    w.sprites[i].posY = hero.posY;
                    break;
                }
            }
        });
        GameHarness.waitFor("the item use ends", () -> hero.state == 3);
        GameHarness.press('1');
        assertTrue(GameCanvas.markerIndex > -1);
        GameHarness.waitFor("the item use ends", () -> hero.state == 3);
        GameHarness.press('1');
        assertEquals("the second use keeps the item", 1, GameData.heldCounts[2]);
    }
}
