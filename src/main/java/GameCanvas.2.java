import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Each screen here has an update, a render and a key handler, and they move between screens by
 * setting state. Menus and text pages return to baseState.
 */
public final class GameCanvas extends Canvas implements Runnable {

    GameCanvas2 game;
    Level world;
    TaskScheduler hud;
    MenuScreen cursor;

    private int pendingAction2;
    protected int state;
    protected int baseState;

    public static int endingImageId;
    public static int score;
    public static byte currentBank;

    private int[] activeIds;
    private int activeCount;
    private int lastResult;
    private int cursorY;

    // buffer[0] holds the entry count, the entries follow
    public int[] buffer;
    public int menuCursor;
    public int maxWidth;
    public int baseMapId;
    public short characterId;
    public int coins;
    public int menuX;
    public byte keyState;
    public boolean shown;

    public int alertTimer;
    public int shakeOffset;
    public boolean active;
    public byte phase;

    private int messageTimer;
    private String message;

    public static boolean autoPlay;

    public int frameCounter;
    public byte direction;
    public int viewX;
    public int viewY;
    public int key;

    public boolean[] flags;
    public char[] charBuffer;

    public static int timer;
    public static int bonus;
    private int tickCount;

    private void resolveState() {
        if (baseState == 46 || baseState == 41) {
            // takeSlot runs only for cursorY 0 to 14; handleMenuKey sets -1 to skip it.
            if (cursorY > -1 && cursorY < 15) {
                TaskScheduler.takeSlot(cursorY);
            }
            state = baseState;
        } else if (baseState == 48) {
            // For baseState 48, row 0 goes straight to 41; otherwise the node kind of coins
            // decides between ending the animation and targeting state 50.
            if (menuCursor == 0) {
                state = 41;
            } else if (NodeTable.nodes[coins].kind == 1) {
                if (GameStrings.placeholderStrings[coins - 36] == "") {
                    state = 41;
                    endAnimation(coins, -1);
                } else {
                    state = 41;
                    game.targetState = 50;
                }
            } else if (NodeTable.nodes[coins].kind == 3) {
                if (NodeTable.nodes[coins].link == 0 || GameStrings.placeholderStrings[coins - 36] == "") {
                    state = 41;
                    endAnimation(coins, -1);
                } else {
                    state = 41;
                    game.targetState = 50;
                }
            }
        }
    }

    private void resetSlotStates() {
        // Covers 50 units from slotBase, so units must hold at least slotBase + 50 entries.
        for (int slot = world.slotBase; slot < world.slotBase + 50; slot++) {
            world.units[slot].stateCode = 0;
        }
    }

    private void updateGame() {
        game.setMusicState((byte) 1);

        // A positive timer freezes the world and counts down, handing over to pendingAction2 on
        // the frame it reaches 1. A negative timer counts up to 0, also with the world frozen.
        if (game.timer > 0) {
            game.timer--;
            if (game.timer == 1) {
                state = pendingAction2;
            }
            return;
        } else if (game.timer < 0) {
            game.timer++;
            return;
        }

        if (alertTimer > 0) {
            alertTimer--;
            if (alertTimer > 0) {
                // Alternates between +2 on even ticks and -2 on odd ticks while alertTimer runs,
                // and settles at 0 on its last frame.
                shakeOffset = 2 - ((game.tick % 2) << 2);
            } else {
                shakeOffset = 0;
            }
        }

        TaskScheduler.advance();
        stepWorld();
        updateSprites();

        for (int i = activeCount - 1; i >= 0; i -= 1) {

            int unitIndex = activeIds[i];
            if (world.units[unitIndex].stateCode == 4 && world.units[unitIndex].spriteIndex > -1) {

                if (!tryMove(
                        unitIndex,
                        world.sprites[world.units[unitIndex].spriteIndex].posX,
                        world.sprites[world.units[unitIndex].spriteIndex].posY,
                        world.units[unitIndex].moveSpeed)) {
                    if (matchesFlags(world.sprites[world.units[unitIndex].spriteIndex].width, 1)) {

                        runScriptCommand(
                                world.sprites[world.units[unitIndex].spriteIndex],
                                findSpriteIndex(world.sprites[world.units[unitIndex].spriteIndex], unitIndex, -1),
                                -1);
                    }
                    // Once tryMove returns false the unit moves on to the next sprite in the
                    // chain. A nextIndex below 0 stops movement, because the guard above needs
                    // spriteIndex > -1. findSpriteIndex above reads the sprite being left, so it
                    // must run before this assignment.
                    world.units[unitIndex].spriteIndex = world.sprites[world.units[unitIndex].spriteIndex].nextIndex;
                }
            }

        }

        world.scheduler.wakePending();
    }

    private void renderWithOverlay(Graphics g) {
        paintScene(g);
        g.setColor(0);

        g.setClip(0, 0, 240, 320);
        if (messageTimer > 0) {
            paintMessages(g);
        }
        // The fade is drawn last so it also covers the message overlay.
        if (game.timer != 0) {
            MathUtil.drawFade(g, 0, 0, 240, 320, 0, game.timer);
        }
    }

    private void initTitleScreen() {
        game.textIndex = 0;
        game.textPanel.setSize(192, 116);
        game.textPanel.setFont(game.font);
        game.textPanel.setText(message);
        game.textPanel.setColor(0xffffff);
    }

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

    private void renderTextPage(Graphics g) {
        if (game.textIndex >= game.textPanel.getPageCount()) {
            return;
        }
        paintScene(g);
        MathUtil.drawBox(g, 16, 80, 208, 160);
        g.drawImage(ImageCache.images[game.okImage], 206, 214, 20);

        g.setClip(0, 0, 240, 320);
        game.textPanel.drawPage(g, 24, 96, game.textIndex);
    }

    private void handleTextKey(int keyCode) {
        switch (keyCode) {
            case 5:
                game.textIndex++;
                break;
            case 11:
                // Jumping to the page count ends the text: the next update sees textIndex past the
                // last page and leaves the state.
                game.textIndex = game.textPanel.getPageCount();
                break;
        }
    }

    private void restartTitleScreen() {
        game.textIndex = 0;
        game.textPanel.setSize(192, 116);
        game.textPanel.setFont(game.font);
        game.textPanel.setText(message);
        game.textPanel.setColor(0xffffff);
    }

    private void updateTextPage() {
        game.setMusicState((byte) 1);

        if (game.textIndex >= game.textPanel.getPageCount()) {
            state = baseState;
        }

        updateSprites();
    }

    private void renderPortrait(Graphics g) {
        paintScene(g);
        MathUtil.drawBox(g, 16, 80, 208, 160);

        // blinking two-frame indicator
        g.setClip(192, 212, 16, 12);
        // The clip shows a 16 x 12 window. Shifting the image left by 16 every second pair of
        // ticks alternates between two 16 px wide frames.
        g.drawImage(ImageCache.images[game.p2Image],
                192 - (game.tick >> 1) % 2 * 16,
                212, 20);
        g.setClip(0, 0, 240, 320);
        // Text is inset 8 px inside the box drawn at (16, 80).
        game.textPanel.drawPage(
                g, 16 + 8, 80 + 8, game.textIndex);

    }

    private void handleAdvanceKey(int keyCode) {
        switch (keyCode) {
            case 5:
                game.textIndex++;
                break;
        }
    }

    private void buildMenu() {

        menuCursor = 0;
        // The box is at least 64 px wide and never narrower than the fixed first label.
        maxWidth = Math.max(64,
                game.font.stringWidth("\u5c0d\u8a71"));
        // Entries sit at buffer[1] to buffer[buffer[0] - 1]. The extra row is the fixed first
        // label in mode 0 or the cancel row in mode 1, so the menu has buffer[0] rows.
        for (int i = 1; i < buffer[0]; i++) {
            maxWidth = Math.max(maxWidth,
                    game.font.stringWidth(GameStrings.actionLabels[buffer[i] - 36]));
        }

        // Unit types 10 and 101 get mode 1, which has no fixed first row: row 0 selects buffer[1]
        // and the last row cancels.
        if (world.units[baseMapId].typeId == 10 || world.units[baseMapId].typeId == 101) {

            keyState = 1;
            coins = buffer[menuCursor + 1];
        } else {
            keyState = 0;
            coins = -1;
        }
    }

    private void updateWait() {
        game.setMusicState((byte) 1);
        updateSprites();

        if (game.timer > 0) {
            game.timer--;
            if (game.timer == 1) {
                state = pendingAction2;
            }
        }
    }

    private void renderMenu(Graphics g) {
        paintScene(g);

        // On the first frame with -8 only the scene is drawn and keys are ignored; the flag then
        // moves to -7.
        if (game.previousState == -8) {
            game.previousState = -7;
            return;
        }

        if (208 > 20 + maxWidth) {
            menuX = 16;
        } else {
            // Shift binds looser than subtraction, so this is (220 - maxWidth) >> 1. That centres
            // the 20 + maxWidth wide box on the 240 px screen; for maxWidth 200 the box starts at
            // x 10.
            menuX = 220 - maxWidth >> 1;
        }

        MathUtil.drawBox(g, menuX, 48,
                20 + maxWidth,
                16 + game.rowHeight * buffer[0]);

        g.setFont(game.font);
        g.setColor(0xc995fe);
        g.fillRect(
                menuX + 8,
                58 + game.rowHeight * menuCursor,
                maxWidth + 4,
                game.rowHeight);
        g.setColor(0xffffff);

        if (keyState == 1) {
            // In this mode row r shows buffer[r + 1]. Its text at 38 + rowHeight * i lines up with
            // the highlight at 58 + rowHeight * (i - 1) only when rowHeight is 20.
            for (int i = 1; i < buffer[0]; i++) {
                if (NodeTable.nodes[buffer[i]].kind == 3) {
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
            g.drawString(
                    "\u53d6\u6d88",
                    menuX + 10 + (maxWidth >> 1),
                    38 + buffer[0] * game.rowHeight,
                    Graphics.HCENTER | Graphics.TOP);
        } else if (keyState == 0) {
            g.drawString(
                    "\u5c0d\u8a71",
                    menuX + 10 + (maxWidth >> 1),
                    48 + 10,
                    Graphics.HCENTER | Graphics.TOP);
            for (int i = 1; i < buffer[0]; i++) {
                if (NodeTable.nodes[buffer[i]].kind == 3) {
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
            MathUtil.drawFade(g, 0, 0, 240, 320, 0, game.timer);
        }

    }

    private void handleMenuKey(int keyCode) {
        if (game.previousState == -8) {
            return;
        }
        if (game.timer != 0) {
            return;
        }

        switch (keyCode) {
            case 2:
                // Steps back one row with wraparound: with buffer[0] = 4, row 0 goes to row 3.
                // buffer[0] must be at least 1 or the modulo throws.
                menuCursor = (menuCursor + (buffer[0] - 1)) % buffer[0];
                if (keyState == 0) {
                    if (menuCursor > 0) {
                        coins = (buffer[menuCursor]);
                    } else {
                        coins = -1;
                    }
                } else if (keyState == 1) {
                    if (menuCursor == buffer[0] - 1) {
                        coins = -1;
                    } else {
                        coins = (buffer[menuCursor + 1]);
                    }
                }
                break;

            case 5:
            case 10:
                // The first row in mode 0 and the cancel row in mode 1 are handled before any
                // NodeTable lookup, so coins is never -1 below.
                if (keyState == 0 && menuCursor == 0) {
                    lastResult = GameBalance.computeResult(currentBank, characterId);
                    cursorY = -1;
                    state = 45;
                } else if (keyState == 1 && menuCursor == buffer[0] - 1) {
                    state = 41;
                } else if (coins >= 38) {
                    onCommand(coins);
                } else if (NodeTable.nodes[coins].kind == 1) {
                    if (GameBalance.fallbackIndex(coins) != -1) {
                        lastResult = GameBalance.fallbackIndex(coins);
                        state = 45;

                    } else {
                        if (GameStrings.placeholderStrings[coins - 36] == "") {
                            state = 41;
                            endAnimation(coins, -1);
                        } else {
                            state = 50;
                        }
                    }
                } else if (NodeTable.nodes[coins].kind == 3) {
                    if (GameBalance.fallbackCode(coins) != -1) {
                        lastResult = GameBalance.fallbackCode(coins);
                        state = 45;
                    } else {
                        if (NodeTable.nodes[coins].link == 0
                                || GameStrings.placeholderStrings[coins - 36] == "") {
                            // Unlike the kind 1 branch, which always goes to 41, this returns to
                            // baseState.
                            state = baseState;
                            endAnimation(coins, -1);
                        } else {
                            state = 50;
                        }
                    }
                }
                break;
            case 8:

                menuCursor = (menuCursor + 1) % buffer[0];
                if (keyState == 0) {
                    if (menuCursor > 0) {
                        coins = (buffer[menuCursor]);
                    } else {
                        coins = -1;
                    }
                } else if (keyState == 1) {
                    if (menuCursor == buffer[0] - 1) {
                        coins = -1;
                    } else {
                        coins = (buffer[menuCursor + 1]);
                    }
                }
                break;

            case 11:
                state = baseState;
                break;
        }
    }

    private void updateScreen() {
        cursor.reset();
    }

    private void updateTransition() {
        game.setMusicState((byte) 1);

        collectResources();

        if (game.timer > 0) {
            game.timer--;
        } else if (game.timer < 0) {
            game.timer++;
            // Returns to baseState at -1, one frame before the timer would reach 0, so cursor.tick
            // does not run after a negative countdown.
            if (game.timer == -1) {
                state = baseState;
            }
        } else {
            cursor.tick();
        }
    }

    private void renderTransition(Graphics g) {
        if (game.timer == 0) {
            cursor.paint(g);
        } else {
            paintScene(g);
            if (game.timer != 0) {
                MathUtil.drawFade(
                        g, 0, 0, 240, 320, 0, game.timer);
            }
        }
    }

    private void updateScreenInput(int keyCode) {
        if (game.timer == 0) {
            cursor.onKey(keyCode);
        }
    }

    private void startBlackFade() {
        // 28 frames: 8 for the opening bands in renderSplash, then the full splash with the logo
        // until the timer reaches 1.
        game.timer = 28;
        game.splashImage = ImageCache.findId("go");
        game.logoImage = ImageCache.findId("zi");
        game.imageCache.load(game.splashImage);
        game.imageCache.load(game.logoImage);
    }

    private void updateFadeOut() {
        if (game.timer > 0) {
            game.timer--;
            // The images are released and their ids set to -1 as state moves to 44, so
            // renderSplash draws nothing afterwards.
            if (game.timer == 1) {
                state = 44;
                ImageCache.release(game.splashImage);
                ImageCache.release(game.logoImage);
                game.splashImage = -1;
                game.logoImage = -1;
                ImageCache.clear();
            }
        }
    }

    private void renderSplash(Graphics g) {
        if (game.splashImage == -1 || game.logoImage == -1) {

            return;
        }
        // the background opens from the top and bottom edges before the logo shows
        if (game.timer > 20) {
            // Each band grows 20 px per frame as timer falls from 28 to 21; at timer 21 each band
            // is 140 px, and from 20 on the two 160 px halves fill the screen. Drawing the image
            // at the band edge minus 160 slides its upper half down from the top, and the lower
            // band slides its lower half up.
            g.setClip(0, 0, 240, (28 - game.timer) * 20);
            g.drawImage(ImageCache.images[game.splashImage],
                    0, (28 - game.timer) * 20 - 160, 20);
            g.setClip(0, 320 - (28 - game.timer) * 20,
                    240, (28 - game.timer) * 20);
            g.drawImage(ImageCache.images[game.splashImage],
                    0, 320 - (28 - game.timer) * 20 - 160, 20);
        } else {
            g.setClip(0, 0, 240, 320);
            g.drawImage(ImageCache.images[game.splashImage],
                    0, 0, 20);
            g.drawImage(ImageCache.images[game.logoImage],
                    240 - ImageCache.images[game.logoImage].getWidth() >> 1,
                    320 - ImageCache.images[game.logoImage].getHeight() >> 1, 20);
        }
    }

    private void initIntro() {
        game.slidePhase = -1;
        game.slideLength = 4;
        game.slideFrames = game.slideLength;
        game.slidePeriod = 80;
        game.textPanel.setFont(game.font);
        game.textPanel.setColor(-1);
        game.textPanel.setSize(224, 36);
        // musicState becomes 2 only when tryPlay succeeds.
        if (game.soundPlayer.tryPlay(1, 8)) {
            game.musicState = 2;
        }
    }

    private void updateOpening() {
        game.setMusicState((byte) 1);

        // fade each page in and out over the slide period
        if (game.slidePhase > 0) {
            // slideFrames starts at slideLength - 1, so with a period of 80 each page sees
            // remainders 79 down to 0. Remainders 78 to 71 fade the text in from 0x1f1f1f to
            // white, 8 to 1 fade it out, and 0 turns to the next page in black. The period must be
            // at least 18 or the fade-in and fade-out remainders collide.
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

        if (game.slideFrames > 0) {
            game.slideFrames--;
            if (game.slideFrames == 0) {

                if (game.slidePhase == -1) {
                    // Two short waits of 4 and then 2 frames come before the first story text.
                    game.slidePhase = 0;
                    game.slideLength = 2;
                    game.slideFrames = game.slideLength;
                } else if (game.slidePhase == 0) {
                    game.textIndex = 0;
                    game.textPanel.setText(GameStrings.storyLines[0]);
                    game.slidePhase = 1;
                    game.slideLength = game.textPanel.getPageCount()
                            * game.slidePeriod;
                    // The last page of a phase never reaches remainder 0; the next phase resets
                    // textIndex instead.
                    game.slideFrames = game.slideLength - 1;

                    endingImageId = ImageCache.findId("end1");
                    game.imageCache.load(endingImageId);
                } else if (game.slidePhase == 1) {
                    game.textIndex = 0;
                    game.textPanel.setText(GameStrings.storyLines[1]);
                    game.slidePhase = 2;
                    game.slideLength = game.textPanel.getPageCount()
                            * game.slidePeriod;
                    game.slideFrames = game.slideLength - 1;
                    // Each phase frees the previous ending image and clears the cache before
                    // loading the next one.
                    ImageCache.release(endingImageId);
                    ImageCache.clear();
                    endingImageId = -1;

                    endingImageId = ImageCache.findId("end2");
                    game.imageCache.load(endingImageId);
                } else if (game.slidePhase == 2) {
                    game.textIndex = 0;
                    game.textPanel.setText(GameStrings.storyLines[2]);
                    game.slidePhase = 3;
                    game.slideLength = game.textPanel.getPageCount()
                            * game.slidePeriod;
                    game.slideFrames = game.slideLength - 1;
                    ImageCache.release(endingImageId);
                    ImageCache.clear();
                    endingImageId = -1;

                    endingImageId = ImageCache.findId("end3");
                    game.imageCache.load(endingImageId);
                } else if (game.slidePhase == 3) {
                    game.textIndex = 0;
                    game.textPanel.setText(GameStrings.storyLines[3]);
                    game.slidePhase = 4;
                    game.slideLength = game.textPanel.getPageCount()
                            * game.slidePeriod;
                    game.slideFrames = game.slideLength - 1;
                    ImageCache.release(endingImageId);
                    ImageCache.clear();
                    endingImageId = -1;

                    endingImageId = ImageCache.findId("end4");
                    game.imageCache.load(endingImageId);
                } else if (game.slidePhase == 4) {
                    ImageCache.release(endingImageId);
                    endingImageId = -1;
                    game.gameStarted = false;
                    game.targetState = -5;
                }
            }
        }
    }

}
