/*
 * Loads each effect image once and keeps it in a static table keyed by the id's decimal string;
 * clearCache empties the table, so later requests load the image again.
 */
package unnamed;

import com.dorverio.knight.Bitmap;
import java.util.Hashtable;

public final class EffectImageCache {

    public static Hashtable cache = new Hashtable();

    private Bitmap image;

   private EffectImageCache(int id) {
        image = Bitmap.load(new StringBuffer().append("/effauto/eff_").append(id).append(".png").toString());
    }

  public static Bitmap getEffect(int id) {
        EffectImageCache entry;
        // Only a miss loads and stores the bitmap and calls sendSelect with the id cast to short;
        // a hit returns the stored image directly.
        if((entry = (EffectImageCache) cache.get(new StringBuffer().append("").append(id).toString())) == null) {
            entry = new EffectImageCache(id);
            cache.put(new StringBuffer().append("").append(id).toString(), entry);
            PacketSender.getInstance().sendSelect((short) id);
        }
        return entry.image;
    }

    public static void clearCache() {
        cache.clear();
    }

}
