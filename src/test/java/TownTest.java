/*
 * Runs one game, started after the opening, through the star map, a resource site, a toast and the
 * HUD gauge. Each test moves the hero first, to town or to map 6, then sets static game data such
 * as node states, site times or a sprite's trigger directly. It then waits on frames, reading
 * scene fields by name through get.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Star map (52), resource sites with their timers and the day/night tint, mail, alerts and toasts. */
public class TownTest {
    static GameCanvas scene;

    @BeforeClass
    public static void start() {
        GameHarness.start();
        scene = DialogTest.afterOpening();
    }

    @Test
    public void starMapMovesBetweenUnlockedStarsTravelsToTheChosenOneOrGoesBack() {
        NodeTable.nodes[6].state = 4; // unlocks star 2; star 3 stays locked
        DialogTest.toTown();
        openStarMap();
        assertEquals(0, get("selectedIndex"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("back in play", () -> scene.activeState == 41);

        openStarMap();
        // With stars 0 to 2 unlocked, three presses of 6 go 0 to 1 to 2, and the third stays on 2.
        // Each press waits for easeSteps to reach 0, so the next starts from a settled view.
        for (int i = 0; i < 3; i++) {
            GameHarness.press('6');
            GameHarness.waitFor("the view eases to the star", () -> get("easeSteps").equals(Integer.valueOf(0)));
        }
        assertEquals("stops at the last unlocked star", 2, get("selectedIndex"));
        GameHarness.press('4');
        GameHarness.waitFor("the view eases to the star", () -> get("easeSteps").equals(Integer.valueOf(0)));
        assertEquals(1, get("selectedIndex"));
        GameHarness.press('5');
        GameHarness.waitFor("the chosen star's map loads", () -> scene.activeState == 40);
        // The star at index 1 leads to map 3.
        assertEquals(3, GameCanvas.mode);
        GameHarness.waitFor("the map is up", () -> scene.activeState != 40);
        assertEquals(3, GameCanvas.currentBank);
        DialogTest.toTown(); // before map 3's enemies matter
    }

    @Test
    public void aStartedSiteYieldsResourcesAndIsRaidedAfterItsTimeWithAMailAndTheHudAlert() {
        GameData.siteStatus[0] = 0;
        DialogTest.load(6); // site 0
        DialogTest.play();
        assertEquals(0, GameCanvas.siteIndex);

        // the day/night tint follows the hour while the auto-collect/raid setting is on
        long now = GameCanvas2.currentTime;
        // The clock in milliseconds over 450000 gives 7.5-minute periods, and the mask keeps 8 of
        // them, one cycle per hour. For example, now = 1000000 gives 2, a night phase, so the
        // pixel check runs.
        int phase = (int) (now / 450000L & 7L);
        GameHarness.frames(1);
        assertEquals(phase, ((Byte) get("dayPeriod")).byteValue());
        if (phase < 3) {
            int[] px = DialogTest.pixels((javax.microedition.lcdui.Image) get("background"));
            assertEquals("night", 0x5A0B3780, px[0]);
        }

        DialogTest.talkTo(1);
        DialogTest.choose(38);
        GameHarness.waitFor("the site starts", () -> scene.activeState == 41);
        assertEquals(2, GameData.siteStatus[0]);
        // The sprite held at targetIndex is checked in state 2.
        assertEquals("the collector works", 2, scene.world.sprites[scene.targetIndex].state);
        assertTrue(GameData.readyTimes[0] > GameCanvas2.currentTime);

        // two minutes later: collecting lists 12 of resource 1 on a message page
        GameData.collectTimes[0] -= 120000L;
        // Moving the collect time back 120000 ms stands in for two minutes of work, which yields
        // 12 of resource 1.
        int before = GameData.resourceAmounts[1];
        DialogTest.talkTo(1);
        DialogTest.choose(39);
        GameHarness.waitFor("the message page", () -> scene.activeState == 47);
        assertEquals(before + 12, GameData.resourceAmounts[1]);
        // The page ends with the old and new amounts, for example "30 --> 42".
        assertTrue(get("message").toString().endsWith(before + " --> " + (before + 12)));
        GameHarness.press('5');
        GameHarness.waitFor("back in play", () -> scene.activeState == 41);

        // away from the site, once its time is past, it is raided: a mail and the HUD alert
        DialogTest.toTown();
        int mails = GameData.queueSize;
        // A ready time just past the clock lets the raid happen while the hero is in town.
        GameData.readyTimes[0] = GameCanvas2.currentTime - 1;
        GameHarness.waitFor("the raid", () -> GameData.siteStatus[0] == 1);
        GameHarness.frames(1);
        assertEquals(mails + 1, GameData.queueSize);
        assertEquals(0, GameData.queueCodes[0]);
        assertEquals(3, GameData.queueFlags[0]);
        // Bit 2 of mailAlert is the urgent alert.
        assertEquals("the urgent alert", 2, GameCanvas.mailAlert & 2);
        int[] icon = DialogTest.pixels(ImageBank.images[GameCanvas2.alertIconsImage]);
        // The alert is shown while bit 2 of tick is 0, so it blinks in four-frame phases. The
        // screen pixel at x 14, y 12 is compared with row 8, column 56 of the icon, read as 64
        // pixels wide.
        GameHarness.waitFor("the alert blinks on", () -> (GameCanvas2.tick >> 2 & 1) == 0
                && DialogTest.shot()[12 * 240 + 14] == icon[8 * 64 + 56]);
        GameHarness.waitFor("and off", () -> (GameCanvas2.tick >> 2 & 1) == 1
                && DialogTest.shot()[12 * 240 + 14] != icon[8 * 64 + 56]);
    }

    @Test
    public void aToastShowsOverPlayAndTimesOut() {
        DialogTest.toTown();
        // character 2's trigger set to a script step that shows message 2 as a toast
        ScriptStep toast = scene.world.sprites[DialogTest.indexOf(2)].trigger;
        // This changes the sprite's own trigger object, so it stays changed for later fires.
        toast.opcode = -12;
        toast.value = 2;
        DialogTest.approach(2);
        GameHarness.press(GameHarness.FIRE);
        // The test compares by reference, so the toast must hold the very string from
        // resultMessages.
        GameHarness.waitFor("the toast", () -> ((String[]) get("messages"))[0] == GameStrings.resultMessages[2]);
        int w = GameCanvas2.font.stringWidth(GameStrings.resultMessages[2]) + 16;
        // The box is the text width plus 16, centred on x 120, and is sampled 2 pixels inside its
        // left edge at row 160. For example, a text width of 100 gives w 116 and a sample at x 64.
        // The mask drops the alpha byte.
        assertEquals("its box", 0x00225B, DialogTest.shot()[160 * 240 + 120 - (w >> 1) + 2] & 0xFFFFFF);
        GameHarness.waitFor("it times out", () -> ((String[]) get("messages"))[0] == null);
        assertEquals(0, get("messageTimer"));
    }

    @Test
    public void theHudsChargedSpecialGaugeShowsItsTwoRows() {
        DialogTest.load(6);
        DialogTest.play();
        assertEquals(1, GameCanvas.controlFlags & 3);
        ((int[]) get("cooldowns"))[0] = 0; // charged
        int[] px = DialogTest.shot();
        int at = 4 * 240 + 4 + 40; // the bar at (38, 17) in the HUD at (4, 4)
        // Compares the pixels 18 rows below at with those 17 and 19 rows below, so row 18 must be
        // drawn in its own colour.
        assertNotEquals("row 18 is drawn", px[at + 19 * 240], px[at + 18 * 240]);
        assertNotEquals("in the other colour", px[at + 17 * 240], px[at + 18 * 240]);
    }

    static void openStarMap() {
        DialogTest.talkTo(2);
        DialogTest.choose(49);
        GameHarness.waitFor("the star map", () -> scene.activeState == 52);
        GameHarness.waitFade();
        boolean[] shown = (boolean[]) get("flags");
        assertTrue(shown[0] && shown[1] && shown[2] && !shown[3]);
        // The left edge in screen terms is cameraX plus boxX minus the world camera's x, and the
        // box must fit the 240-pixel width.
        int left = scene.cameraX + scene.boxX - scene.world.camera.x;
        assertTrue("the box lies within the screen: " + left, left >= 0 && left + scene.boxWidth <= 240);
    }

    /**
     * The result comes back untyped, so each caller casts it.
     */
    static Object get(String name) {
        return DialogTest.get(name);
    }
}
