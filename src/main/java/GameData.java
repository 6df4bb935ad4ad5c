/**
 * The game state and its rules: the hero's stats, weapons, gems, minerals, mail queue, sites and
 * story values. Everything is static, so one game is live at a time.
 */
public class GameData {
    // Hero stats, saved as 9 shorts; [0] is the hero's hit points.
    public static int[] stats = {100, 0, 0, 0, 0, 0, 0, 0, 0};
    // [0] is the base maximum of stats[0]; PlayerData.bonusHealth() adds to it.
    public static int[] resourceCaps = {100};
    public static int armorBase = 10;
    public static int regenStep = 1;

    // Weapon 0 is the main gun; 1..unitCount are the unit weapons, which are also the hero's items.
    public static int unitCount = 3;
    public static byte weaponIndex;
    public static byte[] levels = {1, 1, 1, 1};
    public static int[] heldCounts = new int[4];
    public static int defenseLevel = 1;
    public static int hullLevel = 1;
    public static int[] specialCooldowns = {200, 150, 100};

    // Mineral stock, 9 kinds.
    public static int[] resourceAmounts = new int[9];

    // Inventory rows: gem ids 0-19 (5 levels per group), 20 and 21 special; grown 10 at a time.
    public static int itemCount;
    public static short[] itemIds = new short[10];
    public static byte[] itemAmounts = new byte[10];
    // Socketed gem per ship slot, -1 = empty.
    public static short[] slotItems = {-1, -1, -1};

    // Mail queue: keys below GameData2.locationIds.length are sites, the rest story mails.
    public static int queueSize;
    public static int[] queueCodes = new int[10];
    public static byte[] queueFlags = new byte[10];

    // Per site: 0 idle, 2 running, 1 ready; the time it is ready and the time of its last harvest.
    public static byte[] siteStatus = new byte[5];
    public static long[] readyTimes = {-1L, -1L, -1L, -1L, -1L};
    public static long[] collectTimes = new long[5];

    // Story values.
    public static byte[] choices = new byte[5];
    public static int[] counters = new int[3];
    public static int activeIndex;
    public static int chapter;
    public static int storyState;
    public static int mainStep;
    public static int tutorialStep;
    public static int levelCount = 1;
    public static int upgradeTier;
    public static int bonusTier;
    public static int historyCount;
    public static short[] historyTypes = new short[10];
    public static int[] historyValues = new int[10];

    // Further saved values.
    public static byte progress;
    public static int[] totals = new int[1];
    public static int[] slotValues = new int[4];
    public static byte modeByte;
    public static byte optionByte;
    public static byte levelByte;
    public static short[] records = new short[3];

    // Adds n of item id, appending a row for a new id so existing rows keep their places.
    public static void addItem(short id, int n) {
        int row = 0;
        while (row < itemCount && itemIds[row] != id) {
            row++;
        }
        if (row == itemCount) {
            if (itemCount == itemIds.length) {
                short[] ids = new short[itemCount + 10];
                byte[] amounts = new byte[itemCount + 10];
                System.arraycopy(itemIds, 0, ids, 0, itemCount);
                System.arraycopy(itemAmounts, 0, amounts, 0, itemCount);
                itemIds = ids;
                itemAmounts = amounts;
            }
            itemIds[row] = id;
            itemAmounts[row] = 0;
            itemCount++;
        }
        // Counts are shown with two digits.
        itemAmounts[row] = (byte) Math.min(99, itemAmounts[row] + n);
    }

    // Removes n of item id; a row that runs out is dropped.
    public static void applyItem(int id, int n) {
        for (int row = itemCount - 1; row >= 0; row--) {
            if (itemIds[row] == id) {
                itemAmounts[row] -= n;
                if (itemAmounts[row] <= 0) {
                    itemCount--;
                    System.arraycopy(itemIds, row + 1, itemIds, row, itemCount - row);
                    System.arraycopy(itemAmounts, row + 1, itemAmounts, row, itemCount - row);
                }
                return;
            }
        }
    }

    // Spends n of a mineral; false, and nothing spent, when the stock is short.
    public static boolean consume(int mineral, int n) {
        if (resourceAmounts[mineral] < n) {
            return false;
        }
        resourceAmounts[mineral] -= n;
        return true;
    }

    public static void addResource(short mineral, int n) {
        resourceAmounts[mineral] = Math.min(999, resourceAmounts[mineral] + n);
    }

    // A rolled attack for the sprites weapon n puts on the field.
    public static int roll(int weapon) {
        return computeAttack(weapon) + MathUtil.random(5);
    }

    // Every unit gains 5 attack per hull level above 1.
    public static int baseOffset() {
        return (hullLevel - 1) * 5;
    }

    // Attack of a weapon at a level (the menus show the next level's value). Enemies take
    // defense 5 % of an attack, so the hero's own weapon starts at 600 (30 a hit).
    public static int upgradeCost(int weapon, int level) {
        if (weapon == 0) {
            return 600 + 150 * (level - 1) * (level - 1);
        }
        return 10 * weapon + 5 * level;
    }

    public static short computeAttack(int weapon) {
        return (short) upgradeCost(weapon, levels[weapon]);
    }

    public static int rollAttack() {
        return weaponBonus() + MathUtil.random(5);
    }

    // Percent of the damage the hero takes before armour.
    public static int rollDefense() {
        return 95 + MathUtil.random(11);
    }

    public static int baseDefense() {
        return armorBase + armorBonus() + 5 * defenseLevel;
    }

    public static int missChance() {
        return 15 - 2 * levels[0];
    }

    public static int regenBonus() {
        return hullLevel - 1;
    }

    // Sum of gem levels socketed from one group (0 attack, 1 accuracy, 2 armour, 3 health).
    static int gemLevels(int group) {
        int sum = 0;
        for (int slot = slotItems.length - 1; slot >= 0; slot--) {
            if (slotItems[slot] > -1 && slotItems[slot] < 20 && slotItems[slot] / 5 == group) {
                sum += slotItems[slot] % 5 + 1;
            }
        }
        return sum;
    }

    public static short weaponBonus() {
        return (short) (gemLevels(0) * 3);
    }

    public static byte critBonus() {
        return (byte) (gemLevels(1) * 2);
    }

    public static byte armorBonus() {
        return (byte) (gemLevels(2) * 2);
    }

    public static void addHistory(short type, int value) {
        if (historyCount == historyTypes.length) {
            short[] types = new short[historyCount + 10];
            int[] values = new int[historyCount + 10];
            System.arraycopy(historyTypes, 0, types, 0, historyCount);
            System.arraycopy(historyValues, 0, values, 0, historyCount);
            historyTypes = types;
            historyValues = values;
        }
        historyTypes[historyCount] = type;
        historyValues[historyCount++] = value;
    }

    // Requests 0..3 are kept in the saved slotValues; -1 clears one.
    public static void setRequest(int id, int value) {
        slotValues[id] = value;
    }
}
