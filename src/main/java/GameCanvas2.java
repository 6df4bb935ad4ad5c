/*
 * Runs the game's screens as a state machine on a fixed 240x320 area. run() loops on its own
 * thread, and each repaint/serviceRepaints pair drives one paint() call, which handles the frame's
 * keys, runs the old state's exit step and the new state's entry step, updates, then draws.
 * Screens never set currentState; they set targetState, and the next frame switches. Most screens
 * share one fade convention on timer: a negative value counts up to 0, and a positive value counts
 * down and hands over to returnState at 1. Settings live in SaveStore record 1 and the save list
 * in record 2.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Key callbacks only store codes. paint() consumes them once per frame, so each frame sees at most
 * one press and five releases.
 */
public class GameCanvas2 extends Canvas implements Runnable {
    /**
     * Receives destroyApp(true) when the frame loop ends, and platformRequest from the about
     * screen.
     */
    private Main midlet;
    Display display;
    /**
     * Shared random source, created once in the constructor and reachable from other classes
     * through the static field.
     */
    public static Random random;
    // Set from other threads (hideNotify, showNotify, the MIDlet) and read by run()'s loop, which
    // spins without locking while paused, so it must see each change.
    public volatile boolean running;
    /**
     * Checked only while running is true. A paused loop busy-waits, so showNotify or resume must
     * clear this flag before frames continue.
     */
    public volatile boolean paused;
    /**
     * Frame counter advanced by updateState. It counts up to 2520 and then restarts at 0, and
     * applyStateChange zeroes it on every state switch; drawing code takes blink phases from its
     * bits.
     */
    public static int tick;
    /**
     * Per-screen counter with several meanings. The splash uses it as a frame count, the sound
     * prompt counts it down, and the fade screens use negative values for a fade-in and 2 to start
     * a fade-out.
     */
    public static int timer;
    /**
     * Image handles are indexes into ImageBank.images returned by ImageBank.find; -1 marks a
     * handle this class does not currently hold.
     */
    public static int p1Image = -1;
    public static int backgroundImage = -1;
    public static int tlImage = -1;
    public static int taImage = -1;
    public static int okImage = -1;
    public static int backImage = -1;
    public static int iconImage = -1;
    public static int fontImage = -1;
    public static int pendingIndex = -1;
    public static int loadStage = -1;
    public static int mailImage = -1;
    public static int p2Image = -1;
    public static int digitsImage = -1;
    public static int scoreDigitsImage = -1;
    public static int slotIconsImage = -1;
    public static int ui1Image = -1;
    public static int ui2Image = -1;
    public static int ui11Image = -1;
    public static int ui5Image = -1;
    public static int ui7Image = -1;
    public static int ui8Image = -1;
    public static int buttonImage = -1;
    public static int healthBarImage = -1;
    public static int menu1Image = -1;
    public static int menu2Image = -1;
    public static int menu3Image = -1;
    public static int menuSelImage = -1;
    public static int markerImage = -1;
    public static int panelFrame = -1;
    public static int alertIconsImage = -1;
    public static int hudImage = -1;
    public static int slotFrameImage = -1;
    public static int skyImage = -1;
    public static int splashImage = -1;
    public static int logoImage = -1;
    public static int galaxyImage = -1;
    public static int dialImage = -1;
    public static int pointerImage = -1;
    public static int markImage = -1;
    public static int[] starImages;
    public static int loadingImage = -1;
    public static int ksImage = -1;
    /**
     * State requested for the next frame. The negative values are the shell screens, handled by
     * the splash, sound prompt, loading, cutscene, menu, game, confirm, closing, pause and record
     * list methods (-2 down to -11). The values 1, 2 and 4 are the intro, volume and about
     * screens.
     */
    public static int targetState;
    /**
     * State whose handlers run this frame. It starts at -1, which no switch handles.
     */
    public static int currentState;
    /**
     * Set to the old currentState on each switch. The pause screen returns to it.
     */
    public int previousState;
    /**
     * Destination of a fade-out. Screens set it together with timer = 2, and their update step
     * copies it into targetState once timer reaches 1.
     */
    public int returnState;
    public static ImageBank imageCache;
    /**
     * Created when loading finishes and shared by the game screens and the record list.
     * closeGameScene releases it and sets it to null.
     */
    public static GameCanvas gameScene;
    public static TextPanel textPanel;
    public static SoundPlayer soundPlayer;
    public static SaveStore saveStore;
    /**
     * Chosen on the main menu. enterGame loads the selected record when this is true and starts
     * fresh when it is false.
     */
    public boolean continueGame;
    /**
     * Contents of SaveStore record 1: byte 0 is the volume, and byte 1 is 1 when autoCollect is
     * on.
     */
    public static byte[] saveData;
    public int unusedValue;
    public static Font font;
    public static Font mediumFont;
    public static int textBaseline;
    public static int fontHeight;
    /**
     * Height of one list or text row, at least 20 pixels. The record list and confirm layouts
     * scale with it.
     */
    public static byte rowHeight;
    private int queueIndex;
    private int keyQueueSize;
    /**
     * Key releases buffered between frames. Only the first five are kept, and they reach the game
     * only while the game state is current.
     */
    private int[] keyQueue;
    /**
     * Last key press since the previous frame, already mapped by KeyMapper. A later press
     * overwrites an earlier one, and -1 means none.
     */
    private int pendingKey;
    /**
     * Which of the two options is highlighted in the quit confirm and the record list's confirm
     * popup; true means the upper one.
     */
    public boolean yesSelected;
    public byte menuSlot;
    public int yesWidth;
    public int noWidth;
    public int buttonHeight;
    public static boolean soundOn;
    /**
     * Playback flag read by setMusicState: 1 while music plays, 2 once it is stopped or freshly
     * loaded, and 0 before any load has succeeded.
     */
    public static byte musicState;
    /**
     * Music volume step, kept within 0..11 by the volume screen and stored in saveData[0].
     */
    public static byte volume;
    public static byte spareByte;
    public static byte soundChannel;
    /**
     * Set once enterGame has started or loaded a game, and never cleared afterwards. This lets the
     * game state be left for the record list or pause and re-entered without a reset.
     */
    public static boolean gameStarted;
    private static long frameStartTime;
    /**
     * Clock value at which the current stretch of play began. Play time is banked as currentTime -
     * sessionStart on hide and before each save.
     */
    private static long sessionStart;
    /**
     * Milliseconds played in earlier stretches. It is written into saved records and read back
     * when a record is loaded.
     */
    private static long playTime;
    /**
     * Cutscene and menu slide animation. slideFrames counts down from slideLength in each phase,
     * slideStep is pixels per frame, and slidePhase selects which picture is moving.
     */
    public int slideFrames;
    public int slideStep;
    public int slidePhase;
    public int slideLength;
    /**
     * Main menu row, 0..5. Row 0 is reachable only when at least one record is stored.
     */
    public byte selectedRow;
    public byte reserveByte;
    public byte extraByte;
    private int gridPad;
    private int gridGap;
    private int gridLeft;
    /**
     * Scroll offset of the intro and about text in pixels, clamped to 0..textHeight - 244 by the
     * update steps.
     */
    public int scrollPos;
    public int slidePeriod;
    /**
     * Signed pixels per frame added to scrollPos. Key presses move it in steps of 2 within -4..4.
     */
    public byte scrollVelocity;
    /**
     * Loading bar fraction: progressCount out of progressMax.
     */
    public int progressMax;
    public int progressCount;
    public boolean notified;
    public int textIndex;
    public int savedLevel;
    public static long currentTime;
    /**
     * True while the loading screen runs. run() skips its frame pacing then, so images preload as
     * fast as frames allow.
     */
    public boolean loaded;
    /**
     * Record list layer: 0 moves through rows, 1 shows a three-line action popup on a record, and
     * 2 shows a two-option confirm.
     */
    public byte menuMode;
    /**
     * Action chosen in the popup. At confirm time, 0 means save or load and 1 means delete.
     */
    public byte selectedButton;
    /**
     * Number of stored records, mirrored in records[0]. It is a signed byte, so it cannot exceed
     * 127.
     */
    public byte recordCount;
    /**
     * 0 when the list was opened to write records, with row 0 as a new-record row. 1 when it was
     * opened from the main menu to pick a record to load.
     */
    public byte listMode;
    /**
     * SaveStore record 2. Byte 0 is the count, followed by 18 bytes per record from offset 1: slot
     * id, 8-byte save time, 8-byte play time and location code. Records are kept newest first, and
     * both longs are stored lowest byte first.
     */
    public byte[] records;
    /**
     * Number of lines in the open popup: 3 for the action popup, 2 for the confirm.
     */
    public byte maxButtons;
    /**
     * Popup width: the widest saveLoadItems label plus 32 pixels for the pointer and margins.
     */
    public int maxLabelWidth;
    /**
     * Shared list layout values. enterRecordList sets them, and drawRecordList and
     * drawScrollingLabel read them.
     */
    public static int rowX;
    public static int rowTop;
    /**
     * Horizontal marquee offset of the selected label in drawScrollingLabel. It is reset to 0
     * whenever the selection moves.
     */
    public static int scrollOffset;
    public static int gap;
    public static int scrollSpeed;
    /**
     * Character counts at which each unselected label is cut before "..." in drawScrollingLabel.
     */
    public static int[] textLimits;
    public static int rowContentWidth;
    public static int listAreaHeight;
    public static int rowsTotal;
    public static int firstRow;
    public static int lastRow;
    public static int selectedIndex;
    public static int textWidth;
    public static int rowY;
    public static int listHeight;
    public static byte rowStep;
    public static byte visibleRows;
    public static byte scrollbarWidth;
    public static Font textFont;
    public static String[] labels;
    public static int[] filteredRows;
    /**
     * Mirrors saveData[1] == 1.
     */
    public static boolean autoCollect;
    public static byte spareFlag;
    public Runtime runtime;

    /**
     * Puts the canvas in its start state. currentState -1 with targetState -2 makes the first
     * frame enter the splash. Fonts, row metrics, the shared ImageBank, the text panel and music
     * are then prepared, and the ok image that several screens draw is held. It ends with
     * resume(), so the loop flags are set before run() starts.
     */
    public GameCanvas2(Main midlet, Display display) {
        this.display = display;
        this.midlet = midlet;
        currentState = -1;
        targetState = -2;
        previousState = currentState;
        keyQueueSize = 0;
        keyQueue = new int[5];
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        // Example: a 16-pixel font gives max(20, 18) = 20, and a 22-pixel font gives 24.
        rowHeight = (byte) Math.max(20, fontHeight + 2);
        // Vertical offset that centres a line of text in a row. The shift binds looser than the
        // subtraction, so a 20-pixel row and a 16-pixel font give (20 - 16) >> 1 = 2.
        textBaseline = (rowHeight - font.getHeight() >> 1) - 0;
        imageCache = new ImageBank();
        gameStarted = false;
        textPanel = new TextPanel();
        textPanel.setLine(0, GameStrings.gemItemNames[20]);
        textPanel.setLine(1, GameStrings.gemItemNames[21]);
        textPanel.setFont(font);
        musicState = 0;
        soundChannel = 1;
        soundPlayer = new SoundPlayer();
        // Loads track 0 on channel 1. musicState moves to 2 only when the load reports success,
        // and stays 0 otherwise.
        if (soundPlayer.load(soundChannel, 0)) {
            musicState = 2;
        }
        selectedRow = 0;
        gridPad = 8;
        gridGap = 13;
        // The subtraction is done before the shift: (240 - ((8 + 4) * 10 - 2)) >> 1 = (240 - 118)
        // >> 1 = 61.
        gridLeft = 240 - ((gridPad + 4) * 10 - 2) >> 1;
        setFullScreenMode(true);
        okImage = ImageBank.find("ok");
        imageCache.hold(okImage);
        // Widths of the two one-character option labels, plus 2 pixels of margin each.
        yesWidth = font.stringWidth("\u662f") + 2;
        noWidth = font.stringWidth("\u5426") + 2;
        buttonHeight = font.getHeight() + 2;
        loaded = false;
        maxLabelWidth = 0;
        // Finds the widest save/load label so the popup fits every caption.
        for (int i = GameStrings.saveLoadItems.length - 1; i >= 0; i--) {
            maxLabelWidth = Math.max(maxLabelWidth, font.stringWidth(GameStrings.saveLoadItems[i]));
        }
        // Popup text is centred in maxLabelWidth - 32, starting 24 pixels in, and the pointer sits
        // 16 pixels in. These 32 pixels hold the pointer and the margins.
        maxLabelWidth += 32;
        random = new Random();
        resume();
    }

    /**
     * Releases the game scene's resources, drops the reference and trims the image bank. The
     * closing screen calls it just before stopping the loop.
     */
    public void closeGameScene() {
        gameScene.release();
        gameScene = null;
        ImageBank.trim();
    }

    public void resume() {
        running = true;
        paused = false;
    }

    /**
     * Ends run()'s loop after the frame in progress; the loop then calls destroyApp(true).
     */
    public void stop() {
        running = false;
    }

    /**
     * Called when the canvas is hidden. It freezes the frame loop, stops music without rewinding
     * and clears the game's held input, so keys released while hidden don't stay down. When
     * gameScene.activeState is 41, the pause state is also requested.
     */
    protected void hideNotify() {
        paused = true;
        if (soundOn) {
            // Mode 2 stops playback but keeps the media position.
            setMusicState((byte) 2);
        }
        if (gameStarted) {
            gameScene.inputFlags = 0;
            GameCanvas.actionPending = false;
            // currentTime is refreshed each frame, so play time is counted up to the last drawn
            // frame. showNotify restarts the session when the game is shown again.
            playTime += currentTime - sessionStart;
            // The request takes effect on the first frame after showNotify lets the loop run
            // again.
            if (gameScene.activeState == 41) {
                targetState = -10;
            }
        }
    }

    /**
     * Unfreezes the loop when the canvas is shown again. The screen state is whatever hideNotify
     * left in targetState.
     */
    protected void showNotify() {
        paused = false;
        notified = false;
        if (gameStarted) {
            // The clock now, not currentTime: that is not refreshed while hidden, and the hidden
            // time would count as play time.
            sessionStart = GameCanvas.currentTime();
        }
    }

    /**
     * Frame loop. Each pass stamps currentTime, then repaint plus serviceRepaints runs one paint
     * synchronously, which is a whole frame of logic and drawing. Outside loading, it then yields
     * until 52 ms have passed since the frame began and sleeps 10 ms more, so a frame takes at
     * least about 62 ms. While paused it loops without working or sleeping.
     */
    public void run() {
        while (running) {
            if (!paused) {
                frameStartTime = GameCanvas.currentTime();
                // Every step of the frame reads this one timestamp, so play time and save times
                // agree within a frame.
                currentTime = frameStartTime;
                repaint();
                serviceRepaints();
                if (!loaded) {
                    while (true) {
                        // Yielding until a deadline, rather than one fixed sleep, keeps the frame
                        // length near 52 ms however much of it drawing used.
                        if (GameCanvas.currentTime() - frameStartTime >= 52L) {
                            break;
                        }
                        Thread.yield();
                    }
                    try {
                        // Interruption is ignored; the extra 10 ms only gives other threads time.
                        Thread.sleep(10L);
                    } catch (Exception ex) {
                    }
                }
            }
        }
        // Reached only after running has been cleared, as stop() does.
        midlet.destroyApp(true);
    }

    /**
     * Moves currentState to targetState, running the target's enter step first. Enter steps still
     * see the old state in currentState. This is how several of them detect a return from pause
     * (-10), or arrival from a particular screen, and keep their progress.
     */
    public void applyStateChange() {
        // This runs before the equality test. While the game state is targeted and a game has
        // started, gameScene.enterState() is therefore called on every frame, not only on a
        // switch.
        if (targetState == -7 && gameStarted) {
            gameScene.enterState();
        }
        if (targetState == currentState) {
            return;
        }
        // Leaving the game clears its input, so a key held while switching isn't seen as still
        // pressed on return.
        if (currentState == -7) {
            gameScene.inputFlags = 0;
            GameCanvas.actionPending = false;
        }
        // Each new state starts with a zero tick, so blink phases restart at the same point.
        tick = 0;
        // A target without a case, such as 3, still becomes current and then has no handlers.
        switch (targetState) {
            case -11:
                enterRecordList();
                break;
            case -10:
                enterPaused();
                break;
            case -9:
                enterCredits();
                break;
            case -8:
                enterConfirm();
                break;
            case -7:
                enterGame();
                break;
            case -6:
                enterMenu();
                break;
            case -5:
                enterCutscene();
                break;
            case -4:
                enterLoading();
                break;
            case -3:
                enterSoundPrompt();
                break;
            case -2:
                enterSplash();
                break;
            case 1:
                enterIntro();
                break;
            case 2:
                enterVolume();
                break;
            case 4:
                enterAbout();
                break;
            default:
              break;
        }
        // previousState must be recorded before currentState changes, because the pause screen
        // returns to it.
        previousState = currentState;
        currentState = targetState;
    }

    /**
     * Advances tick, returning it to 0 after 2520, then runs the current state's per-frame logic.
     */
    public void updateState() {
        if (tick < 2520) {
            tick++;
        } else {
            tick = 0;
        }
        switch (currentState) {
            case -11:
                updateRecordList();
                break;
            case -10:
                updatePaused();
                break;
            case -9:
                updateCredits();
                break;
            case -8:
                updateConfirm();
                break;
            case -7:
                updateGame();
                break;
            case -6:
                updateMenu();
                break;
            case -5:
                updateCutscene();
                break;
            case -4:
                updateLoading();
                break;
            case -3:
                updateSoundPrompt();
                break;
            case -2:
                updateSplash();
                break;
            case 1:
                updateIntro();
                break;
            case 2:
                updateVolume();
                break;
            case 4:
                updateAbout();
                break;
            default:
              break;
        }
    }

    /**
     * One frame. Input comes first, so key handlers act on the state shown last frame and may set
     * targetState. exitState and applyStateChange then switch in the same frame, and the update
     * and draw steps already run for the new state. This order keeps a key from reaching a screen
     * that isn't up yet.
     */
    protected void paint(Graphics graphics) {
        handleInput();
        exitState();
        applyStateChange();
        updateState();
        // setColor keeps only the low 24 bits, so this is black. It paints whatever part of a
        // larger display lies right of or below the fixed 240x320 layout.
        graphics.setColor(0xff000000);
        graphics.fillRect(240, 0, getWidth() - 240, getHeight());
        graphics.fillRect(0, 320, getWidth(), getHeight() - 320);
        switch (currentState) {
            case -11:
                drawRecordList(graphics);
                break;
            case -10:
                drawPaused(graphics);
                break;
            case -9:
                drawBlankScreen(graphics);
                break;
            case -8:
                drawConfirm(graphics);
                break;
            case -7:
                drawGame(graphics);
                break;
            case -6:
                drawMenu(graphics);
                break;
            case -5:
                drawCutscene(graphics);
                break;
            case -4:
                drawLoading(graphics);
                break;
            case -3:
                drawSoundPrompt(graphics);
                break;
            case -2:
                drawSplash(graphics);
                break;
            case 1:
                drawIntro(graphics);
                break;
            case 2:
                drawVolume(graphics);
                break;
            case 4:
                drawAbout(graphics);
                break;
            default:
              break;
        }
    }

    /**
     * Runs the leaving state's exit step while currentState still holds it. States without a case
     * need no cleanup.
     */
    public void exitState() {
        if (targetState == currentState) {
            return;
        }
        switch (currentState) {
            case -11:
                exitRecordList();
                break;
            case -10:
                exitPaused();
                break;
            case -8:
                exitConfirm();
                break;
            case -7:
                exitGame();
                break;
            case -6:
                exitMenu();
                break;
            case -5:
                exitCutscene();
                break;
            case -4:
                exitLoading();
                break;
            case -3:
                // Saved settings are read when the sound prompt is left, because they depend on
                // the answer in soundOn.
                loadSaveData();
                break;
            case -2:
                exitSplash();
                break;
            default:
              break;
        }
    }

    /**
     * Only stores the mapped code; it is acted on during the next paint.
     */
    public void keyPressed(int keyCode) {
        pendingKey = KeyMapper.map(keyCode);
    }

    /**
     * Releases queue up to five per frame; extra ones are dropped.
     */
    public void keyReleased(int keyCode) {
        if (keyQueueSize < 5) {
            keyQueue[keyQueueSize++] = KeyMapper.map(keyCode);
        }
    }

    /**
     * Routes this frame's press to the current state's key handler; releases reach only the game
     * state. Both buffers are emptied at the end whatever the state, so input that arrives during
     * loading or the closing screen is discarded rather than delivered later.
     */
    public void handleInput() {
        queueIndex = 0;
        switch (currentState) {
            case -11:
                if (pendingKey > -1) {
                    onRecordKey(pendingKey);
                }
                break;
            case -10:
                if (pendingKey > -1) {
                    onPausedKey(pendingKey);
                }
                break;
            case -8:
                if (pendingKey > -1) {
                    onConfirmKey(pendingKey);
                }
                break;
            case -7:
                if (pendingKey > -1) {
                    sendKeyPress(pendingKey);
                }
                while (queueIndex < keyQueueSize) {
                    sendKeyRelease(keyQueue[queueIndex++]);
                }
                break;
            case -6:
                if (pendingKey > -1) {
                    onMenuKey(pendingKey);
                }
                break;
            case -5:
                if (pendingKey > -1) {
                    skipCutscene(pendingKey);
                }
                break;
            case -3:
                if (pendingKey > -1) {
                    onSoundPromptKey(pendingKey);
                }
                break;
            case -2:
                if (pendingKey > -1) {
                    onSplashKey(pendingKey);
                }
                break;
            case 1:
                if (pendingKey > -1) {
                    onIntroKey(pendingKey);
                }
                break;
            case 2:
                if (pendingKey > -1) {
                    onVolumeKey(pendingKey);
                }
                break;
            case 4:
                if (pendingKey > -1) {
                    onAboutKey(pendingKey);
                }
                break;
            default:
              break;
        }
        keyQueueSize = 0;
        pendingKey = -1;
    }

    /**
     * Coming back from pause keeps timer, so the logo sequence continues where it stopped.
     */
    private void enterSplash() {
        if (currentState != -10) {
            timer = 0;
        }
        // Starts with no handle, so the first update has nothing to unload.
        backgroundImage = -1;
    }

    /**
     * Shows logos named Logo1, Logo2 and onward for 30 frames each, releasing the previous logo
     * before each lookup. When the looked-up entry in ImageBank.images is null, the sequence is
     * over and the sound prompt is requested.
     */
    private void updateSplash() {
        if (timer % 30 == 0) {
            if (backgroundImage > -1) {
                ImageBank.unload(backgroundImage);
                ImageBank.trim();
                backgroundImage = -1;
            }
            // timer / 30 + 1 gives the logo number; for example, timer 60 gives Logo3.
            backgroundImage = ImageBank.find(new StringBuffer().append("Logo").append(timer / 30 + 1).toString());
            imageCache.hold(backgroundImage);
            if (ImageBank.images[backgroundImage] == null) {
                targetState = -3;
            }
        }
        timer++;
    }

    private void drawSplash(Graphics graphics) {
        // Draws nothing while the logo entry is empty, which is the frame where the sequence has
        // run out.
        if (ImageBank.images[backgroundImage] == null) {
            return;
        }
        graphics.setColor(-1);
        graphics.fillRect(0, 0, 240, 320);
        // Centres the logo. The subtraction is done before the shift, so a 200-pixel-wide logo
        // sits at (240 - 200) >> 1 = 20.
        graphics.drawImage(ImageBank.images[backgroundImage], 240 - ImageBank.images[backgroundImage].getWidth() >> 1, 320 - ImageBank.images[backgroundImage].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Releases the last logo and looks up loadingImage, which drawLoading needs two states later.
     */
    private void exitSplash() {
        Object unusedObject = null;
        if (GameCanvas.verifyChecksum18()) {
            return;
        }
        ImageBank.unload(backgroundImage);
        ImageBank.trim();
        backgroundImage = -1;
        loadingImage = ImageBank.find("loading");
        imageCache.hold(loadingImage);
    }

    /**
     * A key moves on only while timer is still 0.
     */
    private void onSplashKey(int keyCode) {
        if (timer != 0) {
            return;
        }
        targetState = -3;
    }

    /**
     * On a fresh entry, sizes the progress bar, looks up the handles the game screens draw with,
     * and sets loaded so run() stops pacing frames. Returning from pause skips all of it.
     */
    private void enterLoading() {
        if (currentState != -10) {
            // updateLoading counts progressCount up to imageCount + 1 before leaving.
            progressMax = ImageBank.imageCount + 2;
            progressCount = 0;
            loadStage = 3;
            pendingIndex = 0;
            fontImage = ImageBank.find("tasklabel");
            backImage = ImageBank.find("back");
            iconImage = ImageBank.find("icon");
            ui1Image = ImageBank.find("ui1");
            ui2Image = ImageBank.find("ui2");
            ui5Image = ImageBank.find("ui5");
            ui7Image = ImageBank.find("ui7");
            ui8Image = ImageBank.find("ui8");
            buttonImage = ImageBank.find("ui9");
            healthBarImage = ImageBank.find("ui10");
            menu3Image = ImageBank.find("menu3");
            markerImage = ImageBank.find("ck");
            panelFrame = ImageBank.find("mini");
            alertIconsImage = ImageBank.find("msn");
            hudImage = ImageBank.find("ui3");
            slotFrameImage = ImageBank.find("ui4");
            skyImage = ImageBank.find("ui12");

            mailImage = ImageBank.find("mail");
            p2Image = ImageBank.find("p2");
            digitsImage = ImageBank.find("n1");
            scoreDigitsImage = ImageBank.find("n2");
            slotIconsImage = ImageBank.find("n3");
            ksImage = ImageBank.find("ks");
            loaded = true;
        }
    }

    /**
     * Restores run()'s frame pacing.
     */
    private void exitLoading() {
        loaded = false;
    }

    /**
     * Preloads one image per frame, indexes 0 through imageCount, so the work spreads over frames
     * and the bar advances. The frame after the last preload builds the game scene and requests
     * the cutscene.
     */
    private void updateLoading() {
        if (progressCount <= ImageBank.imageCount) {
            imageCache.preload(progressCount);
            progressCount++;
        } else {
            gameScene = new GameCanvas(this);
            targetState = -5;
        }
    }

    /**
     * Draws a black screen, two edge pieces cut from one loading image, and a 172-pixel bar.
     * Example: progressMax 50 with progressCount 25 fills 25 * 172 / 50 = 86 pixels.
     */
    private void drawLoading(Graphics graphics) {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setFont(font);
        // Left piece: a 29x26 clip at the left edge shows the image's left end.
        graphics.setClip(12, 147, 29, 26);
        graphics.drawImage(ImageBank.images[loadingImage], 12, 147, Graphics.TOP | Graphics.LEFT);
        // Right piece: the image is right-anchored at x 228 inside the clip 199..228, so its right
        // end shows.
        graphics.setClip(199, 147, 29, 26);
        graphics.drawImage(ImageBank.images[loadingImage], 228, 147, Graphics.TOP | Graphics.RIGHT);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(8795);
        graphics.fillRect(34, 154, 172, 12);
        graphics.setColor(3642857);
        graphics.drawLine(34, 153, 206, 153);
        graphics.drawLine(34, 166, 206, 166);
        graphics.setColor(5570545);
        graphics.fillRect(34, 155, progressCount * 172 / progressMax, 10);
    }

    /**
     * Sound starts offered as on; returning from pause keeps the earlier choice.
     */
    private void enterSoundPrompt() {
        if (currentState != -10) {
            timer = 0;
            soundOn = true;
        }
    }

    /**
     * Counts a positive timer down to 0; key input waits for 0.
     */
    private void updateSoundPrompt() {
        if (timer > 0) {
            timer--;
        }
    }

    /**
     * While timer is positive, only the fade overlay is drawn. After that, the question and both
     * options appear: the chosen option in white at its side (x 60 for on, 180 for off) and the
     * other in grey.
     */
    private void drawSoundPrompt(Graphics graphics) {
        graphics.setFont(font);
        if (timer > 0) {
            MathUtil.fadeRect(graphics, 0, 0, 240, 320, 0, timer);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.drawString("\u662f\u5426\u6253\u958b\u8072\u97f3\uff1f", 120, 152, Graphics.BOTTOM | Graphics.HCENTER);
            if (soundOn) {
                graphics.drawString("\u662f", 60, 168, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(4473924);
                graphics.drawString("\u5426", 180, 168, Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.drawString("\u5426", 180, 168, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(4473924);
                graphics.drawString("\u662f", 60, 168, Graphics.TOP | Graphics.HCENTER);
            }
            graphics.drawImage(ImageBank.images[okImage], 2, 318, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Reads settings and the save list, creating both on first run. A new settings record gets
     * volume 6 if sound was chosen on, otherwise 0, plus flag 1. With sound off, the stored volume
     * is set to 0 and written back; with sound on, a stored 0 becomes 6 in memory only. A missing
     * list becomes a single count byte of 0.
     */
    private void loadSaveData() {
        saveStore = new SaveStore("Game");
        saveData = saveStore.read(1);
        if (saveData == null) {
            saveData = new byte[2];
            if (soundOn) {
                volume = 6;
            } else {
                volume = 0;
            }
            saveData[0] = volume;
            saveData[1] = 1;
            autoCollect = true;
            saveStore.write(1, saveData);
        } else {
            if (soundOn) {
                volume = saveData[0];
                // Sound was chosen on, so a stored 0 would leave the game silent; 6 is used
                // without being written.
                if (volume == 0) {
                    volume = 6;
                }
            } else {
                volume = 0;
                saveData[0] = volume;
                saveStore.write(1, saveData);
            }
            if (saveData[1] == 1) {
                autoCollect = true;
            } else {
                autoCollect = false;
            }
        }
        records = saveStore.read(2);
        if (records == null) {
            recordCount = 0;
            records = new byte[1];
            saveStore.write(2, records);
        } else {
            // The count byte decides how many 18-byte records the list reads.
            recordCount = records[0];
        }
        // Applied last, after every branch has settled volume.
        soundPlayer.setVolume(volume);
    }

    /**
     * Ignored until timer reaches 0. Code 4 picks the left option (sound on) and 6 the right
     * (sound off). Codes 5 and 10 confirm by moving to loading, with the choice kept in soundOn.
     */
    private void onSoundPromptKey(int keyCode) {
        if (timer != 0) {
            return;
        }
        switch (keyCode) {
            case 4:
                if (!soundOn) {
                    soundOn = true;
                }
                break;
            case 5:
            case 10:
                targetState = -4;
                break;
            case 6:
                if (soundOn) {
                    soundOn = false;
                }
                break;
            default:
              break;
        }
    }

    /**
     * Holds the four cutscene images and reloads track 0 on channel 1. Arriving from loading
     * starts a three-frame fade-in, and returning from pause keeps timer. The first phase scrolls
     * the background by slideStep pixels a frame: a 400-pixel-tall image gives slideLength (400 -
     * 320) / 2 + 5 = 45, which is 40 frames of scrolling and 5 of holding.
     */
    private void enterCutscene() {
        backgroundImage = ImageBank.find("tb");
        p1Image = ImageBank.find("p1");
        tlImage = ImageBank.find("tl");
        taImage = ImageBank.find("ta");
        imageCache.hold(backgroundImage);
        imageCache.hold(p1Image);
        imageCache.hold(tlImage);
        imageCache.hold(taImage);
        soundChannel = 1;
        if (soundPlayer.load(soundChannel, 0)) {
            musicState = 2;
        }
        if (currentState != -10) {
            if (currentState == -4) {
                timer = -3;
            } else {
                timer = 0;
            }
        }
        slidePhase = 0;
        slideStep = 2;
        slideLength = (ImageBank.images[backgroundImage].getHeight() - 320) / slideStep + 5;
        slideFrames = slideLength;
    }

    /**
     * Keeps music on, finishes any fade-in and steps the slide phases. Phase 0 scrolls the
     * background, phases 1 and 2 each spend 8 frames moving a picture in, and phase 3 holds.
     */
    private void updateCutscene() {
        setMusicState((byte) 1);
        if (timer < 0) {
            timer++;
        }
        if (slideFrames > 0) {
            slideFrames--;
            if (slideFrames == 0) {
                if (slidePhase == 0) {
                    slidePhase = 1;
                    slideLength = 9;
                    // Starts at 8, one below slideLength, so the slide-in offset in drawCutscene
                    // begins at three quarters of the width.
                    slideFrames = slideLength - 1;
                } else if (slidePhase == 1) {
                    slidePhase = 2;
                    slideLength = 9;
                    slideFrames = slideLength - 1;
                } else {
                    slidePhase = 3;
                }
            }
        }
    }

    /**
     * offsetX centres the background horizontally, and drawing is clipped to its width so sliding
     * pictures don't spill out. Pictures from earlier phases are drawn at rest once their phase
     * has passed.
     */
    private void drawCutscene(Graphics graphics) {
        int offsetX = 240 - ImageBank.images[backgroundImage].getWidth() >> 1;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(offsetX, 0, ImageBank.images[backgroundImage].getWidth(), 320);
        if (slidePhase == 0) {
            // slideFrames 45 with step 2 puts the image at y = -80. The offset shrinks to 0 at
            // slideFrames 5, and min keeps it there.
            graphics.drawImage(ImageBank.images[backgroundImage], offsetX, Math.min(0, -(slideFrames - 5) * slideStep), Graphics.TOP | Graphics.LEFT);
        } else if (slidePhase > 0) {
            graphics.drawImage(ImageBank.images[backgroundImage], offsetX, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (slidePhase == 1) {
            // Slides in from the right. With slideLength 9 and slideFrames 8, the offset is (8 -
            // 5) * width / 4, three quarters of the width, reaching 0 at slideFrames 5.
            graphics.drawImage(ImageBank.images[taImage], offsetX + Math.max(0, slideFrames - 5) * ImageBank.images[backgroundImage].getWidth() / (slideLength - 5), 320, Graphics.BOTTOM | Graphics.LEFT);
        } else if (slidePhase > 1) {
            graphics.drawImage(ImageBank.images[taImage], offsetX, 320, Graphics.BOTTOM | Graphics.LEFT);
        }
        // Centres tl over the background.
        int deltaX = ImageBank.images[backgroundImage].getWidth() - ImageBank.images[tlImage].getWidth() >> 1;
        if (slidePhase == 2) {
            graphics.drawImage(ImageBank.images[tlImage], offsetX + deltaX + Math.max(0, slideFrames - 5) * (ImageBank.images[backgroundImage].getWidth() - deltaX) / (slideLength - 5), 11, Graphics.TOP | Graphics.LEFT);
        } else if (slidePhase > 2) {
            graphics.drawImage(ImageBank.images[tlImage], offsetX + deltaX, 11, Graphics.TOP | Graphics.LEFT);
        }
        // tick >> 2 & 1 changes every 4 frames, so p1 is shown for 4 frames and hidden for 4.
        if (slidePhase == 3 && (tick >> 2 & 1) == 0) {
            graphics.drawImage(ImageBank.images[p1Image], 120, 300, Graphics.TOP | Graphics.HCENTER);
        }
        if (timer < 0) {
            MathUtil.fadeRect(graphics, 0, 0, 240, 320, 0, timer);
        }
    }

    /**
     * Only p1 is released; the menu goes on drawing the background, ta and tl.
     */
    private void exitCutscene() {
        ImageBank.unload(p1Image);
        p1Image = -1;
    }

    /**
     * Ignored during a fade-in. The first key jumps to the final phase. A key after that opens the
     * menu, with row 1 selected when there are no records because row 0 is hidden then.
     */
    private void skipCutscene(int keyCode) {
        if (timer != 0) {
            return;
        }
        if (slidePhase < 3) {
            slidePhase = 3;
        } else {
            targetState = -6;
            if (recordCount == 0) {
                selectedRow = 1;
            } else {
                selectedRow = 0;
            }
        }
    }

    /**
     * Arriving from the cutscene runs an 8-frame slide, in which tl moves out and the menu moves
     * in. Any other entry uses a three-frame fade-in.
     */
    private void enterMenu() {
        menu1Image = ImageBank.find("menu1");
        menu2Image = ImageBank.find("menu2");
        menuSelImage = ImageBank.find("menuS");
        imageCache.hold(menu1Image);
        imageCache.hold(menu2Image);
        imageCache.hold(menuSelImage);
        if (currentState == -5) {
            timer = 0;
            slidePhase = 0;
            slideLength = 8;
            slideFrames = slideLength;
        } else {
            timer = -3;
        }
    }

    /**
     * A positive timer is a fade-out begun by a key, handing over to returnState when it reaches
     * 1. A negative timer counts up through the fade-in. slideFrames counts the entry slide down.
     */
    private void updateMenu() {
        setMusicState((byte) 1);
        if (timer > 0) {
            timer--;
            if (timer == 1) {
                targetState = returnState;
            }
        } else if (timer < 0) {
            timer++;
        }
        if (slideFrames > 0) {
            slideFrames--;
        }
    }

    /**
     * Draws the cutscene's last picture as the background, then the menu once the slide is nearly
     * done.
     */
    private void drawMenu(Graphics graphics) {
        int offsetX = 240 - ImageBank.images[backgroundImage].getWidth() >> 1;
        // Nothing is drawn on the frame the menu asks for the game.
        if (targetState == -7) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(offsetX, 0, ImageBank.images[backgroundImage].getWidth(), 320);
        graphics.drawImage(ImageBank.images[backgroundImage], offsetX, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(ImageBank.images[taImage], offsetX, 320, Graphics.BOTTOM | Graphics.LEFT);
        // For the first four slide frames, tl moves left by a quarter of the background width per
        // frame: slideFrames 8, 7, 6 and 5 give offsets of 0, 1/4, 2/4 and 3/4 of the width.
        if (slideFrames > slideLength - 4) {
            int deltaX = ImageBank.images[backgroundImage].getWidth() - ImageBank.images[tlImage].getWidth() >> 1;
            graphics.drawImage(ImageBank.images[tlImage], offsetX + deltaX - ((slideLength - slideFrames) * ImageBank.images[backgroundImage].getWidth() >> 2), 11, Graphics.TOP | Graphics.LEFT);
        }
        if (slideFrames < 4) {
            // In the last four slide frames the overlay strength -(4 - slideFrames) runs -1, -2,
            // -3, -4. Over the same frames the menu slides in from the right by a quarter of
            // menuS's width per frame.
            MathUtil.fadeRect(graphics, 0, 0, 240, 320, 0, -(4 - slideFrames));
            int menuX = offsetX + ImageBank.images[backgroundImage].getWidth() - ImageBank.images[menuSelImage].getWidth() + (slideFrames * ImageBank.images[menuSelImage].getWidth() >> 2);
            // The selection bar moves 23 pixels per row.
            graphics.drawImage(ImageBank.images[menuSelImage], menuX, 5 + 23 * selectedRow, Graphics.TOP | Graphics.LEFT);
            // Menu entries are frames of one image strip, shown through an 18-pixel clip
            if (recordCount == 0) {
                // Row 0 is skipped when no records exist.
                for (int row = 5; row >= 1; row--) {
                    if (row == selectedRow) {
                        // The clip top (10 + 23 * row) minus the image top (10 + 5 * row) is 18 *
                        // row. Row 2 therefore has its clip at 56 and shows strip rows 36 to 53.
                        graphics.setClip(menuX + 52, 10 + 23 * row, ImageBank.images[menu2Image].getWidth(), 18);
                        graphics.drawImage(ImageBank.images[menu2Image], menuX + 52, 10 + 5 * row, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.setClip(menuX + 52, 10 + 23 * row, ImageBank.images[menu1Image].getWidth(), 18);
                        graphics.drawImage(ImageBank.images[menu1Image], menuX + 52, 10 + 5 * row, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                for (int row = 5; row >= 0; row--) {
                    if (row == selectedRow) {
                        graphics.setClip(menuX + 52, 10 + 23 * row, ImageBank.images[menu2Image].getWidth(), 18);
                        graphics.drawImage(ImageBank.images[menu2Image], menuX + 52, 10 + 5 * row, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.setClip(menuX + 52, 10 + 23 * row, ImageBank.images[menu1Image].getWidth(), 18);
                        graphics.drawImage(ImageBank.images[menu1Image], menuX + 52, 10 + 5 * row, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        if (timer != 0) {
            MathUtil.fadeRect(graphics, 0, 0, 240, 320, 0, timer);
        }
    }

    /**
     * Releases the menu images except menu2, which stays held.
     */
    private void exitMenu() {
        ImageBank.unload(menu1Image);
        ImageBank.unload(menuSelImage);
        menu1Image = -1;
        menuSelImage = -1;
    }

    /**
     * Keys wait until fades and the entry slide have finished. Code 2 moves up and 8 moves down
     * within 0..5, with row 0 unreachable when nothing is saved. A select key sets returnState and
     * timer 2, so the choice takes effect through updateMenu's fade-out rather than at once.
     */
    private void onMenuKey(int keyCode) {
        if (timer != 0) {
            return;
        }
        if (slideFrames > 0) {
            return;
        }
        switch (keyCode) {
            case 2:
                if (recordCount == 0) {
                    if (selectedRow > 1) {
                        selectedRow--;
                    }
                    break;
                }
                if (selectedRow > 0) {
                    selectedRow--;
                }
                break;
            case 5:
            case 10:
                switch (selectedRow) {
                    case 0:
                        // Opens the record list in load mode.
                        continueGame = true;
                        returnState = -11;
                        listMode = 1;
                        timer = 2;
                        break;
                    case 1:
                        continueGame = false;
                        returnState = -7;
                        timer = 2;
                        // A new game starts play time at zero and its session at this frame.
                        playTime = 0L;
                        sessionStart = currentTime;
                        break;
                    case 2:
                        returnState = 2;
                        timer = 2;
                        break;
                    case 3:
                        returnState = 1;
                        timer = 2;
                        break;
                    case 4:
                        returnState = 4;
                        timer = 2;
                        break;
                    case 5:
                        menuSlot = 0;
                        returnState = -8;
                        timer = 2;
                        break;
                    default:
                      break;
                }
                break;
            case 8:
                if (selectedRow < 5) {
                    selectedRow++;
                }
                break;
            default:
              break;
        }
    }

    /**
     * Sets up the list layout unless returning from pause. Example with 20-pixel rows: rowTop 46,
     * rowStep 48, visibleRows 268 / 48 = 5, gap (268 - 240) / 6 = 4, listHeight 5 * 48 + 4 * 4 =
     * 256 and rowContentWidth 240 - 24 - 6 = 210.
     */
    private void enterRecordList() {
        if (currentState == -10) {
            return;
        }
        menuMode = 0;
        timer = -3;
        // In save mode the row count includes the new-record row at the top.
        if (listMode == 0) {
            rowsTotal = recordCount + 1;
        } else {
            rowsTotal = recordCount;
        }
        textFont = font;
        rowX = 8;
        rowTop = (rowHeight << 1) + 6;
        listAreaHeight = 268;
        rowStep = (byte) ((rowHeight << 1) + 8);
        visibleRows = (byte) (listAreaHeight / rowStep);
        // Spreads the leftover height evenly, since visibleRows rows leave visibleRows + 1 gaps.
        gap = (268 - visibleRows * rowStep) / (visibleRows + 1);
        scrollbarWidth = 6;
        listHeight = visibleRows * rowStep + gap * (visibleRows - 1);
        rowContentWidth = 240 - rowX * 3 - scrollbarWidth;
        selectedIndex = 0;
        firstRow = 0;
    }

    /**
     * Same fade pattern as the menu: a positive timer counts down and hands over to returnState,
     * and a negative one counts up.
     */
    private void updateRecordList() {
        if (timer > 0) {
            timer--;
            if (timer == 1) {
                targetState = returnState;
            }
        } else if (timer < 0) {
            timer++;
        }
    }

    /**
     * Draws the title, a counter, the visible rows and the scrollbar, then the popup for the
     * current menuMode and the fade overlay.
     */
    private void drawRecordList(Graphics graphics) {
        MathUtil.drawTiled(graphics, ui1Image, 0, 0, 240, 320);
        graphics.setFont(font);
        graphics.setColor(3098456);
        graphics.drawLine(2, rowHeight << 1, 238, rowHeight << 1);
        // In save mode, row 0 is the new-record row, so selectedIndex already equals the record
        // number. In load mode rows start at record 1, so listMode adds 1. Example: in load mode,
        // with the third row selected and 5 records, this shows 3/5.
        graphics.drawString(new StringBuffer().append(selectedIndex + listMode).append("/").append(recordCount).toString(), 224, rowHeight + textBaseline, Graphics.TOP | Graphics.RIGHT);
        MathUtil.drawShadowText(graphics, GameStrings.saveLoadItems[listMode], 24, textBaseline, Graphics.TOP | Graphics.LEFT, 16777215, 6578245);
        graphics.drawImage(ImageBank.images[menu3Image], 9, 7, Graphics.TOP | Graphics.LEFT);
        // Only rows from firstRow up to visibleRows after it are drawn.
        lastRow = Math.min(firstRow + visibleRows, rowsTotal);
        for (int row = firstRow; row < lastRow; row++) {
            // Example: rowTop 46, gap 4 and rowStep 48 put the second visible row at y 98.
            rowY = rowTop + gap + (row - firstRow) * rowStep;
            if (row == selectedIndex) {
                graphics.setColor(16769370);
                graphics.fillRect(rowX, rowY, rowContentWidth, rowStep);
            }
            MathUtil.drawTiled(graphics, ui5Image, rowX + 2, rowY + 2, rowContentWidth - 4, rowStep - 4);
            if (row == selectedIndex) {
                graphics.setColor(16769370);
                graphics.fillRect(rowX + 11, rowY + 10, 4, 4);
            }
            if (listMode == 0) {
                if (row == 0) {
                    drawEmptyRecord(graphics);
                } else {
                    drawRecordSlot(graphics, row);
                }
            } else {
                // drawRecordSlot takes a 1-based record number, so load-mode row 0 is record 1.
                drawRecordSlot(graphics, row + 1);
            }
        }
        MathUtil.drawScrollBar(graphics, 240 - rowX - scrollbarWidth, rowTop + gap, scrollbarWidth, listHeight, firstRow, lastRow, rowsTotal);
        // The popup is right-aligned 8 pixels inside the row.
        int buttonX = rowX + rowContentWidth - 8 - maxLabelWidth;
        if (menuMode == 1) {
            // Centres the popup on the selected row. With rowStep 48 and three 20-pixel lines it
            // starts (48 - 60) >> 1 = -6, overhanging the row by 6 pixels.
            int optionY = rowTop + gap + (selectedIndex - firstRow) * rowStep + (rowStep - maxButtons * rowHeight >> 1);
            MathUtil.drawTiled(graphics, ui7Image, buttonX, optionY, maxLabelWidth, maxButtons * rowHeight);
            MathUtil.drawShadowText(graphics, GameStrings.saveLoadItems[0], buttonX + 24 + (maxLabelWidth - 32 >> 1), optionY + textBaseline, Graphics.TOP | Graphics.HCENTER, 16777215, 6578245);
            MathUtil.drawShadowText(graphics, GameStrings.saveLoadItems[2], buttonX + 24 + (maxLabelWidth - 32 >> 1), optionY + textBaseline + rowHeight, Graphics.TOP | Graphics.HCENTER, 16777215, 6578245);
            MathUtil.drawShadowText(graphics, GameStrings.saveLoadItems[3], buttonX + 24 + (maxLabelWidth - 32 >> 1), optionY + textBaseline + (rowHeight << 1), Graphics.TOP | Graphics.HCENTER, 16777215, 6578245);
            // The pointer image marks the line of selectedButton.
            graphics.drawImage(ImageBank.images[ui8Image], buttonX + 16, optionY + textBaseline + rowHeight * selectedButton, Graphics.TOP | Graphics.LEFT);
        } else if (menuMode == 2) {
            int optionY = rowTop + gap + (selectedIndex - firstRow) * rowStep + (rowStep - rowHeight * 3 >> 1);
            MathUtil.drawTiled(graphics, ui7Image, buttonX, optionY, maxLabelWidth, rowHeight * 3);
            // In save mode, button 0 shows the save caption and button 1 the delete caption; load
            // mode has only the load caption.
            if (listMode == 0) {
                if (selectedButton == 0) {
                    MathUtil.drawShadowText(graphics, GameStrings.saveLoadItems[4], buttonX + 24 + (maxLabelWidth - 32 >> 1), optionY + textBaseline, Graphics.TOP | Graphics.HCENTER, 16777215, 6578245);
                } else if (selectedButton == 1) {
                    MathUtil.drawShadowText(graphics, GameStrings.saveLoadItems[6], buttonX + 24 + (maxLabelWidth - 32 >> 1), optionY + textBaseline, Graphics.TOP | Graphics.HCENTER, 16777215, 6578245);
                }
            } else if (selectedButton == 0) {
                MathUtil.drawShadowText(graphics, GameStrings.saveLoadItems[5], buttonX + 24 + (maxLabelWidth - 32 >> 1), optionY + textBaseline, Graphics.TOP | Graphics.HCENTER, 16777215, 6578245);
            }
            MathUtil.drawShadowText(graphics, "\u662f", buttonX + 24 + (maxLabelWidth - 32 >> 1), optionY + textBaseline + rowHeight, Graphics.TOP | Graphics.HCENTER, 16777215, 6578245);
            MathUtil.drawShadowText(graphics, "\u5426", buttonX + 24 + (maxLabelWidth - 32 >> 1), optionY + textBaseline + (rowHeight << 1), Graphics.TOP | Graphics.HCENTER, 16777215, 6578245);
            graphics.drawImage(ImageBank.images[ui8Image], buttonX + 16, optionY + textBaseline + (yesSelected ? 1 : 2) * rowHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (timer != 0) {
            MathUtil.fadeRect(graphics, 0, 0, 240, 320, 0, timer);
        }
    }

    /**
     * Draws the save list's row 0, the row that creates a new record.
     */
    private void drawEmptyRecord(Graphics graphics) {
        Object unusedObject = null;
        if (GameCanvas.verifyChecksum5()) {
            return;
        }
        MathUtil.drawShadowText(graphics, "\u6c92\u6709\u8a18\u9304", rowX + 24, rowY + 2 + textBaseline, Graphics.TOP | Graphics.LEFT, 16777215, 6578245);
        graphics.setColor(6578245);
        graphics.drawString("- \u65b0\u8a18\u9304 -", rowX + (rowContentWidth >> 1), rowY + 6 + rowHeight + textBaseline, Graphics.TOP | Graphics.HCENTER);
    }

    // Each record takes 18 bytes: slot id, save time, play time and location code
    private void saveRecords() {
        // Fills the first record, offsets 2 to 18; callers move the record being saved to the
        // front before calling. Byte i of currentTime goes to records[2 + i], lowest byte first.
        for (int byteIndex = 7; byteIndex >= 0; byteIndex--) {
            records[byteIndex + 2] = (byte) (currentTime >>> (byteIndex << 3) & 255L);
        }
        // Play time goes to offsets 10 to 17 in the same order, so the banked value must be
        // current before this runs.
        for (int byteIndex = 7; byteIndex >= 0; byteIndex--) {
            records[byteIndex + 10] = (byte) (playTime >>> (byteIndex << 3) & 255L);
        }
        int code;
        // The first match in this order wins. A node state of 4 at 21 or 23 yields 7 ahead of nodes
        // 14, 12 and 6. The code is stored at record offset 17 and later indexes
        // GameStrings.locationNames, so it must stay inside that array.
        if (NodeTable.nodes[31].state == 4) {
            code = 12;
        } else if (NodeTable.nodes[29].state == 4) {
            code = 11;
        } else if (NodeTable.nodes[27].state == 4) {
            code = 10;
        } else if (NodeTable.nodes[24].state == 4) {
            code = 6;
        } else if (NodeTable.nodes[21].state != 4 && NodeTable.nodes[23].state != 4) {
            if (NodeTable.nodes[14].state == 4) {
                code = 5;
            } else if (NodeTable.nodes[12].state == 4) {
                code = 8;
            } else if (NodeTable.nodes[6].state == 4) {
                code = 4;
            } else {
                code = 3;
            }
        } else {
            code = 7;
        }
        records[18] = (byte) code;
        // Rewrites the whole list, including the count byte.
        saveStore.write(2, records);
    }

    /**
     * Draws the row for 1-based record recordIndex, whose bytes start at 1 + (recordIndex - 1) *
     * 18. It rebuilds the two stored longs, then shows the slot label, the save date, the play
     * time as h:mm:ss and the location name.
     */
    private void drawRecordSlot(Graphics graphics, int recordIndex) {
        long timestamp = 0L;
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        for (int byteIdx = 7; byteIdx >= 0; byteIdx--) {
            // Reads from the highest byte down, shifting each in. + 256 & 255 turns a signed byte
            // into 0..255, so a byte of -1 adds 255 rather than subtracting.
            timestamp = (timestamp << 8) + (records[2 + (recordIndex - 1) * 18 + byteIdx] + 256 & 255);
        }
        date.setTime(timestamp);
        calendar.setTime(date);
        // Dates are shown in a fixed GMT+9 zone rather than the device's own.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+9:00"));
        // Month is zero-based, hence the + 1.
        String dateText = new StringBuffer().append(calendar.get(Calendar.YEAR)).append("-").append(calendar.get(Calendar.MONTH) + 1).append("-").append(calendar.get(Calendar.DAY_OF_MONTH)).toString();
        // Slot ids are handed out from 3 upward, so subtracting 2 numbers the first slot 1.
        MathUtil.drawShadowText(graphics, new StringBuffer().append("\u8a18\u9304 ").append(records[1 + (recordIndex - 1) * 18] - 2).toString(), rowX + 24, rowY + 2 + textBaseline, Graphics.TOP | Graphics.LEFT, 16777215, 6578245);
        graphics.setColor(6578245);
        graphics.drawString(dateText, rowX + rowContentWidth - 4, rowY + 2 + textBaseline, Graphics.TOP | Graphics.RIGHT);
        long elapsed = 0L;
        for (int byteIdx = 7; byteIdx >= 0; byteIdx--) {
            elapsed = (elapsed << 8) + (records[10 + (recordIndex - 1) * 18 + byteIdx] + 256 & 255);
        }
        // Example: 3,725,000 ms is 1 hour, 2 minutes and 5 seconds, printed as 1:02:05. Minutes
        // and seconds get a leading zero below 10; hours don't.
        String hoursText = new StringBuffer().append(elapsed / 3600000L).append(":").toString();
        String minutesText;
        if (elapsed / 60000L % 60L >= 10L) {
            minutesText = new StringBuffer().append(hoursText).append(elapsed / 60000L % 60L).append(":").toString();
        } else {
            minutesText = new StringBuffer().append(hoursText).append("0").append(elapsed / 60000L % 60L).append(":").toString();
        }
        String timeText;
        if (elapsed / 1000L % 60L >= 10L) {
            timeText = new StringBuffer().append(minutesText).append(elapsed / 1000L % 60L).toString();
        } else {
            timeText = new StringBuffer().append(minutesText).append("0").append(elapsed / 1000L % 60L).toString();
        }
        graphics.drawString(timeText, rowX + 16, rowY + 6 + rowHeight + textBaseline, Graphics.TOP | Graphics.LEFT);
        // Indexes the location names with the code saved in the record's last byte.
        graphics.drawString(GameStrings.locationNames[records[18 + (recordIndex - 1) * 18]], rowX + rowContentWidth - 16, rowY + 6 + rowHeight + textBaseline, Graphics.TOP | Graphics.RIGHT);
    }

    private void exitRecordList() {
    }

    /**
     * Handles keys in the record list, ignored during fades. Codes 2 and 8 move through rows,
     * popup lines or confirm options depending on menuMode. Select keys open and confirm popups,
     * and 11 steps back one layer or leaves the list.
     */
    private void onRecordKey(int keyCode) {
        if (timer != 0) {
            return;
        }
        switch (keyCode) {
            case 2:
                if (menuMode == 0) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                        if (selectedIndex > 0) {
                            // Keeps one row above the selection in view when there is one.
                            firstRow = Math.min(firstRow, selectedIndex - 1);
                        }
                        // Restarts the marquee for the newly selected label.
                        scrollOffset = 0;
                    }
                    break;
                }
                if (menuMode == 1) {
                    selectedButton = (byte) Math.max(selectedButton - 1, 0);
                    break;
                }
                // In confirm mode, up picks the upper option.
                yesSelected = true;
                break;
            case 5:
            case 10:
                // In listMode 0, an existing record opens the three-button popup (selectedButton 0 or
                // 1 leads to a confirm). The new-record row and all of listMode 1 go straight to
                // the yes/no confirm with selectedButton 0.
                if (menuMode == 0) {
                    selectedButton = 0;
                    if (listMode == 0 && selectedIndex != 0) {
                        menuMode = 1;
                        maxButtons = 3;
                        break;
                    }
                    menuMode = 2;
                    maxButtons = 2;
                    yesSelected = false;
                    break;
                }
                // Buttons 0 and 1 both lead to the confirm, keeping selectedButton so the confirm
                // knows which action it is for. Button 2 closes the popup.
                if (menuMode == 1) {
                    if (selectedButton == 0) {
                        menuMode = 2;
                        yesSelected = false;
                        break;
                    }
                    if (selectedButton == 1) {
                        menuMode = 2;
                        yesSelected = false;
                        break;
                    }
                    menuMode = 0;
                    break;
                }
                if (menuMode == 2) {
                    // Confirmed. Button 0 saves in save mode or loads in load mode; button 1
                    // deletes.
                    if (yesSelected) {
                        if (selectedButton == 0) {
                            menuMode = 0;
                            if (listMode == 0) {
                                // Banks play time up to this frame, so the record stores the total
                                // so far.
                                playTime += currentTime - sessionStart;
                                sessionStart = currentTime;
                                byte slotId;
                                // Overwriting an existing record keeps its slot id but moves it to
                                // the front. Copying down from its last byte, 18 positions at a
                                // time, moves each record above it back one place over it.
                                // Example: choosing record 3 copies offsets 54 down to 19 from 18
                                // earlier, so the old records 1 and 2 become records 2 and 3.
                                if (selectedIndex != 0) {
                                    slotId = records[(selectedIndex - 1) * 18 + 1];
                                    for (int pos = selectedIndex * 18; pos > 18; pos--) {
                                        records[pos] = records[pos - 18];
                                    }
                                    records[1] = slotId;
                                    saveRecords();
                                    // Hands the slot id to GameCanvas.saveState after the list has
                                    // been written.
                                    GameCanvas.saveState(slotId);
                                    break;
                                }
                                // A new record: the array grows by 18 bytes and a slot id is
                                // picked.
                                byte[] grown = new byte[records.length + 18];
                                System.arraycopy(records, 0, grown, 0, records.length);
                                records = grown;
                                if (recordCount == 0) {
                                    slotId = 3;
                                } else {
                                    // Picks the lowest free id from 3 up, with the ids sorted
                                    // ascending. If the smallest is above 3, 3 is free. With one
                                    // record, 4 is used. Otherwise the first gap wins, or max + 1
                                    // if there is none. Example: ids 3, 4, 6 give 5, and ids 3, 4,
                                    // 5 give 6.
                                    byte[] sortedSlotIds = new byte[recordCount];
                                    for (int idx = recordCount - 1; idx >= 0; idx--) {
                                        sortedSlotIds[idx] = records[1 + idx * 18];
                                    }
                                    for (int idx = 0; idx < recordCount - 1; idx++) {
                                        for (int inner = idx + 1; inner < recordCount; inner++) {
                                            if (sortedSlotIds[idx] > sortedSlotIds[inner]) {
                                                byte tmp = sortedSlotIds[idx];
                                                sortedSlotIds[idx] = sortedSlotIds[inner];
                                                sortedSlotIds[inner] = tmp;
                                            }
                                        }
                                    }
                                    if (sortedSlotIds[0] > 3) {
                                        slotId = 3;
                                    } else if (recordCount != 1) {
                                        slotId = (byte) (sortedSlotIds[recordCount - 1] + 1);
                                        int idx = 0;
                                        while (true) {
                                            if (idx >= recordCount - 1) {
                                                break;
                                            }
                                            if (sortedSlotIds[idx + 1] - sortedSlotIds[idx] > 1) {
                                                slotId = (byte) (sortedSlotIds[idx] + 1);
                                                break;
                                            }
                                            idx++;
                                        }
                                    } else {
                                        slotId = 4;
                                    }
                                }
                                // Starts at the last index of the grown array and moves every
                                // existing record back one place, so the new record is first.
                                for (int idx = (recordCount + 1) * 18; idx > 18; idx--) {
                                    records[idx] = records[idx - 18];
                                }
                                // The count byte and recordCount are kept in step. The new record
                                // becomes row 1, the top record row.
                                records[0]++;
                                records[1] = slotId;
                                saveRecords();
                                recordCount++;
                                rowsTotal++;
                                selectedIndex = 1;
                                GameCanvas.saveState(slotId);
                                menuMode = 0;
                                break;
                            }
                            // Load mode: the game screen starts, and enterGame reads the selected
                            // record.
                            if (listMode == 1) {
                                targetState = -7;
                            }
                            break;
                        }
                        if (selectedButton == 1) {
                            // Delete: copies every other record, 18 bytes each, into an array one
                            // record shorter. In save mode, row selectedIndex is record
                            // selectedIndex - 1 when counting from 0.
                            byte[] shrunk = new byte[1 + (recordCount - 1) * 18];
                            int dst = 1;
                            for (int rec = 0; rec < recordCount; rec++) {
                                if (rec != selectedIndex - 1) {
                                    for (int off = 17; off >= 0; off--) {
                                        shrunk[dst + off] = records[1 + rec * 18 + off];
                                    }
                                    dst += 18;
                                }
                            }
                            records = shrunk;
                            recordCount--;
                            records[0] = recordCount;
                            rowsTotal--;
                            // Deleting the last row moves the selection up to the new last record.
                            if (recordCount < selectedIndex) {
                                selectedIndex = recordCount;
                            }
                            // Scrolls back one row when the shortened list would leave empty space
                            // below.
                            if (rowsTotal - firstRow < visibleRows && firstRow > 0) {
                                firstRow--;
                            }
                            saveStore.write(2, records);
                            menuMode = 0;
                        }
                        break;
                    }
                    // The lower option returns to the action popup for an existing record, or
                    // straight to the rows otherwise.
                    if (listMode == 0 && selectedIndex != 0) {
                        menuMode = 1;
                        break;
                    }
                    menuMode = 0;
                }
                break;
            case 8:
                if (menuMode == 0) {
                    int limit;
                    // While fewer than 127 records exist, save mode reaches one extra row. At 127,
                    // when the count byte is full, the limit stays at recordCount.
                    if (listMode == 0 && recordCount < 127) {
                        limit = recordCount + 1;
                    } else {
                        limit = recordCount;
                    }
                    if (selectedIndex < limit - 1) {
                        selectedIndex++;
                        if (selectedIndex < limit - 1) {
                            // Keeps one row below the selection in view until the last row.
                            firstRow = Math.max(firstRow, selectedIndex - visibleRows + 2);
                        }
                        scrollOffset = 0;
                    }
                    break;
                }
                if (menuMode == 1) {
                    selectedButton = (byte) Math.min(selectedButton + 1, maxButtons - 1);
                    break;
                }
                yesSelected = false;
                break;
            // Back. From the rows, it fades to the game (save mode) or the menu (load mode) and
            // sets gameScene.state to 41. Inside a popup it steps back one layer.
            case 11:
                if (listMode == 0) {
                    if (menuMode == 0) {
                        returnState = -7;
                        timer = 2;
                        gameScene.state = 41;
                        break;
                    }
                    if (menuMode == 2) {
                        if (selectedIndex != 0) {
                            menuMode = 1;
                            break;
                        }
                        menuMode = 0;
                        break;
                    }
                    menuMode = 0;
                    break;
                }
                if (listMode == 1) {
                    if (menuMode == 0) {
                        returnState = -6;
                        timer = 2;
                        gameScene.state = 41;
                        break;
                    }
                    menuMode = 0;
                }
                break;
            default:
              break;
        }
    }

    /**
     * Three-frame fade-in each time the screen opens.
     */
    private void enterVolume() {
        timer = -3;
    }

    private void updateVolume() {
        setMusicState((byte) 1);
        if (timer > 0) {
            timer--;
            if (timer == 1) {
                targetState = returnState;
            }
        } else if (timer < 0) {
            timer++;
        }
    }

    /**
     * Draws 11 cells, filled for the steps below volume. cellWidth is (240 - 32) / 11 = 18, and
     * the row sits at y (320 - 35) >> 1 = 142.
     */
    private void drawVolume(Graphics graphics) {
        int width = 240;
        int height = 320;
        int originX = 0;
        int originY = 0;
        MathUtil.drawTiled(graphics, ui1Image, originX, originY, width, height);
        graphics.setFont(font);
        MathUtil.drawShadowText(graphics, GameStrings.actionMenuItems[14], originX + 24, originY + textBaseline, Graphics.TOP | Graphics.LEFT, 16777215, 6578245);
        graphics.drawImage(ImageBank.images[menu3Image], originX + 9, originY + 7, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(ImageBank.images[okImage], originX + 2, originY + height - 2, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(ImageBank.images[backImage], originX + width - 2, originY + height - 2, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.setColor(3098456);
        int cellWidth = (width - 32) / 11;
        for (int cell = 0; cell < 11; cell++) {
            if (cell < volume) {
                graphics.fillRect(originX + 16 + cellWidth * cell + 1, originY + (height - 35 >> 1), cellWidth - 2, 16);
            } else {
                graphics.drawRect(originX + 16 + cellWidth * cell + 1, originY + (height - 35 >> 1), cellWidth - 2, 16);
            }
        }
        if (timer != 0) {
            MathUtil.fadeRect(graphics, 0, 0, 240, 320, 0, timer);
        }
    }

    /**
     * Ignored during fades. Codes 4 and 6 step volume within 0..11 and apply it at once, so it can
     * be heard. Select turns sound on or off from the result, stores it in record 1 and fades back
     * to the menu. Code 11 fades back without writing, keeping the adjusted volume in memory.
     */
    private void onVolumeKey(int keyCode) {
        if (timer != 0) {
            return;
        }
        switch (keyCode) {
            case 4:
                if (volume > 0) {
                    volume--;
                    soundPlayer.setVolume(volume);
                }
                break;
            case 5:
            case 10:
                {
                    if (volume == 0) {
                        soundOn = false;
                    } else {
                        soundOn = true;
                    }
                    // Marks music as stopped, so the menu's setMusicState(1) call starts playback
                    // again when sound is now on.
                    musicState = 2;
                    soundPlayer.setVolume(volume);
                    saveData[0] = volume;
                    saveStore.write(1, saveData);
                    returnState = -6;
                    timer = 2;
                    break;
                }
            case 6:
                if (volume < 11) {
                    volume++;
                    soundPlayer.setVolume(volume);
                }
                break;
            case 11:
                returnState = -6;
                timer = 2;
                break;
            default:
              break;
        }
    }

    /**
     * Fills the shared text panel with the intro and control text, sized to the 208x244 viewport
     * that drawIntro clips to, and starts a fade-in. Returning from pause keeps the scroll
     * position.
     */
    private void enterIntro() {
        if (currentState != -10) {
            scrollPos = 0;
            scrollVelocity = 0;
            textPanel.setSize(208, 244);
            textPanel.setText("[\u904a\u6232\u7c21\u4ecb]%n%\u6d69\u701a\u7684\u5b87\u5b99\u860a\u85cf\u8457\u8c50\u5bcc\u7684\u8cc7\u6e90\uff0c\u4f3c\u4e4e\u5b83\u662f\u6c38\u9060\u4e5f\u4e0d\u6703\u67af\u7aed\u7684\uff0c\u7136\u800c\u4e8b\u5be6\u4e26\u4e0d\u662f\u9019\u6a23\uff0c\u7531\u65bc\u4eba\u5011\u7684\u8caa\u5a6a\u800c\u9032\u884c\u7684\u760b\u72c2\u63a0\u596a\uff0c\u5b87\u5b99\u958b\u59cb\u67af\u7aed\u3002\u99ac\u723e\u65af\u610f\u8b58\u5230\u9019\u6a23\u4e0b\u53bb\u7d42\u7a76\u6709\u4e00\u5929\u5c07\u6703\u6ec5\u4ea1\u5b87\u5b99\uff0c\u5728\u54c8\u8fea\u65af\uff0c\u4ed6\u548c\u4ed6\u7684\u8ffd\u96a8\u8005\u5229\u7528\u81ea\u5df1\u638c\u63e1\u7684\u5148\u9032\u6587\u660e\uff0c\u5efa\u7acb\u4e86\u81ea\u5df1\u7684\u5bb6\u5712\uff0c\u540c\u6642\u4ed6\u4e5f\u8a8d\u8b58\u5230\uff0c\u53ea\u6709\u63a8\u7ffb\u963f\u745e\u65af\u7684\u57f7\u653f\uff0c\u624d\u80fd\u4e2d\u6b62\u9019\u7a2e\u760b\u72c2\u7684\u63a0\u596a\u884c\u70ba\uff0c\u624d\u80fd\u633d\u6551\u5b87\u5b99\u3002%n%%n%[\u904a\u6232\u64cd\u4f5c]%n%\u5de6\u9375-\u529f\u80fd\u8868%n%\u53f3\u9375-\u53d6\u6d88%n%\u65b9\u5411\u9375-\u79fb\u52d5%n%1\u9375-\u4f7f\u7528\u7279\u6b8a\u6b66\u5668%n%5\u9375-\u653b\u64ca/\u9078\u64c7%n%7\u9375-\u6bcd\u8266\u653b\u64ca%n%*\u9375-\u5feb\u901f\u95b1\u8b80\u90f5\u4ef6%n%2/4/6/8\u9375-\u79fb\u52d5");
            textPanel.setFont(font);
            textPanel.setColor(3098456);
            timer = -3;
        }
    }

    /**
     * Applies scrollVelocity and clamps scrollPos to 0..textHeight - 244, zeroing the velocity at
     * either end. Example: 500-pixel text allows 256; at 254 with velocity 4 the step would pass
     * it, so scrollPos becomes 256 and scrolling stops. Text shorter than 244 never scrolls down.
     */
    private void updateIntro() {
        setMusicState((byte) 1);
        if (timer > 0) {
            timer--;
            if (timer == 1) {
                targetState = returnState;
            }
        } else if (timer < 0) {
            timer++;
        }
        if (scrollVelocity > 0) {
            if (scrollPos <= textPanel.getTextHeight() - 244 - scrollVelocity) {
                scrollPos += scrollVelocity;
            } else if (textPanel.getTextHeight() > 244) {
                scrollPos = textPanel.getTextHeight() - 244;
                scrollVelocity = 0;
            }
        } else if (scrollVelocity < 0) {
            if (scrollPos >= -scrollVelocity) {
                scrollPos += scrollVelocity;
            } else {
                scrollPos = 0;
                scrollVelocity = 0;
            }
        }
    }

    /**
     * Up and down marks appear when there is text above or below the viewport; each is ten lines
     * fanned out from one point.
     */
    private void drawIntro(Graphics graphics) {
        MathUtil.drawTiled(graphics, ui1Image, 0, 0, 240, 320);
        graphics.setFont(font);
        MathUtil.drawShadowText(graphics, GameStrings.mainMenuItems[3], 24, textBaseline, Graphics.TOP | Graphics.LEFT, 16777215, 6578245);
        graphics.drawImage(ImageBank.images[menu3Image], 9, 7, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(3098456);
        graphics.drawLine(2, 40, 238, 40);
        graphics.drawLine(2, 300, 238, 300);
        if (scrollPos > 0) {
            for (int spread = -5; spread < 5; spread++) {
                graphics.drawLine(120, 26, 120 + spread, 34);
            }
        }
        if (scrollPos < textPanel.getTextHeight() - 244) {
            for (int spread = -5; spread < 5; spread++) {
                graphics.drawLine(120, 314, 120 + spread, 306);
            }
        }
        // Text is clipped to the viewport and drawn scrollPos pixels higher.
        graphics.setClip(16, 48, 208, 244);
        textPanel.paintText(graphics, 16, 48 - scrollPos);
        if (timer != 0) {
            MathUtil.fadeRect(graphics, 0, 0, 240, 320, 0, timer);
        }
    }

    /**
     * Each press changes the velocity by 2 within -4..4, so a press in the other direction first
     * slows the scroll. The velocity holds until an end is reached.
     */
    private void onIntroKey(int keyCode) {
        if (timer != 0) {
            return;
        }
        switch (keyCode) {
            case 2:
                if (scrollVelocity > -4) {
                    scrollVelocity -= 2;
                }
                break;
            case 8:
                if (scrollVelocity < 4) {
                    scrollVelocity += 2;
                }
                break;
            case 11:
                returnState = -6;
                timer = 2;
                break;
            default:
              break;
        }
    }

    /**
     * Same setup as the intro, with different text.
     */
    private void enterAbout() {
        if (currentState != -10) {
            scrollPos = 0;
            scrollVelocity = 0;
            textPanel.setSize(208, 244);
            textPanel.setText("\u7248\u672c\u865f 1.0.0%n%\u7bc4\u4f8b\u5e73\u53f0%n%e-mail:%n% support@portal.example%n%Tel:%n% (00)0000-0000%n%\u5167\u5bb9\u63d0\u4f9b:%n%\u7bc4\u4f8b\u5de5\u4f5c\u5ba4%n%www.studio.example%n%info@studio.example");
            textPanel.setFont(font);
            textPanel.setColor(3098456);
            timer = -3;
        }
    }

    /**
     * Same scrolling rules as updateIntro.
     */
    private void updateAbout() {
        setMusicState((byte) 1);
        if (timer > 0) {
            timer--;
            if (timer == 1) {
                targetState = returnState;
            }
        } else if (timer < 0) {
            timer++;
        }
        if (scrollVelocity > 0) {
            if (scrollPos <= textPanel.getTextHeight() - 244 - scrollVelocity) {
                scrollPos += scrollVelocity;
            } else if (textPanel.getTextHeight() > 244) {
                scrollPos = textPanel.getTextHeight() - 244;
                scrollVelocity = 0;
            }
        } else if (scrollVelocity < 0) {
            if (scrollPos >= -scrollVelocity) {
                scrollPos += scrollVelocity;
            } else {
                scrollPos = 0;
                scrollVelocity = 0;
            }
        }
    }

    /**
     * Like drawIntro without the divider lines, plus a red caption at the bottom left, drawn after
     * the clip is widened again.
     */
    private void drawAbout(Graphics graphics) {
        MathUtil.drawTiled(graphics, ui1Image, 0, 0, 240, 320);
        graphics.setFont(font);
        MathUtil.drawShadowText(graphics, GameStrings.mainMenuItems[4], 24, textBaseline, Graphics.TOP | Graphics.LEFT, 16777215, 6578245);
        graphics.drawImage(ImageBank.images[menu3Image], 9, 7, Graphics.TOP | Graphics.LEFT);
        if (scrollPos > 0) {
            for (int spread = -5; spread < 5; spread++) {
                graphics.drawLine(120, 26, 120 + spread, 34);
            }
        }
        if (scrollPos < textPanel.getTextHeight() - 244) {
            for (int spread = -5; spread < 5; spread++) {
                graphics.drawLine(120, 314, 120 + spread, 306);
            }
        }
        graphics.setClip(16, 48, 208, 244);
        textPanel.paintText(graphics, 16, 48 - scrollPos);
        if (timer != 0) {
            MathUtil.fadeRect(graphics, 0, 0, 240, 320, 0, timer);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16711680);
        graphics.drawString("\u66f4\u591a\u904a\u6232", 5, 315, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Code 10 asks the MIDlet to open a fixed web address through platformRequest, ignores any
     * failure, and moves to the closing state, which ends the app after 20 frames.
     */
    private void onAboutKey(int keyCode) {
        if (timer != 0) {
            return;
        }
        switch (keyCode) {
            case 2:
                if (scrollVelocity > -4) {
                    scrollVelocity -= 2;
                }
                break;
            case 8:
                if (scrollVelocity < 4) {
                    scrollVelocity += 2;
                }
                break;
            case 10:
                try {
                    midlet.platformRequest("http://games.example");
                } catch (Exception ex) {
                    ex.toString();
                }
                targetState = -9;
                break;
            case 11:
                returnState = -6;
                timer = 2;
                break;
            default:
              break;
        }
    }

    /**
     * Clears selectedRow for the next menu visit. A game already started only has its input
     * cleared. Otherwise the cutscene images are dropped, ui11 is held and the scene is reset.
     * Then either a new game begins, with autoCollect turned back on and stored, or the selected
     * record is loaded along with its play time.
     */
    private void enterGame() {
        selectedRow = 0;
        if (gameStarted) {
            gameScene.inputFlags = 0;
            return;
        }
        ImageBank.unload(backgroundImage);
        ImageBank.unload(taImage);
        backgroundImage = -1;
        taImage = -1;
        ui11Image = ImageBank.find("ui11");
        imageCache.hold(ui11Image);
        gameScene.reset();
        if (!continueGame) {
            gameScene.enterState();
            saveData[1] = 1;
            autoCollect = true;
            saveStore.write(1, saveData);
        } else {
            // Load-mode rows are 0-based, so the record for row selectedIndex starts at 1 +
            // selectedIndex * 18.
            GameCanvas.loadState(records[1 + selectedIndex * 18]);
            playTime = 0L;
            // Rebuilds the play time from offsets 10 to 17 of that record, highest byte first.
            for (int byteIdx = 7; byteIdx >= 0; byteIdx--) {
                playTime <<= 8;
                playTime += (records[10 + selectedIndex * 18 + byteIdx] + 256 & 255);
            }
            // Play time resumes counting from this frame.
            sessionStart = currentTime;
        }
        gameStarted = true;
    }

    private void updateGame() {
        gameScene.updateActiveState();
    }

    private void drawGame(Graphics graphics) {
        gameScene.paintState(graphics);
    }

    /**
     * Once a game has started, leaving the game state keeps its images and scene, so the record
     * list or pause can return to it.
     */
    private void exitGame() {
        if (gameStarted) {
            return;
        }
        ImageBank.unload(ui11Image);
        ui11Image = -1;
        gameScene.reset();
    }

    private void sendKeyPress(int keyCode) {
        gameScene.onKeyAction(keyCode);
    }

    private void sendKeyRelease(int keyCode) {
        gameScene.onKeyReleased(keyCode);
    }

    public void enterConfirm() {
        Object unusedObject = null;
        if (GameCanvas.verifyChecksum5()) {
            return;
        }
        // Fades in with the lower option selected, unless returning from pause.
        if (currentState != -10) {
            int width = 240;
            int height = 320;
            yesSelected = false;
            timer = -3;
        }
    }

    public void updateConfirm() {
        setMusicState((byte) 1);
        if (timer > 0) {
            timer--;
            if (timer == 1) {
                targetState = returnState;
            }
        } else if (timer < 0) {
            timer++;
        }
    }

    public void exitConfirm() {
    }

    /**
     * The options sit just above y (320 - 35) >> 1 = 142 and at it, with a highlight bar behind
     * the chosen one.
     */
    public void drawConfirm(Graphics graphics) {
        int width = 240;
        int height = 320;
        int originX = 0;
        int originY = 0;
        MathUtil.drawTiled(graphics, ui1Image, originX, originY, width, height);
        graphics.setFont(font);
        MathUtil.drawShadowText(graphics, GameStrings.actionMenuItems[GameStrings.actionMenuItems.length - 1], originX + 24, originY + textBaseline, Graphics.TOP | Graphics.LEFT, 16777215, 6578245);
        graphics.drawImage(ImageBank.images[menu3Image], originX + 9, originY + 7, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(ImageBank.images[okImage], originX + 2, originY + height - 2, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(ImageBank.images[backImage], originX + width - 2, originY + height - 2, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.setColor(13303755);
        if (yesSelected) {
            graphics.fillRect(originX + 4, originY + (height - 35 >> 1) - rowHeight, width - 8, rowHeight);
        } else {
            graphics.fillRect(originX + 4, originY + (height - 35 >> 1), width - 8, rowHeight);
        }
        graphics.setColor(3098456);
        graphics.drawString("\u662f", originX + (width >> 1), originY + (height - 35 >> 1) - rowHeight + textBaseline, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("\u5426", originX + (width >> 1), originY + (height - 35 >> 1) + textBaseline, Graphics.TOP | Graphics.HCENTER);
        if (timer != 0) {
            MathUtil.fadeRect(graphics, 0, 0, 240, 320, 0, timer);
        }
    }

    /**
     * There is no timer check, so keys work during the fade-in. Up and down pick an option. Select
     * on the upper one goes to the closing state; select on the lower one, or code 11, goes back
     * to the menu. These switch at once, without a fade-out.
     */
    public void onConfirmKey(int keyCode) {
        switch (keyCode) {
            case 2:
                if (!yesSelected) {
                    yesSelected = true;
                }
                break;
            case 5:
            case 10:
                if (yesSelected) {
                    targetState = -9;
                    break;
                }
                targetState = -6;
                break;
            case 8:
                if (yesSelected) {
                    yesSelected = false;
                }
                break;
            case 11:
                targetState = -6;
                break;
            default:
              break;
        }
    }

    private void enterPaused() {
    }

    /**
     * Keeps music stopped, without rewinding, while paused.
     */
    private void updatePaused() {
        setMusicState((byte) 2);
    }

    private void drawPaused(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setFont(font);
        graphics.setColor(16777215);
        graphics.drawString("\u66ab\u505c", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawImage(ImageBank.images[okImage], 2, 318, Graphics.BOTTOM | Graphics.LEFT);
    }

    private void exitPaused() {
    }

    /**
     * Only code 10 resumes, returning to the state shown before the pause. Enter steps check for
     * -10 so that they keep their progress.
     */
    private void onPausedKey(int keyCode) {
        if (keyCode == 10) {
            targetState = previousState;
        }
    }

    /**
     * Starts a 20-frame countdown to shutdown; the screen is drawn black meanwhile.
     */
    private void enterCredits() {
        timer = 20;
        textPanel.setSize(208, 288);
        textPanel.setColor(3098456);
        textPanel.setText("Example Studio");
        textPanel.setFont(font);
    }

    /**
     * At 0 the game scene is closed and the frame loop stopped, which ends in destroyApp.
     */
    private void updateCredits() {
        if (timer > 0) {
            timer--;
            if (timer == 0) {
                closeGameScene();
                stop();
            }
        }
    }

    private void drawBlankScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Draws label index at x, y, clipped to textWidth by rowStep. On other rows, a long label is
     * cut to textLimits[index] characters plus "...". On the selected row, a long label moves left
     * by scrollSpeed per call and restarts once it has moved past itself plus four spaces; a
     * second copy drawn behind it makes the text loop.
     */
    public static void drawScrollingLabel(Graphics graphics, int x, int y, int index) {
        graphics.setClip(x, y, textWidth, rowStep);
        if (index != selectedIndex) {
            if (textFont.stringWidth(labels[index]) > textWidth) {
                graphics.drawString(labels[index].substring(0, textLimits[index]).concat("..."), x, y + textBaseline, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawString(labels[index], x, y + textBaseline, Graphics.TOP | Graphics.LEFT);
            }
        } else if (textFont.stringWidth(labels[index]) <= textWidth) {
            graphics.drawString(labels[index], x, y + textBaseline, Graphics.TOP | Graphics.LEFT);
        } else {
            scrollOffset -= scrollSpeed;
            if (-scrollOffset > textFont.stringWidth(new StringBuffer().append(labels[index]).append("    ").toString())) {
                scrollOffset = 0;
            }
            graphics.drawString(new StringBuffer().append(labels[index]).append("    ").toString(), x + scrollOffset, y + textBaseline, Graphics.TOP | Graphics.LEFT);
            // The second copy starts one label-plus-spaces width after the first, or
            // rowContentWidth if that is larger. It is drawn only when that start falls inside the
            // row.
            if (scrollOffset + Math.max(rowContentWidth, textFont.stringWidth(new StringBuffer().append(labels[index]).append("    ").toString())) < x + rowContentWidth - scrollbarWidth) {
                graphics.drawString(labels[index], x + scrollOffset + Math.max(rowContentWidth, textFont.stringWidth(new StringBuffer().append(labels[index]).append("    ").toString())), y + textBaseline, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Ignored with sound off. Mode 0 stops and rewinds, and mode 2 stops but keeps the position;
     * both act only while music is playing. Mode 1 starts looping playback at the current volume
     * unless music already plays. Screens call mode 1 every frame, so the musicState check is what
     * keeps playback from restarting.
     */
    public void setMusicState(byte mode) {
        if (!soundOn) {
            return;
        }
        if (mode == 0) {
            if (musicState == 1) {
                musicState = 2;
                soundPlayer.stop();
                soundPlayer.setMediaTime(0L);
            }
        } else if (mode == 2) {
            if (musicState == 1) {
                musicState = 2;
                soundPlayer.stop();
            }
        } else if (mode == 1 && musicState != 1) {
            soundPlayer.setVolume(volume);
            soundPlayer.play(-1);
            musicState = 1;
        }
    }

    public void unusedHook() {
    }
}
