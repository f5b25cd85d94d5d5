/*
 * Implements short-lived visual effects whose behaviour is picked by an integer type: 1 plays an
 * animation once or in a loop, 2 shows a rising "+n" number, 5 slides a frame to a target and
 * blinks it, 6 runs a particle burst or stream, and 7 shows an "x" label for a while. Each tick
 * the caller runs update, which waits out delay, runs the type's step and, once that step sets
 * type to 0, passes the effect to EffectManager.deactivateActor. drawByType dispatches drawing the
 * same way. Positions are 8-bit fixed point except under type 7, and params holds per-type state
 * whose layout the constructors fix.
 */
package PHBJ;

import javax.microedition.lcdui.Graphics;

class SpriteEffect {
   // positions are fixed point with 8 fractional bits
   int posX;
   int posY;
   /**
    * Cleared on an animation change and when the animation wraps; nothing here reads it.
    */
   int timer;
   int elapsed;
   /**
    * Bit 16 (65536) lets a type 1 animation keep looping after its last frame; drawFrame masks
    * that bit out before passing the flags to the sheet.
    */
   int flags;
   SpriteSheet sheet;
   int animId;
   int frameIndex;
   /**
    * Tick count within the current frame; a negative value stops advanceFrame and sends drawFrame
    * to the whole-animation or single-frame paths.
    */
   int subFrame;
   int[] slots;
   /**
    * While positive, update only counts it down and drawByType draws nothing.
    */
   int delay;
   int spare;
   boolean done;
   /**
    * Offsets from every ancestor in the chain are added to this effect's drawn position.
    */
   SpriteEffect parent;
   int type;
   int[] params;

   SpriteEffect() {
   }

   SpriteEffect(SpriteSheet sheet, int x, int y, SpriteEffect parent) {
      this.posX = x << 8;
      this.posY = y << 8;
      this.sheet = sheet;
      this.slots = new int[4];
      this.parent = parent;
   }

   void setDelay(int delay) {
      this.delay = delay;
   }

   void setAnimation(int anim) {
      // Setting the animation that is already playing does not restart it.
      if (anim != this.animId) {
         this.animId = anim;
         this.frameIndex = 0;
         this.subFrame = 0;
         this.timer = 0;
         this.elapsed = 0;
      }

   }

   /**
    * True on the last frame once its last tick is reached, or at once if that frame's duration is
    * 0, since advanceFrame never moves past such a frame.
    */
   boolean isFinished() {
      if (this.frameIndex != this.sheet.getFrameCount(this.animId) - 1) {
         return false;
      }
      int duration = this.sheet.getFrameDuration(this.animId, this.frameIndex);
      return duration == 0 || this.subFrame == duration - 1;
   }

   private void drawFrame(Graphics g) {
      if (this.sheet != null) {
         int x = this.posX;
         int y = this.posY;

         // positions are relative to the chain of parents
         for(SpriteEffect ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
            x += ancestor.posX;
            y += ancestor.posY;
         }

         x = toPixelX(x) + 0;
         y = toPixelY(y) + 0;
         if (this.subFrame >= 0) {
            // -65537 clears only bit 16, the loop flag, and keeps the other draw flags.
            this.sheet.drawAnimFrame(g, this.animId, this.frameIndex, x, y, this.flags & -65537, 0, 0);
         } else if (this.animId >= 0) {
            this.sheet.drawAnimation(g, this.animId, x, y, this.flags & -65537);
         } else if (this.frameIndex >= 0) {
            this.sheet.drawFrame(g, this.frameIndex, x, y, this.flags & -65537, 0, 0);
         }

      }
   }

   /**
    * With a frame duration of 3, subFrame goes 0, 1, 2 and then resets to 0 as frameIndex steps
    * on; past the last frame the animation wraps to frame 0.
    */
   void advanceFrame() {
      if (this.sheet != null) {
         if (this.subFrame >= 0) {
            int duration = this.sheet.getFrameDuration(this.animId, this.frameIndex);
            if (duration != 0) {
               ++this.subFrame;
               if (duration <= this.subFrame) {
                  this.subFrame = 0;
                  ++this.frameIndex;
                  if (this.frameIndex >= this.sheet.getFrameCount(this.animId)) {
                     this.frameIndex = 0;
                     this.timer = 0;
                     this.elapsed = 0;
                  }
               }

            }
         }
      }
   }

   /**
    * The arithmetic shift rounds toward negative infinity, so fixed -1 becomes pixel -1, not 0;
    * the multiply and divide by 1 leave the value unchanged.
    */
   static int toPixelX(int fixed) {
      return (fixed >> 8) * 1 / 1;
   }

   static int toPixelY(int fixed) {
      return (fixed >> 8) * 1 / 1;
   }

   SpriteEffect(int type, int[] args, SpriteSheet sheet, int x, int y, SpriteEffect owner) {
      this(sheet, x, y, (SpriteEffect)null);
      this.type = type;
      switch(this.type) {
      case 1:
         this.setAnimation(args[0]);
         break;
      case 2:
         this.params = new int[3];
         this.params[0] = args[0];
         this.params[1] = args[1];
         this.params[2] = 0;
         // The width clamps below read SpriteSheet.textWidth after this string has been measured.
         this.sheet.measure("+" + this.params[0]);
         // keep the text inside the screen width
         if ((this.posX >> 8) + SpriteSheet.textWidth / 2 >= 240) {
            this.posX = 240 - SpriteSheet.textWidth / 2 << 8;
         }

         if ((this.posX >> 8) - SpriteSheet.textWidth / 2 <= 0) {
            this.posX = SpriteSheet.textWidth / 2 << 8;
         }
         break;
      case 5:
         this.posX = x << 8;
         this.posY = y << 8;
         this.params = new int[8];
         this.params[0] = args[0] << 8;
         this.params[1] = args[1] << 8;
         this.params[2] = args[2];
         this.params[3] = args[3];
         this.params[4] = args[4];
         // The path is split into 6 equal steps; from 0 to 100 px the step is 25600 / 6 = 4266,
         // and moveStep snaps to the target on the last step to absorb the lost remainder.
         this.params[5] = (this.params[0] - this.posX) / 6;
         this.params[6] = (this.params[1] - this.posY) / 6;
         this.params[7] = 6;
         break;
      case 7:
         this.params = new int[2];
         this.params[0] = args[0];
         this.params[1] = args[1];
         // Type 7 keeps plain pixels, matching drawLabel, which passes posX and posY without
         // shifting.
         this.posX = x;
         this.posY = y;
      case 3:
      case 4:
      case 6:
      default:
         break;
      }

   }

   void update() {
      if (this.delay > 0) {
         --this.delay;
      } else {
         switch(this.type) {
         case 1:
            this.tickFrames();
            break;
         case 2:
            this.rise();
            break;
         case 3:
         case 4:
         default:
            break;
         case 5:
            this.moveStep();
            break;
         case 6:
            this.updateParticles();
            break;
         case 7:
            this.countdown();
         }

         // An effect whose step ended it this tick is handed off at once, not on the next update.
         if (this.type == 0) {
            EffectManager.deactivateActor(this);
         }

      }
   }

   void drawByType(Graphics g) {
      if (this.delay <= 0) {
         switch(this.type) {
         case 1:
            this.draw(g);
            break;
         case 2:
            this.drawText(g);
            break;
         case 3:
         case 4:
         default:
            break;
         case 5:
            this.drawBlink(g);
            break;
         case 6:
            this.drawParticles(g);
            break;
         case 7:
            this.drawLabel(g);
         }

      }
   }

   void tickFrames() {
      // Without the loop flag, the effect ends on the tick after its last frame finishes instead
      // of wrapping.
      if (this.isFinished() && (this.flags & 65536) == 0) {
         this.type = 0;
      } else {
         this.advanceFrame();
      }

   }

   void draw(Graphics g) {
      this.drawFrame(g);
   }

   void rise() {
      this.params[2]++;
      // 512 is 2 pixels; the effect ends on its eleventh update, 22 pixels above where it started.
      this.posY -= 512;
      if (this.params[2] > 10) {
         this.type = 0;
      }

   }

   void drawText(Graphics g) {
      int x = toPixelX(this.posX) + 0;
      int y = toPixelY(this.posY) + 0;
      this.sheet.setPalette(this.params[1]);
      this.sheet.drawString(g, "+" + this.params[0], x, y, 3);
      this.sheet.setPalette(0);
   }

   /**
    * Runs in phases: an initial countdown in params[3], six movement steps counted by params[7], a
    * hold at the target counted by params[4], then the end.
    */
   void moveStep() {
      if (this.params[3] > 0) {
         this.params[3]--;
         if (this.params[3] == 0) {
            EffectManager.deactivateActor(this);
         }
      } else if (this.params[7] > 0) {
         this.posX += this.params[5];
         this.posY += this.params[6];
         this.params[7]--;
         if (this.params[7] == 0) {
            // Snapping here makes the final position exact despite the truncated step size.
            this.posX = this.params[0];
            this.posY = this.params[1];
         }
      } else if (this.params[4] > 0) {
         this.params[4]--;
      } else {
         this.type = 0;
      }

   }

   void drawBlink(Graphics g) {
      int frame = this.params[2];
      if (this.params[3] > 0) {
         // Adding 5 on every even count switches between two frames each tick, giving the blink;
         // during movement the base frame is drawn steadily.
         if (this.params[3] % 2 == 0) {
            frame += 5;
         }
      } else if (this.params[7] == 0 && this.params[4] % 2 == 0) {
         frame += 5;
      }

      this.sheet.drawFrame(g, frame, this.posX >> 8, this.posY >> 8, 0, 0, 0);
   }

   void countdown() {
      if (this.params[1] > 0) {
         this.params[1]--;
      } else {
         this.type = 0;
      }

   }

   void drawLabel(Graphics g) {
      // The palette alternates between 0 and 1 as countdown lowers params[1], so the label
      // flashes.
      this.sheet.setPalette(this.params[1] % 2);
      this.sheet.drawString(g, "x" + this.params[0], this.posX, this.posY, 3);
   }

   // particle params: [0] mode, [1] count, [2] remaining, then 5 ints per particle (x, y, vx, vy, frame)
   SpriteEffect(int mode, int count, SpriteSheet sheet, int anim, int x, int y) {
      this(sheet, x, y, (SpriteEffect)null);
      this.type = 6;
      this.setAnimation(anim);
      this.params = new int[3 + count * 5];
      this.params[0] = mode;
      this.params[1] = count;
      this.params[2] = count;
      int lastFrame = sheet.getFrameCount(this.animId) - 1;

      for(int i = 0; i < count; ++i) {
         int base = 3 + i * 5;
         this.params[base + 0] = x << 8;
         this.params[base + 1] = y << 8;
         // Each component is offset so it falls around zero; 2560 is 10 pixels per tick in fixed
         // point.
         int vx = 2560 - EffectManager.randomInt(5120);
         int vy = 2560 - EffectManager.randomInt(5120);
         this.params[base + 2] = vx;
         this.params[base + 3] = vy;
         int frame;
         if (mode == 0) {
            if (vx < 0) {
               vx = -vx;
            }

            if (vy < 0) {
               vy = -vy;
            }

            // Faster particles start later in the animation: with lastFrame 4, |vx| + |vy| = 3000
            // gives 4 * 3000 / 10240 - 1 = 0.
            frame = lastFrame * (vx + vy) / 10240 - 1;
            if (frame < 0) {
               frame = 0;
            }

            this.params[base + 4] = frame;
         } else {
            // Other modes start each particle on a random frame so they do not flicker in step.
            this.params[base + 4] = EffectManager.randomInt(lastFrame + 1);
         }
      }

   }

   SpriteEffect(int count, SpriteSheet sheet, int anim, int fromX, int fromY, int toX, int toY) {
      this(sheet, fromX, fromY, (SpriteEffect)null);
      this.type = 6;
      this.setAnimation(anim);
      this.params = new int[3 + count * 5];
      this.params[0] = 2;
      this.params[1] = count;
      // In mode 2 the third slot counts ticks, not live particles, so the stream ends after 10
      // updates.
      this.params[2] = 10;
      int lastFrame = sheet.getFrameCount(this.animId) - 1;

      for(int i = 0; i < count; ++i) {
         int base = 3 + i * 5;
         // Each particle starts scattered in a 28-pixel box around the origin; precedence shifts
         // the whole sum by 8.
         this.params[base + 0] = fromX - 14 + EffectManager.randomInt(28) << 8;
         this.params[base + 1] = fromY - 14 + EffectManager.randomInt(28) << 8;
         // Every particle covers the full distance in 10 ticks: 50 px apart gives 12800 / 10 =
         // 1280, or 5 px per tick.
         int vx = (toX - fromX << 8) / 10;
         int vy = (toY - fromY << 8) / 10;
         this.params[base + 2] = vx;
         this.params[base + 3] = vy;
         this.params[base + 4] = EffectManager.randomInt(lastFrame + 1);
      }

   }

   void updateParticles() {
      int mode = this.params[0];
      int count = this.params[1];

      for(int i = 0; i < count; ++i) {
         int base = 3 + i * 5;
         int vx = this.params[base + 2];
         int vy = this.params[base + 3];
         if (vx != 0 || vy != 0) {
            int oldX = this.params[base + 0];
            int oldY = this.params[base + 1];
            int newX;
            int newY;
            // Mode 1 adds half a pixel of downward drift to each move on top of its gravity below.
            if (mode != 0 && mode != 2) {
               newX = oldX + vx;
               newY = oldY + (vy + 128);
            } else {
               newX = oldX + vx;
               newY = oldY + vy;
            }

            this.params[base + 0] = newX;
            this.params[base + 1] = newY;
            if (mode == 0) {
               // Mode 0 keeps 7/8 of the velocity each tick, so particles slow down until the stop
               // check below catches them.
               vx = 7 * vx >> 3;
               vy = 7 * vy >> 3;
            } else if (mode == 1) {
               // Gravity of one pixel per tick is added to the fall speed.
               vy += 256;
            }

            // stop particles that leave the screen or have slowed down
            if (mode != 2 && (newX < 0 || newX > 61440 || newY < 0 || newY > 81920 || vx > -256 && vx < 256 && vy > -256 && vy < 256)) {
               vx = 0;
               vy = 0;
               // A zeroed particle is skipped on later ticks, so each one lowers the live count
               // only once.
               this.params[2]--;
            }

            this.params[base + 2] = vx;
            this.params[base + 3] = vy;
         }
      }

      if (mode == 2) {
         this.params[2]--;
      }

      // When the count reaches zero, update hands the effect off on this same tick.
      if (this.params[2] == 0) {
         this.type = 0;
      }

   }

   void drawParticles(Graphics g) {
      int mode = this.params[0];
      int count = this.params[1];
      int lastFrame = this.sheet.getFrameCount(this.animId) - 1;

      for(int i = 0; i < count; ++i) {
         int base = 3 + i * 5;
         int vx = this.params[base + 2];
         int vy = this.params[base + 3];
         if (vx != 0 || vy != 0) {
            // posX, posY and frameIndex are borrowed as scratch so drawFrame can draw each
            // particle; parent stays null, so positions are absolute.
            this.posX = this.params[base + 0];
            this.posY = this.params[base + 1];
            if (mode == 0) {
               // Frames advance when drawn, not in update; mode 0 stops on the last frame while
               // other modes wrap to frame 0.
               this.frameIndex = this.params[base + 4]++;
               if (this.frameIndex > lastFrame) {
                  this.frameIndex = lastFrame;
               }
            } else {
               this.frameIndex = this.params[base + 4];
               ++this.frameIndex;
               if (this.frameIndex > lastFrame) {
                  this.frameIndex = 0;
               }

               this.params[base + 4] = this.frameIndex;
            }

            this.drawFrame(g);
         }
      }

   }
}
