/**
 * Static game-balance rules: per-type entity stats, random resource drops, weighted outcome draws,
 * upgrade, build and timed-collection amounts, story-event selection and location labels. No
 * method keeps state of its own. The methods read or write shared state in GameData, GameCanvas,
 * GameCanvas2 and NodeTable, so the same arguments can give different results as the current slot,
 * mode, site and node states change. rollOutcome picks one of the cumulative tables in chanceTable
 * by type id, slot and the exclusive flag, and rollFromTable draws from it. rollEvent picks an
 * event for a mode and character and may advance node states, while listEligibleEvents repeats its
 * story checks in negated form to list open leaf events, which hasRareEvent and hasStandardEvent
 * then filter by node state.
 */
public final class GameBalance {

    /**
     * Writes only the fields listed under the matching type id; every other field keeps the value
     * the entity already had. A type id with no case here, such as 28 or 100, leaves the entity
     * unchanged. The case for type 10 sits near the end of the switch, below 131, so it is easy to
     * miss when scanning ids in order.
     */
    public static void applyStats(Entity entity) {
        switch (entity.typeId) {
            case 0:
                entity.aiMode = 3;
                entity.layer = 2;
                entity.speed = 20;
                entity.height = 46;
                entity.level = 7;
                entity.team = 0;
                // the hero outlasts a few hits of the enemies' 30-150 attack
                entity.maxHealth = 500;
                break;

            case 1:
                // The anchor triple of offsetY -27, offsetX -1 and frame 5 is set for types 1, 2,
                // 4 to 9, 140 and 141, and conditionally for types 3 and 10, so changing it means
                // changing it in each of those cases.
                entity.anchor.offsetY = -27;
                entity.anchor.offsetX = -1;
                entity.anchor.frame = 5;
                entity.height = 41;
                entity.aiMode = 3;
                entity.layer = 2;
                entity.speed = 20;
                entity.level = 7;
                entity.team = -1;
                break;

            // Identical to type 1 except that speed is not written, so a type 2 entity keeps the
            // speed it already carried rather than the 20 given to types 0 and 1.
            case 2:
                entity.anchor.offsetY = -27;
                entity.anchor.offsetX = -1;
                entity.anchor.frame = 5;
                entity.height = 41;
                entity.aiMode = 3;
                entity.layer = 2;
                entity.level = 7;
                entity.team = -1;
                break;

            case 3:
                entity.height = 38;
                entity.aiMode = 3;
                entity.layer = 2;
                entity.level = 3;
                entity.range = 64;
                // Outside mode 19 the anchor is always set; in mode 19 it is set only once node 15
                // has reached state 4, and otherwise the anchor fields keep their previous values.
                if (GameCanvas.mode != 19 || NodeTable.nodes[15].state == 4) {
                    entity.anchor.offsetY = -27;
                    entity.anchor.offsetX = -1;
                    entity.anchor.frame = 5;
                }

                entity.team = -1;
                break;

            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 140:
            case 141:
                // These eight ids share one block that sets no speed, level, health or attack,
                // only height, aiMode 1, the anchor and team -1.
                entity.height = 42;
                entity.aiMode = 1;
                entity.anchor.offsetY = -27;
                entity.anchor.offsetX = -1;
                entity.anchor.frame = 5;
                entity.team = -1;
                break;

            case 11:
                // Type 11 has an aggroRange of 400, twice the 200 used by the fighters below, and
                // a reward of 80 where types 12 to 27 give 10 or write no reward at all.
                entity.aiMode = 1;
                entity.speed = 10;
                entity.height = 32;
                entity.maxHealth = 400;
                entity.attack = 20;
                entity.defense = 5;
                entity.aggroRange = 400;
                entity.reward = 80;
                entity.team = 2;
                break;

            case 12:
                entity.aiMode = 0;
                entity.speed = 10;
                entity.height = 16;
                entity.maxHealth = 10;
                entity.attack = 5;
                entity.level = 2;
                entity.range = 64;
                entity.reloadTime = 8;
                // The armored flag is set only for types 12, 15, 17, 40 and 41, and no case clears
                // it, so an entity that was already armored stays armored whatever its type.
                entity.armored = true;
                entity.defense = 5;
                entity.team = 2;
                break;

            case 13:
                entity.aiMode = 4;
                entity.speed = 10;
                entity.height = 32;
                entity.level = 3;
                entity.range = 64;
                entity.reloadTime = 24;
                entity.maxHealth = 150;
                entity.attack = 40;
                entity.defense = 5;
                entity.aggroRange = 200;
                entity.reward = 10;
                entity.team = 2;
                break;

            case 14:
                entity.aiMode = 4;
                entity.speed = 10;
                entity.height = 32;
                entity.level = 3;
                entity.range = 64;
                entity.reloadTime = 32;
                entity.maxHealth = 350;
                entity.attack = 65;
                entity.defense = 5;
                entity.aggroRange = 200;
                entity.reward = 10;
                entity.team = 2;
                break;

            case 15:
                entity.aiMode = 4;
                entity.speed = 10;
                entity.height = 32;
                entity.level = 4;
                entity.range = 64;
                entity.reloadTime = 8;
                entity.maxHealth = 50;
                entity.attack = 40;
                entity.armored = true;
                entity.defense = 5;
                entity.aggroRange = 200;
                entity.reward = 10;
                entity.team = 2;
                break;

            case 16:
                entity.aiMode = 4;
                entity.speed = 10;
                entity.height = 32;
                entity.level = 3;
                entity.range = 64;
                entity.reloadTime = 32;
                entity.maxHealth = 100;
                entity.attack = 25;
                entity.defense = 5;
                entity.aggroRange = 200;
                entity.reward = 10;
                entity.team = 2;
                break;

            case 17:
                entity.aiMode = 1;
                entity.height = 40;
                entity.level = 10;
                entity.reloadTime = 112;
                entity.maxHealth = 450;
                entity.attack = 70;
                entity.defense = 5;
                entity.aggroRange = 200;
                entity.reward = 10;
                // Type 17 zeroes its horizontal velocity and writes no speed or range, so it keeps
                // whatever values it already had for those.
                entity.velocityX = 0;
                entity.armored = true;
                entity.team = 2;
                break;

            case 18:
                entity.aiMode = 4;
                entity.speed = 10;
                entity.height = 32;
                entity.level = 5;
                entity.range = 64;
                entity.reloadTime = 40;
                entity.maxHealth = 200;
                entity.attack = 50;
                entity.defense = 5;
                entity.aggroRange = 200;
                entity.reward = 10;
                entity.team = 2;
                break;

            case 19:
                entity.aiMode = 4;
                entity.speed = 10;
                entity.height = 42;
                entity.level = 4;
                entity.range = 64;
                entity.reloadTime = 32;
                entity.maxHealth = 300;
                entity.attack = 60;
                entity.defense = 5;
                entity.aggroRange = 200;
                // Type 19 writes no reward, unlike its neighbours, so its reward stays at the
                // entity's previous value.
                entity.team = 2;
                break;

            case 20:
                entity.aiMode = 4;
                entity.speed = 10;
                entity.height = 32;
                entity.level = 3;
                entity.range = 64;
                entity.reloadTime = 28;
                entity.maxHealth = 250;
                entity.attack = 30;
                entity.defense = 5;
                entity.aggroRange = 200;
                entity.reward = 10;
                entity.team = 2;
                break;

            case 21:
                entity.aiMode = 4;
                entity.speed = 10;
                entity.height = 55;
                entity.level = 2;
                entity.range = 64;
                entity.reloadTime = 105;
                // Health and attack for type 21 depend on the current slot. For example, slot 5
                // gives 320 and 70, while slot 6, or any slot other than 3, 4, 5, 7 and 8, takes
                // the final branch of 400 and 80. boostStat and rollOutcome branch on the same
                // five slots for this type.
                if (GameCanvas.currentSlot == 3) {
                    entity.maxHealth = 70;
                    entity.attack = 40;
                } else if (GameCanvas.currentSlot == 4) {
                    entity.maxHealth = 180;
                    entity.attack = 40;
                } else if (GameCanvas.currentSlot == 5) {
                    entity.maxHealth = 320;
                    entity.attack = 70;
                } else if (GameCanvas.currentSlot == 7) {
                    entity.maxHealth = 350;
                    entity.attack = 80;
                } else if (GameCanvas.currentSlot == 8) {
                    entity.maxHealth = 300;
                    entity.attack = 55;
                } else {
                    entity.maxHealth = 400;
                    entity.attack = 80;
                }
                entity.defense = 5;
                entity.aggroRange = 200;
                entity.reward = 10;
                // Team values in this switch: 0 for types 0, 30 and 31 and in one branch of type
                // 10, -1 for types 1 to 9, 140 and 141, 1 for types 21, 22, 25, 26, 27, 130 and
                // 131, and 2 for the other fighters from 11 to 24. Types 40 to 43 and 150 to 166
                // leave team as it was.
                entity.team = 1;
                break;

            case 22:
                entity.aiMode = 4;
                entity.speed = 10;
                entity.height = 53;
                entity.level = 3;
                entity.range = 64;
                entity.reloadTime = 58;
                // Type 22 follows the same slot branches as type 21 with its own numbers. In slots
                // 7 and 8 it gets more health than type 21 but less attack, 75 against 80 in slot
                // 7 and 50 against 55 in slot 8.
                if (GameCanvas.currentSlot == 3) {
                    entity.maxHealth = 100;
                    entity.attack = 30;
                } else if (GameCanvas.currentSlot == 4) {
                    entity.maxHealth = 240;
                    entity.attack = 50;
                } else if (GameCanvas.currentSlot == 5) {
                    entity.maxHealth = 400;
                    entity.attack = 75;
                } else if (GameCanvas.currentSlot == 7) {
                    entity.maxHealth = 450;
                    entity.attack = 75;
                } else if (GameCanvas.currentSlot == 8) {
                    entity.maxHealth = 350;
                    entity.attack = 50;
                } else {
                    entity.maxHealth = 500;
                    entity.attack = 70;
                }
                entity.defense = 5;
                entity.aggroRange = 200;
                entity.reward = 10;
                entity.team = 1;
                break;

            case 23:
                entity.aiMode = 4;
                entity.speed = 10;
                entity.height = 45;
                entity.level = 4;
                entity.range = 64;
                entity.reloadTime = 48;
                entity.maxHealth = 350;
                entity.attack = 90;
                entity.defense = 5;
                entity.aggroRange = 200;
                entity.reward = 10;
                entity.team = 2;
                break;

            case 24:
                entity.aiMode = 4;
                entity.speed = 10;
                entity.height = 28;
                entity.level = 4;
                entity.range = 64;
                entity.reloadTime = 48;
                entity.maxHealth = 400;
                entity.attack = 90;
                entity.defense = 5;
                entity.aggroRange = 200;
                entity.reward = 10;
                entity.team = 2;
                break;

            case 25:
                entity.aiMode = 4;
                entity.speed = 10;
                entity.height = 28;
                entity.level = 4;
                entity.range = 64;
                entity.reloadTime = 32;
                entity.maxHealth = 500;
                entity.attack = 90;
                entity.defense = 5;
                entity.aggroRange = 200;
                entity.reward = 10;
                entity.team = 1;
                break;

            case 26:
                entity.aiMode = 4;
                entity.speed = 10;
                entity.height = 42;
                entity.level = 4;
                entity.range = 64;
                entity.reloadTime = 64;
                entity.maxHealth = 550;
                entity.attack = 100;
                entity.defense = 5;
                entity.aggroRange = 200;
                entity.reward = 10;
                entity.team = 1;
                break;

            case 27:
                entity.aiMode = 1;
                entity.speed = 10;
                entity.height = 45;
                entity.reloadTime = 127;
                entity.maxHealth = 400;
                entity.attack = 120;
                entity.defense = 5;
                entity.reward = 10;
                entity.team = 1;
                break;

            case 30:
                entity.height = 42;
                entity.speed = 10;
                entity.aiMode = 1;
                entity.level = 4;
                entity.range = 64;
                entity.reloadTime = 32;
                entity.maxHealth = 50;
                entity.attack = 8;
                entity.defense = 5;
                entity.reward = 10;
                entity.team = 0;
                break;

            case 31:
                entity.height = 42;
                entity.speed = 10;
                entity.aiMode = 1;
                entity.level = 4;
                entity.range = 64;
                entity.reloadTime = 80;
                entity.maxHealth = 40;
                entity.attack = 10;
                entity.defense = 5;
                entity.reward = 15;
                entity.team = 0;
                break;

            case 40:
                // Type 40 sets attack and a zero range but no team, height or health, so those
                // stay as they were.
                entity.armored = true;
                entity.attack = 20;
                entity.aiMode = 4;
                entity.level = 0;
                entity.range = 0;
                entity.velocityX = 0;
                entity.reward = 20;
                break;

            case 41:
                entity.aiMode = 1;
                entity.velocityX = 0;
                entity.velocityY = 0;
                entity.reward = 20;
                entity.armored = true;
                break;

            case 42:
                // Types 42 and 43 carry the same two settings and nothing else.
                entity.attack = 30;
                entity.aiMode = 1;
                break;

            case 43:
                entity.attack = 30;
                entity.aiMode = 1;
                break;

            case 130:
                entity.aiMode = 4;
                entity.speed = 10;
                entity.height = 127;
                entity.level = 6;
                // Types 130 and 131 use a range of 320, five times the 64 of the other ranged
                // types, and a height of 127.
                entity.range = 320;
                entity.reloadTime = 80;
                entity.maxHealth = 8000;
                entity.attack = 150;
                entity.defense = 5;
                entity.reward = 50;
                entity.team = 1;
                break;

            case 131:
                entity.aiMode = 1;
                entity.speed = 10;
                entity.height = 127;
                entity.level = 6;
                entity.range = 320;
                entity.reloadTime = 64;
                entity.maxHealth = 10000;
                entity.attack = 200;
                entity.defense = 5;
                entity.reward = 10;
                entity.team = 1;
                break;

            case 10:
                entity.height = 62;
                // aiMode for type 10 depends on the current site's entry in the siteStatus array,
                // which getStatusLabel and listEligibleEvents also read: 0 gives mode 3 and any
                // other value gives mode 1.
                if (GameData.siteStatus[GameCanvas.siteIndex] != 0) {
                    entity.aiMode = 1;
                } else {
                    entity.aiMode = 3;
                }

                // The mask 14 tests the flag bits worth 2, 4 and 8. With controlFlags 1 or 16 the
                // result is 0 and the entity gets the anchor. With 6 it takes the other branch and
                // gets a phase, speed 0 and health 1000 instead of an anchor.
                if ((GameCanvas.controlFlags & 14) == 0) {
                    entity.anchor.offsetY = -27;
                    entity.anchor.offsetX = -1;
                    entity.anchor.frame = 5;
                } else {
                    // In mode 30 team is left as it was; in any other mode it is reset to 0.
                    if (GameCanvas.mode == 30) {
                        entity.phase = 3;
                    } else {
                        entity.phase = 1;
                        entity.team = 0;
                    }

                    entity.speed = 0;
                    entity.maxHealth = 1000;
                }
                break;

            case 150:
                // Types 150, 165 and 166 only stop the entity by zeroing both velocity components,
                // and type 164 only sets height.
                entity.velocityY = 0;
                entity.velocityX = 0;
                break;

            case 164:
                entity.height = 80;
                break;

            case 165:
            case 166:
                entity.velocityY = 0;
                entity.velocityX = 0;
                break;
        }
    }

    public static void skipEvent(short eventId) {
    }

    public static int resolveDefault(short eventId) {
        return 0;
    }

    public static void boostStat(short typeId) {
        // The drop happens only when MathUtil.random(100) returns a value below 40. Each case adds
        // to one resourceAmounts entry and clamps at 999 before the cast back to short, so 997
        // plus 5 stores 999 rather than 1002. Types with no case, including 12 and 24, add nothing
        // even when the roll succeeds.
        if (MathUtil.random(100) < 40)
            switch (typeId) {
                case 11:
                    GameData.resourceAmounts[2] = (short) Math.min(999, GameData.resourceAmounts[2] + 5);
                    break;

                case 13:
                    GameData.resourceAmounts[0] = (short) Math.min(999, GameData.resourceAmounts[0] + 5);
                    break;

                case 14:
                    GameData.resourceAmounts[2] = (short) Math.min(999, GameData.resourceAmounts[2] + 5);
                    break;

                case 15:
                    GameData.resourceAmounts[3] = (short) Math.min(999, GameData.resourceAmounts[3] + 25);
                    break;

                case 16:
                    GameData.resourceAmounts[0] = (short) Math.min(999, GameData.resourceAmounts[0] + 5);
                    break;

                case 17:
                    GameData.resourceAmounts[2] = (short) Math.min(999, GameData.resourceAmounts[2] + 5);
                    break;

                case 18:
                    GameData.resourceAmounts[0] = (short) Math.min(999, GameData.resourceAmounts[0] + 5);
                    break;

                case 19:
                    GameData.resourceAmounts[1] = (short) Math.min(999, GameData.resourceAmounts[1] + 5);
                    break;

                case 20:
                    GameData.resourceAmounts[0] = (short) Math.min(999, GameData.resourceAmounts[0] + 5);
                    break;

                case 21:
                    // Slots 3 and 4 share one reward. A slot other than 3, 4, 5, 7 or 8 adds
                    // nothing for type 21, and type 22 below repeats these branches exactly.
                    if (GameCanvas.currentSlot == 3 || GameCanvas.currentSlot == 4) {
                        GameData.resourceAmounts[3] = (short) Math.min(999, GameData.resourceAmounts[3] + 25);
                        break;
                    }
                    if (GameCanvas.currentSlot == 7) {
                        GameData.resourceAmounts[5] = (short) Math.min(999, GameData.resourceAmounts[5] + 5);
                        break;
                    }
                    if (GameCanvas.currentSlot == 5) {
                        GameData.resourceAmounts[7] = (short) Math.min(999, GameData.resourceAmounts[7] + 5);
                        break;
                    }
                    if (GameCanvas.currentSlot == 8) {
                        GameData.resourceAmounts[8] = (short) Math.min(999, GameData.resourceAmounts[8] + 25);
                        break;
                    }

                    break;

                case 22:
                    if (GameCanvas.currentSlot == 3 || GameCanvas.currentSlot == 4) {
                        GameData.resourceAmounts[3] = (short) Math.min(999, GameData.resourceAmounts[3] + 25);
                        break;
                    }
                    if (GameCanvas.currentSlot == 7) {
                        GameData.resourceAmounts[5] = (short) Math.min(999, GameData.resourceAmounts[5] + 5);
                        break;
                    }
                    if (GameCanvas.currentSlot == 5) {
                        GameData.resourceAmounts[7] = (short) Math.min(999, GameData.resourceAmounts[7] + 5);
                        break;
                    }
                    if (GameCanvas.currentSlot == 8) {
                        GameData.resourceAmounts[8] = (short) Math.min(999, GameData.resourceAmounts[8] + 25);
                        break;
                    }

                    break;

                case 23:
                    GameData.resourceAmounts[6] = (short) Math.min(999, GameData.resourceAmounts[6] + 20);
                    break;
            }
    }

    public static short tryTriggerRare(short typeId) {
        // All four conditions must hold, and because && short-circuits the random draw is made
        // last. It is therefore taken only for type 15 with node 5 at state 1 and node 23 at state
        // 4.
        if (NodeTable.nodes[5].state == 1 && NodeTable.nodes[23].state == 4 && typeId == 15 && MathUtil.random(100) < 30) {
            // Walks the history from the newest entry back and stops at the first entry of type
            // 21. Node 5 moves to state 4 only when that entry's value is 9, so an older type-21
            // entry holding 9 is never reached.
            for (int i = GameData.historyCount - 1; i >= 0; ) {
                if (GameData.historyTypes[i] == 21) {
                    if (GameData.historyValues[i] == 9)
                        NodeTable.nodes[5].state = 4;
                    break;
                }
                i--;
            }

            // Returns 21 whenever the gate above passed, whether or not a type-21 history entry
            // was found or node 5 changed; -1 means the gate failed.
            return 21;
        }

        return -1;
    }

    /**
     * Each type id maps to a pair of adjacent chanceTable entries, and exclusive picks the odd
     * entry of the pair, whose thresholds are higher. Types 11 and 15 share entries 2 and 3. Types
     * 16, 19 and 20 share 0 and 1, types 13, 17 and 24 share 4 and 5, and types 14, 18 and 23
     * share 6 and 7.
     */
    public static short rollOutcome(short typeId, boolean exclusive) {
        switch (typeId) {
            case 11:
                short[][] temp = exclusive ? chanceTable[3] : chanceTable[2];

                return rollFromTable(temp);

            case 13:
                temp = exclusive ? chanceTable[5] : chanceTable[4];
                return rollFromTable(temp);

            case 14:
                temp = exclusive ? chanceTable[7] : chanceTable[6];
                return rollFromTable(temp);

            case 15:
                temp = exclusive ? chanceTable[3] : chanceTable[2];
                return rollFromTable(temp);

            case 16:
                temp = exclusive ? chanceTable[1] : chanceTable[0];
                return rollFromTable(temp);

            case 17:
                temp = exclusive ? chanceTable[5] : chanceTable[4];
                return rollFromTable(temp);

            case 18:
                temp = exclusive ? chanceTable[7] : chanceTable[6];
                return rollFromTable(temp);

            case 19:
                temp = exclusive ? chanceTable[1] : chanceTable[0];
                return rollFromTable(temp);

            case 20:
                temp = exclusive ? chanceTable[1] : chanceTable[0];
                return rollFromTable(temp);

            case 21:
                // For type 21 the slot alone picks the pair from entries 8 to 15. Slots 4 and 7
                // share entries 14 and 15, and any slot other than 3, 4, 5, 7 or 8 falls back to
                // entries 2 and 3.
                if (GameCanvas.currentSlot == 3) {
                    temp = exclusive ? chanceTable[11] : chanceTable[10];
                    return rollFromTable(temp);
                }
                if (GameCanvas.currentSlot == 4) {
                    temp = exclusive ? chanceTable[15] : chanceTable[14];
                    return rollFromTable(temp);
                }
                if (GameCanvas.currentSlot == 5) {
                    temp = exclusive ? chanceTable[9] : chanceTable[8];
                    return rollFromTable(temp);
                }
                if (GameCanvas.currentSlot == 7) {
                    temp = exclusive ? chanceTable[15] : chanceTable[14];
                    return rollFromTable(temp);
                }
                if (GameCanvas.currentSlot == 8) {
                    temp = exclusive ? chanceTable[13] : chanceTable[12];
                    return rollFromTable(temp);
                }

                temp = exclusive ? chanceTable[3] : chanceTable[2];
                return rollFromTable(temp);

            case 22:
                // Type 22 uses the same entries 8 to 15 but in a different slot order, with slots
                // 3 and 7 sharing 12 and 13, and its fallback is entries 0 and 1.
                if (GameCanvas.currentSlot == 3) {
                    temp = exclusive ? chanceTable[13] : chanceTable[12];
                    return rollFromTable(temp);
                }
                if (GameCanvas.currentSlot == 4) {
                    temp = exclusive ? chanceTable[9] : chanceTable[8];
                    return rollFromTable(temp);
                }
                if (GameCanvas.currentSlot == 5) {
                    temp = exclusive ? chanceTable[11] : chanceTable[10];
                    return rollFromTable(temp);
                }
                if (GameCanvas.currentSlot == 7) {
                    temp = exclusive ? chanceTable[13] : chanceTable[12];
                    return rollFromTable(temp);
                }
                if (GameCanvas.currentSlot == 8) {
                    temp = exclusive ? chanceTable[15] : chanceTable[14];
                    return rollFromTable(temp);
                }

                temp = exclusive ? chanceTable[1] : chanceTable[0];
                return rollFromTable(temp);

            case 23:
                temp = exclusive ? chanceTable[7] : chanceTable[6];
                return rollFromTable(temp);

            case 24:
                temp = exclusive ? chanceTable[5] : chanceTable[4];
                return rollFromTable(temp);
        }

        // Unlisted type ids, such as 12, return -1 without drawing a random number.
        return -1;
    }

    // Each entry is {outcome, cumulative threshold out of 100}
    private static short rollFromTable(short[][] table) {
        // A null table gives -1 before any draw. A non-null table needs at least one row, because
        // table[0] is read before the length is checked, and its thresholds must rise for the
        // cumulative reading to hold.
        if (table == null)
            return -1;

        int roll = MathUtil.random(100);

        int i = 0;
        // Stops at the first row whose threshold exceeds the roll. With {{0, 60}, {1, 80}}, a roll
        // of 59 returns 0 and 60 to 79 return 1. A roll of 80 or more runs past the last row and
        // returns -1, so any roll at or above the last threshold means no outcome.
        while (roll >= table[i][1]) {
            if (++i == table.length)
                return -1;
        }

        return table[i][0];
    }

    public static final int calcLevelScore(byte slot) {
        switch (slot) {
            case 0:
                // Only slot 0 is scored. The score grows with the square of the level above 1:
                // level 1 gives 20, level 3 gives 20 + 2 * 2 * 5 = 40 and level 5 gives 100. Any
                // other slot returns -1.
                return 20 + (GameData.levels[slot] - 1) * (GameData.levels[slot] - 1) * 5;

        }

        return -1;
    }

    /**
     * Returns a new 9-entry array with at most one nonzero entry. A weapon above 3, or a level
     * without a case, yields all zeros. At level 5, weapons 1 to 3 pay into the next index
     * instead of their usual one; weapon 1 moves from index 1 to index 2.
     */
    public static final int[] getWeaponUpgradeCosts(int weapon) {
        int[] costs = new int[9];

        switch (weapon) {
            case 0:
                // Weapon 0 is priced only at levels 1 and 2, at 50 and then 250.
                switch (GameData.levels[weapon]) {
                    case 1:
                        costs[0] = 50;
                        break;

                    case 2:
                        costs[0] = 250;
                        break;
                }
                break;

            case 1:
                // Weapon 1 costs the same 100 at levels 1 and 2 before rising to 150 and then 200.
                switch (GameData.levels[weapon]) {
                    case 1:
                        costs[1] = 100;
                        break;

                    case 2:
                        costs[1] = 100;
                        break;

                    case 3:
                        costs[1] = 150;
                        break;

                    case 4:
                        costs[1] = 200;
                        break;

                    case 5:
                        costs[2] = 200;
                        break;
                }
                break;

            case 2:
                switch (GameData.levels[weapon]) {
                    case 1:
                        costs[3] = 175;
                        break;

                    case 2:
                        costs[3] = 200;
                        break;

                    case 3:
                        costs[3] = 250;
                        break;

                    case 4:
                        costs[3] = 325;
                        break;

                    case 5:
                        costs[4] = 325;
                        break;
                }
                break;

            case 3:
                switch (GameData.levels[weapon]) {
                    case 1:
                        costs[5] = 250;
                        break;

                    case 2:
                        costs[5] = 250;
                        break;

                    case 3:
                        costs[5] = 400;
                        break;

                    case 4:
                        costs[5] = 500;
                        break;

                    case 5:
                        costs[6] = 500;
                        break;
                }
                break;
        }

        return costs;
    }

    public static final int[] getDefenseUpgradeCosts() {
        int[] costs = new int[9];

        // There is one entry for each level from 2 to 8, at indices that do not follow the level
        // order, and level 1, or 9 and above, returns all zeros. rollEvent sets defenseLevel to 2
        // in its node 3 branch, which is the first level priced here.
        switch (GameData.defenseLevel) {
            case 2:
                costs[0] = 100;
                break;

            case 3:
                costs[1] = 400;
                break;

            case 4:
                costs[3] = 250;
                break;

            case 5:
                costs[2] = 500;
                break;

            case 6:
                costs[4] = 500;
                break;

            case 7:
                costs[8] = 400;
                break;

            case 8:
                costs[7] = 400;
                break;
        }

        return costs;
    }

    public static final int[] getHullUpgradeCosts() {
        int[] costs = new int[9];

        // Each level from 1 to 4 charges the same amount at two adjacent indices; for example,
        // level 2 puts 25 at indices 3 and 4. Level 0, or 5 and above, returns zeros, in line with
        // the hullLevel < 5 check that listEligibleEvents applies to event 43.
        switch (GameData.hullLevel) {
            case 1:
                costs[1] = 10;
                costs[2] = 10;
                break;

            case 2:
                costs[3] = 25;
                costs[4] = 25;
                break;

            case 3:
                costs[5] = 40;
                costs[6] = 40;
                break;

            case 4:
                costs[7] = 60;
                costs[8] = 60;
                break;
        }

        return costs;
    }

    public static final int[] getBuildCosts(int slot) {
        int[] costs = new int[9];

        // Slots 1 to 3 cost 2 at one index below level 7, and from level 7 on they cost 3 at the
        // index two higher; for slot 2 at level 7 that is costs[4] = 3. Slot 0 and any other slot
        // give all zeros.
        switch (slot) {
            case 1:
                if (GameData.levels[slot] < 7) {
                    costs[1] = 2;
                } else {
                    costs[3] = 3;
                }
                break;

            case 2:
                if (GameData.levels[slot] < 7) {
                    costs[2] = 2;
                } else {
                    costs[4] = 3;
                }
                break;

            case 3:
                if (GameData.levels[slot] < 7) {
                    costs[5] = 2;
                } else {
                    costs[7] = 3;
                }
                break;
        }

        return costs;
    }

    public static final int rollEvent(int mode, int characterId) {
        // Modes 0, 1 and 2 fall through to the next mode when no outcome was returned
        switch (mode) {
            // If the three-way roll yields none of 0, 1 or 2, that break leaves only the inner
            // switch, and control continues into case 1 with the same character. Mode 1 with character
            // 4 has no case of its own, so it falls into case 2 and returns 16. Character 5 falls on
            // through case 2 into the shared group and ends at -1.
            case 0:
                switch (characterId) {
                    case 2:
                        return 52;

                    case 4:
                        return 5;

                    case 6:
                        return 4;

                    case 1: {
                        int roll = MathUtil.random(2);

                        if (roll == 0) {
                            return 53;
                        }
                        return 54;
                    }

                    // Characters 3 and 5, and every other id not matched above, come here. This is
                    // the only branch of mode 0 that can break out of the inner switch.
                    default: {
                        int roll = MathUtil.random(3);

                        if (roll == 0) {
                            return 0;
                        }
                        if (roll == 1) {
                            return 1;
                        }
                        if (roll == 2) {
                            return 2;
                        }
                        break;
                    }
                }

            case 1:
                switch (characterId) {
                    case 1: {
                        // Node 34 opens when node 33 is at state 4. Once it is set to 4 here, it
                        // enables the node 35 branch of mode 2 character 1, which in turn enables
                        // node 36 for mode 1 character 3. This check runs before the node 3 check,
                        // so when both could fire only this one does.
                        if (NodeTable.nodes[34].state == 1 && NodeTable.nodes[33].state == 4) {
                            NodeTable.nodes[34].state = 4;
                            GameData.chapter = 2;
                            return 62;
                        }
                        // Also sets the active index to 1, which the character 2 branch below uses to
                        // pick the counter it writes.
                        if (NodeTable.nodes[3].state == 1 && NodeTable.nodes[2].state == 4) {
                            NodeTable.nodes[3].state = 4;
                            // defenseLevel 2 is the first level that getDefenseUpgradeCosts
                            // prices.
                            GameData.defenseLevel = 2;
                            GameData.chapter = 1;
                            GameData.activeIndex = 1;
                            return 11;
                        }

                        int roll = MathUtil.random(2);

                        if (roll == 0) {
                            return 3;
                        }
                        return 51;
                    }

                    case 2:
                        // Node 6 needs node 3 at state 4, which the character 1 branch above sets,
                        // and the counter written is chosen by activeIndex as it stands at this
                        // call.
                        if (NodeTable.nodes[6].state == 1 && NodeTable.nodes[3].state == 4) {
                            NodeTable.nodes[6].state = 4;
                            GameData.counters[GameData.activeIndex] = 10;
                            return 12;
                        }
                        return 55;

                    case 3:
                        if (NodeTable.nodes[36].state == 1 && NodeTable.nodes[35].state == 4) {
                            NodeTable.nodes[36].state = 4;
                            // Node 36 needs node 35 at state 4, which mode 2 character 1 sets. The
                            // returned event then depends on node 22: 43 if it is at state 4, and
                            // 64 otherwise.
                            if (NodeTable.nodes[22].state == 4) {
                                return 43;
                            }
                            return 64;
                        }

                        return 4;
                }

            case 2:
                switch (characterId) {
                    case 1: {
                        // listEligibleEvents lists event 43 for this mode and character only when
                        // none of these four node checks can fire. The conditions in both places
                        // must change together.
                        if (NodeTable.nodes[35].state == 1 && NodeTable.nodes[34].state == 4) {
                            NodeTable.nodes[35].state = 4;
                            GameData.addHistory((short) 21, 10);
                            return 63;
                        }
                        if (NodeTable.nodes[17].state == 1 && NodeTable.nodes[16].state == 4) {
                            NodeTable.nodes[17].state = 4;
                            // Besides advancing node 17, this branch sets storyState to 2 and
                            // queues key 14 past the length of GameData2.locationIds with value 1.
                            // That is the same offset scheme that getLabel and getStatusLabel use
                            // for slots beyond the locations, and getLabel maps that slot to
                            // locationNames[15].
                            GameData.storyState = 2;
                            GameCanvas.enqueueKey(14 + (GameData2.locationIds).length, (byte) 1);
                            return 26;
                        }
                        if (NodeTable.nodes[14].state == 1 && NodeTable.nodes[13].state == 4) {
                            // Node 14 advances only when resource 4 holds at least 20, which is
                            // then spent, so 25 leaves 5. With 19 the node stays at state 1 and
                            // the checks continue with node 12.
                            if (GameData.resourceAmounts[4] >= 20) {
                                NodeTable.nodes[14].state = 4;
                                GameData.resourceAmounts[4] = (short) (GameData.resourceAmounts[4] - 20);

                                return 65;
                            }
                        }

                        if (NodeTable.nodes[12].state == 1 && NodeTable.nodes[11].state == 4) {
                            NodeTable.nodes[12].state = 4;
                            return 17;
                        }

                        // The random pick between 49 and 50 happens only after all four node
                        // checks fail, so a call in which a node branch fires draws no random
                        // number.
                        int roll = MathUtil.random(2);

                        if (roll == 0) {
                            return 49;
                        }
                        return 50;
                    }

                    case 2:
                        return 4;

                    case 3: {
                        int roll = MathUtil.random(2);

                        if (roll == 0) {
                            return 53;
                        }
                        return 54;
                    }

                    case 4:
                        return 16;
                }

            // Reached directly for these modes and by fall-through from case 2. Only character 2
            // can return here; every other character breaks out to -1.
            case 6:
            case 9:
            case 19:
            case 23:
            case 30:
            case 44:
                if (characterId == 2) {
                    int roll = MathUtil.random(3);

                    if (roll == 0) {
                        return 0;
                    }
                    if (roll == 1) {
                        return 1;
                    }
                    if (roll == 2) {
                        return 2;
                    }
                }
                break;

            // Mode 24 returns for every character. Characters 1 and 4 roll between two outcomes,
            // characters 2 and 3 give 4, and any other character rolls between 56 and 57.
            case 24:
                if (characterId == 1) {
                    int roll = MathUtil.random(2);

                    if (roll == 0) {
                        return 58;
                    }
                    return 59;
                }
                if (characterId == 2) {
                    return 4;
                }
                if (characterId == 3) {
                    return 4;
                }
                if (characterId == 4) {

                    int roll = MathUtil.random(2);

                    if (roll == 0) {
                        return 53;
                    }
                    return 54;
                }

                int roll = MathUtil.random(2);

                if (roll == 0) {
                    return 56;
                }
                return 57;
        }

        return -1;
    }

    // Element 0 holds the number of used entries, including itself
    public static final int[] listEligibleEvents(int mode, int characterId) {
        // Element 0 starts at 1 and ends as count + 1, so an empty list has events[0] == 1. No
        // branch adds more than two ids, so 7 slots leave spare room. With leaves 46 and 47 open,
        // mode 0 character 3 returns {3, 46, 47, 0, 0, 0, 0}.
        int[] events = new int[7];

        // idx is the next free slot: each added id is written at idx, and then idx moves on by
        // one.
        int idx = 1;

        switch (mode) {
            case 1:
                switch (characterId) {
                    case 1:
                        // Mirrors rollEvent for mode 1, character 1. Ids are listed only when the
                        // node 34 check there would not fire. Node 3 must already be in state 4,
                        // so that method's node 3 check cannot fire either.
                        if (NodeTable.nodes[34].state != 1 || NodeTable.nodes[33].state != 4) {
                            if (NodeTable.nodes[3].state == 4) {
                                if (NodeTable.isOpenLeaf(41)) {
                                    // Weapons are checked from 3 down to 0, and the loop stops at
                                    // the first one still below its GameData2.maxLevels cap. Event
                                    // 41 is therefore added once however many weapons qualify, and
                                    // not at all when every weapon is at its cap.
                                    for (int i = 3; i >= 0; i--) {
                                        if (GameData.levels[i] < GameData2.maxLevels[i]) {
                                            events[idx++] = 41;
                                            break;
                                        }
                                    }
                                }

                                if (NodeTable.isOpenLeaf(42)) {
                                    // Event 42 is listed only below defenseLevel 8, the highest
                                    // level that getDefenseUpgradeCosts prices.
                                    if (GameData.defenseLevel < 8) {
                                        events[idx++] = 42;
                                    }
                                }
                            }
                        }
                        break;

                    case 2:
                        // With node 6 in state 4, rollEvent's node 6 branch for this character cannot
                        // fire.
                        if (NodeTable.nodes[6].state == 4) {
                            if (NodeTable.isOpenLeaf(40)) {
                                events[idx++] = 40;
                            }
                            if (NodeTable.isOpenLeaf(48)) {
                                events[idx++] = 48;
                            }
                        }
                        break;
                }
                break;

            case 2:
                switch (characterId) {
                    case 1:
                        // The first four clauses negate the four story checks in rollEvent for
                        // mode 2, character 1, including the resource 4 test. Event 43 is listed
                        // only when that method would fall through to its random roll, and only
                        // while hullLevel is below 5.
                        if ((NodeTable.nodes[35].state != 1 || NodeTable.nodes[34].state != 4) && (NodeTable.nodes[17].state != 1 || NodeTable.nodes[16].state != 4) && (NodeTable.nodes[14].state != 1 || NodeTable.nodes[13].state != 4 || GameData.resourceAmounts[4] < 20) && (NodeTable.nodes[12].state != 1 || NodeTable.nodes[11].state != 4) && NodeTable.isOpenLeaf(43) && GameData.hullLevel < 5) {
                            events[idx++] = 43;
                        }
                        break;

                    case 4:
                        // Mode 2 character 4 lists leaf 50 with no node condition, while rollEvent
                        // returns 16 for the same pair.
                        if (NodeTable.isOpenLeaf(50)) {
                            events[idx++] = 50;
                        }
                        break;
                }
                break;

            case 0:
                // In mode 0 each character's list depends only on isOpenLeaf, with no story check,
                // and characters 1 and 6 list nothing.
                switch (characterId) {
                    case 2:
                        if (NodeTable.isOpenLeaf(49)) {
                            events[idx++] = 49;
                        }
                        break;

                    case 3:
                        if (NodeTable.isOpenLeaf(46)) {
                            events[idx++] = 46;
                        }
                        if (NodeTable.isOpenLeaf(47)) {
                            events[idx++] = 47;
                        }
                        break;

                    case 4:
                        if (NodeTable.isOpenLeaf(44)) {
                            events[idx++] = 44;
                        }
                        break;
                }
                break;

            case 6:
            case 9:
            case 19:
            case 23:
            case 30:
                switch (characterId) {
                    case 1:
                        // For character 1 the site status picks the leaf: 2 lists 39, 0 lists 38,
                        // and any other value lists nothing.
                        if (GameData.siteStatus[GameCanvas.siteIndex] != 2) {
                            if (GameData.siteStatus[GameCanvas.siteIndex] == 0) {
                                if (NodeTable.isOpenLeaf(38)) {
                                    events[idx++] = 38;
                                }
                            }
                            break;
                        }

                        if (NodeTable.isOpenLeaf(39)) {
                            events[idx++] = 39;
                        }
                        break;

                    case 2:
                        if (NodeTable.isOpenLeaf(45)) {
                            events[idx++] = 45;
                        }
                        break;
                }
                break;

            case 44:
                // Mode 44 lists only for character 2. rollEvent groups 44 with modes 6 to 30, but
                // here character 1 in mode 44 gets an empty list.
                switch (characterId) {
                    case 2:
                        if (NodeTable.isOpenLeaf(45)) {
                            events[idx++] = 45;
                        }
                        break;
                }
                break;
        }

        // Callers scan from index 1 up to below this value, as hasRareEvent and hasStandardEvent
        // do.
        events[0] = idx;

        return events;
    }

    /**
     * Builds a fresh list and reports whether any listed id below 38 has its node at state 3. The
     * node is looked up with the event id itself as the index into NodeTable.nodes.
     */
    public static boolean hasRareEvent(int mode, int characterId) {
        int[] events = listEligibleEvents(mode, characterId);

        if (events[0] == 1) {
            return false;
        }

        for (int i = 1; i < events[0]; i++) {
            if (NodeTable.nodes[events[i]].state == 3 && events[i] < 38) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs the same scan as hasRareEvent but checks for node state 1. Each call rebuilds the list
     * through listEligibleEvents, so calling both methods builds it twice.
     */
    public static boolean hasStandardEvent(int mode, int characterId) {
        int[] events = listEligibleEvents(mode, characterId);

        if (events[0] == 1) {
            return false;
        }

        for (int i = 1; i < events[0]; i++) {
            if (NodeTable.nodes[events[i]].state == 1 && events[i] < 38) {
                return true;
            }
        }

        return false;
    }

    public static final int fallbackIndex(int eventKind) {
        return -1;
    }

    public static final int fallbackCode(int eventKind) {
        return -1;
    }

    /**
     * The time elapsed since the slot's last collection is divided by a per-slot period and
     * clamped to between 0 and 50, and the points go to one index per slot. For slot 2, an elapsed
     * 125000 divided by 20000 gives 6 at points[5]. A currentTime earlier than the collection time
     * gives a negative quotient that is clamped to 0, and slot 5 or above returns zeros.
     */
    public static final int[] computeTimeBonus(int slot, long currentTime) {
        int[] points = new int[9];


        switch (slot) {
            case 0:
                // Slots 0 and 1 share the 10000 period, so they reach the cap of 50 once 500000
                // has elapsed, while slot 3 needs 1500000.
                points[1] = Math.min(50, Math.max(0, (int) ((currentTime - GameData.collectTimes[slot]) / 10000L)));
                break;

            case 1:
                points[2] = Math.min(50, Math.max(0, (int) ((currentTime - GameData.collectTimes[slot]) / 10000L)));
                break;

            case 2:
                points[5] = Math.min(50, Math.max(0, (int) ((currentTime - GameData.collectTimes[slot]) / 20000L)));
                break;

            case 3:
                points[7] = Math.min(50, Math.max(0, (int) ((currentTime - GameData.collectTimes[slot]) / 30000L)));
                break;

            case 4:
                points[4] = Math.min(50, Math.max(0, (int) ((currentTime - GameData.collectTimes[slot]) / 15000L)));
                break;
        }

        return points;
    }

    /**
     * Slots below locationIds.length name a location through locationIds. Later slots are numbered
     * by their offset past that length: offsets 0 to 16 map to fixed names, and anything beyond
     * returns "Unknown". With five location ids, slot 8 is offset 3 and reads locationNames[4].
     */
    public static final String getLabel(int slot) {
        if (slot < GameData2.locationIds.length) {
            return GameStrings.locationNames[GameData2.locationIds[slot]];
        }
        switch (slot - GameData2.locationIds.length) {
            case 0:
            case 5:
            case 8:
            case 10:
                return GameStrings.locationNames[0];

            case 1:
            case 2:
                return GameStrings.locationNames[1];

            case 3:
                return GameStrings.locationNames[4];

            case 4:
            case 6:
            case 7:
            case 9:
            case 11:
                return GameStrings.locationNames[2];

            case 12:
                return GameStrings.locationNames[14];

            case 13:
            case 14:
            case 15:
            case 16:
                return GameStrings.locationNames[15];
        }

        return "Unknown";
    }

    /**
     * For a location slot, status 0 gives message 2. Any other status gives message 0 while
     * GameCanvas2.currentTime is still before the slot's readyTimes entry, and message 1 from then
     * on.
     */
    public static final String getStatusLabel(int slot) {
        if (slot < GameData2.locationIds.length) {
            if (GameData.siteStatus[slot] != 0) {
                if (GameCanvas2.currentTime < GameData.readyTimes[slot]) {
                    return GameStrings.collectorStatusMessages[0];
                }
                return GameStrings.collectorStatusMessages[1];
            }

            return GameStrings.collectorStatusMessages[2];
        }

        // Extra slots use their offset plus 3, so offset 0 reads message 3. The caller must keep
        // the offset within collectorStatusMessages.
        return GameStrings.collectorStatusMessages[slot - GameData2.locationIds.length + 3];
    }

    public static final int noOpCode(int first, int second) { return -1; }

    /**
     * Sixteen cumulative tables in eight adjacent pairs, each row being {outcome, threshold}.
     * Entries 8 to 15 repeat the outcomes of entries 0 to 7 with lower thresholds. A roll of 8
     * gives 0 from entry 0 but 1 from entry 8, and a roll of 75 gives 1 from entry 1 but -1 from
     * entry 9.
     */
    private static final short[][][] chanceTable = new short[][][] {
            {{0, 9}, {1,
            10}},
            {{0, 60}, {1, 80}}, {{10, 9}, {11, 10}},
            {{10, 60}, {11, 80}}, {{15, 9}, {16, 10}},
            {{15, 60}, {16, 80}}, {{5, 9}, {6, 10}},
            {{5, 60}, {6, 80}}, {{0, 8}, {1, 10}},
            {{0, 60}, {1, 70}}, {{10, 8}, {11, 10}},
            {{10, 60}, {11, 70}}, {{15, 8}, {16, 10}},
            {{15, 60}, {16, 70}}, {{5, 8}, {6, 10}},
            {{5, 60}, {6, 70}}
    };

    /**
     * Each row holds two-int pairs, and the rows differ in length, from a single pair to many; no
     * method of this class reads this table.
     */
    public static final int[][][] eventTable = new int[][][] {
            {{5, 0}},
            {{5, 1}}, {{5, 2}}, {{3, 3}}, {{2, 4}}, {{10, 5}}, {{1, 6}, {0, 7}, {1, 8}, {0, 9}},
            {{5, 10}, {0, 11}, {5, 12}, {0, 13}}, {{0, 14}, {11, 15}}, {{5, 16}, {0, 17}}, {{1, 18},
            {0, 19}, {1, 190}}, {{3, 20}, {0, 21}, {3, 22}, {0, 23}, {3, 24}, {0, 25}, {3, 26}, {0, 27},
            {3, 191}}, {{12, 28}, {0, 29}}, {{5, 30}, {0, 31}}, {{0, 32}}, {{0, 33}, {5, 15}},
            {{13, 140}}, {{0, 34}, {4, 35}, {0, 36}, {4, 196}, {0, 197}, {4, 198}, {0, 199}},
            {{0, 37}, {5, 15}}, {{0, 38}}, {{0, 39}}, {{0, 40}}, {{6, 41}}, {{0, 42}, {6, 43}}, {{0, 44},
            {2, 45}, {0, 46}, {5, 15}}, {{1, 47}, {0, 48}, {1, 49}}, {{0, 200}, {4, 201}, {4, 50}, {0, 51},
            {4, 202}}, {{0, 52}, {2, 53}, {0, 54}, {2, 55}, {0, 56}, {2, 57}, {0, 58}, {2, 59}, {0, 60}},
            {{1, 61}, {0, 62}}, {{2, 63}, {0, 64}, {2, 65}}, {{0, 66}}, {{0, 67}}, {{2, 68}, {0, 69}}, {{2, 70}},
            {{2, 71}}, {{0, 72}, {1, 73}, {0, 74}}, {{0, 75}, {4, 76}, {0, 77}, {4, 78}}, {{0, 79}},
            {{0, 80}, {1, 81}}, {{4, 82}, {2, 83}, {4, 84}}, {{0, 85}}, {{5, 165}, {0, 86}}, {{1, 158}, {0, 159}},
            {{0, 87}, {2, 88}, {0, 89}, {2, 90}, {0, 91}, {2, 92}, {0, 93}, {2, 94}, {0, 95}, {2, 96}, {0, 97},
            {2, 98}}, {{7, 99}, {0, 100}, {7, 101}, {2, 102}, {7, 103}, {2, 104}, {0, 105}, {7, 106}, {0, 107},
            {7, 108}, {2, 109}, {7, 110}, {0, 111}, {7, 112}, {0, 113}, {7, 114}, {0, 115}, {7, 116}, {0, 117},
            {7, 118}, {0, 119}}, {{0, 120}},
            {{2, 121}, {7, 122}, {0, 123}, {2, 124}, {7, 125}, {2, 126}, {7, 209}, {2, 210}},
            {{9, 127}, {7, 128}, {9, 129}, {7, 130}, {0, 131}}, {{0, 132}}, {{4, 137}}, {{4, 138}},
            {{3, 135}}, {{11, 136}}, {{1, 133}}, {{1, 134}},
            {{12, 139}}, {{9, 141}}, {{9, 142}}, {{7, 143}}, {{7, 144}}, {{14, 145}}, {{1, 146}},
            {{3, 147}, {0, 148}, {3, 149}}, {{0, 150}, {4, 151}, {0, 152}, {4, 153}, {0, 154}, {4, 155}, {0, 156},
            {4, 157}}, {{0, 160}, {2, 161}, {0, 162}, {2, 252}, {0, 253}, {2, 254}, {0, 255}, {2, 256}, {0, 257},
            {2, 258}}, {{0, 163}, {4, 164}}, {{1, 166}, {0, 167}}, {{5, 168}, {0, 169}}, {{0, 170}, {14, 171},
            {7, 172}, {14, 173}, {0, 174}, {7, 175}}, {{0, 176}}, {{7, 177}}, {{0, 178}},
            {{8, 179}, {0, 180}, {8, 259}, {0, 260}, {8, 261}, {0, 262}, {8, 263}, {0, 264}, {8, 265}, {0, 266},
            {8, 267}, {0, 268}, {8, 269}, {0, 270}, {8, 271}, {0, 272}, {8, 273}, {0, 274}, {8, 275}, {8, 181}},
            {{8, 182}, {0, 183}, {8, 184}}, {{0, 185}, {8, 276}, {2, 277}, {0, 278}, {2, 279}, {0, 280}, {8, 281}, {2, 282},
            {8, 283}, {0, 284}, {8, 285}, {0, 286}, {2, 287}, {8, 288}, {0, 289}, {2, 290}, {0, 291}, {8, 292}, {2, 293},
            {0, 294}, {2, 295}, {0, 296}}, {{2, 222}, {0, 223}, {2, 224}, {0, 225}, {2, 226}, {0, 227}, {2, 228}, {0,
            229}, {2, 230}, {0, 231}, {2, 232}, {0, 233}, {2, 234}, {0, 235}, {2, 236}, {0, 237}, {2, 238}, {0, 239}, {2,
            240}, {0, 241}, {2, 242}, {0, 243}, {2, 244}, {0, 245}, {2, 246}, {0, 247}, {2, 248}, {0, 249}, {2, 250}},
            {{2, 297}, {0, 298}, {2, 299}, {0, 300}, {2, 301}, {0, 302}, {2, 303}},
            {{0, 304}, {8, 305}, {2, 306}, {8, 307}, {2, 308}, {8, 309}, {2, 186}, {0, 187}}
    };

    public static int startLimit = 100;

    /**
     * A zero-length table of the row type that rollFromTable takes. Because that method reads row
     * 0 before any length check, it must not be given this table.
     */
    public static final short[][] emptyTable = new short[0][];

}
