import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** A site stage's result: its text, the way back to the base map (mode 0), and the site started or reset. */
public class CombatResultTest {
    static GameCanvas scene;

    @BeforeClass
    public static void start() {
        GameHarness.start();
        scene = GameHarness.newGame();
    }

    @Test
    public void aWonStageShowsVictoryAndStartsItsSite() {
        // site 0 (map code 3) is ready (1): mode 6 loads its stage 6c, won when no enemy is left
        GameData.siteStatus[0] = 1;
        ScenePlayTest.play(6);
        assertEquals(0, GameCanvas.siteIndex);
        assertEquals(2, GameCanvas.controlFlags & 2);
        ScenePlayTest.onFrameGap(() -> {
            for (int i = 0; i < scene.world.spriteCount; i++) {
                if (scene.world.sprites[i].category == 2) {
                    scene.world.sprites[i].state = 0;
                }
            }
        });
        GameHarness.waitFor("the victory text", () -> scene.resultTimer > 0 && GameCanvas.resultFlag != 0);
        assertEquals(1, GameCanvas.resultFlag);
        assertSame(Tables.victoryLines, scene.resultLines);
        GameHarness.waitFor("the way back to the base map", () -> scene.activeState == 40);
        assertEquals(0, GameCanvas.mode);
        assertEquals(2, GameData.siteStatus[0]);
        assertEquals(GameData.collectTimes[0] + GameData2.harvestDurations[0], GameData.readyTimes[0]);
    }

    @Test
    public void aLostStageShowsDefeatAndResetsItsSite() {
        // site 0 ready: mode 5 loads its stage 5c, decided by the countdown, lost without flag 8
        GameData.siteStatus[0] = 1;
        GameData.readyTimes[0] = 1;
        ScenePlayTest.play(5);
        assertEquals(4, GameCanvas.controlFlags & 12);
        ScenePlayTest.onFrameGap(() -> scene.delayCounter = 2);
        GameHarness.waitFor("the defeat text", () -> scene.resultTimer > 0 && GameCanvas.resultFlag != 0);
        assertEquals(2, GameCanvas.resultFlag);
        assertSame(Tables.defeatLines, scene.resultLines);
        GameHarness.waitFor("the way back to the base map", () -> scene.activeState == 40);
        assertEquals(0, GameCanvas.mode);
        assertEquals(0, GameData.siteStatus[0]);
        assertEquals(-1L, GameData.readyTimes[0]);
        // the site's mail is queued first
        assertEquals(0, GameData.queueCodes[0]);
    }
}
