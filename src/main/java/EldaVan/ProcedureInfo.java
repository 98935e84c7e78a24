/*
 * Holds a procedure's name and description as given; the constructor checks neither, so either may
 * be null.
 */
package EldaVan;

/**
 * A stored procedure of the data source.
 */
public class ProcedureInfo
{
	private final String name;
	private final String description;

	public ProcedureInfo(String name, String description)
	{
		this.name = name;
		this.description = description;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}
}
