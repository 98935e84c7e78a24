/*
 * Base of actions on client requests: it keeps the requesting client and the logger taken from the
 * input, and subclasses implement execute.
 */
package EldaVan;

/**
 * An action on a request of a remoting client (its source), logged to the log of its input.
 */
public abstract class RequestAction
{
	protected final ActionClient source;
	protected final Logger logger;

	protected RequestAction(ActionClient client, ActionInput input)
	{
		this.source = client;
		this.logger = input.getLogger();
	}

	public abstract StatementResult execute(Command request) throws Exception;
}
