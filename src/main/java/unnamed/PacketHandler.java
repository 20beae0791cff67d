package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * The game's incoming dispatcher: the reader hands it each packet, and the frame loop dispatches
 * them, one case per type, each filling the state the screens read. An answer reuses the type
 * byte of the request it answers.
 */
public final class PacketHandler
{
	/** Stands in the queue for a lost link. */
	private static final PacketStream LOST = new PacketStream();

	private final Vector inbox = new Vector();

	/** Called by the reader thread. */
	public final void onPacket(PacketStream packet)
	{
		this.inbox.addElement(packet);
	}

	/** Called when the link is lost or cannot be made. */
	public final void onConnectionLost()
	{
		this.inbox.addElement(LOST);
	}

	/** Called once a frame by the game loop. */
	public final void dispatch()
	{
		while (this.inbox.size() > 0)
		{
			PacketStream packet = (PacketStream) this.inbox.elementAt(0);
			this.inbox.removeElementAt(0);
			try
			{
				if (packet == LOST)
					connectionLost();
				else
					handle(packet.type, packet.getDIS());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private static void connectionLost()
	{
		Game.session = null;
		Game.startScreen.activate();
		Game.showMessage(Codes.connectionLost);
	}

	private static void handle(byte type, DataInputStream in) throws Exception
	{
		switch (type)
		{
			case 1:
				// login: byte 1 and UTF account name when accepted; byte 0 and UTF reason when refused
				if (in.readByte() == 1)
				{
					Game.session = in.readUTF();
					LoginScreen.saveCredentials();
					Game.closeDialog();
					Game.home.activateFrom(Game.startScreen);
				}
				else
				{
					Game.showMessage(in.readUTF());
				}
				break;
			case 39:
				// sign-up: UTF text
				Game.showMessage(in.readUTF());
				break;
			case 61:
				// name tables: short n, n x UTF map point name; short m, m x UTF task item name
				WorldMapScreen.pointNames = readNames(in);
				TaskListScreen.itemNames = readNames(in);
				break;
		}
	}

	private static String[] readNames(DataInputStream in) throws Exception
	{
		String[] names = new String[in.readShort()];
		for (int i = 0; i < names.length; i++)
			names[i] = in.readUTF();
		return names;
	}
}
