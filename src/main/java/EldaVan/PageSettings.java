/*
 * getMode reports how the source is read, and MODE_OFFSET is the only mode defined here.
 * getPageSize and getRowLimit give the sizes, and allowsCustomPrefix may fail with
 * ConfigException.
 */
package EldaVan;

/**
 * How the driver pages a result itself, for a source that reads any number of rows from an
 * offset: the page size, the most rows to read (-1 for all) and whether a page token may be given
 * as "CUSTOM:<token>" to reach the source as it is. A reader without them pages as its source does.
 */
public interface PageSettings
{
	/** The source reads rows from an offset. */
	int MODE_OFFSET = 1;

	int getMode();

	int getPageSize();

	int getRowLimit();

	/**
	 * True when the driver sizes the pages.
	 */
	boolean isLimited();

	boolean allowsCustomPrefix() throws ConfigException;
}
