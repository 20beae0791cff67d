package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Small helpers: arithmetic and the record store.
 */
public final class MathUtil
{
	public static int abs(int value)
	{
		// Integer.MIN_VALUE stays negative, because its negation overflows.
		return value < 0 ? -value : value;
	}

	/** The first record of a record store, or null when there is none. */
	public static byte[] loadRecord(String name)
	{
		// The store is closed on every path. Any failure to open or read counts as no record.
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(name, false);
			return store.getNumRecords() > 0 ? store.getRecord(1) : null;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			close(store);
		}
	}

	/** Keeps the data as the record store's only record. */
	public static void saveRecord(String name, byte[] data)
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(name, true);
			// The first record is overwritten in place, so the store keeps a single record.
			if (store.getNumRecords() > 0)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
		}
		catch (Exception e)
		{
			// A failed save is only printed; the caller is not told.
			e.printStackTrace();
		}
		finally
		{
			close(store);
		}
	}

	private static void close(RecordStore store)
	{
		try
		{
			if (store != null)
				store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	private static final java.util.Random random = new java.util.Random();
	/** sin of 0..90 degrees in thousandths. */
	private static int[] sines;

	/** 0..n-1 at random; 0 when n is not above 0. */
	public static int randomBelow(int n)
	{
		// Random.nextInt needs n above 0, so smaller n gives 0 instead.
		return n > 0 ? random.nextInt(n) : 0;
	}

	/** lo..hi at random, both included. */
	public static int randomRange(int lo, int hi)
	{
		// There are hi - lo + 1 possible values: 3..5 gives 3 + nextInt(3). When hi is not above
		// lo the result is lo.
		return hi > lo ? lo + random.nextInt(hi - lo + 1) : lo;
	}

	/** -n..n at random. */
	public static int randomOffset(int n)
	{
		return randomRange(-n, n);
	}

	/** min..max at random, with a random sign. */
	public static int randomOffset(int min, int max)
	{
		int value = randomRange(min, max);
		// Either sign is equally likely; 0 stays 0.
		return random.nextInt(2) == 0 ? value : -value;
	}

	/** The angle wrapped into 0..359 degrees. */
	public static int normalizeAngle(int degrees)
	{
		// % keeps the sign of its left side: -30 stays -30 here and becomes 330 below.
		degrees %= 360;
		return degrees < 0 ? degrees + 360 : degrees;
	}

	/** sin of an angle in degrees, in thousandths. */
	public static int sin(int degrees)
	{
		// Built on the first call, each value rounded to the nearest thousandth: sin 30 is 500.
		if (sines == null)
		{
			int[] table = new int[91];
			for (int i = 0; i <= 90; i++)
				table[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 1000 + 0.5);
			sines = table;
		}
		degrees = normalizeAngle(degrees);
		// Every quadrant folds onto 0..90: 150 reads sines[30] = 500, and 210 reads -sines[30] =
		// -500.
		if (degrees <= 90)
			return sines[degrees];
		if (degrees <= 180)
			return sines[180 - degrees];
		if (degrees <= 270)
			return -sines[degrees - 180];
		return -sines[360 - degrees];
	}

	/** cos of an angle in degrees, in thousandths. */
	public static int cos(int degrees)
	{
		// cos 60 is sin 150, which is 500.
		return sin(degrees + 90);
	}

	/** tan of an angle in degrees, in thousandths (for 0..89). */
	public static int tan(int degrees)
	{
		// cos is 0 at 90 and 270, so those angles divide by zero. tan 45 is 1000.
		return sin(degrees) * 1000 / cos(degrees);
	}

	/** Direction of the vector dx, dy in degrees, 0..359: 0 is +x, 90 is +y (down the screen). */
	public static int angleOf(int dx, int dy)
	{
		// For (0, 0) every angle passes the test below, so the result is 0.
		int ax = abs(dx), ay = abs(dy);
		// the first angle of 0..90 whose slope reaches ay / ax
		int lo = 0, hi = 90;
		while (lo < hi)
		{
			int mid = (lo + hi) / 2;
			// The products are long because ax times 1000 can pass the int range for large
			// vectors. For dx 10, dy 10 the search ends at 45: 707 * 10 >= 707 * 10.
			if ((long) sin(mid) * ax >= (long) cos(mid) * ay)
				hi = mid;
			else
				lo = mid + 1;
		}
		// The first-quadrant angle is mirrored by the signs. With lo 45: (10, -10) gives 315,
		// (-10, 10) gives 135, (-10, -10) gives 225. normalizeAngle turns 360 - 0 into 0.
		if (dx >= 0)
			return dy >= 0 ? lo : normalizeAngle(360 - lo);
		return dy >= 0 ? 180 - lo : 180 + lo;
	}

	/** Integer square root; 0 for negative values. */
	public static int sqrt(int value)
	{
		// The root is truncated: 10 gives 3.
		return value <= 0 ? 0 : (int) Math.sqrt(value);
	}

	/** The index of an angle in the sine table, i.e. the angle wrapped into 0..359. */
	public static int toIndex(int angle)
	{
		return normalizeAngle(angle);
	}

	/** Distance on the tile grid: steps along x plus steps along y. */
	public static int distance(int x1, int y1, int x2, int y2)
	{
		return abs(x1 - x2) + abs(y1 - y2);
	}

	/** A random sign: 1 with a chance of one in n, else -1. */
	public static int randomSign(int n)
	{
		// n of 1 or less always gives 1; n of 2 gives 1 half the time.
		return randomBelow(n) == 0 ? 1 : -1;
	}

	/** A random value 1..n (never 0); 1 when n is below 1. */
	public static int randomUpTo(int n)
	{
		return n <= 1 ? 1 : 1 + random.nextInt(n);
	}

	/** A signed offset of the part-sprite data: one byte, -128..127 (-1 at the end of the data). */
	public static int readOffset(java.io.InputStream in) throws java.io.IOException
	{
		// A stored 255 and the end of the stream both read as -1.
		return (byte) in.read();
	}

	/** Body-part sprites by kind (0..6, PartRegistry.PART_NAMES) and part id, made on first use. */
	public static PartSprite[][] partSprites = new PartSprite[7][53];
	/** Action-pose frames of each creature type by set id and variant, loaded by loadPoseFrames. */
	public static ColorPalette[][][] poseFrames = new ColorPalette[4][16][8];

	/** The sprite of a body part; made on first use, which loads its sheet or asks the server for it. */
	public static PartSprite partSprite(int kind, int id)
	{
		// Ids arrive as signed bytes: & 0xff turns -1 into 255, so ids span 0..255.
		id &= 0xff;
		PartSprite[] row = partSprites[kind];
		// The row grows to fit the id and keeps the sprites already built.
		if (id >= row.length)
		{
			PartSprite[] grown = new PartSprite[id + 1];
			System.arraycopy(row, 0, grown, 0, row.length);
			partSprites[kind] = row = grown;
		}
		if (row[id] == null)
			row[id] = new PartSprite(kind, id);
		return row[id];
	}

	/**
	 * The base frames of a creature type (Creature.tileGrid), loaded on first use from
	 * "/c/base/b<type>_<id>_<variant>_base.png" and its "_data": the frame height, per facing the
	 * frame's x and width, then per facing 3 offset pairs. Null outside the table.
	 */
	public static TileMap findBaseFrames(byte type, int id, int variant)
	{
		// An index outside the table gives null rather than an exception.
		if (type < 0 || type >= Creature.tileGrid.length || id < 0 || id >= Creature.tileGrid[type].length || variant < 0 || variant >= Creature.tileGrid[type][id].length)
			return null;
		TileMap part = Creature.tileGrid[type][id][variant];
		if (part == null)
		{
			// an absent set stays without image, so it is not looked for again
			part = Creature.tileGrid[type][id][variant] = new TileMap();
			String path = "/c/base/b" + type + "_" + id + "_" + variant + "_base";
			java.io.InputStream in = com.dorverio.knight.Bitmap.openStream(path + "_data");
			if (in != null)
			{
				try
				{
					part.frameHeight = in.read();
					for (int facing = 0; facing < 4; facing++)
					{
						part.columns[facing][0] = (byte) in.read();
						part.columns[facing][1] = (byte) in.read();
					}
					for (int facing = 0; facing < 4; facing++)
						for (int frame = 0; frame < 3; frame++)
						{
							part.offsets[facing][frame][0] = (byte) readOffset(in);
							part.offsets[facing][frame][1] = (byte) readOffset(in);
						}
					// The image loads last, so an exception while reading the data skips it.
					part.image = com.dorverio.knight.Bitmap.load(path + ".png");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return part;
	}

	/**
	 * Loads the action-pose frames of a creature type into poseFrames from
	 * "/c/pose/b<type>_<id>_<variant>_pose.png" and its "_data": per facing and frame (4 x 8) the
	 * frame's x, y, width and height, then per facing and frame the offset pair.
	 */
	public static void loadPoseFrames(byte type, int id, int variant)
	{
		if (type < 0 || type >= poseFrames.length || id < 0 || id >= poseFrames[type].length || variant < 0 || variant >= poseFrames[type][id].length)
			return;
		// an absent set stays without image, so it is not looked for again
		ColorPalette palette = poseFrames[type][id][variant] = new ColorPalette();
		String path = "/c/pose/b" + type + "_" + id + "_" + variant + "_pose";
		java.io.InputStream in = com.dorverio.knight.Bitmap.openStream(path + "_data");
		if (in == null)
			return;
		try
		{
			for (int facing = 0; facing < 4; facing++)
				for (int frame = 0; frame < 8; frame++)
				{
					palette.sourceX[facing][frame] = in.read();
					palette.sourceY[facing][frame] = in.read();
					palette.sourceW[facing][frame] = in.read();
					palette.sourceH[facing][frame] = in.read();
				}
			for (int facing = 0; facing < 4; facing++)
				for (int frame = 0; frame < 8; frame++)
				{
					palette.offsetX[facing][frame] = readOffset(in);
					palette.offsetY[facing][frame] = readOffset(in);
				}
			palette.sprite = com.dorverio.knight.Bitmap.load(path + ".png");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Drops the built part sprites and part sets; they are made again, from the loaded data, when next drawn. */
	public static void clearTables()
	{
		for (int kind = 0; kind < partSprites.length; kind++)
			partSprites[kind] = new PartSprite[partSprites[kind] == null ? 53 : partSprites[kind].length];
		// Drops every pose set loaded so far.
		poseFrames = new ColorPalette[4][16][8];
		for (int type = 0; type < Creature.tileGrid.length; type++)
			for (int id = 0; id < Creature.tileGrid[type].length; id++)
				Creature.tileGrid[type][id] = new TileMap[8];
	}

	/** Sorts units by their sortKey (the foot line), lowest first, keeping the order of equal keys. */
	public static void sortByDepth(com.dorverio.knight.ObjectList units)
	{
		// Insertion sort: cheap on a list that is nearly sorted already.
		for (int i = 1; i < units.size(); i++)
		{
			Creature unit = (Creature) units.elementAt(i);
			int j = i - 1;
			// The strict > keeps units with equal keys in their order, so the sort is stable.
			for (; j >= 0 && ((Creature) units.elementAt(j)).sortKey > unit.sortKey; j--)
				units.setElementAt(units.elementAt(j), j + 1);
			units.setElementAt(unit, j + 1);
		}
	}
}
