/*
 * One-method contract that turns a received protocol command into a statement result, implemented
 * by CommandFilter.
 */
package EldaVan;

/**
 * An action that answers a protocol command of a remoting client.
 */
public interface CommandAction
{
	StatementResult dispatchCommand(Command command) throws Exception;
}
