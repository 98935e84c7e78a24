/*
 * Holds the decoded fields of a time-stamp token's TSTInfo; readFrom fills them in the DER order
 * of the structure.
 */
package EldaVan;

import java.math.BigInteger;

/**
 * A time-stamp token's TSTInfo (RFC 3161, section 2.4.2): version, policy, message imprint,
 * serial number and time. The optional fields after the time are skipped.
 */
class AlgorithmParams
{
	public int version;
	public String policy = "";
	public String hashAlgorithm = "";
	public byte[] hashedMessage = ByteConstants.EMPTY_BYTES;
	public BigInteger serialNumber = BigInteger.ZERO;
	/** GeneralizedTime text, e.g. 20240101120000Z. */
	public String genTime = "";

	public void readFrom(StructReader r)
	{
		r.beginSequence();
		version = r.readInteger().intValue();
		policy = r.readObjectId();
		// The message imprint is a sequence holding the hash algorithm's identifier sequence,
		// followed by the hash as bytes.
		r.beginSequence();
		r.beginSequence();
		hashAlgorithm = r.readObjectId();
		r.endSequence();
		hashedMessage = r.readBytes();
		r.endSequence();
		serialNumber = r.readInteger();
		genTime = r.readString();
		r.endSequence();
	}
}
