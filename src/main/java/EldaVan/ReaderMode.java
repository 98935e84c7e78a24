/*
 * Names the formats a response reader can read; JSON is the only constant.
 */
package EldaVan;

/**
 * The format a response reader reads.
 */
public enum ReaderMode
{
	JSON
}
