/*
 * Shows a map view that grows from the corner minimap's size toward the map's size, capped to fit
 * the screen, and shrinks back before control returns to the previous screen. activate records the
 * previous screen, picks the cell size and image, and computes per-tick steps. onTick advances the
 * animation and forwards each tick to the previous screen. Any pressed key or a held pointer
 * activates the close button, which is built with action -1 and this screen as owner, and
 * onOwnerCommand starts the collapse on -1. render draws the previous screen first, then a
 * bordered window with the map image and the same icons as the corner minimap.
 */
package unnamed;

import com.dorverio.knight.Bitmap;
import com.dorverio.knight.ScaledGraphics;

public final class MiniMapPopup extends Screen {

    /**
     * Current window width in map cells; it is multiplied by cellSize for pixels and animated
     * between the corner size and the target.
     */
    private int currentWidth;

    private int currentHeight;

    /**
     * The map size in tiles, reduced in activate to what fits on the screen.
     */
    private int targetWidth;

    private int targetHeight;

    /**
     * Growth per tick in cells; the collapse uses twice this amount.
     */
    private int stepX;
    
    private int stepY;

    private Scroller viewport = new Scroller();
    
    // -1 expanding, 0 open, 1 collapsing, 2 closed
    private byte state = -1;
    
    private Widget closeButton;

    /**
     * Holds either a bitmap rendered at cell size 3 for compact layout or the corner minimap's
     * shared bitmap, and is set to null once the popup closes.
     */
    private Bitmap miniMapImage;

    private int cellSize;

    private static MiniMapPopup instance;

    public static MiniMapPopup getInstance() {
        if(instance == null) {
            instance = new MiniMapPopup();
        }
        return instance;
    }

    public final void activate() {
        // previous must be set first, because render and onTick call it on every frame.
        previous = Game.activeScreen;

        this.closeButton = new Widget(Codes.miniMapLabel, -1, this);
        this.currentWidth = Game.miniMap.width;
        this.currentHeight = Game.miniMap.height;
        this.targetWidth = Game.map.widthTiles;
        this.targetHeight = Game.map.heightTiles;

        // Compact layout renders its own bitmap at 3 pixels per tile; otherwise the corner bitmap
        // and its scale are reused, so the cell size matches that image.
        if(Game.compactLayout) {
            this.cellSize = 3;
            this.miniMapImage = MiniMapRenderer.renderMap(this.cellSize);
        } else {
            this.cellSize = MiniMapRenderer.scale;
            this.miniMapImage = MiniMapRenderer.mapImage;
        }

        // Caps the target to whole cells in the screen minus the margin; a 240-pixel width with
        // margin 20 and cell size 3 allows 73 tiles.
        if(this.targetWidth > (Game.screenWidth - Game.margin) / this.cellSize) {
            this.targetWidth = (Game.screenWidth - Game.margin) / this.cellSize;
        }

        if(this.targetHeight > (Game.screenHeight - Game.margin) / this.cellSize) {
            this.targetHeight = (Game.screenHeight - Game.margin) / this.cellSize;
        }
        
        // Each step is a fifth of the gap, rounded up, so expansion takes about five frames; for a
        // 40-tile target from 10, the step is 6, and a gap under 5 still grows by 1.
        this.stepX = (this.targetWidth - this.currentWidth + 4) / 5;
        this.stepY = (this.targetHeight - this.currentHeight + 4) / 5;

        // Reset to expanding every time so that reopening animates from the collapsed size again;
        // a map no larger than the corner window is open at once.
        this.state = (byte) (this.stepX > 0 || this.stepY > 0 ? -1 : 0);
        super.activate();
    }

    public final void onOwnerCommand(int action, int param) {
        // Only action -1 starts collapsing, and only from the fully open state, so a request made
        // mid-animation is ignored.
        switch(action) {
            case -1:
                if(state == 0) {
                    state = 1;
                }
            break;
            default:
            break;
        }
    }

    public final void render(ScaledGraphics graphics) {
        previous.render(graphics);

        if(Game.compactLayout) {
            // Compact layout pins the top-right corner, so the window grows left and down.
            // Otherwise the bottom-right corner sits 3 pixels in from the right and 23 pixels
            // above the bottom, so the window grows left and up.
            graphics.translate(Game.screenWidth - (currentWidth * cellSize), 0);
        } else {
            graphics.translate(Game.screenWidth - (currentWidth * cellSize) -3, Game.screenHeight - 23 - (currentHeight * cellSize));
        }

        // Three rectangles, each one pixel smaller on every side, form a three-pixel border before
        // the clip limits drawing to the current window.
        graphics.setColor(0xFF742812);
        graphics.fillRect(-3, -3, currentWidth * cellSize + 6, currentHeight * cellSize + 6);
        graphics.setColor(0xFFF8D36C);
        graphics.fillRect(-2, -2, currentWidth * cellSize + 4, currentHeight * cellSize + 4);
        graphics.setColor(0xFF481810);
        graphics.fillRect(-1, -1, currentWidth * cellSize + 2, currentHeight * cellSize + 2);
        graphics.setClip(0, 0, (currentWidth * cellSize), (currentHeight * cellSize));

        if(miniMapImage != null) { graphics.drawImage(miniMapImage, 0, 0, 0); }

        Creature unit;
        int i;

        if(Config.mode == 2) {
            for(i = 0; i < GameWorld.units.size(); i++) {
                if((unit = (Creature) GameWorld.units.get(i)).kind == 1) {
                    // World positions become cells by dividing by tileSize and then multiplying by
                    // cellSize; x 100 with tileSize 16 and cell size 3 is drawn at 18.
                    ButtonBar.mapIcons.drawFrame(11, (unit.posX / Config.tileSize) * cellSize, (unit.posY / Config.tileSize) * cellSize, 0, 3, graphics);
                }
            }
        }

        for(i = 0; i < MiniMapRenderer.markers.size(); i++) {
            Marker marker = (Marker) MiniMapRenderer.markers.get(i);
            ButtonBar.mapIcons.drawFrame(4 + marker.kind, (marker.x / Config.tileSize) * cellSize, (marker.y / Config.tileSize) * cellSize, 0, 3, graphics);
        }
       
        // The player icon uses frame 9 in player state 4, and otherwise the facing value as its
        // frame.
        ButtonBar.mapIcons.drawFrame(GameWorld.player.state == 4 ? 9 : GameWorld.player.facing, (GameWorld.player.posX / Config.tileSize) * cellSize, (GameWorld.player.posY / Config.tileSize) * cellSize, 0, 3, graphics);
       
        graphics.setColor(0xFF0000FF);
        if(Hero.party != null) {
            for(i = 0; i < Hero.party.entries.size(); i++) {
                ItemData item = (ItemData) Hero.party.entries.get(i);
                // Party entries named like the player, or on another map, are skipped.
                if(item.name.compareTo(GameWorld.player.name) != 0) {
                    if (item.mapId == Game.map.id) {
                        ButtonBar.mapIcons.drawFrame(10, (item.x / Config.tileSize) * cellSize, (item.y / Config.tileSize) * cellSize, 0, 3, graphics);
                    }
                }
            }
        }

         if(MiniMapRenderer.cursorMarker != null) {
            if(MiniMapRenderer.cursorMarker.levelId == Game.map.id) {
                int x = MiniMapRenderer.cursorMarker.x;
                int y = MiniMapRenderer.cursorMarker.y;
                // The cursor is held at least 3 pixels inside the window, measured from the
                // viewport's offset, and its frame advances every second game frame.
                if(x < viewport.x + 3) { x = viewport.x + 3; }
                if(x > viewport.x +  currentWidth * cellSize - 3) { x = viewport.x + currentWidth * cellSize - 3; }
                if(y < viewport.y + 3) { y = viewport.y + 3; }
                if(y > viewport.y + currentHeight * cellSize - 3) { y = viewport.y + currentHeight * cellSize - 3; }
                WorldMapScreen.mapImage.drawFrame((Game.frameCounter / 2) % WorldMapScreen.mapImage.frameCount, x, y, 0, 3, graphics);
            }
        }
    }

    public final void onTick() {
         // State 2 drops the bitmap and reactivates the previous screen; the tick is still
         // forwarded below.
         if(state == 2) {
            miniMapImage = null;
            previous.activate();
        } else if(state == 1) {
            if(currentWidth > Game.miniMap.width) {
                // The collapse moves at twice the growth step: with stepX 6 it removes 12 cells
                // per tick, then snaps to the corner width.
                currentWidth -= stepX << 1;
                if(currentWidth <= Game.miniMap.width) {
                    currentWidth = Game.miniMap.width;
                    state = 2;
                }
            }
            if(currentHeight > Game.miniMap.height) {
                currentHeight -= stepY << 1;
                if(currentHeight <= Game.miniMap.height) {
                    currentHeight = Game.miniMap.height;
                    state = 2;
                }
            }
            // A popup that never grew (a map no larger than the corner) closes at once.
            if(currentWidth <= Game.miniMap.width && currentHeight <= Game.miniMap.height) {
                state = 2;
            }
        } else {
            if(currentWidth < targetWidth) {
                currentWidth += stepX;
                if(currentWidth >= targetWidth) {
                    currentWidth = targetWidth;
                    // State becomes 0 as soon as either axis reaches its target; the other axis
                    // goes on growing, as state 0 still runs this branch.
                    state = 0;
                }
            }
            if(currentHeight < targetHeight) {
                currentHeight += stepY;
                if(currentHeight >= targetHeight) {
                    currentHeight = targetHeight;
                    state = 0;
                }
            }
        }

        // The screen underneath keeps ticking while the popup is shown.
        previous.onTick();
        // Only the first pressed key is consumed each frame; it activates the close button and is
        // cleared.
        for(int i = 0; i < Game.keyStates.length; i++) {
            if(Game.keyStates[i]) {
                closeButton.activate();
                Game.consumeKey(i);
                return;
            }
        }
    }

    public final void handleTouch() {
        // A held pointer anywhere on the screen activates the close button, again on each call
        // while it stays held.
        if(Game.pointerHeld) {
            closeButton.activate();
        }
    }

}
