/*
 * Common view of tables and columns: anything that can report its name.
 */
package EldaVan;

/**
 * A named item of a schema: a table or a column.
 */
public interface SchemaItem
{
	String getName();
}
