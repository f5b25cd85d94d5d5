package PHBJ;

import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class EffectManager extends Canvas implements Runnable {
    static final int[] introOffsets = {74, 58, 36, 20, 9};
    static int[] slotValues = new int[8];
    static final int[] panelColorsA = {16375779, 16176095, 16176095};
    static final int[] panelColorsB = {6167730, 11430655, 6167730};
    static final int[] gemColors = {-65536, -8421505, -1470459, -16746752, -16776961, -65281};
    static int selectedIndex = -1;
    static boolean menuFlag = false;
    static Graphics screenGraphics;
    static int frameCounter;
    static int[] mainMenuIds = {0, 357, 358, 2, 3, 4, 5, 28, 6, 7, 63, 57};
    static int[] optionsMenuIds = {3, 12, 15, 14, 13, 56, 57};
    static int[] helpMenuIds = {4, 16, 17, 18, 19, 20, 56, 57};
    static int[] soundMenuIds = {5, 21, 23, 25, 56, 57};
    static int[] pauseMenuIds = {63, 358, 29, 0, 7, 56, 57};
    static int[] confirmMenuIds = {42, 43, 44, 56, 57};
    static int menuCursor = 0;
    static Image tileSheet;
    static SpriteSheet bigFont;
    static int levelScore = 0;
    static int levelMoves = 0;
    static int levelTime = 0;
    static int levelNumber;
    static byte moveCounter = 0;
    static boolean demoMode = false;
    static byte[] enabledFlags = new byte[4];
    static byte[] textBuffer = new byte[12];
    static int bonusCount = 0;
    static byte[] byteBufferA = new byte[48];
    static byte[] byteBufferB = new byte[48];
    static int cascadeTotal = 0;
    static int boardCols = 8;
    static int boardRows = 7;
    static int[] cellTypes = new int[56];
    static int kindCount = 6;
    static int matchBonus = 0;
    static int difficulty;
    static int cursorCol;
    static int cursorRow;
    static int targetCol;
    static int selectedCell = -1;
    static int targetRow;
    static int swapCol;
    static int swapRow;
    static int fallOffset;
    static int fallSpeed;
    static int hintCell;
    static int timeLeft;
    static int activeItem;
    static int stageIndex = 0;
    static int effectCount = 0;
    static int tutorialMode = 1;
    static boolean paused = false;
    static boolean bonusActive = false;
    static int[] gemIds = new int[6];
    static byte defaultColorIndex = -1;
    static byte hintTo = -1;
    static byte hintSpot = -1;
    static int[] gemTotals = new int[6];
    static int[] bonusCounts = new int[6];
    static int matchCount = 0;
    static int comboCount = 0;
    static int chainCount = 0;
    static int maxChain = 0;
    static int gemsCleared = 0;
    static int specialsMade = 0;
    static int bombsUsed = 0;
    static int hintsUsed = 0;
    static int movesMade = 0;
    static int failedSwaps = 0;
    static int shuffleCount = 0;
    static int bonusTaken = 0;
    static int lineClears = 0;
    static int bestMove = 0;
    static int timeBonus = 0;
    static int comboLevel = 0;
    static int lastMatchKind = -1;
    // 1: wait for a key, 2: pages on key, 3: timed, 4: timed pages, -1: closed
    static int dialogType = -1;
    // 1: opening, 2: shown, 3: closing
    static int dialogPhase;
    static int openEffect;
    static int closeEffect;
    static int speaker;
    static int speakerSprite;
    static boolean speakerOnLeft;
    static boolean dialogModal = false;
    static int dialogIcon = -1;
    static int dialogImage = -1;
    static int dialogTicks;
    static String dialogText;
    static String dialogTitle;
    static String dialogFooter;
    static String[] dialogPages;
    static int dialogPage;
    static int dialogTimer;
    static int dialogTimerReset;
    static boolean endGameOnClose;
    static int dialogHeight;
    static int panelHeight;
    static int panelX;
    static int panelRestY;
    static int panelY;
    static int textAnchor;
    static int speakerOffset;
    static int topColor;
    static int bottomColor;
    static short[] lineBreaks;
    static int headerHeight;
    static int footerHeight;
    static int sideWidth;
    static SpriteEffect[] actors = new SpriteEffect[256];
    static int actorCount = 0;
    static int activeActorCount;
    static boolean boardVisible;
    static int tutorialFlags = 0;
    static int sessionTutorialFlags = 0;
    static int[] pendingTutorials = new int[3];
    static int[] pendingTutorialIcons = new int[3];
    static int pendingTutorialCount;
    static Random random = new Random();
    /**
     * -2 means no sound selected, which isPlayerReady checks for.
     */
    static int currentSound = -2;
    static Player[] players;
    static String[] mediaTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
    static int pressedKey;
    static SpriteSheet textFont;
    static SpriteSheet[] sprites;

    /**
     * Resets every dialog field, so callers set icon, pages, title, colors and effects after this
     * call. panelY and panelRestY are set before setDialogEffects(0, 0) because effect 0 copies
     * panelRestY into panelY. Only the key-driven types 1 and 2 get a footer prompt.
     */
    static void openDialog(int type) {
        endGameOnClose = false;
        dialogPhase = 1;
        dialogType = type;
        dialogTicks = 0;
        speaker = -1;
        speakerOnLeft = true;
        dialogModal = false;
        dialogHeight = 0;
        panelY = 170;
        panelRestY = panelY;
        setDialogEffects(0, 0);
        dialogText = "";
        dialogTitle = null;
        if (type != 1 && type != 2) {
            dialogFooter = null;
        } else {
            dialogFooter = getText(84);
        }
        dialogIcon = -1;
        dialogImage = -1;
        textAnchor = 3;
        topColor = -39254;
        bottomColor = -39254;
        dialogTimer = 0;
        lineBreaks = null;
        setKeyState(0);
    }

    static void openModalDialog(int type) {
        // openDialog clears dialogModal, so the flag must be set after it.
        openDialog(type);
        dialogModal = true;
    }

    static void setDialogColors(int top, int bottom) {
        topColor = top;
        bottomColor = bottom;
    }

    static void setDialogTimer(int ticks) {
        // The reset copy lets type 4 restart the countdown for each page.
        dialogTimer = ticks;
        dialogTimerReset = ticks;
        setKeyState(0);
    }

    static void setDialogText(String text) {
        dialogText = text;
    }

    static void setDialogPages(String[] pages) {
        dialogPages = pages;
        dialogPage = 0;
    }

    static void layoutDialogText() {
        // Text width is 238 less sideWidth once for a speaker or icon and once more for an image.
        // measureDialog and drawDialog compute the same width and must stay in step.
        int width = 238;
        if (speaker != -1 || dialogIcon != -1) {
            width -= sideWidth;
        }
        if (dialogImage != -1) {
            width -= sideWidth;
        }
        if (dialogType != 2 && dialogType != 4) {
            lineBreaks = textFont.wrapText(dialogText, width, 320);
        } else {
            lineBreaks = textFont.wrapText(dialogPages[dialogPage], width, 320);
        }
    }

    static void layoutDialogFrame() {
        // Later settings win: an image widens the side area from 46 to 80 and a speaker sets it to
        // 95 or 98. Bits 4 and 8 of textAnchor decide in drawDialog where the text starts.
        sideWidth = 0;
        if (dialogIcon != -1) {
            sideWidth = 46;
        }
        if (dialogImage != -1) {
            sideWidth = 80;
            textAnchor = 6;
        }
        if (speaker == -1) {
            headerHeight = 18;
        } else {
            if (speakerOnLeft) {
                textAnchor = 6;
            } else {
                textAnchor = 10;
            }
            headerHeight = 24;
            switch (speaker) {
                case 0:
                    speakerSprite = 3;
                    break;
                case 1:
                    speakerSprite = 4;
                    break;
                case 2:
                    speakerSprite = 5;
                    break;
                case 3:
                    speakerSprite = 3;
                    break;
                // Other speaker numbers keep the sprite chosen last time.
                default:
                    break;
            }
            sideWidth = speakerOnLeft ? 95 : 98;
        }
        footerHeight = 18;
    }

    static void measureDialog() {
        // Frame layout runs first because sideWidth narrows the text width. Height is one line
        // height less one, plus lines times line height, plus header, footer and 16; with line
        // height 12, three lines and 18-pixel bands that is 11 + 36 + 18 + 18 + 16 = 99.
        layoutDialogFrame();
        dialogHeight = 0;
        textFont.setSpacing(1);
        if (dialogType != 2 && dialogType != 4) {
            layoutDialogText();
            int spacing = (SpriteSheet.lineHeights[0] - 1) * 1;
            // The mask reads the count as a value from 0 to 255.
            int height = spacing + SpriteSheet.lineHeights[0] * (textFont.lineCounts[0] & 0xff) + headerHeight + footerHeight + 16;
            if (height > dialogHeight) {
                dialogHeight = height;
            }
        } else {
            int width = 238;
            if (speaker != -1 || dialogIcon != -1) {
                width -= sideWidth;
            }
            if (dialogImage != -1) {
                width -= sideWidth;
            }
            // the panel is sized for the tallest page
            for (int page = 0; page < dialogPages.length; page++) {
                // The wrap here only measures; lineBreaks stays as it was, and drawDialog wraps
                // the current page when lineBreaks is null.
                textFont.wrapText(dialogPages[page], width, 320);
                int spacing = (SpriteSheet.lineHeights[0] - 1) * 1;
                int height = spacing + SpriteSheet.lineHeights[0] * (textFont.lineCounts[0] & 0xff) + headerHeight + footerHeight + 16;
                if (height > dialogHeight) {
                    dialogHeight = height;
                }
            }
        }
    }

    static void setDialogTitle(String title) {
        dialogTitle = title;
    }

    /**
     * Sets the starting position of the opening slide. Effects 1 to 5 copy dialogHeight into
     * panelHeight, so measureDialog has to run before this, as showNextTutorial does. Effect 0
     * starts at height 4 because it grows by doubling; from 0 it would never open.
     */
    static void setDialogEffects(int open, int close) {
        openEffect = open;
        closeEffect = close;
        panelX = 0;
        speakerOffset = 0;
        switch (openEffect) {
            case 0:
                panelHeight = 4;
                panelX = 0;
                speakerOffset = -120;
                panelY = panelRestY;
                break;
            case 1:
                panelHeight = dialogHeight;
                panelX = -240;
                speakerOffset = panelX;
                panelY = panelRestY;
                break;
            case 2:
                panelHeight = dialogHeight;
                panelX = 240;
                speakerOffset = panelX;
                break;
            case 3:
                panelHeight = dialogHeight;
                panelY = -160;
                break;
            case 4:
                panelHeight = dialogHeight;
                panelY = 480;
                break;
            case 5:
                panelHeight = dialogHeight;
                panelY = panelRestY;
                break;
            default:
                break;
        }
    }

    static void updateDialog() {
        dialogTicks++;
        switch (dialogPhase) {
            case 1:
                // The first opening tick lays out frame and text, picking up any speaker, icon or
                // image set after openDialog.
                if (dialogTicks == 1) {
                    layoutDialogFrame();
                    layoutDialogText();
                }
                switch (openEffect) {
                    case 0:
                        // Doubles each tick, e.g. 4, 8, 16, 32, 64, then 128 clamped to a height
                        // of 99. Once full, a speaker slides in 60 pixels a tick from -120, taking
                        // two more ticks.
                        panelHeight *= 2;
                        if (panelHeight >= dialogHeight) {
                            panelHeight = dialogHeight;
                            speakerOffset += 60;
                            if (speakerOffset >= 0 || speaker == -1) {
                                speakerOffset = 0;
                                dialogTicks = 0;
                                dialogPhase = 2;
                            }
                        }
                        break;
                    case 1:
                        // 28 pixels a tick from -240 passes 0 on the ninth tick, where it is
                        // clamped.
                        panelX += 28;
                        if (panelX >= 0) {
                            panelX = 0;
                            dialogTicks = 0;
                            dialogPhase = 2;
                        }
                        break;
                    case 2:
                        panelX -= 28;
                        if (panelX <= 0) {
                            panelX = 0;
                            dialogTicks = 0;
                            dialogPhase = 2;
                        }
                        break;
                    case 3:
                        panelY += 28;
                        if (panelY >= panelRestY) {
                            panelY = panelRestY;
                            dialogTicks = 0;
                            dialogPhase = 2;
                        }
                        break;
                    case 4:
                        panelY -= 28;
                        if (panelY <= panelRestY) {
                            panelY = panelRestY;
                            dialogTicks = 0;
                            dialogPhase = 2;
                        }
                        break;
                    case 5:
                        dialogTicks = 0;
                        dialogPhase = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (dialogType) {
                    case 1:
                        if (pressedKey != 0) {
                            dialogTicks = 0;
                            dialogPhase = 3;
                        }
                        break;
                    case 2:
                        if (pressedKey != 0) {
                            dialogPage++;
                            // Clearing lineBreaks makes drawDialog wrap the new page again.
                            lineBreaks = null;
                            if (dialogPage == dialogPages.length) {
                                // On the last page the index steps back so drawing during the
                                // close still has a valid page.
                                dialogPage--;
                                dialogTicks = 0;
                                dialogPhase = 3;
                            }
                        }
                        break;
                    case 3:
                        // Counts down once per tick; any key ends the wait early.
                        dialogTimer--;
                        if (dialogTimer > 0 && pressedKey == 0) {
                            break;
                        }
                        dialogTicks = 0;
                        dialogPhase = 3;
                        if (endGameOnClose) {
                            // finishGame(true) keeps the statistics.
                            finishGame(true);
                        }
                        break;
                    case 4:
                        dialogTimer--;
                        if (dialogTimer > 0 && pressedKey == 0) {
                            break;
                        }
                        // Each page gets the full timer again.
                        dialogTimer = dialogTimerReset;
                        dialogPage++;
                        lineBreaks = null;
                        if (dialogPage == dialogPages.length) {
                            dialogPage--;
                            dialogTicks = 0;
                            dialogPhase = 3;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (closeEffect) {
                    case 0:
                        // A speaker slides out first, 60 pixels a tick, before the panel starts
                        // shrinking.
                        if (speaker != -1 && speakerOffset > -120) {
                            speakerOffset -= 60;
                            break;
                        }
                        // Halving, e.g. 99, 49, 24, 12, 6, 3, closes the dialog on the fifth tick.
                        panelHeight /= 2;
                        if (panelHeight < 4) {
                            closeDialog();
                        }
                        break;
                    case 1:
                        panelX += 28;
                        if (panelX >= 240) {
                            closeDialog();
                        }
                        break;
                    case 2:
                        panelX -= 28;
                        if (panelX <= -240) {
                            closeDialog();
                        }
                        break;
                    case 3:
                        panelY += 28;
                        if (panelY >= 480) {
                            closeDialog();
                        }
                        break;
                    case 4:
                        panelY -= 28;
                        if (panelY <= -160) {
                            closeDialog();
                        }
                        break;
                    case 5:
                        closeDialog();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    static void drawPanel(Graphics g, int x, int y, int topBand, int bottomBand, int height) {
        // y is the vertical center. From the top come a line in topColor, a white line, the top
        // band, the white middle, the bottom band, a white line and a line in bottomColor. With y
        // 160 and height 80 the outer lines are at 120 and 199, and two 18-pixel bands leave a
        // 40-pixel middle.
        int half = height / 2;
        g.setColor(topColor);
        g.drawLine(x, y - half, 240 + x, y - half);
        if (topBand > 0) {
            g.fillRect(x, y - half + 2, 240, topBand);
        }
        g.setColor(bottomColor);
        g.drawLine(x, y + height - half - 1, 240 + x, y + height - half - 1);
        if (bottomBand > 0) {
            g.fillRect(x, y + height - half - 2 - bottomBand, 240, bottomBand);
        }
        g.setColor(-1);
        g.drawLine(x, y - half + 1, 240 + x, y - half + 1);
        g.drawLine(x, y + height - half - 2, 240 + x, y + height - half - 2);
        int middle = height - topBand - bottomBand - 4;
        if (middle > 0) {
            g.fillRect(x, y - half + 2 + topBand, 240, middle);
        }
    }

    static void drawLoadingBanner() {
        setDialogColors(-2389082, -2389082);
        drawPanel(screenGraphics, 0, 160, 18, 18, 80);
        textFont.setStyle(11);
        textFont.drawString(screenGraphics, getText(97), 120, 160, 3);
    }

    static void drawDialog(Graphics g) {
        // Header and footer are capped at half the panel less 2, so while the panel grows or
        // shrinks the bands never overlap and the body may be empty.
        int halfHeight = panelHeight / 2;
        int header = halfHeight - 2;
        if (header > headerHeight) {
            header = headerHeight;
        }
        int footer = halfHeight - 2;
        if (footer > footerHeight) {
            footer = footerHeight;
        }
        int body = panelHeight - header - footer - 4;
        drawPanel(g, panelX, panelY, header, footer, panelHeight);
        int textWidth = 238;
        if (speaker != -1 || dialogIcon != -1) {
            textWidth -= sideWidth;
        }
        if (dialogImage != -1) {
            textWidth -= sideWidth;
        }
        int textX;
        // With bit 4 the text starts right after the side area, e.g. 238 - 143 = 95 for a 95-pixel
        // speaker side; with bit 8 it ends at panelX + textWidth; otherwise it is centered on the
        // text width.
        if ((textAnchor & 4) != 0) {
            textX = 238 - textWidth;
        } else if ((textAnchor & 8) != 0) {
            textX = panelX + textWidth;
        } else {
            textX = panelX + textWidth / 2;
        }
        int titleX;
        if (speaker == -1) {
            if ((textAnchor & 4) != 0) {
                titleX = textX;
            } else {
                titleX = panelX + 120;
            }
        } else {
            titleX = textX;
        }
        if (dialogIcon != -1) {
            textX += sideWidth;
        }
        textFont.setStyle(10);
        if (body > 0) {
            String text = dialogText;
            if (dialogType == 2 || dialogType == 4) {
                text = dialogPages[dialogPage];
                if (lineBreaks == null) {
                    layoutDialogText();
                }
            }
            // Clipped to the body so text taller than the panel is cut off.
            g.setClip(panelX, panelY - halfHeight + 2 + header, 240, body);
            textFont.setSpacing(1);
            textFont.drawWrapped(g, text, lineBreaks, textX, panelY + (header - footer) / 2, 0, -1, textAnchor);
            if (dialogIcon != -1) {
                drawPieceBase(g, dialogIcon, sideWidth / 2, panelY, false);
                drawPiece(g, dialogIcon, sideWidth / 2, panelY);
            }
        }
        if (dialogTitle != null) {
            g.setClip(0, panelY - halfHeight + 2, 240, header);
            textFont.setStyle(0);
            textFont.drawString(g, dialogTitle, titleX, panelY - halfHeight + 2 + header / 2, textAnchor);
        }
        // the footer prompt blinks
        if (dialogFooter != null && frameCounter % 4 < 2) {
            g.setClip(panelX, panelY + halfHeight - 2 - footer, 240, footer);
            textFont.setStyle(0);
            if (!speakerOnLeft && speaker != -1) {
                textFont.drawString(g, dialogFooter, titleX / 2, panelY + halfHeight - 2 - footer / 2, 3);
            } else {
                textFont.drawString(g, dialogFooter, titleX, panelY + (panelHeight - footer) / 2 - 2, textAnchor);
            }
        }
        // The clip goes back to the full 240 by 320 screen before the speaker, which is drawn
        // outside the panel.
        g.setClip(0, 0, 240, 320);
        if (speaker != -1) {
            sprites[speakerSprite].drawFrame(g, 0, speakerOnLeft ? speakerOffset : 240 - speakerOffset, panelY + dialogHeight / 2 - 2, 0, 0, 0);
        }
        // The side image is drawn only while the dialog is fully shown; the value 1000 selects a
        // separate sprite sheet.
        if (dialogImage != -1 && dialogPhase == 2) {
            if (dialogImage == 1000) {
                sprites[14].drawFrame(g, 0, sideWidth / 2, panelY, 0, 0, 0);
            } else {
                sprites[12].drawFrame(g, dialogImage, sideWidth / 2, panelY, 0, 0, 0);
            }
        }
    }

    static void closeDialog() {
        // isDialogOpen checks only dialogType, so the other fields stay until the next openDialog.
        dialogType = -1;
        setKeyState(0);
    }

    static boolean isDialogOpen() {
        return dialogType != -1;
    }

    static void addActor(SpriteEffect actor) {
        addActor(actor, 0);
    }

    // keeps the list sorted by depth
    static void addActor(SpriteEffect actor, int depth) {
        if (actorCount == 256) {
            return;
        }
        actor.depth = depth;
        int insertAt;
        for (insertAt = actorCount; insertAt > 0 && actors[insertAt - 1].depth > depth; insertAt--) {}
        for (int i = actorCount; i > insertAt; i--) {
            actors[i] = actors[i - 1];
        }
        actors[insertAt] = actor;
        actorCount++;
    }

    /**
     * Activate and deactivate are idempotent, so repeated calls never count an actor twice.
     */
    static void activateActor(SpriteEffect actor) {
        if (!actor.active) {
            actor.active = true;
            activeActorCount++;
        }
    }

    static void deactivateActor(SpriteEffect actor) {
        if (actor.active) {
            actor.active = false;
            activeActorCount--;
        }
    }

    /**
     * Actors whose lifetime is 0 are dropped instead of updated. An active one also lowers
     * activeActorCount, so the count matches the active actors still in the list.
     */
    static void updateActors() {
        int removed = 0;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].lifetime == 0) {
                if (actors[i].active) {
                    activeActorCount--;
                }
                actors[i] = null;
                removed++;
            } else {
                actors[i].update();
            }
        }
        if (removed > 0) {
            // compact the list, keeping the order
            int next = 0;
            for (int slot = 0; slot < actorCount; slot++) {
                if (actors[slot] == null) {
                    if (next <= slot) {
                        next = slot + 1;
                    }
                    for (; next < actorCount && actors[next] == null; next++) {}
                    if (next == actorCount) {
                        break;
                    }
                    actors[slot] = actors[next];
                    actors[next] = null;
                }
            }
            actorCount -= removed;
        }
    }

    static void drawActors(Graphics g) {
        if (boardVisible && !paused && !isDialogOpen()) {
            int i;
            // Actors with depth up to 50 go under the board and the rest over it. One pass can
            // split them only because addActor keeps the list sorted by depth.
            for (i = 0; i < actorCount && actors[i].depth <= 50; i++) {
                actors[i].draw(g);
            }
            drawBoard(g);
            for (; i < actorCount; i++) {
                actors[i].draw(g);
            }
        } else {
            for (int i = 0; i < actorCount; i++) {
                actors[i].draw(g);
            }
        }
    }

    static void clearActors() {
        for (int i = 0; i < actorCount; i++) {
            actors[i] = null;
        }
        activeActorCount = 0;
        effectCount = 0;
        actorCount = 0;
    }

    static void finishGame(boolean keepStats) {
        // Statistics survive only when keepStats is true; the timed dialog passes true.
        if (!keepStats) {
            clearStats();
        }
    }

    static void queueTutorial(int piece) {
        // Mode 0 turns tutorials off, mode 1 checks the flags kept across games, and any other
        // mode only those of this session. Piece 21 maps to flag 4, bit 0x80 to 8 and bit 0x1000
        // to 16, tested in that order. Each flag is queued once, so the three slots cannot
        // overflow.
        if (tutorialMode == 0) {
            return;
        }
        int flag = 0;
        int shown;
        if (tutorialMode == 1) {
            shown = tutorialFlags;
        } else {
            shown = sessionTutorialFlags;
        }
        if (piece == 21) {
            if ((shown & 4) == 0) {
                flag = 4;
            }
        } else if ((piece & 0x80) != 0) {
            if ((shown & 8) == 0) {
                flag = 8;
            }
        } else if ((piece & 0x1000) != 0 && (shown & 0x10) == 0) {
            flag = 16;
        }
        if (flag == 0) {
            return;
        }
        for (int i = 0; i < pendingTutorialCount; i++) {
            if (pendingTutorials[i] == flag) {
                return;
            }
        }
        pendingTutorials[pendingTutorialCount] = flag;
        pendingTutorialIcons[pendingTutorialCount] = piece;
        pendingTutorialCount++;
    }

    static void showNextTutorial() {
        // Takes the newest entry, so pendingTutorialCount must be above 0. openModalDialog resets
        // the fields set after it, and measureDialog must run before setDialogEffects, which
        // copies dialogHeight.
        int titleId = -1;
        pendingTutorialCount--;
        String[] pages = new String[2];
        if (pendingTutorials[pendingTutorialCount] == 4) {
            pages[0] = getText(212);
            pages[1] = getText(213);
            titleId = 211;
        } else if (pendingTutorials[pendingTutorialCount] == 8) {
            pages[0] = getText(209);
            pages[1] = getText(210);
            titleId = 208;
        } else if (pendingTutorials[pendingTutorialCount] == 16) {
            pages[0] = getText(206);
            pages[1] = getText(207);
            titleId = 205;
        }
        openModalDialog(2);
        dialogIcon = pendingTutorialIcons[pendingTutorialCount];
        setDialogPages(pages);
        setDialogTitle(getText(titleId));
        measureDialog();
        // Marked as seen in both sets so neither mode shows it again.
        tutorialFlags |= pendingTutorials[pendingTutorialCount];
        sessionTutorialFlags |= pendingTutorials[pendingTutorialCount];
        setDialogColors(-2389082, -4037499);
        setDialogEffects(3, 3);
    }

    /**
     * n must be positive, or the modulo throws ArithmeticException.
     */
    public static final int randomInt(int n) {
        return Math.abs(random.nextInt()) % n;
    }

    // picks a gem kind for the cell, trying to avoid ready matches and overused kinds
    static int pickSlot(int col, int row) {
        // The row stride is fixed at 8, so this index lines up with cellTypes only while boardCols
        // is 8.
        int pos = col + row * 8;
        int limit = boardRows * boardCols / kindCount;
        int tries = 0;
        int[] totals = new int[6];
        System.arraycopy(gemTotals, 0, totals, 0, 6);
        // Only the copy is halved, so gemTotals itself is untouched; the kind at index activeItem
        // passes the limit check until it reaches about twice the usual count.
        if (difficulty == 3) {
            totals[activeItem] /= 2;
        }
        int kind;
        int accepted;
        do {
            kind = gemIds[randomInt(kindCount)];
            int saved = cellTypes[pos];
            cellTypes[pos] = kind;
            accepted = (!hasMatchAt(col, row) ? 1 : 0) & (totals[kind] < limit ? 1 : 0);
            cellTypes[pos] = saved;
            tries++;
        } while (accepted == 0 && tries < 7);
        return kind;
    }

    private static void clearStats() {
        // Also clears both tutorial flag sets, so tutorials show again; enabledFlags are reset to
        // 2, not 0.
        for (int i = 0; i < 6; i++) {
            bonusCounts[i] = 0;
        }
        matchCount = 0;
        comboCount = 0;
        chainCount = 0;
        maxChain = 0;
        gemsCleared = 0;
        specialsMade = 0;
        bombsUsed = 0;
        hintsUsed = 0;
        movesMade = 0;
        failedSwaps = 0;
        shuffleCount = 0;
        bonusTaken = 0;
        lineClears = 0;
        bestMove = 0;
        timeBonus = 0;
        bonusCount = 0;
        tutorialFlags = 0;
        sessionTutorialFlags = 0;
        matchBonus = 0;
        comboLevel = 0;
        lastMatchKind = -1;
        moveCounter = 0;
        defaultColorIndex = -1;
        hintTo = -1;
        hintSpot = -1;
        bonusActive = false;
        levelScore = 0;
        levelMoves = 0;
        levelTime = 0;
        cascadeTotal = 0;
        for (int i = 0; i < 48; i++) {
            byteBufferA[i] = 0;
            byteBufferB[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            enabledFlags[i] = 2;
        }
        for (int i = 0; i < 12; i++) {
            textBuffer[i] = 0;
        }
    }

    static void loadSounds() {
        // All 31 chunks become MIDI players; one that fails stays null and the loop goes on.
        // System.gc runs after each chunk, whether or not it loaded.
        players = new Player[31];
        loadResource("/snd", true);
        for (int i = 0; i < 31; i++) {
            try {
                byte[] soundBytes = getChunk(i, false);
                ByteArrayInputStream stream = new ByteArrayInputStream(soundBytes);
                players[i] = Manager.createPlayer(stream, mediaTypes[2]);
                players[i].prefetch();
            } catch (Exception ex) {}
            System.gc();
        }
        releaseResources();
    }

    static boolean isPlayerReady() {
        if (players != null && currentSound != -2) {
            try {
                // 400 is Player.STARTED, so this is true only while the current sound plays; a
                // null or missing player gives false through the catch.
                return players[currentSound].getState() == 400;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    static void playSound(int num) {
        playSound(num, 1);
    }
}
