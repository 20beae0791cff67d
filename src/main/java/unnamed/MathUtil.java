package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Small helpers: arithmetic and the record store.
 */
public final class MathUtil
{
	public static int abs(int value)
	{
		return value < 0 ? -value : value;
	}

	/** The first record of a record store, or null when there is none. */
	public static byte[] loadRecord(String name)
	{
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
			if (store.getNumRecords() > 0)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
		}
		catch (Exception e)
		{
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
}
