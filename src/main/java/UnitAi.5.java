public final class UnitAi {

    // Reference to the game canvas
    GameCanvas game;

    byte[] cells;
    byte[][][] layers;
    short[][] counters;

    byte[] lookup;
    short[] offsets;
    short[] rowOffsets;
    short[] weights;


    // Reference to the byte[][] board
    byte[][] board;

    byte[] flags;

    byte lastCost;

    int enemyIndex;
    int cursor;

    int side;

    int unit;
    int bestValue2;
    int scanIndex;
    int minY;
    int budget;
    int threshold;
    byte colIndex;
    int attackCount;
    int penalty;
    int bonus;

    int baseCost;
    int counter;
    int innerIndex;
    int mark3;
    byte pieceA;
    byte pieceB;
    int baseOffset2;

    byte[] scratch;
    byte kind;
    byte minScore;

    int chain;
    byte posX, posY;
    byte cellValue;

    int best;

    int base;
    int tally;

    private boolean checkTarget(byte psx, boolean us) {
        if (cells[4646 + unit] >= 0 && (cells[2929 + unit] == lookup[offsets[173] + lookup[offsets[174] + cells[8749 + cells[4444 + unit]]] + cells[4646 + unit]]
                || cells[2929 + unit] == lookup[offsets[176] + lookup[offsets[177] + cells[8749 + cells[4444 + unit]]] + cells[4646 + unit]])) {
            return true;
        }
        if (cells[2828 + unit] == 79 || cells[2828 + unit] == 80 || (cells[2828 + unit] >= 83 && cells[2828 + unit] <= 85) || (us && lookup[offsets[42] + lookup[offsets[41] + cells[6464 + unit]]] != 0) || (cells[2929 + unit] == -108 && cells[3030 + unit] != game.frameOffsets[4][cells[2929 + unit] & 255] - 1)) {
            if (cells[2828 + unit] == 83 || cells[2828 + unit] == 84) {
                setUnitType((int)unit, (byte)85);
                applyCommand(0);
                cells[3030 + unit] = psx;
                return true;
            } else if (cells[2828 + unit] == 79) {
                setUnitType((int)unit, (byte)80);
                applyCommand(0);
                cells[3030 + unit] = psx;
                return true;
            }
            if (us && lookup[offsets[42] + lookup[offsets[41] + cells[6464 + unit]]] > 0 && !(cells[2929 + unit] == -108)) {
                cells[808 + unit] = 0;
                cells[2929 + unit] = -108;
                cells[3030 + unit] = psx;
                if (board[cells[101 + unit]][cells[0 + unit]] != unit) {
                    cells[1313 + unit] = (byte)(cells[8627 + cells[4444 + unit]] != 0 ? 50 : (cells[8749 + cells[4444 + unit]] == 7 ? 51 : 1));
                }
            }
            return true;
        }
        return false;
    }

    private boolean updateState() {
        if ((game.frameCounter & 7) == (unit & 7)) {
            cells[7979 + unit] = (byte)(cells[7979 + unit] | 1);
            scanCells(7, 17, cells[0 + unit], cells[101 + unit]);
            if (side == 0) {
                for (colIndex = 0; colIndex < 5; colIndex++) {
                    if (!(game.recordTable[1][colIndex][2] < 0) && game.recordTable[1][colIndex][3] != 1) {
                        posX = (byte)(game.recordTable[1][colIndex][0] - cells[0 + unit]);
                        posY = (byte)(game.recordTable[1][colIndex][1] - cells[101 + unit]);
                        if (lookup[offsets[53] + (posY > -10 && posY < 10 ? posY + 12 : 0) * 25 + (posX > -10 && posX < 10 ? posX + 12 : 0)] / 10 <= cells[7575 + unit] - 3) {
                            game.recordTable[1][colIndex][3] = 1;
                        }
                    }
                }
            }
        }
        if (cells[2929 + unit] == -106 || cells[2929 + unit] == -107) {
            cells[3030 + unit]++;
            if (cells[3030 + unit] < game.frameOffsets[4][cells[2929 + unit] & 255]) {
                return true;
            }
            if (cells[2929 + unit] == -107) {
                cells[7979 + unit] = (byte)(cells[7979 + unit] | 2);
            }
        } else if (cells[2828 + unit] == 69 && cells[6464 + unit] == 69 && cells[7777 + unit] == 0 && (cells[7979 + unit] & 3) == 1) {
            cells[2929 + unit] = -107;
            cells[3030 + unit] = 0;
            return true;
        } else if ((cells[7979 + unit] & 2) != 0 && ((cells[2828 + unit] != 69 && cells[2828 + unit] != 105) || (cells[7979 + unit] & 1) == 0 || cells[7777 + unit] > 0)) {
            cells[2929 + unit] = -106;
            cells[3030 + unit] = 0;
            cells[7979 + unit] = (byte)(cells[7979 + unit] & 253);
            return true;
        } else {
            return false;
        }
        return false;
    }

    private void sortMoves() {
        cells[2222 + unit] = lookup[offsets[41] + cells[6464 + unit]];
        for (counter = 0; counter < 4; counter++) {
            cells[rowOffsets[23 + counter] + unit] = (byte)(9 + (counter >> 1));
        }
        for (counter = 2; counter >= 0; counter--) {
            for (innerIndex = 25; innerIndex <= 26; innerIndex++) {
                if (cells[rowOffsets[lookup[offsets[107] + cells[rowOffsets[innerIndex] + unit]]] + unit] <= cells[rowOffsets[lookup[offsets[107] + counter]] + unit]) {
                    for (mark3 = 26; mark3 > innerIndex; mark3--) {
                        cells[rowOffsets[mark3] + unit] = cells[rowOffsets[mark3 - 1] + unit];
                    }
                    cells[rowOffsets[innerIndex] + unit] = (byte)counter;
                    break;
                }
            }
        }
        cells[1818 + unit] = (byte)clamp((int)cells[1818 + unit], (int)(3 + cells[1616 + unit] / 2), 7);
        cells[4949 + unit] = (byte)clamp((int)cells[4949 + unit], (int)(cells[1818 + unit] + 1), 9);
        for (counter = 3; counter < 9; counter++) {
            for (innerIndex = 23; innerIndex <= 24; innerIndex++) {
                if (cells[rowOffsets[lookup[offsets[107] + cells[rowOffsets[innerIndex] + unit]]] + unit] < cells[rowOffsets[lookup[offsets[107] + counter]] + unit]) {
                    if ((counter != cells[2525 + unit]) && (counter != cells[2626 + unit]) && lookup[offsets[108] + counter] != ((cells[2222 + unit] < 8 && cells[2222 + unit] > 0) ? (byte)7 : cells[2222 + unit])) {
                        for (mark3 = 24; mark3 > innerIndex; mark3--) {
                            cells[rowOffsets[mark3] + unit] = cells[rowOffsets[mark3 - 1] + unit];
                        }
                        cells[rowOffsets[innerIndex] + unit] = (byte)counter;
                    }
                    break;
                }
            }
        }
        for (innerIndex = 23; innerIndex <= 26; innerIndex++) {
            if (cells[rowOffsets[innerIndex] + unit] > 8) {
                cells[rowOffsets[innerIndex] + unit] = (byte)-1;
            } else {
                cells[rowOffsets[innerIndex] + unit] = lookup[offsets[108] + cells[rowOffsets[innerIndex] + unit]];
            }
        }
    }

    private void chooseAction() {
        if ((cells[2929 + unit] == 39 || cells[2929 + unit] == 104 || cells[2929 + unit] == 105)) {
            return;
        }
        if (cells[3333 + unit] >= 0) {
            cells[3333 + unit] = (byte)(-2 - game.nextRandom(255, 4));
        } else if (cells[3333 + unit] < -1) {
            cells[3333 + unit]++;
        }
        if (cells[3333 + unit] < -1 || cells[2828 + unit] <= 9) {
            return;
        }
        if (cells[2828 + unit] >= 109 && cells[2828 + unit] <= 111) {
            cells[3333 + unit] = 1;
            return;
        }

        counter = game.nextRandom(16777215, 22);

        if (counter < 11) {
            if (cells[rowOffsets[lookup[offsets[56] + counter]] + unit] >= lookup[offsets[56] + 11 + counter] && cells[rowOffsets[lookup[offsets[56] + counter]] + unit] <= lookup[offsets[56] + 22 + counter] && game.nextRandom(16777215, 100) < lookup[offsets[56] + 33 + counter]) {
                cells[3333 + unit] = (byte)counter;
            }
        }
        if (cells[3434 + unit] < 1 && cells[505 + unit] < 10) {
            cells[3333 + unit] = 9;
        }
        if (cells[2020 + unit] == 0) {
            cells[3333 + unit] = 0;
        }
        if (cells[2121 + unit] == 0) {
            cells[3333 + unit] = 2;
        }
    }

    private void updateHistory() {
        if (cells[2828 + unit] == 78 && cells[2929 + unit] >= 113 && cells[2929 + unit] <= 116) {
            return;
        }
        if (lookup[offsets[40] + cells[2828 + unit]] != -1) {
            if (cells[3535 + unit] != lookup[offsets[40] + cells[2828 + unit]]) {
                cells[3636 + unit] = 0;
                cells[3535 + unit] = lookup[offsets[40] + cells[2828 + unit]];
                return;
            }
        } else if (cells[3636 + unit] == 0) {
            cells[3535 + unit] = 0;
            return;
        }
    }

    private void switchUnit(byte target) {
        pieceB = (byte)unit;
        unit = (int)target;
        if (!checkTarget((byte)((int)target < (int)pieceB ? 0 : -1), false)) {
            cells[808 + target] = 0;
            pieceA = cells[0 + target];
            cells[0 + target] = cells[0 + pieceB];
            cells[0 + pieceB] = pieceA;
            pieceA = cells[101 + target];
            cells[101 + target] = cells[101 + pieceB];
            cells[101 + pieceB] = pieceA;
            if ((cells[6262 + target] == cells[0 + pieceB]) && (cells[6363 + target] == cells[101 + pieceB])) {
                cells[6262 + target] = cells[0 + target];
                cells[6363 + target] = cells[101 + target];
                cells[3131 + target] = cells[0 + target];
                cells[3232 + target] = cells[101 + target];
            }
            board[cells[101 + pieceB]][cells[0 + pieceB]] = pieceB;
            board[cells[101 + target]][cells[0 + target]] = target;
            cells[606 + target] = (byte)((cells[606 + pieceB] + 4) & 7);
            cells[1111 + target] = (byte)(cells[1111 + target] & 240);
            cells[4848 + target] = 120;
            cells[4848 + pieceB] = 120;
            cells[2929 + target] = evaluateState(target);
            advanceUnit();
            if (target > pieceB) {
                cells[1111 + target] = (byte)(cells[1111 + target] & 240);
            }
            penalty = 1;
        } else {
            penalty = 2;
        }
        unit = (int)pieceB;
    }

    private void advanceUnit() {
        updateFrame();
        if (((cells[1111 + unit] & 15) == ((lookup[offsets[15] + best * 9 + baseOffset2] + 1) / 2)) && cells[4848 + unit] != 120) {
            board[cells[101 + unit]][cells[0 + unit]] = 0;
            if (cells[4545 + unit] <= -111) {
                board[cells[101 + unit]][cells[0 + unit]] = cells[4545 + unit];
                cells[4545 + unit] = 0;
            }
            if (cells[4545 + unit] >= 111) {
                cells[4545 + unit] = (byte)(cells[4545 + unit] * -1);
                cells[1313 + unit] = 0;
            }
            if (cells[1313 + unit] == -1) {
                applyMove();
                return;
            }
            cells[0 + unit] = (byte)(cells[0 + unit] + lookup[offsets[1] + 0 + cells[606 + unit]]);
            cells[101 + unit] = (byte)(cells[101 + unit] + lookup[offsets[1] + 8 + cells[606 + unit]]);
            board[cells[101 + unit]][cells[0 + unit]] = (byte)unit;
        }
        if (cells[4848 + unit] == 120) {
            if ((cells[1111 + unit] & 15) < ((lookup[offsets[15] + best * 9 + baseOffset2] + 1) / 2)) {
                cells[202 + unit] = (byte)(cells[202 + unit] - lookup[offsets[1] + 0 + cells[606 + unit]] * 22);
                cells[303 + unit] = (byte)(cells[303 + unit] - lookup[offsets[1] + 8 + cells[606 + unit]] * 16);
            }
            cells[202 + unit] = (byte)(cells[202 + unit] + lookup[offsets[9 + best] + lookup[offsets[12 + best * 2] + baseOffset2] + (cells[1111 + unit] & 15)] * lookup[offsets[2] + 0 + cells[606 + unit]]);
            cells[303 + unit] = (byte)(cells[303 + unit] + lookup[offsets[11 + best * 2] + lookup[offsets[12 + best * 2] + baseOffset2] + (cells[1111 + unit] & 15)] * lookup[offsets[2] + 8 + cells[606 + unit]]);
        }
    }

    private void updateFrame() {
        best = cells[606 + unit] & 1;
        baseOffset2 = (int)(cells[1010 + unit] - cells[7777 + unit]);
        cells[1111 + unit]++;
        cells[202 + unit] = lookup[offsets[5 + best] + lookup[offsets[12 + best * 2] + baseOffset2] + (((lookup[offsets[15] + best * 9 + baseOffset2] + (cells[1111 + unit] & 15) * lookup[offsets[1] + 0 + cells[606 + unit]]) % lookup[offsets[15] + best * 9 + baseOffset2]))];
        cells[303 + unit] = lookup[offsets[7 + best] + lookup[offsets[12 + best * 2] + baseOffset2] + (((lookup[offsets[15] + best * 9 + baseOffset2] + (cells[1111 + unit] & 15) * lookup[offsets[1] + 8 + cells[606 + unit]]) % lookup[offsets[15] + best * 9 + baseOffset2]))];
        if (cells[202 + unit] == 0 && cells[303 + unit] == 0 && cells[4848 + unit] == 120) {
            cells[4848 + unit] = 1;
        }
        if ((cells[1111 + unit] & 15) == ((lookup[offsets[15] + best * 9 + baseOffset2] + 1) / 2)) {
            if (((lookup[offsets[15] + best * 9 + baseOffset2] & 1) == 0) && lookup[offsets[1] + 0 + cells[606 + unit]] < 0) {
                cells[202 + unit] = (byte)(cells[202 + unit] + 22);
            }
            if (((lookup[offsets[15] + best * 9 + baseOffset2] & 1) == 0) && lookup[offsets[1] + 8 + cells[606 + unit]] < 0) {
                cells[303 + unit] = (byte)(cells[303 + unit] + 16);
            }
        }
    }

    private void applyMove() {
        cells[202 + unit] = 0;
        cells[303 + unit] = 0;
        cells[3030 + unit] = 0;
        cells[1111 + unit] = (byte)(cells[1111 + unit] & 240);
        if (cells[6161 + unit] <= 1 && lookup[offsets[39] + cells[2828 + unit]] == 1 && isValidTarget(cells[4444 + unit])) {
            game.refresh((int)unit);
            cells[6161 + unit] = 0;
            cells[3131 + unit] = cells[0 + unit];
            cells[3232 + unit] = cells[101 + unit];
            cells[1313 + unit] = -2;
            cells[1818 + unit] = (byte)(cells[1818 + unit] + 2);
            buildCandidates();
            cells[4545 + unit] = cells[8993 + cells[4444 + unit]];
            cells[8993 + cells[4444 + unit]] = (byte)unit;
            markThreat(cells[4444 + unit]);
            if ((lookup[offsets[27] + cells[2828 + unit]] & 128) == 0) {
                setUnitType((int)unit, (byte)(cells[8627 + cells[4444 + unit]] == 0 ? lookup[offsets[57] + lookup[offsets[174] + cells[8749 + cells[4444 + unit]]] + cells[4646 + unit]] : lookup[offsets[59] + lookup[offsets[177] + cells[8749 + cells[4444 + unit]]] + cells[4646 + unit]]));
            }
            if (cells[4646 + unit] == lookup[offsets[138] + 156 + cells[8749 + cells[4444 + unit]]] || (lookup[offsets[138] + 156 + cells[8749 + cells[4444 + unit]]] < 0 && cells[8749 + cells[4444 + unit]] != 2 && cells[8749 + cells[4444 + unit]] != 3) || cells[8749 + cells[4444 + unit]] >= 12 || cells[8627 + cells[4444 + unit]] != 0) {
                if (lookup[offsets[42] + lookup[offsets[41] + lookup[offsets[16] + lookup[offsets[17] + 2] + cells[8749 + cells[4444 + unit]]]]] == 0 && cells[8627 + cells[4444 + unit]] == 0) {
                    cells[6464 + unit] = lookup[offsets[16] + lookup[offsets[17] + 2] + cells[8749 + cells[4444 + unit]]];
                }
                cells[6262 + unit] = cells[8383 + cells[4444 + unit]];
                cells[6363 + unit] = cells[8444 + cells[4444 + unit]];
            }
            if ((cells[7979 + unit] & 4) != 0 && (cells[8627 + cells[4444 + unit]] != 0 || cells[8749 + cells[4444 + unit]] != 8)) {
                cells[8871 + cells[4444 + unit]] = (byte)(cells[8871 + cells[4444 + unit]] | 2);
            }
            cells[2929 + unit] = (byte)(cells[8627 + cells[4444 + unit]] == 0 ? lookup[offsets[172] + lookup[offsets[174] + cells[8749 + cells[4444 + unit]]] + cells[4646 + unit]] : lookup[offsets[175] + lookup[offsets[177] + cells[8749 + cells[4444 + unit]]] + cells[4646 + unit]]);
        } else {
            if (cells[6161 + unit] == 1) {
                cells[6161 + unit] = 0;
            }
            if (cells[8810 + cells[4444 + unit]] != unit || (cells[8749 + cells[4444 + unit]] == 2 && cells[8627 + cells[4444 + unit]] == 0)) {
                cells[8932 + cells[4444 + unit]]--;
            }
            cells[1313 + unit] = 0;
            board[cells[101 + unit]][cells[0 + unit]] = (byte)unit;
            updateRank();
            retreatOrHold();
        }
    }

    private void buildCandidates() {
        cellValue = cells[8749 + cells[4444 + unit]];
        kind = (cells[8627 + cells[4444 + unit]] == 0 ? lookup[offsets[138] + 156 + cellValue] : 0);
        minScore = cells[8932 + cells[4444 + unit]];
        for (scanIndex = 0; scanIndex < 8; scanIndex++) {
            scratch[scanIndex] = 0;
        }
        for (scanIndex = cells[8993 + cells[4444 + unit]]; scanIndex > 0; scanIndex = cells[4545 + scanIndex]) {
            scratch[cells[8627 + cells[4444 + unit]] == 0 ? cells[4646 + scanIndex] : lookup[offsets[93] + lookup[offsets[94] + cellValue] + cells[4646 + scanIndex]]] = (byte)scanIndex;
        }
        if (kind >= 0 && scratch[0] == 0) {
            if (cells[8810 + cells[4444 + unit]] <= 0 || cells[8810 + cells[4444 + unit]] == unit) {
                if (cells[8810 + cells[4444 + unit]] == unit) {
                    cells[8932 + cells[4444 + unit]]++;
                }
                cells[4646 + unit] = kind;
                cells[8810 + cells[4444 + unit]] = (byte)unit;
                return;
            } else {
                scratch[kind] = cells[8810 + cells[4444 + unit]];
                if (cells[4646 + scratch[kind]] < 0 || !(cells[4444 + scratch[kind]] == cells[4444 + unit])) {
                    minScore++;
                }
            }
        }
        cells[4646 + unit] = (byte)(game.nextRandom(16777215, (cells[8627 + cells[4444 + unit]] == 0 ? lookup[offsets[138] + (cells[9115 + cells[4444 + unit]] - 1) * 26 + cellValue] : lookup[offsets[138] + 494 + cellValue]) - minScore + 1) + 1);
        if (cellValue == 2 && scratch[0] == 0) {
            cells[4646 + unit] = 0;
            return;
        }
        for (scanIndex = 0, minY = 0; scanIndex < (cells[8627 + cells[4444 + unit]] == 0 ? lookup[offsets[138] + (cells[9115 + cells[4444 + unit]] - 1) * 26 + cellValue] : lookup[offsets[138] + 494 + cellValue]); scanIndex++) {
            if (scratch[scanIndex] == 0) {
                minY++;
            }
            if (cells[4646 + unit] == minY) {
                cells[4646 + unit] = (byte)scanIndex;
                break;
            }
        }
        if (cells[8627 + cells[4444 + unit]] != 0) {
            cells[4646 + unit] = lookup[offsets[95] + lookup[offsets[96] + cellValue] + cells[4646 + unit]];
        }
    }

    private void markThreat(byte s) {
        cells[8688 + s] = 5;
        if (side != 0) {
            return;
        }
        if (cells[8749 + s] != 11) {
            return;
        }
        for (chain = cells[8993 + s]; chain > 0; chain = (byte)(cells[4545 + chain])) {
            if ((cells[4949 + chain] + 3) > (cells[8688 + s] & 15)) {
                cells[8688 + s] = (byte)((cells[8688 + s] & 240) + cells[4949 + chain] + 3);
            }
            if (cells[7575 + chain] > (cells[8688 + s] >> 4)) {
                cells[8688 + s] = (byte)((cells[8688 + s] & 15) + (cells[7575 + chain] << 4));
            }
        }
    }
}
