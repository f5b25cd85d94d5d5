/*
 * Renders one game frame on a 240 by 320 screen, working entirely from shared static state.
 * drawScene filters the world actors by arena mode and select screen, then insertion-sorts the
 * visible ones by screenY into Actor.actorsByLayer. It draws them along with a slider marker, a
 * ring, the ball trail and labels, and then advances animations. Particles live as four-int slots
 * in particleData: resetParticles empties them and drawParticles draws and steps the live ones.
 * Every method draws through the one static Graphics field g.
 */
package RF08;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    public static int targetX;
    public static int targetY;
    private static int labelOffset = 60;
    private static int animCounter;
    // ---- rendering ----
    protected static int viewX;
    protected static int viewY;
    public static boolean animateActors;
    public static int viewMode;
    public static boolean sliderVisible = false;
    private static Image bannerImage3;
    private static Image bannerImage4;
    // ---- particles ----
    public static int phase;
    public static int phase2;
    public static int phase3;
    /**
     * Ten slots of four ints each. Int 0 packs size in bits 6 and 7 and type in bits 0 to 5, and a
     * negative value marks the slot empty. Int 1 is the current frame, and ints 2 and 3 are the
     * world x and y.
     */
    public static int[] particleData = new int[40];  // 4 ints per particle
    static int mode3;
    private static Graphics g;  // shared Graphics reference
    public static short[][] tiles;
    public static int baseX = 0;
    public static int baseY = 72;
    static boolean showPopup;
    static int speed = 3;
    public static boolean finished = false;
    public static int sliderX = 0;
    public static int initialTime = 10;
    static byte[][][] animTable;
    public static String[][] labels = new String[2][21];

    /** Main per-frame render. Collects visible actors, sorts by screenY, draws. */
    private static void drawScene() {
        advanceSelection();

        // Gather visible actors into the layer order table, sorted by screenY
        Actor.wrapCounter = 0;
        // These hold the kind 2 actor's real screen position while it is moved to the cursor for
        // sorting. They are written back to Actor.ball after the loop, so they stay 0 if no kind 2
        // actor reached that branch.
        int savedScreenX = 0, savedScreenY = 0;

        for (int i = 0; i < Actor.actorCount; i++) {
            Actor a = Actor.WorldObjects[i];
            // Layer 3 actors are never sorted or drawn here, and the animation loop below skips
            // them too.
            if (a.layer == 3) continue;
            if ((a == Actor.carWhite || a == Actor.carBlack) && GameState.arenaMode != 15) continue;
            if (a == Actor.playerVehicle && GameState.selectScreen != 12 && GameState.selectScreen != 2) continue;
            if (a == Actor.playerVehicle && GameState.selectScreen == 2 &&
                (GameState.arenaMode == 1 || GameState.arenaMode == 2)) continue;
            // objClass 20: visible only in arena mode 17, arena mode 9 at phase 100, or select screens 1, 2 and 12
            if (a.kind == 20
                    && !(GameState.arenaMode == 9 && phase == 100
                    || GameState.arenaMode == 17
                    || GameState.selectScreen == 1
                    || GameState.selectScreen == 2
                    || GameState.selectScreen == 12)) continue;
            // objClass 21: shown only in some arena modes and select screens
            if (a.kind == 21) {
                // Kind 21 is hidden unless the arena mode is 15, 17, 1 or 9, or the select screen
                // is 12. Select screen 2 also shows it, except when moveState equals active2's
                // side and there is no backupUnit.
                if (GameState.arenaMode != 15 && GameState.arenaMode != 17
                        && GameState.arenaMode != 1 && GameState.arenaMode != 9
                        && (GameState.selectScreen != 2 && GameState.selectScreen != 12
                            || GameState.selectScreen == 2 && GameState.moveState == GameState.active2.side && GameState.backupUnit == null))
                    continue;
                // In arena mode 15, kind 21 appears only while speed is 0.
                if (GameState.arenaMode == 15 && speed != 0) continue;
            }
            a.updateVisibility(viewX, viewY);
            // Kind 2 passes even when off screen, because its position is replaced by the cursor
            // coordinates below.
            if (!a.onScreen && a.kind != 2) continue;
            // Layer 2 actors are drawn at once, so every sorted actor is painted over them.
            if (a.layer == 2) {
                a.render(g, viewX, viewY);
            } else {
                if (a.kind == 2) {
                    savedScreenX = a.screenX; savedScreenY = a.screenY;
                    a.screenX = Actor.cursorX; a.screenY = Actor.cursorY;
                    if (Unit.chase) a.screenY -= 1;
                }
                // in view mode 2, skip the player vehicle and the non-leading units of side 1
                if (viewMode == 2 && a.kind == 0) {
                    Unit u = (Unit) a;
                    if (a == Actor.playerVehicle || u.active.side == 1 && u.index != 0) continue;
                }
                int insertPos = 0;
                while (insertPos < Actor.wrapCounter && Actor.actorsByLayer[insertPos].screenY < a.screenY) insertPos++;
                // Shifts the tail one place right; this writes index wrapCounter, so actorsByLayer
                // needs room for every actor that gets sorted.
                for (int j = Actor.wrapCounter; j > insertPos; j--) Actor.actorsByLayer[j] = Actor.actorsByLayer[j - 1];
                Actor.actorsByLayer[insertPos] = a;
                Actor.wrapCounter++;
            }
        }
        // Restore the ball's screen coords
        Actor.ball.screenX = savedScreenX;
        Actor.ball.screenY = savedScreenY;
        // far from the centre: reorder the ball against the kind 3 actor
        if (Actor.ball.posX > 135168 || Actor.ball.posX < -135168) {
            int carSlot = -1, tissueSlot = -1;
            for (int i = 0; i < Actor.wrapCounter; i++) {
                Actor a = Actor.actorsByLayer[i];
                if (a.kind == 3) carSlot = i;
                else if (a.kind == 2) tissueSlot = i;
            }
            if (carSlot != -1 && tissueSlot != -1) {
                // When the kind 3 actor sorts before the ball and isOutOfBounds is false, the ball
                // is moved into the kind 3 slot and the rest shift later, so the ball is drawn
                // behind. In the opposite order, when out of bounds, the ball moves after it
                // instead.
                if (carSlot < tissueSlot) {
                    if (!Actor.isOutOfBounds()) {
                        for (int i = tissueSlot; i > carSlot; i--) Actor.actorsByLayer[i] = Actor.actorsByLayer[i - 1];
                        Actor.actorsByLayer[carSlot] = Actor.ball;
                    }
                } else if (Actor.isOutOfBounds()) {
                    for (int i = tissueSlot; i < carSlot; i++) Actor.actorsByLayer[i] = Actor.actorsByLayer[i + 1];
                    Actor.actorsByLayer[carSlot] = Actor.ball;
                }
            }
        }
        // slider marker, moving between the two aim heights over 90 ticks
        if (sliderVisible) {
            int worldX = GameState.active2.mirrored ? 3072 * 44 : -3072 * 44;
            // Interpolates linearly from maxAimY to minAimY over 90 ticks. With initialTime 10,
            // sliderX 10 gives maxAimY, sliderX 55 gives the midpoint and sliderX 100 gives
            // minAimY.
            int worldY = Unit.maxAimY + (Unit.minAimY - Unit.maxAimY) * (sliderX - initialTime) / 90;
            Actor.flashLamp.setFrameRange(GameState.active2.mirrored ? 33 : 34, true);
            // toScreen leaves its result in targetX and targetY, which are copied onto the marker
            // just after.
            toScreen(worldX, worldY, 0);
            Actor.flashLamp.screenX = targetX;
            Actor.flashLamp.screenY = targetY;
            Actor.flashLamp.render(g, viewX, viewY);
        }
        // ring around the ball
        if (GameState.isTargetInRange()) {
            GameState.isDefeated = false;
            // Centers an ellipse gridMax*2 wide and gridMax tall on the ball. The second arc is
            // one pixel wider on each side to thicken the outline.
            int ringX = Actor.ball.screenX - viewX - GameState.gridMax;
            int ringY = Actor.ball.screenY - viewY - (GameState.gridMax >> 1);
            g.setColor(0xFFEA00);
            g.drawArc(ringX, ringY, GameState.gridMax << 1, GameState.gridMax, 0, 360);
            g.drawArc(ringX - 1, ringY, (GameState.gridMax << 1) + 2, GameState.gridMax, 0, 360);
            if (GameState.mapSize < 354)
                g.fillArc(ringX, ringY, GameState.gridMax << 1, GameState.gridMax, GameState.mapSize, 5);
            // mapSize is the start angle of a 5-degree wedge that turns 20 degrees per frame: 0,
            // 20, ... 340, then back to 0. The wedge is drawn at 340 too, since 340 < 354.
            GameState.mapSize = GameState.mapSize < 339 ? GameState.mapSize + 20 : 0;
        }
        // ball trajectory
        for (int i = 0; i < Actor.wrapCounter; i++) {
            // The trail is drawn just before the ball itself is rendered, so the ball sits on top
            // of its own trail.
            if (Actor.actorsByLayer[i].kind == 2 && (Actor.trailEnabled && finished && Unit.prevTarget.active.arenaFlags == 0 || showPopup)) {
                Actor.trailActive = true;
                Actor ao = Actor.actorsByLayer[i];
                // Position and animation state are saved because the trail reuses the ball actor
                // to draw each point. They are restored afterwards.
                int savX = ao.posX, savY = ao.posY, savZ = ao.posZ;
                int savStep = ao.frameStep, savFrame = ao.frameImage;
                for (int j = 0; j < Actor.trailLength && Actor.mode2 != 7; j++) {
                    int idx = j * Actor.trailStride;
                    ao.posX = Actor.trailPoints[idx];
                    ao.posY = Actor.trailPoints[idx + 1];
                    ao.posZ = Actor.trailPoints[idx + 2];
                    // frameRange switch: target type selects trail color
                    if (Actor.mode2 == 9 && (Unit.prevTarget.flags & 4) != 0
                            || Actor.mode2 == 1 && (Unit.prevTarget.flags & 2) != 0
                            || Actor.mode2 == 2 && (Unit.prevTarget.flags & 2) != 0
                            || Unit.nextLeader != null && (Unit.nextLeader.flags & 0x10) != 0
                            || showPopup) {
                        // The first trail point gets the highest frame. With trailLength 4, the
                        // points use frames 8, 7, 6, 5 in this branch and 4, 3, 2, 1 in the other.
                        ao.setFrameRange(5 + Actor.trailLength - j - 1, true);
                    } else {
                        ao.setFrameRange(1 + Actor.trailLength - j - 1, true);
                    }
                    ao.updateVisibility(viewX, viewY);
                    ao.render(g, viewX, viewY);
                }
                ao.posX = savX; ao.posY = savY; ao.posZ = savZ;
                ao.setFrameRange(0, true);
                ao.frameStep = savStep; ao.frameImage = savFrame;
                ao.updateVisibility(viewX, viewY);
                Actor.trailActive = false;
            }
            // A failure in one actor's render is swallowed so the remaining actors still draw.
            try {
                Actor.actorsByLayer[i].render(g, viewX, viewY);
            } catch (Exception e) {}
        }
        // name label of the active unit in arena modes 3-7 on select screens 5-10
        int warn = (GameState.arenaMode == 4 || GameState.arenaMode == 5 || GameState.arenaMode == 3
                || GameState.arenaMode == 7 || GameState.arenaMode == 6) && GameState.selectScreen >= 5 && GameState.selectScreen < 11 ? 1 : 0;
        if (warn != 0 && GameState.activeUnit != null) {
            drawUnitLabel(GameState.activeUnit, false);
        }
        if (showPopup) {
            Actor.skidFx.render(g, viewX, viewY);
            Actor.skidFx.advanceFrame();
            if (Actor.skidFx.done) showPopup = false;
        }
        // advance animation frames; the ball animates faster the faster it moves
        if (animateActors) {
            for (int i = 0; i < Actor.actorCount; i++) {
                Actor a = Actor.WorldObjects[i];
                if (a.kind == 2) {
                    int spd = Math.abs(a.velX) + Math.abs(a.velY) + Math.abs(a.velZ);
                    if (spd > 1024) spd = 1024;
                    // Faster balls animate more often. Speed 0 gives threshold 10 and speed 128
                    // gives 8, neither of which animates. Speed 192 gives 7, which advances on
                    // every eighth check. Speed 1024 gives -6, which advances every frame.
                    int threshold = 10 - (spd >> 6);
                    // animCounter keeps counting while the threshold is 8 or more, so the first
                    // frame after the ball speeds up advances at once.
                    if (animCounter++ >= threshold && threshold < 8) {
                        animCounter = 0;
                        a.advanceFrame();
                    }
                } else if (a.layer != 3) {
                    a.advanceFrame();
                }
            }
        }
        // The smoke overlay below is drawn after paintScreen, so it sits above everything drawn so
        // far.
        paintScreen();
        // overlay effect in some arena modes
        if (GameState.arenaMode > 11 && GameState.arenaMode <= 15 || GameState.arenaMode == 1 || GameState.autoPlay2) {
            Actor.smokeFx.advanceFrame();
            Actor.smokeFx.render(g, viewX, viewY);
        }
    }

    /** Draw name label for a unit. */
    public static void drawUnitLabel(Unit unit, boolean forceOffset) {
        // The label is placed 60 pixels above the unit, or 44 when forced or when activeUnit's
        // arenaFlags is 1. That test reads GameState.activeUnit, not the unit passed in, so
        // activeUnit must not be null.
        int labelY = 0 + unit.screenY - viewY - labelOffset;
        if (GameState.activeUnit.active.arenaFlags == 1 || forceOffset) labelY += 16;
        if (!unit.onScreen) return;
        int fw = measureText(labels[unit.active.side][unit.index], 2);
        // Keeps the whole label inside the 240-pixel width.
        int drawX = clamp(unit.screenX - viewX, 0, 240 - fw);
        // The text is drawn twice, one pixel up-left and one pixel down-right with last argument
        // 6. It is then drawn in place with 3, giving an outline behind it.
        drawText(g, labels[unit.active.side][unit.index], drawX - 1, labelY - 1, 2, 18, 6);
        drawText(g, labels[unit.active.side][unit.index], drawX + 1, labelY + 1, 2, 18, 6);
        drawText(g, labels[unit.active.side][unit.index], drawX, labelY, 2, 18, 3);
    }

    /** Draw up to 10 active particle effects. */
    public void drawParticles() {
        SpriteSheet sheet = SpriteSheet.sheets[14];
        // The frame count is the low byte of the sheet's first frame group.
        int frameCount = sheet.frameGroups[0] & 0xFF;
        for (int i = 0; i < 10; i++) {
            if (particleData[i * 4] < 0) continue;
            int sx = particleData[i * 4 + 2] - viewX;
            int sy = particleData[i * 4 + 3] - viewY;
            // Particles are culled only once they are more than 20 pixels outside the screen.
            if (sx + 20 < 0 || sx - 20 > 240 || sy + 20 < 0 || sy - 20 > 320) continue;
            int size = (particleData[i * 4 + 0] & 0xC0) >> 6;
            int type = particleData[i * 4 + 0] & 0x3F;
            // Each particle advances one frame per draw and then holds on its last frame.
            if (particleData[i * 4 + 1] < frameCount - 1) particleData[i * 4 + 1]++;
            sheet.drawFrame(g, type, particleData[i * 4 + 1], sx, sy, size, 0, 0);
        }
    }

    /** Clear all particles and reset each unit's effect slot. */
    public static void resetParticles() {
        for (int i = 0; i < 10; i++) particleData[i * 4] = -1;
        // Each side is assumed to hold 11 units, and both sides' effect slots are cleared
        // together.
        for (int i = 0; i < 11; i++) {
            GameState.active2.units[i].effectIndex = -1;
            GameState.activeAi.units[i].effectIndex = -1;
        }
    }

    /** Draw the bottom banner. */
    private static void drawBanner() {
        // Frame 23 of sheet 4 is drawn at x 8, y 311, near the bottom of the 320-pixel screen.
        SpriteSheet.sheets[4].drawFrame(g, 23, 0, 8, 311, 2, 0, 0);
    }

}
