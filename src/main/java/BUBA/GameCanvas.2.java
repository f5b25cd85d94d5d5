package BUBA;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Game state lives in static fields. Positions are 16.16 fixed point, so a value of 65536 is one
 * pixel.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameMidlet midlet;
    public static GameCanvas instance;
    public static Thread thread;
    public static Graphics graphics;
    public static boolean running = true;
    public static int frameCount;
    public static long frameTime;
    public static int state;
    public static int[] intBuffer;
    public static int subState;
    public static byte[][][] levelData;
    public static int[] offsets;
    public static int tick;
    public static int cursorRow;
    public static int cursorCol;
    public static int selection;
    public static boolean paused;
    public static byte loadStep;
    public static byte[] saveData;
    public static byte[] recordData;
    public static int score;
    public static int highScore;
    public static int level;
    public static int lives;
    public static int timeLeft;
    public static int gameMode;
    public static int menuIndex;
    public static int menuCount;
    public static int scrollY;
    public static int scrollMax;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static int stageMode;
    public static boolean gameOver;
    public static boolean levelDone;
    public static boolean needRepaint;
    public static int bonus;
    public static int groupsDone;
    public static int comboCount;
    public static int spriteCount;
    /**
     * The first spriteCount entries are live. freeSpriteSlot swaps freed sprites behind them, so
     * the array order changes whenever a sprite is freed.
     */
    static Sprite[] sprites = new Sprite[60];
    static int[] boundsBuf = new int[4];
    public static int fieldSpan;
    public static int gridHeight;
    public static int midLine;
    public static int cellWidth;
    public static int cursorY;
    public static int cursorMax;
    public static int gridRow;
    public static AnimationData activeFont;
    public static int activeCount;
    public static int visitOrder;
    public static int teamId;
    /**
     * These five groups are allocated once by initGroups and then reused. Each group holds up to
     * 180 units.
     */
    static EffectSlot[] bodies = new EffectSlot[5];
    /**
     * thresholds[0] is the top of the field in pixels and feeds computeLevels. thresholds[1] is
     * the number of additions between forced drops in advanceGroups, so it must not be zero.
     */
    static int[] thresholds = new int[10];
    static Sprite[] subGroups = new Sprite[3];
    public static boolean movingLeft;
    public static boolean movingRight;

    /** Группа единиц, движущихся вместе со своим спрайтом */
    static final class EffectSlot {
        /** Группа активна */
        boolean active;

        /**
         * The first unitCount entries are non-null. addSprite does not check capacity, so a group
         * can never hold more than the 180 slots allocated in initGroups.
         */
        Unit[] units;

        /** Число единиц в группе */
        short unitCount;

        /** Число единиц в группе в предыдущем кадре */
        short prevUnitCount;

        /** Опорная единица, за которой движется вся группа */
        Unit leader;

        /** Количество "занятых" единиц в группе */
        short lastCount;

        /** Счётчик добавлений в группу */
        short pendingCount;

        /** Счётчик добавлений, по которому меняется кадр спрайта */
        short step;

        /** Значение step в предыдущем кадре */
        short lastStep;

        /** Целевая горизонтальная позиция опорной единицы */
        int anchorX;

        /** Целевая вертикальная позиция опорной единицы */
        int posX;

        /** Горизонтальная скорость опорной единицы */
        int velX;

        /** Вертикальная скорость опорной единицы */
        int velY;

        /** Спрайт, соответствующий группе */
        Sprite sprite;

        /** Текущий кадр спрайта группы */
        int frameIndex;

        /** Фиксированное вертикальное смещение за кадр; 0 - обычное движение */
        int bonusOffset;

        /** Если true, группа должна сдвинуться вниз */
        boolean flagLeft;

        /** Если true, группа должна сдвинуться вверх */
        boolean flagRight;

        /** Границы группы относительно опорной единицы */
        int minX, maxX, minY, maxY;

        /** Прямоугольник перерисовки группы в пикселях */
        int drawX, drawY, drawW, drawH;
    }

    /** Освобождает слот спрайта, перенося его в конец списка */
    public static final void freeSpriteSlot(int index) {
        // The index must be below spriteCount. The freed sprite is swapped to the end, which keeps
        // the live part dense without allocating. Any caller walking the array must re-check the
        // same index afterwards.
        if (spriteCount > 0) {
            spriteCount--;
            Sprite sprite = sprites[index];
            sprites[index] = sprites[spriteCount];
            sprites[spriteCount] = sprite;
            sprite.def = null;
        }
    }

    /** Продвигает анимацию спрайта на один шаг */
    public static final void animateSprite(Sprite sprite) {
        if (sprite == null) {
            return;
        }
        // Flag bit 4 stops advancing entirely. Bit 8 marks a finished animation. Bit 0x10 asks
        // animateSprites to remove the sprite. Bit 0x20 records that the frame changed.
        if ((sprite.flags & 4) == 0) {
            // A finished sprite is only marked for removal on the next call. animateSprites then
            // frees it on the pass after that.
            boolean finished = (sprite.flags & 8) != 0;
            if (finished) {
                sprite.flags |= 0x10;
            }
            AnimationData def = sprite.def;
            if (def != null && !finished) {
                int steps = 1;
                // Because steps starts at 1, the body runs once. The check at the bottom also
                // stops further steps once the sprite is held (4) or finished (8).
                while (steps > 0) {
                    if (--sprite.frameTimer <= 0) {
                        int frame = sprite.frame + 1;
                        byte anim = sprite.anim;
                        int frames = def.frameCount((int) anim);
                        // Setting 0x20 makes invalidateSprites dirty the sprite's area even when
                        // it has not moved.
                        sprite.flags |= 0x20;
                        if (frame >= frames) {
                            // loopMode 1 plays once, then switches to the queued nextAnim or
                            // finishes. Mode 2 loops from frame 0. Mode 3 holds the last frame and
                            // sets bit 4. Every ending also advances chainOnEnd by one step.
                            switch (sprite.loopMode) {
                                case 1:
                                    if (sprite.nextAnim != -1) {
                                        byte next = sprite.anim = sprite.nextAnim;
                                        sprite.loopMode = sprite.nextLoopMode;
                                        sprite.nextAnim = -1;
                                        frame = 0;
                                        sprite.frameTimer = (byte) def.frameDuration(next, frame);
                                        break;
                                    }
                                    sprite.flags |= 8;
                                    animateSprite(sprite.chainOnEnd);
                                    break;
                                case 2:
                                    frame = 0;
                                    sprite.frameTimer = (byte) def.frameDuration(anim, frame);
                                    animateSprite(sprite.chainOnEnd);
                                    break;
                                case 3:
                                    frame = frames - 1;
                                    sprite.frameTimer = (byte) def.frameDuration(anim, frame);
                                    sprite.flags |= 4;
                                    animateSprite(sprite.chainOnEnd);
                                    break;
                                default:
                                    break;
                            }
                            sprite.frame = (byte) frame;
                        } else {
                            // Each frame takes 5 bytes in frameData, and byte 4 holds its flags.
                            // Cue bits 0x10 and 0x20 step the linked sprites when this frame
                            // starts.
                            byte frameFlags = def.frameData[(def.animStart[anim] + frame) * 5 + 4];
                            if ((frameFlags & 0x10) != 0) {
                                animateSprite(sprite.chainOnCue1);
                            }
                            if ((frameFlags & 0x20) != 0) {
                                animateSprite(sprite.chainOnCue2);
                            }
                            sprite.frame = (byte) frame;
                            sprite.frameTimer = (byte) def.frameDuration(anim, frame);
                        }
                    }
                    if (--steps > 0 && (sprite.flags & 0xc) != 0) {
                        steps = 0;
                    }
                }
            }
        }
    }

    public static final void animateAllSprites() {
        animateSprites(-1);
    }

    /** Удаляет завершённые спрайты и анимирует спрайты слоя (-1 - все слои) */
    public static final void animateSprites(int layer) {
        int index = 0;
        // Finished sprites are removed before animating, so freed slots are never animated. The
        // index is not advanced after a removal because a different sprite now sits there.
        while (index < spriteCount) {
            if ((sprites[index].flags & 0x10) != 0) {
                freeSpriteSlot(index);
                continue;
            }
            index++;
        }
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite = sprites[i];
            if (layer == -1 || layer == sprite.layer) {
                animateSprite(sprite);
            }
        }
    }

    public static final void invalidateAllSprites() {
        invalidateSprites(-1);
    }

    /** Отмечает для перерисовки области изменившихся спрайтов слоя (-1 - все слои) */
    public static final void invalidateSprites(int layer) {
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite = sprites[i];
            if (layer == -1 || layer == sprite.layer) {
                if ((sprite.flags & 1) != 0) {
                    short w = sprite.boundW;
                    if (w > 0) {
                        short bx = sprite.boundX;
                        short by = sprite.boundY;
                        byte flags = sprite.flags;
                        // The rectangle comes from the last draw, so it covers the old area. It is
                        // added only when the frame changed, the sprite moved, or it finished.
                        if ((flags & 0x20) != 0 || sprite.y != sprite.drawnY || sprite.x != sprite.drawnX || (flags & 8) != 0) {
                            addDirtyRect(bx, by, w, sprite.boundH, (sprite.flags & 2) != 0);
                        }
                    }
                }
                // 0x20 is cleared for every sprite on the layer, including ones without bit 1. A
                // frame change is therefore reported only once.
                sprite.flags &= ~0x20;
            }
        }
    }

    public static final void drawSpriteLayer(int layer) {
        drawSprites(layer, true);
    }

    /** Рисует спрайты слоя и запоминает их ограничивающие прямоугольники */
    public static final void drawSprites(int layer, boolean prepare) {
        if (prepare) {
            prepareDraw();
        }
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite = sprites[i];
            if (sprite.layer == layer) {
                AnimationData def = sprite.def;
                // Only sprites that are visible (0x40) and not finished are drawn. All others get
                // zero bounds, and invalidateSprites skips sprites with zero width.
                if (def != null && (sprite.flags & 8) == 0 && (sprite.flags & 0x40) != 0) {
                    byte palette = sprite.palette;
                    // The AnimationData may be shared, so the sprite's palette is set only for
                    // this draw and the previous one is restored afterwards.
                    int oldPalette = def.getPalette();
                    def.setPalette(palette);
                    def.draw(graphics, sprite.anim, sprite.frame, sprite.x, sprite.y, 0, 0, 0);
                    if (palette != oldPalette) {
                        def.setPalette(oldPalette);
                    }
                    sprite.drawnX = sprite.x;
                    sprite.drawnY = sprite.y;
                    def.getBounds(boundsBuf, sprite.anim, sprite.frame, 0, 0, 0, 0, 0);
                    // boundsBuf values are scaled by 256. For example, boundsBuf[0] = -2048 puts
                    // boundX 8 px left of x.
                    sprite.boundX = (short) (sprite.x + (boundsBuf[0] >> 8));
                    sprite.boundY = (short) (sprite.y + (boundsBuf[1] >> 8));
                    // Subtraction binds tighter than the shift, so the width is (right - left) /
                    // 256.
                    sprite.boundW = (short) (boundsBuf[2] - boundsBuf[0] >> 8);
                    sprite.boundH = (short) (boundsBuf[3] - boundsBuf[1] >> 8);
                } else {
                    sprite.boundX = 0;
                    sprite.boundY = 0;
                    sprite.boundW = 0;
                    sprite.boundH = 0;
                }
            }
        }
    }

    /** Рисует слои спрайтов с 3 по 0 */
    public static final void drawAllLayers() {
        int layer = 4;
        // Layer 3 is drawn first, so layer 0 ends up on top.
        while (layer > 0) {
            layer--;
            drawSpriteLayer(layer);
        }
    }

    /** Создание массивов для групп, если это необходимо, и их сброс */
    public static final void initGroups() {
        int i = 5;
        while (--i >= 0) {
            if (bodies[i] == null) {
                bodies[i] = new EffectSlot();
                bodies[i].units = new Unit[180];
            }
        }
        reset();

        // In mode 3, addSprite creates no sprites. When only stageMode is 3, activeFont keeps its
        // previous value.
        if (gameMode != 3 && stageMode != 3) {
            activeFont = loadFont(74, teamId);
        }
    }

    /** Пересчёт уровней высоты поля (25%, 50%, 75%, 90%, низ и верх) */
    public static final void computeLevels() {
        // The shift binds after the subtraction. With thresholds[0] = 28, fieldSpan is 240 px, and
        // gridHeight lands at 28 + 60 = 88 px.
        fieldSpan = 268 - thresholds[0] << 16;
        gridHeight = (thresholds[0] << 16) + (fieldSpan * 25) / 100;
        midLine = (thresholds[0] << 16) + (fieldSpan * 50) / 100;
        cellWidth = (thresholds[0] << 16) + (fieldSpan * 75) / 100;
        cursorY = (thresholds[0] << 16) + fieldSpan;
        // fieldSpan * 90 stays within int only while the span is below about 364 px.
        cursorMax = (thresholds[0] << 16) + (fieldSpan * 90) / 100;
        gridRow = thresholds[0] << 16;
    }

    /** Сброс всех групп с удалением их спрайтов */
    public static final void reset() {
        for (int i = 0; i < 5; i++) {
            resetGroup(i, true);
        }
        for (int i = 0; i < 3; i++) {
            subGroups[i] = null;
        }
        // resetGroup already subtracted each group's unitCount, so this only clears drift.
        activeCount = 0;
    }

    public static final int findFreeGroup() {
        for (int i = 0; i < 5; i++) {
            EffectSlot eg = bodies[i];
            if (eg.unitCount == 0) {
                return i;
            }
        }
        // addSprite ignores a negative index, so -1 leaves the groups unchanged.
        return -1;
    }

    /** Сброс значений группы
     * @param groupIndex индекс обрабатываемой группы
     * @param del если true, то спрайт группы удаляется
     */
    public static final void resetGroup(int groupIndex, boolean del) {
        EffectSlot g = bodies[groupIndex];
        // This must run before unitCount is zeroed below.
        activeCount -= g.unitCount;
        if (g.active) {
            groupsDone++;
            if (del) {
                releaseSprite(g.sprite);
            } else {
                // With del false, the sprite plays animation 5 once instead of being released, and
                // it stays referenced in subGroups in mode 1.
                setSpriteAnim(g.sprite, 5, 1);
                if (gameMode == 1) {
                    subGroups[groupIndex] = g.sprite;
                }
            }
        }
        g.active = false;
        for (int i = 0; i < 180; i++) {
            g.units[i] = null;
        }
        g.unitCount = 0;
        g.prevUnitCount = 0;
        g.leader = null;
        g.lastCount = 0;
        g.pendingCount = 0;
        g.step = 0;
        g.lastStep = 0;
        g.anchorX = 0;
        g.posX = 0;
        g.velX = 0;
        g.velY = 0;
        g.sprite = null;
        g.frameIndex = 0;
        g.flagLeft = false;
        g.flagRight = false;
        g.bonusOffset = 0;

        g.minX = 0;
        g.maxX = 0;
        g.minY = 0;
        g.maxY = 0;

        g.drawX = 0;
        g.drawY = 0;
        g.drawW = 0;
        g.drawH = 0;
    }

    /** Обновление состояния всех групп за один кадр */
    public static final void advanceGroups() {
        for (int i = 0; i < 5; i++) {
            EffectSlot g = bodies[i];
            if (g.unitCount > 0) {
                Unit leader = g.leader;
                if (leader != null) {
                    // The drawing rectangle adds a 9 px margin on each side. For example, minX =
                    // -19 px and maxX = 19 px give drawW = 58 and drawX = leader - 28.
                    g.drawX = (leader.posX + g.minX >> 16) - 9;
                    g.drawY = (leader.posY + g.minY >> 16) - 9;
                    g.drawW = (g.maxX - g.minX >> 16) + 19 + 1;
                    g.drawH = (g.maxY - g.minY >> 16) + 19 + 1;

                    // Скорость роста и сдвиг вниз зависят от высоты нижнего края группы
                    int cy = g.maxY + g.leader.posY + 589824;
                    int ctrlSpeedX;
                    int dropDown;
                    if (cy < gridHeight) {
                        ctrlSpeedX = 327680;
                        dropDown = 1966080;
                    } else if (cy < midLine) {
                        ctrlSpeedX = 262144;
                        dropDown = 1310720;
                    } else if (cy < cellWidth) {
                        ctrlSpeedX = 196608;
                        dropDown = 983040;
                    } else {
                        ctrlSpeedX = 131072;
                        dropDown = 327680;
                    }
                    // Скорость уменьшения и сдвиг вверх зависят от высоты опорной единицы
                    int cyTop = g.leader.posY - 589824;
                    int ctrlSpeedY;
                    int riseUp;
                    if (cyTop < gridHeight) {
                        ctrlSpeedY = 131072;
                        riseUp = 327680;
                    } else if (cyTop < midLine) {
                        ctrlSpeedY = 131072;
                        riseUp = 983040;
                    } else if (cyTop < cellWidth) {
                        ctrlSpeedY = 196608;
                        riseUp = 1310720;
                    } else {
                        ctrlSpeedY = 262144;
                        riseUp = 1966080;
                    }
                    int sdif = g.unitCount - g.prevUnitCount;
                    if (sdif > 0) {
                        g.posX += sdif * ctrlSpeedX;
                    } else {
                        g.posX += (sdif * ctrlSpeedX) >> 1;
                    }
                    g.posX += sdif * ((sdif > 0) ? ctrlSpeedX : ctrlSpeedY);
                    // posX holds the target vertical position, and it is never allowed above the
                    // top line gridRow.
                    if (g.posX < gridRow) {
                        g.posX = gridRow;
                    }
                    // Скорости стремятся к целевой позиции с затуханием
                    int vx = (g.velX + (g.anchorX - leader.posX) * 5 / 100) * 80 / 100;
                    if (vx > 32768) {
                        vx = 32768;
                    } else if (vx < -32768) {
                        vx = -32768;
                    }
                    g.velX = vx;
                    int vy = (g.velY + (g.posX - leader.posY) * 5 / 100) * 90 / 100;
                    if (vy > 32768) {
                        vy = 32768;
                    } else if (vy < -32768) {
                        vy = -32768;
                    }
                    g.velY = vy;
                    // In modes 2 and 3 the leader stays still, but its sprite is still placed at
                    // its position.
                    if (gameMode != 2 && gameMode != 3) {
                        leader.posX += vx;
                        if (g.bonusOffset == 0) {
                            leader.posY += vy;
                        } else {
                            leader.posY += g.bonusOffset;
                        }
                    }
                    // Не даём группе выйти за горизонтальные границы поля
                    if (leader.posX + g.maxX > Unit.maxPos && g.anchorX > leader.posX) {
                        g.anchorX = Unit.maxPos - g.maxX;
                    }
                    if (leader.posX + g.minX < Unit.minPos && g.anchorX < leader.posX) {
                        g.anchorX = Unit.minPos - g.minX;
                    }
                    setSpritePosition(g.sprite, leader.posX >> 16, leader.posY >> 16);
                    // Смена кадра спрайта по мере добавления единиц
                    short count = g.step;
                    if (g.bonusOffset == 0 && g.step != g.lastStep) {
                        int period = thresholds[1];
                        if (count % period == 0) {
                            g.flagLeft = true;
                        } else if (g.sprite != null) {
                            int frame = 0;
                            if ((count + 1) % period == 0) {
                                frame = 3;
                            } else if ((count + 2) % period == 0) {
                                frame = 2;
                            } else if ((count + 3) % period == 0) {
                                frame = 1;
                            }
                            g.frameIndex = frame;
                            if (g.sprite.anim != frame) {
                                g.sprite.loopMode = 1;
                            }
                            setSpriteAnimStep(g.sprite, frame, 2);
                        }
                    }
                    // flagLeft lowers the target by dropDown and flagRight raises it by riseUp.
                    // Both are cleared even when bonusOffset suppresses the move.
                    if (g.flagLeft) {
                        if (g.bonusOffset == 0) {
                            moveGroupBy(i, 0, dropDown);
                            setSpriteAnim(g.sprite, 4, 1);
                            g.frameIndex = 0;
                            setSpriteAnimStep(g.sprite, g.frameIndex, 2);
                        }
                        g.flagLeft = false;
                    }
                    if (g.flagRight) {
                        if (g.bonusOffset == 0) {
                            moveGroupBy(i, 0, -riseUp);
                            setSpriteAnim(g.sprite, 8, 1);
                            g.frameIndex = 0;
                            setSpriteAnimStep(g.sprite, g.frameIndex, 2);
                        }
                        g.flagRight = false;
                    }
                    // Once every unit in the group is busy, the whole group is released.
                    if (g.unitCount == g.lastCount) {
                        releaseGroup(i);
                    }
                }
                // These are refreshed even when there is no leader, so the next frame's difference
                // starts from the current count.
                g.prevUnitCount = g.unitCount;
                g.lastStep = g.step;
            }
        }
    }

    /** Добавляет единицу в группу соседа в заданном направлении от него */
    public static final void attachSprite(Unit u, Unit unit, int da) {
        // The new unit goes into the neighbour's group, one step away in direction da.
        final int lane = unit.lane + Unit.dirXOf(da);
        final int group = unit.group + Unit.dirYOf(da);
        addSprite(u, unit.cellIndex, lane, group);
    }

    /** Добавляет единицу в группу с заданной позицией
     * @param unit добавляемая единица
     * @param groupIndex индекс группы
     * @param lane позиция единицы в группе
     * @param group глубина единицы в группе
     */
    public static final void addSprite(Unit unit, int groupIndex, int lane, int group) {
        if (unit == null || groupIndex < 0) {
            return;
        }
        // activeCount goes up even if the group's sprite is not created.
        activeCount++;
        EffectSlot g = bodies[groupIndex];
        g.pendingCount++;
        g.step++;
        if (g.active == false) {
            g.active = true;
            if (gameMode != 3) {
                g.sprite = createSprite(activeFont, teamId, 0,
                        0, g.frameIndex, 2, 2, true, false, -1, -1, 0);
            }
        }
        // unitCount must be below 180 here.
        g.units[g.unitCount] = unit;
        g.unitCount++;
        if (unit.isBusy()) {
            g.lastCount++;
        }
        // Обновить границы группы
        if ((unit.flags & 0x8000) == 0 && (lane != 0 || group != 0)) {
            // Each lane is 19 px wide and each depth row shifts half a lane. For example, lane 0
            // group 1 gives 622592, which is 9.5 px. Because min and max start at 0, a single
            // offset can move only one of them.
            int dx = ((lane << 1) + group) * 1245184 / 2;
            int dy = -group * 19 * 56755;
            if (dx < g.minX) {
                g.minX = dx;
            } else if (dx > g.maxX) {
                g.maxX = dx;
            }
            if (dy < g.minY) {
                g.minY = dy;
            } else if (dy > g.maxY) {
                g.maxY = dy;
            }
        } else {
            // Опорная единица группы
            g.leader = unit;
            unit.flags |= 0x8000;
            g.anchorX = unit.posX;
            g.posX = unit.posY;
            g.minX = 0;
            g.maxX = 0;
            g.minY = 0;
            g.maxY = 0;
        }
        unit.cellIndex = (byte) groupIndex;
        // Позиция единицы в координатах группы
        unit.lane = (byte) lane;
        unit.group = (byte) group;
        // Связываем единицу с соседями
        final short count = g.unitCount;
        // This scans the 3x3 window of lane/group offsets. Offsets that dirIndex maps to -1, such
        // as the unit itself, create no link. Links are set in both directions.
        for (int i = 0; i < count; i++) {
            Unit other = g.units[i];
            int lane2 = other.lane - lane;
            int group2 = other.group - group;
            if (lane2 >= -1 && lane2 <= 1
                    && group2 >= -1 && group2 <= 1) {
                int da = Unit.dirIndex(lane2, group2);
                if (da != -1) {
                    unit.members[da] = other;
                    other.members[Unit.oppositeDir[da]] = unit;
                }
            }
        }
        unit.velX = 0;
        unit.velY = 0;
        unit.moveAlongPath();
    }

    /**
     * Сбрасывает единицы группы вниз и освобождает группу
     * @param groupIndex индекс группы
     */
    public static final void releaseGroup(int groupIndex) {
        EffectSlot g = bodies[groupIndex];
        Unit leader = g.leader;
        // With no leader, nothing happens, no score is added, and the group is not reset.
        if (leader == null) {
            return;
        }
        if (gameMode != 3) {
            addScore(200);
        }
        int dx = leader.posX;
        int dy = leader.posY;
        final short count = g.unitCount;
        for (int i = 0; i < count; i++) {
            Unit other = g.units[i];
            if (other != null) {
                other.cellIndex = -2;
                other.detach();
                // Each unit flies outward at one sixteenth of its offset from the leader. For
                // example, 19 px to the right gives 77824, about 1.2 px per frame. The leader
                // itself gets zero.
                other.velX = (other.posX - dx) >> 4;
                other.velY = (other.posY - dy) >> 4;
                other.flags |= 0x100000;
                int delay = randomInRange(2, 8);
                Unit.dropping = true;
                Unit.setTarget(other, delay, false);
            }
        }

        // The units are detached first, then the group is reset with its sprite kept for the end
        // animation.
        resetGroup(groupIndex, false);
        countDown(groupIndex);
    }

    /** Сброс всех групп */
    public static final void releaseAllGroups() {
        for (int i = 0; i < 5; i++) {
            releaseGroup(i);
        }
    }

    /** Удаляет единицу из группы и роняет её
     * @param unit удаляемая единица
     */
    public static final void removeSprite(Unit unit) {
        int groupIndex = unit.cellIndex;
        // A negative cellIndex, such as -2 for a dropped unit, means the unit is in no group.
        if (groupIndex < 0) {
            return;
        }
        EffectSlot g = bodies[groupIndex];
        if (unit.isBusy()) {
            g.lastCount--;
        }
        if ((unit.flags & 0x8000) == 0) {
            // Only this branch adjusts activeCount, because in the leader case resetGroup
            // subtracts the whole count.
            activeCount--;
            Unit leader = g.leader;
            int dx = (unit.posX - leader.posX) >> 4;
            int dy = (unit.posY - leader.posY) >> 4;
            unit.velX += dx;
            unit.velY += dy;
            unit.flags |= 0x100000;
            final short count = g.unitCount;
            for (int i = 0; i < count; i++) {
                if (g.units[i] == unit) {
                    // The last unit is swapped into the freed slot, so the order of units changes.
                    g.units[i] = g.units[count - 1];
                    g.units[count - 1] = null;
                    g.unitCount--;
                    break;
                }
            }
            // Пересчитать границы группы
            int minx = 0;
            int maxx = 0;
            int miny = 0;
            int maxy = 0;
            final short count2 = g.unitCount;
            for (int i = 0; i < count2; i++) {
                Unit other = g.units[i];
                int x = (other.lane << 1) + other.group;
                int y = -other.group;
                if (x < minx) {
                    minx = x;
                } else if (x > maxx) {
                    maxx = x;
                }
                if (y < miny) {
                    miny = y;
                } else if (y > maxy) {
                    maxy = y;
                }
            }
            g.minX = minx * 1245184 / 2;
            g.maxX = maxx * 1245184 / 2;
            g.minY = miny * 19 * 56755;
            g.maxY = maxy * 19 * 56755;
        } else {
            // Losing the leader drops the whole group.
            releaseGroup(groupIndex);
        }
        unit.cellIndex = -2;
        unit.detach();
        // Роняем единицу вниз
        int delay = randomInRange(2, 8);
        Unit.dropping = true;
        Unit.setTarget(unit, delay, false);
    }

    /** Удаляет из группы единицы, не связанные с опорной
     * @param groupIndex индекс группы
     */
    public static final void clearGroup(int groupIndex) {
        EffectSlot g = bodies[groupIndex];
        Unit.clearFlags();
        Unit anchor = g.leader;
        if (anchor != null) {
            markSpriteGroup(anchor, 0);
            // i is not advanced after a removal because removeSprite moves the last unit into slot
            // i. The leader carries 0x10000 from the walk, so it is never removed.
            for (int i = 0; i < g.unitCount; ) {
                Unit other = g.units[i];
                if (other.cellIndex != groupIndex || (other.flags & 0x10000) != 0) {
                    i++;
                } else {
                    // A unit with negative actionDelay adds 200 score and one bonus when it is cut
                    // off.
                    if (other.actionDelay < 0) {
                        addScore(200);
                        bonus++;
                    }
                    removeSprite(other);
                }
            }
        }
    }

    /** Подсчет числа непустых групп
     * @return число непустых групп
     */
    public static final int countActiveGroups() {
        int count = 0;
        for (int i = 0; i < 5; i++) {
            if (bodies[i].unitCount > 0) {
                count++;
            }
        }
        return count;
    }

    /** Сдвиг целевой позиции и скорости группы
     * @param groupIndex индекс группы
     * @param turn горизонтальный сдвиг цели
     * @param speed вертикальный сдвиг цели
     * @param amp добавка к горизонтальной скорости
     * @param dv добавка к вертикальной скорости
     */
    public static final void moveGroup(int groupIndex, int turn, int speed, int amp, int dv) {
        if (gameMode == 2 || gameMode == 3) {
            return;
        }
        // The direction flags are set even in modes 1 and 5, where only vertical movement applies.
        movingLeft = turn < 0;
        movingRight = turn > 0;
        EffectSlot g = bodies[groupIndex];
        // posX is the target vertical position, so speed moves the target down and negative values
        // move it up.
        g.posX += speed;
        g.velY += dv;

        if (gameMode != 1 && gameMode != 5) {
            g.anchorX += turn;
            g.velX += amp;

            if (turn > 0) {
                setSpriteAnim(g.sprite, 6, 1);
                setSpriteAnimStep(g.sprite, g.frameIndex, 2);
            } else if (turn < 0) {
                setSpriteAnim(g.sprite, 7, 1);
                setSpriteAnimStep(g.sprite, g.frameIndex, 2);
            }
        }
    }

    /** Сдвиг целевой позиции группы
     * @param groupIndex индекс группы
     * @param turn горизонтальный сдвиг цели
     * @param amp вертикальный сдвиг цели
     */
    public static final void moveGroupBy(int groupIndex, int turn, int amp) {
        moveGroup(groupIndex, turn, amp, 0, 0);
    }

    /** Рекурсивно помечает связанные единицы
     * @param unit единица, с которой начинается обход
     * @param mode 0 - все связанные единицы; 1 - связанные единицы того же вида
     * @param depth глубина текущего уровня обхода
     * @return число помеченных единиц
     */
    public static final int assignSpriteGroup(Unit unit, int mode, int depth) {
        // 0x10000 marks a unit as visited. Units with 0x10000 or 0x20000 are never entered. The
        // recursion can go as deep as the group's size.
        unit.flags |= 0x10000;
        unit.depth = depth;
        // orderId is the order of the visit, and depth is the depth along this walk, which need
        // not be the shortest distance.
        unit.orderId = visitOrder;
        visitOrder++;
        int count = 1;
        for (int da = 0; da < 6; da++) {
            Unit other = unit.members[da];
            if (other != null && (other.flags & 0x30000) == 0) {
                switch (mode) {
                    case 0:
                        if ((other.flags & 0x20000) == 0) {
                            count += assignSpriteGroup(other, 0, depth + 1);
                        }
                        break;
                    case 1:
                        // In mode 1, both units must be of the same kind, and neither may be able
                        // to use an ability toward the other.
                        if (other.kind == unit.kind
                                && !other.canUseAbility((int) Unit.oppositeDir[da])
                                && !unit.canUseAbility(da)) {
                            count += assignSpriteGroup(other, 1, depth + 1);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return count;
    }

    /** Помечает единицы, связанные с заданной, начиная счёт обхода заново
     * @param unit единица, с которой начинается обход
     * @param mode 0 - все связанные единицы; 1 - связанные единицы того же вида
     * @return число помеченных единиц
     */
    public static final int markSpriteGroup(Unit unit, int mode) {
        // Only the numbering is restarted here. Marks from earlier walks are not cleared, so units
        // already marked are neither entered nor counted.
        visitOrder = 0;
        return assignSpriteGroup(unit, mode, 0);
    }

    /** Передаёт прямоугольники всех непустых групп в drawBox */
    public static final void updateFlagsAll() {
        for (int i = 0; i < 5; i++) {
            EffectSlot g = bodies[i];
            if (g.unitCount > 0) {
                // These rectangles are the ones advanceGroups computed this frame.
                drawBox(g.drawX, g.drawY, g.drawW, g.drawH);
            }
        }
    }
}
