import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
   GameCanvas2 game;
   Level world;
   private int pendingAction2;
   protected int state;
   protected int baseState;
   public static int lastKey;
   public static int bonus;
   public static byte mode;
   private int[] activeIds;
   private int activeCount;
   public byte inputFlags;
   private int cursorY;
   public int[] buffer;
   public byte keyState;
   public boolean dirty;
   public static byte controlFlags;
   public static byte difficulty;
   public static boolean inGame;
   public static int panelSize;
   public static boolean autoPlay;
   public long nextSpawn;
   public int cityId;
   public CityCache cacheTable;
   public int[] hitCounts;
   public int[] lastHitTimes;
   public int[] codes;
   public int[] levelIds;
   public int[] particleMaxFrames;
   public int bgOffsetY;
   public int selectedIndex;
   public int bonusCount;
   public int pieceCount;
   public int cursorOffset;
   public int cycleStart;
   public int enemyCount;
   public boolean[] flags;
   public char[] charBuffer;
   public int labelColor;
   private int[] boundsB;
   private int frameCounter;
   private int secondaryDistance;

   // Menu input: 4 and 6 move the selection to the previous or next enabled entry,
   // 5 and 10 confirm the selected entry, 11 leaves the menu.
   private void handleKey2(int keyCode) {
      // Input is ignored while the transition timer is running or the cursor is still moving
      // (cursorOffset not zero).
      if(GameCanvas2.timer != 0) {
         return;
      } else if(this.cursorOffset != 0) {
         return;
      } else {
         switch(keyCode) {
         case 4: {
            // Disabled entries are skipped. If no enabled entry lies before the current one, the
            // selection stays unchanged.
            int i = this.selectedIndex - 1;

            while(i >= 0) {
               if(this.flags[i]) {
                  // pieceCount keeps the previous selection, and cursorOffset 4 starts the cursor
                  // move.
                  this.pieceCount = this.selectedIndex;
                  this.selectedIndex = i;
                  this.cursorOffset = 4;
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
            // Entry 0 and key 11 set pendingAction2 to 41; the other entries set 40. Every choice
            // starts the transition by setting timer to -4, which also blocks further input
            // through the check above.
            case 0: {
               GameCanvas2 game1 = this.game;
               GameCanvas2.timer = -4;
               this.pendingAction2 = 41;
               inGame = false;
               break;
            }
            case 1: {
               // Entries 1, 2, 3, 5 and 6 pick one of two modes from choices[0] to choices[4], in
               // that order. Entry 1 takes its first mode when its choice is 0; the others take
               // their first mode when it is 1.
               if(GameData.choices[0] == 0) {
                  mode = 3;
               } else {
                  mode = 5;
               }

               bonus = -1;
               GameCanvas2 game1 = this.game;
               GameCanvas2.timer = -4;
               inGame = true;
               this.pendingAction2 = 40;
               break;
            }
            case 2: {
               if(GameData.choices[1] == 1) {
                  mode = 9;
               } else {
                  mode = 7;
               }

               bonus = -1;
               GameCanvas2 game1 = this.game;
               GameCanvas2.timer = -4;
               inGame = true;
               this.pendingAction2 = 40;
               break;
            }
            case 3: {
               if(GameData.choices[2] == 1) {
                  mode = 19;
               } else {
                  mode = 13;
               }

               bonus = -1;
               GameCanvas2 game1 = this.game;
               GameCanvas2.timer = -4;
               inGame = true;
               this.pendingAction2 = 40;
               break;
            }
            case 4: {
               // Entry 4 alone sets bonus 0 and inGame false; the other entries set bonus -1 and
               // inGame true.
               mode = 24;
               bonus = 0;
               GameCanvas2 game1 = this.game;
               GameCanvas2.timer = -4;
               this.pendingAction2 = 40;
               inGame = false;
               break;
            }
            case 5: {
               if(GameData.choices[3] == 1) {
                  mode = 23;
               } else {
                  mode = 20;
               }

               bonus = -1;
               GameCanvas2 game1 = this.game;
               GameCanvas2.timer = -4;
               inGame = true;
               this.pendingAction2 = 40;
               break;
            }
            case 6: {
               if(GameData.choices[4] == 1) {
                  mode = 30;
               } else {
                  mode = 26;
               }

               bonus = -1;
               GameCanvas2 game1 = this.game;
               GameCanvas2.timer = -4;
               inGame = true;
               this.pendingAction2 = 40;
               break;
            }
            case 7: {
               mode = 36;
               bonus = -1;
               GameCanvas2 game1 = this.game;
               GameCanvas2.timer = -4;
               inGame = true;
               this.pendingAction2 = 40;
               break;
            }
            case 8: {
               mode = 43;
               bonus = -1;
               GameCanvas2 game1 = this.game;
               GameCanvas2.timer = -4;
               inGame = true;
               this.pendingAction2 = 40;
               break;
            }
            case 9: {
               mode = 46;
               bonus = -1;
               GameCanvas2 game1 = this.game;
               GameCanvas2.timer = -4;
               inGame = true;
               this.pendingAction2 = 40;
               break;
            }
            default:
               break;
            }
            break;
         case 6: {
            int i = this.selectedIndex + 1;

            // flags must be at least as long as rewardSlots, which bounds the forward scan.
            while(i < GameData2.rewardSlots.length) {
               if(this.flags[i]) {
                  this.pieceCount = this.selectedIndex;
                  this.selectedIndex = i;
                  this.cursorOffset = 4;
                  this.updateLabel(i);
                  return;
               }

               ++i;
            }

            return;
         }
         case 11: {
            GameCanvas2 game1 = this.game;
            GameCanvas2.timer = -4;
            this.pendingAction2 = 41;
            return;
         }
         default:
            break;
         }

      }
   }

   // Loads the caption of the given menu entry and picks its colour.
   public void updateLabel(int index) {
      // enemyCount ends as 3 plus the caption length. An index outside 0 to 9 still resets these
      // two fields but keeps the old caption and colour.
      this.cycleStart = 0;
      this.enemyCount = 3;
      switch(index) {
      case 0:
         // Entry 0 maps to caption 15, entries 1 to 6 to captions 3 to 8, and entries 7 to 9 to
         // captions 10 to 12.
         this.charBuffer = GameStrings.locationNames[15].toCharArray();
         this.enemyCount += this.charBuffer.length;
         this.labelColor = '\uffff';
         break;
      case 1:
         this.charBuffer = GameStrings.locationNames[3].toCharArray();
         this.enemyCount += this.charBuffer.length;
         // Colours are RGB values: 0xFFFF00 for choice 0, 0xFF0000 for choice 1, and 0x00FFFF for
         // any other value.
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
         this.enemyCount += this.charBuffer.length;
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
         this.enemyCount += this.charBuffer.length;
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
         this.enemyCount += this.charBuffer.length;
         this.labelColor = '\uffff';
         break;
      case 5:
         this.charBuffer = GameStrings.locationNames[7].toCharArray();
         this.enemyCount += this.charBuffer.length;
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
         this.enemyCount += this.charBuffer.length;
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
         this.enemyCount += this.charBuffer.length;
         // Entry 7 takes 0x00FFFF once node 28 is in state 4, and entry 8 once node 30 is. Until
         // then they are 0xFF0000 and 0xFFFF00.
         if(NodeTable.nodes[28].state == 4) {
            this.labelColor = '\uffff';
         } else {
            this.labelColor = 16711680;
         }
         break;
      case 8:
         this.charBuffer = GameStrings.locationNames[11].toCharArray();
         this.enemyCount += this.charBuffer.length;
         if(NodeTable.nodes[30].state == 4) {
            this.labelColor = '\uffff';
         } else {
            this.labelColor = 16776960;
         }
         break;
      case 9:
         this.charBuffer = GameStrings.locationNames[12].toCharArray();
         this.enemyCount += this.charBuffer.length;
         this.labelColor = 16711680;
      }

   }

   public void enterScreen() {
      this.world.addMessage(this.buildCode(mode));
      this.refreshDisplayMode();
      if(controlFlags == 0) {
         int i;
         if(mode == 0) {
            // The galaxy image replaces the city setup when node 31 is in state 4 and node 32 is
            // not.
            if(NodeTable.nodes[31].state == 4 && NodeTable.nodes[32].state != 4) {
               GameCanvas2 game1 = this.game;
               GameCanvas2 game2 = this.game;
               ImageBank images = GameCanvas2.imageCache;
               GameCanvas2.unusedIndexQ = ImageBank.load("galaxy");
               GameCanvas2 game3 = this.game;
               ImageBank cache = GameCanvas2.imageCache;
               GameCanvas2 game4 = this.game;
               cache.showImage(GameCanvas2.unusedIndexQ);
            } else {
               // The cache is built once and kept while mode 0 stays active; the other branches
               // release it. codes, levelIds, particleMaxFrames, hitCounts and lastHitTimes must
               // be at least as long as codeLevels.
               if(this.cacheTable == null) {
                  this.cacheTable = new CityCache();
                  this.cacheTable.init(GameData2.codeLevels.length, GameData2.codeLevels);
               }

               for(i = GameData2.codeLevels.length - 1; i >= 0; --i) {
                  this.codes[i] = this.cacheTable.lookup(GameData2.codeLevels[i]);
                  if(GameData.levelCount > 0) {
                     // Entries beyond the level count reuse the last level: with levelCount 3, i =
                     // 5 gets 60 + 2 = 62. With levelCount 0, codes are still filled but the other
                     // arrays are left untouched.
                     this.levelIds[i] = this.cacheTable.slot(this.codes[i], 60 + Math.min(i, GameData.levelCount - 1));
                     this.particleMaxFrames[i] = this.cacheTable.build(this.codes[i], this.levelIds[i]);
                     this.hitCounts[i] = 0;
                     this.lastHitTimes[i] = 0;
                  }
               }

               // -1 marks the city image as not loaded, so it is loaded only once.
               if(this.cityId == -1) {
                  this.cityId = ImageBank.load("city");
               }

               this.bgOffsetY = -8;
               this.world.load(0, false);
            }
         } else {
            // Outside mode 0 the city cache and image are released so they do not stay in memory.
            if(this.cacheTable != null) {
               this.cacheTable.release();
               this.cacheTable = null;
            }

            if(this.cityId > -1) {
               ImageBank.release("city");
               this.cityId = -1;
            }

            this.world.load(0, true);
         }
      } else {
         if(this.cacheTable != null) {
            this.cacheTable.release();
            this.cacheTable = null;
         }

         if(this.cityId > -1) {
            ImageBank.release("city");
            this.cityId = -1;
         }

         // With control flags set, the galaxy image is dropped as well, and -1 marks it as gone.
         GameCanvas2 game1 = this.game;
         if(GameCanvas2.unusedIndexQ > -1) {
            GameCanvas2 game2 = this.game;
            ImageBank images = GameCanvas2.imageCache;
            GameCanvas2 game3 = this.game;
            ImageBank.unload(GameCanvas2.unusedIndexQ);
            GameCanvas2 game4 = this.game;
            GameCanvas2.unusedIndexQ = -1;
         }

         this.world.load(0, true);
         // inGame decides whether the world advances by panelSize or stops.
         if(inGame) {
            this.world.advance(panelSize);
         } else {
            this.world.stop();
         }
      }

   }

   public void setUnitState(int index, byte newState) {
      // Units of kind 10 only record the new state; their frame and animating flag stay as they
      // are.
      if(this.world.sprites[index].kind == 10) {
         this.world.sprites[index].state = newState;
      } else {
         // animating is cleared on every change. Only state 5, and state 6 for the hero, set it
         // again.
         this.world.sprites[index].animating = false;
         if(newState == 0) {
            this.world.sprites[index].setFrame(0);
         } else if(newState == 1) {
            if(this.world.sprites[index].spriteType == 61) {
               // For type 61 the frame comes from counters[2]. A value of 1 gives frame 2 and 2
               // gives frame 1, 3 to 6 map to themselves, and any other value keeps the current
               // frame.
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
            if(this.world.sprites[index].spriteType == 10) {
               this.world.sprites[index].setFrame(0);
            } else {
               if(this.world.sprites[index].spriteType == 1 && this.world.sprites[index].facing == 0) {
                  this.world.sprites[index].setFrame(8);
               } else if(this.world.sprites[index].spriteType != 130 && this.world.sprites[index].spriteType != 131) {
                  // Facing 0 to 3 is added to a base frame, so each of these states uses four
                  // consecutive frames, one per facing.
                  this.world.sprites[index].setFrame(4 + this.world.sprites[index].facing);
               } else {
                  this.world.sprites[index].setFrame(6);
               }
            }
         } else if(newState == 4) {
            this.world.sprites[index].setFrame(8 + this.world.sprites[index].facing);
         } else if(newState == 5) {
            if(this.world.sprites[index].spriteType == 31) {
               this.world.sprites[index].setFrame(16 + this.world.sprites[index].facing);
            } else if(this.world.sprites[index].spriteType != 12 && this.world.sprites[index].spriteType != 15) {
               if(this.world.sprites[index].spriteType == 19) {
                  if(this.world.sprites[index].phase >= 16 && this.world.sprites[index].phase < 20) {
                     this.world.sprites[index].setFrame(16 + this.world.sprites[index].facing);
                  } else {
                     this.world.sprites[index].setFrame(12 + this.world.sprites[index].facing);
                  }
               } else if(this.world.sprites[index].spriteType == 20) {
                  this.world.sprites[index].setFrame(12);
               } else if(this.world.sprites[index].spriteType == 130) {
                  this.world.sprites[index].setFrame(2);
               } else {
                  this.world.sprites[index].setFrame(12 + this.world.sprites[index].facing);
               }
            } else {
               this.world.sprites[index].setFrame(8 + this.world.sprites[index].facing);
            }

            this.world.sprites[index].animating = true;
         } else if(newState == 6) {
            // State 6 changes the frame only for the hero; other units just record the state.
            if(index == this.world.heroIndex) {
               this.world.sprites[index].setFrame(36 + this.world.sprites[index].facing);
               this.world.sprites[index].animating = true;
            }
         } else if(newState != 7) {
            if(newState == 8) {
               if(this.world.sprites[index].spriteType == 19) {
                  this.world.sprites[index].setFrame(28);
               } else if(this.world.sprites[index].spriteType == 10) {
                  this.world.sprites[index].setFrame(3);
               } else if(this.world.sprites[index].spriteType == 131) {
                  this.world.sprites[index].setFrame(6);
               } else if(this.world.sprites[index].spriteType == 132) {
                  this.world.sprites[index].setFrame(30);
               } else if(this.world.sprites[index].kind == 2) {
                  this.world.sprites[index].setFrame(0);
               } else {
                  this.world.sprites[index].setFrame(28 + this.world.sprites[index].facing);
               }
            } else if(newState == 2) {
               if(this.world.sprites[index].spriteType == 19) {
                  this.world.sprites[index].setFrame(20 + this.world.sprites[index].facing);
               } else if(this.world.sprites[index].spriteType == 41) {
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
      // another state active, regeneration and movement below still run.
      if(this.world.sprites[this.world.heroIndex].hp <= 0 && this.world.sprites[this.world.heroIndex].state == 0) {
         this.state = 42;
      } else {
         // Regenerates hit points every 16 ticks.
         GameCanvas2 game1 = this.game;
         if(GameCanvas2.tick % 16 == 0) {
            // Every 16 ticks hp rises by regenStep plus regenBonus(), capped at maxHp plus
            // regenAmount(), so the cap can sit above maxHp. With maxHp 100, regenAmount 0, hp 95
            // and a gain of 10, hp becomes 100.
            this.world.sprites[this.world.heroIndex].hp = Math.min(this.world.sprites[this.world.heroIndex].maxHp + GameData.regenAmount(), this.world.sprites[this.world.heroIndex].hp + GameData.regenStep + GameData.regenBonus());
            // Keeps the stored stat in step with the hero's hp.
            GameData.stats[0] = this.world.sprites[this.world.heroIndex].hp;
         }

         // Movement input is ignored while an animation is playing.
         if(this.world.sprites[this.world.heroIndex].animating) {
            return;
         }

         this.moveByKeys();
      }

   }

   // Direction bits: 1 decreases y, 4 increases y, 2 increases x, 8 decreases x.
   public void moveByKeys() {
      // With no direction held, a walking hero (state 4) drops back to standing (state 3). Any
      // other state is left alone.
      if((this.inputFlags & 15) == 0) {
         if(this.world.sprites[this.world.heroIndex].state == 4) {
            this.setUnitState(this.world.heroIndex, (byte)3);
         }

      } else {
         // Only one direction is honoured per tick, checked in the order 1, 4, 2, 8, so two held
         // directions never combine. A standing hero is turned and set to state 4 first. tryMove
         // runs only in state 4, so every other state blocks movement.
         if((this.inputFlags & 1) == 1) {
            if(this.world.sprites[this.world.heroIndex].state == 3) {
               if(this.world.sprites[this.world.heroIndex].facing != 0) {
                  this.world.sprites[this.world.heroIndex].facing = 0;
               }

               this.setUnitState(this.world.heroIndex, (byte)4);
            }

            if(this.world.sprites[this.world.heroIndex].state == 4) {
               this.tryMove(this.world.heroIndex, this.world.sprites[this.world.heroIndex].x, this.world.sprites[this.world.heroIndex].y - this.world.sprites[this.world.heroIndex].speed, this.world.sprites[this.world.heroIndex].speed);
            }
         } else if((this.inputFlags & 4) == 4) {
            if(this.world.sprites[this.world.heroIndex].state == 3) {
               if(this.world.sprites[this.world.heroIndex].facing != 2) {
                  this.world.sprites[this.world.heroIndex].facing = 2;
               }

               this.setUnitState(this.world.heroIndex, (byte)4);
            }

            if(this.world.sprites[this.world.heroIndex].state == 4) {
               this.tryMove(this.world.heroIndex, this.world.sprites[this.world.heroIndex].x, this.world.sprites[this.world.heroIndex].y + this.world.sprites[this.world.heroIndex].speed, this.world.sprites[this.world.heroIndex].speed);
            }
         } else if((this.inputFlags & 2) == 2) {
            if(this.world.sprites[this.world.heroIndex].state == 3) {
               if(this.world.sprites[this.world.heroIndex].facing != 1) {
                  this.world.sprites[this.world.heroIndex].facing = 1;
               }

               this.setUnitState(this.world.heroIndex, (byte)4);
            }

            if(this.world.sprites[this.world.heroIndex].state == 4) {
               this.tryMove(this.world.heroIndex, this.world.sprites[this.world.heroIndex].x + this.world.sprites[this.world.heroIndex].speed, this.world.sprites[this.world.heroIndex].y, this.world.sprites[this.world.heroIndex].speed);
            }
         } else if((this.inputFlags & 8) == 8) {
            if(this.world.sprites[this.world.heroIndex].state == 3) {
               if(this.world.sprites[this.world.heroIndex].facing != 3) {
                  this.world.sprites[this.world.heroIndex].facing = 3;
               }

               this.setUnitState(this.world.heroIndex, (byte)4);
            }

            if(this.world.sprites[this.world.heroIndex].state == 4) {
               this.tryMove(this.world.heroIndex, this.world.sprites[this.world.heroIndex].x - this.world.sprites[this.world.heroIndex].speed, this.world.sprites[this.world.heroIndex].y, this.world.sprites[this.world.heroIndex].speed);
            }
         }

      }
   }

   public void tryJoin(int index) {
      if(this.world.sprites[index].cooldown == 0) {
         // The cooldown restarts even when no partner is found, so the next attempt waits a full
         // cooldownTime.
         this.world.sprites[index].cooldown = this.world.sprites[index].cooldownTime;

         for(int slot = this.activeCount - 1; slot >= 0; --slot) {
            // Looks for an idle (state 0) type-12 unit that shares this unit's home point. The
            // first match, scanning from the last active slot down, is linked to this unit's
            // group, and the search stops.
            if(this.world.sprites[this.activeIds[slot]].spriteType == 12 && this.world.sprites[this.activeIds[slot]].state == 0 && this.world.sprites[this.activeIds[slot]].homeX == this.world.sprites[index].homeX && this.world.sprites[this.activeIds[slot]].homeY == this.world.sprites[index].homeY) {
               this.setUnitState(index, (byte)2);
               this.world.sprites[this.activeIds[slot]].linked = this.world.sprites[index].groupId;
               break;
            }
         }

      }
   }

   public void stepUnit(int index) {
      if(this.world.sprites[index].state == 1) {
         if(this.world.sprites[index].cooldown > 0) {
            return;
         }

         // Detection uses the Manhattan distance to the hero against sightRange. The goal is the
         // hero's position at that moment.
         if(Math.abs(this.world.sprites[index].x - this.world.sprites[this.world.heroIndex].x) + Math.abs(this.world.sprites[index].y - this.world.sprites[this.world.heroIndex].y) <= this.world.sprites[index].sightRange) {
            this.world.sprites[index].goalX = this.world.sprites[this.world.heroIndex].x;
            this.world.sprites[index].goalY = this.world.sprites[this.world.heroIndex].y;
            this.world.sprites[index].state = 2;
            this.world.sprites[index].setFrame(2);
         }
      } else if(this.world.sprites[index].state == 5) {
         // Splits speed between the axes in proportion to the remaining distance: with dx 30, dy
         // 10 and speed 4 the step is 3 on x and 1 on y. The divisor is zero if a unit is in state
         // 5 while already standing on its goal, so state 5 must only be set while the goal
         // differs from the position.
         this.secondaryDistance = (this.world.sprites[index].goalY - this.world.sprites[index].y) * this.world.sprites[index].speed / (Math.abs(this.world.sprites[index].goalX - this.world.sprites[index].x) + Math.abs(this.world.sprites[index].goalY - this.world.sprites[index].y));
         this.frameCounter = (this.world.sprites[index].goalX - this.world.sprites[index].x) * this.world.sprites[index].speed / (Math.abs(this.world.sprites[index].goalX - this.world.sprites[index].x) + Math.abs(this.world.sprites[index].goalY - this.world.sprites[index].y));
         // The min and max clamps stop the unit exactly on the goal instead of overshooting it,
         // which the equality test below relies on.
         if(this.frameCounter > 0) {
            this.world.sprites[index].x = Math.min(this.world.sprites[index].goalX, this.world.sprites[index].x + this.frameCounter);
         } else if(this.frameCounter < 0) {
            this.world.sprites[index].x = Math.max(this.world.sprites[index].goalX, this.world.sprites[index].x + this.frameCounter);
         }

         if(this.secondaryDistance > 0) {
            this.world.sprites[index].y = Math.min(this.world.sprites[index].goalY, this.world.sprites[index].y + this.secondaryDistance);
         } else if(this.secondaryDistance < 0) {
            this.world.sprites[index].y = Math.max(this.world.sprites[index].goalY, this.world.sprites[index].y + this.secondaryDistance);
         }

         // Arriving at a goal other than home turns the unit back toward home. Arriving at home
         // ends the trip, returns it to state 1 and restarts the cooldown, so it cannot react
         // again at once.
         if(this.world.sprites[index].x == this.world.sprites[index].goalX && this.world.sprites[index].y == this.world.sprites[index].goalY) {
            if(this.world.sprites[index].goalX == this.world.sprites[index].homeX && this.world.sprites[index].goalY == this.world.sprites[index].homeY) {
               this.setUnitState(index, (byte)1);
               this.world.sprites[index].cooldown = this.world.sprites[index].cooldownTime;
            } else {
               this.world.sprites[index].goalX = this.world.sprites[index].homeX;
               this.world.sprites[index].goalY = this.world.sprites[index].homeY;
            }
         }
      }

   }

   public void updateAlert(int index) {
      if(this.world.sprites[index].state == 1 && this.world.sprites[index].phase == 2) {
         // Alerting uses a box of 40 by 32 around the hero. Phase 2 lets a unit switch to state 2
         // inside the box, and phase 3 lets it drop back to state 1 once the hero is outside.
         if(Math.abs(this.world.sprites[index].x - this.world.sprites[this.world.heroIndex].x) <= 40 && Math.abs(this.world.sprites[index].y - this.world.sprites[this.world.heroIndex].y) <= 32) {
            this.world.sprites[index].state = 2;
            this.world.sprites[index].setFrame(1);
         }
      } else if(this.world.sprites[index].state == 2 && this.world.sprites[index].phase == 3) {
         if(Math.abs(this.world.sprites[index].x - this.world.sprites[this.world.heroIndex].x) > 40 || Math.abs(this.world.sprites[index].y - this.world.sprites[this.world.heroIndex].y) > 32) {
            this.world.sprites[index].state = 1;
            this.world.sprites[index].setFrame(1);
         }
      }

   }

   public void updateAggro(int index) {
      if(this.world.sprites[index].state == 1) {
         if(this.world.sprites[index].phase == 1) {
            // Phase 1 reacts only within a Manhattan distance of 80. Phase 4 always switches to
            // state 2 and takes frame 3 only when the hero is farther away than 80.
            if(Math.abs(this.world.sprites[index].x - this.world.sprites[this.world.heroIndex].x) + Math.abs(this.world.sprites[index].y - this.world.sprites[this.world.heroIndex].y) <= 80) {
               this.world.sprites[index].state = 2;
               this.world.sprites[index].setFrame(2);
            }
         } else if(this.world.sprites[index].phase == 4) {
            if(Math.abs(this.world.sprites[index].x - this.world.sprites[this.world.heroIndex].x) + Math.abs(this.world.sprites[index].y - this.world.sprites[this.world.heroIndex].y) > 80) {
               this.world.sprites[index].setFrame(3);
            }

            this.world.sprites[index].state = 2;
         }
      }

   }

   public void aimUnit(int index) {
      // Spawns 16 pixels from (x, y - 8) along an axis and 11 along each axis on the diagonals,
      // about 16 times 0.7, so all eight positions lie at a similar radius. The last argument
      // follows the offset: 0 for -y, 1 for +x, 2 for +y, 3 for -x, then 4 to 7 for the diagonals
      // clockwise from (+x, -y). Any other shape spawns nothing.
      switch(this.world.sprites[index].shape) {
      case 11:
         this.spawnSprite(index, this.world.sprites[index].x, this.world.sprites[index].y - 8 + 16, 2);
         break;
      case 24:
         this.spawnSprite(index, this.world.sprites[index].x + 11, this.world.sprites[index].y - 8 + 11, 5);
         break;
      case 37:
         this.spawnSprite(index, this.world.sprites[index].x + 16, this.world.sprites[index].y - 8, 1);
         break;
      case 50:
         this.spawnSprite(index, this.world.sprites[index].x + 11, this.world.sprites[index].y - 8 - 11, 4);
         break;
      case 63:
         this.spawnSprite(index, this.world.sprites[index].x, this.world.sprites[index].y - 8 - 16, 0);
         break;
      case 76:
         this.spawnSprite(index, this.world.sprites[index].x - 11, this.world.sprites[index].y - 8 - 11, 7);
         break;
      case 89:
         this.spawnSprite(index, this.world.sprites[index].x - 16, this.world.sprites[index].y - 8, 3);
         break;
      case 102:
         this.spawnSprite(index, this.world.sprites[index].x - 11, this.world.sprites[index].y - 8 + 11, 6);
      }

   }

   public void chaseTarget(int index) {
      if(this.world.sprites[index].state == 4 || this.world.sprites[index].state == 3) {
         if(Math.abs(this.world.sprites[this.world.heroIndex].x - this.world.sprites[index].x) <= 16 && Math.abs(this.world.sprites[this.world.heroIndex].y - 40 - this.world.sprites[index].y) <= 16) {
            // Inside the 16-pixel box the unit switches to state 5 only once its cooldown has run
            // out; until then it stays where it is.
            if(this.world.sprites[index].cooldown == 0) {
               this.setUnitState(index, (byte)5);
            }
         } else {
            // Same proportional split as in stepUnit, aimed at a point 40 above the hero. The
            // divisor cannot be zero here, because this branch is reached only when one of the two
            // distances exceeds 16.
            this.secondaryDistance = (this.world.sprites[this.world.heroIndex].y - 40 - this.world.sprites[index].y) * this.world.sprites[index].speed / (Math.abs(this.world.sprites[this.world.heroIndex].x - this.world.sprites[index].x) + Math.abs(this.world.sprites[this.world.heroIndex].y - 40 - this.world.sprites[index].y));
            this.frameCounter = (this.world.sprites[this.world.heroIndex].x - this.world.sprites[index].x) * this.world.sprites[index].speed / (Math.abs(this.world.sprites[this.world.heroIndex].x - this.world.sprites[index].x) + Math.abs(this.world.sprites[this.world.heroIndex].y - 40 - this.world.sprites[index].y));
            if(this.frameCounter > 0) {
               this.world.sprites[index].x = Math.min(this.world.sprites[this.world.heroIndex].x, this.world.sprites[index].x + this.frameCounter);
            } else if(this.frameCounter < 0) {
               this.world.sprites[index].x = Math.max(this.world.sprites[this.world.heroIndex].x, this.world.sprites[index].x + this.frameCounter);
            }

            if(this.secondaryDistance > 0) {
               this.world.sprites[index].y = Math.min(this.world.sprites[this.world.heroIndex].y - 40, this.world.sprites[index].y + this.secondaryDistance);
            } else if(this.secondaryDistance < 0) {
               this.world.sprites[index].y = Math.max(this.world.sprites[this.world.heroIndex].y - 40, this.world.sprites[index].y + this.secondaryDistance);
            }

            // Going through setUnitState on every tick re-selects the walking frame for the
            // current facing and clears animating.
            this.setUnitState(index, (byte)4);
         }
      }

   }

}
