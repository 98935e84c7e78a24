/*
 * Callback that is handed decoded body text as a slice of a char array.
 */
package EldaVan;

/**
 * Receives the text a StreamDecoder decodes from a body.
 */
public interface HttpBodyEvents
{
	void onChars(char[] chars, int offset, int length) throws Exception;
}
