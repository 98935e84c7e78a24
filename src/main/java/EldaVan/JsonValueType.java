/*
 * Codes compared by JsonBuilder.set; any code other than these three is parsed as JSON, like
 * OBJECT.
 */
package EldaVan;

/**
 * How JsonBuilder writes a value.
 */
class JsonValueType
{
	public static final int OBJECT = 0;
	public static final int STRING = 2;
	public static final int NUMBER = 3;
	public static final int BOOLEAN = 4;
}
