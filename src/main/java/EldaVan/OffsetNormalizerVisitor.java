package EldaVan;

import java.util.List;

/**
 * This class implements a visitor for rewriting LIMIT and OFFSET clauses.
 */
public class OffsetNormalizerVisitor
	extends AbstractRule
{

	/** Context. */
	private ConnectionSettings m_context;

	/**
	 * Constructs a new offset normalizer visitor.
	 * 
	 * @param descriptor the rule descriptor
	 * @param context the overall context
	 * @param warnings collected exceptions
	 */
	public OffsetNormalizerVisitor(QueryContext descriptor, ConnectionSettings context, List<Exception> warnings)
	{
		super(RewriteRuleType.OffsetNormalizer, descriptor, warnings);
		this.m_context = context;
	}

	/**
	 * Normalizes the offset of a statement; exceptions are collected.
	 * 
	 * @param stmt an SQL statement
	 * @param context ignored
	 */
	@Override
	public void apply(SqlVisitor stmt, QueryContext context)
	{
		try
		{
			// A new normalizer per statement, built from the connection context rather than the
			// visit context.
			OffsetNormalizer offsetNormalizer = new OffsetNormalizer(this.m_context);

			offsetNormalizer.normalize(new SqlParser(stmt));
		}
		catch (Exception ex)
		{
			// Failures are collected instead of thrown, so visit returns normally and other
			// statements can still be visited.
			errors.add(ex);
		}
	}

	@Override
	protected boolean matches(SqlVisitor stmt)
	{
		return super.matches(stmt);
	}

}
