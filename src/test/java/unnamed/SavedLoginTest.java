package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.Test;
import stub.StandInServer;

/**
 * A login kept in the record store signs in by itself at the next start.
 */
public class SavedLoginTest
{
	@Test
	public void aKeptLoginSignsInAtStart() throws Exception
	{
		StandInServer server = new StandInServer();
		server.accounts.put("0912345678", "pw1234");
		server.create("0912345678", "Marlene", 2, 2, 10, 0);
		server.start();
		try
		{
			Emulator.launch();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF("0912345678");
			out.writeUTF("pw1234");
			MathUtil.saveRecord("user_pass", bytes.toByteArray());
			Emulator.waitFor(new Emulator.Condition()
			{
				public boolean holds()
				{
					return Game.activeScreen == Game.home;
				}
			});
			// The session is the account number from the record.
			assertEquals("0912345678", Game.session);
		}
		finally
		{
			server.stop();
		}
	}
}
