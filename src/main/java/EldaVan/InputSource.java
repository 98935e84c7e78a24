/*
 * Lets a task pull its bytes in chunks through one read call.
 */
package EldaVan;

/**
 * Byte source of a task: fills up to len bytes and returns how many, or -1 at the end.
 */
interface InputSource {
    int read(byte[] buffer, int offset, int len);
}
