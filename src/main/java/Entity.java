import javax.microedition.lcdui.Graphics;

/**
 * One actor of world.sprites[]: the hero, people, enemies, shots, doors and trigger pads. Level
 * builds them from the map; setType gives a type its profile through GameBalance.applyStats.
 * Positions are world pixels, posY at the feet; direction 0 up, 1 right, 2 down, 3 left.
 */
public class Entity {
    // frames one animation (a setFrame id) plays before it ends
    static final int ANIM_TICKS = 8;
    // the frame of an attack or item animation that hits
    static final int HIT_TICK = 4;
    // frames a dead actor waits before the respawn countdown in updateSprites2 brings it back
    static final int RESPAWN_TICKS = 200;

    public int posX, posY, startX, startY, homeX, homeY, goalX, goalY;
    // 0 free/dead, 1 spawned/flying, 2, 3 stand, 4 walk, 5 attack, 6 item/command, 8 dying
    public byte state;
    // 0 hero, 1 ally, 2 enemy, 3 NPC/walker, 4 hazard, 5 obstacle, 6 hero shot, 7 enemy shot, 10 trigger
    public byte category;
    public short typeId;
    public short id = -1;
    public int health, maxHealth;
    public byte direction, baseDirection;
    public byte team = -1;
    public int target = -1, prevTarget = -1;
    public int reloadTimer, reloadTime;
    public short aggroRange;
    public int range, speed;
    public int nodeIndex = -1;
    public short attack, defense;
    public int height;
    public int animation;
    public byte aiMode, layer, level, phase, commandId;
    public byte rareState = -1;
    public boolean flashing, damaged, animating, engaged, moving, flip, armored;
    public int timer, respawns, immunity, groupId, linked, shape, variant, holdAnim, idleAnim;
    public int moveStep = 1;
    public int hits, delay, frame, reward, solid, velocityX, velocityY;
    // body box (x, y, w, h), kept current by update and getBounds(52)
    public int[] bounds = new int[4];
    public ScriptStep trigger = new ScriptStep();
    public ScriptStep onStop = new ScriptStep();
    // the marker drawn over an NPC that has an event (offset from posX/posY; frame 0 = none)
    public Effect anchor = new Effect();

    private int[] attackBox = new int[4];
    private int animTick;
    private int effectTicks;

    public void setType(short type) {
        typeId = type;
        // The profile in GameBalance only overwrites the fields its case names.
        height = 16;
        // Without a speed in the profile people walk at 10; of the shots (60-63) only the enemy
        // shot flies, and types from 64 (props, trigger pads) stand still.
        speed = type < 60 ? 10 : type == 63 ? 8 : 0;
        range = 16;
        maxHealth = 100;
        attack = 10;
        defense = 100;
        aggroRange = 0;
        reloadTime = 16;
        reward = 0;
        team = -1;
        aiMode = 3;
        layer = 0;
        level = 0;
        phase = 0;
        armored = false;
        velocityX = 0;
        velocityY = 0;
        anchor.frame = 0;
        GameBalance.applyStats(this);
        health = maxHealth;
        reloadTimer = 0;
        immunity = 0;
        target = -1;
        prevTarget = -1;
    }

    public void setFrame(int id) {
        animation = id;
        animTick = 0;
    }

    // Effects 110-113 (death, hero arrival, respawn, hit) play over the actor.
    public void setAnimation(short effect) {
        effectTicks = ANIM_TICKS;
    }

    public void update() {
        startX = posX;
        startY = posY;
        getBounds(52);
        if (effectTicks > 0) {
            effectTicks--;
        }
        if (immunity > 0) {
            immunity--;
        }
        // A held spawn (delay counted down by updateSprites) waits unseen.
        if (state == 0 || delay > 0) {
            return;
        }
        if (++animTick < ANIM_TICKS) {
            return;
        }
        animTick = 0;
        if (state == 8) {
            // Dying ends in state 0; everyone but the hero gets the respawn countdown.
            state = 0;
            if (category != 0) {
                timer = RESPAWN_TICKS;
            }
        } else if (animating) {
            // An attack or item use ends: reload, and stand facing the same way.
            animating = false;
            reloadTimer = reloadTime;
            state = 3;
            setFrame(4 + direction);
        } else if (state == 1 && category == 6) {
            // the hero's blasts last one animation
            state = 0;
        }
    }

    public void draw(Graphics g, int ox, int oy) {
        if (state == 0 || delay > 0) {
            return;
        }
        int w = boundsWidth();
        // people stand height tall; shots are square
        int h = category == 6 || category == 7 ? w : Math.max(height, w);
        // standing on the bottom of the body box
        int x = posX - ox - (w >> 1);
        int y = posY - oy + (boundsHeight() >> 1) - h;
        g.setClip(0, 0, 240, 320);
        g.setColor(category == 0 ? 0x3060ff : category == 2 || category == 7 ? 0xe03020
                : category == 3 ? 0xf0c020 : category == 6 ? 0x40e0ff : category == 10 ? 0xa040e0 : 0x30b040);
        if (state == 8 || category == 10) {
            g.drawRect(x, y, w - 1, h - 1);
        } else {
            g.fillRect(x, y, w, h);
            // a dark notch on the side the actor faces
            g.setColor(0x202020);
            g.fillRect(x + (w >> 1) - 2 + (direction == 1 ? (w >> 1) - 2 : direction == 3 ? 2 - (w >> 1) : 0),
                    y + (h >> 1) - 2 + (direction == 0 ? 2 - (h >> 1) : direction == 2 ? (h >> 1) - 2 : 0), 4, 4);
        }
        if (effectTicks > 0) {
            g.setColor(0xffffff);
            g.drawRect(x - 2, y - 2, w + 3, h + 3);
        }
        if (rareState >= 0 && anchor.frame != 0) {
            g.setColor(rareState == 0 ? 0xff4040 : 0xffff40);
            g.fillRect(posX - ox + anchor.offsetX - 2, posY - oy + anchor.offsetY - 8, 4, 8);
        }
    }

    /** 52 is the body box centred on posX, posY (collideWith pushes centre points); 51 the attack box, range pixels ahead on the hit frame (the body for shots). */
    public int[] getBounds(int kind) {
        bounds[2] = boundsWidth();
        bounds[3] = boundsHeight();
        bounds[0] = posX - (bounds[2] >> 1);
        bounds[1] = posY - (bounds[3] >> 1);
        if (kind == 52) {
            return bounds;
        }
        int reach = Math.max(range, bounds[2]);
        attackBox[0] = bounds[0];
        attackBox[1] = bounds[1];
        attackBox[2] = bounds[2];
        attackBox[3] = bounds[3];
        if (delay > 0 || category != 6 && category != 7 && (state != 5 && state != 6 || animTick != HIT_TICK)) {
            // a swing hits on one frame of its animation; a held shot not at all
            attackBox[2] = 0;
            attackBox[3] = 0;
        } else if (category != 6 && category != 7) {
            if (direction == 0 || direction == 2) {
                attackBox[1] = direction == 0 ? bounds[1] - reach : bounds[1] + bounds[3];
                attackBox[3] = reach;
            } else {
                attackBox[0] = direction == 3 ? bounds[0] - reach : bounds[0] + bounds[2];
                attackBox[2] = reach;
            }
        }
        return attackBox;
    }

    public int boundsWidth() {
        // the hero's blasts cover a tile, enemy shots are small, big types a double tile
        return category == 7 ? 8 : height > 60 ? 32 : 16;
    }

    public int boundsHeight() {
        return boundsWidth();
    }
}
