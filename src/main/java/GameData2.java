/**
 * Fixed tables: sites, the star map, the dial puzzle, glyphs, city animations and weapon limits.
 */
public class GameData2 {
    // Per site: the map code compared with GameCanvas.currentSlot, which is also its name in
    // GameStrings.locationNames.
    public static byte[] locationIds = {3, 4, 5, 7, 8};
    // Per site: milliseconds from start until its harvest is ready.
    public static int[] harvestDurations = {60000, 90000, 120000, 150000, 180000};

    // Star map, 10 entries: the view centre and label anchor, and the star image's top-left.
    public static int[][] locations = {{40, 60}, {110, 120}, {180, 60}, {250, 120}, {320, 60},
            {390, 120}, {460, 60}, {530, 120}, {600, 60}, {670, 120}};
    public static int[][] stars = {{32, 52}, {102, 112}, {172, 52}, {242, 112}, {312, 52},
            {382, 112}, {452, 52}, {522, 112}, {592, 52}, {662, 112}};

    // Dial puzzle on a 112x112 face: the 8 marks, and the 16x16 pointer cell for each of 16 angles.
    public static int[][] markOffsets = {{48, 8}, {76, 20}, {88, 48}, {76, 76}, {48, 88}, {20, 76},
            {8, 48}, {20, 20}};
    public static int[][] pointerOffsets = {{48, 24}, {57, 26}, {65, 31}, {70, 39}, {72, 48},
            {70, 57}, {65, 65}, {57, 70}, {48, 72}, {39, 70}, {31, 65}, {26, 57}, {24, 48},
            {26, 39}, {31, 31}, {39, 26}};

    // The three gem sockets, relative to the ship picture.
    public static int[][] slotOffsets = {{8, 8}, {40, 8}, {72, 8}};

    // Highest level of the main weapon and of unit weapons 1-3.
    public static byte[] maxLevels = {3, 6, 6, 6};

    // City animations: CityCache codes and their places on the city image.
    public static int[] codeLevels = {0, 1};
    public static int[][] animPositions = {{40, 60}, {140, 60}};

    // Bitmap font strip, {x, width} per glyph: C L E A R G M O V S T.
    public static int[][] glyphs = {{0, 12}, {12, 12}, {24, 12}, {36, 12}, {48, 12}, {60, 12},
            {72, 12}, {84, 12}, {96, 12}, {108, 12}, {120, 12}};
}
