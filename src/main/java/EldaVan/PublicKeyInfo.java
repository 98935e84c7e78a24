/*
 * Writes the key info as an ASN.1 structure: an outer sequence holding an inner sequence with only
 * the algorithm's object identifier, followed by the key bytes as a BIT STRING.
 */
package EldaVan;

/**
 * A SubjectPublicKeyInfo (RFC 5280, section 4.1): an algorithm identifier without parameters and
 * the key as a BIT STRING.
 */
class PublicKeyInfo
{
	/** The algorithm's object identifier. */
	public String algorithm;
	public byte[] keyData;

	public byte[] encode()
	{
		StructWriter w = new StructWriter();
		w.beginSequence();
		w.beginSequence();
		w.writeObjectId(algorithm);
		w.endSequence();
		// The BIT STRING content starts with the count of unused bits, here 0, so a 32-byte key
		// gives 33 bytes whose first is 0.
		byte[] bits = new byte[keyData.length + 1];
		System.arraycopy(keyData, 0, bits, 1, keyData.length);
		w.writeTagged(3, bits);
		w.endSequence();
		return w.toByteArray();
	}
}
