public final class UnitAi {
    GameCanvas game;
    byte[] cells;
    byte[][][] layers;
    short[][] counters;
    byte[] lookup;
    short[] offsets;
    short[] rowOffsets;
    short[] auxOffsets;
    byte[][] board;
    byte phase2;
    byte[] bestCost;
    byte[] buf;
    byte[][] links;
    int index;
    byte phase4;
    int cursor;
    int idx;
    int candDist;
    int bestDist2;
    byte flagD;
    byte direction2;
    short[] cooldowns;
    int side;
    int unit;
    int chosenSlot;
    int budget;
    int threshold;
    boolean acted;
    int bestValue;
    boolean active;
    int counter;
    int innerIndex;
    byte bestPriority;
    byte posX;
    byte posY;
    byte cellValue;
    byte distance;
    byte ownerSide;
    byte bestDistance;
    byte bestCell;
    int bucket2;
    int count;
    int base;
    int best;
    byte[][] candidates;
    byte candidateCount;
    byte cornerB;
    boolean hasPriority;
    int rating;
    int divisor;
    boolean found;
    int cmpB;
    byte abilities;
    byte actionsLeft;

    private static final int OFF_UPGRADE_COST   = 30;
    private static final int OFF_STAT_KEY       = 31;
    private static final int OFF_DEFENSE_BY_TYPE = 48;
    private static final int OFF_TERRAIN_DIST   = 53;
    private static final int OFF_CAPTURE_ACTION = 61;
    private static final int OFF_CAPTURE_TYPE   = 62;
    private static final int OFF_CARGO_LOAD     = 64;
    private static final int OFF_DEFENSE_RATE   = 70;
    private static final int OFF_TRIBE_CITIES   = 101;
    private static final int OFF_TELEPORT_BASE  = 138;
    private static final int OFF_SCORE_TARGET   = 181;
    private static final int OFF_TRIBE_ENTRY    = 186;
    private static final int OFF_LAYER_FIELD    = 187;
    private static final int OFF_POP_FIELD      = 188;
    private static final int OFF_DELTA_TABLE    = 287;
    private static final int OFF_CHANCE_BY_TRIBE= 288;
    private static final int OFF_ANCHOR_BY_TRIBE= 291;

    // Walks rings of growing radius around (x, y), alternating direction each ring.
    final boolean scanCells(int mode, int rounds, int x, int y) {
        byte radius = 0;
        byte sign = 1;
        byte[] offset = new byte[2];
        bestPriority = 0;
        byte enemySide = (byte) (side ^ 1);
        while (radius < rounds) {
            radius++;
            for (byte axis = 0; axis < 2; axis++) {
                for (byte step = 0; step < radius; step++) {
                    offset[axis] += sign;
                    if (x + offset[0] >= 0 && x + offset[0] < game.mapWidth && y + offset[1] >= 0 && y + offset[1] < game.mapHeight) {
                        cellValue = board[y + offset[1]][x + offset[0]];
                        if (rounds < 24) {
                            distance = (byte) (lookup[offsets[OFF_TERRAIN_DIST] + (12 + offset[1]) * 25 + 12 + offset[0]] / 10);
                            bestDistance = (byte) (lookup[offsets[OFF_TERRAIN_DIST] + (12 + offset[1]) * 25 + 12 + offset[0]] % 10 + 4 & 7);
                        }
                        if (mode <= 4) {
                            if (mode == 3) {
                                if (cellValue != 0 && cellValue != links[0][cmpB] && cellValue != links[1][cmpB] || x + offset[0] >= game.mapWidth - 1) {
                                    continue;
                                }
                                cellValue = board[y + offset[1]][x + offset[0] + 1];
                                if (cellValue != 0 && cellValue != links[1][cmpB]) {
                                    continue;
                                }
                                cellValue = links[1 - (cells[8282 + unit] & 1)][cmpB];
                                if (cells[2828 + cellValue] == 109) {
                                    cells[3131 + cellValue] = (byte) (x + offset[0] + 1 - (cells[8282 + unit] & 1));
                                    cells[3232 + cellValue] = (byte) (y + offset[1]);
                                }
                            } else if (mode != 2 && mode != 1
                                    ? mode == 4
                                    ? game.tileMap[y + offset[1]][x + offset[0]] < 95 || game.tileMap[y + offset[1]][x + offset[0]] > 114
                                    || cellValue != 0 : !isBlocked(cellValue) : cellValue != 0) {
                                continue;
                            }
                            cells[(mode == 2 ? 9645 : 3131) + unit] = (byte) (x + offset[0] + (mode == 3 ? cells[8282 + unit] & 1 : 0));
                            cells[(mode == 2 ? 9667 : 3232) + unit] = (byte) (y + offset[1]);
                            if (mode >= 1 && mode <= 3 || unit == 0) {
                                return true;
                            }
                            cells[4444 + unit] = -1;
                            evaluateCurrent();
                            if (cells[808 + unit] > 0 || evaluateDistance(cells[0 + unit], cells[101 + unit], 0) / 10 <= threshold) {
                                if (cells[6161 + unit] > 0 || cells[2828 + unit] == 10 || cells[2828 + unit] == 13
                                        || cells[2828 + unit] == 15) {
                                    cells[6262 + unit] = cells[3131 + unit];
                                    cells[6363 + unit] = cells[3232 + unit];
                                }
                                updateUnit(2);
                                return true;
                            }
                        } else if (mode == 6) {
                            if (distance <= 3) {
                                if (-cellValue > 0 && -cellValue <= 30 && cells[9601 + unit] == 0) {
                                    if (cells[8505 + -cellValue] > 0 && cells[8932 + -cellValue] != 0) {
                                        setTarget(x + offset[0], y + offset[1], cellValue, 50);
                                    }
                                } else if (cellValue > 0 && cellValue <= 100 && cells[1919 + cellValue] > 0 && (cells[9601 + unit] <= 0 || cellValue > 50)) {
                                    setTarget(x + offset[0], y + offset[1], cellValue, 50);
                                    if (cellValue > 50) {
                                        return true;
                                    }
                                }
                            }
                        } else if (mode == 7) {
                            if (cellValue > enemySide * 50 && cellValue <= (enemySide + 1) * 50) {
                                if (cells[1919 + cellValue] > 0
                                        && ((cells[7979 + unit] & 2) > 0 && 1 + (10 - cells[7575 + unit]) / 3 + cells[7575 + cellValue] / (cells[7575 + unit] - 3) >= distance
                                        || (cells[7979 + unit] & 2) == 0 && cells[4949 + cellValue] >= distance)) {
                                    cells[7979 + unit] &= 0xfe;
                                    return true;
                                }
                            } else if (-cellValue > enemySide * 30 && -cellValue <= (enemySide + 1) * 30) {
                                if (cells[8505 + -cellValue] > 0 && cells[8932 + -cellValue] != 0
                                        && x + offset[0] == cells[8383 + -cellValue] + lookup[offsets[OFF_TELEPORT_BASE] + 104 + cells[8749 + -cellValue]] / 2
                                        && y + offset[1] == cells[8444 + -cellValue] + lookup[offsets[OFF_TELEPORT_BASE] + 130 + cells[8749 + -cellValue]] / 2
                                        && ((cells[7979 + unit] & 2) > 0 && 1 + (10 - cells[7575 + unit]) / 3 + (cells[8688 + -cellValue] >> 4) / (cells[7575 + unit] - 3) >= distance
                                        || (cells[7979 + unit] & 2) == 0 && (cells[8688 + -cellValue] & 0xf) >= distance)) {
                                    cells[7979 + unit] &= 0xfe;
                                    return true;
                                }
                            } else if (-cellValue >= 111 + 6 * (side ^ 1) && -cellValue < 111 + 6 * (side ^ 1) + 3 && cells[7575 + unit] >= 6 && distance <= cells[7575 + unit] - 4) {
                                board[y + offset[1]][x + offset[0]] += 3 - side * 6;
                                game.markVisible(x + offset[0], y + offset[1], 1, 1);
                                if (side == 0) {
                                    actionsLeft--;
                                }
                            }
                        } else if (mode >= 8 && cellValue >= (mode == 9 ? 51 : 1) && cellValue <= (mode == 9 ? 100 : 50) && cells[1919 + cellValue] > 0
                                && cells[1414 + cellValue] >= 12) {
                            game.enemyBytes[6 + count] = cellValue;
                            count++;
                        }
                    }
                }
            }
            sign *= -1;
        }
        return false;
    }

    private void executeMove() {
        base = offsets[OFF_TRIBE_CITIES] + game.currentTribe * 4;
        if ((abilities & side + 1) != 0 && (phase4 >= 50 || bestPriority != 2 && (bestPriority != 1 || game.currentTribe == 2) && posX >= lookup[base]
                && posY >= lookup[base + 1] && posX <= lookup[base + 2] && posY <= lookup[base + 3])) {
            if (bestPriority == 4) {
                if (cells[4646 + unit] < 0) {
                    applyMove(unit, false);
                    setUnitType(unit, (byte) 69);
                } else {
                    setUnitType(unit, (byte) 87);
                    cells[6161 + unit] = 3;
                }
            }
        } else {
            cellValue = board[posY][posX];
            if (acted) {
                found = cells[6565 + unit] != 9 || cells[2828 + unit] <= 9 || side == 1 || game.enemyVisible || bestPriority == 1 || cells[0 + unit]
                        - cells[8384] >= -6 && cells[0 + unit] - cells[8384] <= 6 && cells[101 + unit] - cells[8445] >= -6
                        && cells[101 + unit] - cells[8445] <= 6;
                if ((found || cells[2828 + unit] != 59) && (board[cells[101 + unit]][cells[0 + unit]] == unit || bestPriority != 1)) {
                    cells[3131 + unit] = found ? posX : cells[0 + unit];
                    cells[3232 + unit] = found ? posY : cells[101 + unit];
                    if (found) {
                        if (board[cells[101 + unit]][cells[0 + unit]] == unit) {
                            updateUnit(1);
                            if ((chosenSlot = evaluateDistance(cells[0 + unit], cells[101 + unit], 0)) / 10 > threshold) {
                                handleMove();
                            }
                        } else {
                            if (cells[2828 + unit] <= 82) {
                                cells[0 + unit] = cells[8383 + cells[4444 + unit]];
                                cells[101 + unit] = cells[8444 + cells[4444 + unit]];
                            }
                            cells[4747 + unit] = cellValue;
                            cells[4444 + unit] = (byte) (cellValue * lookup[offsets[OFF_CAPTURE_TYPE] + bestPriority] - (bestPriority == 2 ? 101 : 0));
                            setUnitType(unit, lookup[offsets[OFF_CAPTURE_ACTION] + bestPriority]);
                            chosenSlot = evaluateDistance(cells[0 + unit], cells[101 + unit], 0);
                            applyCommand(chosenSlot);
                            cells[3030 + unit] = 0;
                            cells[1313 + unit] = 1;
                        }
                    } else {
                        setUnitType(unit, (byte) 59);
                        cells[2929 + unit] = -95;
                        cells[3030 + unit] = 0;
                        cells[3636 + unit] = 0;
                        cells[808 + unit] = 0;
                    }
                }
            } else if (board[cells[101 + unit]][cells[0 + unit]] != unit && cells[1313 + unit] > 0) {
                cells[2828 + unit] = 87;
                cells[6161 + unit] = 3;
            }
            if (bestPriority == 4 && side == 0) {
                if ((cells[7979 + unit] & 2) == 0) {
                    queueEvent((byte) 4, unit, cellValue);
                }
                if (cooldowns[0] < 0) {
                    cooldowns[0] = 0;
                    game.queueCommand((byte) 6, posX, posY, (byte) 0);
                }
            }
            ownerSide = bestCell;
            if ((bestPriority == 4 || bestPriority == 2 && (cells[7979 + unit] & 0x80) != 0) && (cells[7979 + unit] & 2) == 0) {
                applyEffect(cells[0 + unit], cells[101 + unit], cells[4949 + unit]);
            }
        }
        if (phase4 < lookup[offsets[OFF_ANCHOR_BY_TRIBE] + game.currentTribe]
                && side == 0
                && lookup[offsets[OFF_DELTA_TABLE] + lookup[offsets[OFF_CHANCE_BY_TRIBE] + game.currentTribe] + phase4] == 1
                && bestPriority == 4
                && board[cells[101 + unit]][cells[0 + unit]] == unit) {
            applyBonus(unit, cellValue > 0 ? (int) cellValue : 0, posX, posY);
        }
    }

    private void setTarget(int x, int y, byte kind, int limit) {
        if (lookup[offsets[OFF_SCORE_TARGET] + cells[9535 + unit]] <= limit && cells[9601 + unit] == 0) {
            chooseTarget(true);
            return;
        }
        cells[9645 + unit] = (byte) x;
        cells[9667 + unit] = (byte) y;
        cells[9601 + unit] = kind;
    }

    private boolean isBlocked(byte tile) {
        if (tile == cells[4747 + unit] && cells[2828 + unit] != 10 && cells[2828 + unit] != 15 && cells[2828 + unit] != 12
                && cells[2828 + unit] != 16 && cells[2828 + unit] != 13) {
            return true;
        }
        if (cells[2828 + unit] >= 10 && cells[2828 + unit] <= 16 && tile <= -61 && tile >= -110) {
            byte tile1 = lookup[offsets[16] + lookup[offsets[17] + 3] + cells[9772 - tile]];
            if ((cells[2828 + unit] == 12 || cells[2828 + unit] == 16) && (tile1 == 12 || tile1 == 16) && cells[9822 - tile] > 0
                    || cells[9872 - tile] > 0 && tile1 == cells[2828 + unit]) {
                return true;
            }
        }
        return false;
    }

    private void applyBonus(int mode, int value, int x, int y) {
        bucket2 = offsets[289] + lookup[offsets[290] + game.currentTribe] + phase4 * 4;
        if (x >= lookup[bucket2] && y >= lookup[bucket2 + 1] && x <= lookup[bucket2 + 2] && y <= lookup[bucket2 + 3]
                && (game.currentTribe == 3 || cells[1919 + this.counters[0][17]] > 0 && cells[1414 + this.counters[0][17]] >= 12)) {
            if (game.currentTribe == 4 && phase4 == 1) {
                rankCandidates(false);
                bucket2 = 0;
                while (bucket2 < 4) {
                    game.enemyBytes[bucket2 + 1] = candidates[bucket2][0] != 0 ? candidates[bucket2][0] : candidates[0][0];
                    bucket2++;
                }
            } else {
                collectCandidates(mode, value, 1);
                cells[3131 + value] = cells[0 + value];
                cells[3232 + value] = cells[101 + value];
                count = 0;
                scanCells(game.currentTribe == 2 ? 9 : 8, 25, cells[0 + (game.currentTribe == 2 ? value : mode)], cells[101 + (game.currentTribe == 2 ? value : mode)]);
            }
            game.applyIndex((int) lookup[offsets[286] + lookup[offsets[OFF_CHANCE_BY_TRIBE] + game.currentTribe] + phase4]);
            phase4 += 50;
        }
    }

    private void collectCandidates(int excluded, int owner, int start) {
        game.enemyBytes[1] = game.enemyBytes[2] = (byte) counters[0][17];
        game.enemyBytes[5] = (byte) owner;
        if (excluded != 0) {
            byte[] slots = game.enemyBytes;
            byte[] slots1 = game.enemyBytes;
            byte[] slots2 = game.enemyBytes;
            byte[] slots3 = game.enemyBytes;
            byte value = (byte) excluded;
            slots3[4] = value;
            slots2[3] = value;
            slots1[2] = value;
            slots[0] = value;
        }
        count = start;
        bucket2 = excluded != counters[0][17] && excluded != 0 ? 3 : 2;
        while (count <= 50 && bucket2 <= 4) {
            if (cells[1919 + count] > 0 && cells[1414 + count] >= 12 && count != excluded && count != counters[0][17]) {
                game.enemyBytes[bucket2] = (byte) count;
                bucket2++;
            }
            count++;
        }
    }

    private void rankCandidates(boolean prioritize) {
        hasPriority = false;
        cornerB = 0;
        if (cells[8994] == counters[0][17]) {
            cornerB = 1;
        }
        setCandidate(counters[0][17], 0);
        bucket2 = 1;
        while (bucket2 < 4) {
            byte[] row = candidates[bucket2];
            candidates[bucket2][1] = 0;
            row[0] = 0;
            bucket2++;
        }
        count = 1;
        while (count <= 50) {
            if (cells[1919 + count] > 0 && counters[0][17] != count && cells[1414 + count] >= 12) {
                best = cells[1717 + count] > cells[1616 + count] ? (int) cells[1717 + count] : (int) cells[1616 + count];
                UnitAi ai = this;
                int start = 1;
                int extra = prioritize && hasPriority ? 1 : 0;
                while (true) {
                    ai.bucket2 = start + extra;
                    if (bucket2 >= 4) {
                        break;
                    }
                    if (candidates[bucket2][1] >= best && (!prioritize || hasPriority || cells[6464 + count] != 57)) {
                        ai = this;
                        start = ai.bucket2;
                        extra = 1;
                        continue;
                    }
                    base = 3;
                    while (base > bucket2) {
                        candidates[base][0] = candidates[base - 1][0];
                        candidates[base][1] = candidates[base - 1][1];
                        base--;
                    }
                    candidates[bucket2][0] = (byte) count;
                    candidates[bucket2][1] = (byte) best;
                    if (prioritize && !hasPriority && cells[6464 + count] == 57) {
                        hasPriority = true;
                    }
                    break;
                }
            }
            count++;
        }
        candidateCount = 1;
        while (candidateCount < 4 && candidates[candidateCount][0] != 0) {
            setCandidate(candidates[candidateCount][0], candidateCount);
            if (candidateCount == 1 && prioritize) {
                cells[6464 + candidates[candidateCount][0]] = 57;
            }
            candidateCount++;
        }
        cells[8933] = candidateCount;
    }

    private void setCandidate(int unit, int slot) {
        candidates[slot][0] = (byte) unit;
        bucket2 = 1;
        while (bucket2 < 8) {
            candidates[slot][bucket2] = cells[rowOffsets[lookup[offsets[OFF_TRIBE_ENTRY] + bucket2]] + unit];
            cells[rowOffsets[lookup[offsets[OFF_TRIBE_ENTRY] + bucket2]] + unit] = (byte) (lookup[offsets[OFF_TRIBE_ENTRY] + bucket2] == 29 ? (int) lookup[offsets[OFF_POP_FIELD] + slot]
                    : lookup[offsets[OFF_TRIBE_ENTRY] + bucket2] == 46 ? slot + 1 : (int) lookup[offsets[OFF_LAYER_FIELD] + bucket2]);
            bucket2++;
        }
        if (unit != counters[0][17] || cornerB == 0) {
            cells[4545 + unit] = cells[8994];
            cells[8994] = (byte) unit;
        }
    }

    // Restores the rows that setCandidate overwrote
    final void restoreState() {
        cells[8933] = cornerB;
        count = candidateCount - 1;
        while (count >= 0) {
            bucket2 = 1;
            while (bucket2 < 8) {
                cells[rowOffsets[lookup[offsets[OFF_TRIBE_ENTRY] + bucket2]] + candidates[count][0]] = candidates[count][bucket2];
                bucket2++;
            }
            count--;
        }
        cells[8994] = (byte) (cornerB > 0 ? counters[0][17] : (short) 0);
    }

    private boolean actUnit() {
        if ((cells[2929 + unit] & 0xff) < 8 || (cells[2929 + unit] & 0xff) > 14 || cells[2828 + unit] == 60 || cells[2828 + unit] == 87) {
            found = false;
            if (cells[2828 + unit] > 9 && !canAct()) {
                return false;
            }
            if (cells[2828 + unit] >= 28 && cells[2828 + unit] <= 49 || cells[2828 + unit] == 99) {
                runSpecialOrder(cells[2828 + unit], true, unit);
            } else {
                refreshTargets();
                if (cells[2929 + unit] == 117) {
                    clearTarget(0);
                }
                if (cells[4646 + unit] >= 0) {
                    if ((lookup[offsets[OFF_DEFENSE_RATE] + cells[8749 + cells[4444 + unit]]] & 2) > 0 && cells[8627 + cells[4444 + unit]] == 0
                            && (cells[8810 + cells[4444 + unit]] == unit || (lookup[offsets[OFF_DEFENSE_RATE] + cells[8749 + cells[4444 + unit]]] & 1) > 0)
                            && cells[1313 + unit] > 0) {
                        found = isReachable(cells[8749 + cells[4444 + unit]], cells[9115 + cells[4444 + unit]] - 1);
                    }
                } else if ((lookup[offsets[OFF_DEFENSE_BY_TYPE] + cells[2828 + unit]] & 2) > 0) {
                    setTarget(lookup[offsets[45] + cells[2828 + unit]], lookup[offsets[46] + cells[2828 + unit]],
                            lookup[offsets[47] + cells[2828 + unit]], lookup[offsets[OFF_CARGO_LOAD] + lookup[offsets[45] + cells[2828 + unit]]]);
                }
                if (tryAttack()) {
                    return true;
                }
                if (cells[2828 + unit] == 84 && cells[404 + unit] == 100) {
                    found = true;
                }
                if (cells[2828 + unit] == 70 || cells[2828 + unit] == 71) {
                    divisor = (cells[6767 + unit] + 12) / 12;
                    if (cells[2020 + unit] % (100 / divisor) <= 4) {
                        counters[side][0]--;
                    }
                }
                if (rating * budget >= lookup[offsets[OFF_UPGRADE_COST] + cells[2828 + unit]] * budget) {
                    if (lookup[offsets[OFF_STAT_KEY] + cells[2828 + unit]] > 0 && cells[2828 + unit] > 9) {
                        cells[rowOffsets[lookup[offsets[OFF_STAT_KEY] + cells[2828 + unit]]] + cells[3838 + unit]] = lookup[offsets[OFF_UPGRADE_COST] + cells[2828 + unit]];
                    }
                    found = true;
                }
            }
            if (found) {
                if (cells[2828 + unit] == 13 && (cells[2929 + unit] & 0xff) < 145) {
                    cells[2929 + unit] = -110;
                    cells[3636 + unit]--;
                    cells[404 + unit] = 99;
                    return false;
                }
                if (tryCounterattack()) {
                    return true;
                }
                finishAction();
                return true;
            }
        }
        return false;
    }
}
