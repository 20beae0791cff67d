/*
 * Drives one creature's action against a target in three calls: init checks the actor and first
 * target and either starts at once or walks into reach, begin starts a postponed action, and
 * finish fires the action's messages when the actor's tick count reaches the hit time. Per-unit
 * values come from typeTable, animationStates, hitTicks, reaches, effectIds and slotTable, all
 * read through the unitType that init computes. The player alone also gets path-finding with a
 * step limit, server packets and a rally-point fallback. Every failure path clears the actor's
 * pendingAction, target and pendingTargets so no stale order remains.
 */
package unnamed;

import com.dorverio.knight.ObjectList;

final public class MoveAction extends GameTables {
   private Creature actor;
   private Creature target;
   private int unitType;
   private int playTime;
   private int actionType;
   private int duration;
   private ObjectList targets;
   /**
    * Stays -1 unless init sets it; a value above -1 selects the byte-list packet and the timed
    * queueSkillLife message in finish.
    */
   public byte effectRow = -1;

   /**
    * An empty or null list does nothing. The first AttackOrder names the main target, and an actor
    * or target in state 4 cancels the order instead of starting it.
    */
   final public void init(Creature actor, ObjectList targetList, int slot, byte fxType) {
      if(targetList != null && targetList.size() > 0) {
         this.effectRow = fxType;
         this.actor = actor;
         AttackOrder attackOrder = (AttackOrder)targetList.get(0);
         this.target = Creature.findByIdAndKind(attackOrder.id, attackOrder.kind);
         this.targets = targetList;
         if(this.actor != null && this.actor.state != 4 && this.target != null && this.target.state != 4) {
            // unitType joins the actor's type and the action slot, and keys every later table
            // lookup for this action.
            this.unitType = typeTable[this.actor.type][slot];
            this.actionType = slot;
            this.actor.pendingAction = slot;
            this.playTime = animationStates[this.unitType];
            this.duration = hitTicks[this.unitType];
            if(this.actor == GameWorld.player) {
               // The player's reach comes from lookupReach by slot, while other actors use the
               // per-unit-type reaches table.
               this.walkToward(lookupReach(slot));
            } else {
               this.walkToward(reaches[this.unitType]);
            }
         } else {
            this.actor.pendingAction = -1;
            this.actor.target = -1;
            this.actor.pendingTargets = null;
         }
      }
   }

   /**
    * Runs the same start-up steps as the in-range branch of walkToward: freezes the actor where it
    * stands, plays the animation, faces the target and plays the effect.
    */
   final public void begin() {
      if(this.actor != null && this.target != null) {
         this.actor.homeX = this.actor.posX;
         this.actor.homeY = this.actor.posY;
         this.actor.moveDx = 0;
         this.actor.moveDy = 0;
         this.actor.startAction();
         this.actor.animation.setState(this.playTime);
         this.actor.pendingAction = -1;
         // Unit type 53 always faces direction 1, whatever the target's position.
         if(this.unitType == 53) {
            this.actor.facing = 1;
         } else {
            this.actor.facing = directionBetween(this.actor, this.target);
         }

         this.playEffect();
      } else {
         this.actor.pendingAction = -1;
         this.actor.target = -1;
         this.actor.pendingTargets = null;
      }
   }

   /**
    * Acts only on the tick where actor.ticks equals the hit time from hitTicks; on any other tick
    * nothing happens.
    */
   final public void finish() {
      if(this.actor != null && this.target != null) {
         if(this.actor.ticks == this.duration) {
            if(this.actor == GameWorld.player) {
               // For the player the target list is rebuilt at hit time, and the packet form is
               // chosen by effectRow first, then by target kind 1 or 0; any other kind sends
               // nothing.
               this.targets = GameWorld.player.buildTargetList(this.actionType, this.target);
               if(this.effectRow > -1) {
                  PacketSender.getInstance().sendByteItemList((byte)this.actionType, this.target.kind, this.targets);
               } else if(this.target.kind == 1) {
                  PacketSender.getInstance().sendItemList(this.targets, (byte)this.actionType);
               } else if(this.target.kind == 0) {
                  PacketSender.getInstance().sendItemListAlt(this.targets, (byte)this.actionType);
               }
            }

            if(this.effectRow > -1) {
               // The timed message takes its byte from slotTable indexed by effectRow and action
               // type, so effectRow must be a valid row of that table.
               GameWorld.queueSkillLife(effectIds[this.unitType], this.actor.id, this.actor.kind, this.targets, (byte)slotTable[this.effectRow][this.actionType], 1250);
            } else {
               GameWorld.queueSkill(effectIds[this.unitType], this.actor.id, this.actor.kind, this.targets);
            }
         }
      } else {
         this.actor.pendingAction = -1;
         this.actor.target = -1;
         this.actor.pendingTargets = null;
      }
   }

   /**
    * Reach is measured to a point halfHeight/2 above the target's position. Inside the radius the
    * action starts at once; outside, the actor is sent to a walkable point just inside the radius.
    */
   private void walkToward(int radius) {
      int distance;
      if((distance = Creature.distance(this.actor.posX, this.actor.posY, this.target.posX, this.target.posY - this.target.halfHeight / 2)) <= radius) {
         this.actor.homeX = this.actor.posX;
         this.actor.homeY = this.actor.posY;
         this.actor.moveDx = 0;
         this.actor.moveDy = 0;
         this.actor.startAction();
         this.actor.animation.setState(this.playTime);
         this.actor.pendingAction = -1;
         if(this.unitType == 53) {
            this.actor.facing = 1;
         } else {
            this.actor.facing = directionBetween(this.actor, this.target);
         }

         this.playEffect();
      } else {
         // The search starts at the angle from the target toward the actor, so the first candidate
         // lies on the actor's side of the target.
         int angle = MathUtil.angleOf(this.actor.posX - this.target.posX, this.actor.posY - this.target.posY);
         int ox;
         int oy;
         int tile;

         // try up to 12 points on a circle around the target until a walkable one is found
         int attempts = 0;
            do {
            	// cos and sin are divided by 1000, so they return values scaled by 1000; the point
            	// lies radius-5 from the target, e.g. radius 50 with cos 1000 gives x+45.
            	ox = this.target.posX + (MathUtil.cos(MathUtil.toIndex(angle % 360)) * (radius - 5) / 1000);
            	oy = this.target.posY + (MathUtil.sin(MathUtil.toIndex(angle % 360)) * (radius - 5) / 1000);
            	tile = Game.map.tileAt(ox, oy);
               angle += MathUtil.randomOffset(90);
               // The count is checked before the tile test, so the thirteenth point is given up on
               // even when it is walkable.
               if (++attempts > 12) {
                  this.actor.pathData = null;
                  Game.showMessage(Codes.noPathFound);
                  this.actor.pendingAction = -1;
                  this.actor.target = -1;
                  this.actor.pendingTargets = null;
                  this.fallback();
                  return;
               }
            } while(tile == -1 || tile == 1);


         if(this.actor == GameWorld.player) {
            this.actor.homeX = this.actor.posX;
            this.actor.homeY = this.actor.posY;
            GameWorld.player.destX = 0;
            GameWorld.player.destY = 0;
            // The path runs from the chosen point's tile to the actor's tile with a limit of 12.
            this.actor.pathData = GameWorld.getInstance().findPath(ox / Config.tileSize, oy / Config.tileSize, this.actor.posX / Config.tileSize, this.actor.posY / Config.tileSize, 12);
            Hero.pathTargetX = -1;
            Hero.pathTargetY = -1;
            // With no path the actor heads straight for the point; a path longer than 12 steps
            // abandons the order and tries the fallback.
            if(this.actor.pathData == null) {
               this.actor.homeX = ox;
               this.actor.homeY = oy;
               this.actor.anchorX = ox;
               this.actor.anchorY = oy;
               this.actor.pathData = null;
            } else if(this.actor.pathData.length > 12) {
               this.actor.pathData = null;
               Game.showMessage(Codes.noPathFound);
               this.fallback();
               this.actor.pendingAction = -1;
               this.actor.target = -1;
               this.actor.pendingTargets = null;
            } else {
               this.actor.anchorX = ox;
               this.actor.anchorY = oy;
               GameWorld.player.destX = this.actor.anchorX;
               GameWorld.player.destY = this.actor.anchorY;
            }

            // Each new path is followed from its first step.
            this.actor.pathIndex = 0;
         } else {
            this.actor.homeX = ox;
            this.actor.anchorX = ox;
            this.actor.homeY = oy;
            this.actor.anchorY = oy;
         }

         // Kind 1 actors keep a single target id, others keep the whole target list.
         if(this.actor.kind == 1) {
            this.actor.target = this.target.id;
         } else {
            this.actor.pendingTargets = this.targets;
         }
      }

   }

   /**
    * Only for the player in movement mode 1: hides the target and paths toward the rally point
    * with a limit of 20, dropping any longer path.
    */
   private void fallback() {
      if(this.actor == GameWorld.player && Hero.movementMode == 1) {
         this.target.hidden = true;
         this.actor.homeX = this.actor.posX;
         this.actor.homeY = this.actor.posY;
         this.actor.destX = Hero.rallyX;
         this.actor.destY = Hero.rallyY;
         this.actor.pathData = GameWorld.getInstance().findPath(this.actor.destX / Config.tileSize, this.actor.destY / Config.tileSize, this.actor.posX / Config.tileSize, this.actor.posY / Config.tileSize, 20);
         Hero.pathTargetX = -1;
         Hero.pathTargetY = -1;
         if(this.actor.pathData != null && this.actor.pathData.length > 20) {
            this.actor.pathData = null;
         }
      }

   }

   /**
    * Unit types are grouped by shared values passed to queueSkillWithLife, e.g. types 5 and 21
    * give 400 and 0; type 53 alone uses message 29's neighbour 30, and unlisted types queue
    * nothing.
    */
   private void playEffect() {
      if(this.actor == GameWorld.player) {
         GameWorld.player.onUnitHit(this.unitType, this.actionType);
      }

      switch(this.unitType) {
      case 5:
      case 21:
         GameWorld.queueSkillWithLife(29, this.actor.id, this.actor.kind, this.targets, 400, 0);
         return;
      case 6:
      case 47:
      case 48:
         GameWorld.queueSkillWithLife(29, this.actor.id, this.actor.kind, this.targets, 600, 4);
         return;
      case 14:
      case 34:
         GameWorld.queueSkillWithLife(29, this.actor.id, this.actor.kind, this.targets, 600, 3);
         return;
      case 18:
      case 19:
         GameWorld.queueSkillWithLife(29, this.actor.id, this.actor.kind, this.targets, 300, 1);
         return;
      case 20:
      case 46:
         GameWorld.queueSkillWithLife(29, this.actor.id, this.actor.kind, this.targets, 300, 4);
         return;
      case 22:
      case 36:
      case 44:
         GameWorld.queueSkillWithLife(29, this.actor.id, this.actor.kind, this.targets, 300, 3);
         return;
      case 23:
      case 41:
         GameWorld.queueSkillWithLife(29, this.actor.id, this.actor.kind, this.targets, 300, 0);
         return;
      case 24:
      case 40:
         GameWorld.queueSkillWithLife(29, this.actor.id, this.actor.kind, this.targets, 400, 1);
         return;
      case 27:
      case 37:
         GameWorld.queueSkillWithLife(29, this.actor.id, this.actor.kind, this.targets, 400, 3);
         return;
      case 39:
      case 51:
         GameWorld.queueSkillWithLife(29, this.actor.id, this.actor.kind, this.targets, 400, 4);
         return;
      case 42:
      case 43:
         GameWorld.queueSkillWithLife(29, this.actor.id, this.actor.kind, this.targets, 600, 0);
         return;
      case 49:
      case 50:
      case 52:
         GameWorld.queueSkillWithLife(29, this.actor.id, this.actor.kind, this.targets, 400, 1);
         return;
      case 53:
         GameWorld.queueSkillWithLife(30, this.actor.id, this.actor.kind, this.targets, 600, 1);
         break;
      default:
         break;
      }

   }
}
