import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The map being played: tile layers, actors, path nodes and the view. addMessage names the map
 * code, load reads "/map<code>.txt", and loadLayer fills one layer per call; the call after the
 * last tile layer builds the actors.
 *
 * Map file: one record per line, a letter and its numbers.
 *   m tilesWide tilesHigh tileShiftX tileShiftY layerCount frameCount
 *   r layer row tile... (tile rows; rows not given stay 0 = open ground, 1 = wall)
 *   p entry x y direction (the hero's start for GameCanvas.bonus; the first one is the default)
 *   a id type category team x y direction state node (an actor; node = first path node or -1)
 *   t opcode value target mode flags (the last actor's trigger; s: its death script)
 *   n x y next route opcode value target flags (a path node; route = the id opcode -13 names)
 */
public class Level {
    public Entity[] sprites;
    public int spriteCount, playerIndex, firstIndex;
    public ScriptStep[] anchors;
    public int layerCount, frameCount;
    public int tilesWide, tilesHigh, tileShiftX, tileShiftY;
    public Camera camera = new Camera(this);
    public Effect[] effects = new Effect[5];
    public SpawnController spawnController = new SpawnController(this);

    // [layer][row * tilesWide + column]
    private byte[][] tiles;
    private int[] tileImages;
    private boolean ground;
    private int panel;
    private String code;
    private Vector records;

    public Level() {
        for (int i = 0; i < 5; i++) {
            effects[i] = new Effect();
        }
    }

    // The map code buildCode made for the coming load.
    public void addMessage(String code) {
        this.code = code;
    }

    /** part is always 0 (one file per code); ground false leaves open ground undrawn over the city picture. */
    public void load(int part, boolean ground) {
        this.ground = ground;
        records = new Vector();
        try {
            InputStream in = getClass().getResourceAsStream("/map" + code + ".txt");
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            for (int c = in.read(); c != -1; c = in.read()) {
                buf.write(c);
            }
            in.close();
            parse(buf.toByteArray());
        } catch (IOException e) {
            // a read error keeps the records read so far
        }
        int[] m = (int[]) records.elementAt(0);
        tilesWide = m[1];
        tilesHigh = m[2];
        tileShiftX = m[3];
        tileShiftY = m[4];
        layerCount = m[5];
        frameCount = m[6];
        tiles = new byte[layerCount][tilesWide * tilesHigh];
        if (tileImages == null) {
            tileImages = new int[] {ImageBank.load("tile0"), ImageBank.load("tile1")};
        }
    }

    // Records as int[]: [0] the letter, then the numbers of the line.
    private void parse(byte[] b) {
        int[] rec = new int[80];
        int n = 0;
        int value = 0;
        boolean digits = false;
        boolean negative = false;
        for (int i = 0; i <= b.length; i++) {
            int ch = i < b.length ? b[i] : '\n';
            if (ch >= '0' && ch <= '9') {
                value = value * 10 + ch - '0';
                digits = true;
                continue;
            }
            if (digits) {
                rec[n++] = negative ? -value : value;
            }
            digits = false;
            value = 0;
            negative = ch == '-';
            if (ch >= 'a' && ch <= 'z' && n == 0) {
                rec[n++] = ch;
            } else if (ch == '\n' && n > 0) {
                int[] r = new int[n];
                System.arraycopy(rec, 0, r, 0, n);
                records.addElement(r);
                n = 0;
            }
        }
    }

    public void loadLayer(int layer) {
        if (layer < layerCount) {
            for (int i = 0; i < records.size(); i++) {
                int[] r = (int[]) records.elementAt(i);
                if (r[0] == 'r' && r[1] == layer) {
                    for (int c = 3; c < r.length; c++) {
                        tiles[layer][r[2] * tilesWide + c - 3] = (byte) r[c];
                    }
                }
            }
            return;
        }
        buildActors();
    }

    // The hero is sprites[0], the map's actors follow, then 50 free slots from firstIndex.
    private void buildActors() {
        int actors = 0;
        int nodes = 0;
        for (int i = 0; i < records.size(); i++) {
            int kind = ((int[]) records.elementAt(i))[0];
            if (kind == 'a') {
                actors++;
            } else if (kind == 'n') {
                nodes++;
            }
        }
        spriteCount = actors + 1;
        firstIndex = spriteCount;
        playerIndex = 0;
        sprites = new Entity[spriteCount + 50];
        anchors = new ScriptStep[nodes];

        // The hero keeps one actor object for the whole game, bound to PlayerData.player.
        Entity hero = PlayerData.player;
        if (hero == null) {
            hero = new Entity();
            hero.setType((short) 0);
            hero.id = 0;
            hero.category = 0;
            hero.solid = 15;
        }
        sprites[0] = hero;
        boolean placed = false;
        actors = 1;
        nodes = 0;
        for (int i = 0; i < records.size(); i++) {
            int[] r = (int[]) records.elementAt(i);
            if (r[0] == 'p' && (!placed || r[1] == GameCanvas.bonus)) {
                place(hero, r[2], r[3], r[4], 3);
                placed = true;
            } else if (r[0] == 'a') {
                Entity e = new Entity();
                e.setType((short) r[2]);
                e.id = (short) r[1];
                e.category = (byte) r[3];
                e.team = (byte) r[4];
                place(e, r[5], r[6], r[7], r[8]);
                e.nodeIndex = r[9];
                e.solid = e.category <= 3 || e.category == 5 ? 15 : 0;
                if (e.category == 10) {
                    // doors and trigger pads cannot be hurt
                    e.health = e.maxHealth = -1;
                }
                sprites[actors++] = e;
            } else if (r[0] == 't' || r[0] == 's') {
                ScriptStep s = r[0] == 't' ? sprites[actors - 1].trigger : sprites[actors - 1].onStop;
                s.opcode = (byte) r[1];
                s.value = r[2];
                s.target = (short) r[3];
                s.mode = (byte) r[4];
                s.nodeIndex = r[5];
            } else if (r[0] == 'n') {
                ScriptStep s = new ScriptStep();
                s.posX = r[1];
                s.posY = r[2];
                s.nextIndex = (short) r[3];
                s.parent = (byte) r[4];
                s.opcode = (byte) r[5];
                s.value = r[6];
                s.target = (short) r[7];
                s.nodeIndex = r[8];
                anchors[nodes++] = s;
            }
        }
        for (int i = firstIndex; i < sprites.length; i++) {
            sprites[i] = new Entity();
        }
        for (int i = 0; i < 5; i++) {
            effects[i].liveCount = 0;
        }
    }

    private void place(Entity e, int x, int y, int direction, int state) {
        e.posX = e.startX = e.homeX = e.goalX = x;
        e.posY = e.startY = e.homeY = e.goalY = y;
        e.direction = e.baseDirection = (byte) direction;
        e.state = (byte) state;
        e.setFrame(state == 4 ? 8 + direction : state == 1 ? 1 : 4 + direction);
        e.animating = false;
        e.nodeIndex = -1;
        e.target = -1;
        e.delay = 0;
        e.getBounds(52);
    }

    // A new game: no numbers up, the view at the origin.
    public void reset() {
        for (int i = 0; i < 5; i++) {
            effects[i].liveCount = 0;
        }
        camera.x = 0;
        camera.y = 0;
        panel = 0;
    }

    public void release() {
        sprites = null;
        anchors = null;
        tiles = null;
        records = null;
        if (tileImages != null) {
            ImageBank.release("tile0");
            ImageBank.release("tile1");
            tileImages = null;
        }
    }

    public void drawLayer(Graphics g, int layer, int ox, int oy) {
        g.setClip(0, 0, 240, 320);
        int c1 = Math.min(tilesWide - 1, (ox + 239) >> tileShiftX);
        int r1 = Math.min(tilesHigh - 1, (oy + 319) >> tileShiftY);
        for (int r = Math.max(0, oy >> tileShiftY); r <= r1; r++) {
            for (int c = Math.max(0, ox >> tileShiftX); c <= c1; c++) {
                int t = tiles[layer][r * tilesWide + c];
                // Open ground is drawn only on layer 0 of a map that has a ground of its own.
                if (t != 0 || layer == 0 && ground) {
                    g.drawImage(ImageBank.images[tileImages[t]], (c << tileShiftX) - ox, (r << tileShiftY) - oy, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    // The tile under a world pixel; outside the map counts as wall (1).
    public int tileAt(int x, int y) {
        if (x < 0 || y < 0 || x >= tilesWide << tileShiftX || y >= tilesHigh << tileShiftY) {
            return 1;
        }
        return tiles[0][(y >> tileShiftY) * tilesWide + (x >> tileShiftX)];
    }

    /** How far box {x, y, w, h} can move toward side (0 up, 1 right, 2 down, 3 left), up to dist, probing step pixels at a time. */
    public int computeStep(int[] box, int side, int dist, int step) {
        int done = 0;
        while (done < dist) {
            int next = Math.min(dist, done + Math.max(1, step));
            // the line of pixels just beyond that side after moving next
            int x0 = side == 1 ? box[0] + box[2] - 1 + next : side == 3 ? box[0] - next : box[0];
            int y0 = side == 2 ? box[1] + box[3] - 1 + next : side == 0 ? box[1] - next : box[1];
            int x1 = side == 0 || side == 2 ? box[0] + box[2] - 1 : x0;
            int y1 = side == 1 || side == 3 ? box[1] + box[3] - 1 : y0;
            for (int y = y0; y <= y1; y += Math.min(1 << tileShiftY, Math.max(1, y1 - y))) {
                for (int x = x0; x <= x1; x += Math.min(1 << tileShiftX, Math.max(1, x1 - x))) {
                    if (tileAt(x, y) == 1) {
                        return done;
                    }
                }
            }
            done = next;
        }
        return done;
    }

    public void showPanel(int size) {
        panel = size;
    }

    public void hidePanel() {
        panel = 0;
    }

    /** The minimap: the same 480x640 window around the hero as paintMinimap, 2 pixels per tile. */
    public void drawMinimap(Graphics g, int x, int y) {
        if (panel == 0) {
            return;
        }
        int vx = Math.max(0, Math.min(sprites[playerIndex].posX - 240, (tilesWide << tileShiftX) - 480)) >> tileShiftX;
        int vy = Math.max(0, Math.min(sprites[playerIndex].posY - 320, (tilesHigh << tileShiftY) - 640)) >> tileShiftY;
        g.setClip(x, y, panel, panel);
        g.setColor(0x102040);
        g.fillRect(x, y, panel, panel);
        g.setColor(0x6080a0);
        g.drawRect(x - (vx << 1), y - (vy << 1), (tilesWide << 1) - 1, (tilesHigh << 1) - 1);
        for (int r = vy; r < Math.min(tilesHigh, vy + (panel >> 1)); r++) {
            for (int c = vx; c < Math.min(tilesWide, vx + (panel >> 1)); c++) {
                if (tiles[0][r * tilesWide + c] == 1) {
                    g.fillRect(x + (c - vx << 1), y + (r - vy << 1), 2, 2);
                }
            }
        }
    }
}
