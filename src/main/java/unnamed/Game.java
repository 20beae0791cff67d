package unnamed;

public final class Game extends PacketSender2
{		
	private Menu menu;
		
	/* singleton i konstruktor */
	public static Game instance;		/* staticka promenjljiva */
	
	/**
	 * The static instance field is not assigned here.
	 */
	public Game()
  {
  	this.menu = new Menu();
	}
}
