/*
 * Base for command actions: its constructor copies the context's session, connection and logger
 * into protected fields that subclasses use to answer commands.
 */
package EldaVan;

/**
 * An action on a protocol command of a remoting session that decides how the command is answered.
 * It answers the command itself, so the next action of the chain is not kept.
 */
public abstract class CommandFilter implements CommandAction
{
	protected final Session session;
	protected final MySqlSession connection;
	protected final Logger logger;

	protected CommandFilter(CommandContext context, CommandAction next)
	{
		// Only the three references are copied; the context object itself is not retained.
		this.session = context.session;
		this.connection = context.connection;
		this.logger = context.logger;
	}
}
