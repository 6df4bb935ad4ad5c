/*
 * JUnit test of the mail queue and the HUD alert. It queues mails through GameCanvas.enqueueKey
 * and checks that mailAlert follows the unread urgent mails. It then reads the mails with key
 * presses and checks their flags, the alert and the empty-list page. It runs on one shared
 * new-game scene and ends in play.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The mail list (menu screen 4). */
public class MenuMailTest {
    static GameCanvas scene;

    @BeforeClass
    public static void start() {
        GameHarness.start();
        scene = GameHarness.newGame();
    }

    /**
     * Counts the matches of s in texts. split treats s as a regex, and the limit -1 keeps trailing
     * empty parts. For example, "a\nb\na" split on "a" gives 3 parts, so the count is 2.
     */
    static int count(String texts, String s) {
        return texts.split(s, -1).length - 1;
    }

    @Test
    public void readingMailsClearsTheirMarksAndTheAlertThenAnEmptyList() {
        MenuTabsTest.toPlay(scene);
        // An id past every location id; queued with flag 2, it is the mail the asserts expect to
        // raise the alert to 2.
        int story = GameData2.locationIds.length + 2;
        GameData.queueSize = 0;
        GameCanvas.mailAlert = -1;
        GameCanvas.enqueueKey(story, (byte) 2);
        assertEquals("an urgent mail alone raises the HUD alert", 2, GameCanvas.mailAlert);
        // Queue and alert are cleared again so the second check starts empty, with a flag-0 mail
        // queued ahead of the urgent one.
        GameData.queueSize = 0;
        GameCanvas.mailAlert = -1;
        GameCanvas.enqueueKey(0, (byte) 0);
        GameCanvas.enqueueKey(story, (byte) 2);
        assertEquals("an unread urgent mail raises the HUD alert", 2, GameCanvas.mailAlert);

        // '*' in play opens the mail list, and back returns to play
        GameHarness.press(GameHarness.STAR);
        MenuTabsTest.waitScreen(scene, 4);
        MenuTabsTest.Frame f = new MenuTabsTest.Frame(scene);
        assertTrue(f.shows("郵件") && !f.shows("設定") && f.shows("1/2"));
        assertEquals(1, count(f.texts.toString(), GameStrings.collectorStatusMessages[5]));
        GameHarness.press(GameHarness.FIRE);
        assertEquals("read", 2, GameData.queueFlags[0]);
        assertEquals("the site mail is still unread", 1, GameCanvas.mailAlert);
        assertEquals("the mail is shown over the list", 2,
                count(new MenuTabsTest.Frame(scene).texts.toString(), GameStrings.collectorStatusMessages[5]));
        // The first FIRE leaves the open mail; DOWN then FIRE reads the second one, after which
        // its flag is 0 and the alert is gone.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, GameData.queueFlags[1]);
        assertEquals("no alert left", -1, GameCanvas.mailAlert);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("play again", () -> scene.activeState == 41);

        // with no mail, the page from the tabs says so and back goes to the tabs
        GameData.queueSize = 0;
        MenuTabsTest.openTab(scene, 3);
        f = new MenuTabsTest.Frame(scene);
        assertTrue(f.shows("沒有郵件") && f.shows("1/0"));
        MenuTabsTest.backToPlay(scene);
    }
}
