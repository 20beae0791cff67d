package unnamed;

import com.dorverio.knight.TemMidlet;

/* The application's version, host and exit, all static */
public final class AppInfo
{	
	/* Ends the application */
	public static void exit()
	{
    // Ends the whole application through the midlet.
    TemMidlet.exit();
	}
	
	/* The version */
	public static String VERSION = "0.3.2";

	/** The game server's host: the MIDlet's Server-Host setting, else this machine. */
	public static String serverHost()
	{
		String host = TemMidlet.instance.getAppProperty("Server-Host");
		return host != null ? host : "127.0.0.1";
	}

}
