package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Keeps the option dialogs' settings in the record store: the auto-potion thresholds and switch,
 * the auto-pickup rule, the auto-skill toggles, the sound and the scene grid.
 */
public final class Settings
{
	private static final String RECORD = "settings";
	/** Skill ids whose auto-cast toggle was on when loaded; Quit.refresh sets them in the rebuilt toggle table. */
	static int[] autoSkills = new int[0];

	/**
	 * Fields are written in a fixed order and load() reads them back in that same order, so a new
	 * field has to go at the same place on both sides. If anything throws, the settings are simply
	 * not saved.
	 */
	public static void save()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeByte(ModalScreen.percentSettings[0]);
			out.writeByte(ModalScreen.percentSettings[1]);
			out.writeBoolean(Hero.autoPotionEnabled);
			// A presence flag goes before the rule's three bytes, so load() knows whether to read
			// them.
			out.writeBoolean(Hero.autoPickupRule != null);
			if (Hero.autoPickupRule != null)
			{
				out.writeByte(Hero.autoPickupRule.equipmentGrade);
				out.writeByte(Hero.autoPickupRule.potionKinds);
				out.writeByte(Hero.autoPickupRule.otherItems);
			}
			out.writeBoolean(Resources.soundOn);
			out.writeBoolean(Renderer.showGrid);
			// the ids of the skills whose auto-cast is on
			int on = 0;
			for (int i = 0; i < ModalScreen.slotCount; i++)
				if (ModalScreen.slots[i][1] != 0)
					on++;
			// The count goes before the ids so load() can size its array first.
			out.writeByte(on);
			for (int i = 0; i < ModalScreen.slotCount; i++)
				if (ModalScreen.slots[i][1] != 0)
					out.writeShort(ModalScreen.slots[i][0]);
			MathUtil.saveRecord(RECORD, bytes.toByteArray());
		}
		catch (Exception e)
		{
		}
	}

	/** Reads the saved settings back (without a record the defaults stay), then readies the action bar. */
	public static void load()
	{
		byte[] data = MathUtil.loadRecord(RECORD);
		if (data != null)
		{
			try
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				ModalScreen.percentSettings[0] = in.readByte();
				ModalScreen.percentSettings[1] = in.readByte();
				Hero.autoPotionEnabled = in.readBoolean();
				// The rule is cleared first, so a record saved without a rule leaves none behind
				// from earlier.
				Hero.autoPickupRule = null;
				if (in.readBoolean())
					Hero.autoPickupRule = new SlotEntry(in.readByte(), in.readByte(), in.readByte());
				Resources.soundOn = in.readBoolean();
				Renderer.showGrid = in.readBoolean();
				// The array is sized by the count that save() wrote before the ids.
				autoSkills = new int[in.readByte()];
				for (int i = 0; i < autoSkills.length; i++)
					autoSkills[i] = in.readShort();
			}
			catch (Exception e)
			{
			}
		}
		// This runs even when there is no record or reading stopped part way, so the action bar is
		// always readied.
		Quit.refresh();
	}

	/** The auto-potion or auto-pickup switch changed in the scene. */
	public static void refreshAutoPotion()
	{
		save();
	}

	/** The scene grid was switched on or off. */
	public static void refreshDisplay()
	{
		save();
		Game.redraw();
	}
}
