/*
 * Text that drifts on screen for a limited number of frames. A constructor chooses the font, a
 * negative starting stepY and a random lifetime from kind, and adds a small random offset from
 * randomBelow(5) to the starting y. update advances frame and stepY and then runs Animation2's
 * update, and render picks a drawing routine by kind.
 */
package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ScaledGraphics;

public final class FloatingText extends Animation2 {

    private String text;

    private int kind;

    private int lifetime;

    private Drawing font;

    public FloatingText(String text, int x, int y, int kind) {
        this.text = text;
        this.posX = x;
       posY = y + MathUtil.randomBelow(5);
        this.kind = kind;
        font = Drawing.regular;
      stepY = -MathUtil.randomRange(11, 14);
        lifetime = MathUtil.randomRange(20, 25);

        // Negative kinds take the large font for the negated kind. Kinds 3 to 5 use a smaller step
        // range and a shorter lifetime range, and kind 5 also uses the bold font. Kind 1 takes the
        // small font and kind 8 a small battle font, while other kinds keep the regular font.
        if(this.kind < 0) {
            font = BattleHud.largeFont(-kind);
            return;
        }

        switch (kind) {
            case 1:
                font = Drawing.smallFont;
            return;
            case 2: return;

            case 3:
               stepY = -MathUtil.randomRange(10, 13);
               lifetime = MathUtil.randomRange(14, 18);
            return;

            case 4:
               stepY = -MathUtil.randomRange(10, 13);
               lifetime = MathUtil.randomRange(14, 18);
           return;

            case 5:
               stepY = -MathUtil.randomRange(10, 13);
               lifetime = MathUtil.randomRange(14, 18);
                font = Drawing.bold;
            return;

            case 8:
                font = BattleHud.smallFont(kind);
            break;

            default:
            break;
        }
    }

    public FloatingText(String text, int x, int y, int kind, int fontId) {
       this.text = text;
       this.posX = x;
      posY = y + MathUtil.randomBelow(5);
       this.kind = kind;
        font = Drawing.regular;
     stepY = -MathUtil.randomRange(11, 14);
        lifetime = MathUtil.randomRange(20, 25);
 
        // In this constructor only negative kinds and kind 8 change the font, both keyed by
        // fontId, so kinds 1 and 3 to 5 keep the regular font and the default timing.
        if(this.kind < 0) {
            // In this constructor, a negative kind takes its font style from the negated fontId, not
            // from the kind.
            font = BattleHud.largeFont(-fontId);
            return;
        }

        switch (kind) {

            case 8:
                font = BattleHud.smallFont(fontId);
            break;

            default:
            break;
        }
    }

    public final void render(ScaledGraphics g) {
        // Kinds 2, 3, 4, 6 and 7 draw through ButtonBar and never read the font field, so the
        // constructor's font only shows for kind 1, kind 5, negative kinds and unlisted kinds.
        switch (kind) {
            case 1:
            case 5:
                font.drawString(g, text, posX, posY, 2);
                break;
            case 2:
                    ButtonBar.drawShadowText(g, text, posX, posY, 2);
                break;

            case 3:
                ButtonBar.drawStyledText(g, text, posX, posY, 2, (byte) 5);
            break;
            case 4:
                ButtonBar.drawStyledText(g, text, posX, posY, 2, (byte) 1);
            break;

            case 6:
                ButtonBar.drawStyledText(g, text, posX, posY, 2, (byte) 4);
            break;

            case 7:
                ButtonBar.drawStyledText(g, text, posX, posY, 2, (byte) 2);
            break;

            default:
                font.drawString(g, text, posX, posY, 2);
            break;
        }
    }

    public final void update() {
        // stepY rises by one on each update, so a start of -12 reaches 0 after 12 updates;
        // finished is set once frame reaches lifetime.
        frame++;
       stepY++;


        super.update();
        if(frame >= lifetime) {
            finished = true;
        }
    }

}
