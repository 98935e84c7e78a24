/*
 * Pairs a schema name with the MetadataSource for its objects; both fields are public and final.
 */
package EldaVan;

/**
 * A schema of the data source with the metadata of its objects.
 */
public class SchemaEntry
{
	public final String schemaName;
	public final MetadataSource metadata;

	public SchemaEntry(String schemaName, MetadataSource metadata)
	{
		this.schemaName = schemaName;
		this.metadata = metadata;
	}
}
