/*
 * Supplies the logger that a request action writes its messages to.
 */
package EldaVan;

/**
 * Where a request action takes its log from.
 */
public interface ActionInput
{
	Logger getLogger();
}
