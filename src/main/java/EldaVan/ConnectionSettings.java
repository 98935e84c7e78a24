package EldaVan;

/**
 * The settings of a JDBC connection of the engine, with the type factory its expressions size
 * their results with.
 */
public class ConnectionSettings implements DbContext
{
	private final TypeFactory typeFactory = new TypeFactory();

	public TypeFactory getTypeFactory()
	{
		return typeFactory;
	}
}
