public final class UnitAi {

    final int[] bitmasks = new int[26];

    GameCanvas game;
    int i, bestValue2, actionPower;
    int colIndex, totalUsed, unit, side, chosenSlot, scanIndex, budget, areaA, moveDelta;
    int areaB, areaC, areaD, areaE, areaF, areaG, areaH, areaI, bestOffset, cursor;
    int candX, candY, candidate, cellLimit, slotTotal, slotIndex;
    byte bonusFlag, dx, dy, flagC;
    byte[] cursorPos;
    byte[] cells;
    byte[][] board;
    byte[][] countTable;
    byte[][] attackSlots;
    byte[][][] candidateCells;
    byte[] lookup;
    byte[][][] layers;
    short[][] counters;
    boolean dirty, movingUp, dirtyFlags[];
    short[] rowOffsets;
    short[] offsets;
    short[] weights;
    byte alertLevel;


    private void assignTarget() {
        if (unit == counters[side][17]) {
            cells[3434 + unit] = (byte) 1;
            return;
        }
        candidate = 1 + 30 * side;
        while (candidate <= 30 * (1 + side)) {
            if (cells[8749 + candidate] == 2 && cells[8627 + candidate] == 0
                    && cells[8810 + candidate] < lookup[offsets[138] + 26 * (cells[9115 + candidate] - 1) + 2]) {
                cells[3434 + unit] = (byte) candidate;
                int d0 = candidate;
                cells[8810 + d0]++;
                return;
            }
            candidate++;
        }
    }

    final void releaseTarget(int _unit) {
        byte owner;
        if ((owner = cells[3434 + _unit]) > 0) {
            int target = (cells[8627 + owner] == 0 ? 8810 : 9237) + owner;
            cells[target]--;
            cells[3434 + _unit] = (byte) 0;
        }
    }

    private boolean advanceUnit() {
        if (cells[6666 + unit] >= (side == 0 ? 125 : 50)) {
            cells[6666 + unit] = (byte) 0;
            cells[1414 + unit]++;
            moveDelta = lookup[offsets[97] + cells[1414 + unit]] + game.nextRandom(255, 5) - 2;
            if (cells[1515 + unit] == 1) {
                moveDelta += moveDelta > 0 ? -1 : 1;
            }
            cells[6767 + unit] = (byte) clamp(cells[6767 + unit] + moveDelta, 0, lookup[offsets[98] + cells[1414 + unit]]);
            if (moveDelta > 0) {
                cells[1919 + unit] += moveDelta;
                if (cells[6767 + unit] >= 55 && cells[6767 + unit] - moveDelta < 55 && cells[1010 + unit] > 6 && cells[202 + unit] == 0 && cells[303 + unit] == 0) {
                    cells[1010 + unit]--;
                }
            }
            cells[1919 + unit] = (byte) clamp(cells[1919 + unit], 0, cells[6767 + unit]);
            if (!checkDeath()) {
                return false;
            }
            if (cells[1414 + unit] == 12) {
                setUnitType(unit, (byte) 69);
                sortMoves();
                cells[6464 + unit] = (byte) 69;
                cells[3030 + unit] = (byte) 20;
                cells[6262 + unit] = cells[3131 + unit] = cells[0 + unit];
                cells[6363 + unit] = cells[3232 + unit] = cells[101 + unit];
            }
            if (cells[1414 + unit] == 12 || cells[1414 + unit] == 35) {
                game.applyByteMode((byte) unit);
            }
        }
        if (cells[1414 + unit] == 11 && board[cells[101 + unit]][cells[0 + unit]] != unit && cells[1313 + unit] >= 0) {
            cells[6161 + unit] = (byte) 3;
            setUnitType(unit, (byte) 59);
        }
        if (!updateCombat()) {
            return false;
        }
        if ((cells[7979 + unit] & 8) > 0) {
            int d1 = 8181 + unit;
            cells[d1]++;
            if (cells[8181 + unit] >= 120) {
                cells[8181 + unit] = (byte) 0;
                cells[7979 + unit] = (byte) (cells[7979 + unit] & 247);
            }
        }
        return true;
    }

    private boolean updateCombat() {
        if (cells[1414 + unit] >= 12 && game.frameCounter >= rowOffsets[weights[4] + game.currentTribe]) {
            if (lookup[offsets[41] + cells[6464 + unit]] == 9 && (game.frameCounter & 63) == (unit & 63)) {
                if (cells[2020 + unit] < 100) {
                    cells[2020 + unit]++;
                }
            } else if (lookup[offsets[50] + cells[2828 + unit]] < 127 && game.frameCounter % (lookup[offsets[50] + cells[2828 + unit]] * (1 + 4 * side)) <= 3) {
                if (cells[2020 + unit] > 0) {
                    cells[2020 + unit]--;
                } else {
                    adjustStat(unit, -1);
                }
                if (cells[2020 + unit] <= 5 && game.enemyDead && (cells[7979 + unit] & 64) != 0) {
                    showUnitAlert((byte) 14, unit, unit);
                }
            }
            moveDelta = (cells[2929 + unit] & 255) <= 14 ? (int) lookup[offsets[170] + cells[2929 + unit]]
                    : (int) lookup[offsets[52] + cells[2828 + unit]];
            if (moveDelta < 127 && game.frameCounter % (moveDelta * (1 + 4 * side)) <= 3) {
                if (cells[2121 + unit] > 0) {
                    cells[2121 + unit]--;
                } else {
                    adjustStat(unit, -1);
                }
                if (cells[2121 + unit] <= 5 && game.enemyDead && (cells[7979 + unit] & 64) != 0) {
                    showUnitAlert((byte) 15, unit, unit);
                }
            }
            if (!checkDeath()) {
                return false;
            }
        }
        if (cells[7373 + unit] > 1 && lookup[offsets[41] + cells[6464 + unit]] == 11) {
            if (game.frameCounter % (46 - cells[7373 + unit] * 3) <= 3) {
                adjustStat(unit, 2);
            }
        } else if ((game.frameCounter & 127) == (unit & 15)) {
            if ((cells[7979 + unit] & 4) == 0 && cells[2020 + unit] > 0 && cells[2121 + unit] > 0) {
                adjustStat(unit, 1);
            }
        } else if ((cells[7979 + unit] & 4) > 0 && (game.frameCounter & 31) == (unit & 15)) {
            adjustStat(unit, -1);
            if (!checkDeath()) {
                return false;
            }
        }
        return true;
    }

    private boolean checkDeath() {
        if (cells[1919 + unit] <= 0) {
            if (board[cells[101 + unit]][cells[0 + unit]] == unit) {
                performAction(19, cells[0 + unit], cells[101 + unit], (byte) unit);
                return false;
            }
            cells[6161 + unit] = (byte) 2;
            cells[6767 + unit] = cells[1919 + unit] = (byte) 1;
            cells[8282 + unit] = (byte) (cells[8282 + unit] | 128);
        }
        return true;
    }

    private void computeScore() {
        if (game.frameCounter < rowOffsets[weights[4] + game.currentTribe]) {
            return;
        }
        bestValue2 = cells[505 + unit] + lookup[offsets[51] + cells[2828 + unit]] + (lookup[offsets[51] + cells[2828 + unit]] < 0 && cells[3434 + unit] < 1 ? -3 : 0) - (cells[2121 + unit] < 20 ? 1 : 0) - (cells[2020 + unit] < 20 ? 1 : 0) + (cells[4646 + unit] >= 0 && cells[2828 + unit] != 92 && cells[2828 + unit] != 93 && cells[2828 + unit] != 106 ? lookup[offsets[138] + 26 * (21 + cells[9115 + cells[4444 + unit]] - 1) + cells[8749 + cells[4444 + unit]]] : (byte) 0);
        cells[505 + unit] = (byte) clamp(bestValue2 + (game.currentTribe < 2 ? 1 : 0) + side, 0, 99);
    }

    private void updateAlarm() {
        if (board[cells[101 + unit]][cells[0 + unit]] == unit) {
            if (cells[8080 + unit] > 0) {
                cells[8080 + unit]--;
            }
        } else if (cells[2828 + unit] != 92 && cells[2828 + unit] != 93 && cells[2828 + unit] != 106) {
            cells[8080 + unit] = (byte) clamp(cells[8080 + unit] + ((cells[8871 + cells[4444 + unit]] & 2) != 0 ? 1 : -1), 0, 30);
        }
        if (cells[8080 + unit] >= 30) {
            cells[7979 + unit] = (byte) (cells[7979 + unit] | 4);
            cells[8080 + unit] = (byte) 0;
        }
    }

    private void alertNeighbors() {

        for (dx = -1; dx < 2; dx++) {
            for (dy = -1; dy < 2; dy++) {
                if (cells[0 + unit] + dx < 0 || cells[0 + unit] + dx >= game.mapWidth || cells[101 + unit] + dy < 0 || cells[101 + unit] + dy >= game.mapHeight) {
                    continue;
                }
                flagC = board[cells[101 + unit] + dy][cells[0 + unit] + dx];
                if (flagC > 0 && flagC <= 100 && (cells[7979 + flagC] & 4) == 0 && cells[1414 + flagC] >= 12) {
                    cells[8080 + flagC] += 8;
                }
            }
        }
    }

    private void recruitUnits() {
        if (game.currentTribe == 3) {
            return;
        }
        if (side == 1) {
            if (counters[1][11] >= lookup[offsets[275 + game.baseSpeed] + game.currentTribe]) {
                counters[1][18] = 0;
            }
            if (counters[1][18] != -1) {
                return;
            }
        }
        slotIndex = 1 + 30 * side;
        while (slotIndex <= 30 * (1 + side)) {
            if (cells[8505 + slotIndex] != 0 && cells[8749 + slotIndex] == 2 && cells[8627 + slotIndex] == 0 && cells[8932 + slotIndex] <= 3) {
                if (side == 0) {
                    if (cells[9237 + slotIndex] < 9) {
                        if (cells[9237 + slotIndex] >= 3) {
                            int d0 = 9237 + slotIndex;
                            cells[d0]++;
                        }
                        slotIndex++;
                        continue;
                    }
                } else if (cells[8383 + slotIndex] >= game.cursorCol - 1 && cells[8444 + slotIndex] >= game.cursorRow - 1 && cells[8383 + slotIndex] <= game.cursorCol + game.viewWidth && cells[8444 + slotIndex] <= game.cursorRow + game.viewHeight) {
                    slotIndex++;
                    continue;
                } else {
                    counters[side][18] = 0;
                    if (side == 1 && alertLevel > 0) {
                        return;
                    }
                    unit = 1 + 30 * side;
                    bestValue2 = 0;
                    while (unit <= 30 * (1 + side)) {
                        if (cells[1919 + unit] > 0 && cells[1414 + unit] >= 12) {
                            int d1 = bestValue2;
                            bestValue2 = d1 | 1 + cells[1515 + unit];
                        }
                        unit++;
                    }
                    if (bestValue2 != 3) {
                        return;
                    }
                }
                cells[9237 + slotIndex] = 0;
                unit = game.createUnit((byte) side, cells[8383 + slotIndex], cells[8444 + slotIndex], (byte) 2, (byte) (side == 0 ? 0 : lookup[offsets[212 + game.baseSpeed] + game.currentTribe] / 4));
                if (unit < 1) {
                    return;
                }
                cells[4444 + unit] = (byte) slotIndex;
                int d2 = 8932 + slotIndex;
                cells[d2]++;
                buildCandidates();
                cells[4545 + unit] = cells[8993 + slotIndex];
                cells[8993 + slotIndex] = (byte) unit;
                cells[1313 + unit] = (byte) -3;
                cells[2929 + unit] = (byte) 71;
                cells[3030 + unit] = (byte) 0;
                cells[2828 + unit] = (byte) 59;
                if (side != 1) {
                    slotIndex++;
                    continue;
                }
                return;
            }
            slotIndex++;
        }
    }

    final void updateUnits() {
        if (game.frameCounter % 10 == 0) {
            buildBuckets();
        }
        try {
            refreshLimits();
            side = 0;
            while (side < 2) {
                unit = side * 30 + 1;
                while (unit <= (side + 1) * 30) {
                    if (cells[8505 + unit] == 0) {
                        unit++;
                        continue;
                    }
                    chosenSlot = cells[8749 + unit];
                    // every 16 frames clear the high bit of this flag byte
                    if ((game.frameCounter & 15) == 0) {
                        int d3 = 9054 + unit;
                        cells[d3] = (byte) (cells[d3] & 127);
                    }
                    // only kinds 2, 4 and >= 12, or units with an open assignment, are handled
                    if ((chosenSlot < 12 && chosenSlot != 4 && chosenSlot != 2) &&
                            cells[8627 + unit] == 0) {
                        unit++;
                        continue;
                    }
                    scanIndex = 0;
                    budget = 0;
                    while (scanIndex < 10 && chosenSlot >= 12 && countTable[0][scanIndex] != unit) {
                        scanIndex++;
                    }
                    while (scanIndex < 20 && cells[8627 + unit] != 0 && attackSlots[0][scanIndex] != unit) {
                        scanIndex++;
                    }
                    if (cells[8627 + unit] != 0 && (attackSlots[2][scanIndex] > 0 && attackSlots[1][scanIndex] >= attackSlots[2][scanIndex] && cells[8627 + unit] == 1 || cells[8627 + unit] == 2 && cells[8505 + unit] >= cells[8566 + unit] || (cells[9054 + unit] & 1) != 0)) {
                        game.releaseUnit(unit, true);
                        releaseSlot();
                    } else {
                        colIndex = 0;
                        chooseActions();
                        if ((game.frameCounter & 255) == unit) {
                            countAdjacent();
                        }
                        if (chosenSlot == 2 && scanIndex > 0) {
                            if (cells[1313 + scanIndex] == 2 && budget != 3) {
                                cells[1313 + scanIndex] = (byte) 1;
                            }
                            if (cells[1313 + scanIndex] == 1 && budget == 3) {
                                cells[1313 + scanIndex] = (byte) 2;
                            }
                        }
                        if (chosenSlot >= 12 && cells[8505 + unit] >= lookup[offsets[138] + 182 + cells[9237 + unit]] && cells[8932 + unit] == 0) {
                            game.spawnEntity((byte) side, cells[9237 + unit], cells[8383 + unit], cells[8444 + unit], 1, true, unit);
                            game.applyPair(unit, 0);
                            cells[9237 + unit] = 0;
                            countTable[0][scanIndex] = 0;
                        }
                        if ((chosenSlot >= 12 || cells[8627 + unit] != 0) && (game.frameCounter & 15) == (unit & 15)) {
                            markReachable();
                        }
                    }
                    unit++;
                }
                side++;
            }
        } catch (Exception e) {
        }
    }

    private void chooseActions() {
        bestValue2 = cells[8993 + unit];
        while (bestValue2 > 0) {
            colIndex++;
            if (chosenSlot == 2 && cells[8627 + unit] == 0) {
                if (cells[4646 + bestValue2] == 0) {
                    scanIndex = bestValue2;
                }
                if (cells[1313 + bestValue2] > 0 && cells[2828 + bestValue2] == 111) {
                    budget |= 1 + cells[1515 + bestValue2];
                }
            } else if (chosenSlot >= 12 && cells[8505 + unit] >= lookup[offsets[138] + 182 + cells[9237 + unit]]) {
                switch (side) {
                    case 0:
                        cells[2828 + bestValue2] = (byte) 87;
                        cells[6161 + bestValue2] = (byte) 3;
                        break;
                    case 1:
                        cells[6161 + bestValue2] = (byte) 2;
                        break;
                }
            } else if (cells[2828 + bestValue2] != 87 && cells[1313 + bestValue2] != -3 && (cells[1313 + bestValue2] != -2 || cells[3030 + bestValue2] >= game.frameOffsets[4][cells[2929 + bestValue2] & 255] - 1 && lookup[offsets[42] + lookup[offsets[41] + cells[6464 + bestValue2]]] == lookup[offsets[42] + lookup[offsets[41] + cells[2828 + bestValue2]]] && cells[3636 + bestValue2] <= 0) && (cells[2929 + bestValue2] != -109 && cells[2929 + bestValue2] != -102 || cells[3030 + bestValue2] >= game.frameOffsets[4][cells[2929 + bestValue2] & 255] - 1) && (cells[8627 + unit] == 0 || cells[2828 + bestValue2] == 56 || cells[2828 + bestValue2] == 76 || cells[2828 + bestValue2] == 77 || cells[2828 + bestValue2] == 78)) {
                issueOrder();
            }
            bestValue2 = cells[4545 + bestValue2];
        }
    }

    private void issueOrder() {
        if (cells[4646 + bestValue2] == 0) {
            if (cells[6161 + bestValue2] == 2) {
                return;
            }
            if (cells[8627 + unit] != 0) {
                if (attackSlots[1][scanIndex] >= attackSlots[2][scanIndex]) {
                    byte[] bs = attackSlots[1];
                    int idx = scanIndex;
                    attackSlots[2][scanIndex] = (byte) 0;
                    bs[idx] = (byte) 0;
                }
                if (attackSlots[2][scanIndex] == 0) {
                    setUnitType(bestValue2, (byte) 99);
                    cells[6161 + bestValue2] = (byte) 3;
                }
            } else if (countTable[1][scanIndex] < lookup[offsets[80] + cells[9237 + unit]] && chosenSlot >= 12 || (chosenSlot == 4 && counters[side][0] < 40 && cells[2828 + bestValue2] == 66)) {
                cells[6161 + bestValue2] = (byte) 3;
                if (chosenSlot >= 12) {
                    setUnitType(bestValue2, lookup[offsets[81] + lookup[offsets[82] + cells[9237 + unit]] + countTable[1][scanIndex]]);
                } else {
                    if (cells[3636 + bestValue2] > 0 && (cells[3535 + bestValue2] == 1 || cells[3535 + bestValue2] == 5 || cells[3535 + bestValue2] == 6 || cells[3535 + bestValue2] == 7)) {
                        setUnitType(bestValue2, (byte) 54);
                        cells[6161 + bestValue2] = (byte) 0;
                    } else {
                        setUnitType(bestValue2, (byte) 37);
                    }
                }
            }
            if (cells[8749 + unit] == 6 || cells[8749 + unit] == 16 && cells[9237 + unit] == 6) {
                if (cells[6161 + bestValue2] == 3) {
                    cells[6161 + bestValue2] = (byte) 0;
                    if (checkTargetAt(cells[2828 + bestValue2], false, bestValue2)) {
                        if (cells[8749 + unit] == 16) {
                            countTable[1][scanIndex]++;
                        }
                        toggleState(false);
                        return;
                    }
                    movingUp = true;
                    if (cells[8749 + unit] != 6 && cells[8505 + unit] < lookup[offsets[83] + lookup[offsets[84] + cells[9237 + unit]] + countTable[1][scanIndex]]) {
                        movingUp = false;
                    }
                    toggleState(movingUp);
                    return;
                }
                toggleState(false);
                return;
            }
        } else if (cells[2828 + bestValue2] != 59) {
            if (cells[8627 + unit] != 0) {
                if (attackSlots[1][scanIndex] < attackSlots[2][scanIndex]) {
                    setUnitType(bestValue2, lookup[offsets[60] + lookup[offsets[177] + chosenSlot] + cells[4646 + bestValue2]]);
                    return;
                }
                setUnitType(bestValue2, lookup[offsets[59] + lookup[offsets[177] + chosenSlot] + cells[4646 + bestValue2]]);
                return;
            }
            if (cells[8505 + unit] < lookup[offsets[83] + lookup[offsets[84] + cells[9237 + unit]] + countTable[1][scanIndex]] && chosenSlot >= 12 || chosenSlot == 4 && counters[side][0] > 0) {
                setUnitType(bestValue2, lookup[offsets[58] + lookup[offsets[174] + chosenSlot] + cells[4646 + bestValue2]]);
                return;
            }
            setUnitType(bestValue2, lookup[offsets[57] + lookup[offsets[174] + chosenSlot] + cells[4646 + bestValue2]]);
        }
    }

    private void countAdjacent() {
        for (int i1 = 1 + 50 * side; i1 <= 50 * (1 + side); i1++) {
            if (cells[1919 + i1] > 0 && cells[4444 + i1] == unit && cells[4646 + i1] < 0 && cells[1313 + i1] == -1 && (i1 != cells[8810 + unit] || cells[8749 + unit] == 2 && cells[8627 + unit] == 0)) {
                colIndex++;
            }
        }
        cells[8932 + unit] = (byte) colIndex;
    }

    private void releaseSlot() {
        if ((cells[9054 + unit] & 1) == 0) {
            game.applyPair(unit, 0);
            if (cells[8627 + unit] == 1) {
                int d0 = 9115 + unit;
                cells[d0]++;
            }
        }
        int d1 = 9054 + unit;
        cells[d1] = (byte) (cells[d1] & 254);
        cells[8627 + unit] = (byte) 0;
        cells[8810 + unit] = cells[9237 + unit];
        cells[9237 + unit] = 0;
        attackSlots[0][scanIndex] = 0;
        game.applyCount(unit);
    }

    final boolean addTarget(byte unit) {
        cellLimit = 0;
        while (cellLimit < 10) {
            if (countTable[0][cellLimit] < 1) {
                countTable[0][cellLimit] = (byte) unit;
                countTable[1][cellLimit] = (byte) 0;
                cells[9298 + unit] = (byte) 0;
                return true;
            }
            cellLimit++;
        }
        return false;
    }

    final boolean addAttacker(byte unit) {
        cellLimit = 0;
        while (cellLimit < 20) {
            if (attackSlots[0][cellLimit] < 1) {
                attackSlots[0][cellLimit] = (byte) unit;
                attackSlots[1][cellLimit] = (byte) 0;
                attackSlots[2][cellLimit] = (byte) 0;
                cells[9237 + unit] = cells[8810 + unit];
                cells[8810 + unit] = (byte) 0;
                cells[9298 + unit] = (byte) 0;
                if (cells[8749 + unit] == 2) {
                    releasePair(unit);
                }
                return true;
            }
            cellLimit++;
        }
        return false;
    }
}
