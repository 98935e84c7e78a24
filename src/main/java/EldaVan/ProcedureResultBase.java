/*
 * Base for results built over schema entries: the constructor reads the settings from the
 * context's options once, and getSchemas uses them to build the list that a subclass's execute
 * walks.
 */
package EldaVan;

/**
 * An INFORMATION_SCHEMA result about stored procedures: rows for the schemas of the data source
 * (the Talkdesk schema), with the given columns. A name filter limits it to one procedure; errors
 * of a schema's metadata go to the error sink when there is one, else the schema gives no rows.
 */
public abstract class ProcedureResultBase
{
	protected final QueryContext context;
	protected final ColumnMeta[] spec;
	protected final Settings resultSettings;
	protected String nameFilter;
	protected ErrorSink errorSink;

	protected ProcedureResultBase(QueryContext context, ColumnMeta[] spec)
	{
		this.context = context;
		this.spec = spec;
		this.resultSettings = context.getOptions().getSettings();
	}

	protected SchemaList getSchemas()
	{
		SchemaList schemas = new SchemaList();
		// A new list and metadata source are made on every call, and the list always holds exactly
		// the provider's one schema.
		schemas.items.add(new SchemaEntry(ProviderConnection.SCHEMA, new DefaultMetadataSource(resultSettings)));
		return schemas;
	}

	public abstract Result execute() throws Exception;
}
