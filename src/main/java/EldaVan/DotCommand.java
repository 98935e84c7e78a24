package EldaVan;

import java.util.Hashtable;
import java.util.Map;

/**
 * The query commands of a script: a query runs on the channel's connection, with the script's
 * macros as its @name parameters, and each row of its result goes to the record sources of the
 * channel's pipeline as a record named by column.
 */
public class DotCommand
{
	/**
	 * The parsed query, or null when the text does not parse.
	 */
	public Query parseQuery(String text)
	{
		SqlParser parser = SqlParser.parse(text);
		return parser.getError() == null ? new Query(parser) : null;
	}

	public void executeQuery(Channel channel, Query query, Hashtable macros) throws Exception
	{
		Executor executor = channel.getConnection().getExecutor();
		QueryCommand command = executor.prepare(new ExecutionParams(query.getParser(), parameters(macros)));
		deliver(channel, executor.execute(command, channel.getConnection(), command.getOptions()));
	}

	/**
	 * Runs the prepared query with the macros as its parameter values, on the executor's connection.
	 */
	public void executePrepared(Channel channel, PreparedQuery query, Hashtable macros) throws Exception
	{
		deliver(channel, channel.getConnection().getExecutor().execute(query, parameters(macros), 0));
	}

	/**
	 * The macros as @name parameter values.
	 */
	private static PropertyList parameters(Hashtable macros)
	{
		PropertyList parameters = new PropertyList();
		if (macros != null)
		{
			for (Object entry : macros.entrySet())
			{
				Map.Entry macro = (Map.Entry) entry;
				parameters.add(new PropertyEntry(String.valueOf(macro.getKey()), macro.getValue()));
			}
		}
		return parameters;
	}

	private static void deliver(Channel channel, Result result) throws Exception
	{
		try
		{
			if (!(channel instanceof ScriptChannel))
			{
				return;
			}
			ColumnMeta[] columns = result.getColumns();
			while (result.next())
			{
				RecordStore record = RecordStoreFactory.create();
				for (int i = 0; i < columns.length; i++)
				{
					record.setValue(columns[i].getLabel(), (String) result.getValue(i, java.sql.Types.VARCHAR));
				}
				for (SourceBinding binding : ((ScriptChannel) channel).getPipeline())
				{
					binding.getSource().addRecord(record);
				}
			}
		}
		finally
		{
			result.close();
		}
	}
}
