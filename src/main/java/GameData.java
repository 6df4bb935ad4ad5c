/**
 * The game state and its rules: the hero's stats, weapons, gems, minerals, mail queue, sites and
 * story values. Everything is static, so one game is live at a time.
 */
public class GameData {
    // The nine resources, saved as 9 shorts; [0] mirrors the hero's hit points.
    public static int[] resourceAmounts;
    // [0] is the base maximum of resourceAmounts[0]; PlayerData.bonusHealth() adds to it.
    public static int[] resourceCaps = {100};
    public static int armorBase = 10;
    public static int regenStep = 1;

    // Weapon 0 is the main gun; 1..unitCount are the unit weapons, which are also the hero's items.
    public static int unitCount = 3;
    public static byte weaponIndex;
    public static byte[] levels;
    public static int[] heldCounts;
    public static int defenseLevel;
    public static int hullLevel;
    public static int[] specialCooldowns = {200, 150, 100};

    // Inventory rows: gem ids 0-19 (5 levels per group), 20 and 21 special; grown 10 at a time.
    public static int itemCount;
    public static short[] itemIds;
    public static byte[] itemAmounts;
    // Socketed gem per ship slot, -1 = empty.
    public static short[] slotItems;

    // Mail queue: keys below GameData2.locationIds.length are sites, the rest story mails.
    public static int queueSize;
    public static int[] queueCodes;
    public static byte[] queueFlags;

    // Per site: 0 idle, 2 running, 1 ready; the time it is ready and the time of its last harvest.
    public static byte[] siteStatus;
    public static long[] readyTimes;
    public static long[] collectTimes;

    // Story values.
    public static byte[] choices;
    public static int[] counters;
    public static int activeIndex;
    public static int chapter;
    public static int storyState;
    public static int mainStep;
    public static int tutorialStep;
    public static int levelCount;
    public static int upgradeTier;
    public static int bonusTier;
    public static int historyCount;
    public static short[] historyTypes;
    public static int[] historyValues;

    // Further saved values.
    public static byte progress;

    // Requests filed by setRequest.
    public static int[] slotValues;

    static {
        reset();
    }

    // The values a game starts from: a new game, and a continue before its save is read.
    public static void reset() {
        resourceAmounts = new int[] {100, 0, 0, 0, 0, 0, 0, 0, 0};
        weaponIndex = 0;
        levels = new byte[] {1, 1, 1, 1};
        heldCounts = new int[4];
        defenseLevel = 1;
        hullLevel = 1;
        itemCount = 0;
        itemIds = new short[10];
        itemAmounts = new byte[10];
        slotItems = new short[] {-1, -1, -1};
        queueSize = 0;
        queueCodes = new int[10];
        queueFlags = new byte[10];
        siteStatus = new byte[5];
        readyTimes = new long[] {-1L, -1L, -1L, -1L, -1L};
        collectTimes = new long[5];
        choices = new byte[5];
        counters = new int[3];
        activeIndex = 0;
        chapter = 0;
        storyState = 0;
        mainStep = 0;
        tutorialStep = 0;
        levelCount = 1;
        upgradeTier = 0;
        bonusTier = 0;
        historyCount = 0;
        historyTypes = new short[10];
        historyValues = new int[10];
        progress = 0;
        slotValues = new int[4];
    }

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
    public static void removeItem(int id, int n) {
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
    public static int weaponAttack(int weapon, int level) {
        if (weapon == 0) {
            return 600 + 150 * (level - 1) * (level - 1);
        }
        return 10 * weapon + 5 * level;
    }

    public static short computeAttack(int weapon) {
        return (short) weaponAttack(weapon, levels[weapon]);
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

    // Requests 0..3 are kept in slotValues; -1 clears one.
    public static void setRequest(int id, int value) {
        slotValues[id] = value;
    }
}
