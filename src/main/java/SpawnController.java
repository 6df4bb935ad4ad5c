/**
 * Brings a map actor into play for script opcode -28.
 */
public class SpawnController {
    private Level level;

    public SpawnController(Level level) {
        this.level = level;
    }

    // The actor takes its resting state from where it stands, facing its spawn direction.
    public void activate(int index) {
        Entity e = level.sprites[index];
        e.direction = e.baseDirection;
        e.homeX = e.goalX = e.posX;
        e.homeY = e.goalY = e.posY;
        e.health = e.maxHealth;
        e.state = e.aiMode;
        e.setFrame(e.aiMode == 4 ? 8 + e.direction : 4 + e.direction);
    }
}
