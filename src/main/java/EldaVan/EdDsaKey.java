/*
 * Maps a curve name to its object identifier; the comparison ignores case, and any other name,
 * null included, gets the Ed25519 identifier.
 */
package EldaVan;

/**
 * EdDSA key helpers.
 */
class EdDsaKey
{
	/**
	 * Returns the algorithm identifier of a curve (RFC 8410): 1.3.101.113 for Ed448, else
	 * 1.3.101.112 (Ed25519).
	 */
	public static String algorithmFor(String curveId)
	{
		return "Ed448".equalsIgnoreCase(curveId) ? "1.3.101.113" : "1.3.101.112";
	}
}
