package BUBA;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameApp app;
    public static Graphics graphics;
    public static int frameCount;
    public static int screenMode;
    public static int[] flagBits;
    public static int frameFlags;
    public static byte[] eventBytes;
    public static BitmapFont[] sprites = new BitmapFont[3];
    public static int gameStep;
    public static int keyStates;
    public static int keyEdges;
    public static BitmapFont aimSprite;
    public static boolean needsRedraw;
    public static int levelOffset;
    public static int bonusPoints;
    public static int col;
    public static int gameMode;
    public static int timer;
    public static boolean gameOver;
    public static boolean paused2;
    public static int bonus;
    public static int scrollX;
    public static int difficulty;
    public static boolean helpPending;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewMode;
    public static int goalCount;
    public static int errorCode;
    public static BitmapFont cursorSprite;
    public static int loadStep;
    public static int[] levelData;
    public static byte[] saveData;
    static Actor[] actors = new Actor[60];
    public static int playerX;
    public static int playerY;
    public static int playerState;
    public static int playerDir;
    public static int targetX;
    public static int targetY;
    public static int moveCount;
    static byte[][] smallGrid = new byte[5][5];
    static int[] pathX = new int[50];
    static int[] pathY = new int[50];
    public static int turnCount;
    public static Actor introActor;
    public static int hintCount;
    public static short[] levelShorts;
    public static int comboCount;
    public static Actor cursorActor;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int menuScroll;
    public static int menuResult;
    public static int bonusLevel;
    public static int cardCount;
    public static byte pulseCount;
    public static long lastBits;
    public static int filledBits;
    public static int bonusSeed;
    public static int bossHealth;
    public static int bossMaxHealth;
    public static int bossTimer;
    public static int attemptCount;
    public static int nextX;
    public static int nextY;
    public static int nextZ;
    public static byte dropChance;
    public static byte dropType;
    public static Image buffer2;
    public static int[] pixelBuffer;
    static Image[] assetImages = new Image[18];
    public static Actor bottomPanel;
    public static Actor[] cellPieces;
    public static int delayTicks;
    public static BitmapFont rewardSprite;
    public static int pendingIndex;
    public static boolean bonusPending;
    public static Actor dialogActor;
    public static int tableCount;
    public static int tableX;
    public static int tableY;
    public static boolean tableVisible;
    public static short[] tableTitles;
    public static short[] tableColA;
    public static short[] tableColB;
    public static short[] tableColC;
    public static byte[] tableFlagsA;
    public static byte[] tableFlagsB;
    public static BitmapFont modeSprite;
    public static int messageId;
    public static int dropY;
    public static int dropZ;
    public static byte attrA;
    public static byte attrB;
    public static byte attrC;
    public static byte attrD;
    public static boolean closeRequested;
    public static int phase3;
    public static int phaseArg;
    public static byte[] iconBytes = new byte[25];
    public static int waitTicks;
    public static int dataCount;
    static int[] cheatCodes = new int[4];
    static int[] dataY = new int[4];
    static int[] dataKind = new int[4];
    static byte[] dataA = new byte[4];
    static byte[] dataB = new byte[4];
    static byte[] dataC = new byte[4];
    public static int queueIndex;
    public static boolean queueActive;
    public static int choiceCount;
    static short[] choiceA = new short[4];
    static short[] choiceB = new short[4];
    static byte[] choiceC = new byte[4];
    static byte[] choiceD = new byte[4];
    static byte[] choiceE = new byte[4];
    public static int altCount;
    static short[] altA = new short[4];
    static short[] altB = new short[4];
    static byte[] altC = new byte[4];
    static byte[] altD = new byte[4];
    static byte[] altE = new byte[4];
    public static int choiceIndex;
    public static int state2;
    public static int cupSize;
    public static int cupLimit;
    public static int tickCounter;
    public static short[] animScript;
    public static boolean animating;
    public static int animStart;
    public static int animPos;
    public static int animEnd;
    public static boolean exitFlag;
    public static boolean winFlag;
    public static boolean scoreFlag;
    public static boolean bonusFlag;
    public static int startPos;
    public static byte[] rawText;
    public static boolean inputLocked2;
    public static boolean returnFlag;
    public static int textHeight;
    public static int okIndex;
    public static int cancelIndex;
    public static int inputDelay;
    public static BitmapFont rewardIcon;
    public static BitmapFont rewardGlow;
    public static int rewardItem;
    public static int frameA;
    public static int frameB;
    public static int entryValue;
    public static int rewardFrame;
    public static int entryFlags;
    public static int pulse;
    public static int scrollPos;
    public static int scrollMax;
    public static byte[] creditsText;
    public static boolean autoScroll = true;
    public static int creditsTextId;
    public static int titleId;
    public static int rightKeyState;
    public static int leftKeyState;
    public static boolean holdAtEnd;
    public static int textLines = 0;
    public static boolean achieved;
    public static boolean chainActive;
    public static boolean bonusDone;
    public static boolean altFlow;
    public static int newRecord;
    public static BitmapFont popupSprite;
    public static Actor flashSprite;

    /**
     * Event 0 sets up the intro, 2 advances it by one update, 3 paints it, and 7 leaves through
     * state 19. phase3 runs 0 → 2 → 1 → 4 → 5 → 6. Difficulty 4 starts at 1 and goes straight from
     * 1 to 6.
     */
    public static final void runMenu(int id, int event) {
        if (event == 2) {
            preUpdate();
            updateGame();
            // Skipping is allowed only once the queued messages are done, that is, once phase3 has
            // reached 4.
            if (hasKeyState(131072) && phase3 >= 4) {
                pushState(19);
                return;
            }
            switch (phase3) {
                case 0:
                    phase3 = 2;
                    playTone(bonusPoints);
                    return;
                case 1:
                    // One queued message per update: pushState(20) shows it, and the next update
                    // of this state resumes with the next entry. Entries whose dataB is not 1 are
                    // shown only on attempt 1.
                    if (queueActive && queueIndex < dataCount) {
                        if (dataB[queueIndex] != 1 && attemptCount != 1) {
                            queueIndex++;
                            return;
                        }
                        messageId = cheatCodes[queueIndex];
                        dropY = dataY[queueIndex];
                        dropZ = dataKind[queueIndex];
                        attrA = dataA[queueIndex];
                        attrB = dataB[queueIndex];
                        attrC = dataC[queueIndex];
                        pushState(20);
                        queueIndex++;
                        return;
                    } else {
                        setActorVisible(introActor, true);
                        phase3 = difficulty == 4 ? 6 : 4;
                        return;
                    }
                case 2:
                    // The pending message shows on attempts 3, 5, 7 and so on. Attempt 4 gives (4
                    // - 3) % 2 = 1 and skips it. A negative nextX means there is none.
                    if (nextX >= 0 && attemptCount > 2 && (attemptCount - 3) % 2 == 0) {
                        messageId = nextX;
                        dropY = nextY;
                        dropZ = nextZ;
                        attrA = dropChance;
                        attrD = dropType;
                        pushState(20);
                    }
                    phase3 = 1;
                    return;
                case 4:
                    // Post-decrement: with waitTicks at n the state waits n updates and leaves
                    // waitTicks at -1.
                    if (waitTicks-- > 0) {
                        return;
                    }
                    waitTicks = scaleTime(500);
                    phase3 = 5;
                    queueEvent(41);
                    queueEvent(38);
                    return;
                case 5:
                    if (waitTicks-- > 0) {
                        return;
                    }
                    showImage(assetImages[1], 0, 120, 160, 500, 1);
                    phase3 = 6;
                    return;
                case 6:
                    delayTicks = 0;
                    switchState(8);
                    queueEvent(39);
                    return;
                default:
                    return;
            }
        } else if (event == 3) {
            drawScene();
            if (phase3 == 4 || phase3 == 5) {
                int off = 0;
                // Difficulty 3 and 4 show no text line. Otherwise the image sits 15 px lower,
                // below the text.
                if (difficulty != 3 && difficulty != 4) {
                    sprites[1].setPalette(0);
                    drawTextLines(sprites[1], graphics, iconBytes, 120, 145, 3);
                    off = 15;
                }
                graphics.drawImage(assetImages[0], 120, 160 + off, 3);
            }
            // The high bit of flagBits for this state enables the overlay.
            if ((flagBits[id] & 0x80000000) != 0) {
                drawOverlay();
                if (phase3 >= 4) {
                    aimSprite.drawFrameAt(graphics, 9, 0, 320);
                    return;
                }
                return;
            }
            return;
        } else if (event == 0) {
            resetMenu();
            setActorVisible(introActor, false);
            if (difficulty == 4) {
                phase3 = 1;
            } else {
                phase3 = 0;
            }
            queueEvent(40);
            queueIndex = 0;
            waitTicks = scaleTime(500);
            copyPadded(getResource(phaseArg), iconBytes);
            queueActive = true;
            // "%W" becomes the stage number, "%L" the level number
            for (int i = 0; i < iconBytes.length - 1; i++) {
                byte b = iconBytes[i];
                byte b2 = iconBytes[i + 1];
                if (b == 37 && b2 == 87) {
                    // Both placeholders are two bytes, so the text length is unchanged. %W is
                    // right-aligned: bonusPoints 4 gives " 5" and 11 gives "12". %L is
                    // left-aligned: col 2 gives "3 " and col 9 gives "10". Only two digits fit.
                    int n = bonusPoints + 1;
                    iconBytes[i] = n < 10 ? (byte) 32 : (byte) ((n / 10) + 48);
                    iconBytes[i + 1] = (byte) ((n % 10) + 48);
                }
                if (b == 37 && b2 == 76) {
                    if (col < 9) {
                        iconBytes[i] = (byte) (((col + 1) % 10) + 48);
                        iconBytes[i + 1] = 32;
                    } else {
                        iconBytes[i] = (byte) (((col + 1) / 10) + 48);
                        iconBytes[i + 1] = (byte) (((col + 1) % 10) + 48);
                    }
                }
            }
            requestRedraw();
            bonusLevel = 0;
            aimSprite = getSpriteDefault(63);
            if (difficulty == 2) {
                markLoaded();
            }
            exitFlag = false;
            return;
        } else if (event != 1) {
            if (event == 7) {
                pushState(19);
            }
        }
    }

    /**
     * Results sequence after a stage. state2 runs from 0 through the message and reward steps to
     * 10, where the next state is chosen. Each message or reward screen is pushed, and this state
     * resumes after it.
     */
    public static final void runGame(int i, int event) {
        if (event == 2) {
            // A yes answer to the question from state 6 comes back here in inputLocked2 and turns
            // into exitFlag.
            if (inputLocked2) {
                exitFlag = true;
                inputLocked2 = false;
            }
            preUpdate();
            updateGame();
            switch (state2) {
                case 0:
                    gameOver = true;
                    releaseAllGroups();
                    queueEvent(40);
                    removeSprites();
                    if (difficulty == 4 || exitFlag) {
                        state2 = 10;
                        return;
                    }
                    // cupLimit is read before setStars overwrites the stored value, so the later
                    // comparisons are against the earlier result.
                    cupLimit = getStars(bonusPoints, col);
                    cupSize = 1;
                    if (paused2) {
                        comboCount = 2;
                        cupSize = 2;
                        // The bossHealth threshold is tested first, so a bonus below both
                        // thresholds gives 8. The extra score for 8 is paid only when the stored
                        // value was not already 8.
                        if (bonus < bossHealth) {
                            cupSize = 8;
                        } else if (bonus < bossTimer) {
                            cupSize = 4;
                        }
                        addScore(bonusSeed);
                        if (cupSize == 8 && cupLimit != 8) {
                            addScore(bossMaxHealth);
                        }
                    } else if (difficulty == 3) {
                        for (int k = 0; k < 11; k++) {
                            removeActor(cellPieces[k]);
                        }
                    }
                    // achieved is set only when setStars moved the first free slot forward, and
                    // not onto slot 10.
                    startPos = findFreeSlot();
                    setStars(bonusPoints, col, cupSize);
                    int slotAfter = findFreeSlot();
                    if (slotAfter > startPos && slotAfter != 10) {
                        achieved = true;
                    }
                    updateButtons(paused2);
                    if (paused2) {
                        spawnEffect(3);
                        animating = true;
                        animStart = frameCount;
                        flagSprites();
                        // Each cup size plays its own slice of animScript in steps of three. Size
                        // 2 uses entries 150–179 (10 effects), 4 uses 108–149 (14) and 8 uses
                        // 0–107 (36). The slices must stay disjoint and end on a multiple of
                        // three.
                        switch (cupSize) {
                            case 2:
                                animPos = 150;
                                animEnd = animPos + 30;
                                break;
                            case 4:
                                animPos = 108;
                                animEnd = animPos + 42;
                                break;
                            case 8:
                                animPos = 0;
                                animEnd = animPos + 108;
                                break;
                        }
                    } else {
                        spawnEffect(4);
                    }
                    state2 = 1;
                    return;
                case 1:
                    // Waits until the cup animation has ended and event 52 has been consumed.
                    if (animating || !consumeEvent(52)) {
                        return;
                    }
                    if (col == 10) {
                        if (bonusPoints == 9 && paused2) {
                            winFlag = true;
                            bonusFlag = false;
                        }
                        state2 = 5;
                        removeActor(bottomPanel);
                        unloadTutorial();
                        return;
                    } else {
                        state2 = 3;
                        return;
                    }
                case 2:
                    if (paused2 && col == 10 && !altFlow) {
                        queueActive = true;
                        bonusFlag = true;
                        pushState(35);
                    }
                    state2 = 4;
                    return;
                case 3:
                    if (paused2 && rewardSprite != null) {
                        dialogActor = spawnActor(engine.unitSprites, 0, 120, 320, 2, 0, 1, true, false, -1, -1, 0);
                        queueSound(120, 320, true);
                    }
                    state2 = 4;
                    return;
                case 4:
                    if (bonusPending) {
                        // The same key mask confirms in runOptions and closes runInfo; the dialog
                        // stays up until it is pressed.
                        if (hasKeyState(393248)) {
                            bonusPending = false;
                            removeActor(dialogActor);
                            needsRedraw = true;
                            return;
                        }
                        return;
                    } else {
                        if (paused2 && !altFlow) {
                            pushState(25);
                        }
                        state2 = achieved ? 6 : 5;
                        return;
                    }
                case 5:
                    // choiceIndex is -1 on entry, so this setup runs once.
                    if (choiceIndex == -1) {
                        setupCards();
                        if (paused2) {
                            if (isUnlocked(rewardItem)) {
                                scoreFlag = true;
                            } else if (!achieved && !winFlag) {
                                scoreFlag = false;
                                unlock(rewardItem);
                            }
                            queueEvent(65);
                            if (rewardItem >= 0 && !isUnlocked(rewardItem) && col == 10) {
                                queueEvent(66);
                            }
                        } else if (difficulty == 3) {
                            queueEvent(65);
                        }
                        choiceIndex = 0;
                    }
                    // Entries are shown one per update. Some branches advance choiceIndex to skip
                    // an entry before it is read.
                    if (queueActive && paused2 && choiceIndex < choiceCount) {
                        if (winFlag) {
                            if (choiceIndex == 1 && !bonusFlag) {
                                queueActive = false;
                                if (isUnlocked(37)) {
                                    bonusFlag = true;
                                } else {
                                    unlock(37);
                                    unlock(45);
                                    unlock(52);
                                }
                            }
                        } else if (gameMode == 1) {
                            if (bonusPoints == startPos && choiceIndex == 2) {
                                closeRequested = true;
                            } else if (bonusPoints < startPos && choiceIndex == 1) {
                                choiceIndex++;
                            }
                        } else if (rewardItem >= 0 && choiceCount > 1) {
                            if (scoreFlag) {
                                choiceIndex++;
                            } else if (choiceIndex == 1) {
                                closeRequested = true;
                            }
                        }
                        messageId = choiceA[choiceIndex];
                        dropY = choiceB[choiceIndex];
                        dropZ = choiceC[choiceIndex];
                        attrA = choiceD[choiceIndex];
                        attrD = choiceE[choiceIndex];
                        pushState(20);
                        choiceIndex++;
                        return;
                    }
                    if (queueActive && !paused2 && choiceIndex < altCount) {
                        messageId = altA[choiceIndex];
                        dropY = altB[choiceIndex];
                        dropZ = altC[choiceIndex];
                        attrA = altD[choiceIndex];
                        attrD = altE[choiceIndex];
                        pushState(20);
                        choiceIndex++;
                        return;
                    }
                    if (winFlag) {
                        state2 = bonusFlag ? 7 : 2;
                        return;
                    } else if (achieved) {
                        rewardSprite = rewardIcon;
                        pendingIndex = rewardFrame;
                        state2 = 3;
                        return;
                    } else {
                        state2 = 6;
                        return;
                    }
                case 6:
                    if (achieved) {
                        pushState(34);
                    }
                    state2 = 7;
                    if (paused2 || exitFlag) {
                        return;
                    }
                    // returnFlag makes the question open with the upper answer selected.
                    returnFlag = true;
                    showMessage(difficulty == 2 ? 1864 : 1865);
                    return;
                case 7:
                    if (rewardItem >= 0) {
                        // Only the low 30 bits of lastBits are tested: 4095 covers bits 0–11,
                        // 2093056 bits 12–20 and 1071644672 bits 21–29. Bits 20, 21 and 22 of
                        // filledBits record which group was already rewarded. The else-if chain
                        // grants at most one record per pass, and never a later group before the
                        // earlier one.
                        long v = lastBits;
                        boolean newBest = false;
                        newRecord = 0;
                        // each group of bits complete for the first time earns a record
                        if ((filledBits & 1048576) == 0) {
                            if ((v & 4095) == 4095) {
                                filledBits |= 1048576;
                                newRecord = 1;
                                newBest = true;
                            }
                        } else if ((filledBits & 2097152) == 0) {
                            if ((v & 2093056) == 2093056) {
                                filledBits |= 2097152;
                                newRecord = 2;
                                newBest = true;
                            }
                        } else if ((filledBits & 4194304) == 0 && (v & 1071644672) == 1071644672) {
                            filledBits |= 4194304;
                            newRecord = 3;
                            newBest = true;
                        }
                        if (newBest) {
                            messageId = 1873;
                            attrB = 1;
                            pushState(20);
                        }
                    }
                    state2 = 9;
                    return;
                case 9:
                    if (paused2 && (isWinScreen() || altFlow)) {
                        if (flashSprite != null) {
                            popupSprite = null;
                            flashSprite = null;
                        }
                        pushState(33);
                    }
                    state2 = 10;
                    return;
                case 10:
                    // Only paused2 at difficulty 2 on col 10 leads to state 29 (bonusPoints 9) or
                    // state 31. exitFlag reloads the stage for timer instead.
                    if (!paused2 || difficulty != 2 || col != 10) {
                        if (exitFlag) {
                            clearSprites();
                            engine.resetPool();
                            loadStage(timer);
                            switchState(6);
                            return;
                        } else if (difficulty == 4) {
                            switchState(13);
                            return;
                        } else {
                            if (difficulty == 3) {
                                switchState(9);
                                return;
                            }
                            if (paused2) {
                                // A cupLimit of at most 1 before this run sets chainActive.
                                // Beating the earlier value sets bonusDone.
                                if (cupLimit <= 1) {
                                    chainActive = true;
                                } else if (cupSize > cupLimit) {
                                    bonusDone = true;
                                }
                            }
                            switchState(30);
                            return;
                        }
                    } else if (bonusPoints == 9) {
                        switchState(29);
                        return;
                    } else {
                        switchState(31);
                        return;
                    }
                default:
                    return;
            }
        } else if (event == 3) {
            if (state2 < 9) {
                drawScene();
                if (bonusPending) {
                    drawSoftKeys(graphics, -1, 1857);
                }
            }
            if (animating) {
                playSequence();
                return;
            }
            return;
        } else if (event == 0) {
            state2 = 0;
            choiceIndex = -1;
            tickCounter = 0;
            animating = false;
            inputLocked2 = false;
            winFlag = false;
            return;
        } else {
            if (event == 1) {
                // Leaving with exitFlag set skips resetGame, since state 10 has already reloaded
                // the stage.
                if (exitFlag) {
                    return;
                }
                resetGame();
                return;
            }
            return;
        }
    }

    /**
     * Steps through animScript from animPos to animEnd, spawning one effect when the frame counter
     * reaches an entry's offset from animStart. Matching is by equality, so this must run once per
     * frame count and offsets within a slice must strictly increase. An entry whose offset has
     * already passed is never reached, and animating then stays true.
     */
    public static final void playSequence() {
        if (animPos >= animEnd) {
            animating = false;
            return;
        }
        // script entries are (frame offset, x, y) triples
        if (frameCount == animScript[animPos] + animStart) {
            spawnActor(engine.actionSprite, 0, animScript[animPos + 1], animScript[animPos + 2], 0, 1, 1, true, true, -1, -1, 0);
            animPos += 3;
        }
    }

    public static final void runAltStage(int i, int event) {
        // Forces difficulty 3 before running the shared stage code.
        difficulty = 3;
        modeSprite = null;
        runStage(i, event);
    }

    public static final void showQuestion(int textId, int yesState, int noState) {
        rawText = getResource(textId);
        okIndex = yesState;
        cancelIndex = noState;
        inputDelay = -1;
        pushState(24);
    }

    public static final void showMessage(int textId) {
        showQuestion(textId, -1, -1);
    }

    /**
     * Yes/no question: inputLocked2 holds the selection and is true for the upper answer.
     * Confirming goes to okIndex or cancelIndex, or pops when that index is negative, as it always
     * is for showMessage.
     */
    public static final void runOptions(int i, int event) {
        if (event == 2) {
            if (!inputLocked2 && hasKeyState(1028)) {
                inputLocked2 = true;
                needsRedraw = true;
            } else if (inputLocked2 && hasKeyState(4352)) {
                inputLocked2 = false;
                needsRedraw = true;
            }
            if (!hasKeyState(393248)) {
                return;
            }
            if (inputLocked2 && okIndex >= 0) {
                switchState(okIndex);
                return;
            } else if (!inputLocked2 && cancelIndex >= 0) {
                switchState(cancelIndex);
                return;
            } else {
                popState();
                return;
            }
        } else if (event == 3) {
            if (!needsRedraw) {
                return;
            }
            setTimerValue(1);
            drawBackdrop();
            // The box is built from 16 px rows: the text lines plus padding and two answer rows,
            // centred on y 160. With textHeight 2, boxH is 96 and boxY is 112. The text is then
            // centred at 136 and the answers sit at 176 and 192.
            int boxH = (4 + textHeight) * 16;
            int boxY = 160 - (boxH >> 1);
            drawFramedBox(graphics, 0, boxY, 240, boxH);
            BitmapFont fnt = sprites[0];
            fnt.selectPalette(0);
            drawTextLines(fnt, graphics, rawText, 120, boxY + ((1 + textHeight) * 16 >> 1), 3);
            int yA = boxY + (2 + textHeight) * 16;
            int yB = yA + 16;
            cursorSprite.drawFrameAt(graphics, 3, 120, inputLocked2 ? yA : yB);
            fnt.selectPalette(inputLocked2 ? 1 : 0);
            fnt.drawText(graphics, getResource(2319), 120, yA, 3);
            fnt.selectPalette(inputLocked2 ? 0 : 1);
            fnt.drawText(graphics, getResource(2320), 120, yB, 3);
            if ((flagBits[i] & 0x80000000) != 0) {
                drawSoftKeys(graphics, -1, 1844);
                return;
            }
            return;
        } else if (event != 0) {
            if (event != 1) {
                // Event 7 sets the selection from inputDelay, which showQuestion sets to -1 to
                // turn this off.
                if (event == 7 && inputDelay != -1) {
                    inputLocked2 = inputDelay == 1;
                    return;
                }
                return;
            }
            returnFlag = false;
            return;
        } else {
            aimSprite = getSpriteDefault(63);
            // Text is wrapped at 192 px, inside the 240 px box.
            textHeight = sprites[0].measureLines(rawText, 192);
            inputLocked2 = returnFlag;
            needsRedraw = true;
            return;
        }
    }

    public static final void runInfo(int i, int event) {
        if (event == 2) {
            pulse++;
            if (hasKeyState(393248)) {
                popState();
                return;
            }
            return;
        } else if (event == 3) {
            if (needsRedraw) {
                setTimerValue(1);
                drawBackdrop();
                drawFramedBox(graphics, 0, 104, 240, 98);
                BitmapFont fnt = sprites[0];
                fnt.setPalette(0);
                fnt.drawWrapped(graphics, getResource(frameA), 120, 111, 17);
                fnt.setPalette(0);
                fnt.drawText(graphics, getResource(frameB), 120, 196, 33);
                drawSoftKeys(graphics, -1, 1860);
            }
            // The reward icon is painted on every paint, not only on redraw, because the glow
            // animates with pulse.
            if (rewardIcon != null) {
                graphics.setColor(16763194);
                graphics.fillRect(0, 141, 240, 38);
                rewardIcon.drawFrameAt(graphics, rewardFrame, 120, 160);
                rewardGlow.drawFrameLimited(graphics, 0, pulse, 120, 160);
                return;
            }
            return;
        } else if (event != 0) {
            if (event == 1) {
                rewardIcon = null;
                rewardGlow = null;
                return;
            }
            return;
        } else {
            pulse = 0;
            // With no reward item, or one already unlocked and nothing new achieved, there is
            // nothing to show and the state pops itself at once.
            if (rewardItem < 0 || (isUnlocked(rewardItem) && !achieved)) {
                popState();
            } else {
                pulseCount++;
                playSoundEffect(231, false);
            }
            if (flashSprite != null) {
                removeActor(flashSprite);
                spawnActor(popupSprite, 0, 120, 160, 4, 3, 2, true, false, -1, -1, 0);
                return;
            }
            return;
        }
    }

    /**
     * Resource 33 holds an int count followed by 11-byte records: short, short, 2 skipped, short,
     * byte, byte, 1 skipped. The loop reads records 0 through atk, so the fields end up holding
     * record atk. An atk at or above the count returns without touching them. A negative atk reads
     * nothing but still renders frameB. A failed read leaves the last record read in place and
     * skips the render.
     */
    public static final void loadFrames(int atk) {
        try {
            DataInputStream dis = openResource(33);
            if (atk >= dis.readInt()) {
                return;
            }
            int i = atk;
            while (true) {
                int i2 = i - 1;
                if (i < 0) {
                    break;
                }
                frameA = dis.readShort();
                frameB = dis.readShort();
                dis.skip(2L);
                entryValue = dis.readShort();
                rewardFrame = dis.readByte();
                entryFlags = dis.readByte();
                dis.skip(1L);
                i = i2;
            }
            // The 240×18 work image and its 4320-int pixel buffer (240 * 18) exist only while
            // renderImage runs and are dropped straight after.
            buffer2 = Image.createImage(240, 18);
            pixelBuffer = new int[4320];
            assetImages[17] = renderImage(frameB, 0, 0);
            buffer2 = null;
            pixelBuffer = null;
        } catch (Exception ex) {
        }
    }

    public static final void runLoadTable(int i, int event) {
        if (event == 2) {
            handleMenuKeys();
        } else if (event == 3) {
            renderMenu();
        } else if (event == 0) {
            // Resource 32 holds an int count followed by 8-byte rows of three shorts and two
            // bytes. A failed read is swallowed and keeps the rows read so far.
            try {
                DataInputStream dis = openResource(32);
                tableCount = dis.readInt();
                tableX = 24;
                tableY = difficulty == 0 ? 9 : 19;
                tableVisible = true;
                allocTables();
                tableTitles[0] = 2313;
                for (int i2 = 0; i2 < tableCount; i2++) {
                    tableColA[i2] = dis.readShort();
                    tableColB[i2] = dis.readShort();
                    tableColC[i2] = dis.readShort();
                    tableFlagsA[i2] = dis.readByte();
                    tableFlagsB[i2] = dis.readByte();
                }
            } catch (Exception ex) {
            }
        } else if (event == 1) {
            freeTables();
        }
    }

    public static final void runCredits(int i, int event) {
        if (event == 2) {
            if (autoScroll) {
                scrollPos++;
                // While 4352 is held the text moves 5 pixels per frame instead of 1.
                if (isKeyHeld(4352)) {
                    scrollPos += 4;
                }
            }
            // holdAtEnd keeps the screen open after the text has scrolled out. Otherwise reaching
            // scrollMax acts like a key press.
            boolean end = !holdAtEnd && scrollPos >= scrollMax;
            // errorCode -1 disables the confirm exit, and goalCount -1 disables the other one.
            // Confirm or end goes to rightKeyState, or pops when that is negative. Key 65536 or
            // end goes to leftKeyState.
            if (!hasKeyState(393248) && !end || errorCode == -1) {
                if ((hasKeyState(65536) || end) && goalCount != -1) {
                    switchState(leftKeyState);
                }
            } else if (rightKeyState >= 0) {
                switchState(rightKeyState);
            } else {
                popState();
            }
        } else if (event == 3) {
            if (needsRedraw) {
                drawOffscreen();
                if ((flagBits[i] & 0x80000000) != 0) {
                    drawSoftKeys(graphics, goalCount, errorCode);
                }
                drawTitle(graphics, titleId);
            }
            graphics.setClip(0, 54, 240, 224);
            if (!needsRedraw) {
                redrawBackground();
            }
            drawTextWindow(sprites[0], graphics, creditsText, 120, 278 - scrollPos, 17, 0, textLines);
        } else if (event == 0) {
            creditsText = getResource(creditsTextId);
            if (creditsTextId == 2357) {
                // the '%' placeholder line is replaced by the version string
                for (int i2 = 0; i2 < creditsText.length; i2++) {
                    if (creditsText[i2] == 37) {
                        String vers = "1.0.1";
                        int j = 0;
                        while (j < vers.length()) {
                            creditsText[i2 + j] = (byte) vers.charAt(j);
                            j++;
                        }
                        // After the version, the rest of that line up to its newline becomes
                        // spaces, so the byte count is unchanged. The line must be longer than the
                        // version and must end in a newline.
                        while (creditsText[i2 + j] != 10) {
                            creditsText[i2 + j] = 32;
                            j++;
                        }
                        break;
                    }
                }
            }
            BitmapFont font = sprites[0];
            int lines = font.wrapLines(creditsText, 220, false);
            textLines = lines + 2;
            int h = font.getLineSpacing() + (font.heights[0] & 255);
            int lh = lines * h;
            // 224 is the height of the clip window, which spans y 54 to 278. Text starts at 278 -
            // scrollPos, so it enters at the bottom, and scrolling ends once its last line passes
            // the top. With 20 lines of 14 px, lh is 280 and scrollMax is 504.
            scrollMax = lh + 224;
            font.setPalette(0);
            prepareBackground(4);
            if (autoScroll) {
                scrollPos = 0;
                font.cacheGlyphs(0, 0, -1, -1);
            } else {
                // Without auto-scroll the text stays still, centred on y 166, the middle of the
                // window; its top is at 166 - lh/2.
                scrollPos = 278 - (166 - (lh >> 1));
            }
        } else if (event == 1) {
            creditsText = null;
            autoScroll = true;
            // runHelp sets helpPending, so closing its text pushes state 27 again with text 2357
            // and the version line. The glyph cache is kept for that second page.
            if (helpPending) {
                helpPending = false;
                creditsTextId = 2357;
                titleId = 2314;
                rightKeyState = -1;
                goalCount = -1;
                errorCode = 1857;
                holdAtEnd = false;
                pushState(27);
                return;
            }
            sprites[0].clearCache();
        }
    }

    public static final void runHelp(int i, int event) {
        if (event == 2) {
            switchState(9);
        } else if (event == 3) {
            // Only the bottom 15-pixel strip is repainted here.
            graphics.setClip(0, 305, 240, 15);
            redrawBackground();
        } else if (event == 0) {
            creditsTextId = 1869;
            titleId = 1874;
            rightKeyState = -1;
            goalCount = -1;
            errorCode = 1857;
            holdAtEnd = false;
            pushState(27);
            helpPending = true;
        }
    }
}
