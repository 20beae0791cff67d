/*
 * Scrolls a vertical list of rows by keys, dragging and flicking, and activates the chosen row.
 * targetOffset is where the list should rest and stays within 0..maxOffset, while currentOffset is
 * what is drawn and eases toward it in fixed point. update runs once per frame: it applies flick
 * speed, eases, handles the step and fire keys, follows a held pointer, sorts a release into tap,
 * long hold or flick, and finally fires a pending activation after its countdown. selectedIndex -1
 * means nothing is selected, which any drag movement causes.
 */
package unnamed;

public final class SwipeScroller {

    private int width;
    private int rowHeight;
    private int height;
    private int itemCount;
    private int left;
    private int top;
    public int selectedIndex;
    /**
     * Where the list should rest, kept within 0..maxOffset; currentOffset can pass the bounds
     * while dragging and is eased back afterwards.
     */
    private int targetOffset;
    public int currentOffset;
    private int maxOffset;
    private int bounce;
    private int idleFrames;
    private int pendingCountdown;
    private int lastTouchY;
    private int[] touchHistory;
    private boolean touching;
    private boolean pressStoppedScroll;
    /**
     * Flick speed times 100, in pixels per frame.
     */
    private int velocity;
    private com.dorverio.knight.ObjectList entries;
    private Widget pendingEntry;
    private int delta;
    /**
     * Fixed-point remainder of the easing, in sixteenths of a pixel.
     */
    private int velocityAccumulator;

    public SwipeScroller(int left, int top, int width, int height, int rowHeight,
                         int itemCount, int maxOffset, int selectedIndex, com.dorverio.knight.ObjectList entries) {
        this.pendingEntry = null;
        this.touchHistory = new int[3];
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.rowHeight = rowHeight;
        this.itemCount = itemCount;
        this.selectedIndex = selectedIndex;
        this.maxOffset = maxOffset;
        this.entries = entries;
    }

    public final void update() {
        if (this.velocity != 0 && !this.touching) {
            // Moves the target by velocity/100 pixels and decays the speed by a tenth each frame
            // until it falls under 100, so a flick of 1000 moves 10, 9, 8 and so on. Within bounds
            // the drawn offset jumps with the target, while at a bound it is eased instead.
            this.targetOffset += this.velocity / 100;
            if (this.targetOffset < 0) {
                this.targetOffset = 0;
            } else if (this.targetOffset > this.maxOffset) {
                this.targetOffset = this.maxOffset;
            } else {
                this.currentOffset = this.targetOffset;
            }
            this.velocity = this.velocity * 9 / 10;
            if (this.velocity < 100 && this.velocity > -100) {
                this.velocity = 0;
            }
        }
        if (this.currentOffset != this.targetOffset && !this.touching) {
            // Adds four times the gap to the accumulator, moves by whole sixteenths and keeps the
            // low four bits. A gap of 40 moves 10 (a quarter), and a gap of -1 moves -1 and leaves
            // 12.
            this.delta = this.targetOffset - this.currentOffset << 2;
            this.velocityAccumulator += this.delta;
            this.currentOffset += this.velocityAccumulator >> 4;
            this.velocityAccumulator &= 15;
        }
        boolean moved = false;
        // Key slots 2 or 4 step up and 6 or 8 step down, wrapping at either end; both slots of a
        // pair are consumed so one press moves one row.
        if (Game.keyStates[2] || Game.keyStates[4]) {
            moved = true;
            this.selectedIndex--;
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.itemCount - 1;
            }
            Game.consumeKey(2);
            Game.consumeKey(4);
        } else if (Game.keyStates[8] || Game.keyStates[6]) {
            moved = true;
            this.selectedIndex++;
            if (this.selectedIndex > this.itemCount - 1) {
                this.selectedIndex = 0;
            }
            Game.consumeKey(6);
            Game.consumeKey(8);
        }
        if (moved) {
            // Centres the selected row: with rowHeight 30, height 120 and index 4 the target is
            // 150 - 60 = 90 before clamping. Landing on the first or last row snaps the drawn
            // offset too, so a wrap does not animate across the whole list.
            this.targetOffset = (this.selectedIndex + 1) * this.rowHeight - this.height / 2;
            if (this.targetOffset > this.maxOffset) {
                this.targetOffset = this.maxOffset;
            }
            if (this.targetOffset < 0) {
                this.targetOffset = 0;
            }
            if (this.selectedIndex == this.itemCount - 1 || this.selectedIndex == 0) {
                this.currentOffset = this.targetOffset;
            }
        }
        Widget entry;
        // The fire key activates the selected entry; an entry with an action is not dispatched
        // here, but pointer and keys are cleared either way.
        if (Game.keyPressed[5] && this.entries != null && (entry = (Widget) this.entries.get(this.selectedIndex)) != null) {
            if (entry.action == null) {
                if (entry.owner != null) {
                    entry.owner.onOwnerCommand(entry.kind, entry.variant);
                } else {
                    Game.activeScreen.onCommand(entry.kind, entry.variant);
                }
            }
            Game.clearPointer();
            Game.clearKeys();
        }
        if (Game.pointerHeld) {
            // A press starts a drag only inside the box. History is filled with the press y so the
            // first moves are measured from it, and pressStoppedScroll marks a press that stopped
            // a flick so it is never treated as a tap.
            if (!this.touching && Game.isPointerIn(this.left, this.top, this.width, this.height)) {
                for (int n = 0; n < this.touchHistory.length; n++) {
                    this.touchHistory[n] = Game.pointerY;
                }
                this.lastTouchY = Game.pointerY;
                this.touching = true;
                this.pressStoppedScroll = velocity != 0;
                this.velocity = 0;
            } else if (this.touching) {
                idleFrames++;
                // Holding for more than 5 frames at the press y selects the row under the pointer
                // once, as lastTouchY then becomes -1000. With target 90, pointer 150, top 100 and
                // rowHeight 30 this gives row 4.
                if (this.idleFrames > 5 && this.lastTouchY == Game.pointerY && !this.pressStoppedScroll) {
                    this.lastTouchY = -1000;
                    this.selectedIndex = (this.targetOffset + Game.pointerY - this.top) / this.rowHeight;
                }
                int delta;
                // delta is movement since the last frame, taken from history[0] (newest first);
                // any movement drops the selection.
                if ((delta = Game.pointerY - this.touchHistory[0]) != 0 && this.selectedIndex != -1) {
                    this.selectedIndex = -1;
                }
                for (int i = this.touchHistory.length - 1; i > 0; --i) {
                    this.touchHistory[i] = this.touchHistory[i - 1];
                }
                this.touchHistory[0] = Game.pointerY;
                this.targetOffset -= delta;
                if (this.targetOffset < 0) {
                    this.targetOffset = 0;
                }
                if (this.targetOffset > this.maxOffset) {
                    this.targetOffset = this.maxOffset;
                }
                // Past either bound the drawn offset follows at half speed, giving a stretch that
                // easing pulls back after release.
                if (this.currentOffset < 0 || this.currentOffset > this.maxOffset) {
                    delta /= 2;
                }
                this.currentOffset -= delta;
            }
        }
        if (Game.pointerReleased && this.touching) {
            int delta = Game.pointerY - this.touchHistory[0];
            Game.pointerReleased = false;
            // A tap moves under 20 pixels both since the last frame and since the press, and does
            // not stop a flick. It selects the row under the pointer and activates it 5 frames
            // later.
            if (MathUtil.abs(delta) < 20 && MathUtil.abs(Game.pointerY - this.lastTouchY) < 20 && !this.pressStoppedScroll) {
                this.velocity = 0;
                this.targetOffset = this.currentOffset;
                this.lastTouchY = -1000;
                this.selectedIndex = (this.targetOffset + Game.pointerY - this.top) / this.rowHeight;
                this.idleFrames = 0;
                this.pendingCountdown = 5;
            } else if (this.selectedIndex != -1 && this.idleFrames > 5) {
                this.idleFrames = 0;
                this.pendingCountdown = 1;
            } else if (this.selectedIndex == -1 && !this.pressStoppedScroll) {
                // An overscrolled release only sets the target to the bound, and easing brings the
                // drawn offset back.
                if (this.currentOffset < 0) {
                    this.targetOffset = 0;
                } else if (this.currentOffset > this.maxOffset) {
                    this.targetOffset = this.maxOffset;
                } else {
                    // The sum telescopes to pointerY minus history[2], the motion over the last
                    // three frames. Beyond ±10 pixels it becomes a full flick of speed 1000
                    // against the motion, otherwise none, so moving up 30 pixels scrolls toward
                    // maxOffset.
                    delta = Game.pointerY - this.touchHistory[0] + (this.touchHistory[0] - this.touchHistory[1]) + (this.touchHistory[1] - this.touchHistory[2]);
                    int flick;
                    if (delta > 10) {
                        flick = 10;
                    } else if (delta < -10) {
                        flick = -10;
                    } else {
                        flick = 0;
                    }
                    this.velocity = -flick * 100;
                }
            }
            this.touching = false;
            this.idleFrames = 0;
            Game.pointerReleased = false;
        }
        if (this.bounce != 0) {
            this.bounce >>= 1;
            if (this.bounce < 0) {
                this.bounce = 0;
            }
        }
        if (this.pendingCountdown > 0) {
            --this.pendingCountdown;
            // When the countdown ends with a selection, that row is dispatched as with the fire
            // key and Game.refreshPending is set; with no selection the wait simply ends.
            if (this.pendingCountdown == 0 && this.selectedIndex >= 0) {
                if (this.entries != null && (entry = (Widget) this.entries.get(this.selectedIndex)) != null) {
                    if (entry.action == null) {
                        if (entry.owner != null) {
                            entry.owner.onOwnerCommand(entry.kind, entry.variant);
                        } else {
                            Game.activeScreen.onCommand(entry.kind, entry.variant);
                        }
                    }
                    Game.clearPointer();
                    Game.clearPointer();
                }
                Game.clearPointer();
                Game.clearPointer();
                Game.refreshPending = true;
                Game.busy = false;
            }
        }
    }
}
