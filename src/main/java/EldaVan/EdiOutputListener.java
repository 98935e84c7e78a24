/*
 * Callback with one method that is handed each chunk of bytes produced.
 */
package EldaVan;

/**
 * Receives the bytes the EDI transformer writes.
 */
public interface EdiOutputListener
{
    void writeBytes(byte[] bytes);
}
