/*
 * A callback that receives each disallowed character with its code point and its position in the
 * segment, element, component and repetition.
 */
package EldaVan;

/**
 * Told of a character that the character set of the document does not allow; setting
 * recovered[0] lets the translation go on.
 */
public interface CharsetValidationHandler
{
    void onCharacterError(int errorCode, String errorDescription, String charsetName, int codePoint, int position,
        String segmentId, int element, int component, int subElement, int repetition, int charPosition, boolean[] recovered);
}
