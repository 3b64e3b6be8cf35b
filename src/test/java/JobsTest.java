import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStreamReader;
import java.io.StringReader;
import org.junit.jupiter.api.Test;

// One test for each job of the program, run as the start runs a level: rules, level file, frames.
class JobsTest {

  static GameCanvas start(String level) throws Exception {
    GameCanvas game = new GameCanvas(1);
    game.loadRules(new InputStreamReader(GameCanvas.class.getResourceAsStream("/rules.txt")));
    game.loadLevel(new StringReader(level));
    return game;
  }

  static void run(GameCanvas game, int frames) {
    for (int i = 0; i < frames; i++) {
      game.frame();
    }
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
    assertEquals(-125, game.occupancy[1][4]);
    assertEquals(1, game.occupancy[2][2]);
    assertEquals(-1, game.occupancy[4][6]);
    assertEquals(101, game.occupancy[1][10]);
    assertEquals(-61, game.occupancy[6][1]);
    assertEquals(9, game.gameData[9883]);
    assertEquals(1, game.animMap[0][11]);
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
    for (int i = 0; i < 200; i++) {
      game.frame();
      assertFalse(game.gameData[1] == 9 && game.gameData[101 + 1] >= 2 && game.gameData[101 + 1] <= 6);
    }
    assertEquals(15, game.gameData[0 + 1]);
    assertEquals(4, game.gameData[101 + 1]);
    assertEquals(1, game.occupancy[4][15]);
    assertEquals(0, game.occupancy[4][4]);
  }
}
