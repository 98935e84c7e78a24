package EldaVan;

/**
 * Value and licence helpers.
 *
 * Stand-in for the licence engine: no licence can be had here, so validate always reports "not
 * licensed" and describe has nothing to describe. There is no key and no way past it.
 */
public class ValueEncoder
{
	/** The error code validate reports: no licence is installed. */
	public static final int NOT_LICENSED = 1;

	/**
	 * Validates the installed licence. Always fails with NOT_LICENSED in error[0].
	 */
	public static String validate(int product, Object key, int[] error, String[] vendorCode, boolean install, boolean trial,
		int[] editCount)
	{
		error[0] = NOT_LICENSED;
		return "";
	}

	/**
	 * Describes a licence's vendor code; with no licence engine there is nothing to describe.
	 */
	public static String describe(String vendorCode)
	{
		return "";
	}

	/**
	 * Returns an environment variable, or the default when it is not set.
	 */
	public static String env(String name, String defaultValue, Object context)
	{
		String value = System.getenv(name);
		return value == null ? defaultValue : value;
	}

	/**
	 * Parses a connection string of ';'-separated name=value settings into a table, keeping the
	 * names as written (trimmed) and the values from after the first '='. A value may be quoted
	 * with '"' or '\'' to hold ';' (a doubled quote stands for one); a setting without '=' has
	 * the empty value, and empty settings are skipped. A later setting replaces an earlier one of
	 * the same name.
	 */
	public static java.util.Hashtable<String, String> parseConnectionString(String connectionString) throws ConfigException
	{
		java.util.Hashtable<String, String> settings = new java.util.Hashtable<String, String>();
		int i = 0;
		int length = connectionString.length();
		while (i < length)
		{
			int end = i;
			while (end < length && connectionString.charAt(end) != '=' && connectionString.charAt(end) != ';')
			{
				end++;
			}
			String name = connectionString.substring(i, end).trim();
			StringBuilder value = new StringBuilder();
			i = end;
			if (i < length && connectionString.charAt(i) == '=')
			{
				i++;
				while (i < length && connectionString.charAt(i) == ' ')
				{
					i++;
				}
				char quote = i < length ? connectionString.charAt(i) : 0;
				if (quote == '"' || quote == '\'')
				{
					i++;
					while (true)
					{
						if (i >= length)
						{
							throw new ConfigException("parseConnectionString", "The value of the connection property '" + name + "' has no closing quote.");
						}
						char c = connectionString.charAt(i++);
						if (c == quote && i < length && connectionString.charAt(i) == quote)
						{
							i++;
						}
						else if (c == quote)
						{
							break;
						}
						value.append(c);
					}
					while (i < length && connectionString.charAt(i) != ';')
					{
						i++;
					}
				}
				else
				{
					end = connectionString.indexOf(';', i);
					end = end < 0 ? length : end;
					value.append(connectionString, i, end);
					i = end;
				}
			}
			i++;
			if (name.length() > 0)
			{
				settings.put(name, value.toString());
			}
		}
		return settings;
	}

	/**
	 * Puts the parameter values into the WHERE condition of a parsed statement: @name takes the value
	 * of that name, ? the value at its position. Parameters without a value stay.
	 */
	public static void applyParameters(SqlParser parser, PropertyList parameters, java.util.Locale format)
	{
		SqlVisitor statement = parser.getStatement();
		if (statement != null && statement.getCondition() != null)
		{
			statement.setCondition(bindParameters(statement.getCondition(), parameters, format));
		}
	}

	private static Expression bindParameters(Expression e, PropertyList parameters, java.util.Locale format)
	{
		if (e instanceof LiteralExpr && ((LiteralExpr) e).isParameter())
		{
			LiteralExpr parameter = (LiteralExpr) e;
			PropertyEntry entry = null;
			if (parameter.getPosition() > 0 && parameter.getPosition() <= parameters.size())
			{
				entry = parameters.get(parameter.getPosition() - 1);
			}
			for (PropertyEntry p : parameters)
			{
				String name = p.getName() == null ? "" : p.getName().startsWith("@") ? p.getName() : "@" + p.getName();
				entry = entry == null && name.equalsIgnoreCase(parameter.getName()) ? p : entry;
			}
			return entry == null ? e : new LiteralExpr(literalOf(entry.getValue(), format));
		}
		if (e instanceof BinaryExpr)
		{
			BinaryExpr b = (BinaryExpr) e;
			return new BinaryExpr(bindParameters(b.getLeft(), parameters, format), b.getOperator(), bindParameters(b.getRight(), parameters, format));
		}
		if (e instanceof BinaryCondition)
		{
			BinaryCondition c = (BinaryCondition) e;
			return new BinaryCondition(bindParameters(c.getLeft(), parameters, format), c.getOperator(), bindParameters(c.getRight(), parameters, format));
		}
		if (e instanceof UnaryExpr)
		{
			return new UnaryExpr(bindParameters(((UnaryExpr) e).getOperand(), parameters, format));
		}
		if (e instanceof BinaryExpression)
		{
			BinaryExpression b = (BinaryExpression) e;
			return new BinaryExpression(b.getOperator(), bindParameters(b.getLeft(), parameters, format), bindParameters(b.getRight(), parameters, format));
		}
		if (e instanceof ArrayExpr)
		{
			Expression[] elements = ((ArrayExpr) e).getElements();
			Expression[] bound = new Expression[elements.length];
			for (int i = 0; i < elements.length; i++)
			{
				bound[i] = bindParameters(elements[i], parameters, format);
			}
			return new ArrayExpr(bound);
		}
		return e;
	}

	/**
	 * The literal of a value: text, number, boolean, date and time, or NULL.
	 */
	private static AggregateRef literalOf(Object value, java.util.Locale format)
	{
		if (value == null)
		{
			return AggregateRef.nullValue();
		}
		if (value instanceof Boolean)
		{
			return new AggregateRef(ValueType.BOOLEAN, value.toString());
		}
		if (value instanceof java.math.BigDecimal)
		{
			return new AggregateRef(ValueType.NUMBER, ((java.math.BigDecimal) value).toPlainString());
		}
		if (value instanceof Number)
		{
			return new AggregateRef(ValueType.NUMBER, value.toString());
		}
		if (value instanceof java.util.Date)
		{
			return new AggregateRef(ValueType.DATETIME, new java.sql.Timestamp(((java.util.Date) value).getTime()).toString());
		}
		return new AggregateRef(ValueType.STRING, value.toString());
	}

	/**
	 * Makes the statement write itself in the dialect.
	 */
	public static void applyDialect(SqlDialect dialect, SqlParser parser)
	{
		if (parser.getStatement() != null && dialect != null)
		{
			parser.getStatement().dialect = dialect;
		}
	}
}
