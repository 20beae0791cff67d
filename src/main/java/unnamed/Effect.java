package unnamed;

import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;

/** Reused generic RPG-style effects that are played on-top of other actors & app GUI. */
public final class Effect extends Animation2
{
	/** A list of particles emitted by the effect. */
	private ObjectList particles = new ObjectList();
	/** An additional debris elements list. */
	private ObjectList debris = new ObjectList();
	
	/** A generic counter / radius. */
	private int radius;
	/** Current angle in degrees. */
	private int angle;
	/** Used to track a single (head) particle. */
	private Particle head;
	/** Maximum number of particles added. */
	private int maxParticles = 0;
	/** Angle interval between each particle. */
	private int angleStep;
	
	/** Creates a new effect at the given position. */
	public Effect(int type, int x, int y)
	{
		// frame starts at -1 because update increments it before drawing, so the first drawn tick
		// is frame 0.
		frame = -1;
		this.effectType = type;
		posX = x; posY = y;
		
		switch (type)
		{
			case 26: // Jump!
				if (MathUtil.randomBelow(2) == 0)
				{
					sprite = new MapImage(90, 24, 14);
					duration = 80;
				}
				else
				{
					sprite = new MapImage(13, 24, 24);
					duration = 80;
				}
				lastFrame = -1;
				break;
			case 2: // Visit ring.
				sprite = new MapImage(18, 32, 32);
				duration = 4;
				break;
			case 3: // Rain.
				sprite = new MapImage(27, 32, 31);
				duration = 15;
				for (int i = 0; i < 7; i++)
				{
					Particle p = new Particle();
					p.x = x + MathUtil.randomOffset(22);
					p.y = y + MathUtil.randomOffset(8);
					p.age = MathUtil.randomBelow(sprite.frameCount);
					particles.add(p);
				}
				break;
			case 9:
				// When effects are disabled the effect is marked finished at once and no sprite is
				// created.
				if (Game.effectsDisabled)
				{
					finished = true;
					break;
				}
				sprite = new MapImage(56, 10, 10);
				duration = MathUtil.randomRange(11, 15);
				for (int i = 0, particleCount = MathUtil.randomRange(3, 7); i < particleCount; i++)
				{
					Particle p = new Particle();
					p.x = x + MathUtil.randomOffset(5);
					p.y = y + MathUtil.randomOffset(7);
					p.spriteIndex = MathUtil.randomBelow(sprite.frameCount);
					p.flip = MathUtil.randomBelow(2);
					p.dy = -MathUtil.randomRange(6, 9);
					p.dx = MathUtil.randomRange(1, 4);
					if (i % 2 == 0)
						p.dx = -p.dx;
					particles.add(p);
				}
				break;
			case 19: // Hit (fleck).
				if (Game.effectsDisabled)
				{
					finished = true;
					break;
				}
				sprite = new MapImage(28, 12, 12);
				// frameOffset picks one of two frame pairs of the sprite at random.
				frameOffset = MathUtil.randomBelow(2) == 0 ? 0 : 2;
				duration = 2;
				break;
			case 25: // Hit (Dark).
				sprite = new MapImage(86, 50, 26);
				lastFrame = -1;
				duration = 20;
				break;
			case 28: // Hit (Light).
				sprite = new MapImage(96, 53, 28);
				lastFrame = -1;
				duration = 20;
				break;
			case 27: // Slash (slash large).
			case 30: // Slash (spin slash).
				duration = 20;
				lastFrame = -1;
				if (type == 27)
					sprite = new MapImage(92, 16, 16);
				else if (type == 30)
					sprite = new MapImage(115, 16, 16);
				for (int i = 0; i < 3; i++)
				{
					Particle p = new Particle();
					p.x = x + MathUtil.randomOffset(3);
					p.y = y + MathUtil.randomOffset(3);
					if (MathUtil.randomBelow(2) == 0)
					{
						if (i % 2 == 0)
							p.dx = MathUtil.randomBelow(3);
						else
							p.dx = -MathUtil.randomBelow(3);
					}
					else
						p.dx = MathUtil.randomOffset(3);
					p.dy = -5;
					p.limit = MathUtil.randomRange(6, 12);
					p.spriteIndex = i;
					particles.add(p);
				}
				break;
			case 39: // Thunder effect.
				duration = 55;
				break;
				
			case 29: // Actor Death.
				sprite = new MapImage(105, 12, 11);
				duration = MathUtil.randomRange(11, 15);
				for (int i = 0, particleCount = MathUtil.randomRange(3, 6); i < particleCount; i++)
				{
					Particle p = new Particle();
					p.x = x + MathUtil.randomOffset(5);
					p.y = y + MathUtil.randomOffset(7);
					p.spriteIndex = MathUtil.randomBelow(sprite.frameCount);
					p.flip = MathUtil.randomBelow(2);
					p.dy = -MathUtil.randomRange(6, 9);
					p.dx = MathUtil.randomRange(1, 4);
					if (i % 2 == 0)
						p.dx = -p.dx;
					particles.add(p);
				}
				break;
			case 14: // Liver gibs.
			case 15: // Flesh gibs.
				if (Game.effectsDisabled)
				{
					finished = true;
					break;
				}
				
				// particleCount is declared in this case but also used by the fountain cases
				// below, which share the switch's scope.
				int particleCount = 0;
				if (type == 14)
				{
					sprite = new MapImage(1, 5, 5);
					particleCount = MathUtil.randomRange(7, 12);
				}
				else if (type == 15)
				{
					sprite = new MapImage(5, 7, 7);
					particleCount = MathUtil.randomRange(7, 12);
				}
				duration = 12;
				
				for (int i = 0; i < particleCount; i++)
				{
					Particle p = new Particle();
					p.x = x + MathUtil.randomOffset(4);
					p.y = y + MathUtil.randomOffset(5);
					p.spriteIndex = MathUtil.randomBelow(sprite.frameCount);
					p.dy = -MathUtil.randomRange(5, 9);
					p.dx = MathUtil.randomRange(0, 3);
					if (i % 2 == 0)
						p.dx = -p.dx;
					particles.add(p);
				}
					
				break;
			case 21: // Gold Fountain.
			case 33: // Gem Fountain.
				if (type == 33) // Gem fountain.
				{
					sprite = new MapImage(2, 9, 9);
					particleCount = 30;
					duration = 15;
				}
				else // Gold Fountain.
				{
					sprite = new MapImage(66, 5, 5);
					particleCount = 40;
					duration = 12;
				}
				for (int i = 0; i < particleCount; i++)
				{
					Particle p = new Particle();
					p.x = x + MathUtil.randomOffset(10);
					p.y = y - MathUtil.randomOffset(8);
					p.spriteIndex = MathUtil.randomBelow(sprite.frameCount);
					p.dy = -MathUtil.randomRange(3, 11);
					if (type == 33) // Gem fountain.
						p.dx = MathUtil.randomRange(0, 4);
					else // Gold fountain.
						p.dx = MathUtil.randomRange(0, 3);
					if (i % 2 == 0)
						p.dx = -p.dx;
					particles.add(p);
				}
				break;
			case 24: // Fire Bolt (Spell).
				sprite = new MapImage(12, 19, 13);
				lastFrame = -1;
				duration = 6;
				break;
			case 34: // Sage glyph.
				sprite = new MapImage(14, 32, 32);
				duration = 18;
				break;
			case 6: // Split.
				sprite = new MapImage(52, 50, 46);
				duration = 4;
				break;
			case 7: // Fade Out.
				sprite = new MapImage(54, 38, 38);
				duration = 4;
				break;
			case 0: // Fade Out (big).
				sprite = new MapImage(53, 62, 64);
				duration = 6;
				break;
			case 11: // Fade Out (tiny sprite).
				sprite = new MapImage(42, 24, 24);
				duration = 9;
				break;
			case 5: // Invisibility.
				sprite = new MapImage(51, 70, 70);
				duration = 6;
				break;
			case 1: // Dissolve.
				sprite = new MapImage(29, 40, 31);
				duration = 3;
				break;
			case 4: // Instant Kill.
			case 36: // Soul Grasp.
			case 35: // Door effect.
				sprite = new MapImage(4, 32, 32);
				duration = 5;
				if (type == 36)
					duration = 10;
				else if (type == 35)
				{
					sprite = new MapImage(122, 24, 40);
					duration = 6;
				}
				break;
			case 12: // Blood Splat.
				sprite = new MapImage(60, 30, 32);
				duration = 4;
				break;
			case 13: // Blood Trail.
				sprite = new MapImage(9, 14, 15);
				duration = 4;
				break;
				
			case 10: // Smoke Puff.
				sprite = new MapImage(58, 32, 32);
				duration = 4;
				break;
			case 32: // Spell cast (smoke effect).
				sprite2 = new MapImage(67, 59, 17);
				duration = 23;
				break;
			case 38: // Spell cast (genie rub).
				sprite = new MapImage(65, 42, 27);
				sprite2 = new MapImage(122, 24, 40);
				sprite3 = new MapImage(14, 32, 32);
				duration = 12;
				break;
		}
	}
	
	/** Creates a new effect bound to an origin point. */
	public Effect(int type, int x, int y, int originX, int originY, int maxParticles)
	{
		this.effectType = type;
		posX = x; posY = y;
		this.originX = originX;
		this.originY = originY;
		
		switch (type)
		{
			case 37: // Orb summon effect.
				sprite = new MapImage(7, 25, 25);
				sprite2 = new MapImage(2, 9, 9);
				duration = 100;
				radius = 40;
				angle = 0;
				this.maxParticles = maxParticles;
				// With 8 particles each new one is spawned 45 degrees further round; with none
				// (a level-0 card) no orb is spawned.
				this.angleStep = maxParticles > 0 ? 360 / maxParticles : 0;
				break;
			case 31: // Orbital summon effect.
				sprite = new MapImage(7, 25, 25);
				sprite2 = new MapImage(2, 9, 9);
				duration = 15;
				radius = Creature.distance(this.originX, this.originY, x, y);
				angle = MathUtil.angleOf(posX - this.originX, posY - this.originY);
				// Head positions are kept in thousandths of a pixel so the orbit can shrink
				// smoothly; they are divided by 1000 again when drawn.
				head = new Particle(this.originX * 1000, this.originY * 1000);
				head.baseX = this.originX * 1000;
				head.baseY = this.originY * 1000;
				head.age = angle;
				// Move away from origin (based on current angle vs originPos.
				head.dy = MathUtil.sin(MathUtil.normalizeAngle(head.age % 360)) * radius;
				head.dx = MathUtil.cos(MathUtil.normalizeAngle(head.age % 360)) * radius;
				head.frame = 0;
				break;
		}
	}
	
	/** Allow the particle effect to draw itself to the specified graphics device. */
	public final void render(ScaledGraphics g)
	{
		switch (effectType)
		{
			case 37: // Orb summon effect.
				for (int i = 0; i < particles.size(); i++)
				{
					Particle p = (Particle)particles.get(i);
					sprite.drawFrame((p.age / 2) % sprite.frameCount, p.x / 1000, p.y / 1000, 0, 3, g);
				}
				// Draw debris.
				for (int i = 0; i < debris.size(); i++)
				{
					Particle p = (Particle)debris.get(i);
					sprite2.drawFrame(p.age / 2, p.x, p.y, 0, 3, g);
				}
				break;
			case 31: // Orb Summon effect.
				for (int i = 0; i < particles.size(); i++)
				{
					Particle p = (Particle)particles.get(i);
					sprite2.drawFrame(p.age / 2, p.x, p.y, 0, 3, g);
				}
				if (radius > 5)
				{
					sprite.drawFrame(head.frame, 
							(head.baseX + head.dx) / 1000, (head.baseY + head.dy) / 1000,
							0, 3, g);
				}
				break;
			case 38: // Spell cast (genie rub).
				// For the first 6 ticks the rub and a reversed second sprite are drawn; after that
				// only the third sprite plays, offset 20 pixels up.
				if (frame < 6)
				{
					sprite.drawFrame(frame, posX, posY, 0, 3, g);
					sprite2.drawFrame(2 - frame / 2, posX, posY, 0, 33, g);
				}
				else
					sprite3.drawFrame(frame - 6, posX, posY - 20, 0, 3, g);
				break;
			case 32: // Spell cast (smoke effect).
				// The sprite rises two pixels per tick, passing the base position halfway through
				// the effect.
				sprite2.drawFrame(0, posX, posY - ((frame - (duration / 2)) << 1), 0, 3, g);
				break;
				
			case 11: // Fade Out (tiny sprite).
			case 0: // Fade Out (big).
			case 2: // Visit ring.
			case 5: // Invisibility.
			case 35: // Door effect.
			case 36: // Soul Grasp.
				sprite.drawFrame((frame / 2) % sprite.frameCount, posX, posY, 0, 3, g);
				break;
			case 6: // Split.
			case 7: // Fade Out.
			case 13: // Blood Trail.
			case 4: // Instant Kill.
			case 12: // Blood Splat.
			case 1: // Dissolve.
			case 10: // Smoke Puff.
				sprite.drawFrame(frame % sprite.frameCount, posX, posY, 0, 3, g);
				break;
			case 34: // Sage glyph.
				sprite.drawFrame((frame / 3) % sprite.frameCount, posX, posY, 0, 3, g);
				break;
			case 24: // Fire Bolt (Spell).
			{
				// Holds the first frame for three ticks, then plays the remaining frames once.
				int boltFrame = 0;
				// Ticks 0 to 3 show frame 0 and ticks 4 and 5 show frames 1 and 2; nothing is
				// drawn after that.
				if (frame > 3)
					boltFrame = frame - 3;
				if (boltFrame < 3)
					sprite.drawFrame(boltFrame, posX, posY, 0, 3, g);
				break;
			}
			case 19: // Hit (fleck).
				sprite.drawFrame(((frame % sprite.frameCount) + frameOffset), posX - sprite.width / 2, posY - sprite.height / 2, 0, 0, g);
				break;
			case 3: // Rain.
				for (int i = 0; i < particles.size(); i++)
				{
					Particle p = (Particle)particles.get(i);
					sprite.drawFrame(((p.age + frame) / 2) % sprite.frameCount, p.x, p.y, 0, 3, g);
				}
				break;
			case 29: // Actor Gibs.
			case 30: // Slash (spin slash).
			case 27: // Slash (slash large).
			case 9: // Sewer water burst.
				for (int i = 0; i < particles.size(); i++)
				{
					Particle p = (Particle)particles.get(i);
					sprite.drawFrame(p.spriteIndex, p.x, p.y, 0, 3, g);
				}
				break;
			case 25: // Hit (Dark).
			case 28: // Hit (Light).
				// The last three frames count down to 0, so the hit fades as it ends; before that
				// frame 2 is held.
				if (frame > duration)
					break;
				int cell = 0;
				if (frame > duration - 3)
					cell = duration - frame;
				else
					cell = 2;
				sprite.drawFrame(cell, posX, posY, 0, 3, g);
				break;
			case 26: // Jump!
				// The first two frames play, frame 2 is held until tick 76, then the sprite counts
				// back from frame 1 to 0 over the last four ticks.
				if (frame < 2)
					sprite.drawFrame(frame, posX, posY, 0, 3, g);
				else if (frame < 76)
					sprite.drawFrame(2, posX, posY, 0, 3, g);
				else if (frame < 80)
					sprite.drawFrame((79 - frame) / 2, posX, posY, 0, 3, g);
				break;
			case 14: // Liver gibs.
			case 15: // Flesh gibs.
			case 21: // Gold Fountain.
				for (int i = 0; i < particles.size(); i++)
				{
					Particle p = (Particle)particles.get(i);
					// After two thirds of the duration (8 ticks out of 12), particles showing frame
					// 0 switch to frame 3.
					if (frame < ((duration / 3) << 1))
						sprite.drawFrame(p.spriteIndex, p.x, p.y, 0, 3, g);
					else
						sprite.drawFrame(p.spriteIndex == 0 ? 3 : p.spriteIndex, p.x, p.y, 0, 3, g);
				}
				break;
			case 33: // Gem Fountain.
				for (int i = 0; i < particles.size(); i++)
				{
					Particle p = (Particle)particles.get(i);
					sprite.drawFrame((p.spriteIndex + p.age / 2) % sprite.frameCount, p.x, p.y, 0, 3, g);
				}
				break;
		}
	}
	

	/** Update method. */
	public final void update()
	{
		frame++;
		switch (effectType)
		{
			case 37: // Orb summon effect.
				// A particle is emitted every third tick until maxParticles is reached or tick 50
				// passes; filling up early jumps frame to 50 so the recall at tick 80 comes
				// sooner.
				if ((frame % 3 == 0) && (particles.size() < maxParticles) && (frame < 50))
				{
					Particle p = new Particle();
					// Particle positions are in thousandths of a pixel, matching the origin stored
					// in baseX and baseY.
					p.x = posX * 1000;
					p.y = posY * 1000;
					p.dx = MathUtil.cos(MathUtil.normalizeAngle(angle)) << 2;
					p.dy = MathUtil.sin(MathUtil.normalizeAngle(angle)) << 2;
					p.baseX = originX * 1000;
					p.baseY = originY * 1000;
					angle += angleStep;
					particles.add(p);
					if (particles.size() == maxParticles)
						frame = 50;
				}
				// At tick 80 every particle is aimed back at the origin, covering an eighth of the
				// distance per tick, and age is set to 100 so it is removed a few ticks later once
				// age passes 108.
				if (frame == 80)
				{
					for (int i = 0; i < particles.size(); i++)
					{
						Particle p = (Particle)particles.get(i);
						p.dx = (p.baseX - p.x) / 8;
						p.dy = (p.baseY - p.y) / 8;
						p.age = 100;
					}
				}
				for (int i = 0; i < particles.size(); i++)
				{
					Particle p = (Particle)particles.get(i);
					p.update();
					// A debris particle is left behind on every third tick of each orb's age, in
					// whole pixels.
					if (p.age % 3 == 0)
					{
						Particle c = new Particle();
						c.x = p.x / 1000 + MathUtil.randomRange(5, 12);
						c.y = p.y / 1000 + MathUtil.randomRange(5, 12);
						debris.add(c);
					}
					// Particles come to rest when their age reaches 10, which ends the first
					// outward burst.
					if (p.age == 10)
					{
						p.dx = p.dy = 0;
					}
					if (p.age > 108)
					{
						// The index is stepped back after each removal so that the next particle
						// is not skipped.
						particles.remove(p);
						i--;
					}
				}
				for (int i = 0; i < debris.size(); i++)
				{
					Particle p = (Particle)debris.get(i);
					p.age++;
					if ((p.age / 2) >= 4)
					{
						debris.remove(p);
						i--;
					}
				}
				// The follow-up events are queued only after the recall tick and once every
				// particle has gone, so they fire exactly once.
				if ((frame > 80) && (particles.size() == 0))
				{
					FusionScreen.queueEvent(32, originX, originY - 11);
					FusionScreen.queueEvent(33, originX, originY);
					FusionScreen.queueEvent(34, originX, originY);
					finished = true;
				}
				break;
			case 31: // Orbital summon effect.
				// Each trail particle lives for eight ticks: it is removed once age / 2
				// reaches 4.
				for (int i = 0; i < particles.size(); i++)
				{
					Particle p = (Particle)particles.get(i);
					p.age++;
					if ((p.age / 2) >= 4)
					{
						particles.remove(p);
						i--;
					}
				}
				head.frame = (frame / 2) % 2;
				if (frame > 4)
				{
					// The orbit shrinks until the radius reaches 4; once it has, no more trail
					// particles are added and the effect ends when the last one expires.
					if (radius > 4)
					{
						// The angle grows by 14 degrees every tick and by another 14 on even
						// ticks, while the radius drops by one on those even ticks, drawing an
						// inward spiral.
						head.age += 14;
						head.dy = MathUtil.sin(MathUtil.normalizeAngle(head.age % 360)) * radius;
						head.dx = MathUtil.cos(MathUtil.normalizeAngle(head.age % 360)) * radius;
						if (frame % 2 == 0)
						{
							radius--;
							head.age += 14;
						}
						Particle p = new Particle();
						// Trail particles are kept in whole pixels, unlike the head, and get one
						// pixel of random jitter.
						p.x = ((head.baseX + head.dx) / 1000) + MathUtil.randomRange(-1, 2);
						p.y = ((head.baseY + head.dy) / 1000) + MathUtil.randomRange(-1, 2);
						particles.add(p);
					}
					else if (particles.size() == 0)
					{
						finished = true;
					}
				}
				break;
			case 39: // Thunder effect.
				// About every other tick a spawn is queued at the effect position until the duration
				// runs out.
				if (MathUtil.randomBelow(2) == 0)
					GameWorld.queueSpawn(83, posX, posY, 400, (short)-1, (byte)0);
				if (frame >= duration)
					finished = true;
				break;
			case 38: // Spell cast (genie rub).
				if (frame >= duration)
					finished = true;
				break;
			case 32: // Spell cast (smoke effect).
				if (frame >= duration)
					finished = true;
				if (frame < duration / 2)
				{
					for (int i = 0; i < particles.size(); i++)
					{
						Particle p = (Particle)particles.get(i);
						if (MathUtil.randomBelow(3) == 0)
						{
							if (p.limit == 1)
								p.limit = 0;
							else
							{
								p.limit = 1;
								p.spriteIndex = MathUtil.randomBelow(4);
							}
						}
					}
				}
				break;
			case 35: // Door effect.
				if (frame >= duration)
					finished = true;
				break;
			case 36: // Soul Grasp.
				// The effect is queued on the first tick only.
				if (frame == 1)
					GameWorld.queueEffect(14, posX, posY);
				if (frame >= duration)
					finished = true;
				break;
			case 19: // Hit (fleck).
			case 6: // Split.
			case 34: // Sage glyph.
			case 2: // visit ring effect.
			case 24: // Fire Bolt (Spell).
			case 26: // Jump!
			case 25: // Hit (dark).
			case 28: // Hit (light).
			case 5: // Invisibility.
			case 10: // Smoke Puff.
			case 12: // Blood Splat.
			case 4: // Instant Kill.
			case 13: // Blood Trail.
			case 1: // Dissolve.
			case 11: // Fade Out (tiny sprite).
			case 0: // Fade Out (big).
			case 7: // Fade Out.
				if (frame >= duration)
					finished = true;
				break;
			case 30: // Slash (spin slash).
			case 27: // Slash (slash large).
				for (int i = 0; i < particles.size(); i++)
				{
					Particle p = (Particle)particles.get(i);
					p.age++;
					// A slash particle moves only until its age reaches its random limit,
					// while its vertical velocity keeps growing.
					if (p.age < p.limit)
					{
						p.x += p.dx;
						p.y += p.dy;
					}
					p.dy++;
				}
				if (frame > duration)
					finished = true;
				break;
			case 29: // Actor Gibs.
			case 14: // Liver gibs.
			case 15: // Flesh gibs.
			case 9: // Sewer water burst.
				for (int i = 0; i < particles.size(); i++)
				{
					Particle p = (Particle)particles.get(i);
					p.update();
					p.dy++;
					// On the final tick, particles resting on a blocked tile queue an effect there.
					if ((frame == duration) && (GameWorld.isTileBlocked(p.x, p.y)))
						GameWorld.queueEffect(19, p.x, p.y);
				}
				if (frame >= duration)
					finished = true;
				break;
			case 3: // Rain.
				for (int i = 0; i < particles.size(); i++)
				{
					Particle p = (Particle)particles.get(i);
					// On each tick a rain particle has a one-in-three chance of jumping to a new
					// random spot and animation phase.
					if (MathUtil.randomBelow(3) == 0)
					{
						p.x = posX + MathUtil.randomOffset(22);
						p.y = posY + MathUtil.randomOffset(8);
						p.age = MathUtil.randomBelow(sprite.frameCount);
					}
				}
				if (frame >= duration)
					finished = true;
				break;
			case 21: // Gold Fountain.
				for (int i = 0; i < particles.size(); i++)
				{
					Particle p = (Particle)particles.get(i);
					p.update();
					// Particles fall until they land, then stop moving.
					if (p.dy < 0)
						p.dy++;
					else
					{
						p.dy = 0;
						p.dx = 0;
					}
				}
				if (frame >= duration)
					finished = true;
				break;
			case 33: // Gem Fountain.
				for (int i = 0; i < particles.size(); i++)
				{
					Particle p = (Particle)particles.get(i);
					p.update();
					p.dy++;
				}
				if (frame >= duration)
					finished = true;
				break;
		}
	}
}
