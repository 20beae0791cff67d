/*
 * Draws and animates a layered backdrop behind the map: a solid fill, three groups of sky strips
 * that scroll at different speeds, four rows of cloud tiles, and then the map itself, centred at
 * the bottom of the screen. Images load lazily: a render that finds either image array null calls
 * loadImages, which loads both sets, fills the offset and layout tables and finishes with
 * computeLayout. update changes only the three scroll counters that render reads, and it also
 * steps any particle effects that still have particles.
 */
package unnamed;

import com.dorverio.knight.Bitmap;
import com.dorverio.knight.ScaledGraphics;

final public class Background {
   /**
    * Indices 0-1, 2-4, 5-6 and 7 form the four cloud groups used by the rows of layout.
    */
   public static Bitmap[] cloudImages = null;
   public static Bitmap[] skyImages = null;
   /**
    * Per sky image, how far above barY it is drawn; filled by loadImages.
    */
   public static int[] skyOffsets = new int[6];
   /**
    * Offsets below barY for cloud rows 1, 2 and 3; loadImages writes only the first three entries.
    */
   public static int[] rowOffsets = new int[4];
   /**
    * One array per cloud row; each entry picks a cloud within that row's group.
    */
   public static int[][] layout = new int[4][];
   public static int panelWidth = 120;
   public static int panelHeight = 80;
   /**
    * Baseline y from which sky strips stack up and cloud rows stack down; set only by
    * computeLayout.
    */
   private static int barY;
   private static int rows;
   private static int tileCount;
   private static int scrollNear;
   private static int scrollMid;
   private static int scrollFar;

   /**
    * Places barY from screen and panel sizes; e.g. height 320 gives 320-120-24=176, and 176-80=96
    * exceeds 68, so barY becomes 108. Height 240 gives 96, and 96-80=16, so barY becomes
    * panelHeight 80. Height 200 gives 56 and leaves it there.
    */
   public static void computeLayout() {
      barY = Game.screenHeight - panelWidth - 24;
      if(barY - panelHeight > 68) {
         barY -= 68;
      } else if(barY - panelHeight > 0) {
         barY = panelHeight;
      }

      // Reads image sizes, so it needs loaded images and the rowOffsets that loadImages sets
      // before it calls this method.
      rows = (Game.screenHeight - barY + rowOffsets[2]) / Bitmap.getHeight(cloudImages[7].image);
      tileCount = Game.screenWidth / Bitmap.getWidth(skyImages[0].image);
   }

   public static void render(ScaledGraphics g) {
      if(cloudImages != null && skyImages != null) {
         g.setColor(-9940949);
         g.fillRect(0, 0, Game.screenWidth, barY - tileCount + 10);
         int i;
         int x;
         // Each of the three sky loops starts at its own scroll value and steps by 64 until one
         // step past the right edge, and draws at that scroll value plus x.
         for(x = scrollNear; x < Game.screenWidth + 64; x += 64) {
            for(i = 0; i < 1; ++i) {
               g.drawImage(skyImages[i], scrollNear + x, barY - skyOffsets[i], 0);
            }
         }

         for(x = scrollMid; x < Game.screenWidth + 64; x += 64) {
            for(i = 1; i < 3; ++i) {
               g.drawImage(skyImages[i], scrollMid + x, barY - skyOffsets[i], 0);
            }
         }

         for(x = scrollFar; x < Game.screenWidth + 64; x += 64) {
            for(i = 3; i < skyImages.length; ++i) {
               g.drawImage(skyImages[i], scrollFar + x, barY - skyOffsets[i], 0);
            }
         }

         // Row 0 lays its clouds side by side, advancing x by the width of each cloud just drawn;
         // rows 1 and 2 do the same from group starts 2 and 5.
         x = 0;
         for(i = 0; i < layout[0].length; ++i) {
               g.drawImage(cloudImages[layout[0][i]], x, barY, 0);
               x += Bitmap.getWidth(cloudImages[layout[0][i]].image);
         }

         int j = 0;
         for(i = 0; i < layout[1].length; ++i) {
               g.drawImage(cloudImages[2 + layout[1][i]], j, barY + rowOffsets[0], 0);
               j += Bitmap.getWidth(cloudImages[2 + layout[1][i]].image);
         }

         j = 0;
         for(i = 0; i < layout[2].length; ++i) {
            // In this row only, clouds stop being added once x has passed the screen width.
            if(j <= Game.screenWidth) {
               g.drawImage(cloudImages[5 + layout[2][i]], j, barY + rowOffsets[1], 0);
               j += Bitmap.getWidth(cloudImages[5 + layout[2][i]].image);
            }
         }

         // Fills the lower area with cloud 7, one row per count from computeLayout, each row 17
         // pixels below the last.
         for(i = 0; i < rows; ++i) {
            int tileX = 0;
            for(j = 0; j < layout[3].length; ++j) {
                  g.drawImage(cloudImages[7], tileX, barY + rowOffsets[2] + i * 17, 0);
                  tileX += Bitmap.getWidth(cloudImages[7].image);
            }
         }

      } else {
         // The first frame only loads; the backdrop appears from the next render, while the map
         // below is still drawn now.
         loadImages();
      }

      // Centres the map horizontally and puts its bottom edge on the screen bottom; resetClip
      // afterwards clears this for later drawing.
      g.translate(Game.centerX - Game.map.widthTiles * Config.tileSize / 2, Game.screenHeight - Game.map.heightTiles * Config.tileSize);
      Game.map.render(g);
      Game.resetClip(g);
   }

   public static void update() {
      if(cloudImages != null && skyImages != null) {
         // The far counter drops by 1 every 4 frames, the middle every 8 and the near every 16;
         // each jumps back by 64 once it passes -64, e.g. -65 becomes -1.
         if(Game.frameCounter % 4 == 0) {
            --scrollFar;
         }

         if(scrollFar < -64) {
            scrollFar += 64;
         }

         if(Game.frameCounter % 8 == 0) {
            --scrollMid;
         }

         if(scrollMid < -64) {
            scrollMid += 64;
         }

         if(Game.frameCounter % 16 == 0) {
            --scrollNear;
         }

         if(scrollNear < -64) {
            scrollNear += 64;
         }

         int i;
         // Only effects that still hold particles are stepped.
         if(Config.effects != null) {
            for(i = 0; i < Config.effects.length; ++i) {
               if(Config.effects[i].particles.size() != 0) {
                  Config.effects[i].update();
               }
            }
         }

      }
   }

   public static void loadImages() {
      cloudImages = new Bitmap[8];
      skyImages = new Bitmap[6];

      int i;
      for(i = 0; i < cloudImages.length; ++i) {
         cloudImages[i] = Bitmap.load(new StringBuffer().append("/bg/cloud").append(i).append(".png").toString());
      }

      for(i = 0; i < skyImages.length; ++i) {
         skyImages[i] = Bitmap.load(new StringBuffer().append("/bg/sky").append(i).append(".png").toString());
      }

      // The sky layers stack upward from the bar; the cloud rows stack downward and take the
      // clouds of their group in turn across the screen.
      for(i = 0; i < skyImages.length; ++i) {
         // Layer i sits (i+1) image heights above the bar, e.g. a 10-pixel layer 2 is drawn at
         // barY-30.
         skyOffsets[i] = (i + 1) * Bitmap.getHeight(skyImages[i].image);
      }

      int[] firstCloud = {0, 2, 5, 7};
      int[] cloudCount = {2, 3, 2, 1};
      for(i = 0; i < layout.length; ++i) {
         if(i < 3) {
            rowOffsets[i] = (i + 1) * Bitmap.getHeight(cloudImages[firstCloud[i]].image);
         }
         // Each row gets one more entry than fit across the screen; e.g. width 240 and a 64-wide
         // first cloud give 240/64+1=4 entries, which cycle 0,1,0,1 for a group of two.
         layout[i] = new int[Game.screenWidth / Bitmap.getWidth(cloudImages[firstCloud[i]].image) + 1];
         for(int j = 0; j < layout[i].length; ++j) {
            layout[i][j] = j % cloudCount[i];
         }
      }
      // Comes last because it reads image heights, rowOffsets[2] and the width of sky image 0.
      computeLayout();

   }
}
