/*
 * A statement result with nothing to show but an OK; it holds the packet to send and whether more
 * results follow.
 */
package EldaVan;

/**
 * Answers OK, telling whether more results follow.
 */
public class OkResult extends StatementResult
{
	private final OkPacket packet;
	private final boolean moreResults;

	public OkResult(Session context, OkPacket packet, boolean moreResults)
	{
		super("", null);
		this.packet = packet;
		this.moreResults = moreResults;
	}

	@Override
	public void send(MySqlSession out) throws Exception
	{
		// moreResults goes to writeOk along with the packet, telling it whether further results
		// come after this one.
		out.writeOk(packet, moreResults);
	}
}
