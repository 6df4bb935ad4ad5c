/**
 * The hero: the actor bound on the first level load, and the values a new or resumed game gives it.
 */
public class PlayerData {
    public static Entity player;
    public static int energy;
    public static byte skillLevel;
    public static int specialLevel;
    public static int specialType;
    public static int[] stats = new int[1];
    public static int[] baseStats = {0};

    public static void init() {
        player = null;
        reset();
    }

    // New game: items usable, the first special ready, full health.
    public static void reset() {
        energy = 1;
        skillLevel = 0;
        specialLevel = 1;
        specialType = 1;
        stats[0] = baseStats[0];
        if (player != null) {
            GameData.resourceCaps[0] = player.maxHealth;
            player.health = player.maxHealth + bonusHealth();
            GameData.resourceAmounts[0] = player.health;
        }
    }

    // Resumed game: the hero gets back the saved hit points.
    public static void restore() {
        GameData.resourceCaps[0] = player.maxHealth;
        player.health = GameData.resourceAmounts[0];
    }

    public static void release() {
        player = null;
    }

    // Extra maximum health: 20 per health gem level socketed and per hull level above 1.
    public static int bonusHealth() {
        return 20 * (GameData.gemLevels(3) + GameData.hullLevel - 1);
    }
}
