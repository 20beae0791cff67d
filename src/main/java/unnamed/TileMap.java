package unnamed;

import com.dorverio.knight.Bitmap;

/**
 * Plain holder: layers is 4x3x2 and flags is 4x2, both fixed when constructed.
 */
final public class TileMap {
   public int count;
   public Bitmap image;
   public byte[][][] layers;
   public byte[][] flags;

   public TileMap() {
      this.layers = new byte [4][3][2];
      this.flags = new byte [4][2];
   }
}
