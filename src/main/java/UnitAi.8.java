// UnitAi.java: unit AI state machine - resolveTurn, chooseAction2, findTarget,
// tryRetreat, tryAttack, tryMove, tryPlaceEscort, resolveExchange, cancelPair,
// releasePair, recallUnit, evaluateState, updateRank, retreatOrHold.
public final class UnitAi {

    GameCanvas game;
    byte[]    cells;
    byte[][][] layers;
    short[][]  counters;
    byte[]     lookup;
    short[]    offsets;
    short[]    weights;
    byte[][]   bucketNext;
    byte[][]   board;
    byte       direction;
    byte[]     cursorPos, game2;
    byte[][]   links;
    int        stepCount;
    int        stepLimit;
    boolean[]  slotFlags;
    int        workIndex;
    int        workCount;
    int        workValue;
    int        workOffset;
    int        side;
    int        unit;
    int        scanIndex;
    int        colIndex;
    int        attackCount;
    int        rowIndex;
    int        columnIndex;
    int        targetIndex;
    int        sourceIndex;
    int        lastTarget;
    int        lastCommand;
    int        areaG;
    int        areaH;
    int        areaI;
    boolean    foundTarget;
    int        cmpA;
    int        cmpB;
    int        cmpC;
    int        pathIndex;
    int        randomRoll;
    int        orderIndex;
    int        orderSlot;
    int        orderStep;
    byte       alertLevel;

    // === state-machine handlers: resolveTurn / chooseAction2 / findTarget / tryRetreat / tryAttack / tryMove ===

    private void resolveTurn() {
        if (this.cells[4646 + this.unit] >= 0) {
            if (this.cells[8749 + this.cells[4444 + this.unit]] == 2 && this.cells[4646 + this.unit] == 0) {
                this.lastCommand = this.cells[8993 + this.cells[4444 + this.unit]];
                if (this.lastCommand == this.unit) {
                    this.lastCommand = this.cells[4545 + this.unit];
                }
                if (this.lastCommand > 0) {
                    this.cells[4646 + this.unit] = this.cells[4646 + this.lastCommand];
                    this.cells[4646 + this.lastCommand] = 0;
                }
            }
            updateUnit(2);
            return;
        }
        if (this.cells[2828 + this.unit] == 17 || this.cells[2828 + this.unit] == 60 || this.cells[2828 + this.unit] == 83 || ((this.cells[2828 + this.unit] == 11 || this.cells[2828 + this.unit] == 14) && this.cells[3636 + this.unit] > 0)) {
            this.cells[1313 + this.unit] = 0;
            if (this.cells[2828 + this.unit] == 17 && this.cells[4444 + this.unit] > (this.side ^ 1) * 50 && this.cells[4444 + this.unit] <= ((this.side ^ 1) + 1) * 50) {
                if (this.cells[2828 + this.cells[4444 + this.unit]] == 107) {
                    this.cells[3131 + this.unit] = this.cells[0 + this.cells[4444 + this.unit]];
                    this.cells[3232 + this.unit] = this.cells[101 + this.cells[4444 + this.unit]];
                    return;
                }
                this.cells[4444 + this.unit] = 0;
                return;
            }
            if (this.cells[2828 + this.unit] == 17 || this.cells[2828 + this.unit] == 60 || this.cells[2828 + this.unit] == 83) {
                this.cells[4747 + this.unit] = 0;
            }
            scanCells(0, this.cells[4949 + this.unit] * 2 + 1, clamp(this.cells[0 + this.unit] - 3 + game.nextRandom(255, 6), 0, game.mapWidth - 1), clamp(this.cells[101 + this.unit] - 3 + game.nextRandom(255, 6), 0, game.mapHeight - 1));
            return;
        }
        if (this.cells[2828 + this.unit] == 109) {
            this.cmpB = ((this.cells[8282 + this.unit] & 0x7F) >> 1) - 1;
            scanCells(3, 127, links[2][this.cmpB], links[3][this.cmpB]);
            updateUnit(3);
            return;
        }
        if (this.cells[2828 + this.unit] == 110) {
            if (!scanCells(4, this.cells[4949 + this.unit] * 2 + 1, this.cells[0 + this.unit], this.cells[101 + this.unit])) {
                setUnitType(this.unit, (byte) 109);
                this.cmpB = ((this.cells[8282 + this.unit] & 0x7F) >> 1) - 1;
                scanCells(3, 127, links[2][this.cmpB], links[3][this.cmpB]);
            }
            updateUnit(3);
            return;
        }
        chooseAction2();
    }

    private void chooseAction2() { // choose this unit's destination for the coming turn
        if (this.cells[2828 + this.unit] == 69 || this.cells[2828 + this.unit] == 80 || this.cells[2828 + this.unit] == 84 || this.cells[2828 + this.unit] == 85) {
            this.cells[3131 + this.unit] = this.cells[0 + this.unit];
            this.cells[3232 + this.unit] = this.cells[101 + this.unit];
            return;
        }
        if (this.cells[2828 + this.unit] >= 94 && this.cells[2828 + this.unit] <= 97) {
            this.orderSlot = 0;
            while (this.orderSlot < 30 && game.inventory[this.side][0][this.orderSlot] != this.cells[4040 + this.unit]) {
                this.orderSlot++;
            }
            if (game.inventory[this.side][2][this.orderSlot] < 0) {
                reassignUnit();
                return;
            }
            if (this.cells[2828 + this.unit] != 97) {
                this.cells[3131 + this.unit] = this.cells[0 + game.inventory[this.side][2][this.orderSlot]];
                this.cells[3232 + this.unit] = this.cells[101 + game.inventory[this.side][2][this.orderSlot]];
                this.cells[4444 + this.unit] = this.cells[4747 + this.unit] = game.inventory[this.side][2][this.orderSlot];
            } else {
                this.cells[3131 + this.unit] = game.inventory[this.side][2][this.orderSlot];
                this.cells[3232 + this.unit] = game.inventory[this.side][3][this.orderSlot];
                updateUnit(2);
                return;
            }
        } else if (this.cells[2828 + this.unit] == 27) {
            for (this.orderIndex = 0; this.orderIndex < 10; this.orderIndex++) {
                this.orderStep = game.buildingData[this.side][this.orderIndex][11];
                if (this.orderStep <= 0 || this.unit != this.cells[8810 + this.orderStep]) {
                    continue ;
                }
                this.orderSlot = 0;
                while (this.orderSlot < 30) {
                    if (game.pendingOrders[0][this.orderSlot] == this.orderStep && game.pendingOrders[1][this.orderSlot] == game.buildingData[this.side][this.orderIndex][10] + 14) {
                        this.cells[3131 + this.unit] = game.pendingOrders[2][this.orderSlot];
                        this.cells[3232 + this.unit] = game.pendingOrders[3][this.orderSlot];
                        updateUnit(2);
                        return;
                    }
                    this.orderSlot++;
                }
                return;
            }
        } else {
            if ((this.lookup[this.offsets[27] + this.cells[2828 + this.unit]] & 0x40) > 0) {
                if (this.cells[2828 + this.unit] != 65) {
                    this.cells[3131 + this.unit] = this.cells[6262 + this.unit];
                    this.cells[3232 + this.unit] = this.cells[6363 + this.unit];
                } else {
                    this.cells[3131 + this.unit] = this.cells[8383 + this.cells[3434 + this.unit]];
                    this.cells[3232 + this.unit] = this.cells[8444 + this.cells[3434 + this.unit]];
                }
                updateUnit(2);
                return;
            }
            if (findTarget(6)) {
                updateUnit(2);
                return;
            }
            this.cells[4444 + this.unit] = -6;
        }
    }

    final boolean findTarget(int target) { // aim this unit at the closest site of the wanted kind; returns false if none qualifies
        this.areaG = 1000000;
        this.foundTarget = false;
        int fallback = target == 6 ? 1 : 0;
        for (this.lastCommand = this.side * 30 + 1; this.lastCommand <= (this.side + 1) * 30; this.lastCommand++) {
            if (this.cells[8505 + this.lastCommand] <= 0 || this.cells[8749 + this.lastCommand] != target && (fallback == 0 || this.cells[8749 + this.lastCommand] != 16 || this.cells[9237 + this.lastCommand] != 6 || this.cells[2828 + this.unit] > 25)) {
                continue ;
            }
            this.foundTarget = true;
            if (this.cells[8627 + this.lastCommand] != 0 && target != 6 || this.lookup[this.offsets[138] + 156 + target] >= 0 && this.cells[8810 + this.lastCommand] < 1 || this.cells[8932 + this.lastCommand] > 0 && this.cells[8932 + this.lastCommand] >= this.lookup[this.offsets[138] + (this.cells[9115 + this.lastCommand] - 1) * 26 + target] && target != 6 || (this.areaH = (this.cells[8383 + this.lastCommand] + this.lookup[this.offsets[138] + 104 + this.cells[8749 + this.lastCommand]] / 2 - this.cells[0 + this.unit]) * (this.cells[8383 + this.lastCommand] + this.lookup[this.offsets[138] + 104 + this.cells[8749 + this.lastCommand]] / 2 - this.cells[0 + this.unit]) + (this.cells[8444 + this.lastCommand] + this.lookup[this.offsets[138] + 130 + this.cells[8749 + this.lastCommand]] / 2 - this.cells[101 + this.unit]) * (this.cells[8444 + this.lastCommand] + this.lookup[this.offsets[138] + 130 + this.cells[8749 + this.lastCommand]] / 2 - this.cells[101 + this.unit])) >= this.areaG && (fallback == 0 || this.cells[8749 + this.lastCommand] != target)) {
                continue ;
            }
            fallback = this.cells[8749 + this.lastCommand] != target ? 1 : 0;
            this.areaG = this.areaH;
            this.areaI = this.lastCommand;
        }
        if (this.areaG < 1000000) {
            this.cells[3131 + this.unit] = (byte)clamp(this.cells[0 + this.unit], this.cells[8383 + this.areaI], this.cells[8383 + this.areaI] + this.lookup[this.offsets[138] + 104 + this.cells[8749 + this.areaI]] - 1);
            this.cells[3232 + this.unit] = (byte)clamp(this.cells[101 + this.unit], this.cells[8444 + this.areaI], this.cells[8444 + this.areaI] + this.lookup[this.offsets[138] + 130 + this.cells[8749 + this.areaI]] - 1);
            return true;
        }
        this.cells[3131 + this.unit] = this.cells[0 + this.unit];
        this.cells[3232 + this.unit] = this.cells[101 + this.unit];
        return false;
    }

    private boolean tryRetreat() { // act on this unit's withdraw flag (bit 0x20); returns true once a new job is set
        if (this.side == 1) {
            if ((this.cells[7979 + this.unit] & 0x20) == 0 || this.alertLevel < 1) {
                return false;
            }
            if (this.board[this.cells[101 + this.unit]][this.cells[0 + this.unit]] == this.unit) {
                this.cells[3131 + this.unit] = this.cells[0 + this.alertLevel];
                this.cells[3232 + this.unit] = this.cells[101 + this.alertLevel];
                this.cells[7979 + this.unit] = (byte)(this.cells[7979 + this.unit] & 0xFFFFFFDF);
                setUnitType(this.unit, (byte)69);
            } else {
                this.cells[2828 + this.unit] = 87;
            }
            this.cells[6161 + this.unit] = 3;
            return true;
        }
        if ((this.cells[7979 + this.unit] & 0x20) == 0 && (!game.enemyVisible || this.cells[3131 + this.unit] != this.cells[0 + this.unit] || this.cells[3232 + this.unit] != this.cells[101 + this.unit] || (game.frameCounter & 0x1F) > this.cells[1010 + this.unit])) {
            return false;
        }
        if (this.board[this.cells[101 + this.unit]][this.cells[0 + this.unit]] == this.unit) {
            if (game.enemyVisible && (this.cells[7979 + this.unit] & 0x40) != 0) {
                this.cells[3636 + this.unit] = 0;
                if (this.cells[2828 + this.unit] != 50) {
                    if (findTarget(6) && this.cells[6565 + this.unit] == 9) {
                        setUnitType(this.unit, (byte)50);
                        this.cells[6161 + this.unit] = 3;
                        this.cells[7777 + this.unit] = 3;
                        return true;
                    }
                    this.cells[7979 + this.unit] = (byte)(this.cells[7979 + this.unit] & 0xFFFFFFBF);
                }
            } else {
                this.cells[3131 + this.unit] = game.headerBytes[0];
                this.cells[3232 + this.unit] = game.headerBytes[1];
                this.cells[7979 + this.unit] = (byte)(this.cells[7979 + this.unit] & 0xFFFFFFDF);
                if (this.cells[0 + this.unit] != this.cells[3131 + this.unit] || this.cells[101 + this.unit] != this.cells[3232 + this.unit]) {
                    setUnitType(this.unit, (byte)69);
                    this.cells[6161 + this.unit] = 3;
                    this.cells[7777 + this.unit] = 3;
                    return true;
                }
            }
        } else if ((game.enemyVisible || this.cells[2020 + this.unit] > 30 || this.cells[8749 + this.cells[4444 + this.unit]] != 4) && this.cells[1313 + this.unit] > 0) {
            this.cells[2828 + this.unit] = 87;
            this.cells[6161 + this.unit] = 3;
            return true;
        }
        return false;
    }

    private boolean tryAttack() { // pick a support job for this unit when its stats run low; returns true once one is set
        if (game.currentTribe == 3 || game.enemyVisible || (game.enemyDead || this.side == 1) && (this.cells[7979 + this.unit] & 0x40) != 0 || this.cells[1414 + this.unit] < 12) {
            return false;
        }
        if (this.side == 0) {
            if (resolveExchange()) {
                return true;
            }
            if (tryPlaceEscort(false)) {
                return true;
            }
        }
        if (this.lookup[this.offsets[50] + this.cells[2828 + this.unit]] == 127 || this.lookup[this.offsets[52] + this.cells[2828 + this.unit]] == 127) {
            return false;
        }
        if (this.cells[2121 + this.unit] <= (this.cells[505 + this.unit] > 5 ? 20 : 50)) {
            if (this.board[this.cells[101 + this.unit]][this.cells[0 + this.unit]] != this.unit) {
                setUnitType(this.unit, (byte)87);
                updateUnit(1);
            } else {
                this.randomRoll = game.nextRandom(255, 3);
                if (this.cells[3434 + this.unit] > 0 && this.cells[8627 + this.cells[3434 + this.unit]] == 0 && this.cells[9237 + this.cells[3434 + this.unit]] < 2) {
                    this.cells[3131 + this.unit] = this.cells[8383 + this.cells[3434 + this.unit]];
                    this.cells[3232 + this.unit] = this.cells[8444 + this.cells[3434 + this.unit]];
                    updateUnit(1);
                } else if (this.randomRoll == 1 && findTarget(7)) {
                    updateUnit(1);
                } else {
                    this.cells[3131 + this.unit] = this.cells[0 + this.unit];
                    this.cells[3232 + this.unit] = this.cells[101 + this.unit];
                    setUnitType(this.unit, (byte)79);
                    this.cells[2929 + this.unit] = 40;
                    this.cells[3030 + this.unit] = 0;
                }
                if (this.cells[3434 + this.unit] <= 0) {
                    queueEvent((byte)1, this.unit, this.unit);
                }
            }
            return true;
        }
        if (this.cells[2020 + this.unit] <= (this.cells[505 + this.unit] > 5 ? 20 : 50) && this.cells[6464 + this.unit] != 66 && this.cells[2828 + this.unit] != 66 && tryMove(4, (byte)0)) {
            return true;
        }
        if (this.cells[505 + this.unit] <= 30 && this.cells[6464 + this.unit] != 86 && this.cells[2828 + this.unit] != 86) {
            if (tryMove(7, (byte)2)) {
                return true;
            }
            if (this.cells[505 + this.unit] <= 5 && this.lookup[this.offsets[41] + this.cells[2828 + this.unit]] != 0) {
                if (this.board[this.cells[101 + this.unit]][this.cells[0 + this.unit]] != this.unit) {
                    setUnitType(this.unit, (byte)87);
                    this.cells[6161 + this.unit] = 3;
                    return true;
                }
                retreatOrHold();
            }
        }
        if (this.cells[1919 + this.unit] >= this.cells[6767 + this.unit] * 2 / 3 && (this.cells[7979 + this.unit] & 4) == 0 || this.cells[6464 + this.unit] == 57 || this.cells[2828 + this.unit] == 57 || !tryMove(8, (byte)3)) {
            return false;
        }
        return true;
    }

    private boolean tryMove(int target, byte byIndex) { // head for the nearest site of the given kind; if none of that kind exists, queue the given event
        if (findTarget(target)) {
            if (this.board[this.cells[101 + this.unit]][this.cells[0 + this.unit]] != this.unit) {
                setUnitType(this.unit, (byte)87);
            }
            updateUnit(1);
            return true;
        }
        if (!foundTarget) {
            queueEvent(byIndex, this.unit, this.unit);
        }
        return false;
    }

    private boolean tryPlaceEscort(boolean bl) { // pair this unit with a randomly picked partner and a free site of kind 2
        if (!bl) {
            if (this.counters[this.side][18] >= 0) {
                return false;
            }
            if (game.nextRandom(65535, 10) < 4 || this.cells[505 + this.unit] < 75) {
                return false;
            }
        }
        int n = game.nextRandom(65535, this.counters[this.side][11] / 2 + 1);
        this.cmpA = this.side * 50 + 1;
        int n2 = 0;
        while ((this.cells[505 + this.cmpA] < 75 && !bl || bl && this.cmpA == this.lastTarget || this.cells[1515 + this.unit] == this.cells[1515 + this.cmpA] || this.cells[1919 + this.cmpA] <= 0 || this.cells[1414 + this.cmpA] < 12 || this.cells[2828 + this.cmpA] >= 109 || (this.cells[8282 + this.cmpA] & 0x7F) != 0 || ++n2 <= n)) {
            if (this.cmpA > (this.side + 1) * 50) {
                if (n2 == 0) {
                    break;
                }
                this.cmpA = this.side * 50;
            }
            this.cmpA++;
        }
        if (this.cmpA > (this.side + 1) * 50) {
            return false;
        }
        for (this.scanIndex = 0; this.scanIndex < 10; this.scanIndex++) {
            if (this.links[4][this.scanIndex] != 0) {
                continue ;
            }
            n = game.nextRandom(65535, this.counters[this.side][14] / 2 + 1);
            this.cmpB = this.side * 30 + 1;
            n2 = 0;
            while (this.cells[8505 + this.cmpB] < 0 || this.cells[8749 + this.cmpB] != 2 || this.cells[8627 + this.cmpB] != 0 || this.cells[9237 + this.cmpB] != 0 || this.cells[8932 + this.cmpB] > 1 || ++n2 <= n) {
                if (this.cmpB > (this.side + 1) * 30) {
                    if (n2 == 0) {
                        return false;
                    }
                    this.cmpB = this.side * 30;
                }
                this.cmpB++;
            }
            this.counters[this.side][18] = 0;
            this.links[4][this.scanIndex] = 1;
            this.links[0][this.scanIndex] = (byte)this.unit;
            this.links[1][this.scanIndex] = (byte)this.cmpA;
            this.cells[8282 + this.unit] += (this.scanIndex + 1 << 1);
            this.cells[8282 + this.cmpA] += (this.scanIndex + 1 << 1) + 1;
            this.links[5][this.scanIndex] = (byte)this.cmpB;
            this.cells[9237 + this.cmpB] = 1;
            this.links[2][this.scanIndex] = (byte)(this.cells[8383 + this.cmpB] + 1);
            this.links[3][this.scanIndex] = (byte)(this.cells[8444 + this.cmpB] + 2);
            setUnitType(this.unit, (byte)(110 - this.cells[1515 + this.unit]));
            resolveTurn();
            return true;
        }
        return false;
    }

    private boolean resolveExchange() { // advance the pairing this unit belongs to; returns true while it is paired
        this.scanIndex = ((this.cells[8282 + this.unit] & 0x7F) >> 1) - 1;
        if (this.scanIndex >= 0) {
            if (this.cells[2828 + this.unit] < 109) {
                setUnitType(this.unit, (byte)(110 - this.cells[1515 + this.unit]));
                this.links[4][this.scanIndex] = 2;
                if (this.board[this.cells[101 + this.unit]][this.cells[0 + this.unit]] == this.unit) {
                    resolveTurn();
                } else {
                    updateUnit(3);
                }
            } else if (this.links[4][this.scanIndex] == 2) {
                if (this.cells[0 + this.links[0][this.scanIndex]] != this.cells[3131 + this.links[0][this.scanIndex]] || this.cells[101 + this.links[0][this.scanIndex]] != this.cells[3232 + this.links[0][this.scanIndex]] || this.cells[0 + this.links[1][this.scanIndex]] != this.cells[3131 + this.links[0][this.scanIndex]] + 1 || this.cells[101 + this.links[1][this.scanIndex]] != this.cells[3232 + this.links[0][this.scanIndex]] || this.cells[2828 + this.links[0][this.scanIndex]] != 109 || this.cells[2828 + this.links[1][this.scanIndex]] != 109 || this.cells[202 + this.links[0][this.scanIndex]] != 0 || this.cells[303 + this.links[0][this.scanIndex]] != 0 || this.cells[202 + this.links[1][this.scanIndex]] != 0 || this.cells[303 + this.links[1][this.scanIndex]] != 0) {
                    return true;
                }
                this.colIndex = this.links[0 + this.cells[1515 + this.links[0][this.scanIndex]]][this.scanIndex];
                this.attackCount = this.links[1 - this.cells[1515 + this.links[0][this.scanIndex]]][this.scanIndex];
                if (this.cells[2929 + this.colIndex] != -99) {
                    this.cells[2929 + this.colIndex] = -99;
                    this.cells[2929 + this.attackCount] = -98;
                    this.cells[2828 + this.colIndex] = 109;
                    this.cells[3030 + this.colIndex] = 0;
                    this.cells[3030 + this.attackCount] = 0;
                    this.cells[606 + this.links[0][this.scanIndex]] = 0;
                    this.cells[606 + this.links[1][this.scanIndex]] = 4;
                    this.cells[4646 + this.links[0][this.scanIndex]] = -90;
                    this.cells[9237 + this.links[5][this.scanIndex]] = 2;
                    game.applyEvent(this.links[5][this.scanIndex], true);
                } else if (this.cells[3030 + this.unit] == 6 && this.cells[3535 + this.colIndex] == 15) {
                    this.cells[3535 + this.colIndex] = 0;
                    this.cells[3535 + this.attackCount] = 15;
                    this.cells[3636 + this.colIndex] = 0;
                    this.cells[3636 + this.attackCount] = 1;
                } else if (this.cells[3030 + this.unit] == this.game.frameOffsets[4][this.cells[2929 + this.unit] & 0xFF] - 1) {
                    this.cells[3131 + this.colIndex] = this.cells[8383 + this.links[5][this.scanIndex]];
                    this.cells[3232 + this.colIndex] = this.cells[8444 + this.links[5][this.scanIndex]];
                    this.cells[3131 + this.attackCount] = this.cells[8383 + this.links[5][this.scanIndex]];
                    this.cells[3232 + this.attackCount] = this.cells[8444 + this.links[5][this.scanIndex]];
                    this.cells[2828 + this.colIndex] = 111;
                    this.cells[2828 + this.attackCount] = 111;
                    this.cells[808 + this.colIndex] = 0;
                    this.cells[808 + this.attackCount] = 0;
                    this.links[4][this.scanIndex] = 3;
                    this.cmpB = this.unit;
                    this.unit = this.links[0][this.scanIndex];
                    updateUnit(3);
                    this.unit = this.links[1][this.scanIndex];
                    updateUnit(3);
                    this.unit = this.cmpB;
                }
            } else if (this.cells[2828 + this.unit] == 111) {
                this.cells[9237 + this.links[5][this.scanIndex]] = 3;
                cancelPair(this.unit, 0);
            }
            return true;
        }
        return false;
    }

    private void cancelPair(int n, int n2) { // end the pairing unit n belongs to; n2 > 0 only once it has finished, n2 < 0 also recalls n
        this.cmpB = ((this.cells[8282 + n] & 0x7F) >> 1) - 1;
        if (this.cmpB >= 0) {
            if (n2 > 0 && this.links[4][this.cmpB] != 3) {
                return;
            }
            this.links[4][this.cmpB] = 0;
            recallUnit(this.links[0 + (this.cells[8282 + n] + 1 & 1)][this.cmpB]);
            if (n2 < 0) {
                recallUnit(n);
            }
            if (this.cells[3535 + n] == 15) {
                this.cells[3636 + n] = 0;
            }
            this.cells[8282 + this.links[0][this.cmpB]] = (byte)(this.cells[8282 + this.links[0][this.cmpB]] & 0x80);
            this.cells[8282 + this.links[1][this.cmpB]] = (byte)(this.cells[8282 + this.links[1][this.cmpB]] & 0x80);
            if (this.cells[9237 + this.links[5][this.cmpB]] < 3) {
                this.cells[9237 + this.links[5][this.cmpB]] = 0;
            }
        }
    }

    final void releasePair(int n) {
        if (this.cells[9237 + n] < 1) {
            return;
        }
        for (this.cmpC = 0; this.cmpC < 10; this.cmpC++) {
            if (this.links[4][this.cmpC] == 0 || this.links[5][this.cmpC] != n) {
                continue ;
            }
            cancelPair(this.links[0][this.cmpC], -1);
            return;
        }
    }

    private void recallUnit(int n) { // take unit n out of a paired job and give it a normal one again
        if (this.cells[3535 + n] == 15) {
            this.cells[3636 + n] = 0;
        }
        if (this.cells[2828 + n] < 109) {
            return;
        }
        if (this.board[this.cells[101 + n]][this.cells[0 + n]] == n) {
            this.cells[3131 + n] = this.cells[0 + n];
            this.cells[3232 + n] = this.cells[101 + n];
            setUnitType(n, (byte)69);
        } else {
            this.cells[6161 + n] = 3;
            setUnitType(n, (byte)87);
        }
    }

    final byte evaluateState(int n) {
        if (this.cells[1414 + n] >= 12) {
            if ((this.cells[7979 + n] & 2) > 0 && (this.cells[7777 + n] == 0 || this.cells[3535 + n] != 0 || this.cells[6565 + n] == 1)) {
                this.cells[7777 + n] = 0;
                return 5;
            }
            if (this.cells[3535 + n] != 0 || this.cells[6565 + n] == 1) {
                this.cells[7777 + n] = 0;
                return 1;
            }
            if (this.cells[7777 + n] > 0) {
                return 7;
            }
            return 0;
        }
        this.cells[7777 + n] = 0;
        return 6;
    }

    private void updateRank() {
        this.cells[2929 + this.unit] = (byte)(evaluateState(this.unit) % 7 + 8);
    }

    private void retreatOrHold() {
        if (this.cells[1414 + this.unit] >= 12) {
            setUnitType(this.unit, (byte)69);
        } else {
            setUnitType(this.unit, (byte)17);
        }
    }
}
