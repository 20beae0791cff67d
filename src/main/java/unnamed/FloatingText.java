package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ScaledGraphics;

public final class FloatingText extends Animation2 {

    private String text;

    private int kind;

    private int lifetime;

    private Drawing font;

    public FloatingText(String text, int x, int fontIndex, int kind) {
        this.text = text;
        this.x = x;
       // The start height is jittered by 0 to 4 pixels so stacked texts do not overlap exactly.
       y = fontIndex + MathUtil.random(5);
        this.kind = kind;
        font = Drawing.defaultFont;
      velocityY = -MathUtil.randomRange(11, 14);
        lifetime = MathUtil.randomRange(20, 25);

        // A negative kind selects a font style by its absolute value and skips the per-kind
        // settings.
        if(this.kind < 0) {
            font = BattleHud.getFontByStyle(-kind);
            return;
        }

        switch (kind) {
            case 1:
                font = Drawing.smallFont;
            return;
            case 2: return;

            case 3:
               // Kinds 3 to 5 rise a little slower and fade sooner than the default of 11 to 14
               // speed and 20 to 25 frames.
               velocityY = -MathUtil.randomRange(10, 13);
               lifetime = MathUtil.randomRange(14, 18);
            return;

            case 4:
               velocityY = -MathUtil.randomRange(10, 13);
               lifetime = MathUtil.randomRange(14, 18);
           return;

            case 5:
               velocityY = -MathUtil.randomRange(10, 13);
               lifetime = MathUtil.randomRange(14, 18);
                font = Drawing.boldFont;
            return;

            case 8:
                font = BattleHud.getFontById(kind);
            break;

            default:
            break;
        }
    }

    public FloatingText(String text, int x, int fontIndex, int kind, int id) {
       this.text = text;
       this.x = x;
      y = fontIndex + MathUtil.random(5);
       this.kind = kind;
        font = Drawing.defaultFont;
     velocityY = -MathUtil.randomRange(11, 14);
        lifetime = MathUtil.randomRange(20, 25);
 
        if(this.kind < 0) {
            // In this constructor, a negative kind takes its font style from the negated id, not
            // from the kind.
            font = BattleHud.getFontByStyle(-id);
            return;
        }

        switch (kind) {

            case 8:
                font = BattleHud.getFontById(id);
            break;

            default:
            break;
        }
    }

    public final void paint(ScaledGraphics graphics) {
        switch (kind) {
            case 1:
            case 5:
                font.drawText(graphics, text, x, y, 2);
                break;
            case 2:
                    ButtonBar.drawShadowText(graphics, text, x, y, 2);
                break;

            case 3:
                ButtonBar.drawStyledText(graphics, text, x, y, 2, (byte) 5);
            break;
            case 4:
                ButtonBar.drawStyledText(graphics, text, x, y, 2, (byte) 1);
            break;

            case 6:
                ButtonBar.drawStyledText(graphics, text, x, y, 2, (byte) 4);
            break;

            case 7:
                ButtonBar.drawStyledText(graphics, text, x, y, 2, (byte) 2);
            break;

            default:
                font.drawText(graphics, text, x, y, 2);
            break;
        }
    }

    public final void update() {
        age++;
       // The upward velocity shrinks by 1 each frame, so the text decelerates and then falls back
       // down.
       velocityY++;


        super.update();
        if(age >= lifetime) {
            finished = true;
        }
    }

}
