import javax.microedition.lcdui.Graphics;

/**
 * The city's animated sites drawn over the city picture: one set per site code, one clip per
 * level the site has reached, and frames that advance with the tick.
 */
public class CityCache {
    // ticks each frame stays up
    static final int FRAME_TICKS = 6;
    private int[] codes;

    public void init(int count, int[] codes) {
        this.codes = new int[count];
        System.arraycopy(codes, 0, this.codes, 0, count);
    }

    // The set of a site code, -1 if the city has none.
    public int lookup(int code) {
        for (int i = codes.length - 1; i >= 0; i--) {
            if (codes[i] == code) {
                return i;
            }
        }
        return -1;
    }

    // The clip a set shows at a level; levels are numbered from 60.
    public int clip(int set, int level) {
        return level - 60;
    }

    // Frames in a clip: a higher level adds one.
    public int frameCount(int set, int clip) {
        return 4 + clip;
    }

    public int frameIndex(int set, int clip, int tick) {
        return tick / FRAME_TICKS;
    }

    public void release() {
        codes = null;
    }

    // A lit window block whose light walks along with the frame.
    public void drawCityFrame(Graphics g, int x, int y, int set, int clip, int frame) {
        g.setColor(set == 0 ? 0x405070 : 0x604838);
        g.fillRect(x, y, 24 + 4 * clip, 16);
        g.setColor(0xffe070);
        g.fillRect(x + 2 + 4 * (frame % (6 + clip)), y + 4, 3, 3);
    }
}
