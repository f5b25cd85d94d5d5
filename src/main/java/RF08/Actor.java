/*
 * Keeps the pool of actors (plain Actors and Unit subclasses), each registered by id in
 * actorsById, and runs the physics of the single playerActor through static fields shared by every
 * instance. initActors must run first: it builds both GameState boards, creates every actor, fills
 * the boards' unit slots and then calls initSide on each. On each step an actor moves
 * (updateMotion, plus updateTrail for playerActor), gets its screen point and visibility
 * (updateVisibility) and is drawn (render, or followVehicle, which first places the actor relative
 * to a Unit). launchToward, launchVehicle and the wall bounces precompute up to 100 samples of
 * playerActor's flight into the static path arrays through simulateTrajectory, and updateMotion
 * replays them one per call through pathIndex. mode2 is the shared switch between replaying that
 * path (most modes), free sliding (7) and rest (6).
 */
package RF08;

import javax.microedition.lcdui.Graphics;

/**
 * kind decides which branches of render and updateMotion an actor takes; the kind 0 and 1 branches
 * cast to Unit, so those kinds must be created with vehicle set.
 */
public class Actor {

    // ---- creation helper ----
    public static Actor createActor(boolean vehicle, int index, int kind, int animIndex, int prio, int[] ext) {
        Actor o = vehicle ? new Unit() : new Actor();
        o.actorId = index;
        o.kind = kind;
        o.frameIndex = animIndex;
        o.layer = prio;
        o.boxLeft = ext[0];
        o.boxTop = ext[1];
        o.boxRight = ext[2];
        o.boxBottom = ext[3];
        // index must be below the array length (54 after initActors), or the store throws
        // ArrayIndexOutOfBoundsException.
        actorsById[index] = o;
        return o;
    }

    // ---- actor creation / initialization ----
    public static void initActors() {
        // boards[0] and boards[1] are the same objects as active2 and activeAi, so code that
        // indexes by side and code that names a board reach the same state.
        GameState.boards = new GameState[2];
        GameState.active2 = new GameState();
        GameState.activeAi = new GameState();
        GameState.boards[0] = GameState.active2;
        GameState.boards[1] = GameState.activeAi;

        // 54 slots; the creations below use ids 0 to 49, so actorCount ends at 50.
        actorsById = new Actor[54];
        actorsByLayer = new Actor[54];
        int j = 0;
        // Id 0 is playerActor, kind 2, the actor whose motion the static path, direction and flag
        // fields describe.
        playerActor = Actor.createActor(false, j++, 2, 0, 0, Actor.frameBoxB);
        // Ids 1 and 2: one kind-1 unit per board, stored in units[0].
        for (int i = 0; i < 2; i++) {
            Unit o = (Unit) Actor.createActor(true, j++, 1, 0, 0, Actor.frameBoxA);
            GameState.boards[i].units[0] = o;
        }
        Unit o2;
        // Ids 3 to 23. The first ten fill active2.units[1..10], the next ten
        // activeAi.units[1..10], and the 21st, started on animation 83, becomes playerVehicle
        // without joining either board.
        for (int i = 0; i < 21; i++) {
            if (i < 20) {
                o2 = (Unit) Actor.createActor(true, j++, 0, 0, 0, Actor.frameBoxA);
            } else {
                o2 = (Unit) Actor.createActor(true, j++, 0, 83, 0, Actor.frameBoxA);
            }
            if (i < 10) {
                GameState.active2.units[i + 1] = o2;
            } else if (i < 20) {
                GameState.activeAi.units[i - 10 + 1] = o2;
            } else {
                playerVehicle = o2;
            }
        }
        // Actors on a non-zero layer keep whatever screen point is set here, because
        // updateVisibility reprojects only layer-0 actors.
        signalLamp = Actor.createActor(false, j++, 4, 11, 3, Actor.frameBoxB);
        signalLamp.loops = true;
        sirenLamp = Actor.createActor(false, j++, 4, 13, 3, Actor.frameBoxB);
        sirenLamp.loops = true;
        flashLamp = Actor.createActor(false, j++, 4, 22, 3, Actor.frameBoxB);
        flashLamp.loops = true;
        brakeLamp = Actor.createActor(false, j++, 4, 36, 1, Actor.frameBoxB);
        brakeLamp.loops = true;
        pumpA = Actor.createActor(false, j++, 6, 0, 3, Actor.frameBoxB);
        pumpB = Actor.createActor(false, j++, 6, 26, 3, Actor.frameBoxB);
        pumpB.loops = true;
        pumpC = Actor.createActor(false, j++, 6, 27, 3, Actor.frameBoxB);
        pumpC.loops = true;
        pumpD = Actor.createActor(false, j++, 6, 28, 3, Actor.frameBoxB);
        pumpD.loops = true;
        signalPost = Actor.createActor(false, j++, 9, 0, 3, Actor.frameBoxB);
        signalPost.loops = true;
        barrierA = Actor.createActor(false, j++, 8, 0, 3, Actor.frameBoxB);
        barrierA.loops = true;
        barrierB = Actor.createActor(false, j++, 7, 0, 3, Actor.frameBoxB);
        // The wheels get fixed world and screen points and non-looping animations. frameStep and
        // frameImage are set by hand because createActor never runs setFrameRange, and render
        // writes the same values back once a kind-3 animation finishes. leftWheel's screen point
        // (2121, 596) is also the corner isInSafeZone tests.
        leftWheel = Actor.createActor(false, j++, 3, 1, 1, Actor.bodyBoxA);
        leftWheel.screenX = leftWheel.posX = 2121;
        leftWheel.screenY = leftWheel.posY = 596;
        leftWheel.loops = false;
        rightWheel = Actor.createActor(false, j++, 3, 0, 1, Actor.bodyBoxB);
        rightWheel.screenX = rightWheel.posX = 663;
        rightWheel.screenY = rightWheel.posY = 1164;
        rightWheel.loops = false;
        leftWheel.frameStep = 0;
        leftWheel.frameImage = 3;
        rightWheel.frameStep = 0;
        rightWheel.frameImage = 0;
        smokeFx = Actor.createActor(false, j++, 10, 0, 3, Actor.frameBoxB);
        sparkFx = Actor.createActor(false, j++, 16, 0, 3, Actor.frameBoxB);
        reserveA = Actor.createActor(false, j++, 17, 0, 3, Actor.frameBoxB);
        reserveA.loops = false;
        skidFx = Actor.createActor(false, j++, 11, 0, 3, Actor.frameBoxB);
        reserveB = Actor.createActor(false, j++, 18, 0, 3, Actor.frameBoxB);
        reserveB.loops = false;
        towHookLeft = Actor.createActor(false, j++, 5, 0, 1, Actor.frameBoxB);
        // The hooks get only screen points; updateTowing turns them into world coordinates on each
        // call.
        towHookLeft.screenX = 2250;
        towHookLeft.screenY = 638;
        towHookRight = Actor.createActor(false, j++, 5, 0, 1, Actor.frameBoxB);
        towHookRight.screenX = 666;
        towHookRight.screenY = 1170;
        dustFx = Actor.createActor(false, j++, 20, 3, 0, Actor.frameBoxA);
        dustFx.loops = false;
        crashFx = Actor.createActor(false, j++, 21, 5, 0, Actor.wideBox);
        // crashFx is on layer 0, so this world point is projected on every visibility update.
        crashFx.posX = -25600;
        crashFx.posY = -91136;
        oilFx = Actor.createActor(false, j++, 15, 0, 1, Actor.narrowBox);
        oilFx.loops = false;
        // oilFx is on layer 1 and keeps this screen point.
        oilFx.screenX = 751;
        oilFx.screenY = 671;
        debrisFx = Actor.createActor(false, j++, 21, 2, 1, Actor.wideBox);
        shadowFx = Actor.createActor(false, j++, 21, 0, 1, Actor.wideBox);
        SAFE_ACTOR = Actor.createActor(false, j++, 4, 39, 3, Actor.frameBoxB);
        SAFE_ACTOR.loops = true;
        // j is now one past the last id used.
        actorCount = j;
        GameState.active2.initSide(0);
        GameState.activeAi.initSide(1);
    }

    /**
     * Switches to animation f and shows its first record. With immediate false and f already
     * current nothing changes, so a running animation keeps going; with immediate true it restarts
     * at step 0 on every call. Records in sprite.frameRecords are five bytes long and frameStarts
     * gives an animation's first record. The image number takes byte 0 as bits 0 to 7 and the top
     * two bits of byte 4 as bits 8 and 9: byte 0 = 0x12 with byte 4 = 0x40 gives 0x12 | 0x100 =
     * 274. sprite must be set first.
     */
    protected void setFrameRange(int f, boolean immediate) {
        if (!immediate && this.frameIndex == f) {
            return;
        }
        this.frameIndex = f;
        this.frameStep = 0;
        this.frameTimer = 0;
        this.frameDone = false;
        int i = sprite.frameStarts[this.frameIndex] * 5;
        this.frameImage = sprite.frameRecords[i] & 0xff;
        this.frameImage |= (sprite.frameRecords[i + 4] & 0xc0) << 2;
    }

    /**
     * Counts calls in frameTimer and moves to the next record once the timer reaches the current
     * record's duration, byte 1 of that record. A duration of 3 shows a record for three calls; 0
     * or 1 advance on every call. Past the last of frameGroups[frameIndex] records, frameDone is
     * set and the step wraps to 0 when loops is set, otherwise it stays on the last record.
     * frameDone stays true until setFrameRange clears it.
     */
    public void advanceFrame() {
        // Every animation is held while screenState is 2 on level 3.
        if (GameCanvas.screenState == 2 && GameCanvas.levelId == 3) {
            return;
        }
        this.frameTimer++;
        int duration = sprite.frameRecords[(sprite.frameStarts[this.frameIndex] + this.frameStep) * 5 + 1] & 0xff;
        if (this.frameTimer < duration) {
            return;
        }
        this.frameStep++;
        if (this.frameStep >= sprite.frameGroups[this.frameIndex]) {
            this.frameDone = true;
            if (this.loops) {
                this.frameStep = 0;
            } else {
                this.frameStep--;
            }
        }
        // frameImage is decoded the same way as in setFrameRange, from the record now current.
        int i = (sprite.frameStarts[this.frameIndex] + this.frameStep) * 5;
        this.frameImage = sprite.frameRecords[i] & 0xff;
        this.frameImage |= (sprite.frameRecords[i + 4] & 0xc0) << 2;
        this.frameTimer = 0;
    }

    /**
     * Layer-0 actors are projected from world position through GameCanvas.toScreen, which leaves
     * its result in targetX and targetY; other layers keep their set screen point. For kind 2, a
     * second projection at height 0 gives the ground point that render uses for flashLamp.
     * onScreen is true when the box, offset from the screen point, overlaps the 240 by 320 view at
     * camX, camY.
     */
    public void updateVisibility(int camX, int camY) {
        if (this.layer == 0) {
            GameCanvas.toScreen(this.posX, this.posY, this.posZ);
            this.screenX = GameCanvas.targetX;
            this.screenY = GameCanvas.targetY;
            if (this.kind == 2) {
                GameCanvas.toScreen(this.posX, this.posY, 0);
                lastScreenX = GameCanvas.targetX;
                lastScreenY = GameCanvas.targetY;
            }
        }
        // With frameBoxA (-13, -40, 13, 5) and camX 0, an actor at screen x 250 is visible (250 -
        // 13 = 237 ≤ 240) but one at 254 is not (241 > 240). frameBoxB has equal left and right
        // offsets and equal top and bottom ones, so it tests only the point (x + 6, y - 7).
        this.onScreen = this.screenX + this.boxRight >= camX && this.screenX + this.boxLeft <= camX + 240 && this.screenY + this.boxBottom >= camY && this.screenY + this.boxTop <= camY + 320;
    }

    /**
     * Draws one actor relative to the view at viewX, viewY and picks a palette value pal on the
     * way. Some cases return early and draw nothing: a non-hidden kind 2 while paused, frozen or
     * during Unit.isKeeperKick, units whose state is not 0, and kind 15 while speedLevel is
     * non-zero outside phase 15. Every actor that is drawn is also passed to
     * GameCanvas.recordEvent with its sprite kind, offset, flips, image and palette.
     */
    public void render(Graphics g, int viewX, int viewY) {
        // flashLamp is drawn first, at the ground point from updateVisibility, so it lies under
        // the kind-2 actor. It uses animation 21 below height 3840 and 22 above; immediate is
        // false, so the chosen animation is not restarted each frame.
        if (this.kind == 2 && !hidden) {
            if (paused || frozen || Unit.isKeeperKick()) {
                return;
            }
            flashLamp.setFrameRange(playerActor.posZ < 3840 ? 21 : 22, false);
            flashLamp.screenX = lastScreenX;
            flashLamp.screenY = lastScreenY;
            flashLamp.render(g, viewX, viewY);
        }
        int rx = this.screenX - viewX;
        int ry = this.screenY - viewY;
        int pal = 0;
        // Kind 2 takes its palette from ammoSetting whatever difficulty2 holds.
        if (this.kind == 2) {
            if (GameCanvas.difficulty2 == 1) {
                pal = GameCanvas.ammoSetting;
            } else {
                pal = GameCanvas.ammoSetting;
            }
        }
        // A finished kind-3 animation puts both wheels back to the starting step and image that
        // initActors gives them.
        if (this.kind == 3 && this.frameDone) {
            leftWheel.frameStep = 0;
            leftWheel.frameImage = 3;
            rightWheel.frameStep = 0;
            rightWheel.frameImage = 0;
        }
        if (this.kind == 15 && GameCanvas.speedLevel != 0 && GameState.phase != 15) {
            return;
        }
        if (this.kind == 0) {
            Unit u = (Unit) this;
            // During defaultLine 12, playerVehicle's palette comes from the lastSelected entry.
            // formationData rows are 6 wide and shifted back by channelMap; a zero in slot 5 gives
            // palette 2. Otherwise slot 2 indexes graphicsData (21 values per entry, taken modulo
            // 42), and that picks a 14-wide cellData record whose field 9 is the palette.
            if (u == playerVehicle && GameState.defaultLine == 12) {
                if (GameCanvas.formationData[GameCanvas.lastSelected * 6 + 5 - GameCanvas.channelMap[GameCanvas.lastSelected]] == 0) {
                    pal = 2;
                } else {
                    int idx = GameCanvas.formationData[GameCanvas.lastSelected * 6 + 2 - GameCanvas.channelMap[GameCanvas.lastSelected]];
                    int offset = GameCanvas.graphicsData[GameCanvas.lastSelected * 21 + idx] % 42;
                    pal = GameCanvas.cellData[(offset + GameCanvas.lastSelected * 21) * 14 + 9];
                }
            } else if (u.state != 0) {
                return;
            } else if (this == playerVehicle) {
                // playerVehicle reads field 9 of the first cellData record.
                pal = GameCanvas.cellData[9];
            } else {
                // cellData holds 14 values per unit and 21 units per side (21 × 14 = 294), with
                // the palette in field 9; side 1, index 3 reads element 294 + 42 + 9 = 345.
                pal = GameCanvas.cellData[u.arena.side * 294 + u.index * 14 + 9];
            }
        } else if (this.kind == 1) {
            Unit u = (Unit) this;
            if (u.state != 0) {
                return;
            }
            // Kind-1 units use palette 2 plus their side, with bit 0x80 added while play is not
            // paused and no keeper kick is running.
            pal = 2 + u.arena.side;
            if (!paused && !Unit.isKeeperKick()) {
                pal |= 0x80;
            }
        }
        // Unit.draw runs for kinds 0 and 1 before this actor's own sprite is drawn.
        if (this.kind == 0 || this.kind == 1) {
            ((Unit) this).draw(g, rx, ry);
        }
        if (GameCanvas.difficulty2 == 2) {
            SpriteSheet spr13 = SpriteSheet.sheets[13];
            if (this.kind == 2) {
                // skidMarks holds four marks of (x, y, age). A mark younger than 3 is drawn with
                // its age as the frame of animation 5 in sheet 13, and the post-increment ages it,
                // so each mark that updateTrail writes shows frames 0, 1 and 2 once. Positions are
                // offset by GameCanvas.viewX and viewY, not by the arguments.
                for (int mark = 0; mark < 4; ++mark) {
                    if (Actor.skidMarks[mark * 3 + 2] < 3) {
                        spr13.drawFrame(g, 5, Actor.skidMarks[mark * 3 + 2]++, Actor.skidMarks[mark * 3] - GameCanvas.viewX, Actor.skidMarks[mark * 3 + 1] - GameCanvas.viewY, 0, 0, 0);
                    }
                }
            }
        }
        // Sprite sheets of kind 3 always use ammoSetting, overriding any palette chosen above.
        if (sprite.kind == 3) {
            pal = GameCanvas.ammoSetting;
        }
        // Flip bits for drawing: 1 mirrors horizontally, 2 vertically, 3 both.
        int tflip = (this.mirrorX ? 1 : 0) | (this.mirrorY ? 2 : 0);
        // Kind 20 in phase 17 gets two extra copies of frame 0 of animation 1: one at (+13, -4)
        // drawn before the actor and one at (-13, +4) drawn after it, so the second covers it.
        if (this.kind == 20 && GameState.phase == 17) {
            sprite.drawFrame(g, 1, 0, rx + 13, ry - 4, 0, 0, 0);
            sprite.drawAt(g, this.frameIndex, this.frameStep, rx, ry, tflip, pal);
            sprite.drawFrame(g, 1, 0, rx - 13, ry + 4, 0, 0, 0);
        } else {
            sprite.drawAt(g, this.frameIndex, this.frameStep, rx, ry, tflip, pal);
        }
        GameCanvas.recordEvent(sprite.kind, rx, ry, this.mirrorX, this.mirrorY, this.frameImage, pal);
    }

    /**
     * Places this actor relative to unit u, picks its animation from u's role and the match state,
     * and draws it; a null u, or an arena whose mode is not 0, does nothing. When u is on screen
     * and inside the view horizontally, the actor sits 42 pixels above u, or 10 below and flipped
     * when that would pass the view's top. Otherwise it is pinned to the view edge nearest u.
     * setFrameRange with immediate true restarts an animation on every call, so those animations
     * show only their first record; only 35, 17 and 16, set with immediate false, advance from
     * call to call.
     */
    public void followVehicle(Graphics g, int viewX, int viewY, Unit u) {
        if (u == null || u.arena.mode != 0) {
            return;
        }
        if (u.onScreen && u.screenX >= viewX && u.screenX <= viewX + 240) {
            this.screenX = u.screenX;
            this.screenY = u.screenY - 42;
            this.mirrorX = false;
            this.mirrorY = false;
            if (this.screenY < viewY + 0) {
                this.screenY = u.screenY + 10;
                this.mirrorY = true;
            }
            // For a player-side u the choice depends on whether u is Unit.target or
            // Unit.nextLeader. Once GameCanvas.finished is set, such a unit gets animation 35: the
            // first call switches to it and later calls advance it by one step.
            if (u.isPlayer) {
                if (u == Unit.target || u == Unit.nextLeader) {
                    if (GameCanvas.finished) {
                        this.advanceFrame();
                        this.setFrameRange(35, false);
                    } else {
                        this.setFrameRange(11, true);
                    }
                } else {
                    this.setFrameRange(13, true);
                }
            } else if (Unit.leader == null || Unit.leader == Unit.target || Unit.leader == Unit.nextLeader) {
                switch (GameState.globalCooldown) {
                    default: {
                        this.setFrameRange(13, true);
                        break;
                    }
                    case 2: {
                        this.setFrameRange(15, true);
                        break;
                    }
                    case 1: {
                        if (this.frameIndex == 17) {
                            this.advanceFrame();
                            break;
                        }
                        this.loops = true;
                        this.setFrameRange(17, false);
                        break;
                    }
                    case 3: {
                        this.setFrameRange(19, true);
                        break;
                    }
                }
            } else {
                // A leader that is neither target nor nextLeader gives animation 15.
                this.setFrameRange(15, true);
            }
        } else {
            // dx and dy measure u from the view centre (120, 160), and the larger one picks the
            // edge. For u at view-relative (300, 200), dx is 180 and dy is 40, so the actor is
            // pinned to the right edge at viewX + 230 with y clamped.
            int dx = u.screenX - viewX - 120;
            int dy = u.screenY - viewY - 160;
            // Top or bottom edge: x is clamped 4 pixels inside the view, and y is 10 pixels from
            // the top (flipped) or from the bottom, raised 20 more while mode2 is 6. These use the
            // same odd-numbered animations as the on-screen case.
            if (Math.abs(dy) >= Math.abs(dx)) {
                this.screenX = GameCanvas.clamp(u.screenX, viewX + 4, viewX + 240 - 4);
                this.mirrorX = false;
                if (dy < 0) {
                    this.screenY = viewY + 0 + 10;
                    this.mirrorY = true;
                } else {
                    this.screenY = viewY + 320 - 10 - (Actor.mode2 == 6 ? 20 : 0);
                    this.mirrorY = false;
                }
                if (u.isPlayer) {
                    if (u == Unit.target || u == Unit.nextLeader) {
                        this.setFrameRange(11, true);
                    } else {
                        this.setFrameRange(13, true);
                    }
                } else if (Unit.leader == null || Unit.leader == Unit.target || Unit.leader == Unit.nextLeader) {
                    switch (GameState.globalCooldown) {
                        default: {
                            this.setFrameRange(13, true);
                            break;
                        }
                        case 2: {
                            this.setFrameRange(15, true);
                            break;
                        }
                        case 1: {
                            // The current animation advances before setFrameRange, which keeps 17
                            // running when it is already current and otherwise starts it.
                            this.advanceFrame();
                            this.setFrameRange(17, false);
                            break;
                        }
                        case 3: {
                            this.setFrameRange(19, true);
                            break;
                        }
                    }
                } else {
                    this.setFrameRange(15, true);
                }
            } else {
                // Left or right edge: y is clamped to between 6 and 16 pixels inside the view, 20
                // more at the bottom while mode2 is 6. The even-numbered animations, one below the
                // vertical ones, are used, mirrored on the left.
                this.screenY = GameCanvas.clamp(u.screenY, viewY + 6, viewY + 320 - 16 - (Actor.mode2 == 6 ? 20 : 0));
                this.mirrorY = false;
                if (dx < 0) {
                    this.screenX = viewX + 10;
                    this.mirrorX = true;
                } else {
                    this.screenX = viewX + 240 - 10;
                    this.mirrorX = false;
                }
                if (u.isPlayer) {
                    if (u == Unit.target || u == Unit.nextLeader) {
                        this.setFrameRange(10, true);
                    } else {
                        this.setFrameRange(12, true);
                    }
                } else if (Unit.leader == null || Unit.leader == Unit.target || Unit.leader == Unit.nextLeader) {
                    switch (GameState.globalCooldown) {
                        default: {
                            this.setFrameRange(12, true);
                            break;
                        }
                        case 2: {
                            this.setFrameRange(14, true);
                            break;
                        }
                        case 1: {
                            if (this.frameIndex == 16) {
                                this.advanceFrame();
                                break;
                            }
                            this.loops = true;
                            this.setFrameRange(16, false);
                            break;
                        }
                        case 3: {
                            this.setFrameRange(18, true);
                            break;
                        }
                    }
                } else {
                    this.setFrameRange(14, true);
                }
            }
        }
        // onScreen is set directly instead of through updateVisibility, then render draws the
        // actor at the screen point chosen above.
        this.onScreen = true;
        this.render(g, viewX, viewY);
    }

    /**
     * Advances one actor by one step and keeps the previous position in prevPos for the trail,
     * crossing and out-of-field checks. playerActor (kind 2) replays the precomputed path in every
     * mode except 6 and 7, where it adds velocity, and then runs the end and out-of-play rules.
     * Other kinds except 20 and 21 add velocity and are held inside the field. World coordinates
     * carry 8 fractional bits: 135168 is 528 units and 86016 is 336.
     */
    public void updateMotion() {
        this.prevPosX = this.posX;
        this.prevPosY = this.posY;
        this.prevPosZ = this.posZ;
        if (this.kind == 2) {
            if (mode2 != 7 && mode2 != 6) {
                this.posX = pathX[pathIndex];
                this.posY = pathY[pathIndex];
                this.posZ = pathZ[pathIndex];
                // pathIndex stops at 94, so a finished path keeps replaying sample 94, and reads
                // four samples ahead stay inside the 100-sample arrays.
                if (pathIndex < 94) {
                    pathIndex++;
                }
            } else {
                this.posX += this.velX;
                this.posY += this.velY;
                this.posZ += this.velZ;
            }
            if (this.posZ < 0) {
                this.posZ = 0;
            }
            // Checked only in phase 0, once playerActor is outside the field rectangle of ±135168
            // by ±86016. holder is Unit.target, or Unit.prevTarget when target is null.
            if (GameState.phase == 0 && (this.posX > 135168 || this.posX < -135168 || this.posY > 86016 || this.posY < -86016)) {
                Unit holder = Unit.target != null ? Unit.target : Unit.prevTarget;
                // count consecutive frames inside / outside the edge area
                if (Math.abs(playerActor.posX) > 135168 && Math.abs(playerActor.posX) < 141824 && playerActor.posY > -9216 && playerActor.posY < 9216 && playerActor.posZ < 11776) {
                    // edgeCounter counts consecutive steps: up inside the box beyond either end
                    // (|x| between 135168 and 141824, |y| below 9216, height below 11776) and down
                    // outside it. Coming from the other sign, the first step only resets it to 0,
                    // so from a fresh 0 two steps in a row reach ±2.
                    edgeCounter++;
                    if (edgeCounter < 0) {
                        edgeCounter = 0;
                    }
                } else {
                    edgeCounter--;
                    if (edgeCounter > 0) {
                        edgeCounter = 0;
                    }
                }
                // At 2 inside the box, GameCanvas.phase 99 only starts the timer. Otherwise side
                // is the board credited: globalCounter at the positive end and the other board at
                // the negative end. For example posX 136000 with globalCounter 0 gives side 0,
                // whose score2 rises, while side 1 gets action 1, or action 10 with restartPending
                // while mode2 is 6.
                if (edgeCounter >= 2) {
                    if (GameCanvas.phase == 99) {
                        GameState.timerRunning = true;
                    } else {
                        int side;
                        if (this.posX > 0) {
                            side = GameState.globalCounter;
                        } else {
                            side = 1 - GameState.globalCounter;
                        }
                        if (Actor.mode2 == 6) {
                            GameState.restartPending = true;
                            GameState.applyAction(10, 1 - side, 0, 1536);
                        } else {
                            GameState.applyAction(1, 1 - side, 0, 1536);
                        }
                        GameState.boards[side].score2++;
                        GameCanvas.stopClock();
                        GameCanvas.recordEvent(side);
                        if (GameCanvas.canLeave) GameCanvas.chooseMoveDirection();
                        GameState.boards[side].triggerHold(20);
                        GameState.boards[1 - side].triggerWait(30);
                        if (GameCanvas.replayEnabled) {
                            GameCanvas.startReplay();
                        }
                    }
                } else if (GameCanvas.phase != 99 && edgeCounter <= -2) {
                    GameState.coverUnit = holder;
                    // The holder's end decides the restart (a mirrored board attacks +x). Leaving
                    // past the holder's own defending end gives the other side set piece 5, a corner
                    // just inside it (±134400, ±85248). Leaving past the end the holder attacks gives
                    // set piece 4, a goal kick at ±121856 on the side y shows. Leaving over the long
                    // side lines gives set piece 3 at the crossing x.
                    if (holder.arena.mirrored ? this.posX < -135168 : this.posX > 135168) {
                        GameState.applyAction(5, 1 - holder.arena.side, holder.arena.mirrored ? -134400 : 134400, this.posY <= 0 ? -85248 : 85248);
                        GameCanvas.toScreen(this.posX, this.posY, 0);
                        // The effect appears at the exit point projected to the ground.
                        GameCanvas.spawnEffect(false, GameCanvas.targetX, GameCanvas.targetY, 1, -1);
                    } else if (holder.arena.mirrored ? this.posX > 135168 : this.posX < -135168) {
                        // nearPostShot is raised when a mode 2, 9 or 3 flight leaves with |y|
                        // below 17408.
                        if ((mode2 == 2 || mode2 == 9 || mode2 == 3) && playerActor.posY > -17408 && playerActor.posY < 17408) {
                            GameCanvas.nearPostShot = true;
                        }
                        if (Actor.mode2 == 6) {
                            GameState.applyAction(10, 1 - holder.arena.side, holder.arena.mirrored ? 121856 : -121856, playerActor.posY > 0 ? 10240 : -10240);
                        } else {
                            GameState.applyAction(4, 1 - holder.arena.side, holder.arena.mirrored ? 121856 : -121856, playerActor.posY > 0 ? 10240 : -10240);
                        }
                    } else if (this.posY > 86016 || this.posY < -86016) {
                        if (Actor.mode2 == 6) {
                            GameState.applyAction(10, 1 - holder.arena.side, this.posX, this.posY <= 0 ? -87040 : 87552);
                        } else {
                            GameState.applyAction(3, 1 - holder.arena.side, this.posX, this.posY <= 0 ? -87040 : 87552);
                        }
                    }
                }
            } else {
                // Inside the field, or outside phase 0, the count starts again from zero.
                edgeCounter = 0;
            }
            // A mode-0 flight that is not yet grounded becomes grounded and bounced when
            // GameCanvas.crossesLine reports that this step passes its landing estimate. On
            // difficulty2 2 it also becomes grounded once it is on the ground and not rising.
            if (mode2 == 0 && !grounded) {
                if (GameCanvas.crossesLine(this.lastGroundX, this.lastGroundY, this.posX, this.posY, this.prevPosX, this.prevPosY)) {
                    grounded = true;
                    bounced = true;
                } else if (GameCanvas.difficulty2 == 2 && this.velZ <= 0 && this.posZ <= 0) {
                    grounded = true;
                }
            }
        } else if (this.kind != 20 && this.kind != 21) {
            this.posX += this.velX;
            this.posY += this.velY;
            this.posZ += this.velZ;
            if (this.posZ < 0) {
                this.posZ = 0;
            }
            Unit unit = (Unit) this;
            // While blockBall is set, a player-side kind-0 unit that ends the step within
            // isoProject distance 30720 of playerActor is put back where it was, undoing the whole
            // step.
            if (GameState.blockBall && this.kind == 0 && unit.isPlayer && GameCanvas.isoProject(playerActor.posX - this.posX, playerActor.posY - this.posY) < 30720) {
                this.posX = this.prevPosX;
                this.posY = this.prevPosY;
                this.posZ = this.prevPosZ;
            }
            // Applies only to the step that carries a unit out of the field, with the previous
            // position inside and the new one outside. Opponents always qualify; player units only
            // when they are target or nextLeader.
            if ((GameState.phase == 0 || GameState.defaultLine == 3) && (!unit.isPlayer || unit == Unit.target || unit == Unit.nextLeader)
                    && (this.posY > 86016 || this.posY < -86016 || this.posX > 135168 || this.posX < -135168) && this.prevPosX <= 135168 && this.prevPosX >= -135168
                    && this.prevPosY <= 86016 && this.prevPosY >= -86016) {
                // The heading is taken before clamping, because clamping changes the difference.
                int angle = Unit.angleOf(this.posX - this.prevPosX, this.posY - this.prevPosY);
                this.posX = GameCanvas.clamp(this.posX, -135168, 135168);
                this.posY = GameCanvas.clamp(this.posY, -86016, 86016);
                // A selected unit lets go and launches playerActor in mode 0 toward the point
                // Unit.moveDx, moveDy beyond it, as left by Unit.setVelocity(5120, angle).
                if (unit.selected) {
                    unit.releaseSelection();
                    Unit.setVelocity(5120, angle);
                    launchToward(0, playerActor.posX + Unit.moveDx, playerActor.posY + Unit.moveDy, 0, -1, -1);
                }
                unit.stopAll();
            }
        }
    }

    /**
     * Box offsets are left, top, right and bottom from the screen point, as createActor reads them
     * and updateVisibility tests them.
     */
    public static final int[] frameBoxA = {-13, -40, 13, 5};
    public static final int[] frameBoxB = {6, -7, 6, -7};
    public static final int[] bodyBoxA = {-6, -80, 177, 46};
    public static final int[] bodyBoxB = {-177, -110, 4, 20};
    public static final int[] wideBox = {-204, -40, 340, 5};
    public static final int[] narrowBox = {-102, -101, 34, 36};
    public static Actor SAFE_ACTOR;
    public static Actor reserveA;
    public static Actor reserveB;
    public static Actor reserveC;
    // Flags the match state machine reads and clears.
    public static boolean stopped;
    public static boolean reverseHeld;
    public static boolean overlap;
    public static boolean pendingRefresh;
    public static Actor pumpA;
    public static Actor pumpB;
    public static Actor pumpC;
    public static Actor pumpD;
    public static Actor signalPost;
    public static Actor barrierA;
    public static Actor barrierB;
    /**
     * Number of ids handed out by initActors; 50 once it has run.
     */
    public static int actorCount;
    public static Actor[] actorsById;
    public static int wrapCounter;
    public static Actor[] actorsByLayer;
    public static Actor playerActor;
    public static Actor signalLamp;
    public static Actor sirenLamp;
    public static Actor flashLamp;
    public static Actor towHookLeft;
    public static Actor towHookRight;
    public static Actor brakeLamp;
    public static Actor sparkFx;
    public static Actor smokeFx;
    public static Actor skidFx;
    public static Actor crashFx;
    public static Actor dustFx;
    public static Actor oilFx;
    public static Actor debrisFx;
    public static Actor shadowFx;
    public static Unit playerVehicle;
    public static Actor leftWheel;
    public static Actor rightWheel;
    public int actorId;
    public int boxLeft;
    public int boxTop;
    public int boxRight;
    public int boxBottom;
    /**
     * Layer 0 actors are reprojected from world coordinates in updateVisibility; createActor
     * overwrites this default.
     */
    public int layer = 3;
    public int kind;
    public SpriteSheet sprite;
    protected int frameIndex;
    /**
     * When false, an animation stops on its last record instead of wrapping.
     */
    protected boolean loops = true;
    protected boolean frameDone;
    protected int frameStep;
    public int frameImage;
    protected int frameTimer;
    protected boolean mirrorX;
    protected boolean mirrorY;
    protected int screenX;
    protected int screenY;
    public boolean onScreen;
    /**
     * Ground point of the kind-2 actor from updateVisibility; render places flashLamp there.
     */
    public static int lastScreenX;
    public static int lastScreenY;
    public static boolean hidden;
    public int posX;
    public int posY;
    public int posZ;
    public int prevPosX;
    public int prevPosY;
    public int prevPosZ;
    /**
     * Consecutive-step counter for updateMotion's end rules: positive inside the end box, negative
     * outside it.
     */
    private static int edgeCounter;
    /**
     * Next path sample that updateMotion replays; simulateTrajectory resets it to 0 and
     * updateMotion stops it at 94.
     */
    public static int pathIndex;
    public int velX;
    public int velY;
    public int velZ;
    /**
     * Per-step velocity cut from computeFriction, signed along dirX and dirY.
     */
    protected int dragX;
    protected int dragY;
    protected int gravity;
    /**
     * Target, then landing estimate, of the current flight: launchToward sets it, and
     * integrateSkid and simulateTrajectory refine it.
     */
    public int lastGroundX;
    public int lastGroundY;
    public int groundLevel;
    /**
     * Grounded mode-0 steps counted by updateTrail; reset every fifth.
     */
    public static int idleTicks2;
    public static boolean paused;
    public static boolean frozen;
    /**
     * playerActor's flight mode: 6 rest, 7 free slide, 3 after an impulse, and 0, 1, 2, 4, 5, 9 or
     * 10 as set by launchToward. Every mode except 6 and 7 replays the path.
     */
    public static int mode2 = 6;
    /**
     * Set when the flight touched the ground or a wall since the last landing estimate;
     * integrateSkid clears it.
     */
    protected static boolean bounced;
    /**
     * Direction of travel as a unit vector scaled by 256, for example 256 for straight +x.
     */
    protected static int dirX;
    protected static int dirY;
    /**
     * Drag magnitudes that computeFriction uses on the ground and in the air; they also shape
     * launch speeds.
     */
    protected static int minSpeed;
    protected static int maxSpeed;
    protected static int skidX;
    protected static int skidY;
    protected static boolean grounded = true;
    /**
     * Up to 100 samples of playerActor's predicted flight, written by simulateTrajectory and
     * replayed by updateMotion. updateTrail merges each sample's grounded and bounced flags into
     * the live flags.
     */
    public static int[] pathX = new int[100];
    public static int[] pathY = new int[100];
    public static int[] pathZ = new int[100];
    public static boolean[] pathBounced = new boolean[100];
    public static boolean[] pathGrounded = new boolean[100];
    public static boolean towing;
    public static boolean trailActive;
    public static int trailLength = 4;
    public static int trailStride = 3;
    /**
     * Four (x, y, z) points behind playerActor, filled by updateTrail.
     */
    public static int[] trailPoints = new int[trailLength * trailStride];
    /**
     * Four (x, y, age) screen marks kept as a ring; skidIndex is the next slot.
     */
    public static int[] skidMarks = new int[12];
    public static int skidIndex = 0;
    /**
     * Indexed by levelStage 0 to 3 in launchToward: gravity, air drag, and a speed cap in units of
     * 256.
     */
    public static final int[] speedTableA = {256, 200, 180, 128};
    public static final int[] speedTableB = {248, 200, 180, 128};
    public static final int[] speedCap = {32, 30, 26, 20};
    /**
     * GameCanvas.elapsedTime at which a startMove slide ends; startTow compares against it.
     */
    public static long towEndTime;
    public static boolean boostActive = false;
    private static boolean driftFlag;
    /**
     * For modes 1 and 10, whether any path sample reaches x ≤ -135168 (index 0) or x ≥ 135168
     * (index 1).
     */
    public static boolean[] edgeHit = new boolean[2];

    /**
     * Tests whether the coming step, from position to position plus velocity, crosses the plane
     * where one axis equals threshold, and whether the crossing lies in a rectangle on that plane.
     * Axis 1 is z = threshold measured in (x, y), 2 is y = threshold in (x, z), and 3 is x =
     * threshold in (y, z). The first measured value must lie in minA..maxA and the second in
     * minB..maxB; note the maxB, minB order of the arguments. The end point's height is floored at
     * 0. On a hit the measured coordinates move one unit beside the crossing on the side they
     * started from, the plane coordinate is set one unit off threshold, and the method returns
     * true; velocity is not touched.
     */
    public boolean clipToPlane(int axis, int threshold, int minA, int maxA, int maxB, int minB) {
        int s0;
        int s1;
        int s2;
        int s3;
        int s4;
        int s5;
        if (axis == 1) {
            s0 = this.posX;
            s1 = this.posY;
            s2 = this.posZ;
            s3 = this.posX + this.velX;
            s4 = this.posY + this.velY;
            s5 = this.posZ + this.velZ;
            if (s5 < 0) {
                s5 = 0;
            }
        } else if (axis == 2) {
            s0 = this.posX;
            s1 = this.posZ;
            s2 = this.posY;
            s3 = this.posX + this.velX;
            s4 = this.posZ + this.velZ;
            s5 = this.posY + this.velY;
            if (s4 < 0) {
                s4 = 0;
            }
        } else {
            s0 = this.posY;
            s1 = this.posZ;
            s2 = this.posX;
            s3 = this.posY + this.velY;
            s4 = this.posZ + this.velZ;
            s5 = this.posX + this.velX;
            if (s4 < 0) {
                s4 = 0;
            }
        }
        // Crossing means strictly on one side now and at or past threshold after the step, so a
        // step that starts exactly on the plane is not a hit.
        if (s2 < threshold && s5 >= threshold || s2 > threshold && s5 <= threshold) {
            // Linear interpolation: each end is weighted by the other end's distance to the plane,
            // over the step's length. Coordinates are shifted down 8 bits before multiplying to
            // keep the products inside int range. For axis 3 with threshold 135168 and x going
            // from 134912 to 135424, both weights are 256 of 512, so k0 is the midpoint of the
            // start and end y, cut to a whole unit.
            int k0 = (s0 >> 8) * (s5 - threshold) + (s3 >> 8) * (threshold - s2);
            k0 = k0 / (s5 - s2) << 8;
            int k1 = (s1 >> 8) * (s5 - threshold) + (s4 >> 8) * (threshold - s2);
            k1 = k1 / (s5 - s2) << 8;
            if (k0 >= minA && k0 <= maxA && k1 <= maxB && k1 >= minB) {
                if (axis == 1) {
                    if (this.posX < k0) {
                        this.posX = k0 - 1;
                    } else {
                        this.posX = k0 + 1;
                    }
                    if (this.posY < k1) {
                        this.posY = k1 - 1;
                    } else {
                        this.posY = k1 + 1;
                    }
                    if (this.posZ < threshold) {
                        this.posZ = threshold - 1;
                    } else {
                        this.posZ = threshold + 1;
                    }
                } else if (axis == 2) {
                    if (this.posX < k0) {
                        this.posX = k0 - 1;
                    } else {
                        this.posX = k0 + 1;
                    }
                    if (this.posZ < k1) {
                        this.posZ = k1 - 1;
                    } else {
                        this.posZ = k1 + 1;
                    }
                    if (this.posY < threshold) {
                        playerActor.posY = threshold - 1;
                    } else {
                        playerActor.posY = threshold + 1;
                    }
                } else {
                    if (this.posY < k0) {
                        this.posY = k0 - 1;
                    } else {
                        this.posY = k0 + 1;
                    }
                    if (this.posZ < k1) {
                        this.posZ = k1 - 1;
                    } else {
                        this.posZ = k1 + 1;
                    }
                    if (this.posX < threshold) {
                        playerActor.posX = threshold - 1;
                    } else {
                        playerActor.posX = threshold + 1;
                    }
                }
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Resolves playerActor's step against the solid pieces at the field ends, repeating until a
     * step clears them all. A position in the left half is mirrored into positive x, together with
     * velocity, dirX and the current path sample, so one set of positive-end planes serves both
     * ends; the same mirror is undone afterwards. Each hit calls applyImpulse, which reflects and
     * scales playerActor's velocity. After any hit the path is rebuilt from the new state and one
     * wheel animation starts.
     */
    private void bounceOffWalls() {
        boolean rev = false;
        if (this.posX < 0) {
            rev = true;
        }
        if (rev) {
            this.velX = -this.velX;
            this.posX = -this.posX;
            Actor.dirX = -Actor.dirX;
            Actor.pathX[Actor.pathIndex] = -Actor.pathX[Actor.pathIndex];
        }
        boolean flag = false;
        // minRange is the far x of the end box: 139776 once towing is set, whether by this call
        // through isNearEdge or earlier, and 141824 before that.
        int minRange = 139776;
        if (!towing) {
            if (isNearEdge()) {
                towing = true;
                minRange = 139776;
            } else {
                minRange = 141824;
            }
        }
        // Loops while the actor is beyond x 123136 and either past the end line or still moving
        // outward. Each pass tests the planes in order, and the first hit changes the velocity, so
        // the next pass tests the new step.
        while (this.posX > 123136 && (this.posX >= 135168 || this.velX >= 0)) {
            // Side planes at y = ±9216, between x 135680 and minRange, up to height 11776; the
            // reflection keeps 16/256 of the speed.
            if (clipToPlane(2, -9216, 135680, minRange, 11776, 0)) {
                this.applyImpulse(2, -36, 16);
                flag = true;
            } else if (clipToPlane(2, 9216, 135680, minRange, 11776, 0)) {
                this.applyImpulse(2, 36, 16);
                flag = true;
            } else if (clipToPlane(1, 11776, 135680, minRange, 10240, -10240)) {
                if (this.velZ > 0) {
                    this.applyImpulse(1, 46, 16);
                    flag = true;
                } else {
                    // a downward hit ends the wall checks for this step
                    this.applyImpulse(1, 46, 256);
                    flag = true;
                    break;
                }
            } else if (clipToPlane(3, minRange, -9216, 9216, 11776, 0)) {
                this.applyImpulse(3, minRange, 16);
                flag = true;
            } else if (this.velX > 0 && clipToPlane(3, 135168, -9216, 9216, 12288, 11264)) {
                this.applyImpulse(3, 528, 128);
                flag = true;
                int mag = GameCanvas.approxLength(this.velX, this.velZ);
                if (GameCanvas.randomRange(0, 1) == 0) {
                    this.velX = GameCanvas.randomRange(this.velX, this.velX >> 1);
                } else {
                    this.velX = GameCanvas.randomRange(-this.velX, this.velX >> 1);
                }
                this.velZ = mag - Math.abs(this.velX);
                if (GameCanvas.randomRange(0, 1) == 0) {
                    this.velZ = -this.velZ;
                }
                // The drag direction is rebuilt from Unit.moveDx and moveDy as left by
                // Unit.setSpeedVelocityTo at speed 256.
                Unit.setSpeedVelocityTo(256, playerActor.velX, playerActor.velY);
                Actor.dirX = Unit.moveDx;
                Actor.dirY = Unit.moveDy;
                // If it still moves outward and the next step ends at or before whole unit 528,
                // the actor is placed at 135424 (529 units), just past the line.
                if (this.velX > 0 && (this.posX + playerActor.velX >> 8) <= 528) {
                    this.posX = 135424;
                }
                GameCanvas.playSound2(6);
            } else if (this.velX > 0 && (clipToPlane(3, 135168, -9728, -8704, 11776, 0) || clipToPlane(3, 135168, 8704, 9728, 11776, 0))) {
                this.applyImpulse(3, 528, 128);
                flag = true;
                int mag = GameCanvas.approxLength(this.velX, this.velY);
                if (GameCanvas.randomRange(0, 1) == 0) {
                    this.velX = -this.velX;
                }
                this.velY = mag - Math.abs(this.velX);
                if (GameCanvas.randomRange(0, 1) == 0) {
                    this.velY = -this.velY;
                }
                Unit.setSpeedVelocityTo(256, playerActor.velX, playerActor.velY);
                Actor.dirX = Unit.moveDx;
                Actor.dirY = Unit.moveDy;
                if (this.velX > 0 && (this.posX + playerActor.velX >> 8) <= 528) {
                    this.posX = 135424;
                }
                GameCanvas.playSound2(6);
            } else {
                break;
            }
        }
        if (rev) {
            this.velX = -this.velX;
            this.posX = -this.posX;
            Actor.dirX = -Actor.dirX;
            Actor.pathX[Actor.pathIndex] = -Actor.pathX[Actor.pathIndex];
        }
        // A hit changes the velocity, so the path is simulated again without a curve (count -1).
        if (flag) {
            simulateTrajectory(-1, 0);
        }
        if (flag) {
            // A negative x restarts rightWheel animation 2, otherwise leftWheel animation 3, even
            // if it is already playing.
            if (this.posX < 0) {
                rightWheel.setFrameRange(2, true);
            } else {
                leftWheel.setFrameRange(3, true);
            }
        }
    }

    /**
     * Bounces playerActor off the outer walls beyond the field, at most one per call: y = 94208, y
     * = -95744, x = 153344 and x = -151552, each up to height 64000. A wall counts only when the
     * actor moves toward it from beyond the matching field line. The impulse keeps half the speed
     * (128/256), and the path is simulated again.
     */
    void checkBoundaryHits() {
        if (this.velY > 0 && this.posY > 86016 && this.clipToPlane(2, 94208, -157952, 145152, 64000, 0)) {
            applyImpulse(2, 368, 128);
            simulateTrajectory(-1, 0);
        } else if (this.velY < 0 && this.posY < -86016 && this.clipToPlane(2, -95744, -127744, 153856, 64000, 0)) {
            applyImpulse(2, -374, 128);
            simulateTrajectory(-1, 0);
        } else if (this.velX > 0 && this.posX > 135168 && this.clipToPlane(3, 153344, -100864, 91648, 64000, 0)) {
            applyImpulse(3, 599, 128);
            simulateTrajectory(-1, 0);
        } else if (this.velX < 0 && this.posX < -135168 && this.clipToPlane(3, -151552, -72448, 99328, 64000, 0)) {
            applyImpulse(3, -592, 128);
            simulateTrajectory(-1, 0);
        }
    }

    /**
     * Chooses this step's drag magnitude and splits it along dirX and dirY into dragX and dragY.
     * Fast motion (approxLength above 1024), airborne mode 1 and 10 flights, and every mode 5 step
     * use minSpeed on the ground and maxSpeed in the air. Otherwise mode 4 uses 24 and all others
     * 32.
     */
    private void computeFriction() {
        int storedVal = 0;
        if (GameCanvas.approxLength(this.velX, this.velY) > 1024 || (mode2 == 1 || mode2 == 10) && !grounded || mode2 == 5) {
            if (this.posZ <= 0) {
                storedVal = minSpeed;
            } else {
                storedVal = maxSpeed;
            }
            // A drifting mode 2 or 9 flight beyond its landing estimate in |x| gets 60% of that
            // magnitude.
            if ((mode2 == 2 || mode2 == 9) && driftFlag && Math.abs(this.posX) > Math.abs(this.lastGroundX)) {
                storedVal = storedVal * 6 / 10;
            }
        } else if (mode2 == 4) {
            storedVal = 24;
        } else {
            storedVal = 32;
        }

        // With dirX 100 and magnitude 32 the share is 12, which clampSpeed raises to 16. On
        // difficulty2 2 that becomes 16 × 7 / 5 = 22, on difficulty2 1 it becomes 12.
        this.dragX = clampSpeed(Actor.dirX * storedVal >> 8);
        this.dragY = clampSpeed(Actor.dirY * storedVal >> 8);
        if (GameCanvas.difficulty2 == 2) {
            this.dragX = this.dragX * 7 / 5;
            this.dragY = this.dragY * 7 / 5;
        } else if (GameCanvas.difficulty2 == 1) {
            this.dragX = this.dragX * 3 / 4;
            this.dragY = this.dragY * 3 / 4;
        }
    }

    /**
     * Keeps each drag component at least 16 in size (12 in mode 4). Zero counts as positive and
     * becomes 16. Airborne flights in modes 0, 1 and 10 keep the exact value.
     */
    private static int clampSpeed(int v) {
        if (!grounded && (mode2 == 1 || mode2 == 10 || mode2 == 0)) {
            return v;
        }
        if (mode2 == 4) {
            if (v >= 0 && v < 12) {
                return 12;
            }
            if (v < 0 && v > -12) {
                return -12;
            }
        } else {
            if (v >= 0 && v < 16) {
                return 16;
            }
            if (v < 0 && v > -16) {
                return -16;
            }
        }
        return v;
    }

    /**
     * Takes the drag off each velocity component, or zeroes the component when it is not already
     * beyond the drag value in the direction of travel. With dirX 200 and dragX 30, velX 40
     * becomes 10, and on the next call 10 ≤ 30 gives 0. A zero dirX always zeroes velX, because
     * one of the two tests holds for any value.
     */
    private void applyDrag() {
        if (Actor.dirX >= 0 && this.velX <= this.dragX || Actor.dirX <= 0 && this.velX >= this.dragX) {
            this.velX = 0;
        } else {
            this.velX -= this.dragX;
        }
        if (Actor.dirY >= 0 && this.velY <= this.dragY || Actor.dirY <= 0 && this.velY >= this.dragY) {
            this.velY = 0;
        } else {
            this.velY -= this.dragY;
        }
    }

    /**
     * Refreshes the landing estimate in lastGroundX and lastGroundY. For an airborne flight
     * outside mode 0, the flight is run forward with gravity, friction and drag until the height
     * is no longer above 0. The end point is kept and position and velocity are put back; the loop
     * ends only because positive gravity drives velZ down. Otherwise the estimate is the path
     * sample four ahead of pathIndex. bounced is cleared in both cases.
     */
    private void integrateSkid() {
        if (mode2 != 0 && (this.posZ > 0 || this.velZ != 0)) {
            int storedX = this.posX;
            int storedY = this.posY;
            int storedZ = this.posZ;
            int storedVX = this.velX;
            int storedVY = this.velY;
            int storedVZ = this.velZ;
            this.posX += this.velX;
            this.posY += this.velY;
            this.posZ += this.velZ;
            // Drag starts from the air magnitude maxSpeed, and computeFriction recomputes it on
            // each pass.
            this.dragX = Actor.dirX * Actor.maxSpeed >> 8;
            this.dragY = Actor.dirY * Actor.maxSpeed >> 8;
            while (this.posZ > 0) {
                this.velZ -= this.gravity;
                computeFriction();
                applyDrag();
                this.posX += this.velX;
                this.posY += this.velY;
                this.posZ += this.velZ;
            }
            this.lastGroundX = this.posX;
            this.lastGroundY = this.posY;
            this.posX = storedX;
            this.posY = storedY;
            this.posZ = storedZ;
            this.velX = storedVX;
            this.velY = storedVY;
            this.velZ = storedVZ;
        } else {
            this.lastGroundX = Actor.pathX[Actor.pathIndex + 5 - 1];
            this.lastGroundY = Actor.pathY[Actor.pathIndex + 5 - 1];
        }
        Actor.bounced = false;
    }

    /**
     * Moves velocity one step of flight forward: landing, rebound or gravity, then friction and
     * drag. Position is not moved here; callers add velocity afterwards. A falling actor at or
     * below height 0 stops vertically when slow enough (velZ ≥ -512 in mode 0, ≥ -768 otherwise)
     * and rebounds with damped speed when not. Modes other than 0 and 5 mark the touch in bounced,
     * and a rebound there also sets grounded.
     */
    private void applyGravity() {
        if (this.velZ < 0 && this.posZ <= 0) {
            if (mode2 == 0 ? this.velZ >= -512 : this.velZ >= -768) {
                this.posZ = 0;
                this.velZ = 0;
                if (mode2 != 0 && mode2 != 5) {
                    Actor.bounced = true;
                }
            } else {
                {
                    // Rebound share: a quarter whenever difficulty2 is non-zero, otherwise a half,
                    // or a third in modes 2 and 9. For example velZ -2048 in mode 3 at difficulty2
                    // 0 becomes 1024.
                    if (GameCanvas.difficulty2 != 0) {
                        this.velZ = -(this.velZ >> 2);
                    } else if (mode2 != 2 && mode2 != 9) {
                        this.velZ = -(this.velZ >> 1);
                    } else {
                        this.velZ = -(this.velZ / 3);
                    }
                }
                if (mode2 != 0 && mode2 != 5) {
                    // A quarter of the new upward speed is added along the direction of travel:
                    // velZ 1024 gives k 256, so dirX 256 adds 256 to velX.
                    int k = 0;
                    k = this.velZ >> 2;
                    this.velX += Actor.dirX * k >> 8;
                    this.velY += Actor.dirY * k >> 8;
                    Actor.grounded = true;
                    Actor.bounced = true;
                }
            }
        } else if (this.posZ != 0 || this.velZ != 0) {
            // A drifting mode-9 flight that is falling beyond its landing estimate in |x| feels
            // 60% of gravity.
            if (mode2 == 9 && driftFlag && this.velZ < 0 && Math.abs(this.posX) > Math.abs(this.lastGroundX)) {
                this.velZ -= this.gravity * 6 / 10;
            } else {
                this.velZ -= this.gravity;
            }
        }
        this.computeFriction();
        this.applyDrag();
    }

    /**
     * Checks whether playerActor's step passes a tow hook and starts that hook's one-shot
     * animation. The left hook is used when on screen, otherwise the right one, otherwise none.
     * The hook's screen point goes through GameCanvas.fromScreen, whose result is scaled up 8 bits
     * and mirrored when posX is negative. The step must cross x = 135168 outward, within 5120
     * above the hook's y and below height 2560. It uses the same mirroring as bounceOffWalls and
     * undoes it before returning.
     */
    public void updateTowing() {
        boolean rev = false;
        if (this.posX < 0) {
            rev = true;
        }
        if (rev) {
            this.velX = -this.velX;
            this.posX = -this.posX;
            Actor.dirX = -Actor.dirX;
            Actor.pathX[Actor.pathIndex] = -Actor.pathX[Actor.pathIndex];
        }
        Actor hook = towHookLeft.onScreen ? towHookLeft : towHookRight.onScreen ? towHookRight : null;
        boolean hooked = false;
        if (hook != null && this.posX > 123136) {
            GameCanvas.fromScreen(hook.screenX, hook.screenY);
            hook.posX = rev ? -GameCanvas.targetX << 8 : GameCanvas.targetX << 8;
            hook.posY = GameCanvas.targetY << 8;
            if ((this.posX >= 135168 || this.velX >= 0) && this.velX > 0 && this.clipToPlane(3, 135168, hook.posY, hook.posY + 5120, 2560, 0)) {
                if (rev) {
                    towHookRight.setFrameRange(2, false);
                    towHookRight.loops = false;
                } else {
                    towHookLeft.setFrameRange(1, false);
                    towHookLeft.loops = false;
                }
                hooked = true;
            }
        }
        if (rev) {
            this.velX = -this.velX;
            this.posX = -this.posX;
            Actor.dirX = -Actor.dirX;
            Actor.pathX[Actor.pathIndex] = -Actor.pathX[Actor.pathIndex];
        }
    }

    /**
     * Per-step bookkeeping for playerActor's flight, chosen by mode2: skid marks, velocity toward
     * the next path sample, wall and hook hits, the landing estimate, the switch to rest, and the
     * trail points.
     */
    public void updateTrail() {
        // On difficulty2 2, moving on the ground writes a fresh mark into the four-slot ring with
        // age 0, so render draws it again. For example skidIndex 3 writes elements 9 to 11 and
        // then wraps to 0.
        if (GameCanvas.difficulty2 == 2 && (this.velX != 0 || this.velY != 0) && this.posZ == 0) {
            GameCanvas.toScreen(this.posX, this.posY, this.posZ);
            Actor.skidMarks[Actor.skidIndex * 3 + 0] = GameCanvas.targetX;
            Actor.skidMarks[Actor.skidIndex * 3 + 1] = GameCanvas.targetY;
            Actor.skidMarks[Actor.skidIndex * 3 + 2] = 0;
            Actor.skidIndex = (Actor.skidIndex + 1) % 4;
        }
        switch (mode2) {
            // At rest the landing estimate follows the position.
            case 6: {
                this.lastGroundX = this.posX;
                this.lastGroundY = this.posY;
                break;
            }
            case 7: {
                // Mode 7 slides: each component loses its drag unless that would take it past zero
                // relative to the drag's sign. With dragX 16, velX 40 becomes 24, while velX 10
                // gives -6 × 16 < 0 and stops. updateMotion moves the position; this code does
                // not.
                if ((this.velX - this.dragX) * this.dragX >= 0) {
                    this.velX -= this.dragX;
                } else {
                    this.velX = 0;
                }
                if ((this.velY - this.dragY) * this.dragY >= 0) {
                    this.velY -= this.dragY;
                } else {
                    this.velY = 0;
                }
                if (this.posZ > 0) {
                    this.velZ -= this.gravity;
                } else {
                    this.velZ = 0;
                }
                // When all three components are zero the slide ends on the ground in mode 6.
                if (this.velX == 0 && this.velY == 0 && this.velZ == 0) {
                    this.posZ = 0;
                    mode2 = 6;
                }
                break;
            }
            case 0: {
                // Every fifth grounded step without a bounce, a landing estimate more than 1280
                // from the sample four ahead sets bounced, so integrateSkid below estimates it
                // again.
                if (Actor.grounded) {
                    ++Actor.idleTicks2;
                    if (!Actor.bounced && Actor.idleTicks2 == 5) {
                        if (GameCanvas.approxLength(this.lastGroundX - pathX[pathIndex + 5 - 1], this.lastGroundY - pathY[pathIndex + 5 - 1]) > 1280) {
                            Actor.bounced = true;
                        }
                        Actor.idleTicks2 = 0;
                    }
                }
            }
            // falls through to the shared path-following step
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 9:
            case 10: {
                // Velocity becomes the offset to the sample at pathIndex, so the hit tests below
                // check the step that the replay will take; that sample's grounded and bounced
                // flags are merged in. While Unit.catching is set, velocity is left as it is.
                if (!Unit.catching) {
                    this.velX = Actor.pathX[Actor.pathIndex] - this.posX;
                    this.velY = Actor.pathY[Actor.pathIndex] - this.posY;
                    this.velZ = Actor.pathZ[Actor.pathIndex] - this.posZ;
                    Actor.grounded |= Actor.pathGrounded[Actor.pathIndex];
                    Actor.bounced |= Actor.pathBounced[Actor.pathIndex];
                }
                // Ends first, then outer walls, then hooks, and the landing estimate last, so the
                // estimate sees any velocity those hits changed.
                this.bounceOffWalls();
                this.checkBoundaryHits();
                this.updateTowing();
                if (Actor.bounced) {
                    this.integrateSkid();
                }
                if (this.velX == 0 && this.velY == 0 && this.velZ == 0) {
                    this.posZ = 0;
                    mode2 = 6;
                }
            }
        }
        if (this.velX == 0 && this.velY == 0 && this.velZ == 0) {
            Actor.trailActive = false;
        } else {
            Actor.trailActive = true;
            // The divisor count2 + 1 spaces four points back from the current position along the
            // last step. posX 10000 with prevPosX 9000 gives a spacing of 1000 / 5 = 200, so 9800,
            // 9600, 9400 and 9200. Modes 2 and 9 use 8 and 12, giving spacings of 111 and 76 and a
            // shorter trail.
            int count2 = Actor.trailLength;
            if (mode2 == 2) {
                count2 = Actor.trailLength * 2;
            }
            if (mode2 == 9) {
                count2 = Actor.trailLength * 3;
            }
            for (int i = 0; i < Actor.trailLength; ++i) {
                Actor.trailPoints[i * Actor.trailStride + 0] = this.posX - (this.posX - this.prevPosX) / (count2 + 1) * (i + 1);
                Actor.trailPoints[i * Actor.trailStride + 1] = this.posY - (this.posY - this.prevPosY) / (count2 + 1) * (i + 1);
                Actor.trailPoints[i * Actor.trailStride + 2] = this.posZ - (this.posZ - this.prevPosZ) / (count2 + 1) * (i + 1);
            }
        }
    }

    /**
     * Puts playerActor at rest on the ground at (x, y) with no velocity and mode 6, so
     * updateMotion stops replaying the path.
     */
    public static void placeAt(int x, int y) {
        Actor pc = playerActor;
        pc.posX = x;
        pc.posY = y;
        pc.posZ = 0;
        pc.velX = 0;
        pc.velY = 0;
        pc.velZ = 0;
        Actor.mode2 = 6;
    }

    /**
     * Keeps playerActor with unit. While a startMove slide is still running, a new slide aims at
     * the unit's position plus its velocity plus the Unit.moveDx, moveDy offset that
     * Unit.setVelocity(1280, unit.dir) leaves, and it ends at the same time. Once that time has
     * passed, playerActor takes the unit's velocity without drag, any rising velZ is turned
     * downward, it is placed at the offset in phase 0, and mode 7 lets it slide.
     */
    protected static void startTow(Unit unit) {
        if (GameCanvas.elapsedTime < towEndTime) {
            // msLeft is positive here, which startMove needs because it divides by it.
            int msLeft = (int) (towEndTime - GameCanvas.elapsedTime);
            Unit.setVelocity(1280, unit.dir);
            startMove(unit.posX + Unit.moveDx + unit.velX, unit.posY + Unit.moveDy + unit.velY, msLeft);
        } else {
            playerActor.velX = unit.velX;
            playerActor.velY = unit.velY;
            if (playerActor.velZ > 0) {
                playerActor.velZ = -playerActor.velZ;
            }
            playerActor.dragX = 0;
            playerActor.dragY = 0;
            Unit.setVelocity(1280, unit.dir);
            if (GameState.phase == 0) {
                playerActor.posX = unit.posX + Unit.moveDx;
                playerActor.posY = unit.posY + Unit.moveDy;
            }
            Actor.mode2 = 7;
        }
    }

    /**
     * Launches playerActor in mode 0 from the unit's movement. base 1664 shifted left by base >> 9
     * = 3 gives 13312, and three quarters of that is 9984. A unit that is not moving uses 9984 / 8
     * + 9984 / 16 = 1248 + 624 = 1872. The aim point is playerActor plus Unit.moveDx and moveDy as
     * left by Unit.velocityAlong, halved once when boostActive is set, which is then cleared.
     */
    protected static void releaseTow(Unit unit) {
        int base = 1664;
        int speed = (base << (base >> 9)) * 3 / 4;
        if (!unit.moving) {
            speed = (speed >> 3) + (speed >> 4);
        }
        Unit.velocityAlong(speed, unit.velX, unit.velY, 0);
        if (unit.moving) {
            if (Actor.boostActive) {
                Unit.moveDx = Unit.moveDx >> 1;
                Unit.moveDy = Unit.moveDy >> 1;
                Actor.boostActive = false;
            } else {
                Unit.moveDx = Unit.moveDx;
                Unit.moveDy = Unit.moveDy;
            }
        }
        launchToward(0, playerActor.posX + Unit.moveDx, playerActor.posY + Unit.moveDy, 0, -1, -1);
    }

    /**
     * Starts a mode-7 slide of playerActor toward (nx, ny) over msLeft and stores its end time in
     * towEndTime. Velocity is the offset divided by msLeft, truncated toward zero: an offset of
     * 25600 over 100 gives 256 per update. msLeft must be non-zero or the division throws. Drag is
     * cleared and gravity set to 512.
     */
    protected static void startMove(int nx, int ny, int msLeft) {
        towEndTime = GameCanvas.elapsedTime + msLeft;
        int dx = nx - playerActor.posX;
        int dy = ny - playerActor.posY;
        playerActor.velX = dx / msLeft;
        playerActor.velY = dy / msLeft;
        playerActor.gravity = 512;
        playerActor.dragX = 0;
        playerActor.dragY = 0;
        Actor.mode2 = 7;
    }

    /**
     * Scales minSpeed and maxSpeed by (a × 480 >> 8) / GameCanvas.isoProject(locX, locY); every
     * call in this code passes 256, which makes the factor 480 / isoProject. If isoProject returns
     * 240 both speeds double, so 64 becomes 128. Any exception, such as division by zero, is
     * swallowed; the first division throws before either store, so both speeds stay unchanged.
     */
    private static void scaleDifficulty(int a, int locX, int locY) {
        try {
            Actor.minSpeed = Actor.minSpeed * (a * 480 >> 8) / GameCanvas.isoProject(locX, locY);
            Actor.maxSpeed = Actor.maxSpeed * (a * 480 >> 8) / GameCanvas.isoProject(locX, locY);
        } catch (Exception ex) {
        }
    }

    /**
     * Launch distance from the last launchToward, at least 1.
     */
    public static int pathLength = 0;
    /**
     * Strength step 0 to 3 for the next launch. Modes 0 and 5 use it once and reset it to 0, and
     * modes 2 and 10 read it.
     */
    public static int levelStage = 0;

    /**
     * Starts a playerActor flight toward (targetX, targetY, targetZ) in the given mode and fills
     * its path. The target becomes the landing estimate and groundLevel, dirX and dirY become the
     * unit direction scaled by 256, and bounced, grounded and driftFlag are cleared. Each mode
     * then sets gravity, the two drag magnitudes and a launch velocity from the distance.
     * simulateTrajectory(bounceCount, bounceSign) fills the path, and a positive bounceCount bends
     * it sideways. Modes without a case keep the current velocity and gravity.
     */
    protected static void launchToward(int mode, int targetX, int targetY, int targetZ, int bounceCount, int bounceSign) {
        int dx = targetX - playerActor.posX;
        int dy = targetY - playerActor.posY;
        int distance = 0;
        // Modes 0, 1 and 10 measure with GameCanvas.distance, the rest with approxLength; a zero
        // or negative result becomes 1 so the divisions below are defined.
        if (mode != 0 && mode != 1 && mode != 10) {
            distance = GameCanvas.approxLength(dx, dy);
        } else {
            distance = GameCanvas.distance(dx, dy);
        }
        if (distance <= 0) {
            distance = 1;
        }
        Actor.pathLength = distance;
        playerActor.lastGroundX = targetX;
        playerActor.lastGroundY = targetY;
        playerActor.groundLevel = targetZ;
        // For dx 3000 and dy 4000 with a distance of 5000, dirX is 153 and dirY is 204.
        Actor.dirX = (dx << 8) / distance;
        Actor.dirY = (dy << 8) / distance;
        Actor.bounced = false;
        Actor.grounded = false;
        Actor.mode2 = mode;
        Actor.driftFlag = false;

        switch (mode) {
            case 10:
            case 1: {
                // Modes 1 and 10: gravity falls linearly from 256 at distance 30720 to 128 at
                // 122880. Over the clamped range of 6144 to 131072 it runs from 290 down to 117.
                distance = GameCanvas.clamp(distance, 6144, 131072);
                if (Actor.mode2 == 10) {
                    playerActor.gravity = 256 - 128 * (distance - 30720) / 92160;

                    minSpeed = 64;
                    maxSpeed = 128;
                    // Each levelStage step lowers mode 10's air drag by 16.
                    maxSpeed -= Actor.levelStage * 16;
                } else {
                    playerActor.gravity = 256 - 128 * (distance - 30720) / 92160;
                    minSpeed = 64;
                    maxSpeed = 64;
                }
                scaleDifficulty(256, Actor.dirX, Actor.dirY);
                // Horizontal speed grows with the square root of distance × maxSpeed: distance
                // 30720 with maxSpeed 64 gives isqrt(20480), about 143. velZ is solved from the
                // height difference, gravity and that speed, and tUp and hMax stretch the distance
                // to give the predicted end point in skidX and skidY.
                int speed = GameCanvas.isqrt(8 * distance * maxSpeed / 3 >> 8);
                playerActor.velX = Actor.dirX * speed >> 8;
                playerActor.velY = Actor.dirY * speed >> 8;
                playerActor.velZ = (8 * maxSpeed * maxSpeed * (targetZ - playerActor.posZ >> 8) + playerActor.gravity * (speed * speed >> 8)) / (4 * (maxSpeed * speed >> 8));
                int tUp = (4 * maxSpeed * playerActor.velZ - speed * playerActor.gravity) / (2 * maxSpeed * playerActor.gravity);
                int hMax = distance + ((speed >> 1) * tUp + (maxSpeed * tUp * tUp >> 1));
                skidX = playerActor.posX + (hMax * Actor.dirX >> 8);
                skidY = playerActor.posY + (hMax * Actor.dirY >> 8);
                // A launch from the ground starts at height 1; a launch from the air loses an
                // eighth of its vertical speed.
                if (playerActor.posZ == 0) {
                    playerActor.posZ = 1;
                } else {
                    playerActor.velZ -= playerActor.velZ >> 3;
                }
                break;
            }
            case 2:
            case 9: {
                // In modes 2 and 9, a target with |y| ≤ 9216 and height ≤ 11776 puts
                // Unit.prevTarget's board on hold for 20 and records prevTarget as lastAttacker,
                // so prevTarget must be set.
                if (targetY >= -9216 && targetY <= 9216 && targetZ <= 11776) {
                    Unit.prevTarget.arena.triggerHold(20);
                    Unit.lastAttacker = Unit.prevTarget;
                }
                // Mode 9 always uses stage 0 of the tables; mode 2 uses levelStage, which must be
                // 0 to 3.
                if (Actor.mode2 == 9) {
                    playerActor.gravity = speedTableA[0];
                    minSpeed = 128;
                    maxSpeed = speedTableB[0];
                } else {
                    playerActor.gravity = speedTableA[Actor.levelStage];
                    minSpeed = 128;
                    maxSpeed = speedTableB[Actor.levelStage];
                }
                // From beyond |x| 91648, a high target in that y band gets three quarters of the
                // gravity and sets driftFlag, which later eases drag and gravity past the target's
                // x.
                if (Math.abs(playerActor.posX) > 91648 && -9216 <= targetY && targetY <= 9216 && targetZ > 11776) {
                    playerActor.gravity -= playerActor.gravity >> 2;
                    Actor.driftFlag = true;
                }
                // Distances above 40960 count only three quarters. Speed is then the square root
                // of 32 × distance × maxSpeed / 7 over 256, capped at speedCap × 256, which is
                // 8192 at stage 0.
                if (distance > 40960) {
                    distance -= distance >> 2;
                }
                int speed = GameCanvas.isqrt(32 * distance * maxSpeed / 7 >> 8);
                if (speed > Actor.speedCap[Actor.levelStage] * 256) {
                    speed = Actor.speedCap[Actor.levelStage] * 256;
                }
                playerActor.velX = Actor.dirX * speed >> 8;
                playerActor.velY = Actor.dirY * speed >> 8;
                // At equal height velZ is gravity × speed / maxSpeed / 8; otherwise it is solved
                // from the height difference and made to point toward the target.
                if (playerActor.posZ == targetZ) {
                    playerActor.velZ = playerActor.gravity * speed / maxSpeed >> 3;
                } else {
                    playerActor.velZ = 8 * maxSpeed * maxSpeed * (playerActor.posZ - targetZ >> 8) - playerActor.gravity * (speed * speed >> 8);
                    playerActor.velZ = playerActor.velZ / (4 * (maxSpeed * speed >> 8));
                    if (playerActor.posZ < targetZ) {
                        playerActor.velZ = -playerActor.velZ;
                    }
                }
                // In GameState phase 8 or GameCanvas phase 99, a roll above 9 adds 1024 upward.
                // Variant 1 rolls a fresh value; others reuse Unit.randomRoll.
                if (GameState.phase == 8 || GameCanvas.phase == 99) {
                    if (GameState.variant == 1) {
                        Unit.randomRoll = GameCanvas.randomRange(1, 12);
                    }
                    if (Unit.randomRoll > 9) {
                        playerActor.velZ += 1024;
                    }
                }
                if (playerActor.posZ == 0) {
                    playerActor.posZ = 1;
                }
                Actor.grounded = true;
                break;
            }
            case 4: {
                // Mode 4 uses a fixed rise time of tUp = 2048 / 256 = 8 and velZ 1024, with speed
                // = (80 × 64 + 2 × distance) / 16, which is 320 + distance / 8; distance 8192
                // gives 1344.
                playerActor.gravity = 256;
                minSpeed = 64;
                maxSpeed = 80;
                int tUp = 2048 / playerActor.gravity;
                int speed = (maxSpeed * tUp * tUp + 2 * distance) / (2 * tUp);
                playerActor.velX = Actor.dirX * speed >> 8;
                playerActor.velY = Actor.dirY * speed >> 8;
                playerActor.velZ = 1024;
                Actor.grounded = true;
                break;
            }
            case 5:
            case 0: {
                // Modes 0 and 5 add levelStage to gravity and to both drags, then reset it, so the
                // next launch starts at stage 0.
                playerActor.gravity = 260 + Actor.levelStage;
                minSpeed = 180 + Actor.levelStage;
                maxSpeed = 180 + Actor.levelStage;
                Actor.levelStage = 0;
                if (mode == 0) {
                    // Mode 0 adds 8192 to the distance and clamps the sum to 6144..131072, and
                    // clamping sets driftFlag. Speed is the square root of distance × maxSpeed /
                    // 128 and velZ is a fifth of it: distance 32768 with maxSpeed 180 gives about
                    // 214 and velZ about 42.
                    int scale = 8192;
                    int tmp = distance + scale;
                    int orig = tmp;
                    distance = GameCanvas.clamp(tmp, scale * 3 / 4, 131072);
                    if (distance != orig) {
                        Actor.driftFlag = true;
                    }
                    scaleDifficulty(256, Actor.dirX, Actor.dirY);
                }
                int speed = GameCanvas.isqrt(distance * maxSpeed >> 7);
                playerActor.velX = Actor.dirX * speed >> 8;
                playerActor.velY = Actor.dirY * speed >> 8;
                playerActor.velZ = speed / 5;
                // A launch below height 1024 starts from height 1.
                if (playerActor.posZ < 1024) {
                    playerActor.posZ = 1;
                }
                // Only mode 5 starts grounded.
                Actor.grounded = mode == 5;
                break;
            }
            default:
                break;
        }
        simulateTrajectory(bounceCount, bounceSign);
        edgeHit[0] = false;
        edgeHit[1] = false;
        // edgeHit is computed from the new path only for modes 1 and 10; other modes leave both
        // false.
        if (mode == 10 || mode == 1) {
            for (int i = 0; i < 100; ++i) {
                if (Actor.pathX[i] >= 135168) {
                    edgeHit[1] = true;
                } else if (Actor.pathX[i] <= -135168) {
                    edgeHit[0] = true;
                }
            }
        }
    }

    /**
     * Knocks playerActor away from unit after contact and rebuilds its path. Unit index 0 uses a
     * random strength of 32 to 80, others 96, passed to applyImpulse as the share of speed kept.
     * Units facing dir 0 or 4 reflect the y velocity; other directions reflect x. The exception is
     * the index-0 unit in mode 7 with currentAnim other than 102, where the animation and the
     * landing estimate's y choose between fixed and random rebounds. playerActor ends at the
     * unit's position.
     */
    protected static void launchVehicle(Unit unit) {
        int velocity;
        if (unit.index == 0) {
            velocity = GameCanvas.randomRange(32, 80);
        } else {
            velocity = 96;
        }
        boolean skip = false;
        if (unit.dir != 0 && unit.dir != 4) {
            if (unit.index == 0 && unit.mode == 7 && unit.currentAnim != 102) {
                // Outside animations 103 and 104 a falling actor is reflected vertically;
                // otherwise x is reflected and then flipped back, so only its scale changes.
                boolean isHorizontal = unit.currentAnim != 104 && unit.currentAnim != 103;
                if (isHorizontal && playerActor.velZ < 0) {
                    applyImpulse(1, unit.posX >> 8, velocity);
                } else {
                    applyImpulse(3, unit.posX >> 8, velocity);
                    playerActor.velX = -playerActor.velX;
                }
                // A landing estimate more than 18 whole units from y = 0 gets a y speed of 8 to 10
                // units with the sign of the unit's y.
                if (playerActor.lastGroundY >> 8 > 18 || playerActor.lastGroundY >> 8 < -18) {
                    playerActor.velY = GameCanvas.randomRange(8, 10) << 8;
                    if (unit.posY < 0) {
                        playerActor.velY = -playerActor.velY;
                    }
                    skip = true;
                } else if (isHorizontal) {
                    if (GameCanvas.randomRange(0, 1) == 0) {
                        playerActor.velX = playerActor.velX * 2;
                    } else {
                        playerActor.velX = -playerActor.velX * 4;
                    }
                    playerActor.velZ = GameCanvas.randomRange(6, 8) << 8;
                    skip = true;
                } else {
                    playerActor.velX = -playerActor.velX;
                }
            } else {
                applyImpulse(3, unit.posX >> 8, velocity);
            }
        } else {
            applyImpulse(2, unit.posY >> 8, velocity);
        }
        if (!skip) {
            // velY is replaced by a random value between its negative and itself.
            playerActor.velY = GameCanvas.randomRange(-playerActor.velY, playerActor.velY);
        }
        playerActor.velX = GameCanvas.clamp(playerActor.velX, -2560, 2560);
        playerActor.velY = GameCanvas.clamp(playerActor.velY, -2560, 2560);
        int totalVel = GameCanvas.approxLength(playerActor.velX, playerActor.velY);
        dirX = 0;
        dirY = 0;
        // dirX and dirY stay 0 when both components are zero.
        if (totalVel != 0) {
            dirX = (playerActor.velX << 8) / totalVel;
            dirY = (playerActor.velY << 8) / totalVel;
        }
        // velZ becomes a random value between half and all of the horizontal speed, unless a case
        // above already set it.
        if (!skip) {
            playerActor.velZ = GameCanvas.randomRange(totalVel >> 1, totalVel);
        }
        playerActor.posX = unit.posX;
        playerActor.posY = unit.posY;
        simulateTrajectory(-1, 0);
    }

    /**
     * Reflects playerActor's velocity by axis (1 reverses z, 2 reverses y, 3 reverses x) and
     * scales all three components by magnitude / 256, halved in mode 9: velX 2000 with magnitude
     * 128 becomes -1000. It also switches to mode 3 with gravity 192 and drags of 64 and 80, and
     * sets bounced and grounded.
     */
    private static void applyImpulse(int axis, int targetArg, int magnitude) {
        int effectiveMagnitude = magnitude;
        playerActor.gravity = 192;
        minSpeed = 64;
        maxSpeed = 80;
        if (axis == 1) {
            playerActor.velZ = -playerActor.velZ;
        } else if (axis == 2) {
            playerActor.velY = -playerActor.velY;
        } else if (axis == 3) {
            playerActor.velX = -playerActor.velX;
        }
        if (Actor.mode2 == 9) {
            effectiveMagnitude = magnitude >> 1;
        }
        playerActor.velX = playerActor.velX * effectiveMagnitude >> 8;
        playerActor.velY = playerActor.velY * effectiveMagnitude >> 8;
        playerActor.velZ = playerActor.velZ * effectiveMagnitude >> 8;
        // Horizontal speed is limited to ±2560 (10 units) per step before the direction is
        // rebuilt; a stopped actor gets direction (16, 16).
        playerActor.velX = GameCanvas.clamp(playerActor.velX, -2560, 2560);
        playerActor.velY = GameCanvas.clamp(playerActor.velY, -2560, 2560);
        int len = GameCanvas.approxLength(playerActor.velX, playerActor.velY);
        if (len != 0) {
            Actor.dirX = (playerActor.velX << 8) / len;
            Actor.dirY = (playerActor.velY << 8) / len;
        } else {
            Actor.dirX = 16;
            Actor.dirY = 16;
        }
        Actor.mode2 = 3;
        Actor.bounced = true;
        Actor.grounded = true;
    }

    /**
     * Fills pathX, pathY and pathZ and the per-sample flags with up to 100 steps of playerActor's
     * future motion, using the same applyGravity step as live play. It then restores every
     * position, velocity, drag, gravity and flag it changed, and sets pathIndex to 0 so replay
     * starts at the first sample. dirX, dirY and the speed scaling changed by the curve step are
     * not restored. The first loop runs until the height drops below 0, or, in mode 2 with a
     * positive count, until the target is reached; finalIdx marks that sample and stays -1 if
     * neither happens within 100 steps.
     */
    protected static void simulateTrajectory(int count, int side) {
        int storedX = playerActor.posX;
        int storedY = playerActor.posY;
        int storedZ = playerActor.posZ;
        int storedVX = playerActor.velX;
        int storedVY = playerActor.velY;
        int storedVZ = playerActor.velZ;
        int storedDragX = playerActor.dragX;
        int storedDragY = playerActor.dragY;
        int storedGravity = playerActor.gravity;
        boolean saveA = Actor.bounced;
        boolean saveB = Actor.grounded;
        int finalIdx = -1;
        for (int i = 0; i < 100; ++i) {
            Actor.grounded = false;
            Actor.bounced = false;
            playerActor.applyGravity();
            playerActor.posX += playerActor.velX;
            playerActor.posY += playerActor.velY;
            playerActor.posZ += playerActor.velZ;
            // Mode 2 with a curve stops at the target: height at least groundLevel, and x past
            // lastGroundX toward positive x when it started at positive x, toward negative x
            // otherwise.
            if (Actor.mode2 == 2 && count > 0 && playerActor.posZ >= playerActor.groundLevel && (storedX > 0 ? playerActor.posX >= playerActor.lastGroundX : playerActor.posX <= playerActor.lastGroundX)) {
                finalIdx = i;
                Actor.pathX[i] = playerActor.posX;
                Actor.pathY[i] = playerActor.posY;
                Actor.pathZ[i] = playerActor.posZ;
                Actor.pathGrounded[i] = Actor.grounded;
                Actor.pathBounced[i] = Actor.bounced;
                break;
            }
            if (playerActor.posZ >= 0) {
                Actor.pathX[i] = playerActor.posX;
                Actor.pathY[i] = playerActor.posY;
                Actor.pathZ[i] = playerActor.posZ;
                Actor.pathGrounded[i] = Actor.grounded;
                Actor.pathBounced[i] = Actor.bounced;
            } else {
                // The landing sample is clamped to height 0, and modes 1 and 10 take it as their
                // landing estimate.
                playerActor.posZ = 0;
                finalIdx = i;
                Actor.pathX[i] = playerActor.posX;
                Actor.pathY[i] = playerActor.posY;
                Actor.pathZ[i] = playerActor.posZ;
                Actor.pathGrounded[i] = Actor.grounded;
                Actor.pathBounced[i] = Actor.bounced;
                if (Actor.mode2 == 10 || Actor.mode2 == 1) {
                    playerActor.lastGroundX = playerActor.posX;
                    playerActor.lastGroundY = playerActor.posY;
                }
                break;
            }
        }
        // count is the curve strength as a percentage of the straight length. side -1 or 1 picks
        // the side of the bend, and 0 has it picked here.
        if (count > 0 && finalIdx != -1) {
            int targetSide = side;
            // Automatic side: mode 2 compares GameCanvas.sliderX with initialTime + 45. Other
            // modes use the starting quadrant, with the opposite choice inside the corner areas
            // beyond |x| 131328 and |y| 82176.
            if (side == 0) {
                if (Actor.mode2 == 2) {
                    if (GameCanvas.sliderX > GameCanvas.initialTime + 45) {
                        targetSide = 1;
                    } else {
                        targetSide = -1;
                    }
                } else if (storedX > 0) {
                    if (storedY > 0) {
                        if (storedX > 131328 && storedY > 82176) {
                            targetSide = -1;
                        } else {
                            targetSide = 1;
                        }
                    } else if (storedX > 131328 && storedY < -82176) {
                        targetSide = 1;
                    } else {
                        targetSide = -1;
                    }
                } else if (storedY > 0) {
                    if (storedX < -131328 && storedY > 82176) {
                        targetSide = 1;
                    } else {
                        targetSide = -1;
                    }
                } else if (storedX < -131328 && storedY < -82176) {
                    targetSide = -1;
                } else {
                    targetSide = 1;
                }
            }
            int signY = targetSide;
            // bend the straight path into an arc sideways by the given percentage
            int lenOld = Math.abs(((pathX[finalIdx] - storedX) * Actor.dirX >> 8) + ((pathY[finalIdx] - storedY) * Actor.dirY >> 8));
            // Samples move onto a circular arc of radius range through the start and the end
            // sample. k1 is the arc's height over the chord at along-distance total; subtracting
            // k0, its height at either end, makes the offset zero at both ends. With count 100 the
            // radius equals the length L, k0 = √(L² - L²/4) ≈ 0.866 L, and the middle bulges by
            // about 0.134 L. k0's radicand is non-negative only when count is at least 50. Values
            // are shifted 8 bits before squaring to stay in int range.
            int range = count * lenOld / 100;
            int centerTerm = range - lenOld / 2;
            int k0 = GameCanvas.isqrt((range >> 8) * range - (lenOld >> 8) * lenOld / 4);
            for (int i = 0; i <= finalIdx; ++i) {
                int lt = (pathX[i] - storedX) * Actor.dirX >> 8;
                int lt2 = (pathY[i] - storedY) * Actor.dirY >> 8;
                int total = lt + lt2 + centerTerm;
                int k1 = GameCanvas.isqrt(2 * (total >> 8) * range - (total >> 8) * total);
                // The offset is applied along (-signY × dirY, signY × dirX), at right angles to
                // travel. Multiplying y by signY twice leaves pathY = storedY + along × dirY +
                // signY × offset × dirX.
                int newX = storedX + ((total - centerTerm) * Actor.dirX >> 8) - ((k1 - k0) * (signY * Actor.dirY) >> 8);
                int newY = signY * storedY + ((total - centerTerm) * (signY * Actor.dirY) >> 8) + ((k1 - k0) * Actor.dirX >> 8);
                Actor.pathX[i] = newX;
                Actor.pathY[i] = signY * newY;
            }
            // The last curved segment's direction becomes dirX and dirY, and the horizontal speed
            // is turned onto it, so the continuation rolls on from the arc's end. This velocity
            // drives only the samples below; the saved one is restored at the end. A curve ending
            // at sample 0 stops all motion for the continuation.
            if (finalIdx > 0) {
                int dx2 = pathX[finalIdx] - pathX[finalIdx - 1];
                int dy2 = pathY[finalIdx] - pathY[finalIdx - 1];
                int len = GameCanvas.approxLength(dx2, dy2);
                Actor.dirX = (dx2 << 8) / len;
                Actor.dirY = (dy2 << 8) / len;
                scaleDifficulty(256, Actor.dirX, Actor.dirY);
                int speed = GameCanvas.approxLength(playerActor.velX, playerActor.velY);
                playerActor.velX = Actor.dirX * speed >> 8;
                playerActor.velY = Actor.dirY * speed >> 8;
            } else {
                Actor.dirX = 0;
                Actor.dirY = 0;
                playerActor.velX = 0;
                playerActor.velY = 0;
            }
        }
        // After landing, the remaining samples follow the rolling motion. When all velocity is
        // zero, the last sample is copied into at most five more slots and the loop ends, so later
        // slots keep values from an earlier path.
        if (finalIdx != -1) {
            for (int i = finalIdx + 1; i < 100; ++i) {
                // A mode-0 drift ends once horizontal speed drops to 1024 or less, and the landing
                // estimate moves to that spot.
                if (Actor.mode2 == 0 && driftFlag && GameCanvas.approxLength(playerActor.velX, playerActor.velY) <= 1024) {
                    playerActor.lastGroundX = playerActor.posX;
                    playerActor.lastGroundY = playerActor.posY;
                    driftFlag = false;
                }
                if (playerActor.velX == 0 && playerActor.velY == 0 && playerActor.velZ == 0) {
                    int ci = i;
                    while (i < ci + 5 && i < 100) {
                        Actor.pathX[i] = Actor.pathX[ci - 1];
                        Actor.pathY[i] = Actor.pathY[ci - 1];
                        Actor.pathZ[i] = Actor.pathZ[ci - 1];
                        Actor.pathGrounded[i] = Actor.grounded;
                        Actor.pathBounced[i] = Actor.bounced;
                        ++i;
                    }
                    break;
                }
                Actor.grounded = false;
                Actor.bounced = false;
                playerActor.applyGravity();
                playerActor.posX += playerActor.velX;
                playerActor.posY += playerActor.velY;
                playerActor.posZ += playerActor.velZ;
                if (playerActor.posZ < 0) {
                    playerActor.posZ = 0;
                }
                Actor.pathX[i] = playerActor.posX;
                Actor.pathY[i] = playerActor.posY;
                Actor.pathZ[i] = playerActor.posZ;
                Actor.pathGrounded[i] = Actor.grounded;
                Actor.pathBounced[i] = Actor.bounced;
            }
        }
        playerActor.posX = storedX;
        playerActor.posY = storedY;
        playerActor.posZ = storedZ;
        playerActor.velX = storedVX;
        playerActor.velY = storedVY;
        playerActor.velZ = storedVZ;
        playerActor.dragX = storedDragX;
        playerActor.dragY = storedDragY;
        playerActor.gravity = storedGravity;
        Actor.bounced = saveA;
        Actor.grounded = saveB;
        pathIndex = 0;
    }

    /**
     * Tells whether (x, y) lies within 1280 of the segment from playerActor to the path sample idx
     * ahead of pathIndex, using GameCanvas.withinSegment. It returns false at rest or while
     * sliding (modes 6 and 7), and idx + pathIndex must be below 100.
     */
    public static boolean canReachPoint(int x, int y, int idx) {
        if (Actor.mode2 == 7 || Actor.mode2 == 6) {
            return false;
        }
        int i = idx + Actor.pathIndex;
        return GameCanvas.withinSegment(x, y, playerActor.posX, playerActor.posY, pathX[i], pathY[i], 1280);
    }

    /**
     * The same test against one leg of the path: idx 0 is the leg from the current position to the
     * current sample, and any other idx is the leg between the samples idx - 1 and idx ahead.
     */
    public static boolean canReachPath(int x, int y, int idx) {
        boolean result;
        if (Actor.mode2 == 7 || Actor.mode2 == 6) {
            return false;
        }
        if (idx == 0) {
            result = GameCanvas.withinSegment(x, y, playerActor.posX, playerActor.posY, pathX[pathIndex], pathY[pathIndex], 1280);
        } else {
            int i = idx + pathIndex;
            result = GameCanvas.withinSegment(x, y, pathX[i - 1], pathY[i - 1], pathX[i], pathY[i], 1280);
        }
        return result;
    }

    /**
     * Screen-space test of playerActor's projected point against the box from (2121, 550) to
     * (2247, 636), whose corner matches leftWheel's screen point. Points with y of 596 or more
     * give false, and so do points on or above the line from (2121, 550) to (2247, 590). For
     * example (2184, 560) gives 63 × 40 = 2520 ≥ 10 × 126 = 1260 and is excluded, while (2130,
     * 580) gives 360 < 3780 and is inside.
     */
    public static boolean isInSafeZone() {
        GameCanvas.toScreen(playerActor.posX, playerActor.posY, playerActor.posZ);
        int sx = GameCanvas.targetX;
        int sy = GameCanvas.targetY;
        if (sx >= 2121 && sx <= 2247 && sy >= 550 && sy <= 636) {
            if (sy >= 596) {
                return false;
            }
            if (sy <= 590 && (sx - 2121) * 40 >= (sy - 550) * 126) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * True while playerActor is in the strip just beyond either end line: |x| between 135168 and
     * 139776 (18 units deep), |y| below 9216 and height below 11776.
     */
    public static boolean isNearEdge() {
        return Math.abs(playerActor.posX) > 135168 && Math.abs(playerActor.posX) < 139776 && playerActor.posY > -9216 && playerActor.posY < 9216 && playerActor.posZ < 11776;
    }

    /**
     * For positive x, returns true when x is at most 135168, when the height is above 11776, or
     * otherwise isInSafeZone() inside the isNearEdge strip and y ≥ 9216 outside it. For example x
     * 137000, y 0 at height 0 lies in the strip and returns isInSafeZone(). For negative x, it is
     * true beyond -139776, at y above 9216, or above height 11776.
     */
    public static boolean isOutOfBounds() {
        if (playerActor.posX > 0) {
            return playerActor.posX <= 135168 || playerActor.posZ > 11776 || (isNearEdge() ? isInSafeZone() : playerActor.posY >= 9216);
        }
        return playerActor.posX < -139776 || playerActor.posY > 9216 || playerActor.posZ > 11776;
    }
}
