package unnamed;

import com.dorverio.knight.ObjectList;

/**
 * Drives one creature's action against the first entry of a target list: init walks into range or
 * starts at once, begin starts the action, and finish reports the hit when the animation tick
 * reaches the stored duration.
 */
final public class MoveAction extends GameTables {
   private Creature actor;
   private Creature target;
   private int unitType;
   private int playTime;
   private int actionType;
   private int duration;
   private ObjectList targets;
   /**
    * Stays -1 unless init receives an fxType; any value above -1 switches finish to the byte-item
    * send and the timed message.
    */
   public byte userdata = -1;

   /**
    * Does nothing on a null or empty target list, so no field changes and an earlier action's
    * values stay in place.
    */
   final public void init(Creature creature, ObjectList targetList, int slot, byte fxType) {
      if(targetList != null && targetList.size() > 0) {
         this.userdata = fxType;
         this.actor = creature;
         AttackOrder attackOrder = (AttackOrder)targetList.get(0);
         this.target = Creature.findByIdAndKind(attackOrder.id, attackOrder.kind);
         this.targets = targetList;
         // State 4 on either side cancels the action and clears the actor's cooldown, target id
         // and pending targets.
         if(this.actor != null && this.actor.state != 4 && this.target != null && this.target.state != 4) {
            this.unitType = typeTable[this.actor.slotIndex][slot];
            this.actionType = slot;
            this.actor.actionCooldown = slot;
            this.playTime = groupSizes[this.unitType];
            this.duration = weights[this.unitType];
            if(this.actor == GameWorld.player) {
               // The player's reach comes from lookupHeight by slot, while other actors use the
               // per-unit-type delays table.
               this.walkToward(lookupHeight(slot));
            } else {
               this.walkToward(delays[this.unitType]);
            }
         } else {
            // Reached with a null actor too, since only the target list was checked, so this line
            // assumes findByIdAndKind and the caller never leave the actor null.
            this.actor.actionCooldown = -1;
            this.actor.targetId = -1;
            this.actor.pendingTargets = null;
         }
      }
   }

   final public void begin() {
      if(this.actor != null && this.target != null) {
         this.actor.moveTargetX = this.actor.posX;
         this.actor.moveTargetY = this.actor.posY;
         this.actor.speedX = 0;
         this.actor.speedY = 0;
         this.actor.startWander();
         this.actor.animation.play(this.playTime);
         this.actor.actionCooldown = -1;
         // Unit type 53 always faces direction 1 and never turns toward the target; playEffect
         // also gives it its own effect id.
         if(this.unitType == 53) {
            this.actor.direction = 1;
         } else {
            this.actor.direction = directionBetween(this.actor, this.target);
         }

         this.playEffect();
      } else {
         this.actor.actionCooldown = -1;
         this.actor.targetId = -1;
         this.actor.pendingTargets = null;
      }
   }

   final public void finish() {
      if(this.actor != null && this.target != null) {
         // The hit is reported only on the exact tick equal to duration, so a tick that skips past
         // that value never reports.
         if(this.actor.animationTick == this.duration) {
            if(this.actor == GameWorld.player) {
               // For the player the target list is rebuilt when the hit lands, so the packet and
               // message carry the list as it stands then, not the one from init.
               this.targets = GameWorld.player.buildTargetList(this.actionType, this.target);
               if(this.userdata > -1) {
                  PacketSender.getInstance().sendByteItemList((byte)this.actionType, this.target.kind, this.targets);
               } else if(this.target.kind == 1) {
                  PacketSender.getInstance().sendItemList(this.targets, (byte)this.actionType);
               } else if(this.target.kind == 0) {
                  PacketSender.getInstance().sendItemListAlt(this.targets, (byte)this.actionType);
               }
            }

            if(this.userdata > -1) {
               // The timed message takes its byte from slotTable indexed by userdata and action
               // type, so userdata must be a valid row of that table.
               GameWorld.queueTimedMessage(indexMap[this.unitType], this.actor.id, this.actor.kind, this.targets, (byte)slotTable[this.userdata][this.actionType], 1250);
            } else {
               GameWorld.queueMessage(indexMap[this.unitType], this.actor.id, this.actor.kind, this.targets);
            }
         }
      } else {
         this.actor.actionCooldown = -1;
         this.actor.targetId = -1;
         this.actor.pendingTargets = null;
      }
   }

   /**
    * Starts the action at once if the actor is within radius of a point a quarter of the target's
    * height above its base; otherwise picks a walkable spot on a circle around the target and
    * moves there.
    */
   private void walkToward(int radius) {
      int distance;
      if((distance = Creature.distance(this.actor.posX, this.actor.posY, this.target.posX, this.target.posY - this.target.height / 4)) <= radius) {
         this.actor.moveTargetX = this.actor.posX;
         this.actor.moveTargetY = this.actor.posY;
         this.actor.speedX = 0;
         this.actor.speedY = 0;
         this.actor.startWander();
         this.actor.animation.play(this.playTime);
         this.actor.actionCooldown = -1;
         if(this.unitType == 53) {
            this.actor.direction = 1;
         } else {
            this.actor.direction = directionBetween(this.actor, this.target);
         }

         this.playEffect();
      } else {
         // The first candidate lies on the side of the target that faces the actor, so the walk is
         // as short as possible.
         int angle = MathUtil.angleOf(this.actor.posX - this.target.posX, this.actor.posY - this.target.posY);
         int ox;
         int oy;
         int tile;

         // try up to 12 points on a circle around the target until a walkable one is found
         int attempts = 0;
            do {
            	// cos and sin are scaled by 1000, so dividing by 1000 gives pixels; the circle is
            	// 5 smaller than radius, so on arrival the distance test passes. For example,
            	// radius 60 and cos 707 give an x offset of 707 * 55 / 1000 = 38.
            	ox = this.target.posX + (MathUtil.cos(MathUtil.toIndex(angle % 360)) * (radius - 5) / 1000);
            	oy = this.target.posY + (MathUtil.sin(MathUtil.toIndex(angle % 360)) * (radius - 5) / 1000);
            	tile = GameState.map.tileAt(ox, oy);
               angle += MathUtil.randomOffset(90);
               // After 12 rejected points the action is cancelled and the fallback runs instead of
               // looping forever.
               if (++attempts > 12) {
                  this.actor.path = null;
                  GameState.showError(Strings.noPathFound);
                  this.actor.actionCooldown = -1;
                  this.actor.targetId = -1;
                  this.actor.pendingTargets = null;
                  this.fallback();
                  return;
               }
            } while(tile == -1 || tile == 1);


         if(this.actor == GameWorld.player) {
            this.actor.moveTargetX = this.actor.posX;
            this.actor.moveTargetY = this.actor.posY;
            GameWorld.player.moveDestX = 0;
            GameWorld.player.moveDestY = 0;
            // The path is searched from the goal tile back to the actor's tile with a limit of 12.
            this.actor.path = GameState.pathfinder.findPath(ox / Config.tileSize, oy / Config.tileSize, this.actor.posX / Config.tileSize, this.actor.posY / Config.tileSize, 12);
            Hero.pathGoalX = -1;
            Hero.pathGoalY = -1;
            // With no path the player moves straight toward the spot.
            if(this.actor.path == null) {
               this.actor.moveTargetX = ox;
               this.actor.moveTargetY = oy;
               this.actor.goalX = ox;
               this.actor.goalY = oy;
               this.actor.path = null;
            } else if(this.actor.path.length > 12) {
               this.actor.path = null;
               GameState.showError(Strings.noPathFound);
               this.fallback();
               this.actor.actionCooldown = -1;
               this.actor.targetId = -1;
               this.actor.pendingTargets = null;
            } else {
               this.actor.goalX = ox;
               this.actor.goalY = oy;
               GameWorld.player.moveDestX = this.actor.goalX;
               GameWorld.player.moveDestY = this.actor.goalY;
            }

            this.actor.pathCursor = 0;
         } else {
            this.actor.moveTargetX = ox;
            this.actor.goalX = ox;
            this.actor.moveTargetY = oy;
            this.actor.goalY = oy;
         }

         // Kind 1 actors keep only the target id; all others keep the whole target list for later.
         if(this.actor.kind == 1) {
            this.actor.targetId = this.target.id;
         } else {
            this.actor.pendingTargets = this.targets;
         }
      }

   }

   /**
    * Only in auto-battle mode for the player: hides the unreachable target and heads back to the
    * patrol point with a path limit of 20.
    */
   private void fallback() {
      if(this.actor == GameWorld.player && Hero.autoBattleMode == 1) {
         this.target.hidden = true;
         this.actor.moveTargetX = this.actor.posX;
         this.actor.moveTargetY = this.actor.posY;
         this.actor.moveDestX = Hero.patrolX;
         this.actor.moveDestY = Hero.patrolY;
         this.actor.path = GameState.pathfinder.findPath(this.actor.moveDestX / Config.tileSize, this.actor.moveDestY / Config.tileSize, this.actor.posX / Config.tileSize, this.actor.posY / Config.tileSize, 20);
         Hero.pathGoalX = -1;
         Hero.pathGoalY = -1;
         if(this.actor.path != null && this.actor.path.length > 20) {
            this.actor.path = null;
         }
      }

   }

   /**
    * The player's own hit hook runs first; then the unit type picks the delay and variant of
    * effect 29, or effect 30 for type 53. Types not listed queue no effect.
    */
   private void playEffect() {
      if(this.actor == GameWorld.player) {
         GameWorld.player.onUnitHit(this.unitType, this.actionType);
      }

      switch(this.unitType) {
      case 5:
      case 21:
         GameWorld.queueEffect(29, this.actor.id, this.actor.kind, this.targets, 400, 0);
         return;
      case 6:
      case 47:
      case 48:
         GameWorld.queueEffect(29, this.actor.id, this.actor.kind, this.targets, 600, 4);
         return;
      case 14:
      case 34:
         GameWorld.queueEffect(29, this.actor.id, this.actor.kind, this.targets, 600, 3);
         return;
      case 18:
      case 19:
         GameWorld.queueEffect(29, this.actor.id, this.actor.kind, this.targets, 300, 1);
         return;
      case 20:
      case 46:
         GameWorld.queueEffect(29, this.actor.id, this.actor.kind, this.targets, 300, 4);
         return;
      case 22:
      case 36:
      case 44:
         GameWorld.queueEffect(29, this.actor.id, this.actor.kind, this.targets, 300, 3);
         return;
      case 23:
      case 41:
         GameWorld.queueEffect(29, this.actor.id, this.actor.kind, this.targets, 300, 0);
         return;
      case 24:
      case 40:
         GameWorld.queueEffect(29, this.actor.id, this.actor.kind, this.targets, 400, 1);
         return;
      case 27:
      case 37:
         GameWorld.queueEffect(29, this.actor.id, this.actor.kind, this.targets, 400, 3);
         return;
      case 39:
      case 51:
         GameWorld.queueEffect(29, this.actor.id, this.actor.kind, this.targets, 400, 4);
         return;
      case 42:
      case 43:
         GameWorld.queueEffect(29, this.actor.id, this.actor.kind, this.targets, 600, 0);
         return;
      case 49:
      case 50:
      case 52:
         GameWorld.queueEffect(29, this.actor.id, this.actor.kind, this.targets, 400, 1);
         return;
      case 53:
         GameWorld.queueEffect(30, this.actor.id, this.actor.kind, this.targets, 600, 1);
         break;
      default:
         break;
      }

   }
}
