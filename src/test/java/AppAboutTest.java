import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** About: back to the menu, then the "more games" link, after which the game quits. */
public class AppAboutTest {
    static GameCanvas2 game;
    static volatile String request;

    @BeforeClass
    public static void start() {
        game = GameHarness.start();
        // the headless device reports a platform request as an info message
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> request = text);
    }

    @Test
    public void moreGamesLinkThenQuit() throws Exception {
        AppMenuTest.open(4, 4);
        AppScreensTest.drawn();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitState(-6);
        AppMenuTest.open(4, 4);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the link is requested", () -> request != null);
        assertTrue(request, request.endsWith("http://games.example"));
        GameHarness.waitState(-9);
        GameHarness.waitFor("the MIDlet ends", () -> !game.running
                && org.microemu.MIDletBridge.getMIDletContext(BehindCheckMidlet.instance) == null);
    }
}
