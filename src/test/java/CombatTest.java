import static org.junit.Assert.*;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** Combat on a mission map (7): enemies chase and hit, the hero kills for a reward, the dead respawn. */
public class CombatTest {
    static GameCanvas scene;

    @BeforeClass
    public static void start() {
        GameHarness.start();
        scene = GameHarness.newGame();
    }

    static int find(int id) {
        for (int i = 0; i < scene.world.spriteCount; i++) {
            if (scene.world.sprites[i].id == id) {
                return i;
            }
        }
        throw new AssertionError("no actor " + id);
    }

    @Test
    public void anEnemyChasesAndHitsOncePerSwing() {
        // the hero at the south gate (160,324); one enemy left in play, at (40,300)
        Entity hero = ScenePlayTest.play(7);
        Entity enemy = scene.world.sprites[find(20)];
        ScenePlayTest.onFrameGap(() -> {
            scene.world.sprites[find(21)].state = 0;
            scene.world.sprites[find(22)].state = 0;
            hero.health = 100;
        });
        GameHarness.waitFor("the enemy hits the hero", () -> hero.health < 100);
        assertEquals(5, enemy.state);
        assertTrue("it came within its range (64) of him", Math.abs(enemy.posX - hero.posX) < 120 - 40);
        assertEquals("facing him", enemy.posX < hero.posX ? 1 : 3, enemy.direction);
        int hp = hero.health;
        // enemy attack 40 against the hero's defence (80-90 % taken): one hit of about 35 a swing
        assertTrue("one hit: " + (100 - hp), hp > 55 && hp < 75);
        GameHarness.waitFor("the swing ends", () -> enemy.state != 5);
        assertTrue("no second hit in the swing (regeneration may add 1)", hero.health >= hp);
    }

    @Test
    public void theHeroKillsForARewardAndTheEnemyRespawns() throws Exception {
        Entity hero = ScenePlayTest.play(7);
        Entity enemy = scene.world.sprites[find(22)];
        int items = GameData.itemCount;
        Random random = GameCanvas2.random;
        ScenePlayTest.onFrameGap(() -> {
            scene.world.sprites[find(20)].state = 0;
            scene.world.sprites[find(21)].state = 0;
            // the enemy (150 health) stands reloading just below the hero, who faces it
            enemy.posX = hero.posX;
            enemy.posY = hero.posY + 16;
            enemy.reloadTimer = 1000;
            hero.direction = 2;
            // percent rolls 0: the kill drops the first item of its table (15)
            GameCanvas2.random = new Random() {
                public int nextInt(int n) {
                    return n == 100 ? 0 : super.nextInt(n);
                }
            };
        });
        // a swing of the level-1 weapon (600) takes defense 5 %: about 30
        GameHarness.press('5');
        GameHarness.waitFor("the swing ends", () -> hero.state == 3);
        assertTrue("one hit: " + (150 - enemy.health), enemy.health >= 150 - 34 && enemy.health <= 150 - 27);
        for (int swing = 2; swing <= 6 && enemy.health > 0; swing++) {
            GameHarness.press('5');
            GameHarness.waitFor("the swing ends", () -> hero.state == 3);
        }
        GameHarness.waitFor("the enemy dies", () -> enemy.state == 0);
        GameCanvas2.random = random;
        assertEquals(0, enemy.health);
        assertEquals(items + 1, GameData.itemCount);
        assertEquals(15, GameData.itemIds[items]);
        java.lang.reflect.Field toasts = GameCanvas.class.getDeclaredField("messages");
        toasts.setAccessible(true);
        assertEquals(GameStrings.resultMessages[1] + GameStrings.gemItemNames[15], ((String[]) toasts.get(scene))[0]);

        // back home with full health once the respawn countdown ends
        GameHarness.waitFor("the countdown starts", () -> enemy.timer > 0);
        ScenePlayTest.onFrameGap(() -> enemy.timer = 6);
        GameHarness.waitFor("the enemy respawns", () -> enemy.timer == 0 && enemy.state != 0);
        assertEquals(enemy.maxHealth, enemy.health);
        assertEquals(enemy.homeX, enemy.posX);
        assertEquals(enemy.homeY, enemy.posY);
    }
}
