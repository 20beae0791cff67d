package unnamed;

import com.dorverio.knight.TemMidlet;

/* Staticka klasa za app info */
public final class AppInfo
{	
	/* Staticka metoda za exit */
	public static void exit()
	{
    // Ends the whole application through the midlet.
    TemMidlet.exit();
	}
	
	/* Staticka promenjljiva */
	public static String VERSION = "0.3.2";

}
