package com.dorverio.knight;

import java.util.Vector;

/**
 * A Vector with the short names the game uses (CLDC's Vector has only the long ones).
 */
public class ObjectList extends Vector
{
	/**
	 * Always true, as with a collection's add.
	 */
	public boolean add(Object item)
	{
		addElement(item);
		return true;
	}

	/** The item at the index; null for an index outside the list (the game's callers test for null). */
	public Object get(int index)
	{
		// Never throws for a bad index, unlike remove(int) and removeAt below.
		return index >= 0 && index < size() ? elementAt(index) : null;
	}

	public void clear()
	{
		removeAllElements();
	}

	public boolean remove(Object item)
	{
		return removeElement(item);
	}

	/**
	 * An int argument picks this index overload; pass an Object to remove by value. A bad index
	 * throws.
	 */
	public Object remove(int index)
	{
		Object item = elementAt(index);
		removeElementAt(index);
		return item;
	}

	public void removeAt(int index)
	{
		removeElementAt(index);
	}

	public void insert(Object item, int index)
	{
		insertElementAt(item, index);
	}
}
