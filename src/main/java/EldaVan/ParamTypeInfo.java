/*
 * Holds the type name exactly as given, fixed at construction, with no check on its content.
 */
package EldaVan;

/**
 * The type of a parameter as the caller named it (setNull and setObject with a type name).
 */
public class ParamTypeInfo
{
	private final String typeName;

	public ParamTypeInfo(String typeName)
	{
		this.typeName = typeName;
	}

	public String getTypeName()
	{
		return typeName;
	}
}
