import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    GameCanvas2 game;
    Level level;
    TaskScheduler hud;
    MenuCursor cursor;
    private int menuTimer;
    protected int state;
    protected int activeState;
    public static int levelOffset;
    public static byte mode;
    public static byte activeMode;
    private int[] visibleSprites;
    private int visibleCount;
    private int selection;
    public int gridSize;
    public int frame;
    public int boxX;
    public int originX;
    public int originY;
    public static byte controlFlags;
    public boolean dayNightEnabled;
    public long lastTintTime;
    public Image tintImage;
    public byte dayPhase;
    public static byte difficulty;
    private String[] messages;
    private int messageTimer;
    private String resultText;
    public static boolean minimapVisible;
    public static int panelX;
    public static int panelMargin;
    public static int panelSize;
    public static boolean enabled;
    public static byte currentSlot;
    public static int selectedSite;
    public byte dataFlag;
    public int delayCounter;
    public long nextSpawn;
    public int backgroundIndex;
    public Animator animator;
    public int[] cooldown;
    public int[] cooldownCounter;
    public int[] animSet;
    public int[] animClip;
    public int[] cooldownList;
    public int textLength;
    public int[][] frameTable;
    public int backgroundX;
    public int backgroundY;
    public int selectedUnit;
    public int scrollExtent;
    public int counter;
    public static int transitionStep;
    public static int[] progress;
    public static int[] markers;
    private int step;
    private int ticks;

    public void onCommand(int command) {
        switch(command) {
            case 38:
                this.activateSite();
                // Runs after activateSite; node 4 goes from stage 1 to 4 only when site 1 is
                // selected.
                if (selectedSite == 1 && NodeTable.nodes[4].stage == 1) {
                    NodeTable.nodes[4].stage = 4;
                }
                state = 41;
                break;
            case 39:
                Object holder = null;
                long stamp = 0L;
                holder = null;
                long gameTime = this.currentTime();
                boolean gainedResources = false;
                if (selectedSite > -1) {
                    resultText = "\u7372\u5f97\u8cc7\u6e90";

                    int[] rate = GameBalance.computeYield(selectedSite, gameTime);

                    // computeYield must return at least 9 entries; each positive one is listed
                    // with the amount before and after it is added.
                    for (short i = 0; i < 9; i++) {
                        if (rate[i] > 0) {
                            gainedResources = true;
                            resultText += "%n%" + GameStrings.resourceNames[i] + "    " + GameData.resourceAmounts[i];
                            GameData.addResource(i, rate[i]);
                            resultText += " --> " + GameData.resourceAmounts[i];
                        }
                    }

                    if (!gainedResources) {
                        resultText = "\u76ee\u524d\u9084\u6c92\u6709\u63a1\u96c6\u5230\u4efb\u4f55\u8cc7\u6e90";
                    }

                    // Stamped even when nothing was gained, so the next yield is counted from this
                    // moment.
                    GameData.lastHarvest[selectedSite] = gameTime;
                    state = 47;
                }
                break;
            case 40:
                // The screen commands all set menuTimer 50 and game.timer 2; only case 40 also
                // sets cursor.quitFlag.
                cursor.screen = 12;
                menuTimer = 50;
                game.timer = 2;
                cursor.quitFlag = true;
                break;
            case 41:
                cursor.screen = 8;
                menuTimer = 50;
                game.timer = 2;
                break;
            case 42:
                cursor.screen = 10;
                menuTimer = 50;
                game.timer = 2;
                break;
            case 43:
                cursor.screen = 11;
                menuTimer = 50;
                game.timer = 2;
                break;
            case 44:
                state = -11;
                game.listMode = 0;
                break;
            case 45:
                // The -3 offset needs node 33 at stage 1 and node 5 at stage 4; every other case
                // uses 0.
                if (NodeTable.nodes[33].stage == 1 && NodeTable.nodes[5].stage == 4) {
                    levelOffset = -3;
                } else {
                    levelOffset = 0;
                }
                mode = 0;
                state = 40;
                break;
            case 46:
                mode = 1;
                levelOffset = 0;
                state = 40;
                break;
            case 47:
                mode = 2;
                levelOffset = 0;
                state = 40;
                break;
            case 48:
                cursor.screen = 13;
                menuTimer = 50;
                game.timer = 2;
                break;
            case 49:
                state = 52;
                break;
            case 50:
                cursor.screen = 9;
                menuTimer = 50;
                game.timer = 2;
        }

    }
    public void activateSite() {
        if (selectedSite == -1) {
            return;
        }

        // Only a site at status 0 starts; repeating the command on a started site leaves its
        // timers unchanged.
        if (GameData.siteStatus[selectedSite] != 0) {
            return;
        }

        GameData.siteStatus[selectedSite] = 2;
        GameData.lastHarvest[selectedSite] = game.time;
        // updateSites moves status 2 to 1 once game.time passes this ready time.
        GameData.readyTime[selectedSite] = game.time + GameData2.harvestDurations[selectedSite];
        setUnitState(selectedUnit, (byte)2);

        hud.wakeIfPositive(1);

        removeKey(selectedSite);
    }
    public void updateSites() {
        // The tint runs only outside modes 0 to 2, 13 to 24 and 31 to 35, and below 46; paintScene
        // applies the same test to activeMode.
        if (dayNightEnabled && mode != 0 && mode != 1 && mode != 2 && (mode < 13 || mode > 24) && (mode < 31 || mode > 35) && mode < 46) {
            updateTint();
        }

        for (int site = GameData2.KEYS.length - 1; site >= 0; --site) {
            if (GameData.siteStatus[site] != 0) {
                // The site in currentSlot never expires here; its ready time is pushed to
                // game.time + nextSpawn instead, unless nextSpawn is below 0.
                if (currentSlot != GameData2.KEYS[site]) {
                    // a site left untouched for a day past its ready time is reset
                    if (game.time > GameData.readyTime[site] + 86400000L) {
                        GameData.readyTime[site] = -1L;
                        GameData.siteStatus[site] = 0;
                        enqueueKey(site, (byte)2);
                    } else if (game.time > GameData.readyTime[site] && GameData.siteStatus[site] == 2) {
                        GameData.siteStatus[site] = 1;
                        enqueueKey(site, (byte)2);
                    }
                } else if (nextSpawn > -1L) {
                    GameData.readyTime[site] = game.time + nextSpawn;
                }
            }
        }
    }
    public void updateTint() {
        // the day is split into 8 phases; each phase picks or fades the overlay colour
        dayPhase = (byte)((int)(game.time / 450000L & 7L));
        int value;
        if (dayPhase < 3) {
            // Phases 0 to 2 build the tint only once: when none exists yet or when the last one
            // was made in phase 7.
            if (lastTintTime == -1 || (lastTintTime / 450000L & 7L) == 7L) {
                createTint(1510684544);
                lastTintTime = game.time;
            }
        } else if (dayPhase == 3) {
            // Phase 3 rebuilds at most every 28125 ms, and 16 such steps make one 450000 ms phase,
            // so alpha falls from 15 * 6 = 90 to 0 across the phase.
            if (lastTintTime == -1 || game.time - lastTintTime >= 28125L) {
                value = (byte)((int)((15L - (game.time / 28125L & 15L)) * 6L)) << 24;
                value |= 735104;
                createTint(value);
                lastTintTime = game.time;
            }
        } else if (dayPhase == 7 && (lastTintTime == -1 || game.time - lastTintTime >= 28125L)) {
            // In phase 7 value runs 0 to 15 over the phase; in the first half the colour stays
            // fixed while alpha rises as value * 8, up to 56.
            value = (int)(game.time / 28125L & 15L);
            int color;
            if (value < 8) {
                color = value * 8 << 24;
                color |= 16038966;
                createTint(color);
                lastTintTime = game.time;
            } else {
                // In the second half alpha restarts at 8 * 4 = 32 and the colour moves (value - 8)
                // / 8 of the way towards the phase 3 colour, e.g. half way at value 12.
                color = value * 4 << 24;
                color |= 16038966;

                // blend each RGB channel towards the night colour
                for(int channel = 0; channel < 3; ++channel) {
                    // channel << 3 selects the blue, green, then red byte; the sign of delta says
                    // which way that channel has to move.
                    int delta = (735104 & 255 << (channel << 3)) - (16038966 & 255 << (channel << 3));
                    if (delta > 0) {
                        color += (delta >> (channel << 3)) * (value - 8) >> 3 << (channel << 3);
                    } else {
                        color -= (-delta >> (channel << 3)) * (value - 8) >> 3 << (channel << 3);
                    }
                }

                createTint(color);
                lastTintTime = game.time;
            }
        }

    }

    public void createTint(int argb) {
        tintImage = null;
        int[] pixels = new int[19481];

        for(int p = pixels.length - 1; p >= 0; --p) {
            pixels[p] = argb;
        }

        // Alpha processing is on, so the top byte of argb sets how see-through the overlay is.
        tintImage = Image.createRGBImage(pixels, 60, 80, true);
    }
    public void collectResources() {
        Object holder = null;
        long stamp = 0L;
        holder = null;
        long now = currentTime();
        if (game.worldActive) {
            for (int site = GameData2.KEYS.length - 1; site >= 0; --site) {
                if (GameData.siteStatus[site] != 0) {
                    int[] amounts = GameBalance.computeYield(site, now);

                    for (short res = 0; res < 9; ++res) {
                        if (amounts[res] > 0) {
                            GameData.addResource(res, amounts[res]);
                            // Here lastHarvest moves only when something is added, so a site
                            // yielding nothing keeps counting from its older time.
                            GameData.lastHarvest[site] = now;
                        }
                    }
                }
            }
        }

    }
    public void paintScene(Graphics gr) {
        // Anchor 20 used throughout is Graphics.TOP | Graphics.LEFT.
        gr.setClip(0, 0, 240, 320);
        gr.setColor(0);
        gr.fillRect(0, 0, 240, 320);
        if (controlFlags == 0) {
            paintBackground2(gr);
        }

        int spriteIndex;
        // Steps 3 to 47 skip the map and show only the marker grid; outside that window the map is
        // drawn, fading at steps 1 and 2 and above 47.
        if (transitionStep > 47 || transitionStep <= 2) {
            level.drawLayer(gr, 0, originX + level.view.offsetX + boxX, originY + level.view.offsetY);
            if (activeMode == 1 || activeMode == 2 || activeMode == 20 || activeMode == 21 || activeMode == 22 || activeMode == 23) {
                if (game.tick % level.frameCount > 0) {
                    level.drawLayer(gr, game.tick % level.frameCount, originX + level.view.offsetX + boxX, originY + level.view.offsetY);
                }
            }

            if (transitionStep > 0 && transitionStep <= 2) {
                MathUtil.drawFade(gr, 0, 0, 240, 320, 0, -transitionStep);
            } else if (transitionStep > 47) {
                // E.g. step 50 fades with level 3 and step 48 with level 1.
                MathUtil.drawFade(gr, 0, 0, 240, 320, 0, transitionStep - 50 + 3);
            }
        }

        int idx;
        // Drawn from the last visible index down to 0, so lower indices end up on top.
        for(idx = this.visibleCount - 1; idx >= 0; --idx) {
            spriteIndex = visibleSprites[idx];
            level.sprites[spriteIndex].draw(gr, originX + level.view.offsetX + boxX, originY + level.view.offsetY + (boxX >> 1));
            if (level.sprites[spriteIndex].team == 2 || level.sprites[spriteIndex].team == 1 || mode == 30 && level.sprites[spriteIndex].typeId == 10) {
                if (level.sprites[spriteIndex].health > 0 && level.sprites[spriteIndex].state != 0 && level.sprites[spriteIndex].state != 8 && activeState == 41) {
                    // Width is 22 * health / maxHealth, never under 1 pixel; 50 of 100 gives 11.
                    // maxHealth must not be 0.
                    int barWidth = Math.max(1, level.sprites[spriteIndex].health * 22 / level.sprites[spriteIndex].maxHealth);
                    // The 16 pixel shift centres the 32 pixel bar on the sprite's x.
                    int barX = level.sprites[spriteIndex].x - originX - level.view.offsetX - 16;
                    int barY = level.sprites[spriteIndex].y - originY - level.view.offsetY - level.sprites[spriteIndex].barOffset - 6;

                    // Only typeId 10 bars are held at the top of the screen.
                    if (level.sprites[spriteIndex].typeId == 10 && barY < 0) {
                        barY = 0;
                    }

                    gr.setClip(barX, barY, 32, 6);
                    gr.drawImage(ImageBank.images[GameCanvas2.healthBarImage], barX, barY, 20);

                    if (level.sprites[spriteIndex].team == 2) {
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

        for(idx = 0; idx < 5; ++idx) {
            if (level.effects[idx].liveCount != 0) {
                level.effects[idx].draw(gr, originX + level.view.offsetX, originY + level.view.offsetY);
            }
        }

        if (boxX != 0) {
            // At the left or right end of the map the boxX offset would uncover space beyond it,
            // so that strip is filled black.
            if (level.view.offsetX == 0 && boxX < 0) {
                gr.setColor(0);
                gr.setClip(0, 0, boxX, 320);
                gr.fillRect(0, 0, boxX, 320);
            } else if (level.view.offsetX == (level.mapTilesX << level.tileShiftX) - 240 && boxX > 0) {
                gr.setColor(0);
                gr.setClip(240 - boxX, 0, boxX, 320);
                gr.fillRect(240 - boxX, 0, boxX, 320);
            }
        }

        // The light overlay is drawn only when no transition is running.
        if (transitionStep > 0) {
            if (transitionStep > 2 && transitionStep <= 47) {
                paintMarkers(gr);
            }

        } else {
            if (game.worldActive && dayNightEnabled && activeMode != 0 && activeMode != 1 && activeMode != 2 && (activeMode < 13 || activeMode > 24) && (activeMode < 31 || activeMode > 35) && activeMode < 46) {
                paintLight(gr);
            }
        }
    }
    public void paintBackground2(Graphics gr) {
        if (activeMode == 0) {
            if (this.backgroundIndex == -1) {
                // tile the sky image, scrolled by the game tick
                int tileWidth = ImageBank.images[game.skyImage].getWidth();
                int tileX = -(game.tick % tileWidth);
                int tileHeight = ImageBank.images[game.skyImage].getHeight();

                int startY;
                int tileY;
                // tileX starts between -tileWidth and 0, so the first tile always reaches the left
                // edge; rows fill from y 30 until they pass 114.
                for(startY = 30; tileX < scrollExtent + 240; tileX += tileWidth) {
                    for(tileY = startY; tileY < 114; tileY += tileHeight) {
                        gr.drawImage(ImageBank.images[game.skyImage], originX + tileX, originY + tileY - Math.max(0, level.view.offsetY), 20);
                    }
                }

            } else {
                // Parallax: the image scrolls (mapWidth - imageWidth) / (mapWidth - 240) as fast
                // as the view, e.g. map 480, image 360, offsetX 240 gives 120. The map must not be
                // exactly 240 wide.
                this.backgroundX = level.view.offsetX * ((level.mapTilesX << level.tileShiftX) - ImageBank.images[this.backgroundIndex].getWidth()) / ((level.mapTilesX << level.tileShiftX) - 240);
                gr.setClip(originX, originY, level.mapTilesX << level.tileShiftX, level.mapTilesX << level.tileShiftX);
                gr.drawImage(ImageBank.images[this.backgroundIndex], originX + this.backgroundX - level.view.offsetX + boxX, originY + backgroundY - Math.max(0, level.view.offsetY), 20);
                if (GameData.unlockCount > 0) {
                    for(int anim = GameData2.animSites.length - 1; anim >= 0; --anim) {
                        this.animator.drawCityFrame(gr, originX + this.backgroundX - level.view.offsetX + boxX + GameData2.animPositions[anim][0], originY + backgroundY - Math.max(0, level.view.offsetY) + GameData2.animPositions[anim][1], animSet[anim], animClip[anim], this.cooldownCounter[anim]);
                        ++this.cooldown[anim];
                        this.cooldownCounter[anim] = this.animator.frameIndex(animSet[anim], animClip[anim], this.cooldown[anim]);
                        // When the clip's frame reaches cooldownList - 1 it restarts from tick 0.
                        if (this.cooldownCounter[anim] >= this.cooldownList[anim] - 1) {
                            this.cooldown[anim] = 0;
                            this.cooldownCounter[anim] = 0;
                        }
                    }
                }

            }
        }
    }
    public void paintLight(Graphics gr) {
        if (tintImage != null) {
            gr.setClip(0, 0, 240, 320);
            // Phases 4 to 6 draw no overlay, and updateTint never rebuilds the image during them.
            if (dayPhase < 4 || dayPhase > 6) {
                // cover the screen with a 4x4 grid of the tint image
                for(int cell = 15; cell >= 0; --cell) {
                    // cell & 3 is the column and cell >> 2 the row of 60 by 80 tiles, e.g. cell 13
                    // lands at (60, 240); 16 tiles cover the 240 by 320 screen.
                    gr.drawImage(tintImage, 60 * (cell & 3), 80 * (cell >> 2), 20);
                }
            }

        }
    }
    public void paintTextLines(Graphics gr) {
        int glyphX = 0;
        int lineY = 0;
        int shown = 0;
        int line = 0;

        // At most 14 + textLength - dataFlag glyphs are drawn, so a dataFlag above 14 hides the
        // end of the text.
        for(int column = 0; shown < textLength && shown < 14 + textLength - dataFlag; ++shown) {
            if (column == 0) {
                int remaining = 240;

                for(int j = 0; j < this.frameTable[line].length; ++j) {
                    remaining -= (GameData2.glyphs[this.frameTable[line][j]][1] + 1);
                }

                // Lines are centred: remaining is 240 minus each glyph width plus one pixel
                // spacing, and half of it is the left margin.
                glyphX = remaining + 1 >> 1;
                // Lines are spaced font height + 8 apart and the block is centred vertically,
                // leaving out the last 8 pixel gap.
                lineY = (320 - this.frameTable.length * (ImageBank.images[GameCanvas2.fontImage].getHeight() + 8) + 8 >> 1) + line * (ImageBank.images[GameCanvas2.fontImage].getHeight() + 8);
            }

            // While 14 + textLength - shown - dataFlag is under 4 the glyph starts part way from
            // its place to the right edge, e.g. 2 puts it half way; glyphs entry 0 is its x in the
            // font strip, entry 1 its width.
            gr.setClip(240 - ((240 - glyphX) * Math.min(4, 14 + textLength - shown - dataFlag) >> 2), lineY, GameData2.glyphs[this.frameTable[line][column]][1], ImageBank.images[GameCanvas2.fontImage].getHeight());
            gr.drawImage(ImageBank.images[GameCanvas2.fontImage], gr.getClipX() - GameData2.glyphs[this.frameTable[line][column]][0], lineY, 20);
            glyphX += 1 + GameData2.glyphs[this.frameTable[line][column]][1];
            // The line only advances while glyphs remain, so the last glyph never steps past the
            // table.
            if (shown + 1 < textLength && ++column == this.frameTable[line].length) {
                ++line;
                column = 0;
            }
        }

    }

    public void paintHud(Graphics gr) {
        if ((controlFlags & 1) == 1) {
            gr.setClip(gridSize, gridSize, ImageBank.images[GameCanvas2.hudImage].getWidth(), ImageBank.images[GameCanvas2.hudImage].getHeight());
            if (GameData.queueCount > 0) {
                gr.drawImage(ImageBank.images[GameCanvas2.slotFrameImage], gridSize + 34, gridSize + 21, 20);
            }

            gr.drawImage(ImageBank.images[GameCanvas2.hudImage], gridSize, gridSize, 20);
            // stockValues[0] is scaled to 58 pixels against stockCaps[0] + totalStock(), which
            // must not be 0.
            int stockWidth = GameData.stockValues[0] * 58 / (GameData.stockCaps[0] + GameData.totalStock());
            gr.setClip(gridSize + 38, gridSize + 10, 58, 4);
            gr.setColor(9699328);
            gr.drawLine(gridSize + 38, gridSize + 10, gridSize + 38 + stockWidth, gridSize + 10);
            gr.drawLine(gridSize + 38, gridSize + 13, gridSize + 38 + stockWidth, gridSize + 13);
            gr.setColor(16740352);
            gr.fillRect(gridSize + 38, gridSize + 11, stockWidth, 2);
            if ((controlFlags & 1) == 1 && (controlFlags & 2) != 2 && (mode < 31 || mode > 35) && GameData.unlockCount > 0) {
                // The bar shrinks as progress[0] grows and is full at 0, e.g. threshold 100 and
                // progress 20 give 40. currentLevel must be at least 1.
                int progressWidth = (GameData2.levelThresholds[GameData.currentLevel - 1] - progress[0]) * 50 / GameData2.levelThresholds[GameData.currentLevel - 1];
                gr.setClip(gridSize + 38, gridSize + 17, 50, 2);
                // a full bar pulses with the game tick
                if (progressWidth == 50) {
                    // abs(tick % 14 - 7) runs from 7 down to 0 and back over 14 ticks.
                    gr.setColor(10287104 + Math.abs(game.tick % 14 - 7) * 786724);
                } else {
                    gr.setColor(10287104);
                }

                gr.drawLine(gridSize + 38, gridSize + 17, gridSize + 38 + progressWidth, gridSize + 17);
                if (progressWidth == 50) {
                    gr.setColor(51200 + Math.abs(game.tick % 14 - 7) * 2361124);
                } else {
                    gr.setColor(51200);
                }

                gr.drawLine(gridSize + 38, gridSize + 17, gridSize + 38 + progressWidth, gridSize + 17);
            }

            if (GameData.queueCount > 0) {
                gr.setClip(gridSize + 36, gridSize + 21, 16, 16);
                // Each queue count selects the next 16 pixel icon, e.g. count 3 shifts the strip
                // 32 pixels left.
                gr.drawImage(ImageBank.images[GameCanvas2.slotIconsImage], gridSize + 36 - (GameData.queueCount - 1 << 4), gridSize + 21 - 32, 20);
                gr.setClip(gridSize + 56, gridSize + 22, 5, 8);
                gr.drawImage(ImageBank.images[GameCanvas2.digitsImage], gridSize + 56 - 50, gridSize + 22, 20);
                gr.setClip(gridSize + 62, gridSize + 22, 5, 8);
                // Tens and units of counterDigits[queueCount], 5 pixels per digit in the strip.
                gr.drawImage(ImageBank.images[GameCanvas2.digitsImage], gridSize + 62 - GameData.counterDigits[GameData.queueCount] / 10 * 5, gridSize + 22, 20);
                gr.setClip(gridSize + 68, gridSize + 22, 5, 8);
                gr.drawImage(ImageBank.images[GameCanvas2.digitsImage], gridSize + 68 - GameData.counterDigits[GameData.queueCount] % 10 * 5, gridSize + 22, 20);
            }
        }

        // The alert shows for 4 ticks and hides for 4; the 2 bit of difficulty picks the icon at
        // 48 instead of 16, placed by HUD and queue state.
        if (difficulty != -1 && (GameCanvas2.tick >> 2 & 1) == 0) {
            if ((difficulty & 2) == 2) {
                if ((controlFlags & 1) == 1) {
                    if (GameData.queueCount > 0) {
                        gr.setClip(gridSize + 83, gridSize + 22, 16, 16);
                        gr.drawImage(ImageBank.images[GameCanvas2.alertIconsImage], gridSize + 83 - 48, gridSize + 22, 20);
                    } else {
                        gr.setClip(gridSize + 39, gridSize + 22, 16, 16);
                        gr.drawImage(ImageBank.images[GameCanvas2.alertIconsImage], gridSize + 39 - 48, gridSize + 22, 20);
                    }
                } else {
                    gr.setClip(gridSize + 4, gridSize, 16, 16);
                    gr.drawImage(ImageBank.images[GameCanvas2.alertIconsImage], gridSize + 4 - 48, gridSize, 20);
                }
            } else if ((controlFlags & 1) == 1) {
                if (GameData.queueCount > 0) {
                    gr.setClip(gridSize + 83, gridSize + 22, 16, 16);
                    gr.drawImage(ImageBank.images[GameCanvas2.alertIconsImage], gridSize + 83 - 16, gridSize + 22, 20);
                } else {
                    gr.setClip(gridSize + 39, gridSize + 22, 16, 16);
                    gr.drawImage(ImageBank.images[GameCanvas2.alertIconsImage], gridSize + 39 - 16, gridSize + 22, 20);
                }
            } else {
                gr.setClip(gridSize + 4, gridSize, 16, 16);
                gr.drawImage(ImageBank.images[GameCanvas2.alertIconsImage], gridSize + 4 - 16, gridSize, 20);
            }
        }

        if (minimapVisible && (controlFlags & 1) == 1 && (controlFlags & 4) != 4 && (controlFlags & 2) != 2) {
            paintMinimap(gr);
        }

    }

    public void paintMinimap(Graphics gr) {
        MathUtil.drawPanel(gr, GameCanvas2.panelFrame, panelX - 6, panelMargin - 8, panelSize + 12, panelSize + 16);
        // The window spans 480 by 640 pixels from 240 left and 320 above the player, clamped to
        // the map; each tile is 2 minimap pixels.
        int viewX = Math.max(0, Math.min(level.sprites[level.playerIndex].x - 240, (level.mapTilesX << level.tileShiftX) - 480));
        int viewY = Math.max(0, Math.min(level.sprites[level.playerIndex].y - 320, (level.mapTilesY << level.tileShiftY) - 640));
        if (viewX < 0) {
            viewX >>= 1;
        }

        if (viewY < 0) {
            viewY >>= 1;
        }

        level.drawMinimap(gr, panelX, panelMargin);
        gr.setClip(panelX, panelMargin, panelSize, panelSize);
        gr.setColor(16777215);
        gr.fillRect(panelX + ((level.sprites[level.playerIndex].x >> level.tileShiftX) - (viewX >> level.tileShiftX) << 1), panelMargin + ((level.sprites[level.playerIndex].y >> level.tileShiftY) - (viewY >> level.tileShiftY) << 1), 2, 2);

        for(int idx = this.visibleCount - 1; idx >= 0; --idx) {
            int spriteIndex = visibleSprites[idx];
            // Only visible team 2 sprites with a state other than 0 get a dot.
            if (level.sprites[spriteIndex].team == 2 && level.sprites[spriteIndex].state != 0) {
                gr.setColor(16711680);
                gr.fillRect(panelX + ((level.sprites[spriteIndex].x >> level.tileShiftX) - (viewX >> level.tileShiftX) << 1), panelMargin + ((level.sprites[spriteIndex].y >> level.tileShiftY) - (viewY >> level.tileShiftY) << 1), 2, 2);
            }
        }

    }
    public void paintMessages(Graphics gr) {
        // The head of the 5-slot queue shows until the timer reaches 0, then the rest shift up and
        // a new head gets 15 more calls.
        --messageTimer;
        MathUtil.drawText(gr, messages[0]);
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
    public void paintCounter(Graphics gr) {
        int digitWidth = ImageBank.images[GameCanvas2.scoreDigitsImage].getWidth() / 10;
        int digitX = 240 - gridSize - digitWidth;

        // Shows delayCounter / 10 right to left; the do-while still draws one digit for 0. E.g.
        // 1234 draws 3, 2, 1.
        int rest = delayCounter / 10;
        do {
            gr.setClip(digitX, gridSize, digitWidth, ImageBank.images[GameCanvas2.scoreDigitsImage].getHeight());
            gr.drawImage(ImageBank.images[GameCanvas2.scoreDigitsImage], digitX - rest % 10 * digitWidth, gridSize, 20);
            rest /= 10;
            digitX -= digitWidth;
        } while (rest > 0);
    }
    public void paintMarkers(Graphics gr) {
        for(int cell = markers.length - 1; cell >= 0; --cell) {
            // Markers sit on a 15-column grid of 16 pixel cells centred at +8, e.g. cell 17 is at
            // (40, 24).
            int cellX = (cell % 15 << 4) + 8;
            int cellY = (cell / 15 << 4) + 8;
            if (markers[cell] == 1) {
                gr.setClip(cellX - 30, cellY - 19, 61, 28);
                gr.drawImage(ImageBank.images[game.markerImage], cellX - 30 - 163, cellY - 19, 20);
            } else if (markers[cell] == 2) {
                gr.setClip(cellX - 30, cellY - 19, 60, 28);
                gr.drawImage(ImageBank.images[game.markerImage], cellX - 30 - 103, cellY - 19, 20);
            } else if (markers[cell] == 3) {
                gr.setClip(cellX - 25, cellY - 19, 50, 28);
                gr.drawImage(ImageBank.images[game.markerImage], cellX - 25 - 53, cellY - 19, 20);
            } else if (markers[cell] == 4) {
                gr.setClip(cellX - 18, cellY - 19, 37, 28);
                gr.drawImage(ImageBank.images[game.markerImage], cellX - 18 - 16, cellY - 19, 20);
            } else if (markers[cell] == 5) {
                gr.setClip(cellX - 8, cellY - 12, 16, 12);
                gr.drawImage(ImageBank.images[game.markerImage], cellX - 8, cellY - 12 - 16, 20);

                // repeat the column piece up to the top of the screen
                for(cellY -= 12; cellY > 0; cellY -= 16) {
                    gr.setClip(cellX - 8, cellY - 16, 16, 16);
                    gr.drawImage(ImageBank.images[game.markerImage], cellX - 8, cellY - 16, 20);
                }
            }
        }

        // The clip is reset so later drawing is not cut to the last marker.
        gr.setClip(0, 0, 240, 320);
    }

    public void addParticle(int effectType, int x, int y, int color) {
        for(int slot = 0; slot < 5; ++slot) {
            // The first idle one of the 5 effect slots is used; when all are live the request is
            // dropped.
            if (level.effects[slot].liveCount == 0) {
                level.effects[slot].flag(effectType, x, y);
                break;
            }
        }

    }

    public void notifyItem(int projectId, int studentCode) {
        level.sprites[studentCode].applyEffect((short)113);
    }
}
