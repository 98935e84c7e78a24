/*
 * Declares reading bytes into a buffer for a file handle and obtaining a count.
 */
package EldaVan;

interface Counter
{
	public int read(byte[] buffer, int fileHandle) throws ApiException;

	public int getCount() throws ApiException;

}
