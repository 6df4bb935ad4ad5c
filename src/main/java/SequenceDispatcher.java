/**
 * Queues the scripted step sequence for the current game mode.
 */
public final class SequenceDispatcher {
    /**
     * Picks the step sequence from GameCanvas.mode; a mode with no case here enqueues nothing. In
     * the choice-driven modes (6, 23, 9, 30, 19) a type 0 entry runs that mode's sequence, type 1
     * jumps to label siteIndex + 3 (site 2 gives label 5), and any other type enqueues
     * nothing. The selected site must lie inside ChoiceTable.types or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void dispatchState() {
        // Each case body calls one builder, or for modes 6, 23, 9, 30 and 19 first reads
        // ChoiceTable.types at GameCanvas.siteIndex. Modes without a case, such as 3 or 50, leave
        // the switch and queue no step. Every case body ends in break, so the written order of the
        // cases has no effect on which builder runs.
        switch (GameCanvas.mode) {
            case 0:
                // Mode 0 leaves the choice of steps to queueStartSequence. That method picks among
                // its branches from NodeTable node states alone and never reads ChoiceTable or
                // siteIndex, so the selected site cannot make it throw.
                queueStartSequence();
                break;
            case 6:
                // A type 0 site does not by itself guarantee the long mode 6 chain.
                // queueMode6Sequence checks nodes[2].state again and queues only the three
                // fallback steps when that state is not 1.
                if (ChoiceTable.types[GameCanvas.siteIndex] == 0) {
                    queueMode6Sequence();
                    // Leaving the switch here means the type 1 test below is reached only when the
                    // type is not 0, so one site never queues both a sequence and a jump.
                    break;
                }
                // The array is read again instead of being kept in a local. Both reads use the
                // same GameCanvas.siteIndex, so they agree unless the array changes in between.
                // Example: siteIndex 4 with type 1 queues one jump step whose value is 7.
                if (ChoiceTable.types[GameCanvas.siteIndex] == 1) {
                    // Because the label is siteIndex + 3, a choice never jumps to labels 0 to 2
                    // from here.
                    queueJump(GameCanvas.siteIndex + 3);
                }
                break;
            case 51:
                // Mode 51 has no type, node or flag check, so its two steps are queued on every
                // call in this mode.
                queueMode51Sequence();
                break;
            case 23:
                // Mode 23 adds a node gate on top of the choice type. Only a type 0 site with
                // nodes[22].state at 1 and nodes[21].state at 4 reaches queueMode23Sequence; any
                // other type 0 site gets the fallback block.
                if (ChoiceTable.types[GameCanvas.siteIndex] == 0) {
                    // Example: nodes[22] at 1 and nodes[21] at 4 give the full mode 23 steps.
                    // nodes[22] at 1 with nodes[21] at 3 gives the three fallback steps instead.
                    // Both outcomes need type 0 first.
                    if (NodeTable.nodes[22].state == 1 && NodeTable.nodes[21].state == 4) {
                        queueMode23Sequence();
                        break;
                    }
                    // This is the same three-step block that modes 9 and 30 queue for type 0 and
                    // that queueMode6Sequence queues when nodes[2].state is not 1.
                    queueFallbackSequence();
                    break;
                }
                if (ChoiceTable.types[GameCanvas.siteIndex] == 1) {
                    // Same label rule as mode 6. Site 0 jumps to label 3 and site 7 to label 10.
                    queueJump(GameCanvas.siteIndex + 3);
                }
                break;
            case 32:
                // Mode 32 reads only NodeTable.flags, never node states or the choice site. Some
                // of its steps are queued on every call.
                queueMode32Sequence();
                break;
            // Case 9 has no body, so mode 9 falls through into case 30 and both modes run the code
            // below.
            case 9:
            case 30:
                if (ChoiceTable.types[GameCanvas.siteIndex] == 0) {
                    // Unlike modes 6, 23 and 19, type 0 here never builds a mode-specific
                    // sequence. It goes straight to the fallback block.
                    queueFallbackSequence();
                    break;
                }
                if (ChoiceTable.types[GameCanvas.siteIndex] == 1) {
                    queueJump(GameCanvas.siteIndex + 3);
                }
                break;
            case 19:
                if (ChoiceTable.types[GameCanvas.siteIndex] == 0) {
                    // queueMode19Sequence has its own gate on nodes[15] and nodes[14]. When that
                    // gate fails it queues the fallback block, so a type 0 site in mode 19 can end
                    // up with the same steps as modes 9 and 30.
                    queueMode19Sequence();
                    break;
                }
                if (ChoiceTable.types[GameCanvas.siteIndex] == 1) {
                    queueJump(GameCanvas.siteIndex + 3);
                }
                break;
            case 1:
                // From here on, each case delegates without reading ChoiceTable, so
                // GameCanvas.siteIndex does not matter to these modes and cannot cause the array
                // exception.
                queueMode1Sequence();
                break;
            case 2:
                queueMode2Sequence();
                break;
            case 10:
                queueMode10Sequence();
                break;
            case 12:
                queueMode12Sequence();
                break;
            case 29:
                queueMode29Sequence();
                break;
            // queueMode44Sequence ends in a plain else, so every call in mode 44 queues at least
            // two steps.
            case 44:
                queueMode44Sequence();
                break;
            // queueMode24Sequence tests four node pairs in turn and queues nothing when none of
            // them matches.
            case 24:
                queueMode24Sequence();
                break;
            case 36:
                queueMode36Sequence();
                break;
            case 34:
                queueMode34Sequence();
                break;
            case 38:
                queueMode38Sequence();
                break;
            case 35:
                queueMode35Sequence();
                break;
            case 55:
                // Modes 55 and 56 have no gate and queue their full sequences on every call.
                queueMode55Sequence();
                break;
            case 56:
                queueMode56Sequence();
                break;
            case 37:
                queueMode37Sequence();
                break;
            case 40:
                queueMode40Sequence();
                break;
            case 33:
                queueMode33Sequence();
                break;
            case 42:
                queueMode42Sequence();
                break;
            case 45:
                queueMode45Sequence();
                break;
            case 31:
                queueMode31Sequence();
                break;
        }
    }
    /**
     * Enqueues a single step from state 0 that sets the program counter to label. It assigns no
     * nextIndex, unlike the PC steps with a nextIndex in queueMode10Sequence and queueMode31Sequence.
     */
    private static void queueJump(int label) {
        ScriptStep s = new ScriptStep();
        // The jump is placed in state 0 and sets no target. Only value carries the label.
        s.parent = 0;
        s.opcode = -21; // PC = label
        // value takes the label exactly as passed, with no range check here. dispatchState
        // supplies siteIndex + 3.
        s.value = label;
        TaskScheduler.addSlot(s);
    }
    /**
     * Tests node state pairs from the top and builds only the first branch whose condition holds,
     * so the order of branches decides priority. Example: nodes[31] at 4 with nodes[32] at 1 takes
     * the first branch even when nodes[1] is also 1. When no condition holds, nothing is queued.
     * Several branches end in a step whose positive opcode equals the index of the node tested for
     * state 1, such as opcode 29 after nodes[29].
     */
    private static void queueStartSequence() {
        // Same pairing as the other branches, nodes[32] at 1 and nodes[31] at 4, but written with
        // the state 4 test first. The && makes the written order of the two tests irrelevant to
        // the result.
        if (NodeTable.nodes[31].state == 4 &&
                NodeTable.nodes[32].state == 1) {
            // State 0 gets four steps before the chain starts: a clear on target 0, a print on
            // target 2, then a clear and a print both on target 8.
            ScriptStep s = new ScriptStep();
            s.parent = 0;
            s.opcode = -29; // clear var
            s.target = 0;
            s.value = 0;
            TaskScheduler.addSlot(s);

            ScriptStep e = new ScriptStep();
            e.parent = 0;
            e.opcode = -4; // print var block
            e.target = 2;
            e.value = 0;
            TaskScheduler.addSlot(e);

            ScriptStep ss = new ScriptStep();
            ss.parent = 0;
            ss.opcode = -29; // clear var
            ss.target = 8;
            ss.value = 0;
            TaskScheduler.addSlot(ss);

            ScriptStep sss = new ScriptStep();
            sss.parent = 0;
            sss.opcode = -4; // print var block
            sss.target = 8;
            sss.value = 3;
            TaskScheduler.addSlot(sss);

            // s4 starts the nextIndex chain 0, 1, 2, 3. s4 names 1, s5 names 2 and s6 names 3, and
            // state 3 holds only the -3 step with target 0 and value 0.
            ScriptStep s4 = new ScriptStep();
            s4.parent = 0;
            s4.nextIndex = 1;
            s4.opcode = -9; // state machine transition start
            TaskScheduler.addSlot(s4);

            ScriptStep s5 = new ScriptStep();
            s5.parent = 1;
            s5.nextIndex = 2;
            s5.opcode = -7; // emit text id 75
            s5.value = 75;
            TaskScheduler.addSlot(s5);

            ScriptStep s6 = new ScriptStep();
            s6.parent = 2;
            s6.nextIndex = 3;
            s6.opcode = -10; // goto predicate
            TaskScheduler.addSlot(s6);

            // s7 shares state 2 with s6 but sets no nextIndex. Its opcode 32 matches nodes[32],
            // the node this branch's gate tests for 1.
            ScriptStep s7 = new ScriptStep();
            s7.parent = 2;
            s7.opcode = 32;
            TaskScheduler.addSlot(s7);

            ScriptStep s8 = new ScriptStep();
            s8.parent = 3;
            s8.opcode = -3; // append slot to buffer
            s8.target = 0;
            s8.value = 0;
            TaskScheduler.addSlot(s8);

        } else if (NodeTable.nodes[29].state == 1 && NodeTable.nodes[28].state == 4) {
            // Reached only when the first gate fails. This gate and closing opcode 29 match the
            // second branch of queueMode24Sequence, and text 67 is reused by queueMode42Sequence.
            ScriptStep s = new ScriptStep();
            s.parent = 0;
            s.opcode = -29; // clear var
            s.target = 0;
            s.value = 0;
            TaskScheduler.addSlot(s);

            // The text step here sets no nextIndex, and all three steps sit in state 0, so this
            // branch builds no chain at all.
            ScriptStep s6 = new ScriptStep();
            s6.parent = 0;
            s6.opcode = -7; // emit text id 67
            s6.value = 67;
            TaskScheduler.addSlot(s6);

            ScriptStep s7 = new ScriptStep();
            s7.parent = 0;
            s7.opcode = 29;
            TaskScheduler.addSlot(s7);

        } else if (NodeTable.nodes[27].state == 1 && NodeTable.nodes[26].state == 4) {
            // Differs from the previous branch only in the clear's value (3 instead of 0), the
            // text (66) and the closing opcode (27, matching nodes[27]).
            ScriptStep s = new ScriptStep();
            s.parent = 0;
            s.opcode = -29; // clear var
            s.target = 0;
            s.value = 3;
            TaskScheduler.addSlot(s);

            ScriptStep s6 = new ScriptStep();
            s6.parent = 0;
            s6.opcode = -7; // emit text id 66
            s6.value = 66;
            TaskScheduler.addSlot(s6);

            ScriptStep s7 = new ScriptStep();
            s7.parent = 0;
            s7.opcode = 27;
            TaskScheduler.addSlot(s7);

        } else if ((NodeTable.nodes[33].state == 1) && (NodeTable.nodes[22].state == 4 || NodeTable.nodes[5].state == 4)) {
            // The inner parentheses make this gate nodes[33] at 1 plus at least one of nodes[22]
            // or nodes[5] at 4. Example: nodes[33] 1, nodes[22] 0 and nodes[5] 4 match. nodes[33]
            // 1 with neither node at 4 does not.
            ScriptStep s = new ScriptStep();
            s.parent = 0;
            s.opcode = -29; // clear var
            s.target = 0;
            s.value = 3;
            TaskScheduler.addSlot(s);

            ScriptStep s6 = new ScriptStep();
            s6.parent = 0;
            s6.opcode = -7; // emit text id 61
            s6.value = 61;
            TaskScheduler.addSlot(s6);

            ScriptStep s7 = new ScriptStep();
            s7.parent = 0;
            s7.opcode = 33;
            TaskScheduler.addSlot(s7);

        } else if (NodeTable.nodes[23].state == 1 && NodeTable.nodes[19].state == 4) {
            // Two steps only: a -32 step with target 0 and value 9, and closing opcode 23, which
            // matches nodes[23] in the gate. No clear step is queued in this branch.
            ScriptStep s = new ScriptStep();
            s.parent = 0;
            s.opcode = -32; // print var to buffer
            s.target = 0;
            s.value = 9;
            TaskScheduler.addSlot(s);

            ScriptStep s6 = new ScriptStep();
            s6.parent = 0;
            s6.opcode = 23;
            TaskScheduler.addSlot(s6);

        } else if (NodeTable.nodes[19].state == 1 && NodeTable.nodes[20].state == 1 && NodeTable.nodes[18].state == 4) {
            // The same three-node gate opens the long branch of queueMode2Sequence. Because
            // nodes[19] must be 1 here, this branch cannot overlap with the previous one, which
            // needs nodes[19] at 4.
            ScriptStep ss = new ScriptStep();
            ss.parent = 0;
            ss.opcode = -29; // clear var
            ss.target = 6;
            ss.value = 2;
            TaskScheduler.addSlot(ss);

            ScriptStep s0 = new ScriptStep();
            s0.parent = 0;
            s0.opcode = -4; // print var block
            s0.target = 6;
            s0.value = 3;
            TaskScheduler.addSlot(s0);

            // s1 names state 2 directly, so no step in this branch sits in state 1. From state 3
            // the chain runs to state 11 through the nextIndex of each -7 step and of the final
            // -10 step.
            ScriptStep s1 = new ScriptStep();
            s1.parent = 0;
            s1.nextIndex = 2;
            s1.opcode = -9; // state machine transition start
            TaskScheduler.addSlot(s1);

            // State 2 holds only this -13 step and sets no nextIndex. The next steps are placed in
            // state 3, and the first of them clears target 0.
            ScriptStep s2 = new ScriptStep();
            s2.parent = 2;
            s2.opcode = -13; // call sub block
            s2.target = 0;
            s2.value = 2;
            TaskScheduler.addSlot(s2);

            ScriptStep s3 = new ScriptStep();
            s3.parent = 3;
            s3.opcode = -29; // clear var
            s3.target = 0;
            s3.value = 0;
            TaskScheduler.addSlot(s3);

            ScriptStep s4 = new ScriptStep();
            s4.parent = 3;
            s4.opcode = -4; // print var block
            s4.target = 0;
            s4.value = 3;
            TaskScheduler.addSlot(s4);

            ScriptStep s5 = new ScriptStep();
            s5.parent = 3;
            s5.nextIndex = 4;
            s5.opcode = -7; // emit text id 27
            s5.value = 27;
            TaskScheduler.addSlot(s5);

            ScriptStep s6 = new ScriptStep();
            s6.parent = 4;
            s6.opcode = -29; // clear var
            s6.target = 0;
            s6.value = 3;
            TaskScheduler.addSlot(s6);

            ScriptStep s7 = new ScriptStep();
            s7.parent = 4;
            s7.nextIndex = 5;
            s7.opcode = -7; // emit text id 28
            s7.value = 28;
            TaskScheduler.addSlot(s7);

            ScriptStep s8 = new ScriptStep();
            s8.parent = 5;
            s8.opcode = -29; // clear var
            s8.target = 0;
            s8.value = 0;
            TaskScheduler.addSlot(s8);

            ScriptStep s9 = new ScriptStep();
            s9.parent = 5;
            s9.nextIndex = 6;
            s9.opcode = -7; // emit text id 29
            s9.value = 29;
            TaskScheduler.addSlot(s9);

            // The text is chosen while building, from nodes[10].state at this moment: 4 gives 30,
            // any other state gives 31. value is an int copied into the step, so changing
            // nodes[10] after this call does not change it.
            ScriptStep s10 = new ScriptStep();
            s10.parent = 6;
            s10.nextIndex = 7;
            s10.opcode = -7; // emit text id 30 or 31
            if (NodeTable.nodes[10].state == 4) {
                s10.value = 30;
            } else {
                s10.value = 31;
            }
            TaskScheduler.addSlot(s10);

            ScriptStep s11 = new ScriptStep();
            s11.parent = 7;
            s11.nextIndex = 8;
            s11.opcode = -7; // emit text id 32
            s11.value = 32;
            TaskScheduler.addSlot(s11);

            // Same nodes[10] test as s10, read again. The two texts therefore come out as 30 and
            // 33 when nodes[10] is 4 and as 31 and 34 otherwise.
            ScriptStep s12 = new ScriptStep();
            s12.parent = 8;
            s12.nextIndex = 9;
            s12.opcode = -7; // emit text id 33 or 34
            if (NodeTable.nodes[10].state == 4) {
                s12.value = 33;
            } else {
                s12.value = 34;
            }
            TaskScheduler.addSlot(s12);

            ScriptStep s13 = new ScriptStep();
            s13.parent = 9;
            s13.nextIndex = 10;
            s13.opcode = -7; // emit text id 35
            s13.value = 35;
            TaskScheduler.addSlot(s13);

            // The -10 step at state 10 names state 11. That state holds only the -3 step with
            // target 1 and value 2, the last step of this branch.
            ScriptStep s14 = new ScriptStep();
            s14.parent = 10;
            s14.nextIndex = 11;
            s14.opcode = -10; // goto predicate
            TaskScheduler.addSlot(s14);

            ScriptStep s15 = new ScriptStep();
            s15.parent = 11;
            s15.opcode = -3; // append slot to buffer
            s15.target = 1;
            s15.value = 2;
            TaskScheduler.addSlot(s15);

        } else if (NodeTable.nodes[16].state == 1 && NodeTable.nodes[15].state == 4) {
            // Within state 0 the text step with nextIndex 1 is queued before the clear that shares
            // the state. In the nodes[2] branch below, the clear comes first instead.
            ScriptStep s0 = new ScriptStep();
            s0.parent = 0;
            s0.nextIndex = 1;
            s0.opcode = -7; // emit text id 25
            s0.value = 25;
            TaskScheduler.addSlot(s0);

            ScriptStep s1 = new ScriptStep();
            s1.parent = 0;
            s1.opcode = -29; // clear var
            s1.target = 0;
            s1.value = 3;
            TaskScheduler.addSlot(s1);

            // State 1 pairs a -32 step (target 0, value 7) with opcode 16, which matches nodes[16]
            // in the gate.
            ScriptStep s2 = new ScriptStep();
            s2.parent = 1;
            s2.opcode = -32; // print var to buffer
            s2.target = 0;
            s2.value = 7;
            TaskScheduler.addSlot(s2);

            ScriptStep s3 = new ScriptStep();
            s3.parent = 1;
            s3.opcode = 16;
            TaskScheduler.addSlot(s3);

        } else if (NodeTable.nodes[13].state == 1 && NodeTable.nodes[12].state == 4) {
            // This branch and the next two share one two-step shape: a -32 step at state 0 and a
            // closing opcode equal to the node tested for 1 (13, 11 and 7). Only the -32 target
            // and value differ: 0 and 6, 0 and 4, 1 and 3.
            ScriptStep s0 = new ScriptStep();
            s0.parent = 0;
            s0.opcode = -32; // print var to buffer
            s0.target = 0;
            s0.value = 6;
            TaskScheduler.addSlot(s0);

            ScriptStep s1 = new ScriptStep();
            s1.parent = 0;
            s1.opcode = 13;
            TaskScheduler.addSlot(s1);

        } else if (NodeTable.nodes[11].state == 1 && NodeTable.nodes[8].state == 4) {
            ScriptStep s0 = new ScriptStep();
            s0.parent = 0;
            s0.opcode = -32; // print var to buffer
            s0.target = 0;
            s0.value = 4;
            TaskScheduler.addSlot(s0);

            ScriptStep s1 = new ScriptStep();
            s1.parent = 0;
            s1.opcode = 11;
            TaskScheduler.addSlot(s1);

        } else if (NodeTable.nodes[7].state == 1 && NodeTable.nodes[4].state == 4) {
            ScriptStep s0 = new ScriptStep();
            s0.parent = 0;
            s0.opcode = -32; // print var to buffer
            s0.target = 1;
            s0.value = 3;
            TaskScheduler.addSlot(s0);

            ScriptStep s1 = new ScriptStep();
            s1.parent = 0;
            s1.opcode = 7;
            TaskScheduler.addSlot(s1);

        } else if (NodeTable.nodes[2].state == 1 && NodeTable.nodes[1].state == 4) {
            // The gate pairs nodes[2] at 1 with nodes[1] at 4. The last branch catches nodes[1] at
            // 1, so nodes[1] at 4 with nodes[2] not at 1 queues nothing unless an earlier gate
            // matched.
            ScriptStep b0 = new ScriptStep();
            b0.parent = 0;
            b0.opcode = -29; // clear var
            b0.target = 0;
            b0.value = 3;
            TaskScheduler.addSlot(b0);

            // Text 10 links state 0 to state 1, where the -32 step (target 0, value 1) and closing
            // opcode 2 sit.
            ScriptStep s0 = new ScriptStep();
            s0.parent = 0;
            s0.nextIndex = 1;
            s0.opcode = -7; // emit text id 10
            s0.value = 10;
            TaskScheduler.addSlot(s0);

            ScriptStep s1 = new ScriptStep();
            s1.parent = 1;
            s1.opcode = -32; // print var to buffer
            s1.target = 0;
            s1.value = 1;
            TaskScheduler.addSlot(s1);

            ScriptStep s2 = new ScriptStep();
            s2.parent = 1;
            s2.opcode = 2;
            TaskScheduler.addSlot(s2);


        } else if (NodeTable.nodes[1].state == 1) {
            // Last branch, gated by a single node. The chain runs 0 to 1 (s6) and 1 to 2 (s7).
            // State 2 holds only a -13 step and sets no nextIndex, so the next steps sit in state
            // 3. s3 moves 3 to 4, and state 4 again holds only a -13 step. State 5 moves to 6, and
            // the -10 step moves to 7.
            ScriptStep s6 = new ScriptStep();
            s6.parent = 0;
            s6.nextIndex = 1;
            s6.opcode = -9; // state machine transition start
            TaskScheduler.addSlot(s6);

            ScriptStep b0 = new ScriptStep();
            b0.parent = 0;
            b0.opcode = -29; // clear var
            b0.target = 0;
            b0.value = 3;
            TaskScheduler.addSlot(b0);

            ScriptStep s7 = new ScriptStep();
            s7.parent = 1;
            s7.nextIndex = 2;
            s7.opcode = -7; // emit text id 6
            s7.value = 6;
            TaskScheduler.addSlot(s7);

            ScriptStep s8 = new ScriptStep();
            s8.parent = 2;
            s8.opcode = -13; // call sub block
            s8.target = 5;
            s8.value = 0;
            TaskScheduler.addSlot(s8);

            // State 3 prints target 5, the target of the -13 step in state 2, then clears target 0
            // to value 1 before text 7 names state 4.
            ScriptStep s1 = new ScriptStep();
            s1.parent = 3;
            s1.opcode = -4; // print var block
            s1.target = 5;
            s1.value = 3;
            TaskScheduler.addSlot(s1);

            ScriptStep s2 = new ScriptStep();
            s2.parent = 3;
            s2.opcode = -29; // clear var
            s2.target = 0;
            s2.value = 1;
            TaskScheduler.addSlot(s2);

            ScriptStep s3 = new ScriptStep();
            s3.parent = 3;
            s3.nextIndex = 4;
            s3.opcode = -7; // emit text id 7
            s3.value = 7;
            TaskScheduler.addSlot(s3);

            // This -13 step uses target 0 and value 1. The state 5 clear and print that follow
            // both use target 0.
            ScriptStep s4 = new ScriptStep();
            s4.parent = 4;
            s4.opcode = -13; // call sub block
            s4.target = 0;
            s4.value = 1;
            TaskScheduler.addSlot(s4);

            ScriptStep s5 = new ScriptStep();
            s5.parent = 5;
            s5.opcode = -29; // clear var
            s5.target = 0;
            s5.value = 0;
            TaskScheduler.addSlot(s5);

            ScriptStep s9 = new ScriptStep();
            s9.parent = 5;
            s9.opcode = -4; // print var block
            s9.target = 0;
            s9.value = 3;
            TaskScheduler.addSlot(s9);

            ScriptStep s10 = new ScriptStep();
            s10.parent = 5;
            s10.nextIndex = 6;
            s10.opcode = -7; // emit text id 8
            s10.value = 8;
            TaskScheduler.addSlot(s10);

            ScriptStep s11 = new ScriptStep();
            s11.parent = 6;
            s11.nextIndex = 7;
            s11.opcode = -10; // goto predicate
            TaskScheduler.addSlot(s11);

            // The final -3 step uses target -1. The same negative target appears on the -3 steps
            // of queueMode12Sequence, queueMode29Sequence and queueMode51Sequence.
            ScriptStep s12 = new ScriptStep();
            s12.parent = 7;
            s12.opcode = -3; // append slot to buffer
            s12.target = -1;
            s12.value = 3;
            TaskScheduler.addSlot(s12);

        }
    }
    /**
     * Queues three steps only when nodes[36] is 1 and nodes[35] is 4, and nothing otherwise. The
     * closing opcode, 24, is not one of the gate's node indices.
     */
    private static void queueMode1Sequence() {
        if (NodeTable.nodes[36].state == 1 &&
                NodeTable.nodes[35].state == 4) {
            ScriptStep s5 = new ScriptStep();
            s5.parent = 0;
            s5.opcode = -4; // print var block
            s5.target = 3;
            s5.value = 3;
            TaskScheduler.addSlot(s5);

            // s4 carries nodeIndex 288 along with nextIndex 1. It and the -32 step in the last
            // branch of queueMode2Sequence are the only -32 steps in this file that set either
            // field.
            ScriptStep s4 = new ScriptStep();
            s4.parent = 0;
            s4.nextIndex = 1;
            s4.opcode = -32; // print var to buffer
            s4.nodeIndex = 288;
            s4.target = 0;
            s4.value = 11;
            TaskScheduler.addSlot(s4);

            // Opcode 24 sits alone in state 1, reached from state 0 through s4's nextIndex.
            ScriptStep s6 = new ScriptStep();
            s6.parent = 1;
            s6.opcode = 24;
            TaskScheduler.addSlot(s6);
        }
    }

    /**
     * Three gates are tested in order. The first match builds, and when none matches nothing is
     * queued. The first gate needs nodes[33] at 1 plus nodes[19] or nodes[20] at 4.
     */
    private static void queueMode2Sequence() {
        if ((NodeTable.nodes[19].state == 4 || NodeTable.nodes[20].state == 4) && NodeTable.nodes[33].state == 1) {
            // Only one step: a print on target 2 with value 3 at state 0. The second branch opens
            // with this same print.
            ScriptStep s6 = new ScriptStep();
            s6.parent = 0;
            s6.opcode = -4; // print var block
            s6.target = 2;
            s6.value = 3;
            TaskScheduler.addSlot(s6);
        } else if (NodeTable.nodes[19].state == 1 && NodeTable.nodes[20].state == 1 && NodeTable.nodes[18].state == 4) {
            // Same gate as the long branch of queueStartSequence. This chain reads nodes[10] twice
            // while building: once for the second text and once for where the -10 step leads.
            ScriptStep s0 = new ScriptStep();
            s0.parent = 0;
            s0.opcode = -4; // print var block
            s0.target = 2;
            s0.value = 3;
            TaskScheduler.addSlot(s0);

            ScriptStep ss2 = new ScriptStep();
            ss2.parent = 0;
            ss2.opcode = -29; // clear var
            ss2.target = 3;
            ss2.value = 0;
            TaskScheduler.addSlot(ss2);

            ScriptStep s0a = new ScriptStep();
            s0a.parent = 0;
            s0a.opcode = -4; // print var block
            s0a.target = 3;
            s0a.value = 3;
            TaskScheduler.addSlot(s0a);

            ScriptStep ss = new ScriptStep();
            ss.parent = 0;
            ss.opcode = -29; // clear var
            ss.target = 0;
            ss.value = 0;
            TaskScheduler.addSlot(ss);

            ScriptStep s1 = new ScriptStep();
            s1.parent = 0;
            s1.nextIndex = 1;
            s1.opcode = -9; // state machine transition start
            TaskScheduler.addSlot(s1);

            ScriptStep s2 = new ScriptStep();
            s2.parent = 1;
            s2.nextIndex = 2;
            s2.opcode = -7; // emit text id 36
            s2.value = 36;
            TaskScheduler.addSlot(s2);

            // Example: nodes[10] at 4 gives text 37 here, and any other state gives 38.
            ScriptStep s2a = new ScriptStep();
            s2a.parent = 2;
            s2a.nextIndex = 3;
            s2a.opcode = -7; // emit text id 37 or 38
            if (NodeTable.nodes[10].state == 4) {
                s2a.value = 37;
            } else {
                s2a.value = 38;
            }
            TaskScheduler.addSlot(s2a);

            ScriptStep s3 = new ScriptStep();
            s3.parent = 3;
            s3.nextIndex = 4;
            s3.opcode = -7; // emit text id 39
            s3.value = 39;
            TaskScheduler.addSlot(s3);

            // The -10 step's next state is picked now. nodes[10] at 4 sends it to state 5, which
            // holds opcode 19. Otherwise it goes to state 6, which holds a -32 step and opcode 20.
            // The two reads therefore pair text 37 with state 5 and text 38 with state 6.
            ScriptStep s4 = new ScriptStep();
            s4.parent = 4;
            if (NodeTable.nodes[10].state == 4) {
                s4.nextIndex = 5;
            } else {
                s4.nextIndex = 6;
            }
            s4.opcode = -10; // goto predicate
            TaskScheduler.addSlot(s4);

            ScriptStep s5 = new ScriptStep();
            s5.parent = 5;
            s5.opcode = 19;
            TaskScheduler.addSlot(s5);

            ScriptStep s6a = new ScriptStep();
            s6a.parent = 6;
            s6a.opcode = -32; // print var to buffer
            s6a.target = 0;
            s6a.value = 5;
            TaskScheduler.addSlot(s6a);

            ScriptStep s6b = new ScriptStep();
            s6b.parent = 6;
            s6b.opcode = 20;
            TaskScheduler.addSlot(s6b);
        } else if (NodeTable.nodes[18].state == 1 && NodeTable.nodes[16].state == 4) {
            // The -32 step carries nodeIndex 136 and nextIndex 1 and leads to opcode 18, which
            // matches nodes[18] tested for 1 in this gate.
            ScriptStep s0 = new ScriptStep();
            s0.parent = 0;
            s0.nextIndex = 1;
            s0.opcode = -32; // print var to buffer
            s0.nodeIndex = 136;
            s0.target = 0;
            s0.value = 8;
            TaskScheduler.addSlot(s0);

            ScriptStep s1 = new ScriptStep();
            s1.parent = 1;
            s1.opcode = 18;
            TaskScheduler.addSlot(s1);

        }
    }
    /**
     * With nodes[2] at 1, builds a chain from state 1 to state 6 with no step in state 0.
     * Otherwise it queues the fallback block. Its only caller in this class reaches it for a type
     * 0 site in mode 6.
     */
    private static void queueMode6Sequence() {
        if (NodeTable.nodes[2].state == 1) {
            ScriptStep s0 = new ScriptStep();
            s0.parent = 1;
            s0.nextIndex = 2;
            s0.opcode = -9; // state machine transition start
            TaskScheduler.addSlot(s0);

            // State 2 holds four -13 steps and no nextIndex. Their target and value pairs are 0/1,
            // 3/2, 2/4 and 4/3, queued in that order, and the following steps sit in state 3.
            ScriptStep s0a = new ScriptStep();
            s0a.parent = 2;
            s0a.opcode = -13; // call sub block
            s0a.target = 0;
            s0a.value = 1;
            TaskScheduler.addSlot(s0a);

            ScriptStep s01 = new ScriptStep();
            s01.parent = 2;
            s01.opcode = -13; // call sub block
            s01.target = 3;
            s01.value = 2;
            TaskScheduler.addSlot(s01);

            ScriptStep s02 = new ScriptStep();
            s02.parent = 2;
            s02.opcode = -13; // call sub block
            s02.target = 2;
            s02.value = 4;
            TaskScheduler.addSlot(s02);

            ScriptStep s03 = new ScriptStep();
            s03.parent = 2;
            s03.opcode = -13; // call sub block
            s03.target = 4;
            s03.value = 3;
            TaskScheduler.addSlot(s03);

            ScriptStep s1 = new ScriptStep();
            s1.parent = 3;
            s1.opcode = -29; // clear var
            s1.target = 0;
            s1.value = 2;
            TaskScheduler.addSlot(s1);

            ScriptStep s2 = new ScriptStep();
            s2.parent = 3;
            s2.opcode = -4; // print var block
            s2.target = 0;
            s2.value = 3;
            TaskScheduler.addSlot(s2);

            // In state 4 the nextIndex 5 is carried by the first of three prints, not the last.
            // The prints for targets 3 and 4 set no nextIndex.
            ScriptStep s00x = new ScriptStep();
            s00x.parent = 4;
            s00x.nextIndex = 5;
            s00x.opcode = -4; // print var block
            s00x.target = 2;
            s00x.value = 3;
            TaskScheduler.addSlot(s00x);

            ScriptStep sy00x = new ScriptStep();
            sy00x.parent = 4;
            sy00x.opcode = -4; // print var block
            sy00x.target = 3;
            sy00x.value = 3;
            TaskScheduler.addSlot(sy00x);

            ScriptStep sz00x = new ScriptStep();
            sz00x.parent = 4;
            sz00x.opcode = -4; // print var block
            sz00x.target = 4;
            sz00x.value = 3;
            TaskScheduler.addSlot(sz00x);

            ScriptStep n03 = new ScriptStep();
            n03.parent = 5;
            n03.nextIndex = 6;
            n03.opcode = -7; // emit text id 9
            n03.value = 9;
            TaskScheduler.addSlot(n03);

            // The -10 step at state 6 sets no nextIndex. It shares the state with the -3 step
            // (target -3, value 0), the last step queued.
            ScriptStep s3 = new ScriptStep();
            s3.parent = 6;
            s3.opcode = -10; // goto predicate
            TaskScheduler.addSlot(s3);

            ScriptStep s4 = new ScriptStep();
            s4.parent = 6;
            s4.opcode = -3; // append slot to buffer
            s4.target = -3;
            s4.value = 0;
            TaskScheduler.addSlot(s4);

        } else {
            queueFallbackSequence();
        }
    }
    /**
     * Queues three steps with no gate: a -13 at state 1 with target 2 and value 0, then at state 2
     * a clear (value 2) and a print (value 3) on target 2. No step sits in state 0 and none sets
     * nextIndex. Its callers are dispatchState for modes 9, 23 and 30, queueMode6Sequence, and
     * queueMode19Sequence, which also calls it inside its matching branch.
     */
    private static void queueFallbackSequence() {
        ScriptStep s1 = new ScriptStep();
        s1.parent = 1;
        s1.opcode = -13; // call sub block
        s1.target = 2;
        s1.value = 0;
        TaskScheduler.addSlot(s1);

        ScriptStep s2 = new ScriptStep();
        s2.parent = 2;
        s2.opcode = -29; // clear var
        s2.target = 2;
        s2.value = 2;
        TaskScheduler.addSlot(s2);

        ScriptStep s3 = new ScriptStep();
        s3.parent = 2;
        s3.opcode = -4; // print var block
        s3.target = 2;
        s3.value = 3;
        TaskScheduler.addSlot(s3);
    }
    /**
     * Three gates are tested in order. nodes[10] at 1 with nodes[9] at 4 queues only the boot
     * steps. nodes[8] at 1 with nodes[7] at 4 queues the boot steps and then a chain over states 0
     * to 9. nodes[7] at 1 queues one print. Example: nodes[10] 1, nodes[9] 4 and nodes[7] 1
     * together take the first branch.
     */
    private static void queueMode10Sequence() {
        if (NodeTable.nodes[10].state == 1 &&
                NodeTable.nodes[9].state == 4) {
            queueBootSequence();
        } else if (NodeTable.nodes[8].state == 1 && NodeTable.nodes[7].state == 4) {
            // queueBootSequence runs first here too, so its five state 0 prints and its states 10
            // to 13 are queued before f7 and the chain below.
            queueBootSequence();

            ScriptStep f7 = new ScriptStep();
            f7.parent = 0;
            f7.nextIndex = 1;
            f7.opcode = -9; // state machine transition start
            TaskScheduler.addSlot(f7);

            ScriptStep f8 = new ScriptStep();
            f8.parent = 1;
            f8.opcode = -13; // call sub block
            f8.target = 0;
            f8.value = 0;
            TaskScheduler.addSlot(f8);

            ScriptStep f1 = new ScriptStep();
            f1.parent = 2;
            f1.opcode = -4; // print var block
            f1.target = 0;
            f1.value = 3;
            TaskScheduler.addSlot(f1);

            ScriptStep f2 = new ScriptStep();
            f2.parent = 2;
            f2.nextIndex = 3;
            f2.opcode = -7; // emit text id 13
            f2.value = 13;
            TaskScheduler.addSlot(f2);

            // State 3 holds two -13 steps (1/1 and 0/2) and no nextIndex. State 4 follows with a
            // clear and a print on target 1, also without nextIndex. State 5 holds a single print
            // that names state 6.
            ScriptStep f3 = new ScriptStep();
            f3.parent = 3;
            f3.opcode = -13; // call sub block
            f3.target = 1;
            f3.value = 1;
            TaskScheduler.addSlot(f3);

            ScriptStep f4 = new ScriptStep();
            f4.parent = 3;
            f4.opcode = -13; // call sub block
            f4.target = 0;
            f4.value = 2;
            TaskScheduler.addSlot(f4);

            ScriptStep f6 = new ScriptStep();
            f6.parent = 4;
            f6.opcode = -29; // clear var
            f6.target = 1;
            f6.value = 1;
            TaskScheduler.addSlot(f6);

            ScriptStep f5 = new ScriptStep();
            f5.parent = 4;
            f5.opcode = -4; // print var block
            f5.target = 1;
            f5.value = 3;
            TaskScheduler.addSlot(f5);

            ScriptStep f00 = new ScriptStep();
            f00.parent = 5;
            f00.nextIndex = 6;
            f00.opcode = -4; // print var block
            f00.target = 0;
            f00.value = 3;
            TaskScheduler.addSlot(f00);

            ScriptStep f10 = new ScriptStep();
            f10.parent = 6;
            f10.nextIndex = 7;
            f10.opcode = -7; // emit text id 14
            f10.value = 14;
            TaskScheduler.addSlot(f10);

            // This PC step carries nextIndex 8, unlike the one queueJump builds.
            ScriptStep f01 = new ScriptStep();
            f01.parent = 7;
            f01.nextIndex = 8;
            f01.opcode = -21; // PC = 0
            f01.value = 0;
            TaskScheduler.addSlot(f01);

            // Text 15 in state 8 names state 9, where the -10 step sits beside opcode 8. That
            // opcode matches nodes[8] in this branch's gate.
            ScriptStep f11 = new ScriptStep();
            f11.parent = 8;
            f11.nextIndex = 9;
            f11.opcode = -7; // emit text id 15
            f11.value = 15;
            TaskScheduler.addSlot(f11);

            ScriptStep f12 = new ScriptStep();
            f12.parent = 9;
            f12.opcode = -10; // goto predicate
            TaskScheduler.addSlot(f12);

            ScriptStep f13 = new ScriptStep();
            f13.parent = 9;
            f13.opcode = 8;
            TaskScheduler.addSlot(f13);

        } else if (NodeTable.nodes[7].state == 1) {
            // A single print on target 6 with value 0. It is the same target and value as the
            // state 1 print that queueMode19Sequence queues.
            ScriptStep s7 = new ScriptStep();
            s7.parent = 0;
            s7.opcode = -4; // print var block
            s7.target = 6;
            s7.value = 0;
            TaskScheduler.addSlot(s7);
        }
    }
    /**
     * Queues nothing unless nodes[10] is 1 and nodes[9] or nodes[20] is 4. Its states 1 and 2
     * match queueMode23Sequence: a -9 at parent -2 naming state 1, a -13 with target 0 and value
     * 1, then a clear, a print and a text naming state 3.
     */
    private static void queueMode12Sequence() {
        if (NodeTable.nodes[10].state == 1 &&
                (NodeTable.nodes[9].state == 4 || NodeTable.nodes[20].state == 4)) {
            ScriptStep d19 = new ScriptStep();
            d19.parent = 0;
            d19.opcode = -4; // print var block
            d19.target = 1;
            d19.value = 0;
            TaskScheduler.addSlot(d19);

            // Parent -2 appears here and in queueMode23Sequence, queueMode42Sequence and
            // queueMode45Sequence. It is the only negative parent in this file.
            ScriptStep d8 = new ScriptStep();
            d8.parent = -2;
            d8.nextIndex = 1;
            d8.opcode = -9; // state machine transition start
            TaskScheduler.addSlot(d8);

            ScriptStep d9 = new ScriptStep();
            d9.parent = 1;
            d9.opcode = -13; // call sub block
            d9.target = 0;
            d9.value = 1;
            TaskScheduler.addSlot(d9);

            ScriptStep d10 = new ScriptStep();
            d10.parent = 2;
            d10.opcode = -29; // clear var
            d10.target = 0;
            d10.value = 0;
            TaskScheduler.addSlot(d10);

            ScriptStep d11 = new ScriptStep();
            d11.parent = 2;
            d11.opcode = -4; // print var block
            d11.target = 0;
            d11.value = 3;
            TaskScheduler.addSlot(d11);

            ScriptStep d12 = new ScriptStep();
            d12.parent = 2;
            d12.nextIndex = 3;
            d12.opcode = -7; // emit text id 40
            d12.value = 40;
            TaskScheduler.addSlot(d12);

            // Per its note, op -16 takes the slot from target (20) and the count from value (1).
            ScriptStep d13 = new ScriptStep();
            d13.parent = 3;
            d13.opcode = -16; // set slot 20 to 1
            d13.target = 20;
            d13.value = 1;
            TaskScheduler.addSlot(d13);

            // The builder, not the step, reads nodes[20]. At 4 the -6 step names state 5,
            // otherwise state 4. Example: a gate passed through nodes[9] at 4 with nodes[20] at 0
            // gives state 4. nodes[20] at 4 gives state 5 whatever nodes[9] holds.
            ScriptStep d13a = new ScriptStep();
            d13a.parent = 3;
            d13a.opcode = -6; // if node 15 set
            d13a.value = 15;
            if (NodeTable.nodes[20].state == 4) {
                d13a.nextIndex = 5;
            } else {
                d13a.nextIndex = 4;
            }
            TaskScheduler.addSlot(d13a);

            // Opcode 10 matches nodes[10] in the gate and is queued in state 3 after the -6 step.
            // A second positive opcode, 21, comes later in state 6.
            ScriptStep d14 = new ScriptStep();
            d14.parent = 3;
            d14.opcode = 10;
            TaskScheduler.addSlot(d14);

            // State 4 holds the -10 step with a print on target 1, value 1, and no nextIndex.
            // State 5 holds only a -13 step with target 2 and value 2, also without nextIndex.
            ScriptStep d15 = new ScriptStep();
            d15.parent = 4;
            d15.opcode = -10; // goto predicate
            TaskScheduler.addSlot(d15);

            ScriptStep d15a = new ScriptStep();
            d15a.parent = 4;
            d15a.opcode = -4; // print var block
            d15a.target = 1;
            d15a.value = 1;
            TaskScheduler.addSlot(d15a);

            ScriptStep d16 = new ScriptStep();
            d16.parent = 5;
            d16.opcode = -13; // call sub block
            d16.target = 2;
            d16.value = 2;
            TaskScheduler.addSlot(d16);

            ScriptStep d17 = new ScriptStep();
            d17.parent = 6;
            d17.opcode = -4; // print var block
            d17.target = 2;
            d17.value = 3;
            TaskScheduler.addSlot(d17);

            // Text 41 names state 7, where a -10 step and the final -3 step (target -1, value 20)
            // sit. Opcode 21 stays in state 6.
            ScriptStep d17a = new ScriptStep();
            d17a.parent = 6;
            d17a.nextIndex = 7;
            d17a.opcode = -7; // emit text id 41
            d17a.value = 41;
            TaskScheduler.addSlot(d17a);

            ScriptStep d18 = new ScriptStep();
            d18.parent = 6;
            d18.opcode = 21;
            TaskScheduler.addSlot(d18);

            ScriptStep d18a = new ScriptStep();
            d18a.parent = 7;
            d18a.opcode = -10; // goto predicate
            TaskScheduler.addSlot(d18a);

            ScriptStep d20 = new ScriptStep();
            d20.parent = 7;
            d20.opcode = -3; // append slot to buffer
            d20.target = -1;
            d20.value = 20;
            TaskScheduler.addSlot(d20);
        }
    }

    /**
     * Uses state 0 and states 10 to 13 only, which leaves 1 to 9 free for the steps
     * queueMode10Sequence appends after this call. The PC step at state 10 sets no nextIndex, while
     * the one at state 11 moves to 12.
     */
    private static void queueBootSequence() {
        // The five state 0 prints use targets 1 to 5 in order. Target 1 gets value 3 and the rest
        // get value 1.
        ScriptStep b1 = new ScriptStep();
        b1.parent = 0;
        b1.opcode = -4; // print var block
        b1.target = 1;
        b1.value = 3;
        TaskScheduler.addSlot(b1);

        ScriptStep b2 = new ScriptStep();
        b2.parent = 0;
        b2.opcode = -4; // print var block
        b2.target = 2;
        b2.value = 1;
        TaskScheduler.addSlot(b2);

        ScriptStep b3 = new ScriptStep();
        b3.parent = 0;
        b3.opcode = -4; // print var block
        b3.target = 3;
        b3.value = 1;
        TaskScheduler.addSlot(b3);

        ScriptStep b4 = new ScriptStep();
        b4.parent = 0;
        b4.opcode = -4; // print var block
        b4.target = 4;
        b4.value = 1;
        TaskScheduler.addSlot(b4);

        ScriptStep b5 = new ScriptStep();
        b5.parent = 0;
        b5.opcode = -4; // print var block
        b5.target = 5;
        b5.value = 1;
        TaskScheduler.addSlot(b5);

        ScriptStep b5a = new ScriptStep();
        b5a.parent = 10;
        b5a.opcode = -21; // PC = 0
        b5a.value = 0;
        TaskScheduler.addSlot(b5a);

        ScriptStep b6 = new ScriptStep();
        b6.parent = 11;
        b6.nextIndex = 12;
        b6.opcode = -21; // PC = 1
        b6.value = 1;
        TaskScheduler.addSlot(b6);

        // The -5 step carries nodeIndex 72 and value -1 and names state 13. That state holds the
        // last two steps: a -32 (target 1, value 5) and opcode 9.
        ScriptStep b6a = new ScriptStep();
        b6a.parent = 12;
        b6a.nextIndex = 13;
        b6a.opcode = -5;
        b6a.nodeIndex = 72;
        b6a.value = -1;
        TaskScheduler.addSlot(b6a);

        ScriptStep b7 = new ScriptStep();
        b7.parent = 13;
        b7.opcode = -32; // print var to buffer
        b7.target = 1;
        b7.value = 5;
        TaskScheduler.addSlot(b7);

        ScriptStep b8 = new ScriptStep();
        b8.parent = 13;
        b8.opcode = 9;
        TaskScheduler.addSlot(b8);
    }

    /**
     * With nodes[15] at 1 and nodes[14] at 4, builds states 1 to 17 with no step at state 0.
     * Otherwise it queues only the fallback block. The matching branch calls the fallback part way
     * through, so both blocks end up in the queue together.
     */
    private static void queueMode19Sequence() {
        if (NodeTable.nodes[15].state == 1 &&
                NodeTable.nodes[14].state == 4) {
            // s4 is a -9 at state 1 without nextIndex. State 1 ends up with four steps once the
            // fallback's -13 is added below.
            ScriptStep s4 = new ScriptStep();
            s4.parent = 1;
            s4.opcode = -9; // state machine transition start
            TaskScheduler.addSlot(s4);

            ScriptStep ss4 = new ScriptStep();
            ss4.parent = 1;
            ss4.opcode = -13; // call sub block
            ss4.target = 0;
            ss4.value = 2;
            TaskScheduler.addSlot(ss4);

            ScriptStep s00x = new ScriptStep();
            s00x.parent = 1;
            s00x.opcode = -4; // print var block
            s00x.target = 6;
            s00x.value = 0;
            TaskScheduler.addSlot(s00x);

            // Queued after the three state 1 steps above. State 1 order is therefore -9, -13
            // (0/2), print, then the fallback's -13 (2/0). State 2 gets the fallback's clear and
            // print before s5, whose nextIndex is 4.
            queueFallbackSequence();

            ScriptStep s5 = new ScriptStep();
            s5.parent = 2;
            s5.nextIndex = 4;
            s5.opcode = -7; // emit text id 18
            s5.value = 18;
            TaskScheduler.addSlot(s5);

            ScriptStep p1 = new ScriptStep();
            p1.parent = 3;
            p1.opcode = -29; // clear var
            p1.target = 0;
            p1.value = 0;
            TaskScheduler.addSlot(p1);

            ScriptStep p2 = new ScriptStep();
            p2.parent = 3;
            p2.opcode = -4; // print var block
            p2.target = 0;
            p2.value = 3;
            TaskScheduler.addSlot(p2);

            ScriptStep ss5 = new ScriptStep();
            ss5.parent = 4;
            ss5.opcode = -13; // call sub block
            ss5.target = 0;
            ss5.value = 3;
            TaskScheduler.addSlot(ss5);

            ScriptStep ss6 = new ScriptStep();
            ss6.parent = 4;
            ss6.opcode = -13; // call sub block
            ss6.target = 2;
            ss6.value = 1;
            TaskScheduler.addSlot(ss6);

            ScriptStep ss6a = new ScriptStep();
            ss6a.parent = 5;
            ss6a.opcode = -29; // clear var
            ss6a.target = 2;
            ss6a.value = 2;
            TaskScheduler.addSlot(ss6a);

            ScriptStep ss6b = new ScriptStep();
            ss6b.parent = 5;
            ss6b.opcode = -4; // print var block
            ss6b.target = 2;
            ss6b.value = 3;
            TaskScheduler.addSlot(ss6b);

            ScriptStep ss61 = new ScriptStep();
            ss61.parent = 6;
            ss61.opcode = -4; // print var block
            ss61.target = 0;
            ss61.value = 3;
            TaskScheduler.addSlot(ss61);

            // In state 6 the -20 step is followed by a -6 step on value 5 that names state 7. The
            // third branch of queueMode24Sequence queues the same pair.
            ScriptStep ss61a = new ScriptStep();
            ss61a.parent = 6;
            ss61a.opcode = -20; // INVNT
            TaskScheduler.addSlot(ss61a);

            ScriptStep ss62 = new ScriptStep();
            ss62.parent = 6;
            ss62.nextIndex = 7;
            ss62.opcode = -6; // if node 5 set
            ss62.value = 5;
            TaskScheduler.addSlot(ss62);

            ScriptStep ss63 = new ScriptStep();
            ss63.parent = 7;
            ss63.opcode = -4; // print var block
            ss63.target = 3;
            ss63.value = 1;
            TaskScheduler.addSlot(ss63);

            ScriptStep ss64 = new ScriptStep();
            ss64.parent = 7;
            ss64.opcode = -4; // print var block
            ss64.target = 4;
            ss64.value = 1;
            TaskScheduler.addSlot(ss64);

            ScriptStep ss65 = new ScriptStep();
            ss65.parent = 7;
            ss65.nextIndex = 8;
            ss65.opcode = -7; // emit text id 19
            ss65.value = 19;
            TaskScheduler.addSlot(ss65);

            // State 8 mixes a -13 (0/4) with a print on target 1, value 8, and sets no nextIndex.
            // State 9 follows with a print and text 20, which names state 10.
            ScriptStep ss66 = new ScriptStep();
            ss66.parent = 8;
            ss66.opcode = -13; // call sub block
            ss66.target = 0;
            ss66.value = 4;
            TaskScheduler.addSlot(ss66);

            ScriptStep ss67 = new ScriptStep();
            ss67.parent = 8;
            ss67.opcode = -4; // print var block
            ss67.target = 1;
            ss67.value = 8;
            TaskScheduler.addSlot(ss67);

            ScriptStep p3 = new ScriptStep();
            p3.parent = 9;
            p3.opcode = -4; // print var block
            p3.target = 0;
            p3.value = 3;
            TaskScheduler.addSlot(p3);

            ScriptStep p3s = new ScriptStep();
            p3s.parent = 9;
            p3s.nextIndex = 10;
            p3s.opcode = -7; // emit text id 20
            p3s.value = 20;
            TaskScheduler.addSlot(p3s);

            // State 10 holds only a -13 (0/5). State 11 then prints target 0 and clears it to
            // value 2, and text 21 names state 12.
            ScriptStep p4 = new ScriptStep();
            p4.parent = 10;
            p4.opcode = -13; // call sub block
            p4.target = 0;
            p4.value = 5;
            TaskScheduler.addSlot(p4);

            ScriptStep p5 = new ScriptStep();
            p5.parent = 11;
            p5.opcode = -4; // print var block
            p5.target = 0;
            p5.value = 3;
            TaskScheduler.addSlot(p5);

            ScriptStep p5b = new ScriptStep();
            p5b.parent = 11;
            p5b.opcode = -29; // clear var
            p5b.target = 0;
            p5b.value = 2;
            TaskScheduler.addSlot(p5b);

            ScriptStep a1 = new ScriptStep();
            a1.parent = 11;
            a1.nextIndex = 12;
            a1.opcode = -7; // emit text id 21
            a1.value = 21;
            TaskScheduler.addSlot(a1);

            ScriptStep a2 = new ScriptStep();
            a2.parent = 12;
            a2.nextIndex = 13;
            a2.opcode = -7; // emit text id 22
            a2.value = 22;
            TaskScheduler.addSlot(a2);

            // State 13 clears targets 0 and 2 and then queues a -13 on target 5, value 6. State 14
            // clears and prints target 5, the target of that call.
            ScriptStep a3a = new ScriptStep();
            a3a.parent = 13;
            a3a.opcode = -29; // clear var
            a3a.target = 0;
            a3a.value = 0;
            TaskScheduler.addSlot(a3a);

            ScriptStep a3b = new ScriptStep();
            a3b.parent = 13;
            a3b.opcode = -29; // clear var
            a3b.target = 2;
            a3b.value = 0;
            TaskScheduler.addSlot(a3b);

            ScriptStep a4 = new ScriptStep();
            a4.parent = 13;
            a4.opcode = -13; // call sub block
            a4.target = 5;
            a4.value = 6;
            TaskScheduler.addSlot(a4);

            ScriptStep a5 = new ScriptStep();
            a5.parent = 14;
            a5.opcode = -29; // clear var
            a5.target = 5;
            a5.value = 2;
            TaskScheduler.addSlot(a5);

            ScriptStep a6 = new ScriptStep();
            a6.parent = 14;
            a6.opcode = -4; // print var block
            a6.target = 5;
            a6.value = 3;
            TaskScheduler.addSlot(a6);

            ScriptStep aa7 = new ScriptStep();
            aa7.parent = 14;
            aa7.nextIndex = 15;
            aa7.opcode = -7; // emit text id 23
            aa7.value = 23;
            TaskScheduler.addSlot(aa7);

            // The -10 step sits alone in state 15 without nextIndex. The next steps are in state
            // 16, where text 24 names state 17.
            ScriptStep j1 = new ScriptStep();
            j1.parent = 15;
            j1.opcode = -10; // goto predicate
            TaskScheduler.addSlot(j1);

            ScriptStep j2 = new ScriptStep();
            j2.parent = 16;
            j2.nextIndex = 17;
            j2.opcode = -7; // emit text id 24
            j2.value = 24;
            TaskScheduler.addSlot(j2);

            ScriptStep j3 = new ScriptStep();
            j3.parent = 16;
            j3.opcode = -4; // print var block
            j3.target = 0;
            j3.value = 3;
            TaskScheduler.addSlot(j3);

            ScriptStep j4 = new ScriptStep();
            j4.parent = 17;
            j4.opcode = -3; // append slot to buffer
            j4.target = -3;
            j4.value = 0;
            TaskScheduler.addSlot(j4);

            // Opcode 15 matches nodes[15] in the gate and shares state 17 with the -3 step (target
            // -3, value 0).
            ScriptStep j5 = new ScriptStep();
            j5.parent = 17;
            j5.opcode = 15;
            TaskScheduler.addSlot(j5);
        } else {
            queueFallbackSequence();
        }
    }
    /**
     * Has no gate of its own. dispatchState calls it only for a type 0 site with nodes[22] at 1
     * and nodes[21] at 4. It queues eight state 0 prints, then the chain from parent -2 to state
     * 3.
     */
    private static void queueMode23Sequence() {
        // The state 0 prints use targets 3, 9, 1, 4, 5, 6, 7 and 8 with values 3, 0, 0, 8, 8, 4, 4
        // and 4, paired in that order.
        ScriptStep s0 = new ScriptStep();
        s0.parent = 0;
        s0.opcode = -4; // print var block
        s0.target = 3;
        s0.value = 3;
        TaskScheduler.addSlot(s0);

        ScriptStep s1 = new ScriptStep();
        s1.parent = 0;
        s1.opcode = -4; // print var block
        s1.target = 9;
        s1.value = 0;
        TaskScheduler.addSlot(s1);

        ScriptStep s2 = new ScriptStep();
        s2.parent = 0;
        s2.opcode = -4; // print var block
        s2.target = 1;
        s2.value = 0;
        TaskScheduler.addSlot(s2);

        ScriptStep s3 = new ScriptStep();
        s3.parent = 0;
        s3.opcode = -4; // print var block
        s3.target = 4;
        s3.value = 8;
        TaskScheduler.addSlot(s3);

        ScriptStep s3a = new ScriptStep();
        s3a.parent = 0;
        s3a.opcode = -4; // print var block
        s3a.target = 5;
        s3a.value = 8;
        TaskScheduler.addSlot(s3a);

        ScriptStep s3aa = new ScriptStep();
        s3aa.parent = 0;
        s3aa.opcode = -4; // print var block
        s3aa.target = 6;
        s3aa.value = 4;
        TaskScheduler.addSlot(s3aa);

        ScriptStep s3ab = new ScriptStep();
        s3ab.parent = 0;
        s3ab.opcode = -4; // print var block
        s3ab.target = 7;
        s3ab.value = 4;
        TaskScheduler.addSlot(s3ab);

        ScriptStep s3ac = new ScriptStep();
        s3ac.parent = 0;
        s3ac.opcode = -4; // print var block
        s3ac.target = 8;
        s3ac.value = 4;
        TaskScheduler.addSlot(s3ac);

        ScriptStep s5 = new ScriptStep();
        s5.parent = -2;
        s5.nextIndex = 1;
        s5.opcode = -9; // state machine transition start
        TaskScheduler.addSlot(s5);

        ScriptStep s6 = new ScriptStep();
        s6.parent = 1;
        s6.opcode = -13; // call sub block
        s6.target = 0;
        s6.value = 1;
        TaskScheduler.addSlot(s6);

        ScriptStep s7 = new ScriptStep();
        s7.parent = 2;
        s7.opcode = -29; // clear var
        s7.target = 0;
        s7.value = 0;
        TaskScheduler.addSlot(s7);

        ScriptStep s10 = new ScriptStep();
        s10.parent = 2;
        s10.opcode = -4; // print var block
        s10.target = 0;
        s10.value = 3;
        TaskScheduler.addSlot(s10);

        ScriptStep s11 = new ScriptStep();
        s11.parent = 2;
        s11.nextIndex = 3;
        s11.opcode = -7; // emit text id 42
        s11.value = 42;
        TaskScheduler.addSlot(s11);

        ScriptStep s12 = new ScriptStep();
        s12.parent = 3;
        s12.opcode = -3; // append slot to buffer
        s12.target = -3;
        s12.value = 0;
        TaskScheduler.addSlot(s12);

        // Opcode 22 matches nodes[22], the node dispatchState tests for 1 before calling here. It
        // shares state 3 with the -3 step on target -3.
        ScriptStep s13 = new ScriptStep();
        s13.parent = 3;
        s13.opcode = 22;
        TaskScheduler.addSlot(s13);

    }

    /**
     * Four gates in order, each pairing a node at 1 with the node just below it at 4: 31 and 30,
     * 29 and 28, 27 and 26, 25 and 24. Only the first match builds, and when none matches nothing
     * is queued.
     */
    private static void queueMode24Sequence() {
        if (NodeTable.nodes[31].state == 1 &&
                NodeTable.nodes[30].state == 4) {
            // This branch shares its gate with the second branch of queueMode44Sequence. Its state
            // 0 steps print target 3, then clear and print target 0, and the -9 names state 1.
            ScriptStep x1 = new ScriptStep();
            x1.parent = 0;
            x1.opcode = -4; // print var block
            x1.target = 3;
            x1.value = 3;
            TaskScheduler.addSlot(x1);

            ScriptStep x2 = new ScriptStep();
            x2.parent = 0;
            x2.opcode = -29; // clear var
            x2.target = 0;
            x2.value = 0;
            TaskScheduler.addSlot(x2);

            ScriptStep x3 = new ScriptStep();
            x3.parent = 0;
            x3.opcode = -4; // print var block
            x3.target = 0;
            x3.value = 3;
            TaskScheduler.addSlot(x3);

            ScriptStep e1 = new ScriptStep();
            e1.parent = 0;
            e1.nextIndex = 1;
            e1.opcode = -9; // state machine transition start
            TaskScheduler.addSlot(e1);

            ScriptStep m5 = new ScriptStep();
            m5.parent = 1;
            m5.nextIndex = 2;
            m5.opcode = -7; // emit text id 70
            m5.value = 70;
            TaskScheduler.addSlot(m5);

            ScriptStep m6 = new ScriptStep();
            m6.parent = 2;
            m6.opcode = -3; // append slot to buffer
            m6.target = 2;
            m6.value = 0;
            TaskScheduler.addSlot(m6);

            // Opcode 31 matches nodes[31] in the gate and shares state 2 with a -3 step on target
            // 2, value 0.
            ScriptStep y0 = new ScriptStep();
            y0.parent = 2;
            y0.opcode = 31;
            TaskScheduler.addSlot(y0);

        } else if (NodeTable.nodes[29].state == 1 &&
                NodeTable.nodes[28].state == 4) {
            // Same shape as the first branch plus one more state 0 print (target 5, value 1). Its
            // text is 68, its -3 step uses target 0 and its opcode is 29, matching nodes[29].
            ScriptStep x1 = new ScriptStep();
            x1.parent = 0;
            x1.opcode = -4; // print var block
            x1.target = 3;
            x1.value = 3;
            TaskScheduler.addSlot(x1);

            ScriptStep x1a = new ScriptStep();
            x1a.parent = 0;
            x1a.opcode = -4; // print var block
            x1a.target = 5;
            x1a.value = 1;
            TaskScheduler.addSlot(x1a);

            ScriptStep x4 = new ScriptStep();
            x4.parent = 0;
            x4.opcode = -29; // clear var
            x4.target = 0;
            x4.value = 0;
            TaskScheduler.addSlot(x4);

            ScriptStep x5 = new ScriptStep();
            x5.parent = 0;
            x5.opcode = -4; // print var block
            x5.target = 0;
            x5.value = 3;
            TaskScheduler.addSlot(x5);

            ScriptStep e1 = new ScriptStep();
            e1.parent = 0;
            e1.nextIndex = 1;
            e1.opcode = -9; // state machine transition start
            TaskScheduler.addSlot(e1);

            ScriptStep m5 = new ScriptStep();
            m5.parent = 1;
            m5.nextIndex = 2;
            m5.opcode = -7; // emit text id 68
            m5.value = 68;
            TaskScheduler.addSlot(m5);

            ScriptStep m6 = new ScriptStep();
            m6.parent = 2;
            m6.opcode = -3; // append slot to buffer
            m6.target = 0;
            m6.value = 0;
            TaskScheduler.addSlot(m6);

            ScriptStep y0 = new ScriptStep();
            y0.parent = 2;
            y0.opcode = 29;
            TaskScheduler.addSlot(y0);

        } else if (NodeTable.nodes[27].state == 1 &&
                NodeTable.nodes[26].state == 4) {
            // This branch ends with a -3 step (target -3) and no positive opcode, unlike the other
            // three branches. It also adds a print on target 4 at state 0.
            ScriptStep q5 = new ScriptStep();
            q5.parent = 0;
            q5.opcode = -4; // print var block
            q5.target = 3;
            q5.value = 3;
            TaskScheduler.addSlot(q5);

            ScriptStep q6 = new ScriptStep();
            q6.parent = 0;
            q6.opcode = -29; // clear var
            q6.target = 0;
            q6.value = 0;
            TaskScheduler.addSlot(q6);

            ScriptStep q7 = new ScriptStep();
            q7.parent = 0;
            q7.opcode = -4; // print var block
            q7.target = 0;
            q7.value = 3;
            TaskScheduler.addSlot(q7);

            ScriptStep q7a = new ScriptStep();
            q7a.parent = 0;
            q7a.opcode = -4; // print var block
            q7a.target = 4;
            q7a.value = 3;
            TaskScheduler.addSlot(q7a);

            ScriptStep q8 = new ScriptStep();
            q8.parent = 0;
            q8.nextIndex = 1;
            q8.opcode = -9; // state machine transition start
            TaskScheduler.addSlot(q8);

            ScriptStep q9 = new ScriptStep();
            q9.parent = 1;
            q9.nextIndex = 2;
            q9.opcode = -7; // emit text id 46
            q9.value = 46;
            TaskScheduler.addSlot(q9);

            // A -20 step followed by a -6 step on value 5 that names state 3. queueMode19Sequence
            // queues the same pair in its state 6.
            ScriptStep qa = new ScriptStep();
            qa.parent = 2;
            qa.opcode = -20; // INVNT
            TaskScheduler.addSlot(qa);

            ScriptStep qb = new ScriptStep();
            qb.parent = 2;
            qb.nextIndex = 3;
            qb.opcode = -6; // if node 5 set
            qb.value = 5;
            TaskScheduler.addSlot(qb);

            ScriptStep qc = new ScriptStep();
            qc.parent = 3;
            qc.nextIndex = 4;
            qc.opcode = -7; // emit text id 47
            qc.value = 47;
            TaskScheduler.addSlot(qc);

            ScriptStep qd = new ScriptStep();
            qd.parent = 4;
            qd.opcode = -3; // append slot to buffer
            qd.target = -3;
            qd.value = 0;
            TaskScheduler.addSlot(qd);

        } else if (NodeTable.nodes[25].state == 1 &&
                NodeTable.nodes[24].state == 4) {
            // The longest branch. It prints target 2 first, then clears and prints target 0, and
            // the -9 names state 1. State 1 holds two -13 steps (0/2 and 2/0) with no nextIndex.
            ScriptStep v7 = new ScriptStep();
            v7.parent = 0;
            v7.opcode = -4; // print var block
            v7.target = 2;
            v7.value = 3;
            TaskScheduler.addSlot(v7);

            ScriptStep v8 = new ScriptStep();
            v8.parent = 0;
            v8.opcode = -29; // clear var
            v8.target = 0;
            v8.value = 0;
            TaskScheduler.addSlot(v8);

            ScriptStep v9 = new ScriptStep();
            v9.parent = 0;
            v9.opcode = -4; // print var block
            v9.target = 0;
            v9.value = 3;
            TaskScheduler.addSlot(v9);

            ScriptStep v10 = new ScriptStep();
            v10.parent = 0;
            v10.nextIndex = 1;
            v10.opcode = -9; // state machine transition start
            TaskScheduler.addSlot(v10);

            ScriptStep v0 = new ScriptStep();
            v0.parent = 1;
            v0.opcode = -13; // call sub block
            v0.target = 0;
            v0.value = 2;
            TaskScheduler.addSlot(v0);

            ScriptStep v1 = new ScriptStep();
            v1.parent = 1;
            v1.opcode = -13; // call sub block
            v1.target = 2;
            v1.value = 0;
            TaskScheduler.addSlot(v1);

            // States 2 and 3 clear and print targets 2 and 0. In state 3 the nextIndex 4 is
            // carried by the print, not by a text step.
            ScriptStep v2 = new ScriptStep();
            v2.parent = 2;
            v2.opcode = -29; // clear var
            v2.target = 2;
            v2.value = 0;
            TaskScheduler.addSlot(v2);

            ScriptStep v3 = new ScriptStep();
            v3.parent = 2;
            v3.opcode = -4; // print var block
            v3.target = 2;
            v3.value = 3;
            TaskScheduler.addSlot(v3);

            ScriptStep vv3 = new ScriptStep();
            vv3.parent = 3;
            vv3.opcode = -29; // clear var
            vv3.target = 0;
            vv3.value = 0;
            TaskScheduler.addSlot(vv3);

            ScriptStep v4 = new ScriptStep();
            v4.parent = 3;
            v4.nextIndex = 4;
            v4.opcode = -4; // print var block
            v4.target = 0;
            v4.value = 3;
            TaskScheduler.addSlot(v4);

            ScriptStep v5 = new ScriptStep();
            v5.parent = 4;
            v5.nextIndex = 5;
            v5.opcode = -7; // emit text id 44
            v5.value = 44;
            TaskScheduler.addSlot(v5);

            ScriptStep v6 = new ScriptStep();
            v6.parent = 5;
            v6.opcode = -3; // append slot to buffer
            v6.target = 0;
            v6.value = 0;
            TaskScheduler.addSlot(v6);

            // State 5 holds three steps: a -3 (0/0), a -32 (0/12) and opcode 25, which matches
            // nodes[25] in the gate.
            ScriptStep v11 = new ScriptStep();
            v11.parent = 5;
            v11.opcode = -32; // print var to buffer
            v11.target = 0;
            v11.value = 12;
            TaskScheduler.addSlot(v11);

            ScriptStep v12 = new ScriptStep();
            v12.parent = 5;
            v12.opcode = 25;
            TaskScheduler.addSlot(v12);
        }
    }
    /**
     * Every call queues exactly one step, at state 1. With nodes[26] at 1 and nodes[25] at 4 it is
     * a -3 step (target -1, value 31). Otherwise it is text 48. Nothing is queued at state 0.
     */
    private static void queueMode29Sequence() {
        if (NodeTable.nodes[26].state == 1 &&
                NodeTable.nodes[25].state == 4) {
            ScriptStep n1 = new ScriptStep();
            n1.parent = 1;
            n1.opcode = -3; // append slot to buffer
            n1.target = -1;
            n1.value = 31;
            TaskScheduler.addSlot(n1);
        } else {
            ScriptStep n2 = new ScriptStep();
            n2.parent = 1;
            n2.opcode = -7; // emit text id 48
            n2.value = 48;
            TaskScheduler.addSlot(n2);
        }
    }

    /**
     * Needs nodes[26] == 1 and flags[0] to flags[3] all equal to 1. Those flag indices are the -33
     * args used by queueMode32Sequence (0), queueMode33Sequence (1), queueMode34Sequence (2) and
     * queueMode35Sequence (3). The closing op 26 matches nodes[26] in the gate.
     */
    private static void queueMode31Sequence() {
        if (NodeTable.nodes[26].state == 1 &&
                NodeTable.flags[0] == 1 &&
                NodeTable.flags[1] == 1 &&
                NodeTable.flags[2] == 1 &&
                NodeTable.flags[3] == 1) {
            // The chain runs 0 to 1 through q3. State 1 holds only the -13 step and no nextIndex,
            // so the next steps sit at state 2.
            ScriptStep q3 = new ScriptStep();
            q3.parent = 0;
            q3.nextIndex = 1;
            q3.opcode = -9; // state machine transition start
            TaskScheduler.addSlot(q3);

            ScriptStep q4 = new ScriptStep();
            q4.parent = 1;
            q4.opcode = -13; // call sub block
            q4.target = 0;
            // Bank 32 maps to value 0, 33 to 3, 34 to 2 and 35 to 1, so the order is not ascending.
            // Any other bank leaves value as the new ScriptStep holds it (0), and the step is still
            // enqueued.
            if (GameCanvas.currentBank == 32) {
                q4.value = 0;
            } else if (GameCanvas.currentBank == 33) {
                q4.value = 3;
            } else if (GameCanvas.currentBank == 34) {
                q4.value = 2;
            } else if (GameCanvas.currentBank == 35) {
                q4.value = 1;
            }
            TaskScheduler.addSlot(q4);

            ScriptStep q5 = new ScriptStep();
            q5.parent = 2;
            q5.opcode = -29; // clear var
            q5.target = 0;
            q5.value = 0;
            TaskScheduler.addSlot(q5);

            ScriptStep q6 = new ScriptStep();
            q6.parent = 2;
            q6.nextIndex = 3;
            q6.opcode = -4; // print var block
            q6.target = 0;
            q6.value = 3;
            TaskScheduler.addSlot(q6);

            // Each of states 3, 4 and 5 holds one step that names the next state: the PC step 3 to
            // 4, the -8 step 4 to 5 and text 45 5 to 6.
            ScriptStep q7 = new ScriptStep();
            q7.parent = 3;
            q7.nextIndex = 4;
            q7.opcode = -21; // PC = 8
            q7.value = 8;
            TaskScheduler.addSlot(q7);

            ScriptStep q8 = new ScriptStep();
            q8.parent = 4;
            q8.nextIndex = 5;
            q8.opcode = -8; // flag clear
            TaskScheduler.addSlot(q8);

            ScriptStep q9 = new ScriptStep();
            q9.parent = 5;
            q9.nextIndex = 6;
            q9.opcode = -7; // emit text id 45
            q9.value = 45;
            TaskScheduler.addSlot(q9);

            // State 6 ends with a -3 step on target 1, value 24. queueMode42Sequence and the
            // second branch of queueMode44Sequence use the same target and value for their final
            // -3 step.
            ScriptStep r1 = new ScriptStep();
            r1.parent = 6;
            r1.opcode = -3; // append slot to buffer
            r1.target = 1;
            r1.value = 24;
            TaskScheduler.addSlot(r1);

            ScriptStep r2 = new ScriptStep();
            r2.parent = 6;
            r2.opcode = 26;
            TaskScheduler.addSlot(r2);
        }
    }

    /**
     * The state-0 blocks are optional: flags[4] == 0 adds prints for targets 1, 5, 2, 3, and
     * flags[0] == 0 adds targets 4 and 6. The state-1 group (targets 1, 0, 5, 2, 3 and -33 arg 4) and
     * the state-2 group (targets 4, 0, 6 and -33 arg 0) are always queued. Each -33 arg equals the
     * flags index that gates the state-0 block with the same targets.
     */
    private static void queueMode32Sequence() {
        // The test is == 0, so a flag of 2 or -1 skips this block just as 1 does.
        // queueMode31Sequence needs exactly 1, so a flag of 2 neither adds these prints nor lets
        // mode 31 build.
        if (NodeTable.flags[4] == 0) {
            ScriptStep f1a = new ScriptStep();
            f1a.parent = 0;
            f1a.opcode = -4; // print var block
            f1a.target = 1;
            f1a.value = 1;
            TaskScheduler.addSlot(f1a);

            ScriptStep f1b = new ScriptStep();
            f1b.parent = 0;
            f1b.opcode = -4; // print var block
            f1b.target = 5;
            f1b.value = 1;
            TaskScheduler.addSlot(f1b);

            ScriptStep f2a = new ScriptStep();
            f2a.parent = 0;
            f2a.opcode = -4; // print var block
            f2a.target = 2;
            f2a.value = 1;
            TaskScheduler.addSlot(f2a);

            ScriptStep f2b = new ScriptStep();
            f2b.parent = 0;
            f2b.opcode = -4; // print var block
            f2b.target = 3;
            f2b.value = 1;
            TaskScheduler.addSlot(f2b);
        }
        // Checked separately from flags[4], so either state 0 block can appear without the other.
        if (NodeTable.flags[0] == 0) {
            ScriptStep f3a = new ScriptStep();
            f3a.parent = 0;
            f3a.opcode = -4; // print var block
            f3a.target = 4;
            f3a.value = 1;
            TaskScheduler.addSlot(f3a);

            ScriptStep f3b = new ScriptStep();
            f3b.parent = 0;
            f3b.opcode = -4; // print var block
            f3b.target = 6;
            f3b.value = 1;
            TaskScheduler.addSlot(f3b);
        }

        // Counts: both flags at 0 give 6 + 7 + 5 = 18 steps, both nonzero give 12, and flags[4] 1
        // with flags[0] 0 gives 14. State 1 prints for targets 1, 5, 2 and 3 use value 0, while
        // the state 0 prints for the same targets use value 1.
        ScriptStep f4 = new ScriptStep();
        f4.parent = 1;
        f4.opcode = -4; // print var block
        f4.target = 1;
        f4.value = 0;
        TaskScheduler.addSlot(f4);

        ScriptStep f5 = new ScriptStep();
        f5.parent = 1;
        f5.opcode = -4; // print var block
        f5.target = 0;
        f5.value = 3;
        TaskScheduler.addSlot(f5);

        ScriptStep f6 = new ScriptStep();
        f6.parent = 1;
        f6.opcode = -33; // fc to pc 4
        f6.value = 4;
        TaskScheduler.addSlot(f6);

        ScriptStep f7 = new ScriptStep();
        f7.parent = 1;
        f7.opcode = -4; // print var block
        f7.target = 5;
        f7.value = 0;
        TaskScheduler.addSlot(f7);

        ScriptStep f8 = new ScriptStep();
        f8.parent = 1;
        f8.opcode = -20; // INVNT
        TaskScheduler.addSlot(f8);

        ScriptStep f9 = new ScriptStep();
        f9.parent = 1;
        f9.opcode = -4; // print var block
        f9.target = 2;
        f9.value = 0;
        TaskScheduler.addSlot(f9);

        ScriptStep f10 = new ScriptStep();
        f10.parent = 1;
        f10.opcode = -4; // print var block
        f10.target = 3;
        f10.value = 0;
        TaskScheduler.addSlot(f10);

        // State 2 prints target 4 with value 2 and target 6 with value 0, then ends with the -20
        // step. In both groups the print on target 0 with value 3 comes right before the -33 step.
        ScriptStep f11 = new ScriptStep();
        f11.parent = 2;
        f11.opcode = -4; // print var block
        f11.target = 4;
        f11.value = 2;
        TaskScheduler.addSlot(f11);

        ScriptStep f12 = new ScriptStep();
        f12.parent = 2;
        f12.opcode = -4; // print var block
        f12.target = 0;
        f12.value = 3;
        TaskScheduler.addSlot(f12);

        ScriptStep f13 = new ScriptStep();
        f13.parent = 2;
        f13.opcode = -33; // fc to pc 0
        f13.value = 0;
        TaskScheduler.addSlot(f13);

        ScriptStep f14 = new ScriptStep();
        f14.parent = 2;
        f14.opcode = -4; // print var block
        f14.target = 6;
        f14.value = 0;
        TaskScheduler.addSlot(f14);

        ScriptStep f14a = new ScriptStep();
        f14a.parent = 2;
        f14a.opcode = -20; // INVNT
        TaskScheduler.addSlot(f14a);
    }

    /**
     * flags[1] == 0 adds state-0 prints for targets 1 and 2. The state-1 group is always queued, and
     * its -33 arg 1 matches that flags index.
     */
    private static void queueMode33Sequence() {
        // Counts: 7 steps when flags[1] is 0, otherwise 5.
        if (NodeTable.flags[1] == 0) {
            ScriptStep f1 = new ScriptStep();
            f1.parent = 0;
            f1.opcode = -4; // print var block
            f1.target = 1;
            f1.value = 1;
            TaskScheduler.addSlot(f1);

            ScriptStep f5 = new ScriptStep();
            f5.parent = 0;
            f5.opcode = -4; // print var block
            f5.target = 2;
            f5.value = 1;
            TaskScheduler.addSlot(f5);
        }
        // State 1 order: print target 1 value 2, print target 0 value 3, the -33 step, print
        // target 2 value 0, then -20. In every -33 group in this file, a print on target 0 with
        // value 3 comes directly before the -33 step.
        ScriptStep f7 = new ScriptStep();
        f7.parent = 1;
        f7.opcode = -4; // print var block
        f7.target = 1;
        f7.value = 2;
        TaskScheduler.addSlot(f7);

        ScriptStep f9 = new ScriptStep();
        f9.parent = 1;
        f9.opcode = -4; // print var block
        f9.target = 0;
        f9.value = 3;
        TaskScheduler.addSlot(f9);

        ScriptStep f11 = new ScriptStep();
        f11.parent = 1;
        f11.opcode = -33; // fc to pc 1
        f11.value = 1;
        TaskScheduler.addSlot(f11);

        ScriptStep f13 = new ScriptStep();
        f13.parent = 1;
        f13.opcode = -4; // print var block
        f13.target = 2;
        f13.value = 0;
        TaskScheduler.addSlot(f13);

        ScriptStep f15 = new ScriptStep();
        f15.parent = 1;
        f15.opcode = -20; // INVNT
        TaskScheduler.addSlot(f15);
    }

    /**
     * Same layout as queueMode32Sequence, using flags[5] and flags[2]. The state-1 group carries -33
     * arg 5 and the state-2 group arg 2, matching the flags that gate the blocks with the same
     * targets.
     */
    private static void queueMode34Sequence() {
        // Flags 5 and 2 play the roles here that flags 4 and 0 play in queueMode32Sequence. The
        // state 0 targets, the state order and the step counts (12 to 18) are the same.
        if (NodeTable.flags[5] == 0) {
            ScriptStep e0 = new ScriptStep();
            e0.parent = 0;
            e0.opcode = -4; // print var block
            e0.target = 1;
            e0.value = 1;
            TaskScheduler.addSlot(e0);

            ScriptStep e0a = new ScriptStep();
            e0a.parent = 0;
            e0a.opcode = -4; // print var block
            e0a.target = 5;
            e0a.value = 1;
            TaskScheduler.addSlot(e0a);

            ScriptStep e0b = new ScriptStep();
            e0b.parent = 0;
            e0b.opcode = -4; // print var block
            e0b.target = 2;
            e0b.value = 1;
            TaskScheduler.addSlot(e0b);

            ScriptStep e0c = new ScriptStep();
            e0c.parent = 0;
            e0c.opcode = -4; // print var block
            e0c.target = 3;
            e0c.value = 1;
            TaskScheduler.addSlot(e0c);
        }
        // Independent of the flags[5] block above. Example: flags[5] 1 and flags[2] 0 add only the
        // target 4 and target 6 prints, for 14 steps in all.
        if (NodeTable.flags[2] == 0) {
            ScriptStep e0d = new ScriptStep();
            e0d.parent = 0;
            e0d.opcode = -4; // print var block
            e0d.target = 4;
            e0d.value = 1;
            TaskScheduler.addSlot(e0d);

            ScriptStep e0e = new ScriptStep();
            e0e.parent = 0;
            e0e.opcode = -4; // print var block
            e0e.target = 6;
            e0e.value = 1;
            TaskScheduler.addSlot(e0e);
        }
        ScriptStep f7 = new ScriptStep();
        f7.parent = 1;
        f7.opcode = -4; // print var block
        f7.target = 1;
        f7.value = 0;
        TaskScheduler.addSlot(f7);

        ScriptStep f9 = new ScriptStep();
        f9.parent = 1;
        f9.opcode = -4; // print var block
        f9.target = 0;
        f9.value = 3;
        TaskScheduler.addSlot(f9);

        ScriptStep f9a = new ScriptStep();
        f9a.parent = 1;
        f9a.opcode = -33; // fc to pc 5
        f9a.value = 5;
        TaskScheduler.addSlot(f9a);

        ScriptStep fa9 = new ScriptStep();
        fa9.parent = 1;
        fa9.opcode = -4; // print var block
        fa9.target = 5;
        fa9.value = 0;
        TaskScheduler.addSlot(fa9);

        ScriptStep f9b = new ScriptStep();
        f9b.parent = 1;
        f9b.opcode = -20; // INVNT
        TaskScheduler.addSlot(f9b);

        ScriptStep f19a = new ScriptStep();
        f19a.parent = 1;
        f19a.opcode = -4; // print var block
        f19a.target = 2;
        f19a.value = 0;
        TaskScheduler.addSlot(f19a);

        ScriptStep f19b = new ScriptStep();
        f19b.parent = 1;
        f19b.opcode = -4; // print var block
        f19b.target = 3;
        f19b.value = 0;
        TaskScheduler.addSlot(f19b);


        ScriptStep fb99a = new ScriptStep();
        fb99a.parent = 2;
        fb99a.opcode = -4; // print var block
        fb99a.target = 4;
        fb99a.value = 2;
        TaskScheduler.addSlot(fb99a);

        ScriptStep fd99a = new ScriptStep();
        fd99a.parent = 2;
        fd99a.opcode = -4; // print var block
        fd99a.target = 0;
        fd99a.value = 3;
        TaskScheduler.addSlot(fd99a);

        ScriptStep ff99a = new ScriptStep();
        ff99a.parent = 2;
        ff99a.opcode = -33; // fc to pc 2
        ff99a.value = 2;
        TaskScheduler.addSlot(ff99a);

        ScriptStep fg99z = new ScriptStep();
        fg99z.parent = 2;
        fg99z.opcode = -4; // print var block
        fg99z.target = 6;
        fg99z.value = 0;
        TaskScheduler.addSlot(fg99z);

        ScriptStep fg99a = new ScriptStep();
        fg99a.parent = 2;
        fg99a.opcode = -20; // INVNT
        TaskScheduler.addSlot(fg99a);

    }

    /**
     * flags[3] == 0 adds state-0 prints for targets 1 and 2. The state-1 group is always queued, and
     * its -33 arg 3 matches that flags index.
     */
    private static void queueMode35Sequence() {
        // Differs from queueMode33Sequence only in the flag index (3) and the -33 arg. It yields 7
        // steps when flags[3] is 0, otherwise 5.
        if (NodeTable.flags[3] == 0) {
            ScriptStep r9 = new ScriptStep();
            r9.parent = 0;
            r9.opcode = -4; // print var block
            r9.target = 1;
            r9.value = 1;
            TaskScheduler.addSlot(r9);

            ScriptStep r10 = new ScriptStep();
            r10.parent = 0;
            r10.opcode = -4; // print var block
            r10.target = 2;
            r10.value = 1;
            TaskScheduler.addSlot(r10);
        }
        ScriptStep j3 = new ScriptStep();
        j3.parent = 1;
        j3.opcode = -4; // print var block
        j3.target = 1;
        j3.value = 2;
        TaskScheduler.addSlot(j3);

        ScriptStep j4 = new ScriptStep();
        j4.parent = 1;
        j4.opcode = -4; // print var block
        j4.target = 0;
        j4.value = 3;
        TaskScheduler.addSlot(j4);

        ScriptStep j1 = new ScriptStep();
        j1.parent = 1;
        j1.opcode = -33; // fc to pc 3
        j1.value = 3;
        TaskScheduler.addSlot(j1);

        ScriptStep j2 = new ScriptStep();
        j2.parent = 1;
        j2.opcode = -4; // print var block
        j2.target = 2;
        j2.value = 0;
        TaskScheduler.addSlot(j2);

        ScriptStep j5 = new ScriptStep();
        j5.parent = 1;
        j5.opcode = -20; // INVNT
        TaskScheduler.addSlot(j5);
    }

    /**
     * flags[6] == 0 adds state-0 prints for targets 1, 3 and 2. The state-1 group is always queued,
     * and its -33 arg 6 matches that flags index. queueMode37Sequence, queueMode38Sequence and
     * queueMode40Sequence repeat this layout with index 7, 8 and 9.
     */
    private static void queueMode36Sequence() {
        // Counts: 9 steps when flags[6] is 0, otherwise 6. The state 0 block prints target 3
        // between targets 1 and 2.
        if (NodeTable.flags[6] == 0) {
            ScriptStep x0 = new ScriptStep();
            x0.parent = 0;
            x0.opcode = -4; // print var block
            x0.target = 1;
            x0.value = 1;
            TaskScheduler.addSlot(x0);

            ScriptStep x0a = new ScriptStep();
            x0a.parent = 0;
            x0a.opcode = -4; // print var block
            x0a.target = 3;
            x0a.value = 1;
            TaskScheduler.addSlot(x0a);

            ScriptStep x0b = new ScriptStep();
            x0b.parent = 0;
            x0b.opcode = -4; // print var block
            x0b.target = 2;
            x0b.value = 1;
            TaskScheduler.addSlot(x0b);
        }
        // State 1 order: print 1/2, print 0/3, -33, print 3/0, -20, then print 2/2. Target 2 gets
        // value 2 here, where queueMode33Sequence gives it 0.
        ScriptStep x1 = new ScriptStep();
        x1.parent = 1;
        x1.opcode = -4; // print var block
        x1.target = 1;
        x1.value = 2;
        TaskScheduler.addSlot(x1);

        ScriptStep x2 = new ScriptStep();
        x2.parent = 1;
        x2.opcode = -4; // print var block
        x2.target = 0;
        x2.value = 3;
        TaskScheduler.addSlot(x2);

        ScriptStep x3 = new ScriptStep();
        x3.parent = 1;
        x3.opcode = -33; // fc to pc 6
        x3.value = 6;
        TaskScheduler.addSlot(x3);

        ScriptStep x4 = new ScriptStep();
        x4.parent = 1;
        x4.opcode = -4; // print var block
        x4.target = 3;
        x4.value = 0;
        TaskScheduler.addSlot(x4);

        ScriptStep x5 = new ScriptStep();
        x5.parent = 1;
        x5.opcode = -20; // INVNT
        TaskScheduler.addSlot(x5);

        ScriptStep x6 = new ScriptStep();
        x6.parent = 1;
        x6.opcode = -4; // print var block
        x6.target = 2;
        x6.value = 2;
        TaskScheduler.addSlot(x6);
    }

    /**
     * Mode numbers map to flag indices as 32 to 4 and 0, 33 to 1, 34 to 5 and 2, 35 to 3, 36 to 6,
     * 37 to 7, 38 to 8 and 40 to 9. The index cannot be derived from the mode by one fixed offset.
     */
    private static void queueMode37Sequence() {
        if (NodeTable.flags[7] == 0) {
            ScriptStep i7 = new ScriptStep();
            i7.parent = 0;
            i7.opcode = -4; // print var block
            i7.target = 1;
            i7.value = 1;
            TaskScheduler.addSlot(i7);

            ScriptStep i7a = new ScriptStep();
            i7a.parent = 0;
            i7a.opcode = -4; // print var block
            i7a.target = 3;
            i7a.value = 1;
            TaskScheduler.addSlot(i7a);

            ScriptStep i7b = new ScriptStep();
            i7b.parent = 0;
            i7b.opcode = -4; // print var block
            i7b.target = 2;
            i7b.value = 1;
            TaskScheduler.addSlot(i7b);
        }
        ScriptStep i0 = new ScriptStep();
        i0.parent = 1;
        i0.opcode = -4; // print var block
        i0.target = 1;
        i0.value = 2;
        TaskScheduler.addSlot(i0);

        ScriptStep i1 = new ScriptStep();
        i1.parent = 1;
        i1.opcode = -4; // print var block
        i1.target = 0;
        i1.value = 3;
        TaskScheduler.addSlot(i1);

        ScriptStep i2 = new ScriptStep();
        i2.parent = 1;
        i2.opcode = -33; // fc to pc 7
        i2.value = 7;
        TaskScheduler.addSlot(i2);

        ScriptStep i3 = new ScriptStep();
        i3.parent = 1;
        i3.opcode = -4; // print var block
        i3.target = 3;
        i3.value = 0;
        TaskScheduler.addSlot(i3);

        ScriptStep i5 = new ScriptStep();
        i5.parent = 1;
        i5.opcode = -20; // INVNT
        TaskScheduler.addSlot(i5);

        ScriptStep i6 = new ScriptStep();
        i6.parent = 1;
        i6.opcode = -4; // print var block
        i6.target = 2;
        i6.value = 2;
        TaskScheduler.addSlot(i6);
    }

    /**
     * Example: flags[8] at 0 queues three state 0 prints and six state 1 steps. flags[8] at 1
     * queues just the six.
     */
    private static void queueMode38Sequence() {
        if (NodeTable.flags[8] == 0) {
            ScriptStep i7 = new ScriptStep();
            i7.parent = 0;
            i7.opcode = -4; // print var block
            i7.target = 1;
            i7.value = 1;
            TaskScheduler.addSlot(i7);

            ScriptStep i7a = new ScriptStep();
            i7a.parent = 0;
            i7a.opcode = -4; // print var block
            i7a.target = 3;
            i7a.value = 1;
            TaskScheduler.addSlot(i7a);

            ScriptStep i7b = new ScriptStep();
            i7b.parent = 0;
            i7b.opcode = -4; // print var block
            i7b.target = 2;
            i7b.value = 1;
            TaskScheduler.addSlot(i7b);
        }
        ScriptStep i0 = new ScriptStep();
        i0.parent = 1;
        i0.opcode = -4; // print var block
        i0.target = 1;
        i0.value = 2;
        TaskScheduler.addSlot(i0);

        ScriptStep i1 = new ScriptStep();
        i1.parent = 1;
        i1.opcode = -4; // print var block
        i1.target = 0;
        i1.value = 3;
        TaskScheduler.addSlot(i1);

        ScriptStep i2 = new ScriptStep();
        i2.parent = 1;
        i2.opcode = -33; // fc to pc 8
        i2.value = 8;
        TaskScheduler.addSlot(i2);

        ScriptStep i3 = new ScriptStep();
        i3.parent = 1;
        i3.opcode = -4; // print var block
        i3.target = 3;
        i3.value = 0;
        TaskScheduler.addSlot(i3);

        ScriptStep i5 = new ScriptStep();
        i5.parent = 1;
        i5.opcode = -20; // INVNT
        TaskScheduler.addSlot(i5);

        ScriptStep i6 = new ScriptStep();
        i6.parent = 1;
        i6.opcode = -4; // print var block
        i6.target = 2;
        i6.value = 2;
        TaskScheduler.addSlot(i6);
    }

    /**
     * Mode 40 uses index 9, continuing 6, 7 and 8 from modes 36 to 38. No builder here uses flag
     * index 10.
     */
    private static void queueMode40Sequence() {
        if (NodeTable.flags[9] == 0) {
            ScriptStep g0 = new ScriptStep();
            g0.parent = 0;
            g0.opcode = -4; // print var block
            g0.target = 1;
            g0.value = 1;
            TaskScheduler.addSlot(g0);

            ScriptStep g1 = new ScriptStep();
            g1.parent = 0;
            g1.opcode = -4; // print var block
            g1.target = 3;
            g1.value = 1;
            TaskScheduler.addSlot(g1);

            ScriptStep g1a = new ScriptStep();
            g1a.parent = 0;
            g1a.opcode = -4; // print var block
            g1a.target = 2;
            g1a.value = 1;
            TaskScheduler.addSlot(g1a);
        }
        ScriptStep g8 = new ScriptStep();
        g8.parent = 1;
        g8.opcode = -4; // print var block
        g8.target = 1;
        g8.value = 2;
        TaskScheduler.addSlot(g8);

        ScriptStep g9 = new ScriptStep();
        g9.parent = 1;
        g9.opcode = -4; // print var block
        g9.target = 0;
        g9.value = 3;
        TaskScheduler.addSlot(g9);

        ScriptStep g3 = new ScriptStep();
        g3.parent = 1;
        g3.opcode = -33; // fc to pc 9
        g3.value = 9;
        TaskScheduler.addSlot(g3);

        ScriptStep g02 = new ScriptStep();
        g02.parent = 1;
        g02.opcode = -4; // print var block
        g02.target = 3;
        g02.value = 0;
        TaskScheduler.addSlot(g02);

        ScriptStep g45 = new ScriptStep();
        g45.parent = 1;
        g45.opcode = -20; // INVNT
        TaskScheduler.addSlot(g45);

        ScriptStep g7 = new ScriptStep();
        g7.parent = 1;
        g7.opcode = -4; // print var block
        g7.target = 2;
        g7.value = 2;
        TaskScheduler.addSlot(g7);
    }
    /**
     * Queues nothing unless nodes[28] is 1 and nodes[27] is 4. The steps are built out of state
     * order: the -9 at parent -2 names state 5, state 5's -13 is queued next, and only then come
     * states 1 to 4.
     */
    private static void queueMode42Sequence() {
        if (NodeTable.nodes[28].state == 1 &&
                NodeTable.nodes[27].state == 4) {
            ScriptStep l0 = new ScriptStep();
            l0.parent = -2;
            l0.nextIndex = 5;
            l0.opcode = -9; // state machine transition start
            TaskScheduler.addSlot(l0);

            ScriptStep l1 = new ScriptStep();
            l1.parent = 5;
            l1.opcode = -13; // call sub block
            l1.target = 0;
            l1.value = 0;
            TaskScheduler.addSlot(l1);

            // In state 1 the nextIndex 2 sits on the clear, not on the print queued after it.
            // State 2 holds only a -13 (1/1) and no nextIndex.
            ScriptStep l2 = new ScriptStep();
            l2.parent = 1;
            l2.nextIndex = 2;
            l2.opcode = -29; // clear var
            l2.target = 0;
            l2.value = 2;
            TaskScheduler.addSlot(l2);

            ScriptStep l2a = new ScriptStep();
            l2a.parent = 1;
            l2a.opcode = -4; // print var block
            l2a.target = 0;
            l2a.value = 3;
            TaskScheduler.addSlot(l2a);

            ScriptStep l3 = new ScriptStep();
            l3.parent = 2;
            l3.opcode = -13; // call sub block
            l3.target = 1;
            l3.value = 1;
            TaskScheduler.addSlot(l3);

            // State 3 prints target 1, the target of the state 2 call. Text 67 then names state 4;
            // queueStartSequence uses the same text in its nodes[29] branch.
            ScriptStep l4 = new ScriptStep();
            l4.parent = 3;
            l4.opcode = -4; // print var block
            l4.target = 1;
            l4.value = 3;
            TaskScheduler.addSlot(l4);

            ScriptStep l4a = new ScriptStep();
            l4a.parent = 3;
            l4a.nextIndex = 4;
            l4a.opcode = -7; // emit text id 67
            l4a.value = 67;
            TaskScheduler.addSlot(l4a);

            // Opcode 28 matches nodes[28] in the gate and is queued before the final -3 step in
            // state 4.
            ScriptStep l5 = new ScriptStep();
            l5.parent = 4;
            l5.opcode = 28;
            TaskScheduler.addSlot(l5);

            ScriptStep l6 = new ScriptStep();
            l6.parent = 4;
            l6.opcode = -3; // append slot to buffer
            l6.target = 1;
            l6.value = 24;
            TaskScheduler.addSlot(l6);
        }
    }
    /**
     * Three branches, the last a plain else, so every call queues something. nodes[31] at 4 gives
     * three steps. nodes[31] at 1 with nodes[30] at 4 gives seven. Anything else gives two, e.g.
     * nodes[31] at 0, or at 1 with nodes[30] at 3.
     */
    private static void queueMode44Sequence() {
        if (NodeTable.nodes[31].state == 4) {
            ScriptStep t0 = new ScriptStep();
            t0.parent = 0;
            t0.opcode = -4; // print var block
            t0.target = 1;
            t0.value = 1;
            TaskScheduler.addSlot(t0);

            ScriptStep t1 = new ScriptStep();
            t1.parent = 0;
            t1.opcode = -4; // print var block
            t1.target = 2;
            t1.value = 3;
            TaskScheduler.addSlot(t1);

            // The PC step with value 12 sits in state 1 and sets no nextIndex. No step in this
            // branch names state 1.
            ScriptStep t2 = new ScriptStep();
            t2.parent = 1;
            t2.opcode = -21; // PC = 12
            t2.value = 12;
            TaskScheduler.addSlot(t2);
        } else if (NodeTable.nodes[31].state == 1 && NodeTable.nodes[30].state == 4) {
            // Same gate as the first branch of queueMode24Sequence. State 0 prints target 1 with
            // value 2, then clears and prints target 0.
            ScriptStep v0 = new ScriptStep();
            v0.parent = 0;
            v0.opcode = -4; // print var block
            v0.target = 1;
            v0.value = 2;
            TaskScheduler.addSlot(v0);

            ScriptStep v1 = new ScriptStep();
            v1.parent = 0;
            v1.opcode = -29; // clear var
            v1.target = 0;
            v1.value = 0;
            TaskScheduler.addSlot(v1);

            ScriptStep v1a = new ScriptStep();
            v1a.parent = 0;
            v1a.opcode = -4; // print var block
            v1a.target = 0;
            v1a.value = 3;
            TaskScheduler.addSlot(v1a);

            // The -6 step on value 20 carries this branch's nextIndex (2) and is queued before the
            // -9 step, which sets none.
            ScriptStep v18 = new ScriptStep();
            v18.parent = 0;
            v18.nextIndex = 2;
            v18.opcode = -6; // if node 20 set
            v18.value = 20;
            TaskScheduler.addSlot(v18);

            ScriptStep v2 = new ScriptStep();
            v2.parent = 0;
            v2.opcode = -9; // state machine transition start
            TaskScheduler.addSlot(v2);

            ScriptStep v3 = new ScriptStep();
            v3.parent = 2;
            v3.nextIndex = 3;
            v3.opcode = -7; // emit text id 69
            v3.value = 69;
            TaskScheduler.addSlot(v3);

            ScriptStep v4 = new ScriptStep();
            v4.parent = 3;
            v4.opcode = -3; // append slot to buffer
            v4.target = 1;
            v4.value = 24;
            TaskScheduler.addSlot(v4);

        } else {
            // The else branch prints target 1 with value 0 at state 0 and puts a -3 step (target
            // 0, value 45) alone at state 1.
            ScriptStep v01 = new ScriptStep();
            v01.parent = 0;
            v01.opcode = -4; // print var block
            v01.target = 1;
            v01.value = 0;
            TaskScheduler.addSlot(v01);

            ScriptStep v41 = new ScriptStep();
            v41.parent = 1;
            v41.opcode = -3; // append slot to buffer
            v41.target = 0;
            v41.value = 45;
            TaskScheduler.addSlot(v41);
        }
    }

    /**
     * No gate. Two steps, both at parent -2: a -3 (target 1, value 44) and opcode 30, queued on
     * every call.
     */
    private static void queueMode45Sequence() {
        ScriptStep t4 = new ScriptStep();
        t4.parent = -2;
        t4.opcode = -3; // append slot to buffer
        t4.target = 1;
        t4.value = 44;
        TaskScheduler.addSlot(t4);

        ScriptStep t5 = new ScriptStep();
        t5.parent = -2;
        t5.opcode = 30;
        TaskScheduler.addSlot(t5);
    }

    /**
     * No gate and no state 0 step. Text 71 at state 1 names state 2, where the -3 step (target -1,
     * value 52) sits.
     */
    private static void queueMode51Sequence() {
        ScriptStep a1 = new ScriptStep();
        a1.parent = 1;
        a1.nextIndex = 2;
        a1.opcode = -7; // emit text id 71
        a1.value = 71;
        TaskScheduler.addSlot(a1);

        ScriptStep a4 = new ScriptStep();
        a4.parent = 2;
        a4.opcode = -3; // append slot to buffer
        a4.target = -1;
        a4.value = 52;
        TaskScheduler.addSlot(a4);
    }

    /**
     * No gate. State 0 clears and prints target 0 and emits a text, and the -3 step (target 0,
     * value 56) sits alone in state 1.
     */
    private static void queueMode55Sequence() {
        ScriptStep b1 = new ScriptStep();
        b1.parent = 0;
        b1.opcode = -29; // clear var
        b1.target = 0;
        b1.value = 0;
        TaskScheduler.addSlot(b1);

        ScriptStep b2 = new ScriptStep();
        b2.parent = 0;
        b2.opcode = -4; // print var block
        b2.target = 0;
        b2.value = 3;
        TaskScheduler.addSlot(b2);

        // This text step sets no nextIndex, so no step in this method names state 1.
        ScriptStep b6 = new ScriptStep();
        b6.parent = 0;
        b6.opcode = -7; // emit text id 72
        b6.value = 72;
        TaskScheduler.addSlot(b6);

        ScriptStep a4 = new ScriptStep();
        a4.parent = 1;
        a4.opcode = -3; // append slot to buffer
        a4.target = 0;
        a4.value = 56;
        TaskScheduler.addSlot(a4);
    }

    /**
     * No gate. The chain runs 0 to 7 through nextIndex, except state 2, which holds only a -13
     * (1/0) and is followed by state 3. Target 1 is cleared and printed in state 3 and cleared
     * again in states 4 and 5, with values 2 and then 0.
     */
    private static void queueMode56Sequence() {
        ScriptStep f1 = new ScriptStep();
        f1.parent = 0;
        f1.opcode = -29; // clear var
        f1.target = 0;
        f1.value = 0;
        TaskScheduler.addSlot(f1);

        ScriptStep f2 = new ScriptStep();
        f2.parent = 0;
        f2.opcode = -4; // print var block
        f2.target = 0;
        f2.value = 3;
        TaskScheduler.addSlot(f2);

        ScriptStep f18 = new ScriptStep();
        f18.parent = 0;
        f18.nextIndex = 1;
        f18.opcode = -9; // state machine transition start
        TaskScheduler.addSlot(f18);

        ScriptStep f3 = new ScriptStep();
        f3.parent = 1;
        f3.nextIndex = 2;
        f3.opcode = -7; // emit text id 73
        f3.value = 73;
        TaskScheduler.addSlot(f3);

        ScriptStep f4 = new ScriptStep();
        f4.parent = 2;
        f4.opcode = -13; // call sub block
        f4.target = 1;
        f4.value = 0;
        TaskScheduler.addSlot(f4);

        ScriptStep f1a = new ScriptStep();
        f1a.parent = 3;
        f1a.opcode = -29; // clear var
        f1a.target = 1;
        f1a.value = 0;
        TaskScheduler.addSlot(f1a);

        ScriptStep f2a = new ScriptStep();
        f2a.parent = 3;
        f2a.opcode = -4; // print var block
        f2a.target = 1;
        f2a.value = 3;
        TaskScheduler.addSlot(f2a);

        ScriptStep f3a = new ScriptStep();
        f3a.parent = 3;
        f3a.nextIndex = 4;
        f3a.opcode = -7; // emit text id 74
        f3a.value = 74;
        TaskScheduler.addSlot(f3a);

        ScriptStep f4e = new ScriptStep();
        f4e.parent = 4;
        f4e.opcode = -29; // clear var
        f4e.target = 1;
        f4e.value = 2;
        TaskScheduler.addSlot(f4e);

        ScriptStep f5e = new ScriptStep();
        f5e.parent = 4;
        f5e.nextIndex = 5;
        f5e.opcode = -7; // emit text id 76
        f5e.value = 76;
        TaskScheduler.addSlot(f5e);

        ScriptStep f4d = new ScriptStep();
        f4d.parent = 5;
        f4d.opcode = -29; // clear var
        f4d.target = 1;
        f4d.value = 0;
        TaskScheduler.addSlot(f4d);

        ScriptStep f5d = new ScriptStep();
        f5d.parent = 5;
        f5d.nextIndex = 6;
        f5d.opcode = -7; // emit text id 77
        f5d.value = 77;
        TaskScheduler.addSlot(f5d);

        // In state 6 the -6 step on value 1 carries the nextIndex and is queued before two prints
        // (1/2 and 3/8).
        ScriptStep n1c = new ScriptStep();
        n1c.parent = 6;
        n1c.nextIndex = 7;
        n1c.opcode = -6; // if node 1 set
        n1c.value = 1;
        TaskScheduler.addSlot(n1c);

        ScriptStep f7c = new ScriptStep();
        f7c.parent = 6;
        f7c.opcode = -4; // print var block
        f7c.target = 1;
        f7c.value = 2;
        TaskScheduler.addSlot(f7c);

        ScriptStep f8c = new ScriptStep();
        f8c.parent = 6;
        f8c.opcode = -4; // print var block
        f8c.target = 3;
        f8c.value = 8;
        TaskScheduler.addSlot(f8c);

        // State 7 holds only this step. It is the one use of opcode -2 in this file.
        ScriptStep f10 = new ScriptStep();
        f10.parent = 7;
        f10.opcode = -2; // end snippet
        TaskScheduler.addSlot(f10);
    }
}
