/*
 * Gives the name under which the served client appears in the log.
 */
package EldaVan;

/**
 * The client a request action serves, by the name it logs it under.
 */
public interface ActionClient
{
	String getName();
}
