/*
 * Lets code read and extend the result columns of one table.
 */
package EldaVan;

import java.util.List;

/**
 * The column items of one table of a query.
 */
public interface ItemView
{
	List<ResultColumn> getItems();

	void addItem(ResultColumn item);
}
