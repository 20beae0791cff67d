/*
 * Shows a 480x320 animated map inside a camera that can pan, with a cursor that snaps to the fixed
 * points in pointCoords and shows the matching name from pointNames. activate and activateFrom are
 * overridden to show a fixed message, so these methods never switch to this screen. Keys move the
 * cursor 5 px per tick and pan the camera target, while touch drags the camera directly and places
 * the cursor under the pointer. moveTimer is set to 3 after movement and counts down; at 1 the
 * cursor snaps to a nearby point. The value -1 means a point is selected, which shows its name and
 * makes the arrow bob.
 */
package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ScaledGraphics;

public final class WorldMapScreen extends Screen 
{

    public final void activateFrom(Screen screen)
    {
        Game.showMessage("Chức năng bản đồ đang tạm khóa.");
    }


    public final void activate()
    {
        Game.showMessage("Chức năng bản đồ đang tạm khóa.");
    }

    public WorldMapScreen()
    {
        moveTimer = 0;
        // Centers the 480x320 map on the screen. When the screen is smaller than the map, the map
        // starts at 0 instead and the camera scrolls over the overflow.
        originX = (Game.screenWidth - 480) / 2;
        originY = (Game.screenHeight - 320) / 2;
        if (originX < 0)
        {
            originX = 0;
        }
        if (originY < 0)
        {
            originY = 0;
        }
        // The camera's upper limits are how far the map is larger than the screen. They are
        // negative when the screen is larger, which is why onTick checks maxX and maxY before
        // panning.
        camera.setBounds(480 - Game.screenWidth, 320 - Game.screenHeight, 0, 0);
        // The cursor starts on point 1, and the camera is centered on it and then clamped into
        // 0..max on both axes.
        cursorX = pointCoords[1][0];
        cursorY = pointCoords[1][1];
        camera.x = cursorX - Game.centerX;
        camera.y = cursorY - Game.centerY;
        if (camera.x < 0)
        {
            camera.x = 0;
        }
        if (camera.x > camera.maxX)
        {
            camera.x = camera.maxX;
        }
        if (camera.y < 0)
        {
            camera.y = 0;
        }
        if (camera.y > camera.maxY)
        {
            camera.y = camera.maxY;
        }
        // Setting the targets to the current position keeps the camera from easing away right
        // after construction.
        camera.targetX = camera.x;
        camera.targetY = camera.y;
        Widget backButton = new Widget(Codes.BACK, -1);
        if (!Game.touchMode)
        {
            leftButton = new Widget(Codes.closeLabel, 0);
        } else
        {
            backButton.setTarget(27, Game.screenHeight - 12, Resources.backIcon, backButton.text);
        }
        rightButton = backButton;
    }

    public final void onCommand(int action, int index)
    {
        switch (action)
        {

            // Back works the same as in the list screen: if the previous screen is the navigator,
            // it is reactivated relative to its own previous screen.
            case -1:
                if (previous == Game.navigator)
                {
                    previous.activateFrom(previous.previous);
                } else
                {
                    previous.activate();
                }
                break;
        }
        super.onCommand(action, index);
    }

    public final void render(ScaledGraphics graphics)
    {
        graphics.setColor(0xff556066);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.translate(-camera.x, -camera.y);
        graphics.drawImage(null, originX, originY, 0);
        // The point name is drawn in the top-right corner only once a point is selected, and in
        // touch mode only while the pointer is down. The second draw is 1 px offset from the
        // first, which creates a shadow.
        if (moveTimer == -1 && (!Game.touchMode || Game.pointerPressed || Game.pointerHeld))
        {
            Drawing.shadowFont.drawString(graphics, pointNames[selectedPoint], camera.x + Game.screenWidth - 5, camera.y + 4, 1);
            Drawing.labelFont.drawString(graphics, pointNames[selectedPoint], camera.x + Game.screenWidth - 4, camera.y + 5, 1);
        }
        // The map animation moves to the next frame every two frames, looping over frameCount.
        mapImage.drawFrame(Game.frameCounter / 2 % mapImage.frameCount, originX - 1, originY - 1, 0, 3, graphics);
        if (!Game.touchMode)
        {
            graphics.drawImage(ButtonBar.arrowImage, originX + cursorX, originY + cursorY - bobOffset, 33);
        }
        if (!Game.popup.isShown && Game.activeDialog == null)
        {
            if (Game.touchMode)
            {
                super.render(graphics);
            } else
            {
                drawButtonLabels(graphics);
            }
        }
    }

    public final void onTick()
    {
        // Each key pair moves the cursor 5 px. It stops at 5 on the left and top, 475 on the right
        // and 320 at the bottom: a cursor at x 8 goes to 5 rather than 3.
        if (Game.keyStates[4] || Game.keyStates[24])
        {
            if (cursorX > 10)
            {
                cursorX -= 5;
            } else
            {
                cursorX = 5;
            }
            moveTimer = 3;
            if (camera.maxX > 0)
            {
                camera.targetX -= 5;
            }
        }
        else if (Game.keyStates[6] || Game.keyStates[26])
        {
            if (cursorX < 470)
            {
                cursorX += 5;
            } else
            {
                cursorX = 475;
            }
            moveTimer = 3;
            if (camera.maxX > 0)
            {
                camera.targetX += 5;
            }
        }
        else if (Game.keyStates[2] || Game.keyStates[22])
        {
            if (cursorY > 10)
            {
                cursorY -= 5;
            } else
            {
                cursorY = 5;
            }
            moveTimer = 3;
            if (camera.maxY > 0)
            {
                camera.targetY -= 5;
            }
        }
        else if (Game.keyStates[8] || Game.keyStates[28])
        {
            if (cursorY < 315)
            {
                cursorY += 5;
            } else
            {
                cursorY = 320;
            }
            moveTimer = 3;
            if (camera.maxY > 0)
            {
                camera.targetY += 5;
            }
        }
        super.handleKeyInput();
        // After the last key press the timer runs 3 to 2 to 1. At 1 the cursor snaps to the first
        // point within 6 px on both axes and the timer becomes -1. If no point is near, the timer
        // drops to 0 and nothing is selected.
        if (moveTimer > 0)
        {
            moveTimer--;
            if (moveTimer == 1)
            {
                // snap the cursor to a map point close enough once movement settles
                for (int i = 0; i < pointCoords.length; i++)
                {
                    if (MathUtil.abs(pointCoords[i][0] - cursorX) <= 6 && MathUtil.abs(pointCoords[i][1] - cursorY) <= 6)
                    {
                        cursorX = pointCoords[i][0];
                        cursorY = pointCoords[i][1];
                        selectedPoint = i;
                        moveTimer = -1;
                        break;
                    }
                }

            }
        }
        // While a point is selected the arrow bobs 0..3 px with the frame counter.
        if (moveTimer < 0)
        {
            bobOffset = Game.frameCounter % 4;
        } else
        {
            bobOffset = 0;
        }
        // Moves the camera toward its target within its bounds. This is what turns key panning
        // into movement.
        camera.stepBounded();
    }

    public final void handleTouch()
    {
        super.handleTouch();
        if (Game.pointerHeld)
        {
            // A drag keeps the camera position and pointer position from its first frame. The
            // camera then moves by the opposite of the pointer's movement: a start of 100 with the
            // pointer 30 px to the right gives 70, clamped to the bounds.
            if (!dragging)
            {
                dragStartX = Game.pointerX;
                dragStartY = Game.pointerY;
                dragCameraX = camera.x;
                dragCameraY = camera.y;
                dragging = true;
            } else
            {
                camera.x = dragCameraX - (Game.pointerX - dragStartX);
                camera.y = dragCameraY - (Game.pointerY - dragStartY);
                if (camera.x < 0)
                {
                    camera.x = 0;
                }
                if (camera.x > camera.maxX)
                {
                    camera.x = camera.maxX;
                }
                if (camera.y < 0)
                {
                    camera.y = 0;
                }
                if (camera.y > camera.maxY)
                {
                    camera.y = camera.maxY;
                }
                // The targets follow the dragged position so stepBounded does not pull the camera
                // back.
                camera.targetX = camera.x;
                camera.targetY = camera.y;
            }
        }
        if (Game.pointerReleased || !Game.pointerHeld)
        {
            dragging = false;
            dragStartX = 0;
            dragStartY = 0;
        }
        if (Game.pointerPressed || Game.pointerHeld)
        {
            // Turns the pointer's screen position into map coordinates by adding the camera offset
            // and removing the map origin.
            cursorX = (Game.pointerX + camera.x) - originX;
            cursorY = (Game.pointerY + camera.y) - originY;
        }
        // A touch selects the first point within 8 px, which is looser than the 6 px used for
        // keys. If none matches, moveTimer becomes 3 so onTick tries the snap again and the point
        // name is hidden until then.
        int i = 0;
        do
        {
            if (i >= pointCoords.length)
            {
                break;
            }
            if (MathUtil.abs(pointCoords[i][0] - cursorX) <= 8 && MathUtil.abs(pointCoords[i][1] - cursorY) <= 8)
            {
                selectedPoint = i;
                moveTimer = -1;
                return;
            }
            i++;
        } while (true);
        moveTimer = 3;
    }

    
    
     private int originX;
    private int originY;
    private int moveTimer;
    private int cursorX;
    private int cursorY;
    private int selectedPoint;
    /**
     * Point positions in map-image pixels, relative to originX and originY. An index here also
     * indexes pointNames.
     */
    private int pointCoords[][] = {
        {
            222, 263
        }, {
            266, 213
        }, {
            266, 213
        }, {
            238, 205
        }, {
            225, 197
        }, {
            201, 195
        }, {
            201, 195
        }, {
            329, 182
        }, {
            317, 161
        }, {
            305, 151
        }, {
            305, 151
        }, {
            362, 189
        }, {
            387, 195
        }, {
            415, 191
        }, {
            415, 191
        }, {
            372, 165
        }, {
            386, 148
        }, {
            390, 134
        }, {
            345, 161
        }
    };
    private int bobOffset;
    /**
     * Must be assigned before any point becomes selected, because render indexes it with
     * selectedPoint.
     */
    public static String pointNames[] = null;
    public static MapImage mapImage;
    private Scroller camera = new Scroller();
    private int dragStartX;
    private int dragStartY;
    private int dragCameraX;
    private int dragCameraY;
    private boolean dragging;
    

}
