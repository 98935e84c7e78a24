/*
 * Looks message texts up by key through get.
 */
package EldaVan;

/**
 * A table of message texts by key.
 */
public interface MessageSource
{
	public String get(String key);
}
