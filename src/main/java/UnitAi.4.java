//Routines that decide what actions individual units take.
public final class UnitAi {

	//Working state shared by the routines
	Game game;
	byte [] cells;
	byte [][][] layers;
	short [][] counters;
	byte [] lookup;
	short [] offsets;
	short [] weights;
	byte [][] bucketNext;
	byte [][] board;
	byte [] auxBuffer;
	byte [] game2;
	byte [][][] groupLinks;
	byte lastCost;
	int enemyIndex;
	int cursor;
	int limit;
	byte direction2;
	byte actionType;
	int side;
	int unit;
	int scanIndex;
	int minY;
	int chosenSlot;
	int threshold;
	int colIndex;
	int attackCount;
	int bestValue;
	boolean active;
	byte bestCost2;
	byte kind;
	int chain;
	int bucket;
	int base;
	int best;
	byte[][] countTable;
	byte[][] attackSlots;

	private void detachFromGroup() {
		cells[8932 + cells[4444 + unit]]--;
		if (cells[8993 + cells[4444 + unit]] == unit) {
			cells[8993 + cells[4444 + unit]] = cells[4545 + unit];
		} else {
			scanIndex = cells[8993 + cells[4444 + unit]];
			while (cells[4545 + scanIndex] != unit && scanIndex != 0) {
				scanIndex = cells[4545 + scanIndex];
			}
			cells[4545 + scanIndex] = cells[4545 + unit];
		}
		if ((cells[8871 + cells[4444 + unit]] & 2) != 0 && (cells[7979 + unit] & 4) != 0) {
			cells[8871 + cells[4444 + unit]] = (byte)(cells[8871 + cells[4444 + unit]] & 253);
			scanIndex = cells[8993 + cells[4444 + unit]];
			while (cells[4545 + scanIndex] != 0) {
				if ((cells[7979 + scanIndex] & 4) != 0 && (cells[8627 + cells[4444 + unit]] != 0 || cells[8749 + cells[4444 + unit]] != 8)) {
					cells[8871 + cells[4444 + unit]] = (byte)(cells[8871 + cells[4444 + unit]] | 2);
					break;
				}
				scanIndex = cells[4545 + scanIndex];
			}
		}
		cells[4646 + unit] = -1;
		cells[4545 + unit] = 0;
		refreshGroup(cells[4444 + unit]);
		scanCells(1, 127, cells[8383 + cells[4444 + unit]] + lookup[offsets[24] + cells[8749 + cells[4444 + unit]]], cells[8444 + cells[4444 + unit]] + lookup[offsets[25] + cells[8749 + cells[4444 + unit]]]);
		cells[0 + unit] = cells[3131 + unit];
		cells[101 + unit] = cells[3232 + unit];
		cells[202 + unit] = 0;
		cells[303 + unit] = 0;
		cells[606 + unit] = lookup[offsets[111] + cells[8749 + cells[4444 + unit]]];
		board[cells[101 + unit]][cells[0 + unit]] = (byte)unit;
		cells[1313 + unit] = 0;
		cells[1818 + unit] = (byte)(cells[1818 + unit] - 2);
		if (cells[2828 + unit] == 59) {
			cells[6464 + unit] = 69;
			cells[6262 + unit] = cells[0 + unit];
			cells[6363 + unit] = cells[101 + unit];
		}
		updatePlacement();
		cells[1111 + unit] = (byte)(cells[1111 + unit] & 240);
		cells[5050 + unit] = cells[1010 + unit];
		game.refresh(unit);
		if (cells[2828 + unit] >= 109) {
			cells[6161 + unit] = 0;
		}
		if ((game.animFrame2 & 3) == 1 && cells[7575 + unit] > 3 && side == 0 && game.currentTribe < 7) {
			collectCandidates(unit, 0, 1);
			game.applyIndex(61);
			game.animFrame2 |= 2;
			return;
		}
		if (lookup[offsets[160] + cells[2828 + unit]] == 69 && cells[2828 + unit] < 109) {
			if (!hasTarget()) {
				scanCells(1, 21, clamp(cells[0 + unit] - 3 + game.nextRandom((int)255, (int)6), 0, game.mapWidth - 1), clamp(cells[101 + unit] - 3 + game.nextRandom((int)255, (int)6), 0, game.mapHeight - 1));
				resolveTarget();
			}
			planMove();
			chosenSlot = evaluateDistance(cells[0 + unit], cells[101 + unit], 0);
			return;
		}
		if (cells[6161 + unit] < 2) {
			resumeOrders();
		}
	}

	private boolean tryJoinGroup() {
		if (lookup[offsets[39] + cells[2828 + unit]] == 1 && cells[4040 + unit] > 0 && (cells[2929 + unit] & 255) >= 8 && cells[3131 + unit] == cells[0 + unit] && cells[3232 + unit] == cells[101 + unit]) {
			if (canSelect((int)cells[4444 + unit])) {
				cells[2929 + unit] = evaluateState((int)unit);
				if (cells[8810 + cells[4444 + unit]] != unit || cells[8749 + cells[4444 + unit]] == 2 && cells[8627 + cells[4444 + unit]] == 0) {
					cells[8932 + cells[4444 + unit]]++;
				}
				cells[606 + unit] = cells[4040 + unit];
				cells[1313 + unit] = -1;
				cells[4040 + unit] = -100;
				cells[1111 + unit] = (byte)(cells[1111 + unit] & 240);
				cells[4848 + unit] = 0;
			} else if (lookup[offsets[41] + cells[2828 + unit]] == 0 && cells[2828 + unit] != 69 && cells[8749 + cells[4444 + unit]] != 11) {
				if (findTarget((int)cells[8749 + cells[4444 + unit]])) {
					updateUnit((int)1);
				}
			} else if (lookup[offsets[41] + cells[2828 + unit]] != 0 && (lookup[offsets[41] + cells[2828 + unit]] < 13 || lookup[offsets[41] + cells[2828 + unit]] > 15)) {
				resolveTarget();
			}
			return true;
		}
		if ((cells[2929 + unit] & 255) <= 7) {
			return true;
		}
		return false;
	}

	private void tickUnit() {
		if (lookup[offsets[171] + (cells[2929 + unit] & 255)] != -2 && (cells[1111 + unit] & 255) >> 4 >= lookup[offsets[37] + cells[2828 + unit]] || lookup[offsets[171] + (cells[2929 + unit] & 255)] == -2 && active) {
			cells[1111 + unit] = (byte)(cells[1111 + unit] & 15);
			if (cells[2828 + unit] == 84 && (cells[3939 + unit] >= 28 && cells[3939 + unit] <= 49 || cells[3939 + unit] == 99) && (boolean)checkAlignment((int)((int)cells[3939 + unit] - 28), (boolean)true, (int)unit)) {
				cells[404 + unit] = 100;
			}
			if ((cells[4444 + unit] >= 0 && (int)(chosenSlot / 10) <= threshold || cells[2828 + unit] == 85 || cells[2828 + unit] == 80) && actUnit() && (cells[2828 + unit] != 69 || cells[6161 + unit] < 2)) {
				if (cells[3131 + unit] == cells[0 + unit] && cells[3232 + unit] == cells[101 + unit]) {
					if (board[cells[101 + unit]][cells[0 + unit]] != unit) {
						return;
					}
				} else {
					if (cells[2828 + unit] == 58 || cells[2828 + unit] == 57) {
						unit = linkAssignedUnits(unit);
					}
					chosenSlot = evaluateDistance((int)cells[0 + unit], (int)cells[101 + unit], 0);
					planMove();
					if (cells[808 + unit] > 0) {
						return;
					}
				}
				active = true;
			}
		}
		if (active) {
			chooseAction(chosenSlot);
		}
	}

	private void chooseAction(int code) {
		if (handleGroupOrder()) {
			return;
		}
		if (cells[2828 + unit] == 69 && cells[202 + unit] == 0 && cells[303 + unit] == 0) {
			if (scanIndex < 3) {
				cells[606 + unit] = (byte)((byte)(cells[606 + unit] + (scanIndex % 3 + 7) & 7));
			} else if (scanIndex < 5 && code == 0 && (cells[7979 + unit] & 2) == 0) {
				holdPosition();
			}
		} else if (cells[2828 + unit] == 84 && cells[3939 + unit] == 69 && scanIndex < 10) {
			setUnitType((int)unit, (byte)85);
		}
		if (cells[2828 + unit] > 9 && cells[2828 + unit] != 93 && cells[2828 + unit] != 92 && cells[2828 + unit] != 106 || (int)(code / 10) > threshold) {
			if (pickAction(code)) {
				return;
			}
		} else {
			bestValue = cells[6565 + unit];
			minY = game.nextRandom((int)16777215, (int)(lookup[offsets[18] + bestValue] == 0 ? 2 + cells[1717 + unit] : 1));
			cells[2929 + unit] = lookup[offsets[161] + lookup[offsets[163] + bestValue] + minY];
		}
		if (lookup[offsets[38] + bestValue] != 0 && bestValue != 105) {
			cells[606 + unit] = (byte)((byte)(code % 10));
		}
		if (bestValue >= 94 && bestValue <= 97 && (cells[7979 + unit] & 16) == 0) {
			game.assignSlot((int)unit, (byte)1);
			cells[7979 + unit] = (byte)(cells[7979 + unit] | (byte)16);
		}
		if (cells[2929 + unit] == 39 || cells[2929 + unit] == 104 || cells[2929 + unit] == 105) {
			cells[3333 + unit] = (byte)(11 + (scanIndex & 1));
		}
		if (bestValue == 57 && side == 0 && game.currentTribe < 7 && ((game.animFrame2 & 5) == 1 || (game.animFrame2 & 9) == 1 && cells[9115 + cells[4444 + unit]] == 2)) {
			collectCandidates(unit, (int)0, (int)1);
			game.applyIndex((game.animFrame2 & 5) == 1 ? (int)60 : 62);
			game.animFrame2 |= (game.animFrame2 & 5) == 1 ? (short)4 : (short)8;
		}
	}

	private boolean handleGroupOrder() {
		if (cells[2828 + unit] == 78 && cells[2929 + unit] >= 113 && cells[2929 + unit] <= 116) {
			return true;
		}
		if (cells[4646 + unit] >= 0 && cells[1313 + unit] == -2) {
			game.applyCount(cells[4444 + unit]);
			if (cells[2828 + unit] == 51) {
				colIndex = cells[8810 + cells[4444 + unit]];
				if (cells[1313 + colIndex] >= 0 && cells[4646 + colIndex] >= 0) {
					cells[2828 + colIndex] = 55;
				} else {
					cells[6161 + unit] = 3;
					cells[2828 + unit] = 87;
				}
			}
			if (lookup[offsets[42] + lookup[offsets[41] + cells[6464 + unit]]] != lookup[offsets[42] + lookup[offsets[41] + cells[2828 + unit]]] && lookup[offsets[42] + lookup[offsets[41] + cells[2828 + unit]]] > 0) {
				cells[2929 + unit] = -109;
				cells[1313 + unit] = cells[8627 + cells[4444 + unit]] != 0 ? (byte)50 : cells[8749 + cells[4444 + unit]] == 7 ? (byte)51 : (byte)1;
				return true;
			} else if (cells[8810 + cells[4444 + unit]] == unit && (cells[8749 + cells[4444 + unit]] >= 12 || cells[8627 + cells[4444 + unit]] != 0) && cells[3636 + unit] == 9) {
				if (cells[8749 + cells[4444 + unit]] >= 12) {
					//find the group's slot in the table
					for (kind = 0; kind < 10 && countTable[0][kind] != cells[4444 + unit]; kind++) {
					}
					countTable[1][kind]++;
				} else {
					for (kind = 0; kind < 20 && attackSlots[0][kind] != cells[4444 + unit]; kind++) {
					}
					attackSlots[2][kind] = (byte)(attackSlots[2][kind] * -1);
				}
				cells[3636 + unit] = 0;
				cells[3535 + unit] = 0;
				cells[1313 + unit] = cells[8627 + cells[4444 + unit]] != 0 ? (byte)50 : (byte)1;
				cells[2929 + unit] = -102;
				return true;
			}
		}
		scanIndex = game.nextRandom((int)16777215, (int)100);
		return false;
	}

	private boolean pickAction(int code) {
		if (cells[4444 + unit] >= 0 && (int)(code / 10) <= threshold && (lookup[offsets[39] + cells[2828 + unit]] != 1 || cells[4646 + unit] >= 0) || cells[2828 + unit] == 105 || cells[2828 + unit] == 85) {
			cells[4848 + unit] = 0;
			bestValue = cells[2828 + unit];
		} else if (cells[1414 + unit] >= 12) {
			bestValue = 69;
		} else {
			bestValue = 17;
		}
		if (bestValue == 13) {
			if ((cells[2929 + unit] & 255) < 141) {
				cells[2929 + unit] = -111;
				cells[606 + unit] = (byte)(board[cells[101 + unit]][cells[0 + unit] + 1] <= -61 && board[cells[101 + unit]][cells[0 + unit] + 1] >= -110 ? (byte)0 : (byte)4);
				return true;
			} else if (cells[2929 + unit] == -110) {
				return true;
			}
		}
		if (cells[2929 + unit] != -101 && cells[2929 + unit] != -100 || scanIndex <= 20) {
			if (bestValue == 69 && (cells[7979 + unit] & 2) == 0 && scanIndex > 98 && findAdjacentPartner()) {
				return true;
			}
		} else {
			alertFacingUnit();
		}
		if (bestValue == 72) {
			minY = lookup[offsets[158] + lookup[offsets[77] + cells[6565 + unit]]];
		} else if (bestValue == 69 && (cells[7979 + unit] & 2) > 0) {
			minY = 6;
		} else if (bestValue != 69 && bestValue != 109 && bestValue != 60 && bestValue != 51 && bestValue != 87 || cells[3535 + unit] == 0 && cells[6565 + unit] != 1) {
			if (bestValue != 83 && bestValue != 85 && bestValue != 105) {
				if (bestValue == 84) {
					minY = lookup[offsets[167] + cells[1313 + unit]];
				} else {
					minY = 0;
				}
			} else {
				minY = cells[1313 + unit];
			}
		} else {
			minY = bestValue == 60 ? 1 : bestValue != 51 && bestValue != 87 ? 4 : 2;
		}
		//walk the weighted action list until the roll is passed
		minY += (lookup[offsets[166] + bestValue] & 255);
		while (minY < (lookup[offsets[166] + bestValue + 1] & 255)) {
			if (lookup[offsets[165] + minY] <= scanIndex) {
				minY++;
				continue;
			}
			cells[2929 + unit] = lookup[offsets[164] + minY];
			if (cells[4646 + unit] < 0 || cells[8749 + cells[4444 + unit]] != 2 || cells[1313 + unit] <= 0) {
				if ((lookup[offsets[171] + (cells[2929 + unit] & 255)] & 254) != 254 && scanIndex >= 85) {
					cells[2929 + unit] = lookup[offsets[171] + (cells[2929 + unit] & 255)];
				}
				if (cells[4646 + unit] >= 0) {
					cells[1313 + unit] = cells[2828 + unit] != lookup[offsets[58] + lookup[offsets[174] + cells[8749 + cells[4444 + unit]]] + cells[4646 + unit]] && cells[2828 + unit] != 53 && cells[2828 + unit] != 111 && (cells[4646 + unit] <= 0 || cells[8749 + cells[4444 + unit]] >= 12) || cells[8627 + cells[4444 + unit]] != 0 ? (byte)50 : (byte)(minY - (lookup[offsets[166] + bestValue] & 255));
				}
			}
			break;
		}
		return false;
	}

	private boolean findAdjacentPartner() {
		for (colIndex = cells[0 + unit] - 1; colIndex < cells[0 + unit] + 2; colIndex += 2) {
			for (attackCount = cells[101 + unit] - 1; attackCount < cells[101 + unit] + 2; attackCount++) {
				if (colIndex > 0 && colIndex < game.mapWidth - 1 && attackCount > 0 && attackCount < game.mapHeight - 1) {
					minY = (int)board[attackCount][colIndex];
					if (minY > side * 50 && minY <= (side + 1) * 50 && (cells[2929 + minY] == 8 || cells[2929 + minY] == 9 || (cells[2929 + minY] >= 15 && cells[2929 + minY] <= 18))) {
						cells[2929 + unit] = cells[3535 + unit] == 0 && cells[6565 + unit] != 1 ? (byte)-101 : (byte)-100;
						cells[606 + unit] = (byte)(lookup[offsets[53] + (12 + attackCount - cells[101 + unit]) * 25 + 12 + colIndex - cells[0 + unit]] % 10);
						cells[606 + minY] = (byte)((byte)((byte)(cells[606 + unit] + 4) & 7));
						cells[4646 + unit] = (byte)(-92 - lookup[offsets[99] + 8 + cells[606 + unit]]);
						return true;
					}
				}
			}
		}
		return false;
	}

	private void alertFacingUnit() {
		minY = board[cells[101 + unit] + lookup[offsets[1] + 8 + cells[606 + unit]]][cells[0 + unit] + lookup[offsets[1] + cells[606 + unit]]];
		if (minY > side * 50 && minY <= (side + 1) * 50 && (cells[2929 + minY] == 8 || cells[2929 + minY] == 9 || (cells[2929 + minY] >= 15 && cells[2929 + minY] <= 18))) {
			cells[2929 + minY] = cells[3535 + minY] == 0 && cells[6565 + minY] != 1 ? (byte)-101 : (byte)-100;
			cells[606 + minY] = (byte)((byte)((byte)(cells[606 + unit] + 4) & 7));
			cells[3030 + minY] = (byte)(minY < unit ? (byte)0 : (byte)255);
			cells[4646 + minY] = (byte)(-92 - lookup[offsets[99] + 8 + cells[606 + minY]]);
		}
	}

	private boolean canSelect(int index) {
		if (!isValidTarget((int)index)) {
			resolveTarget();
			return false;
		}
		bestCost2 = cells[8627 + index] == 0 ? lookup[offsets[138] + (cells[9115 + index] - 1) * 26 + cells[8749 + index]] : lookup[offsets[138] + 494 + cells[8749 + index]];
		if ((lookup[offsets[138] + 156 + cells[8749 + index]] > -1 || cells[8627 + index] != 0) && cells[8810 + index] > 0 && cells[8810 + index] != unit && (board[cells[101 + cells[8810 + index]]][cells[0 + cells[8810 + index]]] == cells[8810 + index] || cells[4444 + cells[8810 + index]] != index)) {
			bestCost2--;
		}
		if (cells[2828 + unit] == 51) {
			if (cells[8810 + index] >= 1 && cells[2828 + cells[8810 + index]] == 57 && cells[1313 + cells[8810 + index]] >= 1 && cells[8932 + index] == 1 && cells[9237 + index] == 0) {
				return true;
			}
			return false;
		}
		if (bestCost2 > cells[8932 + index]) {
			return true;
		}
		return false;
	}

	//count in the low bits, free room (at most 7) in the high nibble
	final byte packedGroupCount(int index) {
		byte value = cells[8932 + index];
		if ((lookup[offsets[138] + 156 + cells[8749 + index]] > -1 || cells[8627 + index] != 0) && cells[8810 + index] > 0 && (cells[4646 + cells[8810 + index]] < 0 || cells[4444 + cells[8810 + index]] != index)) {
			value++;
		}
		return (byte)(value + (byte)(clamp((int)(cells[8627 + index] == 0 ? (cells[8749 + index] != 3 ? lookup[offsets[138] + (cells[9115 + index] - 1) * 26 + cells[8749 + index]] : (byte)1) : lookup[offsets[138] + 494 + cells[8749 + index]]) - value, (int)0, (int)7) << 4));
	}

	private boolean isValidTarget(int index) {
		if (cells[8749 + index] >= 12 && cells[8505 + index] >= lookup[offsets[138] + 182 + cells[9237 + index]]) {
			return false;
		}
		if (cells[8505 + index] <= 0) {
			return false;
		}
		assignTarget((int)cells[8383 + index], (int)cells[8444 + index], (boolean)true);
		if (lookup[offsets[41] + actionType] == lookup[offsets[41] + cells[2828 + unit]]) {
			return true;
		}
		return false;
	}

}
