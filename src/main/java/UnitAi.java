public final class UnitAi {
  GameCanvas game;
  byte[] cells;
  byte[][][] pathX;
  byte[][][] layers;
  short[][] countTable;
  byte[] offsets;
  short[] offsets2;
  short[] offsets3;
  short[] weights;
  byte[][][] segmentTable;
  byte[][] candidates;
  byte[][] board;
  byte direction;
  byte phase2;
  byte candidateCount2;
  byte[] deltaPair;
  byte[] cursorPos;
  byte[] bestCost;
  byte[] auxBuffer;
  byte[][][] candidateCells;
  byte[] game2;
  byte[][][] groupLinks;
  byte[] flags;
  byte lastCost;
  byte prevCost;
  byte[][] links;
  int loopIndex;
  int enemyIndex;
  int hitValue;
  int pathLength;
  int phase3;
  int index;
  int bestOffset;
  int shift;
  byte phase4;
  byte stage1;
  int cursor;
  boolean[] dirtyFlags;
  int idx;
  int candDist;
  int bestDist2;
  int attackRange;
  int limit;
  byte[][] pathBuf;
  byte pathSize;
  byte lastMove;
  byte dirA;
  byte dirB;
  byte curX;
  byte curY;
  byte pieceA;
  byte pieceB;
  byte kind;
  byte minScore;
  byte category;
  int stage;
  int orderIndex;
  int orderSlot;
  int orderStep;
  byte bestPriority;
  byte fillA;
  byte fillB;
  int distMin;
  int areaA;
  byte headX;
  byte headY;
  short[] cooldowns;
  int side;
  int unit;
  int areaB;
  int areaC;
  int areaD;
  int areaE;
  int areaF;
  int threshold;
  int areaG;
  int areaH;
  int areaI;
  int cmpA;
  boolean hasPriority;
  boolean found;
  boolean hasGoal;
  int baseOffset2;
  int cmpB;
  boolean foundTarget;
  byte bestCost3;
  int cmpC;
  int deltaC;
  int deltaD;
  byte colIndex;
  byte direction2;
  int cellX;
  byte[] moveState;
  byte bonusFlag;
  byte flagC;
  byte flagD;
  int cellY;
  byte stepX;
  byte stepY;
  byte candidateCount;
  byte pendingAction;
  byte stage2;
  byte cornerB;
  byte actionType;
  byte sameDir;
  int attackCount;
  int pieceCount;
  int penalty;
  int cursorCell;
  byte[][] game4;
  byte stage3;
  byte bestCost4;
  boolean acted;
  int cellIndex;
  int colCount;
  boolean active;
  int bestDist;
  boolean moveQueued;
  int cursorIndex;
  int apCount;
  int pathIndex;
  int deltaTileX;
  int deltaTileY;
  int minCellX;
  int maxCellX;
  int minCellY;
  int maxCellY;
  boolean targetLocked;
  int counter;
  int deltaX;
  int bonus;
  byte abilities;
  int diffX;
  int diffY;
  int deltaY;
  int slotIndex;
  int candidate;
  int moveDelta;
  int cellLimit;
  int gapB;
  int entryIndex;
  int base;
  int best;
  int counter2;
  int bestMove;
  int bestDist3;
  int candX;
  int candY;
  int mark3;
  int divisor;
  int bestValue2;
  int chosenSlot;
  int budget;
  int bestValue;
  int scanIndex;
  int colIndex2;
  int minY;
  int mark2;
  int slotTotal;
  int minMoveY;
  int offsetX;
  int offsetY;
  byte[][] slotCounts;
  byte[][] attackSlots;
  int stepCount;
  int dirIndex;
  int dirBase;
  byte turnA;
  byte count2;
  byte stage4;
  int gapA;
  int origin2X;
  int origin2Y;
  byte[] levels;
  byte stage5;
  byte stage6;
  byte fillC;
  byte fillD;
  byte alertLevel;
  byte fillF;
  int deltaB;
  int deltaA;
  int mark;
  int bestValue3;
  int scanBase;
  int entryAction;
  int gapC;
  int actionRange;
  int tileSide;
  int[] bitMasks = new int[26];
  byte ready;
  byte[] scratch;

  public UnitAi() {
    // bitMasks[n] has the lowest n bits set
    this.bitMasks[0] = 0;
    this.bitMasks[1] = 1;
    this.bitMasks[2] = 3;
    this.bitMasks[3] = 7;
    this.bitMasks[4] = 15;
    this.bitMasks[5] = 31;
    this.bitMasks[6] = 63;
    this.bitMasks[7] = 127;
    this.bitMasks[8] = 255;
    this.bitMasks[9] = 511;
    this.bitMasks[10] = 1023;
    this.bitMasks[11] = 2047;
    this.bitMasks[12] = 4095;
    this.bitMasks[13] = 8191;
    this.bitMasks[14] = 16383;
    this.bitMasks[15] = 32767;
    this.bitMasks[16] = 65535;
    this.bitMasks[17] = 131071;
    this.bitMasks[18] = 262143;
    this.bitMasks[19] = 524287;
    this.bitMasks[20] = 1048575;
    this.bitMasks[21] = 2097151;
    this.bitMasks[22] = 4194303;
    this.bitMasks[23] = 8388607;
    this.bitMasks[24] = 16777215;
    this.bitMasks[25] = 33554431;
  }

  final void attachBoard(GameCanvas game) {
    this.game = game;
    this.board = this.game.occupancy;
    this.cells = this.game.gameData;
    this.countTable = this.game.animMap;
    this.offsets = this.game.tileData;
    this.offsets2 = this.game.dataOffsets;
    this.offsets3 = this.game.dataSizes;
    this.weights = this.game.spriteIndex;
  }

  final void reset() {
    this.phase4 = 0;
    this.stage1 = 0;
    this.cmpA = 0;
    this.turnA = 0;
    this.stage4 = 0;
    this.ready = 1;
    this.count2 = 50;
    this.game.textPainter.reset();
    this.abilities = (byte)(this.game.currentTribe == 2 ? 3 : 0);
    this.fillF = (byte)(this.game.currentTribe == 2 || this.game.currentTribe == 4 ? 128 : 0);
    this.fillC = -1;
    this.deltaA = -1;
    this.deltaB = -1;
    this.fillD = -1;
    this.alertLevel = -1;

    for (this.loopIndex = 0; this.loopIndex < 3; ++this.loopIndex) {
        this.game.extraBytes[this.loopIndex] = 0;
    }
    for (this.loopIndex = 0; this.loopIndex < 10; ++this.loopIndex) {
        this.links[4][this.loopIndex] = 0;
    }
    for (this.loopIndex = 0; this.loopIndex < 6; ++this.loopIndex) {
        this.cooldowns[this.loopIndex] = -1;
    }
    for (this.loopIndex = 0; this.loopIndex < 10; ++this.loopIndex) {
        this.slotCounts[0][this.loopIndex] = 0;
    }
    for (this.loopIndex = 0; this.loopIndex < 20; ++this.loopIndex) {
        this.attackSlots[0][this.loopIndex] = 0;
    }
    for (this.loopIndex = 0; this.loopIndex < 50; ++this.loopIndex) {
        this.levels[this.loopIndex] = (byte)this.loopIndex;
    }
    this.resetCounters();
    this.baseOffset2 = this.offsets2[219] + this.game.currentTribe * 4;
  }

  private byte searchPath(int startY, int startX, int endY, int endX, int offset, int mode) {
    try {
      if (mode == 0) {
        this.cursor = 80;
      } else {
        this.cursor = 5;
      }

      this.buildRoute(startX, startY, endX, endY, mode);

      for (this.loopIndex = 0; this.loopIndex < this.candidateCount2; ++this.loopIndex) {
         this.walkCandidates(mode);
         if (this.dirtyFlags[0] || this.dirtyFlags[1]) {
            this.reorderGroups(true);
            if (this.auxBuffer[this.game2[0]] + offset >= this.cursor) {
               break;
            }
         } else {
            this.pickNearest(mode);
            if (this.attackRange < 0) {
               this.auxBuffer[this.game2[0]] = (byte)(this.groupLinks[0][2][this.loopIndex] + 1);
            } else {
               this.auxBuffer[this.game2[(this.attackRange & 1) + 1]] = (byte)((this.attackRange >> 1) + 1);
               this.dirtyFlags[this.attackRange & 1] = true;
               this.reorderGroups(false);
               this.dirtyFlags[this.attackRange & 1] = false;
            }
            break;
         }
      }

      // restore the tile map cells that were marked while routing
      for (this.idx = 0; this.idx < this.candidateCount2; ++this.idx) {
         if (this.groupLinks[1][0][this.idx] >= 0) {
            this.game.tileMap[this.groupLinks[1][1][this.idx]][this.groupLinks[1][0][this.idx]] = this.flags[this.idx];
         }
      }

      if (this.auxBuffer[this.game2[0]] + offset >= this.cursor) {
         this.auxBuffer[this.game2[0]] = (byte)(this.cursor - offset);
      }

      for (this.loopIndex = 0; this.loopIndex < this.auxBuffer[this.game2[0]]; ++this.loopIndex) {
         if (mode == 0) {
            this.pathX[0][this.unit][this.loopIndex + offset] = this.candidateCells[this.game2[0]][0][this.loopIndex];
            this.pathX[1][this.unit][this.loopIndex + offset] = this.candidateCells[this.game2[0]][1][this.loopIndex];
         } else {
            this.layers[0][this.unit][this.loopIndex + offset] = this.candidateCells[this.game2[0]][0][this.loopIndex];
            this.layers[1][this.unit][this.loopIndex + offset] = this.candidateCells[this.game2[0]][1][this.loopIndex];
         }
      }

      if (mode == 0) {
         this.cells[707 + this.unit] = 0;
         this.cells[3030 + this.unit] = 0;
         this.updateRank();
      }
   } catch (Exception ignored) {
   }

   return this.auxBuffer[this.game2[0]];
  }

  private byte searchSegment(int startY, int startX, int endY, int endX) {
    try {
      this.pathBuf[0][0] = (byte)startX;
      this.pathBuf[1][0] = (byte)startY;
      this.pathLength = 1;

      this.buildRoute(startX, startY, endX, endY, 0);

      for (this.loopIndex = 0; this.loopIndex < this.candidateCount2; ++this.loopIndex) {
         this.walkCandidates(0);
         if (this.dirtyFlags[0] || this.dirtyFlags[1]) {
            if (this.dirtyFlags[0] && this.auxBuffer[this.game2[1]] < this.auxBuffer[this.game2[2]] || !this.dirtyFlags[1]) {
               this.enemyIndex = 1;
            } else {
               this.enemyIndex = 2;
            }

            this.pathBuf[0][this.pathLength] = this.candidateCells[this.game2[this.enemyIndex]][0][this.auxBuffer[this.game2[this.enemyIndex]] / 2];
            this.pathBuf[1][this.pathLength] = this.candidateCells[this.game2[this.enemyIndex]][1][this.auxBuffer[this.game2[this.enemyIndex]] / 2];

            // skip the candidate groups already passed by this detour
            this.loopIndex = this.bestCost[this.game2[this.enemyIndex]];

            ++this.pathLength;
         } else {
            this.pickNearest(0);
            this.pathBuf[0][this.pathLength] = this.attackRange < 0 ? this.groupLinks[0][0][this.loopIndex] : this.candidateCells[this.game2[(this.attackRange & 1) + 1]][0][this.attackRange >> 1];
            this.pathBuf[1][this.pathLength] = this.attackRange < 0 ? this.groupLinks[0][1][this.loopIndex] : this.candidateCells[this.game2[(this.attackRange & 1) + 1]][1][this.attackRange >> 1];

            for (this.idx = 0; this.idx < this.candidateCount2; ++this.idx) {
               if (this.groupLinks[1][0][this.idx] >= 0) {
                  this.game.tileMap[this.groupLinks[1][1][this.idx]][this.groupLinks[1][0][this.idx]] = this.flags[this.idx];
               }
            }

            return (byte)this.pathLength;
         }
      }

      this.bestDist2 = 0;
      this.pathBuf[0][this.pathLength] = (byte)endX;
      this.pathBuf[1][this.pathLength] = (byte)endY;

      for (this.idx = 0; this.idx < this.candidateCount2; ++this.idx) {
         if (this.groupLinks[1][0][this.idx] >= 0) {
            this.game.tileMap[this.groupLinks[1][1][this.idx]][this.groupLinks[1][0][this.idx]] = this.flags[this.idx];
         }
      }
   } catch (Exception ignored) {
   }

   return (byte)this.pathLength;
  }

  private void pickNearest(int mode) {
    this.evaluateDistance(this.groupLinks[0][0][this.loopIndex], this.groupLinks[0][1][this.loopIndex], mode);
    this.bestDist2 = (this.headX - this.groupLinks[0][0][this.loopIndex]) * (this.headX - this.groupLinks[0][0][this.loopIndex]) + (this.headY - this.groupLinks[0][1][this.loopIndex]) * (this.headY - this.groupLinks[0][1][this.loopIndex]);
    this.attackRange = -1;
    if (this.bestDist2 > this.threshold) {
      this.limit = this.auxBuffer[this.game2[this.auxBuffer[this.game2[1]] > this.auxBuffer[this.game2[2]] ? 1 : 2]] * 2;

      for (this.idx = 0; this.idx < this.limit; ++this.idx) {
         if (this.auxBuffer[this.game2[(this.idx & 1) + 1]] > this.idx >> 1) {
            this.candDist = (this.headX - this.candidateCells[this.game2[(this.idx & 1) + 1]][0][this.idx >> 1]) * (this.headX - this.candidateCells[this.game2[(this.idx & 1) + 1]][0][this.idx >> 1]) + (this.headY - this.candidateCells[this.game2[(this.idx & 1) + 1]][1][this.idx >> 1]) * (this.headY - this.candidateCells[this.game2[(this.idx & 1) + 1]][1][this.idx >> 1]);
            if (this.candDist < this.bestDist2) {
               this.bestDist2 = this.candDist;
               this.attackRange = this.idx;
               if (this.evaluateDistance(this.candidateCells[this.game2[(this.idx & 1) + 1]][0][this.idx >> 1], this.candidateCells[this.game2[(this.idx & 1) + 1]][1][this.idx >> 1], mode) / 10 <= this.threshold) {
                  break;
               }
            }
         }
      }
   }
  }

  private byte countSteps(int startY, int startX, int endY, int endX) {
    this.lastMove = 0;
    this.pathSize = this.searchSegment(startY, startX, endY, endX);

    for (this.dirA = 0; this.dirA < this.pathSize; ++this.dirA) {
       this.lastMove = (byte)(this.lastMove +
               this.searchPath(this.pathBuf[1][this.dirA], this.pathBuf[0][this.dirA], this.pathBuf[1][this.dirA + 1], this.pathBuf[0][this.dirA + 1], this.lastMove, 0));
       if (!this.dirtyFlags[0] && !this.dirtyFlags[1]) {
          break;
       }
    }

      return this.game.currentTribe == 3 && this.lastMove > 2 ? (byte)2 : this.lastMove;
   }

  private void evaluateCurrent() {
    if (this.cells[4848 + this.unit] > 1) {
      this.cells[4848 + this.unit] = 0;
    }

    this.dirtyFlags[2] = true;
    this.cells[808 + this.unit] = this.countSteps(this.cells[101 + this.unit], this.cells[0 + this.unit], this.cells[3232 + this.unit], this.cells[3131 + this.unit]);
  }

  private void handleMove() {
    this.evaluateCurrent();
    this.curX = this.cells[0 + this.unit];
    this.curY = this.cells[101 + this.unit];
    if (this.cells[808 + this.unit] < 1 && this.evaluateDistance(this.curX, this.curY, 0) / 10 > this.threshold) {
      ++this.cells[4848 + this.unit];
      if (this.dirtyFlags[2]) {
         this.cells[7979 + this.unit] = (byte)(this.cells[7979 + this.unit] & -33);
         if (this.offsets[this.offsets2[39] + this.cells[2828 + this.unit]] == 1) {
            this.findNearestTarget(this.cells[8749 + this.cells[4444 + this.unit]], this.cells[4444 + this.unit]);
         }

         if (this.cells[2828 + this.unit] == 69 || this.cells[2828 + this.unit] == 79 || this.cells[2828 + this.unit] == 59 || this.cells[2828 + this.unit] == 87) {
            this.cells[4848 + this.unit] = 0;
            if (this.cells[6464 + this.unit] == 69 && this.cells[6262 + this.unit] == this.cells[3131 + this.unit] && this.cells[6363 + this.unit] == this.cells[3232 + this.unit]) {
               this.cells[6262 + this.unit] = this.curX;
               this.cells[6363 + this.unit] = this.curY;
            }

            this.cells[3131 + this.unit] = this.curX;
            this.cells[3232 + this.unit] = this.curY;
            return;
         }

         if (this.cells[2828 + this.unit] == 17 || this.cells[2828 + this.unit] == 109 || this.cells[2828 + this.unit] == 110 || this.cells[2828 + this.unit] == 27) {
            this.resolveTurn();
            return;
         }

         if (this.offsets[this.offsets2[39] + this.cells[2828 + this.unit]] != 1 && this.cells[2828 + this.unit] > 9) {
            // stuck: retry from a random spot near the current position
            this.scanCells(0, this.cells[4949 + this.unit] * 2 + 1,
                    this.clamp(this.curX - 3 + this.game.nextRandom(255, 6), 0, this.game.mapWidth - 1),
                    this.clamp(this.curY - 3 + this.game.nextRandom(255, 6), 0, this.game.mapHeight - 1));
            return;
         }
      }
   } else if (this.cells[808 + this.unit] > 0 && (this.cells[2828 + this.unit] <= 9 || this.cells[2828 + this.unit] == 59 || this.cells[2828 + this.unit] == 87
           || this.side == 0 && this.game.enemyVisible || this.side == 1 && this.alertLevel > 0 || this.game.currentTribe == 3 && this.phase4 == 4)) {
     this.cells[7777 + this.unit] = 3;
   }
  }

  private void buildRoute(int startX, int startY, int endX, int endY, int mode) {
    try {
      this.computeDirection(endX - startX, endY - startY);
      this.loopIndex = 0;

      while (this.loopIndex < 3) {
         this.cursorPos[this.loopIndex << 1] = (byte)startX;
         this.cursorPos[(this.loopIndex << 1) + 1] = (byte)startY;
         ++this.loopIndex;
      }
      this.scoreSegments(mode);
      this.enemyIndex = 1000;
      this.loopIndex = 0;

      while (this.loopIndex < 3) {
         if (this.bestCost[this.loopIndex] < this.enemyIndex) {
            this.enemyIndex = this.bestCost[this.loopIndex];
            this.game2[0] = (byte)this.loopIndex;
         }
         ++this.loopIndex;
      }

      this.game2[1] = (byte)((this.game2[0] + 1) % 3);
      this.game2[2] = (byte)((this.game2[0] + 2) % 3);
      this.lastCost = 0;
      this.candidateCount2 = 0;
      if (this.bestCost[this.game2[0]] > 0) {
         this.loopIndex = 0;

         // collect blocked stretches of the cheapest line and tag their exits on the tile map
         for (; this.loopIndex < this.auxBuffer[this.game2[0]]; ++this.loopIndex) {
            this.prevCost = this.lastCost;
            byte x = this.candidateCells[this.game2[0]][0][this.loopIndex];
            byte y = this.candidateCells[this.game2[0]][1][this.loopIndex];
            this.lastCost = this.board[y][x] == 0 ? (byte)0 : this.isMoveAllowed(x, y, mode);
            if (this.prevCost == 0 && this.lastCost != 0) {
               if (this.candidateCount2 >= 10) {
                  break;
               }
               this.groupLinks[0][0][this.candidateCount2] = (byte)(this.loopIndex == 0 ? startX : this.candidateCells[this.game2[0]][0][this.loopIndex - 1]);
               this.groupLinks[0][1][this.candidateCount2] = (byte)(this.loopIndex == 0 ? startY : this.candidateCells[this.game2[0]][1][this.loopIndex - 1]);
               this.groupLinks[0][2][this.candidateCount2] = (byte)(this.loopIndex - 1);
               this.groupLinks[1][0][this.candidateCount2] = -1;
               ++this.candidateCount2;
            } else if (this.prevCost != 0 && this.lastCost == 0) {
               this.groupLinks[1][0][this.candidateCount2 - 1] = x;
               this.groupLinks[1][1][this.candidateCount2 - 1] = y;
               this.groupLinks[1][2][this.candidateCount2 - 1] = (byte)this.loopIndex;
               this.flags[this.candidateCount2 - 1] = this.game.tileMap[y][x];
               this.game.tileMap[y][x] = (byte)(256 - this.candidateCount2);
            }
         }
      }
    } catch (Exception ignored) {
    }
  }

  private void computeDirection(int dx, int dy) {
    this.direction = 0;
    if (dx > 0) {
      this.direction = (byte) (this.direction + 4);
    } else {
      dx = -dx;
    }
    if (dy > 0) {
       this.direction = (byte) (this.direction + 2);
    } else {
       dy = -dy;
    }

    if (dx > dy) {
       this.direction = (byte) (this.direction + 1);
       this.deltaPair[0] = (byte) (dx - dy);
       this.deltaPair[1] = (byte) dy;
       return;
    }
    this.deltaPair[0] = (byte) (dy - dx);
    this.deltaPair[1] = (byte) dx;
  }

  private void scoreSegments(int mode) {
    this.loopIndex = 0;

    while (this.loopIndex < 3) {
       this.auxBuffer[this.loopIndex] = (byte) (this.deltaPair[0] + this.deltaPair[1]);
       this.bestCost[this.loopIndex] = 0;
       ++this.loopIndex;
    }

    this.phase3 = 0;

    // two L-shaped lines: straight part first, then diagonal part, and the reverse
    while (this.phase3 < 2) {
       this.hitValue = 0;

       for (this.loopIndex = this.phase3; this.loopIndex != 2 - 3 * this.phase3; this.loopIndex += 1 - 2 * this.phase3) {
          for (this.enemyIndex = 0; this.enemyIndex < this.deltaPair[this.loopIndex]; this.hitValue++) {
             this.cursorPos[this.phase3 << 1] += this.offsets[this.offsets2[0] + this.direction * 4 + this.loopIndex * 2];
             this.cursorPos[(this.phase3 << 1) + 1] += this.offsets[this.offsets2[0] + this.direction * 4 + this.loopIndex * 2 + 1];

             this.candidateCells[this.phase3][0][this.hitValue] = this.cursorPos[this.phase3 << 1];
             this.candidateCells[this.phase3][1][this.hitValue] = this.cursorPos[(this.phase3 << 1) + 1];

             this.bestCost[this.phase3] = (byte) (this.bestCost[this.phase3]
                     + (this.board[this.cursorPos[(this.phase3 << 1) + 1]][this.cursorPos[this.phase3 << 1]] == 0
                     ? (byte) 0
                     : this.isMoveAllowed(this.cursorPos[this.phase3 << 1], this.cursorPos[(this.phase3 << 1) + 1], mode)));
             ++this.enemyIndex;
          }
       }
       ++this.phase3;
    }

    // third line: straight and diagonal steps interleaved evenly
    this.phase3 = 0;
    this.index = 0;
    this.enemyIndex = this.bestOffset = this.deltaPair[1] > 0 ? 50 * this.deltaPair[0] / this.deltaPair[1] : 1000000;
    this.loopIndex = 0;

    while (this.loopIndex < this.deltaPair[0] + this.deltaPair[1]) {
       if (this.enemyIndex >= 50 && this.phase3 < this.deltaPair[0] || this.index >= this.deltaPair[1]) {
          this.cursorPos[4] = (byte) (this.cursorPos[4] + this.offsets[this.offsets2[0] + this.direction * 4 + 0]);
          this.cursorPos[5] = (byte) (this.cursorPos[5] + this.offsets[this.offsets2[0] + this.direction * 4 + 1]);
          ++this.phase3;
          this.enemyIndex -= 50;
       } else {
          this.cursorPos[4] = (byte) (this.cursorPos[4] + this.offsets[this.offsets2[0] + this.direction * 4 + 2]);
          this.cursorPos[5] = (byte) (this.cursorPos[5] + this.offsets[this.offsets2[0] + this.direction * 4 + 3]);
          ++this.index;
          this.enemyIndex += this.bestOffset;
       }
       this.candidateCells[2][0][this.loopIndex] = this.cursorPos[4];
       this.candidateCells[2][1][this.loopIndex] = this.cursorPos[5];
       this.bestCost[2] = (byte) (this.bestCost[2]
               + (this.board[this.cursorPos[5]][this.cursorPos[4]] == 0
               ? (byte) 0
               : this.isMoveAllowed(this.cursorPos[4], this.cursorPos[5], mode)));
       ++this.loopIndex;
    }
  }

  private void walkCandidates(int mode) {
    try {
       this.bestOffset = 1;

       // follow the obstacle's outline once each way round
       for (this.phase3 = 1; this.phase3 < 3; ++this.phase3) {
          this.shift = this.game2[this.phase3];
          this.auxBuffer[this.shift] = 0;
          this.dirtyFlags[this.phase3 - 1] = false;
          this.phase2 = this.offsets[this.offsets2[3] + this.candidateCells[this.game2[0]][0][this.groupLinks[0][2][this.loopIndex] + 1] - this.groupLinks[0][0][this.loopIndex] + (this.candidateCells[this.game2[0]][1][this.groupLinks[0][2][this.loopIndex] + 1] - this.groupLinks[0][1][this.loopIndex]) * 3 + 4];
          this.cursorPos[this.shift * 2] = this.groupLinks[0][0][this.loopIndex];
          this.cursorPos[this.shift * 2 + 1] = this.groupLinks[0][1][this.loopIndex];

          this.enemyIndex = 0;
          route:
          while (this.enemyIndex < 80) {
             this.index = 0;
             while (true) {
                if (this.index < 8) {
                   byte nextX = (byte)(this.cursorPos[this.shift * 2] + this.offsets[this.offsets2[1] + this.phase2]);
                   byte nextY = (byte)(this.cursorPos[this.shift * 2 + 1] + this.offsets[this.offsets2[1] + 8 + this.phase2]);
                   this.hitValue = nextX < this.game.mapWidth && nextY < this.game.mapHeight && nextX >= 0 && nextY >= 0 ? (this.board[nextY][nextX] == 0 ? 0 : this.isMoveAllowed(nextX, nextY, mode)) : 2;
                   if (this.hitValue == 2) {
                      this.enemyIndex = 130;
                      break;
                   }

                   if (this.hitValue != 0) {
                      this.phase2 = (byte)(this.phase2 + this.bestOffset & 7);
                      ++this.index;
                      continue;
                   }

                   if ((this.phase2 & 1) > 0) {
                      byte tile;
                      if ((tile = this.game.tileMap[this.cursorPos[this.shift * 2 + 1] + this.offsets[this.offsets2[1] + 8 + (this.phase2 + this.bestOffset & 7)]][this.cursorPos[this.shift * 2] + this.offsets[this.offsets2[1] + (this.phase2 + this.bestOffset & 7)]]) < -this.loopIndex && tile >= -10) {
                         this.bestCost[this.shift] = (byte)(-(tile + 1));
                         this.dirtyFlags[this.phase3 - 1] = true;
                         this.enemyIndex = 130;
                         break;
                      }

                      if (this.cursorPos[this.shift * 2] + this.offsets[this.offsets2[1] + (this.phase2 + this.bestOffset & 7)] == this.groupLinks[0][0][this.loopIndex]
                              && this.cursorPos[this.shift * 2 + 1] + this.offsets[this.offsets2[1] + 8 + (this.phase2 + this.bestOffset & 7)] == this.groupLinks[0][1][this.loopIndex]) {
                         this.enemyIndex = 130;
                         break;
                      }
                   }

                   this.cursorPos[this.shift * 2] = (byte)(this.cursorPos[this.shift * 2] + this.offsets[this.offsets2[1] + this.phase2]);
                   this.cursorPos[this.shift * 2 + 1] = (byte)(this.cursorPos[this.shift * 2 + 1] + this.offsets[this.offsets2[1] + 8 + this.phase2]);
                }

                if (this.index < 8 && (this.cursorPos[this.shift * 2] != this.groupLinks[0][0][this.loopIndex] || this.cursorPos[this.shift * 2 + 1] != this.groupLinks[0][1][this.loopIndex])) {
                   if (this.enemyIndex <= 127) {
                      byte tile;
                      if ((tile = this.game.tileMap[this.cursorPos[this.shift * 2 + 1]][this.cursorPos[this.shift * 2]]) < -this.loopIndex && tile >= -10) {
                         this.bestCost[this.shift] = (byte)(-(tile + 1));
                         this.dirtyFlags[this.phase3 - 1] = true;
                         break;
                      } else {
                         this.candidateCells[this.shift][0][this.enemyIndex] = this.cursorPos[this.shift * 2];
                         this.candidateCells[this.shift][1][this.enemyIndex] = this.cursorPos[this.shift * 2 + 1];
                         ++this.auxBuffer[this.shift];
                         this.phase2 = (byte)(this.phase2 - this.bestOffset * 2 & 7);
                         ++this.enemyIndex;
                         continue route;
                      }
                   }
                   break;
                }

                if (this.index >= 8) {
                   this.dirtyFlags[2] = false;
                }
                break;
             }
             break;
          }
          this.bestOffset *= -1;
       }
    } catch (Exception ignored) {
    }
  }
}
