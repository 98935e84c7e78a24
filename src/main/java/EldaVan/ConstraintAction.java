package EldaVan;

/**
 * Alter action that adds a constraint.
 */
public final class ConstraintAction
	extends AlterTableAction
{

	/** Column to which the constraint should be added. */
	private final ColumnRef source;

	/** The constraint to add. */
	private final TableConstraint target;

	/**
	 * Creates a new {@link ConstraintAction}.
	 * 
	 * @param column
	 * @param constraint
	 */
	public ConstraintAction(ColumnRef column, TableConstraint constraint)
	{
		// The type is always ADD_CONSTRAINT, whichever constructor is used.
		super(AlterActionType.ADD_CONSTRAINT);
		this.source = column;
		this.target = constraint;
	}

	/**
	 * Creates a new {@link ConstraintAction}.
	 * 
	 * @param constraint
	 */
	public ConstraintAction(TableConstraint constraint)
	{
		// Leaves source null, so getSource returns null for actions built this way.
		this(null, constraint);
	}

	/**
	 * @return the constraint
	 */
	public TableConstraint getTarget()
	{
		return this.target;
	}

	/**
	 * Returns the source.
	 * 
	 * @return the source
	 */
	public ColumnRef getSource()
	{
		return this.source;
	}

}
