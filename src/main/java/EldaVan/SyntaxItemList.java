/*
 * ArrayList subclass used as the typed list of syntax tree items.
 */
package EldaVan;

import java.util.ArrayList;

/**
 * Growable list of syntax tree items (select items, ORDER BY items, tables, ...). clone gives a
 * new list holding the same items.
 */
public class SyntaxItemList<T> extends ArrayList<T>
{
	/**
	 * ArrayList is Serializable, so the subclass declares its own version id.
	 */
	private static final long serialVersionUID = 1L;
}
