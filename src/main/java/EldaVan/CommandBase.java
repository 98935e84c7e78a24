/*
 * Abstract script step that keeps its dot command, channel, parameter and macro table for
 * subclasses, which implement running the step, returning its records and closing it.
 */
package EldaVan;

import java.util.Hashtable;
import java.util.List;

/**
 * A step of a script that runs a dot command on a channel with a parameter (a query text or a
 * prepared query) and the script's macros.
 */
public abstract class CommandBase
{
	protected final DotCommand dotCommand;
	protected final Channel channel;
	/**
	 * Typed as Object because it holds either form of parameter, so subclasses must check or cast
	 * it.
	 */
	protected final Object param;
	/**
	 * The table is stored by reference, not copied, so changes made to it elsewhere are seen by
	 * the step.
	 */
	protected final Hashtable macros;

	public CommandBase(DotCommand dotCommand, Channel channel, Object param, Hashtable macros)
	{
		this.dotCommand = dotCommand;
		this.channel = channel;
		this.param = param;
		this.macros = macros;
	}

	public abstract void execute() throws Exception;

	/**
	 * The records the step gave.
	 */
	public abstract List<RecordStore> getRows() throws Exception;

	public abstract void close();
}
