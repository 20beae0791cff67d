package unnamed;

import java.util.Vector;

/**
 * Writes the map data received while loading to the record store ("map" + map id), on its own
 * thread; pendingCount is the number of writes not done yet.
 */
public final class SaveStore implements Runnable
{
	public int pendingCount;
	private final Vector names = new Vector();
	private final Vector records = new Vector();

	public final synchronized void save(byte[] data)
	{
		this.names.addElement("map" + Game.map.id);
		this.records.addElement(data);
		// A thread starts only when the queue goes from empty. A running writer picks up later
		// entries.
		if (this.pendingCount++ == 0)
			new Thread(this).start();
	}

	public final void run()
	{
		while (true)
		{
			String name;
			byte[] data;
			synchronized (this)
			{
				name = (String) this.names.elementAt(0);
				data = (byte[]) this.records.elementAt(0);
			}
			// The write happens outside the lock so save does not wait on the store. The entry is
			// removed only after it is written.
			MathUtil.saveRecord(name, data);
			synchronized (this)
			{
				this.names.removeElementAt(0);
				this.records.removeElementAt(0);
				// The thread ends under the same lock that save checks, so the next save starts a
				// new one.
				if (--this.pendingCount == 0)
					return;
			}
		}
	}
}
