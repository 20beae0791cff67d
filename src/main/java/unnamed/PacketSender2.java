package unnamed;

/**
 * The base of the request builders: a packet is opened with its type byte, its body written to
 * outgoing, then queued on the network client.
 */
public class PacketSender2
{
	protected PacketStream outgoing;

	public final void createPacket(byte type)
	{
		this.outgoing = new PacketStream(type);
	}

	public final void send()
	{
		NetworkClient.getInstance().queuePacket(this.outgoing);
	}
}
