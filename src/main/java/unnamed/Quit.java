package unnamed;

import com.dorverio.knight.ObjectList;

/**
 * The skills tab; it holds the catalogue of skills and items.
 */
public final class Quit extends BattleHud
{
	public static ObjectList itemInfos = new ObjectList();

	public static void refresh()
	{
	}
}
