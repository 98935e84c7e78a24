/*
 * Keeps the object its content comes from for subclasses, which decide how to free it and report
 * its length.
 */
package EldaVan;

/**
 * Base of a stream of content with a known or unknown length.
 */
abstract class ContentStream
{
	protected final Object source;

	protected ContentStream(Object source)
	{
		this.source = source;
	}

	/**
	 * Frees what the stream holds.
	 */
	public abstract void release() throws RuntimeException;

	/**
	 * Returns the length of the content, or -1 when unknown.
	 */
	public abstract long getLength();
}
