/*
 * Holds the curve id of an EdDSA key, fixed at construction.
 */
package EldaVan;

/**
 * The curve of an EdDSA key: Ed25519 or Ed448.
 */
class CurveSpec
{
	private final String curveId;

	public CurveSpec(String curveId)
	{
		this.curveId = curveId;
	}

	public String getCurveId()
	{
		return curveId;
	}
}
