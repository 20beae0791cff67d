package unnamed;

import com.dorverio.knight.ObjectList;

/* A thread that saves the queued images */
public final class EventPump implements Runnable
{	
	public static ObjectList queue = new ObjectList(); /* the messages to save */
	private static boolean running; /* one drainer at a time */
		
	public final void run()
	{
			// The thread drains the queue and then exits; messages queued afterwards need a new
			// startThread call, which starts no second drainer while this one runs.
			for (;;)
			{
				synchronized (queue)
				{
					if (queue.size() <= 0)
					{
						running = false;
						break;
					}
				}
				
				try
				{
					Message msg = (Message) queue.get(0);
					queue.remove(0);
					ImageCache.saveImage(msg.payload, msg.id);
				}
				catch (Exception e)
				{	
				}															
			}					
	}
	
	public final void startThread()
	{
		synchronized (queue)
		{
			if (running)
				return;
			running = true;
		}
		new Thread(this).start();
	}
	
	public EventPump()
	{
	
	}
}
