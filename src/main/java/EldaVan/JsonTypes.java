/*
 * Integer codes for how a JSON body writes a value; a value with no code is written as quoted
 * text. The codes differ from JsonValueType's.
 */
package EldaVan;

/**
 * How a value is written in a JSON body: quoted text, a number, or a word (true, false).
 */
public class JsonTypes
{
	public static final int STRING = 1;
	public static final int NUMBER = 2;
	public static final int BOOLEAN = 3;
	public static final int DEFAULT_TYPE = STRING;
}
