/*
 * Resolves a column's value by passing each operand to the inherited convert; the constructor
 * hands context, column metadata and options to the base resolver.
 */
package EldaVan;

public class ValueResolver extends BaseResolver {

	// -----------------------------------------------------------------
	// Constructor
	// -----------------------------------------------------------------

	public ValueResolver(Context context, ColumnMeta col, Options options) {
		super(context, col, options);
	}

	// -----------------------------------------------------------------
	// Implementations
	// -----------------------------------------------------------------

	@Override
	protected Object resolveValue(Operand operand) {
		return convert(operand);
	}

}
