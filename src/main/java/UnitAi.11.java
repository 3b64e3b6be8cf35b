/**
 * Enemy unit AI: reinforcement spawning, path following, target choice and
 * the periodic per-slot and per-side state updates.
 */
public final class UnitAi {
    Game game;
    byte[] cells;
    byte[][][] layers;
    short[][] counters;
    /** Packed data tables, indexed through {@link #offsets}. */
    byte[] lookup;
    /** Start of each table inside {@link #lookup}. */
    short[] offsets;
    short[] shortData;
    /** Occupancy map, indexed as [y][x]. */
    byte[][] board;
    byte[] extraCells;
    byte[] statusBytes;
    byte[] modeBytes;
    byte[][][] gridLayers;
    int tickValue;
    byte phase4;
    int counterValue;
    boolean[] categoryCount;
    byte modeByte;
    byte stateByte;
    int turnValue;
    int side;
    int cX;
    int cY;
    int cursor;
    int chosenSlot;
    int budget;
    int threshold;
    int tileX;
    int tileY;
    byte bestDistance;
    int bucket;
    byte[][] candidates;
    int workIndex;
    int workCount;
    int workStep;
    int workLimit;
    int workRow;
    int workCol;
    int workValue;
    int workMark;
    int workFlag;
    byte[][] reservedSlots;
    int entryRank;
    int gapB;
    int colIndex;
    byte count2;
    byte stage;
    byte[] levels;
    byte alertLevel;
    byte fillF;

    private void dashHere() {
        if (side == 0 && game.enemyVisible) return;
        if (side == 1 && alertLevel > 0) return;
        entryRank = cells[8627 + cX] == 0
                ? lookup[offsets[138] + (cells[9115 + cX] - 1) * 26 + cells[8749 + cX]]
                : lookup[offsets[138] + 26 * 19 + cells[8749 + cX]];
        if (cells[9298 + cX] < cells[8932 + cX] && cells[8810 + cX] > 0)
            cells[9298 + cX] = cells[8932 + cX];
        if (cells[9298 + cX] >= entryRank) return;

        for (gapB = side * 50 + 1; gapB <= (side + 1) * 50; gapB++) {
            if (cells[9298 + cX] >= entryRank) break;

            if (side == 0
                    && (cells[2828 + gapB] == 'E' || (cells[2828 + gapB] == 'T' && cells[3939 + gapB] == 'E'))
                    && cells[6161 + gapB] == 0
                    && lookup[offsets[42] + lookup[offsets[41] + cells[6464 + gapB]]] == 2) {
                // eligible unit on side 0
            } else if (side == 1
                    && levels[gapB - side * 50 - 1] < lookup[offsets[242] + game.currentTribe]
                    && lookup[offsets[42] + lookup[offsets[41] + cells[6464 + gapB]]] != 2) {
                // eligible unit on side 1
            } else {
                continue;
            }

            int targetUnit;
            if (side == 0 && (targetUnit = -board[cells[6363 + gapB]][cells[6262 + gapB]]) > side * 30
                    && targetUnit <= (side + 1) * 30
                    && (cells[8749 + targetUnit] >= 12 || cells[8627 + targetUnit] != 0)) {
                // the unit standing on that cell is still busy; leave it
            } else {
                cells[6262 + gapB] = cells[3131 + gapB] = cells[8383 + cX];
                cells[6363 + gapB] = cells[3232 + gapB] = cells[8444 + cX];
                cells[6464 + gapB] = cells[2828 + gapB] = 'M';
                cells[6161 + gapB] = 3;
                cells[9298 + cX]++;
                if (board[cells[101 + gapB]][cells[0 + gapB]] != gapB) cells[2828 + gapB] = 'W';
            }
        }
    }

    final void releaseSlot(int value) {
        for (entryRank = 0; entryRank < 10; entryRank++) {
            if (reservedSlots[0][entryRank] == value) {
                reservedSlots[0][entryRank] = 0;
            }
        }
    }

    /** Switches unit cY into or out of its stance action (115 while entering, 113 once held, 116 when leaving). */
    private void toggleStance(boolean entering) {
        if (entering) {
            setAction(cY, (byte) 78);
            if (cells[2929 + cY] != 115 && cells[2929 + cY] != 113) {
                cells[2929 + cY] = 115;
                cells[3030 + cY] = -1;
                cells[1313 + cY] = 1;
                return;
            }
            if (cells[3030 + cY] == game.frameOffsets[4][cells[2929 + cY] & 0xFF] - 1) {
                cells[2929 + cY] = 113;
                return;
            }
        } else {
            if (cells[2929 + cY] == 115 || cells[2929 + cY] == 113) {
                cells[2929 + cY] = 116;
                cells[3030 + cY] = -1;
                return;
            }
            if (cells[3030 + cY] == game.frameOffsets[4][cells[2929 + cY] & 0xFF] - 1) {
                setAction(cY, (byte) 56);
            }
        }
    }

    final void spawnTick() {
        try {
            if (lookup[offsets[202] + game.currentTribe] > 0
                    && game.frameCounter % (lookup[offsets[204] + game.currentTribe] * 40) == 10) {
                if (game.currentTribe == 4 && game.frameCounter <= 5000) {
                    // mode 4 holds its reinforcements back early on
                } else {
                    // random spawn group; fall back to the first one below its cap
                    side = game.nextRandom(0xFFFFFF, lookup[offsets[202] + game.currentTribe]);
                    if (game.extraBytes[side] >= lookup[offsets[205] + game.currentTribe]) {
                        for (side = 0; side < lookup[offsets[202] + game.currentTribe]; side++) {
                            if (game.extraBytes[side] < lookup[offsets[205] + game.currentTribe]) break;
                        }
                    }
                    if (side < lookup[offsets[202] + game.currentTribe]) {
                        cX = game.nextRandom(0xFFFFFF, 100);
                        for (cY = 0; cY < 3 && cX >= lookup[offsets[185] + (lookup[offsets[201] + game.currentTribe] + side) * 3 + cY]; cY++) {
                        }
                        cX = 0;
                        scanCells(1, 10, lookup[offsets[199] + lookup[offsets[201] + game.currentTribe] + side], lookup[offsets[200] + lookup[offsets[201] + game.currentTribe] + side]);
                        game.addUnit(cY, cells[3131], cells[3232], side);
                        if (game.currentTribe == 4 && game.extraBytes[0] > 1 && game.nextRandom(0xFFFFFF, 10) < game.extraBytes[0]) {
                            for (cX = 0; cX < 22; cX++) {
                                if (cells[9469 + cX] == 0) cells[9469 + cX] = 2;
                            }
                            game.extraBytes[0] = 0;
                        }
                    }
                }
            }

            for (cX = 0; cX < 22; cX++) {
                if (cells[9513 + cX] > 0) {
                    advance();
                    stepPath();
                }
            }
        } catch (Exception e) {
        }
    }

    private void advance() {
        cells[9579 + cX]++;
        if (cells[9579 + cX] >= game.frameOffsets[4][cells[9557 + cX] & 0xFF]) {
            cells[9579 + cX] = 0;
            if (cells[9557 + cX] == 37 + cells[9535 + cX])
                tryAttackCell(cells[9359 + cX] + lookup[offsets[1] + cells[9491 + cX]],
                        cells[9381 + cX] + lookup[offsets[1] + 8 + cells[9491 + cX]], 2,
                        cells[9601 + cX] > 0 ? 1 : 2, cells[9601 + cX] > 0 ? cells[9601 + cX] : -cells[9601 + cX],
                        0, lookup[offsets[182] + cells[9535 + cX]] * (2 + game.nextRandom(0xFF, 3)) / 4, 0);
        }
        if (cells[9403 + cX] == 0 && cells[9425 + cX] == 0) {
            cells[9623 + cX] = 0;

            if (cells[9447 + cX] > 5) {
                if (cells[9447 + cX] > 19) {
                    cells[9447 + cX] -= 19;
                    setTarget(cells[0 + cells[9447 + cX]], cells[101 + cells[9447 + cX]], cells[9447 + cX], 0);
                } else {
                    chooseTarget(false);
                    cells[9557 + cX] = (byte) (10 + cells[9535 + cX]);
                    cells[9579 + cX] = 0;
                }
                cells[9447 + cX] = 0;
            } else if ((game.frameCounter % lookup[offsets[179] + cells[9535 + cX]] == 0
                    || (cells[9557 + cX] & 0xFF) <= 7)
                    && (game.currentTribe != 3 || phase4 < 5))
            {
                scanCells(6, 6, cells[9359 + cX], cells[9381 + cX]);
                if (cells[9601 + cX] != 0) {
                    if (cells[9601 + cX] > 0) {
                        if (cells[1919 + cells[9601 + cX]] > 0
                                && board[cells[101 + cells[9601 + cX]]][cells[0 + cells[9601 + cX]]] == cells[9601 + cX]) {
                            cells[9645 + cX] = cells[0 + cells[9601 + cX]];
                            cells[9667 + cX] = cells[101 + cells[9601 + cX]];
                            cells[9689 + cX] = 0;
                            if (evaluateDistance(cells[9359 + cX], cells[9381 + cX], 101) > 59
                                    && (game.currentTribe != 3 || phase4 != 4)) {
                                // target too far away: drop it and stay put
                                cells[9601 + cX] = 0;
                                cells[9645 + cX] = cells[9359 + cX];
                                cells[9667 + cX] = cells[9381 + cX];
                            }
                        } else cells[9601 + cX] = 0;
                    } else if (cells[8505 + -cells[9601 + cX]] <= 0)
                        cells[9601 + cX] = 0;
                }
            }

            chosenSlot = evaluateDistance(cells[9359 + cX], cells[9381 + cX], 101);
            handleMovement();
        } else cells[9557 + cX] = (byte) (2 + cells[9535 + cX]);
    }

    private void handleMovement() {
        if (chosenSlot / 10 - (cells[9601 + cX] != 0 ? 1 : 0) > 0) {

            if (cells[9711 + cX] >= cells[9689 + cX]) {
                // path used up: search a new one
                if (game.frameCounter % lookup[offsets[179] + cells[9535 + cX]] == 0 ||
                        cells[9601 + cX] != 0) {
                    cells[9689 + cX] = cells[9711 + cX] = 0;
                    cells[9689 + cX] = searchPath(cells[9381 + cX], cells[9359 + cX], cells[9667 + cX], cells[9645 + cX], 0, 101);
                    if (cells[9689 + cX] == 0 && categoryCount[2]) {
                        chooseTarget(false);
                    }
                }
                if (cells[9557 + cX] > 7 || cells[9711 + cX] >= cells[9689 + cX]) {
                    cells[9557 + cX] = (byte) (10 + cells[9535 + cX]);
                    cells[9579 + cX] = 0;
                }
            }
            if (cells[9711 + cX] < cells[9689 + cX]) {

                if (board[layers[1][cX][cells[9711 + cX]]][layers[0][cX][cells[9711 + cX]]] != 0) {
                    // next step is blocked: drop the path
                    cells[9689 + cX] = cells[9711 + cX] = 0;
                    cells[9557 + cX] = (byte) (10 + cells[9535 + cX]);
                    cells[9579 + cX] = 0;
                } else {
                    cells[9491 + cX] = lookup[offsets[4] + (layers[0][cX][cells[9711 + cX]] - cells[9359 + cX] + 1) * 3
                            + layers[1][cX][cells[9711 + cX]] - cells[9381 + cX] + 1];
                    cells[9557 + cX] = (byte) (2 + cells[9535 + cX]);
                    // reserve the cell being entered
                    board[cells[9381 + cX] + lookup[offsets[1] + 8 + cells[9491 + cX]]]
                            [cells[9359 + cX] + lookup[offsets[1] + cells[9491 + cX]]] = -128;
                    cells[9711 + cX]++;
                    cells[9447 + cX] = 0;
                    return;
                }
            }
        } else {
            if ((cells[9557 + cX] & 0xFF) <= 7) cells[9579 + cX] = 0;
            if (cells[9579 + cX] == 0) {
                if (cells[9447 + cX] == 0) chooseAction3();
                if (cells[9601 + cX] == 0 && cells[9447 + cX] < 19) {
                    cells[9447 + cX]++;
                    return;
                }
                cells[9447 + cX] = 0;
                cells[9491 + cX] = (byte) (chosenSlot % 10);
            }
        }
    }

    private void stepPath() {
        if ((cells[9557 + cX] & 0xFF) <= 7) {
            cY = cells[9491 + cX] & 1;
            cells[9623 + cX]++;
            cells[9403 + cX] = lookup[offsets[5 + cY] + lookup[offsets[12 + cY * 2] + lookup[offsets[179] + cells[9535 + cX]]]
                    + (lookup[offsets[15] + cY * 9 + lookup[offsets[179] + cells[9535 + cX]]] + cells[9623 + cX] * lookup[offsets[1] + cells[9491 + cX]]) % lookup[offsets[15] + cY * 9 + lookup[offsets[179] + cells[9535 + cX]]]];
            cells[9425 + cX] = lookup[offsets[7 + cY] + lookup[offsets[12 + cY * 2] + lookup[offsets[179] + cells[9535 + cX]]]
                    + (lookup[offsets[15] + cY * 9 + lookup[offsets[179] + cells[9535 + cX]]] + cells[9623 + cX] * lookup[offsets[1] + 8 + cells[9491 + cX]]) % lookup[offsets[15] + cY * 9 + lookup[offsets[179] + cells[9535 + cX]]]];
            if (cells[9623 + cX] == (lookup[offsets[15] + cY * 9 + lookup[offsets[179] + cells[9535 + cX]]] + 1) / 2) {
                // halfway through the step: move the unit to the next cell
                board[cells[9381 + cX]][cells[9359 + cX]] = 0;
                cells[9359 + cX] += lookup[offsets[1] + cells[9491 + cX]];
                cells[9381 + cX] += lookup[offsets[1] + 8 + cells[9491 + cX]];
                if ((lookup[offsets[15] + cY * 9 + lookup[offsets[179] + cells[9535 + cX]]] & 1) == 0 && lookup[offsets[1] + cells[9491 + cX]] < 0)
                    cells[9403 + cX] += 22;
                if ((lookup[offsets[15] + cY * 9 + lookup[offsets[179] + cells[9535 + cX]]] & 1) == 0 && lookup[offsets[1] + 8 + cells[9491 + cX]] < 0)
                    cells[9425 + cX] += 16;
                board[cells[9381 + cX]][cells[9359 + cX]] = (byte) (cX + 101);
            }
        }
    }

    /** Picks the next action of unit cX: a random one while it has no target,
     * otherwise the attack action.
     */
    private void chooseAction3() {
        if (cells[9601 + cX] == 0) {
            cursor = game.nextRandom(0xFFFFFF, 100);
            cells[9557 + cX] = lookup[offsets[184] + (cursor / 50 * 3 + cells[9535 + cX])];
        } else cells[9557 + cX] = (byte) (37 + cells[9535 + cX]);
        if (game.currentTribe == 4 && cells[9469 + cX] == 2) {
            cells[9469 + cX] = 3;
        }
    }

    /** Chooses a new destination tile for unit cX.
     *
     * @param pacer when true, step along {@link #bestDistance} anywhere on the map;
     *              otherwise wander randomly around the unit's spawn point
     */
    private void chooseTarget(boolean pacer) {
        int roam = game.currentTribe == 3 && cells[9469 + cX] == 0 && cells[9359 + cX] <= 27 && cells[9359 + cX] >= 20 && cells[9381 + cX] <= 6 ? 0 : 1;
        cells[9689 + cX] = 0;
        cursor = game.nextRandom(0xFFFFFF, 63);
        cY = lookup[offsets[201] + game.currentTribe] + cells[9469 + cX];
        threshold = lookup[offsets[203] + game.currentTribe];

        cells[9645 + cX] = (byte) (roam == 0 ? cells[9359 + cX] : countSteps(cells[9359 + cX] + (pacer ? lookup[offsets[1] + bestDistance] : (cursor & 7) - 4), pacer ? 0 : lookup[offsets[199] + cY] - threshold, pacer ? game.mapWidth - 1 : lookup[offsets[199] + cY] + threshold));
        cells[9667 + cX] = (byte) (roam == 0 ? cells[9381 + cX] : countSteps(cells[9381 + cX] + (pacer ? lookup[offsets[1] + 8 + bestDistance] : (cursor >> 3 & 7) - 4), pacer ? 0 : lookup[offsets[200] + cY] - threshold, pacer ? game.mapHeight - 1 : lookup[offsets[200] + cY] + threshold));
        if (board[cells[9667 + cX]][cells[9645 + cX]] != 0 && roam != 0)
            scanCells(2, 127, cells[9645 + cX], cells[9667 + cX]);
    }

    final void updateUnits2() {
        for (colIndex = 0; colIndex < 50; colIndex++) {
            if (cells[9833 + colIndex] != 0) {
                if ((game.frameCounter & 0x7F) == 1 && cells[9833 + colIndex] == 6) {
                    if (cells[9883 + colIndex] > 0) cells[9883 + colIndex]--;
                } else if ((game.frameCounter & 0x1FF) == 1
                        && cells[9833 + colIndex] != 7 && cells[9883 + colIndex] < lookup[offsets[110] + cells[9833 + colIndex]]) {
                    cells[9883 + colIndex]++;
                }
                // each slot is updated on every eighth frame, staggered by index
                if ((game.frameCounter & 7) == (colIndex & 7)) updateStatus();

                for (cY = 0; cY <= 3; cY++) {
                    if (cells[9883 + colIndex] <= (lookup[offsets[110] + cells[9833 + colIndex]] * lookup[offsets[85] + cY]) / 10) {
                        if (cells[9933 + colIndex] != cY) game.markVisible(cells[9733 + colIndex], cells[9783 + colIndex], 1, 1);
                        cells[9933 + colIndex] = (byte) cY;
                        break;
                    }
                }
            }
        }

        if (updateThreats()) return;

        if (game.currentTribe == 4) {
            if (tryEmergencyAction()) return;
        } else if (tryTriggerEvent()) return;

        updateOrderState();
        runWaveTimer();

        if (game.currentTribe <= 4) {
            cX = lookup[offsets[302] + game.currentTribe] + stage;
            if (count2 >= 50
                    && cX < lookup[offsets[302] + game.currentTribe + 1]
                    && game.frameCounter >= lookup[offsets[299] + cX] * 100) {
                stage += game.frameCounter >= lookup[offsets[299] + cX + 1] * 100 ? 2 : 1;
                resetCounters();
                collectCandidates(0, 0, 3);
                game.applyIndex((int) lookup[offsets[301] + cX]);
            }
        }
    }

    private void updateStatus() {
        if (cells[9883 + colIndex] == 0) {
            if (cells[9833 + colIndex] == 7) {
                cells[9833 + colIndex] = 0;
                board[cells[9783 + colIndex]][cells[9733 + colIndex]] = 0;
                game.markVisible(cells[9733 + colIndex], cells[9783 + colIndex], 1, 1);
            }
            if (cells[9833 + colIndex] == 6) {
                cells[9833 + colIndex] = 7;
                cells[9883 + colIndex] = lookup[offsets[110] + 7];
                game.markVisible(cells[9733 + colIndex], cells[9783 + colIndex], 1, 1);
            }
            checkCollisions();
        }
    }

    /** Ages the recorded entries and flags the units around each live one.
     *
     * @return true when a skill was started and the caller must stop this update
     */
    private boolean updateThreats() {
        for (colIndex = 0; colIndex < 2; colIndex++) {
            for (cY = 0; cY < 5; cY++) {
                if (game.recordTable[colIndex][cY][2] < 0) break;
                if ((game.frameCounter & 7) == 0) game.recordTable[colIndex][cY][2]++;
                if (game.recordTable[colIndex][cY][2] >= 100) {
                    game.recordTable[colIndex][cY][2] = -1;
                    continue;
                }
                // mark the units in the 3x3 area around the entry
                for (side = -1; side < 2; side++) {
                    for (cX = -1; cX < 2; cX++) {
                        tileX = game.recordTable[colIndex][cY][0] + side;
                        tileY = game.recordTable[colIndex][cY][1] + cX;
                        if (tileX >= 0 && tileX < game.mapWidth && tileY >= 0 && tileY < game.mapHeight) {
                            budget = board[tileY][tileX];
                            if (budget >= 1 && budget <= 100 && cells[1414 + budget] >= 12) {
                                cells[7979 + budget] |= 4;
                            }
                        }
                    }
                }
            }
        }

        if (game.currentTribe == 3
                || (game.currentTribe == 2 && phase4 > 2)
                || (cells[1919 + counters[0][17]] != 0 && cells[1414 + counters[0][17]] >= 12)
                || game.canHeal) return false;
        if (counters[0][11] <= 0
                || phase4 >= 50
                || game.actionCooldown != 0
                || count2 < 50) return false;
        for (cX = 1; cX <= 50; cX++) {
            if (cells[1919 + cX] <= 0
                    || cells[1414 + cX] < 12) continue;
            game.canHeal = true;
            game.beginSkill((byte) 18, (byte) cX, (byte) cX);
            return true;
        }
        return false;
    }

    /**
     * @return {@code true} when an action was started and the caller must
     *     leave {@code updateUnits2} immediately
     */
    private boolean tryEmergencyAction() {
        if (cells[1919 + counters[0][17]] <= 0 || cells[1414 + counters[0][17]] < 12)
            return false;

        // one-time action, guarded by bit 0x40 of fillF
        if ((game.bonusTable[1][0][67] & 0x100) != 0
                && (fillF & 0x40) == 0
                && count2 >= 50) {
            collectCandidates(counters[0][17], 0, 1);
            game.applyIndex(51);
            fillF |= 0x40;
            return true;
        }

        // phases 1 and 2 fire once each after their frame threshold, then move past 50
        if (phase4 > 0 && phase4 < 3
                && game.frameCounter >= 3000 + phase4 * 7000
                && count2 >= 50) {
            rankCandidates(false);
            for (bucket = 0; bucket < 4; bucket++) {
                game.enemyBytes[bucket + 1] = candidates[bucket][0] != 0
                        ? candidates[bucket][0]
                        : candidates[0][0];
            }
            game.applyIndex(phase4 == 1 ? 53 : 54);
            phase4 += 50;
            return true;
        }
        return false;
    }

}
