/**
 * Queues the scripted step sequence for the current game mode.
 */
public final class SequenceDispatcher {
    /**
     * Picks the step sequence from GameCanvas.mode; a mode with no case here enqueues nothing. In
     * the choice-driven modes (6, 23, 9, 30, 19) a type 0 entry runs that mode's sequence, type 1
     * jumps to label choiceIndex + 3 (choiceIndex 2 gives label 5), and any other type enqueues
     * nothing. choiceIndex must lie inside ChoiceTable.types or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void dispatchState() {
        switch (GameCanvas.mode) {
            case 0:
                queueStartSequence();
                break;
            case 6:
                if (ChoiceTable.types[GameCanvas.choiceIndex] == 0) {
                    queueFirstSequence();
                    break;
                }
                if (ChoiceTable.types[GameCanvas.choiceIndex] == 1) {
                    // Because the label is choiceIndex + 3, a choice never jumps to labels 0 to 2
                    // from here.
                    queueJump(GameCanvas.choiceIndex + 3);
                }
                break;
            case 51:
                queueMode51Sequence();
                break;
            case 23:
                if (ChoiceTable.types[GameCanvas.choiceIndex] == 0) {
                    // Both node values must match for the long sequence; every other type 0 choice
                    // in mode 23 takes the fallback sequence.
                    if (NodeTable.nodes[22].value == 1 && NodeTable.nodes[21].value == 4) {
                        queueElseSequence();
                        break;
                    }
                    queueFallbackSequence();
                    break;
                }
                if (ChoiceTable.types[GameCanvas.choiceIndex] == 1) {
                    queueJump(GameCanvas.choiceIndex + 3);
                }
                break;
            case 32:
                queueMainSequence();
                break;
            // Modes 9 and 30 share one handling by falling through from case 9.
            case 9:
            case 30:
                if (ChoiceTable.types[GameCanvas.choiceIndex] == 0) {
                    queueFallbackSequence();
                    break;
                }
                if (ChoiceTable.types[GameCanvas.choiceIndex] == 1) {
                    queueJump(GameCanvas.choiceIndex + 3);
                }
                break;
            case 19:
                if (ChoiceTable.types[GameCanvas.choiceIndex] == 0) {
                    queueVoidSequence();
                    break;
                }
                if (ChoiceTable.types[GameCanvas.choiceIndex] == 1) {
                    queueJump(GameCanvas.choiceIndex + 3);
                }
                break;
            case 1:
                queueCharSequence();
                break;
            case 2:
                queueNullSequence();
                break;
            case 10:
                queueCaseSequence();
                break;
            case 12:
                queueEventSequence();
                break;
            case 29:
                queueTrySequence();
                break;
            case 44:
                queueMode44Sequence();
                break;
            case 24:
                queueStopSequence();
                break;
            case 36:
                queueGotoSequence();
                break;
            case 34:
                queueForSequence();
                break;
            case 38:
                queueMode38Sequence();
                break;
            case 35:
                queueByteSequence();
                break;
            case 55:
                queueMode55Sequence();
                break;
            case 56:
                queueMode56Sequence();
                break;
            case 37:
                queueMode37Sequence();
                break;
            case 40:
                queueIntSequence();
                break;
            case 33:
                queueDoSequence();
                break;
            case 42:
                queueLongSequence();
                break;
            case 45:
                queueMode45Sequence();
                break;
            case 31:
                queueHandleSequence();
                break;
        }
    }
    /**
     * Enqueues a single step from state 0 that sets the program counter to label. It assigns no
     * toState, unlike the PC steps with a toState in queueCaseSequence and queueHandleSequence.
     */
    private static void queueJump(int label) {
        Sprite s = new Sprite();
        s.fromState = 0;
        s.op = -21; // PC = label
        s.arg = label;
        TaskScheduler.enqueue(s);
    }
    /**
     * Walks an ordered chain of node tests and the first match wins. A state that passes several
     * tests, for example nodes[31] == 4 with nodes[32] == 1 and also nodes[29] == 1 with nodes[28]
     * == 4, gets only the earlier branch. If no test matches, nothing is enqueued. In the branches
     * that have a plain positive op (32, 29, 27, 33, 23, 16, 13, 11, 7, 2), that op equals the
     * index of the node tested for 1 in the branch condition.
     */
    private static void queueStartSequence() {
        if (NodeTable.nodes[31].value == 4 &&
                NodeTable.nodes[32].value == 1) {
            Sprite s = new Sprite();
            s.fromState = 0;
            s.op = -29; // clear var
            s.mode = 0;
            s.arg = 0;
            TaskScheduler.enqueue(s);

            Sprite e = new Sprite();
            e.fromState = 0;
            e.op = -4; // print var block
            e.mode = 2;
            e.arg = 0;
            TaskScheduler.enqueue(e);

            Sprite ss = new Sprite();
            ss.fromState = 0;
            ss.op = -29; // clear var
            ss.mode = 8;
            ss.arg = 0;
            TaskScheduler.enqueue(ss);

            Sprite sss = new Sprite();
            sss.fromState = 0;
            sss.op = -4; // print var block
            sss.mode = 8;
            sss.arg = 3;
            TaskScheduler.enqueue(sss);

            // This branch chains states as follows: the -9 step moves 0 to 1, text 75 moves 1 to
            // 2, the predicate moves 2 to 3, and state 3 ends with an append.
            Sprite s4 = new Sprite();
            s4.fromState = 0;
            s4.toState = 1;
            s4.op = -9; // state machine transition start
            TaskScheduler.enqueue(s4);

            Sprite s5 = new Sprite();
            s5.fromState = 1;
            s5.toState = 2;
            s5.op = -7; // emit text id 75
            s5.arg = 75;
            TaskScheduler.enqueue(s5);

            Sprite s6 = new Sprite();
            s6.fromState = 2;
            s6.toState = 3;
            s6.op = -10; // goto predicate
            TaskScheduler.enqueue(s6);

            Sprite s7 = new Sprite();
            s7.fromState = 2;
            s7.op = 32;
            TaskScheduler.enqueue(s7);

            Sprite s8 = new Sprite();
            s8.fromState = 3;
            s8.op = -3; // append slot to buffer
            s8.mode = 0;
            s8.arg = 0;
            TaskScheduler.enqueue(s8);

        } else if (NodeTable.nodes[29].value == 1 && NodeTable.nodes[28].value == 4) {
            Sprite s = new Sprite();
            s.fromState = 0;
            s.op = -29; // clear var
            s.mode = 0;
            s.arg = 0;
            TaskScheduler.enqueue(s);

            Sprite s6 = new Sprite();
            s6.fromState = 0;
            s6.op = -7; // emit text id 67
            s6.arg = 67;
            TaskScheduler.enqueue(s6);

            Sprite s7 = new Sprite();
            s7.fromState = 0;
            s7.op = 29;
            TaskScheduler.enqueue(s7);

        } else if (NodeTable.nodes[27].value == 1 && NodeTable.nodes[26].value == 4) {
            Sprite s = new Sprite();
            s.fromState = 0;
            s.op = -29; // clear var
            s.mode = 0;
            s.arg = 3;
            TaskScheduler.enqueue(s);

            Sprite s6 = new Sprite();
            s6.fromState = 0;
            s6.op = -7; // emit text id 66
            s6.arg = 66;
            TaskScheduler.enqueue(s6);

            Sprite s7 = new Sprite();
            s7.fromState = 0;
            s7.op = 27;
            TaskScheduler.enqueue(s7);

        } else if ((NodeTable.nodes[33].value == 1) && (NodeTable.nodes[22].value == 4 || NodeTable.nodes[5].value == 4)) {
            Sprite s = new Sprite();
            s.fromState = 0;
            s.op = -29; // clear var
            s.mode = 0;
            s.arg = 3;
            TaskScheduler.enqueue(s);

            Sprite s6 = new Sprite();
            s6.fromState = 0;
            s6.op = -7; // emit text id 61
            s6.arg = 61;
            TaskScheduler.enqueue(s6);

            Sprite s7 = new Sprite();
            s7.fromState = 0;
            s7.op = 33;
            TaskScheduler.enqueue(s7);

        } else if (NodeTable.nodes[23].value == 1 && NodeTable.nodes[19].value == 4) {
            Sprite s = new Sprite();
            s.fromState = 0;
            s.op = -32; // print var to buffer
            s.mode = 0;
            s.arg = 9;
            TaskScheduler.enqueue(s);

            Sprite s6 = new Sprite();
            s6.fromState = 0;
            s6.op = 23;
            TaskScheduler.enqueue(s6);

        } else if (NodeTable.nodes[19].value == 1 && NodeTable.nodes[20].value == 1 && NodeTable.nodes[18].value == 4) {
            Sprite ss = new Sprite();
            ss.fromState = 0;
            ss.op = -29; // clear var
            ss.mode = 6;
            ss.arg = 2;
            TaskScheduler.enqueue(ss);

            Sprite s0 = new Sprite();
            s0.fromState = 0;
            s0.op = -4; // print var block
            s0.mode = 6;
            s0.arg = 3;
            TaskScheduler.enqueue(s0);

            Sprite s1 = new Sprite();
            s1.fromState = 0;
            s1.toState = 2;
            s1.op = -9; // state machine transition start
            TaskScheduler.enqueue(s1);

            Sprite s2 = new Sprite();
            s2.fromState = 2;
            s2.op = -13; // call sub block
            s2.mode = 0;
            s2.arg = 2;
            TaskScheduler.enqueue(s2);

            Sprite s3 = new Sprite();
            s3.fromState = 3;
            s3.op = -29; // clear var
            s3.mode = 0;
            s3.arg = 0;
            TaskScheduler.enqueue(s3);

            Sprite s4 = new Sprite();
            s4.fromState = 3;
            s4.op = -4; // print var block
            s4.mode = 0;
            s4.arg = 3;
            TaskScheduler.enqueue(s4);

            Sprite s5 = new Sprite();
            s5.fromState = 3;
            s5.toState = 4;
            s5.op = -7; // emit text id 27
            s5.arg = 27;
            TaskScheduler.enqueue(s5);

            Sprite s6 = new Sprite();
            s6.fromState = 4;
            s6.op = -29; // clear var
            s6.mode = 0;
            s6.arg = 3;
            TaskScheduler.enqueue(s6);

            Sprite s7 = new Sprite();
            s7.fromState = 4;
            s7.toState = 5;
            s7.op = -7; // emit text id 28
            s7.arg = 28;
            TaskScheduler.enqueue(s7);

            Sprite s8 = new Sprite();
            s8.fromState = 5;
            s8.op = -29; // clear var
            s8.mode = 0;
            s8.arg = 0;
            TaskScheduler.enqueue(s8);

            Sprite s9 = new Sprite();
            s9.fromState = 5;
            s9.toState = 6;
            s9.op = -7; // emit text id 29
            s9.arg = 29;
            TaskScheduler.enqueue(s9);

            Sprite s10 = new Sprite();
            s10.fromState = 6;
            s10.toState = 7;
            s10.op = -7; // emit text id 30 or 31
            // nodes[10] == 4 selects text 30 over 31; the same test at s12 selects 33 over 34.
            if (NodeTable.nodes[10].value == 4) {
                s10.arg = 30;
            } else {
                s10.arg = 31;
            }
            TaskScheduler.enqueue(s10);

            Sprite s11 = new Sprite();
            s11.fromState = 7;
            s11.toState = 8;
            s11.op = -7; // emit text id 32
            s11.arg = 32;
            TaskScheduler.enqueue(s11);

            Sprite s12 = new Sprite();
            s12.fromState = 8;
            s12.toState = 9;
            s12.op = -7; // emit text id 33 or 34
            if (NodeTable.nodes[10].value == 4) {
                s12.arg = 33;
            } else {
                s12.arg = 34;
            }
            TaskScheduler.enqueue(s12);

            Sprite s13 = new Sprite();
            s13.fromState = 9;
            s13.toState = 10;
            s13.op = -7; // emit text id 35
            s13.arg = 35;
            TaskScheduler.enqueue(s13);

            Sprite s14 = new Sprite();
            s14.fromState = 10;
            s14.toState = 11;
            s14.op = -10; // goto predicate
            TaskScheduler.enqueue(s14);

            Sprite s15 = new Sprite();
            s15.fromState = 11;
            s15.op = -3; // append slot to buffer
            s15.mode = 1;
            s15.arg = 2;
            TaskScheduler.enqueue(s15);

        } else if (NodeTable.nodes[16].value == 1 && NodeTable.nodes[15].value == 4) {
            Sprite s0 = new Sprite();
            s0.fromState = 0;
            s0.toState = 1;
            s0.op = -7; // emit text id 25
            s0.arg = 25;
            TaskScheduler.enqueue(s0);

            Sprite s1 = new Sprite();
            s1.fromState = 0;
            s1.op = -29; // clear var
            s1.mode = 0;
            s1.arg = 3;
            TaskScheduler.enqueue(s1);

            Sprite s2 = new Sprite();
            s2.fromState = 1;
            s2.op = -32; // print var to buffer
            s2.mode = 0;
            s2.arg = 7;
            TaskScheduler.enqueue(s2);

            Sprite s3 = new Sprite();
            s3.fromState = 1;
            s3.op = 16;
            TaskScheduler.enqueue(s3);

        } else if (NodeTable.nodes[13].value == 1 && NodeTable.nodes[12].value == 4) {
            Sprite s0 = new Sprite();
            s0.fromState = 0;
            s0.op = -32; // print var to buffer
            s0.mode = 0;
            s0.arg = 6;
            TaskScheduler.enqueue(s0);

            Sprite s1 = new Sprite();
            s1.fromState = 0;
            s1.op = 13;
            TaskScheduler.enqueue(s1);

        } else if (NodeTable.nodes[11].value == 1 && NodeTable.nodes[8].value == 4) {
            Sprite s0 = new Sprite();
            s0.fromState = 0;
            s0.op = -32; // print var to buffer
            s0.mode = 0;
            s0.arg = 4;
            TaskScheduler.enqueue(s0);

            Sprite s1 = new Sprite();
            s1.fromState = 0;
            s1.op = 11;
            TaskScheduler.enqueue(s1);

        } else if (NodeTable.nodes[7].value == 1 && NodeTable.nodes[4].value == 4) {
            Sprite s0 = new Sprite();
            s0.fromState = 0;
            s0.op = -32; // print var to buffer
            s0.mode = 1;
            s0.arg = 3;
            TaskScheduler.enqueue(s0);

            Sprite s1 = new Sprite();
            s1.fromState = 0;
            s1.op = 7;
            TaskScheduler.enqueue(s1);

        } else if (NodeTable.nodes[2].value == 1 && NodeTable.nodes[1].value == 4) {
            Sprite b0 = new Sprite();
            b0.fromState = 0;
            b0.op = -29; // clear var
            b0.mode = 0;
            b0.arg = 3;
            TaskScheduler.enqueue(b0);

            Sprite s0 = new Sprite();
            s0.fromState = 0;
            s0.toState = 1;
            s0.op = -7; // emit text id 10
            s0.arg = 10;
            TaskScheduler.enqueue(s0);

            Sprite s1 = new Sprite();
            s1.fromState = 1;
            s1.op = -32; // print var to buffer
            s1.mode = 0;
            s1.arg = 1;
            TaskScheduler.enqueue(s1);

            Sprite s2 = new Sprite();
            s2.fromState = 1;
            s2.op = 2;
            TaskScheduler.enqueue(s2);


        } else if (NodeTable.nodes[1].value == 1) {
            Sprite s6 = new Sprite();
            s6.fromState = 0;
            s6.toState = 1;
            s6.op = -9; // state machine transition start
            TaskScheduler.enqueue(s6);

            // Queued after the 0-to-1 transition although it belongs to state 0. The other
            // branches queue their state-0 side steps first.
            Sprite b0 = new Sprite();
            b0.fromState = 0;
            b0.op = -29; // clear var
            b0.mode = 0;
            b0.arg = 3;
            TaskScheduler.enqueue(b0);

            Sprite s7 = new Sprite();
            s7.fromState = 1;
            s7.toState = 2;
            s7.op = -7; // emit text id 6
            s7.arg = 6;
            TaskScheduler.enqueue(s7);

            Sprite s8 = new Sprite();
            s8.fromState = 2;
            s8.op = -13; // call sub block
            s8.mode = 5;
            s8.arg = 0;
            TaskScheduler.enqueue(s8);

            Sprite s1 = new Sprite();
            s1.fromState = 3;
            s1.op = -4; // print var block
            s1.mode = 5;
            s1.arg = 3;
            TaskScheduler.enqueue(s1);

            Sprite s2 = new Sprite();
            s2.fromState = 3;
            s2.op = -29; // clear var
            s2.mode = 0;
            s2.arg = 1;
            TaskScheduler.enqueue(s2);

            Sprite s3 = new Sprite();
            s3.fromState = 3;
            s3.toState = 4;
            s3.op = -7; // emit text id 7
            s3.arg = 7;
            TaskScheduler.enqueue(s3);

            Sprite s4 = new Sprite();
            s4.fromState = 4;
            s4.op = -13; // call sub block
            s4.mode = 0;
            s4.arg = 1;
            TaskScheduler.enqueue(s4);

            Sprite s5 = new Sprite();
            s5.fromState = 5;
            s5.op = -29; // clear var
            s5.mode = 0;
            s5.arg = 0;
            TaskScheduler.enqueue(s5);

            Sprite s9 = new Sprite();
            s9.fromState = 5;
            s9.op = -4; // print var block
            s9.mode = 0;
            s9.arg = 3;
            TaskScheduler.enqueue(s9);

            Sprite s10 = new Sprite();
            s10.fromState = 5;
            s10.toState = 6;
            s10.op = -7; // emit text id 8
            s10.arg = 8;
            TaskScheduler.enqueue(s10);

            Sprite s11 = new Sprite();
            s11.fromState = 6;
            s11.toState = 7;
            s11.op = -10; // goto predicate
            TaskScheduler.enqueue(s11);

            Sprite s12 = new Sprite();
            s12.fromState = 7;
            s12.op = -3; // append slot to buffer
            s12.mode = -1;
            s12.arg = 3;
            TaskScheduler.enqueue(s12);

        }
    }
    /**
     * Only nodes[36] == 1 with nodes[35] == 4 enqueues anything; otherwise mode 1 adds no steps.
     */
    private static void queueCharSequence() {
        if (NodeTable.nodes[36].value == 1 &&
                NodeTable.nodes[35].value == 4) {
            Sprite s5 = new Sprite();
            s5.fromState = 0;
            s5.op = -4; // print var block
            s5.mode = 3;
            s5.arg = 3;
            TaskScheduler.enqueue(s5);

            Sprite s4 = new Sprite();
            s4.fromState = 0;
            s4.toState = 1;
            s4.op = -32; // print var to buffer
            s4.extra = 288;
            s4.mode = 0;
            s4.arg = 11;
            TaskScheduler.enqueue(s4);

            Sprite s6 = new Sprite();
            s6.fromState = 1;
            s6.op = 24;
            TaskScheduler.enqueue(s6);
        }
    }

    /**
     * The first two tests exclude each other, because nodes[19] and nodes[20] cannot be both 4 and
     * 1. The second and third also exclude each other on nodes[18]. The first and third can both
     * hold, and then the first wins. With no match, nothing is enqueued.
     */
    private static void queueNullSequence() {
        if ((NodeTable.nodes[19].value == 4 || NodeTable.nodes[20].value == 4) && NodeTable.nodes[33].value == 1) {
            Sprite s6 = new Sprite();
            s6.fromState = 0;
            s6.op = -4; // print var block
            s6.mode = 2;
            s6.arg = 3;
            TaskScheduler.enqueue(s6);
        } else if (NodeTable.nodes[19].value == 1 && NodeTable.nodes[20].value == 1 && NodeTable.nodes[18].value == 4) {
            Sprite s0 = new Sprite();
            s0.fromState = 0;
            s0.op = -4; // print var block
            s0.mode = 2;
            s0.arg = 3;
            TaskScheduler.enqueue(s0);

            Sprite ss2 = new Sprite();
            ss2.fromState = 0;
            ss2.op = -29; // clear var
            ss2.mode = 3;
            ss2.arg = 0;
            TaskScheduler.enqueue(ss2);

            Sprite s0a = new Sprite();
            s0a.fromState = 0;
            s0a.op = -4; // print var block
            s0a.mode = 3;
            s0a.arg = 3;
            TaskScheduler.enqueue(s0a);

            Sprite ss = new Sprite();
            ss.fromState = 0;
            ss.op = -29; // clear var
            ss.mode = 0;
            ss.arg = 0;
            TaskScheduler.enqueue(ss);

            Sprite s1 = new Sprite();
            s1.fromState = 0;
            s1.toState = 1;
            s1.op = -9; // state machine transition start
            TaskScheduler.enqueue(s1);

            Sprite s2 = new Sprite();
            s2.fromState = 1;
            s2.toState = 2;
            s2.op = -7; // emit text id 36
            s2.arg = 36;
            TaskScheduler.enqueue(s2);

            Sprite s2a = new Sprite();
            s2a.fromState = 2;
            s2a.toState = 3;
            s2a.op = -7; // emit text id 37 or 38
            if (NodeTable.nodes[10].value == 4) {
                s2a.arg = 37;
            } else {
                s2a.arg = 38;
            }
            TaskScheduler.enqueue(s2a);

            Sprite s3 = new Sprite();
            s3.fromState = 3;
            s3.toState = 4;
            s3.op = -7; // emit text id 39
            s3.arg = 39;
            TaskScheduler.enqueue(s3);

            // nodes[10] == 4 routes the predicate to state 5 (op 19); any other value routes it to
            // state 6 (print, then op 20). The same test chose text 37 over 38 above.
            Sprite s4 = new Sprite();
            s4.fromState = 4;
            if (NodeTable.nodes[10].value == 4) {
                s4.toState = 5;
            } else {
                s4.toState = 6;
            }
            s4.op = -10; // goto predicate
            TaskScheduler.enqueue(s4);

            Sprite s5 = new Sprite();
            s5.fromState = 5;
            s5.op = 19;
            TaskScheduler.enqueue(s5);

            Sprite s6a = new Sprite();
            s6a.fromState = 6;
            s6a.op = -32; // print var to buffer
            s6a.mode = 0;
            s6a.arg = 5;
            TaskScheduler.enqueue(s6a);

            Sprite s6b = new Sprite();
            s6b.fromState = 6;
            s6b.op = 20;
            TaskScheduler.enqueue(s6b);
        } else if (NodeTable.nodes[18].value == 1 && NodeTable.nodes[16].value == 4) {
            Sprite s0 = new Sprite();
            s0.fromState = 0;
            s0.toState = 1;
            s0.op = -32; // print var to buffer
            s0.extra = 136;
            s0.mode = 0;
            s0.arg = 8;
            TaskScheduler.enqueue(s0);

            Sprite s1 = new Sprite();
            s1.fromState = 1;
            s1.op = 18;
            TaskScheduler.enqueue(s1);

        }
    }
    /**
     * Starts at state 1 like queueFallbackSequence, which runs in its place when nodes[2] is not
     * 1.
     */
    private static void queueFirstSequence() {
        if (NodeTable.nodes[2].value == 1) {
            Sprite s0 = new Sprite();
            s0.fromState = 1;
            s0.toState = 2;
            s0.op = -9; // state machine transition start
            TaskScheduler.enqueue(s0);

            Sprite s0a = new Sprite();
            s0a.fromState = 2;
            s0a.op = -13; // call sub block
            s0a.mode = 0;
            s0a.arg = 1;
            TaskScheduler.enqueue(s0a);

            Sprite s01 = new Sprite();
            s01.fromState = 2;
            s01.op = -13; // call sub block
            s01.mode = 3;
            s01.arg = 2;
            TaskScheduler.enqueue(s01);

            Sprite s02 = new Sprite();
            s02.fromState = 2;
            s02.op = -13; // call sub block
            s02.mode = 2;
            s02.arg = 4;
            TaskScheduler.enqueue(s02);

            Sprite s03 = new Sprite();
            s03.fromState = 2;
            s03.op = -13; // call sub block
            s03.mode = 4;
            s03.arg = 3;
            TaskScheduler.enqueue(s03);

            Sprite s1 = new Sprite();
            s1.fromState = 3;
            s1.op = -29; // clear var
            s1.mode = 0;
            s1.arg = 2;
            TaskScheduler.enqueue(s1);

            Sprite s2 = new Sprite();
            s2.fromState = 3;
            s2.op = -4; // print var block
            s2.mode = 0;
            s2.arg = 3;
            TaskScheduler.enqueue(s2);

            Sprite s00x = new Sprite();
            s00x.fromState = 4;
            s00x.toState = 5;
            s00x.op = -4; // print var block
            s00x.mode = 2;
            s00x.arg = 3;
            TaskScheduler.enqueue(s00x);

            Sprite sy00x = new Sprite();
            sy00x.fromState = 4;
            sy00x.op = -4; // print var block
            sy00x.mode = 3;
            sy00x.arg = 3;
            TaskScheduler.enqueue(sy00x);

            Sprite sz00x = new Sprite();
            sz00x.fromState = 4;
            sz00x.op = -4; // print var block
            sz00x.mode = 4;
            sz00x.arg = 3;
            TaskScheduler.enqueue(sz00x);

            Sprite n03 = new Sprite();
            n03.fromState = 5;
            n03.toState = 6;
            n03.op = -7; // emit text id 9
            n03.arg = 9;
            TaskScheduler.enqueue(n03);

            Sprite s3 = new Sprite();
            s3.fromState = 6;
            s3.op = -10; // goto predicate
            TaskScheduler.enqueue(s3);

            Sprite s4 = new Sprite();
            s4.fromState = 6;
            s4.op = -3; // append slot to buffer
            s4.mode = -3;
            s4.arg = 0;
            TaskScheduler.enqueue(s4);

        } else {
            queueFallbackSequence();
        }
    }
    /**
     * Shared tail for type 0 choices in modes 6, 9, 23 and 30, and for mode 19 on both of its
     * paths. It begins at state 1 rather than 0 and ends with state-2 steps. A caller that queues
     * its own state-1 or state-2 steps interleaves with these according to where it places the
     * call.
     */
    private static void queueFallbackSequence() {
        Sprite s1 = new Sprite();
        s1.fromState = 1;
        s1.op = -13; // call sub block
        s1.mode = 2;
        s1.arg = 0;
        TaskScheduler.enqueue(s1);

        Sprite s2 = new Sprite();
        s2.fromState = 2;
        s2.op = -29; // clear var
        s2.mode = 2;
        s2.arg = 2;
        TaskScheduler.enqueue(s2);

        Sprite s3 = new Sprite();
        s3.fromState = 2;
        s3.op = -4; // print var block
        s3.mode = 2;
        s3.arg = 3;
        TaskScheduler.enqueue(s3);
    }
    /**
     * nodes[10] == 1 with nodes[9] == 4 runs only the boot steps. nodes[8] == 1 with nodes[7] == 4
     * runs them and then adds steps for states 0 to 9. nodes[7] == 1 alone gives a single print
     * step. The first and last tests can both hold, and the first then wins.
     */
    private static void queueCaseSequence() {
        if (NodeTable.nodes[10].value == 1 &&
                NodeTable.nodes[9].value == 4) {
            queueBootSequence();
        } else if (NodeTable.nodes[8].value == 1 && NodeTable.nodes[7].value == 4) {
            queueBootSequence();

            Sprite f7 = new Sprite();
            f7.fromState = 0;
            f7.toState = 1;
            f7.op = -9; // state machine transition start
            TaskScheduler.enqueue(f7);

            Sprite f8 = new Sprite();
            f8.fromState = 1;
            f8.op = -13; // call sub block
            f8.mode = 0;
            f8.arg = 0;
            TaskScheduler.enqueue(f8);

            Sprite f1 = new Sprite();
            f1.fromState = 2;
            f1.op = -4; // print var block
            f1.mode = 0;
            f1.arg = 3;
            TaskScheduler.enqueue(f1);

            Sprite f2 = new Sprite();
            f2.fromState = 2;
            f2.toState = 3;
            f2.op = -7; // emit text id 13
            f2.arg = 13;
            TaskScheduler.enqueue(f2);

            Sprite f3 = new Sprite();
            f3.fromState = 3;
            f3.op = -13; // call sub block
            f3.mode = 1;
            f3.arg = 1;
            TaskScheduler.enqueue(f3);

            Sprite f4 = new Sprite();
            f4.fromState = 3;
            f4.op = -13; // call sub block
            f4.mode = 0;
            f4.arg = 2;
            TaskScheduler.enqueue(f4);

            Sprite f6 = new Sprite();
            f6.fromState = 4;
            f6.op = -29; // clear var
            f6.mode = 1;
            f6.arg = 1;
            TaskScheduler.enqueue(f6);

            Sprite f5 = new Sprite();
            f5.fromState = 4;
            f5.op = -4; // print var block
            f5.mode = 1;
            f5.arg = 3;
            TaskScheduler.enqueue(f5);

            Sprite f00 = new Sprite();
            f00.fromState = 5;
            f00.toState = 6;
            f00.op = -4; // print var block
            f00.mode = 0;
            f00.arg = 3;
            TaskScheduler.enqueue(f00);

            Sprite f10 = new Sprite();
            f10.fromState = 6;
            f10.toState = 7;
            f10.op = -7; // emit text id 14
            f10.arg = 14;
            TaskScheduler.enqueue(f10);

            // This PC step carries toState 8, unlike the one queueJump builds.
            Sprite f01 = new Sprite();
            f01.fromState = 7;
            f01.toState = 8;
            f01.op = -21; // PC = 0
            f01.arg = 0;
            TaskScheduler.enqueue(f01);

            Sprite f11 = new Sprite();
            f11.fromState = 8;
            f11.toState = 9;
            f11.op = -7; // emit text id 15
            f11.arg = 15;
            TaskScheduler.enqueue(f11);

            Sprite f12 = new Sprite();
            f12.fromState = 9;
            f12.op = -10; // goto predicate
            TaskScheduler.enqueue(f12);

            Sprite f13 = new Sprite();
            f13.fromState = 9;
            f13.op = 8;
            TaskScheduler.enqueue(f13);

        } else if (NodeTable.nodes[7].value == 1) {
            Sprite s7 = new Sprite();
            s7.fromState = 0;
            s7.op = -4; // print var block
            s7.mode = 6;
            s7.arg = 0;
            TaskScheduler.enqueue(s7);
        }
    }
    /**
     * Opens only when nodes[10] == 1 and either nodes[9] or nodes[20] is 4. Which of the two holds
     * decides the target of d13a below. Nothing is enqueued otherwise.
     */
    private static void queueEventSequence() {
        if (NodeTable.nodes[10].value == 1 &&
                (NodeTable.nodes[9].value == 4 || NodeTable.nodes[20].value == 4)) {
            Sprite d19 = new Sprite();
            d19.fromState = 0;
            d19.op = -4; // print var block
            d19.mode = 1;
            d19.arg = 0;
            TaskScheduler.enqueue(d19);

            Sprite d8 = new Sprite();
            // This transition leaves from state -2, not from the state 0 used by d19 above.
            d8.fromState = -2;
            d8.toState = 1;
            d8.op = -9; // state machine transition start
            TaskScheduler.enqueue(d8);

            Sprite d9 = new Sprite();
            d9.fromState = 1;
            d9.op = -13; // call sub block
            d9.mode = 0;
            d9.arg = 1;
            TaskScheduler.enqueue(d9);

            Sprite d10 = new Sprite();
            d10.fromState = 2;
            d10.op = -29; // clear var
            d10.mode = 0;
            d10.arg = 0;
            TaskScheduler.enqueue(d10);

            Sprite d11 = new Sprite();
            d11.fromState = 2;
            d11.op = -4; // print var block
            d11.mode = 0;
            d11.arg = 3;
            TaskScheduler.enqueue(d11);

            Sprite d12 = new Sprite();
            d12.fromState = 2;
            d12.toState = 3;
            d12.op = -7; // emit text id 40
            d12.arg = 40;
            TaskScheduler.enqueue(d12);

            // Per its note, op -16 takes the slot from mode (20) and the value from arg (1).
            Sprite d13 = new Sprite();
            d13.fromState = 3;
            d13.op = -16; // set slot 20 to 1
            d13.mode = 20;
            d13.arg = 1;
            TaskScheduler.enqueue(d13);

            Sprite d13a = new Sprite();
            d13a.fromState = 3;
            d13a.op = -6; // if node 15 set
            d13a.arg = 15;
            // nodes[20] == 4 sends the node-15 test to state 5, which holds the sub-block call.
            // Otherwise it goes to state 4 (predicate and print); that case means the sequence was
            // entered through nodes[9] == 4.
            if (NodeTable.nodes[20].value == 4) {
                d13a.toState = 5;
            } else {
                d13a.toState = 4;
            }
            TaskScheduler.enqueue(d13a);

            Sprite d14 = new Sprite();
            d14.fromState = 3;
            d14.op = 10;
            TaskScheduler.enqueue(d14);

            Sprite d15 = new Sprite();
            d15.fromState = 4;
            d15.op = -10; // goto predicate
            TaskScheduler.enqueue(d15);

            Sprite d15a = new Sprite();
            d15a.fromState = 4;
            d15a.op = -4; // print var block
            d15a.mode = 1;
            d15a.arg = 1;
            TaskScheduler.enqueue(d15a);

            Sprite d16 = new Sprite();
            d16.fromState = 5;
            d16.op = -13; // call sub block
            d16.mode = 2;
            d16.arg = 2;
            TaskScheduler.enqueue(d16);

            Sprite d17 = new Sprite();
            d17.fromState = 6;
            d17.op = -4; // print var block
            d17.mode = 2;
            d17.arg = 3;
            TaskScheduler.enqueue(d17);

            Sprite d17a = new Sprite();
            d17a.fromState = 6;
            d17a.toState = 7;
            d17a.op = -7; // emit text id 41
            d17a.arg = 41;
            TaskScheduler.enqueue(d17a);

            Sprite d18 = new Sprite();
            d18.fromState = 6;
            d18.op = 21;
            TaskScheduler.enqueue(d18);

            Sprite d18a = new Sprite();
            d18a.fromState = 7;
            d18a.op = -10; // goto predicate
            TaskScheduler.enqueue(d18a);

            Sprite d20 = new Sprite();
            d20.fromState = 7;
            d20.op = -3; // append slot to buffer
            d20.mode = -1;
            d20.arg = 20;
            TaskScheduler.enqueue(d20);
        }
    }

    /**
     * Uses state 0 and states 10 to 13 only, which leaves 1 to 9 free for the steps
     * queueCaseSequence appends after this call. The PC step at state 10 sets no toState, while
     * the one at state 11 moves to 12.
     */
    private static void queueBootSequence() {
        Sprite b1 = new Sprite();
        b1.fromState = 0;
        b1.op = -4; // print var block
        b1.mode = 1;
        b1.arg = 3;
        TaskScheduler.enqueue(b1);

        Sprite b2 = new Sprite();
        b2.fromState = 0;
        b2.op = -4; // print var block
        b2.mode = 2;
        b2.arg = 1;
        TaskScheduler.enqueue(b2);

        Sprite b3 = new Sprite();
        b3.fromState = 0;
        b3.op = -4; // print var block
        b3.mode = 3;
        b3.arg = 1;
        TaskScheduler.enqueue(b3);

        Sprite b4 = new Sprite();
        b4.fromState = 0;
        b4.op = -4; // print var block
        b4.mode = 4;
        b4.arg = 1;
        TaskScheduler.enqueue(b4);

        Sprite b5 = new Sprite();
        b5.fromState = 0;
        b5.op = -4; // print var block
        b5.mode = 5;
        b5.arg = 1;
        TaskScheduler.enqueue(b5);

        Sprite b5a = new Sprite();
        b5a.fromState = 10;
        b5a.op = -21; // PC = 0
        b5a.arg = 0;
        TaskScheduler.enqueue(b5a);

        Sprite b6 = new Sprite();
        b6.fromState = 11;
        b6.toState = 12;
        b6.op = -21; // PC = 1
        b6.arg = 1;
        TaskScheduler.enqueue(b6);

        Sprite b6a = new Sprite();
        b6a.fromState = 12;
        b6a.toState = 13;
        b6a.op = -5;
        b6a.extra = 72;
        b6a.arg = -1;
        TaskScheduler.enqueue(b6a);

        Sprite b7 = new Sprite();
        b7.fromState = 13;
        b7.op = -32; // print var to buffer
        b7.mode = 1;
        b7.arg = 5;
        TaskScheduler.enqueue(b7);

        Sprite b8 = new Sprite();
        b8.fromState = 13;
        b8.op = 9;
        TaskScheduler.enqueue(b8);
    }

    private static void queueVoidSequence() {
        if (NodeTable.nodes[15].value == 1 &&
                NodeTable.nodes[14].value == 4) {
            Sprite s4 = new Sprite();
            s4.fromState = 1;
            s4.op = -9; // state machine transition start
            TaskScheduler.enqueue(s4);

            Sprite ss4 = new Sprite();
            ss4.fromState = 1;
            ss4.op = -13; // call sub block
            ss4.mode = 0;
            ss4.arg = 2;
            TaskScheduler.enqueue(ss4);

            Sprite s00x = new Sprite();
            s00x.fromState = 1;
            s00x.op = -4; // print var block
            s00x.mode = 6;
            s00x.arg = 0;
            TaskScheduler.enqueue(s00x);

            // Placed after the three state-1 steps above and before s5. The fallback's state-1
            // call and its state-2 steps are therefore enqueued between them, and moving this call
            // changes that queue order.
            queueFallbackSequence();

            Sprite s5 = new Sprite();
            s5.fromState = 2;
            s5.toState = 4;
            s5.op = -7; // emit text id 18
            s5.arg = 18;
            TaskScheduler.enqueue(s5);

            Sprite p1 = new Sprite();
            p1.fromState = 3;
            p1.op = -29; // clear var
            p1.mode = 0;
            p1.arg = 0;
            TaskScheduler.enqueue(p1);

            Sprite p2 = new Sprite();
            p2.fromState = 3;
            p2.op = -4; // print var block
            p2.mode = 0;
            p2.arg = 3;
            TaskScheduler.enqueue(p2);

            Sprite ss5 = new Sprite();
            ss5.fromState = 4;
            ss5.op = -13; // call sub block
            ss5.mode = 0;
            ss5.arg = 3;
            TaskScheduler.enqueue(ss5);

            Sprite ss6 = new Sprite();
            ss6.fromState = 4;
            ss6.op = -13; // call sub block
            ss6.mode = 2;
            ss6.arg = 1;
            TaskScheduler.enqueue(ss6);

            Sprite ss6a = new Sprite();
            ss6a.fromState = 5;
            ss6a.op = -29; // clear var
            ss6a.mode = 2;
            ss6a.arg = 2;
            TaskScheduler.enqueue(ss6a);

            Sprite ss6b = new Sprite();
            ss6b.fromState = 5;
            ss6b.op = -4; // print var block
            ss6b.mode = 2;
            ss6b.arg = 3;
            TaskScheduler.enqueue(ss6b);

            Sprite ss61 = new Sprite();
            ss61.fromState = 6;
            ss61.op = -4; // print var block
            ss61.mode = 0;
            ss61.arg = 3;
            TaskScheduler.enqueue(ss61);

            Sprite ss61a = new Sprite();
            ss61a.fromState = 6;
            ss61a.op = -20; // INVNT
            TaskScheduler.enqueue(ss61a);

            Sprite ss62 = new Sprite();
            ss62.fromState = 6;
            ss62.toState = 7;
            ss62.op = -6; // if node 5 set
            ss62.arg = 5;
            TaskScheduler.enqueue(ss62);

            Sprite ss63 = new Sprite();
            ss63.fromState = 7;
            ss63.op = -4; // print var block
            ss63.mode = 3;
            ss63.arg = 1;
            TaskScheduler.enqueue(ss63);

            Sprite ss64 = new Sprite();
            ss64.fromState = 7;
            ss64.op = -4; // print var block
            ss64.mode = 4;
            ss64.arg = 1;
            TaskScheduler.enqueue(ss64);

            Sprite ss65 = new Sprite();
            ss65.fromState = 7;
            ss65.toState = 8;
            ss65.op = -7; // emit text id 19
            ss65.arg = 19;
            TaskScheduler.enqueue(ss65);

            Sprite ss66 = new Sprite();
            ss66.fromState = 8;
            ss66.op = -13; // call sub block
            ss66.mode = 0;
            ss66.arg = 4;
            TaskScheduler.enqueue(ss66);

            Sprite ss67 = new Sprite();
            ss67.fromState = 8;
            ss67.op = -4; // print var block
            ss67.mode = 1;
            ss67.arg = 8;
            TaskScheduler.enqueue(ss67);

            Sprite p3 = new Sprite();
            p3.fromState = 9;
            p3.op = -4; // print var block
            p3.mode = 0;
            p3.arg = 3;
            TaskScheduler.enqueue(p3);

            Sprite p3s = new Sprite();
            p3s.fromState = 9;
            p3s.toState = 10;
            p3s.op = -7; // emit text id 20
            p3s.arg = 20;
            TaskScheduler.enqueue(p3s);

            Sprite p4 = new Sprite();
            p4.fromState = 10;
            p4.op = -13; // call sub block
            p4.mode = 0;
            p4.arg = 5;
            TaskScheduler.enqueue(p4);

            Sprite p5 = new Sprite();
            p5.fromState = 11;
            p5.op = -4; // print var block
            p5.mode = 0;
            p5.arg = 3;
            TaskScheduler.enqueue(p5);

            Sprite p5b = new Sprite();
            p5b.fromState = 11;
            p5b.op = -29; // clear var
            p5b.mode = 0;
            p5b.arg = 2;
            TaskScheduler.enqueue(p5b);

            Sprite a1 = new Sprite();
            a1.fromState = 11;
            a1.toState = 12;
            a1.op = -7; // emit text id 21
            a1.arg = 21;
            TaskScheduler.enqueue(a1);

            Sprite a2 = new Sprite();
            a2.fromState = 12;
            a2.toState = 13;
            a2.op = -7; // emit text id 22
            a2.arg = 22;
            TaskScheduler.enqueue(a2);

            Sprite a3a = new Sprite();
            a3a.fromState = 13;
            a3a.op = -29; // clear var
            a3a.mode = 0;
            a3a.arg = 0;
            TaskScheduler.enqueue(a3a);

            Sprite a3b = new Sprite();
            a3b.fromState = 13;
            a3b.op = -29; // clear var
            a3b.mode = 2;
            a3b.arg = 0;
            TaskScheduler.enqueue(a3b);

            Sprite a4 = new Sprite();
            a4.fromState = 13;
            a4.op = -13; // call sub block
            a4.mode = 5;
            a4.arg = 6;
            TaskScheduler.enqueue(a4);

            Sprite a5 = new Sprite();
            a5.fromState = 14;
            a5.op = -29; // clear var
            a5.mode = 5;
            a5.arg = 2;
            TaskScheduler.enqueue(a5);

            Sprite a6 = new Sprite();
            a6.fromState = 14;
            a6.op = -4; // print var block
            a6.mode = 5;
            a6.arg = 3;
            TaskScheduler.enqueue(a6);

            Sprite aa7 = new Sprite();
            aa7.fromState = 14;
            aa7.toState = 15;
            aa7.op = -7; // emit text id 23
            aa7.arg = 23;
            TaskScheduler.enqueue(aa7);

            Sprite j1 = new Sprite();
            j1.fromState = 15;
            j1.op = -10; // goto predicate
            TaskScheduler.enqueue(j1);

            Sprite j2 = new Sprite();
            j2.fromState = 16;
            j2.toState = 17;
            j2.op = -7; // emit text id 24
            j2.arg = 24;
            TaskScheduler.enqueue(j2);

            Sprite j3 = new Sprite();
            j3.fromState = 16;
            j3.op = -4; // print var block
            j3.mode = 0;
            j3.arg = 3;
            TaskScheduler.enqueue(j3);

            Sprite j4 = new Sprite();
            j4.fromState = 17;
            j4.op = -3; // append slot to buffer
            j4.mode = -3;
            j4.arg = 0;
            TaskScheduler.enqueue(j4);

            Sprite j5 = new Sprite();
            j5.fromState = 17;
            j5.op = 15;
            TaskScheduler.enqueue(j5);
        } else {
            queueFallbackSequence();
        }
    }
    /**
     * Reached only from mode 23 when nodes[22] == 1 and nodes[21] == 4. Eight state-0 print steps
     * precede a transition that leaves from state -2. The op 22 at state 3 matches nodes[22] in
     * that gate.
     */
    private static void queueElseSequence() {
        Sprite s0 = new Sprite();
        s0.fromState = 0;
        s0.op = -4; // print var block
        s0.mode = 3;
        s0.arg = 3;
        TaskScheduler.enqueue(s0);

        Sprite s1 = new Sprite();
        s1.fromState = 0;
        s1.op = -4; // print var block
        s1.mode = 9;
        s1.arg = 0;
        TaskScheduler.enqueue(s1);

        Sprite s2 = new Sprite();
        s2.fromState = 0;
        s2.op = -4; // print var block
        s2.mode = 1;
        s2.arg = 0;
        TaskScheduler.enqueue(s2);

        Sprite s3 = new Sprite();
        s3.fromState = 0;
        s3.op = -4; // print var block
        s3.mode = 4;
        s3.arg = 8;
        TaskScheduler.enqueue(s3);

        Sprite s3a = new Sprite();
        s3a.fromState = 0;
        s3a.op = -4; // print var block
        s3a.mode = 5;
        s3a.arg = 8;
        TaskScheduler.enqueue(s3a);

        Sprite s3aa = new Sprite();
        s3aa.fromState = 0;
        s3aa.op = -4; // print var block
        s3aa.mode = 6;
        s3aa.arg = 4;
        TaskScheduler.enqueue(s3aa);

        Sprite s3ab = new Sprite();
        s3ab.fromState = 0;
        s3ab.op = -4; // print var block
        s3ab.mode = 7;
        s3ab.arg = 4;
        TaskScheduler.enqueue(s3ab);

        Sprite s3ac = new Sprite();
        s3ac.fromState = 0;
        s3ac.op = -4; // print var block
        s3ac.mode = 8;
        s3ac.arg = 4;
        TaskScheduler.enqueue(s3ac);

        Sprite s5 = new Sprite();
        s5.fromState = -2;
        s5.toState = 1;
        s5.op = -9; // state machine transition start
        TaskScheduler.enqueue(s5);

        Sprite s6 = new Sprite();
        s6.fromState = 1;
        s6.op = -13; // call sub block
        s6.mode = 0;
        s6.arg = 1;
        TaskScheduler.enqueue(s6);

        Sprite s7 = new Sprite();
        s7.fromState = 2;
        s7.op = -29; // clear var
        s7.mode = 0;
        s7.arg = 0;
        TaskScheduler.enqueue(s7);

        Sprite s10 = new Sprite();
        s10.fromState = 2;
        s10.op = -4; // print var block
        s10.mode = 0;
        s10.arg = 3;
        TaskScheduler.enqueue(s10);

        Sprite s11 = new Sprite();
        s11.fromState = 2;
        s11.toState = 3;
        s11.op = -7; // emit text id 42
        s11.arg = 42;
        TaskScheduler.enqueue(s11);

        Sprite s12 = new Sprite();
        s12.fromState = 3;
        s12.op = -3; // append slot to buffer
        s12.mode = -3;
        s12.arg = 0;
        TaskScheduler.enqueue(s12);

        Sprite s13 = new Sprite();
        s13.fromState = 3;
        s13.op = 22;
        TaskScheduler.enqueue(s13);

    }

    /**
     * The first match wins. The gates test the pairs nodes[31]/[30], [29]/[28], [27]/[26] and
     * [25]/[24], each for 1 and 4, and with none matching nothing is enqueued. The first, second
     * and fourth branches end with a plain op equal to the node tested for 1 (31, 29, 25).
     */
    private static void queueStopSequence() {
        if (NodeTable.nodes[31].value == 1 &&
                NodeTable.nodes[30].value == 4) {
            Sprite x1 = new Sprite();
            x1.fromState = 0;
            x1.op = -4; // print var block
            x1.mode = 3;
            x1.arg = 3;
            TaskScheduler.enqueue(x1);

            Sprite x2 = new Sprite();
            x2.fromState = 0;
            x2.op = -29; // clear var
            x2.mode = 0;
            x2.arg = 0;
            TaskScheduler.enqueue(x2);

            Sprite x3 = new Sprite();
            x3.fromState = 0;
            x3.op = -4; // print var block
            x3.mode = 0;
            x3.arg = 3;
            TaskScheduler.enqueue(x3);

            Sprite e1 = new Sprite();
            e1.fromState = 0;
            e1.toState = 1;
            e1.op = -9; // state machine transition start
            TaskScheduler.enqueue(e1);

            Sprite m5 = new Sprite();
            m5.fromState = 1;
            m5.toState = 2;
            m5.op = -7; // emit text id 70
            m5.arg = 70;
            TaskScheduler.enqueue(m5);

            Sprite m6 = new Sprite();
            m6.fromState = 2;
            m6.op = -3; // append slot to buffer
            m6.mode = 2;
            m6.arg = 0;
            TaskScheduler.enqueue(m6);

            Sprite y0 = new Sprite();
            y0.fromState = 2;
            y0.op = 31;
            TaskScheduler.enqueue(y0);

        } else if (NodeTable.nodes[29].value == 1 &&
                NodeTable.nodes[28].value == 4) {
            Sprite x1 = new Sprite();
            x1.fromState = 0;
            x1.op = -4; // print var block
            x1.mode = 3;
            x1.arg = 3;
            TaskScheduler.enqueue(x1);

            Sprite x1a = new Sprite();
            x1a.fromState = 0;
            x1a.op = -4; // print var block
            x1a.mode = 5;
            x1a.arg = 1;
            TaskScheduler.enqueue(x1a);

            Sprite x4 = new Sprite();
            x4.fromState = 0;
            x4.op = -29; // clear var
            x4.mode = 0;
            x4.arg = 0;
            TaskScheduler.enqueue(x4);

            Sprite x5 = new Sprite();
            x5.fromState = 0;
            x5.op = -4; // print var block
            x5.mode = 0;
            x5.arg = 3;
            TaskScheduler.enqueue(x5);

            Sprite e1 = new Sprite();
            e1.fromState = 0;
            e1.toState = 1;
            e1.op = -9; // state machine transition start
            TaskScheduler.enqueue(e1);

            Sprite m5 = new Sprite();
            m5.fromState = 1;
            m5.toState = 2;
            m5.op = -7; // emit text id 68
            m5.arg = 68;
            TaskScheduler.enqueue(m5);

            Sprite m6 = new Sprite();
            m6.fromState = 2;
            m6.op = -3; // append slot to buffer
            m6.mode = 0;
            m6.arg = 0;
            TaskScheduler.enqueue(m6);

            Sprite y0 = new Sprite();
            y0.fromState = 2;
            y0.op = 29;
            TaskScheduler.enqueue(y0);

        } else if (NodeTable.nodes[27].value == 1 &&
                NodeTable.nodes[26].value == 4) {
            Sprite q5 = new Sprite();
            q5.fromState = 0;
            q5.op = -4; // print var block
            q5.mode = 3;
            q5.arg = 3;
            TaskScheduler.enqueue(q5);

            Sprite q6 = new Sprite();
            q6.fromState = 0;
            q6.op = -29; // clear var
            q6.mode = 0;
            q6.arg = 0;
            TaskScheduler.enqueue(q6);

            Sprite q7 = new Sprite();
            q7.fromState = 0;
            q7.op = -4; // print var block
            q7.mode = 0;
            q7.arg = 3;
            TaskScheduler.enqueue(q7);

            Sprite q7a = new Sprite();
            q7a.fromState = 0;
            q7a.op = -4; // print var block
            q7a.mode = 4;
            q7a.arg = 3;
            TaskScheduler.enqueue(q7a);

            Sprite q8 = new Sprite();
            q8.fromState = 0;
            q8.toState = 1;
            q8.op = -9; // state machine transition start
            TaskScheduler.enqueue(q8);

            Sprite q9 = new Sprite();
            q9.fromState = 1;
            q9.toState = 2;
            q9.op = -7; // emit text id 46
            q9.arg = 46;
            TaskScheduler.enqueue(q9);

            Sprite qa = new Sprite();
            qa.fromState = 2;
            qa.op = -20; // INVNT
            TaskScheduler.enqueue(qa);

            Sprite qb = new Sprite();
            qb.fromState = 2;
            qb.toState = 3;
            qb.op = -6; // if node 5 set
            qb.arg = 5;
            TaskScheduler.enqueue(qb);

            Sprite qc = new Sprite();
            qc.fromState = 3;
            qc.toState = 4;
            qc.op = -7; // emit text id 47
            qc.arg = 47;
            TaskScheduler.enqueue(qc);

            Sprite qd = new Sprite();
            qd.fromState = 4;
            qd.op = -3; // append slot to buffer
            qd.mode = -3;
            qd.arg = 0;
            TaskScheduler.enqueue(qd);

        } else if (NodeTable.nodes[25].value == 1 &&
                NodeTable.nodes[24].value == 4) {
            Sprite v7 = new Sprite();
            v7.fromState = 0;
            v7.op = -4; // print var block
            v7.mode = 2;
            v7.arg = 3;
            TaskScheduler.enqueue(v7);

            Sprite v8 = new Sprite();
            v8.fromState = 0;
            v8.op = -29; // clear var
            v8.mode = 0;
            v8.arg = 0;
            TaskScheduler.enqueue(v8);

            Sprite v9 = new Sprite();
            v9.fromState = 0;
            v9.op = -4; // print var block
            v9.mode = 0;
            v9.arg = 3;
            TaskScheduler.enqueue(v9);

            Sprite v10 = new Sprite();
            v10.fromState = 0;
            v10.toState = 1;
            v10.op = -9; // state machine transition start
            TaskScheduler.enqueue(v10);

            Sprite v0 = new Sprite();
            v0.fromState = 1;
            v0.op = -13; // call sub block
            v0.mode = 0;
            v0.arg = 2;
            TaskScheduler.enqueue(v0);

            Sprite v1 = new Sprite();
            v1.fromState = 1;
            v1.op = -13; // call sub block
            v1.mode = 2;
            v1.arg = 0;
            TaskScheduler.enqueue(v1);

            Sprite v2 = new Sprite();
            v2.fromState = 2;
            v2.op = -29; // clear var
            v2.mode = 2;
            v2.arg = 0;
            TaskScheduler.enqueue(v2);

            Sprite v3 = new Sprite();
            v3.fromState = 2;
            v3.op = -4; // print var block
            v3.mode = 2;
            v3.arg = 3;
            TaskScheduler.enqueue(v3);

            Sprite vv3 = new Sprite();
            vv3.fromState = 3;
            vv3.op = -29; // clear var
            vv3.mode = 0;
            vv3.arg = 0;
            TaskScheduler.enqueue(vv3);

            Sprite v4 = new Sprite();
            v4.fromState = 3;
            v4.toState = 4;
            v4.op = -4; // print var block
            v4.mode = 0;
            v4.arg = 3;
            TaskScheduler.enqueue(v4);

            Sprite v5 = new Sprite();
            v5.fromState = 4;
            v5.toState = 5;
            v5.op = -7; // emit text id 44
            v5.arg = 44;
            TaskScheduler.enqueue(v5);

            Sprite v6 = new Sprite();
            v6.fromState = 5;
            v6.op = -3; // append slot to buffer
            v6.mode = 0;
            v6.arg = 0;
            TaskScheduler.enqueue(v6);

            Sprite v11 = new Sprite();
            v11.fromState = 5;
            v11.op = -32; // print var to buffer
            v11.mode = 0;
            v11.arg = 12;
            TaskScheduler.enqueue(v11);

            Sprite v12 = new Sprite();
            v12.fromState = 5;
            v12.op = 25;
            TaskScheduler.enqueue(v12);
        }
    }
    /**
     * Either outcome enqueues exactly one step at state 1. nodes[26] == 1 with nodes[25] == 4
     * picks the append; anything else picks text 48.
     */
    private static void queueTrySequence() {
        if (NodeTable.nodes[26].value == 1 &&
                NodeTable.nodes[25].value == 4) {
            Sprite n1 = new Sprite();
            n1.fromState = 1;
            n1.op = -3; // append slot to buffer
            n1.mode = -1;
            n1.arg = 31;
            TaskScheduler.enqueue(n1);
        } else {
            Sprite n2 = new Sprite();
            n2.fromState = 1;
            n2.op = -7; // emit text id 48
            n2.arg = 48;
            TaskScheduler.enqueue(n2);
        }
    }

    /**
     * Needs nodes[26] == 1 and flags[0] to flags[3] all equal to 1. Those flag indices are the -33
     * args used by queueMainSequence (0), queueDoSequence (1), queueForSequence (2) and
     * queueByteSequence (3). The closing op 26 matches nodes[26] in the gate.
     */
    private static void queueHandleSequence() {
        if (NodeTable.nodes[26].value == 1 &&
                NodeTable.flags[0] == 1 &&
                NodeTable.flags[1] == 1 &&
                NodeTable.flags[2] == 1 &&
                NodeTable.flags[3] == 1) {
            Sprite q3 = new Sprite();
            q3.fromState = 0;
            q3.toState = 1;
            q3.op = -9; // state machine transition start
            TaskScheduler.enqueue(q3);

            Sprite q4 = new Sprite();
            q4.fromState = 1;
            q4.op = -13; // call sub block
            q4.mode = 0;
            // Bank 32 maps to arg 0, 33 to 3, 34 to 2 and 35 to 1, so the order is not ascending.
            // Any other bank leaves arg as the new Sprite holds it, and the step is still
            // enqueued.
            if (GameCanvas.currentBank == 32) {
                q4.arg = 0;
            } else if (GameCanvas.currentBank == 33) {
                q4.arg = 3;
            } else if (GameCanvas.currentBank == 34) {
                q4.arg = 2;
            } else if (GameCanvas.currentBank == 35) {
                q4.arg = 1;
            }
            TaskScheduler.enqueue(q4);

            Sprite q5 = new Sprite();
            q5.fromState = 2;
            q5.op = -29; // clear var
            q5.mode = 0;
            q5.arg = 0;
            TaskScheduler.enqueue(q5);

            Sprite q6 = new Sprite();
            q6.fromState = 2;
            q6.toState = 3;
            q6.op = -4; // print var block
            q6.mode = 0;
            q6.arg = 3;
            TaskScheduler.enqueue(q6);

            Sprite q7 = new Sprite();
            q7.fromState = 3;
            q7.toState = 4;
            q7.op = -21; // PC = 8
            q7.arg = 8;
            TaskScheduler.enqueue(q7);

            Sprite q8 = new Sprite();
            q8.fromState = 4;
            q8.toState = 5;
            q8.op = -8; // flag clear
            TaskScheduler.enqueue(q8);

            Sprite q9 = new Sprite();
            q9.fromState = 5;
            q9.toState = 6;
            q9.op = -7; // emit text id 45
            q9.arg = 45;
            TaskScheduler.enqueue(q9);

            Sprite r1 = new Sprite();
            r1.fromState = 6;
            r1.op = -3; // append slot to buffer
            r1.mode = 1;
            r1.arg = 24;
            TaskScheduler.enqueue(r1);

            Sprite r2 = new Sprite();
            r2.fromState = 6;
            r2.op = 26;
            TaskScheduler.enqueue(r2);
        }
    }

    /**
     * The state-0 blocks are optional: flags[4] == 0 adds prints for modes 1, 5, 2, 3, and
     * flags[0] == 0 adds modes 4 and 6. The state-1 group (modes 1, 0, 5, 2, 3 and -33 arg 4) and
     * the state-2 group (modes 4, 0, 6 and -33 arg 0) are always queued. Each -33 arg equals the
     * flags index that gates the state-0 block with the same modes.
     */
    private static void queueMainSequence() {
        if (NodeTable.flags[4] == 0) {
            Sprite f1a = new Sprite();
            f1a.fromState = 0;
            f1a.op = -4; // print var block
            f1a.mode = 1;
            f1a.arg = 1;
            TaskScheduler.enqueue(f1a);

            Sprite f1b = new Sprite();
            f1b.fromState = 0;
            f1b.op = -4; // print var block
            f1b.mode = 5;
            f1b.arg = 1;
            TaskScheduler.enqueue(f1b);

            Sprite f2a = new Sprite();
            f2a.fromState = 0;
            f2a.op = -4; // print var block
            f2a.mode = 2;
            f2a.arg = 1;
            TaskScheduler.enqueue(f2a);

            Sprite f2b = new Sprite();
            f2b.fromState = 0;
            f2b.op = -4; // print var block
            f2b.mode = 3;
            f2b.arg = 1;
            TaskScheduler.enqueue(f2b);
        }
        if (NodeTable.flags[0] == 0) {
            Sprite f3a = new Sprite();
            f3a.fromState = 0;
            f3a.op = -4; // print var block
            f3a.mode = 4;
            f3a.arg = 1;
            TaskScheduler.enqueue(f3a);

            Sprite f3b = new Sprite();
            f3b.fromState = 0;
            f3b.op = -4; // print var block
            f3b.mode = 6;
            f3b.arg = 1;
            TaskScheduler.enqueue(f3b);
        }

        Sprite f4 = new Sprite();
        f4.fromState = 1;
        f4.op = -4; // print var block
        f4.mode = 1;
        f4.arg = 0;
        TaskScheduler.enqueue(f4);

        Sprite f5 = new Sprite();
        f5.fromState = 1;
        f5.op = -4; // print var block
        f5.mode = 0;
        f5.arg = 3;
        TaskScheduler.enqueue(f5);

        Sprite f6 = new Sprite();
        f6.fromState = 1;
        f6.op = -33; // fc to pc 4
        f6.arg = 4;
        TaskScheduler.enqueue(f6);

        Sprite f7 = new Sprite();
        f7.fromState = 1;
        f7.op = -4; // print var block
        f7.mode = 5;
        f7.arg = 0;
        TaskScheduler.enqueue(f7);

        Sprite f8 = new Sprite();
        f8.fromState = 1;
        f8.op = -20; // INVNT
        TaskScheduler.enqueue(f8);

        Sprite f9 = new Sprite();
        f9.fromState = 1;
        f9.op = -4; // print var block
        f9.mode = 2;
        f9.arg = 0;
        TaskScheduler.enqueue(f9);

        Sprite f10 = new Sprite();
        f10.fromState = 1;
        f10.op = -4; // print var block
        f10.mode = 3;
        f10.arg = 0;
        TaskScheduler.enqueue(f10);

        Sprite f11 = new Sprite();
        f11.fromState = 2;
        f11.op = -4; // print var block
        f11.mode = 4;
        f11.arg = 2;
        TaskScheduler.enqueue(f11);

        Sprite f12 = new Sprite();
        f12.fromState = 2;
        f12.op = -4; // print var block
        f12.mode = 0;
        f12.arg = 3;
        TaskScheduler.enqueue(f12);

        Sprite f13 = new Sprite();
        f13.fromState = 2;
        f13.op = -33; // fc to pc 0
        f13.arg = 0;
        TaskScheduler.enqueue(f13);

        Sprite f14 = new Sprite();
        f14.fromState = 2;
        f14.op = -4; // print var block
        f14.mode = 6;
        f14.arg = 0;
        TaskScheduler.enqueue(f14);

        Sprite f14a = new Sprite();
        f14a.fromState = 2;
        f14a.op = -20; // INVNT
        TaskScheduler.enqueue(f14a);
    }

    /**
     * flags[1] == 0 adds state-0 prints for modes 1 and 2. The state-1 group is always queued, and
     * its -33 arg 1 matches that flags index.
     */
    private static void queueDoSequence() {
        if (NodeTable.flags[1] == 0) {
            Sprite f1 = new Sprite();
            f1.fromState = 0;
            f1.op = -4; // print var block
            f1.mode = 1;
            f1.arg = 1;
            TaskScheduler.enqueue(f1);

            Sprite f5 = new Sprite();
            f5.fromState = 0;
            f5.op = -4; // print var block
            f5.mode = 2;
            f5.arg = 1;
            TaskScheduler.enqueue(f5);
        }
        Sprite f7 = new Sprite();
        f7.fromState = 1;
        f7.op = -4; // print var block
        f7.mode = 1;
        f7.arg = 2;
        TaskScheduler.enqueue(f7);

        Sprite f9 = new Sprite();
        f9.fromState = 1;
        f9.op = -4; // print var block
        f9.mode = 0;
        f9.arg = 3;
        TaskScheduler.enqueue(f9);

        Sprite f11 = new Sprite();
        f11.fromState = 1;
        f11.op = -33; // fc to pc 1
        f11.arg = 1;
        TaskScheduler.enqueue(f11);

        Sprite f13 = new Sprite();
        f13.fromState = 1;
        f13.op = -4; // print var block
        f13.mode = 2;
        f13.arg = 0;
        TaskScheduler.enqueue(f13);

        Sprite f15 = new Sprite();
        f15.fromState = 1;
        f15.op = -20; // INVNT
        TaskScheduler.enqueue(f15);
    }

    /**
     * Same layout as queueMainSequence, using flags[5] and flags[2]. The state-1 group carries -33
     * arg 5 and the state-2 group arg 2, matching the flags that gate the blocks with the same
     * modes.
     */
    private static void queueForSequence() {
        if (NodeTable.flags[5] == 0) {
            Sprite e0 = new Sprite();
            e0.fromState = 0;
            e0.op = -4; // print var block
            e0.mode = 1;
            e0.arg = 1;
            TaskScheduler.enqueue(e0);

            Sprite e0a = new Sprite();
            e0a.fromState = 0;
            e0a.op = -4; // print var block
            e0a.mode = 5;
            e0a.arg = 1;
            TaskScheduler.enqueue(e0a);

            Sprite e0b = new Sprite();
            e0b.fromState = 0;
            e0b.op = -4; // print var block
            e0b.mode = 2;
            e0b.arg = 1;
            TaskScheduler.enqueue(e0b);

            Sprite e0c = new Sprite();
            e0c.fromState = 0;
            e0c.op = -4; // print var block
            e0c.mode = 3;
            e0c.arg = 1;
            TaskScheduler.enqueue(e0c);
        }
        if (NodeTable.flags[2] == 0) {
            Sprite e0d = new Sprite();
            e0d.fromState = 0;
            e0d.op = -4; // print var block
            e0d.mode = 4;
            e0d.arg = 1;
            TaskScheduler.enqueue(e0d);

            Sprite e0e = new Sprite();
            e0e.fromState = 0;
            e0e.op = -4; // print var block
            e0e.mode = 6;
            e0e.arg = 1;
            TaskScheduler.enqueue(e0e);
        }
        Sprite f7 = new Sprite();
        f7.fromState = 1;
        f7.op = -4; // print var block
        f7.mode = 1;
        f7.arg = 0;
        TaskScheduler.enqueue(f7);

        Sprite f9 = new Sprite();
        f9.fromState = 1;
        f9.op = -4; // print var block
        f9.mode = 0;
        f9.arg = 3;
        TaskScheduler.enqueue(f9);

        Sprite f9a = new Sprite();
        f9a.fromState = 1;
        f9a.op = -33; // fc to pc 5
        f9a.arg = 5;
        TaskScheduler.enqueue(f9a);

        Sprite fa9 = new Sprite();
        fa9.fromState = 1;
        fa9.op = -4; // print var block
        fa9.mode = 5;
        fa9.arg = 0;
        TaskScheduler.enqueue(fa9);

        Sprite f9b = new Sprite();
        f9b.fromState = 1;
        f9b.op = -20; // INVNT
        TaskScheduler.enqueue(f9b);

        Sprite f19a = new Sprite();
        f19a.fromState = 1;
        f19a.op = -4; // print var block
        f19a.mode = 2;
        f19a.arg = 0;
        TaskScheduler.enqueue(f19a);

        Sprite f19b = new Sprite();
        f19b.fromState = 1;
        f19b.op = -4; // print var block
        f19b.mode = 3;
        f19b.arg = 0;
        TaskScheduler.enqueue(f19b);


        Sprite fb99a = new Sprite();
        fb99a.fromState = 2;
        fb99a.op = -4; // print var block
        fb99a.mode = 4;
        fb99a.arg = 2;
        TaskScheduler.enqueue(fb99a);

        Sprite fd99a = new Sprite();
        fd99a.fromState = 2;
        fd99a.op = -4; // print var block
        fd99a.mode = 0;
        fd99a.arg = 3;
        TaskScheduler.enqueue(fd99a);

        Sprite ff99a = new Sprite();
        ff99a.fromState = 2;
        ff99a.op = -33; // fc to pc 2
        ff99a.arg = 2;
        TaskScheduler.enqueue(ff99a);

        Sprite fg99z = new Sprite();
        fg99z.fromState = 2;
        fg99z.op = -4; // print var block
        fg99z.mode = 6;
        fg99z.arg = 0;
        TaskScheduler.enqueue(fg99z);

        Sprite fg99a = new Sprite();
        fg99a.fromState = 2;
        fg99a.op = -20; // INVNT
        TaskScheduler.enqueue(fg99a);

    }

    /**
     * flags[3] == 0 adds state-0 prints for modes 1 and 2. The state-1 group is always queued, and
     * its -33 arg 3 matches that flags index.
     */
    private static void queueByteSequence() {
        if (NodeTable.flags[3] == 0) {
            Sprite r9 = new Sprite();
            r9.fromState = 0;
            r9.op = -4; // print var block
            r9.mode = 1;
            r9.arg = 1;
            TaskScheduler.enqueue(r9);

            Sprite r10 = new Sprite();
            r10.fromState = 0;
            r10.op = -4; // print var block
            r10.mode = 2;
            r10.arg = 1;
            TaskScheduler.enqueue(r10);
        }
        Sprite j3 = new Sprite();
        j3.fromState = 1;
        j3.op = -4; // print var block
        j3.mode = 1;
        j3.arg = 2;
        TaskScheduler.enqueue(j3);

        Sprite j4 = new Sprite();
        j4.fromState = 1;
        j4.op = -4; // print var block
        j4.mode = 0;
        j4.arg = 3;
        TaskScheduler.enqueue(j4);

        Sprite j1 = new Sprite();
        j1.fromState = 1;
        j1.op = -33; // fc to pc 3
        j1.arg = 3;
        TaskScheduler.enqueue(j1);

        Sprite j2 = new Sprite();
        j2.fromState = 1;
        j2.op = -4; // print var block
        j2.mode = 2;
        j2.arg = 0;
        TaskScheduler.enqueue(j2);

        Sprite j5 = new Sprite();
        j5.fromState = 1;
        j5.op = -20; // INVNT
        TaskScheduler.enqueue(j5);
    }

    /**
     * flags[6] == 0 adds state-0 prints for modes 1, 3 and 2. The state-1 group is always queued,
     * and its -33 arg 6 matches that flags index. queueMode37Sequence, queueMode38Sequence and
     * queueIntSequence repeat this layout with index 7, 8 and 9.
     */
    private static void queueGotoSequence() {
        if (NodeTable.flags[6] == 0) {
            Sprite x0 = new Sprite();
            x0.fromState = 0;
            x0.op = -4; // print var block
            x0.mode = 1;
            x0.arg = 1;
            TaskScheduler.enqueue(x0);

            Sprite x0a = new Sprite();
            x0a.fromState = 0;
            x0a.op = -4; // print var block
            x0a.mode = 3;
            x0a.arg = 1;
            TaskScheduler.enqueue(x0a);

            Sprite x0b = new Sprite();
            x0b.fromState = 0;
            x0b.op = -4; // print var block
            x0b.mode = 2;
            x0b.arg = 1;
            TaskScheduler.enqueue(x0b);
        }
        Sprite x1 = new Sprite();
        x1.fromState = 1;
        x1.op = -4; // print var block
        x1.mode = 1;
        x1.arg = 2;
        TaskScheduler.enqueue(x1);

        Sprite x2 = new Sprite();
        x2.fromState = 1;
        x2.op = -4; // print var block
        x2.mode = 0;
        x2.arg = 3;
        TaskScheduler.enqueue(x2);

        Sprite x3 = new Sprite();
        x3.fromState = 1;
        x3.op = -33; // fc to pc 6
        x3.arg = 6;
        TaskScheduler.enqueue(x3);

        Sprite x4 = new Sprite();
        x4.fromState = 1;
        x4.op = -4; // print var block
        x4.mode = 3;
        x4.arg = 0;
        TaskScheduler.enqueue(x4);

        Sprite x5 = new Sprite();
        x5.fromState = 1;
        x5.op = -20; // INVNT
        TaskScheduler.enqueue(x5);

        Sprite x6 = new Sprite();
        x6.fromState = 1;
        x6.op = -4; // print var block
        x6.mode = 2;
        x6.arg = 2;
        TaskScheduler.enqueue(x6);
    }

    /**
     * flags[7] gates the state-0 prints, and the -33 step uses arg 7.
     */
    private static void queueMode37Sequence() {
        if (NodeTable.flags[7] == 0) {
            Sprite i7 = new Sprite();
            i7.fromState = 0;
            i7.op = -4; // print var block
            i7.mode = 1;
            i7.arg = 1;
            TaskScheduler.enqueue(i7);

            Sprite i7a = new Sprite();
            i7a.fromState = 0;
            i7a.op = -4; // print var block
            i7a.mode = 3;
            i7a.arg = 1;
            TaskScheduler.enqueue(i7a);

            Sprite i7b = new Sprite();
            i7b.fromState = 0;
            i7b.op = -4; // print var block
            i7b.mode = 2;
            i7b.arg = 1;
            TaskScheduler.enqueue(i7b);
        }
        Sprite i0 = new Sprite();
        i0.fromState = 1;
        i0.op = -4; // print var block
        i0.mode = 1;
        i0.arg = 2;
        TaskScheduler.enqueue(i0);

        Sprite i1 = new Sprite();
        i1.fromState = 1;
        i1.op = -4; // print var block
        i1.mode = 0;
        i1.arg = 3;
        TaskScheduler.enqueue(i1);

        Sprite i2 = new Sprite();
        i2.fromState = 1;
        i2.op = -33; // fc to pc 7
        i2.arg = 7;
        TaskScheduler.enqueue(i2);

        Sprite i3 = new Sprite();
        i3.fromState = 1;
        i3.op = -4; // print var block
        i3.mode = 3;
        i3.arg = 0;
        TaskScheduler.enqueue(i3);

        Sprite i5 = new Sprite();
        i5.fromState = 1;
        i5.op = -20; // INVNT
        TaskScheduler.enqueue(i5);

        Sprite i6 = new Sprite();
        i6.fromState = 1;
        i6.op = -4; // print var block
        i6.mode = 2;
        i6.arg = 2;
        TaskScheduler.enqueue(i6);
    }

    /**
     * flags[8] gates the state-0 prints, and the -33 step uses arg 8.
     */
    private static void queueMode38Sequence() {
        if (NodeTable.flags[8] == 0) {
            Sprite i7 = new Sprite();
            i7.fromState = 0;
            i7.op = -4; // print var block
            i7.mode = 1;
            i7.arg = 1;
            TaskScheduler.enqueue(i7);

            Sprite i7a = new Sprite();
            i7a.fromState = 0;
            i7a.op = -4; // print var block
            i7a.mode = 3;
            i7a.arg = 1;
            TaskScheduler.enqueue(i7a);

            Sprite i7b = new Sprite();
            i7b.fromState = 0;
            i7b.op = -4; // print var block
            i7b.mode = 2;
            i7b.arg = 1;
            TaskScheduler.enqueue(i7b);
        }
        Sprite i0 = new Sprite();
        i0.fromState = 1;
        i0.op = -4; // print var block
        i0.mode = 1;
        i0.arg = 2;
        TaskScheduler.enqueue(i0);

        Sprite i1 = new Sprite();
        i1.fromState = 1;
        i1.op = -4; // print var block
        i1.mode = 0;
        i1.arg = 3;
        TaskScheduler.enqueue(i1);

        Sprite i2 = new Sprite();
        i2.fromState = 1;
        i2.op = -33; // fc to pc 8
        i2.arg = 8;
        TaskScheduler.enqueue(i2);

        Sprite i3 = new Sprite();
        i3.fromState = 1;
        i3.op = -4; // print var block
        i3.mode = 3;
        i3.arg = 0;
        TaskScheduler.enqueue(i3);

        Sprite i5 = new Sprite();
        i5.fromState = 1;
        i5.op = -20; // INVNT
        TaskScheduler.enqueue(i5);

        Sprite i6 = new Sprite();
        i6.fromState = 1;
        i6.op = -4; // print var block
        i6.mode = 2;
        i6.arg = 2;
        TaskScheduler.enqueue(i6);
    }

    /**
     * flags[9] gates the state-0 prints, and the -33 step uses arg 9.
     */
    private static void queueIntSequence() {
        if (NodeTable.flags[9] == 0) {
            Sprite g0 = new Sprite();
            g0.fromState = 0;
            g0.op = -4; // print var block
            g0.mode = 1;
            g0.arg = 1;
            TaskScheduler.enqueue(g0);

            Sprite g1 = new Sprite();
            g1.fromState = 0;
            g1.op = -4; // print var block
            g1.mode = 3;
            g1.arg = 1;
            TaskScheduler.enqueue(g1);

            Sprite g1a = new Sprite();
            g1a.fromState = 0;
            g1a.op = -4; // print var block
            g1a.mode = 2;
            g1a.arg = 1;
            TaskScheduler.enqueue(g1a);
        }
        Sprite g8 = new Sprite();
        g8.fromState = 1;
        g8.op = -4; // print var block
        g8.mode = 1;
        g8.arg = 2;
        TaskScheduler.enqueue(g8);

        Sprite g9 = new Sprite();
        g9.fromState = 1;
        g9.op = -4; // print var block
        g9.mode = 0;
        g9.arg = 3;
        TaskScheduler.enqueue(g9);

        Sprite g3 = new Sprite();
        g3.fromState = 1;
        g3.op = -33; // fc to pc 9
        g3.arg = 9;
        TaskScheduler.enqueue(g3);

        Sprite g02 = new Sprite();
        g02.fromState = 1;
        g02.op = -4; // print var block
        g02.mode = 3;
        g02.arg = 0;
        TaskScheduler.enqueue(g02);

        Sprite g45 = new Sprite();
        g45.fromState = 1;
        g45.op = -20; // INVNT
        TaskScheduler.enqueue(g45);

        Sprite g7 = new Sprite();
        g7.fromState = 1;
        g7.op = -4; // print var block
        g7.mode = 2;
        g7.arg = 2;
        TaskScheduler.enqueue(g7);
    }
    /**
     * The transition leaves state -2 for state 5. The state-5 sub-block call is queued before the
     * steps for states 1 to 4, so queue order does not follow state numbers here. The op 28 at
     * state 4 matches nodes[28] in the gate.
     */
    private static void queueLongSequence() {
        if (NodeTable.nodes[28].value == 1 &&
                NodeTable.nodes[27].value == 4) {
            Sprite l0 = new Sprite();
            l0.fromState = -2;
            l0.toState = 5;
            l0.op = -9; // state machine transition start
            TaskScheduler.enqueue(l0);

            Sprite l1 = new Sprite();
            l1.fromState = 5;
            l1.op = -13; // call sub block
            l1.mode = 0;
            l1.arg = 0;
            TaskScheduler.enqueue(l1);

            Sprite l2 = new Sprite();
            l2.fromState = 1;
            l2.toState = 2;
            l2.op = -29; // clear var
            l2.mode = 0;
            l2.arg = 2;
            TaskScheduler.enqueue(l2);

            Sprite l2a = new Sprite();
            l2a.fromState = 1;
            l2a.op = -4; // print var block
            l2a.mode = 0;
            l2a.arg = 3;
            TaskScheduler.enqueue(l2a);

            Sprite l3 = new Sprite();
            l3.fromState = 2;
            l3.op = -13; // call sub block
            l3.mode = 1;
            l3.arg = 1;
            TaskScheduler.enqueue(l3);

            Sprite l4 = new Sprite();
            l4.fromState = 3;
            l4.op = -4; // print var block
            l4.mode = 1;
            l4.arg = 3;
            TaskScheduler.enqueue(l4);

            Sprite l4a = new Sprite();
            l4a.fromState = 3;
            l4a.toState = 4;
            l4a.op = -7; // emit text id 67
            l4a.arg = 67;
            TaskScheduler.enqueue(l4a);

            Sprite l5 = new Sprite();
            l5.fromState = 4;
            l5.op = 28;
            TaskScheduler.enqueue(l5);

            Sprite l6 = new Sprite();
            l6.fromState = 4;
            l6.op = -3; // append slot to buffer
            l6.mode = 1;
            l6.arg = 24;
            TaskScheduler.enqueue(l6);
        }
    }
    /**
     * nodes[31] == 4 is tested first. Any state that passes neither test takes the last branch, so
     * this mode always enqueues at least two steps.
     */
    private static void queueMode44Sequence() {
        if (NodeTable.nodes[31].value == 4) {
            Sprite t0 = new Sprite();
            t0.fromState = 0;
            t0.op = -4; // print var block
            t0.mode = 1;
            t0.arg = 1;
            TaskScheduler.enqueue(t0);

            Sprite t1 = new Sprite();
            t1.fromState = 0;
            t1.op = -4; // print var block
            t1.mode = 2;
            t1.arg = 3;
            TaskScheduler.enqueue(t1);

            Sprite t2 = new Sprite();
            t2.fromState = 1;
            t2.op = -21; // PC = 12
            t2.arg = 12;
            TaskScheduler.enqueue(t2);
        } else if (NodeTable.nodes[31].value == 1 && NodeTable.nodes[30].value == 4) {
            Sprite v0 = new Sprite();
            v0.fromState = 0;
            v0.op = -4; // print var block
            v0.mode = 1;
            v0.arg = 2;
            TaskScheduler.enqueue(v0);

            Sprite v1 = new Sprite();
            v1.fromState = 0;
            v1.op = -29; // clear var
            v1.mode = 0;
            v1.arg = 0;
            TaskScheduler.enqueue(v1);

            Sprite v1a = new Sprite();
            v1a.fromState = 0;
            v1a.op = -4; // print var block
            v1a.mode = 0;
            v1a.arg = 3;
            TaskScheduler.enqueue(v1a);

            // Queued ahead of the -9 step that also leaves state 0, and only this one of the two
            // names a target state.
            Sprite v18 = new Sprite();
            v18.fromState = 0;
            v18.toState = 2;
            v18.op = -6; // if node 20 set
            v18.arg = 20;
            TaskScheduler.enqueue(v18);

            Sprite v2 = new Sprite();
            v2.fromState = 0;
            v2.op = -9; // state machine transition start
            TaskScheduler.enqueue(v2);

            Sprite v3 = new Sprite();
            v3.fromState = 2;
            v3.toState = 3;
            v3.op = -7; // emit text id 69
            v3.arg = 69;
            TaskScheduler.enqueue(v3);

            Sprite v4 = new Sprite();
            v4.fromState = 3;
            v4.op = -3; // append slot to buffer
            v4.mode = 1;
            v4.arg = 24;
            TaskScheduler.enqueue(v4);

        } else {
            Sprite v01 = new Sprite();
            v01.fromState = 0;
            v01.op = -4; // print var block
            v01.mode = 1;
            v01.arg = 0;
            TaskScheduler.enqueue(v01);

            Sprite v41 = new Sprite();
            v41.fromState = 1;
            v41.op = -3; // append slot to buffer
            v41.mode = 0;
            v41.arg = 45;
            TaskScheduler.enqueue(v41);
        }
    }

    /**
     * Both steps leave from state -2, and no numbered state is used.
     */
    private static void queueMode45Sequence() {
        Sprite t4 = new Sprite();
        t4.fromState = -2;
        t4.op = -3; // append slot to buffer
        t4.mode = 1;
        t4.arg = 44;
        TaskScheduler.enqueue(t4);

        Sprite t5 = new Sprite();
        t5.fromState = -2;
        t5.op = 30;
        TaskScheduler.enqueue(t5);
    }

    /**
     * Starts at state 1; the text step moves it to 2 for the append.
     */
    private static void queueMode51Sequence() {
        Sprite a1 = new Sprite();
        a1.fromState = 1;
        a1.toState = 2;
        a1.op = -7; // emit text id 71
        a1.arg = 71;
        TaskScheduler.enqueue(a1);

        Sprite a4 = new Sprite();
        a4.fromState = 2;
        a4.op = -3; // append slot to buffer
        a4.mode = -1;
        a4.arg = 52;
        TaskScheduler.enqueue(a4);
    }

    private static void queueMode55Sequence() {
        Sprite b1 = new Sprite();
        b1.fromState = 0;
        b1.op = -29; // clear var
        b1.mode = 0;
        b1.arg = 0;
        TaskScheduler.enqueue(b1);

        Sprite b2 = new Sprite();
        b2.fromState = 0;
        b2.op = -4; // print var block
        b2.mode = 0;
        b2.arg = 3;
        TaskScheduler.enqueue(b2);

        Sprite b6 = new Sprite();
        b6.fromState = 0;
        b6.op = -7; // emit text id 72
        b6.arg = 72;
        TaskScheduler.enqueue(b6);

        Sprite a4 = new Sprite();
        a4.fromState = 1;
        a4.op = -3; // append slot to buffer
        a4.mode = 0;
        a4.arg = 56;
        TaskScheduler.enqueue(a4);
    }

    /**
     * The only sequence in this class that closes with op -2. It sits at state 7, and the only
     * step leading to state 7 is the node-1 test at state 6.
     */
    private static void queueMode56Sequence() {
        Sprite f1 = new Sprite();
        f1.fromState = 0;
        f1.op = -29; // clear var
        f1.mode = 0;
        f1.arg = 0;
        TaskScheduler.enqueue(f1);

        Sprite f2 = new Sprite();
        f2.fromState = 0;
        f2.op = -4; // print var block
        f2.mode = 0;
        f2.arg = 3;
        TaskScheduler.enqueue(f2);

        Sprite f18 = new Sprite();
        f18.fromState = 0;
        f18.toState = 1;
        f18.op = -9; // state machine transition start
        TaskScheduler.enqueue(f18);

        Sprite f3 = new Sprite();
        f3.fromState = 1;
        f3.toState = 2;
        f3.op = -7; // emit text id 73
        f3.arg = 73;
        TaskScheduler.enqueue(f3);

        Sprite f4 = new Sprite();
        f4.fromState = 2;
        f4.op = -13; // call sub block
        f4.mode = 1;
        f4.arg = 0;
        TaskScheduler.enqueue(f4);

        Sprite f1a = new Sprite();
        f1a.fromState = 3;
        f1a.op = -29; // clear var
        f1a.mode = 1;
        f1a.arg = 0;
        TaskScheduler.enqueue(f1a);

        Sprite f2a = new Sprite();
        f2a.fromState = 3;
        f2a.op = -4; // print var block
        f2a.mode = 1;
        f2a.arg = 3;
        TaskScheduler.enqueue(f2a);

        Sprite f3a = new Sprite();
        f3a.fromState = 3;
        f3a.toState = 4;
        f3a.op = -7; // emit text id 74
        f3a.arg = 74;
        TaskScheduler.enqueue(f3a);

        Sprite f4e = new Sprite();
        f4e.fromState = 4;
        f4e.op = -29; // clear var
        f4e.mode = 1;
        f4e.arg = 2;
        TaskScheduler.enqueue(f4e);

        Sprite f5e = new Sprite();
        f5e.fromState = 4;
        f5e.toState = 5;
        f5e.op = -7; // emit text id 76
        f5e.arg = 76;
        TaskScheduler.enqueue(f5e);

        Sprite f4d = new Sprite();
        f4d.fromState = 5;
        f4d.op = -29; // clear var
        f4d.mode = 1;
        f4d.arg = 0;
        TaskScheduler.enqueue(f4d);

        Sprite f5d = new Sprite();
        f5d.fromState = 5;
        f5d.toState = 6;
        f5d.op = -7; // emit text id 77
        f5d.arg = 77;
        TaskScheduler.enqueue(f5d);

        // Queued before the two state-6 prints that follow it.
        Sprite n1c = new Sprite();
        n1c.fromState = 6;
        n1c.toState = 7;
        n1c.op = -6; // if node 1 set
        n1c.arg = 1;
        TaskScheduler.enqueue(n1c);

        Sprite f7c = new Sprite();
        f7c.fromState = 6;
        f7c.op = -4; // print var block
        f7c.mode = 1;
        f7c.arg = 2;
        TaskScheduler.enqueue(f7c);

        Sprite f8c = new Sprite();
        f8c.fromState = 6;
        f8c.op = -4; // print var block
        f8c.mode = 3;
        f8c.arg = 8;
        TaskScheduler.enqueue(f8c);

        Sprite f10 = new Sprite();
        f10.fromState = 7;
        f10.op = -2; // end snippet
        TaskScheduler.enqueue(f10);
    }
}
