/*
 * Models a clickable button placed by its centre. It has text, an optional image, an optional
 * animated icon and a kind/variant pair used as a command code. updateHover runs each frame: it
 * sets hoverState from the padded hit area and calls activate on a click. activate sends the
 * command to the attached action, else to the owning ButtonBar, else to the first global handler
 * present. The render methods pick the image frame from hoverState, and the icon frame from
 * Game.frameCounter.
 */
package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ScaledGraphics;

public final class Widget {

    public String text;
    private String hoverText = "";
    public String[] labelLines;
    /**
     * When set, it takes precedence over owner and the global handlers, and it receives the widget
     * itself.
     */
    public WidgetAction action;
    public ButtonBar owner;
    public byte kind;
    /**
     * The default -1 is passed as the second argument when no variant was given.
     */
    public byte variant = -1;
    public boolean flipped = false;
    /**
     * The icon frame is frameOffset + frameCounter / 2 % frameCount, so with count 4, offset 8 and
     * counter 13 it is 8 + 6 % 4 = 10. A bound frame therefore needs a count above zero.
     */
    private int frameCount;
    private int frameOffset;
    private MapImage frame;
    private MapImage image;
    private int frameWidth;
    private int frameHeight;
    private int textWidth;
    private int width;
    private int height;
    /**
     * The -1 defaults make isVisible false until a positive position is set.
     */
    public int x = -1;
    public int y = -1;
    /**
     * Either 0 or 1, used directly as the frame index of the button image.
     */
    private int hoverState;
    private int textOffsetX;
    private int textOffsetY;
    public static int defaultWidth = 70;
    public static int defaultHeight = 24;
    public int followId = 0;
    public boolean selected;

    public Widget(String text, WidgetAction action) {
        this.text = text;
        this.action = action;
    }

    public Widget(String text, int kind) {
        this.text = text;
        this.kind = (byte)kind;
    }

    public Widget(String text, int kind, ButtonBar owner) {
        this.text = text;
        this.kind = (byte)kind;
        this.owner = owner;
    }

    public Widget(String text, int kind, int variant, ButtonBar owner) {
        this.text = text;
        this.kind = (byte)kind;
        this.variant = (byte)variant;
        this.owner = owner;
    }

    /**
     * Uses every frame of the image. The text width is measured with whichever font is active, for
     * centring in drawLabel and renderAligned.
     */
    public final void bindFrame(MapImage img) {
        frame = img;
        frameWidth = frame.width;
        frameHeight = frame.height;
        frameCount = frame.frameCount;
        frameOffset = 0;
        if (Game.useBitmapFont) {
            textWidth = Drawing.bitmapFont.stringWidth(text);
            return;
        }
        textWidth = Drawing.systemFont.stringWidth(text);
    }

    /**
     * Cycles through count frames starting at offset, so one sheet can hold several icons.
     */
    public final void bindFrameAt(MapImage img, int count, int offset) {
        frame = img;
        frameWidth = frame.width;
        frameHeight = frame.height;
        frameCount = count;
        frameOffset = offset;
        if (Game.useBitmapFont) {
            textWidth = Drawing.bitmapFont.stringWidth(text);
            return;
        }
        textWidth = Drawing.systemFont.stringWidth(text);
    }

    public final void setCoords(int nx, int ny) {
        x = nx;
        y = ny;
    }

    /**
     * The hit area is at least 28x28. With no image, it falls back to the default width and height.
     */
    public final void setTarget(int x, int y, MapImage frame, String label) {
        this.text = label;
        this.x = x;
        this.y = y;
        this.image = frame;
        if (this.image != null) {
            this.width = this.image.width;
            this.height = this.image.height;
            // Each side is raised to at least 28, so a 20x40 image gives a 28x40 hit area.
            if (this.width < 28) {
                this.width = 28;
            }
            if (this.height < 28) {
                this.height = 28;
                return;
            }
        } else {
            this.width = defaultWidth;
            this.height = defaultHeight;
        }
    }

    /**
     * The text is cleared and the hover text is shown only on hover, 32 pixels above the button.
     */
    public final void setTargetWithText(int x, int y, MapImage frame, String hoverText, int ignoredX, int ignoredY) {
        text = "";
        this.hoverText = hoverText;
        this.x = x;
        this.y = y;
        textOffsetX = 0;
        // renderText adds these offsets, which places the hover text 32 pixels above the given
        // point.
        textOffsetY = -32;
        image = frame;
        if (image != null) {
            width = image.width;
            height = image.height;
            if (width < 28) {
                width = 28;
            }
            if (height < 28) {
                height = 28;
                return;
            }
        } else {
            width = defaultWidth;
            height = defaultHeight;
        }
    }

    /**
     * Checked in this order: top dialog, chat, popup, second dialog, then the active screen. Only the first one
     * present gets the command.
     */
    public final void activate() {
        TextScroller scroller;
        // closes the open popup once all of its lines have been shown
        if (Game.popup.isShown && (Game.popup.textBox == null || ((scroller = Game.popup.textBox).visibleLines < scroller.lines.length ? 0 : 1) != 0)) {
            Game.popup.close();
        }
        if (action == null) {
            if (owner == null) {
                if (Game.activeDialog != null) {
                    Game.popup.close();
                    // Only this global branch closes the popup first and resets the pointer and
                    // input itself. The chat, popup, menu and screen branches return without that
                    // reset.
                    Game.activeDialog.onCommand(kind, variant);
                    Game.pointerPressed = false;
                    Game.clearInput();
                    return;
                }
                if (ChatScreen.visible) {
                    ChatScreen.getInstance().onCommand(kind, variant);
                    return;
                }
                if (Game.popup.isShown) {
                    // While a popup is shown, the screen gets the command through onMenuCommand
                    // rather than onCommand.
                    Game.activeScreen.onMenuCommand(kind, variant);
                    return;
                }
                if (Game.activeMenu != null) {
                    Game.activeMenu.onCommand(kind, variant);
                    return;
                }
                Game.activeScreen.onCommand(kind, variant);
                return;
            }
            // a popup whose text is still showing stays open: the command may finish its text
            owner.onOwnerCommand(kind, variant);
        } else {
            // The action path always closes the popup before running, unlike the owner path.
            Game.popup.close();
            action.perform(this);
        }
        // Reached only by the owner and action paths, so the click is consumed and not handled
        // again.
        Game.pointerPressed = false;
        Game.clearInput();
    }

    /**
     * A visible widget draws at its own x,y and ignores the caller's point; a hidden one draws at
     * drawX,drawY. Either way the label sits 6 pixels above.
     */
    public final void render(ScaledGraphics g, int drawX, int drawY) {
        if (isVisible()) {
            if (image != null) {
                image.drawFrame(hoverState, x, y, 0, 3, g);
            } else {
                renderFallback(g, x, y);
            }
            drawLabel(g, x, y - 6, 2);
            return;
        }
        if (image != null) {
            image.drawFrame(hoverState, drawX, drawY, 0, 3, g);
        } else {
            renderFallback(g, drawX, drawY);
        }
        drawLabel(g, drawX, drawY - 6, 2);
    }

    /**
     * Draws only while hovered and only if a hover text was set by setTargetWithText.
     */
    public final void renderText(ScaledGraphics g, int drawX, int drawY, int align) {
        if (hoverState == 1 && hoverText.length() > 0) {
            ButtonBar.drawStyledText(g, hoverText, drawX + textOffsetX, drawY + textOffsetY, 2, (byte)0);
        }
    }

    /**
     * Align 2 places the icon left of the centred text and moves the text right by half an icon.
     * Align 0 draws the icon at the start and the text after it: a 16-pixel icon puts the text at
     * drawX + 22. Other aligns draw no icon.
     */
    public final void renderAligned(ScaledGraphics g, int drawX, int drawY, int align) {
        int offset = 0;
        if (frame != null) {
            if (align == 2) {
                frame.drawFrame(frameOffset + Game.frameCounter / 2 % frameCount, drawX - frameWidth / 2 - textWidth / 2, drawY + frameHeight / 2, 0, 3, g);
                offset = frameWidth / 2;
            } else if (align == 0) {
                frame.drawFrame(frameOffset + Game.frameCounter / 2 % frameCount, drawX + frameWidth / 2, drawY + frameHeight / 2, 0, 3, g);
                offset = frameWidth + 6;
            }
        }
        if (Game.useBitmapFont) {
            Drawing.bitmapFont.drawString(g, text, drawX + offset, drawY, align);
            return;
        }
        ButtonBar.drawColoredText(g, text, drawX + offset, drawY, align, (byte)7, (byte)0);
    }

    /**
     * A null text skips both the icon and the label.
     */
    private void drawLabel(ScaledGraphics g, int drawX, int drawY, int align) {
        if (text == null) {
            return;
        }
        int offset = 0;
        if (frame != null) {
            frame.drawFrame(frameOffset + Game.frameCounter / 2 % frameCount, drawX - frameWidth / 2 - textWidth / 2, drawY + frameHeight / 2 - 3, 0, 3, g);
            offset = frameWidth / 2;
        }
        if (Game.useBitmapFont) {
            Drawing.bitmapFont.drawString(g, text, drawX + offset, drawY, 2);
            return;
        }
        ButtonBar.drawStyledText(g, text, drawX + offset, drawY, 2, (byte)0);
    }

    /**
     * With Game.imageButtons set, the shared button image is drawn at the hover frame. Otherwise a
     * panel of the default size is drawn centred on the point, in style 1 if flipped or 2 if not.
     */
    private void renderFallback(ScaledGraphics g, int drawX, int drawY) {
        if (Game.imageButtons) {
            Resources.buttonImage.drawFrame(hoverState, drawX, drawY, 0, 3, g);
            return;
        }
        ButtonBar.drawFramedPanel(g, drawX - defaultWidth / 2, drawY - defaultHeight / 2, defaultWidth, defaultHeight, (flipped ? 1 : 2));
    }

    /**
     * The hit area is padded 5 pixels on each side. A 70x24 widget at (100, 50) reacts from x 60
     * to 140 and from y 33 to 67. Hover lights only while the pointer moves or is held.
     */
    public final void updateHover() {
        if (isVisible()) {
            if (!Game.pointerMoved && !Game.pointerHeld) {
                hoverState = 0;
            } else if (Game.isPointerIn(x - width / 2 - 5, y - height / 2 - 5, width + 10, height + 10)) {
                hoverState = 1;
            } else {
                hoverState = 0;
            }
            if (Game.wasClickedIn(x - width / 2 - 5, y - height / 2 - 5, width + 10, height + 10)) {
                activate();
                // Clearing the press and the hover stops the same click from firing again on the
                // next frame.
                Game.pointerPressed = false;
                hoverState = 0;
            }
        }
    }

    /**
     * Tests hover only, with 3 pixels of padding and the area moved left by offset. Unlike
     * updateHover, it never activates.
     */
    public final void checkHover(int offset, int unused) {
        if (this.isVisible()) {
            if (Game.pointerMoved || Game.pointerHeld) {
                if (Game.isPointerIn(this.x - this.width / 2 - 3 - offset, this.y - this.height / 2 - 3, this.width + 6, this.height + 6)) {
                    this.hoverState = 1;
                    return;
                }
                this.hoverState = 0;
                return;
            }
            this.hoverState = 0;
        }
    }

    /**
     * Both coordinates must be above zero, so a widget at x 0 or y 0 counts as hidden.
     */
    public final boolean isVisible() {
        if (this.x > 0 && this.y > 0) {
            return true;
        }
        return false;
    }
}
