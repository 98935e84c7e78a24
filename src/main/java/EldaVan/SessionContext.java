/*
 * Builds a Scope from the session's settings and the session itself, and adds the moment of the
 * run whose parameter values apply.
 */
package EldaVan;

/**
 * The scope of a statement a session runs, at a moment of its run: the parameters take their
 * values as of that moment.
 */
public class SessionContext extends Scope
{
	private final int moment;

	public SessionContext(Session session, int moment, QueryContext context)
	{
		super(session.getSettings(), session, context, null);
		this.moment = moment;
	}

	public int getMoment()
	{
		return moment;
	}
}
