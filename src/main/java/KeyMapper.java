/**
 * Turns the device's raw key codes into the codes the screens handle: 2/8/4/6 up/down/left/right,
 * 5 select, 10 left soft key, 11 right soft key, 12 '*', 1..9 the digit keys, -1 anything else.
 * Raw codes are those of the emulator's default device: arrows -1..-4, select -5, soft keys
 * -6/-7, digits '0'..'9', '*'.
 */
public class KeyMapper {
    public static int map(int rawKeyCode) {
        switch (rawKeyCode) {
            case -1:
                return 2;
            case -2:
                return 8;
            case -3:
                return 4;
            case -4:
                return 6;
            case -5:
                return 5;
            case -6:
                return 10;
            case -7:
                return 11;
            case 42:
                return 12;
            default:
                break;
        }
        // key 0 has no use in the game
        if (rawKeyCode >= 49 && rawKeyCode <= 57) {
            return rawKeyCode - 48;
        }
        return -1;
    }
}
