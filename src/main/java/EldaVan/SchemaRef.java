/*
 * Describes a procedure as a TableRef of type PROCEDURE, passing null as the last constructor
 * argument.
 */
package EldaVan;

/**
 * A stored procedure the Data Model tab lists (a schema script besides the tables'), with its
 * columns once fetched.
 */
public class SchemaRef extends TableRef
{
	public SchemaRef(String catalog, String schema, String procedure)
	{
		super(catalog, schema, procedure, "PROCEDURE", null);
	}
}
