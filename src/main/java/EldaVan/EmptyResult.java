package EldaVan;

/**
 * Answers OK with nothing to tell.
 */
public class EmptyResult extends OkResult
{
	public EmptyResult()
	{
		super(null, new OkPacket(0), false);
	}
}
