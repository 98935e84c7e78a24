/*
 * supports tells whether this handler reads a column's type; convert turns the column's text into
 * a value.
 */
package EldaVan;

/**
 * Reads the values of the types it supports in a way of its own.
 */
public interface TypeHandler
{
	boolean supports(ColumnMeta column, int sqlType);

	Object convert(String text, ColumnMeta column, int sqlType) throws Exception;
}
