/*
 * Maps a one-byte code to a sprite number and a frame within that sprite, using a switch of fixed
 * ranges.
 */
package unnamed;

public final class SpriteIndex {
   public byte sprite;
   public byte frame;

   public SpriteIndex(byte code) {
      // Codes 0 to 13 give sprite 50, frames 0 to 6, where each even code and the odd code after
      // it share a frame: 6 and 7 both give frame 3.
      switch(code) {
      case 0:
      case 2:
      case 4:
      case 6:
      case 8:
      case 10:
      case 12:
         this.sprite = 50;
         this.frame = (byte)(code / 2);
         return;
      case 1:
      case 3:
      case 5:
      case 7:
      case 9:
      case 11:
      case 13:
         this.sprite = 50;
         this.frame = (byte)(code / 2);
         return;
      case 14:
      case 16:
      case 18:
      case 20:
      case 22:
      case 24:
      case 26:
         // Codes 14 to 27 repeat that pattern on sprite 0, counted from 14: code 27 gives
         // (27-14)/2 = 6.
         this.sprite = 0;
         this.frame = (byte)((code - 14) / 2);
         return;
      case 15:
      case 17:
      case 19:
      case 21:
      case 23:
      case 25:
      case 27:
         this.sprite = 0;
         this.frame = (byte)((code - 14) / 2);
         return;
      case 28:
      case 30:
         // Codes 28 to 31 give sprite 2, frames 0 and 1.
         this.sprite = 2;
         this.frame = (byte)((code - 28) / 2);
         return;
      case 29:
      case 31:
         this.sprite = 2;
         this.frame = (byte)((code - 28) / 2);
         return;
      case 32:
         // Codes 32 to 41 each select one fixed sprite at frame 0.
         this.sprite = 71;
         this.frame = 0;
         return;
      case 33:
         this.sprite = 72;
         this.frame = 0;
         return;
      case 34:
         this.sprite = 73;
         this.frame = 0;
         return;
      case 35:
         this.sprite = 74;
         this.frame = 0;
         return;
      case 36:
         this.sprite = 75;
         this.frame = 0;
         return;
      case 37:
         this.sprite = 76;
         this.frame = 0;
         return;
      case 38:
         this.sprite = 77;
         this.frame = 0;
         return;
      case 39:
         this.sprite = 14;
         this.frame = 0;
         return;
      case 40:
         this.sprite = 78;
         this.frame = 0;
         return;
      case 41:
         this.sprite = 79;
         this.frame = 0;
      // Any other code leaves both fields at 0, the same result as code 14.
      default:
      }
   }
}
