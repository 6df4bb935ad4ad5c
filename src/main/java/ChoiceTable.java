public class ChoiceTable {
    // Per site (GameCanvas.siteIndex): 0 runs the map's sequence, 1 shows journal page
    // siteIndex + 3, anything else does nothing. Every site runs its map's sequence, which is
    // where the site maps complete their story nodes.
    public static byte[] types = {0, 0, 0, 0, 0};
}
