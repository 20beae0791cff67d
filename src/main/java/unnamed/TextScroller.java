/*
 * Reveals wrapped text two characters at a time, typewriter style. start wraps the text to a width
 * of at most screenWidth - 10 and resets the counters. Each advance call moves the reveal forward,
 * and draw or drawAligned show the finished lines plus the partly shown current line. isFinished
 * works as a skip: a call during the reveal shows everything and returns false, and the next call
 * resets to showing nothing and returns true.
 */
package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ScaledGraphics;

public final class TextScroller {

  private Drawing renderer;
  public String[] lines;
  /**
   * Count of fully shown lines, which is also the index of the line being revealed.
   */
  public int visibleLines;
  private boolean started = false;
  private int startX;
  private int startY;
  /**
   * Characters shown of the current line; kept below that line's length, so the substring in draw
   * stays in range.
   */
  private int charIndex;
  private int textX;
  private int width;

  public final void start(String text, int unused, int startX, int startY, int width, Drawing renderer) {
    this.renderer = renderer;
    this.startX = startX;
    this.startY = startY;
    this.width = width;
    if (this.width > Game.screenWidth - 10) {
      this.width = Game.screenWidth - 10;
    }

    this.lines = renderer.wrap(text, this.width);
    this.textX = this.startX;
    this.started = true;
    this.charIndex = 0;
    this.visibleLines = 0;
  }

  public final boolean isFinished() {
    // Jumps to the full text with no partial line; when the text is already complete, resets to
    // show nothing.
    if (this.visibleLines < this.lines.length) {
      this.visibleLines = this.lines.length;
      this.charIndex = 0;
      return false;
    } else {
      this.visibleLines = 0;
      this.charIndex = 0;
      return true;
    }
  }

  public final void advance() {
    if (this.started) {
      if (this.visibleLines < this.lines.length) {
        // For a 5-character line, charIndex goes 2, 4, then 6, which completes the line; the fifth
        // character first appears when the whole line joins the finished lines. An empty line
        // completes on the first call.
        this.charIndex += 2;
        if (this.charIndex >= this.lines[this.visibleLines].length()) {
          this.charIndex = 0;
          this.visibleLines++;
        }
      }
    }
  }

  public final void draw(ScaledGraphics canvas) {
    int y = this.startY;

    for (int line = 0; line < this.visibleLines; line++) {
      this.renderer.drawString(canvas, this.lines[line], this.textX, y + line * Game.lineHeight, 0);
    }

    if (this.visibleLines < this.lines.length) {
      this.renderer.drawString(
          canvas, this.lines[this.visibleLines].substring(0, this.charIndex), this.textX, y + this.visibleLines * Game.lineHeight, 0
      );
    }
  }

  public final void drawAligned(ScaledGraphics canvas, int align) {
    int y = this.startY;
    int line;
    // Align 2 centers each line on textX + width / 2; any other value draws left-aligned, the same
    // as draw.
    if (align == 2) {
      for (line = 0; line < this.visibleLines; line++) {
        this.renderer.drawString(canvas, this.lines[line], this.textX + this.width / 2, y + line * Game.lineHeight, 2);
      }

      if (this.visibleLines < this.lines.length) {
        this.renderer
            .drawString(
                canvas,
                this.lines[this.visibleLines].substring(0, this.charIndex),
                this.textX + this.width / 2,
                y + this.visibleLines * Game.lineHeight,
                2
            );
      }
    } else {
      for (line = 0; line < this.visibleLines; line++) {
        this.renderer.drawString(canvas, this.lines[line], this.textX, y + line * Game.lineHeight, 0);
      }

      if (this.visibleLines < this.lines.length) {
        this.renderer.drawString(canvas, this.lines[this.visibleLines].substring(0, this.charIndex), this.textX, y + this.visibleLines * Game.lineHeight, 0);
      }
    }
  }
}
