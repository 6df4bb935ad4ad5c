import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable
{
	GameCanvas2 game;
	World world;
	Hud hud;

	private int pendingAction2;
	protected int state;
	protected int baseState;

	public static int endSoundId, bonus;
	public static byte mode, currentBank;

	private int activeCount, lastResult;
	private int subIndex;
	private int cursorY;
	public int[] buffer;


	public int comboCount;
	public short characterId;

	public byte keyState;
	public int alertTimer;
	public static byte difficulty;

	private int messageTimer;
	private String message;

	public static boolean actionPending, inGame;

	public static int selectedIndex2;

	public static byte keyHeld;

	public int cityId, targetIndex;
	public int cycleStart;

	public int labelColor;

	public static int lastTarget;
	private int[] boundsB;
	private int[] pathBuffer;
	private int frameCounter;
	private int secondaryDistance;



	// Pushes sprite w1 back out of the blocking sides (flags) of sprite w2
	public void collideWith(int w1, int w2)
	{
		// A kind 10 sprite in state 3 never blocks.
		if ((world.sprites[w2].kind == 10) && (world.sprites[w2].state == 3)) return;


		// A side pushes only if w1's edge was outside w2 before this step, taking x - target and y
		// - anchor as the step's movement. x and y are centre points. With w2.bounds[1] at 100 and
		// w1 width 16, x becomes 92, so w1's right edge meets 100.
		if (((world.sprites[w2].flags & 1) == 1) && (world.sprites[w1].x > world.sprites[w1].target) && ((world.sprites[w1].bounds[1] + world.sprites[w1].bounds[3] - (world.sprites[w1].x - world.sprites[w1].target)) <= world.sprites[w2].bounds[1])) world.sprites[w1].x = (world.sprites[w2].bounds[1] - (world.sprites[w1].bounds[3] >> 1));

		if (((world.sprites[w2].flags & 4) == 4) && (world.sprites[w1].x < world.sprites[w1].target) && ((world.sprites[w1].bounds[1] + world.sprites[w1].target - world.sprites[w1].x) >= (world.sprites[w2].bounds[1] + world.sprites[w2].bounds[3]))) world.sprites[w1].x = (world.sprites[w2].bounds[1] + world.sprites[w2].bounds[3] + (world.sprites[w1].bounds[3] >> 1));

		if (((world.sprites[w2].flags & 2) == 2) && (world.sprites[w1].y < world.sprites[w1].anchor) && ((world.sprites[w1].bounds[0] + world.sprites[w1].anchor - world.sprites[w1].y) >= (world.sprites[w2].bounds[0] + world.sprites[w2].bounds[2]))) world.sprites[w1].y = (world.sprites[w2].bounds[0] + world.sprites[w2].bounds[2] + (world.sprites[w1].bounds[2] >> 1));

		if (((world.sprites[w2].flags & 8) == 8) && (world.sprites[w1].y > world.sprites[w1].anchor) && ((world.sprites[w1].bounds[0] + world.sprites[w1].bounds[2] - (world.sprites[w1].y - world.sprites[w1].anchor)) <= world.sprites[w2].bounds[0])) world.sprites[w1].y = (world.sprites[w2].bounds[0] - (world.sprites[w1].bounds[2] >> 1));
	}


	public void announceItem(int w)
	{
		GameBalance.boostStat(world.sprites[w].kind);
		// A rare hit returns before the normal roll, so one call grants at most one item.
		// boostStat runs either way.
		short id = GameBalance.tryTriggerRare(world.sprites[w].kind);
		if (id > -1)
		{
			GameData.addItem(id, 1);
			addMessage(new StringBuffer().append(GameStrings.resultMessages[1]).append(GameStrings.gemItemNames[id]).toString());
			return;
		}

		id = GameBalance.rollEvent(world.sprites[w].kind, world.sprites[w].variant);
		if (id > -1)
		{
			GameData.addItem(id, 1);
			addMessage(new StringBuffer().append(GameStrings.resultMessages[1]).append(GameStrings.gemItemNames[id]).toString());
		}
	}


	public void moveTowardTarget(int w)
	{
		// Only states 3 and 4 act, and goal must hold a sprite index. State 3 is raised to 4
		// before moving.
		if ((world.sprites[w].state != 3) && (world.sprites[w].state != 4)) return;
		if (world.sprites[w].goal == -1) return;
		if (world.sprites[w].state == 3) setUnitState(w, (byte) 4);

		// Each branch steps the sprite away from its goal sprite on the axis with the larger gap.
		// Only if that step succeeds does it also step on the other axis.
		if (java.lang.Math.abs(world.sprites[w].y - world.sprites[world.sprites[w].goal].y) > java.lang.Math.abs(world.sprites[w].x - world.sprites[world.sprites[w].goal].x))
		{
			if (world.sprites[w].y > world.sprites[world.sprites[w].goal].y)
			{
				if (tryMove(w, world.sprites[w].y + world.sprites[w].speed, world.sprites[w].x, world.sprites[w].speed))
				{
					if (world.sprites[w].x > world.sprites[world.sprites[w].goal].x) tryMove(w, world.sprites[w].y, world.sprites[w].x + world.sprites[w].speed, world.sprites[w].speed);
					else tryMove(w, world.sprites[w].y, world.sprites[w].x - world.sprites[w].speed, world.sprites[w].speed);
				}
			}
			else if (tryMove(w, world.sprites[w].y - world.sprites[w].speed, world.sprites[w].x, world.sprites[w].speed))
			{
				if (world.sprites[w].x > world.sprites[world.sprites[w].goal].x) tryMove(w, world.sprites[w].y, world.sprites[w].x + world.sprites[w].speed, world.sprites[w].speed);
				else tryMove(w, world.sprites[w].y, world.sprites[w].x - world.sprites[w].speed, world.sprites[w].speed);
			}
		}
		else if (world.sprites[w].x > world.sprites[world.sprites[w].goal].x)
		{
			if (tryMove(w, world.sprites[w].y, world.sprites[w].x + world.sprites[w].speed, world.sprites[w].speed))
				if (world.sprites[w].y > world.sprites[world.sprites[w].goal].y) tryMove(w, world.sprites[w].y + world.sprites[w].speed, world.sprites[w].x, world.sprites[w].speed);
				else tryMove(w, world.sprites[w].y - world.sprites[w].speed, world.sprites[w].x, world.sprites[w].speed);
		}
		else if (tryMove(w, world.sprites[w].y, world.sprites[w].x - world.sprites[w].speed, world.sprites[w].speed))
		{
			if (world.sprites[w].y > world.sprites[world.sprites[w].goal].y) tryMove(w, world.sprites[w].y + world.sprites[w].speed, world.sprites[w].x, world.sprites[w].speed);
			else tryMove(w, world.sprites[w].y - world.sprites[w].speed, world.sprites[w].x, world.sprites[w].speed);
		}
	}


	// speed > -1: step toward (targetY, targetX); otherwise move by the given offsets
	public boolean tryMove(int w, int targetY, int targetX, int speed)
	{
		if ((speed > -1) && (world.sprites[w].y == targetY) && (world.sprites[w].x == targetX)) return false;


		// Set only when it differs from the current animation.
		if (world.sprites[w].animation != 8 + world.sprites[w].facing) world.sprites[w].setAnimation(8 + world.sprites[w].facing); //Get move animation data

		pathBuffer = world.sprites[w].getFrameData(52);


		if (speed > -1)
		{
			if (world.sprites[w].y == targetY)
			{
				frameCounter = 0;
				secondaryDistance = speed;
			}
			else if (world.sprites[w].x == targetX)
			{
				frameCounter = speed;
				secondaryDistance = 0;
			}
			else
			{
				// Up to stage 3 a sprite moves on one axis at a time, keeping the axis it faces
				// along: facings 0 and 2 move on x, 1 and 3 on y.
				if (world.sprites[w].stage <= 3)
				{
					switch (world.sprites[w].facing)
					{
					case 0	:
					case 2	:
						if (world.sprites[w].x != targetX)
						{
							frameCounter = 0;
							secondaryDistance = speed;
						}
						else
						{
							frameCounter = speed;
							secondaryDistance = 0;
						}
						break;
					case 1	:
					case 3	:
						if (world.sprites[w].y != targetY)
						{
							frameCounter = speed;
							secondaryDistance = 0;
						}
						else
						{
							frameCounter = 0;
							secondaryDistance = speed;
						}
						break;
					}
				}
				else
				{
					// In stages above 3 the step is split in proportion to the remaining gaps. For
					// speed 6, dx 4 and dy 8 that gives 2 on x and 4 on y. Both gaps are nonzero
					// here because the equal-axis cases were taken above, so the divisor is never
					// zero.
					secondaryDistance = (speed * java.lang.Math.abs(targetX - world.sprites[w].x)) / (java.lang.Math.abs(targetY - world.sprites[w].y) + java.lang.Math.abs(targetX - world.sprites[w].x));
					frameCounter = speed - secondaryDistance;
				}
			}


			if (secondaryDistance != 0)
				if (world.sprites[w].x > targetX)
				{
					// The step is clamped so it never passes the goal. A turn calls setUnitState
					// with the same state to refresh the facing.
					world.sprites[w].x = java.lang.Math.max(targetX, world.sprites[w].x - world.computeStep(pathBuffer, 0, secondaryDistance, world.sprites[w].moveStep));

					if (world.sprites[w].facing != 0)
					{
						world.sprites[w].facing = 0;
						setUnitState(w, world.sprites[w].state);
					}
				}
				else if (world.sprites[w].x < targetX)
				{
					world.sprites[w].x = java.lang.Math.min(targetX, world.sprites[w].x + world.computeStep(pathBuffer, 2, secondaryDistance, world.sprites[w].moveStep));

					if (world.sprites[w].facing != 2)
					{
						world.sprites[w].facing = 2;
						setUnitState(w, world.sprites[w].state);
					}
				}

			// Below stage 3, if x still equals target after the horizontal part, the whole speed
			// goes to the y axis instead.
			if ((world.sprites[w].stage < 3) && (world.sprites[w].y != targetY) && (world.sprites[w].x == world.sprites[w].target))
			{
				frameCounter = speed;
				secondaryDistance = 0;
			}



			if (frameCounter != 0)
				if (world.sprites[w].y > targetY)
				{
					world.sprites[w].y = java.lang.Math.max(targetY, world.sprites[w].y - world.computeStep(pathBuffer, 3, frameCounter, world.sprites[w].moveStep));

					if (world.sprites[w].facing != 3)
					{
						world.sprites[w].facing = 3;
						setUnitState(w, world.sprites[w].state);
					}
				}
				else if (world.sprites[w].y < targetY)
				{
					world.sprites[w].y = java.lang.Math.min(targetY, world.sprites[w].y + world.computeStep(pathBuffer, 1, frameCounter, world.sprites[w].moveStep));

					if (world.sprites[w].facing != 1)
					{
						world.sprites[w].facing = 1;
						setUnitState(w, world.sprites[w].state);
					}
				}
		}
		else
		{
			// With speed -1, targetY and targetX are signed offsets, not a goal. Directions are 1
			// for +y, 3 for -y, 2 for +x and 0 for -x.
			frameCounter = targetY;
			secondaryDistance = targetX;

			if (frameCounter > 0) world.sprites[w].y += world.computeStep(pathBuffer, 1, frameCounter, world.sprites[w].moveStep);
			else if (frameCounter < 0) world.sprites[w].y -= world.computeStep(pathBuffer, 3, -frameCounter, world.sprites[w].moveStep);

			if (secondaryDistance > 0) world.sprites[w].x += world.computeStep(pathBuffer, 2, secondaryDistance, world.sprites[w].moveStep);
			else if (secondaryDistance < 0) world.sprites[w].x -= world.computeStep(pathBuffer, 0, -secondaryDistance, world.sprites[w].moveStep);
		}


		// True only while the sprite moved this call and has not reached the goal. Reaching it, or
		// standing on target and anchor, gives false.
		if ((speed > -1) && (world.sprites[w].y == targetY) && (world.sprites[w].x == targetX)) return false;

		if ((world.sprites[w].y == world.sprites[w].anchor) && (world.sprites[w].x == world.sprites[w].target)) return false;


		return true;
	}


	public boolean advanceWander(int w)
	{
		if (world.sprites[w].route == -1)
			switch (world.sprites[w].facing)
			{
			case 0	:
				// The goal lies one unit beyond a full step, so tryMove cannot report arrival.
				// False here means the sprite was blocked, and updateAi then turns it.
				return tryMove(w, world.sprites[w].y, world.sprites[w].x - world.sprites[w].speed - 1, world.sprites[w].speed);
			case 1	:
				return tryMove(w, world.sprites[w].y + world.sprites[w].speed + 1, world.sprites[w].x, world.sprites[w].speed);
			case 2	:
				return tryMove(w, world.sprites[w].y, world.sprites[w].x + world.sprites[w].speed + 1, world.sprites[w].speed);
			case 3	:
				return tryMove(w, world.sprites[w].y - world.sprites[w].speed - 1, world.sprites[w].x, world.sprites[w].speed);
			}
		else return tryMove(w, world.routes[world.sprites[w].route].x, world.routes[world.sprites[w].route].y, world.sprites[w].speed);

		return false;
	}


	public void updateAi(int w)
	{
		// Idle sprites (state 3) start wandering at a 1 in 10 chance per call and fall back at 1
		// in 100 below.
		if ((world.sprites[w].state == 3) && (MathUtil.nextInt(10) == 0)) setUnitState(w, (byte) 4);

		if (world.sprites[w].state == 4)
		{
			// Leaving the box of half-width range around goalX (on y) and goalY (on x) starts a
			// return trip. The trip lasts until tryMove stops it by arrival or blocking.
			if (((world.sprites[w].y - world.sprites[w].goalX) > world.sprites[w].range) || ((world.sprites[w].goalX - world.sprites[w].y) > world.sprites[w].range) || ((world.sprites[w].x - world.sprites[w].goalY) > world.sprites[w].range) || ((world.sprites[w].goalY - world.sprites[w].x) > world.sprites[w].range)) world.sprites[w].moving = true;
			if (world.sprites[w].moving)
			{
				if (!tryMove(w, world.sprites[w].goalX, world.sprites[w].goalY, world.sprites[w].speed)) world.sprites[w].moving = false;
			}
			else
			{
				// Now and then, or when blocked, pick a random new facing
				if (((game.frameCount % (18 + (w & 3))) == 0) && (MathUtil.nextInt(3) == 0))
				{
					// The frame test above uses w & 3, so the period is 18 to 21 and sprites do
					// not all turn together.
					world.sprites[w].facing = (byte) MathUtil.nextInt(4);
					setUnitState(w, world.sprites[w].state);
				}
				if (!advanceWander(w))
				{
					world.sprites[w].facing = (byte) MathUtil.nextInt(4);
					setUnitState(w, world.sprites[w].state);
				}
				if (MathUtil.nextInt(100) == 0) setUnitState(w, (byte) 3);
			}
		}
	}


	/**
	 * flags packs the required state in bits 0-1, a need for actionPending in bit 2 and a node
	 * index from bit 3 up. -1 instead checks keyHeld. For example 46 asks for state 2, a pending
	 * action and node 5 in state 4.
	 */
	public boolean matchesFlags(int flags, int state)
	{
		switch (flags)
		{
		case -1	:
			if (keyHeld == 1) return true;
			return false;
		}

		if ((flags & 0x03) != state) return false;

		if ((flags & 0x04) == 4)
		{
			if (!actionPending) return false;

			if (NodeTable.nodes[flags >>> 3].state == 4) return true;
			return false;
		}

		if (NodeTable.nodes[flags >>> 3].state == 4) return true;
		return false;
	}


	/**
	 * Target -1 means the caller's own sprite (index2). A non-negative target is a sprite id
	 * looked up in the world, with index returned when it is absent or for other negative values.
	 */
	public int findSpriteIndex(Sprite s, int index, int index2)
	{
		if (s.target == -1) return index2;

		if (s.target >= 0)
		{
			for (int i = 0;i < world.spriteCount;i++)
				if (world.sprites[i].id == s.target) return i;

			return index;
		}

		return index;
	}


	public void runScriptCommand(Sprite s, int index, int index2)
	{
		switch (s.opcode)
		{
		case -33 :
			NodeTable.flags[s.value] = 1;
			break;
		case -32 :
			// Script key ids are shifted past eventNames.length. Target 0 queues type 1, anything
			// else type 2.
			if (s.target == 0) this.enqueueKey(s.value + GameData2.eventNames.length, (byte) 1);
			else this.enqueueKey(s.value + GameData2.eventNames.length, (byte) 2);
			break;
		case -31 :
			if (NodeTable.nodes[s.value].state == 2) NodeTable.nodes[s.value].state = 3;
			break;
		case -30 :
			if (NodeTable.isOpenLeaf(s.value))
			{
				state = 41;
				game.targetState = 50;
			}
			break;
		case -29 :
			for (short i = 0;i < world.spriteCount;i++)
				if (world.sprites[i].id == s.target)
				{
					world.sprites[i].facing = (byte) s.value;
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
			// Ignored while messageTimer is nonzero.
			if (messageTimer == 0)
			{
				if (s.target == -1) characterId = world.sprites[index2].id;
				else characterId = s.target;

				comboCount = index2;

				buffer = GameBalance.listEligibleEvents(GameCanvas.currentBank, this.characterId);

				if (buffer[0] == 1)
				{
					lastResult = GameBalance.rollEvent(GameCanvas.currentBank, this.characterId);

					if (lastResult > -1)
					{
						cursorY = -1;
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
			if (game.soundPlayer != null)
			{
				// The old loader is closed and dropped before gc and the new load, so two are
				// never held at once. musicState changes only when the load succeeds.
				game.soundPlayer.close();
				game.soundPlayer = null;
			}
			java.lang.System.gc();

			game.soundPlayer = new Loader();
			if (game.soundPlayer.load(1, s.value)) game.musicState = 2;
			break;
		case -22 :
			GameData.slotUsed[s.target] = (byte) s.value;

			if (GameData.slotUsed[s.target] == 1)
			{
				GameData.slotValue[s.target] = GameCanvas2.currentTime;
				GameData.slotTime[s.target] = GameCanvas2.currentTime;

				this.enqueueKey(s.target, (byte) 2);
			}
			break;
		case -21 :
			message = GameStrings.journalEntries[s.value];
			state = 47;
			break;
		case -20 :
			alertTimer = 5;
			break;
		case -18 :
			world.sprites[index].commandId = (byte) s.value;
			setUnitState(index, (byte) 6);
			break;
		case -16 :
			GameData.addItem(s.target, s.value);
			addMessage(new StringBuffer().append(GameStrings.gemItemNames[s.target]).append(GameStrings.resultMessages[1]).toString());
			break;
		case -13 :
			short id;
			// value must match some route id; the search has no bound and runs off the array
			// otherwise.
			for (id = 0;s.value != world.routes[id].id;id++);
			world.sprites[index].route = id;
			if (world.sprites[index].stage <= 3) setUnitState(index, (byte) 4);
			break;
		case -12 :
			addMessage(GameStrings.resultMessages[s.value]);
			break;
		case -11 :
			adjustHealth(index, s.value);
			if (world.sprites[index].hp > 0);
			break;
		case -10 :
			state = 41;
			break;
		case -9 :
			state = 46;
			break;
		case -8 :
			pendingAction2 = 51;
			game.timer = 2;
			break;
		case -7 :
			lastResult = s.value;
			cursorY = hud.getCursor();
			state = 45;
			break;
		case -6 :
			hud.setCurrentState(s.value);
			break;
		case -5 :
			hud.wakeIfPositive(s.value);
			break;
		case -4 :
			setUnitState(index, (byte) s.value);
			break;
		case -3 :
			mode = (byte) s.value;
			bonus = s.target;
			state = 40;
			break;
		case -2 :
			state = 43;
			break;
		// Ends at once, without marking nodes or advancing mode.
		case -1	:
			return;
		}

		// Opcodes 1 to 37 mark that node done (state 4) and fire its event hook.
		if(s.opcode > 0 && s.opcode < 38)
		{
			NodeTable.nodes[s.opcode].state = 4;
			onEventFlag(s.opcode);
		}

		// Mode 1 becomes 2 and mode 3 becomes 0 after a run; other modes stay.
		if (s.mode == 1) s.mode = 2;
		else if (s.mode == 3) s.mode = 0;
	}


	public void onEventFlag(int flag)
	{
		if (flag == 1) GameData.mainStep = 1;
		else if (flag == 2) this.enqueueKey(13 + GameData2.eventNames.length, (byte) 1);
		else if (flag == 15)
		{
			GameData.slotUsed[selectedIndex2] = 2;
			GameData.slotTime[selectedIndex2] = GameCanvas2.currentTime;
			// slotTime is set to now and slotValue to now plus the unit's cost.
			GameData.slotValue[selectedIndex2] = GameCanvas2.currentTime + GameData2.unitCosts[selectedIndex2];

			setUnitState(targetIndex, (byte) 2);
		}
		else if (flag == 25)
		{
			GameData.mainStep = 3;
			this.enqueueKey(15 + GameData2.eventNames.length, (byte) 1);
		}
		else if (flag == 26) GameData.tutorialStep = 3;
		else if (flag == 31)
		{
			GameData.mainStep = 4;
			this.enqueueKey(16 + GameData2.eventNames.length, (byte) 1);
		}
	}


	public void adjustHealth(int w, int change)
	{
		// Only living sprites change, so the death branch runs once. A change of 0 still counts as
		// a hit.
		if (world.sprites[w].hp > 0)
		{
			int oldHP = world.sprites[w].hp;

			if (w == world.playerIndex)
			{
				// The player's cap is maxHp plus the score, and the result is mirrored to
				// scoreBuffer[0]. With maxHp 50, score 10, hp 55 and +20 the player ends at 60.
				world.sprites[w].hp = java.lang.Math.max(0, java.lang.Math.min(world.sprites[w].maxHp + GameData.getScore(), world.sprites[w].hp + change));
				GameData.scoreBuffer[0] = world.sprites[w].hp;
			}
			else world.sprites[w].hp = java.lang.Math.max(0, java.lang.Math.min(world.sprites[w].maxHp, world.sprites[w].hp + change));

			if (change <= 0)
			{
				if (world.sprites[w].hp > 0)
				{
					world.sprites[w].holdAnim = world.sprites[w].idleAnim;

					if (!world.sprites[w].engaged) world.sprites[w].engaged = true;
				}
				else
				{
					setUnitState(w, (byte) 8);

					if ((world.sprites[w].onStop.opcode != -1) && (world.sprites[w].onStop.mode == 1) && matchesFlags(world.sprites[w].onStop.commandId, 2))
					{
						// index is -1 when the stop script's target is below -1 or not found, so
						// commands that use index need a matching target.
						int index = findSpriteIndex(world.sprites[w].onStop, -1, w);
						runScriptCommand(world.sprites[w].onStop, index, w);
					}

					onSpriteStopped(w);
				}
			}
		}
	}


	public void endAnimation(int index, int index2)
	{
		// Only nodes 36 and 37 count down here; others go straight to handleEvent.
		if ((index >= 36) && (index < 38))
		{
			int index3 = 0;

			// waitTicks above 0 counts down, setting state 4 on reaching 0 and 1 otherwise. -1
			// always sets state 1, and 0 returns without effect.
			if (NodeTable.nodes[index].waitTicks > 0)
			{
				NodeTable.nodes[index].waitTicks--;

				if (NodeTable.nodes[index].waitTicks == 0) NodeTable.nodes[index].state = 4;
				else NodeTable.nodes[index].state = 1;
			}
			else if (NodeTable.nodes[index].waitTicks == -1) NodeTable.nodes[index].state = 1;
			else return;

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

			refreshSpriteStates();
		}
		else handleEvent(index);
	}


	public void onIdle(int w)
	{
	}


	public void handleEvent(int event)
	{
		switch (event)
		{
		}
	}


	public void onSpriteStopped(int w)
	{
	}


	public void refreshSpriteStates()
	{
		// Only stage 3 sprites are updated. A rare event wins over a standard one, and -1 means
		// neither.
		for (int i = 0;i < world.spriteCount;i++)
			if (world.sprites[i].stage == 3)
				if (GameBalance.hasRareEvent(mode, world.sprites[i].id)) world.sprites[i].rareState = 0;
				else if (GameBalance.hasStandardEvent(mode, world.sprites[i].id)) world.sprites[i].rareState = 1;
				else world.sprites[i].rareState = -1;
	}
}
