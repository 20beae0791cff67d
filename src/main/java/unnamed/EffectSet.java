package unnamed;

import com.dorverio.knight.Bitmap;
import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * Loads one effect file: a table of entries keyed by id, then the frames (each a list of tiles),
 * then the order the frames play in (a list of shorts).
 */
public final class EffectSet {
   public EffectAnimation[] frames;
   /**
    * Shared by all instances and never filled here.
    */
   public static Hashtable cache = new Hashtable();
   public Hashtable effectsById = new Hashtable();
   short[] indices;

   public EffectSet(int fileId) {
      this.load(fileId);
   }

   private void load(int fileId) {
      // The file path is "/eff_" followed by the id, so file id 3 opens "/eff_3".
      DataInputStream raw = Bitmap.openStream(new StringBuffer().append("/eff_").append(fileId).toString());
      DataInputStream in = new DataInputStream(raw);

      try {
         int i;
         byte tileCount;
         // Counts are signed bytes, so a count byte above 127 reads as negative and its loop runs
         // zero times.
         byte entryCount = in.readByte();

         for (i = 0; i < entryCount; ++i) {
            EffectEntry entry = new EffectEntry(in.readByte(), in.readByte(), in.readByte(), in.readByte(), in.readByte());
            this.effectsById.put(new Byte(entry.id), entry);
         }

         short frameCount = in.readShort();
         // A negative short count makes this array allocation throw; the catch below then leaves
         // frames null.
         this.frames = new EffectAnimation[frameCount];

         for (i = 0; i < frameCount; ++i) {
            tileCount = in.readByte();
            this.frames[i] = new EffectAnimation();
            this.frames[i].tiles = new TileRef[tileCount];

            for (int s = 0; s < tileCount; ++s) {
               this.frames[i].tiles[s] = new TileRef();
               this.frames[i].tiles[s].offsetX = in.readShort();
               this.frames[i].tiles[s].offsetY = in.readShort();
               this.frames[i].tiles[s].entryId = in.readByte();
            }
         }

         short indexCount = in.readShort();
         this.indices = new short[indexCount];

         for (i = 0; i < indexCount; ++i) {
            this.indices[i] = in.readShort();
         }

         // Two trailing bytes are read and discarded so the whole record is consumed.
         in.readByte();
         in.readByte();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            in.close();
         } catch (Exception e) {
         }
      }

   }
}
