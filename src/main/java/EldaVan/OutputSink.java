/*
 * Receives len bytes of buffer, starting at offset, on each write call.
 */
package EldaVan;

/**
 * Byte sink of a task.
 */
interface OutputSink {
    void write(byte[] buffer, int offset, int len);
}
