package com.dorverio.knight;

/**
 * Builds rectangular two-dimensional int arrays.
 */
public final class Arrays2D
{
	/** A rows by cols array of zeros. */
	public static int[][] create(int rows, int cols)
	{
		// A negative size throws NegativeArraySizeException; every cell starts at 0.
		return new int[rows][cols];
	}
}
