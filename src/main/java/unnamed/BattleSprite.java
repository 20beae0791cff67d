/*
 * Sets up a battle monster with fixed speed, range and scale, picks a frame table by sprite type,
 * draws the current frame from its monster sheet, and on each tick pings the server, advances
 * animation and chooses how to move. Frame tables index as [state][facing column][cycle] and give
 * the sheet row to draw. render wraps the cycle that onTick's advanceCycle moves on, and works out
 * the frame size on the first render that has the image.
 */
package unnamed;

import com.dorverio.knight.Bitmap;
import com.dorverio.knight.ScaledGraphics;

public final class BattleSprite extends Monster2 {
   /**
    * Each entry is a sheet row from 0 to 4. render multiplies it by frameHeight, which is the
    * sheet height divided by scale 5. Row 0 of this table is all zeros, so state 0 holds sheet row
    * 0.
    */
   private int[][][] sprayFrames = new int[][][]{{new int[8], new int[8], new int[8]}, {{0, 0, 1, 1, 0, 0, 2, 2}, {1, 1, 0, 0, 2, 2, 0, 0}, {2, 2, 0, 0, 1, 1, 0, 0}}, {{2, 2, 2, 3, 3, 3}, {2, 2, 2, 3, 3, 3}, {2, 2, 2, 3, 3, 3}}, {{4, 4, 4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4, 4, 4}}, {{4, 4, 4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4, 4, 4}}};
   private int[][][] strikeFrames = new int[][][]{{new int[6], new int[6], new int[6]}, {{0, 0, 1, 1, 2, 2}, {1, 1, 0, 0, 2, 2}, {2, 2, 0, 0, 1, 1}}, {{2, 2, 2, 3, 3, 3}, {2, 2, 2, 3, 3, 3}, {2, 2, 2, 3, 3, 3}}, {{4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4}}, {{4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4}}};
   private int[][][] guardFrames = new int[][][]{{new int[6], new int[6], new int[6]}, {{1, 1, 1, 0, 0, 0}, {1, 1, 1, 0, 0, 0}, {1, 1, 1, 0, 0, 0}}, {{2, 2, 2, 3, 3, 3}, {2, 2, 2, 3, 3, 3}, {2, 2, 2, 3, 3, 3}}, {{4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4}}, {{4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4}}};

   public BattleSprite(int id, int templateId, int spriteType, String name, int targetX, int targetY, int health, int variant) {
      super.kind = 1;
      super.spriteType = spriteType;
      super.id = id;
      super.templateId = templateId;
      super.targetX = targetX;
      super.targetY = targetY;
      super.posX = targetX;
      super.posY = targetY;
      super.name = name;
      super.health = health;
      super.maxHealth = health;
      super.variant = (byte)variant;
      super.tileSlowdown = 1;
      super.facing = 0;
      super.scale = 5;
      // -1 marks the frame size as unknown; render fills both values from the image once it has
      // loaded.
      super.frameHeight = -1;
      super.frameWidth = -1;
      super.speed = 3;
      super.attackRange = 60;
      this.idleLimit = MathUtil.randomRange(50, 70);
      this.reachRange = 30;
      this.moveCounter = 0;
      this.deathStep = -2;
      // Types 4 and 9 pass tileSlowdown 0 to the tile push in onTick, and types 6 and 9 reach 80
      // instead of 30. Types with no case of their own set no frame table here.
      switch(spriteType) {
      case 0:
         this.frames = this.strikeFrames;
         break;
      case 1:
         this.frames = this.guardFrames;
         break;
      case 2:
         this.frames = this.sprayFrames;
         break;
      case 3:
      case 5:
      case 7:
      case 8:
      default:
         break;
      case 4:
         super.tileSlowdown = 0;
         this.frames = this.strikeFrames;
         break;
      case 6:
         this.reachRange = 80;
         this.frames = this.strikeFrames;
         break;
      case 9:
         super.tileSlowdown = 0;
         this.frames = this.strikeFrames;
         this.reachRange = 80;
      }

      // Starting the ping clock now means the first server ping waits the full gap instead of
      // firing on the first tick.
      this.lastPing = Game.currentTime;
   }

   public final void render(ScaledGraphics g) {
      if(!super.dead) {
         super.drawBody(g);
         ImageEntry entry;
         if((entry = ImageCache.getMonsterImage((short)super.templateId)).image != null) {
            if(super.frameWidth < 0) {
               super.frameHeight = Bitmap.getHeight(entry.image.image) / super.scale;
               super.frameWidth = Bitmap.getWidth(entry.image.image);
            }

            // States past the last table row fall back to row 0. Facings above 2 share column 2
            // and are drawn with transform 2 instead of 0.
            int animRow = super.state;
            if(super.state > super.frames.length - 1) {
               animRow = 0;
            }

            // A cycle past the end of its row restarts; for example, cycle 6 on a six-step strike
            // row becomes 0.
            if(super.cycle > super.frames[animRow][super.facing > 2?2:super.facing].length - 1) {
               super.cycle = 0;
            }

            g.drawRegion(entry.image, 0, super.frames[animRow][super.facing > 2?2:super.facing][super.cycle] * super.frameHeight, super.frameWidth, super.frameHeight, super.facing > 2?2:0, super.posX, super.posY - super.shake + super.offsetY - super.knockTimer, 33);
            // The selector strip has 28 by 17 cells. frameCounter/2%2 toggles between two cells
            // every two frames, and non-zero states use cells 2 and 3 instead of 0 and 1.
            if(super.blocked && super.shake == 0) {
               g.drawRegion(Creature.selectorSprite, 0, (animRow != 0?2:0) * 17 + Game.frameCounter / 2 % 2 * 17, 28, 17, 0, super.posX + 1, super.posY + super.offsetY - 4, 3);
            }
         }

         super.drawOverlay(g);
      }
   }

   public final void onTick() {
      super.onTick();
      // asks the server about this sprite again once more than five seconds have passed
      if(!super.locked && Game.frameCounter % 20 == 0 && (Game.currentTime - super.lastPing) / 1000L > 5L) {
         // Elapsed milliseconds are cut down to whole seconds, so 5999 ms gives 5 and waits, while
         // 6000 ms sends.
         super.lastPing = Game.currentTime;
         PacketSender.getInstance().sendId((short)super.id);
      }

      this.updateDying();
      this.advanceCycle();
      // States 2, 3 and 4 take no movement step. Otherwise, a chasing sprite that is not blocked
      // moves horizontally while cooldown is positive and picks a new target once it is not. Any
      // other sprite moves vertically.
      if(super.state != 4 && super.state != 3 && super.state != 2) {
         if(super.chasing && !super.blocked) {
            if(super.cooldown > 0) {
               this.moveHorizontally();
            } else {
               this.updateTarget();
            }
         } else {
            this.moveVertically();
         }
      }

      // The tile checked is at the position plus the current move step, so the push reacts to
      // where the sprite is heading.
      int tile = Game.map.tileAt(super.posX + super.moveDx, super.posY + super.moveDy);
      this.applyPush(super.tileSlowdown, tile);
   }
}
