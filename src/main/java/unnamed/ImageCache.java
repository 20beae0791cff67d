/*
 * Looks up the images of each game kind in per-kind tables of ImageEntry keyed by the id's decimal
 * text, loading from local storage or asking the server when absent. Each kind shifts its id by
 * its own offset (items 0, monsters 1000, players 2000, npcs 3000, effects 4000, buffs 5000, maps
 * 5500, icons 6000, pets 7000, UI 8500) and uses that id for both storage and requests. A lookup
 * creates the entry on first use, and while the image is missing it counts misses to repeat the
 * request. Item, monster and pet lookups stamp lastUsed so purgeStale can drop idle entries, and
 * saveImage stores bytes under the name loadImage reads.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ImageCache {

    /**
     * Entries are created once per id and kept even when loading fails, so later calls only count
     * misses. After 200 calls without an image the request is repeated and the count restarts. The
     * id plus 3000 is cast to short, so ids above 29767 wrap negative.
     */
    public static ImageEntry getNpcImage(short id) {
        ImageEntry entry = (ImageEntry) GameWorld.npcImages.get((new StringBuffer()).append(id).toString());
        if (entry == null) {
            entry = new ImageEntry();
            GameWorld.npcImages.put((new StringBuffer()).append(id).toString(), entry);
            // The first lookup tries local storage and, through loadImage, already asks the server
            // when that fails, so miss counting below starts at 1.
            entry.image = loadImage((short) (id + 3000));
        }
        if (entry.image == null) {
            ++entry.missCount;
            if (entry.missCount >= 200) {
                PacketSender.getInstance().sendRequest((short) (id + 3000));
                entry.missCount = 0;
            }
        }
        return entry;
    }

    public static ImageEntry getItemImage(short id) {
        ImageEntry entry = (ImageEntry) GameWorld.itemImages.get((new StringBuffer()).append(id).toString());
        if (entry == null) {
            entry = new ImageEntry();
            GameWorld.itemImages.put((new StringBuffer()).append(id).toString(), entry);
            entry.image = loadImage(id);
        } else if (!Game.compact) {
            entry.lastUsed = (int) (Game.currentTime / 1000L);
        }
        if (entry.image == null) {
            ++entry.missCount;
            if (entry.missCount >= 200) {
                // Item ids are used unshifted, both for loading and for requests.
                PacketSender.getInstance().sendRequest(id);
                entry.missCount = 0;
            }
        }
        return entry;
    }

    public static ImageEntry getMonsterImage(short id) {
        ImageEntry entry = (ImageEntry) Monster2.monsterImages.get((new StringBuffer()).append(id).toString());
        if (entry == null) {
            entry = new ImageEntry();
            Monster2.monsterImages.put((new StringBuffer()).append(id).toString(), entry);
            entry.image = loadImage((short) (id + 1000));
        } else if (!Game.compact) {
            entry.lastUsed = (int) (Game.currentTime / 1000L);
        }
        if (entry.image == null) {
            ++entry.missCount;
            if (entry.missCount >= 200) {
                PacketSender.getInstance().sendRequest((short) (id + 1000));
                entry.missCount = 0;
            }
        }
        return entry;
    }

    public static ImageEntry getPlayerImage(short id) {
        ImageEntry entry = (ImageEntry) ShopItem.playerImages.get((new StringBuffer()).append(id).toString());
        if (entry == null) {
            entry = new ImageEntry();
            ShopItem.playerImages.put((new StringBuffer()).append(id).toString(), entry);
            entry.image = loadImage((short) (id + 2000));
        }
        if (entry.image == null) {
            ++entry.missCount;
            if (entry.missCount >= 200) {
                PacketSender.getInstance().sendRequest((short) (id + 2000));
                entry.missCount = 0;
            }
        }
        return entry;
    }

    public static ImageEntry getEffectImage(short id) {
        ImageEntry entry = (ImageEntry) ShopItem.effectImages.get((new StringBuffer()).append(id).toString());
        if (entry == null) {
            entry = new ImageEntry();
            ShopItem.effectImages.put((new StringBuffer()).append(id).toString(), entry);
            entry.image = loadImage((short) (id + 4000));
        }
        if (entry.image == null) {
            ++entry.missCount;
            if (entry.missCount >= 200) {
                PacketSender.getInstance().sendRequest((short) (id + 4000));
                entry.missCount = 0;
            }
        }
        return entry;
    }

    public static ImageEntry getBuffImage(short id) {
        ImageEntry entry = (ImageEntry) ShopItem.buffImages.get((new StringBuffer()).append(id).toString());
        if (entry == null) {
            entry = new ImageEntry();
            ShopItem.buffImages.put((new StringBuffer()).append(id).toString(), entry);
            entry.image = loadImage((short) (id + 5000));
        }
        if (entry.image == null) {
            ++entry.missCount;
            if (entry.missCount >= 200) {
                PacketSender.getInstance().sendRequest((short) (id + 5000));
                entry.missCount = 0;
            }
        }
        return entry;
    }

    public static ImageEntry getMapImage(short id) {
        ImageEntry entry = (ImageEntry) ShopItem.mapImages.get((new StringBuffer()).append(id).toString());
        if (entry == null) {
            entry = new ImageEntry();
            ShopItem.mapImages.put((new StringBuffer()).append(id).toString(), entry);
            entry.image = loadImage((short) (id + 5500));
        }
        if (entry.image == null) {
            ++entry.missCount;
            if (entry.missCount >= 200) {
                PacketSender.getInstance().sendRequest((short) (id + 5500));
                entry.missCount = 0;
            }
        }
        return entry;
    }

    public static ImageEntry getIconImage(short id) {
        ImageEntry entry = (ImageEntry) ItemInfo.registry.get((new StringBuffer()).append(id).toString());
        if (entry == null) {
            entry = new ImageEntry();
            ItemInfo.registry.put((new StringBuffer()).append(id).toString(), entry);
            entry.image = loadImage((short) (id + 6000));
        }
        if (entry.image == null) {
            ++entry.missCount;
            if (entry.missCount >= 200) {
                PacketSender.getInstance().sendRequest((short) (id + 6000));
                entry.missCount = 0;
            }
        }
        return entry;
    }

    public static ImageEntry getPetImage(short id) {
        ImageEntry entry = (ImageEntry) ShopItem.petImages.get((new StringBuffer()).append(id).toString());
        if (entry == null) {
            entry = new ImageEntry();
            ShopItem.petImages.put((new StringBuffer()).append(id).toString(), entry);
            entry.image = loadImage((short) (id + 7000));
        } else if (!Game.compact) {
            entry.lastUsed = (int) (Game.currentTime / 1000L);
        }
        if (entry.image == null) {
            ++entry.missCount;
            if (entry.missCount >= 200) {
                PacketSender.getInstance().sendRequest((short) (id + 7000));
                entry.missCount = 0;
            }
        }
        return entry;
    }

    public static ImageEntry getUiImage(short id) {
        ImageEntry entry = (ImageEntry) ShopItem.uiImages.get((new StringBuffer()).append(id).toString());
        if (entry == null) {
            entry = new ImageEntry();
            ShopItem.uiImages.put((new StringBuffer()).append(id).toString(), entry);
            entry.image = loadImage((short) (id + 8500));
        }
        if (entry.image == null) {
            ++entry.missCount;
            if (entry.missCount >= 200) {
                PacketSender.getInstance().sendRequest((short) (id + 8500));
                entry.missCount = 0;
            }
        }
        return entry;
    }

    /**
     * Reads the stored record named "image" plus the shifted id, and only for ids that
     * isImageIdValid admits. For any other id, a missing record or bytes that fail to decode, it
     * asks the server for that id and returns null.
     */
    private static com.dorverio.knight.Bitmap loadImage(short id) {
        com.dorverio.knight.Bitmap decoded = null;
        byte[] data = null;
        if (isImageIdValid(id)) {
            data = MathUtil.loadRecord((new StringBuffer()).append("image").append(id).toString());
        }
        if (data == null) {
            PacketSender.getInstance().sendRequest(id);
        } else {
            try {
                decoded = com.dorverio.knight.Bitmap.fromBytes(data);
            } catch (Exception e) {
                PacketSender.getInstance().sendRequest(id);
            }
        }
        return decoded;
    }

    // only these id ranges are kept in local storage
    public static boolean isImageIdValid(short id) {

        // Tests the shifted id, so any kind can land in a range. An npc id of 200 becomes 3200 and
        // is read locally, while 600 becomes 3600 and is always requested from the server.
        if (((id >= 4000) && (id < 5000))
                || ((id >= 3000) && (id < 3500))
                || ((id >= 6000) && (id < 7000))
        ) {
            return true;
        }
        return false;
    }

    public static void saveImage(byte[] data, short id) {
        try {
            // Uses the same record name as loadImage. In this class loadImage runs only when an
            // entry is created, so saved bytes are read once an entry is dropped by purgeStale or
            // the table is new. Failures are printed and dropped.
            MathUtil.saveRecord((new StringBuffer()).append("image").append(id).toString(), data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void purgeStale(Hashtable hashtable) {
        Enumeration keys = hashtable.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            ImageEntry entry = (ImageEntry) hashtable.get(key);
            // Drops entries whose lastUsed is more than 300 seconds old: with lastUsed 1000, an
            // entry survives at 1300 s and is removed at 1301 s.
            if (Game.currentTime / 1000L - entry.lastUsed > 300L) {
                hashtable.remove(key);
            }
        }
    }
}
