/*
 * Models a map monster on top of Creature. A static template list decides which unit class
 * spawnMonster creates, and each instance runs a state machine on state: 0 standing, 1 walking, 2
 * and 3 one-shot actions, 4 dying or dead. advanceCycle steps animation and timers, moveVertically
 * and moveHorizontally choose wandering or leash moves, and updateTarget chases and starts attacks
 * from queued AttackOrders. updateDying plays the knockback slide, marks death and respawns after
 * respawnSeconds. targetX and targetY serve as spawn point and leash centre, while the inherited
 * homeX and homeY are set here as the point to move toward.
 */
package unnamed;

import com.dorverio.knight.Bitmap;
import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;
import java.util.Hashtable;

public class Monster2 extends Creature {
	/**
	 * Frame table indexed by state, then facing clamped to 2, then animation step; advanceCycle
	 * wraps cycle at the length of the innermost array.
	 */
	int[][][] frames;
	int[] stepCounts;
	int[][] grid;
	public int idleLimit;
	public int templateId;
	/**
	 * Ticks counted while dead or dying in modes 3 and 4; past 1200 the monster is removed.
	 */
	private int idleTicks;
	/**
	 * Leash radius around targetX/targetY: outside it moveVertically steers back, and outside one
	 * and a half times it the monster walks or jumps straight there.
	 */
	public int attackRange;
	/**
	 * Distance from the next position to the target within which updateTarget stops chasing.
	 */
	public int reachRange;
	/**
	 * Counted down once per advanceCycle; updateTarget sets it to 20 on a random roll.
	 */
	public int cooldown;
	/**
	 * Spawn point and leash centre; respawn places the monster around it.
	 */
	public int targetX;
	public int targetY;
	/**
	 * Destination in modes 3 and 4, where the monster bursts and is removed.
	 */
	public int homeX2;
	public int homeY2;
	/**
	 * Knockback step added to the position each dying tick; bounceCount holds the shrinking bounce
	 * length and knockTimer the ticks left in the current bounce.
	 */
	private int knockX;
	private int knockY;
	int knockTimer;
	private int bounceCount;
	public static Hashtable monsterImages = new Hashtable();
	/**
	 * Searched in order by findTemplate; the first template with a matching id wins.
	 */
	public static ObjectList templates = new ObjectList();
	public int tileSlowdown;
	/**
	 * Dying ticks so far; once it reaches dyingDuration the unit is marked dead.
	 */
	private int dyingTimer;
	private int dyingDuration;
	/**
	 * Icon size cached by drawSprites; 0 until the first draw with a loaded image.
	 */
	private int drawWidth;
	private int drawHeight;
	/**
	 * Divisor of the image height that gives frameHeight.
	 */
	int scale;
	/**
	 * Time after lastTargetTime at which a queued order is attacked wherever the target stands.
	 */
	public int aggroDelay;
	public int attackCounter = 0;
	public long lastTargetTime;
	public ObjectList targets = null;
	public boolean dead, attackReady, chasing;
	/** Time of death (ms); respawnSeconds later the monster comes back. */
	public long stateTime, lastPing;
	/** Server-set behaviour: 2 shows the bubble, 3 and 4 walk home and burst, 5 stands still. */
	public int mode;
	/**
	 * decisionTimer counts ticks since the last walk or stand switch and is compared with
	 * idleLimit; stuckCount forces that many standing ticks; a negative respawnSeconds disables
	 * respawning.
	 */
	public int decisionTimer, stuckCount, respawnSeconds;
	/**
	 * A frameWidth below 0 means the frame size is not measured yet.
	 */
	public int frameWidth, frameHeight, spriteType, deathStep, moveCounter, idleTimer, flashTimer;
	/** The attack this monster answers its target with (AttackOrder.source). */
	public AttackOrder sourceRef;

	/**
	 * Categories 0, 1, 2, 4, 6 and 9 become BattleSprite, 3, 5, 8 and 10 Monster3, and 7 Bomber;
	 * any other category becomes a BattleSprite with category 0. An unknown template id spawns
	 * nothing.
	 */
	public static void spawnMonster(int monsterId, int posX, int posY, int templateId) {
		ItemTemplate template = findTemplate(templateId);
		if (template == null) {
			return;
		}
		switch (template.category) {
			case 0:
			case 1:
			case 2:
			case 4:
			case 6:
			case 9:
				GameWorld.addUnit(new BattleSprite(monsterId, template.id, template.category, template.name, posX, posY, template.hitPoints, template.spriteVariant));
				return;
			case 3:
			case 5:
			case 8:
			case 10:
				GameWorld.addUnit(new Monster3(monsterId, template.id, template.category, template.name, posX, posY, template.hitPoints, template.spriteVariant));
				return;
			case 7:
				GameWorld.addUnit(new Bomber(monsterId, template.id, template.category, template.name, posX, posY, template.hitPoints, template.spriteVariant));
				return;
		}
		GameWorld.addUnit(new BattleSprite(monsterId, template.id, 0, template.name, posX, posY, template.hitPoints, template.spriteVariant));
	}

	public final void drawSprites(ScaledGraphics graphics, int x, int y) {
		ImageEntry entry = ImageCache.getMonsterImage((short) this.templateId);
		if (entry.image != null) {
			if (this.drawWidth <= 0) {
				// The size is measured once. A 40×120 image with scale 3 gives frames 40 wide and
				// 40 high, later clipped to 26×26. Without a loaded image nothing is measured, so
				// the next call tries again.
				if (this.frameWidth < 0) {
					this.frameHeight = Bitmap.getHeight(entry.image.image) / this.scale;
					this.frameWidth = Bitmap.getWidth(entry.image.image);
				}
				this.drawWidth = this.frameWidth;
				this.drawHeight = this.frameHeight;
				// The icon is clipped to at most 26x26 pixels
				if (this.drawWidth > 26) {
					this.drawWidth = 26;
				}
				if (this.drawHeight > 26) {
					this.drawHeight = 26;
				}
			}
			// Takes the top drawWidth × drawHeight area centred horizontally in the frame; with
			// frameWidth 40 the source x is 20 - 13 = 7.
			graphics.drawRegion(entry.image, this.frameWidth / 2 - this.drawWidth / 2, 0, this.drawWidth, this.drawHeight, 0, x, y, 3);
		}
	}

	public void onTick() {
		// Death forces the dying state once; the state check keeps stateTime from being restamped
		// on every tick.
		if (this.dead && this.state != 4) {
			this.state = 4;
			this.stateTime = Game.currentTime;
		}
		super.onTick();
	}

	public final void advanceCycle() {
		this.cycle++;
		// Facings above 2 reuse the frames of facing 2. Past the last frame the step wraps to 0,
		// and the one-shot states 2 and 3 end there, returning to standing.
		if (this.cycle > this.frames[this.state][this.facing > 2 ? 2 : this.facing].length - 1) {
			this.cycle = 0;
			if (this.state == 3 || this.state == 2) {
				this.state = 0;
				this.moveDx = 0;
				this.moveDy = 0;
			}
		}
		// A walk with no motion left drops back to standing at its first frame.
		if (this.state == 1 && this.moveDx == 0 && this.moveDy == 0) {
			this.state = 0;
			this.cycle = 0;
		}
		if (this.cooldown > 0) {
			this.cooldown--;
		}
		// In modes 3 and 4 a dead or dying monster is removed after 1200 more advances.
		if ((this.dead || this.state == 4) && (this.mode == 3 || this.mode == 4)) {
			this.idleTicks++;
			if (this.idleTicks > 1200) {
				this.removed = true;
			}
		}
	}

	public static ItemTemplate findTemplate(int id) {
		for (int i = 0; i < templates.size(); i++) {
			ItemTemplate template = (ItemTemplate) templates.get(i);
			if (template.id == id) {
				return template;
			}
		}
		return null;
	}

	/**
	 * Mode 5 never moves. Modes 3 and 4 only walk to homeX2/homeY2 and burst there. Every other
	 * mode is held near targetX/targetY and otherwise wanders, with a different rhythm within 50
	 * pixels of the player.
	 */
	public final void moveVertically() {
		if (this.mode == 5) {
			return;
		}
		if (this.mode == 3 || this.mode == 4) {
			this.homeX = this.homeX2;
			this.homeY = this.homeY2;
			this.chooseDirection();
			// Arriving within half a tile with attackReady set bursts the monster: mode 3 queues
			// one effect 36 at mid-height, mode 4 three at random offsets, each with its own sound
			// id. Clearing attackReady and setting removed makes this happen once.
			if (Creature.distance(this.posX, this.posY, this.homeX, this.homeY) <= Config.tileSize / 2 && this.attackReady) {
				if (this.mode == 3) {
					GameWorld.queueEffect(36, this.posX, this.posY - this.frameHeight / 2);
					Sound.soundId = 103;
				} else if (this.mode == 4) {
					for (int i = 0; i < 3; i++) {
						int height = this.frameHeight;
						int width = this.frameWidth;
						// Frame sizes of 1 or less fall back to 40 for the spread; the base height
						// still uses frameHeight.
						if (this.frameHeight <= 1) {
							height = 40;
						}
						if (width <= 1) {
							width = 40;
						}
						GameWorld.queueEffect(36, this.posX + MathUtil.randomOffset(width / 2), this.posY - this.frameHeight / 2 + MathUtil.randomOffset(height / 2));
					}
					Sound.soundId = 110;
				}
				this.removed = true;
				this.attackReady = false;
				return;
			}
			return;
		}
		// With attackRange 40 this reacts beyond 60 pixels from targetX/targetY. If neither the
		// monster nor that point is on screen, it jumps there; otherwise it walks back.
		if (Creature.distance(this.posX, this.posY, this.targetX, this.targetY) > this.attackRange + this.attackRange / 2) {
			if (!Creature.inViewOf(this) && !Creature.inView(this.targetX, this.targetY, this.frameWidth, this.frameHeight)) {
				this.posX = this.targetX;
				this.posY = this.targetY;
				this.homeX = this.targetX;
				this.homeY = this.targetY;
				return;
			}
			this.homeX = this.targetX;
			this.homeY = this.targetY;
			this.chooseDirection();
			return;
		}
		// Inside the leash the same jump applies when both are off screen.
		if (!Creature.inViewOf(this) && !Creature.inView(this.targetX, this.targetY, this.frameWidth, this.frameHeight)) {
			this.posX = this.targetX;
			this.posY = this.targetY;
			this.homeX = this.targetX;
			this.homeY = this.targetY;
			return;
		}
		this.decisionTimer++;
		// A dying monster counts the timer but makes no move decision.
		if (this.state == 4) {
			return;
		}
		// stuckCount forces that many standing ticks before any new decision.
		if (this.stuckCount > 0) {
			this.decisionTimer = 0;
			this.state = 0;
			this.moveDx = 0;
			this.moveDy = 0;
			this.stuckCount--;
		} else if (Creature.distance(this.posX + this.moveDx, this.posY + this.moveDy, GameWorld.player.posX, GameWorld.player.posY) < 50) {
			if (this.state == 1) {
				if (this.decisionTimer > this.idleLimit / 2 || MathUtil.randomBelow(12) == 0 || Creature.distance(this.posX + this.moveDx, this.posY + this.moveDy, this.targetX, this.targetY) >= this.attackRange - this.speed) {
					this.decisionTimer = 0;
					this.state = 0;
					this.moveDx = 0;
					this.moveDy = 0;
					if (this.posX > GameWorld.player.posX) {
						this.facing = 2;
					} else {
						this.facing = 3;
					}
				}
			} else if (this.state == 0 || MathUtil.randomBelow(30) == 0) {
				this.moveDx = 0;
				this.moveDy = 0;
				if (this.decisionTimer > this.idleLimit) {
					this.decisionTimer = 0;
					this.state = 1;
					this.facing = MathUtil.randomBelow(4);
					this.startMove(this.speed - 2);
				}
				if (this.posX > GameWorld.player.posX) {
					this.facing = 2;
				} else {
					this.facing = 3;
				}
			}
		} else if (this.state == 1) {
			// Away from the player a walk ends after idleLimit, on a 1-in-16 roll, or at the leash
			// edge. Standing turns into a full-speed walk after half idleLimit or on a 1-in-12
			// roll.
			if (this.decisionTimer > this.idleLimit || MathUtil.randomBelow(16) == 0 || Creature.distance(this.posX + this.moveDx, this.posY + this.moveDy, this.targetX, this.targetY) >= this.attackRange - this.speed) {
				this.decisionTimer = 0;
				this.state = 0;
				this.moveDx = 0;
				this.moveDy = 0;
			}
		} else if (this.state == 0) {
			this.moveDx = 0;
			this.moveDy = 0;
			if (this.decisionTimer > this.idleLimit / 2 || MathUtil.randomBelow(12) == 0) {
				this.decisionTimer = 0;
				this.state = 1;
				this.facing = MathUtil.randomBelow(4);
				this.startMove(this.speed);
			}
		}
		// Outside attackRange the random direction is overridden. The monster faces along the
		// larger axis toward targetX/targetY: 2 when that point has smaller x, 3 larger x, 1
		// smaller y, 0 larger y. It then starts moving; an offset of 30 in x and -10 in y picks
		// facing 2.
		if (Creature.distance(this.posX, this.posY, this.targetX, this.targetY) > this.attackRange) {
			if (MathUtil.abs(this.posX - this.targetX) > MathUtil.abs(this.posY - this.targetY)) {
				if (this.posX > this.targetX) {
					this.facing = 2;
				} else {
					this.facing = 3;
				}
			} else if (this.posY > this.targetY) {
				this.facing = 1;
			} else {
				this.facing = 0;
			}
			this.startMove(this.speed);
		}
	}

	/**
	 * Wanders like the far-from-player case of moveVertically but without leash or jump, stepping
	 * through setStep. When a walk ends it faces its current target, looked up as kind 0, if one
	 * exists.
	 */
	public final void moveHorizontally() {
		if (this.mode == 5) {
			return;
		}
		this.decisionTimer++;
		if (this.state == 4) {
			return;
		}
		if (this.state == 1) {
			if (this.decisionTimer > this.idleLimit || MathUtil.randomBelow(16) == 0) {
				this.decisionTimer = 0;
				this.state = 0;
				this.moveDx = 0;
				this.moveDy = 0;
				Creature target = Creature.findByIdKind(this.target, (byte) 0);
				if (target != null) {
					if (this.posX > target.posX) {
						this.facing = 2;
					} else {
						this.facing = 3;
					}
				}
			}
		} else if (this.state == 0) {
			this.moveDx = 0;
			this.moveDy = 0;
			if (this.decisionTimer > this.idleLimit / 2 || MathUtil.randomBelow(12) == 0) {
				this.decisionTimer = 0;
				this.state = 1;
				this.facing = MathUtil.randomBelow(4);
				this.setStep(this.speed);
			}
		}
	}

	public final void updateTarget() {
		if (this.mode == 5) {
			return;
		}
		// A queued order takes priority. Once aggroDelay has passed since lastTargetTime, the
		// monster attacks the order's target wherever it is, tagging the order with sourceRef
		// before clearTargets reports it.
		if (this.targets != null && this.targets.size() > 0) {
			AttackOrder order = (AttackOrder) this.targets.get(0);
			if (Game.currentTime - this.lastTargetTime > this.aggroDelay) {
				this.target = order.targetId;
				order.source = this.sourceRef;
				this.startAction();
				this.clearTargets();
				return;
			}
			// Until then it chases. Home follows the target, an attack starts as soon as the next
			// position is within reachRange, and the monster moves only while home differs by 4 or
			// more pixels on an axis; a vanished target ends the chase.
			Creature target = Creature.findByIdKind(order.targetId, order.targetKind);
			if (target == null) {
				this.chasing = false;
			} else {
				this.homeX = target.posX;
				this.homeY = target.posY;
				if (Creature.distance(this.posX + this.moveDx, this.posY + this.moveDy, target.posX, target.posY) <= this.reachRange) {
					this.target = order.targetId;
					this.startAction();
					this.clearTargets();
				} else if (MathUtil.abs(this.posX - this.homeX) >= 4 || MathUtil.abs(this.posY - this.homeY) >= 4) {
					this.moveTowardHome();
				}
			}
		} else {
			// Without orders it tracks its current target as kind 0. Within reachRange it stops,
			// takes its own position as home and faces the target, and on a 1-in-30 roll sets
			// cooldown to 20.
			Creature target = Creature.findByIdKind(this.target, (byte) 0);
			if (target == null) {
				this.chasing = false;
			} else {
				this.homeX = target.posX;
				this.homeY = target.posY;
				if (Creature.distance(this.posX + this.moveDx, this.posY + this.moveDy, target.posX, target.posY) <= this.reachRange) {
					this.moveDx = 0;
					this.moveDy = 0;
					this.state = 0;
					this.homeX = this.posX;
					this.homeY = this.posY;
					if (MathUtil.randomBelow(30) == 0) {
						this.cooldown = 20;
					}
					if (this.posX > target.posX) {
						this.facing = 2;
					} else {
						this.facing = 3;
					}
				} else if (MathUtil.abs(this.posX - this.homeX) >= 4 || MathUtil.abs(this.posY - this.homeY) >= 4) {
					this.moveTowardHome();
				}
			}
		}
	}

	public final void respawn() {
		int attempts = 0;
		// spriteType 7 reappears exactly at the spawn point.
		if (this.spriteType == 7) {
			this.posX = this.targetX;
			this.posY = this.targetY;
		} else {
			// Pick a walkable tile near the spawn point; after 15 tries use the spawn point itself
			boolean valid;
			do {
				this.posX = this.targetX + MathUtil.randomOffset(48);
				this.posY = this.targetY + MathUtil.randomOffset(48);
				// Tile values 1 and -1 are rejected; after 15 misses the spawn point itself is
				// used, whatever its tile.
				int tile = Game.map.tileAt(this.posX, this.posY);
				valid = tile != 1 && tile != -1;
				if (++attempts > 15) {
					valid = true;
					this.posX = this.targetX;
					this.posY = this.targetY;
				}
			} while (!valid);
		}
		// Resets the chase, dying and knockback state so that updateDying and advanceCycle start
		// fresh; dyingDuration returns to 5 and health to maxHealth.
		this.chasing = false;
		this.resetHome();
		this.dyingTimer = 0;
		this.cooldown = 0;
		this.dyingDuration = 5;
		this.cycle = 0;
		this.state = 0;
		this.decisionTimer = 0;
		this.dead = false;
		this.knockX = 0;
		this.knockY = 0;
		this.health = this.maxHealth;
		this.effects.clear();
		this.bounceCount = 0;
		this.knockTimer = 0;
	}

	public void updateDying() {
		if (this.state == 4) {
			this.dyingTimer++;
			// Checked every tenth frame. A negative respawnSeconds never respawns; otherwise the
			// whole seconds since stateTime must exceed it, so 30 needs at least 31 seconds.
			if (Game.frameCounter % 10 == 0 && this.respawnSeconds >= 0 && this.dead && (Game.currentTime - this.stateTime) / 1000L > this.respawnSeconds) {
				this.respawn();
			}
			if (!this.dead) {
				// Slide by the knockback; the push weakens each time the bounce timer runs out
				this.posX += this.knockX;
				this.posY += this.knockY;
				// knockTimer 8 falls 8, 5, 2, -1. bounceCount 8 then gives a bounce of 6 (6, 3,
				// 0), then 4 (4, 1, -2), then 2 (2, -1). At bounceCount 2 no bounce follows, and
				// the step is halved each tick. Each renewal shrinks a knock component by 1 toward
				// zero while its size is above 1.
				if (this.knockTimer > 0) {
					this.knockTimer -= 3;
					if (this.knockTimer <= 0 && this.bounceCount > 2) {
						this.bounceCount -= 2;
						this.knockTimer = this.bounceCount;
						if (MathUtil.abs(this.knockX) > 1) {
							this.knockX -= this.knockX / MathUtil.abs(this.knockX);
						}
						if (MathUtil.abs(this.knockY) > 1) {
							this.knockY -= this.knockY / MathUtil.abs(this.knockY);
						}
					}
				} else {
					this.knockX >>= 1;
					this.knockY >>= 1;
				}
				// After dyingDuration dying ticks, effect 11 is queued a quarter of the frame
				// height up and the unit counts as dead, which lets the respawn check run.
				if (this.dyingTimer >= this.dyingDuration) {
					GameWorld.queueEffect(11, this.posX, this.posY - this.frameHeight / 4);
					this.dead = true;
				}
			}
		} else if (this.health <= 0) {
			this.health = 0;
			this.state = 4;
			this.stateTime = Game.currentTime;
			this.resetHome();
		}
	}

	/**
	 * Enters dying with a slide: knockTimer and bounceCount both start at knockTimer, and dead is
	 * cleared so updateDying moves the unit for dyingDuration ticks before marking it dead.
	 */
	public final void applyKnockback(int knockX, int knockY, int dyingDuration, int knockTimer) {
		this.stateTime = Game.currentTime;
		this.state = 4;
		this.moveDx = 0;
		this.moveDy = 0;
		this.knockX = knockX;
		this.knockY = knockY;
		this.knockTimer = knockTimer;
		this.bounceCount = knockTimer;
		this.dyingDuration = dyingDuration;
		this.dead = false;
	}

	public final void clearTargets() {
		// Only a non-empty list is cleared. If its first order has a source,
		// GameWorld.queueSkillMode receives the source's target id and kind, this unit's id and
		// the whole list before the list is dropped.
		if (this.targets != null && this.targets.size() > 0) {
			AttackOrder order = (AttackOrder) this.targets.get(0);
			if (order != null && order.source != null) {
				GameWorld.queueSkillMode(order.source.targetId, this.id, (byte) 1, this.targets, order.source.targetKind);
			}
			this.targets = null;
		}
	}

	public final void startAction() {
		// State 2 plays its frames once from the start; advanceCycle returns to standing at the
		// end.
		this.state = 2;
		this.stopMoving();
		this.cycle = 0;
	}

	/** Under the sprite: the shadow and the effects drawn behind the unit. */
	public final void drawBody(ScaledGraphics graphics) {
		graphics.drawImage(Creature.shadowSprite, this.posX + 1, this.posY + 1, 3);
		this.drawOverlays(graphics);
	}

	/** Over the sprite: the name tag and the effects drawn in front. */
	public final void drawOverlay(ScaledGraphics graphics) {
		this.drawOverlayAt(graphics, 0);
	}

	public final void drawOverlayAt(ScaledGraphics graphics, int style) {
		// Name and info are skipped only for the active unit when not in compact mode; effects are
		// drawn in every case.
		if (Game.compact || this != GameWorld.activeUnit) {
			this.drawInfo(graphics, style);
		}
		this.drawEffects(graphics);
	}
}
