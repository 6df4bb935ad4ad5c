/*
 * Runs the game side of a 240x320 canvas as a state machine over codes 40 to 52. enterState runs a
 * state's entry action once, and updateActiveState, paintState and onKeyAction dispatch on
 * activeState; codes below 40 go out through GameCanvas2.targetState. During play each frame
 * rebuilds the depth-sorted list of nearby sprites, steps their AI, respawns and collisions, and
 * lets ScriptStep triggers change node, queue and state data. Static fields (mode, currentBank,
 * controlFlags, siteIndex, mailAlert) are shared by buildCode, updateState, the HUD and the save
 * format. A second constructor decrypts a bundled resource, paints its image while run counts
 * frames, then raises loadCount and starts the game through the MIDlet.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game-side state machine for states 40 to 52. enterState runs the entry actions, updateActiveState
 * runs the per-frame update, and paintState and onKeyAction dispatch on activeState. Codes below
 * 40 are passed to GameCanvas2.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Owning canvas. Fade timers, the text panel, fonts, image ids and the shared tick are read
     * through it, sometimes through static access on GameCanvas2.
     */
    GameCanvas2 game;
    /**
     * Sprites, anchors, layers, effects and camera of the loaded map. release sets it to null, so
     * no update or paint may run after that.
     */
    Level world;
    TaskScheduler scheduler;
    /**
     * Full-screen menu driven in state 50; onAction and onCommand choose its screen before
     * switching to 50.
     */
    MenuScreen menuScreen;

    /**
     * State taken when a fade or wait timer finishes. loadLevel, onAction, onCommand, onStarMapKey
     * and script opcode -8 set it before arming a timer.
     */
    private int nextState;

    /**
     * Requested state. Handlers write it, enterState compares it with activeState to detect a
     * change, and values below 40 are handed to GameCanvas2.targetState.
     */
    public int state;
    /**
     * State whose update, paint and key handlers run. It changes only at the end of enterState,
     * after the entry action.
     */
    protected int activeState;
    /**
     * The activeState before the last change. Dialogs, text pages, menus and the dial return to it
     * when they close.
     */
    protected int baseState;

    /**
     * ImageBank index of the portrait or ending picture currently held, -1 when none is held.
     */
    public static int pictureImage;
    /**
     * Spawn option for the next level: -1 makes loadLevel revive the player with 2 respawns, state
     * 3 and animation 111; other values seen are 0 and -3.
     */
    public static int bonus;
    /**
     * Map code of the level to load next. buildCode, refreshMusic, updateSites and the HUD test it
     * by ranges, and saveState stores it.
     */
    public static byte mode;
    /**
     * Mode of the level currently shown. loadLevel copies mode into it on its last phase; reset
     * sets -1 so no level matches it yet.
     */
    public static byte currentBank;

    /**
     * Sprite indices near the camera, filled and sorted by collectVisible each frame. loadLevel
     * sizes it at spriteCount + 50.
     */
    private int[] activeIds;
    private int activeCount;

    /**
     * Held direction bits from onAction: 1 up, 2 right, 4 down, 8 left. onKeyReleased clears them
     * and enterState zeroes them on each change.
     */
    public byte inputFlags;

    /**
     * Row of Dialogs.scripts played in state 45.
     */
    private int dialogIndex;
    /**
     * Entry of the current dialog row; column 0 of an entry is the speaker and column 1 the
     * GameStrings line.
     */
    private int subIndex;
    /**
     * Scheduler slot removed when a dialog ends inside play or a scene; -1 means none.
     */
    private int dialogSlot;
    /**
     * Height in pixels of the dialog box at the bottom of the screen.
     */
    private int bottomHeight;

    /**
     * Loading step of loadLevel, also used to size the progress bar.
     */
    public int phase;
    /**
     * Inset in pixels of the HUD and the counter from the screen edge.
     */
    public int hudMargin;
    // buffer[0] holds the entry count, the entries follow
    public int[] buffer;
    public int menuCursor;
    /**
     * Per-axis step shared as scratch by stepUnit, chaseTarget and tryMove; its value only matters
     * inside one call.
     */
    public int stepY;
    /**
     * Sprite index of the unit that opened the talk menu.
     */
    public int talkerIndex;
    public short characterId;
    /**
     * Node id of the highlighted menu row, or -1 on the talk or cancel row.
     */
    public int selectedNode;
    public int menuX;
    public byte extraByte;
    public int counter;
    public boolean dirty;
    /**
     * Frames of screen shake left. Play counts it down; the intro restarts it at 5 until the fade
     * ends.
     */
    public int shakeFrames;
    /**
     * Pixel offset added to the horizontal draw position of layers and sprites while shaking;
     * sprites also move down by half of it.
     */
    public int shakeOffset;
    /**
     * Screen offsets that centre a map smaller than 240x320; 0 for larger maps.
     */
    public int cameraX;
    public int cameraY;
    public static byte controlFlags;
    /**
     * Time of the last tint rebuild; -1 makes the next updateTint rebuild whatever the period.
     */
    public long lastTintTime;
    /**
     * 60x80 tint image that paintLight tiles over the screen; null until updateTint builds one.
     */
    public Image background;
    /**
     * Period of the hour from 0 to 7, set by updateTint.
     */
    public byte dayPeriod;
    public static byte choice;

    /**
     * Toast queue of up to 5 texts; messages[0] is shown and the rest move up when it expires.
     */
    private String[] messages;
    /**
     * Frames left for messages[0]; paintMessages counts it down on each paint.
     */
    private int messageTimer;
    /**
     * Text shown by the pages of states 47 and 49.
     */
    private String message;

    /**
     * Set for one frame by action key 5 when control flag 2 is clear; matchesFlags needs it when
     * bit 2 of a trigger's flags is set.
     */
    public static boolean actionPending;
    /**
     * Whether the minimap is drawn; the star map and key 11 change it and enterScreen applies it
     * to the world.
     */
    public static boolean panelShown;
    public static int panelX;
    public static int panelY;
    public static int panelSize;
    /**
     * When true, items are not consumed and keys 3, 7 and 9 grant skill, special attack and weapon
     * levels.
     */
    public static boolean autoPlay;
    /**
     * Location code of the current map; refreshSelection looks it up in GameData2.locationIds to
     * get siteIndex.
     */
    public static byte currentSlot;
    public static int tickValue;

    /**
     * Frames left of the victory or defeat banner. While above 0 the player and camera are frozen
     * and play leaves with state 40 when it reaches 0.
     */
    public byte resultTimer;

    /**
     * Outcome of the level: 0 undecided, 1 victory, 2 defeat.
     */
    public static byte resultFlag;

    /**
     * Countdown of timed maps, armed by buildCode; updateState decides the result when it runs out
     * and paintCounter shows it divided by 10.
     */
    public int delayCounter;
    /**
     * Milliseconds left until the current location's ready time, or -1 when it has none.
     */
    public long markTime;

    public static boolean warning;

    /**
     * ImageBank index of the city background, -1 when not loaded; paintBackground chooses the sky
     * when it is -1.
     */
    public int cityId;
    public CityCache cityCache;

    /**
     * Per-animation tick counters for the city background, one per GameData2.codeLevels entry.
     */
    public int[] cityTicks;
    /**
     * Current frame of each city animation, derived from its tick by cityCache.frameIndex.
     */
    public int[] cityFrames;
    /**
     * Animation set of each entry, from cityCache.lookup of its code level.
     */
    public int[] citySets;
    /**
     * Clip chosen in each set, picked from the player's level count.
     */
    public int[] cityClips;
    /**
     * Frame count of each clip; paintBackground restarts the clip when its frame reaches this
     * minus 1.
     */
    public int[] cityFrameCounts;

    /**
     * Total number of glyphs in resultLines; the banner's timer adds it to 14.
     */
    public int resultGlyphCount;
    /**
     * Glyph indices of the banner, one array per line, taken from Tables.victoryLines or
     * Tables.defeatLines.
     */
    public int[][] resultLines;
    /**
     * Horizontal parallax offset of the city image, recomputed each paint.
     */
    public int bgOffsetX;
    /**
     * Vertical offset of the city image; enterScreen sets -8 and the intro scroll raises it one
     * pixel per frame.
     */
    public int bgOffsetY;
    /**
     * Index of the highest sprite with typeId 10, -1 when none. moveSprites skips it, and its
     * state 3 means defeat in updateState.
     */
    public int targetIndex;
    //dial level data
    public byte markBits;
    /**
     * Mark under the cursor, 0 to 7.
     */
    public byte selectedMark;
    /**
     * Pointer position from 0 to 15, two steps per mark, so mark m sits at 2m.
     */
    public byte dialAngle;
    /**
     * Top-left screen position of the dial image, centred by initDialResources.
     */
    public int dialX;
    public int dialY;
    //星图状态变量
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    /**
     * Star map entry currently chosen; indexes GameData2.locations and GameData2.stars.
     */
    public int selectedIndex;
    /**
     * World point of the galaxy shown at the centre of the box; it eases toward the selected
     * location.
     */
    public int viewCenterX;
    public int viewCenterY;
    public int previousIndex; //目标地点的序号
    /**
     * Frames left of the view move after a selection change; 4 at its start.
     */
    public int easeSteps;
    /**
     * How far the location label is revealed, counted up one per frame up to labelLength.
     */
    public int labelStep;
    /**
     * Reveal steps of the label: 3 for brackets, leader and underline, plus one per caption
     * character.
     */
    public int labelLength;
    /**
     * Which star map entries are shown and selectable; initStarMap fills it from node states.
     */
    public boolean[] flags;
    /**
     * Characters of the selected entry's caption.
     */
    public char[] charBuffer;
    //label
    public int labelColor;

    /**
     * Spawn slot of the item-2 marker, -1 when none.
     */
    public static int markerIndex;
    /**
     * Sprite last marked by the item-2 marker, so the next pick differs.
     */
    public static int lastTarget;
    /**
     * Frames left of the special attack; key 7 starts it at 50 and play is suspended while it
     * runs.
     */
    public static int countdown;
    /**
     * Four countdowns ticked each play frame; cooldowns[0] gates the special attack and drives its
     * HUD bar.
     */
    public static int[] cooldowns;
    /**
     * One timer per 16-pixel screen cell, 15 columns by 20 rows, counted down during the special
     * attack and drawn by paintMarkers.
     */
    public static int[] effectTimers;

    public static int score;
    /**
     * Width of the widest menu label, at least 64.
     */
    public int maxWidth;
    /**
     * 1 for talkers of typeId 10 or 101, where the last row cancels; 0 otherwise, where row 0
     * starts a talk.
     */
    public byte menuMode;
    public boolean shown;
    public boolean active;
    public int stepX;
    public byte direction;
    public int viewX;
    public int viewY;
    public int key;
    public static int timer;
    private int tickCount;

    public static int lastKey;
    /**
     * HUD alert: -1 no queued entry, 1 entries waiting, 2 at least one entry also has flag bit 2.
     */
    public static byte mailAlert = -1;
    /**
     * Body box of the current target in moveAttacker, as x, y, width, height.
     */
    private int[] targetBounds;

    private int scoreValue;
    private int[] scoreDigits;
    private int[] rankList;
    private int[] rankScores;
    private int rankIndex;
    private int rankCount;

    /**
     * Twenty strings; loadResources fills them with the decimal form of 4-byte values and the
     * splash paint passes each once through decodeString.
     */
    private static String[] stringTable;
    /**
     * Raw bytes of the bundled resource read at class load, then the decrypted output, then null
     * once the image is built.
     */
    private static byte[] data;

    private int paintCount = 0;
    /**
     * Milliseconds per splash frame.
     */
    private int frameDelay                       = 64;
    /**
     * Total milliseconds of splash frames: run loops until elapsedTime reaches it, so 2048 / 64
     * gives 32 shown frames.
     */
    private long lastSpawnTime        = 2048;

    /**
     * Splash time counted by run, in steps of frameDelay; the verifyChecksum methods subtract it.
     */
    private static long elapsedTime              = 0;
    private static MIDlet midlet          = null;

    /**
     * Splash image decoded from the payload, drawn centred while loadCount is below 1.
     */
    private Image iconImage                    = null;

    /**
     * Value that byte 0 of the payload must hold, which is 2.
     */
    private byte headerMarker = 1 + 1;

    /**
     * 256-byte permutation used by initCipher and cipherBytes.
     */
    private final byte[] keyBuffer = new byte[256];

    /**
     * Two keystream indices carried between cipherBytes calls; initCipher sets both to 0.
     */
    private int hitPoints                   = 0;
    private int minTimer                  = 0;
    /**
     * Five 32-bit digest words, set by resetDigest and advanced by processBlock.
     */
    private int hashA               = 0;
    private int    hashB                   = 0;
    private int    hashC               = 0;
    private int    hashD                 = 0;
    private int    carryOver             = 0;    
    /**
     * Number of bits consumed by processBlock so far; finishDigest adds the buffered tail.
     */
    private long   hashLength				= 0L;
    /**
     * Bytes waiting in blockBuffer for a full 64-byte block.
     */
    private int    bufferedLength            = 0;
    private byte[] blockBuffer             = null;
    private int[] offsetArray               = null;
    /**
     * 0 until run finishes its splash frames; currentTime, openResource and currentDisplayable
     * give 0 or null while it is below 1.
     */
    private static int loadCount                 = 0;

    /**
     * Fixed values; verifyChecksum5, verifyChecksum13 and verifyChecksum18 read checksum5,
     * checksum13 and checksum18.
     */
    private static int checkInt0 = -60365489;
    private static long checkLong1 = 3172024;
    private static int checkInt2 = -1641432914;
    private static long checkLong3 = -507264578;
    private static int checkInt4 = -573938295;
    private static long checksum5 = -72193853;
    private static int checkInt6 = -126577053;
    private static long checkLong7 = 434710134;
    private static int checkInt8 = 821426509;
    private static long checkLong9 = 1228535974;
    private static int checkInt10 = 1518368538;
    private static long checkLong11 = 55411085;
    private static int checkInt12 = 163930757;
    private static long checksum13 = -270746416;
    private static int checkInt14 = -1641432914;
    private static long checkLong15 = -450938748;
    private static int checkInt16 = 456141970;
    private static long checkLong17 = 1250662561;
    private static int checksum18 = 19545;
    private static long checkLong19 = 1475316255;

    static {
        // Runs once when the class loads: allocates the 20 string slots and reads the bundled
        // resource into data, swallowing any failure so data may keep zeros.
        stringTable = new String[20];
        data = new byte[798];
        loadCount = 0;
        Object holder = null;
        byte[] scratch = new byte[798];
        try {
            // The leading slash makes the lookup start at the root of the application's resources.
            InputStream in = "".getClass().getResourceAsStream("/_bb");
            in.read(data);
            in.close();
        } catch (Exception ex) {}
    }

    /**
     * Builds the scheduler, menu and level; reset must still run before enterState, because it
     * allocates messages, cooldowns, effectTimers and the city arrays.
     */
    public GameCanvas(GameCanvas2 game) {
        this.game = game;
        this.scheduler = new TaskScheduler(this);
        this.menuScreen = new MenuScreen(this);
        this.world = new Level();

        PlayerData.init();
        autoPlay = false;
    }

    /**
     * Prepares a new session: clears state and timers, allocates per-session arrays, resets the
     * world and shared tables, and picks the spawn option from whether a saved game continues.
     */
    public void reset() {
        this.baseState = -1;
        this.activeState = -1;
        // State 40 together with activeState -1 makes the next enterState run startLevel.
        this.state = 40;
        pictureImage = -1;
        this.inputFlags = 0;
        shakeFrames = 0;
        dirty = false;
        shakeOffset = 0;
        // The day/night tint is on: the tint of the hour is built here and updateSites keeps it.
        dayNightEnabled = true;
        // -1 forces updateTint to build a tint on its first call.
        lastTintTime = -1L;
        background = null;
        dayPeriod = -1;

        if (dayNightEnabled) {
            updateTint();
        }

        dialogIndex = 0;
        subIndex = 0;
        dialogSlot = 0;
        // Dialog box height; paintDialog places the box and portrait from it.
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
        // Five toast slots; addMessage drops texts when all are full.
        messages = new String[5];

        hudMargin = 4;

        message = null;
        actionPending = false;
        warning = false;

        buffer = null;
        menuCursor = 0;
        stepY = 0;
        talkerIndex = 0;
        characterId = 0;
        this.selectedNode = 0;
        menuX = 0;

        cooldowns = new int[4];
        // 300 cells cover the screen as 15 columns by 20 rows of 16 pixels, the grid paintMarkers
        // uses.
        effectTimers = new int[300];

        cityId = -1;

        // These five arrays must be at least as long as codeLevels, which enterScreen and
        // paintBackground index.
        this.cityTicks = new int[GameData2.codeLevels.length];
        this.cityFrames = new int[GameData2.codeLevels.length];
        this.citySets = new int[GameData2.codeLevels.length];
        this.cityClips = new int[GameData2.codeLevels.length];
        this.cityFrameCounts = new int[GameData2.codeLevels.length];

        GameCanvas2.pendingIndex = -1;

        boxWidth = 208;
        boxHeight = 80;
        // Centres the box on world x 344: 344 - 208 / 2 gives 240.
        boxX = 344 - (boxWidth >> 1);
        boxY = 30;

        panelShown = true;

        // Minimap of 60 pixels in the top-right corner: 240 - 60 - 8 puts its left edge at 172.
        panelSize = Math.min(60, 80);
        panelX = 240 - panelSize - 8;
        panelY = 8;

        world.reset();
        EffectPool.reset();
        GameData.reset();
        PlayerData.reset();
        NodeTable.initialize();

        // A continued game with a nonzero saved level keeps the current mode and starts with bonus
        // 0; otherwise play starts on mode 0 with bonus -3.
        if (this.game.continueGame && this.game.savedLevel != 0) {
            currentBank = -1;
            bonus = 0;
        } else {
            currentBank = -1;
            mode = 0;
            bonus = -3;
        }
    }

    /**
     * Frees the held picture, player data, world and scheduler queue; world and scheduler become
     * null, so no update or paint may follow.
     */
    public void release() {
        if (pictureImage != -1) {
            ImageBank.unload(pictureImage);
            pictureImage = -1;
        }

        PlayerData.release();

        if (this.world != null) {
            world.release();
            world = null;
        }

        if (this.scheduler != null) {
            TaskScheduler.clearQueue();
            scheduler = null;
        }
    }

    /**
     * Runs the entry action once per change of state, then records the old activeState as
     * baseState and makes state active.
     */
    public void enterState() {
        if (this.state == activeState)
            return;

        // Cleared so a direction held in the previous state does not keep moving the hero.
        this.inputFlags = 0;

        // The tick restarts for each state, so blinking and shake start in phase.
        GameCanvas2.tick = 0;

        switch (this.state) {
            case 40:
                startLevel();
                break;
            case 41:
                onStart();
                break;
            case 42:
                initGameOver();
                break;
            case 43:
                initEnding();
                break;
            // State 44 has no entry action; resetFlags runs on its first update instead.
            case 45:
                initDialog();
                break;
            case 46:
                resetSlotStates();
                break;
            case 47:
                initTextPage();
                break;
            case 48:
                buildMenu();
                break;
            case 49:
                initAdvancePage();
                break;
            case 50:
                initMenuScreen();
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

        this.baseState = activeState;
        this.activeState = this.state;
    }

    public void updateActiveState() {
        // Runs one frame of the active state; a handler may set state, and enterState applies the
        // change later.
        switch (activeState) {
            case 40:
                updateLevelLoad();
                break;
            case 41:
                updatePlaying();
                break;
            case 42:
                updateGameOver();
                break;
            case 43:
                updateEnding();
                break;
            case 44:
                resetFlags();
                break;
            case 45:
                updateDialog();
                break;
            case 46:
                updateGame();
                break;
            case 47:
                advanceText();
                break;
            case 48:
                updateWait();
                break;
            case 49:
                updateTextPage();
                break;
            case 50:
                updateMenuScreen();
                break;
            case 51:
                updateDial();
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
            // GameCanvas2.targetState, and state is set back to activeState so that enterState
            // does not treat it as a change here.
            GameCanvas2.targetState = this.state;
            this.state = this.activeState;
        }
    }

    /**
     * Paints the active state; several painters also check state to skip a frame on which a change
     * is pending.
     */
    public void paintState(Graphics g) {
        switch (this.activeState) {
            case 40:
                paintLevelLoad(g);
                break;
            case 41:
                paintPlaying(g);
                break;
            case 42:
                paintGameOver(g);
                break;
            case 43:
                paintEnding(g);
                break;
            case 44:
                clearScreen(g);
                break;
            case 45:
                paintDialog(g);
                break;
            case 46:
                renderWithOverlay(g);
                break;
            case 47:
                renderTextPage(g);
                break;
            case 48:
                renderMenu(g);
                break;
            case 49:
                renderAdvancePage(g);
                break;
            case 50:
                renderMenuScreen(g);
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

    /**
     * Only states 41 and 45 to 52 take keys; after the handler a code below 40 is redirected the
     * same way as in updateActiveState.
     */
    public void onKeyAction(int keyCode) {
        switch (this.activeState) {
            case 41:
                onAction(keyCode);
                break;
            case 45:
                onDialogKey(keyCode);
                break;
            case 47:
                handleTextKey(keyCode);
                break;
            case 48:
                handleMenuKey(keyCode);
                break;
            case 49:
                handleAdvanceKey(keyCode);
                break;
            case 50:
                onMenuScreenKey(keyCode);
                break;
            case 51:
                onDialKey(keyCode);
                break;
            case 52:
                onStarMapKey(keyCode);
                break;
            default:
                break;
        }

        if (this.state < 40) {
            GameCanvas2.targetState = this.state;
            this.state = this.activeState;
        }
    }

    /**
     * Releasing 2, 8, 6 or 4 clears the bit that onAction set for it, so a direction stops when
     * its key comes up.
     */
    public void onKeyReleased(int keyCode) {
        if (activeState == 41) {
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

    /**
     * Entry action of state 40: arms the fade timer and clears level-scoped counters before
     * updateLevelLoad starts loading.
     */
    private void startLevel() {
        // Coming from bank 0 to a mode other than 0, 1 or 2 plays a 55-frame intro with shaking;
        // any other load fades for 3 frames.
        if (currentBank == 0 && mode != 1 && mode != 2 && mode != 0) {
            shakeFrames = 5;
            GameCanvas2.timer = 50 + shakeFrames;
            // The special attack starts charged down, except on mode 24.
            if (PlayerData.specialLevel > 0 && mode != 24)
                cooldowns[0] = GameData.specialCooldowns[PlayerData.specialType - 1];
        } else {
            GameCanvas2.timer = 3;
        }

        dirty = false;

        phase = 0;
        markerIndex = -1;
        lastTarget = -1;
        countdown = 0;
        resultFlag = 0;
    }

    private void updateLevelLoad() {
        // Music state 1 is requested on each frame of this state; the owning canvas decides what
        // it does.
        game.setMusicState((byte) 1);

        // Fade convention: a positive timer counts down to 0. At 0, loadLevel runs one step
        // per frame until its last phase sets -2. From -2 the counter counts up, and at -1 state
        // switches to nextState.
        if (GameCanvas2.timer > 0) {
            GameCanvas2.timer--;
            // During the intro shakeFrames restarts at 5 whenever it runs out, so the shake lasts
            // as long as the timer, alternating +1 and -1 per tick.
            if (shakeFrames > 0) {
                shakeFrames--;
                if (shakeFrames > 0) {
                    shakeOffset = 1 - ((GameCanvas2.tick % 2) << 1);
                } else {
                    shakeOffset = 1 - ((GameCanvas2.tick % 2) << 1);
                    shakeFrames = 5;
                }
            }
        } else if (GameCanvas2.timer == 0) {
            shakeFrames = 0;
            shakeOffset = 0;

            // Flag for the owning canvas while loadLevel runs; the last phase clears it.
            game.notified = true;

            loadLevel();
        } else if (GameCanvas2.timer < 0) {
            GameCanvas2.timer++;
            if (GameCanvas2.timer == -1) {
                state = nextState;
            }
        }
    }

    // Loads the level one step per frame; phase drives the progress bar.
    private void loadLevel() {
        // First step: clears the scheduler, builds the map code and loads the world through
        // enterScreen, then queues the map's scripts.
        if (phase == 0) {
            TaskScheduler.reset();

            enterScreen();
            // The map's script steps are queued before processFlags looks for them.
            SequenceDispatcher.dispatchState();

            phase = 1;
        } else if (phase <= world.layerCount + 1) {
            world.loadLayer(phase - 1);
            phase++;
        } else if (phase == (world.layerCount + 1) + 1) {
            // collectVisible stores up to firstIndex + 50 indices, so this size holds only while
            // firstIndex does not exceed spriteCount.
            activeIds = new int[world.spriteCount + 50];

            // The player object is bound once per session; continued games restore its stats, new
            // ones reset them.
            if (PlayerData.player == null) {
                PlayerData.player = world.sprites[world.playerIndex];

                if (game.continueGame) {
                    PlayerData.restore();
                } else
                    PlayerData.reset();
            }

            world.sprites[world.playerIndex].flashing = false;
            world.sprites[world.playerIndex].damaged = false;

            // Mode 0 refills the hero to the full cap and restores stat 0.
            if (mode == 0) {
                world.sprites[world.playerIndex].health = world.sprites[world.playerIndex].maxHealth + PlayerData.bonusHealth();
                PlayerData.stats[0] = PlayerData.baseStats[0];
            }

            if (bonus == -1) {
                world.sprites[world.playerIndex].respawns = 2;
                setUnitState(world.playerIndex, (byte) 3);
                world.sprites[world.playerIndex].setAnimation((short) 111);
            }

            phase++;
        } else if (phase == (world.layerCount + 1) + 2) {
            // Centres a map that is narrower or shorter than the screen: a map 160 wide gives
            // cameraX (240 - 160) / 2 = 40.
            world.camera.reset();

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

            // Control flag 8 gives each enemy sprite of another team a range spanning the whole
            // map and a quarter of its speed.
            if ((controlFlags & 8) == 8) {
                for (int i = world.spriteCount - 1; i >= 0; i--) {
                    if (world.sprites[i].category == 2 && world.sprites[i].team != world.sprites[world.playerIndex].team) {
                        world.sprites[i].aggroRange = (short) ((world.tilesHigh << world.tileShiftY) + (world.tilesWide << world.tileShiftX));
                        world.sprites[i].speed >>= 2;
                    }
                }
            }

            targetIndex = -1;

            // Scanning downward picks the highest-indexed sprite with typeId 10. targetIndex stays
            // -1 when there is none.
            for (int i = world.spriteCount - 1; i >= 0; i--) {
                if (world.sprites[i].typeId == 10) {
                    targetIndex = i;
                    break;
                }
            }

            phase++;
        } else if (phase == (world.layerCount + 1) + 4) {
            // This last phase does not advance phase. Setting timer to -2 keeps updateLevelLoad
            // from calling loadLevel again. The next state is 46 when scheduled tasks are waiting,
            // otherwise 41.
            if (TaskScheduler.processFlags())
                nextState = 46;
            else
                nextState = 41;

            GameCanvas2.timer = -2;
            game.notified = false;

            currentBank = mode;
        }
    }

    /**
     * Paints the phases of updateLevelLoad: intro scene, loading bar at timer 0, and the scene
     * fading in on a negative timer.
     */
    private void paintLevelLoad(Graphics graphics) {
        if (GameCanvas2.timer > 0) {
            if (currentBank == 0 && mode != 1 && mode != 2 && mode != 0) {
                // The background scrolls one pixel per frame while timer is below 40.
                if (GameCanvas2.timer < 40)
                    bgOffsetY++;

                paintScene(graphics);
            }
            if (GameCanvas2.timer < 3) {
                // The last 3 intro frames fade the scene toward black.
                MathUtil.fadeRect(graphics, 0, 0, 240, 320, 0, GameCanvas2.timer);
            }
        } else if (GameCanvas2.timer == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xff000000);
            graphics.fillRect(0, 0, 240, 320);
            // Two copies of the loading image are clipped to 29x26 boxes at both ends of the bar.
            graphics.setClip(12, 147, 29, 26);
            // The right spinner is anchored at 228,
            // which is the clip's right edge (199 + 29).
            graphics.drawImage(ImageBank.images[GameCanvas2.loadingImage], 12, 147, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(199, 147, 29, 26);
            graphics.drawImage(ImageBank.images[GameCanvas2.loadingImage], 228, 147, Graphics.TOP | Graphics.RIGHT);
            graphics.setClip(0, 0, 240, 320);

            // loading bar
            graphics.setColor(0x00225b);
            graphics.fillRect(34, 154, 172, 12);
            graphics.setColor(0x3795e9);
            graphics.drawLine(34, 153, 206, 153);
            graphics.drawLine(34, 166, 206, 166);
            graphics.setColor(0x54fff1);
            // Bar width grows with phase out of layerCount + 6; with layerCount 2 the last phase 7
            // gives 7 * 172 / 8 = 150 pixels.
            graphics.fillRect(34, 155, phase * 172 / (world.layerCount + 6), 10);
        } else if (GameCanvas2.timer < 0) {
            // After loading, the scene is drawn under a fade that shrinks as the timer climbs to
            // -1.
            paintScene(graphics);
            MathUtil.fadeRect(graphics, 0, 0, 240, 320, 0, GameCanvas2.timer);
        }
    }

    /**
     * Entry action of state 41 does nothing; play continues with what loading or the previous
     * state left.
     */
    public void onStart() {
    }

    // ------------------------------------------------------------------
    //  Playing state
    // ------------------------------------------------------------------

    private void updatePlaying() {
        game.setMusicState((byte) 1);

        // Same fade convention as the intro. A positive counter counts down and switches to
        // nextState at 1, a negative one counts up, and play does not run during either.
        if (GameCanvas2.timer > 0) {
            GameCanvas2.timer--;
            if (GameCanvas2.timer == 1) {
                state = nextState;
            }
            return;
        } else if (GameCanvas2.timer < 0) {
            GameCanvas2.timer++;
            return;
        }

        // While the special attack runs, normal play stops: effect cells count down, a random cell
        // lights every other frame above 7, and at 0 the enemies on screen are killed.
        if (countdown > 0) {
            countdown--;

            for (int i = effectTimers.length - 1; i >= 0; i--)
                if (effectTimers[i] > 0)
                    effectTimers[i]--;

            if (countdown > 7) {
                if (countdown % 2 == 0) {
                    // A cell already lit keeps its timer; only an idle cell restarts at 5.
                    int rnd = MathUtil.random(300);
                    if (effectTimers[rnd] == 0)
                        effectTimers[rnd] = 5;
                }
            } else if (countdown == 0) {
                // hit every living enemy that is on screen
                for (int i = activeCount - 1; i >= 0; i--) {
                    // Only living enemies are hit: category 2, state neither 0 nor 8, and position
                    // inside the 240x320 view with edges included.
                    if (world.sprites[activeIds[i]].category != 2 || world.sprites[activeIds[i]].state == 8 || world.sprites[activeIds[i]].state == 0 || world.sprites[activeIds[i]].posX < world.camera.x || world.sprites[activeIds[i]].posX > (world.camera.x + 240) || world.sprites[activeIds[i]].posY < world.camera.y || world.sprites[activeIds[i]].posY > (world.camera.y + 320)) {
                        continue;
                    }
                    // Shows the enemy's remaining health as the damage number before taking it all
                    // away.
                    addParticle(world.sprites[activeIds[i]].health, world.sprites[activeIds[i]].posX, world.sprites[activeIds[i]].posY - world.sprites[activeIds[i]].height - 2, 0);
                    world.sprites[activeIds[i]].setAnimation((short) 110);
                    adjustHealth(activeIds[i], -world.sprites[activeIds[i]].health);
                }
            }

            return;
        }

        // The four cooldowns tick once per play frame that is not frozen by a fade or the special
        // attack.
        for (int i = 3; i >= 0; i--) {
            if (cooldowns[i] > 0) {
                cooldowns[i]--;
            }
        }

        // Play shakes by ±2 pixels per tick and ends at 0, unlike the intro's ±1 loop.
        if (shakeFrames > 0) {
            shakeFrames--;
            if (shakeFrames > 0) {
                shakeOffset = 2 - ((GameCanvas2.tick % 2) << 2);
            } else {
                shakeOffset = 0;
            }
        }

        // Win and loss checks run before sprites move, so a decided result freezes the rest of
        // this frame.
        updateState();

        // Site timers, raids and the tint run while the auto-collect/raid setting (autoCollect) is on.
        if (GameCanvas2.autoCollect)
            updateSites();

        // Delayed scheduler tasks run before the visible list is rebuilt, so sprites they move are
        // picked up this frame.
        TaskScheduler.processDelayed();
        // Rebuilt each frame from current positions; updateSprites, tickPlayer and updateSprites2
        // all work on this list.
        collectVisible();

        updateSprites();

        // While a text page is shown (resultTimer > 0), the player tick, the second sprite pass and
        // the camera are frozen. paintPlaying draws the text instead of the HUD.
        if (resultTimer > 0) return;

        // May switch to state 42 when the hero has died and settled.
        tickPlayer();
        updateSprites2();

        world.camera.update();

        // actionPending only lasts for the frame of the key press, so triggers checked during this
        // update could see it.
        actionPending = false;
    }

    /**
     * Paints only when no change is pending, so the frame of a switch shows the previous picture.
     */
    public void paintPlaying(Graphics g) {
        if (this.state != 41)
            return;

        paintScene(g);

        // The banner replaces the HUD, counter and toasts while resultTimer runs.
        if (resultTimer > 0)
            paintTextLines(g);
        else {
            paintHud(g);

            if (delayCounter > 0)
                paintCounter(g);

            if (messageTimer > 0 && state == 41)
                paintMessages(g);

            if (GameCanvas2.timer != 0)
                MathUtil.fadeRect(g, 0, 0, 240, 320, 0, GameCanvas2.timer);
        }
    }

    /**
     * Ignores keys while a change is pending, a banner shows, a fade runs or the special attack
     * runs.
     */
    private void onAction(int keyCode) {
        if (state != activeState)
            return;

        if (resultTimer != 0)
            return;

        if (GameCanvas2.timer != 0)
            return;

        if (countdown != 0)
            return;

        switch (keyCode) {

            // use the selected item
            case 1: {
                // Using an item needs control flag 1, energy, a player state other than 6, a
                // selected item and stock; item 2 also needs no markerIndex set. Under autoPlay
                // the stock check is skipped and nothing is consumed.
                if ((controlFlags & 1) == 1 && PlayerData.energy > 0 && world.sprites[world.playerIndex].state != 6 && GameData.weaponIndex != 0 && (GameData.weaponIndex != 2 || markerIndex == -1) && (GameData.heldCounts[GameData.weaponIndex] > 0 || autoPlay)) {
                    // Stock drops before the item acts; a wave or burst that finds no free slot
                    // still uses it.
                    if (!autoPlay)
                        GameData.heldCounts[GameData.weaponIndex]--;

                    // State 6 plays the hero's item animation, frame 36 plus direction.
                    setUnitState(world.playerIndex, (byte) 6);

                    if (GameData.weaponIndex == 1) {
                        spawnWave();
                        break;
                    }
                    // Item 2 fires only while no markerIndex is set.
                    if (GameData.weaponIndex == 2 && markerIndex == -1) {
                        updateTarget();
                        break;
                    }
                    if (GameData.weaponIndex == 3) {
                        spawnBurst();
                    }
                }
                break;
            }

            case 2: {
                // Direction keys only start movement while the hero stands or walks (state up to
                // 4); during an attack they clear warning instead.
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
                // Attack starts only from standing or walking, with the attack value computed
                // before the state switch; pressing during an attack sets warning.
                if ((controlFlags & 1) == 1 && world.sprites[world.playerIndex].health > 0) {
                    if (world.sprites[world.playerIndex].state != 3 && world.sprites[world.playerIndex].state != 4) {
                        if (world.sprites[world.playerIndex].state == 5) {
                            warning = true;
                        }
                    } else {
                        world.sprites[world.playerIndex].attack = GameData.computeAttack(0);
                        setUnitState(world.playerIndex, (byte) 5);
                    }
                }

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
                // A ready special attack needs cooldown 0, control flag 1, flag 2 clear, a special
                // level above 0 and a mode outside 31 to 35; it then restarts the cooldown.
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
                    GameData.levels[GameData.weaponIndex] = (byte) Math.min(GameData2.maxLevels[GameData.weaponIndex], GameData.levels[GameData.weaponIndex] + 1);

                break;
            }

            case 10: {
                // Opens the menu screen directly unless the hero is dead.
                if (world.sprites[world.playerIndex].health > 0) {
                    menuScreen.screen = 0;
                    state = 50;
                }
                break;
            }

            case 11: {
                // Toggles the minimap and tells the world to show or hide its panel.
                if (panelShown) {
                    panelShown = false;
                    world.hidePanel();
                    break;
                }
                panelShown = true;
                world.showPanel(panelSize);
                break;
            }

            case 12: {
                if (world.sprites[world.playerIndex].health > 0) {
                    menuScreen.screen = 4;
                    nextState = 50;
                    // On the next updatePlaying, timer 2 drops to 1, and that frame switches
                    // to state 50.
                    GameCanvas2.timer = 2;
                    menuScreen.retreatFlag = true;
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Entry action of state 45: sets the panel to 198x36 white text, shows the first line, stops
     * the player and holds the speaker's portrait named head plus the speaker id.
     */
    private void initDialog() {
        GameCanvas2.textPanel.setFont(GameCanvas2.textFont);
        GameCanvas2.textPanel.setSize(198, 36);
        GameCanvas2.textPanel.setColor(0xffffff);

        game.textIndex = 0;
        subIndex = 0;

        GameCanvas2.textPanel.setText(GameStrings.lines[Dialogs.scripts[dialogIndex][subIndex][1]]);
        // Zeroing the player's velocity keeps the hero from sliding while the dialog is open.
        PlayerData.player.velocityX = 0;
        PlayerData.player.velocityY = 0;

        pictureImage = ImageBank.find("head" + Dialogs.scripts[dialogIndex][subIndex][0]);
        GameCanvas2.imageCache.hold(pictureImage);
    }

    private void updateDialog() {
        // Advances the dialog once the current line has been read; sprites keep animating
        // underneath.
        game.setMusicState((byte) 1);

        // The dialog waits while a toast is on screen.
        if (messageTimer > 0) return;

        if (game.textIndex >= GameCanvas2.textPanel.getPageCount()) {

            // When the current line is fully shown, the next entry starts and the portrait is
            // swapped. The old portrait is unloaded before the next is registered, so at most one
            // is held. After the last entry the dialog resolves and frees the portrait.
            if (subIndex < Dialogs.scripts[dialogIndex].length - 1) {
                subIndex++;

                game.textIndex = 0;
                GameCanvas2.textPanel.setText(GameStrings.lines[Dialogs.scripts[dialogIndex][subIndex][1]]);

                ImageBank.unload(pictureImage);
                ImageBank.trim();
                pictureImage = -1;

                pictureImage = ImageBank.find("head" + Dialogs.scripts[dialogIndex][subIndex][0]);
                GameCanvas2.imageCache.hold(pictureImage);
            } else {
                resolveState();
                ImageBank.unload(pictureImage);
                ImageBank.trim();
                pictureImage = -1;
            }
        }

        // Sprites keep moving during the dialog, and updateWait also counts game.timer toward
        // nextState.
        updateSprites();

        updateWait();
    }

    /**
     * Draws the scene, then either the toast or the dialog box, portrait and current page.
     */
    private void paintDialog(Graphics g) {
        paintScene(g);

        if (messageTimer > 0)
            paintMessages(g);
        else {

            g.setClip(0, 0, 240, 320);

            // speaker portrait: 0 on the left, otherwise on the right
            if (Dialogs.scripts[dialogIndex][subIndex][0] != -1 && pictureImage > -1 && ImageBank.images[pictureImage] != null) {
                if (Dialogs.scripts[dialogIndex][subIndex][0] == 0) {
                    // The portrait's bottom sits 8 pixels inside the box top: y = 320 -
                    // bottomHeight - height + 8.
                    g.drawImage(ImageBank.images[pictureImage], 2, 320 - bottomHeight - ImageBank.images[pictureImage].getHeight() + 8, Graphics.TOP | Graphics.LEFT);
                } else
                    g.drawImage(ImageBank.images[pictureImage], 238, 320 - bottomHeight - ImageBank.images[pictureImage].getHeight() + 8, Graphics.TOP | Graphics.RIGHT);
            }

            MathUtil.drawBox(g, 0, 320 - bottomHeight, 240, bottomHeight);

            g.setClip(0, 0, 240, 320);

            // Text is no longer drawn once textIndex reaches its length.
            if (game.textIndex < GameCanvas2.textPanel.getPageCount()) {
                GameCanvas2.textPanel.drawPage(g, 16, 278, game.textIndex);
            }
        }
    }

    /**
     * Key 5 reveals the next page, key 10 ends the dialog at once.
     */
    private void onDialogKey(int keyCode) {

        if (messageTimer > 0) return;

        switch (keyCode) {

            // advance the text
            case 5: {
                // Each press reveals one more step, and updateDialog moves on when textIndex
                // reaches the text length.
                game.textIndex++;
                break;
            }

            // skip the dialog
            case 10: {
                resolveState();
                ImageBank.unload(pictureImage);
                ImageBank.trim();
                pictureImage = -1;

                break;
            }

            default:
                break;
        }
    }

    /**
     * Ends a dialog: back to play or a scene, or from the talk menu decides what a chosen node
     * does.
     */
    private void resolveState() {
        if (baseState == 46 || baseState == 41) {
            // removeCurrent runs only for dialogSlot 0 to 14; handleMenuKey sets -1 to skip it.
            if (dialogSlot > -1 && dialogSlot < 15) {
                TaskScheduler.removeCurrent(dialogSlot);
            }
            state = baseState;
        } else if (baseState == 48) {
            // For baseState 48, row 0 goes straight to 41; otherwise the node state of selectedNode
            // decides between ending the animation and targeting state 50.
            if (menuCursor == 0) {
                state = 41;
            } else if (NodeTable.nodes[selectedNode].state == 1) {
                if (GameStrings.placeholderStrings[selectedNode - 36] == "") {
                    state = 41;
                    endAnimation(selectedNode, -1);
                } else {
                    state = 41;
                    game.targetState = 50;
                }
            } else if (NodeTable.nodes[selectedNode].state == 3) {
                if (NodeTable.nodes[selectedNode].link == 0 || GameStrings.placeholderStrings[selectedNode - 36] == "") {
                    state = 41;
                    endAnimation(selectedNode, -1);
                } else {
                    state = 41;
                    game.targetState = 50;
                }
            }
        }
    }

    /**
     * Entry action of state 46 clears the 50 spawn slots, so a scene starts without leftover
     * spawned sprites.
     */
    private void resetSlotStates() {
        // Covers 50 sprites from firstIndex, so sprites must hold at least firstIndex + 50 entries.
        for (int slot = world.firstIndex; slot < world.firstIndex + 50; slot++) {
            world.sprites[slot].state = 0;
        }
    }

    /**
     * Update of state 46: the world runs but the hero takes no input, and units with a node walk
     * their anchor chain.
     */
    private void updateGame() {
        game.setMusicState((byte) 1);

        // A positive timer freezes the world and counts down, handing over to nextState on
        // the frame it reaches 1. A negative timer counts up to 0, also with the world frozen.
        if (game.timer > 0) {
            game.timer--;
            if (game.timer == 1) {
                state = nextState;
            }
            return;
        } else if (game.timer < 0) {
            game.timer++;
            return;
        }

        if (shakeFrames > 0) {
            shakeFrames--;
            if (shakeFrames > 0) {
                // Alternates between +2 on even ticks and -2 on odd ticks while shakeFrames runs,
                // and settles at 0 on its last frame.
                shakeOffset = 2 - ((game.tick % 2) << 2);
            } else {
                shakeOffset = 0;
            }
        }

        TaskScheduler.processDelayed();
        updateSites();
        updateSprites();

        // Units in state 4 with a node walk toward that anchor; reaching it may run the anchor's
        // script.
        for (int i = activeCount - 1; i >= 0; i -= 1) {

            int unitIndex = activeIds[i];
            if (world.sprites[unitIndex].state == 4 && world.sprites[unitIndex].nodeIndex > -1) {

                if (!tryMove(
                        unitIndex,
                        world.anchors[world.sprites[unitIndex].nodeIndex].posX,
                        world.anchors[world.sprites[unitIndex].nodeIndex].posY,
                        world.sprites[unitIndex].speed)) {
                    if (matchesFlags(world.anchors[world.sprites[unitIndex].nodeIndex].nodeIndex, 1)) {

                        runScriptCommand(
                                world.anchors[world.sprites[unitIndex].nodeIndex],
                                findSpriteIndex(world.anchors[world.sprites[unitIndex].nodeIndex], unitIndex, -1),
                                -1);
                    }
                    // Once tryMove returns false the unit moves on to the next node in the
                    // chain. A nextIndex below 0 stops movement, because the guard above needs
                    // nodeIndex > -1. findSpriteIndex above reads the node being left, so it
                    // must run before this assignment.
                    world.sprites[unitIndex].nodeIndex = world.anchors[world.sprites[unitIndex].nodeIndex].nextIndex;
                }
            }

        }

        // The view follows the hero through a scene, as at the end of updatePlaying.
        world.camera.update();
    }

    /**
     * Scene paint for state 46 with toasts and the fade on top.
     */
    private void renderWithOverlay(Graphics g) {
        paintScene(g);
        g.setColor(0);

        g.setClip(0, 0, 240, 320);
        if (messageTimer > 0) {
            paintMessages(g);
        }
        if (game.timer != 0) {
            MathUtil.fadeRect(g, 0, 0, 240, 320, 0, game.timer);
        }
    }

    /**
     * Entry action of state 47: a 192x116 white page showing message from its first page.
     */
    private void initTextPage() {
        game.textIndex = 0;
        game.textPanel.setSize(192, 116);
        game.textPanel.setFont(game.font);
        game.textPanel.setText(message);
        game.textPanel.setColor(0xffffff);
    }

    /**
     * Closes the page once every page has been read, returning to a scene when it came from 46 and
     * to play otherwise.
     */
    private void advanceText() {
        game.setMusicState((byte) 1);
        if (game.textIndex >= game.textPanel.getPageCount()) {
            if (baseState == 46) {
                state = 46;
            } else {
                state = 41;
            }
        }

        updateSprites();
    }

    /**
     * Stops drawing once the text is done, since the state change follows on the next update.
     */
    private void renderTextPage(Graphics g) {
        if (game.textIndex >= game.textPanel.getPageCount()) {
            return;
        }
        paintScene(g);
        MathUtil.drawBox(g, 16, 80, 208, 160);
        // The ok image sits in the lower right of the 208x160 box.
        g.drawImage(ImageBank.images[game.okImage], 206, 214, Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, 240, 320);
        game.textPanel.drawPage(g, 24, 96, game.textIndex);
    }

    /**
     * Key 5 shows the next page; key 11 jumps past the last page so the page closes on the next
     * update.
     */
    private void handleTextKey(int keyCode) {
        switch (keyCode) {
            case 5:
                game.textIndex++;
                break;
            case 11:
                game.textIndex = game.textPanel.getPageCount();
                break;
        }
    }

    /**
     * Entry action of state 49, the same page set-up as state 47.
     */
    private void initAdvancePage() {
        game.textIndex = 0;
        game.textPanel.setSize(192, 116);
        game.textPanel.setFont(game.font);
        game.textPanel.setText(message);
        game.textPanel.setColor(0xffffff);
    }

    /**
     * Returns to whichever state opened the page once its text is done.
     */
    private void updateTextPage() {
        game.setMusicState((byte) 1);

        if (game.textIndex >= game.textPanel.getPageCount()) {
            state = baseState;
        }

        updateSprites();
    }

    private void renderAdvancePage(Graphics g) {
        paintScene(g);
        MathUtil.drawBox(g, 16, 80, 208, 160);

        // blinking two-frame indicator
        g.setClip(192, 212, 16, 12);
        // The indicator strip shifts 16 pixels every 2 ticks: ticks 0 and 1 draw it at 192, ticks
        // 2 and 3 at 176.
        g.drawImage(ImageBank.images[game.p2Image],
                192 - (game.tick >> 1) % 2 * 16,
                212, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
        game.textPanel.drawPage(
                g, 16 + 8, 80 + 8, game.textIndex);

    }

    /**
     * The page can only be advanced one step at a time; there is no skip key.
     */
    private void handleAdvanceKey(int keyCode) {
        switch (keyCode) {
            case 5:
                game.textIndex++;
                break;
        }
    }

    /**
     * Entry action of state 48: measures the labels to size the talk menu and picks the first
     * selection.
     */
    private void buildMenu() {

        menuCursor = 0;
        maxWidth = Math.max(64,
                game.font.stringWidth("\u5c0d\u8a71"));
        // buffer[0] counts the menu rows, one more than the node entries: row 0 talks in mode 0
        // and the last row cancels in mode 1, matching the box height and cursor wrap.
        for (int i = 1; i < buffer[0]; i++) {
            maxWidth = Math.max(maxWidth,
                    game.font.stringWidth(GameStrings.actionLabels[buffer[i] - 36]));
        }

        // Talkers of typeId 10 or 101 open in mode 1 with the first entry selected; others open on
        // the talk row with nothing selected.
        if (world.sprites[talkerIndex].typeId == 10 || world.sprites[talkerIndex].typeId == 101) {

            menuMode = 1;
            selectedNode = buffer[menuCursor + 1];
        } else {
            menuMode = 0;
            selectedNode = -1;
        }
    }

    /**
     * Keeps sprites moving and counts game.timer down, switching to nextState at 1; menu commands
     * arm it with 2.
     */
    private void updateWait() {
        game.setMusicState((byte) 1);
        updateSprites();

        if (game.timer > 0) {
            game.timer--;
            if (game.timer == 1) {
                state = nextState;
            }
        }
    }

    /**
     * Draws the talk menu over the scene with the highlighted row and a fade when a command is
     * leaving.
     */
    private void renderMenu(Graphics g) {
        paintScene(g);

        // When the owner's previousState is -8 this paint only draws the scene and moves it to -7.
        if (game.previousState == -8) {
            game.previousState = -7;
            return;
        }

        // The 208-wide layout is kept when the box fits; otherwise the box is centred: maxWidth
        // 200 gives x (220 - 200) / 2 = 10.
        if (208 > 20 + maxWidth) {
            menuX = 16;
        } else {
            menuX = 220 - maxWidth >> 1;
        }

        MathUtil.drawBox(g, menuX, 48,
                20 + maxWidth,
                16 + game.rowHeight * buffer[0]);

        g.setFont(game.font);
        g.setColor(0xc995fe);
        // Highlight bar behind the row under the cursor, starting 10 pixels below the box top.
        g.fillRect(
                menuX + 8,
                58 + game.rowHeight * menuCursor,
                maxWidth + 4,
                game.rowHeight);
        g.setColor(0xffffff);

        if (menuMode == 1) {
            for (int i = 1; i < buffer[0]; i++) {
                if (NodeTable.nodes[buffer[i]].state == 3) {
                    // Nodes in state 3 get a parenthesised suffix after their label.
                    g.drawString(
                            GameStrings.actionLabels[buffer[i] - 36]
                                    + "(" + "\u5b8c\u6210" + ")",
                            menuX + 10 + (maxWidth >> 1),
                            38 + game.rowHeight * i,
                            Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.drawString(
                            GameStrings.actionLabels[buffer[i] - 36],
                            menuX + 10 + (maxWidth >> 1),
                            38 + game.rowHeight * i,
                            Graphics.HCENTER | Graphics.TOP);
                }
            }
            // Mode 1 ends with a cancel row after the entries.
            g.drawString(
                    "\u53d6\u6d88",
                    menuX + 10 + (maxWidth >> 1),
                    38 + buffer[0] * game.rowHeight,
                    Graphics.HCENTER | Graphics.TOP);
        } else if (menuMode == 0) {
            g.drawString(
                    "\u5c0d\u8a71",
                    menuX + 10 + (maxWidth >> 1),
                    48 + 10,
                    Graphics.HCENTER | Graphics.TOP);
            for (int i = 1; i < buffer[0]; i++) {
                if (NodeTable.nodes[buffer[i]].state == 3) {
                    g.drawString(
                            GameStrings.actionLabels[buffer[i] - 36]
                                    + "(" + "\u5b8c\u6210" + ")",
                            menuX + 10 + (maxWidth >> 1),
                            48 + 10 + game.rowHeight * i,
                            Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.drawString(
                            GameStrings.actionLabels[buffer[i] - 36],
                            menuX + 10 + (maxWidth >> 1),
                            48 + 10 + game.rowHeight * i,
                            Graphics.HCENTER | Graphics.TOP);
                }
            }
        }

        if (game.timer != 0) {
            MathUtil.fadeRect(g, 0, 0, 240, 320, 0, game.timer);
        }

    }

    /**
     * Moves the cursor or acts on the chosen row; ignored while the owner's previousState is -8 or
     * a fade runs.
     */
    private void handleMenuKey(int keyCode) {
        if (game.previousState == -8) {
            return;
        }
        if (game.timer != 0) {
            return;
        }

        switch (keyCode) {
            case 2:
                // Up wraps to the last row: with 4 rows, cursor 0 becomes (0 + 3) % 4 = 3.
                menuCursor = (menuCursor + (buffer[0] - 1)) % buffer[0];
                // Mode 0 maps row r to buffer[r], mode 1 maps it to buffer[r + 1]; the talk and
                // cancel rows select -1.
                if (menuMode == 0) {
                    if (menuCursor > 0) {
                        selectedNode = (buffer[menuCursor]);
                    } else {
                        selectedNode = -1;
                    }
                } else if (menuMode == 1) {
                    if (menuCursor == buffer[0] - 1) {
                        selectedNode = -1;
                    } else {
                        selectedNode = (buffer[menuCursor + 1]);
                    }
                }
                break;

            case 5:
            case 10:
                // The first row in mode 0 and the cancel row in mode 1 are handled before any
                // NodeTable lookup, so selectedNode is never -1 below.
                if (menuMode == 0 && menuCursor == 0) {
                    // The talk row rolls a dialog for this bank and character; dialogSlot -1 keeps
                    // resolveState from removing a scheduler slot.
                    dialogIndex = GameBalance.rollEvent(currentBank, characterId);
                    dialogSlot = -1;
                    state = 45;
                } else if (menuMode == 1 && menuCursor == buffer[0] - 1) {
                    state = 41;
                } else if (selectedNode >= 38) {
                    onCommand(selectedNode);
                } else if (NodeTable.nodes[selectedNode].state == 1) {
                    // A node with a fallback dialog plays it first; otherwise an empty placeholder
                    // finishes it now and any other text opens page state 49.
                    if (GameBalance.fallbackIndex(selectedNode) != -1) {
                        dialogIndex = GameBalance.fallbackIndex(selectedNode);
                        state = 45;

                    } else {
                        if (GameStrings.placeholderStrings[selectedNode - 36] == "") {
                            state = 41;
                            endAnimation(selectedNode, -1);
                        } else {
                            state = 49;
                        }
                    }
                } else if (NodeTable.nodes[selectedNode].state == 3) {
                    if (GameBalance.fallbackCode(selectedNode) != -1) {
                        dialogIndex = GameBalance.fallbackCode(selectedNode);
                        state = 45;
                    } else {
                        if (NodeTable.nodes[selectedNode].link == 0
                                || GameStrings.placeholderStrings[selectedNode - 36] == "") {
                            state = baseState;
                            endAnimation(selectedNode, -1);
                        } else {
                            state = 49;
                        }
                    }
                }
                break;
            case 8:

                // Down wraps from the last row back to row 0.
                menuCursor = (menuCursor + 1) % buffer[0];
                if (menuMode == 0) {
                    if (menuCursor > 0) {
                        selectedNode = (buffer[menuCursor]);
                    } else {
                        selectedNode = -1;
                    }
                } else if (menuMode == 1) {
                    if (menuCursor == buffer[0] - 1) {
                        selectedNode = -1;
                    } else {
                        selectedNode = (buffer[menuCursor + 1]);
                    }
                }
                break;

            case 11:
                state = baseState;
                break;
        }
    }

    /**
     * Entry action of state 50 resets the menu screen.
     */
    private void initMenuScreen() {
        menuScreen.reset();
    }

    /**
     * Collects resources each frame. A positive timer counts down before the menu runs; a negative
     * one counts up and returns to baseState at -1.
     */
    private void updateMenuScreen() {
        game.setMusicState((byte) 1);

        collectResources();

        if (game.timer > 0) {
            game.timer--;
        } else if (game.timer < 0) {
            game.timer++;
            if (game.timer == -1) {
                state = baseState;
            }
        } else {
            menuScreen.tick();
        }
    }

    /**
     * The menu paints only at timer 0; during a fade the scene shows under the fade instead.
     */
    private void renderMenuScreen(Graphics g) {
        if (game.timer == 0) {
            menuScreen.render(g);
        } else {
            paintScene(g);
            if (game.timer != 0) {
                MathUtil.fadeRect(
                        g, 0, 0, 240, 320, 0, game.timer);
            }
        }
    }

    private void onMenuScreenKey(int keyCode) {
        if (game.timer == 0) {
            menuScreen.onKey(keyCode);
        }
    }

    /**
     * Entry action of state 42 loads and holds the splash and logo images.
     */
    private void initGameOver() {
        // 28 frames: 8 for the opening bands in paintGameOver, then the full splash with the logo
        // until the timer reaches 1.
        game.timer = 28;
        game.splashImage = ImageBank.find("go");
        game.logoImage = ImageBank.find("zi");
        game.imageCache.hold(game.splashImage);
        game.imageCache.hold(game.logoImage);
    }

    private void updateGameOver() {
        if (game.timer > 0) {
            game.timer--;
            // The images are released and their ids set to -1 as state moves to 44, so
            // paintGameOver draws nothing afterwards.
            if (game.timer == 1) {
                state = 44;
                ImageBank.unload(game.splashImage);
                ImageBank.unload(game.logoImage);
                game.splashImage = -1;
                game.logoImage = -1;
                ImageBank.trim();
            }
        }
    }

    private void paintGameOver(Graphics g) {
        if (game.splashImage == -1 || game.logoImage == -1) {

            return;
        }
        // the background opens from the top and bottom edges before the logo shows
        if (game.timer > 20) {
            g.setClip(0, 0, 240, (28 - game.timer) * 20);
            g.drawImage(ImageBank.images[game.splashImage],
                    0, (28 - game.timer) * 20 - 160, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 320 - (28 - game.timer) * 20,
                    240, (28 - game.timer) * 20);
            g.drawImage(ImageBank.images[game.splashImage],
                    0, 320 - (28 - game.timer) * 20 - 160, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(0, 0, 240, 320);
            g.drawImage(ImageBank.images[game.splashImage],
                    0, 0, Graphics.TOP | Graphics.LEFT);
            // Logo centred on the splash: (240 - width) / 2 and (320 - height) / 2.
            g.drawImage(ImageBank.images[game.logoImage],
                    240 - ImageBank.images[game.logoImage].getWidth() >> 1,
                    320 - ImageBank.images[game.logoImage].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Entry action of state 43: 4 frames fading the scene to white, 2 frames of white, then four
     * story pages with pictures.
     */
    private void initEnding() {
        game.slidePhase = -1;
        game.slideLength = 4;
        game.slideFrames = game.slideLength;
        game.slidePeriod = 80;
        game.textPanel.setFont(game.font);
        game.textPanel.setColor(-1);
        game.textPanel.setSize(224, 36);
        // musicState becomes 2 only when load succeeds.
        if (game.soundPlayer.load((byte) 1, 8)) {
            game.musicState = 2;
        }
    }

    private void updateEnding() {
        game.setMusicState((byte) 1);

        // fade each page in and out over the slide period
        if (game.slidePhase > 0) {
            if (game.slideFrames % game.slidePeriod == 0) {
                game.textIndex++;
                game.textPanel.setColor(0);
            } else if (game.slideFrames % game.slidePeriod == 1
                    || game.slideFrames % game.slidePeriod == game.slidePeriod - 2) {
                game.textPanel.setColor(0x1f1f1f);
            } else if (game.slideFrames % game.slidePeriod == 2
                    || game.slideFrames % game.slidePeriod == game.slidePeriod - 3) {
                game.textPanel.setColor(0x3f3f3f);
            } else if (game.slideFrames % game.slidePeriod == 3
                    || game.slideFrames % game.slidePeriod == game.slidePeriod - 4) {
                game.textPanel.setColor(0x5f5f5f);
            } else if (game.slideFrames % game.slidePeriod == 4
                    || game.slideFrames % game.slidePeriod == game.slidePeriod - 5) {
                game.textPanel.setColor(0x7f7f7f);
            } else if (game.slideFrames % game.slidePeriod == 5
                    || game.slideFrames % game.slidePeriod == game.slidePeriod - 6) {
                game.textPanel.setColor(0x9f9f9f);
            } else if (game.slideFrames % game.slidePeriod == 6
                    || game.slideFrames % game.slidePeriod == game.slidePeriod - 7) {
                game.textPanel.setColor(0xbfbfbf);
            } else if (game.slideFrames % game.slidePeriod == 7
                    || game.slideFrames % game.slidePeriod == game.slidePeriod - 8) {
                game.textPanel.setColor(0xdfdfdf);
            } else if (game.slideFrames % game.slidePeriod == 8
                    || game.slideFrames % game.slidePeriod == game.slidePeriod - 9) {
                game.textPanel.setColor(0xffffff);
            }
        }

        // Each phase ends when slideFrames reaches 0; the next phase sets text, length and
        // picture.
        if (game.slideFrames > 0) {
            game.slideFrames--;
            if (game.slideFrames == 0) {

                if (game.slidePhase == -1) {
                    game.slidePhase = 0;
                    game.slideLength = 2;
                    game.slideFrames = game.slideLength;
                } else if (game.slidePhase == 0) {
                    game.textIndex = 0;
                    game.textPanel.setText(GameStrings.storyLines[0]);
                    game.slidePhase = 1;
                    // A phase lasts pages * period frames; starting one lower makes the first
                    // remainder 79, so the fade-in begins on the next frame.
                    game.slideLength = game.textPanel.getPageCount()
                            * game.slidePeriod;
                    game.slideFrames = game.slideLength - 1;

                    // The ending picture is loaded after the phase is set; paintEnding draws
                    // nothing for a phase above 0 until pictureImage is set.
                    pictureImage = ImageBank.find("end1");
                    game.imageCache.hold(pictureImage);
                } else if (game.slidePhase == 1) {
                    game.textIndex = 0;
                    game.textPanel.setText(GameStrings.storyLines[1]);
                    game.slidePhase = 2;
                    game.slideLength = game.textPanel.getPageCount()
                            * game.slidePeriod;
                    game.slideFrames = game.slideLength - 1;
                    ImageBank.unload(pictureImage);
                    ImageBank.trim();
                    pictureImage = -1;

                    pictureImage = ImageBank.find("end2");
                    game.imageCache.hold(pictureImage);
                } else if (game.slidePhase == 2) {
                    game.textIndex = 0;
                    game.textPanel.setText(GameStrings.storyLines[2]);
                    game.slidePhase = 3;
                    game.slideLength = game.textPanel.getPageCount()
                            * game.slidePeriod;
                    game.slideFrames = game.slideLength - 1;
                    ImageBank.unload(pictureImage);
                    ImageBank.trim();
                    pictureImage = -1;

                    pictureImage = ImageBank.find("end3");
                    game.imageCache.hold(pictureImage);
                } else if (game.slidePhase == 3) {
                    game.textIndex = 0;
                    game.textPanel.setText(GameStrings.storyLines[3]);
                    game.slidePhase = 4;
                    game.slideLength = game.textPanel.getPageCount()
                            * game.slidePeriod;
                    game.slideFrames = game.slideLength - 1;
                    ImageBank.unload(pictureImage);
                    ImageBank.trim();
                    pictureImage = -1;

                    pictureImage = ImageBank.find("end4");
                    game.imageCache.hold(pictureImage);
                } else if (game.slidePhase == 4) {
                    // After the last page the picture is released and the owner is sent to code -5
                    // with the game marked as not started.
                    ImageBank.unload(pictureImage);
                    pictureImage = -1;
                    game.gameStarted = false;
                    game.targetState = -5;
                }
            }
        }
    }

	private void paintEnding(Graphics g)
	{	
		// Slide modes above 0 index ImageBank.images with pictureImage, so nothing is drawn until it
		// is set.
		if(game.slidePhase>0&&pictureImage==-1)
			return ;
		g.setFont(game.mediumFont);
		// Phase -1 fades the scene to white over its 4 frames; phase 0 fades from white to black
		// over 2.
		if(game.slidePhase==-1){
			paintScene(g);
			MathUtil.fadeRect(g,0,0,240,320,0xffffff,game.slideFrames>>1);
		}else if(game.slidePhase==0){
			g.setColor(0xffffff);
			g.fillRect(0,0,240,320);
			MathUtil.fadeRect(g,0,0,240,320,0x000000,game.slideFrames);
		}else if(game.slidePhase==1){
			//image scrolls vertically
			g.setClip(0,0,240,320);
			g.setColor(0x000000);
			g.fillRect(0,0,240,320);
			// The first two frames of a page fade in from black and the last two fade out; text is
			// drawn only in between.
			if(game.slideFrames>game.slideLength-3){
				g.setClip(0,0,240,284);
				// The picture scrolls up by (height - 288) over the phase: a 600-high picture
				// moves from 0 to -312 as frames pass.
				g.drawImage(ImageBank.images[pictureImage],0,
					(-(ImageBank.images[pictureImage].getHeight()-288)*(game.slideLength-game.slideFrames)/(game.slideLength)),
					Graphics.LEFT|Graphics.TOP);
					MathUtil.fadeRect(g,0,0,240,320,0x000000,game.slideLength-game.slideFrames);
			}else if(game.slideFrames<3){
				g.setClip(0,0,240,284);
				g.drawImage(ImageBank.images[pictureImage],0,
					(-(ImageBank.images[pictureImage].getHeight()-288)*(game.slideLength-game.slideFrames)/(game.slideLength)),
					Graphics.LEFT|Graphics.TOP);
					MathUtil.fadeRect(g,0,0,240,320,0x000000,game.slideFrames);
			}else{
				g.setClip(0,0,240,284);
				g.drawImage(ImageBank.images[pictureImage],0,
					(-(ImageBank.images[pictureImage].getHeight()-288)*(game.slideLength-game.slideFrames)/(game.slideLength)),
					Graphics.LEFT|Graphics.TOP);
				g.setClip(0,284,240,36);
				if(game.textIndex<game.textPanel.getPageCount()){
					game.textPanel.drawPage(g,8,284,game.textIndex);
				}					
			}
		}else if(game.slidePhase==2){
			//image scrolls horizontally
			g.setClip(0,0,240,320);
			g.setColor(0x000000);
			g.fillRect(0,0,240,320);
			if(game.slideFrames>game.slideLength-3){
				g.setClip(0,0,240,284);
				// Phase 2 slides the picture horizontally from -(width - 240) toward 0 as
				// slideFrames drops.
				g.drawImage(ImageBank.images[pictureImage],(-(ImageBank.images[pictureImage].getWidth()-240)*(game.slideFrames)/(game.slideLength)),
					0,
					Graphics.LEFT|Graphics.TOP);
				MathUtil.fadeRect(g,0,0,240,320,0x000000,game.slideLength-game.slideFrames);
			}else if(game.slideFrames<3){
				g.setClip(0,0,240,284);
				g.drawImage(ImageBank.images[pictureImage],
					(-(ImageBank.images[pictureImage].getWidth()-240)*(game.slideFrames)/(game.slideLength)),
					0,
					Graphics.LEFT|Graphics.TOP);
				MathUtil.fadeRect(g,0,0,240,320,0x000000,game.slideFrames);
			}else{
				g.setClip(0,0,240,284);
				g.drawImage(ImageBank.images[pictureImage],
					(-(ImageBank.images[pictureImage].getWidth()-240)*(game.slideFrames)/(game.slideLength)),
					0,
					Graphics.LEFT|Graphics.TOP);
				g.setClip(0,284,240,36);
				if(game.textIndex<game.textPanel.getPageCount())	
					game.textPanel.drawPage(g,8,284,game.textIndex);
			}
		}else if(game.slidePhase==3){
			//still image
			g.setClip(0,0,240,320);
			g.setColor(0x000000);
			g.fillRect(0,0,240,320);
			if(game.slideFrames>game.slideLength-3){
				g.setClip(0,0,240,284);
				g.drawImage(ImageBank.images[pictureImage],0,0,
					Graphics.LEFT|Graphics.TOP);
				MathUtil.fadeRect(g,0,0,240,320,0x000000,game.slideLength-game.slideFrames);
			}else if(game.slideFrames<3){
				g.setClip(0,0,240,284);
				g.drawImage(ImageBank.images[pictureImage],0,0,
					Graphics.LEFT|Graphics.TOP);
				MathUtil.fadeRect(g,0,0,240,320,0x000000,game.slideFrames);
			}else{
				g.setClip(0,0,240,284);
				g.drawImage(ImageBank.images[pictureImage],0,0,
					Graphics.LEFT|Graphics.TOP);
				g.setClip(0,284,240,36);
				if(game.textIndex<game.textPanel.getPageCount())
					game.textPanel.drawPage(g,8,284,game.textIndex);
			}
		}else if(game.slidePhase==4){
			//image scrolls vertically, other direction
			g.setClip(0,0,240,320);
			g.setColor(0x000000);
			g.fillRect(0,0,240,320);
			if(game.slideFrames>game.slideLength-3){
				g.setClip(0,0,240,284);
				// Phase 4 scrolls the other way, from -(height - 288) down to 0.
				g.drawImage(ImageBank.images[pictureImage],0,
					-(ImageBank.images[pictureImage].getHeight()-288)+
					(ImageBank.images[pictureImage].getHeight()-288)*(game.slideLength-game.slideFrames)/(game.slideLength),
					Graphics.LEFT|Graphics.TOP);
				MathUtil.fadeRect(g,0,0,240,320,0x000000,game.slideLength-game.slideFrames);
			}else if(game.slideFrames<3){
				g.setClip(0,0,240,284);
				g.drawImage(ImageBank.images[pictureImage],0,
					-(ImageBank.images[pictureImage].getHeight()-288)+
					(ImageBank.images[pictureImage].getHeight()-288)*(game.slideLength-game.slideFrames)/(game.slideLength),
					Graphics.LEFT|Graphics.TOP);
				MathUtil.fadeRect(g,0,0,240,320,0x000000,game.slideFrames);
			}else{
				g.setClip(0,0,240,284);
				g.drawImage(ImageBank.images[pictureImage],0,
					-(ImageBank.images[pictureImage].getHeight()-288)+
					(ImageBank.images[pictureImage].getHeight()-288)*(game.slideLength-game.slideFrames)/(game.slideLength),
					Graphics.LEFT|Graphics.TOP);
				g.setClip(0,284,240,36);
				if(game.textIndex<game.textPanel.getPageCount())
					game.textPanel.drawPage(g,8,284,game.textIndex);
			}
		}
	}
	
	/**
	 * Update of state 44 sends the owner code -5 and marks the game as not started.
	 */
	private void resetFlags()
	{
        game.gameStarted = false;
        game.targetState = -5;
	}

	private void clearScreen(Graphics g){
		g.setColor(0x000000);
		g.fillRect(0,0,240,320);
	}
	
	/**
	 * Entry action of state 51 holds the dial, pointer and mark images and starts with no marks
	 * set and the pointer on mark 0.
	 */
	private void initDialResources()
	{	
        game.dialImage = game.imageCache.find("mg1");
        game.imageCache. hold(game.dialImage);
        game.pointerImage = game.imageCache.find("mg2");
		game.imageCache. hold(game.pointerImage);
        game.markImage = game.imageCache.find("mg3");
		game.imageCache. hold(game.markImage);
		markBits=0;selectedMark=0;
		dialAngle=0;
		game.timer=0;
        // Centres the dial image on the 240x320 screen.
        dialX=(240-ImageBank.images[game.dialImage].getWidth())>>1;
        dialY=(320-ImageBank.images[game.dialImage].getHeight())>>1;
	}
	
	private void updateDial()
    {
		// After solving, a positive timer counts down; at 0 the three images are released and play
		// returns to baseState.
		if(game.timer>0){
            game.timer--;
            if(game.timer==0){
                game.imageCache. unload(game.dialImage);
                game.imageCache. unload(game.pointerImage);
                game.imageCache. unload(game.markImage);
                game.dialImage=-1;
                game.pointerImage=-1;
                game.markImage=-1;
                game.imageCache. trim();
                state=baseState;
            }
		}else if(game.timer<0){
            game.timer++;
		}else{
			//dial turn
			if(dialAngle!=(selectedMark<<1)){
				if(selectedMark==0){
					//check direction
					if(dialAngle>8)
						dialAngle=(byte)((dialAngle+1)&0x0f);
					else
						dialAngle=(byte)((dialAngle+16-1)&0x0f);
                }else if(selectedMark==7){
					//check direction
					if(dialAngle<14&&dialAngle>8)
						dialAngle=(byte)((dialAngle+1)&0x0f);
					else
						dialAngle=(byte)((dialAngle+16-1)&0x0f);
                }else if(dialAngle>(selectedMark<<1)){
	                dialAngle=(byte)((dialAngle+16-1)&0x0f);
                }else{
					dialAngle=(byte)((dialAngle+1)&0x0f);
				} 
			}
			//all marks set
			if(markBits==(byte)-1){
                game.timer=2;//2帧
			}
		}			
	}

    /**
     * Draws the dial, set marks and a three-piece pointer; skips the frame of a pending change.
     */
    private void drawDial(Graphics g)
    {
        if(state!=activeState) return;
        g.setColor(0x000000);g.setClip(0,0,240,320);
        g.fillRect(0,0,240,320);
        g.drawImage(ImageBank.images[game.dialImage],dialX,dialY,Graphics.LEFT|Graphics.TOP);
        int loop;
        for(loop=7;loop>=0;loop--){
            if(((markBits>>>loop)&1)==1){
                g.drawImage(ImageBank.images[game.markImage],dialX+GameData2.markOffsets[loop][0],dialY+GameData2.markOffsets[loop][1],Graphics.LEFT|Graphics.TOP);
            }
        }
		//draw pointer pieces
	    loop=dialAngle;
	    // Pieces sit at dialAngle and at dialAngle ± 4; each takes a 16x16 cell of the pointer
	    // strip at ((position + 4) & 7) * 16, so position 0 uses the cell at 64.
	    g.setClip(dialX+GameData2.pointerOffsets[loop][0],dialY+GameData2.pointerOffsets[loop][1],16,16);
        g.drawImage(ImageBank.images[game.pointerImage],
            dialX+GameData2.pointerOffsets[loop][0]-(((loop+4)&7)<<4),
            dialY+GameData2.pointerOffsets[loop][1],Graphics.LEFT|Graphics.TOP);
	    loop=(dialAngle+4)&0x0f;
	    g.setClip(dialX+GameData2.pointerOffsets[loop][0],dialY+GameData2.pointerOffsets[loop][1],16,16);
        g.drawImage(ImageBank.images[game.pointerImage],
            dialX+GameData2.pointerOffsets[loop][0]-(((loop+4)&7)<<4),
            dialY+GameData2.pointerOffsets[loop][1],Graphics.LEFT|Graphics.TOP);	
	    loop=(dialAngle+12)&0x0f;
	    g.setClip(dialX+GameData2.pointerOffsets[loop][0],dialY+GameData2.pointerOffsets[loop][1],16,16);
        g.drawImage(ImageBank.images[game.pointerImage],
            dialX+GameData2.pointerOffsets[loop][0]-(((loop+4)&7)<<4),
            dialY+GameData2.pointerOffsets[loop][1],Graphics.LEFT|Graphics.TOP);
        if(game.timer!=0)
            MathUtil.fadeRect(g,0,0,240,320,0x000000,game.timer);
    }

    /**
     * Keys act only once the pointer has reached the selected mark and no timer runs.
     */
    private void onDialKey(int key)
	{    
		if((dialAngle&0x0f)!=(selectedMark<<1))
			return;
		if(game.timer!=0) return;
        switch(key)
        {
            // Key 4 moves to the previous mark, wrapping 0 to 7; key 6 moves to the next.
            case 4:
                selectedMark=(byte)((selectedMark+7)&7);break;
			case 5:
				//toggle the selected mark and its two neighbours
				if(((markBits>>>selectedMark)&1)==1){
                    if(selectedMark==7) markBits&=~(0x01<<7);
                    else markBits&=~(0x01<<selectedMark);
				}else{
                    if(selectedMark==7) markBits|=(0x01<<7);
                    else markBits|=(0x01<<selectedMark);
				}
				if(((markBits>>>((selectedMark+2)&7))&1)==1){
                    if(((selectedMark+2)&7)==7) markBits&=~(0x01<<7);
                    else markBits&=~(0x01<<((selectedMark+2)&7));
				}else{
                    if(((selectedMark+2)&7)==7) markBits|=(0x01<<7);
                    else markBits|=(0x01<<((selectedMark+2)&7));
				}
				if(((markBits>>>((selectedMark+6)&7))&1)==1){
                    if(((selectedMark+6)&7)==7) markBits&=~(0x01<<7);
                    else markBits&=~(0x01<<((selectedMark+6)&7));
				}else{
                    if(((selectedMark+6)&7)==7) markBits|=(0x01<<7);
                    else markBits|=(0x01<<((selectedMark+6)&7));
				}
			break;
			case 6:
            	selectedMark=(byte)((selectedMark+1)&7);break;
        }
    }
	
    /**
     * Entry action of state 52 centres the view on entry 0, opens the box over 4 frames and loads
     * the galaxy and the shown stars.
     */
    private void initStarMap()
    {
        selectedIndex=0;
        viewCenterX=GameData2.locations[selectedIndex][0];
        viewCenterY=GameData2.locations[selectedIndex][1];
        previousIndex=0;
        easeSteps=0;
        labelStep=0;
        // Opening lasts 4 frames; paintStarMap grows the box clip from its centre as this counts
        // down.
        game.timer=4;
        updateLabel(selectedIndex);
            flags = new boolean[GameData2.stars.length];
        // Stars 0 and 1 are always shown. The others appear only when their node has state 4.
        flags[0]=true;
        flags[1]=true;
        if(NodeTable.nodes[6].state==4)
            flags[2]=true;
        if(NodeTable.nodes[14].state==4)
            flags[3]=true;
        if(NodeTable.nodes[24].state==4)
            flags[4]=true;
        if(NodeTable.nodes[21].state==4||NodeTable.nodes[23].state==4)
            flags[5]=true;
        if(NodeTable.nodes[12].state==4)
            flags[6]=true;
        if(NodeTable.nodes[27].state==4)
            flags[7]=true;
            if(NodeTable.nodes[29].state==4)
                flags[8]=true;
            if(NodeTable.nodes[31].state==4)
                flags[9]=true;
        game.galaxyImage=game.imageCache.find("galaxy");
        game.imageCache. hold(game.galaxyImage);
        game.starImages=new int[GameData2.stars.length];
        int star;
            // Only flagged stars load an image, named star plus index + 1; other entries keep 0 in
            // starImages.
            for(star=GameData2.stars.length-1;star>=0;star--)if(flags[star]){
                game.starImages[star]=game.imageCache.find("star"+(star+1));
                game.imageCache. hold(game.starImages[star]);
            }
    }

    private void updateStarMap()
    {
        // A positive timer opens the box; a negative one closes it and at 0 switches to nextState
        // and frees the images.
        if(game.timer>0)
            game.timer--;
        else if(game.timer<0){
            game.timer++;
            if(game.timer==0){
                state=nextState;
                game.imageCache. unload(game.galaxyImage);
                game.galaxyImage=-1;
                    int star;
                for(star=GameData2.stars.length-1;star>=0;star--)if(flags[star]){
                    game.imageCache. unload(game.starImages[star]);
                    game.starImages[star]=-1;
                }
                game.imageCache. trim();
            }
        }else{
            if(easeSteps>0){
				//move the view towards the target location
				easeSteps--;
				// This moves the view centre from the selected location toward location previousIndex
				// by (difference >> (4-easeSteps)). The shift count must not go negative, so
				// easeSteps must not be set above 5.
				viewCenterX=GameData2.locations[selectedIndex][0]-((GameData2.locations[selectedIndex][0]-
					GameData2.locations[previousIndex][0])>>(4-easeSteps));
				// For a gap of 64 between the two locations, the centre ends 32, 16, 8 and then 4
				// short of the selected location, where it stays.
				viewCenterY=GameData2.locations[selectedIndex][1]-((GameData2.locations[selectedIndex][1]-
					GameData2.locations[previousIndex][1])>>(4-easeSteps));													
            }else if(labelStep<labelLength)
                    labelStep++;
        }
    }

    /**
     * Draws the map layer, then the star view clipped to the box, the label and the sprites.
     */
    private void paintStarMap(Graphics g)
    {
        // Nothing is drawn before the galaxy image is loaded or after it is released.
        if(game.galaxyImage==-1) return;
        g.setClip(0,0,240,320);
        g.setColor(0x000000);
        g.fillRect(0,0,240,320);
        paintBackground(g);
        world.drawLayer(g,0,cameraX+world.camera.x+shakeOffset,
            cameraY+world.camera.y);
        if(game.timer>0){
            // Opening clip for timer t: width (boxWidth / 4) * (4 - t) offset by (boxWidth / 8) *
            // t, so t = 2 gives 104 wide, 52 in from the left.
            g.setClip(cameraX+boxX-world.camera.x+(boxWidth>>3)*(game.timer),
                cameraY+boxY-Math.max(0,world.camera.y)+
        (boxHeight>>3)*(game.timer),
                (boxWidth>>2)*(4-game.timer),
                (boxHeight>>2)*(4-game.timer));
        }
        else if(game.timer<0)
            g.setClip(cameraX+boxX-world.camera.x+
                (boxWidth>>3)*(game.timer+4),
            cameraY+boxY-Math.max(0,world.camera.y)
        +(boxHeight>>3)*(game.timer+4),
        (boxWidth>>2)*(-game.timer),
        (boxHeight>>2)*(-game.timer));
        else
            g.setClip(cameraX+boxX-world.camera.x,
                cameraY+boxY-Math.max(0,world.camera.y)
                                                        ,boxWidth,boxHeight);
        int labelY;
        int yy;
            // topLeftY holds the x of the first galaxy tile and yy its y. The tiles are anchored
            // so that the view centre (viewCenterX, viewCenterY) lands at the box centre. The four
            // loops below move the origin back to the last tile edge at or before boxX/boxY. This
            // also covers a negative % result.
            int topLeftY,x,y,i;
        //tile the galaxy background
        for(topLeftY=(boxX+(boxWidth>>1)-
            (viewCenterX%(ImageBank.images[game.galaxyImage].getWidth()))),
                yy=boxY+(boxHeight>>1)-
                        (viewCenterY%(ImageBank.images[game.galaxyImage].getHeight()));
                topLeftY>boxX;)
            topLeftY-=ImageBank.images[game.galaxyImage].getWidth();
        for(;(topLeftY)+
            ImageBank.images[game.galaxyImage].getWidth()<=boxX;)
            topLeftY+=ImageBank.images[game.galaxyImage].getWidth();
        for(;yy>boxY;)
            yy-=ImageBank.images[game.galaxyImage].getHeight();
        for(;(yy)+
            ImageBank.images[game.galaxyImage].getHeight()<=boxY;)
            yy+=ImageBank.images[game.galaxyImage].getHeight();
            for(x=topLeftY;x<boxX+boxWidth;x+=ImageBank.images[game.galaxyImage].getWidth())
                for(y=yy;y<boxY+boxHeight;y+=ImageBank.images[game.galaxyImage].getHeight()){
                    g.drawImage(ImageBank.images[game.galaxyImage],
                            cameraX+x-world.camera.x,cameraY+y-Math.max(0,world.camera.y),
                        Graphics.LEFT|Graphics.TOP);
                }
            //save the clip
            yy=g.getClipX();
            topLeftY=g.getClipY();
            x=g.getClipWidth();
            y=g.getClipHeight();

                // Stars are culled only horizontally, against the view span viewCenterX ±
                // boxWidth/2. Only flagged stars have loaded images, so the flag must be tested
                // first.
                for(i=GameData2.stars.length-1;i>=0;i--)if(flags[i]
    &&(GameData2.stars[i][0]+ImageBank.images[game.starImages[i]].getWidth()>viewCenterX-(boxWidth>>1)&&GameData2.stars[i][0]<(viewCenterX+(boxWidth>>1)))){
	         // Stars are positioned relative to the view centre, which maps to the box centre.
	         g.drawImage(ImageBank.images[game.starImages[i]],
                     cameraX+boxX-world.camera.x+(boxWidth>>1)-
                 viewCenterX+GameData2.stars[i][0],
	          cameraY+boxY-Math.max(0,world.camera.y)
	          +(boxHeight>>1)-viewCenterY+
	          GameData2.stars[i][1],Graphics.LEFT|Graphics.TOP);
		  }
            g.setColor(labelColor);
              // Screen position of the selected location, the anchor for the label drawing below.
              i=cameraX+boxX-world.camera.x+(boxWidth>>1)
	    -viewCenterX+GameData2.locations[selectedIndex][0];
              labelY=cameraY+boxY-Math.max(0,world.camera.y)+(boxHeight>>1)
	    -viewCenterY+GameData2.locations[selectedIndex][1];
          // labelStep reveals the label in stages. At 1 it draws the corner brackets, at 2 the
          // leader line, at 3 the underline sized to the whole charBuffer, and after that one more
          // character per step. labelStep-3 must not exceed charBuffer.length.
          if(labelStep>3){
                g.setFont(game.font);
              // The text sits just above the
              // underline at labelY-18.
              g.drawChars(charBuffer,0,labelStep-3,i+18,labelY-20,Graphics.BOTTOM | Graphics.LEFT);
              }
          if(labelStep>=3){
                g.drawLine(i+18,labelY-18,i+18+
                        game.font.charsWidth(charBuffer,0,charBuffer.length)
                    ,labelY-18);
              }
        if(labelStep>=2){
            g.drawLine(i+2,labelY-2,i+18,labelY-18);
              }
        if(labelStep>=1){//四角
            g.drawLine(i-2,labelY-2,i-1,labelY-2);
            g.drawLine(i-2,labelY-2,i-2,labelY-1);

          g.drawLine(i+2,labelY-2,i+1,labelY-2);
          g.drawLine(i+2,labelY-2,i+2,labelY-1);
            g.drawLine(i-2,labelY+2,i-1,labelY+2);
          g.drawLine(i-2,labelY+2,i-2,labelY+1);
          g.drawLine(i+2,labelY+2,i+1,labelY+2);
          g.drawLine(i+2,labelY+2,i+2,labelY+1);
          }
            g.setColor(0xffffff);
            // Restores the box clip and draws its 1-pixel white frame before the sprites.
            g.setClip(yy,topLeftY,x,y);
            g.drawRect(yy,topLeftY,x-1,y-1);
            // The saved clip variables are reused here as loop index and sprite index.
            for(yy=activeCount-1;yy>=0;yy--){
                topLeftY=activeIds[yy];
	        world.sprites[topLeftY].draw(g,cameraX+world.camera.x+shakeOffset,
                    cameraY+world.camera.y+(shakeOffset>>1));
          }
    }

   // Menu input: 4 and 6 move the selection to the previous or next enabled entry,
   // 5 and 10 confirm the selected entry, 11 leaves the menu.
   private void onStarMapKey(int keyCode) {
      // Input is ignored while the transition timer is running or the cursor is still moving
      // (easeSteps not zero).
      if(GameCanvas2.timer != 0) {
         return;
      } else if(this.easeSteps != 0) {
         return;
      } else {
         switch(keyCode) {
         // Key 4 searches down for the nearest shown entry; nothing happens when there is none.
         case 4: {
            int i = this.selectedIndex - 1;

            while(i >= 0) {
               if(this.flags[i]) {
                  // previousIndex keeps the previous selection, and easeSteps 4 starts the cursor
                  // move.
                  this.previousIndex = this.selectedIndex;
                  this.selectedIndex = i;
                  this.easeSteps = 4;
                  this.updateLabel(i);
                  return;
               }

               --i;
            }

            return;
         }
         case 5:
         case 10:
            switch(this.selectedIndex) {
            // Entry 0 and key 11 set nextState to 41; the other entries set 40. Every choice
            // starts the transition by setting timer to -4, which also blocks further input
            // through the check above.
            case 0: {
               GameCanvas2.timer = -4;
               this.nextState = 41;
               panelShown = false;
               break;
            }
            case 1: {
               // The entry's map depends on a stored choice; entries 1, 2, 3, 5 and 6 each pick
               // one of two modes.
               if(GameData.choices[0] == 0) {
                  mode = 3;
               } else {
                  mode = 5;
               }

               bonus = -1;
               GameCanvas2.timer = -4;
               panelShown = true;
               this.nextState = 40;
               break;
            }
            case 2: {
               if(GameData.choices[1] == 1) {
                  mode = 9;
               } else {
                  mode = 7;
               }

               bonus = -1;
               GameCanvas2.timer = -4;
               panelShown = true;
               this.nextState = 40;
               break;
            }
            case 3: {
               if(GameData.choices[2] == 1) {
                  mode = 19;
               } else {
                  mode = 13;
               }

               bonus = -1;
               GameCanvas2.timer = -4;
               panelShown = true;
               this.nextState = 40;
               break;
            }
            case 4: {
               // Entry 4 alone sets bonus 0 and panelShown false; the other entries set bonus -1 and
               // panelShown true.
               mode = 24;
               bonus = 0;
               GameCanvas2.timer = -4;
               this.nextState = 40;
               panelShown = false;
               break;
            }
            case 5: {
               if(GameData.choices[3] == 1) {
                  mode = 23;
               } else {
                  mode = 20;
               }

               bonus = -1;
               GameCanvas2.timer = -4;
               panelShown = true;
               this.nextState = 40;
               break;
            }
            case 6: {
               if(GameData.choices[4] == 1) {
                  mode = 30;
               } else {
                  mode = 26;
               }

               bonus = -1;
               GameCanvas2.timer = -4;
               panelShown = true;
               this.nextState = 40;
               break;
            }
            case 7: {
               mode = 36;
               bonus = -1;
               GameCanvas2.timer = -4;
               panelShown = true;
               this.nextState = 40;
               break;
            }
            case 8: {
               mode = 43;
               bonus = -1;
               GameCanvas2.timer = -4;
               panelShown = true;
               this.nextState = 40;
               break;
            }
            case 9: {
               mode = 46;
               bonus = -1;
               GameCanvas2.timer = -4;
               panelShown = true;
               this.nextState = 40;
               break;
            }
            default:
               break;
            }
            break;
         // Key 6 searches up for the next shown entry.
         case 6: {
            int i = this.selectedIndex + 1;

            while(i < GameData2.stars.length) {
               if(this.flags[i]) {
                  this.previousIndex = this.selectedIndex;
                  this.selectedIndex = i;
                  this.easeSteps = 4;
                  this.updateLabel(i);
                  return;
               }

               ++i;
            }

            return;
         }
         case 11: {
            GameCanvas2.timer = -4;
            this.nextState = 41;
            return;
         }
         default:
            break;
         }

      }
   }

   // Loads the caption of the given menu entry and picks its colour.
   public void updateLabel(int index) {
      // labelLength ends as 3 plus the caption length. An index outside 0 to 9 still resets these
      // two fields but keeps the old caption and colour.
      this.labelStep = 0;
      this.labelLength = 3;
      switch(index) {
      case 0:
         this.charBuffer = GameStrings.locationNames[15].toCharArray();
         this.labelLength += this.charBuffer.length;
         this.labelColor = '\uffff';
         break;
      case 1:
         this.charBuffer = GameStrings.locationNames[3].toCharArray();
         this.labelLength += this.charBuffer.length;
         if(GameData.choices[0] == 0) {
            this.labelColor = 16776960;
         } else if(GameData.choices[0] == 1) {
            this.labelColor = 16711680;
         } else {
            this.labelColor = '\uffff';
         }
         break;
      case 2:
         this.charBuffer = GameStrings.locationNames[4].toCharArray();
         this.labelLength += this.charBuffer.length;
         if(GameData.choices[1] == 0) {
            this.labelColor = 16776960;
         } else if(GameData.choices[1] == 1) {
            this.labelColor = 16711680;
         } else {
            this.labelColor = '\uffff';
         }
         break;
      case 3:
         this.charBuffer = GameStrings.locationNames[5].toCharArray();
         this.labelLength += this.charBuffer.length;
         if(GameData.choices[2] == 0) {
            this.labelColor = 16776960;
         } else if(GameData.choices[2] == 1) {
            this.labelColor = 16711680;
         } else {
            this.labelColor = '\uffff';
         }
         break;
      case 4:
         this.charBuffer = GameStrings.locationNames[6].toCharArray();
         this.labelLength += this.charBuffer.length;
         this.labelColor = '\uffff';
         break;
      case 5:
         this.charBuffer = GameStrings.locationNames[7].toCharArray();
         this.labelLength += this.charBuffer.length;
         if(GameData.choices[3] == 0) {
            this.labelColor = 16776960;
         } else if(GameData.choices[3] == 1) {
            this.labelColor = 16711680;
         } else {
            this.labelColor = '\uffff';
         }
         break;
      case 6:
         this.charBuffer = GameStrings.locationNames[8].toCharArray();
         this.labelLength += this.charBuffer.length;
         if(GameData.choices[4] == 0) {
            this.labelColor = 16776960;
         } else if(GameData.choices[4] == 1) {
            this.labelColor = 16711680;
         } else {
            this.labelColor = '\uffff';
         }
         break;
      case 7:
         this.charBuffer = GameStrings.locationNames[10].toCharArray();
         this.labelLength += this.charBuffer.length;
         if(NodeTable.nodes[28].state == 4) {
            this.labelColor = '\uffff';
         } else {
            this.labelColor = 16711680;
         }
         break;
      case 8:
         this.charBuffer = GameStrings.locationNames[11].toCharArray();
         this.labelLength += this.charBuffer.length;
         if(NodeTable.nodes[30].state == 4) {
            this.labelColor = '\uffff';
         } else {
            this.labelColor = 16776960;
         }
         break;
      case 9:
         this.charBuffer = GameStrings.locationNames[12].toCharArray();
         this.labelLength += this.charBuffer.length;
         this.labelColor = 16711680;
      }

   }

   /**
    * Builds the map code first because buildCode sets controlFlags, currentSlot and siteIndex,
    * which the branches below test.
    */
   public void enterScreen() {
      // The decimal map code, with an optional letter suffix, is handed to the world.
      this.world.addMessage(this.buildCode(mode));
      this.refreshMusic();
      if(controlFlags == 0) {
         int i;
         if(mode == 0) {
            // On mode 0, with node 31 done and node 32 not, the galaxy image is loaded and held in
            // place of the city.
            if(NodeTable.nodes[31].state == 4 && NodeTable.nodes[32].state != 4) {
               GameCanvas2.galaxyImage = ImageBank.load("galaxy");
               GameCanvas2.imageCache.hold(GameCanvas2.galaxyImage);
            } else {
               // The cache is built once and kept while mode 0 stays active; the other branches
               // release it. citySets, cityClips, cityFrameCounts, cityTicks and cityFrames must
               // be at least as long as codeLevels.
               if(this.cityCache == null) {
                  this.cityCache = new CityCache();
                  this.cityCache.init(GameData2.codeLevels.length, GameData2.codeLevels);
               }

               // Each city animation looks up its set; the clip depends on the player's level
               // count.
               for(i = GameData2.codeLevels.length - 1; i >= 0; --i) {
                  this.citySets[i] = this.cityCache.lookup(GameData2.codeLevels[i]);
                  if(GameData.levelCount > 0) {
                     // Entries beyond the level count reuse the last level: with levelCount 3, i =
                     // 5 gets 60 + 2 = 62. With levelCount 0, citySets are still filled but the other
                     // arrays are left untouched.
                     this.cityClips[i] = this.cityCache.clip(this.citySets[i], 60 + Math.min(i, GameData.levelCount - 1));
                     this.cityFrameCounts[i] = this.cityCache.frameCount(this.citySets[i], this.cityClips[i]);
                     this.cityTicks[i] = 0;
                     this.cityFrames[i] = 0;
                  }
               }

               // The city image is loaded once and kept until a non-zero mode releases it.
               if(this.cityId == -1) {
                  this.cityId = ImageBank.load("city");
               }

               this.bgOffsetY = -8;
               this.world.load(0, false);
            }
         } else {
            // Leaving mode 0 frees the city cache and image before loading the map.
            if(this.cityCache != null) {
               this.cityCache.release();
               this.cityCache = null;
            }

            if(this.cityId > -1) {
               ImageBank.release("city");
               this.cityId = -1;
            }

            this.world.load(0, true);
         }
      } else {
         // Maps with control flags free the city, cache and galaxy before loading.
         if(this.cityCache != null) {
            this.cityCache.release();
            this.cityCache = null;
         }

         if(this.cityId > -1) {
            ImageBank.release("city");
            this.cityId = -1;
         }

         if(GameCanvas2.galaxyImage > -1) {
            ImageBank.unload(GameCanvas2.galaxyImage);
            GameCanvas2.galaxyImage = -1;
         }

         this.world.load(0, true);
         // panelShown decides whether the world shows its panel at panelSize or hides it.
         if(panelShown) {
            this.world.showPanel(panelSize);
         } else {
            this.world.hidePanel();
         }
      }

   }

   /**
    * Picks the animation frame for a new state from type and direction, then stores the state; for
    * example state 4 uses frame 8 + direction, so facing 2 gives 10.
    */
   public void setUnitState(int index, byte newState) {
      // Units of category 10 only record the new state; their frame and animating flag stay as they
      // are.
      if(this.world.sprites[index].category == 10) {
         this.world.sprites[index].state = newState;
      } else {
         this.world.sprites[index].animating = false;
         if(newState == 0) {
            this.world.sprites[index].setFrame(0);
         } else if(newState == 1) {
            if(this.world.sprites[index].typeId == 61) {
               // Kind 61 in state 1 takes its frame from counters[2]: 1 gives 2, 2 gives 1, and 3
               // to 6 give the same number.
               if(GameData.counters[2] == 1) {
                  this.world.sprites[index].setFrame(2);
               } else if(GameData.counters[2] == 2) {
                  this.world.sprites[index].setFrame(1);
               } else if(GameData.counters[2] == 3) {
                  this.world.sprites[index].setFrame(3);
               } else if(GameData.counters[2] == 4) {
                  this.world.sprites[index].setFrame(4);
               } else if(GameData.counters[2] == 5) {
                  this.world.sprites[index].setFrame(5);
               } else if(GameData.counters[2] == 6) {
                  this.world.sprites[index].setFrame(6);
               }
            } else {
               this.world.sprites[index].setFrame(1);
            }
         } else if(newState == 3) {
            if(this.world.sprites[index].typeId == 10) {
               this.world.sprites[index].setFrame(0);
            } else {
               if(this.world.sprites[index].typeId == 1 && this.world.sprites[index].direction == 0) {
                  this.world.sprites[index].setFrame(8);
               } else if(this.world.sprites[index].typeId != 130 && this.world.sprites[index].typeId != 131) {
                  this.world.sprites[index].setFrame(4 + this.world.sprites[index].direction);
               } else {
                  this.world.sprites[index].setFrame(6);
               }
            }
         } else if(newState == 4) {
            this.world.sprites[index].setFrame(8 + this.world.sprites[index].direction);
         } else if(newState == 5) {
            if(this.world.sprites[index].typeId == 31) {
               this.world.sprites[index].setFrame(16 + this.world.sprites[index].direction);
            } else if(this.world.sprites[index].typeId != 12 && this.world.sprites[index].typeId != 15) {
               if(this.world.sprites[index].typeId == 19) {
                  if(this.world.sprites[index].phase >= 16 && this.world.sprites[index].phase < 20) {
                     this.world.sprites[index].setFrame(16 + this.world.sprites[index].direction);
                  } else {
                     this.world.sprites[index].setFrame(12 + this.world.sprites[index].direction);
                  }
               } else if(this.world.sprites[index].typeId == 20) {
                  this.world.sprites[index].setFrame(12);
               } else if(this.world.sprites[index].typeId == 130) {
                  this.world.sprites[index].setFrame(2);
               } else {
                  this.world.sprites[index].setFrame(12 + this.world.sprites[index].direction);
               }
            } else {
               this.world.sprites[index].setFrame(8 + this.world.sprites[index].direction);
            }

            // Attack frames play as an animation; tickPlayer ignores movement input while it runs.
            this.world.sprites[index].animating = true;
         } else if(newState == 6) {
            // State 6 plays an animation only for the player; other sprites just record the state.
            if(index == this.world.playerIndex) {
               this.world.sprites[index].setFrame(36 + this.world.sprites[index].direction);
               this.world.sprites[index].animating = true;
            }
         } else if(newState != 7) {
            if(newState == 8) {
               if(this.world.sprites[index].typeId == 19) {
                  this.world.sprites[index].setFrame(28);
               } else if(this.world.sprites[index].typeId == 10) {
                  this.world.sprites[index].setFrame(3);
               } else if(this.world.sprites[index].typeId == 131) {
                  this.world.sprites[index].setFrame(6);
               } else if(this.world.sprites[index].typeId == 132) {
                  this.world.sprites[index].setFrame(30);
               } else if(this.world.sprites[index].category == 2) {
                  this.world.sprites[index].setFrame(0);
               } else {
                  this.world.sprites[index].setFrame(28 + this.world.sprites[index].direction);
               }
            } else if(newState == 2) {
               if(this.world.sprites[index].typeId == 19) {
                  this.world.sprites[index].setFrame(20 + this.world.sprites[index].direction);
               } else if(this.world.sprites[index].typeId == 41) {
                  this.world.sprites[index].setFrame(12);
               } else {
                  this.world.sprites[index].setFrame(2);
               }
            }
         }

         this.world.sprites[index].state = newState;
      }

   }

   public void tickPlayer() {
      // State 42 is set only when the hero has no hp left and is also in state 0. With hp gone but
      // another state active (dying, 8), movement below still runs but not regeneration.
      if(this.world.sprites[this.world.playerIndex].health <= 0 && this.world.sprites[this.world.playerIndex].state == 0) {
         this.state = 42;
      } else {
         // Regenerates hit points every 16 ticks.
         if(GameCanvas2.tick % 16 == 0 && this.world.sprites[this.world.playerIndex].health > 0) {
            // Every 16 ticks hp rises by regenStep plus regenBonus(), capped at maxHealth plus
            // bonusHealth(), so the cap can sit above maxHealth. With maxHealth 100, bonusHealth 0, hp 95
            // and a gain of 10, hp becomes 100.
            this.world.sprites[this.world.playerIndex].health = Math.min(this.world.sprites[this.world.playerIndex].maxHealth + PlayerData.bonusHealth(), this.world.sprites[this.world.playerIndex].health + GameData.regenStep + GameData.regenBonus());
            GameData.resourceAmounts[0] = this.world.sprites[this.world.playerIndex].health;
         }

         // While an attack or item animation plays, movement input waits.
         if(this.world.sprites[this.world.playerIndex].animating) {
            return;
         }

         this.moveByKeys();
      }

   }

   // Direction bits: 1 decreases y, 4 increases y, 2 increases x, 8 decreases x.
   public void moveByKeys() {
      // With no direction held, a walking hero (4) stops and stands (3).
      if((this.inputFlags & 15) == 0) {
         if(this.world.sprites[this.world.playerIndex].state == 4) {
            this.setUnitState(this.world.playerIndex, (byte)3);
         }

      } else {
         // One direction per frame, checked in the order up, down, right, left; a standing hero
         // first turns and starts walking.
         if((this.inputFlags & 1) == 1) {
            if(this.world.sprites[this.world.playerIndex].state == 3) {
               if(this.world.sprites[this.world.playerIndex].direction != 0) {
                  this.world.sprites[this.world.playerIndex].direction = 0;
               }

               this.setUnitState(this.world.playerIndex, (byte)4);
            }

            if(this.world.sprites[this.world.playerIndex].state == 4) {
               this.tryMove(this.world.playerIndex, this.world.sprites[this.world.playerIndex].posX, this.world.sprites[this.world.playerIndex].posY - this.world.sprites[this.world.playerIndex].speed, this.world.sprites[this.world.playerIndex].speed);
            }
         } else if((this.inputFlags & 4) == 4) {
            if(this.world.sprites[this.world.playerIndex].state == 3) {
               if(this.world.sprites[this.world.playerIndex].direction != 2) {
                  this.world.sprites[this.world.playerIndex].direction = 2;
               }

               this.setUnitState(this.world.playerIndex, (byte)4);
            }

            if(this.world.sprites[this.world.playerIndex].state == 4) {
               this.tryMove(this.world.playerIndex, this.world.sprites[this.world.playerIndex].posX, this.world.sprites[this.world.playerIndex].posY + this.world.sprites[this.world.playerIndex].speed, this.world.sprites[this.world.playerIndex].speed);
            }
         } else if((this.inputFlags & 2) == 2) {
            if(this.world.sprites[this.world.playerIndex].state == 3) {
               if(this.world.sprites[this.world.playerIndex].direction != 1) {
                  this.world.sprites[this.world.playerIndex].direction = 1;
               }

               this.setUnitState(this.world.playerIndex, (byte)4);
            }

            if(this.world.sprites[this.world.playerIndex].state == 4) {
               this.tryMove(this.world.playerIndex, this.world.sprites[this.world.playerIndex].posX + this.world.sprites[this.world.playerIndex].speed, this.world.sprites[this.world.playerIndex].posY, this.world.sprites[this.world.playerIndex].speed);
            }
         } else if((this.inputFlags & 8) == 8) {
            if(this.world.sprites[this.world.playerIndex].state == 3) {
               if(this.world.sprites[this.world.playerIndex].direction != 3) {
                  this.world.sprites[this.world.playerIndex].direction = 3;
               }

               this.setUnitState(this.world.playerIndex, (byte)4);
            }

            if(this.world.sprites[this.world.playerIndex].state == 4) {
               this.tryMove(this.world.playerIndex, this.world.sprites[this.world.playerIndex].posX - this.world.sprites[this.world.playerIndex].speed, this.world.sprites[this.world.playerIndex].posY, this.world.sprites[this.world.playerIndex].speed);
            }
         }

      }
   }

   /**
    * Kind 11 looks for a kind-12 unit in state 0 sharing its home; on a match it enters state 2
    * and the other unit records its groupId in linked.
    */
   public void tryJoin(int index) {
      if(this.world.sprites[index].reloadTimer == 0) {
         // The cooldown restarts even when no partner is found, so the next attempt waits a full
         // reloadTime.
         this.world.sprites[index].reloadTimer = this.world.sprites[index].reloadTime;

         for(int slot = this.activeCount - 1; slot >= 0; --slot) {
            if(this.world.sprites[this.activeIds[slot]].typeId == 12 && this.world.sprites[this.activeIds[slot]].state == 0 && this.world.sprites[this.activeIds[slot]].homeX == this.world.sprites[index].homeX && this.world.sprites[this.activeIds[slot]].homeY == this.world.sprites[index].homeY) {
               this.setUnitState(index, (byte)2);
               this.world.sprites[this.activeIds[slot]].linked = this.world.sprites[index].groupId;
               break;
            }
         }

      }
   }

   /**
    * Kind 17: state 1 waits out its reload, then starts toward the hero's position; state 5 steps
    * toward its goal and turns back home on arrival.
    */
   public void stepUnit(int index) {
      if(this.world.sprites[index].state == 1) {
         if(this.world.sprites[index].reloadTimer > 0) {
            return;
         }

         // Detection uses the Manhattan distance to the hero against aggroRange. The goal is the
         // hero's position at that moment.
         if(Math.abs(this.world.sprites[index].posX - this.world.sprites[this.world.playerIndex].posX) + Math.abs(this.world.sprites[index].posY - this.world.sprites[this.world.playerIndex].posY) <= this.world.sprites[index].aggroRange) {
            this.world.sprites[index].goalX = this.world.sprites[this.world.playerIndex].posX;
            this.world.sprites[index].goalY = this.world.sprites[this.world.playerIndex].posY;
            this.world.sprites[index].state = 2;
            this.world.sprites[index].setFrame(2);
         }
      } else if(this.world.sprites[index].state == 5) {
         // The step is split by the share of each axis in the Manhattan gap: speed 6 with dx 8 and
         // dy -4 gives stepX 4 and stepY -2.
         this.stepY = (this.world.sprites[index].goalY - this.world.sprites[index].posY) * this.world.sprites[index].speed / (Math.abs(this.world.sprites[index].goalX - this.world.sprites[index].posX) + Math.abs(this.world.sprites[index].goalY - this.world.sprites[index].posY));
         this.stepX = (this.world.sprites[index].goalX - this.world.sprites[index].posX) * this.world.sprites[index].speed / (Math.abs(this.world.sprites[index].goalX - this.world.sprites[index].posX) + Math.abs(this.world.sprites[index].goalY - this.world.sprites[index].posY));
         if(this.stepX > 0) {
            this.world.sprites[index].posX = Math.min(this.world.sprites[index].goalX, this.world.sprites[index].posX + this.stepX);
         } else if(this.stepX < 0) {
            this.world.sprites[index].posX = Math.max(this.world.sprites[index].goalX, this.world.sprites[index].posX + this.stepX);
         }

         if(this.stepY > 0) {
            this.world.sprites[index].posY = Math.min(this.world.sprites[index].goalY, this.world.sprites[index].posY + this.stepY);
         } else if(this.stepY < 0) {
            this.world.sprites[index].posY = Math.max(this.world.sprites[index].goalY, this.world.sprites[index].posY + this.stepY);
         }

         // Reaching home returns it to state 1 with a fresh reload; reaching any other goal makes
         // home the next goal.
         if(this.world.sprites[index].posX == this.world.sprites[index].goalX && this.world.sprites[index].posY == this.world.sprites[index].goalY) {
            if(this.world.sprites[index].goalX == this.world.sprites[index].homeX && this.world.sprites[index].goalY == this.world.sprites[index].homeY) {
               this.setUnitState(index, (byte)1);
               this.world.sprites[index].reloadTimer = this.world.sprites[index].reloadTime;
            } else {
               this.world.sprites[index].goalX = this.world.sprites[index].homeX;
               this.world.sprites[index].goalY = this.world.sprites[index].homeY;
            }
         }
      }

   }

   /**
    * Kind 86 switches state when the hero enters or leaves a box 40 wide and 32 high on each side,
    * depending on its phase.
    */
   public void updateAlert(int index) {
      if(this.world.sprites[index].state == 1 && this.world.sprites[index].phase == 2) {
         if(Math.abs(this.world.sprites[index].posX - this.world.sprites[this.world.playerIndex].posX) <= 40 && Math.abs(this.world.sprites[index].posY - this.world.sprites[this.world.playerIndex].posY) <= 32) {
            this.world.sprites[index].state = 2;
            this.world.sprites[index].setFrame(1);
         }
      } else if(this.world.sprites[index].state == 2 && this.world.sprites[index].phase == 3) {
         if(Math.abs(this.world.sprites[index].posX - this.world.sprites[this.world.playerIndex].posX) > 40 || Math.abs(this.world.sprites[index].posY - this.world.sprites[this.world.playerIndex].posY) > 32) {
            this.world.sprites[index].state = 1;
            this.world.sprites[index].setFrame(1);
         }
      }

   }

   /**
    * Kind 157 in state 1 reacts within a Manhattan distance of 80; in phase 4 it switches to state
    * 2 at any distance.
    */
   public void updateAggro(int index) {
      if(this.world.sprites[index].state == 1) {
         if(this.world.sprites[index].phase == 1) {
            if(Math.abs(this.world.sprites[index].posX - this.world.sprites[this.world.playerIndex].posX) + Math.abs(this.world.sprites[index].posY - this.world.sprites[this.world.playerIndex].posY) <= 80) {
               this.world.sprites[index].state = 2;
               this.world.sprites[index].setFrame(2);
            }
         } else if(this.world.sprites[index].phase == 4) {
            if(Math.abs(this.world.sprites[index].posX - this.world.sprites[this.world.playerIndex].posX) + Math.abs(this.world.sprites[index].posY - this.world.sprites[this.world.playerIndex].posY) > 80) {
               this.world.sprites[index].setFrame(3);
            }

            this.world.sprites[index].state = 2;
         }
      }

   }

   /**
    * Kind 27 fires a projectile when its shape reaches one of eight values, 16 pixels out straight
    * or 11 on each axis diagonally, from 8 above its position.
    */
   public void aimUnit(int index) {
      switch(this.world.sprites[index].shape) {
      case 11:
         this.spawnSprite(index, this.world.sprites[index].posX, this.world.sprites[index].posY - 8 + 16, 2);
         break;
      case 24:
         this.spawnSprite(index, this.world.sprites[index].posX + 11, this.world.sprites[index].posY - 8 + 11, 5);
         break;
      case 37:
         this.spawnSprite(index, this.world.sprites[index].posX + 16, this.world.sprites[index].posY - 8, 1);
         break;
      case 50:
         this.spawnSprite(index, this.world.sprites[index].posX + 11, this.world.sprites[index].posY - 8 - 11, 4);
         break;
      case 63:
         this.spawnSprite(index, this.world.sprites[index].posX, this.world.sprites[index].posY - 8 - 16, 0);
         break;
      case 76:
         this.spawnSprite(index, this.world.sprites[index].posX - 11, this.world.sprites[index].posY - 8 - 11, 7);
         break;
      case 89:
         this.spawnSprite(index, this.world.sprites[index].posX - 16, this.world.sprites[index].posY - 8, 3);
         break;
      case 102:
         this.spawnSprite(index, this.world.sprites[index].posX - 11, this.world.sprites[index].posY - 8 + 11, 6);
      }

   }

   /**
    * Kind 130 hovers 40 pixels above the hero: within 16 pixels on both axes it attacks once
    * reloaded, otherwise it closes in and walks.
    */
   public void chaseTarget(int index) {
      if(this.world.sprites[index].state == 4 || this.world.sprites[index].state == 3) {
         if(Math.abs(this.world.sprites[this.world.playerIndex].posX - this.world.sprites[index].posX) <= 16 && Math.abs(this.world.sprites[this.world.playerIndex].posY - 40 - this.world.sprites[index].posY) <= 16) {
            if(this.world.sprites[index].reloadTimer == 0) {
               this.setUnitState(index, (byte)5);
            }
         } else {
            // Same Manhattan split as stepUnit, clamped so the unit stops on the hover point.
            this.stepY = (this.world.sprites[this.world.playerIndex].posY - 40 - this.world.sprites[index].posY) * this.world.sprites[index].speed / (Math.abs(this.world.sprites[this.world.playerIndex].posX - this.world.sprites[index].posX) + Math.abs(this.world.sprites[this.world.playerIndex].posY - 40 - this.world.sprites[index].posY));
            this.stepX = (this.world.sprites[this.world.playerIndex].posX - this.world.sprites[index].posX) * this.world.sprites[index].speed / (Math.abs(this.world.sprites[this.world.playerIndex].posX - this.world.sprites[index].posX) + Math.abs(this.world.sprites[this.world.playerIndex].posY - 40 - this.world.sprites[index].posY));
            if(this.stepX > 0) {
               this.world.sprites[index].posX = Math.min(this.world.sprites[this.world.playerIndex].posX, this.world.sprites[index].posX + this.stepX);
            } else if(this.stepX < 0) {
               this.world.sprites[index].posX = Math.max(this.world.sprites[this.world.playerIndex].posX, this.world.sprites[index].posX + this.stepX);
            }

            if(this.stepY > 0) {
               this.world.sprites[index].posY = Math.min(this.world.sprites[this.world.playerIndex].posY - 40, this.world.sprites[index].posY + this.stepY);
            } else if(this.stepY < 0) {
               this.world.sprites[index].posY = Math.max(this.world.sprites[this.world.playerIndex].posY - 40, this.world.sprites[index].posY + this.stepY);
            }

            this.setUnitState(index, (byte)4);
         }
      }

   }

    public int triggeredMask;
    /**
     * When set, the hero takes no damage and the hero's hits deal the victim's whole health.
     */
    public static boolean cheatMode;
    /**
     * Index of the current location in GameData2.locationIds, -1 when the map has none.
     */
    public static int siteIndex = -1;
    public int displayMode;
    /**
     * Last damage computed by applyDamage, shown as the floating number.
     */
    private int damage;
    private int[] attackerBounds;
    private int eventRef;

    // 寻找目标并向其靠近；进入攻击范围后转向目标并进入攻击状态
    public void moveAttacker(int unit){
        // attackStarted becomes 1 once an attack is started this tick, which blocks the chase step below.
        byte attackStarted=0;
        // The target is refreshed first, so a dead or distant one is dropped before any attack
        // test.
        findTarget(unit);
        // Without a target the unit falls back to wandering in updateAi.
        if(this.world.sprites[unit].target>-1){
            // During reload the unit neither attacks nor chases.
            if(this.world.sprites[unit].reloadTimer==0){
                if(4==this.world.sprites[unit].state||3==this.world.sprites[unit].state){
                    this.attackerBounds=this.world.sprites[unit].getBounds(52);
                    this.targetBounds=this.world.sprites[this.world.sprites[unit].target].getBounds(52);
                    // When the target spans the unit's x it attacks vertically: up (direction 0)
                    // when the target is above, down (direction 2) when below.
                    if((this.targetBounds[0]+this.targetBounds[2]>=this.world.sprites[unit].posX)&&(this.targetBounds[0]<=this.world.sprites[unit].posX)){
                        if((this.targetBounds[1]+this.targetBounds[3]>this.world.sprites[unit].posY-this.world.sprites[unit].range)&&(this.world.sprites[this.world.sprites[unit].target].posY<=this.world.sprites[unit].posY)){
                            // computeStep() may shorten the remaining range toward side 0. The attack
                            // starts only if the shortened reach still touches the target's bottom
                            // edge.
                            if(this.attackerBounds[1]-this.world.computeStep(this.attackerBounds,0,this.world.sprites[unit].range-(this.world.sprites[unit].posY-this.attackerBounds[1]),1)<=this.targetBounds[1]+this.targetBounds[3]){
                                // Units with range above 48 first step away from a target closer
                                // than 48, and attack only when that step is blocked.
                                if((this.world.sprites[unit].range>48)&&(this.world.sprites[unit].posY-this.world.sprites[this.world.sprites[unit].target].posY<=48)){
                                    if(!tryMove(unit,this.world.sprites[unit].posX,this.world.sprites[unit].posY+this.world.sprites[unit].speed,this.world.sprites[unit].speed)){
                                        this.world.sprites[unit].direction=0;
                                        setUnitState(unit,(byte)5);
                                        attackStarted=1;
                                    }
                                }
                                else{
                                    this.world.sprites[unit].direction=0;
                                    setUnitState(unit,(byte)5);
                                    attackStarted=1;
                                }
                            }
                        }
                        else if((this.targetBounds[1]<this.world.sprites[unit].posY+this.world.sprites[unit].range)&&(this.world.sprites[this.world.sprites[unit].target].posY>=this.world.sprites[unit].posY)
                                &&(this.attackerBounds[1]+this.attackerBounds[3]+this.world.computeStep(this.attackerBounds,2,this.world.sprites[unit].range-(this.attackerBounds[1]+this.attackerBounds[3]-this.world.sprites[unit].posY),1)>=this.targetBounds[1])){
                            if((this.world.sprites[unit].range>48)&&(this.world.sprites[this.world.sprites[unit].target].posY-this.world.sprites[unit].posY<=48)){
                                if(!tryMove(unit,this.world.sprites[unit].posX,this.world.sprites[unit].posY-this.world.sprites[unit].speed,this.world.sprites[unit].speed)){
                                    this.world.sprites[unit].direction=2;
                                    setUnitState(unit,(byte)5);
                                    attackStarted=1;
                                }
                            }
                            else{
                                this.world.sprites[unit].direction=2;
                                setUnitState(unit,(byte)5);
                                attackStarted=1;
                            }
                        }
                    }
                    else if((this.targetBounds[1]+this.targetBounds[3]>=this.world.sprites[unit].posY)&&(this.targetBounds[1]<=this.world.sprites[unit].posY)){
                        if((this.targetBounds[0]+this.targetBounds[2]>this.world.sprites[unit].posX-this.world.sprites[unit].range)&&(this.world.sprites[this.world.sprites[unit].target].posX<=this.world.sprites[unit].posX)){
                            if(this.attackerBounds[0]-this.world.computeStep(this.attackerBounds,3,this.world.sprites[unit].range-(this.world.sprites[unit].posX-this.attackerBounds[0]),1)<=this.targetBounds[0]+this.targetBounds[2]){
                                if((this.world.sprites[unit].range>48)&&(this.world.sprites[unit].posX-this.world.sprites[this.world.sprites[unit].target].posX<=48)){
                                    if(!tryMove(unit,this.world.sprites[unit].posX+this.world.sprites[unit].speed,this.world.sprites[unit].posY,this.world.sprites[unit].speed)){
                                        this.world.sprites[unit].direction=3;
                                        setUnitState(unit,(byte)5);
                                        attackStarted=1;
                                    }
                                }
                                else{
                                    this.world.sprites[unit].direction=3;
                                    setUnitState(unit,(byte)5);
                                    attackStarted=1;
                                }
                            }
                        }
                        else if((this.targetBounds[0]<this.world.sprites[unit].posX+this.world.sprites[unit].range)&&(this.world.sprites[this.world.sprites[unit].target].posX>=this.world.sprites[unit].posX)
                                &&(this.attackerBounds[0]+this.attackerBounds[2]+this.world.computeStep(this.attackerBounds,1,this.world.sprites[unit].range-(this.attackerBounds[0]+this.attackerBounds[2]-this.world.sprites[unit].posX),1)>=this.targetBounds[0])){
                            if((this.world.sprites[unit].range>48)&&(this.world.sprites[this.world.sprites[unit].target].posX-this.world.sprites[unit].posX<=48)){
                                if(!tryMove(unit,this.world.sprites[unit].posX-this.world.sprites[unit].speed,this.world.sprites[unit].posY,this.world.sprites[unit].speed)){
                                    this.world.sprites[unit].direction=1;
                                    setUnitState(unit,(byte)5);
                                    attackStarted=1;
                                }
                            }
                            else{
                                this.world.sprites[unit].direction=1;
                                setUnitState(unit,(byte)5);
                                attackStarted=1;
                            }
                        }
                    }
                }
                // Kind 19 with animation 16 to 19 switches to state 2 instead of chasing.
                if(attackStarted==0){
                    if(19==this.world.sprites[unit].typeId&&this.world.sprites[unit].animation>=16&&this.world.sprites[unit].animation<20){
                        setUnitState(unit,(byte)2);
                    }
                    else{
                        // No attack started, so the unit chases; ending on startX, startY gives up
                        // the target and remembers it in prevTarget.
                        tryMove(unit,this.world.sprites[this.world.sprites[unit].target].posX,this.world.sprites[this.world.sprites[unit].target].posY,this.world.sprites[unit].speed);
                        if((this.world.sprites[unit].posX==this.world.sprites[unit].startX)&&(this.world.sprites[unit].posY==this.world.sprites[unit].startY)){
                            this.world.sprites[unit].prevTarget=this.world.sprites[unit].target;
                            this.world.sprites[unit].target=-1;
                        }
                    }
                }
            }
            return;
        }
        updateAi(unit);
    }

    // 丢弃失效或离开守备范围的目标，并在范围内选出最近的敌方单位
    public void findTarget(int unit){
        int nearest=-1;
        // A target is dropped at 2*aggroRange+range from home on either axis but only picked up within
        // aggroRange+range, so a chase does not flicker at the edge. For example, aggroRange 40 and range
        // 24 acquire within 64 and release beyond 104.
        if((this.world.sprites[unit].target>-1)&&((8==this.world.sprites[this.world.sprites[unit].target].state)||(0==this.world.sprites[this.world.sprites[unit].target].state)||(Math.abs(this.world.sprites[this.world.sprites[unit].target].posX-this.world.sprites[unit].homeX)>(this.world.sprites[unit].aggroRange<<1)+this.world.sprites[unit].range)||(Math.abs(this.world.sprites[this.world.sprites[unit].target].posY-this.world.sprites[unit].homeY)>(this.world.sprites[unit].aggroRange<<1)+this.world.sprites[unit].range))){
            this.world.sprites[unit].target=-1;
        }
        if(this.world.sprites[unit].target==-1){
            for(int i=this.activeCount-1;i>=0;i--){
                // Candidates are on a real team other than the unit's, alive (state neither 0 nor
                // 8) and within aggroRange + range of home on both axes.
                if((-1!=this.world.sprites[this.activeIds[i]].team)&&(this.world.sprites[this.activeIds[i]].team!=this.world.sprites[unit].team)&&(8!=this.world.sprites[this.activeIds[i]].state)&&(0!=this.world.sprites[this.activeIds[i]].state)&&(Math.abs(this.world.sprites[this.activeIds[i]].posX-this.world.sprites[unit].homeX)<=this.world.sprites[unit].aggroRange+this.world.sprites[unit].range)&&(Math.abs(this.world.sprites[this.activeIds[i]].posY-this.world.sprites[unit].homeY)<=this.world.sprites[unit].aggroRange+this.world.sprites[unit].range
                )){
                    if(nearest==-1){
                        this.world.sprites[unit].target=this.activeIds[i];
                        nearest=Math.abs(this.world.sprites[this.activeIds[i]].posX-this.world.sprites[unit].posX)+Math.abs(this.world.sprites[this.activeIds[i]].posY-this.world.sprites[unit].posY);
                    }
                    else{
                        int distance=Math.abs(this.world.sprites[this.activeIds[i]].posX-this.world.sprites[unit].posX)+Math.abs(this.world.sprites[this.activeIds[i]].posY-this.world.sprites[unit].posY);
                        // Distance is Manhattan distance from the unit's current position, not
                        // from home. Strict < keeps the first match on ties, which is the highest
                        // activeIds slot because the scan runs backwards.
                        if(distance<nearest){
                            this.world.sprites[unit].target=this.activeIds[i];
                            nearest=distance;
                        }
                    }
                }
            }
        }
    }

    // 检查关卡胜负并倒计时显示结果文字
    public void updateState(){
        int allCleared=0;
        // While resultTimer counts down, no win or loss checks run. When it reaches 0, the stage is
        // left with state 40.
        if(this.resultTimer>0){
            this.resultTimer-=1;
            if(this.resultTimer==0){
                // Leaving resets the map to 0 with no bonus and no running counter.
                this.mode=0;
                this.bonus=0;
                this.delayCounter=0;
                this.state=40;
                // resultFlag 2 marks a defeat and resultFlag 1 a victory. The selected slot is cleared
                // or started to match.
                if(this.resultFlag==2){
                    if(this.siteIndex>-1){
                        GameData.readyTimes[this.siteIndex]=-1L;
                        GameData.siteStatus[this.siteIndex]=0;
                        enqueueKey(this.siteIndex,(byte)2);
                    }
                }
                else{
                    if((this.resultFlag==1)&&(this.siteIndex>-1)){
                        GameData.siteStatus[this.siteIndex]=2;
                        GameData.collectTimes[this.siteIndex]=GameCanvas2.currentTime;
                        GameData.readyTimes[this.siteIndex]=GameCanvas2.currentTime+GameData2.harvestDurations[this.siteIndex];
                        removeKey(this.siteIndex);
                        // A victory while node 2 is in state 1 returns with bonus -3.
                        if(NodeTable.nodes[2].state==1){
                            this.bonus=-3;
                        }
                    }
                }
            }
        }
        else{
            if(((this.controlFlags&0x2)==2)&&(this.resultFlag==0)){
                allCleared=1;
                for(int i=this.world.spriteCount-1;i>=0;i--){
                    if((2==this.world.sprites[i].category)&&(0!=this.world.sprites[i].state)){
                        allCleared=0;
                        break;
                    }
                }
                if(allCleared!=0){
                    // A pending scheduled task takes over instead of the banner.
                    if(!TaskScheduler.activateQueued()){
                        this.resultTimer=14;
                        this.resultGlyphCount=0;
                        this.delayCounter=0;
                        this.resultLines=Tables.victoryLines;
                        // The banner lasts 14 frames plus one per glyph: lines of 5 and 7 glyphs
                        // give 26 frames.
                        for(int i=0;i<this.resultLines.length;i++){
                            this.resultGlyphCount+=this.resultLines[i].length;
                        }
                        this.resultTimer+=this.resultGlyphCount;
                    }
                    // resultFlag becomes 1 even when a wake is pending, but the countdown is only
                    // started when none is. resultFlag 1 stops this check from running again.
                    this.resultFlag=1;
                }
                // Control flag 2 maps are lost when the typeId 10 sprite reaches state 3.
                if((this.targetIndex>-1)&&(3==this.world.sprites[this.targetIndex].state)){
                    this.resultFlag=2;
                    this.resultLines=Tables.defeatLines;
                    this.resultTimer=14;
                    this.resultGlyphCount=0;
                    this.delayCounter=0;
                    for(int i=0;i<this.resultLines.length;i++){
                        this.resultGlyphCount+=this.resultLines[i].length;
                    }
                    this.resultTimer+=this.resultGlyphCount;
                }
            }
            // Control flag 8 reads targetIndex without a check, so such maps need a typeId 10
            // sprite.
            if(((this.controlFlags&0x8)==8)&&(3==this.world.sprites[this.targetIndex].state)){
                this.resultFlag=2;
                this.resultLines=Tables.defeatLines;
                this.resultTimer=14;
                this.resultGlyphCount=0;
                this.delayCounter=0;
                for(int i=0;i<this.resultLines.length;i++){
                    this.resultGlyphCount+=this.resultLines[i].length;
                }
                this.resultTimer+=this.resultGlyphCount;
            }
            if((this.controlFlags&0x4)==4){
                if(this.resultFlag==1){
                    this.delayCounter=0;
                }
                // With bit 0x4 the outcome is decided when delayCounter runs out: bit 0x8 set
                // means victory, otherwise defeat. Victory already reached (resultFlag 1) stops the
                // timer.
                if(this.delayCounter>0){
                    this.delayCounter-=1;
                    if(this.delayCounter==0){
                        if((this.controlFlags&0x8)==8){
                            this.resultFlag=1;
                            this.resultLines=Tables.victoryLines;
                        }
                        else{
                            this.resultFlag=2;
                            this.resultLines=Tables.defeatLines;
                        }
                        this.resultTimer=14;
                        this.resultGlyphCount=0;
                        for(int i=0;i<this.resultLines.length;i++){
                            this.resultGlyphCount+=this.resultLines[i].length;
                        }
                        this.resultTimer+=this.resultGlyphCount;
                    }
                }
            }
        }
    }

    // 处理单位复活倒计时，然后更新移动与碰撞
    public void updateSprites2(){
        // Respawn timers run while control flag 2 is clear for categories other than 6, 7 and 27,
        // and for kind 12 in any case.
        for(int i1=this.activeCount-1;i1>=0;i1--){
            if((((this.controlFlags&0x2)!=2)&&(6!=this.world.sprites[this.activeIds[i1]].category)&&(7!=this.world.sprites[this.activeIds[i1]].category)&&(27!=this.world.sprites[this.activeIds[i1]].category)||(12==this.world.sprites[this.activeIds[i1]].typeId))&&(this.world.sprites[this.activeIds[i1]].timer>0)){
                this.world.sprites[this.activeIds[i1]].timer-=1;
                // At tick 5 the unit is already placed at home in its aiMode with animation 112,
                // ahead of the full reset at 0. Kind 12 skips this.
                if((this.world.sprites[this.activeIds[i1]].timer==5)&&(12!=this.world.sprites[this.activeIds[i1]].typeId)){
                    this.world.sprites[this.activeIds[i1]].posX=this.world.sprites[this.activeIds[i1]].homeX;
                    this.world.sprites[this.activeIds[i1]].posY=this.world.sprites[this.activeIds[i1]].homeY;
                    this.world.sprites[this.activeIds[i1]].direction=this.world.sprites[this.activeIds[i1]].baseDirection;
                    setUnitState(this.activeIds[i1],this.world.sprites[this.activeIds[i1]].aiMode);
                    this.world.sprites[this.activeIds[i1]].setAnimation((short)112);
                }
                if(this.world.sprites[this.activeIds[i1]].timer==0){
                    // Undo the previous doubling before rerolling so maxHealth never compounds across
                    // respawns. For example, 100 becomes 200 when flipped, then returns to 100
                    // before the next roll.
                    if(this.world.sprites[this.activeIds[i1]].flip){
                        // Halving precedes the reroll so maxHealth returns to its base value.
                        this.world.sprites[this.activeIds[i1]].maxHealth>>=1;
                    }
                    // 1/30 的几率复活为强化单位
                    if(MathUtil.random(30)==0){
                        this.world.sprites[this.activeIds[i1]].flip=true;
                    }
                    else{
                        this.world.sprites[this.activeIds[i1]].flip=false;
                    }
                    this.world.sprites[this.activeIds[i1]].posX=this.world.sprites[this.activeIds[i1]].homeX;
                    this.world.sprites[this.activeIds[i1]].posY=this.world.sprites[this.activeIds[i1]].homeY;
                    if(this.world.sprites[this.activeIds[i1]].flip){
                        this.world.sprites[this.activeIds[i1]].maxHealth<<=1;
                    }
                    // health is refilled to the possibly doubled maxHealth.
                    this.world.sprites[this.activeIds[i1]].health=this.world.sprites[this.activeIds[i1]].maxHealth;
                    this.world.sprites[this.activeIds[i1]].startX=this.world.sprites[this.activeIds[i1]].posX;
                    this.world.sprites[this.activeIds[i1]].startY=this.world.sprites[this.activeIds[i1]].posY;
                    this.world.sprites[this.activeIds[i1]].direction=this.world.sprites[this.activeIds[i1]].baseDirection;
                    if(12==this.world.sprites[this.activeIds[i1]].typeId){
                        // Kind 12 respawns 28 left of home in state 4 instead of its aiMode.
                        this.world.sprites[this.activeIds[i1]].posX=this.world.sprites[this.activeIds[i1]].homeX-28;
                        setUnitState(this.activeIds[i1],(byte)4);
                    }
                    else{
                        // Other kinds respawn in their aiMode.
                        setUnitState(this.activeIds[i1],this.world.sprites[this.activeIds[i1]].aiMode);
                    }
                }
            }
        }
        // Respawns are placed before units move and collide.
        moveSprites();
        resolveCollisions();
    }

    /**
     * 处理所有单位的移动与AI
     */
    public void moveSprites(){
        for(int i = activeCount - 1; i >= 0; i--){
            int k = activeIds[i];
            // The hero and the typeId 10 sprite are driven elsewhere; sprites in state 0 are
            // inactive.
            if (k == world.playerIndex || k == targetIndex || world.sprites[k].state == 0) continue;

            // Kinds 17, 11, 86, 157, 27 and 130 each have their own step; other sprites move only
            // with speed above 0.
            if (world.sprites[k].typeId == 17){
                stepUnit(k);
            } else if (world.sprites[k].typeId == 11){
                tryJoin(k);
            } else if (world.sprites[k].typeId == 86){
                updateAlert(k);
            } else if (world.sprites[k].typeId == 157){
                updateAggro(k);
            } else if (world.sprites[k].typeId == 27){
                aimUnit(k);
            } else if (world.sprites[k].typeId == 130){
                chaseTarget(k);
            } else if (world.sprites[k].speed > 0){
                if (world.sprites[k].state != 3 && world.sprites[k].state != 4){
                    // 场景中额外生成的单位按方向直线移动，碰到阻挡即停止
                    if (k >= world.spriteCount && world.sprites[k].state == 1){
                        switch (world.sprites[k].direction) {
                            case 0:
                                world.sprites[k].posY -= world.sprites[k].speed;
                                break;
                            case 1:
                                world.sprites[k].posX += world.sprites[k].speed ;
                                break;
                            case 2:
                                world.sprites[k].posY += world.sprites[k].speed ;
                                break;
                            case 3:
                                world.sprites[k].posX -= world.sprites[k].speed ;
                                break;
                            case 4:
                                // Diagonal moves take 7/10 of speed on each axis so the path
                                // length stays close to speed: speed 10 moves 7 and 7.
                                world.sprites[k].posX += world.sprites[k].speed * 7 / 10;
                                world.sprites[k].posY -= world.sprites[k].speed * 7 / 10;
                                break;
                            case 5:
                                world.sprites[k].posX += world.sprites[k].speed * 7 / 10;
                                world.sprites[k].posY += world.sprites[k].speed * 7 / 10;
                                break;
                            case 6:
                                world.sprites[k].posX -= world.sprites[k].speed * 7 / 10;
                                world.sprites[k].posY += world.sprites[k].speed * 7 / 10;
                                break;
                            case 7:
                                world.sprites[k].posX -= world.sprites[k].speed * 7 / 10;
                                world.sprites[k].posY -= world.sprites[k].speed * 7 / 10;
                                break;
                            default:
                                break;
                        }
                        // Running into a tile of type 1 retires the sprite to state 0.
                        if (world.tileAt(world.sprites[k].posX, world.sprites[k].posY) == 1) {
                            setUnitState(k, (byte) 0);
                        }
                    }
                } else if (world.sprites[k].category == 3){
                    // 沿路径节点行走，到达节点时执行节点脚本
                    if (world.sprites[k].state == 4 && world.sprites[k].nodeIndex > -1) {
                        // The anchor's posX and posY fields serve as the node's target x and y.
                        // A false result from tryMove counts as reaching the node.
                        if (!tryMove(k, world.anchors[world.sprites[k].nodeIndex].posX,
                                world.anchors[world.sprites[k].nodeIndex].posY,
                                world.sprites[k].speed)) {
                            if (this.matchesFlags(world.anchors[world.sprites[k].nodeIndex].nodeIndex, 1)) {
                                this.runScriptCommand(world.anchors[world.sprites[k].nodeIndex], this.findSpriteIndex(world.anchors[world.sprites[k].nodeIndex], k, -1), -1);
                            }
                            // Advancing to a nextIndex of -1 stops the walk, because the loop
                            // requires nodeIndex > -1.
                            world.sprites[k].nodeIndex = world.anchors[world.sprites[k].nodeIndex].nextIndex;
                        }
                    } else if (world.sprites[k].aiMode == 4) {
                        // Category 3 sprites without a node walk only when their aiMode is 4.
                        updateAi(k);
                    }
                } else {
                    // Remaining moving sprites hunt targets through moveAttacker.
                    moveAttacker(k);
                }
            }
        }
    }

    /**
     * 解决碰撞信息
     */
    public void resolveCollisions(){
        for(int i1 = this.activeCount - 1; i1 >= 0; i1--) {
            int first = this.activeIds[i1];
            if (this.world.sprites[first].state == 0 || this.world.sprites[first].state == 8) continue;
            // Each unordered pair is visited once. The sign of relationBetween picks which side
            // acts, and 0 means they ignore each other.
            for(int j = i1 - 1; j >= 0; --j) {
                int second = this.activeIds[j];
                if (this.world.sprites[second].state != 0 && this.world.sprites[second].state != 8) {
                    // 由两者类别决定碰撞处理的先后
                    byte order = relationBetween(this.world.sprites[first].category, this.world.sprites[second].category);
                    if (order > 0) {
                        collidePair(first, second);
                    }

                    if (order < 0) {
                        collidePair(second, first);
                    }
                }
            }
        }
    }

    /**
     * 处理碰撞
     * @param actor 主动方单位
     * @param other 被动方单位
     */
    public void collidePair(int actor, int other){
        // Overlapping bodies collide; otherwise a category 0 sprite within Manhattan 48 of a
        // category 3 sprite with an armed mode-1 trigger fires it.
        if (MathUtil.intersect(this.world.sprites[actor].getBounds(52), this.world.sprites[other].getBounds(52)) > 0) {
            this.handleCollision(actor, other);
        } else if (this.world.sprites[actor].category == 0 && this.world.sprites[other].category == 3 && this.world.sprites[other].trigger.opcode != -1 && this.world.sprites[other].trigger.mode == 1 && Math.abs(this.world.sprites[actor].posX - this.world.sprites[other].posX) + Math.abs(this.world.sprites[actor].posY - this.world.sprites[other].posY) < 48) {
            this.triggerEvent(actor, other);
        }

        if (this.world.sprites[other].trigger.mode == 2) {
            // 离开触发区域后重新启用触发
            int[] rearmBox = new int[4];
            // The re-arm test uses a square of side max(width, height) centred on actor. For
            // example, 16x24 gives a 24x24 box from x-12, y-12. The trigger goes back to mode 1
            // only once actor is fully outside it.
            rearmBox[2] = Math.max(this.world.sprites[actor].boundsWidth(), this.world.sprites[actor].boundsHeight());
            rearmBox[3] = rearmBox[2];
            rearmBox[0] = this.world.sprites[actor].posX - (rearmBox[2] >> 1);
            rearmBox[1] = this.world.sprites[actor].posY - (rearmBox[3] >> 1);
            if (MathUtil.intersect(rearmBox, this.world.sprites[other].getBounds(52)) <= 0) {
                this.world.sprites[other].trigger.mode = 1;
            }
        }

        if (this.world.sprites[other].category == 6 || this.world.sprites[other].category == 7) {
            // other's attack box (51) is tested against actor's body (52). other is then removed unless it
            // is kind 61.
            if (MathUtil.intersect(this.world.sprites[other].getBounds(51), this.world.sprites[actor].getBounds(52)) > 0) {
                this.applyDamage(other, actor);
                if (this.world.sprites[other].typeId != 61) {
                    setUnitState(other, (byte) 0);
                }
            }
        } else if (this.world.sprites[actor].team != this.world.sprites[other].team && this.world.sprites[other].category != 3) {
            if (this.world.sprites[actor].state == 5) {
                this.interactWith(actor, other);
            }

            if (this.world.sprites[other].state == 5) {
                this.interactWith(other, actor);
            }
        }

    }

    /**
     * 攻击判定
     * @param attacker 攻击方单位
     * @param victim 受击方单位
     */
    public void interactWith(int attacker, int victim){
        // Victims with immunity above 0 are hit only by the hero.
        if (this.world.sprites[victim].immunity <= 0 || attacker == this.world.playerIndex) {
            // A hero hit on kind 167 deals no damage until animation reaches 27. Each hit steps the
            // frame 1→24→25→26→27 instead.
            if (attacker != this.world.playerIndex || this.world.sprites[victim].typeId != 167 || this.world.sprites[victim].animation == 27) {
                // A maxHealth or health of -1 marks a unit that cannot be damaged.
                if (this.world.sprites[victim].maxHealth == -1 || this.world.sprites[victim].health == -1) {
                    return;
                }

                // Category 1 attackers only hurt their own target.
                if (this.world.sprites[attacker].category == 1 && this.world.sprites[attacker].target != victim) {
                    return;
                }

                // Kind 19 cannot be hit while in state 3 or 4.
                if (this.world.sprites[victim].typeId != 19 || this.world.sprites[victim].state != 3 && this.world.sprites[victim].state != 4) {
                    if (MathUtil.intersect(this.world.sprites[attacker].getBounds(51), this.world.sprites[victim].getBounds(52)) > 0) {
                        this.applyDamage(attacker, victim);
                        this.world.sprites[attacker].target = victim;
                        // The victim strikes back at its attacker, except the typeId 10 sprite and
                        // a hero that already has a target.
                        if (victim != this.targetIndex && (victim != this.world.playerIndex || this.world.sprites[this.world.playerIndex].target == -1)) {
                            this.world.sprites[victim].target = attacker;
                        }
                    }

                    return;
                }
            } else {
                if (MathUtil.intersect(this.world.sprites[attacker].getBounds(51), this.world.sprites[victim].getBounds(52)) > 0) {
                    if (this.world.sprites[victim].animation == 1) {
                        this.world.sprites[victim].setFrame(24);
                    } else if (this.world.sprites[victim].animation == 24) {
                        this.world.sprites[victim].setFrame(25);
                    } else if (this.world.sprites[victim].animation == 25) {
                        this.world.sprites[victim].setFrame(26);
                    } else {
                        this.world.sprites[victim].setFrame(27);
                    }

                    this.showHit(attacker, victim);
                }

                return;
            }

        }
    }

    /**
     * 计算并施加伤害
     * @param attacker 攻击方单位
     * @param victim 受击方单位
     */
    public void applyDamage(int attacker, int victim) {
        if (cheatMode && victim == this.world.playerIndex) return;

        // Damage is computed in one of two ways, then shown as a floating number and, on death,
        // clears the targets of both sides.
        if (this.world.sprites[attacker].category == 4) {
            // Category 4 attackers take 5% of the victim's maxHealth per hit and never kill: at or
            // below that amount, health is left at 1. For example, maxHealth 200 gives 10.
            this.damage = this.world.sprites[victim].maxHealth / 20;
            if (this.world.sprites[victim].health <= this.damage) {
                this.damage = this.world.sprites[victim].health - 1;
                this.world.sprites[victim].health = 1;
            } else this.adjustHealth(victim, -this.damage);
        } else {
            if (attacker == this.world.playerIndex) {
                if (this.world.sprites[attacker].state == 5) {
                    // The hero's attack is rerolled on each hit; the frame 20 + direction hit also
                    // shakes the screen.
                    this.world.sprites[attacker].attack = (short)(GameData.computeAttack(0) + GameData.rollAttack());
                    if (this.world.sprites[attacker].animation == 20 + this.world.sprites[attacker].direction) {
                        this.shakeFrames = 5;
                    }
                } else if (this.world.sprites[attacker].state == 6) {
                    this.world.sprites[attacker].attack = (short)(GameData.computeAttack(GameData.weaponIndex) + GameData.rollAttack());
                }
            } else if (this.world.sprites[attacker].typeId == 61) {
                this.shakeFrames = 5;
            } else if (victim == this.world.playerIndex) {
                // The hero's defence is rerolled on each hit taken.
                this.world.sprites[victim].defense = (short)(GameData.rollDefense() - GameData.baseDefense());
            }

            // Damage is attack * defence / 100, scaled by 100 / (90 + random): attack 50, defence
            // 80 and random 10 give 40, and never less than 1.
            this.damage = Math.max(1, this.world.sprites[attacker].attack * this.world.sprites[victim].defense / 100 * 100 / (90 + MathUtil.random(21)));
            if (this.world.sprites[attacker].flip) {
                // A strengthened attacker deals half again: 40 becomes 60.
                this.damage = this.damage * 3 >> 1;
            }

            if (cheatMode && attacker == this.world.playerIndex) {
                this.damage = this.world.sprites[victim].health;
            }

            this.adjustHealth(victim, -this.damage);
        }

        this.addParticle(this.damage, this.world.sprites[victim].posX, this.world.sprites[victim].posY - this.world.sprites[victim].height - 2, 0);
        if (this.world.sprites[victim].health > 0) {
            this.showHit(attacker, victim);
        } else {
            if (attacker == this.world.playerIndex) {
                this.announceItem(victim);
            }

            // On bank 30 each enemy kill also takes 50 health from the typeId 10 sprite.
            if (currentBank == 30 && this.world.sprites[victim].category == 2) {
                this.shakeFrames = 5;
                this.adjustHealth(this.targetIndex, -50);
                this.addParticle(50, this.world.sprites[this.targetIndex].posX, this.world.sprites[this.targetIndex].posY - this.world.sprites[this.targetIndex].height - 2, 0);
            }

            if (this.world.sprites[victim].typeId == 19) {
                this.showHit(attacker, victim);
            } else if (this.world.sprites[victim].typeId == 10) {
                this.showHit(attacker, victim);
            } else if (this.world.sprites[victim].category == 2) {
                this.world.sprites[victim].setAnimation((short)110);
            } else {
                this.showHit(attacker, victim);
            }

            // Both sides drop their targets so nothing keeps attacking a dead unit.
            this.world.sprites[attacker].target = -1;
            this.world.sprites[attacker].prevTarget = -1;
            this.world.sprites[victim].target = -1;
            this.world.sprites[victim].prevTarget = -1;
        }
    }

    /**
     * 处理碰撞
     * @param a 主动方单位
     * @param b 被动方单位
     */
    public void handleCollision(int a, int b){
        // Non-armored solid pairs are pushed apart: the one that moved this frame while the other
        // stood still is pushed back.
        if (!this.world.sprites[b].armored && this.world.sprites[a].solid != 0 && this.world.sprites[b].solid != 0) {
            // 由正在移动的一方让开
            if (this.world.sprites[a].posX != this.world.sprites[a].startX && this.world.sprites[b].posX == this.world.sprites[b].startX || this.world.sprites[a].posY != this.world.sprites[a].startY && this.world.sprites[b].posY == this.world.sprites[b].startY) {
                this.collideWith(a, b);
            } else {
                this.collideWith(b, a);
            }
        }

        // An armored b hits a only once per reloadTime and never hits its own team. Kind 41
        // switches to state 2 after hitting.
        if (this.world.sprites[b].armored && this.world.sprites[b].reloadTimer == 0 && this.world.sprites[b].team != this.world.sprites[a].team && this.world.sprites[a].immunity == 0) {
            this.applyDamage(b, a);
            this.world.sprites[b].reloadTimer = this.world.sprites[b].reloadTime;
            if (this.world.sprites[b].typeId == 41) {
                setUnitState(b, (byte) 2);
            }
        }

        // Triggers fire on contact in mode 1, or in mode 2 when bit 4 of their nodeIndex allows
        // repeats while inside.
        if (this.world.sprites[b].trigger.opcode != -1 && (this.world.sprites[b].trigger.mode == 1 || this.world.sprites[b].trigger.mode == 2 && (this.world.sprites[b].trigger.nodeIndex & 4) == 4)) {
            this.triggerEvent(a, b);
        }

    }

    /**
     * 执行单位触发器的脚本
     * @param actor 触发的单位
     * @param owner 带触发器的单位
     */
    public void triggerEvent(int actor, int owner){
        // Runs the owner's trigger only when its node flags match with state 1.
        if (!this.matchesFlags(world.sprites[owner].trigger.nodeIndex, 1)) {
            return;
        }
        int index = findSpriteIndex(world.sprites[owner].trigger, actor, owner);
        this.runScriptCommand(world.sprites[owner].trigger, index, owner);
    }

	private int[] moverBounds;



	// Pushes sprite mover back out of the blocking sides (solid) of sprite blocker
	public void collideWith(int mover, int blocker)
	{
		// A typeId 10 sprite in state 3 does not block.
		if ((world.sprites[blocker].typeId == 10) && (world.sprites[blocker].state == 3)) return;


		// A side pushes only if mover's edge was outside blocker before this step, taking posY - startY and
		// posX - startX as the step's movement. posX and posY are centre points. With blocker.bounds[1] at 100 and
		// mover height 16, posY becomes 92, so mover's bottom edge meets 100.
		if (((world.sprites[blocker].solid & 1) == 1) && (world.sprites[mover].posY > world.sprites[mover].startY) && ((world.sprites[mover].bounds[1] + world.sprites[mover].bounds[3] - (world.sprites[mover].posY - world.sprites[mover].startY)) <= world.sprites[blocker].bounds[1])) world.sprites[mover].posY = (world.sprites[blocker].bounds[1] - (world.sprites[mover].bounds[3] >> 1));

		// Bit 4 is the blocker's bottom side, pushing a mover travelling up to just below it.
		if (((world.sprites[blocker].solid & 4) == 4) && (world.sprites[mover].posY < world.sprites[mover].startY) && ((world.sprites[mover].bounds[1] + world.sprites[mover].startY - world.sprites[mover].posY) >= (world.sprites[blocker].bounds[1] + world.sprites[blocker].bounds[3]))) world.sprites[mover].posY = (world.sprites[blocker].bounds[1] + world.sprites[blocker].bounds[3] + (world.sprites[mover].bounds[3] >> 1));

		// Bit 2 is the right side, pushing a mover travelling left back to its right edge.
		if (((world.sprites[blocker].solid & 2) == 2) && (world.sprites[mover].posX < world.sprites[mover].startX) && ((world.sprites[mover].bounds[0] + world.sprites[mover].startX - world.sprites[mover].posX) >= (world.sprites[blocker].bounds[0] + world.sprites[blocker].bounds[2]))) world.sprites[mover].posX = (world.sprites[blocker].bounds[0] + world.sprites[blocker].bounds[2] + (world.sprites[mover].bounds[2] >> 1));

		// Bit 8 is the left side, pushing a mover travelling right back to its left edge.
		if (((world.sprites[blocker].solid & 8) == 8) && (world.sprites[mover].posX > world.sprites[mover].startX) && ((world.sprites[mover].bounds[0] + world.sprites[mover].bounds[2] - (world.sprites[mover].posX - world.sprites[mover].startX)) <= world.sprites[blocker].bounds[0])) world.sprites[mover].posX = (world.sprites[blocker].bounds[0] - (world.sprites[mover].bounds[2] >> 1));
	}


	/**
	 * Called when the hero kills a unit: raises a stat, then tries a rare drop and, failing that,
	 * an ordinary one.
	 */
	public void announceItem(int unit)
	{
		GameBalance.boostStat(world.sprites[unit].typeId);
		short id = GameBalance.tryTriggerRare(world.sprites[unit].typeId);
		if (id > -1)
		{
			GameData.addItem(id, 1);
			addMessage(new StringBuffer().append(GameStrings.resultMessages[1]).append(GameStrings.gemItemNames[id]).toString());
			return;
		}

		// The ordinary roll also depends on whether the unit's variant is nonzero.
		id = GameBalance.rollOutcome(world.sprites[unit].typeId, world.sprites[unit].variant != 0);
		if (id > -1)
		{
			GameData.addItem(id, 1);
			addMessage(new StringBuffer().append(GameStrings.resultMessages[1]).append(GameStrings.gemItemNames[id]).toString());
		}
	}


	public void moveAwayFromTarget(int unit)
	{
		// Only states 3 and 4 act, and target must hold a sprite index. State 3 is raised to 4
		// before moving.
		if ((world.sprites[unit].state != 3) && (world.sprites[unit].state != 4)) return;
		if (world.sprites[unit].target == -1) return;
		if (world.sprites[unit].state == 3) setUnitState(unit, (byte) 4);

		// Each branch steps the sprite away from its target sprite on the axis with the larger gap.
		// Only if that step succeeds does it also step on the other axis.
		if (java.lang.Math.abs(world.sprites[unit].posX - world.sprites[world.sprites[unit].target].posX) > java.lang.Math.abs(world.sprites[unit].posY - world.sprites[world.sprites[unit].target].posY))
		{
			if (world.sprites[unit].posX > world.sprites[world.sprites[unit].target].posX)
			{
				if (tryMove(unit, world.sprites[unit].posX + world.sprites[unit].speed, world.sprites[unit].posY, world.sprites[unit].speed))
				{
					if (world.sprites[unit].posY > world.sprites[world.sprites[unit].target].posY) tryMove(unit, world.sprites[unit].posX, world.sprites[unit].posY + world.sprites[unit].speed, world.sprites[unit].speed);
					else tryMove(unit, world.sprites[unit].posX, world.sprites[unit].posY - world.sprites[unit].speed, world.sprites[unit].speed);
				}
			}
			else if (tryMove(unit, world.sprites[unit].posX - world.sprites[unit].speed, world.sprites[unit].posY, world.sprites[unit].speed))
			{
				if (world.sprites[unit].posY > world.sprites[world.sprites[unit].target].posY) tryMove(unit, world.sprites[unit].posX, world.sprites[unit].posY + world.sprites[unit].speed, world.sprites[unit].speed);
				else tryMove(unit, world.sprites[unit].posX, world.sprites[unit].posY - world.sprites[unit].speed, world.sprites[unit].speed);
			}
		}
		else if (world.sprites[unit].posY > world.sprites[world.sprites[unit].target].posY)
		{
			if (tryMove(unit, world.sprites[unit].posX, world.sprites[unit].posY + world.sprites[unit].speed, world.sprites[unit].speed))
				if (world.sprites[unit].posX > world.sprites[world.sprites[unit].target].posX) tryMove(unit, world.sprites[unit].posX + world.sprites[unit].speed, world.sprites[unit].posY, world.sprites[unit].speed);
				else tryMove(unit, world.sprites[unit].posX - world.sprites[unit].speed, world.sprites[unit].posY, world.sprites[unit].speed);
		}
		else if (tryMove(unit, world.sprites[unit].posX, world.sprites[unit].posY - world.sprites[unit].speed, world.sprites[unit].speed))
		{
			if (world.sprites[unit].posX > world.sprites[world.sprites[unit].target].posX) tryMove(unit, world.sprites[unit].posX + world.sprites[unit].speed, world.sprites[unit].posY, world.sprites[unit].speed);
			else tryMove(unit, world.sprites[unit].posX - world.sprites[unit].speed, world.sprites[unit].posY, world.sprites[unit].speed);
		}
	}


	// speed > -1: step toward (targetX, targetY); otherwise move by the given offsets
	public boolean tryMove(int unit, int targetX, int targetY, int speed)
	{
		// Standing on the goal already gives false without changing the frame.
		if ((speed > -1) && (world.sprites[unit].posX == targetX) && (world.sprites[unit].posY == targetY)) return false;


		// Switches to the walking frame of the current facing before moving.
		if (world.sprites[unit].animation != 8 + world.sprites[unit].direction) world.sprites[unit].setFrame(8 + world.sprites[unit].direction); //Get move animation data

		// Bounds are taken before moving; computeStep uses them to shorten a step that would run
		// into something.
		moverBounds = world.sprites[unit].getBounds(52);


		if (speed > -1)
		{
			// Goals straight above, below or beside take the whole step on one axis.
			if (world.sprites[unit].posX == targetX)
			{
				stepX = 0;
				stepY = speed;
			}
			else if (world.sprites[unit].posY == targetY)
			{
				stepX = speed;
				stepY = 0;
			}
			else
			{
				// Up to category 3 a sprite moves on one axis at a time, keeping the axis it faces
				// along: directions 0 and 2 move on posY, 1 and 3 on posX.
				if (world.sprites[unit].category <= 3)
				{
					switch (world.sprites[unit].direction)
					{
					case 0	:
					case 2	:
						if (world.sprites[unit].posY != targetY)
						{
							stepX = 0;
							stepY = speed;
						}
						else
						{
							stepX = speed;
							stepY = 0;
						}
						break;
					case 1	:
					case 3	:
						if (world.sprites[unit].posX != targetX)
						{
							stepX = speed;
							stepY = 0;
						}
						else
						{
							stepX = 0;
							stepY = speed;
						}
						break;
					}
				}
				else
				{
					// In categories above 3 the step is split in proportion to the remaining gaps. For
					// speed 6, dy 4 and dx 8 that gives 2 on posY and 4 on posX. Both gaps are nonzero
					// here because the equal-axis cases were taken above, so the divisor is never
					// zero.
					stepY = (speed * java.lang.Math.abs(targetY - world.sprites[unit].posY)) / (java.lang.Math.abs(targetX - world.sprites[unit].posX) + java.lang.Math.abs(targetY - world.sprites[unit].posY));
					stepX = speed - stepY;
				}
			}


			if (stepY != 0)
				if (world.sprites[unit].posY > targetY)
				{
					// The step is shortened by computeStep and clamped so it never passes the
					// goal.
					world.sprites[unit].posY = java.lang.Math.max(targetY, world.sprites[unit].posY - world.computeStep(moverBounds, 0, stepY, world.sprites[unit].moveStep));

					if (world.sprites[unit].direction != 0)
					{
						world.sprites[unit].direction = 0;
						// Changing facing re-picks the frame for the same state.
						setUnitState(unit, world.sprites[unit].state);
					}
				}
				else if (world.sprites[unit].posY < targetY)
				{
					world.sprites[unit].posY = java.lang.Math.min(targetY, world.sprites[unit].posY + world.computeStep(moverBounds, 2, stepY, world.sprites[unit].moveStep));

					if (world.sprites[unit].direction != 2)
					{
						world.sprites[unit].direction = 2;
						setUnitState(unit, world.sprites[unit].state);
					}
				}

			// Below category 3, if posY still equals startY after the vertical part, the whole speed
			// goes to the posX axis instead.
			if ((world.sprites[unit].category < 3) && (world.sprites[unit].posX != targetX) && (world.sprites[unit].posY == world.sprites[unit].startY))
			{
				stepX = speed;
				stepY = 0;
			}



			if (stepX != 0)
				if (world.sprites[unit].posX > targetX)
				{
					world.sprites[unit].posX = java.lang.Math.max(targetX, world.sprites[unit].posX - world.computeStep(moverBounds, 3, stepX, world.sprites[unit].moveStep));

					if (world.sprites[unit].direction != 3)
					{
						world.sprites[unit].direction = 3;
						setUnitState(unit, world.sprites[unit].state);
					}
				}
				else if (world.sprites[unit].posX < targetX)
				{
					world.sprites[unit].posX = java.lang.Math.min(targetX, world.sprites[unit].posX + world.computeStep(moverBounds, 1, stepX, world.sprites[unit].moveStep));

					if (world.sprites[unit].direction != 1)
					{
						world.sprites[unit].direction = 1;
						setUnitState(unit, world.sprites[unit].state);
					}
				}
		}
		else
		{
			// With speed -1, targetX and targetY are signed offsets, not a goal. Directions are 1
			// for +posX, 3 for -posX, 2 for +posY and 0 for -posY.
			stepX = targetX;
			stepY = targetY;

			if (stepX > 0) world.sprites[unit].posX += world.computeStep(moverBounds, 1, stepX, world.sprites[unit].moveStep);
			else if (stepX < 0) world.sprites[unit].posX -= world.computeStep(moverBounds, 3, -stepX, world.sprites[unit].moveStep);

			if (stepY > 0) world.sprites[unit].posY += world.computeStep(moverBounds, 2, stepY, world.sprites[unit].moveStep);
			else if (stepY < 0) world.sprites[unit].posY -= world.computeStep(moverBounds, 0, -stepY, world.sprites[unit].moveStep);
		}


		// True only while the sprite moved this call and has not reached the goal. Reaching it, or
		// standing on startX and startY, gives false.
		if ((speed > -1) && (world.sprites[unit].posX == targetX) && (world.sprites[unit].posY == targetY)) return false;

		if ((world.sprites[unit].posX == world.sprites[unit].startX) && (world.sprites[unit].posY == world.sprites[unit].startY)) return false;


		return true;
	}


	/**
	 * Without a node the unit aims speed + 1 ahead, so tryMove cannot reach the goal in one call
	 * and returns true unless blocked; speed 3 aims 4 ahead.
	 */
	public boolean advanceWander(int unit)
	{
		if (world.sprites[unit].nodeIndex == -1)
			switch (world.sprites[unit].direction)
			{
			case 0	:
				return tryMove(unit, world.sprites[unit].posX, world.sprites[unit].posY - world.sprites[unit].speed - 1, world.sprites[unit].speed);
			case 1	:
				return tryMove(unit, world.sprites[unit].posX + world.sprites[unit].speed + 1, world.sprites[unit].posY, world.sprites[unit].speed);
			case 2	:
				return tryMove(unit, world.sprites[unit].posX, world.sprites[unit].posY + world.sprites[unit].speed + 1, world.sprites[unit].speed);
			case 3	:
				return tryMove(unit, world.sprites[unit].posX - world.sprites[unit].speed - 1, world.sprites[unit].posY, world.sprites[unit].speed);
			}
		else return tryMove(unit, world.anchors[world.sprites[unit].nodeIndex].posX, world.anchors[world.sprites[unit].nodeIndex].posY, world.sprites[unit].speed);

		return false;
	}


	public void updateAi(int unit)
	{
		// A standing unit starts walking when random(10) gives 0.
		if ((world.sprites[unit].state == 3) && (MathUtil.random(10) == 0)) setUnitState(unit, (byte) 4);

		if (world.sprites[unit].state == 4)
		{
			// Leaving the box of half-width range around goalX (on posX) and goalY (on posY) starts a
			// return trip. The trip lasts until tryMove stops it by arrival or blocking.
			if (((world.sprites[unit].posX - world.sprites[unit].goalX) > world.sprites[unit].range) || ((world.sprites[unit].goalX - world.sprites[unit].posX) > world.sprites[unit].range) || ((world.sprites[unit].posY - world.sprites[unit].goalY) > world.sprites[unit].range) || ((world.sprites[unit].goalY - world.sprites[unit].posY) > world.sprites[unit].range)) world.sprites[unit].moving = true;
			if (world.sprites[unit].moving)
			{
				if (!tryMove(unit, world.sprites[unit].goalX, world.sprites[unit].goalY, world.sprites[unit].speed)) world.sprites[unit].moving = false;
			}
			else
			{
				// Now and then, or when blocked, pick a random new facing
				if (((game.tick % (18 + (unit & 3))) == 0) && (MathUtil.random(3) == 0))
				{
					// The frame test above uses unit & 3, so the period is 18 to 21 and sprites do
					// not all turn together.
					world.sprites[unit].direction = (byte) MathUtil.random(4);
					setUnitState(unit, world.sprites[unit].state);
				}
				if (!advanceWander(unit))
				{
					world.sprites[unit].direction = (byte) MathUtil.random(4);
					setUnitState(unit, world.sprites[unit].state);
				}
				// A walking unit stops when random(100) gives 0.
				if (MathUtil.random(100) == 0) setUnitState(unit, (byte) 3);
			}
		}
	}


	/**
	 * flags packs the required state in bits 0-1, a need for actionPending in bit 2 and a node
	 * index from bit 3 up. -1 instead checks resultFlag. For example 46 asks for state 2, a pending
	 * action and node 5 in state 4.
	 */
	public boolean matchesFlags(int flags, int state)
	{
		switch (flags)
		{
		case -1	:
			if (resultFlag == 1) return true;
			return false;
		}

		if ((flags & 0x03) != state) return false;

		if ((flags & 0x04) == 4)
		{
			if (!actionPending) return false;

			// Both branches need the node at flags >>> 3 in state 4; bit 2 only adds the
			// actionPending check.
			if (NodeTable.nodes[flags >>> 3].state == 4) return true;
			return false;
		}

		if (NodeTable.nodes[flags >>> 3].state == 4) return true;
		return false;
	}


	/**
	 * Target -1 means the caller's own sprite (ownerIndex). A non-negative target is a sprite id
	 * looked up in the world, with index returned when it is absent or for other negative values.
	 */
	public int findSpriteIndex(ScriptStep s, int index, int ownerIndex)
	{
		if (s.target == -1) return ownerIndex;

		if (s.target >= 0)
		{
			// Only map sprites are searched; spawned sprites in the 50-slot window are not.
			for (int i = 0;i < world.spriteCount;i++)
				if (world.sprites[i].id == s.target) return i;

			return index;
		}

		return index;
	}


	public void runScriptCommand(ScriptStep s, int index, int ownerIndex)
	{
		// Carries out one script step, then marks its node done when the opcode is a node id and
		// moves the trigger's mode on.
		switch (s.opcode)
		{
		case -33 :
			NodeTable.flags[s.value] = 1;
			break;
		case -32 :
			// Script key ids are shifted past locationIds.length. Target 0 queues type 1, anything
			// else type 2.
			if (s.target == 0) this.enqueueKey(s.value + GameData2.locationIds.length, (byte) 1);
			else this.enqueueKey(s.value + GameData2.locationIds.length, (byte) 2);
			break;
		case -31 :
			// Opcode -31 moves a node from state 2 to 3 and leaves other states alone.
			if (NodeTable.nodes[s.value].state == 2) NodeTable.nodes[s.value].state = 3;
			break;
		case -30 :
			// Opcode -30 returns to play while asking the owner for state 50, when the node is an
			// open leaf.
			if (NodeTable.isOpenLeaf(s.value))
			{
				state = 41;
				game.targetState = 50;
			}
			break;
		case -29 :
			// Opcode -29 turns the sprite whose id is target to face s.value.
			for (short i = 0;i < world.spriteCount;i++)
				if (world.sprites[i].id == s.target)
				{
					world.sprites[i].direction = (byte) s.value;
					setUnitState(i, world.sprites[i].state);
					break;
				}
			break;
		case -28 :
			for (short i = 0;i < world.spriteCount;i++)
				if (world.sprites[i].id == s.target)
				{
					world.spawnController.activate(i);
					break;
				}
			break;
		case -27 :
			// Opcode -27 opens a talk when no toast shows: a single eligible event plays its
			// dialog, several open the talk menu, and the hero stands still.
			if (messageTimer == 0)
			{
				if (s.target == -1) characterId = world.sprites[ownerIndex].id;
				else characterId = s.target;

				talkerIndex = ownerIndex;

				buffer = GameBalance.listEligibleEvents(GameCanvas.currentBank, this.characterId);

				if (buffer[0] == 1)
				{
					dialogIndex = GameBalance.rollEvent(GameCanvas.currentBank, this.characterId);

					if (dialogIndex > -1)
					{
						dialogSlot = -1;
						state = 45;

						setUnitState(world.playerIndex, (byte) 3);
					}
				}
				else
				{
					setUnitState(world.playerIndex, (byte) 3);

					state = 48;
				}
			}
			break;
		case -23 :
			// Opcode -23 replaces the music player with track s.value, collecting garbage between
			// close and load.
			if (game.soundPlayer != null)
			{
				game.soundPlayer.close();
				game.soundPlayer = null;
			}
			java.lang.System.gc();

			game.soundPlayer = new SoundPlayer();
			if (game.soundPlayer.load((byte) 1, s.value)) game.musicState = 2;
			break;
		case -22 :
			// Opcode -22 sets a site's status; status 1 stamps both times with now and queues the
			// site with flag 2.
			GameData.siteStatus[s.target] = (byte) s.value;

			if (GameData.siteStatus[s.target] == 1)
			{
				GameData.readyTimes[s.target] = GameCanvas2.currentTime;
				GameData.collectTimes[s.target] = GameCanvas2.currentTime;

				this.enqueueKey(s.target, (byte) 2);
			}
			break;
		case -21 :
			// Opcode -21 shows a journal entry as a text page.
			message = GameStrings.journalEntries[s.value];
			state = 47;
			break;
		case -20 :
			shakeFrames = 5;
			break;
		case -18 :
			// Opcode -18 gives the sprite a command id and puts it in state 6.
			world.sprites[index].commandId = (byte) s.value;
			setUnitState(index, (byte) 6);
			break;
		case -16 :
			// Opcode -16 grants s.value of item s.target and announces it.
			GameData.addItem(s.target, s.value);
			addMessage(new StringBuffer().append(GameStrings.gemItemNames[s.target]).append(GameStrings.resultMessages[1]).toString());
			break;
		case -13 :
			short anchorIndex;
			// value must match some anchor parent; the search has no bound and runs off the array
			// otherwise.
			for (anchorIndex = 0;s.value != world.anchors[anchorIndex].parent;anchorIndex++);
			world.sprites[index].nodeIndex = anchorIndex;
			if (world.sprites[index].category <= 3) setUnitState(index, (byte) 4);
			break;
		case -12 :
			addMessage(GameStrings.resultMessages[s.value]);
			break;
		case -11 :
			adjustHealth(index, s.value);
			if (world.sprites[index].health > 0);
			break;
		case -10 :
			state = 41;
			break;
		case -9 :
			state = 46;
			break;
		// Opcode -8 enters the dial through a 2-frame wait, which switches on its first countdown
		// to 1.
		case -8 :
			nextState = 51;
			game.timer = 2;
			break;
		case -7 :
			// Opcode -7 plays a dialog and remembers the scheduler slot to remove when it ends.
			dialogIndex = s.value;
			dialogSlot = scheduler.currentSlot();
			state = 45;
			break;
		case -6 :
			scheduler.activateCurrent(s.value);
			break;
		case -5 :
			scheduler.checkNavigation(s.value);
			break;
		case -4 :
			setUnitState(index, (byte) s.value);
			break;
		case -3 :
			// Opcode -3 loads map s.value with bonus s.target.
			mode = (byte) s.value;
			bonus = s.target;
			state = 40;
			break;
		case -2 :
			state = 43;
			break;
		case -1	:
			// Opcode -1 returns before the node and mode steps below.
			return;
		}

		// Opcodes 1 to 37 are node ids: the node is marked done and its event runs.
		if(s.opcode > 0 && s.opcode < 38)
		{
			NodeTable.nodes[s.opcode].state = 4;
			onEventFlag(s.opcode);
		}

		// A mode-1 trigger becomes 2, fired until re-armed; mode 3 becomes 0 and fires once.
		if (s.mode == 1) s.mode = 2;
		else if (s.mode == 3) s.mode = 0;
	}


	/**
	 * Side effects of finishing certain nodes: story steps, queued locations and a site harvest.
	 */
	public void onEventFlag(int flag)
	{
		if (flag == 1) GameData.mainStep = 1;
		else if (flag == 2) this.enqueueKey(13 + GameData2.locationIds.length, (byte) 1);
		else if (flag == 15)
		{
			// Node 15 starts the harvest of the current site, so siteIndex must be set when it
			// finishes.
			GameData.siteStatus[siteIndex] = 2;
			GameData.collectTimes[siteIndex] = GameCanvas2.currentTime;
			// collectTimes is set to now and readyTimes to now plus the harvest duration.
			GameData.readyTimes[siteIndex] = GameCanvas2.currentTime + GameData2.harvestDurations[siteIndex];

			setUnitState(targetIndex, (byte) 2);
		}
		else if (flag == 25)
		{
			GameData.mainStep = 3;
			this.enqueueKey(15 + GameData2.locationIds.length, (byte) 1);
		}
		else if (flag == 26) GameData.tutorialStep = 3;
		else if (flag == 31)
		{
			GameData.mainStep = 4;
			this.enqueueKey(16 + GameData2.locationIds.length, (byte) 1);
		}
	}


	/**
	 * Only living units change health; the hero's cap includes bonusHealth and is mirrored to
	 * resourceAmounts[0].
	 */
	public void adjustHealth(int unit, int change)
	{
		if (world.sprites[unit].health > 0)
		{

			if (unit == world.playerIndex)
			{
				// The player's cap is maxHealth plus bonusHealth(), and the result is mirrored to
				// resourceAmounts[0]. With maxHealth 50, bonus 10, health 55 and +20 the player ends at 60.
				world.sprites[unit].health = java.lang.Math.max(0, java.lang.Math.min(world.sprites[unit].maxHealth + PlayerData.bonusHealth(), world.sprites[unit].health + change));
				GameData.resourceAmounts[0] = world.sprites[unit].health;
			}
			else world.sprites[unit].health = java.lang.Math.max(0, java.lang.Math.min(world.sprites[unit].maxHealth, world.sprites[unit].health + change));

			// A hit that leaves the unit alive shows its idle pose and marks it engaged; a fatal
			// one puts it in state 8 and runs its onStop script.
			if (change <= 0)
			{
				if (world.sprites[unit].health > 0)
				{
					world.sprites[unit].holdAnim = world.sprites[unit].idleAnim;

					if (!world.sprites[unit].engaged) world.sprites[unit].engaged = true;
				}
				else
				{
					setUnitState(unit, (byte) 8);

					if ((world.sprites[unit].onStop.opcode != -1) && (world.sprites[unit].onStop.mode == 1) && matchesFlags(world.sprites[unit].onStop.nodeIndex, 2))
					{
						// The onStop step runs with the dead unit as owner when its flags match
						// with state 2.
						int index = findSpriteIndex(world.sprites[unit].onStop, -1, unit);
						runScriptCommand(world.sprites[unit].onStop, index, unit);
					}

					onSpriteStopped(unit);
				}
			}
		}
	}


	/**
	 * Finishes a node. Nodes 36 and 37 count down waitTicks: reaching 0 marks them done, otherwise
	 * back to 1; -1 repeats forever; 0 does nothing.
	 */
	public void endAnimation(int index, int index2)
	{
		if ((index >= 36) && (index < 38))
		{

			if (NodeTable.nodes[index].waitTicks > 0)
			{
				NodeTable.nodes[index].waitTicks--;

				if (NodeTable.nodes[index].waitTicks == 0) NodeTable.nodes[index].state = 4;
				else NodeTable.nodes[index].state = 1;
			}
			else if (NodeTable.nodes[index].waitTicks == -1) NodeTable.nodes[index].state = 1;
			else return;

			// Linked requests are cleared or set, then rewards are granted: mode 3 gives every
			// listed item, mode 2 only entry index2.
			if (NodeTable.nodes[index].linkA != -1)
			{
				GameData.setRequest(NodeTable.nodes[index].linkA, -1);
			}
			if (NodeTable.nodes[index].linkB != -1)
			{
				GameData.setRequest(NodeTable.nodes[index].linkB, NodeTable.nodes[index].param);
			}

			if (NodeTable.nodes[index].mode != 0)
				if (NodeTable.nodes[index].mode == 3) for (int i = NodeTable.nodes[index].ids.length - 1;i >= 0;i--) GameData.addItem(NodeTable.nodes[index].ids[i], NodeTable.nodes[index].counts[i]);
				else if (NodeTable.nodes[index].mode == 2) GameData.addItem(NodeTable.nodes[index].ids[index2], NodeTable.nodes[index].counts[index2]);

			if (index != 2) addMessage(GameStrings.resultMessages[15]);
			handleEvent(index);

			// Sprite markers are refreshed so talkers show the new event state.
			refreshSpriteStates();
		}
		else handleEvent(index);
	}


	public void onIdle(int unit)
	{
	}


	public void handleEvent(int event)
	{
		switch (event)
		{
		}
	}


	public void onSpriteStopped(int unit)
	{
	}


	public void refreshSpriteStates()
	{
		// Only category 3 sprites are updated. A rare event wins over a standard one, and -1 means
		// neither.
		for (int i = 0;i < world.spriteCount;i++)
			if (world.sprites[i].category == 3)
				if (GameBalance.hasRareEvent(mode, world.sprites[i].id)) world.sprites[i].rareState = 0;
				else if (GameBalance.hasStandardEvent(mode, world.sprites[i].id)) world.sprites[i].rareState = 1;
				else world.sprites[i].rareState = -1;
	}

    private int selection;
    public boolean dayNightEnabled;
    public int scrollExtent;
    private int step;
    private int ticks;

    /**
     * Commands 38 to 50 from the talk menu: harvesting, menu screens, map changes and the star
     * map.
     */
    public void onCommand(int command) {
        switch(command) {
            case 38:
                this.activateSite();
                if (siteIndex == 1 && NodeTable.nodes[4].state == 1) {
                    NodeTable.nodes[4].state = 4;
                }
                state = 41;
                break;
            case 39:
                long gameTime = this.currentTime();
                boolean gainedResources = false;
                // Each resource with a positive bonus is added and listed with its old and new
                // amount; nothing gained gives a different message.
                if (siteIndex > -1) {
                    message = "\u7372\u5f97\u8cc7\u6e90";

                    int[] amounts = GameBalance.computeTimeBonus(siteIndex, gameTime);

                    // computeTimeBonus must return at least 9 entries; each positive one is listed
                    // with the amount before and after it is added.
                    for (short i = 0; i < 9; i++) {
                        if (amounts[i] > 0) {
                            gainedResources = true;
                            message += "%n%" + GameStrings.resourceNames[i] + "    " + GameData.resourceAmounts[i];
                            GameData.addResource(i, amounts[i]);
                            message += " --> " + GameData.resourceAmounts[i];
                        }
                    }

                    if (!gainedResources) {
                        message = "\u76ee\u524d\u9084\u6c92\u6709\u63a1\u96c6\u5230\u4efb\u4f55\u8cc7\u6e90";
                    }

                    // collectTimes moves to now whether or not anything was gained.
                    GameData.collectTimes[siteIndex] = gameTime;
                    state = 47;
                }
                break;
            case 40:
                // The screen commands all set nextState 50 and game.timer 2; only case 40 also
                // sets cursor.quitFlag.
                menuScreen.screen = 12;
                nextState = 50;
                game.timer = 2;
                menuScreen.quitFlag = true;
                break;
            case 41:
                menuScreen.screen = 8;
                nextState = 50;
                game.timer = 2;
                break;
            case 42:
                menuScreen.screen = 10;
                nextState = 50;
                game.timer = 2;
                break;
            case 43:
                menuScreen.screen = 11;
                nextState = 50;
                game.timer = 2;
                break;
            case 44:
                // Code -11 is below 40, so it goes to the owning canvas with list mode 0.
                state = -11;
                game.listMode = 0;
                break;
            case 45:
                // Returning to mode 0 gives bonus -3 while node 33 is at 1 and node 5 is done.
                if (NodeTable.nodes[33].state == 1 && NodeTable.nodes[5].state == 4) {
                    bonus = -3;
                } else {
                    bonus = 0;
                }
                mode = 0;
                state = 40;
                break;
            case 46:
                mode = 1;
                bonus = 0;
                state = 40;
                break;
            case 47:
                mode = 2;
                bonus = 0;
                state = 40;
                break;
            case 48:
                menuScreen.screen = 13;
                nextState = 50;
                game.timer = 2;
                break;
            case 49:
                // Command 49 opens the star map directly.
                state = 52;
                break;
            case 50:
                menuScreen.screen = 9;
                nextState = 50;
                game.timer = 2;
        }

    }
    public void activateSite() {
        // Only an idle site (status 0) starts; its harvest runs until its ready time and the
        // typeId 10 sprite enters state 2.
        if (siteIndex == -1) {
            return;
        }

        if (GameData.siteStatus[siteIndex] != 0) {
            return;
        }

        GameData.siteStatus[siteIndex] = 2;
        GameData.collectTimes[siteIndex] = game.currentTime;
        // updateSites moves status 2 to 1 once game.currentTime passes this ready time.
        GameData.readyTimes[siteIndex] = game.currentTime + GameData2.harvestDurations[siteIndex];
        setUnitState(targetIndex, (byte)2);

        scheduler.checkNavigation(1);

        // The site's entry leaves the queue once its harvest starts.
        removeKey(siteIndex);
    }
    public void updateSites() {
        // The tint runs only outside modes 0 to 2, 13 to 24 and 31 to 35, and below 46; paintScene
        // applies the same test to currentBank.
        if (dayNightEnabled && mode != 0 && mode != 1 && mode != 2 && (mode < 13 || mode > 24) && (mode < 31 || mode > 35) && mode < 46) {
            updateTint();
        }

        // Sites are checked from the last location down; only active ones (status not 0) change.
        for (int site = GameData2.locationIds.length - 1; site >= 0; --site) {
            if (GameData.siteStatus[site] != 0) {
                // The site in currentSlot never expires here; its ready time is pushed to
                // game.currentTime + markTime instead, unless markTime is below 0.
                if (currentSlot != GameData2.locationIds[site]) {
                    // a site left untouched for a day past its ready time is reset
                    if (game.currentTime > GameData.readyTimes[site] + 86400000L) {
                        GameData.readyTimes[site] = -1L;
                        GameData.siteStatus[site] = 0;
                        enqueueKey(site, (byte)2);
                    } else if (game.currentTime > GameData.readyTimes[site] && GameData.siteStatus[site] == 2) {
                        GameData.siteStatus[site] = 1;
                        enqueueKey(site, (byte)2);
                    }
                } else if (markTime > -1L) {
                    GameData.readyTimes[site] = game.currentTime + markTime;
                }
            }
        }
    }
    /**
     * Rebuilds the tint from game.currentTime: each period lasts 450000 ms, so the 8 periods
     * repeat every hour.
     */
    public void updateTint() {
        // the day is split into 8 phases; each phase picks or fades the overlay colour
        dayPeriod = (byte)(game.currentTime / 450000L & 7L);
        int value;
        if (dayPeriod < 3) {
            // Periods 0 to 2 use one fixed tint, built on the first call or when the last rebuild
            // was in period 7.
            if (lastTintTime == -1 || (lastTintTime / 450000L & 7L) == 7L) {
                createTint(1510684544);
                lastTintTime = game.currentTime;
            }
        } else if (dayPeriod == 3) {
            // Period 3 steps every 28125 ms, 16 steps per period; alpha is (15 - step) * 6, so
            // step 5 gives 60 and the tint fades out.
            if (lastTintTime == -1 || game.currentTime - lastTintTime >= 28125L) {
                value = (byte)((15L - (game.currentTime / 28125L & 15L)) * 6L) << 24;
                value |= 735104;
                createTint(value);
                lastTintTime = game.currentTime;
            }
        } else if (dayPeriod == 7 && (lastTintTime == -1 || game.currentTime - lastTintTime >= 28125L)) {
            // Period 7 fades in: steps 0 to 7 set alpha step * 8 on one colour, steps 8 to 15 set
            // alpha step * 4 and blend toward the other colour.
            value = (int)(game.currentTime / 28125L & 15L);
            int color;
            if (value < 8) {
                color = value * 8 << 24;
                color |= 16038966;
                createTint(color);
                lastTintTime = game.currentTime;
            } else {
                color = value * 4 << 24;
                color |= 16038966;

                // blend each RGB channel towards the night colour
                for(int channel = 0; channel < 3; ++channel) {
                    // Each channel moves (step - 8) / 8 of the way: step 10 moves a quarter of the
                    // gap.
                    int delta = (735104 & 255 << (channel << 3)) - (16038966 & 255 << (channel << 3));
                    if (delta > 0) {
                        color += (delta >> (channel << 3)) * (value - 8) >> 3 << (channel << 3);
                    } else {
                        color -= (-delta >> (channel << 3)) * (value - 8) >> 3 << (channel << 3);
                    }
                }

                createTint(color);
                lastTintTime = game.currentTime;
            }
        }

    }

    /**
     * Builds a 60x80 image filled with one colour, with alpha processing on.
     */
    public void createTint(int argb) {
        background = null;
        // createRGBImage reads the first 60 * 80 = 4800 entries.
        int[] pixels = new int[19481];

        for(int p = pixels.length - 1; p >= 0; --p) {
            pixels[p] = argb;
        }

        background = Image.createRGBImage(pixels, 60, 80, true);
    }
    /**
     * With autoCollect on, each active site's time bonus is added every frame the menu runs.
     */
    public void collectResources() {
        long now = currentTime();
        if (game.autoCollect) {
            for (int site = GameData2.locationIds.length - 1; site >= 0; --site) {
                if (GameData.siteStatus[site] != 0) {
                    int[] amounts = GameBalance.computeTimeBonus(site, now);

                    for (short res = 0; res < 9; ++res) {
                        if (amounts[res] > 0) {
                            GameData.addResource(res, amounts[res]);
                            // Here collectTimes moves only when something is added, so a site
                            // yielding nothing keeps counting from its older time.
                            GameData.collectTimes[site] = now;
                        }
                    }
                }
            }
        }

    }
    /**
     * Paints the map: background, layer 0 and animated layers, sprites with health bars, effects,
     * then markers or the tint.
     */
    public void paintScene(Graphics gr) {
        gr.setClip(0, 0, 240, 320);
        gr.setColor(0);
        gr.fillRect(0, 0, 240, 320);
        // The sky or city shows only on maps without control flags.
        if (controlFlags == 0) {
            paintBackground(gr);
        }

        int spriteIndex;
        // During the special attack the map layer hides from 47 down to 3; countdown 50 fades at
        // level 3, 48 at 1, and 2 and 1 fade back in.
        if (countdown > 47 || countdown <= 2) {
            world.drawLayer(gr, 0, cameraX + world.camera.x + shakeOffset, cameraY + world.camera.y);
            if (currentBank == 1 || currentBank == 2 || currentBank == 20 || currentBank == 21 || currentBank == 22 || currentBank == 23) {
                // Banks 1, 2 and 20 to 23 also draw the layer for tick % frameCount when it is not
                // 0.
                if (game.tick % world.frameCount > 0) {
                    world.drawLayer(gr, game.tick % world.frameCount, cameraX + world.camera.x + shakeOffset, cameraY + world.camera.y);
                }
            }

            if (countdown > 0 && countdown <= 2) {
                MathUtil.fadeRect(gr, 0, 0, 240, 320, 0, -countdown);
            } else if (countdown > 47) {
                MathUtil.fadeRect(gr, 0, 0, 240, 320, 0, countdown - 50 + 3);
            }
        }

        int idx;
        for(idx = this.activeCount - 1; idx >= 0; --idx) {
            spriteIndex = activeIds[idx];
            world.sprites[spriteIndex].draw(gr, cameraX + world.camera.x + shakeOffset, cameraY + world.camera.y + (shakeOffset >> 1));
            // Teams 1 and 2, and the typeId 10 sprite on mode 30, get health bars while alive in
            // play.
            if (world.sprites[spriteIndex].team == 2 || world.sprites[spriteIndex].team == 1 || mode == 30 && world.sprites[spriteIndex].typeId == 10) {
                if (world.sprites[spriteIndex].health > 0 && world.sprites[spriteIndex].state != 0 && world.sprites[spriteIndex].state != 8 && activeState == 41) {
                    // Bar length is health * 22 / maxHealth, at least 1: 30 of 120 gives 5.
                    int barWidth = Math.max(1, world.sprites[spriteIndex].health * 22 / world.sprites[spriteIndex].maxHealth);
                    int barX = world.sprites[spriteIndex].posX - cameraX - world.camera.x - 16;
                    int barY = world.sprites[spriteIndex].posY - cameraY - world.camera.y - world.sprites[spriteIndex].height - 6;

                    // The typeId 10 sprite's bar stays on screen at the top edge.
                    if (world.sprites[spriteIndex].typeId == 10 && barY < 0) {
                        barY = 0;
                    }

                    gr.setClip(barX, barY, 32, 6);
                    gr.drawImage(ImageBank.images[GameCanvas2.healthBarImage], barX, barY, Graphics.TOP | Graphics.LEFT);

                    if (world.sprites[spriteIndex].team == 2) {
                        gr.setColor(16711680);
                        gr.drawLine(barX + 5, barY + 2, barX + 5 + barWidth, barY + 2);
                        gr.setColor(11862016);
                        gr.drawLine(barX + 5, barY + 3, barX + 5 + barWidth, barY + 3);
                    } else {
                        gr.setColor(65280);
                        gr.drawLine(barX + 5, barY + 2, barX + 5 + barWidth, barY + 2);
                        gr.setColor(46336);
                        gr.drawLine(barX + 5, barY + 3, barX + 5 + barWidth, barY + 3);
                    }
                }
            }
        }

        // Five effect slots; only live ones draw.
        for(idx = 0; idx < 5; ++idx) {
            if (world.effects[idx].liveCount != 0) {
                world.effects[idx].draw(gr, cameraX + world.camera.x, cameraY + world.camera.y);
            }
        }

        if (shakeOffset != 0) {
            // At the left or right end of the map the shakeOffset would uncover space beyond it,
            // so that strip is filled black.
            if (world.camera.x == 0 && shakeOffset < 0) {
                gr.setColor(0);
                gr.setClip(0, 0, shakeOffset, 320);
                gr.fillRect(0, 0, shakeOffset, 320);
            } else if (world.camera.x == (world.tilesWide << world.tileShiftX) - 240 && shakeOffset > 0) {
                gr.setColor(0);
                gr.setClip(240 - shakeOffset, 0, shakeOffset, 320);
                gr.fillRect(240 - shakeOffset, 0, shakeOffset, 320);
            }
        }

        if (countdown > 0) {
            if (countdown > 2 && countdown <= 47) {
                paintMarkers(gr);
            }

        } else {
            // The tint draws only while autoCollect is on, outside towns and the excluded banks.
            if (game.autoCollect && dayNightEnabled && currentBank != 0 && currentBank != 1 && currentBank != 2 && (currentBank < 13 || currentBank > 24) && (currentBank < 31 || currentBank > 35) && currentBank < 46) {
                paintLight(gr);
            }
        }
    }
    /**
     * Paints the bank 0 backdrop: scrolling sky tiles without a city image, or the city with its
     * animations.
     */
    public void paintBackground(Graphics gr) {
        if (currentBank == 0) {
            if (this.cityId == -1) {
                // tile the sky image, scrolled by the game tick
                int tileWidth = ImageBank.images[game.skyImage].getWidth();
                // Sky tiles scroll left one pixel per tick and repeat every tile width.
                int tileX = -(game.tick % tileWidth);
                int tileHeight = ImageBank.images[game.skyImage].getHeight();

                int startY;
                int tileY;
                // Tiles fill rows from y 30 to 114 and reach scrollExtent past the screen width.
                for(startY = 30; tileX < scrollExtent + 240; tileX += tileWidth) {
                    for(tileY = startY; tileY < 114; tileY += tileHeight) {
                        gr.drawImage(ImageBank.images[game.skyImage], cameraX + tileX, cameraY + tileY - Math.max(0, world.camera.y), Graphics.TOP | Graphics.LEFT);
                    }
                }

            } else {
                // Parallax: the image scrolls (mapWidth - imageWidth) / (mapWidth - 240) as fast
                // as the view, e.g. map 480, image 360, camera.x 240 gives 120. The map must not be
                // exactly 240 wide.
                this.bgOffsetX = world.camera.x * ((world.tilesWide << world.tileShiftX) - ImageBank.images[this.cityId].getWidth()) / ((world.tilesWide << world.tileShiftX) - 240);
                gr.setClip(cameraX, cameraY, world.tilesWide << world.tileShiftX, world.tilesWide << world.tileShiftX);
                gr.drawImage(ImageBank.images[this.cityId], cameraX + this.bgOffsetX - world.camera.x + shakeOffset, cameraY + bgOffsetY - Math.max(0, world.camera.y), Graphics.TOP | Graphics.LEFT);
                if (PlayerData.specialLevel > 0) {
                    // Animated city pieces play only when the player has a special level.
                    for(int anim = GameData2.codeLevels.length - 1; anim >= 0; --anim) {
                        this.cityCache.drawCityFrame(gr, cameraX + this.bgOffsetX - world.camera.x + shakeOffset + GameData2.animPositions[anim][0], cameraY + bgOffsetY - Math.max(0, world.camera.y) + GameData2.animPositions[anim][1], citySets[anim], cityClips[anim], this.cityFrames[anim]);
                        ++this.cityTicks[anim];
                        this.cityFrames[anim] = this.cityCache.frameIndex(citySets[anim], cityClips[anim], this.cityTicks[anim]);
                        // When the clip's frame reaches cityFrameCounts - 1 it restarts from tick 0.
                        if (this.cityFrames[anim] >= this.cityFrameCounts[anim] - 1) {
                            this.cityTicks[anim] = 0;
                            this.cityFrames[anim] = 0;
                        }
                    }
                }

            }
        }
    }
    /**
     * Tiles the 60x80 tint in a 4x4 grid over the screen except in periods 4 to 6.
     */
    public void paintLight(Graphics gr) {
        if (background != null) {
            gr.setClip(0, 0, 240, 320);
            if (dayPeriod < 4 || dayPeriod > 6) {
                // cover the screen with a 4x4 grid of the tint image
                for(int cell = 15; cell >= 0; --cell) {
                    gr.drawImage(background, 60 * (cell & 3), 80 * (cell >> 2), Graphics.TOP | Graphics.LEFT);
                }
            }

        }
    }
    /**
     * Draws the banner glyph by glyph, each line centred, glyphs sliding in from the right as
     * resultTimer drops.
     */
    public void paintTextLines(Graphics gr) {
        int glyphX = 0;
        int lineY = 0;
        int shown = 0;
        int line = 0;

        // At most 14 + resultGlyphCount - resultTimer glyphs are drawn, so a resultTimer above 14 hides the
        // end of the text.
        for(int column = 0; shown < resultGlyphCount && shown < 14 + resultGlyphCount - resultTimer; ++shown) {
            if (column == 0) {
                int remaining = 240;

                for(int j = 0; j < this.resultLines[line].length; ++j) {
                    remaining -= (GameData2.glyphs[this.resultLines[line][j]][1] + 1);
                }

                // Centres the line: remaining is 240 minus each glyph width plus 1, and half of it
                // gives the first x.
                glyphX = remaining + 1 >> 1;
                // The block of lines is centred vertically with 8-pixel gaps.
                lineY = (320 - this.resultLines.length * (ImageBank.images[GameCanvas2.fontImage].getHeight() + 8) + 8 >> 1) + line * (ImageBank.images[GameCanvas2.fontImage].getHeight() + 8);
            }

            // While 14 + resultGlyphCount - shown - resultTimer is under 4 the glyph starts part way from
            // its place to the right edge, e.g. 2 puts it half way; glyphs entry 0 is its x in the
            // font strip, entry 1 its width.
            gr.setClip(240 - ((240 - glyphX) * Math.min(4, 14 + resultGlyphCount - shown - resultTimer) >> 2), lineY, GameData2.glyphs[this.resultLines[line][column]][1], ImageBank.images[GameCanvas2.fontImage].getHeight());
            gr.drawImage(ImageBank.images[GameCanvas2.fontImage], gr.getClipX() - GameData2.glyphs[this.resultLines[line][column]][0], lineY, Graphics.TOP | Graphics.LEFT);
            glyphX += 1 + GameData2.glyphs[this.resultLines[line][column]][1];
            // Column and line move on only while more glyphs remain, so the last glyph keeps its
            // place.
            if (shown + 1 < resultGlyphCount && ++column == this.resultLines[line].length) {
                ++line;
                column = 0;
            }
        }

    }

    /**
     * Draws the health bar, special bar, item slot with count, the alert icon and the minimap.
     */
    public void paintHud(Graphics gr) {
        if ((controlFlags & 1) == 1) {
            gr.setClip(hudMargin, hudMargin, ImageBank.images[GameCanvas2.hudImage].getWidth(), ImageBank.images[GameCanvas2.hudImage].getHeight());
            if (GameData.weaponIndex > 0) {
                gr.drawImage(ImageBank.images[GameCanvas2.slotFrameImage], hudMargin + 34, hudMargin + 21, Graphics.TOP | Graphics.LEFT);
            }

            gr.drawImage(ImageBank.images[GameCanvas2.hudImage], hudMargin, hudMargin, Graphics.TOP | Graphics.LEFT);
            // resourceAmounts[0] is scaled to 58 pixels against resourceCaps[0] + bonusHealth(), which
            // must not be 0.
            int stockWidth = GameData.resourceAmounts[0] * 58 / (GameData.resourceCaps[0] + PlayerData.bonusHealth());
            gr.setClip(hudMargin + 38, hudMargin + 10, 58, 4);
            gr.setColor(9699328);
            gr.drawLine(hudMargin + 38, hudMargin + 10, hudMargin + 38 + stockWidth, hudMargin + 10);
            gr.drawLine(hudMargin + 38, hudMargin + 13, hudMargin + 38 + stockWidth, hudMargin + 13);
            gr.setColor(16740352);
            gr.fillRect(hudMargin + 38, hudMargin + 11, stockWidth, 2);
            if ((controlFlags & 1) == 1 && (controlFlags & 2) != 2 && (mode < 31 || mode > 35) && PlayerData.specialLevel > 0) {
                // The bar shrinks as cooldowns[0] grows and is full at 0, e.g. threshold 100 and
                // cooldowns 20 give 40. specialType must be at least 1.
                int progressWidth = (GameData.specialCooldowns[PlayerData.specialType - 1] - cooldowns[0]) * 50 / GameData.specialCooldowns[PlayerData.specialType - 1];
                gr.setClip(hudMargin + 38, hudMargin + 17, 50, 2);
                // a full bar pulses with the game tick
                if (progressWidth == 50) {
                    // A full bar pulses: |tick % 14 - 7| runs 7 down to 0 and back, scaling the
                    // added colour.
                    gr.setColor(10287104 + Math.abs(game.tick % 14 - 7) * 786724);
                } else {
                    gr.setColor(10287104);
                }

                gr.drawLine(hudMargin + 38, hudMargin + 17, hudMargin + 38 + progressWidth, hudMargin + 17);
                if (progressWidth == 50) {
                    gr.setColor(51200 + Math.abs(game.tick % 14 - 7) * 2361124);
                } else {
                    gr.setColor(51200);
                }

                // the second colour is the clip's second row
                gr.drawLine(hudMargin + 38, hudMargin + 18, hudMargin + 38 + progressWidth, hudMargin + 18);
            }

            if (GameData.weaponIndex > 0) {
                gr.setClip(hudMargin + 36, hudMargin + 21, 16, 16);
                // Each weaponIndex selects the next 16 pixel icon, e.g. index 3 shifts the strip
                // 32 pixels left.
                gr.drawImage(ImageBank.images[GameCanvas2.slotIconsImage], hudMargin + 36 - (GameData.weaponIndex - 1 << 4), hudMargin + 21 - 32, Graphics.TOP | Graphics.LEFT);
                gr.setClip(hudMargin + 56, hudMargin + 22, 5, 8);
                // The first digit cell shows a fixed part of the digit strip before the two count
                // digits.
                gr.drawImage(ImageBank.images[GameCanvas2.digitsImage], hudMargin + 56 - 50, hudMargin + 22, Graphics.TOP | Graphics.LEFT);
                gr.setClip(hudMargin + 62, hudMargin + 22, 5, 8);
                // Tens and units of heldCounts[weaponIndex], 5 pixels per digit in the strip.
                gr.drawImage(ImageBank.images[GameCanvas2.digitsImage], hudMargin + 62 - GameData.heldCounts[GameData.weaponIndex] / 10 * 5, hudMargin + 22, Graphics.TOP | Graphics.LEFT);
                gr.setClip(hudMargin + 68, hudMargin + 22, 5, 8);
                gr.drawImage(ImageBank.images[GameCanvas2.digitsImage], hudMargin + 68 - GameData.heldCounts[GameData.weaponIndex] % 10 * 5, hudMargin + 22, Graphics.TOP | Graphics.LEFT);
            }
        }

        // The alert shows for 4 ticks and hides for 4; the 2 bit of mailAlert picks the icon at
        // 48 instead of 16, placed by HUD and queue state.
        if (mailAlert != -1 && (GameCanvas2.tick >> 2 & 1) == 0) {
            if ((mailAlert & 2) == 2) {
                if ((controlFlags & 1) == 1) {
                    if (GameData.weaponIndex > 0) {
                        gr.setClip(hudMargin + 83, hudMargin + 22, 16, 16);
                        gr.drawImage(ImageBank.images[GameCanvas2.alertIconsImage], hudMargin + 83 - 48, hudMargin + 22, Graphics.TOP | Graphics.LEFT);
                    } else {
                        gr.setClip(hudMargin + 39, hudMargin + 22, 16, 16);
                        gr.drawImage(ImageBank.images[GameCanvas2.alertIconsImage], hudMargin + 39 - 48, hudMargin + 22, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    gr.setClip(hudMargin + 4, hudMargin, 16, 16);
                    gr.drawImage(ImageBank.images[GameCanvas2.alertIconsImage], hudMargin + 4 - 48, hudMargin, Graphics.TOP | Graphics.LEFT);
                }
            } else if ((controlFlags & 1) == 1) {
                if (GameData.weaponIndex > 0) {
                    gr.setClip(hudMargin + 83, hudMargin + 22, 16, 16);
                    gr.drawImage(ImageBank.images[GameCanvas2.alertIconsImage], hudMargin + 83 - 16, hudMargin + 22, Graphics.TOP | Graphics.LEFT);
                } else {
                    gr.setClip(hudMargin + 39, hudMargin + 22, 16, 16);
                    gr.drawImage(ImageBank.images[GameCanvas2.alertIconsImage], hudMargin + 39 - 16, hudMargin + 22, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                gr.setClip(hudMargin + 4, hudMargin, 16, 16);
                gr.drawImage(ImageBank.images[GameCanvas2.alertIconsImage], hudMargin + 4 - 16, hudMargin, Graphics.TOP | Graphics.LEFT);
            }
        }

        // The minimap shows only with control flag 1 and flags 2 and 4 clear.
        if (panelShown && (controlFlags & 1) == 1 && (controlFlags & 4) != 4 && (controlFlags & 2) != 2) {
            paintMinimap(gr);
        }

    }

    /**
     * Draws the framed minimap with the hero in white and living team 2 units in red.
     */
    public void paintMinimap(Graphics gr) {
        MathUtil.drawTiled(gr, GameCanvas2.panelFrame, panelX - 6, panelY - 8, panelSize + 12, panelSize + 16);
        // The minimap view spans 480x640 around the hero, clamped to the map.
        int viewX = Math.max(0, Math.min(world.sprites[world.playerIndex].posX - 240, (world.tilesWide << world.tileShiftX) - 480));
        int viewY = Math.max(0, Math.min(world.sprites[world.playerIndex].posY - 320, (world.tilesHigh << world.tileShiftY) - 640));
        if (viewX < 0) {
            viewX >>= 1;
        }

        if (viewY < 0) {
            viewY >>= 1;
        }

        world.drawMinimap(gr, panelX, panelY);
        gr.setClip(panelX, panelY, panelSize, panelSize);
        gr.setColor(16777215);
        // Each tile is 2 pixels: with tileShift 4, hero x 400 and view x 160 the dot is at (25 -
        // 10) * 2 = 30.
        gr.fillRect(panelX + ((world.sprites[world.playerIndex].posX >> world.tileShiftX) - (viewX >> world.tileShiftX) << 1), panelY + ((world.sprites[world.playerIndex].posY >> world.tileShiftY) - (viewY >> world.tileShiftY) << 1), 2, 2);

        for(int idx = this.activeCount - 1; idx >= 0; --idx) {
            int spriteIndex = activeIds[idx];
            if (world.sprites[spriteIndex].team == 2 && world.sprites[spriteIndex].state != 0) {
                gr.setColor(16711680);
                gr.fillRect(panelX + ((world.sprites[spriteIndex].posX >> world.tileShiftX) - (viewX >> world.tileShiftX) << 1), panelY + ((world.sprites[spriteIndex].posY >> world.tileShiftY) - (viewY >> world.tileShiftY) << 1), 2, 2);
            }
        }

    }
    /**
     * Each paint counts the toast down; at 0 the queue moves up and a next toast gets 15 frames.
     */
    public void paintMessages(Graphics gr) {
        --messageTimer;
        MathUtil.drawToast(gr, messages[0]);
        if (messageTimer == 0) {
            for(int slot = 0; slot < 5; ++slot) {
                if (slot < 4) {
                    messages[slot] = messages[slot + 1];
                } else {
                    messages[slot] = null;
                }
            }

            if (messages[0] != null) {
                messageTimer = 15;
            }
        }

    }
    /**
     * Shows delayCounter / 10 right-aligned: 1200 draws 1, 2, 0; the loop draws at least one
     * digit.
     */
    public void paintCounter(Graphics gr) {
        int digitWidth = ImageBank.images[GameCanvas2.scoreDigitsImage].getWidth() / 10;
        int digitX = 240 - hudMargin - digitWidth;

        int rest = delayCounter / 10;
        do {
            gr.setClip(digitX, hudMargin, digitWidth, ImageBank.images[GameCanvas2.scoreDigitsImage].getHeight());
            gr.drawImage(ImageBank.images[GameCanvas2.scoreDigitsImage], digitX - rest % 10 * digitWidth, hudMargin, Graphics.TOP | Graphics.LEFT);
            rest /= 10;
            digitX -= digitWidth;
        } while (rest > 0);
    }
    /**
     * Draws each lit effect cell: timer 5 draws a column up to the top of the screen, 4 to 1 draw
     * ever wider parts of the marker strip.
     */
    public void paintMarkers(Graphics gr) {
        for(int cell = effectTimers.length - 1; cell >= 0; --cell) {
            // Cell 17 sits at x (2 * 16) + 8 = 40 and y (1 * 16) + 8 = 24.
            int cellX = (cell % 15 << 4) + 8;
            int cellY = (cell / 15 << 4) + 8;
            if (effectTimers[cell] == 1) {
                gr.setClip(cellX - 30, cellY - 19, 61, 28);
                gr.drawImage(ImageBank.images[game.markerImage], cellX - 30 - 163, cellY - 19, Graphics.TOP | Graphics.LEFT);
            } else if (effectTimers[cell] == 2) {
                gr.setClip(cellX - 30, cellY - 19, 60, 28);
                gr.drawImage(ImageBank.images[game.markerImage], cellX - 30 - 103, cellY - 19, Graphics.TOP | Graphics.LEFT);
            } else if (effectTimers[cell] == 3) {
                gr.setClip(cellX - 25, cellY - 19, 50, 28);
                gr.drawImage(ImageBank.images[game.markerImage], cellX - 25 - 53, cellY - 19, Graphics.TOP | Graphics.LEFT);
            } else if (effectTimers[cell] == 4) {
                gr.setClip(cellX - 18, cellY - 19, 37, 28);
                gr.drawImage(ImageBank.images[game.markerImage], cellX - 18 - 16, cellY - 19, Graphics.TOP | Graphics.LEFT);
            } else if (effectTimers[cell] == 5) {
                gr.setClip(cellX - 8, cellY - 12, 16, 12);
                gr.drawImage(ImageBank.images[game.markerImage], cellX - 8, cellY - 12 - 16, Graphics.TOP | Graphics.LEFT);

                // repeat the column piece up to the top of the screen
                for(cellY -= 12; cellY > 0; cellY -= 16) {
                    gr.setClip(cellX - 8, cellY - 16, 16, 16);
                    gr.drawImage(ImageBank.images[game.markerImage], cellX - 8, cellY - 16, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        gr.setClip(0, 0, 240, 320);
    }

    /**
     * Uses the first idle effect slot; when all five are live the number is not shown.
     */
    public void addParticle(int value, int x, int y, int color) {
        for(int slot = 0; slot < 5; ++slot) {
            if (world.effects[slot].liveCount == 0) {
                world.effects[slot].show(value, x, y);
                break;
            }
        }

    }

    /**
     * Plays the hit animation on the victim; attacker is not used.
     */
    public void showHit(int attacker, int victim) {
        world.sprites[victim].setAnimation((short)113);
    }

	// Moves the key to the front of the queue, growing the queue when it is full.
	public static void enqueueKey(int key, byte flags) {
		int[] newKeys;
		byte[] newFlags;
		// A key already queued is taken out first, so re-queuing moves it to the front without
		// growing the queue.
		if (removeKey(key)) {
		} else {
			// A full queue grows by 10 entries before the shift.
			if (GameData.queueSize == GameData.queueCodes.length) {
				newKeys = new int[GameData.queueCodes.length + 10];
				newFlags = new byte[GameData.queueCodes.length + 10];
				System.arraycopy(GameData.queueCodes, 0, newKeys, 0, GameData.queueCodes.length);
				System.arraycopy(GameData.queueFlags, 0, newFlags, 0, GameData.queueCodes.length);
				GameData.queueCodes = newKeys;
				GameData.queueFlags = newFlags;
			}
		}
		// Entries shift one place back to free the front slot.
		for(int index = GameData.queueSize - 1; index >= 0; --index) {
			GameData.queueCodes[index + 1] = GameData.queueCodes[index];
			GameData.queueFlags[index + 1] = GameData.queueFlags[index];
		}
		GameData.queueCodes[0] = key;
		// Bit 1 is always set on entries inserted here. removeKey relies on that bit to count live
		// entries when it recomputes mailAlert.
		GameData.queueFlags[0] = (byte) (1 | flags);
		if (mailAlert == -1) {
			mailAlert = (GameData.queueFlags[0] & 2) == 2 ? (byte) 2 : (byte) 1;
		} else {
		    if (mailAlert == 1) {
                if ((GameData.queueFlags[0] & 2) == 2) {
                    mailAlert = 2;
                }
            }
		}
		++ GameData.queueSize;
	}
	public static boolean removeKey(int key) {
		if (GameData.queueSize == 0) {
			return false;
		}
		int found = 0;
		// Linear search from the front. Returns false on an empty queue or a missing key, and then
		// mailAlert is left untouched.
		while (GameData.queueCodes[found] != key) {
		    ++ found;
		    if (found == GameData.queueSize) {
                return false;
            }
		}
		// Later entries close the gap left by the removed key.
		for(int j = found; j < GameData.queueSize - 1; ++j) {
			GameData.queueCodes[j] = GameData.queueCodes[j + 1];
			GameData.queueFlags[j] = GameData.queueFlags[j + 1];
		}
		-- GameData.queueSize;
		// mailAlert is rebuilt from the entries still queued.
		mailAlert = -1;
		for(int j = GameData.queueSize - 1; j >= 0; --j) {
			if ((GameData.queueFlags[j] & 1) == 1) {
				if ((GameData.queueFlags[j] & 2) == 2) {
					mailAlert = 2;
					break;
				}
				mailAlert = 1;
			}
		}
		return true;
	}
	/**
	 * A text already queued as the same object is skipped; a full queue drops the new text; only
	 * the first slot starts the timer.
	 */
	public void addMessage(String text) {
		for (int slot = 0; slot < 5; slot ++) {
            if (messages[slot] == text) return;
			if (messages[slot] == null) {
				messages[slot] = text;
				if (slot == 0) {
					messageTimer = 15;
				}
				return;
			}
		}
	}

	public int spawnSprite(int source, int x, int y, int dir) {
		int index = world.firstIndex;
		
		// Scans the 50-slot window for a sprite with state <= 0. If none is free, index stops on
		// the last slot of the window, and that slot is overwritten whatever its state.
		do {
			if (world.sprites[index].state <= 0) {
				break;
			}
			++ index;
		} while (index != world.firstIndex + 50 - 1);
		
		// Spawned shots are type 63, category 7, frame 36, with a 10-frame delay and the source's
		// attack.
		world.sprites[index].setType((short) 63);
		world.sprites[index].category = 7;
		world.sprites[index].posX = x;
		world.sprites[index].posY = y;
		world.sprites[index].frame = 36;
		world.sprites[index].direction = (byte) dir;
		world.sprites[index].delay = 10;
		world.sprites[index].attack = world.sprites[source].attack;
		setUnitState(index, (byte) 1);
		return index;
	}
	/**
	 * Item 1: a wave of 3, 6, 9, 12, 17 or 22 sprites for weapon levels 1 to 6, placed around the
	 * hero in its facing.
	 */
	public void spawnWave() {
		int index = world.firstIndex;
		int dx = 0;
		int dy = 0;
		int total = 0;
		int delayStep = 2;
		if (GameData.levels[1] == 1) {
			total = 3;
		} else if (GameData.levels[1] == 2) {
			total = 6;
		} else if (GameData.levels[1] == 3) {
			total = 9;
		} else if (GameData.levels[1] == 4) {
			total = 12;
		} else if (GameData.levels[1] == 5) {
			total = 17;
		} else if (GameData.levels[1] == 6) {
			total = 22;
		}
		// Counting k down fills formation places from the farthest back; the window running out
		// ends the wave early.
		for(int k = total - 1; k >= 0; --k) {
			do {
				if (world.sprites[index].state <= 0) {
					break;
				}
				++ index;
			} while (index != world.firstIndex + 50 - 1);
			if (index == world.firstIndex + 50 - 1) {
				return;
			}
			initWaveSprite(index);
			switch (k) {
				case 0:
					world.sprites[index].delay = 0;
					dx = 48;
					dy = 0;
					break;
				case 1:
					// delay is delayStep times the ring number, so outer rings start later.
					// updateSprites counts delay down only in state 41.
					world.sprites[index].delay = (byte) delayStep;
					dx = 32;
					dy = 32;
					break;
				case 2:
					world.sprites[index].delay = (byte) delayStep;
					dx = 32;
					dy = -32;
					break;
				case 3:
					world.sprites[index].delay = (byte) (delayStep * 2);
					dx = 80;
					dy = 0;
					break;
				case 4:
					world.sprites[index].delay = (byte) (delayStep * 3);
					dx = 64;
					dy = 32;
					break;
				case 5:
					world.sprites[index].delay = (byte) (delayStep * 3);
					dx = 64;
					dy = -32;
					break;
				case 6:
					world.sprites[index].delay = (byte) (delayStep * 4);
					dx = 112;
					dy = 0;
					break;
				case 7:
					world.sprites[index].delay = (byte) (delayStep * 5);
					dx = 96;
					dy = 32;
					break;
				case 8:
					world.sprites[index].delay = (byte) (delayStep * 5);
					dx = 96;
					dy = -32;
					break;
				case 9:
					world.sprites[index].delay = (byte) (delayStep * 6);
					dx = 32;
					dy = 0;
					break;
				case 10:
					world.sprites[index].delay = (byte) (delayStep * 7);
					dx = 16;
					dy = 32;
					break;
				case 11:
					world.sprites[index].delay = (byte) (delayStep * 7);
					dx = 16;
					dy = -32;
					break;
				case 12:
					world.sprites[index].delay = (byte) (delayStep * 8);
					dx = 64;
					dy = 0;
					break;
				case 13:
					world.sprites[index].delay = (byte) (delayStep * 9);
					dx = 48;
					dy = 32;
					break;
				case 14:
					world.sprites[index].delay = (byte) (delayStep * 9);
					dx = 48;
					dy = -32;
					break;
				case 15:
					world.sprites[index].delay = (byte) (delayStep * 10);
					dx = 32;
					dy = 64;
					break;
				case 16:
					world.sprites[index].delay = (byte) (delayStep * 10);
					dx = 32;
					dy = -64;
					break;
				case 17:
					world.sprites[index].delay = (byte) (delayStep * 11);
					dx = 96;
					dy = 0;
					break;
				case 18:
					world.sprites[index].delay = (byte) (delayStep * 12);
					dx = 80;
					dy = 32;
					break;
				case 19:
					world.sprites[index].delay = (byte) (delayStep * 12);
					dx = 80;
					dy = -32;
					break;
				case 20:
					world.sprites[index].delay = (byte) (delayStep * 13);
					dx = 64;
					dy = 64;
					break;
				case 21:
					world.sprites[index].delay = (byte) (delayStep * 13);
					dx = 64;
					dy = -64;
			} // switch
			placeRelative(index, world.playerIndex, dx, dy);
		}
	}
	/**
	 * Item 2: picks a visible living enemy and places the marker on it, creating the marker in the
	 * first free slot when none exists.
	 */
	public void updateTarget() {
		// Holds up to activeCount candidate sprite indices.
		int[] hits = new int[this.activeCount];
		int hitCount = 0;
		for(int k = this.activeCount - 1; k >= 0; --k) {
			// Only category 2 sprites whose state is neither 0 nor 8 can be targeted, and only while
			// inside the 240x320 view.
			if (world.sprites[this.activeIds[k]].category != 2 || world.sprites[this.activeIds[k]].state == 8 || world.sprites[this.activeIds[k]].state == 0) {
				continue;
			}
			if (world.sprites[this.activeIds[k]].posX < world.camera.x || world.sprites[this.activeIds[k]].posX > world.camera.x + 240 || world.sprites[this.activeIds[k]].posY < world.camera.y || world.sprites[this.activeIds[k]].posY > world.camera.y + 320) {
				continue;
			}
			hits[hitCount] = this.activeIds[k];
			++ hitCount;
		}
		if (hitCount > 0 && markerIndex == -1) {
			int index = world.firstIndex;
			
			do {
				if (world.sprites[index].state > 0) {
				} else {
					markerIndex = index;
					break;
				}
				++index;
			} while (index != world.firstIndex + 50 - 1);
			// Reaching the last index counts as no free slot. markerIndex then stays -1 and
			// nothing is placed this time.
			if (index == world.firstIndex + 50 - 1) {
				return;
			}
			world.sprites[markerIndex].setType((short) 61);
			world.sprites[markerIndex].delay = 0;
			world.sprites[markerIndex].level = 0;
			// The marker's attack comes from weapon 2's roll plus the base offset.
			world.sprites[markerIndex].attack = (short) (GameData.roll(2) + GameData.baseOffset());
			world.sprites[markerIndex].category = 6;
			setUnitState(markerIndex, (byte) 1);
			world.sprites[markerIndex].delay = 0;
			// The marker strikes weapon level 2 plus 2 times.
			world.sprites[markerIndex].hits = GameData.levels[2] + 2;
		}
		if (hitCount != 0) {
			if (hitCount == 1) {
				setUnitState(markerIndex, (byte) 1);
				world.sprites[markerIndex].posX = world.sprites[hits[0]].posX;
				// The extra pixel of posY sorts the marker ahead of its target when layers are
				// equal in collectVisible.
				world.sprites[markerIndex].posY = world.sprites[hits[0]].posY + 1;
			} else {
				// Pick a random target other than the previous one.
				int index = MathUtil.random(hitCount);
				// With two or more candidates the pick repeats until it differs from lastTarget.
				while (hits[index] == lastTarget) {
					index = MathUtil.random(hitCount);
				}
				lastTarget = hits[index];
				setUnitState(markerIndex, (byte) 1);
				world.sprites[markerIndex].posX = world.sprites[lastTarget].posX;
				world.sprites[markerIndex].posY = world.sprites[lastTarget].posY + 1;
			} // if
		} else {
			// With nothing to mark, an item-2 use (markerIndex still -1) has no marker to clear.
			if (markerIndex > -1) world.sprites[markerIndex].hits = 0;
			markerIndex = -1;
			lastTarget = -1;
		}
	}
    /**
     * Item 3: a burst of 4 sprites per weapon level 3, up to 24 for level 6, in rings around the
     * hero.
     */
    public void spawnBurst() {
        int index = world.firstIndex;
        int dx = 0;
        int dy = 0;
        int step = 1;
        // Level 1 gives k 3 down to 0: four sprites 24 pixels out in each direction with delays 3,
        // 2, 1 and 0.
        for(int k = (GameData.levels[3] << 2) - 1; k >= 0; --k) {
            do {
                if (world.sprites[index].state <= 0) {
                    break;
                } else {
                    ++ index;
                }
            } while (index != world.firstIndex + 50 - 1);
            if (index == world.firstIndex + 50 - 1) {
                return;
            }
            initBurstSprite(index);
            switch (k) {
				case 0: {
					world.sprites[index].delay = 0;
					dx = 24;
					dy = 0;
					break;
				}
				case 1: {
					world.sprites[index].delay = (byte) step;
					dx = 0;
					dy = 24;
					break;
				}
				case 2: {
					world.sprites[index].delay = (byte) (step * 2);
					dx = -24;
					dy = 0;
					break;
				}
				case 3: {
					world.sprites[index].delay = (byte) (step * 3);
					dx = 0;
					dy = -24;
					break;
				}
				case 4: {
					world.sprites[index].delay = (byte) (step * 2);
					dx = 56;
					dy = 24;
					break;
				}
				case 5: {
					world.sprites[index].delay = (byte) (step * 3);
					dx = -24;
					dy = 56;
					break;
				}
				case 6: {
					world.sprites[index].delay = (byte) (step * 4);
					dx = -56;
					dy = -24;
					break;
				}
				case 7:{
					world.sprites[index].delay = (byte) (step * 5);
					dx = 24;
					dy = -56;
					break;
				}
				case 8:{
					world.sprites[index].delay = (byte) (step * 4);
					dx = 24;
					dy = 56;
					break;
				}
				case 9:{
					world.sprites[index].delay = (byte) (step * 5);
					dx = -56;
					dy = 24;
					break;
				}
				case 10:{
					world.sprites[index].delay = (byte) (step * 6);
					dx = -24;
					dy = -56;
					break;
				}
				case 11:{
					world.sprites[index].delay = (byte) (step * 7);
					dx = 56;
					dy = -24;
					break;
				}
				case 12:{
					world.sprites[index].delay = (byte) (step * 6);
					dx = 0;
					dy = 88;
					break;
				}
				case 13:{
					world.sprites[index].delay = (byte) (step * 7);
					dx = -88;
					dy = 0;
					break;
				}
				case 14:{
					world.sprites[index].delay = (byte) (step * 8);
					dx = 0;
					dy = -88;
					break;
				}
				case 15:{
					world.sprites[index].delay = (byte) (step * 9);
					dx = 88;
					dy = 0;
					break;
				}
				case 16:{
					world.sprites[index].delay = (byte) (step * 14);
					dx = 24;
					dy = 24;
					break;
				}
				case 17:{
					world.sprites[index].delay = (byte) (step * 14);
					dx = 24;
					dy = -24;
					break;
				}
				case 18:{
					world.sprites[index].delay = (byte) (step * 14);
					dx = -24;
					dy = 24;
					break;
				}
				case 19:{
					world.sprites[index].delay = (byte) (step * 14);
					dx = -24;
					dy = -24;
					break;
				}
				case 20:{
					world.sprites[index].delay = (byte) (step * 19);
					dx = 56;
					dy = 56;
					break;
				}
				case 21:{
					world.sprites[index].delay = (byte) (step * 19);
					dx = 56;
					dy = -56;
					break;
				}
				case 22:{
					world.sprites[index].delay = (byte) (step * 19);
					dx = -56;
					dy = 56;
					break;
				}
				case 23:{
					world.sprites[index].delay = (byte) (step * 19);
					dx = -56;
					dy = -56;
				}
			}
			this.placeRelative(index, world.playerIndex, dx, dy);
		}
	}
	/**
	 * Wave sprites are type 60, category 6, starting in state 1.
	 */
	public void initWaveSprite(int index) {
		world.sprites[index].setType((short) 60);
		world.sprites[index].delay = 0;
		world.sprites[index].level = 0;
		world.sprites[index].attack = (short) (GameData.roll(1) + GameData.baseOffset());
		world.sprites[index].category = 6;
		setUnitState(index, (byte) 1);
	}
	/**
	 * Burst sprites are type 62, category 6, starting in state 1.
	 */
	public void initBurstSprite(int index) {
		world.sprites[index].setType((short) 62);
		world.sprites[index].delay = 0;
		world.sprites[index].level = 0;
		world.sprites[index].attack = (short) (GameData.roll(3) + GameData.baseOffset());
		world.sprites[index].category = 6;
		setUnitState(index, (byte) 1);
	}
	// Places a sprite at an offset from the anchor, rotated by the anchor's direction.
	public void placeRelative(int index, int anchor, int forward, int side) {
		if (world.sprites[anchor].direction == 0) {
			world.sprites[index].posX = world.sprites[anchor].posX + side;
			world.sprites[index].posY = world.sprites[anchor].posY - forward;
		} else if (world.sprites[anchor].direction == 1) {
			// Facing 1 at (100, 50) with forward 48 and side 32 places the sprite at (148, 82).
			world.sprites[index].posX = world.sprites[anchor].posX + forward;
			world.sprites[index].posY = world.sprites[anchor].posY + side;
		} else if (world.sprites[anchor].direction == 2) {
			world.sprites[index].posX = world.sprites[anchor].posX - side;
			world.sprites[index].posY = world.sprites[anchor].posY + forward;
		} else if (world.sprites[anchor].direction == 3) {
			world.sprites[index].posX = world.sprites[anchor].posX - forward;
			world.sprites[index].posY = world.sprites[anchor].posY - side;
		}
		world.sprites[index].frame = 0;
	}
	/**
	 * Advances each visible sprite's animation, then the marker and the five effect slots.
	 */
	public void updateSprites() {
		for(int k = this.activeCount - 1; k >= 0; --k) {
			int id = activeIds[k];
			world.sprites[id].update();
			// reloadTimer and delay tick down only in state 41. In any other state they hold.
			if (this.activeState == 41) {
				if (world.sprites[id].reloadTimer > 0) {
					-- world.sprites[id].reloadTimer;
				}
				if (world.sprites[id].delay > 0) {
					-- world.sprites[id].delay;
				}
			}
		} // for
		// A new target is chosen only when the pending marker's state is exactly 0.
		if (markerIndex > -1) {
			if (world.sprites[markerIndex].state == 0) {
				this.updateTarget();
			} 
		}
		// Only live effect slots tick.
		for(int k = 4; k >= 0; --k) {
			if(world.effects[k].liveCount == 0) continue;
			world.effects[k].tick();
		}
	}
	/**
	 * Lists sprites within 120 pixels left or right of the screen and 160 above or below, from
	 * index firstIndex + 49 down.
	 */
	public void collectVisible() {
		this.activeCount = 0;
		for(int k = world.firstIndex + 50 - 1; k >= 0; --k) {
			if (world.sprites[k].posX < world.camera.x - 120 || world.sprites[k].posX > world.camera.x + 240 + 120 || world.sprites[k].posY < world.camera.y - 160 || world.sprites[k].posY > world.camera.y + 320 + 160) {
				continue;
			}
			this.activeIds[activeCount ++] = k;
		} // for
		// Exchange sort that leaves activeIds in descending layer, with equal layers in descending
		// posY. It is quadratic in activeCount.
		for(int k = this.activeCount - 1; k > 0; --k) {
			for(int j = k - 1; j >= 0; --j) {
				// Higher layers and, within a layer, lower sprites come first, so paintScene,
				// which draws from the end, puts them last.
				if (world.sprites[this.activeIds[k]].layer > world.sprites[this.activeIds[j]].layer || this.world.sprites[this.activeIds[k]].layer == this.world.sprites[this.activeIds[j]].layer && this.world.sprites[this.activeIds[k]].posY > this.world.sprites[this.activeIds[j]].posY) {
					int swap = this.activeIds[k];
					this.activeIds[k] = this.activeIds[j];
					this.activeIds[j] = swap;
				}
			} // for
		} // for
	}
	public void refreshMusic() {
		int type;
		// Picks a track: 3 for flagged maps, 8 for the special mode 0 case, 1 for towns, 2 for
		// modes 24 and 56, then by mode ranges.
		if ((controlFlags & 2) == 2 || (controlFlags & 4) == 4) {
			type = 3;
		} else if (mode == 0 && NodeTable.nodes[31].state == 4 && NodeTable.nodes[32].state == 1) {
			type = 8;
		} else if (mode == 0 || mode == 1 || mode == 2) {
			type = 1;
		} else if (mode == 24 || mode == 56) {
			type = 2;
		} else if (mode >= 3 && mode <= 6 || mode >= 20 && mode <= 23 || mode >= 43 && mode <= 45) {
			type = 4;
		} else if (mode >= 36 && mode <= 42 || mode >= 46 && mode <= 56) {
			type = 5;
		} else if (mode >= 26 && mode <= 30 || mode >= 7 && mode <= 12) {
			type = 6;
		} else {
			type = 7;
		}
		// The player is rebuilt only when the type changes. The old one is released and collected
		// before the new one is allocated.
		if (GameCanvas2.soundPlayer == null || GameCanvas2.soundPlayer.soundId != type) {
			if (GameCanvas2.soundPlayer != null) {
				GameCanvas2.soundPlayer.close();
				GameCanvas2.soundPlayer = null;
			}
			System.gc();
			GameCanvas2.soundPlayer = new SoundPlayer();
		}
		if (GameCanvas2.soundPlayer.load((byte) 1, type)) {
			GameCanvas2.musicState = 2;
		}
	}
	/**
	 * Returns 1 when first acts on second, -1 when second acts on first and 0 when they ignore
	 * each other: category 0 against 2 gives 1.
	 */
	public byte relationBetween(short first, short second) {
		if (first == 0) {
			if (second == 2 || second == 3 || second == 4 || second == 5 || second == 9 || second == 7 || second == 10)
			return 1;
		} else if (first == 1) {
			if (second == 2 || second == 4 || second == 9 || second == 5 || second == 7)
			return 1;
		} else if (first == 2) {
			if (second == 0 || second == 1)
			return -1;
			if (second == 2 || second == 5 || second == 9 || second == 6)
			return 1;
		} else if (first == 3) {
			if (second == 5)
			return 1;
			if (second == 0)
			return -1;
		} else if (first == 4) {
			if (second == 0 || second == 1)
			return -1;
		} else if (first == 5) {
			if (second == 0 || second == 1 || second == 2 || second == 3)
			return -1;
			if (second == 7 || second == 6)
			return 1;
		} else if (first == 6) {
			if (second == 5 || second == 2)
			return -1;
		} else if (first == 7) {
			if (second == 5 || second == 0 || second == 1)
			return -1;
		} else if (first == 9) {
			if (second == 0 || second == 1 || second == 2)
			return -1;
		} else if (first == 10) {
			if (second == 0)
			return -1;
		}
		return 0;
	}
	/**
	 * Returns code as a decimal string. Some codes add a suffix from siteStatus[siteIndex]:
	 * 'a' for 0, 'b' for 2 and 'c' for anything else.
	 */
	public String buildCode(int code) {
	    switch(code) {
	        case 7:
	        case 8:
	        case 9:
	        case 10:
	        case 11:
	        case 12: {
	            // Each location group sets control flag 1 and its slot, then refreshSelection sets
	            // siteIndex before the status is read.
	            controlFlags = 1;
                GameCanvas.currentSlot = 4;
                this.refreshSelection();
                if (code == 12) {
                    if (NodeTable.nodes[10].state == 1 && (NodeTable.nodes[9].state == 4 || NodeTable.nodes[20].state == 4)) {
                        GameCanvas.controlFlags |= 2;
                    }
                    return new StringBuffer().append(12).append("").toString();
                } else if (code == 9) {
                    if (GameData.siteStatus[siteIndex] == 0) {
						return new StringBuffer().append(9).append("").append('a').toString();
                    } else if (GameData.siteStatus[siteIndex] == 2) {
                        return new StringBuffer().append(9).append("").append('b').toString();
                    } else {
                        if (delayCounter == 0) {
                            // A ready site starts a 1200-frame counter, shown as 120.
                            delayCounter = 1200;
                        }
                        GameCanvas.controlFlags |= 2;
						GameCanvas.controlFlags |= 4;
						return new StringBuffer().append(9).append("").append('c').toString();
                    }
                }
                return new StringBuffer().append(code).append("").toString();
            }
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19: {
				controlFlags = 1;
				GameCanvas.currentSlot = 5;
				refreshSelection();
				if (code == 19) {
					if (GameData.siteStatus[siteIndex] == 0) {
						return new StringBuffer().append(19).append("").append('a').toString();
					} else if (GameData.siteStatus[siteIndex] == 2) {
						return new StringBuffer().append(19).append("").append('b').toString();
					} else {
						if (delayCounter == 0) {
							delayCounter = 1200;
						}
						GameCanvas.controlFlags |= 8;
						GameCanvas.controlFlags |= 4;
						return new StringBuffer().append(19).append("").append('c').toString();
					}
				}
				return new StringBuffer().append(code).append("").toString();
			}
			case 20:
			case 21:
			case 22:
			case 23: {
				controlFlags = 1;
				GameCanvas.currentSlot = 7;
				this.refreshSelection();
				if (GameData.siteStatus[siteIndex] == 0) {
				    if (code == 23) {
				        if (NodeTable.nodes[22].state == 1 && NodeTable.nodes[21].state == 4) {
				            GameCanvas.controlFlags |= 2;
				        }
				        return new StringBuffer().append(23).append("").append('a').toString();
                    }
					return new StringBuffer().append(code).append("").toString();
				} else if (GameData.siteStatus[siteIndex] == 2) {
				    if (code == 23) {
				        return new StringBuffer().append(23).append("").append('b').toString();
                    }
					return new StringBuffer().append(code).append("").toString();
				} else {
					if (delayCounter == 0) {
						delayCounter = 1200;
					}
					GameCanvas.controlFlags |= 4;
					GameCanvas.controlFlags |= 8;
					return new StringBuffer().append(23).append("").append("c").toString();
				}
			}
			case 26:
            case 27:
            case 28:
            case 29:
            case 30: {
				controlFlags = 1;
				GameCanvas.currentSlot = 8;
				this.refreshSelection();
				if (GameData.siteStatus[GameCanvas.siteIndex] == 0) {
				    if (code == 30) {
				        return new StringBuffer().append(30).append("").append('a').toString();
                    }
					return new StringBuffer().append(code).append("").toString();
				} else if (GameData.siteStatus[GameCanvas.siteIndex] == 2) {
				    if (code == 30) {
				        return new StringBuffer().append(30).append("").append('b').toString();
                    }
					return new StringBuffer().append(code).append("").toString();
				} else {
					if (delayCounter == 0) {
						delayCounter = 1200;
					}
					GameCanvas.controlFlags |= 4;
					GameCanvas.controlFlags |= 8;
					return new StringBuffer().append(30).append("").append('c').toString();
				}
			}
			case 0:
			case 1:
			case 2:
			case 24: {
				// Town maps clear the flags, site and result state.
				controlFlags = 0;
				GameCanvas.currentSlot = (byte) code;
				GameCanvas.siteIndex = -1;
				resultTimer = 0;
				delayCounter = 0;
				return new StringBuffer().append(code).append("").toString();
			}
			case 3:
			case 4:
			case 5:
			case 6: {
				controlFlags = 1;
				GameCanvas.currentSlot = 3;
				refreshSelection();
				if (GameData.siteStatus[GameCanvas.siteIndex] == 0) {
				    if (code == 5 || code == 6) {
				        return new StringBuffer().append(code).append("").append('a').toString();
                    }
					return new StringBuffer().append(code).append("").toString();
				} else if (GameData.siteStatus[GameCanvas.siteIndex] == 2) {
                    if (code == 5 || code == 6) {
                        return new StringBuffer().append(code).append("").append('b').toString();
                    }
                    return new StringBuffer().append(code).append("").toString();
				} else {
					if (delayCounter == 0) {
						// This group's ready sites run an 1800-frame counter.
						delayCounter = 1800;
					}
					if (code == 6) {
						GameCanvas.controlFlags |= 2;
					}
					GameCanvas.controlFlags |= 4;
                    if (code == 5) {
                        return new StringBuffer().append(5).append("").append('c').toString();
                    } else if (code == 6) {
						GameCanvas.controlFlags |= 2;
						return new StringBuffer().append(6).append("").append('c').toString();
					}
				}
				return new StringBuffer().append(code).append("").toString();
			}
			// Maps 42, 45 and 55 have no site and set control flag 2.
			case 42:
			case 45:
			case 55: {
				controlFlags = 1;
				siteIndex = -1;
				controlFlags |= 2;
				return new StringBuffer().append(code).append("").toString();
			}
			default: {
				controlFlags = 1;
				siteIndex = -1;
				return new StringBuffer().append(code).append("").toString();
			}
		} // switch
	}

    public static byte loadedHeader;
    public static byte saveHeader;
    public int[]  slotOffsets;

    // Recomputes the entry for the current slot and its remaining time when it changes.
    public void refreshSelection() {
            // Runs only when the location changes, so markTime and the read flag are set once per
            // change.
            int index = Lookup.indexOf(GameData2.locationIds, currentSlot);
            if (siteIndex != index) {
                    // markTime is -1 when the slot has no timed entry or its end time has
                    // passed.
                    if (index > -1 && GameData.readyTimes[index] > GameCanvas2.currentTime) {
                            markTime = GameData.readyTimes[index] - GameCanvas2.currentTime;
                    } else {
                            markTime = -1L;
                    }
                    if (index > -1) {
                            // Clears bit 1 of queueFlags at the location's index.
                            GameData.queueFlags[index] &= ~1;
                    }
                    siteIndex = index;
            }
    }

    // Serializes the game state into the given save slot.
    public static void saveState(int slot) {
            // 79 fixed bytes are header 1, items 38, slots 10, progress 1, resources 18, the two
            // count bytes, map/fielded weapon/defence 3 and socketed gems 6. Per-element parts are 3
            // per entry, 5 per item, 4 for the hull level, 20 for the four weapons' level and count
            // and 17 per timed entry (1 + 8 + 8).
            // Field order and loop direction must match loadState exactly.
            byte[] buffer = new byte[79 + GameData.itemCount * 3 + GameData.queueSize * 5 + 4 + 20 + GameData2.locationIds.length * 17];
            // With 2 items, 1 queued key and 10 locations the buffer is 79 + 6 + 5 + 4 + 20 + 170
            // = 284 bytes.
            int pos = 0;
            buffer[pos++] = saveHeader;
            for (int k = 37; k >= 0; k--) {
                    buffer[pos++] = NodeTable.nodes[k].state;
            }
            for (int k = 0; k < 10; k++) {
                    buffer[pos++] = NodeTable.flags[k];
            }
            buffer[pos++] = GameData.progress;
            for (int k = 0; k < 9; k++) {
                    // 16-bit values are stored high byte first.
                    buffer[pos++] = (byte) (GameData.resourceAmounts[k] >> 8 & 0xff);
                    buffer[pos++] = (byte) (GameData.resourceAmounts[k] & 0xff);
            }
            buffer[pos++] = (byte) GameData.itemCount;
            for (int k = GameData.itemCount - 1; k >= 0; k--) {
                    buffer[pos++] = (byte) (GameData.itemIds[k] >> 8 & 0xff);
                    buffer[pos++] = (byte) (GameData.itemIds[k] & 0xff);
                    buffer[pos++] = GameData.itemAmounts[k];
            }
            buffer[pos++] = (byte) GameData.queueSize;
            for (int k = GameData.queueSize - 1; k >= 0; k--) {
                    for (int shift = 3; shift >= 0; shift--) {
                            // 32-bit values are stored high byte first.
                            buffer[pos++] = (byte) (GameData.queueCodes[k] >>> (shift << 3) & 0xff);
                    }
                    buffer[pos++] = GameData.queueFlags[k];
            }
            // This loop runs only for k = 0, so only the hull level is written, which is the "+ 4"
            // in the size.
            for (int k = 0; k >= 0; k--) {
                    for (int shift = 3; shift >= 0; shift--) {
                            buffer[pos++] = (byte) (GameData.hullLevel >>> (shift << 3) & 0xff);
                    }
            }
            for (int k = 3; k >= 0; k--) {
                    buffer[pos++] = GameData.levels[k];
                    for (int shift = 3; shift >= 0; shift--) {
                            buffer[pos++] = (byte) (GameData.heldCounts[k] >>> (shift << 3) & 0xff);
                    }
            }
            buffer[pos++] = mode;
            buffer[pos++] = GameData.weaponIndex;
            buffer[pos++] = (byte) GameData.defenseLevel;
            for (int k = 2; k >= 0; k--) {
                    buffer[pos++] = (byte) (GameData.slotItems[k] >> 8 & 0xff);
                    buffer[pos++] = (byte) (GameData.slotItems[k] & 0xff);
            }
            for (int k = GameData2.locationIds.length - 1; k >= 0; k--) {
                    buffer[pos++] = GameData.siteStatus[k];
                    for (int shift = 7; shift >= 0; shift--) {
                            // Times are stored as 8 bytes, high byte first.
                            buffer[pos++] = (byte) (GameData.readyTimes[k] >>> (shift << 3) & 0xffL);
                    }
                    for (int shift = 7; shift >= 0; shift--) {
                            buffer[pos++] = (byte) (GameData.collectTimes[k] >>> (shift << 3) & 0xffL);
                    }
            }
            GameCanvas2.saveStore.write(slot, buffer);
    }

    // Restores the game state from the given save slot, if it holds any data.
    public static void loadState(int slot) {
            // Reads the slot and fills the same fields in the same order as saveState.
            byte[] buffer = GameCanvas2.saveStore.read(slot);
            if (buffer == null) {
                    return;
            }
            int pos = 0;
            loadedHeader = buffer[pos++];
            for (int k = 37; k >= 0; k--) {
                    NodeTable.nodes[k].state = buffer[pos++];
            }
            for (int k = 0; k < 10; k++) {
                    NodeTable.flags[k] = buffer[pos++];
            }
            GameData.progress = buffer[pos++];
            for (int k = 0; k < 9; k++) {
                    // Adding 256 and masking with 0xff turns a signed byte into 0 to 255 before
                    // combining.
                    GameData.resourceAmounts[k] = (short) (((buffer[pos++] + 256 & 0xff) << 8) + (buffer[pos++] + 256 & 0xff));
            }
            GameData.itemCount = buffer[pos++];
            // Arrays are replaced only beyond 10 entries: 23 items give (23 + 9) / 10 * 10 = 30.
            if (GameData.itemCount > 10) {
                    // grow to the next multiple of 10
                    GameData.itemIds = new short[(GameData.itemCount + 10 - 1) / 10 * 10];
                    GameData.itemAmounts = new byte[GameData.itemIds.length];
            }
            for (int k = GameData.itemCount - 1; k >= 0; k--) {
                    GameData.itemIds[k] = (short) (((buffer[pos++] + 256 & 0xff) << 8) + (buffer[pos++] + 256 & 0xff));
                    GameData.itemAmounts[k] = buffer[pos++];
            }
            // After the loop, mailAlert is 2 if any queued key has flag bits 1 and 2 set, 1 if some key
            // has only bit 1, otherwise -1. Once it reaches 2 it stays there.
            mailAlert = -1;
            GameData.queueSize = buffer[pos++];
            // A queue longer than 10 gets a new pair of arrays rounded up to a multiple of 10.
            if (GameData.queueSize > 10) {
                    GameData.queueCodes = new int[(GameData.queueSize + 10 - 1) / 10 * 10];
                    GameData.queueFlags = new byte[GameData.queueCodes.length];
            }
            for (int k = GameData.queueSize - 1; k >= 0; k--) {
                    GameData.queueCodes[k] = bytesToInt(buffer, pos);
                    pos += 4;
                    GameData.queueFlags[k] = buffer[pos++];
                    if (mailAlert != 2 && (GameData.queueFlags[k] & 1) == 1) {
                            if ((GameData.queueFlags[k] & 2) == 2) {
                                    mailAlert = 2;
                            } else {
                                    mailAlert = 1;
                            }
                    }
            }
            for (int k = 0; k >= 0; k--) {
                    GameData.hullLevel = bytesToInt(buffer, pos);
                    pos += 4;
            }
            for (int k = 3; k >= 0; k--) {
                    GameData.levels[k] = buffer[pos++];
                    GameData.heldCounts[k] = bytesToInt(buffer, pos);
                    pos += 4;
            }
            // The map the game was saved on is the one it resumes on.
            mode = buffer[pos++];
            GameData.weaponIndex = buffer[pos++];
            GameData.defenseLevel = buffer[pos++];
            for (int k = 2; k >= 0; k--) {
                    GameData.slotItems[k] = (short) (((buffer[pos++] + 256 & 0xff) << 8) + (buffer[pos++] + 256 & 0xff));
            }
            for (int k = GameData2.locationIds.length - 1; k >= 0; k--) {
                    GameData.siteStatus[k] = buffer[pos++];
                    GameData.readyTimes[k] = bytesToLong(buffer, pos);
                    pos += 8;
                    GameData.collectTimes[k] = bytesToLong(buffer, pos);
                    pos += 8;
            }
            // Nodes are checked in priority order. The first one in state 4 decides the tier, even
            // if a lower-tier node is also at 4.
            if (NodeTable.nodes[26].state == 4) {
                    GameData.upgradeTier = 3;
            } else if (NodeTable.nodes[34].state == 4) {
                    GameData.upgradeTier = 2;
            } else if (NodeTable.nodes[3].state == 4) {
                    GameData.upgradeTier = 1;
            } else {
                    GameData.upgradeTier = 0;
            }
            if (NodeTable.nodes[31].state == 4) {
                    GameData.bonusTier = 4;
            } else if (NodeTable.nodes[25].state == 4) {
                    GameData.bonusTier = 3;
            } else if (NodeTable.nodes[17].state == 4) {
                    GameData.bonusTier = 2;
            } else if (NodeTable.nodes[1].state == 4) {
                    GameData.bonusTier = 1;
            } else {
                    GameData.bonusTier = 0;
            }
    }

    /**
     * Reads 4 bytes at offset as one big-endian int.
     */
    public static int bytesToInt(byte[] bytes, int offset) {
            int value = 0;
            for (int shift = 3; shift >= 0; shift--) {
                    value += (bytes[offset++] + 256 & 0xff) << (shift << 3);
            }
            return value;
    }

    /**
     * Reads 8 bytes at offset as one big-endian long.
     */
    public static long bytesToLong(byte[] bytes, int offset) {
            long value = 0L;
            for (int k = 7; k >= 0; k--) {
                    value = (value << 8) + (bytes[offset++] + 256 & 0xff);
            }
            return value;
    }

    /**
     * Resets the splash timer, decrypts the bundled resource, switches to full screen and makes
     * this canvas current.
     */
    public GameCanvas(MIDlet midletApp, int unusedIndex) {
            elapsedTime = 0L;
            midlet = midletApp;
            loadResources();
            setFullScreenMode(true);
            Display.getDisplay(midlet).setCurrent(this);
    }
    /**
     * Paints splash frames while the canvas is shown, then raises loadCount and starts the game
     * through the MIDlet.
     */
    public void run() {
            int sleepTime = 0;
            while(elapsedTime<lastSpawnTime) { // 이 숫자가 커질수록 오래 로딩한다
                    if(isShown()) {
                            long startTime = System.currentTimeMillis();
                            update();
                            repaint();
                            serviceRepaints();
                            sleepTime =(int)(System.currentTimeMillis()-startTime);
                            // A frame adds frameDelay whether or not it slept, so 2048 / 64 gives
                            // 32 frames however long each took.
                            if ( sleepTime < frameDelay) {
                                    try {
                                            Thread.sleep(frameDelay - sleepTime);
                                    }catch (Exception ignored) { }
                                    elapsedTime += frameDelay ;
                            }else {
                                    elapsedTime += frameDelay;
                            }
                    }
            }
            // From here currentTime, openResource and currentDisplayable give real values.
            incrementUnlock();
            try {
                    // Exceptions from starting the game are swallowed.
                    startGame();
            } catch(Exception ignored) {
            }
    }

    private void update() {
    }
    public void start2() {
            new Thread(this).start();
    }
    /**
     * While loadCount is below 1: passes one more stringTable entry through decodeString on each
     * of the first 20 paints, clears the screen and centres the splash image.
     */
    public void paint(Graphics graphics) {
            if(loadCount < 1) {
                    if (paintCount  < 20) {
                            stringTable[paintCount] = decodeString(stringTable[paintCount]);
                            paintCount++;
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    graphics.setColor(16777215);
                    if (iconImage != null) {
                            // Anchor 3 is HCENTER | VCENTER, so the image centre lands on the
                            // screen centre.
                            graphics.drawImage(iconImage, getWidth() / 2, getHeight() / 2, 3);
                    }
                    return;
            }
    }
    
    
    /**
     * Starts the game by calling the MIDlet's two start methods in order.
     */
    public void startGame() throws Exception {
            ((Main)midlet).startGameA();
            ((Main)midlet).startGameB();
    }

    /**
     * Folds the bytes from last to first: hash = hash * 147 ^ byte, starting at 147; a single byte
     * 1 gives 147 * 147 ^ 1 = 21608.
     */
    private static final int hashString(String text) {
            int hash = 147;
            byte[] bytes = text.getBytes();
            try {
                    int length = bytes.length; 
                    while (length > 0)
                            hash = (hash * 147) ^ bytes[--length];  
            }catch(Exception e) {
            }
            return hash;
    }
    
    /**
     * 0 until loadCount reaches 1, then the system clock.
     */
    public static long currentTime() {
            return loadCount >= 1? System.currentTimeMillis() : 0;
    }
    

    /**
     * True when checksum18 differs from the hash of stringTable[18] minus elapsedTime.
     */
    public static boolean verifyChecksum18() {
            return checksum18 != hashString(stringTable[18]) - elapsedTime;
    }

    public static boolean verifyChecksum5() {
        return checksum5 != hashString(stringTable[5]) - elapsedTime;
    }

    public static boolean verifyChecksum13() {
        return checksum13 != hashString(stringTable[13]) - elapsedTime;
    }

    /**
     * null until loadCount reaches 1; with no class given the lookup runs on the String class with
     * a leading slash added.
     */
    public static InputStream openResource(Class type, String name) {
            if(loadCount >= 1) {
                    if(type != null) {
                            return type.getResourceAsStream(name);
                    }
                    if(!name.startsWith("/")) {
                            name = "/" + name;
                    }
                    return "".getClass().getResourceAsStream(name);
            }
            return null;
    }

    /**
     * Each character c at position k becomes k ^ (c - 1).
     */
    private String decodeString(String text) {
            char[] chars = new char[text.length()];
            text.getChars(0, text.length(), chars, 0);
            int pos = 0;
            for(int k = 0; k < chars.length; k++) {
                    chars[k] = (char)(pos++ ^ (chars[k] - 1));
            }
            return new String(chars);
    }
    
    /**
     * The RC4 keystream: swaps within keyBuffer and XORs one keystream byte per input byte,
     * keeping both indices for the next call.
     */
    private void cipherBytes(byte[] data, int dataOffset, byte[] result, int resultOffset, int length) {
            int p = hitPoints;
            int q = minTimer;

            for (int i = 0; i < length; i++) {
                    p = ((p + 1) & 0xFF);
                    q = (q + (keyBuffer[p] & 0xFF)) & 0xFF;
                    //swap
                    byte tmp = keyBuffer[p];
                    keyBuffer[p] = keyBuffer[q];
                    keyBuffer[q] = tmp;
                    int k = keyBuffer[p] + keyBuffer[q] & 0xFF;
                    result[i + resultOffset] = (byte)(keyBuffer[k] ^ data[i + dataOffset]);
            }

            hitPoints = p;
            minTimer = q;
    }

    /**
     * RC4 key schedule: starts from the identity permutation and swaps driven by the key repeated
     * over 256 steps.
     */
    private void initCipher(byte[] keySequence) {
            for(int index = 0; index < 256; index++) {
                    keyBuffer[index] = (byte)index;
            }
            int altValue = 0;
            for(int index = 0; index < 256; index++) {
                    altValue = (altValue + keyBuffer[index] + keySequence[index % keySequence.length]) & 0xff;
                    //swap
                    byte tmp = keyBuffer[index];
                    keyBuffer[index] = keyBuffer[altValue];
                    keyBuffer[altValue] = tmp;
            }
            hitPoints = 0;
            minTimer = 0;
    }

    /**
     * Loads the SHA-1 starting words and a fresh 64-byte block and 80-word schedule.
     */
    private final void resetDigest() {
            hashA = 1732584193;
            hashB = -271733879;
            hashC = -1732584194;
            hashD = 271733878;
            carryOver = 0;
            hashLength = 0L;
            bufferedLength = 0;
            carryOver = -1009589776;
            blockBuffer = new byte[64];
            offsetArray = new int[80];
    }

    /**
     * Writes value high byte first at offset.
     */
    private static void writeBigEndianInt(byte[] data, int offset, int value) {
            data[offset] = (byte)(value >>> 24);
            data[offset + 1] = (byte)(value >>> 16);
            data[offset + 2] = (byte)(value >>> 8);
            data[offset + 3] = (byte)value;
    }

    //sha1 block
    private void processBlock(byte[] data, int offset) {
            // Expands the 16 big-endian block words to 80, runs four groups of 20 rounds and adds
            // the result into the state.
            int[] indices = offsetArray;
            for(int index = 0; index < 16; index++) {
                    indices[index] = data[offset] << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
                    offset += 4;
            }
            for(int index = 16; index < 80; index++) {
                    int blockVal = indices[index - 3] ^ indices[index - 8] ^ indices[index - 14] ^ indices[index - 16];
                    indices[index] = blockVal << 1 | blockVal >>> 31;
            }
            int a = hashA;
            int b = hashB;
            int c = hashC;
            int dstack = hashD;
            int e = carryOver;
            int round;
            for(round = 0; round < 20; round++) {
                    int temp = (a << 5 | a >>> 27) + (b & c | ~b & dstack) + e + indices[round] + 1518500249;
                    e = dstack;
                    dstack = c;
                    c = b << 30 | b >>> 2;
                    b = a;
                    a = temp;
            }
            for(; round < 40; round++) {
                    int temp = (a << 5 | a >>> 27) + (b ^ c ^ dstack) + e + indices[round] + 1859775393;
                    e = dstack;
                    dstack = c;
                    c = b << 30 | b >>> 2;
                    b = a;
                    a = temp;
            }
            for(; round < 60; round++) {
                    int temp = (a << 5 | a >>> 27) + (b & c | b & dstack | c & dstack) + e + indices[round] + -1894007588;
                    e = dstack;
                    dstack = c;
                    c = b << 30 | b >>> 2;
                    b = a;
                    a = temp;
            }
            for(; round < 80; round++) {
                    int temp = (a << 5 | a >>> 27) + (b ^ c ^ dstack) + e + indices[round] + -899497514;
                    e = dstack;
                    dstack = c;
                    c = b << 30 | b >>> 2;
                    b = a;
                    a = temp;
            }
            hashA += a;
            hashB += b;
            hashC += c;
            hashD += dstack;
            carryOver += e;
            hashLength += 512L;
    }

    /**
     * Pads with 0x80, zeros and the 64-bit bit length, using an extra block when more than 56
     * bytes are buffered, then writes the five words.
     */
    private final void finishDigest(byte[] output, int offset) {
            byte[] block = blockBuffer;
            if (block != null) {
                    int i = bufferedLength;
                    long digesttmp = hashLength + (i << 3);
                    block[i++] =  (byte) -128;
                    if (i > 56) {
                            for (; i < 64; i++) {
                                    block[i] =  (byte) 0;
                            }
                            processBlock(block, 0);
                            i = 0;
                    }
                    for (; i < 56; i++) {
                            block[i] =  (byte) 0;
                    }
                    writeBigEndianInt(block, 56, (int) (digesttmp >> 32));
                    writeBigEndianInt(block, 60, (int) digesttmp);
                    processBlock(block, 0);
                    // The buffers are dropped, so a second call only rewrites the finished words.
                    blockBuffer = null;
                    offsetArray = null;
            }
            writeBigEndianInt(output, offset, hashA);
            writeBigEndianInt(output, offset + 4, hashB);
            writeBigEndianInt(output, offset + 8, hashC);
            writeBigEndianInt(output, offset + 12, hashD);
            writeBigEndianInt(output, offset + 16, carryOver);
    }

    private final byte[] getDigest() {
            byte[] result = new byte[20];
            finishDigest(result, 0);
            return result;
    }

    /**
     * Completes a buffered block first, hashes whole 64-byte blocks straight from data and keeps
     * the rest for later.
     */
    private final void updateDigest(byte[] data, int offset, int length) {
            if (bufferedLength > 0) {
                    int tmp2 = 64 - bufferedLength;
                    if (length >= tmp2) {
                            System.arraycopy(data, offset, blockBuffer, bufferedLength, tmp2);
                            processBlock(blockBuffer, 0);
                            bufferedLength = 0;
                            offset += tmp2;
                            length -= tmp2;
                    }
            }
            while (length >= 64) {
                    processBlock(data, offset);
                    offset += 64;
                    length -= 64;
            }
            System.arraycopy(data, offset, blockBuffer, bufferedLength, length);
            bufferedLength += length;
    }
    /**
     * null until loadCount reaches 1, or when nothing is current.
     */
    public static Displayable currentDisplayable() {
            return Display.getDisplay(midlet).getCurrent() == null ? null : loadCount < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }
    private void incrementUnlock() {
            loadCount++;
    }
    /**
     * Reads 4 bytes at offset as one big-endian int.
     */
    private static int readBigEndianInt(byte[] data, int offset) {
            return (data[offset] & 255) << 24 | (data[offset+1] & 255) << 16 | (data[offset+2] & 255) << 8 | data[offset+3] & 255;
    }

    private byte[] decryptPayload(byte[] keyPart, byte[] dataPart) {
            int length = dataPart.length;
            // The payload needs at least 36 bytes (8 header, 8 length fields, 20 digest) and the
            // marker byte.
            if(length < 4 * 9 || dataPart[0] != headerMarker) {
                    throw new IllegalArgumentException();
            }
            // The key is the digest of header bytes 1 to 7 followed by keyPart; bytes from 8 on
            // are deciphered with it.
            resetDigest();
            updateDigest(dataPart, 1, 7);
            updateDigest(keyPart, 0, keyPart.length);
            initCipher(getDigest());
            byte[] resultBuffer = new byte[length - 8];
            cipherBytes(dataPart, 8, resultBuffer, 0, length - 8);
            // The last 20 deciphered bytes must equal the digest of the 8 header bytes and the
            // deciphered body before them.
            resetDigest();
            updateDigest(dataPart, 0, 8);
            updateDigest(resultBuffer, 0, length - 8 - 20);
            byte[] digestBuffer = getDigest();
            for(int index = 0; index < 20; index++) {
                    if(digestBuffer[index] != resultBuffer[length - 8 - 20 + index]) {
                            throw new IllegalArgumentException();
                    }
            }
            // Deciphered bytes 0 to 3 give the output size, bytes 4 to 7 must read -1, and the
            // body from 8 is copied: a 798-byte payload copies 762 bytes.
            int hashPos = readBigEndianInt(resultBuffer, 0);
            int hashLength = readBigEndianInt(resultBuffer, 4);
            byte[] output = new byte[hashPos];
            if (hashLength != -0x1) {
                    throw new IllegalArgumentException();
            } else {
                    System.arraycopy(resultBuffer, 8, output, 0, length - 4 * 9);
                    return output;
            }
    }

    /**
     * Builds a 16-byte key from two decoded 8-character strings; any failure gives null.
     */
    private byte[] loadPayload() {
            try {
                    byte[] keyPart = new byte[16];
                    System.arraycopy(decodeString("4d1;3187").getBytes(), 0, keyPart, 0, 8);
                    System.arraycopy(decodeString("g753be??").getBytes(), 0, keyPart, 8, 8);
                    return decryptPayload(keyPart, data);
            } catch(Exception e) {
            }
            return null;
    }

    /**
     * Turns the first 80 bytes into 20 decimal strings of big-endian ints and the rest into the
     * splash image; any failure ends the MIDlet.
     */
    private void loadResources() {
            try {
                    data = loadPayload();
                    int pos = 0;
                    for (int i = 0; i < stringTable.length; i++) {
                            stringTable[i] =  new StringBuffer().append("").append((data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255).toString();
                            pos += 4;
                    }
                    iconImage = Image.createImage(data, 80, data.length - 80);
                    data = null;
                    if (iconImage == null)
                            midlet.notifyDestroyed();
            } catch(Exception e) {
                    data = null;
                    midlet.notifyDestroyed();
            }
    }
    
    /**
     * Draws black copies one pixel up, left, right and down, then the white text on top.
     */
    private static final void drawOutlinedText(Graphics graphics, String text, int x, int y) {
            graphics.setColor(0);
            graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT); 
            graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(16777215);
            graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
}
