/*
 * Simulates weather particles stored in tenth-pixel world coordinates. The constructor picks a
 * sprite and a particle count scaled to the view. update moves each particle per tick and hands it
 * to resetParticle once it leaves the area around the view, and render draws those inside the view
 * after translating by the scene layer. Sideways motion adds a gust term from static intensity and
 * windSpeed, which updateWind changes and every effect shares. Type 4 keeps no particles and
 * queues world spawns instead. After finish() or the duration runs out, resetParticle removes
 * leaving particles, so the effect drains.
 */
package unnamed;

import com.dorverio.knight.Bitmap;
import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;

public final class WeatherEffect extends Animation2 {

	public byte type = 0;

	/**
	 * Particle count walked by update and render for types 0 to 3; for type 4 it is the spawn
	 * chance out of 250 per update.
	 */
	private int count = 0;

	private Bitmap sprite;
	// 1: Leaf
	// 3: Falling flowers
	// 2: Snow
	public ObjectList particles = new ObjectList();
	private int durationSec;
	private int startTime;
	/**
	 * Shared by every effect: intensity rests at 5 and rises in gusts, cooldown delays its decay,
	 * and windSpeed is set once when the class loads.
	 */
	private static int intensity = 5, cooldown, windSpeed = MathUtil.randomSign(2);

	public final void finish() {
		this.finished = true;
	}

	public WeatherEffect(byte effectType, boolean scattered, int particleCount, int durationSec) {
		this.durationSec = durationSec;
		this.startTime = (int) (Game.currentTime / 1000L);
		this.type = effectType;
		int divisor = 1;
		switch (effectType) {
			case 0:
				divisor = 1;// rain
				break;
			case 1:
				divisor = 3;
				this.sprite = Bitmap.load("/efleaf.png");
				break;
			case 2:
				divisor = 2;
				this.sprite = Bitmap.load("/efsnow.png");
				break;
			case 3:
				this.sprite = Bitmap.load("/efhoa.png");
				break;
			case 4:
				divisor = 12;
				break;
			case 5:
				this.finished = true;
				return;
		}
		if (particleCount > 0) {
			this.count = particleCount;
		} else if (particleCount == -1) {
			// The divisor thins the auto counts per effect type: rain uses 1, snow 2, leaf 3, type 4
			// uses 12, and type 3 keeps the initial 1. For a 240x320 view at -1 with divisor 1:
			// 76800 / 1600 = 48 particles.
			this.count = Game.viewWidth * Game.viewHeight / (divisor * 8 * 200);
		} else if (particleCount == -2) {
			this.count = Game.viewWidth * Game.viewHeight / (divisor * 6 * 200);
		} else if (particleCount == -3) {
			this.count = Game.viewWidth * Game.viewHeight / (divisor * 3 * 200);
		} else if (particleCount == -4) {
			this.count = Game.viewWidth * Game.viewHeight / (divisor * 2 * 200);
		} else {
			// Zero or any other negative count falls back to 10. The counts -1 to -4 grow denser:
			// -4 with divisor 1 gives 76800 / 400 = 192 particles on a 240x320 view.
			this.count = 10;
		}
		// type 4 spawns objects in update() instead of keeping particles
		if (this.type == 4) {
			return;
		}
		for (int i = 0; i < this.count; ++i) {
			Particle particle = null;
			if (scattered) {
				// Scattered particles start anywhere across twice the view width from one margin
				// left of the view, and up to two view heights above its top.
				particle = new Particle((Screen.sceneLayer.x - Game.marginX
						+ MathUtil.randomBelow(Game.viewWidth << 1)) * 10,
						(Screen.sceneLayer.y -
								(Game.viewHeight << 1) + MathUtil.randomBelow(Game.viewHeight << 1)) * 10);
			} else {
				particle = new Particle();
				this.resetParticle(particle);
			}
			// This overrides the layer resetParticle chose, so rain built here draws
			// randomBelow(4) rather than randomRange(1, 5).
			if (this.type == 2 || this.type == 3) {
				particle.layer = MathUtil.randomBelow(3);
			} else {
				particle.layer = MathUtil.randomBelow(4);
			}
			if (effectType == 5) {
				particle.dx = MathUtil.randomRange(2, 8);
				particle.dy = MathUtil.randomRange(2, 12);
			}
			particle.period = 16 + (MathUtil.randomBelow(3) << 2);
			particle.drift = MathUtil.randomRange(-1, 1);
			particle.phase = MathUtil.randomBelow(particle.period);
			particle.variant = MathUtil.randomBelow(2);

			if (this.type == 2) {
				particle.frame = (byte) MathUtil.randomBelow(6);
			} else if (this.type == 1) {
				particle.frame = (byte) MathUtil.randomBelow(4);
			} else {
				particle.frame = (byte) MathUtil.randomBelow(20);
			}
			this.particles.add(particle);
		}
	}

	public final void render(ScaledGraphics g) {
		Game.resetClip(g);
		// The translation lets particles be drawn at their world pixel positions, x / 10 and y /
		// 10.
		g.translate(-Screen.sceneLayer.x, -Screen.sceneLayer.y);

		switch (this.type) {
			case 0: // rain
				try {
					g.setColor(0xFFDDDDDD);
					for (int i = 0; i < this.count; ++i) {
						Particle p;
						// Only particles strictly inside the view's horizontal span and below its
						// top edge are drawn. Rain is a 1-pixel streak whose length grows with
						// layer.
						if ((p = (Particle) this.particles.get(i)).x / 10 > Screen.sceneLayer.x
								&& p.x / 10 < Screen.sceneLayer.x + Game.viewWidth) {
							if (p.y / 10 <= Screen.sceneLayer.y) {
								continue;
							}
							g.fillRect(p.x / 10, p.y / 10, 1, p.layer + 2);
						}
					}
				} catch (Exception exception) {
					exception.printStackTrace();
					return;
				}
				break;
			case 1:
				if (this.sprite != null) {
					for (int i = 0; i < this.count; ++i) {
						Particle p = (Particle) this.particles.get(i);
						if (p.x / 10 > Screen.sceneLayer.x && p.x / 10 < Screen.sceneLayer.x + Game.viewWidth) {
							if (p.y / 10 <= Screen.sceneLayer.y) {
								continue;
							}
							// Each frame a leaf may switch to another 16x10 tile from the vertical
							// strip.
							if (MathUtil.randomBelow(6) == 0) {
								p.frame = (byte) MathUtil.randomBelow(4);
							}
							g.drawRegion(this.sprite, 0, p.frame * 10, 16, 10, 0, p.x / 10, p.y / 10, 3);
						}
					}
					break;
				}
				break;
			case 2:// snow
				if (this.sprite != null) {
					for (int i = 0; i < this.count; ++i) {
						Particle p;
						if ((p = (Particle) this.particles.get(i)).x / 10 > Screen.sceneLayer.x
								&& p.x / 10 < Screen.sceneLayer.x + Game.viewWidth) {
							if (p.y / 10 <= Screen.sceneLayer.y) {
								continue;
							}
							g.drawRegion(this.sprite, 0, 7 * p.frame, 7, 7, 0, p.x / 10, p.y / 10, 3);
						}
					}
					break;
				}
				break;
			case 3:// falling flowers
				if (this.sprite != null) {
					for (int i = 0; i < this.count; ++i) {
						Particle p;
						if ((p = (Particle) this.particles.get(i)).x / 10 > Screen.sceneLayer.x
								&& p.x / 10 < Screen.sceneLayer.x + Game.viewWidth) {
							if (p.y / 10 <= Screen.sceneLayer.y) {
								continue;
							}
							int frame;
							// Layers 0 and 1 use fixed tiles 3 and 2. Layer 2 gives 1, which is
							// below 2, so it alternates between tiles 0 and 1 every 10 frames as
							// p.frame counts up and wraps at 20.
							if ((frame = 2 - p.layer + 1) < 2) {
								frame = p.frame / 10;
							}
							g.drawRegion(this.sprite, 0, frame * 10, 10, 10, 0, p.x / 10, p.y / 10, 3);
							p.frame = (byte) (p.frame + 1);
							if (p.frame >= 20) {
								p.frame = (byte) 0;
							}
						}
					}
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Rolls for a gust only when frameCounter % 6 is 3 and randomBelow(15) returns 0, and only
	 * while intensity rests at 5. A gust raises intensity by up to randomBelow(20) and sets a
	 * cooldown. Once the cooldown reaches 0, intensity drops by one every fourth frame until it is
	 * back at 5, which allows the next gust.
	 */
	public static void updateWind() {
		int roll = 1;
		if (Game.frameCounter % 6 == 3) {
			roll = MathUtil.randomBelow(15);
		}

		if (roll == 0 && intensity == 5) {
			intensity = 5 + MathUtil.randomBelow(20);
			cooldown = 50 + MathUtil.randomBelow(100);
		}

		if (cooldown  > 0) {
			--cooldown;
		}
		if (cooldown == 0 && intensity > 5) {
			if (Game.frameCounter % 4 == 2) {
				--intensity;
			}
		}
	}

	@Override
	public final void update() {
		// A durationSec of zero or less never times out. A finished effect still moves its
		// particles this tick.
		if (this.durationSec > 0 && Game.currentTime / 1000L - this.startTime > this.durationSec) {
			this.finished = true;
		}

		switch (this.type) {
			case 0: // rain
				for (int i = 0; i < this.count; ++i) {
					Particle p = (Particle) this.particles.get(i);
					// Fall speed grows with layer: layer 0 moves 15 + 9 = 24 tenths per tick and
					// layer 3 moves 60. Because << binds after +, drift is (4 - layer) * 2 plus
					// the gust term.
					p.y += (p.layer + 1) * 15 + (3 - p.layer) * 3;
					p.age++;
					p.x += (3 - p.layer + 1 << 1) + intensity * windSpeed;
					// The bottom limit lies (4 - layer) * 50 pixels above the lower margin, so
					// layer 0 is recycled 200 pixels before that edge and layer 3 only 50.
					if (p.y / 10 < Screen.sceneLayer.y - Game.marginY
							|| p.y / 10 > Screen.sceneLayer.y + (Game.viewHeight + Game.marginY)
									- (4 - p.layer) * 50
							|| p.x / 10 < Screen.sceneLayer.x - Game.marginX
							|| p.x / 10 > Screen.sceneLayer.x + Game.viewWidth + Game.marginX) {
						this.resetParticle(p);
					}
				}
				return;
			case 1:// leaf
				for (int i = 0; i < this.count; ++i) {
					Particle p = (Particle) this.particles.get(i);
					p.y += 15;
					p.x += p.drift * 10 + intensity * windSpeed;
					++p.phase;
					if (p.phase >= p.period) {
						p.phase = 0;
					}
					if (p.y / 10 < Screen.sceneLayer.y - Game.marginY
							|| p.y / 10 > Screen.sceneLayer.y + (Game.viewHeight + Game.marginY)
									- (4 - p.layer) * 50
							|| p.x / 10 < Screen.sceneLayer.x - Game.marginX
							|| p.x / 10 > Screen.sceneLayer.x + Game.viewWidth + Game.marginX) {
						this.resetParticle(p);
					}
				}
				return;
			case 2:// snow
				for (int i = 0; i < this.count; ++i) {
					Particle p = (Particle) this.particles.get(i);
					// Snow falls (layer + 4) * 3 tenths per tick, 12 at layer 0. An out-of-bounds
					// flake is recycled only when randomBelow(40) is 0, so flakes linger past the
					// limits for a while.
					p.y += (p.layer + 4) * 3;
					p.x += (p.layer + 1 << 1) + intensity * windSpeed;

					if ((p.y / 10 < Screen.sceneLayer.y - Game.marginY
							|| p.y / 10 > Screen.sceneLayer.y + (Game.viewHeight + Game.marginY)
									- (4 - p.layer) * 50
							|| p.x / 10 < Screen.sceneLayer.x - Game.marginX
							|| p.x / 10 > Screen.sceneLayer.x + Game.viewWidth + Game.marginX)
							&& MathUtil.randomBelow(40) == 0) {
						this.resetParticle(p);
					}
				}
				return;
			case 3:// fallen flowers
				for (int i = 0; i < this.count; ++i) {
					Particle p = (Particle) this.particles.get(i);
					p.y += (p.layer + 2) * 5;
					p.x += (p.layer + 1 << 1) + intensity * windSpeed;
					if (p.y / 10 < Screen.sceneLayer.y - Game.marginY
							|| p.y / 10 > Screen.sceneLayer.y + (Game.viewHeight + Game.marginY)
									- (4 - p.layer) * 50
							|| p.x / 10 < Screen.sceneLayer.x - Game.marginX
							|| p.x / 10 > Screen.sceneLayer.x + Game.viewWidth + Game.marginX) {
						this.resetParticle(p);
					}
				}
				return;
			case 4:
				if (MathUtil.randomBelow(250) < this.count) {
					GameWorld.queueSpawn(86, 0, 0, 0, (short) 0, (byte) MathUtil.randomRange(1, 3));
				}
				return;
			case 5:
				// Walks the live list and removes particles beyond the view plus margins. The i--
				// keeps the next element from being skipped after a removal. There is no
				// layer-based bottom limit here.
				for (int i = 0; i < this.particles.size(); ++i) {
					Particle p = (Particle) this.particles.get(i);
					p.y += p.dy;
					p.x += p.dx * windSpeed;
					if (p.y / 10 < Screen.sceneLayer.y - Game.marginY
							|| p.y / 10 > Screen.sceneLayer.y + (Game.viewHeight + Game.marginY)
							|| p.x / 10 < Screen.sceneLayer.x - Game.marginX
							|| p.x / 10 > Screen.sceneLayer.x + Game.viewWidth + Game.marginX) {
						this.particles.remove(p);
						i--;
					}
				}
				if (!(this.durationSec > 0 && Game.currentTime / 1000L - this.startTime > this.durationSec)
						&& !this.finished && MathUtil.randomBelow(350) < 0) {
					Particle p = new Particle();
					resetParticle(p);

					p.layer = MathUtil.randomBelow(4);
					p.period = 16 + (MathUtil.randomBelow(3) << 2);
					p.drift = MathUtil.randomRange(-1, 1);
					p.phase = MathUtil.randomBelow(p.period);
					p.variant = MathUtil.randomBelow(2);
					p.frame = (byte) MathUtil.randomBelow(20);
					p.dx = MathUtil.randomRange(2, 8);
					p.dy = MathUtil.randomRange(2, 12);
					this.particles.add(p);
				}
				return;
		}
	}

	private void resetParticle(Particle particle) {
		// Once the effect has finished, a particle is removed instead of recycled, and count
		// shrinks to match, so render and update cover fewer particles.
		if (this.finished) {
			this.particles.remove(particle);
			this.count = this.particles.size();
			if (this.particles.size() == 0) {
				return;
			}
		} else {
			if (this.type == 5) {
				particle.y = (Screen.sceneLayer.y - Game.marginY
						+ MathUtil.randomBelow(Game.viewHeight / 2)) * 10;
				// Type 5 restarts in the top half of the view. With positive windSpeed its x span
				// begins one margin left of the view; otherwise it begins one margin right of the
				// view's left edge.
				if (windSpeed > 0) {
					particle.x = (Screen.sceneLayer.x - Game.marginX
							+ MathUtil.randomBelow(Game.viewWidth)) * 10;
				} else {
					particle.x = (Screen.sceneLayer.x + Game.marginX
							+ MathUtil.randomBelow(Game.viewWidth)) * 10;
				}
				particle.variant = MathUtil.randomBelow(2);
				particle.dx = MathUtil.randomRange(2, 8);
				particle.dy = MathUtil.randomRange(2, 12);
			} else {
				// Other types restart anywhere across twice the view size, beginning one margin
				// above and to the left of the view.
				particle.y = (Screen.sceneLayer.y - Game.marginY
						+ MathUtil.randomBelow(Game.viewHeight << 1)) * 10;
				particle.x = (Screen.sceneLayer.x - Game.marginX
						+ MathUtil.randomBelow(Game.viewWidth << 1)) * 10;
			}

			if (this.type == 2 || this.type == 3) {
				particle.layer = MathUtil.randomBelow(3);
				return;
			}

			if (this.type == 0) {
				particle.layer = MathUtil.randomRange(1, 5);
				return;
			}

			particle.layer = MathUtil.randomBelow(4);
			return;
		}
	}

}
