package unnamed;

public final class TimedCounter
{
	/**
	 * A cooldown in milliseconds: the time remaining (from zero) and the full duration; timestamp is
	 * when remaining was last counted down.
	 */
	public int remaining = 0, duration;
    
    public long timestamp;
    
    public TimedCounter()
    {
    }
}
