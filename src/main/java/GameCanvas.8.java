import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
	GameCanvas2 game;
	Level world;
	protected int activeState;
	protected int baseState;
	public static byte mode;

	private int[] activeIds;
	private int activeCount;
	private int cursorY;
	public int alertTimer;

	public static byte controlFlags;
	public static byte difficulty;
	private String[] messages;
	private int messageTimer;
	public static byte currentSlot;
	public static int selectedIndex2;
	public byte dataFlag;
	public int delayCounter;
	public int cycleStart;
	public char[] charBuffer;
	public static int pendingAction;
	public static int lastTarget;
	private int frameCounter;

	// Moves the key to the front of the queue, growing the queue when it is full.
	public static void enqueueKey(int key, byte flags) {
		int[] newKeys;
		byte[] newFlags;
		// If the key is already queued, removeKey takes it out and frees a slot, so the queue only
		// grows when the key is new. Growth is 10 entries at a time, which keeps the shift below
		// inside the array.
		if (removeKey(key)) {
		} else {
			if (GameData.queueSize == GameData.queueCodes.length) {
				newKeys = new int[GameData.queueCodes.length + 10];
				newFlags = new byte[GameData.queueCodes.length + 10];
				System.arraycopy(GameData.queueCodes, 0, newKeys, 0, GameData.queueCodes.length);
				System.arraycopy(GameData.queueFlags, 0, newFlags, 0, GameData.queueCodes.length);
				GameData.queueCodes = newKeys;
				GameData.queueFlags = newFlags;
			}
		}
		for(int index = GameData.queueSize - 1; index >= 0; --index) {
			GameData.queueCodes[index + 1] = GameData.queueCodes[index];
			GameData.queueFlags[index + 1] = GameData.queueFlags[index];
		}
		GameData.queueCodes[0] = key;
		// Bit 1 is always set on entries inserted here. removeKey relies on that bit to count live
		// entries when it recomputes difficulty.
		GameData.queueFlags[0] = (byte) (1 | flags);
		// Difficulty is -1 when nothing has been seen, 1 for plain entries and 2 once any entry
		// carries bit 2. It only ever rises here; removeKey recomputes it from scratch.
		if (difficulty == -1) {
			difficulty = GameData.queueFlags[0];
		} else {
		    if (difficulty == 1) {
                if ((GameData.queueFlags[0] & 2) == 2) {
                    difficulty = 2;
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
		// difficulty is left untouched.
		while (GameData.queueCodes[found] != key) {
		    ++ found;
		    if (found == GameData.queueSize) {
                return false;
            }
		}
		for(int j = found; j < GameData.queueSize - 1; ++j) {
			GameData.queueCodes[j] = GameData.queueCodes[j + 1];
			GameData.queueFlags[j] = GameData.queueFlags[j + 1];
		}
		-- GameData.queueSize;
		// Rescan the remaining entries after a removal. Any entry with bits 1 and 2 gives 2 at
		// once; otherwise any entry with bit 1 gives 1; an empty queue leaves -1.
		difficulty = -1;
		for(int j = GameData.queueSize - 1; j >= 0; --j) {
			if ((GameData.queueFlags[j] & 1) == 1) {
				if ((GameData.queueFlags[j] & 2) == 2) {
					difficulty = 2;
					break;
				}
				difficulty = 1;
			}
		}
		return true;
	}
	public void addMessage(String text) {
		for (int slot = 0; slot < 5; slot ++) {
            // Duplicates are matched by reference, not by equals. When all five slots are full the
            // message is dropped.
            if (messages[slot] == text) return;
			if (messages[slot] == null) {
				messages[slot] = text;
				// The timer starts only when the first slot is filled. Later messages wait behind
				// it.
				if (slot == 0) {
					messageTimer = 15;
				}
				return;
			}
		}
	}

	public int spawnSprite(int source, int x, int y, int dir) {
		int index = world.firstIndex;
		
		// Scans the 50-slot window for a sprite with life <= 0. If none is free, index stops on
		// the last slot of the window, and that slot is overwritten whatever its state.
		do {
			if (world.sprites[index].life <= 0) {
				break;
			}
			++ index;
		} while (index != world.firstIndex + 50 - 1);
		
		world.sprites[index].setType((short) 63);
		world.sprites[index].kind = 7;
		world.sprites[index].posX = x;
		world.sprites[index].posY = y;
		world.sprites[index].frame = 36;
		world.sprites[index].dir = (byte) dir;
		world.sprites[index].delay = 10;
		world.sprites[index].imageId = world.sprites[source].imageId;
		setUnitState(index, (byte) 1);
		return index;
	}
	public void spawnWave() {
		int index = world.firstIndex;
		int dx = 0;
		int dy = 0;
		int total = 0;
		int unit = 2;
		// Levels 1-6 map to 3, 6, 9, 12, 17 and 22 sprites. Any other value leaves total at 0 and
		// spawns nothing.
		if (GameData.bonusLevels[1] == 1) {
			total = 3;
		} else if (GameData.bonusLevels[1] == 2) {
			total = 6;
		} else if (GameData.bonusLevels[1] == 3) {
			total = 9;
		} else if (GameData.bonusLevels[1] == 4) {
			total = 12;
		} else if (GameData.bonusLevels[1] == 5) {
			total = 17;
		} else if (GameData.bonusLevels[1] == 6) {
			total = 22;
		}
		// k counts down from total-1, so each k is a fixed formation position. A wave of 3 uses
		// positions 0-2; the largest wave of 22 uses all of cases 0-21.
		for(int k = total - 1; k >= 0; --k) {
			do {
				if (world.sprites[index].life <= 0) {
					break;
				}
				++ index;
			} while (index != world.firstIndex + 50 - 1);
			// The search is not restarted per sprite. Once it hits the window's last index, the
			// wave stops with fewer sprites than total.
			if (index == world.firstIndex + 50 - 1) {
				return;
			}
			initSpriteA(index);
			switch (k) {
				case 0:
					world.sprites[index].phase = 0;
					dx = 48;
					dy = 0;
					break;
				case 1:
					// Phase is unit times the ring number, so outer rings start later.
					// updateSprites counts phase down only in state 41.
					world.sprites[index].phase = (byte) unit;
					dx = 32;
					dy = 32;
					break;
				case 2:
					world.sprites[index].phase = (byte) unit;
					dx = 32;
					dy = -32;
					break;
				case 3:
					world.sprites[index].phase = (byte) (unit * 2);
					dx = 80;
					dy = 0;
					break;
				case 4:
					world.sprites[index].phase = (byte) (unit * 3);
					dx = 64;
					dy = 32;
					break;
				case 5:
					world.sprites[index].phase = (byte) (unit * 3);
					dx = 64;
					dy = -32;
					break;
				case 6:
					world.sprites[index].phase = (byte) (unit * 4);
					dx = 112;
					dy = 0;
					break;
				case 7:
					world.sprites[index].phase = (byte) (unit * 5);
					dx = 96;
					dy = 32;
					break;
				case 8:
					world.sprites[index].phase = (byte) (unit * 5);
					dx = 96;
					dy = -32;
					break;
				case 9:
					world.sprites[index].phase = (byte) (unit * 6);
					dx = 32;
					dy = 0;
					break;
				case 10:
					world.sprites[index].phase = (byte) (unit * 7);
					dx = 16;
					dy = 32;
					break;
				case 11:
					world.sprites[index].phase = (byte) (unit * 7);
					dx = 16;
					dy = -32;
					break;
				case 12:
					world.sprites[index].phase = (byte) (unit * 8);
					dx = 64;
					dy = 0;
					break;
				case 13:
					world.sprites[index].phase = (byte) (unit * 9);
					dx = 48;
					dy = 32;
					break;
				case 14:
					world.sprites[index].phase = (byte) (unit * 9);
					dx = 48;
					dy = -32;
					break;
				case 15:
					world.sprites[index].phase = (byte) (unit * 10);
					dx = 32;
					dy = 64;
					break;
				case 16:
					world.sprites[index].phase = (byte) (unit * 10);
					dx = 32;
					dy = -64;
					break;
				case 17:
					world.sprites[index].phase = (byte) (unit * 11);
					dx = 96;
					dy = 0;
					break;
				case 18:
					world.sprites[index].phase = (byte) (unit * 12);
					dx = 80;
					dy = 32;
					break;
				case 19:
					world.sprites[index].phase = (byte) (unit * 12);
					dx = 80;
					dy = -32;
					break;
				case 20:
					world.sprites[index].phase = (byte) (unit * 13);
					dx = 64;
					dy = 64;
					break;
				case 21:
					world.sprites[index].phase = (byte) (unit * 13);
					dx = 64;
					dy = -64;
			} // switch
			placeRelative(index, world.anchorIndex, dx, dy);
		}
	}
	public void updateTarget() {
		int[] hits = new int[this.activeCount];
		int hitCount = 0;
		for(int k = this.activeCount - 1; k >= 0; --k) {
			// Only kind 2 sprites whose life is neither 0 nor 8 can be targeted, and only while
			// inside the 240x320 view.
			if (world.sprites[this.activeIds[k]].kind != 2 || world.sprites[this.activeIds[k]].life == 8 || world.sprites[this.activeIds[k]].life == 0) {
				continue;
			}
			if (world.sprites[this.activeIds[k]].posX < world.camera.originX || world.sprites[this.activeIds[k]].posX > world.camera.originX + 240 || world.sprites[this.activeIds[k]].posY < world.camera.originY || world.sprites[this.activeIds[k]].posY > world.camera.originY + 320) {
				continue;
			}
			hits[hitCount] = this.activeIds[k];
			++ hitCount;
		}
		if (hitCount > 0 && pendingAction == -1) {
			int index = world.firstIndex;
			
			do {
				if (world.sprites[index].life > 0) {
				} else {
					pendingAction = index;
					break;
				}
				++index;
			} while (index != world.firstIndex + 50 - 1);
			// Reaching the last index counts as no free slot. pendingAction then stays -1 and
			// nothing is placed this time.
			if (index == world.firstIndex + 50 - 1) {
				return;
			}
			world.sprites[pendingAction].setType((short) 61);
			world.sprites[pendingAction].delay = 0;
			world.sprites[pendingAction].stage = 0;
			world.sprites[pendingAction].imageId = (short) (GameData.roll(2) + GameData.baseOffset());
			world.sprites[pendingAction].kind = 6;
			setUnitState(pendingAction, (byte) 1);
			world.sprites[pendingAction].phase = 0;
			// The marker's hit count scales with the bonus level. For example, level 3 gives 5.
			world.sprites[pendingAction].hits = GameData.bonusLevels[2] + 2;
		}
		if (hitCount != 0) {
			if (hitCount == 1) {
				setUnitState(pendingAction, (byte) 1);
				world.sprites[pendingAction].posX = world.sprites[hits[0]].posX;
				// The extra pixel of posY sorts the marker ahead of its target when depths are
				// equal in collectVisible.
				world.sprites[pendingAction].posY = world.sprites[hits[0]].posY + 1;
			} else {
				// Pick a random target other than the previous one.
				int index = MathUtil.randomInt(hitCount);
				// This loop ends because hits holds distinct sprite ids and there are at least
				// two. At most one of them can equal lastTarget, so each roll has a chance to
				// pass.
				while (hits[index] == lastTarget) {
					index = MathUtil.randomInt(hitCount);
				}
				lastTarget = hits[index];
				setUnitState(pendingAction, (byte) 1);
				world.sprites[pendingAction].posX = world.sprites[lastTarget].posX;
				world.sprites[pendingAction].posY = world.sprites[lastTarget].posY + 1;
			} // if
		} else {
			world.sprites[pendingAction].hits = 0;
			pendingAction = -1;
			lastTarget = -1;
		}
	}
    public void spawnBurst() {
        int index = world.firstIndex;
        int dx = 0;
        int dy = 0;
        int step = 1;
        // Four sprites per bonus level (<<2). Level 6 gives 24, which uses cases 0-23; a higher
        // level would leave extra sprites at the last dx/dy used.
        for(int k = (GameData.bonusLevels[3] << 2) - 1; k >= 0; --k) {
            do {
                if (world.sprites[index].life <= 0) {
                    break;
                } else {
                    ++ index;
                }
            } while (index != world.firstIndex + 50 - 1);
            if (index == world.firstIndex + 50 - 1) {
                return;
            }
            initSpriteB(index);
            switch (k) {
				case 0: {
					world.sprites[index].phase = 0;
					dx = 24;
					dy = 0;
					break;
				}
				case 1: {
					world.sprites[index].phase = (byte) step;
					dx = 0;
					dy = 24;
					break;
				}
				case 2: {
					world.sprites[index].phase = (byte) (step * 2);
					dx = -24;
					dy = 0;
					break;
				}
				case 3: {
					world.sprites[index].phase = (byte) (step * 3);
					dx = 0;
					dy = -24;
					break;
				}
				case 4: {
					world.sprites[index].phase = (byte) (step * 2);
					dx = 56;
					dy = 24;
					break;
				}
				case 5: {
					world.sprites[index].phase = (byte) (step * 3);
					dx = -24;
					dy = 56;
					break;
				}
				case 6: {
					world.sprites[index].phase = (byte) (step * 4);
					dx = -56;
					dy = -24;
					break;
				}
				case 7:{
					world.sprites[index].phase = (byte) (step * 5);
					dx = 24;
					dy = -56;
					break;
				}
				case 8:{
					world.sprites[index].phase = (byte) (step * 4);
					dx = 24;
					dy = 56;
					break;
				}
				case 9:{
					world.sprites[index].phase = (byte) (step * 5);
					dx = -56;
					dy = 24;
					break;
				}
				case 10:{
					world.sprites[index].phase = (byte) (step * 6);
					dx = -24;
					dy = -56;
					break;
				}
				case 11:{
					world.sprites[index].phase = (byte) (step * 7);
					dx = 56;
					dy = -24;
					break;
				}
				case 12:{
					world.sprites[index].phase = (byte) (step * 6);
					dx = 0;
					dy = 88;
					break;
				}
				case 13:{
					world.sprites[index].phase = (byte) (step * 7);
					dx = -88;
					dy = 0;
					break;
				}
				case 14:{
					world.sprites[index].phase = (byte) (step * 8);
					dx = 0;
					dy = -88;
					break;
				}
				case 15:{
					world.sprites[index].phase = (byte) (step * 9);
					dx = 88;
					dy = 0;
					break;
				}
				case 16:{
					world.sprites[index].phase = (byte) (step * 14);
					dx = 24;
					dy = 24;
					break;
				}
				case 17:{
					world.sprites[index].phase = (byte) (step * 14);
					dx = 24;
					dy = -24;
					break;
				}
				case 18:{
					world.sprites[index].phase = (byte) (step * 14);
					dx = -24;
					dy = 24;
					break;
				}
				case 19:{
					world.sprites[index].phase = (byte) (step * 14);
					dx = -24;
					dy = -24;
					break;
				}
				case 20:{
					world.sprites[index].phase = (byte) (step * 19);
					dx = 56;
					dy = 56;
					break;
				}
				case 21:{
					world.sprites[index].phase = (byte) (step * 19);
					dx = 56;
					dy = -56;
					break;
				}
				case 22:{
					world.sprites[index].phase = (byte) (step * 19);
					dx = -56;
					dy = 56;
					break;
				}
				case 23:{
					world.sprites[index].phase = (byte) (step * 19);
					dx = -56;
					dy = -56;
				}
			}
			this.placeRelative(index, world.anchorIndex, dx, dy);
		}
	}
	public void initSpriteA(int index) {
		world.sprites[index].setType((short) 60);
		world.sprites[index].delay = 0;
		world.sprites[index].stage = 0;
		world.sprites[index].imageId = (short) (GameData.roll(1) + GameData.baseOffset());
		world.sprites[index].kind = 6;
		setUnitState(index, (byte) 1);
	}
	public void initSpriteB(int index) {
		world.sprites[index].setType((short) 62);
		world.sprites[index].delay = 0;
		world.sprites[index].stage = 0;
		world.sprites[index].imageId = (short) (GameData.roll(3) + GameData.baseOffset());
		world.sprites[index].kind = 6;
		setUnitState(index, (byte) 1);
	}
	// Places a sprite at an offset from the anchor, rotated by the anchor's direction.
	public void placeRelative(int index, int anchor, int first, int second) {
		if (world.sprites[anchor].dir == 0) {
			world.sprites[index].posX = world.sprites[anchor].posX + second;
			world.sprites[index].posY = world.sprites[anchor].posY - first;
		} else if (world.sprites[anchor].dir == 1) {
			world.sprites[index].posX = world.sprites[anchor].posX + first;
			world.sprites[index].posY = world.sprites[anchor].posY + second;
		} else if (world.sprites[anchor].dir == 2) {
			world.sprites[index].posX = world.sprites[anchor].posX - second;
			world.sprites[index].posY = world.sprites[anchor].posY + first;
		} else if (world.sprites[anchor].dir == 3) {
			world.sprites[index].posX = world.sprites[anchor].posX - first;
			world.sprites[index].posY = world.sprites[anchor].posY - second;
		}
		world.sprites[index].frame = 0;
	}
	public void updateSprites() {
		for(int k = this.activeCount - 1; k >= 0; --k) {
			int id = activeIds[k];
			world.sprites[id].update();
			// Cooldown and phase tick down only in state 41. In any other state they hold.
			if (this.activeState == 41) {
				if (world.sprites[id].cooldown > 0) {
					-- world.sprites[id].cooldown;
				}
				if (world.sprites[id].phase > 0) {
					-- world.sprites[id].phase;
				}
			}
		} // for
		// A new target is chosen only when the pending marker's life is exactly 0.
		if (pendingAction > -1) {
			if (world.sprites[pendingAction].life == 0) {
				this.updateTarget();
			} 
		}
		for(int k = 4; k >= 0; --k) {
			if(world.players[k].active == 0) continue;
			world.players[k].tick();
		}
	}
	public void collectVisible() {
		this.activeCount = 0;
		// Every index from the top of the window down to 0 is checked, so activeIds must hold
		// firstIndex + 50 entries. The margin is half a screen on each side of the 240x320 view.
		for(int k = world.firstIndex + 50 - 1; k >= 0; --k) {
			if (world.sprites[k].posX < world.camera.originX - 120 || world.sprites[k].posX > world.camera.originX + 240 + 120 || world.sprites[k].posY < world.camera.originY - 160 || world.sprites[k].posY > world.camera.originY + 320 + 160) {
				continue;
			}
			this.activeIds[activeCount ++] = k;
		} // for
		// Exchange sort that leaves activeIds in descending depth, with equal depths in descending
		// posY. It is quadratic in activeCount.
		for(int k = this.activeCount - 1; k > 0; --k) {
			for(int j = k - 1; j >= 0; --j) {
				if (world.sprites[this.activeIds[k]].depth > world.sprites[this.activeIds[j]].depth || this.world.sprites[this.activeIds[k]].depth == this.world.sprites[this.activeIds[j]].depth && this.world.sprites[this.activeIds[k]].posY > this.world.sprites[this.activeIds[j]].posY) {
					int swap = this.activeIds[k];
					this.activeIds[k] = this.activeIds[j];
					this.activeIds[j] = swap;
				}
			} // for
		} // for
	}
	public void refreshDisplayMode() {
		int type;
		// Bits 2 and 4 of controlFlags override mode. The mode 0 node check must stay before the
		// general 0-2 test, and mode 56 hits type 2 before the 46..56 range.
		if ((controlFlags & 2) == 2 || (controlFlags & 4) == 4) {
			type = 3;
		} else if (mode == 0 && NodeTable.nodes[31].value == 4 && NodeTable.nodes[32].value == 1) {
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
		// The loader is rebuilt only when the type changes. The old one is released and collected
		// before the new one is allocated.
		if (GameCanvas2.soundPlayer == null || GameCanvas2.soundPlayer.mode != type) {
			if (GameCanvas2.soundPlayer != null) {
				GameCanvas2.soundPlayer.release();
				GameCanvas2.soundPlayer = null;
			}
			System.gc();
			GameCanvas2.soundPlayer = new Loader();
		}
		if (GameCanvas2.soundPlayer.load(1, type)) {
			GameCanvas2.musicState = 2;
		}
	}
	/**
	 * Returns 1, -1 or 0 and is not symmetric. For example, (0, 2) gives 1 but (2, 0) gives -1. A
	 * first value of 8 or above 10 always gives 0.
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
	 * Returns code as a decimal string. Some codes add a suffix from slotTypes[selectedIndex2]:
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
	            // controlFlags is reset to 1 before any bit is ORed in, so bits from an earlier
	            // code never carry over.
	            controlFlags = 1;
                GameCanvas.currentSlot = (byte) 4;
                this.selectItem();
                if (code == 12) {
                    if (NodeTable.nodes[10].value == 1 && (NodeTable.nodes[9].value == 4 || NodeTable.nodes[20].value == 4)) {
                        GameCanvas.controlFlags |= 2;
                    }
                    return new StringBuffer().append(12).append("").toString();
                } else if (code == 9) {
                    if (GameData.slotTypes[selectedIndex2] == 0) {
						return new StringBuffer().append(9).append("").append('a').toString();
                    } else if (GameData.slotTypes[selectedIndex2] == 2) {
                        return new StringBuffer().append(9).append("").append('b').toString();
                    } else {
                        // The countdown is started only when it is not already running, so
                        // repeated calls do not restart it.
                        if (delayCounter == 0) {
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
				GameCanvas.currentSlot = (byte) 5;
				selectItem();
				if (code == 19) {
					if (GameData.slotTypes[selectedIndex2] == 0) {
						return new StringBuffer().append(19).append("").append('a').toString();
					} else if (GameData.slotTypes[selectedIndex2] == 2) {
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
				GameCanvas.currentSlot = (byte) 7;
				this.selectItem();
				if (GameData.slotTypes[selectedIndex2] == 0) {
				    if (code == 23) {
				        if (NodeTable.nodes[22].value == 1 && NodeTable.nodes[21].value == 4) {
				            GameCanvas.controlFlags |= 2;
				        }
				        return new StringBuffer().append(23).append("").append('a').toString();
                    }
					return new StringBuffer().append(code).append("").toString();
				} else if (GameData.slotTypes[selectedIndex2] == 2) {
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
					// For any code 20-23 with a slot type other than 0 or 2, the result is "23c".
					return new StringBuffer().append(23).append("").append("c").toString();
				}
			}
			case 26:
            case 27:
            case 28:
            case 29:
            case 30: {
				controlFlags = 1;
				GameCanvas.currentSlot = (byte) 8;
				this.selectItem();
				if (GameData.slotTypes[GameCanvas.selectedIndex2] == 0) {
				    if (code == 30) {
				        return new StringBuffer().append(30).append("").append('a').toString();
                    }
					return new StringBuffer().append(code).append("").toString();
				} else if (GameData.slotTypes[GameCanvas.selectedIndex2] == 2) {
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
					// For any code 26-30 with a slot type other than 0 or 2, the result is "30c".
					return new StringBuffer().append(30).append("").append('c').toString();
				}
			}
			case 0:
			case 1:
			case 2:
			case 24: {
				// These codes clear the selection and countdown state and keep code itself as
				// currentSlot.
				controlFlags = 0;
				GameCanvas.currentSlot = (byte) code;
				GameCanvas.selectedIndex2 = -1;
				dataFlag = 0;
				delayCounter = 0;
				return new StringBuffer().append(code).append("").toString();
			}
			case 3:
			case 4:
			case 5:
			case 6: {
				controlFlags = 1;
				GameCanvas.currentSlot = (byte) 3;
				selectItem();
				if (GameData.slotTypes[GameCanvas.selectedIndex2] == 0) {
				    if (code == 5 || code == 6) {
				        return new StringBuffer().append(code).append("").append('a').toString();
                    }
					return new StringBuffer().append(code).append("").toString();
				} else if (GameData.slotTypes[GameCanvas.selectedIndex2] == 2) {
                    if (code == 5 || code == 6) {
                        return new StringBuffer().append(code).append("").append('b').toString();
                    }
                    return new StringBuffer().append(code).append("").toString();
				} else {
					if (delayCounter == 0) {
						// Codes 3-6 use a longer countdown of 1800 instead of 1200. Codes 3 and 4
						// fall through to a plain code string.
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
			case 42:
			case 45:
			case 55: {
				controlFlags = 1;
				selectedIndex2 = -1;
				controlFlags |= 2;
				return new StringBuffer().append(code).append("").toString();
			}
			default: {
				controlFlags = 1;
				selectedIndex2 = -1;
				return new StringBuffer().append(code).append("").toString();
			}
		} // switch
	}
}
