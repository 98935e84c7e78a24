package EldaVan;

/**
 * Makes the answer to CREATE TABLE on a database of the remoting server. The Talkdesk data source
 * takes no new tables, so there is no plan to make.
 */
public class ExecutionPlanFactory
{
	private String database;
	private String table;

	public void setDatabase(String database)
	{
		this.database = database;
	}

	public void setTable(String table)
	{
		this.table = table;
	}

	public void setEngine(QueryEngine engine)
	{
	}

	public Object build() throws ConfigException
	{
		throw ErrorFactory.create(new ErrorRecord(MessageTranslator.format("This query is not supported: '{0}'", "CREATE TABLE " + database + "." + table)));
	}
}
