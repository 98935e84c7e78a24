/*
 * Builds a fixed table from object identifier to the short attribute name used in distinguished
 * names, once, when the class loads.
 */
package EldaVan;

import java.util.Hashtable;

/**
 * Short names of the usual distinguished-name attributes, by object identifier.
 */
class OidNames
{
	public static final Hashtable<String, String> NAMES_BY_OID = new Hashtable<String, String>();

	static
	{
		// The array alternates identifier and name, so it must keep an even length for the loop to
		// read each pair.
		String[] pairs = {
			"2.5.4.3", "CN", "2.5.4.4", "SN", "2.5.4.5", "SERIALNUMBER", "2.5.4.6", "C", "2.5.4.7", "L",
			"2.5.4.8", "S", "2.5.4.9", "STREET", "2.5.4.10", "O", "2.5.4.11", "OU", "2.5.4.12", "T",
			"2.5.4.42", "G", "1.2.840.113549.1.9.1", "E", "0.9.2342.19200300.100.1.25", "DC",
			"0.9.2342.19200300.100.1.1", "UID", "0.9.2342.19200300.100.1.3", "MAIL",
			"1.2.840.113549.1.9.2", "unstructuredName" };
		for (int i = 0; i < pairs.length; i += 2)
		{
			NAMES_BY_OID.put(pairs[i], pairs[i + 1]);
		}
	}
}
