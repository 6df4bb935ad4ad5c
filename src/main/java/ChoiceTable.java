public class ChoiceTable {
    // Per choice (GameCanvas.choiceIndex): 0 runs the map's sequence, 1 shows journal page
    // choiceIndex + 3, anything else does nothing.
    public static byte[] types = {0, 0, 1, 0, 0};
}
