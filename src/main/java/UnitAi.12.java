public final class UnitAi {
    GameCanvas game;
    byte[] cells;
    byte[][][] layers;
    short[][] counters;
    byte[] lookup;
    short[] offsets;
    short[] extraOffsets;
    short[] extraValues;
    byte[][] board;
    byte[] spareBytes;
    byte[] tempBytes;
    byte[][][] stateLayers;
    byte[] stateBytes;
    int stateValue;
    byte phase4;
    byte sameDir;
    int tally;
    byte stepByte;
    byte flagByte;
    byte modeByte;
    int side;
    int unit;
    int bucket;
    int chosenSlot;
    int budget;
    int bonus;
    boolean activeFlag;
    byte posX;
    byte posY;
    byte distance;
    byte bestDistance;
    int abilities;
    byte[][] candidates;
    byte dirB;
    int acc;
    int total;
    int limit;
    int span;
    int depth;
    int weight;
    int score;
    int reserve;
    int spare;
    int entryIndex;
    byte fillA;
    byte colSpan;
    int orderIndex;
    int orderSlot;
    int orderStep;
    byte levelCap;
    byte fillB;
    byte fillC;
    byte alertLevel;
    byte fillF;
    int deltaA;
    int deltaC;
    int deltaD;

    private boolean tryTriggerEvent() {
        if (phase4 < lookup[offsets[291] + this.game.currentTribe] && (this.game.currentTribe == 3 || cells[1919 + counters[0][17]] > 0 && cells[1414 + counters[0][17]] >= 12)) {
            abilities = lookup[offsets[287] + lookup[offsets[288] + this.game.currentTribe] + phase4];
            if (counters[1][11] <= 0 && abilities == 3 && bonus == 1000000) {
                bonus = this.game.frameCounter;
            }

            if (abilities >= 3 && abilities <= 9) {
                if (abilities == 7) {
                    if (this.game.currentTribe == 3 && phase4 == 2 && colSpan < 50) return false;
                    entryIndex = 1;

                    while (entryIndex <= 50) {
                        if (cells[1919 + entryIndex] > 0 && cells[1414 + entryIndex] >= 12 && cells[202 + entryIndex] == 0 && cells[303 + entryIndex] == 0) {
                            applyBonus(entryIndex, 0, cells[0 + entryIndex], cells[101 + entryIndex]);
                            if (phase4 >= 50) {
                                if (this.game.currentTribe == 3) {
                                    entryIndex = 0;

                                    while (entryIndex < 5) {
                                        if (this.game.enemyBytes[entryIndex] != 0) {
                                            applyMove(this.game.enemyBytes[entryIndex], true);
                                        }

                                        ++entryIndex;
                                    }
                                }

                                return true;
                            }
                        }

                        ++entryIndex;
                    }
                } else if (abilities == 3 && this.game.frameCounter - bonus > 40 || bonus > 2 && abilities == 4 || this.game.frameCounter - bonus > (this.game.currentTribe < 2 ? 30 : 120) && abilities == 5 || abilities == 6 && counters[1][14] < 5 || abilities == 8 && cells[8536] == 0) {
                    if (this.game.currentTribe < 2) {
                        dirB = (byte) (abilities == 4 ? 3 : 0);
                    }

                    if (abilities == 8) {
                        this.game.applyPairB(58, 30);
                        this.game.animPhase = 1;
                        spawnUnits(3, 57, 30, (byte) 0, (byte) 9);
                        this.game.animPhase = 2;
                        abilities = 1;

                        while (true) {
                            if (abilities >= 9) {
                                this.game.createUnit((byte) 0, (byte) 56, (byte) 30, (byte) 2, (byte) 0);
                                this.game.createUnit((byte) 0, (byte) 55, (byte) 31, (byte) 2, (byte) 0);
                                counters[0][19] -= 5;
                                break;
                            }

                            if (cells[1919 + abilities] > 0) {
                                if (cells[1515 + abilities] == 0) {
                                    if (this.game.enemyBytes[4] < 1) {
                                        this.game.enemyBytes[4] = (byte) abilities;
                                    }
                                } else if (this.game.enemyBytes[2] < 1) {
                                    this.game.enemyBytes[2] = (byte) abilities;
                                } else if (this.game.enemyBytes[3] < 1) {
                                    this.game.enemyBytes[3] = (byte) abilities;
                                }

                                cells[606 + abilities] = (byte) (3 + (cells[1515 + abilities] << 2));
                            }

                            ++abilities;
                        }
                    } else if (abilities == 6) {
                        spawnUnits(8, 21, 72, (byte) 1, (byte) 3);
                        spawnUnits(8, 21, 75, (byte) 1, (byte) 3);
                        abilities = 51;

                        while (abilities <= 100) {
                            if (cells[1919 + abilities] > 0) {
                                cells[6161 + abilities] = 2;
                                cells[4747 + abilities] = -1;
                                cells[3131 + abilities] = cells[8384];
                                cells[3232 + abilities] = cells[8445];
                            }

                            ++abilities;
                        }
                    } else if (this.game.currentTribe == 5) {
                        collectCandidates(0, 0, 1);
                    } else {
                        rankCandidates(this.game.currentTribe == 2);
                        abilities = 0;

                        while (abilities < 4) {
                            this.game.enemyBytes[abilities + 1] = candidates[abilities][0] != 0 ? candidates[abilities][0] : candidates[0][0];
                            ++abilities;
                        }
                    }

                    this.game.applyIndex(lookup[offsets[286] + lookup[offsets[288] + this.game.currentTribe] + phase4]);
                    phase4 += 50;
                    return true;
                }
            }
        }

        return false;
    }

    private void updateOrderState() {
        if (counters[1][14] > 0 || (lookup[offsets[279] + this.game.currentTribe] & 1) == 0) {
            if ((counters[0][11] <= 0 || cells[8506] <= 0 && (lookup[offsets[279] + this.game.currentTribe] & 2) != 0) && this.game.actionCooldown == 0) {
                this.game.actionCooldown = 50;
            }
        } else if (this.game.actionCooldown == 0) {
            this.game.actionCooldown = 1;
        }

        if (counters[1][14] <= 4 && counters[1][11] <= 0) {
            switch (this.game.currentTribe) {
                case 2:
                    if (phase4 < 2) {
                        phase4 = 2;
                    }
                    break;
                case 5:
                    if (this.game.actionCooldown != 0) {
                        if (this.game.actionCooldown == 20) {
                            this.game.actionCooldown = 0;
                            this.game.advanceStage();
                        }
                    } else {
                        this.game.actionCooldown = 1;
                    }
            }
        }

    }

    private void runWaveTimer() {
        if ((this.game.animFrame2 & 1) == 1 && this.game.currentTribe < 2 && sameDir < lookup[offsets[294] + phase4] && !this.game.canHeal) {
            if (fillA < 120 - lookup[offsets[298] + sameDir]) {
                switch (lookup[offsets[296] + sameDir]) {
                    case 1:
                        for (unit = 1; unit <= 30; ++unit) {
                            if (!this.game.dirty && cells[8505 + unit] > 0 && cells[8749 + unit] == lookup[offsets[297] + sameDir]) {
                                fillA = (byte) (120 - lookup[offsets[298] + sameDir]);
                                break;
                            }
                        }
                        if (fillA < 120 - lookup[offsets[298] + sameDir]) {
                            fillA = 0;
                        }
                        break;
                    case 2:
                        for (unit = 1; unit <= 50; ++unit) {
                            if (cells[1919 + unit] > 0 && lookup[offsets[41] + cells[2828 + unit]] == lookup[offsets[297] + sameDir]) {
                                fillA = (byte) (120 - lookup[offsets[298] + sameDir]);
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                    case 4:
                        if (counters[1][11] == 0 && this.game.enemyVisible) {
                            fillA = (byte) (120 - lookup[offsets[298] + sameDir]);
                        }
                }
            }

            if ((this.game.frameCounter & 7) == 0) {
                ++fillA;
            }

            if (fillA >= (lookup[offsets[296] + sameDir] == 0 ? lookup[offsets[298] + sameDir] : 120)) {
                fillA = 0;
                collectCandidates(0, 0, 3);
                this.game.applyIndex(lookup[offsets[295] + sameDir]);
                ++sameDir;
                if (sameDir == 11) {
                    deltaA = this.game.frameCounter + 500;
                }
            }
        }

    }

    private void applyMove(int unitIndex, boolean save) {
        cells[3131 + unitIndex] = cells[0 + unitIndex];
        cells[3232 + unitIndex] = cells[101 + unitIndex];
        if ((cells[2929 + unitIndex] & 255) <= 7 && (cells[1111 + unitIndex] & 15) < (lookup[offsets[15] + (cells[606 + unitIndex] & 1) * 9 + cells[1010 + unitIndex] - cells[7777 + unitIndex]] + 1) / 2 && cells[1313 + unitIndex] >= 0 && cells[808 + unitIndex] > 0) {
            cells[3131 + unitIndex] += lookup[offsets[1] + cells[606 + unitIndex]];
            cells[3232 + unitIndex] += lookup[offsets[1] + 8 + cells[606 + unitIndex]];
        }

        cells[808 + unitIndex] = 0;
        if (save) {
            cells[6262 + unitIndex] = cells[3131 + unitIndex];
            cells[6363 + unitIndex] = cells[3232 + unitIndex];
            setUnitType(unitIndex, (byte) 69);
        }

    }

    final void resetCounters() {
        for (bucket = 0; bucket < 12; ++bucket) {
            this.game.keyBuffer[bucket] = lookup[offsets[113] + (this.game.currentTribe < 4 ? 0 : (this.game.currentTribe == 4 ? 12 : 24)) + bucket];
        }

        if (this.game.currentTribe > 4) {
            return;
        }

        for (bucket = lookup[offsets[302] + this.game.currentTribe]; bucket < lookup[offsets[302] + this.game.currentTribe + 1] && this.game.frameCounter >= lookup[offsets[299] + bucket] * 100; ++bucket) {
            ++this.game.keyBuffer[lookup[offsets[300] + bucket]];
        }

    }

    final void updateHintState() {
        if (this.game.phase == 1 && colSpan < 50) {
            this.game.spawnCount = 2;
        } else if (!this.game.enemyVisible && !this.game.enemyDead && (fillC < 0 || fillC != lookup[offsets[236] + lookup[offsets[238] + this.game.currentTribe] + fillB] - 1) || this.game.phase != 1) {
            this.game.spawnCount = 0;
        } else {
            this.game.spawnCount = 1;
        }

    }

    private void checkCollisions() {
        for (side = 0; side < 2; ++side) {
            for (unit = side * 50 + 1; unit <= (side + 1) * 50; ++unit) {
                if (cells[3232 + unit] == cells[9783 + entryIndex] && (cells[3131 + unit] == cells[9733 + entryIndex] || cells[2828 + unit] == 13) && cells[2828 + unit] >= 10 && cells[2828 + unit] <= 16) {
                    if (cells[4444 + unit] >= 0) {
                        cells[4444 + unit] = -1;
                        cells[808 + unit] = 0;
                    }

                    if ((cells[2828 + unit] == 16 || cells[2828 + unit] == 12) && cells[3636 + unit] > 0) {
                        setUnitType(unit, lookup[offsets[160] + cells[2828 + unit]]);
                        resolveTurn();
                    }
                }
            }
        }

    }

    private void handleUnitAction() {
        if (cells[2828 + unit] >= 10 && cells[2828 + unit] <= 16 && cells[2828 + unit] != 11 && cells[2828 + unit] != 14) {
            cells[3131 + unit] = cells[6262 + unit];
            cells[3232 + unit] = cells[6363 + unit];
            if (isBlocked(board[cells[6363 + unit]][cells[6262 + unit]])) {
                updateUnit(1);
            } else if (!findNearestTarget(false)) {
                if (cells[3636 + unit] > 0) {
                    setUnitType(unit, lookup[offsets[160] + cells[2828 + unit]]);
                    resolveTurn();
                } else if (cells[2828 + unit] == 12 || cells[2828 + unit] == 16) {
                    setUnitType(unit, (byte) 60);
                    cells[6464 + unit] = 12;
                    cells[4444 + unit] = 0;
                }
            }
        } else {
            scanCells(0, 19, clamp(cells[0 + unit] + -3 + this.game.nextRandom(255, 6), 0, this.game.mapWidth - 1), clamp(cells[101 + unit] + -3 + this.game.nextRandom(255, 6), 0, this.game.mapHeight - 1));
        }

    }

    private boolean findNearestTarget(boolean flag) {
        byte bx = 0;
        byte by = 0;
        bestDistance = 12;
        entryIndex = 0;

        while (entryIndex < 50) {
            if (cells[9833 + entryIndex] != 0) {
                this.posX = (byte) (cells[9733 + entryIndex] - cells[(flag ? 0 : 6262) + unit]);
                this.posY = (byte) (cells[9783 + entryIndex] - cells[(flag ? 101 : 6363) + unit]);
                this.distance = (byte) (lookup[offsets[53] + (this.posY > -12 && this.posY < 12 ? 12 + this.posY : 0) * 25 + (this.posX > -12 && this.posX < 12 ? 12 + this.posX : 0)] / 10);
                if (this.distance <= (flag ? cells[4949 + unit] : 9) && this.distance < bestDistance && isBlocked((byte) (-entryIndex - 61))) {
                    bx = cells[9733 + entryIndex];
                    by = cells[9783 + entryIndex];
                    bestDistance = this.distance;
                }
            }

            ++entryIndex;
        }

        if (bestDistance < 12) {
            cells[3131 + unit] = bx;
            cells[3232 + unit] = by;
            updateUnit(2);
            return true;
        } else {
            return false;
        }
    }

    private int linkAssignedUnits(int i) {
        orderIndex = 0;

        while (orderIndex < 10) {
            if (this.game.buildingData[side][orderIndex][11] > 0) {
                unit = cells[8810 + this.game.buildingData[side][orderIndex][11]];
                if (unit > 0 && cells[2828 + unit] == 58 && cells[1313 + unit] >= 0) {
                    orderSlot = 0;

                    while (orderSlot < 10 && this.game.buildingData[side][orderIndex][orderSlot] <= 0) {
                        ++orderSlot;
                    }

                    if (orderSlot != 10) {
                        setUnitType(unit, lookup[offsets[86] + orderSlot]);
                        if (board[cells[101 + unit]][cells[0 + unit]] == unit) {
                            resolveTurn();
                        } else {
                            cells[6161 + unit] = 3;
                        }

                        this.game.buildingData[side][orderIndex][10] = (byte) orderSlot;
                    }
                }
            }

            ++orderIndex;
        }

        orderIndex = side * 30 + 1;

        while (orderIndex <= (side + 1) * 30) {
            if (cells[8505 + orderIndex] > 0 && cells[8749 + orderIndex] == 8 && cells[8810 + orderIndex] >= 1) {
                unit = cells[8810 + orderIndex];
                if (cells[2828 + unit] == 57 && cells[1313 + unit] >= 0 && cells[2929 + unit] != -109 && (cells[8932 + orderIndex] == 1 || board[cells[101 + unit]][cells[0 + unit]] == unit)) {
                    orderSlot = 0;

                    while (orderSlot < 30 && this.game.inventory[side][0][orderSlot] != orderIndex && this.game.inventory[side][0][orderSlot] != 0) {
                        ++orderSlot;
                    }

                    if (orderSlot < 30 && this.game.inventory[side][0][orderSlot] != 0) {
                        if (this.game.inventory[side][2][orderSlot] < 0) {
                            // drop the cancelled entry by shifting the rest down, then recheck this index
                            while (orderSlot < 29) {
                                for (orderStep = 0; orderStep < 5; ++orderStep) {
                                    this.game.inventory[side][orderStep][orderSlot] = this.game.inventory[side][orderStep][orderSlot + 1];
                                }

                                ++orderSlot;
                            }

                            this.game.inventory[side][0][29] = 0;
                            --orderIndex;
                        } else {
                            setUnitType(unit, lookup[offsets[87] + this.game.inventory[side][1][orderSlot]]);
                            cells[4040 + unit] = (byte) orderIndex;
                            cells[7979 + unit] = (byte) (cells[7979 + unit] & 239);
                            if (board[cells[101 + unit]][cells[0 + unit]] == unit) {
                                resolveTurn();
                            } else {
                                cells[6161 + unit] = 3;
                            }

                            cells[9237 + orderIndex] = 1;
                        }
                    }
                }
            }

            ++orderIndex;
        }

        return i;
    }

    private void processAssignment(boolean flag) {
        orderIndex = 0;

        while (orderIndex < 10) {
            if (this.game.buildingData[side][orderIndex][11] > 0 && unit == cells[8810 + this.game.buildingData[side][orderIndex][11]]) {
                orderSlot = this.game.buildingData[side][orderIndex][10];
                if (!flag) {
                    cells[3535 + unit] = (byte) (lookup[offsets[88] + orderSlot] - 5 + 8);
                    cells[3636 + unit] = 1;
                    break;
                }

                if (cells[2828 + unit] == 26) {
                    ++counters[side][lookup[offsets[88] + orderSlot]];
                    this.game.applyCount(cells[4444 + unit]);
                } else {
                    orderStep = 0;

                    while (orderStep < 30 && (this.game.pendingOrders[0][orderStep] != this.game.buildingData[side][orderIndex][11] || this.game.pendingOrders[2][orderStep] != cells[3131 + unit] || this.game.pendingOrders[3][orderStep] != cells[3232 + unit])) {
                        ++orderStep;
                    }

                    board[cells[3232 + unit]][cells[3131 + unit]] = (byte) (-111 - side * 3 * 2 - orderSlot + 6);
                    this.game.markVisible(cells[3131 + unit], cells[3232 + unit], 1, 1);
                    this.game.pendingOrders[0][orderStep] = 0;
                    if (side == 1) {
                        ++fillF;
                    }
                }

                if (this.game.buildingData[side][orderIndex][orderSlot] > 0) {
                    --this.game.buildingData[side][orderIndex][orderSlot];
                }

                this.game.applyCount(this.game.buildingData[side][orderIndex][11]);
                break;
            }

            ++orderIndex;
        }

    }

    private void removeAssignment() {
        orderIndex = side * 30 + 1;

        while (orderIndex <= (side + 1) * 30) {
            if (cells[8505 + orderIndex] > 0 && cells[8749 + orderIndex] == 8 && cells[8810 + orderIndex] == unit) {
                orderSlot = 0;

                while (orderSlot < 30 && this.game.inventory[side][0][orderSlot] != orderIndex) {
                    ++orderSlot;
                }

                while (orderSlot < 29) {
                    for (orderStep = 0; orderStep < 5; ++orderStep) {
                        this.game.inventory[side][orderStep][orderSlot] = this.game.inventory[side][orderStep][orderSlot + 1];
                    }

                    ++orderSlot;
                }

                this.game.inventory[side][0][29] = 0;
                cells[9237 + orderIndex] = 0;
                break;
            }

            ++orderIndex;
        }

    }

    private void reassignUnit() {
        removeAssignment();
        setUnitType(unit, (byte) 57);
        resolveTurn();
        unit = linkAssignedUnits(unit);
        chosenSlot = evaluateDistance(cells[0 + unit], cells[101 + unit], 0);
        handleMove();
    }

    private void clearOrdersFor(int i, int i1) {
        for (byte b = 0; b < 30 && this.game.inventory[i][0][b] != 0; ++b) {
            if (this.game.inventory[i][2][b] == i1 && this.game.inventory[i][1][b] != 3) {
                this.game.inventory[i][2][b] = -2;
            }
        }
    }

    private void spawnReinforcements() {
        if (phase4 >= 50) {
            return;
        }

        levelCap = lookup[offsets[220] + this.game.currentTribe];
        budget = lookup[offsets[216] + this.game.currentTribe] * 500;
        if (counters[side][11] > 0 && alertLevel < 1) {
            scanTargets();
        }

        planTurn();
        if (this.game.frameCounter % (lookup[offsets[264] + this.game.currentTribe] * 50) == 50) {
            orderIndex = 0;

            while (orderIndex < 10) {
                orderStep = this.game.buildingData[side][orderIndex][11];
                if (orderStep > 0) {
                    orderSlot = 0;

                    while (orderSlot < 9 && this.game.buildingData[side][orderIndex][orderSlot] == 0) {
                        ++orderSlot;
                    }

                    if (orderSlot >= 9) {
                        for (orderSlot = 0; orderSlot < 2; ++orderSlot) {
                            for (unit = orderSlot * 3; unit < 5; ++unit) {
                                if (counters[side][5 + lookup[offsets[109] + unit]] != 0) {
                                    this.game.buildingData[side][orderIndex][lookup[offsets[109] + unit]] = lookup[offsets[265] + this.game.currentTribe * 5 + orderSlot];
                                    break;
                                }
                            }
                        }

                        if (this.game.frameCounter > budget / 3 && (fillF & 63) < lookup[offsets[268] + this.game.currentTribe]) {
                            orderSlot = 2;

                            while (orderSlot < 5) {
                                this.game.buildingData[side][orderIndex][orderSlot + 4] = lookup[offsets[265] + this.game.currentTribe * 5 + orderSlot];

                                for (deltaC = 0; deltaC < this.game.buildingData[side][orderIndex][orderSlot + 4]; ++deltaC) {
                                    spawnAt(266);

                                    // first free pending-order slot
                                    for (deltaD = 0; deltaD < 29 && this.game.pendingOrders[0][deltaD] != 0; ++deltaD) {
                                    }

                                    this.game.pendingOrders[0][deltaD] = (byte) orderStep;
                                    this.game.pendingOrders[2][deltaD] = cells[3131];
                                    this.game.pendingOrders[3][deltaD] = cells[3232];
                                    this.game.pendingOrders[1][deltaD] = (byte) (orderSlot + 4 + 14);
                                    board[cells[3232]][cells[3131]] = -126;
                                }

                                ++orderSlot;
                            }
                        }
                    }
                }

                ++orderIndex;
            }
        }

        if (this.game.frameCounter % (lookup[offsets[269] + this.game.currentTribe] * 50) == 50 && this.game.frameCounter > budget / 2) {
            orderIndex = side * 30 + 1;

            while (orderIndex <= (side + 1) * 30) {
                if (cells[8505 + orderIndex] > 0 && cells[8749 + orderIndex] == 8) {
                    for (deltaC = 0; deltaC < lookup[offsets[270] + this.game.currentTribe]; ++deltaC) {
                        spawnAt(271);

                        // first free inventory slot
                        for (deltaD = 0; deltaD < 29 && this.game.inventory[side][0][deltaD] != 0; ++deltaD) {
                        }

                        this.game.inventory[side][0][deltaD] = (byte) orderIndex;
                        this.game.inventory[side][2][deltaD] = cells[3131];
                        this.game.inventory[side][3][deltaD] = cells[3232];
                        this.game.inventory[side][1][deltaD] = 3;
                    }
                }

                ++orderIndex;
            }
        }

    }

    private void spawnAt(int i) {
        unit = 0;
        bucket = offsets[i] + (lookup[offsets[i + 1] + this.game.currentTribe] + this.game.nextRandom(255, lookup[offsets[i + 1] + this.game.currentTribe + 1] - lookup[offsets[i + 1] + this.game.currentTribe])) * 4;
        scanCells(1, 127, lookup[bucket] + this.game.nextRandom(65535, lookup[bucket + 2] - lookup[bucket] + 1), lookup[bucket + 1] + this.game.nextRandom(65535, lookup[bucket + 3] - lookup[bucket + 1] + 1));
    }
}
