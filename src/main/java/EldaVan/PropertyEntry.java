/*
 * Holds a name and a value, plus the JDBC type, precision, nullability and stream length that are
 * read when a parameter is bound. Each constructor sets only its own fields and the rest keep
 * their defaults. Type information is attached afterwards through setTypeInfo.
 */
package EldaVan;

/**
 * A named value, such as a parameter of a statement.
 */
public class PropertyEntry
{
	private final String name;
	private final Object value;
	/**
	 * Defaults for constructors that do not set these: VARCHAR type, precision 0, nullable, and
	 * stream length -1, meaning the value is not a stream.
	 */
	private int sqlType = java.sql.Types.VARCHAR;
	private int precision;
	private boolean nullable = true;
	private int streamLength = -1;
	private ParamTypeInfo typeInfo;

	public PropertyEntry(String name, Object value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public Object getValue()
	{
		return value;
	}

	/**
	 * A parameter value of a JDBC type and precision.
	 */
	public PropertyEntry(String name, int sqlType, int precision, Object value, boolean nullable)
	{
		this.name = name;
		this.value = value;
		this.sqlType = sqlType;
		this.precision = precision;
		this.nullable = nullable;
	}

	/**
	 * A parameter whose value is read from a stream of the given length.
	 */
	public PropertyEntry(String name, int sqlType, int precision, java.io.InputStream stream, int streamLength)
	{
		this.name = name;
		this.value = stream;
		this.sqlType = sqlType;
		this.precision = precision;
		this.streamLength = streamLength;
	}

	public int getSqlType()
	{
		return sqlType;
	}

	public int getPrecision()
	{
		return precision;
	}

	public boolean isNullable()
	{
		return nullable;
	}

	/**
	 * The length of a stream value, or -1.
	 */
	public int getStreamLength()
	{
		return streamLength;
	}

	public ParamTypeInfo getTypeInfo()
	{
		return typeInfo;
	}

	public void setTypeInfo(ParamTypeInfo typeInfo)
	{
		this.typeInfo = typeInfo;
	}

	/**
	 * A parameter value of a JDBC type.
	 */
	public PropertyEntry(String name, int sqlType, Object value)
	{
		// Delegates to the two-argument constructor, so precision stays 0, the entry stays
		// nullable and the stream length stays -1.
		this(name, value);
		this.sqlType = sqlType;
	}
}
