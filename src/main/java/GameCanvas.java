import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game-side state machine for states 40 to 52. updateState2 runs the entry actions, leaveState
 * runs the per-frame update, and paintState and onKeyAction dispatch on activeState. Codes below
 * 40 are passed to GameCanvas2.
 */
public final class GameCanvas extends Canvas implements Runnable {

    GameCanvas2 game;
    Level world;
    TaskScheduler hud;
    MenuScreen cursor;

    private int pendingAction2;

    protected int state;
    protected int activeState;
    protected int baseState;

    public static int endSoundId;
    public static int bonus;
    public static byte mode;
    public static byte currentBank;

    private int[] activeIds;
    private int activeCount;

    public byte inputFlags;

    private int lastResult;
    private int subIndex;
    private int cursorY;
    private int bottomHeight;

    public int phase;
    public int gridSize;
    public int[] buffer;
    public int menuCursor;
    public int secondaryDistance;
    public int comboCount;
    public short characterId;
    public int coins;
    public int menuX;
    public byte extraByte;
    public int counter;
    public boolean dirty;
    public int shakeFrames;
    public int shakeOffset;
    public int cameraX;
    public int cameraY;
    public static byte controlFlags;
    public boolean inputLocked;
    public long lastEffectTime;
    public Image background;
    public byte cursorPos;
    public static byte choice;

    private String[] messages;
    private int messageTimer;
    private String message;

    public static boolean actionPending;
    public static boolean inGame;
    public static int panelX;
    public static int panelMargin;
    public static int panelSize;
    public static boolean autoPlay;
    public static byte stageByte;
    public static int tickValue;

    public byte dataFlag;

    public static byte resultFlag;

    public int delayCounter;
    public long markTime;

    public static boolean warning;

    public int cityId;
    public Actor actor;

    public int[] itemTotals;
    public int[] itemOffsets;
    public int[] itemTimers;
    public int[] itemMarks;
    public int[] itemOrder;

    public int scrollOffset;
    public int[][] grid;
    public int bgOffsetX;
    public int bgOffsetY;
    public int targetIndex;
    public byte worldIndex;
    public byte areaIndex;
    public byte roomIndex;
    public int comboTimer;
    public int zoneIndex;
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public int frameIndex;
    public int dropCount;
    public int bossIndex;
    public int charIndex;
    public int moveCount;
    public int animFrame;
    public int alertTimer;
    public boolean[] unlocked;
    public char[] nameChars;
    public int nameLength;

    public static int pendingAction;
    public static int lastTarget;
    public static int countdown;
    public static int[] cooldowns;
    public static int[] effectTimers;

    private int scoreValue;
    private int[] scoreDigits;
    private int[] rankList;
    private int[] rankScores;
    private int rankIndex;
    private int rankCount;

    private static String[] stringCache;
    private static byte[] data;

    private int paintCount = 0;
    private int frameDelay;
    private long lastSpawnTime;

    private static long elapsedTime;
    private static MIDlet midlet;

    private Image iconImage;

    private byte headerMarker = 2;

    private final byte[] keyBuffer = new byte[256];

    private int keyHead;
    private int keyTail;
    private int lastKey;
    private int keyRepeat;
    private int pointerX;
    private int pointerY;
    private int pointerState;
    private long pressTime;
    private int scratchLength;
    private byte[] scratchBytes;
    private int[] scratchInts;
    private static int stringIndex;

    private static int checkInt0 = -60365489;
    private static long checkLong1 = 3172024;
    private static int checkInt2 = -1641432914;
    private static long checkLong3 = -507264578;
    private static int checkInt4 = -573938295;
    private static long checkLong5 = -72193853;
    private static int checkInt6 = -126577053;
    private static long checkLong7 = 434710134;
    private static int checkInt8 = 821426509;
    private static long checkLong9 = 1228535974;
    private static int checkInt10 = 1518368538;
    private static long checkLong11 = 55411085;
    private static int checkInt12 = 163930757;
    private static long checkLong13 = -270746416;
    private static int checkInt14 = -1641432914;
    private static long checkLong15 = -450938748;
    private static int checkInt16 = 456141970;
    private static long checkLong17 = 1250662561;
    private static int checkInt18 = 19545;
    private static long checkLong19 = 1475316255;

    static {
        stringCache = new String[20];
        data = new byte[798];
        stringIndex = 0;
        Object holder = null;
        byte[] scratch = new byte[798];
        try {
            // A missing resource or a failed read is ignored, and data keeps whatever it already
            // held.
            InputStream in = "".getClass().getResourceAsStream("/_bb");
            in.read(data);
            in.close();
        } catch (Exception ex) {}
    }

    public GameCanvas(GameCanvas2 g) {
        this.game = g;
        this.hud = new TaskScheduler(this);
        this.cursor = new MenuScreen(this);
        this.world = new Level();

        PlayerData.init();
        autoPlay = false;
    }

    public void reset() {
        this.baseState = -1;
        this.activeState = -1;
        // State 40 together with activeState -1 makes the next updateState2 run startLevel.
        this.state = 40;
        endSoundId = -1;
        this.inputFlags = 0;
        shakeFrames = 0;
        dirty = false;
        shakeOffset = 0;
        inputLocked = false;
        lastEffectTime = -1L;
        background = null;
        cursorPos = -1;

        if (inputLocked) {
            unlockInput();
        }

        lastResult = 0;
        subIndex = 0;
        cursorY = 0;
        bottomHeight = 48;

        cameraX = 0;
        cameraY = 0;

        activeIds = null;
        activeCount = 0;
        counter = 1;
        choice = -1;
        phase = 0;
        controlFlags = 0;

        messageTimer = 0;
        messages = null;
        messages = new String[5];

        gridSize = 4;

        message = null;
        actionPending = false;
        warning = false;

        buffer = null;
        menuCursor = 0;
        secondaryDistance = 0;
        comboCount = 0;
        characterId = 0;
        this.coins = 0;
        menuX = 0;

        cooldowns = new int[4];
        effectTimers = new int[300];

        cityId = -1;

        this.itemTotals = new int[GameData.items.length];
        this.itemOffsets = new int[GameData.items.length];
        this.itemTimers = new int[GameData.items.length];
        this.itemMarks = new int[GameData.items.length];
        this.itemOrder = new int[GameData.items.length];

        GameCanvas2.pendingIndex = -1;

        boxWidth = 208;
        boxHeight = 80;
        // 344 - (208 >> 1) = 240.
        boxX = 344 - (boxWidth >> 1);
        boxY = 30;

        inGame = true;

        // Math.min(60, 80) is 60, so panelX = 240 - 60 - 8 = 172.
        panelSize = Math.min(60, 80);
        panelX = 240 - panelSize - 8;
        panelMargin = 8;

        world.reset();
        EffectPool.reset();
        PlayerData.reset();

        // A resumed game with a saved level starts with bonus 0. Otherwise mode is cleared and
        // bonus is set to -3. currentBank is -1 either way, so startLevel's currentBank == 0
        // branch does not apply to the first level after a reset.
        if (this.game.resumed && this.game.savedLevel != 0) {
            currentBank = -1;
            bonus = 0;
        } else {
            currentBank = -1;
            mode = (byte) 0;
            bonus = -3;
        }
    }

    public void release() {
        // -1 means no portrait is registered.
        if (endSoundId != -1) {
            ImageBank.unload(endSoundId);
            endSoundId = -1;
        }

        PlayerData.release();

        if (this.world != null) {
            world.release();
            world = null;
        }

        if (this.hud != null) {
            TaskScheduler.clear();
            hud = null;
        }
    }

    public void updateState2() {
        // Entry actions run once, on the first frame after state changes. inputFlags and the frame
        // counter are cleared for every new state.
        if (this.state == activeState)
            return;

        this.inputFlags = 0;

        GameCanvas2.frameCount = 0;

        switch (this.state) {
            case 40:
                startLevel();
                break;
            case 41:
                onStart();
                break;
            case 42:
                enterState42();
                break;
            case 43:
                enterState43();
                break;
            case 45:
                showHeadLabel();
                break;
            case 46:
                initIntro();
                break;
            case 47:
                initShipSelect();
                break;
            case 48:
                buildMenu();
                break;
            case 49:
                resetSlotStates();
                break;
            case 50:
                updateWait();
                break;
            case 51:
                initDialResources();
                break;
            case 52:
                initStarMap();
                break;
            default:
                break;
        }

        // baseState must take the old activeState before activeState is overwritten. If these two
        // lines were swapped, baseState would equal the new state.
        this.baseState = activeState;
        this.activeState = this.state;
    }

    public void leaveState() {
        switch (activeState) {
            case 40:
                updateIntro();
                break;
            case 41:
                updatePlaying();
                break;
            case 42:
                updateState42();
                break;
            case 43:
                updateState43();
                break;
            case 44:
                updateState44();
                break;
            case 45:
                updateSelection();
                break;
            case 46:
                updateOpening();
                break;
            case 47:
                updateShipSelect();
                break;
            case 48:
                updateGame();
                break;
            case 49:
                resolveCollisions();
                break;
            case 50:
                updateTextPage();
                break;
            case 51:
                updateAnimation();
                break;
            case 52:
                updateStarMap();
                break;
            default:
                break;
        }

        // states below 40 are handled by the owning canvas
        if (this.state < 40) {
            // Codes below 40 belong to the owning canvas. The request goes out through
            // GameCanvas2.nextState, and state is set back to activeState so that updateState2
            // does not treat it as a change here.
            GameCanvas2.nextState = this.state;
            this.state = this.activeState;
        }
    }

    public void paintState(Graphics g) {
        switch (this.activeState) {
            case 40:
                paintIntro(g);
                break;
            case 41:
                paintPlaying(g);
                break;
            case 42:
                paintState42(g);
                break;
            case 43:
                paintState43(g);
                break;
            case 44:
                paintState44(g);
                break;
            case 45:
                paintSelection(g);
                break;
            case 46:
                paintBackground(g);
                break;
            case 47:
                paintShipSelect(g);
                break;
            case 48:
                renderMenu(g);
                break;
            case 49:
                renderWithOverlay(g);
                break;
            case 50:
                renderPortrait(g);
                break;
            case 51:
                drawDial(g);
                break;
            case 52:
                paintStarMap(g);
                break;
            default:
                break;
        }
    }

    public void onKeyAction(int keyCode) {
        switch (this.activeState) {
            case 41:
                onAction(keyCode);
                break;
            case 45:
                onSelectionKey(keyCode);
                break;
            case 47:
                handleShipSelectKey(keyCode);
                break;
            case 48:
                handleMenuKey(keyCode);
                break;
            case 49:
                handleSlotKey(keyCode);
                break;
            case 50:
                handleAdvanceKey(keyCode);
                break;
            case 51:
                handleKey(keyCode);
                break;
            case 52:
                handleKey2(keyCode);
                break;
            default:
                break;
        }

        if (this.state < 40) {
            GameCanvas2.nextState = this.state;
            this.state = this.activeState;
        }
    }

    public void onKeyReleased(int keyCode) {
        if (activeState == 41) {
            // Releasing a direction clears the bit its press set in onAction: 2 clears 1, 4 clears
            // 8, 6 clears 2 and 8 clears 4. Other states ignore releases.
            switch (keyCode) {
                case 2:
                    inputFlags &= ~1;
                    break;
                case 4:
                    inputFlags &= ~8;
                    break;
                case 6:
                    inputFlags &= ~2;
                    break;
                case 8:
                    inputFlags &= ~4;
                    break;
                default:
                    break;
            }
        }
    }

    private void startLevel() {
        // specialCooldowns is indexed by specialType - 1, so specialType must be at least 1
        // whenever specialLevel > 0. The shake path fades for 50 + 5 = 55 frames; the other path
        // fades for 3.
        if (currentBank == 0 && mode != 1 && mode != 2 && mode != 0) {
            shakeFrames = 5;
            GameCanvas2.fadeCounter = 50 + shakeFrames;
            if (PlayerData.specialLevel > 0 && mode != 24)
                cooldowns[0] = GameData.specialCooldowns[PlayerData.specialType - 1];
        } else {
            GameCanvas2.fadeCounter = 3;
        }

        dirty = false;

        phase = 0;
        pendingAction = -1;
        lastTarget = -1;
        countdown = 0;
        resultFlag = 0;
    }

    private void updateIntro() {
        game.setMusicState((byte) 1);

        // Fade convention: a positive fadeCounter counts down to 0. At 0, loadLevel runs one step
        // per frame until its last phase sets -2. From -2 the counter counts up, and at -1 state
        // switches to pendingAction2.
        if (GameCanvas2.fadeCounter > 0) {
            GameCanvas2.fadeCounter--;
            if (shakeFrames > 0) {
                shakeFrames--;
                if (shakeFrames > 0) {
                    // The offset alternates with frame parity: +1 on even frames, -1 on odd ones.
                    shakeOffset = 1 - ((GameCanvas2.frameCount % 2) << 1);
                } else {
                    shakeOffset = 1 - ((GameCanvas2.frameCount % 2) << 1);
                    // Reloading shakeFrames to 5 keeps the shake running for the whole fade
                    // instead of stopping after five frames.
                    shakeFrames = 5;
                }
            }
        } else if (GameCanvas2.fadeCounter == 0) {
            shakeFrames = 0;
            shakeOffset = 0;

            game.notified = true;

            loadLevel();
        } else if (GameCanvas2.fadeCounter < 0) {
            GameCanvas2.fadeCounter++;
            if (GameCanvas2.fadeCounter == -1) {
                state = pendingAction2;
            }
        }
    }

    // Loads the level one step per frame; phase drives the progress bar.
    private void loadLevel() {
        // Phase order: 0 resets the scheduler and enters the screen, phases 1 to layerCount + 1
        // load layers 0 to layerCount, then four setup phases follow. For example, with layerCount
        // 3, layers load at phases 1-4 and setup runs at 5-8.
        if (phase == 0) {
            TaskScheduler.reset();

            enterScreen();

            phase = 1;
        } else if (phase <= world.layerCount + 1) {
            world.loadLayer(phase - 1);
            phase++;
        } else if (phase == (world.layerCount + 1) + 1) {
            activeIds = new int[world.spriteCount + 50];

            // The player sprite is bound only while PlayerData.player is null. When it is already
            // set, this step leaves the existing player data alone.
            if (PlayerData.player == null) {
                PlayerData.player = world.sprites[world.playerIndex];

                if (game.resumed) {
                    PlayerData.restore();
                } else
                    PlayerData.reset();
            }

            world.sprites[world.playerIndex].flashing = false;
            world.sprites[world.playerIndex].damaged = false;

            // Mode 0 refills health to base plus bonus and resets stat 0.
            if (mode == 0) {
                world.sprites[world.playerIndex].health = world.sprites[world.playerIndex].baseHealth + PlayerData.bonusHealth();
                PlayerData.stats[0] = PlayerData.baseStats[0];
            }

            // bonus -1 gives the player 2 respawns.
            if (bonus == -1) {
                world.sprites[world.playerIndex].respawns = 2;
                addMessage2(world.playerIndex, (byte) 3);
                world.sprites[world.playerIndex].setAnimation((short) 111);
            }

            phase++;
        } else if (phase == (world.layerCount + 1) + 2) {
            world.camera.reset();

            // A map narrower than the screen is centered. For example, 12 tiles with shift 4 is
            // 192 px, so cameraX = (240 - 192) >> 1 = 24.
            if (((world.tilesWide) << (world.tileShiftX)) < 240) {
                cameraX = (240 - ((world.tilesWide) << (world.tileShiftX))) >> 1;
            } else {
                cameraX = 0;
            }
            if ((((world.tilesHigh) << (world.tileShiftY))) < 320) {
                cameraY = (320 - (((world.tilesHigh) << (world.tileShiftY)))) >> 1;
            } else {
                cameraY = 0;
            }
            phase++;
        } else if (phase == (world.layerCount + 1) + 3) {
            collectVisible();

            refreshSpriteStates();

            // With control flag 8, every enemy of another team gets a sight range of map width
            // plus height in pixels and a quarter of its speed.
            if ((controlFlags & 8) == 8) {
                for (int i = world.spriteCount - 1; i >= 0; i--) {
                    if (world.sprites[i].kind == 2 && world.sprites[i].team != world.sprites[world.playerIndex].team) {
                        world.sprites[i].sightRange = (short) ((world.tilesHigh << world.tileShiftY) + (world.tilesWide << world.tileShiftX));
                        world.sprites[i].speed >>= 2;
                    }
                }
            }

            targetIndex = -1;

            // Scanning downward picks the highest-indexed sprite with role 10. targetIndex stays
            // -1 when there is none.
            for (int i = world.spriteCount - 1; i >= 0; i--) {
                if (world.sprites[i].role == 10) {
                    targetIndex = i;
                    break;
                }
            }

            phase++;
        } else if (phase == (world.layerCount + 1) + 4) {
            // This last phase does not advance phase. Setting fadeCounter to -2 keeps updateIntro
            // from calling loadLevel again. The next state is 46 when scheduled tasks are waiting,
            // otherwise 41.
            if (TaskScheduler.isPending())
                pendingAction2 = 46;
            else
                pendingAction2 = 41;

            GameCanvas2.fadeCounter = -2;
            game.notified = false;

            // currentBank records the mode just loaded, and startLevel compares it with 0 when the
            // next level is entered.
            currentBank = mode;
        }
    }

    private void paintIntro(Graphics graphics) {
        if (GameCanvas2.fadeCounter > 0) {
            if (currentBank == 0 && mode != 1 && mode != 2 && mode != 0) {
                // The background scrolls one pixel per frame while fadeCounter is below 40.
                if (GameCanvas2.fadeCounter < 40)
                    bgOffsetY++;

                paintScene(graphics);
            }
            if (GameCanvas2.fadeCounter < 3) {
                Util.fade(graphics, 0, 0, 240, 320, 0, GameCanvas2.fadeCounter);
            }
        } else if (GameCanvas2.fadeCounter == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xff000000);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setClip(12, 147, 29, 26);
            // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT. The right spinner is anchored at 228,
            // which is the clip's right edge (199 + 29).
            graphics.drawImage(ImageBank.images[GameCanvas2.spinnerFrame], 12, 147, 20);
            graphics.setClip(199, 147, 29, 26);
            graphics.drawImage(ImageBank.images[GameCanvas2.spinnerFrame], 228, 147, 24);
            graphics.setClip(0, 0, 240, 320);

            // loading bar
            graphics.setColor(0x00225b);
            graphics.fillRect(34, 154, 172, 12);
            graphics.setColor(0x3795e9);
            graphics.drawLine(34, 153, 206, 153);
            graphics.drawLine(34, 166, 206, 166);
            graphics.setColor(0x54fff1);
            // The bar grows with phase over layerCount + 6 steps. With layerCount 4 at phase 5 it
            // is 5 * 172 / 10 = 86 px wide.
            graphics.fillRect(34, 155, phase * 172 / (world.layerCount + 6), 10);
        } else if (GameCanvas2.fadeCounter < 0) {
            paintScene(graphics);
            Util.fade(graphics, 0, 0, 240, 320, 0, GameCanvas2.fadeCounter);
        }
    }

    public void onStart() {
    }

    // ------------------------------------------------------------------
    //  Playing state
    // ------------------------------------------------------------------

    private void updatePlaying() {
        game.setMusicState((byte) 1);

        // Same fade convention as the intro. A positive counter counts down and switches to
        // pendingAction2 at 1, a negative one counts up, and play does not run during either.
        if (GameCanvas2.fadeCounter > 0) {
            GameCanvas2.fadeCounter--;
            if (GameCanvas2.fadeCounter == 1) {
                state = pendingAction2;
            }
            return;
        } else if (GameCanvas2.fadeCounter < 0) {
            GameCanvas2.fadeCounter++;
            return;
        }

        // Special attack: countdown runs for 50 frames and freezes normal play. While it is above
        // 7, every even frame gives a random one of the 300 effect cells 5 frames if that cell is
        // idle. At 0 the hit resolves.
        if (countdown > 0) {
            countdown--;

            for (int i = effectTimers.length - 1; i >= 0; i--)
                if (effectTimers[i] > 0)
                    effectTimers[i]--;

            if (countdown > 7) {
                if (countdown % 2 == 0) {
                    int rnd = Util.random(300);
                    if (effectTimers[rnd] == 0)
                        effectTimers[rnd] = 5;
                }
            } else if (countdown == 0) {
                // hit every living enemy that is on screen
                for (int i = activeCount - 1; i >= 0; i--) {
                    // Only living enemies are hit: kind 2, state neither 0 nor 8, and position
                    // inside the 240x320 view with edges included.
                    if (world.sprites[activeIds[i]].kind != 2 || world.sprites[activeIds[i]].state == 8 || world.sprites[activeIds[i]].state == 0 || world.sprites[activeIds[i]].posX < world.camera.x || world.sprites[activeIds[i]].posX > (world.camera.x + 240) || world.sprites[activeIds[i]].posY < world.camera.y || world.sprites[activeIds[i]].posY > (world.camera.y + 320)) {
                        continue;
                    }
                    collideWith(world.sprites[activeIds[i]].health, world.sprites[activeIds[i]].posX, world.sprites[activeIds[i]].posY - world.sprites[activeIds[i]].height - 2, 0);
                    world.sprites[activeIds[i]].setAnimation((short) 110);
                    // The change passed is minus the enemy's current health.
                    setUnitState(activeIds[i], -world.sprites[activeIds[i]].health);
                }
            }

            return;
        }

        // Cooldowns tick only on normal frames, never during fades or the special countdown.
        for (int i = 3; i >= 0; i--) {
            if (cooldowns[i] > 0) {
                cooldowns[i]--;
            }
        }

        if (shakeFrames > 0) {
            shakeFrames--;
            if (shakeFrames > 0) {
                // In play the shake is 2 px: +2 on even frames, -2 on odd ones.
                shakeOffset = 2 - ((GameCanvas2.frameCount % 2) << 2);
            } else {
                shakeOffset = 0;
            }
        }

        updateState();

        if (GameCanvas2.debugMode)
            updateResources();

        TaskScheduler.advance();
        collectVisible();

        updateSprites();

        // While a text page is shown (dataFlag > 0), the player tick, the second sprite pass and
        // the camera are frozen. paintPlaying draws the text instead of the HUD.
        if (dataFlag > 0) return;

        tickPlayer();
        updateSprites2();

        world.camera.update();

        // actionPending lasts one frame: key 5 sets it, and it is cleared after the frame's
        // updates.
        actionPending = false;
    }

    public void paintPlaying(Graphics g) {
        // Nothing is drawn once state has moved on but the next entry has not run yet.
        if (this.state != 41)
            return;

        paintScene(g);

        if (dataFlag > 0)
            paintTextLines(g);
        else {
            paintHud(g);

            if (delayCounter > 0)
                paintCounter(g);

            if (messageTimer > 0 && state == 41)
                paintMessages(g);

            if (GameCanvas2.fadeCounter != 0)
                Util.fade(g, 0, 0, 240, 320, 0, GameCanvas2.fadeCounter);
        }
    }

    private void onAction(int keyCode) {
        // Keys are ignored while a state change is pending, a text page is up, a fade runs or the
        // special countdown is active.
        if (state != activeState)
            return;

        if (dataFlag != 0)
            return;

        if (GameCanvas2.fadeCounter != 0)
            return;

        if (countdown != 0)
            return;

        switch (keyCode) {

            // use the selected item
            case 1: {
                // Using an item needs control flag 1, energy, a player state other than 6, a
                // selected item and stock. Under autoPlay the stock check is skipped and nothing
                // is consumed.
                if ((controlFlags & 1) == 1 && PlayerData.energy > 0 && world.sprites[world.playerIndex].state != 6 && PlayerData.selectedItem != 0 && (PlayerData.itemCounts[PlayerData.selectedItem] > 0 || autoPlay)) {
                    if (!autoPlay)
                        PlayerData.itemCounts[PlayerData.selectedItem]--;

                    addMessage2(world.playerIndex, (byte) 6);

                    if (PlayerData.selectedItem == 1) {
                        useItemOne();
                        break;
                    }
                    // Item 2 fires only while no pendingAction is set.
                    if (PlayerData.selectedItem == 2 && pendingAction == -1) {
                        useItemTwo();
                        break;
                    }
                    if (PlayerData.selectedItem == 3) {
                        useItemThree();
                    }
                }
                break;
            }

            case 2: {
                // Direction keys set a movement bit only while the player state is 4 or less. In
                // state 5 they clear warning instead.
                if (world.sprites[world.playerIndex].state <= 4) {
                    inputFlags |= 1;
                    break;
                }

                if (world.sprites[world.playerIndex].state == 5) {
                    warning = false;
                }
                break;
            }

            case 3: {
                if (autoPlay)
                    PlayerData.skillLevel = (byte) Math.min(8, PlayerData.skillLevel + 1);
                break;
            }

            case 4: {
                if (world.sprites[world.playerIndex].state <= 4) {
                    inputFlags |= 8;
                    break;
                }

                if (world.sprites[world.playerIndex].state == 5) {
                    warning = false;
                }
                break;
            }

            case 5: {
                // Attack works only in player states 3 or 4. In state 5 the key raises warning.
                if ((controlFlags & 1) == 1 && world.sprites[world.playerIndex].health > 0) {
                    if (world.sprites[world.playerIndex].state != 3 && world.sprites[world.playerIndex].state != 4) {
                        if (world.sprites[world.playerIndex].state == 5) {
                            warning = true;
                        }
                    } else {
                        world.sprites[world.playerIndex].attack = PlayerData.attackFor(0);
                        addMessage2(world.playerIndex, (byte) 5);
                    }
                }

                // Control flag 2 keeps key 5 from setting actionPending.
                if ((controlFlags & 2) != 2)
                    actionPending = true;

                break;
            }

            case 6: {
                if (world.sprites[world.playerIndex].state <= 4) {
                    inputFlags |= 2;
                    break;
                }

                if (world.sprites[world.playerIndex].state == 5) {
                    warning = false;
                }
                break;
            }

            // special attack
            case 7: {
                // The special needs zero cooldown, flag 1 set, flag 2 clear, a special level and a
                // mode outside 31..35, and using it restarts the cooldown. Under autoPlay the
                // countdown starts without these checks.
                if (cooldowns[0] == 0 && (controlFlags & 1) == 1 && (controlFlags & 2) != 2 && PlayerData.specialLevel > 0 && (mode < 31 || mode > 35)) {
                    countdown = 50;
                    cooldowns[0] = GameData.specialCooldowns[PlayerData.specialType - 1];
                    break;
                }

                if (autoPlay)
                    countdown = 50;

                break;
            }

            case 8: {
                if (world.sprites[world.playerIndex].state <= 4) {
                    inputFlags |= 4;
                    break;
                }

                if (world.sprites[world.playerIndex].state == 5) {
                    warning = false;
                }
                break;
            }

            case 9: {
                if (autoPlay)
                    PlayerData.itemLevels[PlayerData.selectedItem] = (byte) Math.min(GameData.maxItemLevels[PlayerData.selectedItem], PlayerData.itemLevels[PlayerData.selectedItem] + 1);

                break;
            }

            case 10: {
                if (world.sprites[world.playerIndex].health > 0) {
                    cursor.page = 0;
                    // This goes straight to state 50, with no fade.
                    state = 50;
                }
                break;
            }

            case 11: {
                if (inGame) {
                    inGame = false;
                    world.hidePanel();
                    break;
                }
                inGame = true;
                world.showPanel(panelSize);
                break;
            }

            case 12: {
                if (world.sprites[world.playerIndex].health > 0) {
                    cursor.page = 4;
                    pendingAction2 = 50;
                    // On the next updatePlaying, fadeCounter 2 drops to 1, and that frame switches
                    // to state 50.
                    GameCanvas2.fadeCounter = 2;
                    cursor.openedInGame = true;
                }
                break;
            }

            default:
                break;
        }
    }

    private void showHeadLabel() {
        GameCanvas2.textBox.setFont(GameCanvas2.textFont);
        GameCanvas2.textBox.setSize(198, 36);
        GameCanvas2.textBox.setColor(0xffffff);

        game.textPos = 0;
        subIndex = 0;

        // Each script entry is {speaker, text index}, and speaker also names the "head" portrait
        // image.
        GameCanvas2.textBox.setText(Texts.lines[Dialogs.scripts[lastResult][subIndex][1]]);
        PlayerData.player.moveX = 0;
        PlayerData.player.moveY = 0;

        endSoundId = ImageBank.register("head" + Dialogs.scripts[lastResult][subIndex][0]);
        GameCanvas2.imageBank.load(endSoundId);
    }

    private void updateSelection() {
        game.setMusicState((byte) 1);

        if (messageTimer > 0) return;

        if (game.textPos >= GameCanvas2.textBox.length()) {

            // When the current line is fully shown, the next entry starts and the portrait is
            // swapped. The old portrait is unloaded before the next is registered, so at most one
            // is held. After the last entry the dialog resolves.
            if (subIndex < Dialogs.scripts[lastResult].length - 1) {
                subIndex++;

                game.textPos = 0;
                GameCanvas2.textBox.setText(Texts.lines[Dialogs.scripts[lastResult][subIndex][1]]);

                ImageBank.unload(endSoundId);
                ImageBank.flush();
                endSoundId = -1;

                endSoundId = ImageBank.register("head" + Dialogs.scripts[lastResult][subIndex][0]);
                GameCanvas2.imageBank.load(endSoundId);
            } else
                resolveState();
        }

        updateSprites();

        updateWait2();
    }

    private void paintSelection(Graphics g) {
        paintScene(g);

        if (messageTimer > 0)
            paintMessages(g);
        else {

            g.setClip(0, 0, 240, 320);

            // speaker portrait: 0 on the left, otherwise on the right
            if (Dialogs.scripts[lastResult][subIndex][0] != -1 && endSoundId > -1 && ImageBank.images[endSoundId] != null) {
                if (Dialogs.scripts[lastResult][subIndex][0] == 0) {
                    // The portrait's bottom edge sits 8 px into the 48 px panel: y = 320 - 48 -
                    // height + 8.
                    g.drawImage(ImageBank.images[endSoundId], 2, 320 - bottomHeight - ImageBank.images[endSoundId].getHeight() + 8, Graphics.TOP | Graphics.LEFT);
                } else
                    g.drawImage(ImageBank.images[endSoundId], 238, 320 - bottomHeight - ImageBank.images[endSoundId].getHeight() + 8, Graphics.TOP | Graphics.RIGHT);
            }

            Util.drawPanel(g, 0, 320 - bottomHeight, 240, bottomHeight);

            g.setClip(0, 0, 240, 320);

            // Text is no longer drawn once textPos reaches its length.
            if (game.textPos < GameCanvas2.textBox.length()) {
                GameCanvas2.textBox.draw(g, 16, 278, game.textPos);
            }
        }
    }

    private void onSelectionKey(int keyCode) {

        if (messageTimer > 0) return;

        switch (keyCode) {

            // advance the text
            case 5: {
                // Each press reveals one more step, and updateSelection moves on when textPos
                // reaches the text length.
                game.textPos++;
                break;
            }

            // skip the dialog
            case 10: {
                // Skipping resolves the dialog at once and frees the portrait.
                resolveState();
                ImageBank.unload(endSoundId);
                ImageBank.flush();
                endSoundId = -1;

                break;
            }

            default:
                break;
        }
    }
}
