package EldaVan;

/**
 * A named value, such as a parameter of a statement.
 */
public class PropertyEntry
{
	private final String name;
	private final Object value;

	public PropertyEntry(String name, Object value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public Object getValue()
	{
		return value;
	}
}
