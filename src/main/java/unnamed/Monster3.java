/*
 * Drives a walking monster whose frame table is chosen by sprite type, plus a special mode 2 shown
 * with a speech bubble. Each tick runs the superclass first, then a periodic id ping, the dying
 * check, the death lift, animation, movement and tile push, and the mode 2 countdowns. render
 * draws the bubble, body and background, then the frame that frames[state][facing][cycle] selects,
 * wrapping cycle when it runs past the row. Sizes are measured lazily on the first draw, so
 * frameHeight is -1 until the image loads.
 */
package unnamed;

import com.dorverio.knight.Bitmap;
import com.dorverio.knight.ScaledGraphics;

public final class Monster3 extends Monster2 {
   /**
    * While dead it rises by 3 per tick up to 11, lifting the bubble text.
    */
   private int jumpOffset = 0;
   // Frame sequences indexed by state, direction and step
   private int[][][] normalFrames = new int[][][]{{{0, 0, 1, 1, 2, 2}, {1, 1, 0, 0, 2, 2}, {2, 2, 0, 0, 1, 1}}, {{0, 0, 1, 1, 2, 2}, {1, 1, 0, 0, 2, 2}, {2, 2, 0, 0, 1, 1}}, {{2, 2, 2, 3, 3, 3}, {2, 2, 2, 3, 3, 3}, {2, 2, 2, 3, 3, 3}}, {{4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4}}, {{4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4}}};
   /**
    * Same layout as normalFrames, but with eight steps per row; used for type 5.
    */
   private int[][][] wideFrames = new int[][][]{{{0, 0, 1, 1, 0, 0, 2, 2}, {1, 1, 0, 0, 2, 2, 0, 0}, {2, 2, 0, 0, 1, 1, 0, 0}}, {{0, 0, 1, 1, 0, 0, 2, 2}, {1, 1, 0, 0, 2, 2, 0, 0}, {2, 2, 0, 0, 1, 1, 0, 0}}, {{2, 2, 2, 2, 3, 3, 3, 3}, {2, 2, 2, 2, 3, 3, 3, 3}, {2, 2, 2, 2, 3, 3, 3, 3}}, {{4, 4, 4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4, 4, 4}}, {{4, 4, 4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4, 4, 4}}};
   private int[][][] bossFrames = new int[][][]{{{0, 0, 1, 1, 2, 2}, {1, 1, 0, 0, 2, 2}, {2, 2, 0, 0, 1, 1}}, {{0, 0, 1, 1, 2, 2}, {1, 1, 0, 0, 2, 2}, {2, 2, 0, 0, 1, 1}}, {{2, 2, 2, 3, 3, 3}, {2, 2, 2, 3, 3, 3}, {2, 2, 2, 3, 3, 3}}, {{4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4}}, {{4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4}}};

   public Monster3(int id, int templateId, int type, String name, int x, int y, int health, int variant) {
      this.spriteType = type;
      this.kind = 1;
      this.id = id;
      this.templateId = templateId;
      this.posX = this.targetX = x;
      this.posY = this.targetY = y;
      this.name = name;
      this.health = this.maxHealth = health;
      this.variant = (byte)variant;
      this.facing = 0;
      this.tileSlowdown = 0;
      this.frameHeight = this.frameWidth = -1;
      this.scale = 5;
      this.speed = 4 - 1;
      this.attackRange = 70;
      this.moveCounter = 0;
      this.deathStep = -2;
      this.idleLimit = MathUtil.randomRange(60, 85);
      this.reachRange = 30;
      // The sprite type picks the frame table. Type 8 shares normalFrames but extends reachRange
      // from 30 to 80.
      switch(type) {
      case 3:
         this.frames = this.normalFrames;
         break;
      case 5:
         this.frames = this.wideFrames;
         break;
      case 8:
         this.frames = this.normalFrames;
         this.reachRange = 80;
         break;
      case 10:
         this.frames = this.bossFrames;
      }

      // Starts the five-second clock for the id ping in onTick.
      this.lastPing = Game.currentTime;
   }

   public final void render(ScaledGraphics g) {
      if(!this.hidden) {
         // In mode 2, once the bubble image is loaded, the shared text and bubble are drawn above
         // a living monster.
         if(this.mode == 2 && Creature.bubbleImage != null && this.state != 4) {
            ButtonBar.drawShadowText(g, Creature.text, this.posX, this.posY - this.shake - this.jumpOffset - this.frameHeight - 20 - 30, 2);
            g.drawImage(Creature.bubbleImage, this.posX, this.posY - this.shake - this.knockTimer - this.frameHeight - 20, 33);
         }

         this.drawBody(g);
         ImageEntry entry;
         if((entry = ImageCache.getMonsterImage((short)this.templateId)).image != null) {
            int stateIndex = this.state;
            // States beyond the table's five rows fall back to row 0.
            if(stateIndex > this.frames.length - 1) {
               stateIndex = 0;
            }

            // The frame table has three direction rows, so any facing above 2 reuses row 2; the
            // step wraps to 0 when it runs past that row's length.
            if(this.cycle > this.frames[stateIndex][this.facing > 2?2:this.facing].length - 1) {
               this.cycle = 0;
            }

            if(this.frameWidth < 0) {
               // Sizes are measured once, on the first draw after the image loads, because
               // frameWidth starts at -1; frameHeight is one of scale (5) equal slices of the
               // bitmap height.
               this.frameHeight = Bitmap.getHeight(entry.image.image) / this.scale;
               this.frameWidth = Bitmap.getWidth(entry.image.image);
            }

            g.drawImage(Creature.bubbleBackground, this.posX, this.posY - this.shake - this.jumpOffset, 3);
            // The table's frame number times frameHeight gives the source row; facings above 2 use
            // row 2's frames and pass transform 2.
            g.drawRegion(entry.image, 0, this.frameHeight * this.frames[stateIndex][this.facing > 2?2:this.facing][this.cycle], this.frameWidth, this.frameHeight, this.facing > 2?2:0, this.posX, this.posY - 8 - this.shake - this.knockTimer, 33);
         }

         this.drawOverlay(g);
      }
   }

   public final void onTick() {
      super.onTick();
      // Runs on every 20th frame when unlocked. Example: a 5999 ms gap gives 5 whole seconds and
      // waits, while 6000 ms gives 6 and sends the id.
      if(!this.locked && Game.frameCounter % 20 == 0 && (Game.currentTime - this.lastPing) / 1000L > 5L) {
         this.lastPing = Game.currentTime;
         PacketSender.getInstance().sendId((short)this.id);
      }

      this.updateDying();
      if(this.state == 4) {
         // Lift steps while dead: 3, 6, 9, then 11, where it holds.
         this.jumpOffset += 3;
         if(this.jumpOffset > 11) {
            this.jumpOffset = 11;
         }
      } else {
         this.jumpOffset = 0;
      }

      this.advanceCycle();
      // States 2, 3 and 4 do not move. An unblocked chaser moves horizontally while cooldown is
      // positive and picks a new target once it ends; all others move vertically.
      if(this.state != 4 && this.state != 3 && this.state != 2) {
         if(this.chasing && !this.blocked) {
            if(this.cooldown > 0) {
               this.moveHorizontally();
            } else {
               this.updateTarget();
            }
         } else {
            this.moveVertically();
         }
      }

      // The tile at the next step goes to applyPush along with tileSlowdown, which is 0 for this
      // class.
      int tile = Game.map.tileAt(this.posX + this.moveDx, this.posY + this.moveDy);
      this.applyPush(this.tileSlowdown, tile);
      if(this.mode == 2) {
         // Until a bubble image exists, a request is sent every 60 ticks.
         if(Creature.bubbleImage == null) {
            if(this.idleTimer > 0) {
               --this.idleTimer;
            }

            if(this.idleTimer <= 0) {
               PacketSender.getInstance().sendRequest((short)9999);
               this.idleTimer = 60;
            }
         }

         // A running attackCounter kills the monster when it reaches 0: state 4, health 0 and a
         // queued effect.
         if(this.attackCounter > 0) {
            --this.attackCounter;
            if(this.attackCounter == 0) {
               this.state = 4;
               this.health = 0;
               GameWorld.queueEffect(11, this.posX, this.posY);
            }
         }
      }

   }
}
