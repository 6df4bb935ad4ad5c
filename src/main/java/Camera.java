/**
 * The view of the world: x, y is the world pixel at the screen's top-left, kept on the hero and
 * inside the map.
 */
public class Camera {
    public int x, y;
    private Level level;

    public Camera(Level level) {
        this.level = level;
    }

    // Jumps onto the hero, as after a load.
    public void reset() {
        x = targetX();
        y = targetY();
    }

    // Follows the hero, closing half the distance each frame (the last pixel at once).
    public void update() {
        int dx = targetX() - x;
        int dy = targetY() - y;
        x += dx / 2 == 0 ? dx : dx / 2;
        y += dy / 2 == 0 ? dy : dy / 2;
    }

    private int targetX() {
        return Math.max(0, Math.min(level.sprites[level.playerIndex].posX - 120, (level.tilesWide << level.tileShiftX) - 240));
    }

    private int targetY() {
        return Math.max(0, Math.min(level.sprites[level.playerIndex].posY - 160, (level.tilesHigh << level.tileShiftY) - 320));
    }
}
