package EldaVan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Sets of columns that hold equal values in every row of a query, from pairs of equal columns.
 */
class EqualColumnSets extends ArrayList<LinkedHashSet<SourceColumn>>
{
	private static final long serialVersionUID = 1L;

	void add(SourceColumn a, SourceColumn b)
	{
		LinkedHashSet<SourceColumn> set = new LinkedHashSet<SourceColumn>();
		set.add(a);
		set.add(b);
		add(set);
	}

	/**
	 * Merges the sets that share a column and drops those of one column.
	 */
	void consolidate()
	{
		for (int i = 0; i < size(); i++)
		{
			for (int j = i + 1; j < size(); j++)
			{
				if (!java.util.Collections.disjoint(get(i), get(j)))
				{
					get(i).addAll(remove(j));
					j = i;
				}
			}
		}
		for (Iterator<LinkedHashSet<SourceColumn>> it = iterator(); it.hasNext();)
		{
			if (it.next().size() < 2)
			{
				it.remove();
			}
		}
	}
}
