// Unit turn logic: action completion, action effects, resource adjustment,
// target scanning and cost handling.
public final class UnitAi {
  GameCanvas game;
  byte[] cells;
  byte[][][] layers;
  byte[][][] auxLayers;
  short[][] sideStats;
  byte[] lookup;
  short[] offsets;
  short[] fieldOffsets;
  short[] auxOffsets;
  byte[][] auxGrid;
  byte[][] unitMap;
  byte mode;
  byte phase;
  byte[] scratch;
  byte[] flagBuffer;
  byte[] stateBuffer;
  int auxCount;
  int auxIndex;
  int auxLimit;
  int auxOffset;
  int auxTotal;
  int auxValue;
  int auxStart;
  short[] cooldowns;
  int side;
  int unit;
  int turnCounter;
  int budget;
  int change;
  boolean acted;
  boolean dirty;
  int auxEnd;
  int auxStep;
  int auxWidth;
  int auxHeight;
  int auxLevel;
  int auxMark;
  int idx;
  int innerIndex;
  boolean movingUp;
  int distMin;
  boolean hasGoal;
  int areaA;
  int areaB;
  int targetSlot;
  int areaE;
  int areaD;
  int auxCursor;
  int auxRange;
  byte[][] attackSlots;
  int cellLimit;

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
        if ((lookup[offsets[70] + cells[8749 + cells[4444+unit]]] & 2) == 0
          && (cells[8810 + cells[4444+unit]] == unit || (lookup[offsets[70] + cells[8749 + cells[4444+unit]]] & 1) > 0)
          || cells[8627 + cells[4444+unit]] != 0) {
          movingUp = runBlock(cells[8627 + cells[4444+unit]] == 0 ? (int) cells[8749 + cells[4444+unit]] : 16,
            cells[9115 + cells[4444+unit]] - 1);
        }
        if (cells[8627 + cells[4444+unit]] != 0) {
          innerIndex = 0;
          while (innerIndex < 20 && attackSlots[0][innerIndex] != cells[4444+unit]) {
            innerIndex++;
          }
          attackSlots[1][innerIndex]++;
        }
      } else if ((lookup[offsets[48] + cells[2828+unit]] & 2) == 0) {
        scanTargets(lookup[offsets[45] + cells[2828+unit]], lookup[offsets[46] + cells[2828+unit]], lookup[offsets[47] + cells[2828+unit]],
          lookup[offsets[64] + lookup[offsets[45] + cells[2828+unit]]]);
      }
      if (lookup[offsets[31] + cells[2828+unit]] != 13) {
        cells[fieldOffsets[lookup[offsets[31] + cells[2828+unit]]] + cells[3838+unit]] += budget;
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
      if (lookup[offsets[31] + cells[2828+unit]] == 36 && lookup[offsets[30] + cells[2828+unit]] == 99
        && cells[3636+unit] >= cells[3737+unit]) {
        movingUp = true;
      }
      if ((cells[2828+unit] == 11 || cells[2828+unit] == 14) && cells[3636+unit] < cells[3737+unit]) {
        endAction();
        return true;
      }
      if (cells[2828+unit] != 10 && cells[2828+unit] != 15 && cells[2828+unit] != 12 && cells[2828+unit] != 16
        && cells[2828+unit] != 13) {
        if (cells[2828+unit] == 54) {
          sideStats[side][0]++;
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
        cells[2828+unit] = (byte) (int) (cells[2828+unit] ^ 1);
      }
      dirty = true;
      acted = true;
      if (startMove()) {
        return true;
      }
    }
    if (cells[2828+unit] == 26 || cells[2828+unit] == 27) {
      setSpecialMode(true);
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
      updateUnitState(unit, 0);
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
    if (cells[2828+unit] <= 4 && unitMap[cells[3232+unit]][cells[3131+unit]] == cells[4747+unit] &&
      cells[fieldOffsets[lookup[offsets[31] + cells[2828+unit]]] + cells[4444+unit]] == 0
      ) {
      performAction((int) lookup[offsets[31] + cells[2828+unit]], (int) cells[3131+unit], (int) cells[3232+unit], cells[4444+unit]);
    }
    if ((lookup[offsets[27] + cells[2828+unit]] & 8) != 0 && checkInterrupt()) {
      return true;
    }
    if (cells[2828+unit] == 60) {
      setUnitType(unit, (byte) 12);
      if (tryAct(true)) {
        return true;
      }
      setUnitType(unit, (byte) 60);
    }
    if (cells[1414+unit] < 11 && cells[2828+unit] == 17 && hasCapacity(10)) {
      setUnitType(unit, (byte) 73);
      advanceStep(1);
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
      setSpecialMode(false);
    }
    if (cells[6161+unit] < 2 && (lookup[offsets[39] + cells[2828+unit]] == 2 || unitMap[cells[101+unit]][cells[0+unit]] == unit)) {
      endAction();
    }
    if (cells[2828+unit] == 16) {
      enterIdle();
    }
  }

  // Adds the signed action delta to the source field, then moves the result into the target's field.
  private void applyDelta() {
    budget = 1;
    if ((lookup[offsets[27] + cells[2828+unit]] & 32) == 0) {
      budget = -1;
    }
    change = (cells[fieldOffsets[lookup[offsets[35] + cells[2828+unit]]] + unit] +
      lookup[offsets[36] + cells[2828+unit]]) * budget;
    if (lookup[offsets[35] + cells[2828+unit]] >= 69 && lookup[offsets[35] + cells[2828+unit]] <= 74 && side == 0 &&
      cells[0+unit] - cells[0 + sideStats[0][17]] >= -4 && cells[0+unit] - cells[0 + sideStats[0][17]] <= 4 &&
      cells[101+unit] - cells[101 + sideStats[0][17]] >= -4 && cells[101+unit] - cells[101 + sideStats[0][17]] <= 4
      ) {
      change = change * 3 / 2;
    }
    if (lookup[offsets[33] + cells[2828+unit]] <= 0) {
      sideStats[side][-lookup[offsets[33] + cells[2828+unit]]] += change;
    } else {
      cells[fieldOffsets[lookup[offsets[33] + cells[2828+unit]]] + unit] += change;
    }
    budget = 1;
    if ((lookup[offsets[27] + cells[2828+unit]] & 16) == 0) {
      budget = -1;
    }
    change = lookup[offsets[34] + cells[2828+unit]] >= 0 ? (int) lookup[offsets[34] + cells[2828+unit]] : (int) cells[fieldOffsets[-lookup[offsets[34] + cells[2828+unit]]] + unit];
    cells[fieldOffsets[lookup[offsets[31] + cells[2828+unit]]] + cells[3838+unit]] += change * budget;
    idx = cells[fieldOffsets[lookup[offsets[31] + cells[2828+unit]]] + cells[3838+unit]];
  }

  private void applyScriptEffect() {
    cells[404+unit] = 0;
    scanTargets(lookup[offsets[45] + cells[2828+unit]], lookup[offsets[46] + cells[2828+unit]], lookup[offsets[47] + cells[2828+unit]],
      lookup[offsets[64] + lookup[offsets[45] + cells[2828+unit]]]);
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
        game.recordTable[side][0][2] = (byte) 0;
        game.recordTable[side][0][3] = (byte) (side ^ 1);
        break;
      case 96:
        cells[505+idx] = 99;
        idx = unit;
        unit = cells[4444+unit];
        if ((cells[8282+unit] & 0x7F) >> 1 == 0) {
          reevaluate(true);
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
        queueEvent((byte) 17, sideStats[0][17], slot);
      }
      cells[4444+slot] = 0;
      innerIndex = 0;
      while (innerIndex < 83) {
        cells[fieldOffsets[innerIndex] + idx] = cells[fieldOffsets[innerIndex] + slot];
        innerIndex++;
      }
      innerIndex = 0;
      while (innerIndex < 80) {
        layers[0][idx][innerIndex] = layers[0][slot][innerIndex];
        layers[1][idx][innerIndex] = layers[1][slot][innerIndex];
        innerIndex++;
      }
      sideStats[side][11]++;
      sideStats[side ^ 1][11]--;
      sideStats[side][12 + cells[1515+idx]]++;
      sideStats[side ^ 1][12 + cells[1515+idx]]--;
      cells[1919+slot] = 0;
      unitMap[cells[101+idx]][cells[0+idx]] = (byte) idx;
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
          cells[505+innerIndex] = (byte) (int) clamp(cells[505+innerIndex] + (cells[7272+unit] + 2) / 2, 0, 99);
          cells[2121+innerIndex] = (byte) (int) clamp(cells[2121+innerIndex] + (cells[7272+unit] + 2) / 2, 0, 99);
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
    distMin = lookup[offsets[69] + kind * 4 + slot];
    while (distMin < lookup[offsets[69] + kind * 4 + slot + 1]) {
      if (!scanTargets(lookup[offsets[65] + lookup[offsets[68] + kind] + distMin],
        lookup[offsets[66] + lookup[offsets[68] + kind] + distMin],
        lookup[offsets[67] + lookup[offsets[68] + kind] + distMin],
        lookup[offsets[63] + lookup[offsets[68] + kind] + distMin])) {
        hasGoal = false;
      }
      distMin++;
    }
    return hasGoal;
  }

  // Randomly steps a unit field by delta towards limitValue; returns true once the limit is reached.
  private boolean scanTargets(byte target, byte minimum, byte limitValue, byte delta) {
    areaA = cells[fieldOffsets[lookup[offsets[44] + target]] + unit];
    if (game.nextRandom(0xffffff, 100) < minimum && areaA * delta < limitValue * delta) {
      cells[fieldOffsets[lookup[offsets[44] + target]] + unit] += delta;
      if (target == 4) {
        if (cells[6767+unit] >= lookup[offsets[98] + cells[1414+unit]]) {
          cells[6767+unit] = lookup[offsets[98] + cells[1414+unit]];
        }
        cells[1919+unit] += cells[6767+unit] - areaA;
        return true;
      }
    }
    if (cells[fieldOffsets[lookup[offsets[44] + target]] + unit] * delta >= limitValue * delta && minimum >= 100) {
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
        endAction();
      }
      return false;
    }
    int costValue = action == 37 ? clamp(9, 1, sideStats[side][1]) : 0;
    if (action == 99) {
      if (cells[8627+targetSlot] == 2) {
        idx = 0;
        while (idx < 3) {
          sideStats[side][2 + idx] -= lookup[offsets[138] + (10 + idx)*26 + cells[8749+targetSlot]] * areaB / (cells[8566+targetSlot] * 2);
          idx += 1;
        }
      }
      else {
        idx = 0;
        while (idx < 3) {
          sideStats[side][2 + idx] -= lookup[offsets[138] + (13 + idx)*26 + cells[8749+targetSlot]];
          idx += 1;
        }
      }
      cellLimit = 0;
      while (cellLimit < 20) {
        if (attackSlots[0][cellLimit] == targetSlot) {
          attackSlots[2][cellLimit] = (byte) (cells[8627+targetSlot] == 2 ? -areaB :
             lookup[offsets[138] + (7 + cells[9115+targetSlot] - 1)*26 + cells[8749+targetSlot]] -
                      lookup[offsets[138] + (7 + cells[9115+targetSlot])*26 + cells[8749+targetSlot]]);
          if (!commit) {
            attackSlots[2][cellLimit] *= -1;
          }
          break;
        }
        cellLimit++;
      }
    }
    else {
      idx = lookup[offsets[73] + innerIndex];
      while (idx < lookup[offsets[73] + innerIndex + 1]) {
        sideStats[side][lookup[offsets[71] + idx]]
          -= action == 37 ? costValue : (int) lookup[offsets[72] + idx];
        idx += 1;
      }
    }
    if (commit) {
      if (cells[2828+target] == 99) {
        cells[3636+target] = 9;
        cells[3535+target] = 2;
      } else if (cells[2828+target] >= 44) {
        if (cells[6565+target] <= 5) {
          sideStats[side][lookup[offsets[88] + cells[6565+target]]] += lookup[offsets[105] + cells[6565+target]];
        }
        cells[6565+target] = (byte) (cells[2828+target] - 44);
        game.applyCount(cells[4444+target]);
      } else {
        cells[3636+target] = (byte) (action == 37 ? costValue : (int) lookup[offsets[75] + innerIndex]);
        cells[3535+target] = lookup[offsets[74] + innerIndex];
      }
    }
    return true;
  }

  private boolean canAfford(int costIndex, boolean commit, int target) {
    if (costIndex == 71) {
      targetSlot = commit ? -unitMap[cells[6363+target]][cells[6262+target]] : unit;
      if (cells[8627+targetSlot] == 2) {
        areaB = cells[8566+targetSlot] - cells[8505+targetSlot];
        idx = 0;
        while (idx < 3) {
          if (sideStats[side][2 + idx] < lookup[offsets[138] + (10 + idx)*26 + cells[8749+targetSlot]] * areaB / (cells[8566+targetSlot] * 2)) {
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
          if (sideStats[side][2 + idx] < lookup[offsets[138] + (13 + idx)*26 + cells[8749+targetSlot]]) {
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
      if (sideStats[side][lookup[offsets[71] + idx]] < lookup[offsets[72] + idx] && cells[6565+target] != costIndex - 16) {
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
    areaE = cells[1717+unit] < cells[1616+unit] ? 3 : 0;
    areaD = areaE;
    while (areaD < 6 + areaE) {
      if (sideStats[side][lookup[offsets[88] + lookup[offsets[103] + areaD]]] >= lookup[offsets[104] + areaD]) {
        sideStats[side][lookup[offsets[88] + lookup[offsets[103] + areaD]]] -= lookup[offsets[104] + areaD];
        cells[6565+unit] = lookup[offsets[103] + areaD];
        game.applyCount(cells[4444+unit]);
        return;
      }
      areaD += 1;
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

}
