/*
 * A mutable record with public fields, describing one column for listings and DDL. Sizes are kept
 * as strings. primaryKey starts false and is set directly by callers after construction.
 */
package EldaVan;

/**
 * Description of a column as shown and as used in DDL: name, type, sizes, description and
 * whether it belongs to the primary key.
 */
public class ColumnInfo implements SchemaItem
{
	public String name;
	public String type;
	public String length;
	public String precision;
	public String scale;
	public String description;
	public boolean primaryKey;

	public ColumnInfo(String name, String type, String length, String precision, String scale, String description)
	{
		this.name = name;
		this.type = type;
		this.length = length;
		this.precision = precision;
		this.scale = scale;
		this.description = description;
	}

	@Override
	public String getName()
	{
		return name;
	}
}
