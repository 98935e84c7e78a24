/*
 * An immutable record of one stored-procedure parameter; every field is set by the constructor and
 * only read afterwards.
 */
package EldaVan;

/**
 * A parameter of a stored procedure: its position (from 1), its mode (1 IN, 2 INOUT, 4 OUT), its
 * name and its type.
 */
public class ParamInfo
{
	private final String specificName;
	private final int ordinal;
	/**
	 * Stored as given; nothing here limits it to 1, 2 or 4.
	 */
	private final int mode;
	private final String paramName;
	private final String dataTypeName;
	/**
	 * A numeric type code kept alongside the textual dataTypeName; both are stored unchecked.
	 */
	private final int type;
	private final int length;
	private final int precision;
	/**
	 * Length, precision and scale are stored as given, with no default for types that lack them.
	 */
	private final int scale;

	public ParamInfo(String specificName, int ordinal, int mode, String paramName, String dataTypeName, int type, int length,
		int precision, int scale)
	{
		this.specificName = specificName;
		this.ordinal = ordinal;
		this.mode = mode;
		this.paramName = paramName;
		this.dataTypeName = dataTypeName;
		this.type = type;
		this.length = length;
		this.precision = precision;
		this.scale = scale;
	}

	/**
	 * The name of the procedure.
	 */
	public String getSpecificName()
	{
		return specificName;
	}

	public int getOrdinal()
	{
		return ordinal;
	}

	public int getMode()
	{
		return mode;
	}

	public String getParamName()
	{
		return paramName;
	}

	public String getDataTypeName()
	{
		return dataTypeName;
	}

	public int getType()
	{
		return type;
	}

	public int getLength()
	{
		return length;
	}

	public int getPrecision()
	{
		return precision;
	}

	public int getScale()
	{
		return scale;
	}
}
