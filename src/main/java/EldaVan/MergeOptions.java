/*
 * Holds the 1-based key positions that a MergeStrategy builds record keys from. A null list
 * becomes an empty one, meaning no key, and a non-null list is kept as given, not copied.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * How the rows of a table's statements are merged: the positions (from 1) of the joined row that
 * hold the table's key. Rows of different statements with equal keys are one record; without keys
 * every row counts.
 */
public class MergeOptions
{
	private final List<Integer> keyPositions;

	public MergeOptions(List<Integer> keyPositions)
	{
		this.keyPositions = keyPositions == null ? new ArrayList<Integer>() : keyPositions;
	}

	public List<Integer> getKeyPositions()
	{
		return keyPositions;
	}
}
