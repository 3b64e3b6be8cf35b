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
  int nextRandom(int mask, int n) { return 0; }
  int createUnit(byte side, byte x, byte y, byte kind, byte level) { return 0; }
  int produceUnit(byte a, byte b, byte c, byte d, int e, boolean f, int g) { return 0; }
  void spawnEntity(byte a, byte b, byte c, byte d, int e, boolean f, int g) { }
  void addUnit(int kind, int x, int y, int group) { }
  void removeUnit(int a, boolean b) { }
  void relocateUnit(int a) { }
  void releaseUnit(int a) { }
  void releaseUnit(int a, boolean b) { }
  void releaseEntry(int a, boolean b) { }
  void releaseSlot(int a) { }
  void applyMode(int a) { }
  void applyMode2(int a) { }
  void applyByteMode(byte a) { }
  void applyPair(int a, int b) { }
  void applyPairB(int a, int b) { }
  void applyEvent(int a, boolean b) { }
  void markTargetHit(int a, boolean b) { }
  void alertBuilding(int a, boolean b) { }
  void updateUnitTarget(byte a) { }
  void assignSlot(int a, byte b) { }
  void applyCount(int a) { }
  void applyIndex(int a) { }
  void queueCommand(byte a, byte b, byte c, byte d) { }
  void showHint(byte a, byte b, byte c) { }
  void beginSkill(byte a, byte b, byte c) { }
  void advanceStage() { }
  void showHitEffect(int a, int b, int c, int d) { }
  void placeMarker(int a, int b, int c, int d) { }
  void markVisible(int a, int b, int c, int d) { }
  void refreshArea(int a, int b, int c, int d) { }
  void refresh(int a) { }
  void refreshUnit(byte a) { }
  void refreshBuilding(int a, boolean b) { }
}
class TextPainter { int[] bannerText = new int[101]; void reset() { } void tick() { } }
class CombatStats { int[] damageTotals = new int[123]; }
