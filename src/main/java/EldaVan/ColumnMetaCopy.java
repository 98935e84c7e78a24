/*
 * Builds ColumnMeta instances from the full set of values a column reports, with the options given
 * as one flat list of alternating names and values. withOptions uses this to copy a column while
 * adding options. The type name, writable and auto-increment arguments are accepted and then
 * dropped, because ColumnMeta derives them. Description and default are not passed on, so a copy's
 * description and default are null.
 */
package EldaVan;

import java.util.Hashtable;
import java.util.List;

/**
 * A copy of a column's metadata with some parts changed: another table alias, or more options.
 */
public class ColumnMetaCopy extends ColumnMeta implements PropertySource
{
	/**
	 * The parts in the order ColumnMeta reports them; the options come as one list of name, value,
	 * name, value, ... The type name, writability and auto-increment follow from the rest.
	 */
	public ColumnMetaCopy(int index, String catalogName, String schemaName, String tableName, String tableAlias,
		String name, String label, String typeName, int type, int length, int precision, int scale, int nullability,
		boolean caseSensitive, boolean currency, boolean signed, boolean searchable, boolean key, boolean readOnly,
		boolean writable, boolean autoIncrement, List<String> properties)
	{
		// nullability != 0 turns the reported code back into the flag: 1 gives nullable, 0 gives
		// not nullable.
		super(index, catalogName, schemaName, tableName, tableAlias, name, label, type, length, precision, scale,
			caseSensitive, currency, signed, nullability != 0, searchable, key, readOnly, null, null, toTable(properties));
	}

	private static Hashtable<String, String> toTable(List<String> properties)
	{
		Hashtable<String, String> table = new Hashtable<String, String>();
		// Steps through the list in pairs. The test i + 1 < size drops an unpaired trailing name;
		// for example, a list of 5 entries yields at most 2 options.
		for (int i = 0; i + 1 < properties.size(); i += 2)
		{
			// Pairs with a null name or a null value are skipped, which keeps the Hashtable put
			// from throwing.
			if (properties.get(i) != null && properties.get(i + 1) != null)
			{
				table.put(properties.get(i), properties.get(i + 1));
			}
		}
		return table;
	}

	/**
	 * A copy of the metadata with the options added.
	 */
	public static ColumnMeta withOptions(ColumnMeta meta, Hashtable<String, String> options)
	{
		List<String> properties = new java.util.ArrayList<String>();
		for (String name : meta.getPropertyNames())
		{
			properties.add(name);
			properties.add(meta.getProperty(name));
		}
		// Added after the existing options. When an added name exactly matches an existing one,
		// toTable's put keeps the added value. A name that differs only in case stays a separate
		// entry until ColumnMeta lowercases it, and then Hashtable iteration order decides which
		// value wins.
		for (String name : options.keySet())
		{
			properties.add(name);
			properties.add(options.get(name));
		}
		// The label comes from getLabel, so a null label becomes the name in the copy.
		return new ColumnMetaCopy(meta.getIndex(), meta.getCatalogName(), meta.getSchemaName(), meta.getTableName(),
			meta.getTableAlias(), meta.getName(), meta.getLabel(), meta.getTypeName(), meta.getType(), meta.getLength(),
			meta.getPrecision(), meta.getScale(), meta.getNullability(), meta.isCaseSensitive(), meta.isCurrency(),
			meta.isSigned(), meta.isSearchable(), meta.isKey(), meta.isReadOnly(), meta.isWritable(), meta.isAutoIncrement(),
			properties);
	}
}
