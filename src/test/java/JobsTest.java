import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStreamReader;
import java.io.StringReader;
import org.junit.jupiter.api.Test;

// One test for each job of the program, run as the start runs a level: rules, level file, frames.
class JobsTest {

  /**
   * Rules must load first, because produceUnit and placeSite read their sizes from tileData
   * through dataOffsets[138].
   */
  static GameCanvas start(String level) throws Exception {
    GameCanvas game = new GameCanvas(1);
    game.loadRules(new InputStreamReader(GameCanvas.class.getResourceAsStream("/rules.txt")));
    game.loadLevel(new StringReader(level));
    return game;
  }

  // a level's head: its number and an open map of the size
  static String open(int level, int width, int height) {
    // Example: open(0, 3, 2) gives "level 0", "size 3 2", "map" and two rows of "..."; callers
    // append entity lines after it.
    return "level " + level + "\nsize " + width + " " + height + "\nmap\n" + (".".repeat(width) + "\n").repeat(height);
  }

  static void run(GameCanvas game, int frames) {
    for (int i = 0; i < frames; i++) {
      game.frame();
    }
  }

  /**
   * A prefix match, so "site -" finds any request naming a negative site id.
   */
  static boolean asked(GameCanvas game, String request) {
    return game.textPainter.requests.stream().anyMatch(line -> line.startsWith(request));
  }

  @Test
  void startLoadsTheLevelOntoTheBoard() throws Exception {
    GameCanvas game = start("""
        level 0
        size 12 8
        map
        ............
        ....#.......
        ............
        ............
        ............
        ............
        ............
        ............
        unit 0 2 2 20
        site 0 6 4 0
        creature 10 1 0
        object 1 6 6 9
        """);
    // '#' cells hold -125, unit 1 holds its id, and site 1 holds -1 across a footprint that
    // reaches (7, 5). Creature 0 holds 101 + 0, and object 0, at (1, 6) with amount 9, holds -61 -
    // 0.
    assertEquals(-125, game.occupancy[1][4]);
    assertEquals(1, game.occupancy[2][2]);
    assertEquals(-1, game.occupancy[4][6]);
    assertEquals(-1, game.occupancy[5][7]);
    assertEquals(101, game.occupancy[1][10]);
    assertEquals(-61, game.occupancy[6][1]);
    assertEquals(9, game.gameData[9883]);
    assertEquals(1, game.animMap[0][11]);
    assertEquals(1, game.keyBuffer[0]);

    // main takes the level path and the frame count as arguments; stdout is swapped to capture the
    // report and is restored in finally, even when main throws.
    java.nio.file.Path level = java.nio.file.Files.createTempFile("level", ".txt");
    // The ROW=VALUE pairs overwrite createUnit's rows 3131/3232 and 6262/6363 with (4, 1), the
    // cell the unit must reach.
    java.nio.file.Files.writeString(level, open(0, 6, 3) + "unit 0 1 1 20 3131=4 3232=1 6262=4 6363=1\n");
    java.io.PrintStream out = System.out;
    java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
    System.setOut(new java.io.PrintStream(printed));
    try {
      GameCanvas.main(new String[] {level.toString(), "100"});
    } finally {
      System.setOut(out);
    }
    // After 100 frames, board row 1 shows unit 1 at x = 4. Type 69 is what createUnit gives a unit
    // of kind 12 or more; this unit's kind is 20.
    assertTrue(printed.toString().startsWith("frame 100\n......\n....u.\n"));
    assertTrue(printed.toString().contains("unit 1 side 0 at 4,1 type 69"));
  }

  @Test
  void unitWalksRoundAWallToItsDestination() throws Exception {
    GameCanvas game = start("""
        level 0
        size 20 10
        map
        ....................
        ....................
        .........#..........
        .........#..........
        .........#..........
        .........#..........
        .........#..........
        ....................
        ....................
        ....................
        unit 0 4 4 20 3131=15 3232=4 6262=15 6363=4
        """);
    // Row 0 + id is x and row 101 + id is y; every frame asserts the unit is never inside the wall
    // at x = 9, rows 2 to 6.
    for (int i = 0; i < 200; i++) {
      game.frame();
      assertFalse(game.gameData[1] == 9 && game.gameData[101 + 1] >= 2 && game.gameData[101 + 1] <= 6);
    }
    assertEquals(15, game.gameData[0 + 1]);
    assertEquals(4, game.gameData[101 + 1]);
    assertEquals(1, game.occupancy[4][15]);
    assertEquals(0, game.occupancy[4][4]);
  }

  @Test
  void fighterSwapsPlacesWithAFriendInACorridor() throws Exception {
    // Unit 1 (type 1) must get past its friend, unit 2 at x = 5, in a one-row corridor, toward
    // enemy unit 51 at x = 8.
    GameCanvas game = start("""
        level 0
        size 14 3
        map
        ##############
        ..............
        ##############
        unit 0 2 1 20 2828=1
        unit 0 5 1 5
        unit 1 8 1 20
        """);
    run(game, 70);
    // The friends have exchanged cells: unit 1 is now at x = 5 and unit 2 at x = 4.
    assertEquals(5, game.gameData[0 + 1]);
    assertEquals(4, game.gameData[0 + 2]);
    assertEquals(1, game.occupancy[1][5]);
    assertEquals(2, game.occupancy[1][4]);
  }

  @Test
  void hungryUnitDiesAndChildGrowsUp() throws Exception {
    // Unit 1 starts with row 2020 at 2 instead of createUnit's 100, and with health 4. Unit 2 has
    // kind 11, one below the 12 that createUnit treats as grown.
    GameCanvas game = start(open(0, 16, 8) + """
        unit 0 3 3 20 2020=2 1919=4
        unit 0 8 4 11 6666=100
        """);
    run(game, 60);
    // Within 60 frames, unit 2's kind reaches 12 and its type becomes 69.
    assertEquals(12, game.gameData[1414 + 2]);
    assertEquals(69, game.gameData[2828 + 2]);
    assertEquals(-1, game.gameData[2323 + 2]);
    run(game, 90);
    assertEquals(0, game.gameData[2020 + 1]);
    assertTrue(game.gameData[1919 + 1] < 4);
    assertTrue(game.gameData[2121 + 2] < 99);
    run(game, 150);
    // Unit 1's health reaches 0, its cell is cleared, and animMap[0][11] drops back to 1.
    assertEquals(0, game.gameData[1919 + 1]);
    assertEquals(0, game.occupancy[3][3]);
    assertEquals(1, game.animMap[0][11]);
  }

  @Test
  void unitsWorkAtASiteAndGatherFromAnObject() throws Exception {
    // Unit 1 is sent to site 1 (kind 9) at (12, 3). Unit 2 has type 60 and works near object 0 at
    // (26, 10), which holds amount 20.
    GameCanvas game = start(open(0, 30, 14) + """
        site 0 12 3 9
        unit 0 10 8 20 6262=12 6363=3 6464=19
        unit 0 23 11 20 2828=60
        object 26 10 1 20
        """);
    run(game, 130);
    // Row 8932 is the site's member count; a member has row 4646 >= 0 and is off the board.
    assertEquals(1, game.gameData[8932 + 1]);
    assertTrue(game.gameData[4646 + 1] >= 0);
    assertNotEquals(1, game.occupancy[game.gameData[101 + 1]][game.gameData[0 + 1]]);
    run(game, 170);
    assertEquals(5, game.animMap[0][1]);
    assertEquals(0, game.gameData[8932 + 1]);
    assertEquals(1, game.occupancy[game.gameData[101 + 1]][game.gameData[0 + 1]]);
    assertTrue(game.gameData[9883] < 20);
    assertTrue(game.animMap[0][23] > 0);

    // order 0 1 0 1 puts a count of 1 in slot 0 of site 1's order-book entry. The count falls to 0
    // once the item is made, and animMap[0][5] counts it.
    game = start(open(0, 20, 12) + "site 0 10 3 1\nunit 0 6 9 20 6262=10 6363=3 6464=58\norder 0 1 0 1\n");
    run(game, 150);
    assertEquals(1, game.buildingData[0][0][0]);
    run(game, 150);
    assertEquals(0, game.buildingData[0][0][0]);
    assertEquals(1, game.animMap[0][5]);

    // a gatherer handled before the manager does not send the manager out of its workshop
    game = start(open(0, 30, 14) + "site 0 20 2 1\nunit 0 25 10 20 2828=60\nobject 27 12 1 15\nunit 0 16 9 20 6262=20 6363=2 6464=58\norder 0 1 0 3\n");
    run(game, 800);
    assertEquals(3, game.animMap[0][5]);
    // All three ordered items are made, the manager stays tied to site 1 in row 4444, and no
    // renderer line names a negative site.
    assertEquals(1, game.gameData[4444 + 2]);
    assertFalse(asked(game, "site -"));
  }

  @Test
  void enemyInReachIsAttackedAndDies() throws Exception {
    // Enemy unit 51 starts with health 20 instead of 40.
    GameCanvas game = start(open(0, 16, 8) + """
        unit 0 3 3 20 1717=8
        unit 1 9 5 20 1919=20
        """);
    run(game, 120);
    assertTrue(game.gameData[1919 + 51] < 20);
    run(game, 50);
    assertEquals(0, game.gameData[1919 + 51]);
    // The death goes through relocateUnit's request; afterwards the side-1 count and every board
    // cell have lost unit 51.
    assertTrue(asked(game, "unit 51 dies"));
    assertEquals(0, game.animMap[1][11]);
    for (byte[] row : game.occupancy) {
      for (byte cell : row) {
        assertNotEquals(51, cell);
      }
    }

    // thrown records whether unit 1's row 5959 is positive in any of the 200 frames.
    game = start(open(0, 16, 8) + "unit 0 3 3 20 6565=2\nunit 1 8 3 20 1919=20\n");
    boolean thrown = false;
    for (int i = 0; i < 200; i++) {
      game.frame();
      thrown |= game.gameData[5959 + 1] > 0;
    }
    assertTrue(thrown);
    assertEquals(0, game.gameData[1919 + 51]);
  }

  @Test
  void pairMeetsAtAHouseAndAChildIsBorn() throws Exception {
    // The loop ends early once a third side-0 unit exists, which takes at most 300 frames.
    GameCanvas game = start(open(0, 16, 8) + """
        unit 0 3 2 20 505=80
        unit 0 10 2 20 505=80
        site 0 5 0 2
        """);
    byte[] c = game.gameData;
    boolean linked = false;
    boolean met = false;
    boolean walking = false;
    for (int i = 0; i < 300 && game.animMap[0][11] < 3; i++) {
      game.frame();
      // Each flag latches if its state appears in any frame, so the three states need not
      // coincide.
      linked |= game.ai.links[4][0] >= 1 && c[2828 + 1] >= 109 && c[2828 + 2] >= 109;
      met |= c[2929 + 1] == -98 && c[2929 + 2] == -99 && c[9237 + 1] == 2;
      walking |= c[2828 + 1] == 111 && c[2828 + 2] == 111;
    }
    assertTrue(linked && met && walking);
    // The link is released after the birth, and unit 3 is alive with a kind below 12.
    assertEquals(0, game.ai.links[4][0]);
    assertEquals(3, game.animMap[0][11]);
    assertTrue(c[1919 + 3] > 0 && c[1414 + 3] < 12);
  }

  @Test
  void houseRecruitsAndConstructionIsFinished() throws Exception {
    // Sites 2 and 4 are construction sites (kind 12) that produceUnit registers with addTarget.
    // Site 3 has row 8627 set, so loadLevel passes it to addAttacker. Both units head for site 2.
    GameCanvas game = start(open(0, 20, 12) + """
        site 0 10 2 2 9237=3
        site 0 10 7 12
        site 0 15 2 5 8627=2
        site 0 15 7 12
        unit 0 5 9 20 505=40 6262=10 6363=7 6464=77
        unit 0 6 9 20 505=40 6262=10 6363=7 6464=77
        """);
    assertEquals(2, game.ai.countTable[0][0]);
    assertEquals(4, game.ai.countTable[0][1]);
    assertEquals(3, game.ai.attackSlots[0][0]);
    // Destroying site 4 removes it from countTable through releasePair and releaseSlot, and clears
    // its footprint.
    game.removeUnit(4, true);
    assertEquals(0, game.ai.countTable[0][1]);
    assertEquals(0, game.occupancy[7][15]);
    run(game, 20);
    assertEquals(0, game.ai.attackSlots[0][0]);
    assertEquals(0, game.gameData[8627 + 3]);
    assertEquals(3, game.animMap[0][11]);
    assertTrue(game.gameData[1919 + 3] > 0);
    run(game, 180);
    // A construction site starts at health 1, so health above 1 shows that building has begun.
    assertTrue(game.gameData[8505 + 2] > 1);
    run(game, 100);
    // Once finished, site 2 has kind 5, health 60, no members and no countTable entry, and unit 1
    // is back on the board.
    assertEquals(5, game.gameData[8749 + 2]);
    assertEquals(0, game.ai.countTable[0][0]);
    assertEquals(0, game.gameData[8932 + 2]);
    assertEquals(60, game.gameData[8505 + 2]);
    assertEquals(1, game.occupancy[game.gameData[101 + 1]][game.gameData[0 + 1]]);

    // an enemy house off the player's screen takes in new members while the enemy has a man and a woman
    game = start(open(0, 40, 12) + "view 0 0 16 12\nsite 1 30 8 2\nunit 1 28 6 20\nunit 1 29 5 20\n");
    run(game, 100);
    assertEquals(3, game.animMap[1][11]);
    assertTrue(game.gameData[1919 + 53] > 0 && game.gameData[1414 + 53] < 12);
  }

  @Test
  void creaturesSpawnWanderAndBiteAUnit() throws Exception {
    GameCanvas game = start(open(1, 20, 12) + "unit 0 9 4 20\ncreature 6 4 0 0\n");
    run(game, 11);
    assertTrue(game.gameData[9513 + 1] > 0);
    // Creature 1 stands on a cell marked 101 + 1, and addUnit raised group 0's count to 2.
    assertEquals(102, game.occupancy[game.gameData[9381 + 1]][game.gameData[9359 + 1]]);
    assertEquals(2, game.extraBytes[0]);
    int x = game.gameData[9359];
    int y = game.gameData[9381];
    boolean moved = false;
    for (int i = 0; i < 150; i++) {
      game.frame();
      moved |= game.gameData[9359] != x || game.gameData[9381] != y;
    }
    assertTrue(moved);
    assertTrue(game.gameData[1919 + 1] < 40);
    assertTrue(asked(game, "hit 1"));
  }

  @Test
  void enemyWaveWalksItsRouteTowardsThePlayer() throws Exception {
    GameCanvas game = start(open(1, 48, 14) + """
        site 0 2 2 0
        site 1 42 6 0
        unit 0 1 13 20
        unit 1 20 5 20 1616=2 1717=2
        """);
    run(game, 400);
    assertEquals(1, game.animMap[1][11]);
    // Unit 51 waits at (38, 5); later the enemy's count grows and unit 52 walks west, past x = 36
    // and then x = 12.
    assertEquals(38, game.gameData[0 + 51]);
    assertEquals(5, game.gameData[101 + 51]);
    run(game, 400);
    assertEquals(38, game.gameData[0 + 51]);
    assertTrue(game.animMap[1][11] > 1);
    assertTrue(game.gameData[1919 + 52] > 0 && game.gameData[0 + 52] < 36);
    run(game, 400);
    assertTrue(game.gameData[1919 + 52] > 0 && game.gameData[0 + 52] < 12);
  }

  @Test
  void carcassDecaysThreatSickensAndStageAdvances() throws Exception {
    // The record line sets a side-1 threat spot at (11, 5) with age 0 and flag 1 ^ 1 = 0. The
    // object line places a carcass of kind 6 and amount 2 at (5, 8).
    GameCanvas game = start(open(0, 20, 10) + """
        unit 0 3 2 20
        counter 0 17 1
        unit 0 10 5 20
        object 5 8 6 2
        record 1 11 5 0
        """);
    run(game, 40);
    // Bit 4 of row 7979 is set for unit 2, which stands beside the threat spot, but not for unit
    // 1.
    assertTrue((game.gameData[7979 + 2] & 4) != 0);
    assertEquals(0, game.gameData[7979 + 1] & 4);
    assertTrue(asked(game, "script 20"));
    run(game, 300);
    assertEquals(0, game.gameData[9833]);
    assertEquals(0, game.occupancy[8][5]);
    assertEquals(2, game.keyBuffer[0]);
    assertTrue(asked(game, "script 30"));
    assertTrue(game.gameData[1919 + 2] < 40);

    // on level 1 the leader's event plays its scene, and the enemy's reinforcements still come after it
    game = start(open(1, 48, 14) + "unit 0 3 3 20\ncounter 0 17 1\nsite 1 42 6 0\nunit 1 40 4 20\n");
    run(game, 800);
    assertTrue(asked(game, "script 20"));
    assertTrue(game.animMap[1][11] > 1);
  }

  @Test
  void fogIsSetAroundUnitsAndAHintIsAsked() throws Exception {
    GameCanvas game = start(open(0, 40, 12) + """
        unit 0 4 4 20
        unit 0 30 8 20 2020=12
        """);
    run(game, 60);
    // fogBits[layer][x >> 5][y] holds bit x & 31. Layer 1 around (4, 4) reaches x = 10 but not x =
    // 11, and it does not reach row 11.
    assertEquals(1, game.fogBits[1][0][4] >> 4 & 1);
    assertEquals(1, game.fogBits[1][0][4] >> 10 & 1);
    assertEquals(0, game.fogBits[1][0][4] >> 11 & 1);
    assertEquals(0, game.fogBits[1][0][11] >> 4 & 1);
    assertEquals(1, game.fogBits[0][0][8] >> 30 & 1);
    assertTrue(asked(game, "hint 0 unit 2"));
    run(game, 200);
    assertEquals(2, game.textPainter.requests.stream().filter(line -> line.equals("hint 0 unit 2")).count());

    game = start(open(0, 40, 12) + "unit 0 4 4 20 3131=30 3232=4 6262=30 6363=4\n");
    run(game, 300);
    // When unit 1 walks away, its old cell leaves layer 1 (what side 0 sees now) but stays in
    // layer 0.
    assertEquals(0, game.fogBits[1][0][4] >> 4 & 1);
    assertEquals(1, game.fogBits[0][0][4] >> 4 & 1);

    // the call to arms gathers the fighters at the alarm line's rally spot, and the all-clear sends them back
    game = start(open(0, 24, 12) + "site 0 10 5 0\nunit 0 2 2 20 1717=5\nunit 0 20 10 20 1717=5\nalarm 50 250 14 3\n");
    run(game, 240);
    assertEquals(14, game.gameData[0 + 2]);
    assertEquals(3, game.gameData[101 + 2]);
    assertEquals(13, game.gameData[0 + 1]);
    run(game, 200);
    assertEquals(2, game.gameData[0 + 1]);
    assertEquals(20, game.gameData[0 + 2]);

    // an enemy walking into the player's sight raises the alert; it drops once the enemy is dead
    game = start(open(0, 40, 12) + "unit 0 4 6 20 1717=8\nunit 0 6 8 20 2828=60\nobject 9 9 1 20\nunit 1 36 6 20 3131=12 3232=6 6262=12 6363=6 1919=10\n");
    run(game, 200);
    assertFalse(game.enemyVisible);
    run(game, 60);
    assertTrue(game.enemyVisible);
    run(game, 60);
    assertFalse(game.enemyVisible);
    assertEquals(0, game.gameData[1919 + 51]);
  }
}
