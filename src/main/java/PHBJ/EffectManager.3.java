package PHBJ;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EffectManager extends Canvas implements Runnable {

  static boolean showIntro = false;

  static boolean hardMode;
  static boolean autoSolve;
  static boolean levelPassed;
  static boolean allowAutoPlay;
  static boolean dialogYes;
  static boolean compactLayout;
  static int cursorCell;
  static int cursorRow2;
  static int keyCount;
  static int bonusFlags;
  static int earnedMask;
  static int[] cellY = new int[8];
  static int barValue;
  static int cursorCol;
  static int bonus;
  static int dragRow;
  static int lastHover = -1;
  static int choiceLast;
  static byte bonusLevel;
  static int bonusDelta;
  static int comboCount;
  static int lastCell = -1;
  static int unlockedStage;
  static int flagA;
  static int flagB;
  static int flagC;
  static int idleCounter;
  static boolean hasBoost;
  // marker positions and steps in 8.8 fixed point
  static int animX;
  static int animStep;
  static int targetX;
  static int targetY;
  static int stepX;
  static int stepY;
  static int bestScoreTier;
  static int keyReleased;
  static int keyState;
  static int totalScore;
  static int backgroundDirty;
  static int contentDirty;
  static int animCounter;
  static int difficulty;
  static final int[] costTable = { 10, 15, 20, 20, 25, 30, 30, 35, 40, 40, 45, 50 };
  static int[] counts = new int[6];
  static SpriteSheet textFont;
  static Image backgroundImage;
  static SpriteSheet[] sprites;
  static SpriteSheet arrowSprite;
  static SpriteSheet bombFrames;
  static int frameCounter;
  static Graphics screenGraphics;
  static int flashTimer;
  static final int[] fxCommands = { 214, 0, 215, 341, 216, 205, 216, 208, 216, 211, 216, 203, 216, 201, 217, 8,
      217,
      9, 217, 10, 217, 11, 217, 13 };
  static int fadeTimer2;
  static boolean levelComplete;
  static byte cellFlags = 0;
  static boolean lazyLoadFlags[] = { false, true, true, true, true, true, true, true, false, false, false, false, true,
      true,
      true, true, true, true, false, true, true, true, true, true, true, true, true, true, true, true, true, true,
      true, true, true, true, true };
  static int clearedMask = 0;

  /**
   * Per stage: 0 means the odd entry is open, 1 means it is cleared, 2 means it is locked, as read
   * by isStageUnlocked and tryPlaceCell.
   */
  static byte enabledFlags[] = new byte[4];
  /**
   * Per four-cell group: 0 is closed, 1 is newly opened with its effect still pending, and 2 means
   * the effect has been shown.
   */
  static byte textBuffer[] = new byte[12];
  static int[] bonusCounts = new int[8];

  /**
   * 48 cells, four stages of twelve. A holds 1 once a cell is passed and B holds its best star
   * count, 0 to 3.
   */
  static byte byteBufferA[] = new byte[6 * 8];
  static byte byteBufferB[] = new byte[6 * 8];

  static final int[] rowOffsets = { 74, 58, 36, 20, 9 };
  static final int[] pinkColors = { 16375779, 16176095, 16176095 };
  static final int[] purpleColors = { 6167730, 11430655, 6167730 };
  static final int[] tealColors = { 4049562, 10740421, 4049562 };
  static final int[] peachColors = { 16376799, 16179155, 16179155 };
  static final int[] limeColors = { 6205980, 11468650, 6205980 };
  static final int[] verticalOffsets = { 105, 115, 105, 163, 173, 163 };
  static int selectedSlot = -1;

  static int[] keyMapA = { 0, 357, 358, 2, 3, 4, 5, 28, 6, 7, 63, 57 };
  static int[] gemIds = { 3, 12, 15, 14, 13, 56, 57 };
  static int[] crystalIds = { 4, 16, 17, 18, 19, 20, 56, 57 };
  static int[] helpMenuLayout = { 5, 21, 23, 25, 56, 57 };
  static int[] hintTiles = { 63, 358, 29, 0, 7, 56, 57 };
  static int[] flowerIds = { 42, 43, 44, 56, 57 };
  static int[] keysB = { 20, 37, 38, 56, 57 };
  static int[] matchMaskC = { 39, 40, 41, 56, 57 };
  static int[] menuI = { 32, 33, 34, 56, 57 };
  static int[] exitMenuLayout = { 45, 46, 47, 56, 57 };
  static int[] currentMenu;
  static int[][] frameData = new int[8][];
  static Image tileSheet;

  static void drawStatsPage(Graphics g) {
    int i14 = fxCommands[(fadeTimer2 * 2) + 1];
    int i15 = fxCommands[(2 * fadeTimer2) + 1];
    int i16 = 0;
    switch (i15) {
      case 8:
        i16 = 218;
        break;
      case 9:
        i16 = 219;
        break;
      case 10:
        i16 = 220;
        break;
      case 11:
        i16 = 221;
        break;
      case 13:
        i16 = 222;
        break;
    }
    textFont.setPalette(10);
    textFont.drawString(screenGraphics, getString(i15), 120, compactLayout ? 88 : 70,
        17);
    textFont.setPalette(12);
    boolean bool = compactLayout;
    int i20 = bool ? 124 : 108;
    // Entry 13 uses a fixed sprite group. Entries 8-11 pick a frame of sprites[9] by offset from
    // 8.
    if (i15 == 13) {
      sprites[27].drawFrame(screenGraphics, 0, 92, i20 - 14, 0, 0, 0);
      sprites[27].drawFrame(screenGraphics, 0, 120, i20 - 14, 0, 0, 0);
      sprites[31].drawFrame(screenGraphics, 0, 106, i20, 0, 0, 0);
      sprites[31].drawFrame(screenGraphics, 0, 134, i20, 0, 0, 0);
    } else {
      sprites[9].setPalette(0);
      sprites[9].drawFrame(screenGraphics, i15 - 8, 101, i20 - 20, 0, 0, 0);
    }
    String str = getString(i16);
    short[] arrS = textFont.wrapText(str, bool ? 238 : 204, 320);
    textFont.drawWrapped(screenGraphics, str, arrS, 120, bool ? 195 : 199, 0, -1, 3);
  }

  static void drawCell(Graphics g, int i2, int i3, int i4, boolean bool) {
    boolean bool6 = byteBufferA[i2] == 1;
    int i7 = bool6 ? 4 : 0;
    if (bool) {
      // Pulse runs 0,1,2,1 every two frames, so the highlighted palette steps through base+1, +2,
      // +3, +2.
      int i8 = frameCounter / 2 % 4;
      if (i8 >= 3) {
        i8 = 4 - i8;
      }
      i7 += 1 + i8;
    }
    sprites[9].setPalette(i7);
    sprites[9].drawFrame(g, i2 % 4, i3, i4 + 50 / 2 - 7, 0, 0, 0);
    if (bool6) {
      if (byteBufferB[i2] == 0) {
        sprites[20].drawFrame(g, 24, i3 + 38, i4 + 18 + 41, 0, 0, 0);
      } else {
        sprites[10].setPalette(3 - byteBufferB[i2]);
        sprites[10].drawFrame(g, 0, i3 + 38, i4 + 18 + 41, 0, 0, 0);
      }
    }
  }

  static void drawProgressBar(int i2) {
    screenGraphics.setColor(-680514);
    screenGraphics.drawLine(12, 150 + 112, 228, 150 + 112);
    screenGraphics.setColor(-601386);
    screenGraphics.fillRect(12, 151 + 112, 216, 15);
    textFont.setPalette(12);
    textFont.drawString(screenGraphics, getString(8 + i2), 120, 159 + 112, 3);
    arrowSprite.drawFrame(screenGraphics, 1, 12, 159 + 112, 0, 0, 0);
    arrowSprite.drawFrame(screenGraphics, 2, 227, 159 + 112, 0, 0, 0);
  }

  static void drawStageGrid(Graphics g) {
    Graphics gx = screenGraphics;

    if (contentDirty != 0) {
      contentDirty = 0;
      clearSprites();
      hasBoost = false;

      drawBackdrop(-1, false);
      int i29 = cursorCol / 12;

      drawCenteredText(gx, getString(152 + (i29 * 4)));

      int i29x = cursorCol;
      for (int i2 = 0; i2 < 3; i2++) {
        // Index of the four-cell group across all stages, the same index tryPlaceCell uses for
        // textBuffer.
        int i3 = (bonus / 2 * 3) + i2;
        String str = new StringBuffer().append("\"").append(getString(168 + i3)).append("\"").toString();
        int i5 = 62 + (i2 * 197 / 3);
        // The opening effect is spawned once, then the group is marked as shown so later redraws
        // skip it.
        if (textBuffer[i3] == 1) {
          textBuffer[i3] = 2;
          for (int i6 = 0; i6 < 4; i6++) {
            int i7 = (0 + 16) + (i6 * 212 / 4);
            i7 += 19;
            SpriteEffect lc = new SpriteEffect(0, 5, bombFrames, 3, i7, i5 + 18 + 20);
            addSprite(lc);
            activateSprite(lc);
          }
        }
        textFont.setPalette(10);
        textFont.drawString(screenGraphics, str, 0 + 240 / 2, i5 + 3, 17);

        if (i29x < keyCount) {
          for (int i6 = 0; i6 < 4; i6++) {
            int i31 = 0 + 16 + (i6 * 212 / 4);
            drawCell(gx, i29x + i6, i31, i5, false);
          }
        } else {
          gx.setColor(-5592406);
          gx.fillRect(0 + 16 + 1, i5 + 18 + 1, 202, 39);
          gx.drawRect(0 + 16 - 1, i5 + 18 - 1, 205, 42);
          sprites[9].setPalette(0);

          sprites[9].drawFrame(screenGraphics, 5, 0 + 240 / 2, i5 + 50 / 2 + 13, 0, 0, 0);
        }
        i29x += 4;
      }

      drawProgressBar((cursorCell - cursorCol) % 4);
      drawItemPair(gx, 56, 57);
    }

    if (backgroundDirty != 0) {
      backgroundDirty = 0;
      g.drawImage(backgroundImage, 0, 0, 20);
      int i39 = (cursorCell - cursorCol) / 4;
      // Each column is 212 / 4 = 53 px wide, matching the loop above. Column 2 sits at x = 16 +
      // 106 = 122.
      int i309 = 0 + 16 + 3 * ((cursorCell - cursorCol) % 4) * 212 / 12;
      int i310 = 62 + i39 * 197 / 3;
      drawCell(g, cursorCell, i309, i310, true);
      drawSprites(g);
    }
  }

  static void selectNextCell() {
    // The even stage that holds the last open cell. Example: keyCount 16 gives (15 / 12) * 2 = 2.
    bonus = 2 * ((keyCount - 1) / 12);
    if (keyCount == 0) {
      bonus = 0;
      keyCount = 3 + 1;
      textBuffer[0] = 1;
      setupRow();
      cursorCell = 0;
      selectCell();
      lastCell = cursorCell;
    } else {
      int index = 0;
      while (index < keyCount && byteBufferA[index] != 0) {
        index++;
      }
      if (index == keyCount) {
        // Once all 48 cells are open and the last stage is cleared, a random cell from 44-47 is
        // replayed, never the one just played.
        if (keyCount == 3 * 8 * 2 && enabledFlags[3] == 1) {
          choiceLast = 6;
          bonus = choiceLast;

          do {
            cursorCell = 48 - randomInt(4) - 1;
          } while (cursorCell == lastCell);
          lastCell = cursorCell;
          lastHover = -1;
          selectCell();
        } else {
          // lastHover equals this stage only right after its closing level was launched. Launches
          // therefore alternate with replays of a random cell from the stage's last row.
          if (lastHover == (bonus / 2)) {
            cursorCell = ((lastHover + 1) * 12) - randomInt(4) - 1;
            lastCell = cursorCell;
            lastHover = -1;
            selectCell();
          } else {
            difficulty = 3 + 2;
            bonus++;
            bestScoreTier = 0;
            clearCounts();
            setState(4);
            cursorRow2 = bonus / 2;
            hardMode = true;
            lastCell = -1;
            lastHover = cursorRow2;
            startLevel2();
          }
        }
      } else {
        setupRow();
        // The cell just played is still the first unpassed one, so another cell in its row of four
        // is picked. With three passed, any other cell will do. Otherwise at least two are
        // unpassed, so a different unpassed one exists.
        if (cursorCell == lastCell) {
          int i13 = 4 * (cursorCell / 4);
          int i14 = 0;
          for (int i15 = 0; i15 < 4; i15++) {
            if (byteBufferA[i13 + i15] == 1) {
              i14++;
            }
          }
          int i13x = 0;
          while (i13x == 0) {
            if (i14 == 3) {
              cursorCell = i13 + randomInt(4);
              i13x = cursorCell != lastCell ? 1 : 0;
            } else {
              cursorCell = i13 + randomInt(4);
              i13x = cursorCell != lastCell && byteBufferA[cursorCell] != 1 ? 1 : 0;
            }
          }
        }

        lastCell = cursorCell;
        lastHover = -1;
        selectCell();
      }
    }
    choiceLast = bonus;
  }

  static void setupRow() {
    cursorCol = (bonus / 2) * 12;
    dragRow = cursorCol + 12;
    cursorCell = dragRow - 1;
    // Defaults to the stage's last cell when all twelve are passed, otherwise the first unpassed
    // one.
    for (int i2 = cursorCol; i2 < dragRow; i2++) {
      if (byteBufferA[i2] == 0) {
        cursorCell = i2;
        break;
      }
    }

    backgroundDirty = -1;
    contentDirty = -1;
    setState(16);
  }

  static void selectCell() {
    // Column within the row of four decides difficulty 0-3, and cursorRow2 is the row, 0-11.
    difficulty = cursorCell % 4;
    bestScoreTier = 0;
    clearCounts();
    setState(4);
    cursorRow2 = cursorCell / 4;
    hardMode = true;
    startLevel2();
  }

  static void awardBonus() {
    int[] i2 = new int[4];
    // Rewards scale with the row: rows 0-2 give factor 1 and rows 9-11 give factor 4. Only the
    // gain over the stars already held is added. Example: row 4 going from 1 to 3 stars adds 5000
    // - 1000 = 4000.
    int i3 = (cursorRow2 / 3) + 1;
    int[] arrI = i2;

    arrI[0] = 0;
    arrI[1] = 500 * i3;
    arrI[2] = (6 + 9) * 100 * i3;
    arrI[3] = (5 * 500) * i3;

    bonusLevel = 0;
    bonusDelta = 0;
    // Difficulty 4 matches no case, so it always earns 0 stars.
    switch (difficulty) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 5:
        if (barValue < 15) {
          bonusLevel = 0;
        } else if (barValue < 35) {
          bonusLevel = 1;
        } else if (barValue < 50) {
          bonusLevel = 2;
        } else {
          bonusLevel = 3;
        }
        break;
    }

    if (bonusLevel > byteBufferB[cursorCell]) {
      bonusDelta = arrI[bonusLevel] - arrI[byteBufferB[cursorCell]];
      totalScore += bonusDelta;

      // Sets bit 2 of comboCount only when every other cell already holds 3 stars.
      if (bonusLevel == 3) {
        int i4 = 1;
        for (int i5 = 0; i5 < byteBufferB.length; i5++) {
          if (byteBufferB[i5] != 3 && i5 != cursorCell) {
            i4 = 0;
            break;
          }
        }
        if (i4 != 0) {
          comboCount |= 2;
        }
      }
    }
  }

  static boolean tryPlaceCell() {
    boolean bool2 = false;

    unlockedStage = -1;
    flagA = -1;
    flagB = -1;
    flagC = -1;
    if (difficulty == 3 + 2) {
      bool2 = true;
      if (enabledFlags[cursorRow2] == 0) {
        enabledFlags[cursorRow2] = 1;
        if (cursorRow2 < 3) {
          keyCount += 3 + 1;
          int i3 = keyCount / 4 - 1;
          if (textBuffer[i3] == 0) {
            textBuffer[i3] = 1;
          }
          unlockedStage = 2 * (cursorRow2 + 1);
          flagC = 1 + 2 * cursorRow2;
        } else {
          flagC = 1 + 2 * cursorRow2;
          levelComplete = true;
        }
      }
    } else {
      if (bonusLevel > byteBufferB[cursorCell]) {
        byteBufferB[cursorCell] = bonusLevel;
      }

      if (levelPassed && byteBufferA[cursorCell] == 0) {
        byteBufferA[cursorCell] = 1;
        // Counts passed cells in this stage that are already open. Twelve means the stage is
        // complete, and every fourth pass opens the next group of four cells.
        int i5 = 0;
        for (int i3 = cursorCol; i3 < dragRow; i3++) {
          if (i3 <= keyCount) {
            if (byteBufferA[i3] == 1) {
              i5++;
            }
          }
        }

        if (i5 == 12) {
          int i6 = cursorCell / 12;
          int i7 = 1 << i6;
          // Stages already in clearedMask do not earn their bit again.
          if ((clearedMask & i7) == 0) {
            earnedMask |= i7;
          }
          bool2 = true;
          // A value of 2 marks the stage's odd entry as locked. Setting it to 0 opens it and
          // points the map at that odd stage.
          if (enabledFlags[i6] == 2) {
            enabledFlags[i6] = 0;
            unlockedStage = 2 * i6 + 1;
          }
        } else if ((i5 % 4) == 0) {
          keyCount += 3 + 1;
          flagA = keyCount / 4 - 1;
          if (textBuffer[flagA] == 0) {
            textBuffer[flagA] = 1;
          }

          switch (flagA) {
            case 1:
              flagB = 3 * 4;
              bonusFlags |= 1;
              break;
            case 2:
              flagC = 0;
              break;
            case 4:
              flagB = 3 * 5;
              bonusFlags |= 2;
              break;
            case 5:
              flagC = 2;
              break;
            case 7:
              flagB = 3 * 4 + 2;
              bonusFlags |= 4;
              break;
            case 8:
              flagC = 4;
              break;
            case 10:
              flagB = 3 * 4 + 1;
              bonusFlags |= 8;
              break;
            case 11:
              flagC = 6;
              break;
          }
        }
      }
    }

    // Keeps the open-cell count within the 48 cells of byteBufferA.
    if (keyCount > 3 * 8 * 2) {
      keyCount = 3 * 8 * 2;
    }
    if (flagC != -1) {
      // flagC is at most 7, so the bit still fits the byte.
      cellFlags |= (1 << flagC);
    }
    return bool2;
  }

  static void refreshSelection() {
    // With nothing newly opened, play continues directly. Otherwise state 17 shows what was opened
    // first.
    if (flagA == -1 && flagB == -1 && flagC == -1 && unlockedStage == -1 && !levelComplete) {
      enterCell(allowAutoPlay);
    } else {
      backgroundDirty = -1;
      contentDirty = -1;
      setState(17);
    }
  }

  static void moveCursor() {
    backgroundDirty = -1;
    int i2 = cursorCell;

    if ((keyReleased & 2304) != 0) {
      cursorCell += 4;
      // Up and down stop at the stage edge or the last open cell. Left and right wrap within the
      // open cells of the stage.
      if (cursorCell >= dragRow || cursorCell >= keyCount) {
        cursorCell -= 4;
      }
    }
    if ((keyReleased & 1028) != 0) {
      cursorCell -= 4;
      if (cursorCell < cursorCol) {
        cursorCell += 4;
      }
    }
    if ((keyReleased & 4112) != 0) {
      cursorCell--;
      if (cursorCell < cursorCol) {
        cursorCell = dragRow - 1;
        if (cursorCell >= keyCount) {
          cursorCell = keyCount - 1;
        }
      }
    }
    if ((keyReleased & 8256) != 0) {
      cursorCell++;
      if (cursorCell >= dragRow || cursorCell >= keyCount) {
        cursorCell = cursorCol;
      }
    }

    if (i2 != cursorCell) {
      drawProgressBar((cursorCell - cursorCol) % 4);
    }

    if ((keyReleased & 81952) != 0) {
      clearSprites();
      selectCell();
      return;
    } else if ((keyReleased & 32768) != 0) {
      clearSprites();

      contentDirty = -1;
      backgroundDirty = -1;
      popState();
    }

    removeDeadSprites();
  }

  static void drawMainMenu(Graphics g) {
    Graphics gx = screenGraphics;

    if (contentDirty != 0) {
      contentDirty = 0;

      drawBackdrop(-1, false);
      String str;
      if (dialogYes) {
        str = getString(1);
      } else {
        str = getString(2);
      }
      drawCenteredText(gx, str);

      sprites[6].drawFrame(screenGraphics, 0, 0, 290, 0, 0, 0);

      str = getString(180);
      textFont.setStyle(3);
      textFont.setPalette(12);
      short[] i2 = textFont.wrapText(str, 152, 320);
      textFont.drawWrapped(screenGraphics, str, i2, 74, 170, 0, -1, 6);

      drawItemPair(gx, 63, 58);
    }

    if (backgroundDirty != 0) {
      backgroundDirty = 0;
      g.drawImage(backgroundImage, 0, 0, 20);
    }
  }

  static void handleConfirm() {
    if ((keyReleased & 81952) != 0) {
      if (dialogYes) {
        selectNextCell();
      } else {
        keyCount = 3 + 1;
        textBuffer[0] = 1;
        contentDirty = -1;
        backgroundDirty = -1;
        setState(14);
      }
    }
  }

  // even stages open with the cell count, odd ones by their flag
  static boolean isStageUnlocked(int i2) {
    if ((i2 % 2) == 0) {
      if ((i2 / 2) * 12 < keyCount) {
        return true;
      }
      return false;
    } else {
      return enabledFlags[i2 / 2] != 2;
    }
  }

  static void drawScoreBoard() {
    drawBackdrop(0, false);

    drawCenteredText(screenGraphics, getString(2));

    sprites[8].drawFrame(screenGraphics, 0, 0, 50, 0, 0, 0);

    textFont.setPalette(5);
    textFont.drawString(screenGraphics, new StringBuffer().append(getString(119)).append(" ").append(totalScore).toString(),
        120, 55, 17);

    for (int i2 = 0; i2 < 8; i2++) {
      boolean bool3 = isStageUnlocked(i2);

      if (bool3) {
        sprites[37].setPalette(0);
        if (i2 > 0) {
          sprites[37].drawFrame(screenGraphics, 3 * 3 + i2 - 1, 0, 50, 0, 0, 0);
        }
      } else {
        sprites[37].setPalette(1);
      }

      sprites[37].drawFrame(screenGraphics, i2 + 1, 0, 50, 0, 0, 0); // The Stages 1 - 8
    }
  }

  static void drawStatusBar() {
    screenGraphics.setColor(-601386);
    screenGraphics.fillRect(0, 260, 240, 30);

    if (isStageUnlocked(1)) {
      arrowSprite.drawFrame(screenGraphics, 1, 0, 274, 0, 0, 0);
      arrowSprite.drawFrame(screenGraphics, 2, 240 - 1, 274, 0, 0, 0);
    }

    textFont.setPalette(4);
    String str = new StringBuffer().append(getString(152 + (2 * bonus)))
        .append(" - ")
        .append(getString(152 + (2 * bonus) + 1)).toString();
    short[] arrS = textFont.wrapText(str, 240 - 24, 320);
    textFont.setStyle(1);
    textFont.drawWrapped(screenGraphics, str, arrS, 240 / 2, 274, 0, -1, 0 + 3);
  }

  static void drawMap(Graphics g) {
    Graphics gx = screenGraphics;

    if (contentDirty != 0) {
      contentDirty = 0;

      drawScoreBoard();
      drawStatusBar();
      drawItemPair(gx, 56, 57);
    }

    g.drawImage(backgroundImage, 0, 0, 20);

    sprites[37].setPalette(2);
    sprites[37].drawFrame(g, 1 + bonus, 0, 50, 0, 0, 0);

    int i8 = 0 + bonusCounts[choiceLast];
    int i9 = 50 + cellY[choiceLast];

    int i10 = 0 + bonusCounts[bonus];
    int i11 = 50 + cellY[bonus];

    if (bonus != choiceLast) { // path from the previous stage to the selected one
      SpriteSheet.drawDashedLine(g, i10, i11, i8, i9, -39254, 2, frameCounter % 6);
    }

    sprites[37].drawFrame(g, 16, i8, i9, 0, 0, 0); // marker at the previous stage
  }

  static void handleInput2() {
    int i3 = 0;

    if ((keyReleased & 4112) != 0) {
      i3 = 4112;
    }

    if ((keyReleased & 8256) != 0) {
      i3 = 8256;
    }

    // On stages 3-5 the vertical keys swap direction. Checks later in this method override earlier
    // ones when several keys are released together.
    if ((keyReleased & 1028) != 0) {
      if (bonus >= 3 && bonus <= 5) {
        i3 = 8256;
      } else {
        i3 = 4112;
      }
    }

    if ((keyReleased & 2304) != 0) {
      if (bonus >= 3 && bonus <= 5) {
        i3 = 4112;
      } else {
        i3 = 8256;
      }
    }

    if (i3 == 4112) {
      backgroundDirty = -1;

      // Skips locked stages. The loop ends because stage 0 counts as unlocked whenever keyCount is
      // positive.
      do {
        bonus--;
        if (bonus < 0) {
          bonus = 7;
        }
      } while (!isStageUnlocked(bonus));
    }

    if (i3 == 8256) {
      backgroundDirty = -1;

      do {
        bonus++;
        if (bonus >= 8) {
          bonus = 0;
        }
      } while (!isStageUnlocked(bonus));
    }

    if (i3 != 0) {
      drawStatusBar();
    }

    if ((keyReleased & 32768) != 0) {
      contentDirty = -1;
      backgroundDirty = -1;
      popState();
    }

    if ((keyReleased & 81952) != 0) {
      startMove(bonus);
    }

    if (autoSolve) {
      idleCounter = 0;

      backgroundDirty = -1;
      contentDirty = -1;

      int i3x = 0;
      // Finds the last even stage with an open cell and marks it in clearedMask so no earned bit
      // is set for it.
      for (int i2 = 0; i2 < 4; i2++) {
        if (isStageUnlocked(i2 * 2)) {
          i3x = i2;
        }
      }
      clearedMask |= 1 << i3x;

      i3x++;
      // mark every cell up to the last unlocked stage as passed
      for (int i2 = 0; i2 < i3x * 12; i2++) {
        cursorCell = i2;
        difficulty = cursorCell % 4;

        cursorRow2 = cursorCell / 4;
        levelPassed = true;
        cursorCol = i2 - (i2 % 12);
        dragRow = cursorCol + 12;

        bonusLevel = 0;
        tryPlaceCell();
        // After each stage's twelfth cell, the stage's closing level is also counted as won, which
        // opens the next stage.
        if (i2 % 12 == 11) {
          cursorRow2 = i2 / 12;
          difficulty = 3 + 2;
          tryPlaceCell();
        }
      }

      // Passing the last stage sets levelComplete during the simulation, so it is reset before
      // leaving.
      levelComplete = false;
      maybeResetState(true);
    }
  }

  static void startMove(int i2) {
    backgroundDirty = -1;
    contentDirty = -1;

    bonus = i2;

    // With no previous stage, the marker starts at (120, 50).
    if (choiceLast == -1) {
      animX = 30720;
      animStep = 12800;
    } else {
      animX = 0 + bonusCounts[choiceLast] << 8;
      animStep = 50 + cellY[choiceLast] << 8;
    }

    targetX = 0 + bonusCounts[i2] << 8;
    targetY = 50 + cellY[i2] << 8;

    int i14;
    int x = Math.abs(targetX - animX);
    int y = Math.abs(targetY - animStep);
    // Frame count is the Manhattan distance in pixels divided by ten, at least 1 so the division
    // below cannot be by zero. Example: a stage 100 px to the right gives 25600 / 10 >> 8 = 10
    // frames and stepX = 2560, that is 10 px per frame.
    i14 = (x + y) / 10 >> 8;

    if (i14 == 0) {
      i14 = 1;
    }

    stepX = (targetX - animX) / i14;
    stepY = (targetY - animStep) / i14;

    pushState();
    setState(15);
  }

  static void stepMove2() {
    backgroundDirty = -1;

    // Arrival is checked before moving, so the action runs on the frame after the marker lands.
    // Even stages open their cell grid and odd stages start the stage's closing level with
    // difficulty 5.
    if (animX == targetX && animStep == targetY) {
      choiceLast = bonus;

      if (bonus % 2 == 0) {
        setupRow();
      } else {
        difficulty = 3 + 2;
        bestScoreTier = 0;
        clearCounts();
        setState(4);
        cursorRow2 = bonus / 2;
        hardMode = true;
        startLevel2();
      }
    }

    // Snaps to the target once the remaining distance is within one step, so the rounding left by
    // the integer division in startMove never causes overshoot or endless approach.
    if (Math.abs(animX - targetX) > Math.abs(stepX)) {
      animX += stepX;
    } else {
      animX = targetX;
    }
    if (Math.abs(animStep - targetY) > Math.abs(stepY)) {
      animStep += stepY;
    } else {
      animStep = targetY;
    }
  }

  static void drawMoveMarker(Graphics g) {
    if (contentDirty != 0) {
      contentDirty = 0;

      drawScoreBoard();
      drawStatusBar();
    }

    if (backgroundDirty != 0) {
      backgroundDirty = 0;

      g.drawImage(backgroundImage, 0, 0, 20);
      int x = animX >> 8;
      int y = animStep >> 8;
      sprites[37].drawFrame(g, 16, x, y, 0, 0, 0);
    }
  }

  static void enterCell(boolean bool) {
    // Moves the map selection to the stage that was just opened.
    if (unlockedStage != -1) {
      bonus = unlockedStage;
    }

    if (dialogYes) {
      selectNextCell();
    } else if (bool) {
      contentDirty = -1;
      backgroundDirty = -1;
      popState();
      // A finished game leaves one more pushed state.
      if (levelComplete) {
        popState();
      }
    } else {
      setupRow();
    }
  }

  static void updateFrame2() {
    if (flashTimer == 0) {
      playSound(4);
    }

    if (keyReleased != 0) {
      stopSound();

      // Any key closes this screen. It returns to the map when something was opened or the game
      // was finished.
      enterCell(unlockedStage != -1 || levelComplete);
      if (levelComplete) {
        levelComplete = false;
      }
    }
  }

}
