package unnamed;

public final class SwipeScroller {

    private int originX;
    private int itemSpacing;
    private int viewWidth;
    private int itemCount;
    private int startX;
    private int startY;
    public int selectedIndex;
    private int targetOffset;
    public int currentOffset;
    private int maxOffset;
    private int bounce;
    private int idleFrames;
    private int pendingCountdown;
    private int lastTouchX;
    private int[] touchHistory;
    private boolean touching;
    private boolean flicked;
    private int velocity;
    private com.dorverio.knight.ObjectList iconSource;
    private Widget pendingEntry;
    private int delta;
    private int velocityAccumulator;

    public SwipeScroller(int startX, int startY, int originX, int viewWidth, int itemSpacing,
                         int itemCount, int maxOffset, int selectedIndex, com.dorverio.knight.ObjectList iconSource) {
        this.pendingEntry = null;
        this.touchHistory = new int[3];
        this.startX = startX;
        this.startY = startY;
        this.originX = originX;
        this.viewWidth = viewWidth;
        this.itemSpacing = itemSpacing;
        this.itemCount = itemCount;
        this.selectedIndex = selectedIndex;
        this.maxOffset = maxOffset;
        this.iconSource = iconSource;
    }

    public final void update() {
        if (this.velocity != 0 && !this.touching) {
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
            this.delta = this.targetOffset - this.currentOffset << 2;
            this.velocityAccumulator += this.delta;
            this.currentOffset += this.velocityAccumulator >> 4;
            this.velocityAccumulator &= 15;
        }
        boolean moved = false;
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
            this.targetOffset = (this.selectedIndex + 1) * this.itemSpacing - this.viewWidth / 2;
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
        if (Game.keyPressed[5] && this.iconSource != null && (entry = (Widget) this.iconSource.get(this.selectedIndex)) != null) {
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
            if (!this.touching && Game.isPointerIn(this.startX, this.startY, this.originX, this.viewWidth)) {
                for (int n = 0; n < this.touchHistory.length; n++) {
                    this.touchHistory[n] = Game.pointerY;
                }
                this.lastTouchX = Game.pointerY;
                this.touching = true;
                this.flicked = velocity != 0;
                this.velocity = 0;
            } else if (this.touching) {
                idleFrames++;
                if (this.idleFrames > 5 && this.lastTouchX == Game.pointerY && !this.flicked) {
                    this.lastTouchX = -1000;
                    this.selectedIndex = (this.targetOffset + Game.pointerY - this.startY) / this.itemSpacing;
                }
                int delta;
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
                if (this.currentOffset < 0 || this.currentOffset > this.maxOffset) {
                    delta /= 2;
                }
                this.currentOffset -= delta;
            }
        }
        if (Game.pointerReleased && this.touching) {
            int delta = Game.pointerY - this.touchHistory[0];
            Game.pointerReleased = false;
            if (MathUtil.abs(delta) < 20 && MathUtil.abs(Game.pointerY - this.lastTouchX) < 20 && !this.flicked) {
                this.velocity = 0;
                this.targetOffset = this.currentOffset;
                this.lastTouchX = -1000;
                this.selectedIndex = (this.targetOffset + Game.pointerY - this.startY) / this.itemSpacing;
                this.idleFrames = 0;
                this.pendingCountdown = 5;
            } else if (this.selectedIndex != -1 && this.idleFrames > 5) {
                this.idleFrames = 0;
                this.pendingCountdown = 1;
            } else if (this.selectedIndex == -1 && !this.flicked) {
                if (this.currentOffset < 0) {
                    this.targetOffset = 0;
                } else if (this.currentOffset > this.maxOffset) {
                    this.targetOffset = this.maxOffset;
                } else {
                    delta = Game.pointerY - this.touchHistory[0] + (this.touchHistory[0] - this.touchHistory[1]) + (this.touchHistory[1] - this.touchHistory[2]);
                    int absDelta;
                    if (delta > 10) {
                        absDelta = 10;
                    } else if (delta < -10) {
                        absDelta = -10;
                    } else {
                        absDelta = 0;
                    }
                    this.velocity = -absDelta * 100;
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
            if (this.pendingCountdown == 0 && this.selectedIndex >= 0) {
                if (this.iconSource != null && (entry = (Widget) this.iconSource.get(this.selectedIndex)) != null) {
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
