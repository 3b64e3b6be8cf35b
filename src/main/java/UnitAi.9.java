/**
 * AI logic for selecting and evaluating unit moves and combat.
 */
public final class UnitAi {
    GameCanvas game;
    byte[] cells;                   // per-unit data in blocks of 101, indexed by unit id 1..100:
                                    // 0 - x, 101 - y, 2828 - unit type, 3131 - x at turn start, 3232 - y at turn start,
                                    // 5252 - motion x, 5353 - motion y, 5454 - sub-cell offset dx, 5555 - sub-cell offset dy,
                                    // 5656 - motion step dx, 5757 - motion step dy, 5858 - motion step, 5959 - motion length,
                                    // 6060 - next unit in the same view cell
    byte[][][] layers;
    short[][] counters;
    byte[] lookup;
    short[] offsets;
    short[] rowOffsets;
    short[] weights;
    byte[][][] bucketHeads;
    byte[][] bucketNext;
    byte[][] board;
    byte[] cursorPos;
    byte[] bestCost;
    int i;
    int index;
    byte phase4;
    int bestDist2;
    int attackRange;
    int bestDist3;
    short[] cooldowns;
    int side;
    int unit;                       // unit being processed, 1..100
    int frameCount;
    int chosenSlot;
    int threshold;
    boolean acted;
    boolean dirty;
    int bestValue;
    byte bestPriority;
    byte posX;
    byte posY;
    byte cellValue;
    byte ownerSide;
    byte bestCell;
    int ticks;
    int divisor;
    int distMin;
    int areaA;
    int phase;
    int cellX;
    int cellY;
    int pieceCount;
    int cursorCell;
    int cellIndex;
    int colCount;
    int bestDist;
    int cursorIndex;
    int apCount;
    int pathIndex;
    int deltaTileX;
    int deltaTileY;
    int minCellX;
    int maxCellX;
    int minCellY;
    int maxCellY;
    int slotTotal;
    int step;
    int offsetX;
    int offsetY;
    int stepCount;
    int dirIndex;
    int dirBase;
    int deltaX;
    int deltaY;
    int sumAa;
    byte[] moveState;

    /**
    Scans the target categories of the current unit and acts on the best target found. */
    private boolean chooseMove() {
        if ((game.currentTribe == 3 && phase4 >= 5) || (game.currentTribe == 2 && phase4 == 1)) {
            return false;
        }
        computeScanBounds(cells[0 + unit], cells[101 + unit], cells[4949 + unit]);
		bestPriority = 0;
		for (phase = side * (game.currentTribe == 3 ? 6 : 3); phase <= side * (game.currentTribe == 3 ? 6 : 3) + 2; phase++) {
			if (game.currentTribe == 3 && phase == 1) {
				continue;
			}
			pieceCount = lookup[offsets[120] + phase];
			scanTargets(cells[0 + unit], cells[101 + unit], (byte) 0, (byte) 0);
			if (bestPriority == lookup[offsets[119] + pieceCount]) {
				break;
			}
		}
        if (bestPriority > 0) {
			if (!dirty && cells[2828 + unit] <= 9) {
				acted = acted && (lookup[offsets[122] + cells[2828 + unit]] < bestPriority || (chosenSlot / 10 > threshold && bestDist <= threshold));
			}
			cellValue = board[posY][posX];
			updateUnit();
            return true;
        }
        return false;
    }

    private void evaluateAt(byte x, byte y, byte range) {
        computeScanBounds(x, y, range);
        pieceCount = side;
        scanTargets(x, y, ownerSide, range);
    }

    private void computeScanBounds(byte x, byte y, byte radius) {
		bestDist = 0;
		minCellX = clamp(x - radius >> 4, 0, 5);
		maxCellX = clamp(x + radius >> 4, 0, 5);
		minCellY = clamp(y - radius >> 4, 0, 5);
		maxCellY = clamp(y + radius >> 4, 0, 5);
    }

    private void scanTargets(byte x, byte y, byte mode, byte limit) {
		for (cellX = minCellX; cellX <= maxCellX; cellX++) {
			for (cellY = minCellY; cellY <= maxCellY; cellY++) {
				cursorCell = bucketHeads[pieceCount][cellY][cellX];
				while (cursorCell >= 0) {
					cellIndex = cursorCell + lookup[offsets[115] + pieceCount];
					apCount = cells[rowOffsets[lookup[offsets[118] + pieceCount]] + cellIndex] + ((pieceCount != 2 && pieceCount != 3) ? 0 : lookup[offsets[138] + 104 + cells[8749 + cellIndex]] / 2);
					pathIndex = cells[rowOffsets[lookup[offsets[118] + pieceCount] + 1] + cellIndex] + ((pieceCount != 2 && pieceCount != 3) ? 0 : lookup[offsets[138] + 130 + cells[8749 + cellIndex]] / 2);
					deltaTileX = apCount - x;
					deltaTileY = pathIndex - y;
					cursorIndex = lookup[offsets[53] + ((deltaTileX >= -12 && deltaTileX <= 12) ? 12 + deltaTileX : 0) * 25 + ((deltaTileY >= -12 && deltaTileY <= 12) ? 12 + deltaTileY : 0)] / 10;
					if (mode == 0) {
						if (cells[rowOffsets[lookup[offsets[117] + pieceCount]] + cellIndex] > 0) {
							if ((pieceCount <= 1 && (cells[7979 + cellIndex] & 1) != 0) || (pieceCount == 4 && cells[2828 + unit] != 60 && cells[9601 + cellIndex] == 0)) {
								// not a valid target
							} else if (cursorIndex <= cells[((board[y][x] == unit ? 4949 : 1818)) + unit]) {
								colCount = pieceCount < 2 && cells[1414 + cellIndex] < 12 ? 1 : lookup[offsets[119] + pieceCount];
								if (bestPriority < colCount || (bestPriority == colCount && cursorIndex < bestDist)) {
									bestPriority = (byte) colCount;
									bestDist = cursorIndex;
									posX = (byte) apCount;
									posY = (byte) pathIndex;
									bestCell = (byte) cellIndex;
								}
							}
						}
					} else if (cursorIndex <= limit && board[cells[101 + cellIndex]][cells[0 + cellIndex]] == cellIndex && cells[1919 + cellIndex] > 0 && cells[1414 + cellIndex] >= 12 && cells[6161 + cellIndex] == 0 && cells[2828 + cellIndex] > 9 && cells[2828 + cellIndex] != 59 && cells[2828 + cellIndex] != 87 && cells[2828 + cellIndex] != 50) {
						cells[6161 + cellIndex] = 4;
						cells[4747 + cellIndex] = mode;
					}
					cursorCell = bucketNext[pieceCount][cursorCell];
				}
			}
		}
    }
	
    /**
    Sets up the per-step motion path of the current unit toward the given cell. */
    private void beginMotion(byte targetX, byte targetY, int speed, int power) {
		try {
			if (cells[5959 + unit] > 0) return;
			sumAa = lookup[offsets[77] + cells[6565 + unit]];
			deltaX = cells[3131 + unit] - targetX;
			deltaY = cells[3232 + unit] - targetY;
			if (lookup[offsets[53] + ((deltaY >= -12 && deltaY <= 12) ? 12 + deltaY : 0) * 25 + ((deltaX >= -12 && deltaX <= 12) ? 12 + deltaX : 0)] / 10 > threshold) return;
			slotTotal = rowOffsets[weights[1] + (deltaY > 0 ? deltaY : -deltaY) * 11 + (deltaX > 0 ? deltaX : -deltaX)];
			cells[5959 + unit] = (byte) ((slotTotal > lookup[offsets[159] + sumAa]) ? slotTotal / lookup[offsets[159] + sumAa] : 1);
			stepCount = 0;
			offsetY = 0;
			offsetX = 0;
			step = 0;
			cells[7878 + unit] = 9;
			if ((lookup[offsets[27] + cells[2828 + unit]] & 2) > 0) {
				if (cells[4747 + unit] > 100) {
					if ((cells[9557 + cells[4444 + unit]] & 0xFF) <= 7) {
						stepCount = lookup[offsets[179] + cells[9535 + cells[4444 + unit]]];
						dirIndex = cells[9491 + cells[4444 + unit]];
						dirBase = 101;
					}
				} else if ((cells[2929 + cells[4444 + unit]] & 0xFF) <= 7) {
						stepCount = cells[1010 + cells[4444 + unit]] - cells[7777 + cells[4444 + unit]];
						dirIndex = cells[606 + cells[4444 + unit]];
						dirBase = 2;
				}
				if (stepCount > 0) {
					cells[7878 + unit] = (byte) stepCount;
					offsetX = cells[rowOffsets[dirBase] + cells[4444 + unit]] + lookup[offsets[1] + 0 + dirIndex] * 22 * cells[5959 + unit] / lookup[offsets[15] + (dirIndex & 1) * 9 + stepCount];
					offsetY = cells[rowOffsets[dirBase + 1] + cells[4444 + unit]] + lookup[offsets[1] + 8 + dirIndex] * 16 * cells[5959 + unit] / lookup[offsets[15] + (dirIndex & 1) * 9 + stepCount];
				}
			}
			cells[5656 + unit] = (byte) ((deltaX * 22 + offsetX + (deltaX > 0 ? 1 : -1) * cells[5959 + unit] / 2) / cells[5959 + unit]);
			cells[5757 + unit] = (byte) ((deltaY * 16 + offsetY + (deltaY > 0 ? 1 : -1) * cells[5959 + unit] / 2) / cells[5959 + unit]);
			for (step = 0; step <= cells[5959 + unit]; step++) {
				game.foreMap[step][unit] = (byte) ((-lookup[offsets[159] + sumAa] * step * lookup[offsets[159] + sumAa] * step + slotTotal * lookup[offsets[159] + sumAa] * step) / rowOffsets[weights[3] + sumAa * 8 + cells[606 + unit]] + speed - power * step / cells[5959 + unit]);
				game.frameIndices[step][unit] = (byte) (sumAa == 2 ? step & 1 : clamp(((slotTotal - 2 * lookup[offsets[159] + sumAa] * step - power * rowOffsets[weights[3] + sumAa * 8 + cells[606 + unit]] / slotTotal) * -4) / rowOffsets[weights[3] + sumAa * 8 + cells[606 + unit]] + 8, 0, 16));
			}
			cells[7676 + unit] = (byte) (lookup[offsets[53] + (deltaY + 12) * 25 + deltaX + 12] % 10);
			cells[5858 + unit] = cells[5454 + unit] = cells[5555 + unit] = 0;
			cells[5252 + unit] = targetX;
			cells[5353 + unit] = targetY;
		} catch (Exception ex) {
			cells[5959 + unit] = 0;
		}
    }
	
    /**
    Advances the current unit's motion by one step and finishes it after the last step. */
    private void advanceMotion() {
		if (cells[5858 + unit] < cells[5959 + unit]) {
			cells[5454 + unit] += cells[5656 + unit];
			cells[5555 + unit] += cells[5757 + unit];
			// carry whole cells out of the sub-cell offset
			cells[5252 + unit] += (cells[5454 + unit] + 11 + 66) / 22 - 3;
			cells[5353 + unit] += (cells[5555 + unit] + 8 + 48) / 16 - 3;
			cells[5454 + unit] -= ((cells[5454 + unit] + 11 + 66) / 22 - 3) * 22;
			cells[5555 + unit] -= ((cells[5555 + unit] + 8 + 48) / 16 - 3) * 16;
		}
		cells[5858 + unit]++;
		if (cells[5858 + unit] > cells[5959 + unit]) {
			completeMotion();
		}
    }

    /**
    Ends the current unit's motion and resolves the attack at the cell it reached. */
    private void completeMotion() {
		cells[5959 + unit] = 0;
		tryAttackCell(cells[5252 + unit], cells[5353 + unit], side,
			cells[2828 + unit] <= 9 ? lookup[offsets[79] + cells[2828 + unit]]
			: (cells[2828 + unit] == 92 ? 1
			: (cells[2828 + unit] == 93 ? 2
			: (cells[2828 + unit] == 106 ? 5 : 0))),
			cells[4444 + unit], 0,
			(cells[1616 + unit] / 3 + lookup[offsets[102] + cells[6565 + unit]])
			* (game.nextRandom(65535, 11 - cells[7878 + unit]) + cells[7878 + unit]) / 10, 1);
    }
	
    /**
    Performs certain actions for final selected unit. */
    private void performAction(int action, int x, int y, byte target) {
        if (action == 106) {
            removeUnitFromBoard(target);
            game.placeMarker(6, x, y, lookup[offsets[183] + cells[9535 + target]]);
            game.markVisible(x, y, 1, 1);
        } else if (action == 19) {
            if (target <= 50) {
                switch (lookup[offsets[41] + cells[6464 + target]]) {
                    case 8:
                        game.queueCommand((byte) 14, (byte) x, (byte) y, target);
                        break;
                    case 9:
                        game.queueCommand((byte) 12, (byte) x, (byte) y, target);
                        break;
                    case 10:
                        game.queueCommand((byte) 15, (byte) x, (byte) y, target);
                        break;
                    case 11:
                        game.queueCommand((byte) 13, (byte) x, (byte) y, target);
                        break;
                }
                
                if (target == counters[0][17]) {
                    for (int i = 1; i <= 50; i++) {
                        if (cells[1414 + i] >= 12) {
                            cells[505 + i] = (byte) clamp(cells[505 + i] - 25, 0, 99);
                        }
                    }
                }
            }
            game.relocateUnit(target);
            cells[2929 + target] = cells[1414 + target] >= 12 ? (byte) 43 : (byte) 44;
            cells[3030 + target] = (byte) (target > unit ? -1 : 0);
            cells[4646 + target] = -64;
            clearOrdersFor((target - 1) / 50, target);
        } else if (action == 85) {
            game.removeUnit(target, true);
        }
        if (phase4 < lookup[offsets[291] + game.currentTribe]
                && lookup[offsets[287] + lookup[offsets[288] + game.currentTribe] + phase4] == 10
                && (action == 106 || (action == 19 && target > 50))) {
            collectCandidates(0, 0, 1);
            game.applyIndex((int) lookup[offsets[286] + lookup[offsets[288] + game.currentTribe] + phase4]);
            phase4 += 50;
        }
    }
	
    /**
    Removes the given object from the board. */
    private void removeUnitFromBoard(int unitId) {
        if ((cells[9557 + unitId] & 0xFF) <= 7 && cells[9623 + unitId] < (1 + lookup[offsets[15] + (cells[9491 + unitId] & 1) * 9 + lookup[offsets[179] + cells[9535 + unitId]]]) / 2) {
			if (board[cells[9381 + unitId] + lookup[offsets[1] + 8 + cells[9491 + unitId]]][cells[9359 + unitId] + lookup[offsets[1] + cells[9491 + unitId]]] == -128) board[cells[9381 + unitId] + lookup[offsets[1] + 8 + cells[9491 + unitId]]][cells[9359 + unitId] + lookup[offsets[1] + cells[9491 + unitId]]] = 0;
		}
		board[cells[9381 + unitId]][cells[9359 + unitId]] = 0;
		cells[9513 + unitId] = 0;
		if (cells[9469 + unitId] < lookup[offsets[202] + game.currentTribe]) game.extraBytes[cells[9469 + unitId]]--;
    }
	
	/**
    Removes a unit from the board and from its side's counters. */
    private void killUnit(int unitId) {
        cancelPair(unitId, 0);
        cells[1919 + unitId] = 0;
        cells[5959 + unitId] = 0;
        board[cells[101 + unitId]][cells[0 + unitId]] = cells[4545 + unitId] <= -111 ? cells[4545 + unitId] : (byte) 0;
        counters[(unitId - 1) / 50][11]--;
        counters[(unitId - 1) / 50][12 + cells[1515 + unitId]]--;
        releaseTarget(unitId);
    }

    /**
    Attacks the given cell with the current unit and sets the hit unit's reaction. */
    private void tryTransform(int x, int y, int mode) {
		if (tryAttackCell(x, y, side, lookup[offsets[79] + cells[2828 + unit]], cells[4444 + unit], mode, lookup[offsets[124] + cells[1717 + unit]] + lookup[offsets[102] + cells[6565 + unit]], 0)) {
		if ((cells[2929 + unit] & 0xFF) >= 31 && cells[6565 + unit] != 9) {
			if (moveState[0] == 1 && cells[202 + moveState[2]] == 0 && cells[303 + moveState[2]] == 0) {
				if (cells[2929 + moveState[2]] < 106 || cells[2929 + moveState[2]] > 108) {
					cells[2929 + moveState[2]] = 42;
					cells[3030 + moveState[2]] = 0;
					cells[4646 + moveState[2]] = (byte) -(62 + (frameCount & 1));
				}
			}
		}
		}
    }

    /**
    Resolves an attack at the given cell; returns true when the target was hit and survived. */
    private boolean tryAttackCell(int x, int y, int attackerSide, int unitType, int unitId, int mode, int power, int maxDist) {
        slotTotal = lookup[offsets[78] + 14 + unitType];
		step = unitType == 0 ? 10 : (unitType == 2 ? 0 : lookup[offsets[53] + (12 + cells[rowOffsets[slotTotal + 1] + unitId] - y) * 25 + 12 + cells[rowOffsets[slotTotal] + unitId] - x] / 10);
		if (step <= maxDist && step > 0) {
			x = cells[rowOffsets[slotTotal] + unitId];
			y = cells[rowOffsets[slotTotal + 1] + unitId];
		}
		evaluateCell(x, y, attackerSide & 1, 1);
        if (game.cheatThree && moveState[0] == 1 && moveState[2] <= 50) return false;
        if (lookup[offsets[78] + moveState[0]] == 127) return false;
		if (cells[rowOffsets[lookup[offsets[78] + moveState[0]]] + moveState[2]] <= 0) return false;
		if (attackerSide < 2 && moveState[3] == 0 && (moveState[0] == 1 || moveState[0] == 2)) return false;
		if (attackerSide == 0 && cells[0 + unit] - cells[0 + counters[0][17]] >= -4 && cells[0 + unit] - cells[0 + counters[0][17]] <= 4 && cells[101 + unit] - cells[101 + counters[0][17]] >= -4 && cells[101 + unit] - cells[101 + counters[0][17]] <= 4) power = power * 3 / 2;
		if (moveState[0] == 2) {
			if ((cells[9054 + moveState[2]] & 128) == 0) {
				ownerSide = (byte) (unit + (attackerSide == 2 ? 101 : 0));
				side ^= 1;
				evaluateAt((byte) (cells[8383 + moveState[2]] + lookup[offsets[138] + 104 + moveState[1]] / 2), (byte) (cells[8444 + moveState[2]] + lookup[offsets[138] + 130 + moveState[1]] / 2), (byte) 8);
				side ^= 1;
			}
			cells[9054 + moveState[2]] |= 128;
			game.markTargetHit(moveState[2], true);
			power /= (power > 1 ? 2 : 1);
		}
        if (moveState[0] == 1 && (cells[7979 + moveState[2]] & 8) != 0) power /= (power > 1 ? 2 : 1);
        int s;
        if ((s = power / (step + 1)) < 1) return false;
        if (moveState[0] == 1 && cells[1919 + moveState[2]] > 0 && cells[1414 + moveState[2]] >= 12 && cells[6161 + moveState[2]] == 0 && cells[2828 + moveState[2]] > 9
                && cells[2828 + moveState[2]] != 59 && cells[2828 + moveState[2]] != 87 && cells[2828 + moveState[2]] != 50) {
            cells[6161 + moveState[2]] = 4;
            cells[4747 + moveState[2]] = (byte) unit;
        }
        if (moveState[0] == 1 || moveState[0] == 5) {
            game.combatStats.damageTotals[moveState[2] + (moveState[0] == 5 ? 101 : 0)] -= s;
        }
        if (moveState[0] == 5 && attackerSide != 2 && cells[9601 + moveState[2]] <= 0) {
            cells[9447 + moveState[2]] = (byte) (19 + unit);
        }
        cells[rowOffsets[lookup[offsets[78] + moveState[0]]] + moveState[2]] -= s;
        if (cells[rowOffsets[lookup[offsets[78] + moveState[0]]] + moveState[2]] <= 0) {
            performAction(lookup[offsets[78] + moveState[0]], x, y, moveState[2]);
            return false;
        }
        if (moveState[0] == 2) {
            mode = x - cells[8383 + moveState[2]] + (y - cells[8444 + moveState[2]] << 4);
        }
        game.showHitEffect(moveState[2], lookup[offsets[178] + moveState[0]], mode, clamp(52 + (s / 4) * 3 + game.nextRandom(255, 3), 52, 61));
        if (moveState[0] == 1 && moveState[2] <= 50) {
            if (cells[1414 + moveState[2]] < 12) {
                evaluateAt((byte) 16, (byte) counters[0][17], moveState[2]);
            } else if (cooldowns[0] < 0) {
                cooldowns[0] = 0;
                game.queueCommand((byte) 7, (byte) x, (byte) y, (byte) 0);
            } else if (attackerSide == 2 && cells[2828 + moveState[2]] != 2 && cells[2828 + moveState[2]] != 7) {
                posX = (byte) x;
                posY = (byte) y;
                evaluateAt((byte) 5, moveState[2], moveState[2]);
            }
        }
        return true;
    }
	
    /**
    Links the moving units inside the view into the back map by their positions. */
    private void indexUnitsByCell() {
		for (side = 0; side < 2; side++) {
			for (unit = side * 50 + 1; unit <= (side + 1) * 50; unit++) {
				if (cells[5959 + unit] > 0 && cells[5252 + unit] >= game.cursorCol && cells[5252 + unit] < game.cursorCol + game.viewWidth && cells[5353 + unit] >= game.cursorRow && cells[5353 + unit] < game.cursorRow + game.viewHeight) {
					cells[6060 + unit] = game.backMap[cells[5353 + unit] - game.cursorRow][cells[5252 + unit] - game.cursorCol];
					game.backMap[cells[5353 + unit] - game.cursorRow][cells[5252 + unit] - game.cursorCol] = (byte) unit;
				}
			}
		}
    }
	
    /**
    Finds enemy unit to attack. */
    private void beginUnitTurn() {
        findAttackTarget(true);
        if (cells[4646 + unit] == 1 && cells[8749 + cells[4444 + unit]] == 8 && cells[8627 + cells[4444 + unit]] == 0) {
            cells[2828 + cells[8810 + cells[4444 + unit]]] = 57;
            cells[2929 + cells[8810 + cells[4444 + unit]]] = 105;
            cells[3030 + cells[8810 + cells[4444 + unit]]] = 0;
        }
        cells[2929 + unit] = (cells[1414 + unit] >= 12 && cells[8749 + cells[4444 + unit]] < 12 && (cells[8627 + cells[4444 + unit]] != 0 || lookup[offsets[41] + cells[2828 + unit]] == 12))
                ? lookup[offsets[176] + lookup[offsets[177] + cells[8749 + cells[4444 + unit]]] + cells[4646 + unit]]
                : lookup[offsets[173] + lookup[offsets[174] + cells[8749 + cells[4444 + unit]]] + cells[4646 + unit]];
        cells[3030 + unit] = 0;
        cells[1313 + unit] = -3;
        game.applyMode(cells[4444 + unit]);
        cells[3131 + unit] = cells[0 + unit];
        cells[3232 + unit] = cells[101 + unit];
        if (lookup[offsets[39] + cells[2828 + unit]] != 2) {
            setUnitType(unit, (byte) 59);
        }
    }
}
