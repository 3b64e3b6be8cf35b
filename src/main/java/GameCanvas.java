import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

// The game's main class: loads the rule tables and a level, owns the board, and calls the AI each frame.
public class GameCanvas {
  byte[][] occupancy, tileMap, backMap, foreMap, frameIndices, frameOffsets, pendingOrders;
  byte[] gameData, tileData, extraBytes, enemyBytes, keyBuffer, headerBytes;
  short[] dataOffsets, dataSizes, spriteIndex;
  short[][] animMap;
  short animFrame2;
  byte[][][] recordTable, inventory, buildingData;
  int[][][] fogBits, bonusTable;
  int currentTribe, frameCounter, baseSpeed, phase, options, mapWidth, mapHeight, cursorCol, cursorRow, viewWidth, viewHeight, actionCooldown, spawnCount, animPhase;
  boolean enemyVisible, enemyDead, cheatThree, canHeal, dirty;
  TextPainter textPainter;
  CombatStats combatStats;
  UnitAi ai;
  long seed;
  int alarmFrom = -1, alarmTo = -1;

  GameCanvas(long seed) {
    this.seed = seed;
    this.gameData = new byte[10000];
    this.extraBytes = new byte[8];
    this.enemyBytes = new byte[64];
    this.keyBuffer = new byte[12];
    this.headerBytes = new byte[2];
    this.animMap = new short[2][32];
    this.recordTable = new byte[2][5][4];
    this.inventory = new byte[2][5][30];
    this.buildingData = new byte[2][10][12];
    this.pendingOrders = new byte[4][30];
    this.fogBits = new int[2][3][96];
    this.bonusTable = new int[2][1][68];
    this.frameIndices = new byte[128][101];
    this.foreMap = new byte[128][101];
    this.textPainter = new TextPainter();
    this.combatStats = new CombatStats();
    this.phase = 1;
    for (int side = 0; side < 2; side++) {
      this.animMap[side][18] = -1;
      for (int i = 0; i < 5; i++) {
        // A record whose [2] is below 0 is empty; loadLevel fills the first such entry.
        this.recordTable[side][i][2] = -1;
      }
    }
  }

  // rules.txt: "N: values" for lookup table N, "rows: values" for the short tables behind spriteIndex,
  // "frames R: values" for frameOffsets row R; "v*n" repeats v n times, "#" starts a comment
  void loadRules(Reader in) throws IOException {
    byte[][] tables = new byte[303][];
    short[] rows = new short[0];
    this.spriteIndex = new short[8];
    this.frameOffsets = new byte[7][256];
    int tablesOfRows = 0;
    java.util.List<String> entries = new java.util.ArrayList<>();
    BufferedReader reader = new BufferedReader(in);
    for (String line; (line = reader.readLine()) != null; ) {
      // The comment is stripped first, so a ':' inside it does not start an entry.
      line = line.replaceAll("#.*", "").trim();
      if (line.contains(":")) {
        entries.add(line);
      } else if (!line.isEmpty()) {
        // A line without ':' continues the previous entry, so the file must begin with an entry.
        entries.set(entries.size() - 1, entries.get(entries.size() - 1) + " " + line);
      }
    }
    for (String line : entries) {
      String head = line.substring(0, line.indexOf(':'));
      int[] values = values(line.substring(line.indexOf(':') + 1));
      if (head.startsWith("frames")) {
        for (int i = 0; i < values.length; i++) {
          // Row R must be 0..6 and hold at most 256 values. Each value keeps its low 8 bits, so
          // 200 is stored as -56.
          this.frameOffsets[Integer.parseInt(head.substring(6).trim())][i] = (byte) values[i];
        }
      } else if (head.startsWith("rows")) {
        // each "rows" entry is one short table; spriteIndex[k] is where the k-th one starts
        this.spriteIndex[++tablesOfRows] = (short) (121 + rows.length);
        rows = java.util.Arrays.copyOf(rows, rows.length + values.length);
        for (int i = 0; i < values.length; i++) {
          rows[rows.length - values.length + i] = (short) values[i];
        }
      } else {
        // N must be 0..302, and a later entry with the same N replaces the earlier table.
        int n = Integer.parseInt(head.trim());
        tables[n] = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
          tables[n][i] = (byte) values[i];
        }
      }
    }
    this.dataOffsets = new short[303];
    int size = 0;
    for (int n = 0; n < 303; n++) {
      this.dataOffsets[n] = (short) size;
      // A table that never appears still reserves 32 bytes: with table 0 of 5 values and table 1
      // absent, the offsets are 0, 5, 37. The total must stay below 32768 to fit the short
      // offsets.
      size += tables[n] == null ? 32 : tables[n].length;
    }
    this.tileData = new byte[size];
    for (int n = 0; n < 303; n++) {
      if (tables[n] != null) {
        System.arraycopy(tables[n], 0, this.tileData, this.dataOffsets[n], tables[n].length);
      }
    }
    // rows 0..82 units, 83..98 sites, 99..115 creatures, 116..120 objects; then the short tables
    this.dataSizes = new short[121 + rows.length];
    for (int k = 0; k < 121; k++) {
      // Start of each gameData row. Unit rows are 101 apart (ids 0..100), site rows 61, creature
      // rows 22 and object rows 50. For example, k = 84 gives 8383 + 61 = 8444, the site y row,
      // and the last object row ends at 9983, inside the 10000 bytes.
      this.dataSizes[k] = (short) (k < 83 ? k * 101 : k < 99 ? 8383 + (k - 83) * 61 : k < 116 ? 9359 + (k - 99) * 22 : 9733 + (k - 116) * 50);
    }
    System.arraycopy(rows, 0, this.dataSizes, 121, rows.length);
  }

  private static int[] values(String text) {
    java.util.List<Integer> list = new java.util.ArrayList<>();
    for (String word : text.trim().split("\\s+")) {
      if (word.isEmpty()) {
        continue;
      }
      String[] parts = word.split("\\*");
      // "3*4" adds 3 four times, and a count of 0 adds nothing. Empty text yields no values, so
      // "N:" makes an empty table.
      for (int i = parts.length > 1 ? Integer.parseInt(parts[1]) : 1; i > 0; i--) {
        list.add(Integer.parseInt(parts[0]));
      }
    }
    return list.stream().mapToInt(Integer::intValue).toArray();
  }

  // A level file: "level N", "size W H", "map" and H rows ('.' free, '#' obstacle), then one line for each
  // entity: "unit SIDE X Y AGE", "site SIDE X Y KIND [LEVEL]", "creature X Y SPECIES [GROUP]", "object X Y KIND AMOUNT",
  // "counter SIDE K VALUE", "alarm FROM TO X Y" (call to arms to (X, Y) from frame FROM until frame TO), "record SIDE X Y [AGE [FLAG]]"
  // (a threat spot), "order SIDE SITE SLOT COUNT" (the player's order: the workshop SITE is to make COUNT items of
  // product SLOT), "view COL ROW WIDTH HEIGHT" (the part of the map the phone's screen shows, after "size"; without
  // it the whole map); unit, site and creature lines may end with ROW=VALUE pairs (cells[ROW + id] = VALUE)
  void loadLevel(Reader in) throws IOException {
    BufferedReader reader = new BufferedReader(in);
    java.util.List<String[]> entities = new java.util.ArrayList<>();
    for (String line; (line = reader.readLine()) != null; ) {
      String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
      if (w[0].equals("level")) {
        this.currentTribe = Integer.parseInt(w[1]);
      } else if (w[0].equals("size")) {
        this.mapWidth = Integer.parseInt(w[1]);
        this.mapHeight = Integer.parseInt(w[2]);
        // "size" must come before "map" and "view": it allocates the boards and resets the view to
        // the whole map.
        this.occupancy = new byte[this.mapHeight][this.mapWidth];
        this.tileMap = new byte[this.mapHeight][this.mapWidth];
        this.viewWidth = this.mapWidth;
        this.viewHeight = this.mapHeight;
        this.backMap = new byte[this.viewHeight][this.viewWidth];
      } else if (w[0].equals("view")) {
        this.cursorCol = Integer.parseInt(w[1]);
        this.cursorRow = Integer.parseInt(w[2]);
        this.viewWidth = Integer.parseInt(w[3]);
        this.viewHeight = Integer.parseInt(w[4]);
        this.backMap = new byte[this.viewHeight][this.viewWidth];
      } else if (w[0].equals("alarm")) {
        this.alarmFrom = Integer.parseInt(w[1]);
        this.alarmTo = Integer.parseInt(w[2]);
        this.headerBytes[0] = b(w[3]);
        this.headerBytes[1] = b(w[4]);
      } else if (w[0].equals("map")) {
        for (int y = 0; y < this.mapHeight; y++) {
          // Map rows are read raw, without comment stripping. Each must have at least mapWidth
          // characters, and any character but '#' is free.
          String row = reader.readLine();
          for (int x = 0; x < this.mapWidth; x++) {
            this.occupancy[y][x] = row.charAt(x) == '#' ? (byte) -125 : 0;
          }
        }
      } else if (!w[0].isEmpty()) {
        entities.add(w);
      }
    }
    // The AI is made only after the whole file is read, so entities go onto a sized board and
    // produceUnit can register construction sites with it. Entity lines are then handled in file
    // order, which fixes their ids.
    this.ai = new UnitAi();
    this.ai.attachBoard(this);
    this.ai.reset();
    for (String[] w : entities) {
      int id = 0;
      if (w[0].equals("unit")) {
        id = this.createUnit(b(w[1]), b(w[2]), b(w[3]), b(w[4]), (byte) 0);
      } else if (w[0].equals("site")) {
        // The file gives SIDE X Y KIND, while produceUnit takes side, kind, x, y. LEVEL defaults
        // to 1 when the sixth word is missing or is a ROW=VALUE pair.
        id = this.produceUnit(b(w[1]), b(w[4]), b(w[2]), b(w[3]), w.length > 5 && !w[5].contains("=") ? Integer.parseInt(w[5]) : 1, false, -1);
      } else if (w[0].equals("creature")) {
        // This is the same search addUnit makes, so the pairs land in the slot it fills. If the
        // cell is taken, addUnit places nothing, but the pairs still go to that slot.
        id = this.freeId(9513, 0, 22);
        this.addUnit(Integer.parseInt(w[3]), Integer.parseInt(w[1]), Integer.parseInt(w[2]), w.length > 4 && !w[4].contains("=") ? Integer.parseInt(w[4]) : 0);
      } else if (w[0].equals("object")) {
        this.placeMarker(Integer.parseInt(w[3]), Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[4]));
      } else if (w[0].equals("counter")) {
        this.animMap[Integer.parseInt(w[1])][Integer.parseInt(w[2])] = (short) Integer.parseInt(w[3]);
      } else if (w[0].equals("order")) {
        // the side's order-book entry of SITE, or the first free one; the AI sets [10], the slot being made, when it starts it
        byte[][] book = this.buildingData[Integer.parseInt(w[1])];
        int i = 0;
        // This looks among the first nine entries for SITE's own entry or the first one with [11]
        // at 0 or below; past them, entry 9 is used.
        while (i < 9 && book[i][11] > 0 && book[i][11] != b(w[2])) {
          i++;
        }
        book[i][11] = b(w[2]);
        book[i][Integer.parseInt(w[3])] = b(w[4]);
      } else if (w[0].equals("record")) {
        // the AI stops at the first empty entry, so records fill the side's table from the front
        byte[][] spots = this.recordTable[Integer.parseInt(w[1])];
        int i = 0;
        while (i < 4 && spots[i][2] >= 0) {
          i++;
        }
        spots[i][0] = b(w[2]);
        spots[i][1] = b(w[3]);
        spots[i][2] = w.length > 4 ? b(w[4]) : 0;
        // Without a FLAG the record names the other side: 1 for side 0, 0 for side 1.
        spots[i][3] = w.length > 5 ? b(w[5]) : (byte) (Integer.parseInt(w[1]) ^ 1);
      }
      for (String pair : w) {
        if (pair.contains("=")) {
          String[] kv = pair.split("=");
          // Pairs are written after the entity is made, so they override its defaults: for a unit
          // with id 1, "3131=15" sets gameData[3132]. Lines that leave id at 0 would write at ROW
          // itself.
          this.gameData[Integer.parseInt(kv[0]) + id] = (byte) Integer.parseInt(kv[1]);
        }
      }
      // This is checked after the pairs, so a site given a nonzero 8627 in the level file is
      // registered with the AI from the start.
      if (w[0].equals("site") && this.gameData[8627 + id] != 0) {
        this.ai.addAttacker((byte) id);
      }
    }
    this.ai.refreshAll();
    this.ai.rebuildBuckets();
    this.ai.rebuildThreatMap();
  }

  private static byte b(String s) {
    return (byte) Integer.parseInt(s);
  }

  // one frame of the game: the calls the game makes on the AI, then the clock
  void frame() {
    // the player's call to arms: while it lasts the AI gathers the fighters (markActiveUnits); when it ends they stand down
    if (this.frameCounter == this.alarmFrom) {
      this.enemyDead = true;
      this.textPainter.request("call to arms");
    } else if (this.frameCounter == this.alarmTo) {
      this.enemyDead = false;
      this.ai.resetFlags();
      this.textPainter.request("all clear");
    }
    // backMap is cleared every frame before the AI runs.
    for (byte[] row : this.backMap) {
      java.util.Arrays.fill(row, (byte) 0);
    }
    // the player sees the enemy: a living enemy unit on a cell that side 0 sees now (layer 1 of the fog)
    this.enemyVisible = false;
    for (int y = 0; y < this.mapHeight; y++) {
      for (int x = 0; x < this.mapWidth; x++) {
        int u = this.occupancy[y][x];
        // Ids 51..100 are side 1, and row 1919 is health. The fog bit of column x is bit x & 31 of
        // word x >> 5, so x = 37 is bit 5 of word 1.
        this.enemyVisible |= u > 50 && u <= 100 && this.gameData[1919 + u] > 0 && (this.fogBits[1][x >> 5][y] >> (x & 31) & 1) != 0;
      }
    }
    this.ai.updateUnits();
    this.ai.runFrame();
    this.ai.spawnTick();
    this.ai.updateUnits2();
    this.ai.updateHintState();
    // the scene started this frame (applyIndex) has no frames to play here: it ends at once, and the actors
    // whose rows the AI set for it (rankCandidates) get them back; a level's scripted step k (scriptStep k + 50
    // while its scene plays) goes on to the next step
    if (this.ai.actorCount > 0) {
      this.ai.restoreState();
      this.ai.actorCount = 0;
    }
    if (this.ai.scriptStep >= 50) {
      // Step k plays at k + 50, so subtracting 49 gives k + 1; for example, 53 becomes 4.
      this.ai.scriptStep -= 49;
    }
    this.frameCounter++;
  }

  // a value below n (0 when n < 1), from a seeded linear congruential generator
  int nextRandom(int mask, int n) {
    // The seed is kept to 31 bits. From seed 1, nextRandom(255, 10) makes the seed 1103527590,
    // shifts it to 4310654, masks it to 126 and returns 6. The seed advances even when n < 1.
    this.seed = this.seed * 1103515245L + 12345L & 0x7FFFFFFFL;
    return n < 1 ? 0 : (int) ((this.seed >> 8 & mask) % n);
  }

  // the first of `count` ids from `first` whose row `alive` holds 0, or -1 when none is free
  private int freeId(int alive, int first, int count) {
    for (int id = first; id < first + count; id++) {
      if (this.gameData[alive + id] == 0) {
        return id;
      }
    }
    return -1;
  }

  // a new unit of the side at (x, y), on the board when the cell is free; kind is its age; the new id, or 0
  int createUnit(byte side, byte x, byte y, byte kind, byte level) {
    // Side 0 takes ids 1..50 and side 1 takes 51..100. Id 0 is never a unit, so a return of 0
    // means none. Any nonzero health, including -1 while dying, keeps an id taken.
    int id = this.freeId(1919, side * 50 + 1, 50);
    if (id < 0) {
      return 0;
    }
    byte[] c = this.gameData;
    // All 83 unit rows of the id are cleared, so nothing from a dead unit carries over.
    for (int row = 0; row < 8383; row += 101) {
      c[row + id] = 0;
    }
    c[0 + id] = c[3131 + id] = c[6262 + id] = x;
    c[101 + id] = c[3232 + id] = c[6363 + id] = y;
    c[1414 + id] = kind;
    c[1515 + id] = (byte) (id & 1);
    c[1919 + id] = c[6767 + id] = 40;
    c[1010 + id] = 6;
    // Units of age 12 and up start with 69 in these rows, younger ones with 17.
    c[2828 + id] = c[6464 + id] = c[3939 + id] = (byte) (kind >= 12 ? 69 : 17);
    c[2929 + id] = (byte) (kind >= 12 ? 8 : 14);
    c[3838 + id] = (byte) id;
    c[4646 + id] = -1;
    c[4949 + id] = 6;
    c[1818 + id] = 4;
    c[3737 + id] = 10;
    c[505 + id] = 80;
    c[2020 + id] = 100;
    c[2121 + id] = 99;
    c[1616 + id] = c[1717 + id] = c[7575 + id] = level;
    this.animMap[side][11]++;
    // Row 1515 is id & 1, so the side's count is split by id parity into animMap[side][12] and
    // [13].
    this.animMap[side][12 + c[1515 + id]]++;
    // On an occupied cell the unit exists and is counted but is not on the board.
    if (this.occupancy[y][x] == 0) {
      this.occupancy[y][x] = (byte) id;
    }
    return id;
  }

  // a site of the side: kind, its top-left corner, its level; one being built (kind 12 and up) is registered
  // with the AI and becomes the kind in row 9237; the new site's id, or 0
  int produceUnit(byte side, byte kind, byte x, byte y, int level, boolean f, int site) {
    // Sites of side 0 take ids 1..30 and side 1 takes 31..60; removeUnit recovers the side as
    // (site - 1) / 30.
    int id = this.freeId(8505, side * 30 + 1, 30);
    if (id < 0) {
      return 0;
    }
    byte[] c = this.gameData;
    for (int row = 8383; row < 9359; row += 61) {
      c[row + id] = 0;
    }
    c[8383 + id] = x;
    c[8444 + id] = y;
    c[8749 + id] = kind;
    c[9115 + id] = (byte) level;
    c[8566 + id] = this.tileData[this.dataOffsets[138] + 182 + kind];
    // A construction site (kind 12 and up) starts at health 1; other kinds start at the table's
    // value.
    c[8505 + id] = kind >= 12 ? 1 : c[8566 + id];
    c[8688 + id] = 5;
    this.placeSite(id, (byte) -id);
    this.animMap[side][14]++;
    if (kind >= 12) {
      c[9237 + id] = this.tileData[this.dataOffsets[138] + 416 + kind];
      this.ai.addTarget((byte) id);
    }
    return id;
  }

  /**
   * This fills the kind's width-by-height footprint from the top-left corner, so the whole
   * footprint must lie on the map.
   */
  private void placeSite(int id, byte value) {
    int w = this.tileData[this.dataOffsets[138] + 104 + this.gameData[8749 + id]];
    int h = this.tileData[this.dataOffsets[138] + 130 + this.gameData[8749 + id]];
    for (int y = this.gameData[8444 + id]; y < this.gameData[8444 + id] + h; y++) {
      for (int x = this.gameData[8383 + id]; x < this.gameData[8383 + id] + w; x++) {
        this.occupancy[y][x] = value;
      }
    }
  }

  // construction site `site` is finished: it becomes the building `kind` in place
  void spawnEntity(byte side, byte kind, byte x, byte y, int level, boolean f, int site) {
    // The old footprint is cleared at the old kind's size before the kind changes, because width
    // and height are read from the table by kind.
    this.placeSite(site, (byte) 0);
    this.gameData[8749 + site] = kind;
    this.gameData[8566 + site] = this.gameData[8505 + site] = this.tileData[this.dataOffsets[138] + 182 + kind];
    this.placeSite(site, (byte) -site);
    this.textPainter.request("built site " + site + " kind " + kind);
  }

  // a creature of the species at (x, y), counted in its spawn group
  void addUnit(int kind, int x, int y, int group) {
    int c = this.freeId(9513, 0, 22);
    // A creature on an occupied cell, or one arriving when all 22 slots are in use, is dropped and
    // not counted.
    if (c < 0 || this.occupancy[y][x] != 0) {
      return;
    }
    for (int row = 9359; row < 9733; row += 22) {
      this.gameData[row + c] = 0;
    }
    this.gameData[9359 + c] = this.gameData[9645 + c] = (byte) x;
    this.gameData[9381 + c] = this.gameData[9667 + c] = (byte) y;
    this.gameData[9513 + c] = 30;
    this.gameData[9535 + c] = (byte) kind;
    this.gameData[9469 + c] = (byte) group;
    this.gameData[9557 + c] = (byte) (10 + kind);
    this.occupancy[y][x] = (byte) (101 + c);
    // group must be 0..7, the size of extraBytes.
    this.extraBytes[group]++;
  }

  // the site's health ran out: it leaves the board with the units inside it
  void removeUnit(int site, boolean b) {
    this.placeSite(site, (byte) 0);
    for (int u = 1; u <= 100; u++) {
      // Only units inside the site (row 4646 at 0 or more) die with it; the others whose row 4444
      // names it stay.
      if (this.gameData[1919 + u] > 0 && this.gameData[4444 + u] == site && this.gameData[4646 + u] >= 0) {
        this.gameData[1919 + u] = -1;
        this.gameData[4646 + u] = -1;
      }
    }
    this.gameData[8505 + site] = 0;
    this.animMap[(site - 1) / 30][14]--;
    this.ai.releasePair(site);
    this.ai.releaseSlot(site);
    this.textPainter.request("site " + site + " destroyed");
  }

  // the unit's health ran out: it dies (the AI plays its fall, then takes it off the board)
  void relocateUnit(int u) {
    // Health -1 rather than 0 keeps the id taken in freeId until the AI finishes the fall and
    // clears the row.
    this.gameData[1919 + u] = -1;
    this.textPainter.request("unit " + u + " dies");
  }

  // the unit takes a job away from the site it manages: the site has no manager any more
  void releaseUnit(int u) {
    // Every site from 1 to 60 that u manages loses its manager, not just the first.
    for (int s = 1; s <= 60; s++) {
      if (this.gameData[8810 + s] == u) {
        this.gameData[8810 + s] = 0;
      }
    }
  }

  // site s is done with its upgrade or repair: its workers leave it, as the AI sends out a finished site's members
  void releaseUnit(int s, boolean b) {
    for (int u = 1; u <= 100; u++) {
      if (this.gameData[1919 + u] > 0 && this.gameData[4444 + u] == s && this.gameData[4646 + u] >= 0) {
        this.gameData[2828 + u] = 87;
        this.gameData[6161 + u] = 3;
      }
    }
  }

  // screen, sound and scripted-scene requests go to the renderer stand-in
  void releaseEntry(int s, boolean b) {
    this.textPainter.request("site " + s + " loses its manager");
  }

  void releaseSlot(int u) {
    this.textPainter.request("unit " + u + " changes sides");
  }

  void applyMode(int s) {
    this.textPainter.request("site " + s + " sends a unit out");
  }

  void applyMode2(int u) {
    this.textPainter.request("unit " + u + " is lost");
  }

  void applyByteMode(byte u) {
    this.textPainter.request("unit " + u + " grows up");
  }

  void applyPair(int s, int b) {
    this.textPainter.request("site " + s + " done");
  }

  void applyPairB(int x, int y) {
    this.textPainter.request("scene at " + x + "," + y);
  }

  void applyEvent(int s, boolean b) {
    this.textPainter.request("site " + s + " in use");
  }

  void markTargetHit(int s, boolean b) {
    this.textPainter.request("site " + s + " under attack");
  }

  // a guard building wants repair (false) or upgrade (true)
  void alertBuilding(int s, boolean upgrade) {
    // Only a building whose 8627 is still 0 is marked, so it is never registered twice; 1 means
    // upgrade and 2 means repair.
    if (this.gameData[8627 + s] == 0) {
      this.gameData[8627 + s] = (byte) (upgrade ? 1 : 2);
      this.ai.addAttacker((byte) s);
    }
  }

  void updateUnitTarget(byte u) {
    this.textPainter.request("unit " + u + " joins the enemy");
  }

  void assignSlot(int u, byte b) {
    this.textPainter.request("unit " + u + (b == 0 ? " stops healing" : " heals"));
  }

  // an object (kind, amount) on a free cell: the carcass a creature leaves, or one of the level's objects
  void placeMarker(int kind, int x, int y, int amount) {
    // A slot is free while its kind is 0, so objects need a nonzero kind.
    int o = this.freeId(9833, 0, 50);
    if (o < 0 || this.occupancy[y][x] != 0) {
      return;
    }
    this.gameData[9733 + o] = (byte) x;
    this.gameData[9783 + o] = (byte) y;
    this.gameData[9833 + o] = (byte) kind;
    this.gameData[9883 + o] = (byte) amount;
    this.gameData[9933 + o] = 0;
    this.occupancy[y][x] = (byte) (-61 - o);
  }

  void applyCount(int s) {
    this.textPainter.request("site " + s + " count " + this.ai.packedGroupCount(s));
  }

  void applyIndex(int n) {
    this.textPainter.request("script " + n);
  }

  void queueCommand(byte cmd, byte x, byte y, byte arg) {
    this.textPainter.request("message " + cmd + " at " + x + "," + y);
  }

  void showHint(byte hint, byte a, byte b) {
    this.textPainter.request("hint " + hint + " unit " + a);
  }

  void beginSkill(byte a, byte b, byte c) {
    this.textPainter.request("new leader " + b);
  }

  void advanceStage() {
    this.textPainter.request("next stage");
  }

  void showHitEffect(int id, int fx, int pos, int frame) {
    this.textPainter.request("hit " + id);
  }

  void markVisible(int x, int y, int w, int h) {
    this.textPainter.request("redraw " + x + "," + y);
  }

  void refreshArea(int x, int y, int w, int h) {
    this.textPainter.request("redraw " + x + "," + y);
  }

  void refresh(int u) {
    this.textPainter.request("redraw unit " + u);
  }

  // the sprites are made anew after a load: the stand-in has none
  void refreshUnit(byte u) {
  }

  void refreshBuilding(int s, boolean b) {
  }

  public static void main(String[] args) throws IOException {
    GameCanvas game = new GameCanvas(1);
    try (Reader rules = new InputStreamReader(GameCanvas.class.getResourceAsStream("/rules.txt"));
        Reader level = args.length > 0 ? new FileReader(args[0]) : new InputStreamReader(GameCanvas.class.getResourceAsStream("/level.txt"))) {
      game.loadRules(rules);
      game.loadLevel(level);
    }
    // Without a second argument the level runs 500 frames.
    int frames = args.length > 1 ? Integer.parseInt(args[1]) : 500;
    for (int i = 0; i < frames; i++) {
      game.frame();
    }
    System.out.print(game.report());
  }

  // the board as text, then each living unit, site and creature, then what the renderer was asked
  String report() {
    StringBuilder out = new StringBuilder("frame " + this.frameCounter + "\n");
    byte[] c = this.gameData;
    for (byte[] row : this.occupancy) {
      for (byte v : row) {
        // Board cells hold 0 when free, 1..50 for side 0 units, 51..100 for side 1 units, 101 and
        // up for creatures (101 + slot), -1..-60 for sites (-id), -61..-110 for objects (-61 -
        // slot) and -125 for obstacles. -128 also prints as free.
        out.append(v == 0 || v == -128 ? '.' : v > 0 && v <= 50 ? 'u' : v > 50 && v <= 100 ? 'e' : v > 100 ? 'c' : v >= -60 ? 's' : v >= -110 ? 'o' : '#');
      }
      out.append('\n');
    }
    for (int u = 1; u <= 100; u++) {
      if (c[1919 + u] > 0) {
        out.append("unit " + u + " side " + (u - 1) / 50 + " at " + c[0 + u] + "," + c[101 + u] + " type " + c[2828 + u] + " state " + c[2929 + u] + " health " + c[1919 + u] + "\n");
      }
    }
    for (int s = 1; s <= 60; s++) {
      if (c[8505 + s] > 0) {
        out.append("site " + s + " side " + (s - 1) / 30 + " at " + c[8383 + s] + "," + c[8444 + s] + " kind " + c[8749 + s] + " health " + c[8505 + s] + " members " + c[8932 + s] + "\n");
      }
    }
    for (int k = 0; k < 22; k++) {
      if (c[9513 + k] > 0) {
        out.append("creature " + k + " at " + c[9359 + k] + "," + c[9381 + k] + " species " + c[9535 + k] + " health " + c[9513 + k] + "\n");
      }
    }
    for (int o = 0; o < 50; o++) {
      if (c[9833 + o] != 0) {
        out.append("object " + o + " at " + c[9733 + o] + "," + c[9783 + o] + " kind " + c[9833 + o] + " amount " + c[9883 + o] + "\n");
      }
    }
    for (String line : this.textPainter.requests) {
      out.append("renderer: " + line + "\n");
    }
    return out.toString();
  }
}

// Stand-in for the game's renderer and scene player: keeps one line for each request it is given.
class TextPainter {
  int[] bannerText = new int[101];
  java.util.List<String> requests = new java.util.ArrayList<>();

  void reset() {
    java.util.Arrays.fill(this.bannerText, 0);
  }

  void tick() {
  }

  void request(String line) {
    this.requests.add(line);
  }
}

class CombatStats {
  int[] damageTotals = new int[123];
}
