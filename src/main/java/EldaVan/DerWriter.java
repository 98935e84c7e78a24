/*
 * Builds DER output in one buffer: callers write an element's content first and then call
 * writeTag, which wraps everything buffered so far, so nested elements are built from the inside
 * out.
 */
package EldaVan;

import java.io.ByteArrayOutputStream;

/**
 * Collects DER bytes. writeTag turns what was written so far into the value of one element.
 */
class DerWriter
{
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public void write(byte[] b)
	{
		out.write(b, 0, b.length);
	}

	public void writeTag(int tag)
	{
		// Everything written since the last reset becomes the value, so a sibling written before
		// this call would be nested too.
		byte[] value = out.toByteArray();
		out.reset();
		write(StructWriter.element(tag, value));
	}

	/**
	 * Writes an element with no value, as NULL (05 00).
	 */
	public void writeEmpty(int tag)
	{
		write(new byte[] { (byte) tag, 0 });
	}

	public byte[] toByteArray()
	{
		return out.toByteArray();
	}
}
