import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class AppScreensTest {
    static GameCanvas2 game;

    @BeforeClass
    public static void start() {
        game = GameHarness.start();
    }

    @Test
    public void splashSoundPromptLoadingTitleAndMenu() {
        GameHarness.waitState(-3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(-4);
        GameHarness.waitState(-5);
        GameHarness.waitFade();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(-6);
    }
}
