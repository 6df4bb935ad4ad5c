import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

/** Starts MicroEmulator headless in this JVM with BehindCheckMidlet and drives the game as a user does. */
public class GameHarness {
    // MicroEmulator's raw key codes (ButtonDetaultDeviceKeyCodes)
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            STAR = 42;

    public static GameCanvas2 game;

    /** The state the loader leaves when it passes: its own strings, and checksums that match them. */
    static void passCheck() throws Exception {
        set("loadCount", Integer.valueOf(1));
        set("elapsedTime", Long.valueOf(2048));
        String[] table = (String[]) get("stringTable");
        for (int i = 0; i < table.length; i++) {
            table[i] = "entry" + i;
        }
        Method hash = GameCanvas.class.getDeclaredMethod("hashString", String.class);
        hash.setAccessible(true);
        set("checksum5", Long.valueOf(((Integer) hash.invoke(null, table[5])).intValue() - 2048L));
        set("checksum13", Long.valueOf(((Integer) hash.invoke(null, table[13])).intValue() - 2048L));
        set("checksum18", Integer.valueOf(((Integer) hash.invoke(null, table[18])).intValue() - 2048));
    }

    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static synchronized GameCanvas2 start() {
        if (game == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "BehindCheckMidlet"});
            waitFor("the game starts", () -> BehindCheckMidlet.instance != null);
            game = BehindCheckMidlet.instance.game;
        }
        return game;
    }

    /** From the splash to the main menu, as a user does it (sound on). */
    public static void toMenu() {
        waitState(-3);
        press(FIRE);
        waitState(-5);
        waitFade();
        press(FIRE);
        press(FIRE);
        waitState(-6);
        waitFor("the menu slides in", () -> GameCanvas2.timer == 0 && game.slideFrames == 0);
    }

    /** Main menu row 1: a new game; returns once the scene has left its level load (state 40). */
    public static GameCanvas newGame() {
        toMenu();
        while (game.selectedRow != 1) {
            press(game.selectedRow < 1 ? DOWN : UP);
        }
        press(FIRE);
        waitState(-7);
        waitFor("the level load ends", () -> GameCanvas2.gameScene.activeState > 40);
        return GameCanvas2.gameScene;
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            sleep(10);
        }
    }

    /** Waits for the app state, pressing nothing. */
    public static void waitState(int state) {
        waitFor("app state " + state + " (now " + GameCanvas2.currentState + ")", () -> GameCanvas2.currentState == state);
    }

    /** Waits until no fade runs: most screens ignore keys during a fade. */
    public static void waitFade() {
        waitFor("the fade ends (timer " + GameCanvas2.timer + ")", () -> GameCanvas2.timer == 0);
    }

    /** Lets n whole frames pass. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            final long t = GameCanvas2.currentTime;
            waitFor("a frame", () -> GameCanvas2.currentTime != t);
        }
    }

    /** A press as the device delivers it, on the event thread between two frames, then two frames. */
    public static void press(int key) {
        Display.getDisplay(BehindCheckMidlet.instance).callSerially(() -> {
            game.keyPressed(key);
            game.keyReleased(key);
        });
        frames(2);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
