/*
 * Maps a string value and extra string arguments to a new string, or fails with ConfigException.
 */
package EldaVan;

/**
 * A function applied to a value, with a list of further arguments.
 */
public interface ValueFunction
{
	String apply(String value, String[] args) throws ConfigException;
}
