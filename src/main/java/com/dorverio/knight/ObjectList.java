package com.dorverio.knight;

import java.util.Vector;

/**
 * A Vector with the short names the game uses (CLDC's Vector has only the long ones).
 */
public class ObjectList extends Vector
{
	public boolean add(Object item)
	{
		addElement(item);
		return true;
	}

	public Object get(int index)
	{
		return elementAt(index);
	}

	public void clear()
	{
		removeAllElements();
	}

	public boolean remove(Object item)
	{
		return removeElement(item);
	}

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
