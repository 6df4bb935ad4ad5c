import javax.microedition.lcdui.Graphics;

/**
 * Something drawn at an offset: a damage number of world.effects (offset = world position, it
 * rises while liveCount runs down) or an actor's anchor marker (offset from the actor, frame =
 * marker cell, 0 = none).
 */
public class Effect {
    // frames a number stays up; 0 = free slot
    public int liveCount;
    public int offsetX, offsetY, frame;
    private int value;

    public void show(int value, int x, int y) {
        this.value = value;
        offsetX = x;
        offsetY = y;
        liveCount = 15;
    }

    public void tick() {
        liveCount--;
        offsetY--;
    }

    public void draw(Graphics g, int ox, int oy) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffff00);
        g.drawString(String.valueOf(value), offsetX - ox, offsetY - oy, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
