import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped to a width, with "%n%" as a line break, shown whole or in pages of a height.
 * "%k0%" and "%k1%" in a text stand for the strings given to setLine.
 */
public class TextPanel {
    private String[] keys = new String[2];
    private Font font = Font.getDefaultFont();
    private int width;
    private int height;
    private int color;
    private String text = "";
    private Vector rows = new Vector();

    public void setLine(int key, String value) {
        keys[key] = value;
    }

    public void setFont(Font font) {
        // The scene may pass GameCanvas2.textFont before any list has set it; the panel then
        // keeps the font it has.
        if (font != null) {
            this.font = font;
        }
        wrap();
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        wrap();
    }

    public void setText(String text) {
        StringBuffer buffer = new StringBuffer(text);
        for (int key = 0; key < keys.length; key++) {
            String marker = "%k" + key + "%";
            for (int pos = buffer.toString().indexOf(marker); pos > -1 && keys[key] != null; pos = buffer.toString().indexOf(marker)) {
                buffer.delete(pos, pos + marker.length()).insert(pos, keys[key]);
            }
        }
        this.text = buffer.toString();
        wrap();
    }

    public void setColor(int rgb) {
        color = rgb;
    }

    public int getTextHeight() {
        return rows.size() * font.getHeight();
    }

    public void paintText(Graphics g, int x, int y) {
        drawRows(g, x, y, 0, rows.size());
    }

    public int getPageCount() {
        return (rows.size() + pageRows() - 1) / pageRows();
    }

    public void drawPage(Graphics g, int x, int y, int page) {
        drawRows(g, x, y, page * pageRows(), Math.min(rows.size(), (page + 1) * pageRows()));
    }

    private int pageRows() {
        return Math.max(1, height / font.getHeight());
    }

    private void drawRows(Graphics g, int x, int y, int first, int end) {
        g.setFont(font);
        g.setColor(color);
        for (int row = first; row < end; row++) {
            g.drawString((String) rows.elementAt(row), x, y + (row - first) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Breaks the text into rows at "%n%", and before the character that would pass the width
     * (after the row's last space, if it has one). An empty text has no rows, so no pages.
     */
    private void wrap() {
        rows.removeAllElements();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf("%n%", start);
            if (end < 0) {
                end = text.length();
            }
            int rowStart = start;
            int space = -1;
            for (int pos = start; pos < end; pos++) {
                if (text.charAt(pos) == ' ') {
                    space = pos;
                }
                if (pos > rowStart && font.substringWidth(text, rowStart, pos + 1 - rowStart) > width) {
                    int cut = space > rowStart ? space + 1 : pos;
                    rows.addElement(text.substring(rowStart, cut));
                    rowStart = cut;
                    space = -1;
                }
            }
            rows.addElement(text.substring(rowStart, end));
            start = end + 3;
        }
    }
}
