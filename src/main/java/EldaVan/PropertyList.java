/*
 * An ordered list of PropertyEntry values that allows duplicates and adds nothing to ArrayList.
 */
package EldaVan;

import java.util.ArrayList;

/**
 * Named values in order, such as the parameters of a statement.
 */
public class PropertyList extends ArrayList<PropertyEntry>
{
	private static final long serialVersionUID = 1L;
}
