public final class UnitAi
{
	GameCanvas game;
	byte[] cells;
	byte[][][] layers;
	byte[] lookup;
	short[] offsets;
	short[] rowOffsets;
	short[] weights;
	byte[][] board;
	byte candidateCount2;
	byte[] cursorPos;
	byte[] bestCost;
	byte[] auxBuffer;
	byte[][][] candidateCells;
	byte[] game2;
	byte[][][] groupLinks;
	byte[] flags;
	int loopIndex, phase3;
	int bestOffset, shift;
	byte phase4;
	int cursor;
	boolean[] visibleUnits;
	byte dirB, curX, curY, abilities;
	byte flagD, direction2, pendingAction, actionType;
	int bestMove, bestDist3, candX, candY;
	byte dx, flagC;
	int diffX, diffY;
	byte headX, headY;
	int side, unit;
	int threshold;
	int tempValue;
	boolean acted, dirty;
	int extraIndex, extraValue;
	byte controlMode;
	int extraCount;
	byte colSpan;
	byte[] moveState;
	
	// Merges the candidate buffers indexed by game2 and, when requested, appends the tail of the second one.
	private void reorderGroups(boolean append)
	{
		if (!this.visibleUnits[0] || this.auxBuffer[this.game2[1]] > this.auxBuffer[this.game2[2]] && this.visibleUnits[1])
		{
			this.phase3 = this.game2[1];
			this.game2[1] = this.game2[2];
			this.game2[2] = (byte)this.phase3;
		}

		for (this.phase3 = 0; this.phase3 <= this.groupLinks[0][2][this.loopIndex]; ++this.phase3) {
			this.candidateCells[this.game2[2]][0][this.phase3] = this.candidateCells[this.game2[0]][0][this.phase3];
			this.candidateCells[this.game2[2]][1][this.phase3] = this.candidateCells[this.game2[0]][1][this.phase3];
		}

		this.auxBuffer[this.game2[2]] = (byte)(this.groupLinks[0][2][this.loopIndex] + 1);

		for (this.phase3 = 0; this.phase3 <= this.auxBuffer[this.game2[1]] && this.phase3 + this.auxBuffer[this.game2[2]] < this.cursor; ++this.phase3) {
			this.candidateCells[this.game2[2]][0][this.phase3 + this.auxBuffer[this.game2[2]]] = this.candidateCells[this.game2[1]][0][this.phase3];
			this.candidateCells[this.game2[2]][1][this.phase3 + this.auxBuffer[this.game2[2]]] = this.candidateCells[this.game2[1]][1][this.phase3];
		}

		this.auxBuffer[this.game2[2]] = (byte)clamp(this.auxBuffer[this.game2[2]] + this.auxBuffer[this.game2[1]], 0, this.cursor);
		this.phase3 = this.game2[0];
		this.game2[0] = this.game2[2];
		this.game2[2] = (byte)this.phase3;
		if (append && this.auxBuffer[this.game2[0]] < this.cursor) {
			this.bestOffset = this.groupLinks[1][2][this.bestCost[this.game2[1]]];
			this.shift = this.auxBuffer[this.game2[1]] - this.bestOffset + this.groupLinks[0][2][this.loopIndex] + 1;

			for (this.phase3 = 0; this.phase3 <= this.auxBuffer[this.game2[2]] - this.bestOffset && this.phase3 + this.auxBuffer[this.game2[0]] < this.cursor; ++this.phase3) {
				this.candidateCells[this.game2[0]][0][this.phase3 + this.auxBuffer[this.game2[0]]] = this.candidateCells[this.game2[2]][0][this.phase3 + this.bestOffset];
				this.candidateCells[this.game2[0]][1][this.phase3 + this.auxBuffer[this.game2[0]]] = this.candidateCells[this.game2[2]][1][this.phase3 + this.bestOffset];
			}

			this.auxBuffer[this.game2[0]] = (byte)clamp(this.auxBuffer[this.game2[0]] + this.auxBuffer[this.game2[2]] - this.bestOffset, 0, this.cursor);
			this.loopIndex = this.bestCost[this.game2[1]];

			for (this.phase3 = this.loopIndex + 1; this.phase3 < this.candidateCount2; ++this.phase3) {
				this.groupLinks[0][2][this.phase3] += this.shift;
				this.groupLinks[1][2][this.phase3] += this.shift;
			}
		}

	}

	private byte isMoveAllowed(int x, int y, int check)
	{
		abilities = this.board[y][x];
		curY = this.cells[101 + this.unit];
		curX = this.cells[0 + this.unit];
		dirB = this.cells[2828 + this.abilities];
		flagD = this.cells[2929 + this.abilities];
		if (check == 0 && (this.abilities > 0 && this.abilities <= 122 || this.abilities == -128) && this.lookup[this.offsets[53] + (y - this.curY >= -12 && y - this.curY <= 12 ? y - this.curY + 12 : 0) * 25 + (x - this.curX >= -12 && x - this.curX <= 12 ? x - this.curX + 12 : 0)] > 29) {
			if (this.abilities == -128) {
				return 0;
			}

			if ((this.cells[(this.abilities <= 100 ? 2929 : 9557) + (this.abilities <= 100 ? (int)this.abilities : this.abilities - 101)] & 255) <= 7) {
				return 0;
			}
		}

		if (this.side == 0 && check == 0 && (game.fogBits[0][x >> 5][y] >> (x & 31) & 1) == 0) {
			return 0;
		} else if (check == 0 && this.abilities <= -111 - (this.side ^ 1) * 3 * 2 && this.abilities > -111 - (this.side ^ 1) * 3 * 2 - 3 && this.cells[1414 + this.unit] >= 12) {
			return 0;
		} else if (this.abilities == this.unit + check) {
			return 0;
		} else if (check == 0 && this.cells[4848 + this.unit] > 0 && this.abilities > this.side * 50 && this.abilities <= (this.side + 1) * 50 && (this.lookup[this.offsets[43] + this.cells[2828 + this.unit]] > this.lookup[this.offsets[43] + this.dirB] || this.lookup[this.offsets[43] + this.dirB] == 0) && (this.flagD >= 8 && this.flagD < 21 || flagD == (byte)-101 || this.flagD == (byte)-100 || (this.flagD & 255) > 7 && (this.dirB == 69 || this.dirB == 79 || this.dirB == 80 || this.dirB >= 83 && this.dirB <= 85))) {
			return 0;
		} else if (check == 0 && this.abilities == -127 && this.cells[2828 + this.unit] == 13) {
			return 0;
		} else {
			return 1;
		}
	}

	private void updateUnit(int pass)
	{
		try
		{
			if (this.cells[6161 + this.unit] > 1) {
				this.cells[6161 + this.unit] = (byte)(this.cells[6161 + this.unit] == 2 ? 1 : 0);
				if (this.controlMode == 1 || this.controlMode == 2 || this.game.currentTribe == 2 && this.side == 1 && this.phase4 == 1) {
					this.cells[7777 + this.unit] = 3;
				}
			}

			if (pass < 3) {
				cancelPair(unit, pass);
			}

			if (this.board[this.cells[101 + this.unit]][this.cells[0 + this.unit]] != this.unit) {
				beginUnitTurn();
				return;
			}

			assignTarget(this.cells[3131 + this.unit], this.cells[3232 + this.unit], pass > 0);
			if (this.pendingAction >= 0 && (this.pendingAction != 10 || pass < 2)) {
				this.cells[3131 + this.unit] = this.cells[0 + this.unit];
				this.cells[3232 + this.unit] = this.cells[101 + this.unit];
				retreatOrHold();
				if (this.cells[6161 + this.unit] == 1) {
					isMoveAllowed(this.pendingAction, this.unit, this.unit);
				}
				return;
			}
			
			moveUnit(pass);
		}
		catch (Exception ignored)
		{
			// any failure just ends this unit's update
		}
	}

	private void moveUnit(int pass)
	{
		this.cells[4444 + this.unit] = this.moveState[2];
		curX = this.cells[3131 + this.unit];
		curY = this.cells[3232 + this.unit];

		if (this.actionType == 2 || this.actionType == 7) {
			this.cells[7979 + this.unit] = (byte)(this.cells[2828 + this.unit] != 60 && pass != 0  && (this.cells[2828 + this.unit] != 2 && this.cells[2828 + this.unit] != 7 || (this.cells[7979 + this.unit] & 128) != 0) ? this.cells[7979 + this.unit] | 128 : this.cells[7979 + this.unit] & 127);
		}

		if ((pass == 0 || !this.game.enemyVisible && (this.actionType == 12 || this.actionType == 16) && (this.lookup[this.offsets[41] + this.cells[6464 + this.unit]] == 3 || this.lookup[this.offsets[41] + this.cells[6464 + this.unit]] == 7)) && ((!this.game.enemyVisible && this.colSpan >= 50 || this.lookup[this.offsets[41] + this.actionType] != 0))) {
			if (this.cells[4646 + this.unit] < 0 && (this.lookup[this.offsets[39] + this.actionType] != 1 || this.cells[8810 + this.moveState[2]] != this.unit && this.lookup[this.offsets[41] + this.actionType] != 0)) {
				game.releaseUnit(unit);
			}

			if (this.lookup[this.offsets[39] + this.actionType] != 1) {
				this.cells[6464 + this.unit] = (byte)(pass == 0 && this.actionType >= 19 && this.actionType <= 26 ? 69 : this.lookup[this.offsets[29] + this.actionType]);
				this.cells[6262 + this.unit] = this.curX;
				this.cells[6363 + this.unit] = this.curY;
			}
		}

		if (this.cells[1414 + this.unit] >= 12 && (pass < 2 || !this.game.enemyVisible && (this.actionType == 12 || this.actionType == 16) && (this.lookup[this.offsets[41] + this.cells[6464 + this.unit]] == 3 || this.lookup[this.offsets[41] + this.cells[6464 + this.unit]] == 7))) {
			setUnitType(unit, this.actionType);
		}

		if (this.cells[2828 + this.unit] == 13) {
			if (this.curX > 0 && (this.board[this.curY][this.curX - 1] == -127 || this.board[this.curY][this.curX - 1] == this.unit)) {
				--this.cells[3131 + this.unit];
			}

			if (this.curX < this.game.mapWidth - 1 && (this.board[this.curY][this.curX + 1] == -127 || this.board[this.curY][this.curX + 1] == this.unit)) {
				++this.cells[3131 + this.unit];
			}
		}

		if (this.lookup[this.offsets[39] + this.cells[2828 + this.unit]] == 1) {
			findNearestTarget(this.moveState[1], this.moveState[2]);
		}

	}

	private void assignTarget(int x, int y, boolean updateOccupant) {
		if (updateOccupant) {
			this.cells[4747 + this.unit] = this.board[y][x];
		}

		evaluateCell(x, y, this.side, 0);
		this.direction2 = this.moveState[0];
		this.pendingAction = pickPriority();
		if (this.moveState[3] == 0) {
			this.actionType = this.lookup[this.offsets[16] + this.lookup[this.offsets[17] + this.direction2] + this.moveState[this.direction2 != 4 ? 1 : 2]];
			if (this.direction2 == 2) {
				if (this.moveState[1] == 6 && this.cells[3636 + this.unit] > 0 && this.cells[3535 + this.unit] <= 13 && !updateOccupant) {
					this.actionType = this.lookup[this.offsets[121] + this.cells[3535 + this.unit]];
				}

				if (this.moveState[1] >= 12 && this.cells[8505 + this.moveState[2]] >= this.lookup[this.offsets[138] + 182 + this.cells[9237 + this.moveState[2]]]) {
					this.actionType = 69;
				}
			}
		} else if (this.cells[1414 + this.moveState[2]] < 12 && this.moveState[0] != 2) {
			this.actionType = 107;
		} else {
			this.actionType = (byte)(this.lookup[this.offsets[19] + this.direction2 - 1] + (updateOccupant ? 1 : 0));
		}

		if (this.actionType <= 9) {
			this.actionType += this.lookup[this.offsets[18] + this.cells[6565 + this.unit]];
		}

		if (this.game.currentTribe == 3 && this.lookup[this.offsets[41] + this.actionType] != 0) {
			this.actionType = 69;
		}

	}

	private void setUnitType(int id, byte kind)
	{
		if (this.cells[2828 + id] != kind) {
			this.cells[404 + id] = 0;
			this.cells[2828 + id] = kind;
			this.cells[1111 + id] &= 15;
			this.threshold = this.lookup[this.offsets[38] + kind];
			if (this.threshold < 0) {
				this.threshold = this.cells[this.rowOffsets[-this.threshold] + id];
			}

			if (kind < 83 || kind > 85) {
				updateHistory();
			}
		}

		this.cells[3838 + id] = this.lookup[this.offsets[32] + kind] == 0 ? (byte)id : this.cells[this.rowOffsets[this.lookup[this.offsets[32] + kind]] + id];
	}

	private void findNearestTarget(int type, int group) {
		this.loopIndex = 0;
		this.bestMove = 0;

		for (this.bestDist3 = 10000; this.loopIndex < this.lookup[this.offsets[20] + type]; ++this.loopIndex) {
			this.candX = this.cells[8383 + group] + this.lookup[this.offsets[22] + type * 3 + this.loopIndex];
			this.candY = this.cells[8444 + group] + this.lookup[this.offsets[23] + type * 3 + this.loopIndex];
			if (this.candX < this.game.mapWidth && this.candY < this.game.mapHeight && this.candX >= 0 && this.candY >= 0 && (this.board[this.candY][this.candX] == 0 || this.isMoveAllowed(this.candX, this.candY, 0) == 0)) {
				// squared distance from the unit to the candidate cell
				this.candX = (this.cells[0 + this.unit] - this.candX) * (this.cells[0 + this.unit] - this.candX) + (this.cells[101 + this.unit] - this.candY) * (this.cells[101 + this.unit] - this.candY);
				if (this.bestDist3 > this.candX) {
					this.bestDist3 = this.candX;
					this.bestMove = this.loopIndex;
				}
			}
		}

		this.cells[3131 + this.unit] = (byte)(this.cells[8383 + group] + this.lookup[this.offsets[22] + type * 3 + this.bestMove]);
		this.cells[3232 + this.unit] = (byte)(this.cells[8444 + group] + this.lookup[this.offsets[23] + type * 3 + this.bestMove]);
		this.cells[4040 + this.unit] = this.lookup[this.offsets[21] + type * 3 + this.bestMove];
	}

	private void stepUnit() {
		this.flagC = this.cells[4444 + this.unit];
		if (this.cells[this.rowOffsets[this.lookup[this.offsets[26] + this.cells[2828 + this.unit]]] + this.flagC] <= 0) {
			handleTerrainEffect();
		}

		this.dirB = this.cells[2828 + this.unit];
		this.flagD = this.lookup[this.offsets[28] + this.dirB];
		if ((this.lookup[this.offsets[27] + this.dirB] & 2) > 0) {
			this.dx = (byte)(this.evaluateDistance(this.cells[0 + this.unit], this.cells[101 + this.unit], 0) / 10);
			if (this.dirB == 92 || this.dirB == 106) {
				if (this.dx > this.cells[1818 + this.unit]) {
					this.findAttackTarget(false);
					this.setUnitType(this.unit, this.lookup[this.offsets[57] + this.lookup[this.offsets[174] + this.cells[8749 + this.cells[4444 + this.unit]]] + this.cells[4646 + this.unit]]);
					this.applyCommand(0);
					this.cells[3030 + this.unit] = -1;
					return;
				}

				this.cells[3131 + this.unit] = this.cells[this.rowOffsets[this.flagD] + this.flagC];
				this.cells[3232 + this.unit] = this.cells[this.rowOffsets[this.flagD + 1] + this.flagC];
				return;
			}

			if (this.dx <= this.cells[4949 + this.unit] + 2) {
				if (this.cells[3131 + this.unit] != this.cells[this.rowOffsets[this.flagD] + this.flagC] || this.cells[3232 + this.unit] != this.cells[this.rowOffsets[this.flagD + 1] + this.flagC]) {
					this.cells[3131 + this.unit] = this.cells[this.rowOffsets[this.flagD] + this.flagC];
					this.cells[3232 + this.unit] = this.cells[this.rowOffsets[this.flagD + 1] + this.flagC];
					if (this.dx > this.threshold) {
						handleMove();
						if (this.dirB >= 94 && this.dirB <= 97 && (this.cells[7979 + this.unit] & 16) > 0) {
							this.game.assignSlot(this.unit, (byte)0);
							this.cells[7979 + this.unit] &= 239;
						}
					}
				}

			} else {
				if (this.cells[808 + this.unit] == 0) {
					if (this.dirB <= 9 && this.cells[6161 + this.unit] == 0) {
						retreatOrHold();
						this.cells[3131 + this.unit] = this.cells[0 + this.unit];
						this.cells[3232 + this.unit] = this.cells[101 + this.unit];
						return;
					}

					this.cells[3131 + this.unit] = this.cells[this.rowOffsets[this.flagD] + this.flagC];
					this.cells[3232 + this.unit] = this.cells[this.rowOffsets[this.flagD + 1] + this.flagC];
				}

			}
		}
	}

	private void handleTerrainEffect() {
		if (this.cells[2828 + this.unit] == 2 || this.cells[2828 + this.unit] == 7) {
			if ((this.cells[7979 + this.unit] & 128) == 0) {
				updateUnit(1);
			} else {
				retreatOrHold();
			}
		}

		if (this.cells[2828 + this.unit] == 93 || this.cells[2828 + this.unit] == 92 || this.cells[2828 + this.unit] == 106) {
			this.findAttackTarget(false);
			this.setUnitType(this.unit, this.lookup[this.offsets[57] + this.lookup[this.offsets[174] + this.cells[8749 + this.cells[4444 + this.unit]]] + this.cells[4646 + this.unit]]);
			this.applyCommand(0);
			this.cells[3030 + this.unit] = -1;
		}

		if ((this.lookup[this.offsets[27] + this.cells[2828 + this.unit]] & 1) > 0) {
			if (this.cells[1414 + this.unit] < 12) {
				retreatOrHold();
			} else {
				if (this.cells[6565 + this.unit] == 9 && (this.cells[2828 + this.unit] == 0 || this.cells[2828 + this.unit] == 3)) {
					cells[2828 + this.unit] ^= 1;
				}

				this.dirty = true;
				this.acted = true;
				if (this.cells[2828 + this.unit] > 9 || !this.chooseMove()) {
					retreatOrHold();
					if ((this.cells[2929 + this.unit] & 255) > 7) {
						this.cells[3131 + this.unit] = this.cells[0 + this.unit];
						this.cells[3232 + this.unit] = this.cells[101 + this.unit];
					}
				}
			}
		}

		if (this.cells[2828 + this.unit] >= 94 && this.cells[2828 + this.unit] <= 96) {
			reassignUnit();
		}

	}

	private void findAttackTarget(boolean anyGroup) {
		diffX = this.side * 30 + 1;

		while(true) {
			while(this.diffX <= (this.side + 1) * 30) {
				if ((this.cells[8749 + this.diffX] != 11 && !anyGroup) || this.cells[8932 + this.diffX] < 1) {
					++this.diffX;
					continue;
				}

				this.diffY = this.cells[8993 + this.diffX];

				// walk the group's linked list of members
				while(this.diffY > 0) {
					if (this.diffY == this.unit) {
						this.cells[4444 + this.unit] = (byte)this.diffX;
						this.cells[4747 + this.unit] = (byte)(-this.diffX);
						this.cells[3131 + this.unit] = this.cells[0 + this.unit];
						this.cells[3232 + this.unit] = this.cells[101 + this.unit];
						return;
					}

					this.diffY = this.cells[4545 + this.diffY];
				}
				
				++this.diffX;
			}

			return;
		}
	}

	// Distance table lookup to the unit's target; 200 when the target is outside the 25x25 window.
	private int evaluateDistance(int x, int y, int mode) {
		if (mode == 0 && this.cells[4444 + this.unit] < -1) {
			return 0;
		} else {
			byte target;
			if ((target = this.cells[(mode == 0 ? 4444 : 9601) + this.unit]) >= 1 && this.lookup[this.offsets[28] + this.cells[2828 + this.unit]] != 43 && mode == 0) {
				this.headX = this.cells[this.rowOffsets[this.lookup[this.offsets[28] + this.cells[2828 + this.unit]]] + target];
				this.headY = this.cells[this.rowOffsets[this.lookup[this.offsets[28] + this.cells[2828 + this.unit]] + 1] + target];
				if (this.lookup[this.offsets[28] + this.cells[2828 + this.unit]] == 83) {
					this.headX = (byte)clamp(x, this.headX, this.headX + this.lookup[this.offsets[138] + 104 + this.cells[8749 + target]] - 1);
					this.headY = (byte)clamp(y, this.headY, this.headY + this.lookup[this.offsets[138] + 130 + this.cells[8749 + target]] - 1);
					if (this.cells[2828 + this.unit] <= 9) {
						this.cells[3131 + this.unit] = this.headX;
						this.cells[3232 + this.unit] = this.headY;
					}
				}
			} else {
				this.headX = this.cells[(mode == 0 ? 3131 : 9645) + this.unit];
				this.headY = this.cells[(mode == 0 ? 3232 : 9667) + this.unit];
			}

			byte deltaX = (byte)(this.headX - x);
			byte deltaY = (byte)(this.headY - y);
			return deltaX >= -12 && deltaY >= -12 && deltaX <= 12 && deltaY <= 12 ? this.lookup[this.offsets[53] + (12 + deltaY) * 25 + 12 + deltaX] : 200;
		}
	}

	private static int clamp(int value, int min, int max)
	{
		if (value < min) {
			return min;
		} else {
			return value < max ? value : max;
		}
	}
	
	final void markActiveUnits()
	{
		this.unit = 1;

		while(true) {
			if (this.unit > 50) {
				return;
			}

			if ((this.game.enemyVisible || this.lookup[this.offsets[100] + this.lookup[this.offsets[41] + this.cells[2828 + this.unit]]] + this.lookup[this.offsets[100] + this.lookup[this.offsets[41] + this.cells[6464 + this.unit]]] > 1 && this.cells[6565 + this.unit] != 9 && (this.cells[1717 + this.unit] > 4 || this.cells[1616 + this.unit] > 4 || this.cells[7575 + this.unit] > 4)) && (!this.game.enemyDead || (this.cells[7979 + this.unit] & 64) == 0)) {
				this.cells[7979 + this.unit] = (byte)(this.cells[7979 + this.unit] | 96);
			}

			++this.unit;
		}
	}

	final void resetFlags() {
		this.unit = 1;

		while(this.unit <= 50) {
			this.cells[7979 + this.unit] = (byte)(this.cells[7979 + this.unit] & 159);
			if (this.cells[1919 + this.unit] > 0 && this.cells[2828 + this.unit] == 69 && this.cells[6161 + this.unit] == 0) {
				applyMove(this.unit, false);
			}

			++this.unit;
		}

	}

	final void rebuildThreatMap() {
		int index;
		for (index = 0; index < 3; ++index) {
			for (int word = 0; word < 96; ++word) {
				game.fogBits[1][index][word] = 0;
			}
		}

		for (index = 1; index <= 50; ++index) {
			if (this.cells[1919 + index] != 0) {
				drawSlice(this.cells[0 + index], this.cells[101 + index], this.cells[4949 + index]);
			}
		}

		for (index = 51; index <= 100; ++index) {
			if (this.cells[1919 + index] != 0 && this.cells[2929 + index] >= 23 && this.cells[2929 + index] <= 36 && this.cells[2828 + index] <= 9 && this.cells[2828 + index] != 2 && this.cells[2828 + index] != 7) {
				drawSlice(this.cells[0 + index], this.cells[101 + index], 0);
			}
		}

		for (index = 1; index <= 30; ++index) {
			if (this.cells[8505 + index] != 0) {
				if (this.cells[8749 + index] >= 12) {
					drawColumn(this.cells[8383 + index], this.cells[8444 + index], this.lookup[this.offsets[138] + 104 + this.cells[8749 + index]], this.lookup[this.offsets[138] + 130 + this.cells[8749 + index]]);
				} else {
					drawSlice(this.cells[8383 + index] + this.lookup[this.offsets[138] + 104 + this.cells[8749 + index]] / 2, this.cells[8444 + index] + this.lookup[this.offsets[138] + 130 + this.cells[8749 + index]] / 2, this.cells[8688 + index] & 15);
				}
			}
		}

		// merge the freshly drawn layer into the visibility layer
		for (index = 0; index < 3; ++index) {
			for (int word = 0; word < 96; ++word) {
				game.fogBits[0][index][word] |= game.fogBits[1][index][word];
			}
		}

	}
}
