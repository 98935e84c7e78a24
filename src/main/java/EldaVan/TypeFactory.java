/*
 * Builds DataType values by filling missing sizes from NameUtil.resolveSizes, whose result holds
 * width, precision and scale at indexes 0, 1 and 2. The same call with its last argument true
 * gives the largest sizes.
 */
package EldaVan;

/**
 * Makes the DataType of a result from its type code and sizes, and knows the largest sizes a
 * type may take.
 */
public class TypeFactory
{
	/**
	 * The type with the given sizes; missing ones take the standard size of the type.
	 */
	public DataType create(int sqlType, Integer width, Integer precision, Integer scale)
	{
		int[] sizes = NameUtil.resolveSizes(null, sqlType, width, precision, scale, false);
		return new DataType(sqlType, sizes[0], sizes[1], sizes[2]);
	}

	/**
	 * The type with the given width and precision. The name is the type's SQL name where the data
	 * source has its own; null means the standard type of the code, which is the only kind made
	 * here.
	 */
	public DataType create(int sqlType, Object name, Integer width, Integer precision)
	{
		// The name is ignored, and the scale is left for resolveSizes to fill.
		return create(sqlType, width, precision, (Integer) null);
	}

	public int getMaxWidth(int sqlType)
	{
		// With no sizes and true as the last argument, the call gives the type's largest sizes
		// instead of its standard ones.
		return NameUtil.resolveSizes(null, sqlType, null, null, null, true)[0];
	}

	public int getMaxPrecision(int sqlType)
	{
		return NameUtil.resolveSizes(null, sqlType, null, null, null, true)[1];
	}
}
