/*
 * Plays the intro texts one step at a time. nextStep wraps the text for the current index, and
 * onTick scrolls it upward inside a 180-pixel band centred vertically on the screen. Once the text
 * has scrolled past, onTick calls nextStep again to load the next one. After the last step,
 * nextStep activates the game world, recentres the view and starts each active quest.
 */
package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ScaledGraphics;

public final class ScrollingTextScreen extends Screen {
    private String[] lines;
    private int totalHeight;
    private int scrollOffset;
    private int stepIndex;
    private int scrollStep;
    private TextScroller animation;
    private int[] stepModes;

    public ScrollingTextScreen() {
        this.stepIndex = 0;
        this.animation = new TextScroller();
        this.stepModes = new int[2];
    }

    public final void nextStep() {
        // Completion comes once stepIndex reaches the length of stepModes. The index is reset to
        // 0, so a later call starts again from the first text.
        if (this.stepIndex >= this.stepModes.length) {
            GameWorld.getInstance().activate();
            Game.viewY = Game.centerY;
            this.stepIndex = 0;
            if (Quest.activeQuests != null) {
                for (int i = 0; i < Quest.activeQuests.size(); i++) {
                    Quest quest = (Quest) Quest.activeQuests.elementAt(i);
                    quest.start();
                    GameWorld.player.facing = 1;
                }
                return;
            }
            return;
        }
        // Wrap width is 220 unless the screen is narrower, in which case it is the width minus 10:
        // a 200-pixel screen gives 190.
        int maxWidth = 220;
        if (maxWidth > Game.screenWidth) {
            maxWidth = Game.screenWidth - 10;
        }
        if (this.stepModes[this.stepIndex] == 0) {
            this.lines = Drawing.regular.wrap(Codes.introTexts[this.stepIndex], maxWidth);
            // Scroll distance is the text height plus the band's 180, so the last line leaves the
            // band. With lineHeight 12 and 5 lines, that is 240 pixels at one per tick, while text
            // of fewer than four lines moves two per tick.
            this.totalHeight = Game.lineHeight * this.lines.length + 180;
            this.scrollStep = 1;
            if (this.lines.length < 4) {
                this.scrollStep = 2;
            }
        } else {
            this.animation.start(Codes.introTexts[this.stepIndex], 0, Game.centerX - (maxWidth / 2), Game.centerY, 220, Drawing.regular);
        }
        this.stepIndex++;
    }

    public final void render(ScaledGraphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        g.setClip(0, Game.centerY - 90, Game.screenWidth, 180);
        if (this.lines != null) {
            for (int i = 0; i < this.lines.length; i++) {
                // The first line starts at centerY + 80, just inside the band bottom at centerY +
                // 90. Once the offset passes totalHeight, the last line sits above the band top at
                // centerY - 90.
                Drawing.regular.drawString(g, this.lines[i], Game.centerX, (Game.centerY + 80 + (Game.lineHeight * i)) - this.scrollOffset, 2);
            }
        } else if (this.animation.lines != null) {
            this.animation.draw(g);
            Game.resetClip(g);
            ButtonBar.drawShadowText(g, Codes.continueHint, Game.centerX, (Game.screenHeight - (Game.barHeight / 2)) - 4, 2);
        }
    }

    public final void onTick() {
        if (this.lines != null) {
            this.scrollOffset += this.scrollStep;
            // lines is cleared before nextStep so the next step's wrap can replace it, and the
            // offset is reset afterward so the new text starts at the bottom.
            if (this.scrollOffset > this.totalHeight) {
                this.lines = null;
                nextStep();
                this.scrollOffset = 0;
            }
        } else if (this.animation.lines != null) {
            this.animation.advance();
        }
    }

    public final void handleKeyInput() {
        // Key input, including the superclass handling, is skipped entirely while no animated text
        // is showing.
        if (this.animation.lines == null) {
            return;
        }
        if (Game.keyPressed[5] && this.animation.isFinished()) {
            this.animation.lines = null;
            nextStep();
            // Releasing key 5 stops one press from advancing several steps.
            Game.releaseKey(5);
        }
        super.handleKeyInput();
    }
}
