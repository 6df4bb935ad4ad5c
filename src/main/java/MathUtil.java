import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers shared by the screens, and the game's random numbers.
 */
public class MathUtil {
    // The translucent tile of the last fade, rebuilt when colour or level change.
    private static Image fadeTile;
    private static int fadeColor;

    /**
     * Covers the rect with rgb, stronger with |level| (the sign only tells fade in from fade out):
     * level 1 is 20% and level 4 is 80%, so the screen below still shows.
     */
    public static void fadeRect(Graphics g, int x, int y, int w, int h, int rgb, int level) {
        int argb = Math.abs(level) * 51 << 24 | rgb & 0xFFFFFF;
        if (fadeTile == null || fadeColor != argb) {
            int[] pixels = new int[60 * 80];
            for (int i = pixels.length - 1; i >= 0; i--) {
                pixels[i] = argb;
            }
            fadeTile = Image.createRGBImage(pixels, 60, 80, true);
            fadeColor = argb;
        }
        tile(g, fadeTile, x, y, w, h);
    }

    /** Fills the rect with copies of image id from its top-left corner. */
    public static void drawTiled(Graphics g, int id, int x, int y, int w, int h) {
        tile(g, ImageBank.images[id], x, y, w, h);
    }

    private static void tile(Graphics g, Image image, int x, int y, int w, int h) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int tileY = y; tileY < y + h; tileY += image.getHeight()) {
            for (int tileX = x; tileX < x + w; tileX += image.getWidth()) {
                g.drawImage(image, tileX, tileY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void drawShadowText(Graphics g, String text, int x, int y, int anchor, int color, int shadow) {
        g.setColor(shadow);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** A track of the given height with a thumb for rows first..last of total. */
    public static void drawScrollBar(Graphics g, int x, int y, byte width, int height, int first, int last, int total) {
        g.setColor(0x2F4758);
        g.drawRect(x, y, width - 1, height - 1);
        total = Math.max(1, total);
        g.fillRect(x + 1, y + 1 + (height - 2) * first / total, width - 2, (height - 2) * (last - first) / total);
    }

    /** The dark box under dialog and menu text, in the loading bar's colours. */
    public static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x00225B);
        g.fillRect(x, y, w, h);
        g.setColor(0x3795E9);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** A one-line message in a box at the centre of the screen. */
    public static void drawToast(Graphics g, String text) {
        Font font = GameCanvas2.font;
        int w = font.stringWidth(text) + 16;
        int h = font.getHeight() + 8;
        g.setClip(0, 0, 240, 320);
        drawBox(g, 120 - (w >> 1), 160 - (h >> 1), w, h);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(text, 120, 164 - (h >> 1), Graphics.TOP | Graphics.HCENTER);
    }

    /** 0..n-1. */
    public static int random(int n) {
        return GameCanvas2.random.nextInt(n);
    }

    /** 1 when the {x, y, w, h} boxes overlap, else 0. */
    public static int intersect(int[] a, int[] b) {
        return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3] ? 1 : 0;
    }

    /** A highlight frame around the w x h cell at (x, y). */
    public static void drawCursor(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xFFE75A);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
    }
}
