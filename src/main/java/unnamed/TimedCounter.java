package unnamed;

public final class TimedCounter
{
	/**
	 * Counters start at zero; timestamp is unset until assigned.
	 */
	public int hits = 0, count;
    
    public long timestamp;
    
    public TimedCounter()
    {
    }
}
