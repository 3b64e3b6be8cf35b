/*
 * Checks the game rules that the jobs build on, each by loading a small text level through
 * JobsTest.start, running frames and reading the resulting gameData, occupancy and tileData
 * arrays. Covered are route search out of and inside a closed room, the 25 by 25 distance and
 * direction table, how melee skill changes time to kill, a site's room limit, and a wave's
 * waypoint route past a wall.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

// The rules the jobs rest on: route search, the distance table, damage, a site's room, a wave's route.
class RulesTest {

  @Test
  void routeSearchLeavesARoomByItsDoorAndStaysWhenBoxedIn() throws Exception {
    // The unit starts at column 8 inside the walled room, whose only gap is column 11 of row 6 in
    // its east wall, while the goal (2,6) lies west of the room, so reaching it means leaving by
    // that gap.
    GameCanvas game = JobsTest.start("""
        level 0
        size 16 12
        map
        ................
        ................
        ................
        .....#######....
        .....#.....#....
        .....#.....#....
        .....#..........
        .....#.....#....
        .....#.....#....
        .....#######....
        ................
        ..###...........
        unit 0 8 6 20 3131=2 3232=6 6262=2 6363=6
        """);
    JobsTest.run(game, 400);
    assertEquals(2, game.gameData[0 + 1]);
    assertEquals(6, game.gameData[101 + 1]);

    // Cell (3,2) is ringed by walls on all eight sides, so no route exists and the unit must stay
    // put, still counted in occupancy, which is indexed by row and then column.
    game = JobsTest.start("""
        level 0
        size 10 5
        map
        ..........
        ..###.....
        ..#.#.....
        ..###.....
        ..........
        unit 0 3 2 20 3131=8 3232=4 6262=8 6363=4
        """);
    JobsTest.run(game, 200);
    assertEquals(3, game.gameData[0 + 1]);
    assertEquals(2, game.gameData[101 + 1]);
    assertEquals(1, game.occupancy[2][3]);
  }

  @Test
  void distanceTableIsSymmetricAndPointsAlongTheSteps() throws Exception {
    GameCanvas game = JobsTest.start(JobsTest.open(0, 4, 4));
    byte[] lookup = game.tileData;
    int table = game.dataOffsets[53];
    // The table is centred at index 12 in both axes, so offset 12*25+12 is the zero offset and
    // holds distance 0.
    assertEquals(0, lookup[table + 12 * 25 + 12]);
    for (int dy = -12; dy <= 12; dy++) {
      for (int dx = -12; dx <= 12; dx++) {
        int value = lookup[table + (12 + dy) * 25 + 12 + dx];
        // Each entry packs distance times ten plus a direction 0 to 7; the distance must match the
        // mirrored entry, and is at least the larger axis offset unless it sits at the cap of 12.
        assertEquals(value / 10, lookup[table + (12 + dx) * 25 + 12 + dy] / 10);
        assertTrue(value >= 0 && value % 10 < 8);
        assertTrue(value / 10 >= Math.max(Math.abs(dx), Math.abs(dy)) || value / 10 == 12);
      }
    }
    for (int d = 0; d < 8; d++) {
      // Direction d's step is dx at d and dy at 8+d; the table entry one step away must point
      // along d, and the two 3 by 3 lookups give d back, one indexed column first and one row
      // first.
      int dx = lookup[game.dataOffsets[1] + d];
      int dy = lookup[game.dataOffsets[1] + 8 + d];
      assertEquals(d, lookup[table + (12 + dy) * 25 + 12 + dx] % 10);
      assertEquals(d, lookup[game.dataOffsets[4] + (dx + 1) * 3 + dy + 1]);
      assertEquals(d, lookup[game.dataOffsets[3] + dx + 1 + (dy + 1) * 3]);
      // Turning by four, wrapped with & 7, gives the opposite step.
      assertEquals(-dx, lookup[game.dataOffsets[1] + (d + 4 & 7)]);
    }
  }

  // frames until the enemy beside a fighter of the given melee skill is dead
  static int framesToKill(int skill) throws Exception {
    GameCanvas game = JobsTest.start(JobsTest.open(0, 12, 6) + "unit 0 3 3 20 1717=" + skill + "\nunit 1 5 3 20 1919=30\n");
    for (int frame = 1; frame <= 600; frame++) {
      game.frame();
      // The enemy's slot is read at offset 1919 + 51, the same base the test sets to 30 on it.
      if (game.gameData[1919 + 51] <= 0) {
        return frame;
      }
    }
    // 600 marks a fight that never ended within the limit.
    return 600;
  }

  @Test
  void skilledFighterKillsSooner() throws Exception {
    int unskilled = framesToKill(0);
    int skilled = framesToKill(12);
    // Without this check both fighters could hit the 600 cap and the comparison would mean
    // nothing.
    assertTrue(unskilled < 600);
    assertTrue(skilled < unskilled);
  }

  @Test
  void siteHoldsNoMoreThanItsRoom() throws Exception {
    GameCanvas game = JobsTest.start(JobsTest.open(0, 24, 12) + """
        site 0 12 3 9
        unit 0 10 8 20 6262=12 6363=3 6464=19
        unit 0 14 9 20 6262=12 6363=3 6464=19
        unit 0 16 7 20 6262=12 6363=3 6464=19
        """);
    int most = 0;
    for (int i = 0; i < 300; i++) {
      game.frame();
      int inside = 0;
      for (int u = 1; u <= 3; u++) {
        // A non-negative value at 4646 + u counts that unit as inside; the count must never pass
        // 2, nor may the value at 8932 + 1.
        inside += game.gameData[4646 + u] >= 0 ? 1 : 0;
      }
      assertTrue(inside <= 2);
      assertTrue(game.gameData[8932 + 1] <= 2);
      most = Math.max(most, inside);
    }
    // Reaching 2 shows the site filled to its limit rather than passing by staying empty.
    assertEquals(2, most);
  }

  @Test
  void waveFollowsItsRouteRoundAWall() throws Exception {
    GameCanvas game = JobsTest.start("""
        level 1
        size 48 14
        map
        ................................................
        ................................................
        ................................................
        ........................#.......................
        ........................#.......................
        ........................#.......................
        ........................#.......................
        ........................#.......................
        ........................#.......................
        ........................#.......................
        ........................#.......................
        ................................................
        ........................#.......................
        ........................#.......................
        site 0 2 2 0
        site 1 42 6 0
        unit 0 1 13 20
        unit 1 40 10 20
        """);
    StringBuilder steps = new StringBuilder();
    for (int i = 0; i < 1200; i++) {
      game.frame();
      // Only changes of waypoint are appended, so the string lists the route once, from -1 through
      // 0 to 3 and back to -1.
      if (!steps.toString().endsWith(" " + game.ai.waveWaypoint)) {
        steps.append(" " + game.ai.waveWaypoint);
      }
      for (int u = 52; u <= 53; u++) {
        // Column 24 is wall in rows 3 to 10 and 12 to 13, so this asserts units 52 and 53 never
        // stand in a wall cell.
        assertFalse(game.gameData[0 + u] == 24 && game.gameData[101 + u] >= 3 && game.gameData[101 + u] != 11);
      }
    }
    assertEquals(" -1 0 1 2 3 -1", steps.toString());
    assertTrue(game.gameData[1919 + 52] > 0 && game.gameData[0 + 52] < 12);
  }
}
