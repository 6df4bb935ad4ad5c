public class TaskScheduler {
    /**
     * Row 1 of slotStates holds one of these negative states or a positive tick count. Row 0 holds
     * an index into steps, or STATE_EMPTY when the slot is free.
     */
    private static final int STATE_EMPTY   = -3;
    private static final int STATE_PENDING = -2;
    private static final int STATE_READY   = -1;
    private static final int STATE_DONE    = 0;
    // positive values: ticks remaining
    private static GameCanvas controller;
    private static int[][] slotStates;   // 2 rows × 15 slots
    private static int lastFilledSlot;   // state slot last filled by activateDependents
    private static short linkIndex;
    private static int cursor;
    private static int stepCount;
    private static ScriptStep[] steps;
    
    
    /**
     * All fields are static, so each new instance replaces the previous scheduler's state. The
     * arrays are allocated before reset() because reset() writes into them.
     */
    public TaskScheduler(GameCanvas controller) {
        TaskScheduler.controller = controller;
        steps = new ScriptStep[128];
        stepCount = 0;
        slotStates = new int[2][15];
        reset();
    }

    
    public static void reset() {
        releaseAllSlots();
        clearQueue();
    }

   
    public static void clearQueue() {
        for (int i = 0; i < steps.length; i++) {
            steps[i] = null;
        }
        stepCount = 0;
    }

    /**
     * The steps array holds 128 steps, and only clearQueue sets stepCount back to 0.
     */
    public static void addSlot(ScriptStep s) {
        steps[stepCount++] = s;
    }

   
    public static void releaseAllSlots() {
        for (int i = 0; i < 15; i++) {
            slotStates[0][i] = STATE_EMPTY;
            slotStates[1][i] = STATE_EMPTY;
        }
    }

    /**
     * PENDING becomes READY before the scan, so steps queued during this pass stay PENDING and
     * wait for the next call. A count reaching 0 turns DONE and is removed in the same pass, so
     * a slot set to 2 is freed on the second call.
     */
    public static void processDelayed() {
        for (int i = 0; i < 15; i++) {
            if (slotStates[1][i] == STATE_PENDING) {
                slotStates[1][i] = STATE_READY;
            }
        }
        for (cursor = 0; cursor < 15; cursor++) {
            switch (slotStates[1][cursor]) {
                case STATE_EMPTY:
                case STATE_PENDING:
                    continue;
                default:
                    if (slotStates[1][cursor] > 0) {
                        slotStates[1][cursor]--;
                    } else if (slotStates[1][cursor] == STATE_READY) {
                        // steps without a node run only when resultFlag is 1 (matchesFlags' -1 case)
                        if (steps[slotStates[0][cursor]].nodeIndex == -1) {
                            if (GameCanvas.resultFlag == 1) {
                                controller.runScriptCommand(steps[slotStates[0][cursor]], controller.findSpriteIndex(steps[slotStates[0][cursor]], -1, -1), -1);
                                // Only a slot still READY after runScriptCommand is marked done, so a
                                // state set at cursor meanwhile, such as through activateCurrent,
                                // is kept. A type -7 step stays READY and is evaluated again
                                // next pass.
                                if (steps[slotStates[0][cursor]].opcode != -7 && slotStates[1][cursor] == STATE_READY) {
                                    slotStates[1][cursor] = STATE_DONE;
                                }
                            }
                        } else if (NodeTable.nodes[steps[slotStates[0][cursor]].nodeIndex >>> 3].state == 4) {
                            // A step with a node runs only when that node is KIND_TERMINAL (4).
                            // The low three bits of nodeIndex are dropped to get the table index.
                            controller.runScriptCommand(steps[slotStates[0][cursor]], controller.findSpriteIndex(steps[slotStates[0][cursor]], -1, -1), -1);
                            if (steps[slotStates[0][cursor]].opcode != -7 && slotStates[1][cursor] == STATE_READY) {
                                slotStates[1][cursor] = STATE_DONE;
                            }
                        }
                    }
                    if (slotStates[1][cursor] == STATE_DONE) {
                        // nextIndex must be read before removeSlot, which sets row 0 to
                        // STATE_EMPTY and loses the step index.
                        linkIndex = steps[slotStates[0][cursor]].nextIndex;
                        removeSlot(cursor);
                        if (linkIndex > -1) {
                            activateDependents(linkIndex);
                        }
                    }
            }
        }
    }
   
    public static boolean processFlags() {
        boolean refresh = false;
        // The steps whose parent is 0 are queued first, so this scan already covers them.
        activateDependents(0);
        for (int i = 0; i < 15; i++) {
            // Row 0 is non-negative only for an occupied slot.
            if (slotStates[0][i] >= 0) {
                switch (steps[slotStates[0][i]].opcode) {
                    // A -9 step stays queued and only requests a refresh through the return
                    // value.
                    case -9:
                        refresh = true;
                        break;
                    case -4:
                    case -28:
                    case -23:
                    case -29:
                        NodeTable.Node target = NodeTable.nodes[steps[slotStates[0][i]].nodeIndex >>> 3];
                        if (target.state == 4) {
                            controller.runScriptCommand(steps[slotStates[0][i]], controller.findSpriteIndex(steps[slotStates[0][i]], -1, -1), -1);
                            ScriptStep finished = steps[slotStates[0][i]];
                            linkIndex = finished.nextIndex;
                            removeSlot(i);
                            if (linkIndex > -1) {
                                activateDependents(linkIndex);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return refresh;
    }

    
    /**
     * Queues the steps whose parent field equals -2, and returns true if any was queued.
     */
    public static boolean activateQueued() {
        return activateDependents(STATE_PENDING);
    }

   
    /**
     * Returns false as soon as any occupied slot's step node passes matchesFlags with 0.
     */
    public static boolean allIdle() {
        for (int i = 0; i < 15; i++) {
            if (slotStates[0][i] != STATE_EMPTY && controller.matchesFlags(steps[slotStates[0][i]].nodeIndex, 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A positive value makes the slot at cursor wait that many processDelayed calls.
     */
    public static void activateCurrent(int state) {
        slotStates[1][cursor] = state;
    }

   
    public static void checkNavigation(int idx) {
        if (idx > -1) {
            activateDependents(idx);
        }
    }

   
    /**
     * Returns the step in the slot that activateDependents filled last and points cursor at it.
     * Returns null when the removed step's nextIndex is below 0 or its group queues nothing.
     */
    public static ScriptStep removeCurrent(int index) {
        linkIndex = steps[slotStates[0][index]].nextIndex;
        removeSlot(index);
        if (linkIndex > -1 && activateDependents(linkIndex)) {
            cursor = lastFilledSlot;
            return steps[slotStates[0][cursor]];
        }
        return null;
    }

   
    public static int currentSlot() {
        return cursor;
    }


    private static void removeSlot(int index) {
        slotStates[0][index] = STATE_EMPTY;
        slotStates[1][index] = STATE_EMPTY;
    }

  
    /**
     * A type -5 step takes no slot. It recurses into altIndex when its node is KIND_TERMINAL,
     * otherwise into nextIndex. Every other match except type -1 takes the lowest empty slot as
     * PENDING.
     */
    private static boolean activateDependents(int parentId) {
        boolean acted = false;
        for (int i = 0; i < stepCount; i++) {
            if (steps[i].parent == parentId && steps[i].opcode != -1) {
                if (steps[i].opcode == -5) {
                    if ((NodeTable.nodes[steps[i].nodeIndex >>> 3]).state == 4) {
                        if (steps[i].altIndex != -1) {
                            acted |= activateDependents(steps[i].altIndex);
                        }
                    } else if (steps[i].nextIndex != -1) {
                        acted |= activateDependents(steps[i].nextIndex);
                    }
                } else {
                    lastFilledSlot = 0;
                    while (slotStates[1][lastFilledSlot] != STATE_EMPTY) {
                        lastFilledSlot++;
                    }
                    slotStates[0][lastFilledSlot] = i;
                    slotStates[1][lastFilledSlot] = STATE_PENDING;
                    acted = true;
                }
            }
        }
        return acted;
    }
}
