package unnamed;

import com.dorverio.knight.Bitmap;
import com.dorverio.knight.ScaledGraphics;

final public class Background {
   public static Bitmap[] cloudImages = new Bitmap[8];
   public static Bitmap[] skyImages = new Bitmap[6];
   public static int[] skyOffsets = new int[6];
   public static int[] rowOffsets = new int[4];
   public static int[][] layout = new int[4][];
   public static int panelWidth = 120;
   public static int panelHeight = 80;
   private static int barY;
   private static int rows;
   private static int tileCount;
   private static int scrollNear;
   private static int scrollMid;
   private static int scrollFar;

   /**
    * Must run after loadImages, since it reads the heights and widths of cloud image 7 and sky
    * image 0.
    */
   public static void computeLayout() {
      // The bar is raised by 68 when that still leaves panelHeight above it; otherwise it is
      // clamped to panelHeight when possible.
      barY = GameState.screenHeight - panelWidth - 24;
      if(barY - panelHeight > 68) {
         barY -= 68;
      } else if(barY - panelHeight > 0) {
         barY = panelHeight;
      }

      rows = (GameState.screenHeight - barY + rowOffsets[2]) / Bitmap.heightOf(cloudImages[7].handle);
      tileCount = GameState.screenWidth / Bitmap.widthOf(skyImages[0].handle);
   }

   public static void render(ScaledGraphics g) {
      if(cloudImages != null && skyImages != null) {
         // The negative int is a packed RGB colour with its sign bit set.
         g.setColor(-9940949);
         g.fillRect(0, 0, GameState.screenWidth, barY - tileCount + 10);
         int i;
         int x;
         // Each layer starts at its scroll offset and is also drawn shifted by it, so layers move
         // at twice their scroll rate.
         for(x = scrollNear; x < GameState.screenWidth + 64; x += 64) {
            for(i = 0; i < 1; ++i) {
               g.drawImage(skyImages[i], scrollNear + x, barY - skyOffsets[i], 0);
            }
         }

         for(x = scrollMid; x < GameState.screenWidth + 64; x += 64) {
            for(i = 1; i < 3; ++i) {
               g.drawImage(skyImages[i], scrollMid + x, barY - skyOffsets[i], 0);
            }
         }

         for(x = scrollFar; x < GameState.screenWidth + 64; x += 64) {
            for(i = 3; i < skyImages.length; ++i) {
               g.drawImage(skyImages[i], scrollFar + x, barY - skyOffsets[i], 0);
            }
         }

         x = 0;
         for(i = 0; i < layout[0].length; ++i) {
               g.drawImage(cloudImages[layout[0][i]], x, barY, 0);
               x += Bitmap.widthOf(cloudImages[layout[0][i]].handle);
         }

         int y = 0;
         for(i = 0; i < layout[1].length; ++i) {
               g.drawImage(cloudImages[2 + layout[1][i]], y, barY + rowOffsets[0], 0);
               y += Bitmap.widthOf(cloudImages[2 + layout[1][i]].handle);
         }

         y = 0;
         for(i = 0; i < layout[2].length; ++i) {
            if(y <= GameState.screenWidth) {
               g.drawImage(cloudImages[5 + layout[2][i]], y, barY + rowOffsets[1], 0);
               y += Bitmap.widthOf(cloudImages[5 + layout[2][i]].handle);
            }
         }

         for(i = 0; i < rows; ++i) {
            int i1 = 0;
            for(y = 0; y < layout[3].length; ++y) {
                  g.drawImage(cloudImages[7], i1, barY + rowOffsets[2] + i * 17, 0);
                  i1 += Bitmap.widthOf(cloudImages[7].handle);
            }
         }

      } else {
         loadImages();
      }

      g.translate(GameState.centerX - GameState.map.width * Config.tileSize / 2, GameState.screenHeight - GameState.map.height * Config.tileSize);
      GameState.map.draw(g);
      GameState.drawOverlay(g);
   }

   /**
    * Far, mid and near layers step every 4, 8 and 16 frames, and each wraps within 64 pixels to
    * match the tile step used when drawing.
    */
   public static void update() {
      if(cloudImages != null && skyImages != null) {
         if(GameState.frameCount % 4 == 0) {
            --scrollFar;
         }

         if(scrollFar < -64) {
            scrollFar += 64;
         }

         if(GameState.frameCount % 8 == 0) {
            --scrollMid;
         }

         if(scrollMid < -64) {
            scrollMid += 64;
         }

         if(GameState.frameCount % 16 == 0) {
            --scrollNear;
         }

         if(scrollNear < -64) {
            scrollNear += 64;
         }

         int i;
         if(Config.effects != null) {
            for(i = 0; i < Config.effects.length; ++i) {
               if(Config.effects[i].particles != 0) {
                  Config.effects[i].update();
               }
            }
         }

      }
   }

   /**
    * Loads "/bg/cloud0.png" to cloud7 and "/bg/sky0.png" to sky5, replacing both arrays.
    */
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

   }
}
