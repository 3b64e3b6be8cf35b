public final class UnitAi {
    GameCanvas game;
    // unit attributes, stored as blocks of 101 bytes per attribute and indexed by unit number
    byte[] cells;
    byte[][][] pathX;
    byte[][][] layers;
    short[][] counters;
    byte[] lookup;
    short[] offsets;
    short[] rowOffsets;
    short[] weights;
    byte[][][] bucketHeads;
    byte[][] board;
    byte[] cursorPos;
    byte[] bucketIds;
    byte[][][] candidateCells;
    byte[] tileData;
    byte[][][] groupLinks;
    byte[] flags;
    int enemyIndex;
    byte phase4;
    int turnCounter;
    int attackRange;
    int limit;
    byte dirB;
    byte direction2;
    byte pendingAction;
    byte actionType;
    int bestMove;
    int bestDist3;
    int candX;
    byte dx;
    byte dy;
    byte flagC;
    byte headX;
    byte headY;
    int side;
    int unit;
    int scanIndex;
    int minY;
    int chosenSlot;
    int budget;
    int threshold;
    int colIndex;
    int attackCount;
    int penalty;
    int bonus;
    boolean acted;
    boolean dirty;
    boolean isLocked;
    boolean active;
    int innerIndex;
    byte bestPriority;
    int bucket;
    int base;
    int best;
    int pendingSpawn;
    int distMin;
    int areaB;
    int areaC;
    int areaD;
    int areaE;
    int areaF;
    byte abilities;
    int bestDist;
    int pathIndex;
    byte count2;
    byte alertLevel;
    byte fillF;

    final void runFrame() {
        try {
            handleTimers();
            side = 0;
            while (side < 2) {
                if (side == 1)
                    spawnReinforcements();
                linkAssignedUnits(0);

                if (counters[side][18] >= 0)
                    counters[side][18]++;
                if (counters[side][18] >= (side == 0 ? 750 : lookup[offsets[273 + game.baseSpeed] + game.currentTribe] * 50))
                    counters[side][18] = -1;
                // units 1-50 belong to side 0, units 51-100 to side 1
                for (unit = side * 50 + 1; unit <= (side + 1) * 50; unit++) {
                    if (cells[1919 + unit] == 0)
                        continue;

                    if (updateIdle())
                        continue;

                    if (cells[4545 + unit] > -111 || cells[4545 + unit] < -122) {
                        handleOrders();
                        if (cells[7575 + unit] > 3 && updateState())
                            continue;

                        if (game.frameCounter % 15 == (unit & 7) && side == 0 && cells[1414 + unit] >= 12) {
                            handleScore();
                        }

                        if (handleCombat())
                            continue;
                    }

                    updateBehavior();
                    dirty = true;
                    dirB = cells[2828 + unit];
                    if (cells[5050 + unit] == 0 && cells[1414 + unit] >= 12 && dirB != 50 && dirB != 105) {
                        acted = (cells[6161 + unit] == 0 || (abilities & side + 1) != 0
                                || cells[6161 + unit] == 1 && cells[808 + unit] <= cells[707 + unit] && chosenSlot / 10 > threshold
                                && (cells[2929 + unit] & 255) > 7) && (cells[4646 + unit] < 0 || lookup[offsets[41] + dirB] == 16 && lookup[offsets[18] + cells[6565 + unit]] > 0) && (cells[7979 + unit] & 2) == 0 && (dirB > 9 || (lookup[offsets[27] + dirB] & 4) == 0);
                        dirty = false;
                        chooseMove();
                    }

                    updateMovement();
                    if (cells[5959 + unit] > 0)
                        handleSpawn();
                }
                recruitUnits();

                side++;
            }
            indexUnitsByCell();


            if (count2 < 50)
                count2++;
            for (unit = 1; unit <= 4; unit++) {
                if (counters[0][unit] > 999)
                    counters[0][unit] = 999;
            }
        } catch (Exception e) {
            // errors during a frame are ignored
        }
    }

    private void handleTimers() {
        game.textPainter.tick();
        if ((game.frameCounter & 3) == 0)
            rebuildThreatMap();


        if (game.enemyDead && (game.frameCounter & 63) == 2)
            markActiveUnits();

        if (game.frameCounter == lookup[offsets[277] + game.currentTribe] * (1000 / (1 + game.baseSpeed * 3))) {
            counters[1][8] = 5000;
        }
        if (game.frameCounter == lookup[offsets[278] + game.currentTribe] * (1000 / (1 + game.baseSpeed * 3))) {
            counters[1][9] = 5000;
            counters[1][10] = 5000;
        }

        if (phase4 == 2)
            bonus = 0;
    }

    private boolean updateIdle() {
        if (cells[1919 + unit] < 0)
        {
            cells[3030 + unit]++;
            if (cells[3030 + unit] >= game.frameOffsets[4][cells[2929 + unit] & 255])
                killUnit(unit);
            if (cells[5959 + unit] > 0)
                handleSpawn();
            return true;
        } else {
            if (
                    phase4 == 2 && side == 0) {
                if (cells[1717 + unit] > 4 || cells[1616 + unit] > 4)
                    bonus++;
            }
            threshold = lookup[offsets[38] + cells[2828 + unit]];
            if (threshold < 0)
                threshold = cells[rowOffsets[-threshold] + unit];

            if ((cells[8282 + unit] & 128) != 0 && board[cells[101 + unit]][cells[0 + unit]] == unit) {
                performAction(19, cells[0 + unit], cells[101 + unit], (byte) unit);
                return true;
            }
            if ((game.frameCounter & (cells[1414 + unit] < 12 ? 1 : side == 0 ? 3 : 15)) == 0)
                cells[6666 + unit]++;
            if ((game.frameCounter & 3) == (unit & 3) && !updateMovementCheck())
                return true;

            if ((game.frameCounter & 31) == (unit & 15))
                computeScore();
            if (cells[3434 + unit] < 1 && cells[1414 + unit] >= 12 && (game.frameCounter & 31) == 0)
                assignTarget();

            if ((cells[7979 + unit] & 4) != 0 && (game.frameCounter & 7) == (unit & 7) && board[cells[101 + unit]][cells[0 + unit]] == unit)
                alertNeighbors();

            if ((game.frameCounter & 1) == 1 && (cells[7979 + unit] & 4) == 0)
                updateAlarm();

            if (cells[2828 + unit] <= 9 && cells[2828 + unit] != 2 && cells[2828 + unit] != 7)
                count2 = 0;
        }

        cells[5050 + unit]++;
        if (cells[202 + unit] == 0 && cells[303 + unit] == 0) {
            cells[1111 + unit] &= 240;
        }

        if (cells[3333 + unit] >= 11 && cells[2929 + unit] != 39 && cells[2929 + unit] != 104 && cells[2929 + unit] != 105) {
            cells[3333 + unit] = -1;
        }

        return false;
    }

    private void handleOrders() {
        if (cells[6161 + unit] >= 2 && cells[202 + unit] == 0 && cells[303 + unit] == 0) {
            isLocked = cells[6161 + unit] == 2;
            if (isLocked) {
                inspectCell(cells[3131 + unit], cells[3232 + unit], true);
                if (pendingAction >= 0)
                    isLocked = false;
                if (lookup[offsets[41] + cells[6464 + unit]] == lookup[offsets[41] + actionType]
                        || lookup[offsets[41] + actionType] == 0 && (game.enemyVisible || count2 < 50)) {
                    isLocked = false;
                }
            }

            if (side != 1 && cells[505 + unit] < 10 && cells[6161 + unit] == 2 && lookup[offsets[41] + actionType] != 0) {
                cells[6161 + unit] = 0;
                cells[3131 + unit] = cells[0 + unit];
                cells[3232 + unit] = cells[101 + unit];
                cells[4444 + unit] = cells[4747 + unit] = 0;
                retreatOrHold();
                queueEvent((byte) 12, unit, 0);
            } else {
                if (!checkTarget((byte) -1, isLocked)) {
                    if (cells[6161 + unit] == 4) {
                        cells[4444 + unit] = (byte) (cells[4747 + unit] - (cells[4747 + unit] <= 100 ? 0 : 101));
                        cells[4747 + unit] = cells[4747 + unit] <= 100 ? (byte) 0 : (byte) 99;
                        cells[3131 + unit] = cells[rowOffsets[cells[4747 + unit]] + cells[4444 + unit]];
                        cells[3232 + unit] = cells[rowOffsets[cells[4747 + unit] + 1] + cells[4444 + unit]];
                        if (evaluateDistance(cells[0 + unit], cells[101 + unit], 0) / 10 <= cells[4949 + unit]) {
                            updateUnit(1);
                            cells[6161 + unit] = 0;
                        } else {
                            setUnitType(unit, (byte) 87);
                        }
                    }
                    cells[808 + unit] = 0;
                    if (cells[6161 + unit] > 0)
                        updateUnit(cells[6161 + unit] == 2 ? 0 : 2);
                }
            }
        }
    }

    private boolean handleCombat() {
        if (((game.frameCounter & 31) == (unit & 31) || game.frameCounter == 0) && side == 0 && cells[1414 + unit] >= 12)
            sortMoves();

        if (cells[202 + unit] == 0 && cells[303 + unit] == 0 && cells[6161 + unit] < 2) {
            if (cells[2828 + unit] == 109) {
                resolveExchange();
            }

            if (cells[5050 + unit] >= cells[1010 + unit] - cells[7777 + unit]
                    && ((cells[2929 + unit] & 255) <= 7 || cells[3030 + unit] == 0)) {
                if (cells[1414 + unit] >= 12 && tryRetreat()) {
                    cells[3636 + unit] = 0;
                    return true;
                }

                if ((lookup[offsets[31] + cells[2828 + unit]] == 13 && lookup[offsets[33] + cells[2828 + unit]] == 13 ||
                        lookup[offsets[41] + cells[2828 + unit]] >= 13 && lookup[offsets[41] + cells[2828 + unit]] <= 15) && (
                        lookup[offsets[39] + cells[2828 + unit]] != 1 || board[cells[101 + unit]][cells[0 + unit]] != unit)
                        && cells[2929 + unit] != -109 && cells[3131 + unit] == cells[0 + unit]
                        && cells[3232 + unit] == cells[101 + unit]
                        || cells[4444 + unit] == -1) {
                    if (cells[4444 + unit] == -1 && cells[2828 + unit] >= 10 && cells[2828 + unit] <= 16 && cells[3636 + unit] > 0) {
                        handleUnitAction();
                    } else {
                        tryAttack();
                    }
                }


                if ((side == 0 && !game.enemyVisible && (!game.enemyDead || (cells[7979 + unit] & 64) == 0)
                        || side == 1 && alertLevel < 0)
                        && cells[1414 + unit] >= 12 && (cells[2828 + unit] == 69
                        || cells[2828 + unit] == 84 && cells[3939 + unit] == 69)
                        && cells[7777 + unit] == 0 && cells[6161 + unit] == 0
                        && (cells[3131 + unit] != cells[6262 + unit] || cells[3232 + unit] != cells[6363 + unit])) {
                    inspectCell(cells[6262 + unit], cells[6363 + unit], true);
                    retreatOrHold();
                    if (lookup[offsets[41] + actionType] != lookup[offsets[41] + cells[6464 + unit]] && (actionType != 16 || cells[6464 + unit] != 12)) {
                        if (cells[6464 + unit] != 12 && cells[6464 + unit] != 16) {
                            cells[4747 + unit] = 0;
                        } else {
                            setUnitType(unit, (byte) 12);
                            if (!findNearestTarget(false)) {
                                setUnitType(unit, (byte) 60);
                                cells[6464 + unit] = 12;
                                cells[3131 + unit] = cells[6262 + unit];
                                cells[3232 + unit] = cells[6363 + unit];
                            }
                        }
                    } else {
                        cells[3131 + unit] = cells[6262 + unit];
                        cells[3232 + unit] = cells[6363 + unit];
                        if (cells[505 + unit] >= 30)
                            updateUnit(1);
                    }
                }
                cells[5050 + unit] = 0;
            }

            if (board[cells[101 + unit]][cells[0 + unit]] == unit
                    || cells[2828 + unit] == 93 || cells[2828 + unit] == 92 || cells[2828 + unit] == 106) {
                if (cells[4444 + unit] >= 0)
                    stepUnit();
                else if (cells[4444 + unit] >= -1) {
                    if ((game.frameCounter & 63) == (unit & 63))
                        handleUnitAction();
                } else {
                    resolveTurn();
                }
            }

            chosenSlot = evaluateDistance(cells[0 + unit], cells[101 + unit], 0);

            if (cells[5050 + unit] == 0 && cells[808 + unit] <= cells[707 + unit]
                    && chosenSlot / 10 > threshold && board[cells[101 + unit]][cells[0 + unit]] == unit)
                handleMove();
        }
        return false;
    }

    private void updateMovement() {
        if (cells[202 + unit] != 0 || cells[303 + unit] != 0 || cells[1313 + unit] == -1
                || chosenSlot / 10 > threshold && cells[808 + unit] > 0) {
            cells[2929 + unit] = evaluateState(unit);
            penalty = 0;
            if (tryStep()) return;

            if ((cells[2929 + unit] & 255) <= 7 && penalty < 2) {
                advanceUnit();
                if (cells[202 + unit] == 0 && cells[303 + unit] == 0
                        && cells[4545 + unit] <= -111 && cells[4545 + unit] >= -122) {
                    cells[2929 + unit] = (byte) (-5 - (side ^ 1) * 3 * 2 - cells[4545 + unit]);
                    cells[3030 + unit] = 0;
                    cells[808 + unit] = 0;
                    cells[1313 + unit] = 1;
                    game.refreshArea(cells[0 + unit], cells[101 + unit], 1, 1);
                    if (side == 0)
                        fillF--;
                }
            }
            return;
        } else if ((cells[2929 + unit] & 255) <= 7) {
            cells[3030 + unit] = 0;
            cells[1111 + unit] &= 15;
            updateRank();
            cells[808 + unit] = 0;
        }
    }

    // Moves the unit on to the next cell of its path
    private boolean tryStep() {
        if (cells[202 + unit] != 0 || cells[303 + unit] != 0 || cells[1313 + unit] == -1)
            return false;

        // direction from the current cell to the next cell of the path
        try {
            cells[606 + unit] = lookup[offsets[4] + ((pathX[0][unit][cells[707 + unit]] - cells[0 + unit] + 1) * 3) + pathX[1][unit][cells[707 + unit]] - cells[101 + unit] + 1];
        } catch (Exception e) {
            resolveTurn();
            cells[808 + unit] = 0;
            return true;
        }
        if (board[pathX[1][unit][cells[707 + unit]]][pathX[0][unit][cells[707 + unit]]] != 0 &&
                isMoveAllowed((int) pathX[0][unit][cells[707 + unit]], (int) pathX[1][unit][cells[707 + unit]], 0) != 0) {
            if (!dirty && bestPriority > 1) {
                if (cells[2828 + unit] == 0 || cells[2828 + unit] == 3)
                    cells[2828 + unit]++;
                if (cells[6161 + unit] == 1)
                    cells[6161 + unit] = 0;
            }

            handleMove();
            return true;
        }

        if (board[pathX[1][unit][cells[707 + unit]]][pathX[0][unit][cells[707 + unit]]] > side * 50
                && board[pathX[1][unit][cells[707 + unit]]][pathX[0][unit][cells[707 + unit]]] <= (side + 1) * 50) {
            noteBlocker(board[pathX[1][unit][cells[707 + unit]]][pathX[0][unit][cells[707 + unit]]]);
        } else {
            cells[4848 + unit] = 0;
        }
        if (penalty == 0) {
            colIndex = cells[0 + unit] + lookup[offsets[1] + 0 + cells[606 + unit]];
            attackCount = cells[101 + unit] + lookup[offsets[1] + 8 + cells[606 + unit]];
            if (board[attackCount][colIndex] != 0)
                cells[4545 + unit] = (byte) -board[attackCount][colIndex];
            board[attackCount][colIndex] = -128;
        }
        if ((cells[2929 + unit] & 255) <= 7 && penalty < 2)
            cells[707 + unit]++;
        return false;
    }

    private void updateBehavior() {
        try {
            active = false;
            if (cells[5959 + unit] > 0 && cells[3030 + unit] == 0 && cells[6565 + unit] == 1
                    && (cells[2828 + unit] >= 5 && cells[2828 + unit] <= 9
                    || cells[2828 + unit] == 93 || cells[2828 + unit] == 92 || cells[2828 + unit] == 106)
                    && (cells[2929 + unit] & 0xff) > 7 && cells[5858 + unit] + 2 < cells[5959 + unit]) {
                cells[2929 + unit] = 34;
                return;
            }

            advanceTimers();

            if (cells[3030 + unit] >= game.frameOffsets[4][cells[2929 + unit] & 255]) {
                cells[3030 + unit] = 0;
                if (cells[4646 + unit] < -1)
                    cells[4646 + unit] = -1;
                if ((cells[2929 + unit] & 255) > 7) {
                    if (handleSpecial())
                        return;
                    if (lookup[offsets[39] + cells[2828 + unit]] == 2 && cells[1313 + unit] == -3) {
                        if (cells[2828 + unit] == 59 && cells[4646 + unit] == 0 &&
                                (lookup[offsets[138] + 156 + cells[8749 + cells[4444 + unit]]] >= 0 || cells[8627 + cells[4444 + unit]] != 0))
                            game.releaseEntry(cells[4444 + unit], false);
                        releaseNode();
                        return;
                    }
                    if (tryMove())
                        return;
                    active = true;
                }
            }
            processPending();
        } catch (Exception e) {
            // errors for a single unit are ignored
        }
    }

    private void advanceTimers() {
        cells[3030 + unit]++;
        if (lookup[offsets[171] + (cells[2929 + unit] & 255)] != -2)
            cells[1111 + unit] += 16;
        if (cells[2828 + unit] <= 4
                && cells[rowOffsets[lookup[offsets[26] + cells[2828 + unit]]] + cells[4444 + unit]] > 0
                && game.frameOffsets[5][cells[2929 + unit] & 255] == cells[3030 + unit]) {
            tryTransform(cells[0 + unit] + lookup[offsets[1] + cells[606 + unit]],
                    cells[101 + unit] + lookup[offsets[1] + cells[606 + unit] + 8],
                    game.frameOffsets[6][cells[2929 + unit] & 255]);
        }

        if (cells[3030 + unit] == game.frameOffsets[4][cells[2929 + unit] & 255] - 1 && cells[2929 + unit] >= 35 && cells[2929 + unit] <= 36) {
            if (cells[2828 + unit] >= 5 && cells[2828 + unit] <= 9) {
                beginMotion(cells[0 + unit], cells[101 + unit], 0, lookup[offsets[123] + cells[2828 + unit] - 5]);
            } else if (cells[2828 + unit] == 93 || cells[2828 + unit] == 92 || cells[2828 + unit] == 106) {
                beginMotion(cells[0 + unit], cells[101 + unit], 24, 37);
            }
        }

        if (cells[2929 + unit] == 22 && cells[3030 + unit] == 10 && cells[2828 + unit] <= 26) {
            if (cells[2828 + unit] < 26)
                counters[side][23] += cells[3636 + unit];
            completeWork();
        }

        if (cells[2929 + unit] == -108 && cells[3030 + unit] == 6)
            cells[6464 + unit] = 69;
        if (cells[2929 + unit] == -109 && cells[3030 + unit] == 1) {
            cells[6464 + unit] = lookup[offsets[29] + cells[2828 + unit]];
        }
    }

    private boolean handleSpecial() {
        if (cells[2929 + unit] == -107 || cells[2929 + unit] == -106) {
            applyCommand(chosenSlot);
            return true;
        } else {
            if (cells[2929 + unit] == -95) {
                cells[3131 + unit] = cells[8384];
                cells[3232 + unit] = cells[8445];
                updateUnit(3);
                handleMove();
                return true;
            }

            if (chosenSlot / 10 <= threshold && cells[2828 + unit] != 85 && cells[2828 + unit] != 80) {
                if (cells[6161 + unit] == 1)
                    cells[6161 + unit] = 0;
                cells[7777 + unit] = 0;
            }

            if (cells[2929 + unit] >= 106 && cells[2929 + unit] <= 108) {
                cells[1919 + unit] -= lookup[offsets[106] + cells[2929 + unit] - 106];
                game.textPainter.bannerText[unit] -= lookup[offsets[106] + cells[2929 + unit] - 106];
                updateRank();
                cells[1313 + unit] = 0;
                cells[4545 + unit] = 0;
                if (cells[1919 + unit] <= 0)
                    performAction(19, cells[0 + unit], cells[101 + unit], (byte) unit);
                return true;
            }
        }
        return false;
    }
}
