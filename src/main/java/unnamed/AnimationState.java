/*
 * Drives a creature's timed animation. setState picks a state, and for some states a duration and
 * looping flag. advance is called once per tick: it sets the creature's animRow, animFrame and
 * step from creature.ticks, then increments ticks. Each state holds a wind-up pose, plays a short
 * frame run with setStep(1), and then returns the creature to state 0 with its row, offset and
 * frame cleared. advance never zeroes ticks, so every threshold compares against ticks as it
 * stands.
 */
package unnamed;

public final class AnimationState {
	private int state = 0;
	private boolean looping = false;
	private int duration;

	/**
	 * States 3, 4, 9 and 12 to 15 are timed by fixed tick counts in advance. An unlisted value
	 * keeps the previous duration, which advance's default branch then uses. Looping is cleared in
	 * every case.
	 */
	public final void setState(int state) {
		this.state = state;
		this.looping = false;

		switch (this.state) {
			case 0:
				this.duration = 4;
				return;
			case 1:
				this.duration = 6;
				return;
			case 2:
				this.duration = 12;
				return;
			case 3:
			case 4:
			case 9:
			case 12:
			case 13:
			case 14:
			case 15:
			default:
				break;
			case 5:
				this.duration = 8;
				return;
			case 6:
				this.duration = 30;
				this.looping = true;
				return;
			case 7:
				this.duration = 16;
				return;
			case 8:
				this.duration = 10;
				return;
			case 10:
				this.duration = 22;
				this.looping = true;
				return;
			case 11:
				this.duration = 11;
				this.looping = true;
				return;
			case 16:
				this.duration = 6;
				this.looping = true;
				return;
		}
	}

	public final void advance(Creature creature) {
		// The default branch serves states 0, 1, 2, 5 to 8, 10, 11, 16 and unlisted values. It
		// holds frame 4 until ticks reaches duration, then plays frames 4 to 7 over four ticks.
		// With duration 6, ticks 6 gives frame 6 - 2 = 4, ticks 9 gives 7, and ticks 10 ends the
		// animation. Looping swaps the two rows.
		switch (this.state) {
			default:
				if (creature.ticks < this.duration) {
					creature.animRow = 4;
					if (this.looping) {
						creature.animRow = 5;
					}

					creature.animFrame = 4;
					if (creature.animFrame > 4) {
						creature.animFrame = 4;
					}
				} else {
					creature.setStep(1);
					creature.animFrame = creature.ticks - (this.duration - 4);
					if (creature.ticks < this.duration + 4) {
						creature.animRow = 5;
						if (this.looping) {
							creature.animRow = 4;
						}
						break;
					}

					creature.state = 0;
					creature.animRow = 0;
					creature.animOffset = 0;
					creature.animFrame = 0;
				}
				break;
			// Holds the pose for 30 ticks without stepping, using row 5 for creature kind 3.
			case 9:
				if (creature.ticks < 30) {
					creature.animRow = 4;
					if (creature.kind == 3) {
						creature.animRow = 5;
					}
					creature.animFrame = 4;
				} else {
					creature.state = 0;
					creature.animRow = 0;
					creature.animOffset = 0;
					creature.animFrame = 0;
				}

				break;
			// Frames run ticks + 2, so ticks 2 to 5 show frames 4 to 7 before the end at ticks 6.
			case 3:
				if (creature.ticks < 2) {
					creature.animRow = 5;
					creature.animFrame = 4;
					break;
				} else {
					creature.setStep(1);
					creature.animFrame = creature.ticks + 2;
					if (creature.ticks < 6) {
						creature.animRow = 4;
						break;
					} else {
						creature.state = 0;
						creature.animRow = 0;
						creature.animOffset = 0;
						creature.animFrame = 0;
						break;
					}
				}
			// Frame equals ticks, so this run reaches frame 9 before ending at ticks 10.
			case 4:
				if (creature.ticks < 4) {
					creature.animRow = 4;
					creature.animFrame = 4;
				} else {
					creature.setStep(1);
					creature.animFrame = creature.ticks;
					if (creature.ticks < 10) {
						creature.animRow = 5;
						break;
					} else {
						creature.state = 0;
						creature.animRow = 0;
						creature.animOffset = 0;
						creature.animFrame = 0;
					}
				}
				break;
			case 12:
				if (creature.ticks >= 30) {
					creature.state = 0;
					creature.animRow = 0;
					creature.animOffset = 0;
					creature.animFrame = 0;
				}
				break;
			case 13:
				if (creature.ticks < 12) {
					creature.animRow = 5;
					creature.animFrame = 4;
				} else if (creature.ticks < 30) {
					// Ticks 12 and 13 show frames 4 and 5. From 14 to 29 the pose alternates each
					// tick, stepping on even ticks with frame 4 and showing frame 7 on odd ones.
					if (creature.ticks < 14) {
						creature.animFrame = creature.ticks - 8;
						creature.animRow = 4;
					} else if (creature.ticks % 2 == 0) {
						creature.setStep(1);
						creature.animFrame = 4;
						creature.animRow = 5;
					} else {
						creature.animFrame = 7;
						creature.animRow = 4;
					}
				} else {
					creature.state = 0;
					creature.animRow = 0;
					creature.animOffset = 0;
					creature.animFrame = 0;
				}
				break;
			case 14:
				// Kind 3 follows state 3's timing; other kinds follow state 4's but end at ticks
				// 8, after frame 7.
				if (creature.kind == 3) {
					if (creature.ticks < 2) {
						creature.animRow = 5;
						creature.animFrame = 4;
					} else {
						creature.setStep(1);
						creature.animFrame = creature.ticks + 2;
						if (creature.ticks < 6) {
							creature.animRow = 4;
						} else {
							creature.state = 0;
							creature.animRow = 0;
							creature.animOffset = 0;
							creature.animFrame = 0;
						}
					}
				} else if (creature.ticks < 4) {
					creature.animRow = 4;
					creature.animFrame = 4;
				} else {
					creature.setStep(1);
					creature.animFrame = creature.ticks;
					if (creature.ticks < 8) {
						creature.animRow = 5;
					} else {
						creature.state = 0;
						creature.animRow = 0;
						creature.animOffset = 0;
						creature.animFrame = 0;
					}
				}
				break;
			case 15:
				// Steps from ticks 12 while holding frame 4, then plays ticks - 22, so ticks 26 to
				// 29 give frames 4 to 7.
				if (creature.ticks < 26) {
					creature.animRow = 5;
					creature.animFrame = 4;
					if (creature.ticks >= 12) {
						creature.setStep(1);
					}
				} else if (creature.ticks < 30) {
					creature.animFrame = creature.ticks - 22;
					creature.animRow = 4;
					if (creature.animFrame > 7) {
						creature.animFrame = 7;
					}
				} else {
					creature.state = 0;
					creature.animRow = 0;
					creature.animOffset = 0;
					creature.animFrame = 0;
				}
				break;
		}
		creature.ticks++;
	}
}
