public class Lookup {
    // Index of the first entry equal to value, or -1.
    public static int indexOf(byte[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
