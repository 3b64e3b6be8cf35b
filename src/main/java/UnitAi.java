/**
 * Runs the per-frame decisions for two sides of units, for sites and for two other groups of
 * entities, by reading and writing the shared cells array. That array is laid out as field rows:
 * units 1-100 use a stride of 101, sites 1-60 a stride of 61, the 22 movers starting at
 * cells[9359] a stride of 22, and the 50 slots starting at cells[9733] a stride of 50. runFrame
 * walks each unit through timers, orders, combat, target choice and stepping, and the path search
 * (searchPath, searchSegment, buildRoute, walkCandidates) fills unitPaths and creaturePaths.
 * updateUnits drives the sites, spawnTick the movers, and updateUnits2 the slots and scripted
 * events. attachBoard must run before reset or any update, because every shared array comes from
 * the GameCanvas. Nearly all scratch values are instance fields such as unit, side, loopIndex, idx
 * and scanIndex, so callers must set unit and side first and must expect callees to overwrite
 * them.
 */
public final class UnitAi {
  /**
   * Owning canvas; attachBoard stores it, then copies references to its arrays into the fields
   * below.
   */
  GameCanvas game;
  /**
   * Shared field store: cells[rowStart + id] is one field of one entity; for example cells[0 + u]
   * and cells[101 + u] are a unit's column and row, and cells[3131 + u] and cells[3232 + u] are
   * its destination cell.
   */
  byte[] cells;
  /**
   * Unit paths, [0] columns and [1] rows, per unit id, up to 80 steps each; searchPath in mode 0
   * writes them and tryStep reads the step at cells[707 + unit].
   */
  byte[][][] unitPaths;
  /**
   * Mover paths, [0] columns and [1] rows, for the 22 movers, at most 5 steps each; searchPath
   * with a nonzero mode writes them and handleMovement reads the step at cells[9711 + k].
   */
  byte[][][] creaturePaths;
  /**
   * Per-side counters indexed counters[side][n]; index 11 changes by one when a unit moves between
   * sides or dies, 18 is a timer that runFrame advances from 0 and sets back to -1, and
   * counters[0][17] holds a unit id that many checks treat specially.
   */
  short[][] counters;
  /**
   * Read-only byte tables; sub-table n starts at lookup[offsets[n]], and most rules below are
   * looked up there by job, state, class or site kind.
   */
  byte[] lookup;
  short[] offsets;
  /**
   * Start index in cells of each numbered field row, so cells[rowOffsets[r] + i] is field r of
   * entity i; shortTableStarts also uses it as storage for tables of short values.
   */
  short[] rowOffsets;
  /**
   * Start positions of short-valued tables kept inside rowOffsets, e.g. index 2 for the hint
   * cooldown limits and index 4 for the per-level start frame of unit upkeep.
   */
  short[] shortTableStarts;
  /**
   * Four candidate rows for scripted scenes: column 0 is a unit id, and columns 1-7 are the field
   * values setCandidate overwrote, which restoreState writes back; while rankCandidates sorts,
   * column 1 briefly holds the unit's larger stat.
   */
  byte[][] candidates;
  /**
   * Occupancy grid board[y][x]: 1-100 are unit ids, 101-122 are movers (101 + index), negative
   * values are site ids or markers such as -128 for a cell being entered, and 0 is empty.
   */
  byte[][] board;
  /**
   * Octant code built by computeDirection: 4 if dx > 0, plus 2 if dy > 0, plus 1 if |dx| > |dy|;
   * it selects four step bytes at lookup[offsets[0] + lineKind * 4].
   */
  byte lineKind;
  /**
   * Heading 0-7 of the outline walk in progress; its step is lookup[offsets[1] + heading] in x and
   * lookup[offsets[1] + 8 + heading] in y.
   */
  byte walkDir;
  /**
   * Number of blocked runs, at most 10, that buildRoute found on the main line.
   */
  byte obstacleCount;
  /**
   * [0] is the number of steps along the first step vector and [1] the number along the second;
   * their sum is the length of every candidate line.
   */
  byte[] stepCounts;
  /**
   * Tracing cursor for each of the three candidate lines: line n keeps x at index 2n and y at 2n +
   * 1.
   */
  byte[] linePos;
  /**
   * Per line: first the blocked-cell count from scoreSegments, later the index of the run whose
   * exit an outline walk on that line reached.
   */
  byte[] bestCost;
  /**
   * Number of cells currently stored in each line of lineCells.
   */
  byte[] lineLength;
  /**
   * Three cell lists of up to 128 cells, [line][0] columns and [line][1] rows; they first hold
   * candidate straight lines and are then reused as walk buffers and merge targets.
   */
  byte[][][] lineCells;
  /**
   * Permutation of the three line slots: [0] is the line being turned into the result, and [1] and
   * [2] are the two scratch lines used for walks around an obstacle.
   */
  byte[] lineOrder;
  /**
   * [0][0..2][k] hold the free cell before blocked run k and its index on the main line (-1 when
   * the run starts at the first cell); [1][0..2][k] hold the first free cell after the run and its
   * index, and [1][0][k] stays -1 until an exit is seen.
   */
  byte[][][] obstacleEnds;
  /**
   * tileMap values that buildRoute replaced with exit markers; searchPath and searchSegment put
   * them back before returning.
   */
  byte[] savedTiles;
  /**
   * Whether the main-line cell being scanned is blocked; prevBlocked keeps the value for the cell
   * before it, so buildRoute can spot where runs start and end.
   */
  byte curBlocked;
  byte prevBlocked;
  /**
   * Pairing records for up to 10 slots: rows 0 and 1 hold the two unit ids, 2 and 3 a meeting
   * cell, 4 the slot state (0 unused, then 1, 2 and 3 as the pairing goes on), and 5 the site id.
   */
  byte[][] links;
  /**
   * Shared loop counter; searchPath, walkCandidates and reorderGroups all read and move it, so
   * between them it also carries the index of the obstacle being handled.
   */
  int loopIndex;
  int enemyIndex;
  int hitValue;
  int legCount;
  int phase3;
  int index;
  int bestOffset;
  int shift;
  byte scriptStep;
  int cursor;
  /**
   * [0] and [1] tell whether outline walk 1 or 2 reached an exit marker; [2] is set before a
   * search and cleared when a walk is boxed in on all eight sides.
   */
  boolean[] dirtyFlags;
  int idx;
  int candDistSq;
  int bestDistSq;
  /**
   * Result of pickNearest: -1 when the obstacle's entry cell is the closest cell; otherwise bit 0
   * picks walk lineOrder[1] or lineOrder[2] and the higher bits give the cell index in that walk.
   */
  int nearestDetour;
  int limit;
  /**
   * Waypoints from searchSegment, [0] columns and [1] rows; index 0 is the start and index
   * legCount the end of the last leg.
   */
  byte[][] waypoints;
  byte routeLegs;
  byte routeSteps;
  byte legIndex;
  byte jobType;
  byte curX;
  byte curY;
  byte swapTemp;
  byte savedUnit;
  byte kind;
  byte siteWorkers;
  byte stage;
  int orderIndex;
  int orderSlot;
  int orderStep;
  byte bestPriority;
  byte timedWaveClock;
  byte waveRoute;
  int effectIndex;
  int oldStat;
  /**
   * Goal cell left by the last evaluateDistance call; pickNearest reads it straight after calling
   * evaluateDistance.
   */
  byte goalX;
  byte goalY;
  /**
   * Six hint cooldowns: -1 means ready; 0 or more counts frames up, and updateHintTimers sets the
   * value back to -1 at its limit.
   */
  short[] cooldowns;
  int side;
  int unit;
  int siteDamage;
  int roleOffer;
  int offerStart;
  /**
   * Arrival range of the current job, from lookup[offsets[38] + job] or, when that value is
   * negative, from the field row it names; callers compare it with table distances divided by 10.
   */
  int threshold;
  int bestSiteDist;
  int siteDist;
  int bestSite;
  int partnerUnit;
  boolean hasPriority;
  boolean found;
  boolean hasGoal;
  int stepSpeed;
  int cmpB;
  boolean foundTarget;
  int pairIndex;
  int spawnIndex;
  int queueSlot;
  int colIndex;
  byte cellKind;
  int cellX;
  byte[] cellInfo;
  byte flagC;
  byte flagD;
  int cellY;
  byte actorCount;
  byte blockHint;
  byte leaderListed;
  byte actionType;
  byte timedWaveIndex;
  int attackCount;
  int bucketGroup;
  int swapResult;
  int bucketSlot;
  boolean acted;
  int entityId;
  int entityPriority;
  boolean active;
  int bestDist;
  int scanDist;
  int entityX;
  int entityY;
  int deltaTileX;
  int deltaTileY;
  int minCellX;
  int maxCellX;
  int minCellY;
  int maxCellY;
  int counter;
  int deltaX;
  int bonus;
  byte abilities;
  byte abilityFlags;
  int groupSite;
  int memberUnit;
  int deltaY;
  int recruitSite;
  int candidate;
  int moveDelta;
  int slotEntry;
  int recruit;
  int entryIndex;
  int base;
  int best;
  int bestSpot;
  int bestSpotDist;
  int candX;
  int candY;
  int shiftRow;
  int divisor;
  int bestValue2;
  int chosenSlot;
  int budget;
  int bestValue;
  int scanIndex;
  int minY;
  int slotTotal;
  int offsetX;
  int offsetY;
  /**
   * Up to 10 site records: [0] is the site id (below 1 means free) and [1] a per-site count that
   * issueOrder compares with a table limit.
   */
  byte[][] countTable;
  /**
   * Up to 20 site records: [0] is the site id, [1] a progress count and [2] a target count whose
   * sign handleGroupOrder and applyCost flip.
   */
  byte[][] attackSlots;
  int targetSpeed;
  int targetDir;
  int targetOffsetRow;
  /**
   * Frames since a low-job unit last reset it, counted up to 50; many scripted and idle actions
   * wait until it is back at 50.
   */
  byte calmFrames;
  /**
   * Post number per unit slot of the current side; a value below postCount marks a guard post, and
   * updateWaves hands the posts of dead units to living units that have none.
   */
  byte[] unitPosts;
  byte waveWaypoint;
  byte pendingDefenseSpot;
  /**
   * Id of a side-0 unit found inside the side-1 guard rectangle by updateWaves, or -1 when there
   * is none.
   */
  byte intruder;
  byte levelFlags;
  int waveStartFrame;
  int nextWaveFrame;
  /**
   * Used by markRow to set up to 25 neighbouring fog bits with one shift.
   */
  int[] bitMasks = new int[26];
  /**
   * Which unit holds each of the 8 posts of the site being filled, built by buildCandidates; 0
   * means the post is free.
   */
  byte[] postHolders;

  /**
   * Allocates the fixed-size scratch arrays; board, cells, counters and the tables arrive later
   * through attachBoard.
   */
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
    // unitPaths covers unit ids up to 100 with 80 steps each; creaturePaths covers the 22 movers
    // with 5 steps each.
    this.unitPaths = new byte[2][101][80];
    this.creaturePaths = new byte[2][22][5];
    this.lineCells = new byte[3][2][128];
    this.linePos = new byte[6];
    this.stepCounts = new byte[2];
    this.bestCost = new byte[3];
    this.lineLength = new byte[3];
    this.lineOrder = new byte[3];
    this.obstacleEnds = new byte[2][3][10];
    this.savedTiles = new byte[10];
    this.dirtyFlags = new boolean[3];
    this.waypoints = new byte[2][12];
    this.links = new byte[6][10];
    this.cooldowns = new short[6];
    this.countTable = new byte[2][10];
    this.attackSlots = new byte[3][20];
    this.unitPosts = new byte[50];
    this.postHolders = new byte[8];
    this.cellInfo = new byte[4];
    // Five bucket groups over a 6x6 grid of 16-cell blocks, plus next links for up to 50 members
    // per group, rebuilt by rebuildBuckets.
    this.bucketHeads = new byte[5][6][6];
    this.bucketNext = new byte[5][50];
    this.candidates = new byte[4][8];
  }

  /**
   * Stores references to the canvas arrays, so writes through board, cells, counters and the
   * tables here change the canvas's own data.
   */
  final void attachBoard(GameCanvas game) {
    this.game = game;
    this.board = this.game.occupancy;
    this.cells = this.game.gameData;
    this.counters = this.game.animMap;
    this.lookup = this.game.tileData;
    this.offsets = this.game.dataOffsets;
    this.rowOffsets = this.game.dataSizes;
    this.shortTableStarts = this.game.spriteIndex;
  }

  /**
   * Resets per-level AI state for game.currentTribe; attachBoard must already have run. unitPosts
   * is refilled so slot i holds post i, and homeRect points at four bytes (x0, y0, x1, y1) of the
   * level's home rectangle.
   */
  final void reset() {
    this.scriptStep = 0;
    this.stage = 0;
    this.partnerUnit = 0;
    this.calmFrames = 50;
    this.game.textPainter.reset();
    // abilityFlags is tested as abilityFlags & (side + 1), so the value 3 used on level 2 enables
    // the rule for both sides.
    this.abilityFlags = (byte)(this.game.currentTribe == 2 ? 3 : 0);
    // Bit 128 stops launchWave from picking units whose cells[1515] is 1 until it clears the bit;
    // the low six bits are counted up by processAssignment and down by updateMovement.
    this.levelFlags = (byte)(this.game.currentTribe == 2 || this.game.currentTribe == 4 ? 128 : 0);
    // -1 in these four fields means no wave route, no scheduled wave, no start frame and no
    // pending defense spot.
    this.waveWaypoint = -1;
    this.nextWaveFrame = -1;
    this.waveStartFrame = -1;
    this.pendingDefenseSpot = -1;
    this.intruder = -1;

    for (this.loopIndex = 0; this.loopIndex < 3; ++this.loopIndex) {
        this.game.extraBytes[this.loopIndex] = 0;
    }
    // Marks all ten pairing slots unused.
    for (this.loopIndex = 0; this.loopIndex < 10; ++this.loopIndex) {
        this.links[4][this.loopIndex] = 0;
    }
    // All six hint cooldowns start ready.
    for (this.loopIndex = 0; this.loopIndex < 6; ++this.loopIndex) {
        this.cooldowns[this.loopIndex] = -1;
    }
    for (this.loopIndex = 0; this.loopIndex < 10; ++this.loopIndex) {
        this.countTable[0][this.loopIndex] = 0;
    }
    for (this.loopIndex = 0; this.loopIndex < 20; ++this.loopIndex) {
        this.attackSlots[0][this.loopIndex] = 0;
    }
    // Each slot starts holding the post with its own number; updateWaves later swaps posts between
    // slots.
    for (this.loopIndex = 0; this.loopIndex < 50; ++this.loopIndex) {
        this.unitPosts[this.loopIndex] = (byte)this.loopIndex;
    }
    this.resetCounters();
    // Four bytes per level: the x and y bounds of the rectangle updateDefender treats as home.
    this.homeRect = this.offsets[219] + this.game.currentTribe * 4;
  }

  /**
   * Builds the path from (startX, startY) to (endX, endY) for the current unit (mode 0) or for
   * mover unit (any other mode), writing it from index offset onward. It picks the cheapest
   * straight line, then for each blocked run on it splices in the shorter outline walk that
   * reaches a later exit. When a run can't be passed, the path ends at the cell closest to the
   * goal. Returns the length of the spliced line.
   */
  private byte searchPath(int startY, int startX, int endY, int endX, int offset, int mode) {
    try {
      // cursor is the path capacity, 80 steps in unitPaths or 5 in creaturePaths; reorderGroups
      // also uses it to cap merged lines.
      if (mode == 0) {
        this.cursor = 80;
      } else {
        this.cursor = 5;
      }

      // Leaves the cheapest line in lineOrder[0], its runs in obstacleEnds and exit markers in
      // game.tileMap.
      this.buildRoute(startX, startY, endX, endY, mode);

      // loopIndex is the run being handled; reorderGroups may move it forward past runs a walk
      // already bypassed.
      for (this.loopIndex = 0; this.loopIndex < this.obstacleCount; ++this.loopIndex) {
         this.walkCandidates(mode);
         // At least one walk reached an exit: splice it in and append the rest of the old line,
         // stopping once the spliced line fills the cap.
         if (this.dirtyFlags[0] || this.dirtyFlags[1]) {
            this.reorderGroups(true);
            if (this.lineLength[this.lineOrder[0]] + offset >= this.cursor) {
               break;
            }
         } else {
            // Neither walk reached an exit, so this run can't be passed and the path ends at the
            // cell closest to the goal.
            this.pickNearest(mode);
            if (this.nearestDetour < 0) {
               // No walk cell beats the entry cell, so the main line is cut right after it; the
               // entry index is stored in obstacleEnds[0][2], so the length is that index plus
               // one.
               this.lineLength[this.lineOrder[0]] = (byte)(this.obstacleEnds[0][2][this.loopIndex] + 1);
            } else {
               // Cut the chosen walk at the nearest cell; e.g. nearestDetour 5 picks lineOrder[2]
               // (bit 0 is 1) and cell 2, giving length 3.
               this.lineLength[this.lineOrder[(this.nearestDetour & 1) + 1]] = (byte)((this.nearestDetour >> 1) + 1);
               // reorderGroups chooses the walk by dirtyFlags, so the chosen walk's flag is raised
               // only for this merge and then dropped.
               this.dirtyFlags[this.nearestDetour & 1] = true;
               this.reorderGroups(false);
               this.dirtyFlags[this.nearestDetour & 1] = false;
            }
            // A run that can't be passed ends the search either way.
            break;
         }
      }

      // restore the tile map cells that were marked while routing
      for (this.idx = 0; this.idx < this.obstacleCount; ++this.idx) {
         // Put back every tile buildRoute replaced; runs whose exit was never found still have -1
         // in [1][0] and need nothing.
         if (this.obstacleEnds[1][0][this.idx] >= 0) {
            this.game.tileMap[this.obstacleEnds[1][1][this.idx]][this.obstacleEnds[1][0][this.idx]] = this.savedTiles[this.idx];
         }
      }

      // Keep offset plus length within the cap; e.g. offset 70 with a 15-cell line and cap 80
      // keeps 10 cells.
      if (this.lineLength[this.lineOrder[0]] + offset >= this.cursor) {
         this.lineLength[this.lineOrder[0]] = (byte)(this.cursor - offset);
      }

      // Copy the final line into the unit's or mover's path arrays, starting at offset.
      for (this.loopIndex = 0; this.loopIndex < this.lineLength[this.lineOrder[0]]; ++this.loopIndex) {
         if (mode == 0) {
            this.unitPaths[0][this.unit][this.loopIndex + offset] = this.lineCells[this.lineOrder[0]][0][this.loopIndex];
            this.unitPaths[1][this.unit][this.loopIndex + offset] = this.lineCells[this.lineOrder[0]][1][this.loopIndex];
         } else {
            this.creaturePaths[0][this.unit][this.loopIndex + offset] = this.lineCells[this.lineOrder[0]][0][this.loopIndex];
            this.creaturePaths[1][this.unit][this.loopIndex + offset] = this.lineCells[this.lineOrder[0]][1][this.loopIndex];
         }
      }

      if (mode == 0) {
         // A new unit path starts again at step 0 (cells[707]) with the state timer cells[3030] at
         // 0.
         this.cells[707 + this.unit] = 0;
         this.cells[3030 + this.unit] = 0;
         // updateRank recomputes the unit's state byte cells[2929] from its new situation.
         this.updateRank();
      }
   } catch (Exception ignored) {
   }

   // Returns the main line's length even when an exception cut the search short.
   return this.lineLength[this.lineOrder[0]];
  }

  /**
   * Splits the route to (endX, endY) into straight legs: for each blocked run, the midpoint of the
   * successful walk becomes a waypoint, and the search moves on past the run that walk reached.
   * Always plans with mode 0, for the current unit. Returns legCount; waypoints 0 to legCount mark
   * the ends of the legs.
   */
  private byte searchSegment(int startY, int startX, int endY, int endX) {
    try {
      this.waypoints[0][0] = (byte)startX;
      this.waypoints[1][0] = (byte)startY;
      this.legCount = 1;

      this.buildRoute(startX, startY, endX, endY, 0);

      for (this.loopIndex = 0; this.loopIndex < this.obstacleCount; ++this.loopIndex) {
         this.walkCandidates(0);
         if (this.dirtyFlags[0] || this.dirtyFlags[1]) {
            // Use walk 1 when it found an exit and is shorter than walk 2, or when walk 2 found
            // none.
            if (this.dirtyFlags[0] && this.lineLength[this.lineOrder[1]] < this.lineLength[this.lineOrder[2]] || !this.dirtyFlags[1]) {
               this.enemyIndex = 1;
            } else {
               this.enemyIndex = 2;
            }

            // The waypoint is the middle cell of the chosen walk; e.g. a 9-cell walk gives cell 4.
            this.waypoints[0][this.legCount] = this.lineCells[this.lineOrder[this.enemyIndex]][0][this.lineLength[this.lineOrder[this.enemyIndex]] / 2];
            this.waypoints[1][this.legCount] = this.lineCells[this.lineOrder[this.enemyIndex]][1][this.lineLength[this.lineOrder[this.enemyIndex]] / 2];

            // skip the candidate groups already passed by this detour
            this.loopIndex = this.bestCost[this.lineOrder[this.enemyIndex]];

            // The line above moved loopIndex to the run the walk reached, so the for loop's
            // increment resumes after that run.
            ++this.legCount;
         } else {
            // Both walks failed: the last waypoint is the entry cell or the closer walk cell from
            // pickNearest, and legCount is not raised, so it marks the end of the last leg.
            this.pickNearest(0);
            this.waypoints[0][this.legCount] = this.nearestDetour < 0 ? this.obstacleEnds[0][0][this.loopIndex] : this.lineCells[this.lineOrder[(this.nearestDetour & 1) + 1]][0][this.nearestDetour >> 1];
            this.waypoints[1][this.legCount] = this.nearestDetour < 0 ? this.obstacleEnds[0][1][this.loopIndex] : this.lineCells[this.lineOrder[(this.nearestDetour & 1) + 1]][1][this.nearestDetour >> 1];

            // Restore the marked tiles before this early return, just as the normal path does
            // below.
            for (this.idx = 0; this.idx < this.obstacleCount; ++this.idx) {
               if (this.obstacleEnds[1][0][this.idx] >= 0) {
                  this.game.tileMap[this.obstacleEnds[1][1][this.idx]][this.obstacleEnds[1][0][this.idx]] = this.savedTiles[this.idx];
               }
            }

            return (byte)this.legCount;
         }
      }

      // All runs handled, so the last leg ends at the goal itself.
      this.bestDistSq = 0;
      this.waypoints[0][this.legCount] = (byte)endX;
      this.waypoints[1][this.legCount] = (byte)endY;

      for (this.idx = 0; this.idx < this.obstacleCount; ++this.idx) {
         if (this.obstacleEnds[1][0][this.idx] >= 0) {
            this.game.tileMap[this.obstacleEnds[1][1][this.idx]][this.obstacleEnds[1][0][this.idx]] = this.savedTiles[this.idx];
         }
      }
   } catch (Exception ignored) {
   }

   return (byte)this.legCount;
  }

  private void pickNearest(int mode) {
    this.evaluateDistance(this.obstacleEnds[0][0][this.loopIndex], this.obstacleEnds[0][1][this.loopIndex], mode);
    this.bestDistSq = (this.goalX - this.obstacleEnds[0][0][this.loopIndex]) * (this.goalX - this.obstacleEnds[0][0][this.loopIndex]) + (this.goalY - this.obstacleEnds[0][1][this.loopIndex]) * (this.goalY - this.obstacleEnds[0][1][this.loopIndex]);
    this.nearestDetour = -1;
    if (this.bestDistSq > this.threshold) {
      this.limit = this.lineLength[this.lineOrder[this.lineLength[this.lineOrder[1]] > this.lineLength[this.lineOrder[2]] ? 1 : 2]] * 2;

      for (this.idx = 0; this.idx < this.limit; ++this.idx) {
         if (this.lineLength[this.lineOrder[(this.idx & 1) + 1]] > this.idx >> 1) {
            this.candDistSq = (this.goalX - this.lineCells[this.lineOrder[(this.idx & 1) + 1]][0][this.idx >> 1]) * (this.goalX - this.lineCells[this.lineOrder[(this.idx & 1) + 1]][0][this.idx >> 1]) + (this.goalY - this.lineCells[this.lineOrder[(this.idx & 1) + 1]][1][this.idx >> 1]) * (this.goalY - this.lineCells[this.lineOrder[(this.idx & 1) + 1]][1][this.idx >> 1]);
            if (this.candDistSq < this.bestDistSq) {
               this.bestDistSq = this.candDistSq;
               this.nearestDetour = this.idx;
               if (this.evaluateDistance(this.lineCells[this.lineOrder[(this.idx & 1) + 1]][0][this.idx >> 1], this.lineCells[this.lineOrder[(this.idx & 1) + 1]][1][this.idx >> 1], mode) / 10 <= this.threshold) {
                  break;
               }
            }
         }
      }
   }
  }

  private byte countSteps(int startY, int startX, int endY, int endX) {
    this.routeSteps = 0;
    this.routeLegs = this.searchSegment(startY, startX, endY, endX);

    for (this.legIndex = 0; this.legIndex < this.routeLegs; ++this.legIndex) {
       this.routeSteps = (byte)(this.routeSteps +
               this.searchPath(this.waypoints[1][this.legIndex], this.waypoints[0][this.legIndex], this.waypoints[1][this.legIndex + 1], this.waypoints[0][this.legIndex + 1], this.routeSteps, 0));
       if (!this.dirtyFlags[0] && !this.dirtyFlags[1]) {
          break;
       }
    }

      return this.game.currentTribe == 3 && this.routeSteps > 2 ? (byte)2 : this.routeSteps;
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
         if (this.lookup[this.offsets[39] + this.cells[2828 + this.unit]] == 1) {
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

         if (this.lookup[this.offsets[39] + this.cells[2828 + this.unit]] != 1 && this.cells[2828 + this.unit] > 9) {
            // stuck: retry from a random spot near the current position
            this.scanCells(0, this.cells[4949 + this.unit] * 2 + 1,
                    this.clamp(this.curX - 3 + this.game.nextRandom(255, 6), 0, this.game.mapWidth - 1),
                    this.clamp(this.curY - 3 + this.game.nextRandom(255, 6), 0, this.game.mapHeight - 1));
            return;
         }
      }
   } else if (this.cells[808 + this.unit] > 0 && (this.cells[2828 + this.unit] <= 9 || this.cells[2828 + this.unit] == 59 || this.cells[2828 + this.unit] == 87
           || this.side == 0 && this.game.enemyVisible || this.side == 1 && this.intruder > 0 || this.game.currentTribe == 3 && this.scriptStep == 4)) {
     this.cells[7777 + this.unit] = 3;
   }
  }

  private void buildRoute(int startX, int startY, int endX, int endY, int mode) {
    try {
      this.computeDirection(endX - startX, endY - startY);
      this.loopIndex = 0;

      while (this.loopIndex < 3) {
         this.linePos[this.loopIndex << 1] = (byte)startX;
         this.linePos[(this.loopIndex << 1) + 1] = (byte)startY;
         ++this.loopIndex;
      }
      this.scoreSegments(mode);
      this.enemyIndex = 1000;
      this.loopIndex = 0;

      while (this.loopIndex < 3) {
         if (this.bestCost[this.loopIndex] < this.enemyIndex) {
            this.enemyIndex = this.bestCost[this.loopIndex];
            this.lineOrder[0] = (byte)this.loopIndex;
         }
         ++this.loopIndex;
      }

      this.lineOrder[1] = (byte)((this.lineOrder[0] + 1) % 3);
      this.lineOrder[2] = (byte)((this.lineOrder[0] + 2) % 3);
      this.curBlocked = 0;
      this.obstacleCount = 0;
      if (this.bestCost[this.lineOrder[0]] > 0) {
         this.loopIndex = 0;

         // collect blocked stretches of the cheapest line and tag their exits on the tile map
         for (; this.loopIndex < this.lineLength[this.lineOrder[0]]; ++this.loopIndex) {
            this.prevBlocked = this.curBlocked;
            byte x = this.lineCells[this.lineOrder[0]][0][this.loopIndex];
            byte y = this.lineCells[this.lineOrder[0]][1][this.loopIndex];
            this.curBlocked = this.board[y][x] == 0 ? (byte)0 : this.isMoveAllowed(x, y, mode);
            if (this.prevBlocked == 0 && this.curBlocked != 0) {
               if (this.obstacleCount >= 10) {
                  break;
               }
               this.obstacleEnds[0][0][this.obstacleCount] = (byte)(this.loopIndex == 0 ? startX : this.lineCells[this.lineOrder[0]][0][this.loopIndex - 1]);
               this.obstacleEnds[0][1][this.obstacleCount] = (byte)(this.loopIndex == 0 ? startY : this.lineCells[this.lineOrder[0]][1][this.loopIndex - 1]);
               this.obstacleEnds[0][2][this.obstacleCount] = (byte)(this.loopIndex - 1);
               this.obstacleEnds[1][0][this.obstacleCount] = -1;
               ++this.obstacleCount;
            } else if (this.prevBlocked != 0 && this.curBlocked == 0) {
               this.obstacleEnds[1][0][this.obstacleCount - 1] = x;
               this.obstacleEnds[1][1][this.obstacleCount - 1] = y;
               this.obstacleEnds[1][2][this.obstacleCount - 1] = (byte)this.loopIndex;
               this.savedTiles[this.obstacleCount - 1] = this.game.tileMap[y][x];
               this.game.tileMap[y][x] = (byte)(256 - this.obstacleCount);
            }
         }
      }
    } catch (Exception ignored) {
    }
  }

  private void computeDirection(int dx, int dy) {
    this.lineKind = 0;
    if (dx > 0) {
      this.lineKind = (byte) (this.lineKind + 4);
    } else {
      dx = -dx;
    }
    if (dy > 0) {
       this.lineKind = (byte) (this.lineKind + 2);
    } else {
       dy = -dy;
    }

    if (dx > dy) {
       this.lineKind = (byte) (this.lineKind + 1);
       this.stepCounts[0] = (byte) (dx - dy);
       this.stepCounts[1] = (byte) dy;
       return;
    }
    this.stepCounts[0] = (byte) (dy - dx);
    this.stepCounts[1] = (byte) dx;
  }

  private void scoreSegments(int mode) {
    this.loopIndex = 0;

    while (this.loopIndex < 3) {
       this.lineLength[this.loopIndex] = (byte) (this.stepCounts[0] + this.stepCounts[1]);
       this.bestCost[this.loopIndex] = 0;
       ++this.loopIndex;
    }

    this.phase3 = 0;

    // two L-shaped lines: straight part first, then diagonal part, and the reverse
    while (this.phase3 < 2) {
       this.hitValue = 0;

       for (this.loopIndex = this.phase3; this.loopIndex != 2 - 3 * this.phase3; this.loopIndex += 1 - 2 * this.phase3) {
          for (this.enemyIndex = 0; this.enemyIndex < this.stepCounts[this.loopIndex]; this.hitValue++) {
             this.linePos[this.phase3 << 1] += this.lookup[this.offsets[0] + this.lineKind * 4 + this.loopIndex * 2];
             this.linePos[(this.phase3 << 1) + 1] += this.lookup[this.offsets[0] + this.lineKind * 4 + this.loopIndex * 2 + 1];

             this.lineCells[this.phase3][0][this.hitValue] = this.linePos[this.phase3 << 1];
             this.lineCells[this.phase3][1][this.hitValue] = this.linePos[(this.phase3 << 1) + 1];

             this.bestCost[this.phase3] = (byte) (this.bestCost[this.phase3]
                     + (this.board[this.linePos[(this.phase3 << 1) + 1]][this.linePos[this.phase3 << 1]] == 0
                     ? (byte) 0
                     : this.isMoveAllowed(this.linePos[this.phase3 << 1], this.linePos[(this.phase3 << 1) + 1], mode)));
             ++this.enemyIndex;
          }
       }
       ++this.phase3;
    }

    // third line: straight and diagonal steps interleaved evenly
    this.phase3 = 0;
    this.index = 0;
    this.enemyIndex = this.bestOffset = this.stepCounts[1] > 0 ? 50 * this.stepCounts[0] / this.stepCounts[1] : 1000000;
    this.loopIndex = 0;

    while (this.loopIndex < this.stepCounts[0] + this.stepCounts[1]) {
       if (this.enemyIndex >= 50 && this.phase3 < this.stepCounts[0] || this.index >= this.stepCounts[1]) {
          this.linePos[4] = (byte) (this.linePos[4] + this.lookup[this.offsets[0] + this.lineKind * 4 + 0]);
          this.linePos[5] = (byte) (this.linePos[5] + this.lookup[this.offsets[0] + this.lineKind * 4 + 1]);
          ++this.phase3;
          this.enemyIndex -= 50;
       } else {
          this.linePos[4] = (byte) (this.linePos[4] + this.lookup[this.offsets[0] + this.lineKind * 4 + 2]);
          this.linePos[5] = (byte) (this.linePos[5] + this.lookup[this.offsets[0] + this.lineKind * 4 + 3]);
          ++this.index;
          this.enemyIndex += this.bestOffset;
       }
       this.lineCells[2][0][this.loopIndex] = this.linePos[4];
       this.lineCells[2][1][this.loopIndex] = this.linePos[5];
       this.bestCost[2] = (byte) (this.bestCost[2]
               + (this.board[this.linePos[5]][this.linePos[4]] == 0
               ? (byte) 0
               : this.isMoveAllowed(this.linePos[4], this.linePos[5], mode)));
       ++this.loopIndex;
    }
  }

  private void walkCandidates(int mode) {
    try {
       this.bestOffset = 1;

       // follow the obstacle's outline once each way round
       for (this.phase3 = 1; this.phase3 < 3; ++this.phase3) {
          this.shift = this.lineOrder[this.phase3];
          this.lineLength[this.shift] = 0;
          this.dirtyFlags[this.phase3 - 1] = false;
          this.walkDir = this.lookup[this.offsets[3] + this.lineCells[this.lineOrder[0]][0][this.obstacleEnds[0][2][this.loopIndex] + 1] - this.obstacleEnds[0][0][this.loopIndex] + (this.lineCells[this.lineOrder[0]][1][this.obstacleEnds[0][2][this.loopIndex] + 1] - this.obstacleEnds[0][1][this.loopIndex]) * 3 + 4];
          this.linePos[this.shift * 2] = this.obstacleEnds[0][0][this.loopIndex];
          this.linePos[this.shift * 2 + 1] = this.obstacleEnds[0][1][this.loopIndex];

          this.enemyIndex = 0;
          route:
          while (this.enemyIndex < 80) {
             this.index = 0;
             while (true) {
                if (this.index < 8) {
                   byte nextX = (byte)(this.linePos[this.shift * 2] + this.lookup[this.offsets[1] + this.walkDir]);
                   byte nextY = (byte)(this.linePos[this.shift * 2 + 1] + this.lookup[this.offsets[1] + 8 + this.walkDir]);
                   this.hitValue = nextX < this.game.mapWidth && nextY < this.game.mapHeight && nextX >= 0 && nextY >= 0 ? (this.board[nextY][nextX] == 0 ? 0 : this.isMoveAllowed(nextX, nextY, mode)) : 2;
                   if (this.hitValue == 2) {
                      this.enemyIndex = 130;
                      break;
                   }

                   if (this.hitValue != 0) {
                      this.walkDir = (byte)(this.walkDir + this.bestOffset & 7);
                      ++this.index;
                      continue;
                   }

                   if ((this.walkDir & 1) > 0) {
                      byte tile;
                      if ((tile = this.game.tileMap[this.linePos[this.shift * 2 + 1] + this.lookup[this.offsets[1] + 8 + (this.walkDir + this.bestOffset & 7)]][this.linePos[this.shift * 2] + this.lookup[this.offsets[1] + (this.walkDir + this.bestOffset & 7)]]) < -this.loopIndex && tile >= -10) {
                         this.bestCost[this.shift] = (byte)(-(tile + 1));
                         this.dirtyFlags[this.phase3 - 1] = true;
                         this.enemyIndex = 130;
                         break;
                      }

                      if (this.linePos[this.shift * 2] + this.lookup[this.offsets[1] + (this.walkDir + this.bestOffset & 7)] == this.obstacleEnds[0][0][this.loopIndex]
                              && this.linePos[this.shift * 2 + 1] + this.lookup[this.offsets[1] + 8 + (this.walkDir + this.bestOffset & 7)] == this.obstacleEnds[0][1][this.loopIndex]) {
                         this.enemyIndex = 130;
                         break;
                      }
                   }

                   this.linePos[this.shift * 2] = (byte)(this.linePos[this.shift * 2] + this.lookup[this.offsets[1] + this.walkDir]);
                   this.linePos[this.shift * 2 + 1] = (byte)(this.linePos[this.shift * 2 + 1] + this.lookup[this.offsets[1] + 8 + this.walkDir]);
                }

                if (this.index < 8 && (this.linePos[this.shift * 2] != this.obstacleEnds[0][0][this.loopIndex] || this.linePos[this.shift * 2 + 1] != this.obstacleEnds[0][1][this.loopIndex])) {
                   if (this.enemyIndex <= 127) {
                      byte tile;
                      if ((tile = this.game.tileMap[this.linePos[this.shift * 2 + 1]][this.linePos[this.shift * 2]]) < -this.loopIndex && tile >= -10) {
                         this.bestCost[this.shift] = (byte)(-(tile + 1));
                         this.dirtyFlags[this.phase3 - 1] = true;
                         break;
                      } else {
                         this.lineCells[this.shift][0][this.enemyIndex] = this.linePos[this.shift * 2];
                         this.lineCells[this.shift][1][this.enemyIndex] = this.linePos[this.shift * 2 + 1];
                         ++this.lineLength[this.shift];
                         this.walkDir = (byte)(this.walkDir - this.bestOffset * 2 & 7);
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

  byte dx;
  boolean dirty;
  byte controlMode;
  byte[][][] bucketHeads;
  int turnCounter;
  byte dy;
  boolean isLocked;
  int innerIndex;
  int bucket;
  byte[][] bucketNext;
  byte workerCap;
  int chain;
  byte posX;
  byte posY;
  byte cellValue;
  byte distance;
  byte alertSource;
  byte bestDistance;
  byte bestTarget;
  int bucket2;
  int count;
  byte actionsLeft;
  private static final int OFF_UPGRADE_COST = 30;
  private static final int OFF_STAT_KEY = 31;
  private static final int OFF_DEFENSE_BY_TYPE = 48;
  private static final int OFF_DISTANCE = 53;
  private static final int OFF_CAPTURE_ACTION = 61;
  private static final int OFF_CAPTURE_TYPE = 62;
  private static final int OFF_CARGO_LOAD = 64;
  private static final int OFF_SITE_FLAGS = 70;
  private static final int OFF_TRIBE_CITIES = 101;
  private static final int OFF_SITE_KINDS = 138;
  private static final int OFF_SCORE_TARGET = 181;
  private static final int OFF_TRIBE_ENTRY = 186;
  private static final int OFF_LAYER_FIELD = 187;
  private static final int OFF_POP_FIELD = 188;
  private static final int OFF_EVENT_KIND = 287;
  private static final int OFF_EVENT_START= 288;
  private static final int OFF_EVENT_COUNT= 291;
  int phase;
  int change;
  boolean movingUp;
  int costSite;
  int lastCommand;
  int randomRoll;
  int step;
  int missileKind;
  int tileX;
  int tileY;
  int entryRank;
  byte postCount;
  int loop;
  int spawned;
  byte blockReason;
  int other;
  int choice;
  int waveSkill;
  int roll;
  int homeRect;
  int spot;
  int temp;
  int row;
  int word;
  int bits;
  int width;
  byte maskLayer = 1;

	
	// Merges the candidate lines in lineOrder and, when requested, appends the tail of the second one.
	private void reorderGroups(boolean append)
	{
		if (!this.dirtyFlags[0] || this.lineLength[this.lineOrder[1]] > this.lineLength[this.lineOrder[2]] && this.dirtyFlags[1])
		{
			this.phase3 = this.lineOrder[1];
			this.lineOrder[1] = this.lineOrder[2];
			this.lineOrder[2] = (byte)this.phase3;
		}

		for (this.phase3 = 0; this.phase3 <= this.obstacleEnds[0][2][this.loopIndex]; ++this.phase3) {
			this.lineCells[this.lineOrder[2]][0][this.phase3] = this.lineCells[this.lineOrder[0]][0][this.phase3];
			this.lineCells[this.lineOrder[2]][1][this.phase3] = this.lineCells[this.lineOrder[0]][1][this.phase3];
		}

		this.lineLength[this.lineOrder[2]] = (byte)(this.obstacleEnds[0][2][this.loopIndex] + 1);

		for (this.phase3 = 0; this.phase3 <= this.lineLength[this.lineOrder[1]] && this.phase3 + this.lineLength[this.lineOrder[2]] < this.cursor; ++this.phase3) {
			this.lineCells[this.lineOrder[2]][0][this.phase3 + this.lineLength[this.lineOrder[2]]] = this.lineCells[this.lineOrder[1]][0][this.phase3];
			this.lineCells[this.lineOrder[2]][1][this.phase3 + this.lineLength[this.lineOrder[2]]] = this.lineCells[this.lineOrder[1]][1][this.phase3];
		}

		this.lineLength[this.lineOrder[2]] = (byte)clamp(this.lineLength[this.lineOrder[2]] + this.lineLength[this.lineOrder[1]], 0, this.cursor);
		this.phase3 = this.lineOrder[0];
		this.lineOrder[0] = this.lineOrder[2];
		this.lineOrder[2] = (byte)this.phase3;
		if (append && this.lineLength[this.lineOrder[0]] < this.cursor) {
			this.bestOffset = this.obstacleEnds[1][2][this.bestCost[this.lineOrder[1]]];
			this.shift = this.lineLength[this.lineOrder[1]] - this.bestOffset + this.obstacleEnds[0][2][this.loopIndex] + 1;

			for (this.phase3 = 0; this.phase3 <= this.lineLength[this.lineOrder[2]] - this.bestOffset && this.phase3 + this.lineLength[this.lineOrder[0]] < this.cursor; ++this.phase3) {
				this.lineCells[this.lineOrder[0]][0][this.phase3 + this.lineLength[this.lineOrder[0]]] = this.lineCells[this.lineOrder[2]][0][this.phase3 + this.bestOffset];
				this.lineCells[this.lineOrder[0]][1][this.phase3 + this.lineLength[this.lineOrder[0]]] = this.lineCells[this.lineOrder[2]][1][this.phase3 + this.bestOffset];
			}

			this.lineLength[this.lineOrder[0]] = (byte)clamp(this.lineLength[this.lineOrder[0]] + this.lineLength[this.lineOrder[2]] - this.bestOffset, 0, this.cursor);
			this.loopIndex = this.bestCost[this.lineOrder[1]];

			for (this.phase3 = this.loopIndex + 1; this.phase3 < this.obstacleCount; ++this.phase3) {
				this.obstacleEnds[0][2][this.phase3] += this.shift;
				this.obstacleEnds[1][2][this.phase3] += this.shift;
			}
		}

	}

	private byte isMoveAllowed(int x, int y, int check)
	{
		abilities = this.board[y][x];
		curY = this.cells[101 + this.unit];
		curX = this.cells[0 + this.unit];
		jobType = this.cells[2828 + this.abilities];
		flagD = this.cells[2929 + this.abilities];
		if (check == 0 && (this.abilities > 0 && this.abilities <= 122 || this.abilities == -128) && this.lookup[this.offsets[OFF_DISTANCE] + (y - this.curY >= -12 && y - this.curY <= 12 ? y - this.curY + 12 : 0) * 25 + (x - this.curX >= -12 && x - this.curX <= 12 ? x - this.curX + 12 : 0)] > 29) {
			if (this.abilities == -128) {
				return 0;
			}

			if ((this.cells[(this.abilities <= 100 ? 2929 : 9557) + (this.abilities <= 100 ? this.abilities : this.abilities - 101)] & 255) <= 7) {
				return 0;
			}
		}

		if (this.side == 0 && check == 0 && (game.fogBits[0][x >> 5][y] >> (x & 31) & 1) == 0) {
			return 0;
		} else if (check == 0 && this.abilities <= -111 - (this.side ^ 1) * 3 * 2 && this.abilities > -111 - (this.side ^ 1) * 3 * 2 - 3 && this.cells[1414 + this.unit] >= 12) {
			return 0;
		} else if (this.abilities == this.unit + check) {
			return 0;
		} else if (check == 0 && this.cells[4848 + this.unit] > 0 && this.abilities > this.side * 50 && this.abilities <= (this.side + 1) * 50 && (this.lookup[this.offsets[43] + this.cells[2828 + this.unit]] > this.lookup[this.offsets[43] + this.jobType] || this.lookup[this.offsets[43] + this.jobType] == 0) && (this.flagD >= 8 && this.flagD < 21 || flagD == (byte)-101 || this.flagD == (byte)-100 || (this.flagD & 255) > 7 && (this.jobType == 69 || this.jobType == 79 || this.jobType == 80 || this.jobType >= 83 && this.jobType <= 85))) {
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
				if (this.controlMode == 1 || this.controlMode == 2 || this.game.currentTribe == 2 && this.side == 1 && this.scriptStep == 1) {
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
			if (this.blockHint >= 0 && (this.blockHint != 10 || pass < 2)) {
				this.cells[3131 + this.unit] = this.cells[0 + this.unit];
				this.cells[3232 + this.unit] = this.cells[101 + this.unit];
				retreatOrHold();
				if (this.cells[6161 + this.unit] == 1) {
					triggerHint(this.blockHint, this.unit, this.unit);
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
		this.cells[4444 + this.unit] = this.cellInfo[2];
		curX = this.cells[3131 + this.unit];
		curY = this.cells[3232 + this.unit];

		if (this.actionType == 2 || this.actionType == 7) {
			this.cells[7979 + this.unit] = (byte)(this.cells[2828 + this.unit] != 60 && pass != 0  && (this.cells[2828 + this.unit] != 2 && this.cells[2828 + this.unit] != 7 || (this.cells[7979 + this.unit] & 128) != 0) ? this.cells[7979 + this.unit] | 128 : this.cells[7979 + this.unit] & 127);
		}

		if ((pass == 0 || !this.game.enemyVisible && (this.actionType == 12 || this.actionType == 16) && (this.lookup[this.offsets[41] + this.cells[6464 + this.unit]] == 3 || this.lookup[this.offsets[41] + this.cells[6464 + this.unit]] == 7)) && ((!this.game.enemyVisible && this.calmFrames >= 50 || this.lookup[this.offsets[41] + this.actionType] != 0))) {
			if (this.cells[4646 + this.unit] < 0 && (this.lookup[this.offsets[39] + this.actionType] != 1 || this.cells[8810 + this.cellInfo[2]] != this.unit && this.lookup[this.offsets[41] + this.actionType] != 0)) {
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
			findNearestTarget(this.cellInfo[1], this.cellInfo[2]);
		}

	}

	private void assignTarget(int x, int y, boolean updateOccupant) {
		if (updateOccupant) {
			this.cells[4747 + this.unit] = this.board[y][x];
		}

		inspectCell(x, y, this.side, 0);
		this.cellKind = this.cellInfo[0];
		this.blockHint = blockingReason();
		if (this.cellInfo[3] == 0) {
			this.actionType = this.lookup[this.offsets[16] + this.lookup[this.offsets[17] + this.cellKind] + this.cellInfo[this.cellKind != 4 ? 1 : 2]];
			if (this.cellKind == 2) {
				if (this.cellInfo[1] == 6 && this.cells[3636 + this.unit] > 0 && this.cells[3535 + this.unit] <= 13 && !updateOccupant) {
					this.actionType = this.lookup[this.offsets[121] + this.cells[3535 + this.unit]];
				}

				if (this.cellInfo[1] >= 12 && this.cells[8505 + this.cellInfo[2]] >= this.lookup[this.offsets[OFF_SITE_KINDS] + 182 + this.cells[9237 + this.cellInfo[2]]]) {
					this.actionType = 69;
				}
			}
		} else if (this.cells[1414 + this.cellInfo[2]] < 12 && this.cellInfo[0] != 2) {
			this.actionType = 107;
		} else {
			this.actionType = (byte)(this.lookup[this.offsets[19] + this.cellKind - 1] + (updateOccupant ? 1 : 0));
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
		this.bestSpot = 0;

		for (this.bestSpotDist = 10000; this.loopIndex < this.lookup[this.offsets[20] + type]; ++this.loopIndex) {
			this.candX = this.cells[8383 + group] + this.lookup[this.offsets[22] + type * 3 + this.loopIndex];
			this.candY = this.cells[8444 + group] + this.lookup[this.offsets[23] + type * 3 + this.loopIndex];
			if (this.candX < this.game.mapWidth && this.candY < this.game.mapHeight && this.candX >= 0 && this.candY >= 0 && (this.board[this.candY][this.candX] == 0 || this.isMoveAllowed(this.candX, this.candY, 0) == 0)) {
				// squared distance from the unit to the candidate cell
				this.candX = (this.cells[0 + this.unit] - this.candX) * (this.cells[0 + this.unit] - this.candX) + (this.cells[101 + this.unit] - this.candY) * (this.cells[101 + this.unit] - this.candY);
				if (this.bestSpotDist > this.candX) {
					this.bestSpotDist = this.candX;
					this.bestSpot = this.loopIndex;
				}
			}
		}

		this.cells[3131 + this.unit] = (byte)(this.cells[8383 + group] + this.lookup[this.offsets[22] + type * 3 + this.bestSpot]);
		this.cells[3232 + this.unit] = (byte)(this.cells[8444 + group] + this.lookup[this.offsets[23] + type * 3 + this.bestSpot]);
		this.cells[4040 + this.unit] = this.lookup[this.offsets[21] + type * 3 + this.bestSpot];
	}

	private void stepUnit() {
		this.flagC = this.cells[4444 + this.unit];
		if (this.cells[this.rowOffsets[this.lookup[this.offsets[26] + this.cells[2828 + this.unit]]] + this.flagC] <= 0) {
			handleTerrainEffect();
		}

		this.jobType = this.cells[2828 + this.unit];
		this.flagD = this.lookup[this.offsets[28] + this.jobType];
		if ((this.lookup[this.offsets[27] + this.jobType] & 2) > 0) {
			this.dx = (byte)(this.evaluateDistance(this.cells[0 + this.unit], this.cells[101 + this.unit], 0) / 10);
			if (this.jobType == 92 || this.jobType == 106) {
				if (this.dx > this.cells[1818 + this.unit]) {
					this.findAttackTarget(false);
					this.setUnitType(this.unit, this.lookup[this.offsets[57] + this.lookup[this.offsets[174] + this.cells[8749 + this.cells[4444 + this.unit]]] + this.cells[4646 + this.unit]]);
					this.chooseAction(0);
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
						if (this.jobType >= 94 && this.jobType <= 97 && (this.cells[7979 + this.unit] & 16) > 0) {
							this.game.assignSlot(this.unit, (byte)0);
							this.cells[7979 + this.unit] &= 239;
						}
					}
				}

			} else {
				if (this.cells[808 + this.unit] == 0) {
					if (this.jobType <= 9 && this.cells[6161 + this.unit] == 0) {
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
			this.chooseAction(0);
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
		groupSite = this.side * 30 + 1;

		while(true) {
			while(this.groupSite <= (this.side + 1) * 30) {
				if ((this.cells[8749 + this.groupSite] != 11 && !anyGroup) || this.cells[8932 + this.groupSite] < 1) {
					++this.groupSite;
					continue;
				}

				this.memberUnit = this.cells[8993 + this.groupSite];

				// walk the group's linked list of members
				while(this.memberUnit > 0) {
					if (this.memberUnit == this.unit) {
						this.cells[4444 + this.unit] = (byte)this.groupSite;
						this.cells[4747 + this.unit] = (byte)(-this.groupSite);
						this.cells[3131 + this.unit] = this.cells[0 + this.unit];
						this.cells[3232 + this.unit] = this.cells[101 + this.unit];
						return;
					}

					this.memberUnit = this.cells[4545 + this.memberUnit];
				}
				
				++this.groupSite;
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
				this.goalX = this.cells[this.rowOffsets[this.lookup[this.offsets[28] + this.cells[2828 + this.unit]]] + target];
				this.goalY = this.cells[this.rowOffsets[this.lookup[this.offsets[28] + this.cells[2828 + this.unit]] + 1] + target];
				if (this.lookup[this.offsets[28] + this.cells[2828 + this.unit]] == 83) {
					this.goalX = (byte)clamp(x, this.goalX, this.goalX + this.lookup[this.offsets[OFF_SITE_KINDS] + 104 + this.cells[8749 + target]] - 1);
					this.goalY = (byte)clamp(y, this.goalY, this.goalY + this.lookup[this.offsets[OFF_SITE_KINDS] + 130 + this.cells[8749 + target]] - 1);
					if (this.cells[2828 + this.unit] <= 9) {
						this.cells[3131 + this.unit] = this.goalX;
						this.cells[3232 + this.unit] = this.goalY;
					}
				}
			} else {
				this.goalX = this.cells[(mode == 0 ? 3131 : 9645) + this.unit];
				this.goalY = this.cells[(mode == 0 ? 3232 : 9667) + this.unit];
			}

			byte deltaX = (byte)(this.goalX - x);
			byte deltaY = (byte)(this.goalY - y);
			return deltaX >= -12 && deltaY >= -12 && deltaX <= 12 && deltaY <= 12 ? this.lookup[this.offsets[OFF_DISTANCE] + (12 + deltaY) * 25 + 12 + deltaX] : 200;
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
				markCircle(this.cells[0 + index], this.cells[101 + index], this.cells[4949 + index]);
			}
		}

		for (index = 51; index <= 100; ++index) {
			if (this.cells[1919 + index] != 0 && this.cells[2929 + index] >= 23 && this.cells[2929 + index] <= 36 && this.cells[2828 + index] <= 9 && this.cells[2828 + index] != 2 && this.cells[2828 + index] != 7) {
				markCircle(this.cells[0 + index], this.cells[101 + index], 0);
			}
		}

		for (index = 1; index <= 30; ++index) {
			if (this.cells[8505 + index] != 0) {
				if (this.cells[8749 + index] >= 12) {
					markRect(this.cells[8383 + index], this.cells[8444 + index], this.lookup[this.offsets[OFF_SITE_KINDS] + 104 + this.cells[8749 + index]], this.lookup[this.offsets[OFF_SITE_KINDS] + 130 + this.cells[8749 + index]]);
				} else {
					markCircle(this.cells[8383 + index] + this.lookup[this.offsets[OFF_SITE_KINDS] + 104 + this.cells[8749 + index]] / 2, this.cells[8444 + index] + this.lookup[this.offsets[OFF_SITE_KINDS] + 130 + this.cells[8749 + index]] / 2, this.cells[8688 + index] & 15);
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

    final void runFrame() {
        try {
            handleTimers();
            side = 0;
            while (side < 2) {
                if (side == 1)
                    spawnReinforcements();
                linkAssignedUnits(0);

                if (counters[side][18] >= 0)
                    counters[side][18]++;
                if (counters[side][18] >= (side == 0 ? 750 : lookup[offsets[273 + game.baseSpeed] + game.currentTribe] * 50))
                    counters[side][18] = -1;
                // units 1-50 belong to side 0, units 51-100 to side 1
                for (unit = side * 50 + 1; unit <= (side + 1) * 50; unit++) {
                    if (cells[1919 + unit] == 0)
                        continue;

                    if (updateIdle())
                        continue;

                    if (cells[4545 + unit] > -111 || cells[4545 + unit] < -122) {
                        handleOrders();
                        if (cells[7575 + unit] > 3 && updateState())
                            continue;

                        if (game.frameCounter % 15 == (unit & 7) && side == 0 && cells[1414 + unit] >= 12) {
                            chooseAction();
                        }

                        if (handleCombat())
                            continue;
                    }

                    updateBehavior();
                    dirty = true;
                    jobType = cells[2828 + unit];
                    if (cells[5050 + unit] == 0 && cells[1414 + unit] >= 12 && jobType != 50 && jobType != 105) {
                        acted = (cells[6161 + unit] == 0 || (abilityFlags & side + 1) != 0
                                || cells[6161 + unit] == 1 && cells[808 + unit] <= cells[707 + unit] && chosenSlot / 10 > threshold
                                && (cells[2929 + unit] & 255) > 7) && (cells[4646 + unit] < 0 || lookup[offsets[41] + jobType] == 16 && lookup[offsets[18] + cells[6565 + unit]] > 0) && (cells[7979 + unit] & 2) == 0 && (jobType > 9 || (lookup[offsets[27] + jobType] & 4) == 0);
                        dirty = false;
                        chooseMove();
                    }

                    updateMovement();
                    if (cells[5959 + unit] > 0)
                        advanceMotion();
                }
                recruitUnits();

                side++;
            }
            indexUnitsByCell();


            if (calmFrames < 50)
                calmFrames++;
            for (unit = 1; unit <= 4; unit++) {
                if (counters[0][unit] > 999)
                    counters[0][unit] = 999;
            }
        } catch (Exception e) {
            // errors during a frame are ignored
        }
    }

    private void handleTimers() {
        game.textPainter.tick();
        if ((game.frameCounter & 3) == 0)
            rebuildThreatMap();


        if (game.enemyDead && (game.frameCounter & 63) == 2)
            markActiveUnits();

        if (game.frameCounter == lookup[offsets[277] + game.currentTribe] * (1000 / (1 + game.baseSpeed * 3))) {
            counters[1][8] = 5000;
        }
        if (game.frameCounter == lookup[offsets[278] + game.currentTribe] * (1000 / (1 + game.baseSpeed * 3))) {
            counters[1][9] = 5000;
            counters[1][10] = 5000;
        }

        if (scriptStep == 2)
            bonus = 0;
    }

    private boolean updateIdle() {
        if (cells[1919 + unit] < 0)
        {
            cells[3030 + unit]++;
            if (cells[3030 + unit] >= game.frameOffsets[4][cells[2929 + unit] & 255])
                killUnit(unit);
            if (cells[5959 + unit] > 0)
                advanceMotion();
            return true;
        } else {
            if (
                    scriptStep == 2 && side == 0) {
                if (cells[1717 + unit] > 4 || cells[1616 + unit] > 4)
                    bonus++;
            }
            threshold = lookup[offsets[38] + cells[2828 + unit]];
            if (threshold < 0)
                threshold = cells[rowOffsets[-threshold] + unit];

            if ((cells[8282 + unit] & 128) != 0 && board[cells[101 + unit]][cells[0 + unit]] == unit) {
                performAction(19, cells[0 + unit], cells[101 + unit], (byte) unit);
                return true;
            }
            if ((game.frameCounter & (cells[1414 + unit] < 12 ? 1 : side == 0 ? 3 : 15)) == 0)
                cells[6666 + unit]++;
            if ((game.frameCounter & 3) == (unit & 3) && !updateMovementCheck())
                return true;

            if ((game.frameCounter & 31) == (unit & 15))
                computeScore();
            if (cells[3434 + unit] < 1 && cells[1414 + unit] >= 12 && (game.frameCounter & 31) == 0)
                assignTarget();

            if ((cells[7979 + unit] & 4) != 0 && (game.frameCounter & 7) == (unit & 7) && board[cells[101 + unit]][cells[0 + unit]] == unit)
                alertNeighbors();

            if ((game.frameCounter & 1) == 1 && (cells[7979 + unit] & 4) == 0)
                updateAlarm();

            if (cells[2828 + unit] <= 9 && cells[2828 + unit] != 2 && cells[2828 + unit] != 7)
                calmFrames = 0;
        }

        cells[5050 + unit]++;
        if (cells[202 + unit] == 0 && cells[303 + unit] == 0) {
            cells[1111 + unit] &= 240;
        }

        if (cells[3333 + unit] >= 11 && cells[2929 + unit] != 39 && cells[2929 + unit] != 104 && cells[2929 + unit] != 105) {
            cells[3333 + unit] = -1;
        }

        return false;
    }

    private void handleOrders() {
        if (cells[6161 + unit] >= 2 && cells[202 + unit] == 0 && cells[303 + unit] == 0) {
            isLocked = cells[6161 + unit] == 2;
            if (isLocked) {
                assignTarget(cells[3131 + unit], cells[3232 + unit], true);
                if (blockHint >= 0)
                    isLocked = false;
                if (lookup[offsets[41] + cells[6464 + unit]] == lookup[offsets[41] + actionType]
                        || lookup[offsets[41] + actionType] == 0 && (game.enemyVisible || calmFrames < 50)) {
                    isLocked = false;
                }
            }

            if (side != 1 && cells[505 + unit] < 10 && cells[6161 + unit] == 2 && lookup[offsets[41] + actionType] != 0) {
                cells[6161 + unit] = 0;
                cells[3131 + unit] = cells[0 + unit];
                cells[3232 + unit] = cells[101 + unit];
                cells[4444 + unit] = cells[4747 + unit] = 0;
                retreatOrHold();
                triggerHint((byte) 12, unit, 0);
            } else {
                if (!checkTarget((byte) -1, isLocked)) {
                    if (cells[6161 + unit] == 4) {
                        cells[4444 + unit] = (byte) (cells[4747 + unit] - (cells[4747 + unit] <= 100 ? 0 : 101));
                        cells[4747 + unit] = cells[4747 + unit] <= 100 ? (byte) 0 : (byte) 99;
                        cells[3131 + unit] = cells[rowOffsets[cells[4747 + unit]] + cells[4444 + unit]];
                        cells[3232 + unit] = cells[rowOffsets[cells[4747 + unit] + 1] + cells[4444 + unit]];
                        if (evaluateDistance(cells[0 + unit], cells[101 + unit], 0) / 10 <= cells[4949 + unit]) {
                            updateUnit(1);
                            cells[6161 + unit] = 0;
                        } else {
                            setUnitType(unit, (byte) 87);
                        }
                    }
                    cells[808 + unit] = 0;
                    if (cells[6161 + unit] > 0)
                        updateUnit(cells[6161 + unit] == 2 ? 0 : 2);
                }
            }
            chosenSlot = evaluateDistance(cells[0 + unit], cells[101 + unit], 0);
        }
    }

    private boolean handleCombat() {
        if (((game.frameCounter & 31) == (unit & 31) || game.frameCounter == 0) && side == 0 && cells[1414 + unit] >= 12)
            sortMoves();

        if (cells[202 + unit] == 0 && cells[303 + unit] == 0 && cells[6161 + unit] < 2) {
            if (cells[2828 + unit] == 109) {
                resolveExchange();
            }

            if (cells[5050 + unit] >= cells[1010 + unit] - cells[7777 + unit]
                    && ((cells[2929 + unit] & 255) <= 7 || cells[3030 + unit] == 0)) {
                if (cells[1414 + unit] >= 12 && tryRetreat()) {
                    cells[3636 + unit] = 0;
                    return true;
                }

                if ((lookup[offsets[OFF_STAT_KEY] + cells[2828 + unit]] == 13 && lookup[offsets[33] + cells[2828 + unit]] == 13 ||
                        lookup[offsets[41] + cells[2828 + unit]] >= 13 && lookup[offsets[41] + cells[2828 + unit]] <= 15) && (
                        lookup[offsets[39] + cells[2828 + unit]] != 1 || board[cells[101 + unit]][cells[0 + unit]] != unit)
                        && cells[2929 + unit] != -109 && cells[3131 + unit] == cells[0 + unit]
                        && cells[3232 + unit] == cells[101 + unit]
                        || cells[4444 + unit] == -1) {
                    if (cells[4444 + unit] == -1 && cells[2828 + unit] >= 10 && cells[2828 + unit] <= 16 && cells[3636 + unit] > 0) {
                        handleUnitAction();
                    } else {
                        tryAttack();
                    }
                }


                if ((side == 0 && !game.enemyVisible && (!game.enemyDead || (cells[7979 + unit] & 64) == 0)
                        || side == 1 && intruder < 0)
                        && cells[1414 + unit] >= 12 && (cells[2828 + unit] == 69
                        || cells[2828 + unit] == 84 && cells[3939 + unit] == 69)
                        && cells[7777 + unit] == 0 && cells[6161 + unit] == 0
                        && (cells[3131 + unit] != cells[6262 + unit] || cells[3232 + unit] != cells[6363 + unit])) {
                    assignTarget(cells[6262 + unit], cells[6363 + unit], true);
                    retreatOrHold();
                    if (lookup[offsets[41] + actionType] != lookup[offsets[41] + cells[6464 + unit]] && (actionType != 16 || cells[6464 + unit] != 12)) {
                        if (cells[6464 + unit] != 12 && cells[6464 + unit] != 16) {
                            cells[4747 + unit] = 0;
                        } else {
                            setUnitType(unit, (byte) 12);
                            if (!findNearestTarget(false)) {
                                setUnitType(unit, (byte) 60);
                                cells[6464 + unit] = 12;
                                cells[3131 + unit] = cells[6262 + unit];
                                cells[3232 + unit] = cells[6363 + unit];
                            }
                        }
                    } else {
                        cells[3131 + unit] = cells[6262 + unit];
                        cells[3232 + unit] = cells[6363 + unit];
                        if (cells[505 + unit] >= 30)
                            updateUnit(1);
                    }
                }
                cells[5050 + unit] = 0;
            }

            if (board[cells[101 + unit]][cells[0 + unit]] == unit
                    || cells[2828 + unit] == 93 || cells[2828 + unit] == 92 || cells[2828 + unit] == 106) {
                if (cells[4444 + unit] >= 0)
                    stepUnit();
                else if (cells[4444 + unit] >= -1) {
                    if ((game.frameCounter & 63) == (unit & 63))
                        handleUnitAction();
                } else {
                    resolveTurn();
                }
            }

            chosenSlot = evaluateDistance(cells[0 + unit], cells[101 + unit], 0);

            if (cells[5050 + unit] == 0 && cells[808 + unit] <= cells[707 + unit]
                    && chosenSlot / 10 > threshold && board[cells[101 + unit]][cells[0 + unit]] == unit)
                handleMove();
        }
        return false;
    }

    private void updateMovement() {
        if (cells[202 + unit] != 0 || cells[303 + unit] != 0 || cells[1313 + unit] == -1
                || chosenSlot / 10 > threshold && cells[808 + unit] > 0) {
            cells[2929 + unit] = evaluateState(unit);
            swapResult = 0;
            if (tryStep()) return;

            if ((cells[2929 + unit] & 255) <= 7 && swapResult < 2) {
                advanceUnit();
                if (cells[202 + unit] == 0 && cells[303 + unit] == 0
                        && cells[4545 + unit] <= -111 && cells[4545 + unit] >= -122) {
                    cells[2929 + unit] = (byte) (-5 - (side ^ 1) * 3 * 2 - cells[4545 + unit]);
                    cells[3030 + unit] = 0;
                    cells[808 + unit] = 0;
                    cells[1313 + unit] = 1;
                    game.refreshArea(cells[0 + unit], cells[101 + unit], 1, 1);
                    if (side == 0)
                        levelFlags--;
                }
            }
            return;
        } else if ((cells[2929 + unit] & 255) <= 7) {
            cells[3030 + unit] = 0;
            cells[1111 + unit] &= 15;
            updateRank();
            cells[808 + unit] = 0;
        }
    }

    // Moves the unit on to the next cell of its path
    private boolean tryStep() {
        if (cells[202 + unit] != 0 || cells[303 + unit] != 0 || cells[1313 + unit] == -1)
            return false;

        // direction from the current cell to the next cell of the path
        try {
            cells[606 + unit] = lookup[offsets[4] + ((unitPaths[0][unit][cells[707 + unit]] - cells[0 + unit] + 1) * 3) + unitPaths[1][unit][cells[707 + unit]] - cells[101 + unit] + 1];
        } catch (Exception e) {
            resolveTurn();
            cells[808 + unit] = 0;
            return true;
        }
        if (board[unitPaths[1][unit][cells[707 + unit]]][unitPaths[0][unit][cells[707 + unit]]] != 0 &&
                isMoveAllowed(unitPaths[0][unit][cells[707 + unit]], unitPaths[1][unit][cells[707 + unit]], 0) != 0) {
            if (!dirty && bestPriority > 1) {
                if (cells[2828 + unit] == 0 || cells[2828 + unit] == 3)
                    cells[2828 + unit]++;
                if (cells[6161 + unit] == 1)
                    cells[6161 + unit] = 0;
            }

            handleMove();
            return true;
        }

        if (board[unitPaths[1][unit][cells[707 + unit]]][unitPaths[0][unit][cells[707 + unit]]] > side * 50
                && board[unitPaths[1][unit][cells[707 + unit]]][unitPaths[0][unit][cells[707 + unit]]] <= (side + 1) * 50) {
            switchUnit(board[unitPaths[1][unit][cells[707 + unit]]][unitPaths[0][unit][cells[707 + unit]]]);
        } else {
            cells[4848 + unit] = 0;
        }
        if (swapResult == 0) {
            colIndex = cells[0 + unit] + lookup[offsets[1] + 0 + cells[606 + unit]];
            attackCount = cells[101 + unit] + lookup[offsets[1] + 8 + cells[606 + unit]];
            if (board[attackCount][colIndex] != 0)
                cells[4545 + unit] = (byte) -board[attackCount][colIndex];
            board[attackCount][colIndex] = -128;
        }
        if ((cells[2929 + unit] & 255) <= 7 && swapResult < 2)
            cells[707 + unit]++;
        return false;
    }

    private void updateBehavior() {
        try {
            active = false;
            if (cells[5959 + unit] > 0 && cells[3030 + unit] == 0 && cells[6565 + unit] == 1
                    && (cells[2828 + unit] >= 5 && cells[2828 + unit] <= 9
                    || cells[2828 + unit] == 93 || cells[2828 + unit] == 92 || cells[2828 + unit] == 106)
                    && (cells[2929 + unit] & 0xff) > 7 && cells[5858 + unit] + 2 < cells[5959 + unit]) {
                cells[2929 + unit] = 34;
                return;
            }

            advanceTimers();

            if (cells[3030 + unit] >= game.frameOffsets[4][cells[2929 + unit] & 255]) {
                cells[3030 + unit] = 0;
                if (cells[4646 + unit] < -1)
                    cells[4646 + unit] = -1;
                if ((cells[2929 + unit] & 255) > 7) {
                    if (handleSpecial())
                        return;
                    if (lookup[offsets[39] + cells[2828 + unit]] == 2 && cells[1313 + unit] == -3) {
                        if (cells[2828 + unit] == 59 && cells[4646 + unit] == 0 &&
                                (lookup[offsets[OFF_SITE_KINDS] + 156 + cells[8749 + cells[4444 + unit]]] >= 0 || cells[8627 + cells[4444 + unit]] != 0))
                            game.releaseEntry(cells[4444 + unit], false);
                        detachFromGroup();
                        return;
                    }
                    if (prepareAction())
                        return;
                    active = true;
                }
            }
            tickUnit();
        } catch (Exception e) {
            // errors for a single unit are ignored
        }
    }

    private void advanceTimers() {
        cells[3030 + unit]++;
        if (lookup[offsets[171] + (cells[2929 + unit] & 255)] != -2)
            cells[1111 + unit] += 16;
        if (cells[2828 + unit] <= 4
                && cells[rowOffsets[lookup[offsets[26] + cells[2828 + unit]]] + cells[4444 + unit]] > 0
                && game.frameOffsets[5][cells[2929 + unit] & 255] == cells[3030 + unit]) {
            tryTransform(cells[0 + unit] + lookup[offsets[1] + cells[606 + unit]],
                    cells[101 + unit] + lookup[offsets[1] + cells[606 + unit] + 8],
                    game.frameOffsets[6][cells[2929 + unit] & 255]);
        }

        if (cells[3030 + unit] == game.frameOffsets[4][cells[2929 + unit] & 255] - 1 && cells[2929 + unit] >= 35 && cells[2929 + unit] <= 36) {
            if (cells[2828 + unit] >= 5 && cells[2828 + unit] <= 9) {
                beginMotion(cells[0 + unit], cells[101 + unit], 0, lookup[offsets[123] + cells[2828 + unit] - 5]);
            } else if (cells[2828 + unit] == 93 || cells[2828 + unit] == 92 || cells[2828 + unit] == 106) {
                beginMotion(cells[0 + unit], cells[101 + unit], 24, 37);
            }
        }

        if (cells[2929 + unit] == 22 && cells[3030 + unit] == 10 && cells[2828 + unit] <= 26) {
            if (cells[2828 + unit] < 26)
                counters[side][23] += cells[3636 + unit];
            completeWork();
        }

        if (cells[2929 + unit] == -108 && cells[3030 + unit] == 6)
            cells[6464 + unit] = 69;
        if (cells[2929 + unit] == -109 && cells[3030 + unit] == 1) {
            cells[6464 + unit] = lookup[offsets[29] + cells[2828 + unit]];
        }
    }

    private boolean handleSpecial() {
        if (cells[2929 + unit] == -107 || cells[2929 + unit] == -106) {
            chooseAction(chosenSlot);
            return true;
        } else {
            if (cells[2929 + unit] == -95) {
                cells[3131 + unit] = cells[8384];
                cells[3232 + unit] = cells[8445];
                updateUnit(3);
                handleMove();
                return true;
            }

            if (chosenSlot / 10 <= threshold && cells[2828 + unit] != 85 && cells[2828 + unit] != 80) {
                if (cells[6161 + unit] == 1)
                    cells[6161 + unit] = 0;
                cells[7777 + unit] = 0;
            }

            if (cells[2929 + unit] >= 106 && cells[2929 + unit] <= 108) {
                cells[1919 + unit] -= lookup[offsets[106] + cells[2929 + unit] - 106];
                game.textPainter.bannerText[unit] -= lookup[offsets[106] + cells[2929 + unit] - 106];
                updateRank();
                cells[1313 + unit] = 0;
                cells[4545 + unit] = 0;
                if (cells[1919 + unit] <= 0)
                    performAction(19, cells[0 + unit], cells[101 + unit], (byte) unit);
                return true;
            }
        }
        return false;
    }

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
		game.applyCount(cells[4444 + unit]);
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
		updateRank();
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
				scanCells(1, 21, clamp(cells[0 + unit] - 3 + game.nextRandom(255, 6), 0, game.mapWidth - 1), clamp(cells[101 + unit] - 3 + game.nextRandom(255, 6), 0, game.mapHeight - 1));
				resolveTarget();
			}
			handleMove();
			chosenSlot = evaluateDistance(cells[0 + unit], cells[101 + unit], 0);
			return;
		}
		if (cells[6161 + unit] < 2) {
			resumeOrders();
		}
	}

	private boolean tryJoinGroup() {
		if (lookup[offsets[39] + cells[2828 + unit]] == 1 && cells[4040 + unit] > 0 && (cells[2929 + unit] & 255) >= 8 && cells[3131 + unit] == cells[0 + unit] && cells[3232 + unit] == cells[101 + unit]) {
			if (canSelect(cells[4444 + unit])) {
				cells[2929 + unit] = evaluateState(unit);
				if (cells[8810 + cells[4444 + unit]] != unit || cells[8749 + cells[4444 + unit]] == 2 && cells[8627 + cells[4444 + unit]] == 0) {
					cells[8932 + cells[4444 + unit]]++;
				}
				cells[606 + unit] = cells[4040 + unit];
				cells[1313 + unit] = -1;
				cells[4040 + unit] = -100;
				cells[1111 + unit] = (byte)(cells[1111 + unit] & 240);
				cells[4848 + unit] = 0;
			} else if (lookup[offsets[41] + cells[2828 + unit]] == 0 && cells[2828 + unit] != 69 && cells[8749 + cells[4444 + unit]] != 11) {
				if (findTarget(cells[8749 + cells[4444 + unit]])) {
					updateUnit(1);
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
			if (cells[2828 + unit] == 84 && (cells[3939 + unit] >= 28 && cells[3939 + unit] <= 49 || cells[3939 + unit] == 99) && canAfford(cells[3939 + unit] - 28, true, unit)) {
				cells[404 + unit] = 100;
			}
			if ((cells[4444 + unit] >= 0 && chosenSlot / 10 <= threshold || cells[2828 + unit] == 85 || cells[2828 + unit] == 80) && actUnit() && (cells[2828 + unit] != 69 || cells[6161 + unit] < 2)) {
				if (cells[3131 + unit] == cells[0 + unit] && cells[3232 + unit] == cells[101 + unit]) {
					if (board[cells[101 + unit]][cells[0 + unit]] != unit) {
						return;
					}
				} else {
					if (cells[2828 + unit] == 58 || cells[2828 + unit] == 57) {
						unit = linkAssignedUnits(unit);
					}
					chosenSlot = evaluateDistance(cells[0 + unit], cells[101 + unit], 0);
					handleMove();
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
				cells[606 + unit] = (byte)(cells[606 + unit] + (scanIndex % 3 + 7) & 7);
			} else if (scanIndex < 5 && code == 0 && (cells[7979 + unit] & 2) == 0) {
				holdPosition();
			}
		} else if (cells[2828 + unit] == 84 && cells[3939 + unit] == 69 && scanIndex < 10) {
			setUnitType(unit, (byte)85);
		}
		if (cells[2828 + unit] > 9 && cells[2828 + unit] != 93 && cells[2828 + unit] != 92 && cells[2828 + unit] != 106 || code / 10 > threshold) {
			if (pickAction(code)) {
				return;
			}
		} else {
			bestValue = cells[6565 + unit];
			minY = game.nextRandom(16777215, lookup[offsets[18] + bestValue] == 0 ? 2 + cells[1717 + unit] : 1);
			cells[2929 + unit] = lookup[offsets[161] + lookup[offsets[163] + bestValue] + minY];
		}
		if (lookup[offsets[38] + bestValue] != 0 && bestValue != 105) {
			cells[606 + unit] = (byte)((byte)(code % 10));
		}
		if (bestValue >= 94 && bestValue <= 97 && (cells[7979 + unit] & 16) == 0) {
			game.assignSlot(unit, (byte)1);
			cells[7979 + unit] = (byte)(cells[7979 + unit] | 16);
		}
		if (cells[2929 + unit] == 39 || cells[2929 + unit] == 104 || cells[2929 + unit] == 105) {
			cells[3333 + unit] = (byte)(11 + (scanIndex & 1));
		}
		if (bestValue == 57 && side == 0 && game.currentTribe < 7 && ((game.animFrame2 & 5) == 1 || (game.animFrame2 & 9) == 1 && cells[9115 + cells[4444 + unit]] == 2)) {
			collectCandidates(unit, 0, 1);
			game.applyIndex((game.animFrame2 & 5) == 1 ? 60 : 62);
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
		scanIndex = game.nextRandom(16777215, 100);
		return false;
	}

	private boolean pickAction(int code) {
		if (cells[4444 + unit] >= 0 && code / 10 <= threshold && (lookup[offsets[39] + cells[2828 + unit]] != 1 || cells[4646 + unit] >= 0) || cells[2828 + unit] == 105 || cells[2828 + unit] == 85) {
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
					minY = board[attackCount][colIndex];
					if (minY > side * 50 && minY <= (side + 1) * 50 && (cells[2929 + minY] == 8 || cells[2929 + minY] == 9 || (cells[2929 + minY] >= 15 && cells[2929 + minY] <= 18))) {
						cells[2929 + unit] = cells[3535 + unit] == 0 && cells[6565 + unit] != 1 ? (byte)-101 : (byte)-100;
						cells[606 + unit] = (byte)(lookup[offsets[OFF_DISTANCE] + (12 + attackCount - cells[101 + unit]) * 25 + 12 + colIndex - cells[0 + unit]] % 10);
						cells[606 + minY] = (byte)(cells[606 + unit] + 4 & 7);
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
			cells[606 + minY] = (byte)(cells[606 + unit] + 4 & 7);
			cells[3030 + minY] = (byte)(minY < unit ? (byte)0 : (byte)255);
			cells[4646 + minY] = (byte)(-92 - lookup[offsets[99] + 8 + cells[606 + minY]]);
		}
	}

	private boolean canSelect(int index) {
		if (!isValidTarget(index)) {
			resolveTarget();
			return false;
		}
		workerCap = cells[8627 + index] == 0 ? lookup[offsets[OFF_SITE_KINDS] + (cells[9115 + index] - 1) * 26 + cells[8749 + index]] : lookup[offsets[OFF_SITE_KINDS] + 494 + cells[8749 + index]];
		if ((lookup[offsets[OFF_SITE_KINDS] + 156 + cells[8749 + index]] > -1 || cells[8627 + index] != 0) && cells[8810 + index] > 0 && cells[8810 + index] != unit && (board[cells[101 + cells[8810 + index]]][cells[0 + cells[8810 + index]]] == cells[8810 + index] || cells[4444 + cells[8810 + index]] != index)) {
			workerCap--;
		}
		if (cells[2828 + unit] == 51) {
			if (cells[8810 + index] >= 1 && cells[2828 + cells[8810 + index]] == 57 && cells[1313 + cells[8810 + index]] >= 1 && cells[8932 + index] == 1 && cells[9237 + index] == 0) {
				return true;
			}
			return false;
		}
		if (workerCap > cells[8932 + index]) {
			return true;
		}
		return false;
	}

	//count in the low bits, free room (at most 7) in the high nibble
	final byte packedGroupCount(int index) {
		byte value = cells[8932 + index];
		if ((lookup[offsets[OFF_SITE_KINDS] + 156 + cells[8749 + index]] > -1 || cells[8627 + index] != 0) && cells[8810 + index] > 0 && (cells[4646 + cells[8810 + index]] < 0 || cells[4444 + cells[8810 + index]] != index)) {
			value++;
		}
		return (byte)(value + (byte)(clamp((cells[8627 + index] == 0 ? (cells[8749 + index] != 3 ? lookup[offsets[OFF_SITE_KINDS] + (cells[9115 + index] - 1) * 26 + cells[8749 + index]] : (byte)1) : lookup[offsets[OFF_SITE_KINDS] + 494 + cells[8749 + index]]) - value, 0, 7) << 4));
	}

	private boolean isValidTarget(int index) {
		if (cells[8749 + index] >= 12 && cells[8505 + index] >= lookup[offsets[OFF_SITE_KINDS] + 182 + cells[9237 + index]]) {
			return false;
		}
		if (cells[8505 + index] <= 0) {
			return false;
		}
		assignTarget(cells[8383 + index], cells[8444 + index], true);
		if (lookup[offsets[41] + actionType] == lookup[offsets[41] + cells[2828 + unit]]) {
			return true;
		}
		return false;
	}

    private boolean checkTarget(byte frame, boolean locked) {
        if (cells[4646 + unit] >= 0 && (cells[2929 + unit] == lookup[offsets[173] + lookup[offsets[174] + cells[8749 + cells[4444 + unit]]] + cells[4646 + unit]]
                || cells[2929 + unit] == lookup[offsets[176] + lookup[offsets[177] + cells[8749 + cells[4444 + unit]]] + cells[4646 + unit]])) {
            return true;
        }
        if (cells[2828 + unit] == 79 || cells[2828 + unit] == 80 || (cells[2828 + unit] >= 83 && cells[2828 + unit] <= 85) || (locked && lookup[offsets[42] + lookup[offsets[41] + cells[6464 + unit]]] != 0) || (cells[2929 + unit] == -108 && cells[3030 + unit] != game.frameOffsets[4][cells[2929 + unit] & 255] - 1)) {
            if (cells[2828 + unit] == 83 || cells[2828 + unit] == 84) {
                setUnitType(unit, (byte)85);
                chooseAction(0);
                cells[3030 + unit] = frame;
                return true;
            } else if (cells[2828 + unit] == 79) {
                setUnitType(unit, (byte)80);
                chooseAction(0);
                cells[3030 + unit] = frame;
                return true;
            }
            if (locked && lookup[offsets[42] + lookup[offsets[41] + cells[6464 + unit]]] > 0 && !(cells[2929 + unit] == -108)) {
                cells[808 + unit] = 0;
                cells[2929 + unit] = -108;
                cells[3030 + unit] = frame;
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
                        if (lookup[offsets[OFF_DISTANCE] + (posY > -10 && posY < 10 ? posY + 12 : 0) * 25 + (posX > -10 && posX < 10 ? posX + 12 : 0)] / 10 <= cells[7575 + unit] - 3) {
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
                    for (shiftRow = 26; shiftRow > innerIndex; shiftRow--) {
                        cells[rowOffsets[shiftRow] + unit] = cells[rowOffsets[shiftRow - 1] + unit];
                    }
                    cells[rowOffsets[innerIndex] + unit] = (byte)counter;
                    break;
                }
            }
        }
        cells[1818 + unit] = (byte)clamp(cells[1818 + unit], 3 + cells[1616 + unit] / 2, 7);
        cells[4949 + unit] = (byte)clamp(cells[4949 + unit], cells[1818 + unit] + 1, 9);
        for (counter = 3; counter < 9; counter++) {
            for (innerIndex = 23; innerIndex <= 24; innerIndex++) {
                if (cells[rowOffsets[lookup[offsets[107] + cells[rowOffsets[innerIndex] + unit]]] + unit] < cells[rowOffsets[lookup[offsets[107] + counter]] + unit]) {
                    if ((counter != cells[2525 + unit]) && (counter != cells[2626 + unit]) && lookup[offsets[108] + counter] != ((cells[2222 + unit] < 8 && cells[2222 + unit] > 0) ? (byte)7 : cells[2222 + unit])) {
                        for (shiftRow = 24; shiftRow > innerIndex; shiftRow--) {
                            cells[rowOffsets[shiftRow] + unit] = cells[rowOffsets[shiftRow - 1] + unit];
                        }
                        cells[rowOffsets[innerIndex] + unit] = (byte)counter;
                    }
                    break;
                }
            }
        }
        for (innerIndex = 23; innerIndex <= 26; innerIndex++) {
            if (cells[rowOffsets[innerIndex] + unit] > 8) {
                cells[rowOffsets[innerIndex] + unit] = -1;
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
        savedUnit = (byte)unit;
        unit = target;
        if (!checkTarget((byte)(target < savedUnit ? 0 : -1), false)) {
            cells[808 + target] = 0;
            swapTemp = cells[0 + target];
            cells[0 + target] = cells[0 + savedUnit];
            cells[0 + savedUnit] = swapTemp;
            swapTemp = cells[101 + target];
            cells[101 + target] = cells[101 + savedUnit];
            cells[101 + savedUnit] = swapTemp;
            if ((cells[6262 + target] == cells[0 + savedUnit]) && (cells[6363 + target] == cells[101 + savedUnit])) {
                cells[6262 + target] = cells[0 + target];
                cells[6363 + target] = cells[101 + target];
                cells[3131 + target] = cells[0 + target];
                cells[3232 + target] = cells[101 + target];
            }
            board[cells[101 + savedUnit]][cells[0 + savedUnit]] = savedUnit;
            board[cells[101 + target]][cells[0 + target]] = target;
            cells[606 + target] = (byte)((cells[606 + savedUnit] + 4) & 7);
            cells[1111 + target] = (byte)(cells[1111 + target] & 240);
            cells[4848 + target] = 120;
            cells[4848 + savedUnit] = 120;
            cells[2929 + target] = evaluateState(target);
            advanceUnit();
            if (target > savedUnit) {
                cells[1111 + target] = (byte)(cells[1111 + target] & 240);
            }
            swapResult = 1;
        } else {
            swapResult = 2;
        }
        unit = savedUnit;
    }

    private void advanceUnit() {
        updateFrame();
        if (((cells[1111 + unit] & 15) == ((lookup[offsets[15] + best * 9 + stepSpeed] + 1) / 2)) && cells[4848 + unit] != 120) {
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
            if ((cells[1111 + unit] & 15) < ((lookup[offsets[15] + best * 9 + stepSpeed] + 1) / 2)) {
                cells[202 + unit] = (byte)(cells[202 + unit] - lookup[offsets[1] + 0 + cells[606 + unit]] * 22);
                cells[303 + unit] = (byte)(cells[303 + unit] - lookup[offsets[1] + 8 + cells[606 + unit]] * 16);
            }
            cells[202 + unit] = (byte)(cells[202 + unit] + lookup[offsets[9 + best] + lookup[offsets[12 + best * 2] + stepSpeed] + (cells[1111 + unit] & 15)] * lookup[offsets[2] + 0 + cells[606 + unit]]);
            cells[303 + unit] = (byte)(cells[303 + unit] + lookup[offsets[11 + best * 2] + lookup[offsets[12 + best * 2] + stepSpeed] + (cells[1111 + unit] & 15)] * lookup[offsets[2] + 8 + cells[606 + unit]]);
        }
    }

    private void updateFrame() {
        best = cells[606 + unit] & 1;
        stepSpeed = cells[1010 + unit] - cells[7777 + unit];
        cells[1111 + unit]++;
        cells[202 + unit] = lookup[offsets[5 + best] + lookup[offsets[12 + best * 2] + stepSpeed] + (((lookup[offsets[15] + best * 9 + stepSpeed] + (cells[1111 + unit] & 15) * lookup[offsets[1] + 0 + cells[606 + unit]]) % lookup[offsets[15] + best * 9 + stepSpeed]))];
        cells[303 + unit] = lookup[offsets[7 + best] + lookup[offsets[12 + best * 2] + stepSpeed] + (((lookup[offsets[15] + best * 9 + stepSpeed] + (cells[1111 + unit] & 15) * lookup[offsets[1] + 8 + cells[606 + unit]]) % lookup[offsets[15] + best * 9 + stepSpeed]))];
        if (cells[202 + unit] == 0 && cells[303 + unit] == 0 && cells[4848 + unit] == 120) {
            cells[4848 + unit] = 1;
        }
        if ((cells[1111 + unit] & 15) == ((lookup[offsets[15] + best * 9 + stepSpeed] + 1) / 2)) {
            if (((lookup[offsets[15] + best * 9 + stepSpeed] & 1) == 0) && lookup[offsets[1] + 0 + cells[606 + unit]] < 0) {
                cells[202 + unit] = (byte)(cells[202 + unit] + 22);
            }
            if (((lookup[offsets[15] + best * 9 + stepSpeed] & 1) == 0) && lookup[offsets[1] + 8 + cells[606 + unit]] < 0) {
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
            game.refresh(unit);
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
                setUnitType(unit, (byte)(cells[8627 + cells[4444 + unit]] == 0 ? lookup[offsets[57] + lookup[offsets[174] + cells[8749 + cells[4444 + unit]]] + cells[4646 + unit]] : lookup[offsets[59] + lookup[offsets[177] + cells[8749 + cells[4444 + unit]]] + cells[4646 + unit]]));
            }
            if (cells[4646 + unit] == lookup[offsets[OFF_SITE_KINDS] + 156 + cells[8749 + cells[4444 + unit]]] || (lookup[offsets[OFF_SITE_KINDS] + 156 + cells[8749 + cells[4444 + unit]]] < 0 && cells[8749 + cells[4444 + unit]] != 2 && cells[8749 + cells[4444 + unit]] != 3) || cells[8749 + cells[4444 + unit]] >= 12 || cells[8627 + cells[4444 + unit]] != 0) {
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
        kind = (cells[8627 + cells[4444 + unit]] == 0 ? lookup[offsets[OFF_SITE_KINDS] + 156 + cellValue] : 0);
        siteWorkers = cells[8932 + cells[4444 + unit]];
        for (scanIndex = 0; scanIndex < 8; scanIndex++) {
            postHolders[scanIndex] = 0;
        }
        for (scanIndex = cells[8993 + cells[4444 + unit]]; scanIndex > 0; scanIndex = cells[4545 + scanIndex]) {
            postHolders[cells[8627 + cells[4444 + unit]] == 0 ? cells[4646 + scanIndex] : lookup[offsets[93] + lookup[offsets[94] + cellValue] + cells[4646 + scanIndex]]] = (byte)scanIndex;
        }
        if (kind >= 0 && postHolders[0] == 0) {
            if (cells[8810 + cells[4444 + unit]] <= 0 || cells[8810 + cells[4444 + unit]] == unit) {
                if (cells[8810 + cells[4444 + unit]] == unit) {
                    cells[8932 + cells[4444 + unit]]++;
                }
                cells[4646 + unit] = kind;
                cells[8810 + cells[4444 + unit]] = (byte)unit;
                return;
            } else {
                postHolders[kind] = cells[8810 + cells[4444 + unit]];
                if (cells[4646 + postHolders[kind]] < 0 || !(cells[4444 + postHolders[kind]] == cells[4444 + unit])) {
                    siteWorkers++;
                }
            }
        }
        cells[4646 + unit] = (byte)(game.nextRandom(16777215, (cells[8627 + cells[4444 + unit]] == 0 ? lookup[offsets[OFF_SITE_KINDS] + (cells[9115 + cells[4444 + unit]] - 1) * 26 + cellValue] : lookup[offsets[OFF_SITE_KINDS] + 494 + cellValue]) - siteWorkers + 1) + 1);
        if (cellValue == 2 && postHolders[0] == 0) {
            cells[4646 + unit] = 0;
            return;
        }
        for (scanIndex = 0, minY = 0; scanIndex < (cells[8627 + cells[4444 + unit]] == 0 ? lookup[offsets[OFF_SITE_KINDS] + (cells[9115 + cells[4444 + unit]] - 1) * 26 + cellValue] : lookup[offsets[OFF_SITE_KINDS] + 494 + cellValue]); scanIndex++) {
            if (postHolders[scanIndex] == 0) {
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

    private void markThreat(byte site) {
        cells[8688 + site] = 5;
        if (side != 0) {
            return;
        }
        if (cells[8749 + site] != 11) {
            return;
        }
        for (chain = cells[8993 + site]; chain > 0; chain = (byte)(cells[4545 + chain])) {
            if ((cells[4949 + chain] + 3) > (cells[8688 + site] & 15)) {
                cells[8688 + site] = (byte)((cells[8688 + site] & 240) + cells[4949 + chain] + 3);
            }
            if (cells[7575 + chain] > (cells[8688 + site] >> 4)) {
                cells[8688 + site] = (byte)((cells[8688 + site] & 15) + (cells[7575 + chain] << 4));
            }
        }
    }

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
                            distance = (byte) (lookup[offsets[OFF_DISTANCE] + (12 + offset[1]) * 25 + 12 + offset[0]] / 10);
                            bestDistance = (byte) (lookup[offsets[OFF_DISTANCE] + (12 + offset[1]) * 25 + 12 + offset[0]] % 10 + 4 & 7);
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
                                        && x + offset[0] == cells[8383 + -cellValue] + lookup[offsets[OFF_SITE_KINDS] + 104 + cells[8749 + -cellValue]] / 2
                                        && y + offset[1] == cells[8444 + -cellValue] + lookup[offsets[OFF_SITE_KINDS] + 130 + cells[8749 + -cellValue]] / 2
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
        if ((abilityFlags & side + 1) != 0 && (scriptStep >= 50 || bestPriority != 2 && (bestPriority != 1 || game.currentTribe == 2) && posX >= lookup[base]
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
                            chooseAction(chosenSlot);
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
                    triggerHint((byte) 4, unit, cellValue);
                }
                if (cooldowns[0] < 0) {
                    cooldowns[0] = 0;
                    game.queueCommand((byte) 6, posX, posY, (byte) 0);
                }
            }
            alertSource = bestTarget;
            if ((bestPriority == 4 || bestPriority == 2 && (cells[7979 + unit] & 0x80) != 0) && (cells[7979 + unit] & 2) == 0) {
                markCircle(cells[0 + unit], cells[101 + unit], cells[4949 + unit]);
            }
        }
        if (scriptStep < lookup[offsets[OFF_EVENT_COUNT] + game.currentTribe]
                && side == 0
                && lookup[offsets[OFF_EVENT_KIND] + lookup[offsets[OFF_EVENT_START] + game.currentTribe] + scriptStep] == 1
                && bestPriority == 4
                && board[cells[101 + unit]][cells[0 + unit]] == unit) {
            applyBonus(unit, cellValue > 0 ? cellValue : 0, posX, posY);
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
        bucket2 = offsets[289] + lookup[offsets[290] + game.currentTribe] + scriptStep * 4;
        if (x >= lookup[bucket2] && y >= lookup[bucket2 + 1] && x <= lookup[bucket2 + 2] && y <= lookup[bucket2 + 3]
                && (game.currentTribe == 3 || cells[1919 + this.counters[0][17]] > 0 && cells[1414 + this.counters[0][17]] >= 12)) {
            if (game.currentTribe == 4 && scriptStep == 1) {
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
            game.applyIndex(lookup[offsets[286] + lookup[offsets[OFF_EVENT_START] + game.currentTribe] + scriptStep]);
            scriptStep += 50;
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
        leaderListed = 0;
        if (cells[8994] == counters[0][17]) {
            leaderListed = 1;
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
                best = cells[1717 + count] > cells[1616 + count] ? cells[1717 + count] : cells[1616 + count];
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
        actorCount = 1;
        while (actorCount < 4 && candidates[actorCount][0] != 0) {
            setCandidate(candidates[actorCount][0], actorCount);
            if (actorCount == 1 && prioritize) {
                cells[6464 + candidates[actorCount][0]] = 57;
            }
            actorCount++;
        }
        cells[8933] = actorCount;
    }

    private void setCandidate(int unit, int slot) {
        candidates[slot][0] = (byte) unit;
        bucket2 = 1;
        while (bucket2 < 8) {
            candidates[slot][bucket2] = cells[rowOffsets[lookup[offsets[OFF_TRIBE_ENTRY] + bucket2]] + unit];
            cells[rowOffsets[lookup[offsets[OFF_TRIBE_ENTRY] + bucket2]] + unit] = (byte) (lookup[offsets[OFF_TRIBE_ENTRY] + bucket2] == 29 ? lookup[offsets[OFF_POP_FIELD] + slot]
                    : lookup[offsets[OFF_TRIBE_ENTRY] + bucket2] == 46 ? slot + 1 : lookup[offsets[OFF_LAYER_FIELD] + bucket2]);
            bucket2++;
        }
        if (unit != counters[0][17] || leaderListed == 0) {
            cells[4545 + unit] = cells[8994];
            cells[8994] = (byte) unit;
        }
    }

    // Restores the rows that setCandidate overwrote
    final void restoreState() {
        cells[8933] = leaderListed;
        count = actorCount - 1;
        while (count >= 0) {
            bucket2 = 1;
            while (bucket2 < 8) {
                cells[rowOffsets[lookup[offsets[OFF_TRIBE_ENTRY] + bucket2]] + candidates[count][0]] = candidates[count][bucket2];
                bucket2++;
            }
            count--;
        }
        cells[8994] = (byte) (leaderListed > 0 ? counters[0][17] : (short) 0);
    }

    private boolean actUnit() {
        if ((cells[2929 + unit] & 0xff) < 8 || (cells[2929 + unit] & 0xff) > 14 || cells[2828 + unit] == 60 || cells[2828 + unit] == 87) {
            found = false;
            if (cells[2828 + unit] > 9 && !hasFlag()) {
                return false;
            }
            if (cells[2828 + unit] >= 28 && cells[2828 + unit] <= 49 || cells[2828 + unit] == 99) {
                applyCost(cells[2828 + unit], true, unit);
            } else {
                applyDelta();
                if (cells[2929 + unit] == 117) {
                    notifyGroup(0);
                }
                if (cells[4646 + unit] >= 0) {
                    if ((lookup[offsets[OFF_SITE_FLAGS] + cells[8749 + cells[4444 + unit]]] & 2) > 0 && cells[8627 + cells[4444 + unit]] == 0
                            && (cells[8810 + cells[4444 + unit]] == unit || (lookup[offsets[OFF_SITE_FLAGS] + cells[8749 + cells[4444 + unit]]] & 1) > 0)
                            && cells[1313 + unit] > 0) {
                        found = runBlock(cells[8749 + cells[4444 + unit]], cells[9115 + cells[4444 + unit]] - 1);
                    }
                } else if ((lookup[offsets[OFF_DEFENSE_BY_TYPE] + cells[2828 + unit]] & 2) > 0) {
                    scanTargets(lookup[offsets[45] + cells[2828 + unit]], lookup[offsets[46] + cells[2828 + unit]],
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
                if (idx * budget >= lookup[offsets[OFF_UPGRADE_COST] + cells[2828 + unit]] * budget) {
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
                if (completeAction()) {
                    return true;
                }
                applyEffects();
                return true;
            }
        }
        return false;
    }

  // Applies the result of the current action once its progress reaches the required duration.
  private boolean completeAction() {
    if (cells[2929+unit] == -116 && cells[404+unit] >= lookup[offsets[49] + cells[2828+unit]]) {
      if (cells[2828+unit] >= 94 && cells[2828+unit] <= 97) {
        applyScriptEffect();
      } else if (cells[2828+unit] == 55) {
        notifyGroup(1);
        cells[404+unit] = 0;
      }
    } else if (lookup[offsets[33] + cells[2828+unit]] == 4 && cells[404+unit] >= lookup[offsets[49] + cells[2828+unit]]) {
      if (cells[4646+unit] >= 0) {
        if ((lookup[offsets[OFF_SITE_FLAGS] + cells[8749 + cells[4444+unit]]] & 2) == 0
          && (cells[8810 + cells[4444+unit]] == unit || (lookup[offsets[OFF_SITE_FLAGS] + cells[8749 + cells[4444+unit]]] & 1) > 0)
          || cells[8627 + cells[4444+unit]] != 0) {
          movingUp = runBlock(cells[8627 + cells[4444+unit]] == 0 ? cells[8749 + cells[4444+unit]] : 16,
            cells[9115 + cells[4444+unit]] - 1);
        }
        if (cells[8627 + cells[4444+unit]] != 0) {
          innerIndex = 0;
          while (innerIndex < 20 && attackSlots[0][innerIndex] != cells[4444+unit]) {
            innerIndex++;
          }
          attackSlots[1][innerIndex]++;
        }
      } else if ((lookup[offsets[OFF_DEFENSE_BY_TYPE] + cells[2828+unit]] & 2) == 0) {
        scanTargets(lookup[offsets[45] + cells[2828+unit]], lookup[offsets[46] + cells[2828+unit]], lookup[offsets[47] + cells[2828+unit]],
          lookup[offsets[OFF_CARGO_LOAD] + lookup[offsets[45] + cells[2828+unit]]]);
      }
      if (lookup[offsets[OFF_STAT_KEY] + cells[2828+unit]] != 13) {
        cells[rowOffsets[lookup[offsets[OFF_STAT_KEY] + cells[2828+unit]]] + cells[3838+unit]] += budget;
      }
      cells[404+unit] = 0;
      if (cells[2828+unit] == 111) {
        movingUp = true;
      }
      if (cells[2828+unit] == 107) {
        if (turnCounter < 20) {
          movingUp = true;
        } else {
          cells[4444 + cells[4444+unit]] = (byte) unit;
        }
      }
      if (lookup[offsets[OFF_STAT_KEY] + cells[2828+unit]] == 36 && lookup[offsets[OFF_UPGRADE_COST] + cells[2828+unit]] == 99
        && cells[3636+unit] >= cells[3737+unit]) {
        movingUp = true;
      }
      if ((cells[2828+unit] == 11 || cells[2828+unit] == 14) && cells[3636+unit] < cells[3737+unit]) {
        resolveTurn();
        return true;
      }
      if (cells[2828+unit] != 10 && cells[2828+unit] != 15 && cells[2828+unit] != 12 && cells[2828+unit] != 16
        && cells[2828+unit] != 13) {
        if (cells[2828+unit] == 54) {
          counters[side][0]++;
        }
      } else {
        cells[9883 + cells[4444+unit]]--;
        if (cells[9883 + cells[4444+unit]] < 0) {
          cells[9883 + cells[4444+unit]] = 0;
        }
      }
    }
    return false;
  }

  private boolean prepareAction() {
    if (cells[2828+unit] <= 9) {
      if (cells[6565+unit] == 9 && (cells[2828+unit] == 0 || cells[2828+unit] == 3)) {
        cells[2828+unit] = (byte) (cells[2828+unit] ^ 1);
      }
      dirty = true;
      acted = true;
      if (!chooseMove()) {
        return true;
      }
    }
    if (cells[2828+unit] == 26 || cells[2828+unit] == 27) {
      processAssignment(true);
    }
    if (cells[2828+unit] >= 94 && cells[2828+unit] <= 97) {
      prepareScriptEffect();
    }
    if (cells[2828+unit] == 50) {
      cells[7979+unit] &= 0xBF;
      trySpend();
    }
    if (cells[2828+unit] == 111) {
      cells[3636+unit] = 0;
      startSpecialAction();
    }
    if (cells[2828+unit] == 109) {
      cancelPair(unit, 0);
    }
    if (cells[2828+unit] == 110) {
      cells[3535+unit] = 15;
    }
    if (cells[2828+unit] == 107) {
      relocateSlot(cells[4444+unit]);
    }
    if (cells[2828+unit] == 79) {
      cells[3333+unit] = -1;
    }
    if (cells[2828+unit] <= 4 && board[cells[3232+unit]][cells[3131+unit]] == cells[4747+unit] &&
      cells[rowOffsets[lookup[offsets[OFF_STAT_KEY] + cells[2828+unit]]] + cells[4444+unit]] == 0
      ) {
      performAction(lookup[offsets[OFF_STAT_KEY] + cells[2828+unit]], cells[3131+unit], cells[3232+unit], cells[4444+unit]);
    }
    if ((lookup[offsets[27] + cells[2828+unit]] & 8) != 0 && tryJoinGroup()) {
      return true;
    }
    if (cells[2828+unit] == 60) {
      setUnitType(unit, (byte) 12);
      if (findNearestTarget(true)) {
        return true;
      }
      setUnitType(unit, (byte) 60);
    }
    if (cells[1414+unit] < 11 && cells[2828+unit] == 17 && canAfford(10, false, unit)) {
      setUnitType(unit, (byte) 73);
      updateUnit(1);
      return true;
    }
    return false;
  }

  private void applyEffects() {
    if (cells[2828+unit] >= 83 && cells[3939+unit] >= 44 && cells[3939+unit] <= 48) {
      cells[3535+unit] = (byte) (cells[3939+unit] - 44 + 8);
    }
    if (cells[2828+unit] == 85) {
      if (cells[6161+unit] >= 2) {
        cells[3939+unit] = 69;
      }
      setUnitType(unit, cells[3939+unit]);
      if (cells[2828+unit] >= 44 && cells[2828+unit] <= 48) {
        cells[3535+unit] = 0;
      }
      cells[3939+unit] = 69;
      cells[1313+unit] = 0;
      cells[404+unit] = 0;
    } else {
      setUnitType(unit,
      cells[2828+unit] >= 19 && cells[2828+unit] <= 26 && cells[6464+unit] == 69 ? (byte) 69 :
      lookup[offsets[160] + cells[2828+unit]]);
    }
    if (cells[2828+unit] == 26 || cells[2828+unit] == 27) {
      processAssignment(false);
    }
    if (cells[6161+unit] < 2 && (lookup[offsets[39] + cells[2828+unit]] == 2 || board[cells[101+unit]][cells[0+unit]] == unit)) {
      resolveTurn();
    }
    if (cells[2828+unit] == 16) {
      handleUnitAction();
    }
  }

  // Adds the signed action delta to the source field, then moves the result into the target's field.
  private void applyDelta() {
    budget = 1;
    if ((lookup[offsets[27] + cells[2828+unit]] & 32) == 0) {
      budget = -1;
    }
    change = (cells[rowOffsets[lookup[offsets[35] + cells[2828+unit]]] + unit] +
      lookup[offsets[36] + cells[2828+unit]]) * budget;
    if (lookup[offsets[35] + cells[2828+unit]] >= 69 && lookup[offsets[35] + cells[2828+unit]] <= 74 && side == 0 &&
      cells[0+unit] - cells[0 + counters[0][17]] >= -4 && cells[0+unit] - cells[0 + counters[0][17]] <= 4 &&
      cells[101+unit] - cells[101 + counters[0][17]] >= -4 && cells[101+unit] - cells[101 + counters[0][17]] <= 4
      ) {
      change = change * 3 / 2;
    }
    if (lookup[offsets[33] + cells[2828+unit]] <= 0) {
      counters[side][-lookup[offsets[33] + cells[2828+unit]]] += change;
    } else {
      cells[rowOffsets[lookup[offsets[33] + cells[2828+unit]]] + unit] += change;
    }
    budget = 1;
    if ((lookup[offsets[27] + cells[2828+unit]] & 16) == 0) {
      budget = -1;
    }
    change = lookup[offsets[34] + cells[2828+unit]] >= 0 ? lookup[offsets[34] + cells[2828+unit]] : cells[rowOffsets[-lookup[offsets[34] + cells[2828+unit]]] + unit];
    cells[rowOffsets[lookup[offsets[OFF_STAT_KEY] + cells[2828+unit]]] + cells[3838+unit]] += change * budget;
    idx = cells[rowOffsets[lookup[offsets[OFF_STAT_KEY] + cells[2828+unit]]] + cells[3838+unit]];
  }

  private void applyScriptEffect() {
    cells[404+unit] = 0;
    scanTargets(lookup[offsets[45] + cells[2828+unit]], lookup[offsets[46] + cells[2828+unit]], lookup[offsets[47] + cells[2828+unit]],
      lookup[offsets[OFF_CARGO_LOAD] + lookup[offsets[45] + cells[2828+unit]]]);
    movingUp = true;
    switch (cells[2828+unit]) {
      case 97:
        // shift the recorded entries down by one and store the current position first
        idx = 3;
        while (idx >= 0) {
          if (game.recordTable[side][idx][2] >= 0) {
            innerIndex = 0;
            while (innerIndex < 4) {
              game.recordTable[side][idx + 1][innerIndex] = game.recordTable[side][idx][innerIndex];
              innerIndex++;
            }
          }
          idx -= 1;
        }
        game.recordTable[side][0][0] = cells[3131+unit];
        game.recordTable[side][0][1] = cells[3232+unit];
        game.recordTable[side][0][2] = 0;
        game.recordTable[side][0][3] = (byte) (side ^ 1);
        break;
      case 96:
        cells[505+cells[4444+unit]] = 99;
        idx = unit;
        unit = cells[4444+unit];
        if ((cells[8282+unit] & 0x7F) >> 1 == 0) {
          tryPlaceEscort(true);
        }
        unit = idx;
        break;
      case 95:
        cells[8181+cells[4444+unit]] = 0;
        cells[7979+cells[4444+unit]] = (byte) (cells[7979+cells[4444+unit]] | 8);
        break;
      case 94:
        movingUp = adjustResource(cells[4444+unit], 10);
        break;
      default:
        break;
    }
  }


  private boolean adjustResource(int index, int amount) {
    if (amount > 1) {
      cells[8080+index] = -100;
      cells[7979+index] &= 0xFB;
    }
    if (cells[1919+index] >= cells[6767+index] && amount > 0) {
      return true;
    }
    if (side == 0 || amount < 0) {
      game.textPainter.bannerText[index] += amount;
    }
    cells[1919+index] = (byte) clamp(cells[1919+index] + amount, 0, cells[6767+index]);
    if (cells[1919+index] >= cells[6767+index]) {
      return true;
    }
    return false;
  }

  // Copies the given unit into the first free slot of the current side.
  private void relocateSlot(byte slot) {
    idx = side * 50 + 1;
    while (idx <= (side + 1) * 50) {
      if (cells[1919+idx] != 0) {
        idx++;
        continue;
      }
      if (side == 1) {
        game.applyMode2(slot);
        game.releaseSlot(slot);
        triggerHint((byte) 17, counters[0][17], slot);
      }
      cells[4444+slot] = 0;
      innerIndex = 0;
      while (innerIndex < 83) {
        cells[rowOffsets[innerIndex] + idx] = cells[rowOffsets[innerIndex] + slot];
        innerIndex++;
      }
      innerIndex = 0;
      while (innerIndex < 80) {
        unitPaths[0][idx][innerIndex] = unitPaths[0][slot][innerIndex];
        unitPaths[1][idx][innerIndex] = unitPaths[1][slot][innerIndex];
        innerIndex++;
      }
      counters[side][11]++;
      counters[side ^ 1][11]--;
      counters[side][12 + cells[1515+idx]]++;
      counters[side ^ 1][12 + cells[1515+idx]]--;
      cells[1919+slot] = 0;
      board[cells[101+idx]][cells[0+idx]] = (byte) idx;
      game.applyByteMode((byte) idx);
      game.updateUnitTarget((byte) idx);
      return;
    }
  }

  private void notifyGroup(int kind) {
    innerIndex = cells[8993+cells[4444+unit]];
    while (innerIndex > 0) {
      if (innerIndex != unit) {
        if (kind == 0) {
          cells[505+innerIndex] = (byte) clamp(cells[505+innerIndex] + (cells[7272+unit] + 2) / 2, 0, 99);
          cells[2121+innerIndex] = (byte) clamp(cells[2121+innerIndex] + (cells[7272+unit] + 2) / 2, 0, 99);
        } else {
          adjustResource(innerIndex, 10);
          if (cells[1919+innerIndex] >= cells[6767+innerIndex]) {
            cells[2828+innerIndex] = 87;
            cells[6161+innerIndex] = 3;
          }
        }
      }
      innerIndex = cells[4545+innerIndex];
    }
  }

  private boolean hasFlag() {
    budget = lookup[offsets[166] + cells[2828+unit]] & 0xFF;
    while (budget < (lookup[offsets[166] + cells[2828+unit] + 1] & 0xFF)) {
      if (cells[2929+unit] == lookup[offsets[164] + budget]) {
        return true;
      }
      budget++;
    }
    return false;
  }

  private boolean runBlock(int kind, int slot) {
    hasGoal = true;
    effectIndex = lookup[offsets[69] + kind * 4 + slot];
    while (effectIndex < lookup[offsets[69] + kind * 4 + slot + 1]) {
      if (!scanTargets(lookup[offsets[65] + lookup[offsets[68] + kind] + effectIndex],
        lookup[offsets[66] + lookup[offsets[68] + kind] + effectIndex],
        lookup[offsets[67] + lookup[offsets[68] + kind] + effectIndex],
        lookup[offsets[63] + lookup[offsets[68] + kind] + effectIndex])) {
        hasGoal = false;
      }
      effectIndex++;
    }
    return hasGoal;
  }

  // Randomly steps a unit field by delta towards limitValue; returns true once the limit is reached.
  private boolean scanTargets(byte target, byte minimum, byte limitValue, byte delta) {
    oldStat = cells[rowOffsets[lookup[offsets[44] + target]] + unit];
    if (game.nextRandom(0xffffff, 100) < minimum && oldStat * delta < limitValue * delta) {
      cells[rowOffsets[lookup[offsets[44] + target]] + unit] += delta;
      if (target == 4) {
        if (cells[6767+unit] >= lookup[offsets[98] + cells[1414+unit]]) {
          cells[6767+unit] = lookup[offsets[98] + cells[1414+unit]];
        }
        cells[1919+unit] += cells[6767+unit] - oldStat;
        return true;
      }
    }
    if (cells[rowOffsets[lookup[offsets[44] + target]] + unit] * delta >= limitValue * delta && minimum >= 100) {
      return true;
    }
    return false;
  }

  private boolean applyCost(int action, boolean commit, int target) {
    innerIndex = action - 28;
    movingUp = canAfford(innerIndex, commit, target);
    if (!movingUp) {
      if (commit) {
        rollTimer();
        resolveTurn();
      }
      return false;
    }
    int costValue = action == 37 ? clamp(9, 1, counters[side][1]) : 0;
    if (action == 99) {
      if (cells[8627+costSite] == 2) {
        idx = 0;
        while (idx < 3) {
          counters[side][2 + idx] -= lookup[offsets[OFF_SITE_KINDS] + (10 + idx)*26 + cells[8749+costSite]] * siteDamage / (cells[8566+costSite] * 2);
          idx += 1;
        }
      }
      else {
        idx = 0;
        while (idx < 3) {
          counters[side][2 + idx] -= lookup[offsets[OFF_SITE_KINDS] + (13 + idx)*26 + cells[8749+costSite]];
          idx += 1;
        }
      }
      slotEntry = 0;
      while (slotEntry < 20) {
        if (attackSlots[0][slotEntry] == costSite) {
          attackSlots[2][slotEntry] = (byte) (cells[8627+costSite] == 2 ? -siteDamage :
             lookup[offsets[OFF_SITE_KINDS] + (7 + cells[9115+costSite] - 1)*26 + cells[8749+costSite]] -
                      lookup[offsets[OFF_SITE_KINDS] + (7 + cells[9115+costSite])*26 + cells[8749+costSite]]);
          if (!commit) {
            attackSlots[2][slotEntry] *= -1;
          }
          break;
        }
        slotEntry++;
      }
    }
    else {
      idx = lookup[offsets[73] + innerIndex];
      while (idx < lookup[offsets[73] + innerIndex + 1]) {
        counters[side][lookup[offsets[71] + idx]]
          -= action == 37 ? costValue : lookup[offsets[72] + idx];
        idx += 1;
      }
    }
    if (commit) {
      if (cells[2828+target] == 99) {
        cells[3636+target] = 9;
        cells[3535+target] = 2;
      } else if (cells[2828+target] >= 44) {
        if (cells[6565+target] <= 5) {
          counters[side][lookup[offsets[88] + cells[6565+target]]] += lookup[offsets[105] + cells[6565+target]];
        }
        cells[6565+target] = (byte) (cells[2828+target] - 44);
        game.applyCount(cells[4444+target]);
      } else {
        cells[3636+target] = (byte) (action == 37 ? costValue : lookup[offsets[75] + innerIndex]);
        cells[3535+target] = lookup[offsets[74] + innerIndex];
      }
    }
    return true;
  }

  private boolean canAfford(int costIndex, boolean commit, int target) {
    if (costIndex == 71) {
      costSite = commit ? -board[cells[6363+target]][cells[6262+target]] : unit;
      if (cells[8627+costSite] == 2) {
        siteDamage = cells[8566+costSite] - cells[8505+costSite];
        idx = 0;
        while (idx < 3) {
          if (counters[side][2 + idx] < lookup[offsets[OFF_SITE_KINDS] + (10 + idx)*26 + cells[8749+costSite]] * siteDamage / (cells[8566+costSite] * 2)) {
            cells[3535+target] = lookup[offsets[76] + 2 + idx];
            if (cooldowns[1] < 0 && side == 0) {
              cooldowns[1] = 0;
              game.queueCommand((byte) 9, (byte) 0, (byte) 0, (byte) 0);
            }
            return false;
          }
          idx++;
        }
        return true;
      } else {
        idx = 0;
        while (idx < 3) {
          if (counters[side][2 + idx] < lookup[offsets[OFF_SITE_KINDS] + (13 + idx)*26 + cells[8749+costSite]]) {
            cells[3535+target] = lookup[offsets[76] + 2 + idx];
            if (cooldowns[1] < 0 && side == 0) {
              cooldowns[1] = 0;
              game.queueCommand((byte) 9, (byte) 0, (byte) 0, (byte) 0);
            }
            return false;
          }
          idx++;
        }
        return true;
      }
    }
    idx = lookup[offsets[73] + costIndex];
    while (idx < lookup[offsets[73] + costIndex + 1]) {
      if (counters[side][lookup[offsets[71] + idx]] < lookup[offsets[72] + idx] && cells[6565+target] != costIndex - 16) {
        if (costIndex < 16) {
          cells[3535+target] = lookup[offsets[76] + lookup[offsets[71] + idx]];
          if (cooldowns[1] < 0 && side == 0) {
            cooldowns[1] = 0;
            game.queueCommand((byte) 9, (byte) 0, (byte) 0, (byte) 0);
          }
        }
        return false;
      }
      idx++;
    }
    return true;
  }

  private void trySpend() {
    offerStart = cells[1717+unit] < cells[1616+unit] ? 3 : 0;
    roleOffer = offerStart;
    while (roleOffer < 6 + offerStart) {
      if (counters[side][lookup[offsets[88] + lookup[offsets[103] + roleOffer]]] >= lookup[offsets[104] + roleOffer]) {
        counters[side][lookup[offsets[88] + lookup[offsets[103] + roleOffer]]] -= lookup[offsets[104] + roleOffer];
        cells[6565+unit] = lookup[offsets[103] + roleOffer];
        game.applyCount(cells[4444+unit]);
        return;
      }
      roleOffer += 1;
    }
  }

  // Stores the current action, switches the unit to type 83 and picks a random wait time.
  private void rollTimer() {
    cells[3939+unit] = cells[2828+unit];
    setUnitType(unit, (byte) 83);
    idx = lookup[offsets[169] + cells[3939+unit]];
    cells[1313+unit] = (byte) (lookup[offsets[168] + 0 + idx]
      + game.nextRandom(0xffffff, lookup[offsets[168] + 2 + idx] - lookup[offsets[168] + 0 + idx] + 1));
  }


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
        chooseDestination();
    }

    private void chooseDestination() { // choose this unit's destination for the coming turn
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
        this.bestSiteDist = 1000000;
        this.foundTarget = false;
        int fallback = target == 6 ? 1 : 0;
        for (this.lastCommand = this.side * 30 + 1; this.lastCommand <= (this.side + 1) * 30; this.lastCommand++) {
            if (this.cells[8505 + this.lastCommand] <= 0 || this.cells[8749 + this.lastCommand] != target && (fallback == 0 || this.cells[8749 + this.lastCommand] != 16 || this.cells[9237 + this.lastCommand] != 6 || this.cells[2828 + this.unit] > 25)) {
                continue ;
            }
            this.foundTarget = true;
            if (this.cells[8627 + this.lastCommand] != 0 && target != 6 || this.lookup[this.offsets[OFF_SITE_KINDS] + 156 + target] >= 0 && this.cells[8810 + this.lastCommand] < 1 || this.cells[8932 + this.lastCommand] > 0 && this.cells[8932 + this.lastCommand] >= this.lookup[this.offsets[OFF_SITE_KINDS] + (this.cells[9115 + this.lastCommand] - 1) * 26 + target] && target != 6 || (this.siteDist = (this.cells[8383 + this.lastCommand] + this.lookup[this.offsets[OFF_SITE_KINDS] + 104 + this.cells[8749 + this.lastCommand]] / 2 - this.cells[0 + this.unit]) * (this.cells[8383 + this.lastCommand] + this.lookup[this.offsets[OFF_SITE_KINDS] + 104 + this.cells[8749 + this.lastCommand]] / 2 - this.cells[0 + this.unit]) + (this.cells[8444 + this.lastCommand] + this.lookup[this.offsets[OFF_SITE_KINDS] + 130 + this.cells[8749 + this.lastCommand]] / 2 - this.cells[101 + this.unit]) * (this.cells[8444 + this.lastCommand] + this.lookup[this.offsets[OFF_SITE_KINDS] + 130 + this.cells[8749 + this.lastCommand]] / 2 - this.cells[101 + this.unit])) >= this.bestSiteDist && (fallback == 0 || this.cells[8749 + this.lastCommand] != target)) {
                continue ;
            }
            fallback = this.cells[8749 + this.lastCommand] != target ? 1 : 0;
            this.bestSiteDist = this.siteDist;
            this.bestSite = this.lastCommand;
        }
        if (this.bestSiteDist < 1000000) {
            this.cells[3131 + this.unit] = (byte)clamp(this.cells[0 + this.unit], this.cells[8383 + this.bestSite], this.cells[8383 + this.bestSite] + this.lookup[this.offsets[OFF_SITE_KINDS] + 104 + this.cells[8749 + this.bestSite]] - 1);
            this.cells[3232 + this.unit] = (byte)clamp(this.cells[101 + this.unit], this.cells[8444 + this.bestSite], this.cells[8444 + this.bestSite] + this.lookup[this.offsets[OFF_SITE_KINDS] + 130 + this.cells[8749 + this.bestSite]] - 1);
            return true;
        }
        this.cells[3131 + this.unit] = this.cells[0 + this.unit];
        this.cells[3232 + this.unit] = this.cells[101 + this.unit];
        return false;
    }

    private boolean tryRetreat() { // act on this unit's withdraw flag (bit 0x20); returns true once a new job is set
        if (this.side == 1) {
            if ((this.cells[7979 + this.unit] & 0x20) == 0 || this.intruder < 1) {
                return false;
            }
            if (this.board[this.cells[101 + this.unit]][this.cells[0 + this.unit]] == this.unit) {
                this.cells[3131 + this.unit] = this.cells[0 + this.intruder];
                this.cells[3232 + this.unit] = this.cells[101 + this.intruder];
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
                    triggerHint((byte)1, this.unit, this.unit);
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
            triggerHint(byIndex, this.unit, this.unit);
        }
        return false;
    }

    private boolean tryPlaceEscort(boolean forced) { // pair this unit with a randomly picked partner and a free site of kind 2
        if (!forced) {
            if (this.counters[this.side][18] >= 0) {
                return false;
            }
            if (game.nextRandom(65535, 10) < 4 || this.cells[505 + this.unit] < 75) {
                return false;
            }
        }
        int skip = game.nextRandom(65535, this.counters[this.side][11] / 2 + 1);
        this.partnerUnit = this.side * 50 + 1;
        int passed = 0;
        while ((this.cells[505 + this.partnerUnit] < 75 && !forced || forced && this.partnerUnit == this.idx || this.cells[1515 + this.unit] == this.cells[1515 + this.partnerUnit] || this.cells[1919 + this.partnerUnit] <= 0 || this.cells[1414 + this.partnerUnit] < 12 || this.cells[2828 + this.partnerUnit] >= 109 || (this.cells[8282 + this.partnerUnit] & 0x7F) != 0 || ++passed <= skip)) {
            if (this.partnerUnit > (this.side + 1) * 50) {
                if (passed == 0) {
                    break;
                }
                this.partnerUnit = this.side * 50;
            }
            this.partnerUnit++;
        }
        if (this.partnerUnit > (this.side + 1) * 50) {
            return false;
        }
        for (this.scanIndex = 0; this.scanIndex < 10; this.scanIndex++) {
            if (this.links[4][this.scanIndex] != 0) {
                continue ;
            }
            skip = game.nextRandom(65535, this.counters[this.side][14] / 2 + 1);
            this.cmpB = this.side * 30 + 1;
            passed = 0;
            while (this.cells[8505 + this.cmpB] < 0 || this.cells[8749 + this.cmpB] != 2 || this.cells[8627 + this.cmpB] != 0 || this.cells[9237 + this.cmpB] != 0 || this.cells[8932 + this.cmpB] > 1 || ++passed <= skip) {
                if (this.cmpB > (this.side + 1) * 30) {
                    if (passed == 0) {
                        return false;
                    }
                    this.cmpB = this.side * 30;
                }
                this.cmpB++;
            }
            this.counters[this.side][18] = 0;
            this.links[4][this.scanIndex] = 1;
            this.links[0][this.scanIndex] = (byte)this.unit;
            this.links[1][this.scanIndex] = (byte)this.partnerUnit;
            this.cells[8282 + this.unit] += (this.scanIndex + 1 << 1);
            this.cells[8282 + this.partnerUnit] += (this.scanIndex + 1 << 1) + 1;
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

    private void cancelPair(int member, int state) { // end the pairing that member belongs to; state > 0 only once it has finished, state < 0 also recalls member
        this.cmpB = ((this.cells[8282 + member] & 0x7F) >> 1) - 1;
        if (this.cmpB >= 0) {
            if (state > 0 && this.links[4][this.cmpB] != 3) {
                return;
            }
            this.links[4][this.cmpB] = 0;
            recallUnit(this.links[0 + (this.cells[8282 + member] + 1 & 1)][this.cmpB]);
            if (state < 0) {
                recallUnit(member);
            }
            if (this.cells[3535 + member] == 15) {
                this.cells[3636 + member] = 0;
            }
            this.cells[8282 + this.links[0][this.cmpB]] = (byte)(this.cells[8282 + this.links[0][this.cmpB]] & 0x80);
            this.cells[8282 + this.links[1][this.cmpB]] = (byte)(this.cells[8282 + this.links[1][this.cmpB]] & 0x80);
            if (this.cells[9237 + this.links[5][this.cmpB]] < 3) {
                this.cells[9237 + this.links[5][this.cmpB]] = 0;
            }
        }
    }

    final void releasePair(int site) {
        if (this.cells[9237 + site] < 1) {
            return;
        }
        for (this.pairIndex = 0; this.pairIndex < 10; this.pairIndex++) {
            if (this.links[4][this.pairIndex] == 0 || this.links[5][this.pairIndex] != site) {
                continue ;
            }
            cancelPair(this.links[0][this.pairIndex], -1);
            return;
        }
    }

    private void recallUnit(int id) { // take unit id out of a paired job and give it a normal one again
        if (this.cells[3535 + id] == 15) {
            this.cells[3636 + id] = 0;
        }
        if (this.cells[2828 + id] < 109) {
            return;
        }
        if (this.board[this.cells[101 + id]][this.cells[0 + id]] == id) {
            this.cells[3131 + id] = this.cells[0 + id];
            this.cells[3232 + id] = this.cells[101 + id];
            setUnitType(id, (byte)69);
        } else {
            this.cells[6161 + id] = 3;
            setUnitType(id, (byte)87);
        }
    }

    final byte evaluateState(int id) {
        if (this.cells[1414 + id] >= 12) {
            if ((this.cells[7979 + id] & 2) > 0 && (this.cells[7777 + id] == 0 || this.cells[3535 + id] != 0 || this.cells[6565 + id] == 1)) {
                this.cells[7777 + id] = 0;
                return 5;
            }
            if (this.cells[3535 + id] != 0 || this.cells[6565 + id] == 1) {
                this.cells[7777 + id] = 0;
                return 1;
            }
            if (this.cells[7777 + id] > 0) {
                return 7;
            }
            return 0;
        }
        this.cells[7777 + id] = 0;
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

    /**
    Scans the target categories of the current unit and acts on the best target found. */
    private boolean chooseMove() {
        if ((game.currentTribe == 3 && scriptStep >= 5) || (game.currentTribe == 2 && scriptStep == 1)) {
            return false;
        }
        computeScanBounds(cells[0 + unit], cells[101 + unit], cells[4949 + unit]);
		bestPriority = 0;
		for (phase = side * (game.currentTribe == 3 ? 6 : 3); phase <= side * (game.currentTribe == 3 ? 6 : 3) + 2; phase++) {
			if (game.currentTribe == 3 && phase == 1) {
				continue;
			}
			bucketGroup = lookup[offsets[120] + phase];
			scanArea(cells[0 + unit], cells[101 + unit], (byte) 0, (byte) 0);
			if (bestPriority == lookup[offsets[119] + bucketGroup]) {
				break;
			}
		}
        if (bestPriority > 0) {
			if (!dirty && cells[2828 + unit] <= 9) {
				acted = acted && (lookup[offsets[122] + cells[2828 + unit]] < bestPriority || (chosenSlot / 10 > threshold && bestDist <= threshold));
			}
			cellValue = board[posY][posX];
			executeMove();
            return true;
        }
        return false;
    }

    private void evaluateAt(byte x, byte y, byte range) {
        computeScanBounds(x, y, range);
        bucketGroup = side;
        scanArea(x, y, alertSource, range);
    }

    private void computeScanBounds(byte x, byte y, byte radius) {
		bestDist = 0;
		minCellX = clamp(x - radius >> 4, 0, 5);
		maxCellX = clamp(x + radius >> 4, 0, 5);
		minCellY = clamp(y - radius >> 4, 0, 5);
		maxCellY = clamp(y + radius >> 4, 0, 5);
    }

    private void scanArea(byte x, byte y, byte mode, byte limit) {
		for (cellX = minCellX; cellX <= maxCellX; cellX++) {
			for (cellY = minCellY; cellY <= maxCellY; cellY++) {
				bucketSlot = bucketHeads[bucketGroup][cellY][cellX];
				while (bucketSlot >= 0) {
					entityId = bucketSlot + lookup[offsets[115] + bucketGroup];
					entityX = cells[rowOffsets[lookup[offsets[118] + bucketGroup]] + entityId] + ((bucketGroup != 2 && bucketGroup != 3) ? 0 : lookup[offsets[OFF_SITE_KINDS] + 104 + cells[8749 + entityId]] / 2);
					entityY = cells[rowOffsets[lookup[offsets[118] + bucketGroup] + 1] + entityId] + ((bucketGroup != 2 && bucketGroup != 3) ? 0 : lookup[offsets[OFF_SITE_KINDS] + 130 + cells[8749 + entityId]] / 2);
					deltaTileX = entityX - x;
					deltaTileY = entityY - y;
					scanDist = lookup[offsets[OFF_DISTANCE] + ((deltaTileX >= -12 && deltaTileX <= 12) ? 12 + deltaTileX : 0) * 25 + ((deltaTileY >= -12 && deltaTileY <= 12) ? 12 + deltaTileY : 0)] / 10;
					if (mode == 0) {
						if (cells[rowOffsets[lookup[offsets[117] + bucketGroup]] + entityId] > 0) {
							if ((bucketGroup <= 1 && (cells[7979 + entityId] & 1) != 0) || (bucketGroup == 4 && cells[2828 + unit] != 60 && cells[9601 + entityId] == 0)) {
								// not a valid target
							} else if (scanDist <= cells[((board[y][x] == unit ? 4949 : 1818)) + unit]) {
								entityPriority = bucketGroup < 2 && cells[1414 + entityId] < 12 ? 1 : lookup[offsets[119] + bucketGroup];
								if (bestPriority < entityPriority || (bestPriority == entityPriority && scanDist < bestDist)) {
									bestPriority = (byte) entityPriority;
									bestDist = scanDist;
									posX = (byte) entityX;
									posY = (byte) entityY;
									bestTarget = (byte) entityId;
								}
							}
						}
					} else if (scanDist <= limit && board[cells[101 + entityId]][cells[0 + entityId]] == entityId && cells[1919 + entityId] > 0 && cells[1414 + entityId] >= 12 && cells[6161 + entityId] == 0 && cells[2828 + entityId] > 9 && cells[2828 + entityId] != 59 && cells[2828 + entityId] != 87 && cells[2828 + entityId] != 50) {
						cells[6161 + entityId] = 4;
						cells[4747 + entityId] = mode;
					}
					bucketSlot = bucketNext[bucketGroup][bucketSlot];
				}
			}
		}
    }
	
    /**
    Sets up the per-step motion path of the current unit toward the given cell. */
    private void beginMotion(byte targetX, byte targetY, int speed, int power) {
		try {
			if (cells[5959 + unit] > 0) return;
			missileKind = lookup[offsets[77] + cells[6565 + unit]];
			deltaX = cells[3131 + unit] - targetX;
			deltaY = cells[3232 + unit] - targetY;
			if (lookup[offsets[OFF_DISTANCE] + ((deltaY >= -12 && deltaY <= 12) ? 12 + deltaY : 0) * 25 + ((deltaX >= -12 && deltaX <= 12) ? 12 + deltaX : 0)] / 10 > threshold) return;
			slotTotal = rowOffsets[shortTableStarts[1] + (deltaY > 0 ? deltaY : -deltaY) * 11 + (deltaX > 0 ? deltaX : -deltaX)];
			cells[5959 + unit] = (byte) ((slotTotal > lookup[offsets[159] + missileKind]) ? slotTotal / lookup[offsets[159] + missileKind] : 1);
			targetSpeed = 0;
			offsetY = 0;
			offsetX = 0;
			step = 0;
			cells[7878 + unit] = 9;
			if ((lookup[offsets[27] + cells[2828 + unit]] & 2) > 0) {
				if (cells[4747 + unit] > 100) {
					if ((cells[9557 + cells[4444 + unit]] & 0xFF) <= 7) {
						targetSpeed = lookup[offsets[179] + cells[9535 + cells[4444 + unit]]];
						targetDir = cells[9491 + cells[4444 + unit]];
						targetOffsetRow = 101;
					}
				} else if ((cells[2929 + cells[4444 + unit]] & 0xFF) <= 7) {
						targetSpeed = cells[1010 + cells[4444 + unit]] - cells[7777 + cells[4444 + unit]];
						targetDir = cells[606 + cells[4444 + unit]];
						targetOffsetRow = 2;
				}
				if (targetSpeed > 0) {
					cells[7878 + unit] = (byte) targetSpeed;
					offsetX = cells[rowOffsets[targetOffsetRow] + cells[4444 + unit]] + lookup[offsets[1] + 0 + targetDir] * 22 * cells[5959 + unit] / lookup[offsets[15] + (targetDir & 1) * 9 + targetSpeed];
					offsetY = cells[rowOffsets[targetOffsetRow + 1] + cells[4444 + unit]] + lookup[offsets[1] + 8 + targetDir] * 16 * cells[5959 + unit] / lookup[offsets[15] + (targetDir & 1) * 9 + targetSpeed];
				}
			}
			cells[5656 + unit] = (byte) ((deltaX * 22 + offsetX + (deltaX > 0 ? 1 : -1) * cells[5959 + unit] / 2) / cells[5959 + unit]);
			cells[5757 + unit] = (byte) ((deltaY * 16 + offsetY + (deltaY > 0 ? 1 : -1) * cells[5959 + unit] / 2) / cells[5959 + unit]);
			for (step = 0; step <= cells[5959 + unit]; step++) {
				game.foreMap[step][unit] = (byte) ((-lookup[offsets[159] + missileKind] * step * lookup[offsets[159] + missileKind] * step + slotTotal * lookup[offsets[159] + missileKind] * step) / rowOffsets[shortTableStarts[3] + missileKind * 8 + cells[606 + unit]] + speed - power * step / cells[5959 + unit]);
				game.frameIndices[step][unit] = (byte) (missileKind == 2 ? step & 1 : clamp(((slotTotal - 2 * lookup[offsets[159] + missileKind] * step - power * rowOffsets[shortTableStarts[3] + missileKind * 8 + cells[606 + unit]] / slotTotal) * -4) / rowOffsets[shortTableStarts[3] + missileKind * 8 + cells[606 + unit]] + 8, 0, 16));
			}
			cells[7676 + unit] = (byte) (lookup[offsets[OFF_DISTANCE] + (deltaY + 12) * 25 + deltaX + 12] % 10);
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
        if (scriptStep < lookup[offsets[OFF_EVENT_COUNT] + game.currentTribe]
                && lookup[offsets[OFF_EVENT_KIND] + lookup[offsets[OFF_EVENT_START] + game.currentTribe] + scriptStep] == 10
                && (action == 106 || (action == 19 && target > 50))) {
            collectCandidates(0, 0, 1);
            game.applyIndex(lookup[offsets[286] + lookup[offsets[OFF_EVENT_START] + game.currentTribe] + scriptStep]);
            scriptStep += 50;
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
			if (cellInfo[0] == 1 && cells[202 + cellInfo[2]] == 0 && cells[303 + cellInfo[2]] == 0) {
				if (cells[2929 + cellInfo[2]] < 106 || cells[2929 + cellInfo[2]] > 108) {
					cells[2929 + cellInfo[2]] = 42;
					cells[3030 + cellInfo[2]] = 0;
					cells[4646 + cellInfo[2]] = (byte) -(62 + (game.frameCounter & 1));
				}
			}
		}
		}
    }

    /**
    Resolves an attack at the given cell; returns true when the target was hit and survived. */
    private boolean tryAttackCell(int x, int y, int attackerSide, int unitType, int unitId, int mode, int power, int maxDist) {
        slotTotal = lookup[offsets[78] + 14 + unitType];
		step = unitType == 0 ? 10 : (unitType == 2 ? 0 : lookup[offsets[OFF_DISTANCE] + (12 + cells[rowOffsets[slotTotal + 1] + unitId] - y) * 25 + 12 + cells[rowOffsets[slotTotal] + unitId] - x] / 10);
		if (step <= maxDist && step > 0) {
			x = cells[rowOffsets[slotTotal] + unitId];
			y = cells[rowOffsets[slotTotal + 1] + unitId];
		}
		inspectCell(x, y, attackerSide & 1, 1);
        if (game.cheatThree && cellInfo[0] == 1 && cellInfo[2] <= 50) return false;
        if (lookup[offsets[78] + cellInfo[0]] == 127) return false;
		if (cells[rowOffsets[lookup[offsets[78] + cellInfo[0]]] + cellInfo[2]] <= 0) return false;
		if (attackerSide < 2 && cellInfo[3] == 0 && (cellInfo[0] == 1 || cellInfo[0] == 2)) return false;
		if (attackerSide == 0 && cells[0 + unit] - cells[0 + counters[0][17]] >= -4 && cells[0 + unit] - cells[0 + counters[0][17]] <= 4 && cells[101 + unit] - cells[101 + counters[0][17]] >= -4 && cells[101 + unit] - cells[101 + counters[0][17]] <= 4) power = power * 3 / 2;
		if (cellInfo[0] == 2) {
			if ((cells[9054 + cellInfo[2]] & 128) == 0) {
				alertSource = (byte) (unit + (attackerSide == 2 ? 101 : 0));
				side ^= 1;
				evaluateAt((byte) (cells[8383 + cellInfo[2]] + lookup[offsets[OFF_SITE_KINDS] + 104 + cellInfo[1]] / 2), (byte) (cells[8444 + cellInfo[2]] + lookup[offsets[OFF_SITE_KINDS] + 130 + cellInfo[1]] / 2), (byte) 8);
				side ^= 1;
			}
			cells[9054 + cellInfo[2]] |= 128;
			game.markTargetHit(cellInfo[2], true);
			power /= (power > 1 ? 2 : 1);
		}
        if (cellInfo[0] == 1 && (cells[7979 + cellInfo[2]] & 8) != 0) power /= (power > 1 ? 2 : 1);
        int damage;
        if ((damage = power / (step + 1)) < 1) return false;
        if (cellInfo[0] == 1 && cells[1919 + cellInfo[2]] > 0 && cells[1414 + cellInfo[2]] >= 12 && cells[6161 + cellInfo[2]] == 0 && cells[2828 + cellInfo[2]] > 9
                && cells[2828 + cellInfo[2]] != 59 && cells[2828 + cellInfo[2]] != 87 && cells[2828 + cellInfo[2]] != 50) {
            cells[6161 + cellInfo[2]] = 4;
            cells[4747 + cellInfo[2]] = (byte) unit;
        }
        if (cellInfo[0] == 1 || cellInfo[0] == 5) {
            game.combatStats.damageTotals[cellInfo[2] + (cellInfo[0] == 5 ? 101 : 0)] -= damage;
        }
        if (cellInfo[0] == 5 && attackerSide != 2 && cells[9601 + cellInfo[2]] <= 0) {
            cells[9447 + cellInfo[2]] = (byte) (19 + unit);
        }
        cells[rowOffsets[lookup[offsets[78] + cellInfo[0]]] + cellInfo[2]] -= damage;
        if (cells[rowOffsets[lookup[offsets[78] + cellInfo[0]]] + cellInfo[2]] <= 0) {
            performAction(lookup[offsets[78] + cellInfo[0]], x, y, cellInfo[2]);
            return false;
        }
        if (cellInfo[0] == 2) {
            mode = x - cells[8383 + cellInfo[2]] + (y - cells[8444 + cellInfo[2]] << 4);
        }
        game.showHitEffect(cellInfo[2], lookup[offsets[178] + cellInfo[0]], mode, clamp(52 + (damage / 4) * 3 + game.nextRandom(255, 3), 52, 61));
        if (cellInfo[0] == 1 && cellInfo[2] <= 50) {
            if (cells[1414 + cellInfo[2]] < 12) {
                triggerHint((byte) 16, (byte) counters[0][17], cellInfo[2]);
            } else if (cooldowns[0] < 0) {
                cooldowns[0] = 0;
                game.queueCommand((byte) 7, (byte) x, (byte) y, (byte) 0);
            } else if (attackerSide == 2 && cells[2828 + cellInfo[2]] != 2 && cells[2828 + cellInfo[2]] != 7) {
                posX = (byte) x;
                posY = (byte) y;
                triggerHint((byte) 5, cellInfo[2], cellInfo[2]);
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


    private void assignTarget() {
        if (unit == counters[side][17]) {
            cells[3434 + unit] = 1;
            return;
        }
        candidate = 1 + 30 * side;
        while (candidate <= 30 * (1 + side)) {
            if (cells[8749 + candidate] == 2 && cells[8627 + candidate] == 0
                    && cells[8810 + candidate] < lookup[offsets[OFF_SITE_KINDS] + 26 * (cells[9115 + candidate] - 1) + 2]) {
                cells[3434 + unit] = (byte) candidate;
                cells[8810 + candidate]++;
                return;
            }
            candidate++;
        }
    }

    final void releaseTarget(int unitId) {
        byte owner;
        if ((owner = cells[3434 + unitId]) > 0) {
            int target = (cells[8627 + owner] == 0 ? 8810 : 9237) + owner;
            cells[target]--;
            cells[3434 + unitId] = 0;
        }
    }

    private boolean updateMovementCheck() {
        if (cells[6666 + unit] >= (side == 0 ? 125 : 50)) {
            cells[6666 + unit] = 0;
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
                cells[6464 + unit] = 69;
                cells[3030 + unit] = 20;
                cells[6262 + unit] = cells[3131 + unit] = cells[0 + unit];
                cells[6363 + unit] = cells[3232 + unit] = cells[101 + unit];
            }
            if (cells[1414 + unit] == 12 || cells[1414 + unit] == 35) {
                game.applyByteMode((byte) unit);
            }
        }
        if (cells[1414 + unit] == 11 && board[cells[101 + unit]][cells[0 + unit]] != unit && cells[1313 + unit] >= 0) {
            cells[6161 + unit] = 3;
            setUnitType(unit, (byte) 59);
        }
        if (!updateCombat()) {
            return false;
        }
        if ((cells[7979 + unit] & 8) > 0) {
            cells[8181 + unit]++;
            if (cells[8181 + unit] >= 120) {
                cells[8181 + unit] = 0;
                cells[7979 + unit] = (byte) (cells[7979 + unit] & 247);
            }
        }
        return true;
    }

    private boolean updateCombat() {
        if (cells[1414 + unit] >= 12 && game.frameCounter >= rowOffsets[shortTableStarts[4] + game.currentTribe]) {
            if (lookup[offsets[41] + cells[6464 + unit]] == 9 && (game.frameCounter & 63) == (unit & 63)) {
                if (cells[2020 + unit] < 100) {
                    cells[2020 + unit]++;
                }
            } else if (lookup[offsets[50] + cells[2828 + unit]] < 127 && game.frameCounter % (lookup[offsets[50] + cells[2828 + unit]] * (1 + 4 * side)) <= 3) {
                if (cells[2020 + unit] > 0) {
                    cells[2020 + unit]--;
                } else {
                    adjustResource(unit, -1);
                }
                if (cells[2020 + unit] <= 5 && game.enemyDead && (cells[7979 + unit] & 64) != 0) {
                    triggerHint((byte) 14, unit, unit);
                }
            }
            moveDelta = (cells[2929 + unit] & 255) <= 14 ? lookup[offsets[170] + cells[2929 + unit]]
                    : lookup[offsets[52] + cells[2828 + unit]];
            if (moveDelta < 127 && game.frameCounter % (moveDelta * (1 + 4 * side)) <= 3) {
                if (cells[2121 + unit] > 0) {
                    cells[2121 + unit]--;
                } else {
                    adjustResource(unit, -1);
                }
                if (cells[2121 + unit] <= 5 && game.enemyDead && (cells[7979 + unit] & 64) != 0) {
                    triggerHint((byte) 15, unit, unit);
                }
            }
            if (!checkDeath()) {
                return false;
            }
        }
        if (cells[7373 + unit] > 1 && lookup[offsets[41] + cells[6464 + unit]] == 11) {
            if (game.frameCounter % (46 - cells[7373 + unit] * 3) <= 3) {
                adjustResource(unit, 2);
            }
        } else if ((game.frameCounter & 127) == (unit & 15)) {
            if ((cells[7979 + unit] & 4) == 0 && cells[2020 + unit] > 0 && cells[2121 + unit] > 0) {
                adjustResource(unit, 1);
            }
        } else if ((cells[7979 + unit] & 4) > 0 && (game.frameCounter & 31) == (unit & 15)) {
            adjustResource(unit, -1);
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
            cells[6161 + unit] = 2;
            cells[6767 + unit] = cells[1919 + unit] = 1;
            cells[8282 + unit] = (byte) (cells[8282 + unit] | 128);
        }
        return true;
    }

    private void computeScore() {
        if (game.frameCounter < rowOffsets[shortTableStarts[4] + game.currentTribe]) {
            return;
        }
        bestValue2 = cells[505 + unit] + lookup[offsets[51] + cells[2828 + unit]] + (lookup[offsets[51] + cells[2828 + unit]] < 0 && cells[3434 + unit] < 1 ? -3 : 0) - (cells[2121 + unit] < 20 ? 1 : 0) - (cells[2020 + unit] < 20 ? 1 : 0) + (cells[4646 + unit] >= 0 && cells[2828 + unit] != 92 && cells[2828 + unit] != 93 && cells[2828 + unit] != 106 ? lookup[offsets[OFF_SITE_KINDS] + 26 * (21 + cells[9115 + cells[4444 + unit]] - 1) + cells[8749 + cells[4444 + unit]]] : (byte) 0);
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
            cells[8080 + unit] = 0;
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
        recruitSite = 1 + 30 * side;
        while (recruitSite <= 30 * (1 + side)) {
            if (cells[8505 + recruitSite] != 0 && cells[8749 + recruitSite] == 2 && cells[8627 + recruitSite] == 0 && cells[8932 + recruitSite] <= 3) {
                if (side == 0) {
                    if (cells[9237 + recruitSite] < 9) {
                        if (cells[9237 + recruitSite] >= 3) {
                            cells[9237 + recruitSite]++;
                        }
                        recruitSite++;
                        continue;
                    }
                } else if (cells[8383 + recruitSite] >= game.cursorCol - 1 && cells[8444 + recruitSite] >= game.cursorRow - 1 && cells[8383 + recruitSite] <= game.cursorCol + game.viewWidth && cells[8444 + recruitSite] <= game.cursorRow + game.viewHeight) {
                    recruitSite++;
                    continue;
                } else {
                    counters[side][18] = 0;
                    if (side == 1 && intruder > 0) {
                        return;
                    }
                    unit = 1 + 50 * side;
                    bestValue2 = 0;
                    while (unit <= 50 * (1 + side)) {
                        if (cells[1919 + unit] > 0 && cells[1414 + unit] >= 12) {
                            bestValue2 |= 1 + cells[1515 + unit];
                        }
                        unit++;
                    }
                    if (bestValue2 != 3) {
                        return;
                    }
                }
                cells[9237 + recruitSite] = 0;
                unit = game.createUnit((byte) side, cells[8383 + recruitSite], cells[8444 + recruitSite], (byte) 2, (byte) (side == 0 ? 0 : lookup[offsets[212 + game.baseSpeed] + game.currentTribe] / 4));
                if (unit < 1) {
                    return;
                }
                cells[4444 + unit] = (byte) recruitSite;
                cells[8932 + recruitSite]++;
                buildCandidates();
                cells[4545 + unit] = cells[8993 + recruitSite];
                cells[8993 + recruitSite] = (byte) unit;
                cells[1313 + unit] = -3;
                cells[2929 + unit] = 71;
                cells[3030 + unit] = 0;
                cells[2828 + unit] = 59;
                if (side != 1) {
                    recruitSite++;
                    continue;
                }
                return;
            }
            recruitSite++;
        }
    }

    final void updateUnits() {
        if (game.frameCounter % 10 == 0) {
            rebuildBuckets();
        }
        try {
            updateHintTimers();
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
                        cells[9054 + unit] &= 127;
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
                                cells[1313 + scanIndex] = 1;
                            }
                            if (cells[1313 + scanIndex] == 1 && budget == 3) {
                                cells[1313 + scanIndex] = 2;
                            }
                        }
                        if (chosenSlot >= 12 && cells[8505 + unit] >= lookup[offsets[OFF_SITE_KINDS] + 182 + cells[9237 + unit]] && cells[8932 + unit] == 0) {
                            game.spawnEntity((byte) side, cells[9237 + unit], cells[8383 + unit], cells[8444 + unit], 1, true, unit);
                            game.applyPair(unit, 0);
                            cells[9237 + unit] = 0;
                            countTable[0][scanIndex] = 0;
                        }
                        if ((chosenSlot >= 12 || cells[8627 + unit] != 0) && (game.frameCounter & 15) == (unit & 15)) {
                            dashHere();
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
            } else if (chosenSlot >= 12 && cells[8505 + unit] >= lookup[offsets[OFF_SITE_KINDS] + 182 + cells[9237 + unit]]) {
                switch (side) {
                    case 0:
                        cells[2828 + bestValue2] = 87;
                        cells[6161 + bestValue2] = 3;
                        break;
                    case 1:
                        cells[6161 + bestValue2] = 2;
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
                    attackSlots[2][scanIndex] = 0;
                    bs[idx] = 0;
                }
                if (attackSlots[2][scanIndex] == 0) {
                    setUnitType(bestValue2, (byte) 99);
                    cells[6161 + bestValue2] = 3;
                }
            } else if (countTable[1][scanIndex] < lookup[offsets[80] + cells[9237 + unit]] && chosenSlot >= 12 || (chosenSlot == 4 && counters[side][0] < 40 && cells[2828 + bestValue2] == 66)) {
                cells[6161 + bestValue2] = 3;
                if (chosenSlot >= 12) {
                    setUnitType(bestValue2, lookup[offsets[81] + lookup[offsets[82] + cells[9237 + unit]] + countTable[1][scanIndex]]);
                } else {
                    if (cells[3636 + bestValue2] > 0 && (cells[3535 + bestValue2] == 1 || cells[3535 + bestValue2] == 5 || cells[3535 + bestValue2] == 6 || cells[3535 + bestValue2] == 7)) {
                        setUnitType(bestValue2, (byte) 54);
                        cells[6161 + bestValue2] = 0;
                    } else {
                        setUnitType(bestValue2, (byte) 37);
                    }
                }
            }
            if (cells[8749 + unit] == 6 || cells[8749 + unit] == 16 && cells[9237 + unit] == 6) {
                if (cells[6161 + bestValue2] == 3) {
                    cells[6161 + bestValue2] = 0;
                    if (applyCost(cells[2828 + bestValue2], false, bestValue2)) {
                        if (cells[8749 + unit] == 16) {
                            countTable[1][scanIndex]++;
                        }
                        toggleStance(false);
                        return;
                    }
                    movingUp = true;
                    if (cells[8749 + unit] != 6 && cells[8505 + unit] < lookup[offsets[83] + lookup[offsets[84] + cells[9237 + unit]] + countTable[1][scanIndex]]) {
                        movingUp = false;
                    }
                    toggleStance(movingUp);
                    return;
                }
                toggleStance(false);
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
        for (int member = 1 + 50 * side; member <= 50 * (1 + side); member++) {
            if (cells[1919 + member] > 0 && cells[4444 + member] == unit && cells[4646 + member] < 0 && cells[1313 + member] == -1 && (member != cells[8810 + unit] || cells[8749 + unit] == 2 && cells[8627 + unit] == 0)) {
                colIndex++;
            }
        }
        cells[8932 + unit] = (byte) colIndex;
    }

    private void releaseSlot() {
        if ((cells[9054 + unit] & 1) == 0) {
            game.applyPair(unit, 0);
            if (cells[8627 + unit] == 1) {
                cells[9115 + unit]++;
            }
        }
        cells[9054 + unit] &= 254;
        cells[8627 + unit] = 0;
        cells[8810 + unit] = cells[9237 + unit];
        cells[9237 + unit] = 0;
        attackSlots[0][scanIndex] = 0;
        game.applyCount(unit);
    }

    final boolean addTarget(byte unit) {
        slotEntry = 0;
        while (slotEntry < 10) {
            if (countTable[0][slotEntry] < 1) {
                countTable[0][slotEntry] = (byte) unit;
                countTable[1][slotEntry] = 0;
                cells[9298 + unit] = 0;
                return true;
            }
            slotEntry++;
        }
        return false;
    }

    final boolean addAttacker(byte unit) {
        slotEntry = 0;
        while (slotEntry < 20) {
            if (attackSlots[0][slotEntry] < 1) {
                attackSlots[0][slotEntry] = (byte) unit;
                attackSlots[1][slotEntry] = 0;
                attackSlots[2][slotEntry] = 0;
                cells[9237 + unit] = cells[8810 + unit];
                cells[8810 + unit] = 0;
                cells[9298 + unit] = 0;
                if (cells[8749 + unit] == 2) {
                    releasePair(unit);
                }
                return true;
            }
            slotEntry++;
        }
        return false;
    }

    private void dashHere() {
        if (side == 0 && game.enemyVisible) return;
        if (side == 1 && intruder > 0) return;
        entryRank = cells[8627 + unit] == 0
                ? lookup[offsets[OFF_SITE_KINDS] + (cells[9115 + unit] - 1) * 26 + cells[8749 + unit]]
                : lookup[offsets[OFF_SITE_KINDS] + 26 * 19 + cells[8749 + unit]];
        if (cells[9298 + unit] < cells[8932 + unit] && cells[8810 + unit] > 0)
            cells[9298 + unit] = cells[8932 + unit];
        if (cells[9298 + unit] >= entryRank) return;

        for (recruit = side * 50 + 1; recruit <= (side + 1) * 50; recruit++) {
            if (cells[9298 + unit] >= entryRank) break;

            if (side == 0
                    && (cells[2828 + recruit] == 'E' || (cells[2828 + recruit] == 'T' && cells[3939 + recruit] == 'E'))
                    && cells[6161 + recruit] == 0
                    && lookup[offsets[42] + lookup[offsets[41] + cells[6464 + recruit]]] == 2) {
                // eligible unit on side 0
            } else if (side == 1
                    && unitPosts[recruit - side * 50 - 1] < lookup[offsets[242] + game.currentTribe]
                    && lookup[offsets[42] + lookup[offsets[41] + cells[6464 + recruit]]] != 2) {
                // eligible unit on side 1
            } else {
                continue;
            }

            int targetUnit;
            if (side == 0 && (targetUnit = -board[cells[6363 + recruit]][cells[6262 + recruit]]) > side * 30
                    && targetUnit <= (side + 1) * 30
                    && (cells[8749 + targetUnit] >= 12 || cells[8627 + targetUnit] != 0)) {
                // the unit standing on that cell is still busy; leave it
            } else {
                cells[6262 + recruit] = cells[3131 + recruit] = cells[8383 + unit];
                cells[6363 + recruit] = cells[3232 + recruit] = cells[8444 + unit];
                cells[6464 + recruit] = cells[2828 + recruit] = 'M';
                cells[6161 + recruit] = 3;
                cells[9298 + unit]++;
                if (board[cells[101 + recruit]][cells[0 + recruit]] != recruit) cells[2828 + recruit] = 'W';
            }
        }
    }

    final void releaseSlot(int value) {
        for (entryRank = 0; entryRank < 10; entryRank++) {
            if (countTable[0][entryRank] == value) {
                countTable[0][entryRank] = 0;
            }
        }
    }

    /** Switches unit bestValue2 into or out of its stance action (115 while entering, 113 once held, 116 when leaving). */
    private void toggleStance(boolean entering) {
        if (entering) {
            setUnitType(bestValue2, (byte) 78);
            if (cells[2929 + bestValue2] != 115 && cells[2929 + bestValue2] != 113) {
                cells[2929 + bestValue2] = 115;
                cells[3030 + bestValue2] = -1;
                cells[1313 + bestValue2] = 1;
                return;
            }
            if (cells[3030 + bestValue2] == game.frameOffsets[4][cells[2929 + bestValue2] & 0xFF] - 1) {
                cells[2929 + bestValue2] = 113;
                return;
            }
        } else {
            if (cells[2929 + bestValue2] == 115 || cells[2929 + bestValue2] == 113) {
                cells[2929 + bestValue2] = 116;
                cells[3030 + bestValue2] = -1;
                return;
            }
            if (cells[3030 + bestValue2] == game.frameOffsets[4][cells[2929 + bestValue2] & 0xFF] - 1) {
                setUnitType(bestValue2, (byte) 56);
            }
        }
    }

    final void spawnTick() {
        try {
            if (lookup[offsets[202] + game.currentTribe] > 0
                    && game.frameCounter % (lookup[offsets[204] + game.currentTribe] * 40) == 10) {
                if (game.currentTribe == 4 && game.frameCounter <= 5000) {
                    // mode 4 holds its reinforcements back early on
                } else {
                    // random spawn group; fall back to the first one below its cap
                    side = game.nextRandom(0xFFFFFF, lookup[offsets[202] + game.currentTribe]);
                    if (game.extraBytes[side] >= lookup[offsets[205] + game.currentTribe]) {
                        for (side = 0; side < lookup[offsets[202] + game.currentTribe]; side++) {
                            if (game.extraBytes[side] < lookup[offsets[205] + game.currentTribe]) break;
                        }
                    }
                    if (side < lookup[offsets[202] + game.currentTribe]) {
                        unit = game.nextRandom(0xFFFFFF, 100);
                        for (bestValue2 = 0; bestValue2 < 3 && unit >= lookup[offsets[185] + (lookup[offsets[201] + game.currentTribe] + side) * 3 + bestValue2]; bestValue2++) {
                        }
                        unit = 0;
                        scanCells(1, 10, lookup[offsets[199] + lookup[offsets[201] + game.currentTribe] + side], lookup[offsets[200] + lookup[offsets[201] + game.currentTribe] + side]);
                        game.addUnit(bestValue2, cells[3131], cells[3232], side);
                        if (game.currentTribe == 4 && game.extraBytes[0] > 1 && game.nextRandom(0xFFFFFF, 10) < game.extraBytes[0]) {
                            for (unit = 0; unit < 22; unit++) {
                                if (cells[9469 + unit] == 0) cells[9469 + unit] = 2;
                            }
                            game.extraBytes[0] = 0;
                        }
                    }
                }
            }

            for (unit = 0; unit < 22; unit++) {
                if (cells[9513 + unit] > 0) {
                    advance();
                    stepPath();
                }
            }
        } catch (Exception e) {
        }
    }

    private void advance() {
        cells[9579 + unit]++;
        if (cells[9579 + unit] >= game.frameOffsets[4][cells[9557 + unit] & 0xFF]) {
            cells[9579 + unit] = 0;
            if (cells[9557 + unit] == 37 + cells[9535 + unit])
                tryAttackCell(cells[9359 + unit] + lookup[offsets[1] + cells[9491 + unit]],
                        cells[9381 + unit] + lookup[offsets[1] + 8 + cells[9491 + unit]], 2,
                        cells[9601 + unit] > 0 ? 1 : 2, cells[9601 + unit] > 0 ? cells[9601 + unit] : -cells[9601 + unit],
                        0, lookup[offsets[182] + cells[9535 + unit]] * (2 + game.nextRandom(0xFF, 3)) / 4, 0);
        }
        if (cells[9403 + unit] == 0 && cells[9425 + unit] == 0) {
            cells[9623 + unit] = 0;

            if (cells[9447 + unit] > 5) {
                if (cells[9447 + unit] > 19) {
                    cells[9447 + unit] -= 19;
                    setTarget(cells[0 + cells[9447 + unit]], cells[101 + cells[9447 + unit]], cells[9447 + unit], 0);
                } else {
                    chooseTarget(false);
                    cells[9557 + unit] = (byte) (10 + cells[9535 + unit]);
                    cells[9579 + unit] = 0;
                }
                cells[9447 + unit] = 0;
            } else if ((game.frameCounter % lookup[offsets[179] + cells[9535 + unit]] == 0
                    || (cells[9557 + unit] & 0xFF) <= 7)
                    && (game.currentTribe != 3 || scriptStep < 5))
            {
                scanCells(6, 6, cells[9359 + unit], cells[9381 + unit]);
                if (cells[9601 + unit] != 0) {
                    if (cells[9601 + unit] > 0) {
                        if (cells[1919 + cells[9601 + unit]] > 0
                                && board[cells[101 + cells[9601 + unit]]][cells[0 + cells[9601 + unit]]] == cells[9601 + unit]) {
                            cells[9645 + unit] = cells[0 + cells[9601 + unit]];
                            cells[9667 + unit] = cells[101 + cells[9601 + unit]];
                            cells[9689 + unit] = 0;
                            if (evaluateDistance(cells[9359 + unit], cells[9381 + unit], 101) > 59
                                    && (game.currentTribe != 3 || scriptStep != 4)) {
                                // target too far away: drop it and stay put
                                cells[9601 + unit] = 0;
                                cells[9645 + unit] = cells[9359 + unit];
                                cells[9667 + unit] = cells[9381 + unit];
                            }
                        } else cells[9601 + unit] = 0;
                    } else if (cells[8505 + -cells[9601 + unit]] <= 0)
                        cells[9601 + unit] = 0;
                }
            }

            chosenSlot = evaluateDistance(cells[9359 + unit], cells[9381 + unit], 101);
            handleMovement();
        } else cells[9557 + unit] = (byte) (2 + cells[9535 + unit]);
    }

    private void handleMovement() {
        if (chosenSlot / 10 - (cells[9601 + unit] != 0 ? 1 : 0) > 0) {

            if (cells[9711 + unit] >= cells[9689 + unit]) {
                // path used up: search a new one
                if (game.frameCounter % lookup[offsets[179] + cells[9535 + unit]] == 0 ||
                        cells[9601 + unit] != 0) {
                    cells[9689 + unit] = cells[9711 + unit] = 0;
                    cells[9689 + unit] = searchPath(cells[9381 + unit], cells[9359 + unit], cells[9667 + unit], cells[9645 + unit], 0, 101);
                    if (cells[9689 + unit] == 0 && dirtyFlags[2]) {
                        chooseTarget(false);
                    }
                }
                if (cells[9557 + unit] > 7 || cells[9711 + unit] >= cells[9689 + unit]) {
                    cells[9557 + unit] = (byte) (10 + cells[9535 + unit]);
                    cells[9579 + unit] = 0;
                }
            }
            if (cells[9711 + unit] < cells[9689 + unit]) {

                if (board[creaturePaths[1][unit][cells[9711 + unit]]][creaturePaths[0][unit][cells[9711 + unit]]] != 0) {
                    // next step is blocked: drop the path
                    cells[9689 + unit] = cells[9711 + unit] = 0;
                    cells[9557 + unit] = (byte) (10 + cells[9535 + unit]);
                    cells[9579 + unit] = 0;
                } else {
                    cells[9491 + unit] = lookup[offsets[4] + (creaturePaths[0][unit][cells[9711 + unit]] - cells[9359 + unit] + 1) * 3
                            + creaturePaths[1][unit][cells[9711 + unit]] - cells[9381 + unit] + 1];
                    cells[9557 + unit] = (byte) (2 + cells[9535 + unit]);
                    // reserve the cell being entered
                    board[cells[9381 + unit] + lookup[offsets[1] + 8 + cells[9491 + unit]]]
                            [cells[9359 + unit] + lookup[offsets[1] + cells[9491 + unit]]] = -128;
                    cells[9711 + unit]++;
                    cells[9447 + unit] = 0;
                    return;
                }
            }
        } else {
            if ((cells[9557 + unit] & 0xFF) <= 7) cells[9579 + unit] = 0;
            if (cells[9579 + unit] == 0) {
                if (cells[9447 + unit] == 0) chooseCreatureAction();
                if (cells[9601 + unit] == 0 && cells[9447 + unit] < 19) {
                    cells[9447 + unit]++;
                    return;
                }
                cells[9447 + unit] = 0;
                cells[9491 + unit] = (byte) (chosenSlot % 10);
            }
        }
    }

    private void stepPath() {
        if ((cells[9557 + unit] & 0xFF) <= 7) {
            bestValue2 = cells[9491 + unit] & 1;
            cells[9623 + unit]++;
            cells[9403 + unit] = lookup[offsets[5 + bestValue2] + lookup[offsets[12 + bestValue2 * 2] + lookup[offsets[179] + cells[9535 + unit]]]
                    + (lookup[offsets[15] + bestValue2 * 9 + lookup[offsets[179] + cells[9535 + unit]]] + cells[9623 + unit] * lookup[offsets[1] + cells[9491 + unit]]) % lookup[offsets[15] + bestValue2 * 9 + lookup[offsets[179] + cells[9535 + unit]]]];
            cells[9425 + unit] = lookup[offsets[7 + bestValue2] + lookup[offsets[12 + bestValue2 * 2] + lookup[offsets[179] + cells[9535 + unit]]]
                    + (lookup[offsets[15] + bestValue2 * 9 + lookup[offsets[179] + cells[9535 + unit]]] + cells[9623 + unit] * lookup[offsets[1] + 8 + cells[9491 + unit]]) % lookup[offsets[15] + bestValue2 * 9 + lookup[offsets[179] + cells[9535 + unit]]]];
            if (cells[9623 + unit] == (lookup[offsets[15] + bestValue2 * 9 + lookup[offsets[179] + cells[9535 + unit]]] + 1) / 2) {
                // halfway through the step: move the unit to the next cell
                board[cells[9381 + unit]][cells[9359 + unit]] = 0;
                cells[9359 + unit] += lookup[offsets[1] + cells[9491 + unit]];
                cells[9381 + unit] += lookup[offsets[1] + 8 + cells[9491 + unit]];
                if ((lookup[offsets[15] + bestValue2 * 9 + lookup[offsets[179] + cells[9535 + unit]]] & 1) == 0 && lookup[offsets[1] + cells[9491 + unit]] < 0)
                    cells[9403 + unit] += 22;
                if ((lookup[offsets[15] + bestValue2 * 9 + lookup[offsets[179] + cells[9535 + unit]]] & 1) == 0 && lookup[offsets[1] + 8 + cells[9491 + unit]] < 0)
                    cells[9425 + unit] += 16;
                board[cells[9381 + unit]][cells[9359 + unit]] = (byte) (unit + 101);
            }
        }
    }

    /** Picks the next action of unit unit: a random one while it has no target,
     * otherwise the attack action.
     */
    private void chooseCreatureAction() {
        if (cells[9601 + unit] == 0) {
            cursor = game.nextRandom(0xFFFFFF, 100);
            cells[9557 + unit] = lookup[offsets[184] + (cursor / 50 * 3 + cells[9535 + unit])];
        } else cells[9557 + unit] = (byte) (37 + cells[9535 + unit]);
        if (game.currentTribe == 4 && cells[9469 + unit] == 2) {
            cells[9469 + unit] = 3;
        }
    }

    /** Chooses a new destination tile for unit unit.
     *
     * @param pacer when true, step along {@link #bestDistance} anywhere on the map;
     *              otherwise wander randomly around the unit's spawn point
     */
    private void chooseTarget(boolean pacer) {
        int roam = game.currentTribe == 3 && cells[9469 + unit] == 0 && cells[9359 + unit] <= 27 && cells[9359 + unit] >= 20 && cells[9381 + unit] <= 6 ? 0 : 1;
        cells[9689 + unit] = 0;
        cursor = game.nextRandom(0xFFFFFF, 63);
        bestValue2 = lookup[offsets[201] + game.currentTribe] + cells[9469 + unit];
        threshold = lookup[offsets[203] + game.currentTribe];

        cells[9645 + unit] = (byte) (roam == 0 ? cells[9359 + unit] : clamp(cells[9359 + unit] + (pacer ? lookup[offsets[1] + bestDistance] : (cursor & 7) - 4), pacer ? 0 : lookup[offsets[199] + bestValue2] - threshold, pacer ? game.mapWidth - 1 : lookup[offsets[199] + bestValue2] + threshold));
        cells[9667 + unit] = (byte) (roam == 0 ? cells[9381 + unit] : clamp(cells[9381 + unit] + (pacer ? lookup[offsets[1] + 8 + bestDistance] : (cursor >> 3 & 7) - 4), pacer ? 0 : lookup[offsets[200] + bestValue2] - threshold, pacer ? game.mapHeight - 1 : lookup[offsets[200] + bestValue2] + threshold));
        if (board[cells[9667 + unit]][cells[9645 + unit]] != 0 && roam != 0)
            scanCells(2, 127, cells[9645 + unit], cells[9667 + unit]);
    }

    final void updateUnits2() {
        for (colIndex = 0; colIndex < 50; colIndex++) {
            if (cells[9833 + colIndex] != 0) {
                if ((game.frameCounter & 0x7F) == 1 && cells[9833 + colIndex] == 6) {
                    if (cells[9883 + colIndex] > 0) cells[9883 + colIndex]--;
                } else if ((game.frameCounter & 0x1FF) == 1
                        && cells[9833 + colIndex] != 7 && cells[9883 + colIndex] < lookup[offsets[110] + cells[9833 + colIndex]]) {
                    cells[9883 + colIndex]++;
                }
                // each slot is updated on every eighth frame, staggered by index
                if ((game.frameCounter & 7) == (colIndex & 7)) updateStatus();

                for (bestValue2 = 0; bestValue2 <= 3; bestValue2++) {
                    if (cells[9883 + colIndex] <= (lookup[offsets[110] + cells[9833 + colIndex]] * lookup[offsets[85] + bestValue2]) / 10) {
                        if (cells[9933 + colIndex] != bestValue2) game.markVisible(cells[9733 + colIndex], cells[9783 + colIndex], 1, 1);
                        cells[9933 + colIndex] = (byte) bestValue2;
                        break;
                    }
                }
            }
        }

        if (updateThreats()) return;

        if (game.currentTribe == 4) {
            if (tryEmergencyAction()) return;
        } else if (tryTriggerEvent()) return;

        updateOrderState();
        runWaveTimer();

        if (game.currentTribe <= 4) {
            unit = lookup[offsets[302] + game.currentTribe] + stage;
            if (calmFrames >= 50
                    && unit < lookup[offsets[302] + game.currentTribe + 1]
                    && game.frameCounter >= lookup[offsets[299] + unit] * 100) {
                stage += game.frameCounter >= lookup[offsets[299] + unit + 1] * 100 ? 2 : 1;
                resetCounters();
                collectCandidates(0, 0, 3);
                game.applyIndex(lookup[offsets[301] + unit]);
            }
        }
    }

    private void updateStatus() {
        if (cells[9883 + colIndex] == 0) {
            if (cells[9833 + colIndex] == 7) {
                cells[9833 + colIndex] = 0;
                board[cells[9783 + colIndex]][cells[9733 + colIndex]] = 0;
                game.markVisible(cells[9733 + colIndex], cells[9783 + colIndex], 1, 1);
            }
            if (cells[9833 + colIndex] == 6) {
                cells[9833 + colIndex] = 7;
                cells[9883 + colIndex] = lookup[offsets[110] + 7];
                game.markVisible(cells[9733 + colIndex], cells[9783 + colIndex], 1, 1);
            }
            checkCollisions();
        }
    }

    /** Ages the recorded entries and flags the units around each live one.
     *
     * @return true when a skill was started and the caller must stop this update
     */
    private boolean updateThreats() {
        for (colIndex = 0; colIndex < 2; colIndex++) {
            for (bestValue2 = 0; bestValue2 < 5; bestValue2++) {
                if (game.recordTable[colIndex][bestValue2][2] < 0) break;
                if ((game.frameCounter & 7) == 0) game.recordTable[colIndex][bestValue2][2]++;
                if (game.recordTable[colIndex][bestValue2][2] >= 100) {
                    game.recordTable[colIndex][bestValue2][2] = -1;
                    continue;
                }
                // mark the units in the 3x3 area around the entry
                for (side = -1; side < 2; side++) {
                    for (unit = -1; unit < 2; unit++) {
                        tileX = game.recordTable[colIndex][bestValue2][0] + side;
                        tileY = game.recordTable[colIndex][bestValue2][1] + unit;
                        if (tileX >= 0 && tileX < game.mapWidth && tileY >= 0 && tileY < game.mapHeight) {
                            budget = board[tileY][tileX];
                            if (budget >= 1 && budget <= 100 && cells[1414 + budget] >= 12) {
                                cells[7979 + budget] |= 4;
                            }
                        }
                    }
                }
            }
        }

        if (game.currentTribe == 3
                || (game.currentTribe == 2 && scriptStep > 2)
                || (cells[1919 + counters[0][17]] != 0 && cells[1414 + counters[0][17]] >= 12)
                || game.canHeal) return false;
        if (counters[0][11] <= 0
                || scriptStep >= 50
                || game.actionCooldown != 0
                || calmFrames < 50) return false;
        for (unit = 1; unit <= 50; unit++) {
            if (cells[1919 + unit] <= 0
                    || cells[1414 + unit] < 12) continue;
            game.canHeal = true;
            game.beginSkill((byte) 18, (byte) unit, (byte) unit);
            return true;
        }
        return false;
    }

    /**
     * @return {@code true} when an action was started and the caller must
     *     leave {@code updateUnits2} immediately
     */
    private boolean tryEmergencyAction() {
        if (cells[1919 + counters[0][17]] <= 0 || cells[1414 + counters[0][17]] < 12)
            return false;

        // one-time action, guarded by bit 0x40 of levelFlags
        if ((game.bonusTable[1][0][67] & 0x100) != 0
                && (levelFlags & 0x40) == 0
                && calmFrames >= 50) {
            collectCandidates(counters[0][17], 0, 1);
            game.applyIndex(51);
            levelFlags |= 0x40;
            return true;
        }

        // phases 1 and 2 fire once each after their frame threshold, then move past 50
        if (scriptStep > 0 && scriptStep < 3
                && game.frameCounter >= 3000 + scriptStep * 7000
                && calmFrames >= 50) {
            rankCandidates(false);
            for (bucket = 0; bucket < 4; bucket++) {
                game.enemyBytes[bucket + 1] = candidates[bucket][0] != 0
                        ? candidates[bucket][0]
                        : candidates[0][0];
            }
            game.applyIndex(scriptStep == 1 ? 53 : 54);
            scriptStep += 50;
            return true;
        }
        return false;
    }

    private boolean tryTriggerEvent() {
        if (scriptStep < lookup[offsets[OFF_EVENT_COUNT] + this.game.currentTribe] && (this.game.currentTribe == 3 || cells[1919 + counters[0][17]] > 0 && cells[1414 + counters[0][17]] >= 12)) {
            abilities = lookup[offsets[OFF_EVENT_KIND] + lookup[offsets[OFF_EVENT_START] + this.game.currentTribe] + scriptStep];
            if (counters[1][11] <= 0 && abilities == 3 && bonus == 1000000) {
                bonus = this.game.frameCounter;
            }

            if (abilities >= 3 && abilities <= 9) {
                if (abilities == 7) {
                    if (this.game.currentTribe == 3 && scriptStep == 2 && calmFrames < 50) return false;
                    entryIndex = 1;

                    while (entryIndex <= 50) {
                        if (cells[1919 + entryIndex] > 0 && cells[1414 + entryIndex] >= 12 && cells[202 + entryIndex] == 0 && cells[303 + entryIndex] == 0) {
                            applyBonus(entryIndex, 0, cells[0 + entryIndex], cells[101 + entryIndex]);
                            if (scriptStep >= 50) {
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
                        jobType = (byte) (abilities == 4 ? 3 : 0);
                    }

                    if (abilities == 8) {
                        this.game.applyPairB(58, 30);
                        this.game.animPhase = 1;
                        spawnGroup(3, 57, 30, (byte) 0, (byte) 9);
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
                        spawnGroup(8, 21, 72, (byte) 1, (byte) 3);
                        spawnGroup(8, 21, 75, (byte) 1, (byte) 3);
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

                    this.game.applyIndex(lookup[offsets[286] + lookup[offsets[OFF_EVENT_START] + this.game.currentTribe] + scriptStep]);
                    scriptStep += 50;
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
                    if (scriptStep < 2) {
                        scriptStep = 2;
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
        if ((this.game.animFrame2 & 1) == 1 && this.game.currentTribe < 2 && timedWaveIndex < lookup[offsets[294] + scriptStep] && !this.game.canHeal) {
            if (timedWaveClock < 120 - lookup[offsets[298] + timedWaveIndex]) {
                switch (lookup[offsets[296] + timedWaveIndex]) {
                    case 1:
                        for (unit = 1; unit <= 30; ++unit) {
                            if (!this.game.dirty && cells[8505 + unit] > 0 && cells[8749 + unit] == lookup[offsets[297] + timedWaveIndex]) {
                                timedWaveClock = (byte) (120 - lookup[offsets[298] + timedWaveIndex]);
                                break;
                            }
                        }
                        if (timedWaveClock < 120 - lookup[offsets[298] + timedWaveIndex]) {
                            timedWaveClock = 0;
                        }
                        break;
                    case 2:
                        for (unit = 1; unit <= 50; ++unit) {
                            if (cells[1919 + unit] > 0 && lookup[offsets[41] + cells[2828 + unit]] == lookup[offsets[297] + timedWaveIndex]) {
                                timedWaveClock = (byte) (120 - lookup[offsets[298] + timedWaveIndex]);
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                    case 4:
                        if (counters[1][11] == 0 && this.game.enemyVisible) {
                            timedWaveClock = (byte) (120 - lookup[offsets[298] + timedWaveIndex]);
                        }
                }
            }

            if ((this.game.frameCounter & 7) == 0) {
                ++timedWaveClock;
            }

            if (timedWaveClock >= (lookup[offsets[296] + timedWaveIndex] == 0 ? lookup[offsets[298] + timedWaveIndex] : 120)) {
                timedWaveClock = 0;
                collectCandidates(0, 0, 3);
                this.game.applyIndex(lookup[offsets[295] + timedWaveIndex]);
                ++timedWaveIndex;
                if (timedWaveIndex == 11) {
                    nextWaveFrame = this.game.frameCounter + 500;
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
        if (this.game.phase == 1 && calmFrames < 50) {
            this.game.spawnCount = 2;
        } else if (!this.game.enemyVisible && !this.game.enemyDead && (waveWaypoint < 0 || waveWaypoint != lookup[offsets[236] + lookup[offsets[238] + this.game.currentTribe] + waveRoute] - 1) || this.game.phase != 1) {
            this.game.spawnCount = 0;
        } else {
            this.game.spawnCount = 1;
        }

    }

    private void checkCollisions() {
        for (side = 0; side < 2; ++side) {
            for (unit = side * 50 + 1; unit <= (side + 1) * 50; ++unit) {
                if (cells[3232 + unit] == cells[9783 + colIndex] && (cells[3131 + unit] == cells[9733 + colIndex] || cells[2828 + unit] == 13) && cells[2828 + unit] >= 10 && cells[2828 + unit] <= 16) {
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

    private boolean findNearestTarget(boolean nearUnit) {
        byte bx = 0;
        byte by = 0;
        bestDistance = 12;
        entryIndex = 0;

        while (entryIndex < 50) {
            if (cells[9833 + entryIndex] != 0) {
                this.posX = (byte) (cells[9733 + entryIndex] - cells[(nearUnit ? 0 : 6262) + unit]);
                this.posY = (byte) (cells[9783 + entryIndex] - cells[(nearUnit ? 101 : 6363) + unit]);
                this.distance = (byte) (lookup[offsets[OFF_DISTANCE] + (this.posY > -12 && this.posY < 12 ? 12 + this.posY : 0) * 25 + (this.posX > -12 && this.posX < 12 ? 12 + this.posX : 0)] / 10);
                if (this.distance <= (nearUnit ? cells[4949 + unit] : 9) && this.distance < bestDistance && isBlocked((byte) (-entryIndex - 61))) {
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

    private int linkAssignedUnits(int callerUnit) {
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

        return callerUnit;
    }

    private void processAssignment(boolean deliver) {
        orderIndex = 0;

        while (orderIndex < 10) {
            if (this.game.buildingData[side][orderIndex][11] > 0 && unit == cells[8810 + this.game.buildingData[side][orderIndex][11]]) {
                orderSlot = this.game.buildingData[side][orderIndex][10];
                if (!deliver) {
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
                        ++levelFlags;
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

    private void clearOrdersFor(int owner, int target) {
        for (byte b = 0; b < 30 && this.game.inventory[owner][0][b] != 0; ++b) {
            if (this.game.inventory[owner][2][b] == target && this.game.inventory[owner][1][b] != 3) {
                this.game.inventory[owner][2][b] = -2;
            }
        }
    }

    private void spawnReinforcements() {
        if (scriptStep >= 50) {
            return;
        }

        postCount = lookup[offsets[220] + this.game.currentTribe];
        budget = lookup[offsets[216] + this.game.currentTribe] * 500;
        if (counters[side][11] > 0 && intruder < 1) {
            updateWaves();
        }

        updateDefenses();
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

                        if (this.game.frameCounter > budget / 3 && (levelFlags & 63) < lookup[offsets[268] + this.game.currentTribe]) {
                            orderSlot = 2;

                            while (orderSlot < 5) {
                                this.game.buildingData[side][orderIndex][orderSlot + 4] = lookup[offsets[265] + this.game.currentTribe * 5 + orderSlot];

                                for (spawnIndex = 0; spawnIndex < this.game.buildingData[side][orderIndex][orderSlot + 4]; ++spawnIndex) {
                                    spawnAt(266);

                                    // first free pending-order slot
                                    for (queueSlot = 0; queueSlot < 29 && this.game.pendingOrders[0][queueSlot] != 0; ++queueSlot) {
                                    }

                                    this.game.pendingOrders[0][queueSlot] = (byte) orderStep;
                                    this.game.pendingOrders[2][queueSlot] = cells[3131];
                                    this.game.pendingOrders[3][queueSlot] = cells[3232];
                                    this.game.pendingOrders[1][queueSlot] = (byte) (orderSlot + 4 + 14);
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
                    for (spawnIndex = 0; spawnIndex < lookup[offsets[270] + this.game.currentTribe]; ++spawnIndex) {
                        spawnAt(271);

                        // first free inventory slot
                        for (queueSlot = 0; queueSlot < 29 && this.game.inventory[side][0][queueSlot] != 0; ++queueSlot) {
                        }

                        this.game.inventory[side][0][queueSlot] = (byte) orderIndex;
                        this.game.inventory[side][2][queueSlot] = cells[3131];
                        this.game.inventory[side][3][queueSlot] = cells[3232];
                        this.game.inventory[side][1][queueSlot] = 3;
                    }
                }

                ++orderIndex;
            }
        }

    }

    private void spawnAt(int table) {
        unit = 0;
        bucket = offsets[table] + (lookup[offsets[table + 1] + this.game.currentTribe] + this.game.nextRandom(255, lookup[offsets[table + 1] + this.game.currentTribe + 1] - lookup[offsets[table + 1] + this.game.currentTribe])) * 4;
        scanCells(1, 127, lookup[bucket] + this.game.nextRandom(65535, lookup[bucket + 2] - lookup[bucket] + 1), lookup[bucket + 1] + this.game.nextRandom(65535, lookup[bucket + 3] - lookup[bucket + 1] + 1));
    }

    // Checks the defensive buildings of the current level and fills an empty spawn spot.
    private void updateDefenses() {
        if ((game.frameCounter & 0x1f) != 0 && game.frameCounter % (lookup[offsets[241] + game.currentTribe] * 10) != 0) {
            return;
        }
        spot = lookup[offsets[247] + game.currentTribe] & 0xff;
        while (spot < (lookup[offsets[247] + game.currentTribe + 1] & 0xff)) {
            temp = -board[lookup[offsets[246] + spot]][lookup[offsets[245] + spot]];
            if (temp >= 31 && temp <= 60) {
                if (cells[8749 + temp] == lookup[offsets[243] + spot] && cells[8505 + temp] > 0 && cells[8627 + temp] == 0) {
                    if ((game.frameCounter & 0x1f) == 0) {
                        if (cells[8505 + temp] < cells[8566 + temp] / 4) {
                            game.alertBuilding(temp, false);
                        }
                    } else if (cells[9115 + temp] < lookup[offsets[244] + spot]) {
                        game.alertBuilding(temp, true);
                    }
                }
            } else if (temp == 0 && (game.frameCounter & 0x1f) != 0 && pendingDefenseSpot == -1) {
                pendingDefenseSpot = (byte) spot;
            }
            spot++;
        }
        if (pendingDefenseSpot != -1) {
            unit = lookup[offsets[243] + (pendingDefenseSpot & 0xff)];
            if (game.produceUnit((byte) 1, lookup[offsets[OFF_SITE_KINDS] + 416 + lookup[offsets[243] + (pendingDefenseSpot & 0xff)]], lookup[offsets[245] + (pendingDefenseSpot & 0xff)],
                    lookup[offsets[246] + (pendingDefenseSpot & 0xff)], 3, true, -1) > 0) {
                pendingDefenseSpot = -1;
            }
        }
    }

    // Schedules enemy waves and drives the cells of the current side.
    private void updateWaves() {
        if (nextWaveFrame < game.frameCounter) {
            nextWaveFrame = (lookup[offsets[214] + game.currentTribe] - lookup[offsets[215] + game.currentTribe] * game.baseSpeed) * 100;
            nextWaveFrame = game.frameCounter + nextWaveFrame / 4 + game.nextRandom(16777215, nextWaveFrame * 3 / 2);
        }
        if (stage >= lookup[offsets[217] + game.currentTribe]) {
            if ((game.frameCounter & 0x3f) == 25) {
                temp = offsets[218] + game.currentTribe * 4;
                intruder = -1;
                unit = 1;
                while (unit <= 50) {
                    if (cells[1919 + unit] > 0 && cells[1414 + unit] >= 12 && cells[0 + unit] >= lookup[temp]
                            && cells[101 + unit] >= lookup[temp + 1] && cells[0 + unit] <= lookup[temp + 2]
                            && cells[101 + unit] <= lookup[temp + 3]) {
                        intruder = (byte) unit;
                        other = 51;
                        while (other <= 100) {
                            if (cells[1919 + other] > 0 && cells[1414 + other] >= 12 && (cells[7979 + other] & 0x40) == 0) {
                                cells[7979 + other] |= 0x20;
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
                if (cells[1919 + unit] > 0 && cells[1414 + unit] >= 12) {
                    if ((cells[7979 + unit] & 0x40) != 0) {
                        if (waveWaypoint < 0 && (cells[7979 + unit] & 2) != 0 && evaluateDistance(cells[0 + unit], cells[101 + unit], 0) < 29
                                && cells[202 + unit] == 0 && cells[303 + unit] == 0) {
                            cells[3131 + unit] = cells[8384];
                            cells[3232 + unit] = cells[8445];
                            updateUnit(1);
                        }
                    } else {
                        updateDefender();
                    }
                } else if ((game.frameCounter & 0x3f) == (unit & 0x1f) && unitPosts[temp] < postCount) {
                    // hand the slot of a missing unit to a living unit without one
                    count = side * 50 + 1;
                    while (count <= (side + 1) * 50) {
                        if (unitPosts[count - side * 50 - 1] >= postCount && cells[1919 + count] > 0 && cells[1414 + count] >= 12) {
                            unitPosts[count - side * 50 - 1] = unitPosts[temp];
                            unitPosts[temp] = postCount;
                            break;
                        }
                        count++;
                    }
                }
                unit++;
            }
        }
        if (intruder < 0 && game.currentTribe != 3 && game.frameCounter == nextWaveFrame) {
            waveStartFrame = nextWaveFrame;
            launchWave();
        }
        if (waveWaypoint >= 0 && (game.frameCounter & 0xf) == 0) {
            advanceRoute();
        }
        count = -1;
    }

    private void updateDefender() {
        if (intruder < 0) {
            if (unitPosts[temp] < postCount) {
                choice = lookup[offsets[221 + game.currentTribe] + postCount * 3 + unitPosts[temp]];
                choice = game.currentTribe >= 4 && game.baseSpeed != 0 && (temp >= lookup[offsets[242] + game.currentTribe] || choice != 2) ? choice == 0 ? 4 : 5 : choice;
                if (cells[6565 + unit] != choice) {
                    cells[6565 + unit] = (byte) choice;
                }
            } else if (cells[6565 + unit] == 9) {
                assignTask(-1);
            }
        }
        if ((game.frameCounter & 0xf) != (unit & 0xf)) {
            return;
        }
        int outside;
        if ((outside = cells[0 + unit] >= lookup[homeRect] && cells[101 + unit] >= lookup[homeRect + 1] && cells[0 + unit] <= lookup[homeRect + 2]
                && cells[101 + unit] <= lookup[homeRect + 3] ? 0 : 1) != 0 && lookup[offsets[41] + cells[2828 + unit]] == 0
                && cells[6161 + unit] == 0 && (game.currentTribe != 5 || game.frameCounter > 120)) {
            cells[3131 + unit] = lookup[offsets[233] + game.currentTribe];
            cells[3232 + unit] = lookup[offsets[234] + game.currentTribe];
            cells[6161 + unit] = 2;
        }
        if (intruder < 0 && outside == 0) {
            if (unitPosts[temp] < postCount) {
                if ((cells[2828 + unit] == 69 || cells[2828 + unit] == 84 && cells[3939 + unit] == 69)
                        && lookup[offsets[42] + lookup[offsets[41] + cells[6464 + unit]]] != 2 && cells[6161 + unit] == 0 && (cells[6262 + unit]
                        != lookup[offsets[221 + game.currentTribe] + postCount + unitPosts[temp]]
                        || cells[6363 + unit] != lookup[offsets[221 + game.currentTribe] + postCount * 2 + unitPosts[temp]])) {
                    cells[6262 + unit] = lookup[offsets[221 + game.currentTribe] + postCount + unitPosts[temp]];
                    cells[6363 + unit] = lookup[offsets[221 + game.currentTribe] + postCount * 2 + unitPosts[temp]];
                    cells[6464 + unit] = lookup[offsets[221 + game.currentTribe] + unitPosts[temp]];
                    return;
                }
            } else if (cells[2828 + unit] == 69 || cells[2828 + unit] == 84 && cells[3939 + unit] == 69 || lookup[offsets[41]
                    + cells[2828 + unit]] >= 13 && lookup[offsets[41] + cells[2828 + unit]] <= 15
                    && board[cells[101 + unit]][cells[0 + unit]] == unit) {
                other = lookup[offsets[212 + game.baseSpeed] + game.currentTribe];
                choice = (unit & 3) == 0 && game.currentTribe >= 4 ? 2 : cells[1717 + unit] >= cells[1616 + unit] ? 0 : 1;
                if (cells[rowOffsets[lookup[offsets[107] + choice]] + unit] < other) {
                    if (canAfford(lookup[offsets[114] + choice], false, unit)) {
                        setUnitType(unit, lookup[offsets[114] + 3 + choice]);
                        cells[6161 + unit] = 3;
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
        if (board[cells[101 + unit]][cells[0 + unit]] != unit) {
            cells[6161 + unit] = 2;
            return;
        }
        deltaX = cells[0 + unit] - lookup[offsets[233] + game.currentTribe];
        deltaY = cells[101 + unit] - lookup[offsets[234] + game.currentTribe];
        if (deltaX < -5 || deltaX > 5 || deltaY < -5 || deltaY > 5) {
            cells[6262 + unit] = lookup[offsets[233] + game.currentTribe];
            cells[6363 + unit] = lookup[offsets[234] + game.currentTribe];
            setUnitType(unit, (byte) 69);
            cells[6464 + unit] = 69;
        }
    }

    private void assignTask(int task) {
        if (cells[2828 + unit] > 9 && (cells[2828 + unit] < 44 || cells[2828 + unit] > 50)) {
            if (board[cells[101 + unit]][cells[0 + unit]] != unit) {
                setUnitType(unit, (byte) 59);
                cells[6161 + unit] = 3;
                return;
            }
            if (cells[202 + unit] == 0 && cells[303 + unit] == 0) {
                setUnitType(unit, (byte) (task >= 0 ? 44 + task : 50));
                if (canAfford(6, false, unit)) {
                    updateUnit(2);
                    return;
                }
                setUnitType(unit, (byte) 69);
            }
            return;
        }
    }

    // Picks idle cells of the current side for an attack wave and spawns the missing ones.
    private void launchWave() {
        count = 0;
        if (game.currentTribe >= 7 && game.frameCounter < budget / 7) {
            return;
        }
        choice = clamp(lookup[offsets[206 + game.baseSpeed] + game.currentTribe] + game.frameCounter / lookup[offsets[210 + game.baseSpeed] + game.currentTribe] / 1000, 0,
                lookup[offsets[208 + game.baseSpeed] + game.currentTribe]);
        choice = choice / 2 + game.nextRandom(16777215, choice + 1);
        waveSkill = lookup[offsets[212 + game.baseSpeed] + game.currentTribe];
        if (game.frameCounter < budget && (game.currentTribe != 0 || timedWaveIndex < 11)) {
            if (game.currentTribe == 0 && (game.options & 1) == 1) {
                return;
            }
            waveSkill = waveSkill / (3 - game.baseSpeed) + waveSkill * game.frameCounter / budget / 2;
        }
        roll = game.nextRandom(65535, 10);
        unit = side * 50 + 1;
        while (unit <= (side + 1) * 50) {
            if (cells[1919 + unit] > 0 && cells[1414 + unit] >= 12 && unitPosts[unit - side * 50 - 1] >= postCount
                    && (cells[7979 + unit] & 0x40) == 0 && cells[6565 + unit] != 9
                    && (cells[1515 + unit] != 1 || (levelFlags & 0x80) == 0)
                    && (cells[1717 + unit] >= waveSkill / 2 || cells[1616 + unit] >= waveSkill / 2 || cells[7575 + unit] >= waveSkill / 2)
                    && (roll < 2 || cells[7575 + unit] <= 3)) {
                cells[7979 + unit] |= 0x40;
                cells[1717 + unit] = (byte) clamp(cells[1717 + unit], 0, waveSkill);
                cells[1616 + unit] = (byte) clamp(cells[1616 + unit], 0, waveSkill);
                if (game.frameCounter < budget) {
                    cells[1919 + unit] = cells[6767 + unit] = (byte) (cells[6767 + unit] / 2 + cells[6767 + unit] * game.frameCounter / (budget * 2));
                }
                count++;
                if (count >= choice) {
                    break;
                }
            }
            unit++;
        }
        levelFlags &= 0x7f;
        spawnGroup(choice - count, lookup[offsets[233] + game.currentTribe], lookup[offsets[234] + game.currentTribe], (byte) side, (byte) 0);
        waveRoute = (byte) game.nextRandom(65535, lookup[offsets[235] + game.currentTribe]);
        waveWaypoint = 0;
    }

    // Moves the wave to the next point of its route once its cells have arrived.
    private void advanceRoute() {
        int allArrived = 1;
        count = 0;
        unit = side * 50 + 1;
        while (unit <= (side + 1) * 50) {
            if (cells[1919 + unit] > 0 && cells[1414 + unit] >= 12 && (cells[7979 + unit] & 0x40) != 0) {
                count++;
                if (board[cells[101 + unit]][cells[0 + unit]] != unit) {
                    allArrived = 0;
                    cells[2828 + unit] = 87;
                    cells[6161 + unit] = 3;
                } else {
                    if (cells[6161 + unit] == 0) {
                        temp = offsets[239] + (lookup[offsets[240] + game.currentTribe] & 0xff) + lookup[offsets[237] + lookup[offsets[238] + game.currentTribe] + waveRoute]
                                + waveWaypoint * 2;
                        cells[6262 + unit] = cells[3131 + unit] = lookup[temp];
                        cells[6363 + unit] = cells[3232 + unit] = lookup[temp + 1];
                        cells[6161 + unit] = 3;
                        cells[2828 + unit] = 69;
                    } else {
                        allArrived = 0;
                    }
                    if (allArrived != 0 && evaluateDistance(cells[0 + unit], cells[101 + unit], 0) > 69) {
                        allArrived = 0;
                    }
                }
            }
            unit++;
        }
        if (allArrived != 0 || waveStartFrame + (waveWaypoint + 1) * 150 < game.frameCounter) {
            waveWaypoint++;
        }
        if (count == 0 || waveWaypoint >= lookup[offsets[236] + lookup[offsets[238] + game.currentTribe] + waveRoute]) {
            waveWaypoint = -1;
        }
    }

    final void spawnGroup(int amount, int x, int y, byte owner, byte behavior) {
        loop = 0;
        while (loop < amount) {
            int cx = x;
            int cy = y;
            if (board[cy][cx] != 0) {
                unit = 0;
                scanCells(1, 127, cx, cy);
                cx = cells[3131];
                cy = cells[3232];
            }
            if ((spawned = game.createUnit(owner, (byte) cx, (byte) cy, (byte) 20, (byte) 0)) > 0) {
                cells[6565 + spawned] = behavior;
                if (count >= 0 && owner == 1) {
                    unit = spawned;
                    cells[rowOffsets[16 + (spawned & 1)] + spawned] = (byte) waveSkill;
                    sortMoves();
                    cells[7979 + spawned] |= 0x40;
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
            if (cells[1919 + loop] != 0) {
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
            if (cells[1919 + loop] != 0) {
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

    // Sets the mask bits of a round area; row widths come from the lookup.
    final void markCircle(int x, int y, int radius) {
        row = 0;
        while (row <= radius << 1) {
            if (y - radius + row >= 0) {
                if (y - radius + row >= game.mapHeight) {
                    return;
                }
                width = lookup[offsets[54] + (lookup[offsets[55] + radius] & 0xff) + row];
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
                    bits = bitMasks[rowWidth] << x - (word << 5);
                }
            } else if (x + rowWidth >= word << 5) {
                bits = bitMasks[rowWidth] >> (word << 5) - x;
            }
            if (bits != 0) {
                game.fogBits[maskLayer][word][y] |= bits;
            }
            word++;
        }
    }

    private void inspectCell(int x, int y, int parity, int fromBoard) {
        byte cell = board[y][x];
        if (fromBoard == 0) {
            cell = cells[4747 + unit];
        }
        if (parity != 0 || (game.fogBits[0][x >> 5][y] >> (x & 0x1f) & 1) != 0) {
            for (byte kind = 0; kind < 7; kind++) {
                if (cell >= lookup[offsets[89] + 0 + kind] && cell <= lookup[offsets[89] + 7 + kind]) {
                    if (parity == 0 && kind == 1 && (game.fogBits[1][x >> 5][y] >> (x & 0x1f) & 1) == 0) {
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
        if ((cellInfo[0] == 1 || cellInfo[0] == 2) && cells[rowOffsets[lookup[offsets[78] + 0 + cellInfo[0]]] + cellInfo[2]] <= 0) {
            setCellInfo(-126, 6, parity);
        }
    }

    // Fills cellInfo with kind, value, index and the parity bit of the given cell value.
    private void setCellInfo(int value, int kind, int parity) {
        cellInfo[0] = (byte) kind;
        cellInfo[2] = (byte) (value * lookup[offsets[90] + 0 + kind] + lookup[offsets[90] + 7 + kind]);
        cellInfo[1] = cells[rowOffsets[lookup[offsets[91] + kind]] + cellInfo[2]];
        if (lookup[offsets[92] + kind] < 127) {
            cellInfo[3] = (byte) ((cellInfo[2] - (cellInfo[0] != 1 && cellInfo[0] != 2 ? 0 : 1)) / lookup[offsets[92] + kind] + parity & 1);
            return;
        }
        cellInfo[3] = 0;
    }

    // Returns the reason code why the current unit cannot use the inspected cell, or -1.
    private byte blockingReason() {
        if (cellInfo[3] == 0) {
            if (cellInfo[0] == 2) {
                if (cellInfo[1] != 10 && cells[1414 + unit] < 12) {
                    return 11;
                }
                if (cellInfo[1] == 2 && cells[8627 + cellInfo[2]] == 0 && cells[9237 + cellInfo[2]] > 1 && cells[2828 + unit] != 111) {
                    return 13;
                }
                if (cells[8627 + cellInfo[2]] != 1 && cells[8627 + cellInfo[2]] != 2) {
                    if (cellInfo[1] == 1 && lookup[offsets[77] + cells[6565 + unit]] != -1) {
                        return 6;
                    }
                    if (cellInfo[1] == 5 && lookup[offsets[77] + cells[6565 + unit]] < 0) {
                        return 7;
                    }
                    if (cellInfo[1] == 10 && cells[1414 + unit] >= 11) {
                        return 9;
                    }
                    if (cellInfo[1] == 3 && unit != counters[0][17]) {
                        return 10;
                    }
                    if (cells[8810 + cellInfo[2]] > 0 && cells[8810 + cellInfo[2]] != unit) {
                        blockReason = 7;
                    }
                } else {
                    blockReason = 8;
                }
            } else if (cellInfo[0] == 3 && cellInfo[1] == 5 && cells[6565 + unit] != 2) {
                return 8;
            }
        }
        return -1;
    }

    final void triggerHint(byte hint, int x, int y) {
        if (x > 50) {
            return;
        }
        if (game.currentTribe < lookup[offsets[293] + hint]) {
            return;
        }
        if (cooldowns[lookup[offsets[292] + hint]] < 0) {
            cooldowns[lookup[offsets[292] + hint]] = 0;
            if (hint != 4 && hint != 5 && calmFrames >= 50 || (hint == 4 || hint == 5)
                    && (posX < game.cursorCol || posX >= game.cursorCol + game.viewWidth || posY < game.cursorRow || posY >= game.cursorRow + game.viewHeight)) {
                game.showHint(hint, (byte) x, (byte) y);
            }
        }
    }

    private void updateHintTimers() {
        loop = 0;
        while (loop < 6) {
            if (game.phase != 1) {
                cooldowns[loop] = rowOffsets[shortTableStarts[2] + loop];
            } else {
                if (cooldowns[loop] >= 0) {
                    cooldowns[loop]++;
                }
                if (cooldowns[loop] >= rowOffsets[shortTableStarts[2] + loop]) {
                    cooldowns[loop] = -1;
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
            for (int member = lookup[offsets[115] + i]; member <= lookup[offsets[116] + i]; member++) {
                if (cells[rowOffsets[lookup[offsets[117] + i]] + member] > 0 && (i > 1
                        || board[cells[rowOffsets[lookup[offsets[118] + i] + 1] + member]][cells[rowOffsets[lookup[offsets[118] + i]] + member]] == member
                        || cells[2828 + member] == 93 || cells[2828 + member] == 92 || cells[2828 + member] == 106)) {
                    int cellX = cells[rowOffsets[lookup[offsets[118] + i]] + member] >> 4;
                    int cellY = cells[rowOffsets[lookup[offsets[118] + i] + 1] + member] >> 4;
                    int slot = member - lookup[offsets[115] + i];
                    bucketNext[i][slot] = bucketHeads[i][cellY][cellX];
                    bucketHeads[i][cellY][cellX] = (byte) slot;
                }
            }
        }
    }

  // the unit goes back to the post it keeps for the follow-up job 69
  private boolean hasTarget() {
    if (cells[6464 + unit] != 69) {
      return false;
    }
    cells[3131 + unit] = cells[6262 + unit];
    cells[3232 + unit] = cells[6363 + unit];
    return true;
  }

  // gives up the site job and goes idle where the caller sent it
  private void resolveTarget() {
    cells[4444 + unit] = -1;
    cells[4747 + unit] = -1;
    retreatOrHold();
  }

  private void resumeOrders() {
    setUnitType(unit, lookup[offsets[160] + cells[2828 + unit]]);
    resolveTurn();
  }

  // a standing unit now and then turns round at its spot
  private void holdPosition() {
    cells[606 + unit] = (byte)(cells[606 + unit] + 4 & 7);
  }

  private void completeWork() {
    cells[3636 + unit] = 0;
  }

  private void prepareScriptEffect() {
    cells[2929 + unit] = -116;
    cells[3030 + unit] = 0;
    cells[404 + unit] = 0;
  }

  // the pair stands at its site: work there
  private void startSpecialAction() {
    cells[1313 + unit] = 1;
    cells[404 + unit] = 0;
  }

  private void placeOnBoard(int u) {
    if (cells[4646 + u] < 0) {
      board[cells[101 + u]][cells[0 + u]] = (byte) u;
    }
  }

  private void refreshGroup(int k) {
    if (cells[9513 + k] > 0) {
      board[cells[9381 + k]][cells[9359 + k]] = (byte)(101 + k);
    }
  }
}
