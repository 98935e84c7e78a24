/*
 * Holds a Name as a list of RDNs, each a list of attribute-value pairs, and turns it to and from
 * DER. decode and encode walk the same two-level nesting in the same order, so a decoded name
 * encodes back with its RDNs and attributes in their original order.
 */
package EldaVan;

import java.util.Vector;

/**
 * An X.501 Name: a SEQUENCE of relative distinguished names, each a SET of attributes.
 */
class DirectoryName
{
	/** The relative distinguished names in encoded order. */
	public Vector<Vector<AttributeTypeAndValue>> rdns = new Vector<Vector<AttributeTypeAndValue>>();

	public void decode(StructReader reader)
	{
		// Decoding replaces any RDNs held before instead of adding to them.
		rdns.clear();
		reader.beginSequence();
		while (reader.hasMore())
		{
			Vector<AttributeTypeAndValue> rdn = new Vector<AttributeTypeAndValue>();
			// Each RDN is read as a constructed element with tag 0x31 until its content runs out,
			// so an empty one gives an empty RDN.
			reader.beginConstructed(0x31);
			while (reader.hasMore())
			{
				AttributeTypeAndValue atv = new AttributeTypeAndValue();
				atv.decode(reader);
				rdn.add(atv);
			}
			reader.endConstructed();
			rdns.add(rdn);
		}
		reader.endSequence();
	}

	public void encode(StructWriter writer)
	{
		writer.beginSequence();
		for (Vector<AttributeTypeAndValue> rdn : rdns)
		{
			writer.beginConstructed(0x31);
			for (AttributeTypeAndValue atv : rdn)
			{
				atv.encode(writer);
			}
			writer.endConstructed();
		}
		writer.endSequence();
	}
}
