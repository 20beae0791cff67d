/*
 * Builds and draws the corner minimap. layout picks a pixel scale from the screen size, caps the
 * window at 25 by 20 tiles, sets up a scroller around the player and renders the whole map into a
 * static bitmap. paint draws a bordered window, shifts by the scroller, and draws the bitmap and
 * icons for units, markers, the player, party members and a cursor. The static bitmap, markers and
 * cursor are shared with MiniMapPopup, and setCursor converts tile coordinates using whatever
 * scale is current.
 */
package unnamed;

import com.dorverio.knight.Bitmap;
import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;
import javax.microedition.lcdui.Image;

public final class MiniMapRenderer {

    /**
     * Window size in tiles, at most 25 by 20 and never larger than the map.
     */
    public int width;

    public int height;

    /**
     * Pixels per tile in the bitmap; it starts at 1, and layout raises it on larger screens.
     */
    public static int scale;

    public Scroller viewport = new Scroller();
    
    /**
     * Whole-map bitmap, also drawn by MiniMapPopup outside compact layout.
     */
    public static Bitmap mapImage;

    /** The corner minimap is shown; key 10 toggles it. */
    public static boolean visible = true;

    static {
        scale = 1;
    }
    /**
     * Markers drawn by both the corner minimap and the popup; each marker's kind picks its icon
     * frame.
     */
    public static ObjectList markers = new ObjectList();

    /**
     * Created by setCursor, and drawn only while its levelId equals the current map id.
     */
    public static Particle cursorMarker;

    public MiniMapRenderer() {
        int[] palette = {0xFF0FF5ED, 0xFFF5E707, 0xFFBAB9A3, 0xFFEE1635};
    }

    public final void layout() {
        // Both dimensions over 300 give scale 3 and both over 200 give scale 2, so a 320 by 240
        // screen gets scale 2.
        if(Game.screenWidth > 300 && Game.screenHeight > 300) {
            scale = 3;
        } else if(Game.screenWidth > 200 && Game.screenHeight > 200) {
            scale = 2;
        }

         width = 25;
        height = 20;
        if(width > Game.map.widthTiles) {
            width = Game.map.widthTiles;
        }
        if(height > Game.map.heightTiles) {
            height = Game.map.heightTiles;
        }
        if(Game.compactLayout) {
            // Compact layout places the minimap's x so that its right edge is 55 pixels from the
            // right of the screen.
            Resources.miniMapX = Game.screenWidth - this.width * scale - 55;
        }
        // The arguments are the scrollable extent in pixels and the offset that centres the
        // player; a player at tile 40 with width 25 and scale 2 gives (40 - 12) * 2 = 56.
        viewport.setBounds((Game.map.widthTiles - width) * scale, (Game.map.heightTiles - height) * scale, (GameWorld.player.posX / Config.tileSize - width / 2) * scale, (GameWorld.player.posY / Config.tileSize - height / 2) * scale);
         mapImage = renderMap(scale);
    }

    public final void paint(ScaledGraphics graphics) {
        // The border is drawn before translating, so it frames the window rather than moving with
        // the map.
        graphics.setColor(0xFF742812);
        graphics.fillRect(-3, -3, (width * scale) + 6, (height * scale) + 6);
        graphics.setColor(0xFFF8D36C);
        graphics.fillRect(-2, -2, (width * scale) + 4, (height * scale) + 4);
        graphics.setColor(0xFF481810);
        graphics.fillRect(-1, -1, (width * scale) + 2, (height * scale) + 2);
        graphics.setClip(0, 0, (width * scale), height * scale);
        // After this shift, icons and the cursor are placed in whole-map pixel coordinates.
        graphics.translate(-viewport.x, -viewport.y);

        if(mapImage != null) { graphics.drawImage(mapImage, 0, 0, 0); }

        Creature unit;
        int i;

        if(Config.mode == 2) {
            for(i = 0; i < GameWorld.units.size(); i++) {
                if((unit = (Creature) GameWorld.units.get(i)).kind == 1) {
                    ButtonBar.mapIcons.drawFrame(11, (unit.posX / Config.tileSize) * scale, (unit.posY / Config.tileSize) * scale, 0, 3, graphics);
                }
            }
        }
        for(i = 0; i < markers.size(); i++) {
            Marker marker = (Marker) markers.get(i);
            ButtonBar.mapIcons.drawFrame(4 + marker.kind, (marker.x / Config.tileSize) * scale, (marker.y / Config.tileSize) * scale, 0, 3, graphics);
        }

        ButtonBar.mapIcons.drawFrame(GameWorld.player.state == 4 ? 9 : GameWorld.player.facing, (GameWorld.player.posX / Config.tileSize) * scale, (GameWorld.player.posY / Config.tileSize) * scale, 0, 3, graphics);

        graphics.setColor(0xFF0000FF);
        if(Hero.party != null) {
        for(i = 0; i < Hero.party.entries.size(); i++) {
            ItemData item = (ItemData) Hero.party.entries.get(i);
            if(item.name.compareTo(GameWorld.player.name) != 0) {
                if (item.mapId == Game.map.id) {
                    ButtonBar.mapIcons.drawFrame(10, (item.x / Config.tileSize) * scale, (item.y / Config.tileSize) * scale, 0, 3, graphics);
                }
            }
        }
        }
        if(cursorMarker != null) {
            if(cursorMarker.levelId == Game.map.id) {
                int x = cursorMarker.x;
                int y = cursorMarker.y;
                // The cursor is clamped 3 pixels inside the visible part of the map, so a cursor
                // outside the window is drawn at the nearest edge.
                if(x < viewport.x + 3) { x = viewport.x + 3; }
                if(x > viewport.x + width * scale - 3) { x = viewport.x + width * scale - 3; }
                if(y < viewport.y + 3) { y = viewport.y + 3; }
                if(y > viewport.y + height * scale - 3) { y = viewport.y + height * scale - 3; }
                WorldMapScreen.mapImage.drawFrame((Game.frameCounter / 2) % WorldMapScreen.mapImage.frameCount, x, y, 0, 3, graphics);
            }
        }
    }

    public static void addMarker(Marker marker) {
        Creature creature;
        // A marker is added only when a kind-2 creature has its id. The quest lists then set that
        // creature's frame in order. An offered quest gives 1 when the frame is 0 or 2, and a
        // pending return gives 3 unconditionally. The registry and completed lists give 2 only
        // while the frame is still 0. So a pending return ends at 3, an offer without a pending
        // return ends at 1, and frames outside 0 and 2 survive the offer loop.
        if((creature = Creature.findByIdKind(marker.id, (byte) 2)) != null) {
             for(int i = 0; i < Quest.activeQuests.size(); i++) {
                Quest quest = (Quest) Quest.activeQuests.get(i);
                if(quest.offerNpcId == creature.id) {
                    if(creature.iconFrame == 0 || creature.iconFrame == 2) {
                        creature.iconFrame = 1;
                    }
                }
            }
            for(int i = 0; i < Quest.pendingQuests.size(); i++) {
                Quest quest = (Quest) Quest.pendingQuests.get(i);
                if(quest.returnNpcId == creature.id) {
                    creature.iconFrame = 3;
                }
            }
            for(int i = 0; i < Quest.questRegistry.size(); i++) {
                Quest quest = (Quest) Quest.questRegistry.get(i);
                if(quest.returnNpcId == creature.id) {
                    if(creature.iconFrame == 0) {
                        creature.iconFrame = 2;
                    }
                }
            }
            for(int i = 0; i < Quest.completedQuests.size(); i++) {
                Quest quest = (Quest) Quest.completedQuests.get(i);
                if(quest.returnNpcId == creature.id) {
                    if(creature.iconFrame == 0) {
                        creature.iconFrame = 2;
                    }
                }
            }
         // The icon drawn for the marker is frame 4 plus this value.
         marker.kind = creature.iconFrame;
         markers.add(marker);
        }
    }

    public static void addMarkerById(int id, byte id2) {
        Creature creature;
        // Unlike addMarker, this keeps one kind-8 marker per id: a match is moved to the
        // creature's current position instead of being added again.
        if((creature = Creature.findByIdKind(id, (byte) 1)) != null) {
            Marker marker = new Marker(id, creature.posX, creature.posY);
            // Kind 8 is drawn as icon frame 12, which is 4 plus 8.
            marker.kind = 8;
            for(int i = 0; i < markers.size(); i++) {
                Marker existing = (Marker) markers.get(i);
                if(existing.id == id) {
                    if(existing.kind == marker.kind) {
                        existing.x = marker.x;
                        existing.y = marker.y;
                        return;
                    }
                }
            }
            markers.add(marker);
        }
    }

    public static void setCursor(int x, int y, int worldId) {
        if(cursorMarker == null) {
            cursorMarker = new Particle();
        }
        // Centres the cursor within its tile cell; for scale 3, tile 51 gives x 153 - 1 = 152.
        cursorMarker.x = x * scale - scale / 2;
        cursorMarker.y = y * scale - scale / 2;
        // levelId is compared with Game.map.id before the cursor is drawn.
        cursorMarker.levelId = worldId;
    }

    public static Bitmap renderMap(int tileScale) {
        // Builds a bitmap of the whole map at tileScale pixels per tile, multiplied again by
        // ScaledGraphics.scale, and fills it with the map's background colour.
        int width = Game.map.widthTiles * tileScale;
        int height = Game.map.heightTiles * tileScale;

        Bitmap bitmap = new Bitmap();
        bitmap.image = Image.createImage(width * ScaledGraphics.scale, height * ScaledGraphics.scale);
        ScaledGraphics g = new ScaledGraphics();
        g.graphics = bitmap.image.getGraphics();

        if(Game.map != null) {
            g.graphics.setColor(Game.map.backgroundColor);
            g.graphics.fillRect(0, 0, bitmap.image.getWidth(), bitmap.image.getHeight());
        }

        for(int x = 0; x < Game.map.widthTiles; x++) {
            for(int y = 0; y < Game.map.heightTiles; y++) {
                int code;
                // Tiles are stored row by row. A stored 0 gives code -1 and stays as background. A
                // stored 5 gives code 4, read from y 12 times ScaledGraphics.scale in the sheet's
                // first column, tileScale pixels square.
                if((code = Game.map.tiles[y * Game.map.widthTiles + x] - 1) > -1) {
                    g.graphics.drawRegion(Config.tileSheet.image, 0 * ScaledGraphics.scale, code * 3 * ScaledGraphics.scale, tileScale * ScaledGraphics.scale, tileScale * ScaledGraphics.scale, 0, x * tileScale  * ScaledGraphics.scale, y * tileScale  * ScaledGraphics.scale, 0);
                }
            }
        }

        // Each particle becomes a bar one cell by four cells in a single colour. Directions 0 and
        // 1 are vertical bars starting two cells above the particle, one cell left of its column
        // or at it. Directions 2 and 3 are the same horizontal bar starting two cells left, and
        // other directions draw nothing. For x 64, tileSize 16 and tileScale 2, direction 0 starts
        // at 6.
        for(int i = 0; i < Config.particles.size(); i++) {
            Particle particle = (Particle) Config.particles.get(i);
            g.graphics.setColor(0xFF5DEEFF);
            switch (particle.direction) {
                case 0:g.graphics.fillRect((particle.x * tileScale / Config.tileSize - tileScale) * ScaledGraphics.scale, (particle.y * tileScale / Config.tileSize - tileScale * 2) * ScaledGraphics.scale, tileScale * ScaledGraphics.scale, tileScale * 4 * ScaledGraphics.scale);break;

                case 1:g.graphics.fillRect(((particle.x * tileScale / Config.tileSize)) * ScaledGraphics.scale, (particle.y * tileScale / Config.tileSize - tileScale * 2) * ScaledGraphics.scale, tileScale * ScaledGraphics.scale, tileScale * 4 * ScaledGraphics.scale);break;

                case 2:g.graphics.fillRect((particle.x * tileScale / Config.tileSize - tileScale * 2) * ScaledGraphics.scale, (particle.y * tileScale / Config.tileSize) * ScaledGraphics.scale, tileScale * 4 * ScaledGraphics.scale, tileScale * ScaledGraphics.scale);break;

                case 3:g.graphics.fillRect((particle.x * tileScale / Config.tileSize - tileScale * 2) * ScaledGraphics.scale, (particle.y * tileScale / Config.tileSize) * ScaledGraphics.scale, tileScale * 4 * ScaledGraphics.scale, tileScale * ScaledGraphics.scale);break;

            }
        }

        return bitmap;
    }
}
