/**
 * Stage result banners, as rows of GameData2.glyphs indexes.
 */
public class Tables {
    // STAGE / CLEAR
    public static int[][] victoryLines = {{9, 10, 3, 5, 2}, {0, 1, 2, 3, 4}};
    // GAME / OVER
    public static int[][] defeatLines = {{5, 3, 6, 2}, {7, 8, 2, 4}};
}
