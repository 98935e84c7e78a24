/*
 * Base of the converters that turn an array column's text into a list of element values and back.
 * forColumn builds the JSON reader with a fresh formatter and parser and calls initialize before
 * returning it, so parseArray and formatArray can be used at once.
 */
package EldaVan;

import java.util.List;

/**
 * Converts the values of an array column (other:isarray) between their text and a list of
 * element values.
 */
public abstract class ArrayValueConverter
{
	protected final ColumnMeta column;
	protected final ValueFormatter formatter;
	protected final ValueParser valueParser;
	protected final TypeHandler typeHandler;

	protected ArrayValueConverter(ColumnMeta column, ValueFormatter formatter, ValueParser valueParser, TypeHandler typeHandler)
	{
		this.column = column;
		this.formatter = formatter;
		this.valueParser = valueParser;
		this.typeHandler = typeHandler;
	}

	/**
	 * The converter of an array column's JSON text, ready to use.
	 */
	public static ArrayValueConverter forColumn(ColumnMeta column) throws Exception
	{
		// The TypeHandler is null, so typeHandler holds null in converters made here.
		ArrayValueConverter converter = new JsonArrayReader(column, new ValueFormatter(), new ValueParser(), null);
		converter.initialize();
		return converter;
	}

	/**
	 * The column that describes one element: the array column itself, whose type is that of its
	 * elements.
	 */
	public ColumnMeta getElementColumn()
	{
		// Element values are described by the array column's own metadata, so this returns the
		// same ColumnMeta the converter was built with.
		return column;
	}

	public abstract void initialize() throws Exception;

	public abstract String formatArray(List<Object> values) throws Exception;

	public abstract List<Object> parseArray(String text) throws Exception;
}
