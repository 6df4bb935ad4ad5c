/*
 * JUnit tests of the in-game tab list (screen 0) and the status, mineral and gem pages, plus the
 * helpers that the other menu tests share. toPlay, openTab, command, waitScreen and backToPlay
 * move one shared scene between play (41), the talk menu (48) and menu screens (state 50), using
 * key presses and writes made on the event thread. Frame repaints the scene into an off-screen
 * image and records every drawn string, so tests can check texts and pixels. The helpers wait for
 * fades and menu transitions to end before pressing on, since keys sent during them are ignored.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game menu's top tabs and the four view pages they open. */
public class MenuTabsTest {
    /**
     * Scene for this class's own tests; the helpers take the scene as a parameter, so other test
     * classes pass their own.
     */
    static GameCanvas scene;

    @BeforeClass
    public static void start() {
        GameHarness.start();
        scene = GameHarness.newGame();
    }

    /**
     * Static, so once any test class has loaded the town in this JVM, later toPlay calls skip the
     * load.
     */
    static boolean inTown;

    /**
     * Play (41) with no fade. The first time, the town map (mode 2) is loaded through the level
     * load (40), as a travel command does: its play has no fights to end the game.
     */
    static void toPlay(GameCanvas scene) {
        if (!inTown) {
            inTown = true;
            // Mode, bonus and state are written together on the event thread, so the frame loop
            // never sees them half set; state 40 starts the level load for mode 2.
            onEventThread(() -> {
                GameCanvas.mode = 2;
                GameCanvas.bonus = 0;
                scene.state = 40;
            });
            // Waiting for 40 first makes sure the load has begun; otherwise the play wait below
            // could pass at once on the old state 41.
            GameHarness.waitFor("the town load", () -> scene.activeState == 40);
        }
        // The condition also drives the game: whenever the scene is in state 45 it presses FIRE,
        // and it passes only when play runs with no fade.
        GameHarness.waitFor("play", () -> {
            if (scene.activeState == 45) {
                GameHarness.press(GameHarness.FIRE);
            }
            return scene.activeState == 41 && GameCanvas2.timer == 0;
        });
    }

    /** Waits until the menu shows prevScreen with no fade running (keys are ignored while it fades). */
    static void waitScreen(GameCanvas scene, int screen) {
        // All four must hold: menu state 50, no global fade, the wanted screen, and a menu
        // transition count of 0 read by reflection.
        GameHarness.waitFor("menu screen " + screen, () -> scene.activeState == 50 && GameCanvas2.timer == 0
                && scene.menuScreen.prevScreen == screen && menuValue(scene, "transitionFrames") == 0);
    }

    /** A private int/byte field of the menu (fade counter, cursor rows). */
    static int menuValue(GameCanvas scene, String name) {
        try {
            // Works for int and byte fields alike, because both box to a Number.
            Field f = MenuScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return ((Number) f.get(scene.menuScreen)).intValue();
        } catch (Exception e) {
            // Reflection failures become assertion errors, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    /**
     * Runs r through Display.callSerially and blocks until it has run. A throwable from r is
     * caught on the event thread and rethrown here as an AssertionError, so the calling test fails
     * instead of the event thread.
     */
    static void onEventThread(Runnable r) {
        // One-element arrays let the lambda hand results back, because it can only capture
        // effectively final variables.
        final Throwable[] thrown = {null};
        final boolean[] done = {false};
        Display.getDisplay(BehindCheckMidlet.instance).callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            done[0] = true;
        });
        GameHarness.waitFor("the event thread", () -> done[0]);
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    /** Draws the game's frame into an image and keeps the texts it draws, one per line. */
    static class Frame extends Graphics {
        /**
         * Each overridden drawing call is forwarded to this image's Graphics, so the image holds
         * what the scene painted; drawString also appends its text and a newline to texts.
         */
        final Image image = Image.createImage(240, 320);
        final Graphics g = image.getGraphics();
        final StringBuffer texts = new StringBuffer();

        Frame(GameCanvas scene) {
            // paintState runs on the event thread with this Frame as its Graphics, so the
            // constructor returns only after a whole repaint.
            onEventThread(() -> scene.paintState(this));
        }

        public void drawString(String s, int x, int y, int a) { texts.append(s).append('\n'); g.drawString(s, x, y, a); }
        public void drawImage(Image i, int x, int y, int a) { g.drawImage(i, x, y, a); }
        public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) { g.drawRegion(i, sx, sy, w, h, t, x, y, a); }
        public void drawRGB(int[] d, int o, int s, int x, int y, int w, int h, boolean a) { g.drawRGB(d, o, s, x, y, w, h, a); }
        public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
        public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
        public int getClipX() { return g.getClipX(); }
        public int getClipY() { return g.getClipY(); }
        public int getClipWidth() { return g.getClipWidth(); }
        public int getClipHeight() { return g.getClipHeight(); }
        public void setColor(int c) { g.setColor(c); }
        public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
        public int getColor() { return g.getColor(); }
        public void setFont(javax.microedition.lcdui.Font f) { g.setFont(f); }
        public javax.microedition.lcdui.Font getFont() { return g.getFont(); }
        public void drawLine(int a, int b, int c, int d) { g.drawLine(a, b, c, d); }
        public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
        public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
        public void fillTriangle(int a, int b, int c, int d, int e, int f) { g.fillTriangle(a, b, c, d, e, f); }
        public void translate(int x, int y) { g.translate(x, y); }
        public int getTranslateX() { return g.getTranslateX(); }
        public int getTranslateY() { return g.getTranslateY(); }

        /**
         * Reads one pixel of the captured image and masks off alpha, leaving 0xRRGGBB for
         * comparison.
         */
        int rgb(int x, int y) {
            int[] p = new int[1];
            image.getRGB(p, 0, 1, x, y, 1, 1);
            return p[0] & 0xffffff;
        }

        /**
         * A substring search over all recorded texts. A text split over two drawString calls has a
         * newline between its parts, so it is not found.
         */
        boolean shows(String text) {
            return texts.toString().contains(text);
        }
    }

    @Test
    public void tabsMoveOpenEachPageAndReturnToPlay() {
        toPlay(scene);
        // The left soft key in play opens the tab list, screen 0.
        GameHarness.press(GameHarness.SOFT_LEFT);
        waitScreen(scene, 0);
        Frame f0 = new Frame(scene);
        assertTrue(f0.shows("郵件"));
        GameHarness.press(GameHarness.UP);
        assertEquals("up from the first tab wraps to the last", 4, scene.menuScreen.selectedRow);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(0, scene.menuScreen.selectedRow);
        // Tab row r opens page r + 1 and SOFT_RIGHT returns to the tab list. The inner loop
        // presses DOWN from wherever the cursor was left.
        for (int row = 0; row < 5; row++) {
            while (scene.menuScreen.selectedRow != row) {
                GameHarness.press(GameHarness.DOWN);
            }
            GameHarness.press(GameHarness.FIRE);
            waitScreen(scene, row + 1);
            GameHarness.press(GameHarness.SOFT_RIGHT);
            waitScreen(scene, 0);
        }
        // A second back, from the tab list, leaves the menu for play.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("play again", () -> scene.activeState == 41);
    }

    /** Opens tab row from play, through the left soft key and the tab list. */
    static void openTab(GameCanvas scene, int row) {
        // Each DOWN moves one row from row 0, so row presses reach the tab; its page is screen row
        // + 1.
        toPlay(scene);
        GameHarness.press(GameHarness.SOFT_LEFT);
        waitScreen(scene, 0);
        for (int i = 0; i < row; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        waitScreen(scene, row + 1);
    }

    /**
     * Opens a menu screen from the talk menu (48) as a script's talk step does, with command cmd as
     * its only command: down to it, then select.
     */
    static void command(GameCanvas scene, int cmd, int screen) {
        toPlay(scene);
        // The buffer, talker and state are set together on the event thread; state 48 opens the
        // talk menu from that buffer, with the player as the talker.
        onEventThread(() -> {
            scene.buffer = new int[] {2, cmd, 0, 0, 0, 0, 0};
            scene.talkerIndex = scene.world.playerIndex;
            scene.state = 48;
        });
        GameHarness.waitFor("the talk menu", () -> scene.activeState == 48);
        // One DOWN moves the selection onto cmd, which the assert checks before FIRE runs it.
        GameHarness.press(GameHarness.DOWN);
        assertEquals(cmd, scene.selectedNode);
        GameHarness.press(GameHarness.FIRE);
        waitScreen(scene, screen);
    }

    /** Back from a page to the tabs, then to play. */
    static void backToPlay(GameCanvas scene) {
        // Page to tab list, then tab list to play; the last wait is for state 41 only, not for the
        // fade.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        waitScreen(scene, 0);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("play again", () -> scene.activeState == 41);
    }

    @Test
    public void statusPageShowsTheShipAndSkipsTheGemHeader() {
        // Weapon 2, defence level 3 and item 7 in socket 1 produce the texts checked below, such
        // as "Lv 3" and the gem's name.
        GameData.weaponIndex = 2;
        GameData.defenseLevel = 3;
        GameData.slotItems[0] = -1;
        GameData.slotItems[1] = 7;
        GameData.slotItems[2] = -1;
        openTab(scene, 0);
        // The portrait slot is looked up once, so the same slot can be seen loaded while the page
        // is open and empty after leaving it.
        int head = ImageBank.find("head0");
        assertNotNull("portrait loaded", ImageBank.images[head]);
        Frame f = new Frame(scene);
        assertTrue(f.shows("艦長") && f.shows("命中") && f.shows("導彈") && f.shows("Lv 3"));
        assertTrue("the socketed gem is listed", f.shows("已鑲嵌寶石") && f.shows("命中寶石Lv3"));
        // rows: main gun, unit weapon, held count, defence, hull, gem header (5), the gem (6)
        for (int i = 0; i < 5; i++) {
            // Five DOWN presses from row 0 would land on header row 5; the cursor skips it to 6,
            // and one UP from 6 skips it back to 4.
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals("the cursor steps over the header row", 6, menuValue(scene, "cursorRow"));
        GameHarness.press(GameHarness.UP);
        assertEquals(4, menuValue(scene, "cursorRow"));
        backToPlay(scene);
        assertNull("portrait released", ImageBank.images[head]);
    }

    @Test
    public void mineralPageListsStockAndDescribesTheSelectedMineral() {
        // Mineral 4 is stocked with 37 so its amount shows. Four DOWN presses select it, the first
        // FIRE opens its description and the second FIRE closes it.
        GameData.resourceAmounts[4] = 37;
        openTab(scene, 1);
        Frame f = new Frame(scene);
        assertTrue(f.shows("水晶") && f.shows("37") && f.shows("暗物質"));
        for (int i = 0; i < 4; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        assertTrue(new Frame(scene).shows(GameStrings.itemDescriptions[4]));
        GameHarness.press(GameHarness.FIRE);
        assertFalse("closed again", new Frame(scene).shows(GameStrings.itemDescriptions[4]));
        backToPlay(scene);
    }

    @Test
    public void gemPageListsItemsWithIconsAndBonusTexts() {
        // Items 12 and 21 become rows 0 and 1; row 0's bonus label shows at once, and row 1's only
        // after DOWN selects it.
        GameData.itemCount = 0;
        GameData.addItem((short) 12, 3);
        GameData.addItem((short) 21, 1);
        openTab(scene, 2);
        Frame f = new Frame(scene);
        assertTrue(f.shows("護甲寶石Lv3") && f.shows("稀有晶石") && f.shows(GameStrings.bonusLabels[12]));
        // the icons sit at x 16..31 of each row; the placeholder sheet is one flat colour
        int[] sheet = new int[1];
        // Top-left pixel of the icon sheet; with a one-colour sheet, every icon pixel has this
        // colour.
        ImageBank.images[GameCanvas2.iconImage].getRGB(sheet, 0, 1, 0, 0, 1, 1);
        // Icon top of the first item row: two row heights plus the gap, then centred for a
        // 16-pixel icon. For example, rowHeight 20 and gap 4 give 40 + 4 + 2 = 46, and the check
        // at +8 hits the icon's middle.
        int rowY = (GameCanvas2.rowHeight << 1) + GameCanvas2.gap + ((GameCanvas2.rowHeight - 16) >> 1);
        assertEquals(sheet[0] & 0xffffff, f.rgb(24, rowY + 8));
        // The second row's icon lies rowStep lower.
        assertEquals(sheet[0] & 0xffffff, f.rgb(24, rowY + GameCanvas2.rowStep + 8));
        GameHarness.press(GameHarness.DOWN);
        assertTrue(new Frame(scene).shows(GameStrings.bonusLabels[21]));
        backToPlay(scene);
        // Empties the inventory again so later tests do not see these two items.
        GameData.itemCount = 0;
    }
}
