package unnamed;

import com.dorverio.knight.Bitmap;

/**
 * The base frames of a creature type: the frame height, per facing the x and width of its column
 * in the image (columns, 4x2) and per facing 3 offset pairs (offsets, 4x3x2).
 */
final public class TileMap {
   public int frameHeight;
   public Bitmap image;
   public byte[][][] offsets;
   public byte[][] columns;

   public TileMap() {
      this.offsets = new byte [4][3][2];
      this.columns = new byte [4][2];
   }
}
