/*
 * Lets any holder hand out one 32-bit value through a single method.
 */
package EldaVan;

/**
 * Something that has a 32-bit value.
 */
public interface IntValueSource
{
	public int getInt();
}
