public final class UnitAi {
    GameCanvas game;
    byte[] units;
    byte[][][] layers;
    short[][] unitRefs;
    byte[] tables;
    short[] tableIndex;
    short[] fieldOffsets;
    short[] sectionStarts;
    byte[][][] bucketHeads;
    byte[][] bucketNext;
    byte[][] board;
    byte[] extraBytes;
    byte[] spareBytes;
    byte[] workBytes;
    int loop;
    int spawned;
    byte progress;
    byte stageStep;
    int counter;
    int length;
    int mode;
    byte phase;
    byte subPhase;
    byte menuState;
    byte selection;
    byte blockReason;
    short[] hintTimers;
    int side;
    int unit;
    int other;
    int choice;
    int quota;
    int roll;
    int rampTime;
    int deltaX;
    int deltaY;
    int homeRect;
    int lockState;
    byte focusX;
    byte focusY;
    int extraCount;
    int spareCount;
    int tallyCount;
    int bonusCount;
    int stockCount;
    int spendCount;
    int reserveCount;
    byte hintGate;
    byte[] slots;
    byte slotCount;
    byte route;
    byte routeStep;
    byte pendingSpot;
    byte intruder;
    byte waveFlags;
    int nextWave;
    int waveStart;
    int spot;
    int temp;
    int count;
    int row;
    int word;
    int bits;
    int width;
    int[] widthMasks = new int[26];
    byte maskLayer;
    byte[] cellInfo;

    // Checks the defensive buildings of the current level and fills an empty spawn spot.
    private void updateDefenses() {
        if ((game.tick & 0x1f) != 0 && game.tick % (tables[tableIndex[241] + game.level] * 10) != 0) {
            return;
        }
        spot = tables[tableIndex[247] + game.level] & 0xff;
        while (spot < (tables[tableIndex[247] + game.level + 1] & 0xff)) {
            temp = -board[tables[tableIndex[246] + spot]][tables[tableIndex[245] + spot]];
            if (temp >= 31 && temp <= 60) {
                if (units[8749 + temp] == tables[tableIndex[243] + spot] && units[8505 + temp] > 0 && units[8627 + temp] == 0) {
                    if ((game.tick & 0x1f) == 0) {
                        if (units[8505 + temp] < units[8566 + temp] / 4) {
                            game.alertBuilding(temp, false);
                        }
                    } else if (units[9115 + temp] < tables[tableIndex[244] + spot]) {
                        game.alertBuilding(temp, true);
                    }
                }
            } else if (temp == 0 && (game.tick & 0x1f) != 0 && pendingSpot == -1) {
                pendingSpot = (byte) spot;
            }
            spot++;
        }
        if (pendingSpot != -1) {
            unit = tables[tableIndex[243] + (pendingSpot & 0xff)];
            if (game.produceUnit((byte) 1, tables[tableIndex[138] + 416 + tables[tableIndex[243] + (pendingSpot & 0xff)]], tables[tableIndex[245] + (pendingSpot & 0xff)],
                    tables[tableIndex[246] + (pendingSpot & 0xff)], 3, true, -1) > 0) {
                pendingSpot = -1;
            }
        }
    }

    // Schedules enemy waves and drives the units of the current side.
    private void updateWaves() {
        if (nextWave < game.tick) {
            nextWave = (tables[tableIndex[214] + game.level] - tables[tableIndex[215] + game.level] * game.difficulty) * 100;
            nextWave = game.tick + nextWave / 4 + game.random(16777215, nextWave * 3 / 2);
        }
        if (progress >= tables[tableIndex[217] + game.level]) {
            if ((game.tick & 0x3f) == 25) {
                temp = tableIndex[218] + game.level * 4;
                intruder = -1;
                unit = 1;
                while (unit <= 50) {
                    if (units[1919 + unit] > 0 && units[1414 + unit] >= 12 && units[0 + unit] >= tables[temp]
                            && units[101 + unit] >= tables[temp + 1] && units[0 + unit] <= tables[temp + 2]
                            && units[101 + unit] <= tables[temp + 3]) {
                        intruder = (byte) unit;
                        other = 51;
                        while (other <= 100) {
                            if (units[1919 + other] > 0 && units[1414 + other] >= 12 && (units[7979 + other] & 0x40) == 0) {
                                units[7979 + other] |= 0x20;
                            }
                            other++;
                        }
                        break;
                    }
                    unit++;
                }
            }
            unit = side * 50 + 1 + 0;
            while (unit <= (side + 1) * 50) {
                temp = (byte) (unit - side * 50 - 1);
                if (units[1919 + unit] > 0 && units[1414 + unit] >= 12) {
                    if ((units[7979 + unit] & 0x40) != 0) {
                        if (routeStep < 0 && (units[7979 + unit] & 2) != 0 && cellValue(units[0 + unit], units[101 + unit], 0) < 29
                                && units[202 + unit] == 0 && units[303 + unit] == 0) {
                            units[3131 + unit] = units[8384];
                            units[3232 + unit] = units[8445];
                            startAction(1);
                        }
                    } else {
                        updateDefender();
                    }
                } else if ((game.tick & 0x3f) == (unit & 0x1f) && slots[temp] < slotCount) {
                    // hand the slot of a missing unit to a living unit without one
                    count = side * 50 + 1;
                    while (count <= (side + 1) * 50) {
                        if (slots[count - side * 50 - 1] >= slotCount && units[1919 + count] > 0 && units[1414 + count] >= 12) {
                            slots[count - side * 50 - 1] = slots[temp];
                            slots[temp] = slotCount;
                            break;
                        }
                        count++;
                    }
                }
                unit++;
            }
        }
        if (intruder < 0 && game.level != 3 && game.tick == nextWave) {
            waveStart = nextWave;
            launchWave();
        }
        if (routeStep >= 0 && (game.tick & 0xf) == 0) {
            advanceRoute();
        }
        count = -1;
    }

    private void updateDefender() {
        if (intruder < 0) {
            if (slots[temp] < slotCount) {
                choice = tables[tableIndex[221 + game.level] + slotCount * 3 + slots[temp]];
                choice = game.level >= 4 && game.difficulty != 0 && (temp >= tables[tableIndex[242] + game.level] || choice != 2) ? choice == 0 ? 4 : 5 : choice;
                if (units[6565 + unit] != choice) {
                    units[6565 + unit] = (byte) choice;
                }
            } else if (units[6565 + unit] == 9) {
                assignTask(-1);
            }
        }
        if ((game.tick & 0xf) != (unit & 0xf)) {
            return;
        }
        int outside;
        if ((outside = units[0 + unit] >= tables[homeRect] && units[101 + unit] >= tables[homeRect + 1] && units[0 + unit] <= tables[homeRect + 2]
                && units[101 + unit] <= tables[homeRect + 3] ? 0 : 1) != 0 && tables[tableIndex[41] + units[2828 + unit]] == 0
                && units[6161 + unit] == 0 && (game.level != 5 || game.tick > 120)) {
            units[3131 + unit] = tables[tableIndex[233] + game.level];
            units[3232 + unit] = tables[tableIndex[234] + game.level];
            units[6161 + unit] = 2;
        }
        if (intruder < 0 && outside == 0) {
            if (slots[temp] < slotCount) {
                if ((units[2828 + unit] == 69 || units[2828 + unit] == 84 && units[3939 + unit] == 69)
                        && tables[tableIndex[42] + tables[tableIndex[41] + units[6464 + unit]]] != 2 && units[6161 + unit] == 0 && (units[6262 + unit]
                        != tables[tableIndex[221 + game.level] + slotCount + slots[temp]]
                        || units[6363 + unit] != tables[tableIndex[221 + game.level] + slotCount * 2 + slots[temp]])) {
                    units[6262 + unit] = tables[tableIndex[221 + game.level] + slotCount + slots[temp]];
                    units[6363 + unit] = tables[tableIndex[221 + game.level] + slotCount * 2 + slots[temp]];
                    units[6464 + unit] = tables[tableIndex[221 + game.level] + slots[temp]];
                    return;
                }
            } else if (units[2828 + unit] == 69 || units[2828 + unit] == 84 && units[3939 + unit] == 69 || tables[tableIndex[41]
                    + units[2828 + unit]] >= 13 && tables[tableIndex[41] + units[2828 + unit]] <= 15
                    && board[units[101 + unit]][units[0 + unit]] == unit) {
                other = tables[tableIndex[212 + game.difficulty] + game.level];
                choice = (unit & 3) == 0 && game.level >= 4 ? 2 : units[1717 + unit] >= units[1616 + unit] ? 0 : 1;
                if (units[fieldOffsets[tables[tableIndex[107] + choice]] + unit] < other) {
                    if (canAfford(tables[tableIndex[114] + choice])) {
                        setOrder(unit, tables[tableIndex[114] + 3 + choice]);
                        units[6161 + unit] = 3;
                        return;
                    }
                    returnHome();
                    return;
                }
                returnHome();
            }
        }
    }

    // Sends the current unit back to the home point when it is too far away.
    private void returnHome() {
        if (board[units[101 + unit]][units[0 + unit]] != unit) {
            units[6161 + unit] = 2;
            return;
        }
        deltaX = units[0 + unit] - tables[tableIndex[233] + game.level];
        deltaY = units[101 + unit] - tables[tableIndex[234] + game.level];
        if (deltaX < -5 || deltaX > 5 || deltaY < -5 || deltaY > 5) {
            units[6262 + unit] = tables[tableIndex[233] + game.level];
            units[6363 + unit] = tables[tableIndex[234] + game.level];
            setOrder(unit, (byte) 69);
            units[6464 + unit] = 69;
        }
    }

    private void assignTask(int task) {
        if (units[2828 + unit] > 9 && (units[2828 + unit] < 44 || units[2828 + unit] > 50)) {
            if (board[units[101 + unit]][units[0 + unit]] != unit) {
                setOrder(unit, (byte) 59);
                units[6161 + unit] = 3;
                return;
            }
            if (units[202 + unit] == 0 && units[303 + unit] == 0) {
                setOrder(unit, (byte) (task >= 0 ? 44 + task : 50));
                if (canAfford(6)) {
                    startAction(2);
                    return;
                }
                setOrder(unit, (byte) 69);
            }
            return;
        }
    }

    // Picks idle units of the current side for an attack wave and spawns the missing ones.
    private void launchWave() {
        count = 0;
        if (game.level >= 7 && game.tick < rampTime / 7) {
            return;
        }
        choice = clamp(tables[tableIndex[206 + game.difficulty] + game.level] + game.tick / tables[tableIndex[210 + game.difficulty] + game.level] / 1000, 0,
                tables[tableIndex[208 + game.difficulty] + game.level]);
        choice = choice / 2 + game.random(16777215, choice + 1);
        quota = tables[tableIndex[212 + game.difficulty] + game.level];
        if (game.tick < rampTime && (game.level != 0 || stageStep < 11)) {
            if (game.level == 0 && (game.options & 1) == 1) {
                return;
            }
            quota = quota / (3 - game.difficulty) + quota * game.tick / rampTime / 2;
        }
        roll = game.random(65535, 10);
        unit = side * 50 + 1;
        while (unit <= (side + 1) * 50) {
            if (units[1919 + unit] > 0 && units[1414 + unit] >= 12 && slots[unit - side * 50 - 1] >= slotCount
                    && (units[7979 + unit] & 0x40) == 0 && units[6565 + unit] != 9
                    && (units[1515 + unit] != 1 || (waveFlags & 0x80) == 0)
                    && (units[1717 + unit] >= quota / 2 || units[1616 + unit] >= quota / 2 || units[7575 + unit] >= quota / 2)
                    && (roll < 2 || units[7575 + unit] <= 3)) {
                units[7979 + unit] |= 0x40;
                units[1717 + unit] = (byte) clamp(units[1717 + unit], 0, quota);
                units[1616 + unit] = (byte) clamp(units[1616 + unit], 0, quota);
                if (game.tick < rampTime) {
                    units[1919 + unit] = units[6767 + unit] = (byte) (units[6767 + unit] / 2 + units[6767 + unit] * game.tick / (rampTime * 2));
                }
                count++;
                if (count >= choice) {
                    break;
                }
            }
            unit++;
        }
        waveFlags &= 0x7f;
        spawnGroup(choice - count, tables[tableIndex[233] + game.level], tables[tableIndex[234] + game.level], (byte) side, (byte) 0);
        route = (byte) game.random(65535, tables[tableIndex[235] + game.level]);
        routeStep = 0;
    }

    // Moves the wave to the next point of its route once its units have arrived.
    private void advanceRoute() {
        int allArrived = 1;
        count = 0;
        unit = side * 50 + 1;
        while (unit <= (side + 1) * 50) {
            if (units[1919 + unit] > 0 && units[1414 + unit] >= 12 && (units[7979 + unit] & 0x40) != 0) {
                count++;
                if (board[units[101 + unit]][units[0 + unit]] != unit) {
                    allArrived = 0;
                    units[2828 + unit] = 87;
                    units[6161 + unit] = 3;
                } else {
                    if (units[6161 + unit] == 0) {
                        temp = tableIndex[239] + (tables[tableIndex[240] + game.level] & 0xff) + tables[tableIndex[237] + tables[tableIndex[238] + game.level] + route]
                                + routeStep * 2;
                        units[6262 + unit] = units[3131 + unit] = tables[temp];
                        units[6363 + unit] = units[3232 + unit] = tables[temp + 1];
                        units[6161 + unit] = 3;
                        units[2828 + unit] = 69;
                    } else {
                        allArrived = 0;
                    }
                    if (allArrived != 0 && cellValue(units[0 + unit], units[101 + unit], 0) > 69) {
                        allArrived = 0;
                    }
                }
            }
            unit++;
        }
        if (allArrived != 0 || waveStart + (routeStep + 1) * 150 < game.tick) {
            routeStep++;
        }
        if (count == 0 || routeStep >= tables[tableIndex[236] + tables[tableIndex[238] + game.level] + route]) {
            routeStep = -1;
        }
    }

    final void spawnGroup(int amount, int x, int y, byte owner, byte behavior) {
        loop = 0;
        while (loop < amount) {
            int cx = x;
            int cy = y;
            if (board[cy][cx] != 0) {
                unit = 0;
                findFreeCell(1, 127, cx, cy);
                cx = units[3131];
                cy = units[3232];
            }
            if ((spawned = game.createUnit(owner, (byte) cx, (byte) cy, (byte) 20, (byte) 0)) > 0) {
                units[6565 + spawned] = behavior;
                if (count >= 0 && owner == 1) {
                    unit = spawned;
                    units[fieldOffsets[16 + (spawned & 1)] + spawned] = (byte) quota;
                    setupUnit();
                    units[7979 + spawned] |= 0x40;
                }
            }
            loop++;
        }
    }

    final void refreshAll() {
        loop = 1;
        while (loop <= 60) {
            game.refreshBuilding(loop, false);
            loop++;
        }
        loop = 1;
        while (loop <= 100) {
            if (units[1919 + loop] != 0) {
                game.refreshUnit((byte) loop);
                placeOnBoard(loop);
            }
            loop++;
        }
        loop = 0;
        while (loop < 22) {
            refreshGroup(loop);
            loop++;
        }
    }

    final void refreshEnemies() {
        loop = 51;
        while (loop <= 100) {
            if (units[1919 + loop] != 0) {
                game.refreshUnit((byte) loop);
                placeOnBoard(loop);
            }
            loop++;
        }
        loop = 0;
        while (loop < 22) {
            refreshGroup(loop);
            loop++;
        }
    }

    // Sets the mask bits of a round area; row widths come from the tables.
    final void markCircle(int x, int y, int radius) {
        row = 0;
        while (row <= radius << 1) {
            if (y - radius + row >= 0) {
                if (y - radius + row >= game.mapHeight) {
                    return;
                }
                width = tables[tableIndex[54] + (tables[tableIndex[55] + radius] & 0xff) + row];
                markRow(x - (width >> 1), y - radius + row, width);
            }
            row++;
        }
    }

    final void markRect(int x, int y, int rectWidth, int rectHeight) {
        row = 0;
        while (row < rectHeight) {
            if (y + row >= 0) {
                if (y + row >= game.mapHeight) {
                    return;
                }
                markRow(x, y + row, rectWidth);
            }
            row++;
        }
    }

    // Sets rowWidth bits starting at x in row y, spread over three 32-bit words.
    private void markRow(int x, int y, int rowWidth) {
        word = 0;
        while (word < 3) {
            bits = 0;
            if (x >= word << 5) {
                if (x < word + 1 << 5) {
                    bits = widthMasks[rowWidth] << x - (word << 5);
                }
            } else if (x + rowWidth >= word << 5) {
                bits = widthMasks[rowWidth] >> (word << 5) - x;
            }
            if (bits != 0) {
                game.fogMasks[maskLayer][word][y] |= bits;
            }
            word++;
        }
    }

    private void inspectCell(int x, int y, int parity, int fromBoard) {
        byte cell = board[y][x];
        if (fromBoard == 0) {
            cell = units[4747 + unit];
        }
        if (parity != 0 || (game.fogMasks[0][x >> 5][y] >> (x & 0x1f) & 1) != 0) {
            for (byte kind = 0; kind < 7; kind++) {
                if (cell >= tables[tableIndex[89] + 0 + kind] && cell <= tables[tableIndex[89] + 7 + kind]) {
                    if (parity == 0 && kind == 1 && (game.fogMasks[1][x >> 5][y] >> (x & 0x1f) & 1) == 0) {
                        setCellInfo(0, 0, parity);
                        break;
                    }
                    setCellInfo(cell, kind, parity);
                    break;
                }
            }
        } else {
            setCellInfo(0, 0, parity);
        }
        if ((cellInfo[0] == 1 || cellInfo[0] == 2) && units[fieldOffsets[tables[tableIndex[78] + 0 + cellInfo[0]]] + cellInfo[2]] <= 0) {
            setCellInfo(-126, 6, parity);
        }
    }

    // Fills cellInfo with kind, value, index and the parity bit of the given cell value.
    private void setCellInfo(int value, int kind, int parity) {
        cellInfo[0] = (byte) kind;
        cellInfo[2] = (byte) (value * tables[tableIndex[90] + 0 + kind] + tables[tableIndex[90] + 7 + kind]);
        cellInfo[1] = units[fieldOffsets[tables[tableIndex[91] + kind]] + cellInfo[2]];
        if (tables[tableIndex[92] + kind] < 127) {
            cellInfo[3] = (byte) ((cellInfo[2] - (cellInfo[0] != 1 && cellInfo[0] != 2 ? 0 : 1)) / tables[tableIndex[92] + kind] + parity & 1);
            return;
        }
        cellInfo[3] = 0;
    }

    // Returns the reason code why the current unit cannot use the inspected cell, or -1.
    private byte blockingReason() {
        if (cellInfo[3] == 0) {
            if (cellInfo[0] == 2) {
                if (cellInfo[1] != 10 && units[1414 + unit] < 12) {
                    return 11;
                }
                if (cellInfo[1] == 2 && units[8627 + cellInfo[2]] == 0 && units[9237 + cellInfo[2]] > 1 && units[2828 + unit] != 111) {
                    return 13;
                }
                if (units[8627 + cellInfo[2]] != 1 && units[8627 + cellInfo[2]] != 2) {
                    if (cellInfo[1] == 1 && tables[tableIndex[77] + units[6565 + unit]] != -1) {
                        return 6;
                    }
                    if (cellInfo[1] == 5 && tables[tableIndex[77] + units[6565 + unit]] < 0) {
                        return 7;
                    }
                    if (cellInfo[1] == 10 && units[1414 + unit] >= 11) {
                        return 9;
                    }
                    if (cellInfo[1] == 3 && unit != unitRefs[0][17]) {
                        return 10;
                    }
                    if (units[8810 + cellInfo[2]] > 0 && units[8810 + cellInfo[2]] != unit) {
                        blockReason = 7;
                    }
                } else {
                    blockReason = 8;
                }
            } else if (cellInfo[0] == 3 && cellInfo[1] == 5 && units[6565 + unit] != 2) {
                return 8;
            }
        }
        return -1;
    }

    final void triggerHint(byte hint, int x, int y) {
        if (x > 50) {
            return;
        }
        if (game.level < tables[tableIndex[293] + hint]) {
            return;
        }
        if (hintTimers[tables[tableIndex[292] + hint]] < 0) {
            hintTimers[tables[tableIndex[292] + hint]] = 0;
            if (hint != 4 && hint != 5 && hintGate >= 50 || (hint == 4 || hint == 5)
                    && (focusX < game.viewX || focusX >= game.viewX + game.viewWidth || focusY < game.viewY || focusY >= game.viewY + game.viewHeight)) {
                game.showHint(hint, (byte) x, (byte) y);
            }
        }
    }

    private void updateHintTimers() {
        loop = 0;
        while (loop < 6) {
            if (game.mode != 1) {
                hintTimers[loop] = fieldOffsets[sectionStarts[2] + loop];
            } else {
                if (hintTimers[loop] >= 0) {
                    hintTimers[loop]++;
                }
                if (hintTimers[loop] >= fieldOffsets[sectionStarts[2] + loop]) {
                    hintTimers[loop] = -1;
                }
            }
            loop++;
        }
    }

    // Rebuilds the per-group linked lists of members sorted into 16x16 map cells.
    final void rebuildBuckets() {
        for (int i = 0; i < 5; i++) {
            for (int cellRow = 0; cellRow < 6; cellRow++) {
                for (int cellCol = 0; cellCol < 6; cellCol++) {
                    bucketHeads[i][cellRow][cellCol] = -1;
                }
            }
        }
        for (int i = 0; i < 5; i++) {
            for (int member = tables[tableIndex[115] + i]; member <= tables[tableIndex[116] + i]; member++) {
                if (units[fieldOffsets[tables[tableIndex[117] + i]] + member] > 0 && (i > 1
                        || board[units[fieldOffsets[tables[tableIndex[118] + i] + 1] + member]][units[fieldOffsets[tables[tableIndex[118] + i]] + member]] == member
                        || units[2828 + member] == 93 || units[2828 + member] == 92 || units[2828 + member] == 106)) {
                    int cellX = units[fieldOffsets[tables[tableIndex[118] + i]] + member] >> 4;
                    int cellY = units[fieldOffsets[tables[tableIndex[118] + i] + 1] + member] >> 4;
                    int slot = member - tables[tableIndex[115] + i];
                    bucketNext[i][slot] = bucketHeads[i][cellY][cellX];
                    bucketHeads[i][cellY][cellX] = (byte) slot;
                }
            }
        }
    }
}
