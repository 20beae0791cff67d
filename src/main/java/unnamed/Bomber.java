/*
 * Animates a monster that bobs in place, and after death scatters random effects around its body
 * until a timed respawn, after which its sprite splits open from the middle. onTick calls
 * updateDying first, which either moves a monster with no health into state 4 or respawns it once
 * the delay has passed. Then, unless it is dead, onTick advances the cycle and jumpOffset counters
 * and the opening width. render reads that shared state: cycle/3 picks a row from stepCounts,
 * jumpOffset/3 picks a bob offset from grid, and exploding switches drawing to two strips.
 */
package unnamed;

import com.dorverio.knight.Bitmap;
import com.dorverio.knight.ScaledGraphics;

public final class Bomber extends Monster2 {
   /**
    * Ticks counter; divided by 3 it picks one of grid's 8 columns, so the bob repeats every 24
    * ticks.
    */
   private int jumpOffset = 0;
   private boolean exploding = false;
   private int hitCount = 0;
   /**
    * Height of each strip drawn while exploding; set to 10 on respawn and grown by 2 per tick.
    */
   private int flashWidth;

   public Bomber(int id, int templateId, int type, String name, int x, int y, int health, int variant) {
      this.kind = 1;
      this.spriteType = type;
      this.id = id;
      this.templateId = templateId;
      this.posX = this.targetX = x;
      this.posY = this.targetY = y;
      this.name = name;
      this.health = this.maxHealth = health;
      this.variant = (byte)variant;
      this.tileSlowdown = 1;
      this.facing = 0;
      this.scale = 6;
      this.frameHeight = this.frameWidth = -1;
      this.deathStep = -2;
      // Frame rows for an out-and-back sequence; with cycle/3 as the index, each entry shows for 3
      // ticks.
      this.stepCounts = new int[]{0, 1, 2, 3, 4, 5, 5, 5, 5, 4, 3, 2, 1, 0};
      // Row 0 holds x offsets, all zero; row 1 holds y offsets, so the sprite shifts up a pixel,
      // back, down a pixel and back.
      this.grid = new int[][]{{0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, -1, -1, 0, 0, 1, 1}};
   }

   public final void render(ScaledGraphics g) {
      if(!this.hidden) {
         ImageEntry entry;
         if((entry = ImageCache.getMonsterImage((short)this.templateId)).image != null) {
            // frameWidth starts at -1, so sizes are read once from the first loaded image;
            // frameHeight is one of scale (6) slices of the bitmap.
            if(this.frameWidth < 0) {
               this.frameHeight = Bitmap.getHeight(entry.image.image) / this.scale;
               this.frameWidth = Bitmap.getWidth(entry.image.image);
            }

            if(this.exploding) {
               // Draw the two halves of the sprite moving apart
               if(this.flashTimer > 0) {
                  // Top strip: flashWidth rows from the top of the current frame, placed at the
                  // sprite's middle height; nothing is drawn on the respawn tick itself, since
                  // flashTimer is still 0.
                  g.drawRegion(entry.image, 0, this.frameHeight * this.stepCounts[this.cycle / 3], this.frameWidth, this.flashWidth, 0, this.posX, this.posY - this.frameHeight / 2, 33);
                  // Bottom strip: the last flashWidth rows of the frame, placed flashWidth below
                  // the top strip.
                  g.drawRegion(entry.image, 0, this.frameHeight * this.stepCounts[this.cycle / 3] + this.frameHeight - this.flashWidth, this.frameWidth, this.flashWidth, 0, this.posX, this.posY - this.frameHeight / 2 + this.flashWidth, 33);
               }
            } else {
               g.drawRegion(entry.image, 0, this.frameHeight * this.stepCounts[this.cycle / 3], this.frameWidth, this.frameHeight, 0, this.posX + this.grid[0][this.jumpOffset / 3], this.posY + this.grid[1][this.jumpOffset / 3], 33);
            }
         }

         if(this.state != 4 && !this.exploding) {
            this.drawOverlayAt(g, 0);
         }

      }
   }

   public final void onTick() {
      this.updateDying();
      // In state 4 the animation counters and the opening stay frozen.
      if(this.state != 4) {
         if(this.exploding) {
            ++this.flashTimer;
            this.flashWidth += 2;
            // Example: with frameHeight 60 the limit is 29, so flashWidth goes 12, 14, … 30 and
            // the opening lasts 10 ticks.
            if(this.flashWidth >= (this.frameHeight - 1) / 2) {
               this.exploding = false;
               this.flashTimer = 0;
               this.flashWidth = 10;
            }
         }

         ++this.cycle;
         // cycle runs 0 to 41 for 14 entries, then wraps.
         if(this.cycle / 3 > this.stepCounts.length - 1) {
            this.cycle = 0;
         }

         ++this.jumpOffset;
         if(this.jumpOffset / 3 > this.grid[0].length - 1) {
            this.jumpOffset = 0;
         }
      }

      super.onTick();
   }

   public final void updateDying() {
      if(this.state == 4) {
         // When randomBelow(3) gives 1, a sound may be chosen and a few effects are queued at
         // random offsets from the sprite's middle height.
         if(MathUtil.randomBelow(3) == 1) {
            if(MathUtil.randomBelow(2) == 1) {
               Sound.soundId = 103;
            }

            int count = MathUtil.randomRange(1, 3);
            for(int i = 0; i < count; i++) {
               int offsetX = MathUtil.randomUpTo(20);
               int offsetY = MathUtil.randomUpTo(30);
               GameWorld.queueEffect(36, this.posX + offsetX, this.posY + offsetY - this.frameHeight / 2);
               if(MathUtil.randomBelow(3) == 1) {
                  GameWorld.queueEffect(9, this.posX + offsetX, this.posY + offsetY - this.frameHeight / 2);
               }
            }
         }

         // Fires once more than respawnSeconds - 1 whole seconds have passed since death; a negative
         // delay never fires.
         if(this.respawnSeconds >= 0 && (Game.currentTime - this.stateTime) / 1000L > (long)(this.respawnSeconds - 1)) {
            // Example: with respawnSeconds 3 this fires once 3000 ms have passed, as 3000/1000 = 3
            // > 2. Respawning also starts the opening and queues a spawn and an effect at the
            // body.
            this.respawn();
            this.exploding = true;
            this.flashTimer = 0;
            this.flashWidth = 10;
            GameWorld.queueSpawn(81, this.posX, this.posY - 20, 200, (short)0, (byte)0);
            GameWorld.queueEffect(39, this.posX, this.posY - this.frameHeight / 2);
         }
      } else if(this.health <= 0) {
         // First tick with no health: clamp it to 0, enter state 4 and stamp stateTime, which
         // starts the respawn clock above.
         this.health = 0;
         this.state = 4;
         this.resetHome();
         this.stateTime = Game.currentTime;
      }

   }
}
