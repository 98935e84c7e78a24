/*
 * execute returns a Results cursor that runs the first part at once. Each isPending call closes
 * the current part's result and runs the next part, whose positional values start where the
 * earlier parts' ? markers left off.
 */
package EldaVan;

/**
 * A text of several statements separated by semicolons: each runs as a statement of its own, in
 * turn, and their results come one after the other (getMoreResults).
 */
public class MultiStatement extends Statement
{
	private final SqlParser[] parts;

	MultiStatement(SqlParser[] parts)
	{
		this.parts = parts;
	}

	@Override
	public Result execute() throws Exception
	{
		return new Results();
	}

	/**
	 * The results of the parts: the current one answers for the rows; isPending runs the next part
	 * and makes its result the current one. Closing closes the current result only.
	 */
	private class Results extends BufferedCursor implements LazyResult
	{
		private int next;
		/** The positional values the parts run so far took. */
		private int taken;

		Results() throws Exception
		{
			super(null);
			current = run();
		}

		private Result run() throws Exception
		{
			SqlParser part = parts[next++];
			Statement statement = connection.getStatementFactory().create(connection, getMode(), part.getSql());
			// the ? of a part take the values after those of the parts before it
			PropertyList values = new PropertyList();
			// Each part gets every value from taken onward: with values x, y and z and parts with
			// two and one ?, the first part gets x, y, z and the second gets z. min keeps the
			// start within the list.
			values.addAll(parameters.subList(Math.min(taken, parameters.size()), parameters.size()));
			// Counting the part's ? markers moves the start for the next part.
			taken += ParameterBinder.count(part);
			return statement.execute(values);
		}

		@Override
		public boolean isPending() throws Exception
		{
			if (next >= parts.length)
			{
				return false;
			}
			// The previous result is closed before the next part runs.
			close();
			current = run();
			return true;
		}

		@Override
		public boolean next() throws ConfigException
		{
			return current != null && current.next();
		}

		@Override
		public void close() throws ConfigException
		{
			if (current != null)
			{
				current.close();
			}
			// Clearing current makes next() return false after close.
			current = null;
		}
	}
}
