package PHBJ;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is held in static fields. The board is 8 columns by 7 rows, stored row by row in
 * 56-entry arrays with a stride of 8.
 */
public class EffectManager  extends Canvas implements Runnable {
   static final int columnWidths[] = {
      0x4a, 0x3a, 36, 0x14, 9
   };
   static int bonusCounts[] = new int[8];
   static final int bgColors[] = {16375779, 16176095, 16176095};
   static final int highlightColors[] = {6167730, 11430655, 6167730};
   static final int accentColors[] = {4049562, 10740421, 4049562};
   static final int buttonColorB[] = {6205980, 11468650, 6205980};
   static final int alertColors[] = {-65536, -8421505, -1470459, -16746752, -16776961, -65281};
   static final int frameOffsets[] = {182, 70, 14, 126};
   static EffectManager instance;
   static Image backgroundImage;
   static Graphics screenGraphics;
   static Graphics screenGraphics2;
   static int frameCounter;
   static int flashTimer;
   static int gemIds[] = {3, 12, 15, 14, 13, 56, 57};
   static int hintTiles[] = {63, 358, 29, 0, 7, 56, 57};
   static int flowerIds[] = {42, 43, 44, 56, 57};
   static int matchMaskC[] = {39, 40, 41, 56, 57};
   static int cursorIndex;
   static Image tileSheet;
   static SpriteSheet bigFont;
   static int earnedMask = 0;
   static int cascadeCount = 0;
   static int comboCount = 0;
   static boolean compactLayout;
   static byte textBuffer[] = new byte[12];
   static byte byteBufferA[] = new byte[48];
   static boolean hardMode;
   static int hoverRow;
   static int flagA;
   static int flagB;
   static int flagC;
   static int animStep;
   static int pendingAction;
   static int sceneTicks;
   static int sceneValueE;
   static int sceneValueF;
   static int boardCols = 8, boardRows = 7;
   static int cellOffsetX[] = new int[10];
   static int rowOffsets[] = new int[9];
   static int cellTypes[] = new int[56];
   static int cellMatched[] = new int[56];
   static int cellSnapshot[] = new int[56];
   static int fallDelay[] = new int[56];
   static int cellBonus[] = new int[56];
   static byte cellHits[] = new byte[56];
   static int cellAge[] = new int[56];
   static int cellCount;
   static int cellMarks[] = new int[56];
   static int tileAlpha[] = new int[56];
   static int savedX[] = new int[56];
   static int savedY[] = new int[56];
   static int altSavedX[] = new int[56];
   static int altSavedY[] = new int[56];
   static int scoreGain;
   static int bonusGain;
   static int barLit[] = new int[5];
   static int barShown[] = new int[5];
   static int scoreLevels[] = {0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999};
   static int animFrames = 6;
   static int currentState;
   static int blinkTimer;
   static int stateTimer;
   static int difficulty;
   static int firstPick;
   static int cursorX;
   static int cascadeTotal;
   static int matchBonus;
   static int actions[] = new int[32];
   static int bestScoreTier[] = new int[32];
   static byte itemFlags[] = new byte[32];
   static int lastHover2 = -1;
   static int cursorRow2;
   static int levelTicks;
   static int score;
   static int animCounter;
   static int cascadeScore;
   static int coinCount;
   static int bonusTimer;
   static int bonusCount;
   static int goalCount;
   static int activeItem;
   static int goalCells;
   static int rewardM;
   static int rewardN;
   static boolean levelComplete;
   static boolean bonusLevel2;
   static int garmentIds[] = new int[56];
   static boolean boardDirty = false;
   static int hintCount = 0;
   static int cashAmount;
   static int debtAmount;
   static int endingTimer;
   static int barValue;
   static int barMax = 1;
   static int hairColor;
   static boolean barAnimating;
   static int phase;
   static boolean demoMode = false;
   static int barValue2;
   static int barTarget;
   static boolean boardReady = false;
   static int buyTotal;
   static byte mediaData[];
   static final int levelBonuses[] = {
      500, 750, 1000, 1250, 1500, 2000, 2500, 3000, 3500, 4000, 
      4500, 5000
   };
   static final int costTable[] = {10, 15, 20, 20, 25, 30, 30, 35, 40, 40, 45, 50};
   static int startTime;
   static int animSeq[] = new int[6];
   static boolean clockRunning;
   static int bonusUsed[] = new int[6];
   static int colorTiles[] = new int[6];
   static int colorWeights[] = new int[6];
   static int colorScores[] = new int[6];
   static int layerCount;
   static int cellsRevealed;
   static int comboStreak;
   static int bestStreak;
   static int bestLevel2;
   static int clock = 0;
   static int bestTierIndex = 0;
   static int bestLevel = 0;
   static SpriteSheet boardPreview;
   static int lastStatIndex = -1;
   static String title;
   static SpriteEffect actors[] = new SpriteEffect[256];
   static int actorCount = 0;
   static int activeSprites;
   static int flagsB = 0;
   static int channelCount;
   static int inputFlags2;
   static int backgroundDirty;
   static int contentDirty;
   static SpriteSheet textFont;
   static SpriteSheet sprites[];

   static void markMatches(int col, int row){
      if (col < 0 || col >= 8) {
         return;
      }
      if (row < 0 || row >= 7) {
         return;
      }
      int idx = col + row * 8;
      // Only the low 8 bits take part in the comparison, so higher bits on a cell never break a
      // run.
      int type = cellTypes[idx] & 0xff;
      // horizontal run through the cell
      if ((cellMatched[idx] & 1) == 0) {
         int startCol;
         // Both scans stop one cell past the run on each side, so the run length is endCol -
         // startCol - 1. A run over columns 2..4 gives startCol 1 and endCol 5, and 5 - 1 = 4 > 3
         // means a run of at least three.
         for (startCol = col; startCol >= 0 && type == (cellTypes[startCol + row * 8] & 0xff); startCol--) {
         }
         int endCol;
         for (endCol = col; endCol < 8 && type == (cellTypes[endCol + row * 8] & 0xff); endCol++) {
         }
         if (endCol - startCol > 3) {
            for (int k = startCol + 1; k < endCol; k++) {
               cellMatched[k + row * 8] |= 1;
            }
            matchBonus += endCol - startCol - 1;
            cascadeTotal++;
            if (lastHover2 >= 0) {
               // The stored value is the index of the first cell of the run. The vertical case
               // stores the top cell's index the same way. Recording happens only while lastHover2
               // is not negative, and each record advances it.
               bestScoreTier[lastHover2] = startCol + row * 8 + 1;
               itemFlags[lastHover2] = 2;
               actions[lastHover2++] = endCol - startCol - 1;
            }
         }
      }
      // vertical run through the cell
      if ((cellMatched[idx] & 3) == 0) {
         int startRow;
         for (startRow = row; startRow >= 0 && type == (cellTypes[col + startRow * 8] & 0xff); startRow--) {
         }
         int endRow;
         for (endRow = row; endRow < 7 && type == (cellTypes[col + endRow * 8] & 0xff); endRow++) {
         }
         if (endRow - startRow > 3) {
            for (int k = startRow + 1; k < endRow; k++) {
               cellMatched[col + k * 8] |= 1;
            }
            matchBonus += endRow - startRow - 1;
            cascadeTotal++;
            if (lastHover2 >= 0) {
               bestScoreTier[lastHover2] = col + (startRow + 1) * 8;
               itemFlags[lastHover2] = 4;
               actions[lastHover2++] = endRow - startRow - 1;
            }
         }
      }
   }

   static boolean isOtherGem(int kind, int index){
      // kind carries the 0x80 flag from scanBoard, so kind - 128 is its plain type. Flagged
      // neighbours are 128 or more and fail the < 6 test.
      return cellTypes[index] >= 0 && cellTypes[index] < 6 && cellTypes[index] != kind - 128;
   }

   static void scanBoard(){
      hintCount = 0;
      for (int k = 0; k < 56; k++){
         garmentIds[k] = 0;
      }

      int index = -1;
      for (int row = 0; row < 7; row++) {
         for (int col = 0; col < 8; col++) {
            index++;
            if ((cellTypes[index] & 0x80) != 0) {
               if (col > 0 && isOtherGem(cellTypes[index], index - 1)) {
                  hintCount++;
               }

               if (col < boardCols - 1 && isOtherGem(cellTypes[index], index + 1)) {
                  hintCount++;
               }

               if (row > 0 && isOtherGem(cellTypes[index], index - 8)) {
                  hintCount++;
               }

               if (row < boardRows - 1 && isOtherGem(cellTypes[index], index + 8)) {
                  hintCount++;
               }
            }

            if (cellTypes[index] == 21) {
               hintCount++;
            }

            // trial swap with the right neighbour, then undo it
            if (col != 7 && isMovable(cellTypes[index]) && isMovable(cellTypes[index + 1])) {
               int temp = cellTypes[index];
               cellTypes[index] = cellTypes[index + 1];
               cellTypes[index + 1] = temp;
               if (hasMatchAt(col, row) || hasMatchAt(col + 1, row)) {
                  // Bit 2 on the left cell means its swap to the right completes a match, and bit
                  // 1 marks the same pair from the right cell. Below, 8 and 4 do the same for
                  // downward and upward swaps. Each valid swap adds 2 to hintCount.
                  garmentIds[index] |= 2;
                  garmentIds[index + 1] |= 1;
                  hintCount += 2;
               }

               cellTypes[index + 1] = cellTypes[index];
               cellTypes[index] = temp;
            }
         }
      }

      int index2 = -1;
      // The rows stop at 5 so that index2 + 8 stays inside the 56-cell arrays.
      for (int row = 0; row < 6; row++) {
         for (int col = 0; col < 8; col++) {
            index2++;
            // trial swap with the cell below, then undo it
            if (isMovable(cellTypes[index2]) && isMovable(cellTypes[index2 + 8])) {
               int temp = cellTypes[index2];
               cellTypes[index2] = cellTypes[index2 + 8];
               cellTypes[index2 + 8] = temp;
               if (hasMatchAt(col, row) || hasMatchAt(col, row + 1)) {
                  garmentIds[index2] |= 8;
                  garmentIds[index2 + 8] |= 4;
                  hintCount += 2;
               }

               cellTypes[index2 + 8] = cellTypes[index2];
               cellTypes[index2] = temp;
            }
         }
      }

      boardDirty = true;
   }

   static void beginPlay(){
      boardReady = true;
      maybeResetState(true);
      pushState();
      setState(7);
      stateTimer = 0;
      // Setting both to -1 forces paintMenu2 to redraw everything on the next paint.
      backgroundDirty = -1;
      contentDirty = -1;
   }

   static void resumeGame(){
      // Only one of the input bits in this mask leaves the screen. Any other input just repaints
      // the background.
      if ((inputFlags2 & 0x14020) != 0) {
         popState();
         stateTimer = 0;
         backgroundDirty = -1;
         contentDirty = -1;
         resetInput(0);
         return;
      }

      backgroundDirty = -1;
   }

   static void paintMenu2(Graphics graphics){
      if (contentDirty != 0) {
         contentDirty = 0;
         drawBackdrop(-1, false);
         drawCenteredText(screenGraphics, getString(54));
         paintOverlay(screenGraphics, true);
         drawItemPair(screenGraphics, 63, 58);
      }

      // The overlay animation is drawn again on top of each fresh copy of the background.
      if (backgroundDirty != 0) {
         backgroundDirty = 0;
         graphics.drawImage(backgroundImage, 0, 0, 0);
         paintOverlay(graphics, false);
      }
   }

   static void paintOverlay(Graphics graphics, boolean first){
      if (first) {
         buyTotal = 0;
         String text = getString(130);
         short[] wrapped = textFont.layoutText(text, 204, 320);
         textFont.setSpacing(12);
         textFont.setLeading(5);
         textFont.drawText(graphics, text, wrapped, 120, compactLayout ? 212 : 248, 0, -1, 3);
      } else {
         int idx = 0;
         for (int i = 0; i < buyTotal; i++) {
            // mediaData is a list of frames. Each frame is a count byte followed by count groups
            // of four bytes: sprite, frame, dx, dy. Skipping a frame advances 1 + 4 * count bytes.
            idx += 1 + 4 * mediaData[idx];
         }

         byte count = mediaData[idx++];
         for (int i = 0; i < count; i++) {
            byte sprite = mediaData[idx++];
            byte frame = mediaData[idx++];
            // Offsets are scaled to 28%, truncating toward zero: 50 becomes 14 and -50 becomes
            // -14.
            int dx = mediaData[idx++] * 28 / 100;
            int dy = mediaData[idx++] * 28 / 100;
            sprites[31 + sprite].drawSprite(graphics, frame, 120 + dx, (compactLayout ? 136 : 142) + dy, 0, 0, 0);
         }

         // The animation moves on every second tick. It wraps to frame 0 once the frame just drawn
         // was the last one in mediaData.
         if (frameCounter % 2 == 0) {
            if (idx >= mediaData.length) {
               buyTotal = 0;
            } else {
               buyTotal++;
            }
         }
      }
   }

   static void resetState(){
      if (boardPreview != null) {
         boardPreview = null;
         System.gc();
      }

      flagsB = 0;
      cursorRow2 = 0;
      score = 0;
      clearCounts();
      startLevel2();
      hardMode = false;
   }

   static void loadLevel(){
      int stage = cursorRow2;
      if (stage >= 11) {
         boardCols = 8;
         boardRows = 7;
         selectCell(boardCols / 2, boardRows / 2);
         animFrames = 6;
         for (int k = 0; k < 56; k++) {
            cellBonus[k] = -1;
         }

         // The retry loop gives five distinct cells the marks 0..4.
         for (int k = 0; k < 5; k++) {
            int idx;
            do {
               idx = randomInt(boardCols) + randomInt(boardRows) * 8;
            } while (cellBonus[idx] != -1);
            cellBonus[idx] = k;
         }

         placeBonusGems();
      } else {
         loadResource("/d8", true);
         byte[] chunk = getChunk(stage, false);
         releaseResources();
         boardCols = chunk[0];
         boardRows = chunk[1];
         selectCell(boardCols / 2, boardRows / 2);
         animFrames = chunk[2];
         int k = 3;
         for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
               // The row stride is always 8, whatever boardCols is.
               int idx = col + row * 8;
               // Level bytes are: columns, rows, colour count, then one byte per cell row by row.
               // Bytes 5, 6 and 7 become the same 256, 512 and 768 markers that placeBonusGems
               // uses, and 255 means no bonus.
               cellBonus[idx] = chunk[k++] & 0xff;
               if (cellBonus[idx] == 5) {
                  cellBonus[idx] = 256;
               }

               if (cellBonus[idx] == 6) {
                  cellBonus[idx] = 512;
               }

               if (cellBonus[idx] == 7) {
                  cellBonus[idx] = 768;
               }

               if (cellBonus[idx] == 255) {
                  cellBonus[idx] = -1;
               }
            }
         }
      }

      for (int k = 0; k < 5; k++) {
         barLit[k] = 0;
         barShown[k] = -1;
      }

      generateBoard();
   }

   static void placeBonusGems(){
      // Each marker is placed only on a free cell, so a collision places fewer than three. An
      // earlier marker is never overwritten.
      int idxA = randomInt(boardCols) + randomInt(boardRows) * 8;
      if (cellBonus[idxA] == -1) {
         cellBonus[idxA] = 256;
      }

      int idxB = randomInt(boardCols) + randomInt(boardRows) * 8;
      if (cellBonus[idxB] == -1) {
         cellBonus[idxB] = 512;
      }

      int idxC = randomInt(boardCols) + randomInt(boardRows) * 8;
      if (cellBonus[idxC] == -1) {
         cellBonus[idxC] = 768;
      }
   }

   static void startLevel2(){
      for (int k = 0; k < 6; k++) {
         animSeq[k] = k;
      }

      // After 100 random swaps animSeq is a permutation of 0..5. generateBoard draws only from its
      // first animFrames entries, so a 4-colour level gets a random four of the six colours.
      for (int k = 0; k < 100; k++) {
         int pickA = randomInt(6);
         int pickB = randomInt(6);
         int tmp = animSeq[pickA];
         animSeq[pickA] = animSeq[pickB];
         animSeq[pickB] = tmp;
      }

      if (difficulty != 5 && boardPreview != null) {
         boardPreview = null;
         System.gc();
      }

      flagsB = 0;
      channelCount = 0;
      firstPick = -1;
      cursorX = -1;
      maybeResetState(true);
      backgroundDirty = -1;
      contentDirty = -1;
      animCounter = -1;
      score = 0;
      clearCounts();
      levelComplete = false;
      bonusLevel2 = false;
      boardCols = 8;
      boardRows = 7;
      selectCell(boardCols / 2, boardRows / 2);
      clockRunning = true;
      phase = 0;
      cashAmount = 0;
      debtAmount = 0;
      barAnimating = true;
      endingTimer = 12;
      levelTicks = 0;
      startTime = clock;
      earnedMask = 0;
      cascadeCount = 0;
      comboCount = 0;
      flagC = -1;
      hoverRow = -1;
      flagA = -1;
      flagB = -1;
      demoMode = false;
      barValue = 120;
      hairColor = -1;
      barValue2 = 1000;
      barTarget = 1000;
      phase = 0;
      animFrames = 6;
      stateTimer = 0;
      setScreen(0);
      clearSprites();
      for (int k = 0; k < 56; k++) {
         cellBonus[k] = -1;
      }

      switch (difficulty) {
      case 0:
         loadLevel();
         break;
      case 1:
         if (hardMode) {
            barValue = 120;
            // cursorRow2 must be 0..11 to index levelBonuses, and the same holds for costTable in
            // mode 3.
            coinCount = levelBonuses[cursorRow2];
         } else {
            barValue = 300;
         }

         barValue2 = 1000;
         barTarget = 1000;
         generateBoard();
         placeBonusGems();
         break;
      case 2:
         barValue = 120;
         animFrames = 4;
         boardCols = 7;
         boardRows = 7;
         if (hardMode) {
            switch (cursorRow2) {
            case 0:
               boardCols = 4;
               boardRows = 4;
               break;
            case 1:
               boardCols = 5;
               boardRows = 4;
               break;
            case 2:
               boardCols = 5;
               boardRows = 5;
               break;
            case 3:
               boardCols = 6;
               boardRows = 5;
               break;
            case 4:
               boardCols = 5;
               boardRows = 6;
               break;
            case 5:
               boardCols = 6;
               boardRows = 6;
               break;
            case 6:
               boardCols = 5;
               boardRows = 6;
               animFrames = 5;
               break;
            case 7:
               boardCols = 6;
               boardRows = 5;
               animFrames = 5;
               break;
            case 8:
               boardCols = 6;
               boardRows = 6;
               animFrames = 5;
               break;
            case 9:
               boardCols = 7;
               boardRows = 6;
               animFrames = 5;
               break;
            case 10:
               boardCols = 7;
               boardRows = 7;
               animFrames = 5;
               break;
            case 11:
               boardCols = 8;
               boardRows = 7;
               animFrames = 5;
               break;
            default:
               break;
            }
         }

         selectCell(boardCols / 2, boardRows / 2);
         goalCount = boardCols * boardRows;
         bonusTimer = 0;
         bonusCount = 0;
         generateBoard();
         placeBonusGems();
         clockRunning = true;
         rewardN = 0;
         break;
      case 3:
         barValue = 120;
         animFrames = 6;
         generateBoard();
         placeBonusGems();
         clockRunning = true;
         // The target colour is always one of the colours in play, and it stays within 0..5 for
         // alertColors.
         activeItem = animSeq[randomInt(animFrames)];
         goalCells = costTable[cursorRow2];
         rewardM = 0;
         rewardN = 0;
         break;
      case 5:
         setScreen(35);
         restartLevel();
         barAnimating = false;
         if (!hardMode) {
            barValue = 0;
         }
         break;
      default:
         break;
      case 8:
         barValue2 = 0;
         animFrames = 6;
         score = bestLevel;
         // The bar runs from 0 to 1000 toward the next score tier. A score of 300 with a next tier
         // of 500 gives 600. bestTierIndex must stay at 14 or below.
         barTarget = score * 1000 / scoreLevels[bestTierIndex + 1];
         generateBoard();
         clockRunning = false;
         break;
      case 9:
         animFrames = 6;
         generateBoard();
         // The marked cell is never on the board edge, which needs at least 3 columns and 3 rows.
         int col = 1 + randomInt(boardCols - 2);
         int row = 1 + randomInt(boardRows - 2);
         cellBonus[col + row * 8] = 30;
      }

      cellsRevealed = 0;
      comboStreak = 0;
      bestLevel2 = 0;
      bestStreak = 0;
      resetInput(0);
      if (currentState != 35) {
         if (cursorRow2 <= 4) {
            // tiles drop in from above, lower rows first, columns staggered
            int idx = 0;
            for (int row = 0; row < boardRows; row++) {
               // With 7 rows, row 0 waits 14 ticks and row 6 waits 2. Each column then starts a
               // further 0..27 pixels higher.
               int delay = 2 * (boardRows - row);
               int col = 0;
               // All 8 columns are set, including those outside boardCols.
               while (col < 8) {
                  savedY[idx] = -28;
                  fallDelay[idx] = delay;
                  col++;
                  idx++;
               }
            }

            for (int col = 0; col < 8; col++) {
               int offset = randomInt(28);
               for (int row = 0; row < boardRows; row++) {
                  savedY[col + row * 8] -= offset;
               }
            }
         } else {
            // The value is even, from 0 to 22. The swap below makes the positions just computed
            // the starting ones and keeps the grid positions as the alternate set.
            setLayout(2 * randomInt(12));
            for (int k = 0; k < 56; k++) {
               int tx = savedX[k];
               savedX[k] = altSavedX[k];
               altSavedX[k] = tx;
               int ty = savedY[k];
               savedY[k] = altSavedY[k];
               altSavedY[k] = ty;
            }
         }
      }

      // barMax is taken after every mode has set barValue, so the bar starts full.
      barMax = barValue;
      // updateIntro later returns to this screen through setScreen(blinkTimer).
      blinkTimer = currentState;
      setScreen(19);
   }

   static void clearCounts(){
      for (int k = 0; k < 6; k++) {
         bonusUsed[k] = 0;
         colorTiles[k] = 0;
         colorWeights[k] = 0;
         colorScores[k] = 0;
      }

      for (int k = 0; k < 56; k++) {
         // This recounts how many cells of each colour the current board holds. Types of 6 and
         // above are ignored.
         if ((cellTypes[k] & 0xff) < 6) {
            bonusUsed[cellTypes[k] & 0xff]++;
         }
      }

      layerCount = 0;
   }

   static void generateBoard(){
      do {
         for (int k = 0; k < 6; k++) {
            bonusUsed[k] = 0;
         }

         cellCount = 0;
         int idx = 0;
         for (int row = 0; row < 7; row++) {
            int col = 0;
            while (col < 8) {
               // Cells outside boardCols x boardRows, and cells whose bonus is 26, hold type 26,
               // so the play area is always the top-left corner of the 8 x 7 grid.
               if (col < boardCols && row < boardRows) {
                  if (cellBonus[idx] == 26) {
                     cellTypes[idx] = 26;
                  } else {
                     cellTypes[idx] = animSeq[randomInt(animFrames)];
                     bonusUsed[cellTypes[idx]]++;
                  }
               } else {
                  cellTypes[idx] = 26;
               }

               col++;
               idx++;
            }
         }

         // remove ready-made matches until the board is stable
         do {
            for (int k = 0; k < 56; k++) {
               cellSnapshot[k] = 0;
            }

            cascadeScore = 0;
            for (int row = 0; row < boardRows; row++) {
               for (int col = 0; col < boardCols; col++) {
                  if (cellSnapshot[col + row * 8] == 0 && checkMatchAt(col, row)) {
                     cascadeScore += matchBonus;
                     for (int k = 0; k < 56; k++) {
                        cellSnapshot[k] += cellMatched[k];
                     }
                  }
               }
            }

            for (int k = 0; k < 56; k++) {
               if (cellSnapshot[k] != 0) {
                  bonusUsed[cellTypes[k]]--;
                  cellTypes[k] = 25;
               }
            }

            fillColumns();
         } while (cascadeScore != 0);

         scanBoard();
      } while (hintCount == 0);

      for (int row = 0; row < 7; row++) {
         for (int col = 0; col < 8; col++) {
            int idx = col + row * 8;
            savedX[idx] = cellOffsetX[col];
            savedY[idx] = rowOffsets[row];
            altSavedX[idx] = cellOffsetX[col];
            altSavedY[idx] = rowOffsets[row];
         }
      }

      for (int k = 0; k < 56; k++) {
         cellMarks[k] = cellTypes[k];
         tileAlpha[k] = 2;
         fallDelay[k] = 0;
         // State 17 keeps the hit and age values of the cells already on the board.
         if (currentState != 17) {
            cellHits[k] = 1;
            cellAge[k] = 0;
         }
      }

      if (difficulty != 2 || currentState != 17) {
         bonusTimer = 0;
      }

      boardDirty = false;
      // garmentIds keeps the move flags from scanBoard, but hintCount and boardDirty are cleared.
      hintCount = 0;
   }

   static void updateResult(){
      if (stateTimer == 0) {
         if (cursorRow2 <= 4) {
            // The drop-in path is chosen with the same cursorRow2 <= 4 test as in startLevel2.
            // Each path runs until it reports completion.
            if (!animateCells(28)) {
               stateTimer = 1;
            }
         } else if (!settleCells(2)) {
            stateTimer = 1;
         }
      } else {
         stateTimer++;
         if (stateTimer == 5) {
            int textId = -1;
            int subId = -1;
            switch (difficulty) {
            case 0:
               if (hardMode || cursorRow2 == 0) {
                  textId = 121;
               }

               subId = 8;
               break;
            case 1:
               if (hardMode) {
                  textId = 123;
                  subId = 9;
               } else {
                  textId = 122;
                  subId = 12;
               }
               break;
            case 2:
               textId = 127;
               subId = 10;
               break;
            case 3:
               textId = 126;
               subId = 11;
               break;
            case 5:
               if (hardMode) {
                  textId = 129;
               } else {
                  textId = 128;
               }

               subId = 13;
               break;
            case 8:
               textId = 124;
               subId = 14;
               break;
            case 9:
               textId = 125;
               subId = 15;
               break;
            default:
               break;
            }

            if (textId != -1) {
               enterScreenLocked(1);
               String text = getString(textId);
               // '*' in the text is replaced by the level target
               if (hardMode && difficulty == 1) {
                  // The text must contain '*'. Without it, indexOf gives -1 and substring throws.
                  int splitAt = text.indexOf(42);
                  text = new StringBuffer().append(text.substring(0, splitAt)).append(coinCount)
                        .append(text.substring(splitAt + 1)).toString();
               }

               if (difficulty == 3) {
                  // Title text in mode 3 takes the colour of the target gem.
                  textFont.cells[3][1] = alertColors[activeItem];
                  int splitAt = text.indexOf(42);
                  text = new StringBuffer().append(text.substring(0, splitAt)).append(goalCells)
                        .append(text.substring(splitAt + 1)).toString();
                  lastStatIndex = activeItem;
               }

               setTitle(text);
               setSubtitle(getString(subId));
               setColors(-2389082, -4037499);
               measureContent();
            }
         }

         if (stateTimer == 6) {
            setScreen(20);
            stateTimer = 0;
            playSound(5);
         }
      }
   }

   static void updateIntro(){
      stateTimer++;
      if (stateTimer == 1) {
         SpriteEffect effect = new SpriteEffect(1, new int[]{0}, sprites[19], 120, 170, null);
         addSprite(effect);
         activateSprite(effect);
      }

      // any input skips to the last frames of the intro animation
      if (inputFlags2 != 0) {
         for (int k = 0; k < actorCount; k++) {
            if (actors[k] != null && actors[k].type == 1 && actors[k].sheet == sprites[19]) {
               int limit = actors[k].sheet.getAnchorY(0) - 2;
               // Only frames before the limit jump ahead, and a frame already past it is left
               // alone.
               if (actors[k].frameIndex < limit) {
                  actors[k].frameIndex = limit;
               }
            }
         }
      }

      // When no sprite is left active, control returns to the screen saved in blinkTimer.
      if (activeSprites == 0) {
         setScreen(blinkTimer);
         stateTimer = 0;
      }
   }
}
