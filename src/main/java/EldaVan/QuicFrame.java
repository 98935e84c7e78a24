/*
 * Subclasses implement read and write over a QuicBuffer and keep the frame type in the public type
 * field.
 */
package EldaVan;

/**
 * A QUIC frame (RFC 9000, section 19). write emits the frame type first; read starts after it.
 */
abstract class QuicFrame
{
	/** The frame type. */
	public int type;

	public abstract void read(QuicBuffer buffer);

	public abstract void write(QuicBuffer buffer);
}
