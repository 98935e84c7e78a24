/*
 * Collects static helpers for the driver: a licence check and a machine id, connection-string
 * parsing, binding statement parameters into WHERE conditions, mapping pushed-down conditions onto
 * source columns, and converting row values between text and column types. The row helpers share
 * state only through maps the caller passes in. prepareColumns fills a cache keyed by row position
 * that storeValues later reads, and buildIndexMap fills the position-to-column map that encodeRow
 * reads, so each pair must be called in that order for every table.
 */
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
		// The result is reported through error[0], so the array must have at least one element. No
		// other argument is read.
		error[0] = NOT_LICENSED;
		return "";
	}

	/**
	 * The NodeId of this machine, which a licence is bound to: a digest of its host name and the
	 * hardware addresses of its network interfaces, as four groups of four hex digits.
	 */
	public static String nodeId() throws Exception
	{
		// The TreeSet sorts and removes duplicate address strings, so the order in which
		// interfaces are listed never changes the id. Interfaces without a hardware address all
		// add the same single entry.
		java.util.TreeSet<String> parts = new java.util.TreeSet<String>();
		for (java.net.NetworkInterface ni : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces()))
		{
			byte[] address = ni.getHardwareAddress();
			parts.add(address == null ? "" : java.util.Arrays.toString(address));
		}
		java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
		// The host name is followed by the set's bracketed list form, and the digest is taken over
		// that text as UTF-8. A change to either the host name or any hardware address gives a
		// different id.
		digest.update((java.net.InetAddress.getLocalHost().getHostName() + parts).getBytes(java.nio.charset.StandardCharsets.UTF_8));
		String hex = StringUtils.toHex(digest.digest()).toUpperCase();
		// Only the first 16 of the 64 upper-case hex digits of the SHA-256 digest are used,
		// grouped four by four with dashes, as in XXXX-XXXX-XXXX-XXXX.
		return hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16);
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
		// Only a missing variable gives the default; a variable that is set but empty is returned
		// as it is. context is not read.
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
			// The name runs up to the first '=' or ';', so in "a=b=c" the name is a and the value
			// is b=c.
			while (end < length && connectionString.charAt(end) != '=' && connectionString.charAt(end) != ';')
			{
				end++;
			}
			String name = connectionString.substring(i, end).trim();
			StringBuilder value = new StringBuilder();
			i = end;
			// Trace of "User = bob ;Pwd='a;b''c'": the name trims to User, leading spaces after
			// '=' are skipped, and the unquoted value keeps its trailing space, giving "bob ". Pwd
			// gets a;b'c.
			if (i < length && connectionString.charAt(i) == '=')
			{
				i++;
				while (i < length && connectionString.charAt(i) == ' ')
				{
					i++;
				}
				// 0 stands for no character when '=' ends the string, so the value becomes empty
				// through the unquoted branch.
				char quote = i < length ? connectionString.charAt(i) : 0;
				if (quote == '"' || quote == '\'')
				{
					i++;
					while (true)
					{
						// Running off the end inside quotes is the only case that makes parsing
						// fail.
						if (i >= length)
						{
							throw new ConfigException("parseConnectionString", "The value of the connection property '" + name + "' has no closing quote.");
						}
						char c = connectionString.charAt(i++);
						// A doubled quote consumes its second character and appends a single quote
						// character, so 'it''s' yields it's.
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
					// Text between the closing quote and the next ';' is dropped, so 'a'x yields
					// a.
					while (i < length && connectionString.charAt(i) != ';')
					{
						i++;
					}
				}
				else
				{
					// An unquoted value is taken verbatim up to the next ';', or to the end of the
					// string.
					end = connectionString.indexOf(';', i);
					end = end < 0 ? length : end;
					value.append(connectionString, i, end);
					i = end;
				}
			}
			// Steps past the ';' that ended this setting. At the end of the string this moves i
			// beyond length, which ends the loop.
			i++;
			// Empty names, as in ";;" or a leading ";", are skipped. A setting without '=' is
			// stored with an empty value.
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
		// Only the WHERE condition is bound. Parameters elsewhere in the statement stay as they
		// are. The condition is replaced with a rebuilt tree.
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
			// Position is 1-based, so with three parameters the second ? takes parameters.get(1).
			// A position out of range falls through to matching by name.
			if (parameter.getPosition() > 0 && parameter.getPosition() <= parameters.size())
			{
				entry = parameters.get(parameter.getPosition() - 1);
			}
			// Name matching is used only when no positional entry was found. A missing '@' is
			// added to each entry name, names are compared ignoring case, and the first match wins
			// because entry is never replaced once set.
			for (PropertyEntry p : parameters)
			{
				String name = p.getName() == null ? "" : p.getName().startsWith("@") ? p.getName() : "@" + p.getName();
				entry = entry == null && name.equalsIgnoreCase(parameter.getName()) ? p : entry;
			}
			// A parameter with no value stays in the tree, so the statement keeps its placeholder.
			return entry == null ? e : new LiteralExpr(literalOf(entry.getValue(), format));
		}
		// Each handled node kind is rebuilt with bound children rather than changed in place. Any
		// other kind of node is returned unchanged, together with any parameters it holds.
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
		// The order of the checks matters. BigDecimal is tested before Number so that it is
		// written in plain notation rather than exponent form. A Date of any subclass becomes a
		// Timestamp's text, with fractional seconds. Anything unrecognised is written as a string
		// through toString.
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
			// The dialect field is assigned directly. A null dialect or a missing statement leaves
			// the statement untouched.
			parser.getStatement().dialect = dialect;
		}
	}

	/**
	 * The metadata of a data source table (or view, or procedure), or null; when mustExist, an
	 * unknown name is an error.
	 */
	public static TableMetadata getMetadata(Settings settings, String name, boolean mustExist) throws ConfigException
	{
		// With mustExist false, an unknown name simply gives null.
		TableMetadata metadata = settings.getMetadata(name);
		if (metadata == null && mustExist)
		{
			throw ErrorFactory.create(new ErrorRecord(393217, "Invalid object name '" + name + "'."));
		}
		return metadata;
	}

	/**
	 * The columns of a data source table; an unknown table is an error.
	 */
	public static TypeMap getTypeMap(Settings settings, String name) throws ConfigException
	{
		// Goes through getMetadata with mustExist true, so an unknown table fails there with its
		// error instead of here with a NullPointerException.
		return getMetadata(settings, name, true).getTypeMap();
	}

	/**
	 * Writes query-string parameters as name=value joined by '&', the values URL-encoded unless raw;
	 * with withPrefix the text starts with '?'.
	 */
	public static String encodeParams(java.util.List<NameValuePair> params, boolean raw, boolean withPrefix)
	{
		// The separator test checks whether anything beyond the optional '?' has been written, so
		// with a prefix, pairs a=1 and b=2 give "?a=1&b=2" and there is never a leading '&'.
		StringBuilder sb = new StringBuilder(withPrefix ? "?" : "");
		for (NameValuePair p : params)
		{
			sb.append(sb.length() > (withPrefix ? 1 : 0) ? "&" : "").append(StringUtils.urlEncode(p.getName())).append('=')
				.append(raw ? p.getValue() : StringUtils.urlEncode(p.getValue()));
		}
		return sb.toString();
	}

	/**
	 * Renames the entries of a row's map of names to positions that are named by a column's
	 * property (its internalname) to the column's name.
	 */
	public static void renameColumns(java.util.HashMap names, TypeMap columns, String property)
	{
		// An entry is renamed only when the property names a different key that is present in the
		// map. Its position moves to the column's name and the old key is removed.
		for (ColumnMeta column : columns.getColumns())
		{
			String name = column.getProperty(property);
			if (name != null && !name.equals(column.getName()) && names.containsKey(name))
			{
				names.put(column.getName(), names.remove(name));
			}
		}
	}

	/**
	 * Prepares the columns of a table's rows from the map of names to positions of the first row:
	 * a mirror column (other:mirror), which the reply does not hold, gets a position and, in the
	 * cache, the value the pushed-down WHERE clause gives it; an array column (other:isarray) gets
	 * its converter; a date or timestamp column the column itself, to read the API's form.
	 */
	public static void prepareColumns(java.util.HashMap names, TypeMap columns, SqlVisitor statement, java.util.Hashtable cache)
		throws ConfigException
	{
		// The pushed WHERE values come back as parallel vectors in which index i of column,
		// operator and value describes one comparison.
		PushedWhereSource where = new PushedWhereSource(new SqlParser(statement), null, null);
		java.util.Vector pushedColumns = where.getPushedValues("column");
		java.util.Vector operators = where.getPushedValues("operator");
		java.util.Vector values = where.getPushedValues("value");
		for (ColumnMeta column : columns.getColumns())
		{
			if (StringUtils.toBoolean(column.getProperty("other:mirror"), false))
			{
				// A mirror column takes the next free position, equal to the map's current size.
				// With three named positions, the mirror gets 3.
				names.put(column.getName(), names.size());
				for (int i = 0; pushedColumns != null && i < pushedColumns.size(); i++)
				{
					// Only an equality comparison gives a mirror its value. Under any other
					// operator no cache entry is made, and storeValues leaves that position alone.
					if (column.getName().equalsIgnoreCase((String) pushedColumns.get(i)) && "=".equals(operators.get(i)))
					{
						cache.put(names.get(column.getName()), values.get(i));
					}
				}
			}
			else if (names.containsKey(column.getName()) && StringUtils.toBoolean(column.getProperty("other:isarray"), false))
			{
				try
				{
					// A failure to build the converter is rewrapped by ErrorFactory as the
					// declared error type.
					cache.put(names.get(column.getName()), ArrayValueConverter.forColumn(column));
				}
				catch (Exception e)
				{
					throw ErrorFactory.create(e);
				}
			}
			else if (names.containsKey(column.getName()) && (column.getType() == java.sql.Types.DATE || column.getType() == java.sql.Types.TIMESTAMP))
			{
				// Date and timestamp columns cache the ColumnMeta itself, which storeValues tells
				// apart from the other cached kinds by its class.
				cache.put(names.get(column.getName()), column);
			}
		}
	}

	/**
	 * Stores the values of a row as prepareColumns set the columns up: the mirror values, the
	 * array values as the JSON text of their elements (an array the converter cannot read, one of
	 * objects say, keeps its text), and the dates and timestamps of the API (with their zone) as
	 * the UTC date or date and time.
	 */
	public static void storeValues(java.util.HashMap names, java.util.Vector values, java.util.Hashtable cache) throws ConfigException
	{
		// The kind of each cached entry decides how its position is handled: a String is a mirror
		// value, a converter reformats an array, and a ColumnMeta marks a date.
		for (Object key : cache.keySet())
		{
			int index = ((Integer) key).intValue();
			Object prepared = cache.get(key);
			// The row is padded with nulls so that a mirror position past the reply's values can
			// be set. A row of size 3 with index 3 grows to size 4.
			if (values.size() <= index)
			{
				values.setSize(index + 1);
			}
			String value = (String) values.get(index);
			if (prepared instanceof String)
			{
				// A mirror value overwrites whatever the row holds at that position.
				values.set(index, prepared);
			}
			else if (prepared instanceof ArrayValueConverter && value != null)
			{
				try
				{
					ArrayValueConverter converter = (ArrayValueConverter) prepared;
					values.set(index, converter.formatArray(converter.parseArray(value)));
				}
				catch (Exception complex)
				{
					// If the array cannot be parsed or formatted, the original text stays in
					// place.
					values.set(index, value);
				}
			}
			else if (prepared instanceof ColumnMeta && value != null)
			{
				boolean date = ((ColumnMeta) prepared).getType() == java.sql.Types.DATE;
				// The API's text, including any zone, is parsed and written back as a date only
				// for DATE columns, and as date and time with fractional seconds otherwise.
				values.set(index, DateValue.parse(value, false, true).format(date ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss.fff"));
			}
		}
	}

	/**
	 * Maps a column of a condition to its column of the table; the column's property (its
	 * internalname) names it at the source.
	 */
	public static void mapColumn(ColumnExpr column, ColumnMapping mapping, TypeMap columns, String property) throws ConfigException
	{
		mapping.setColumn(columns.getColumn(column.getName()));
	}

	/**
	 * Maps a literal to the mapping's value (null for NULL).
	 */
	public static void mapValue(LiteralExpr literal, ColumnMapping mapping)
	{
		AggregateRef value = literal.getLiteral();
		// An absent literal and a NULL literal both map to null.
		mapping.setValue(value == null || value.getType() == ValueType.NULL ? null : value.getString(null));
	}

	/**
	 * Maps a comparison of a table column with a literal, or for IN and NOT IN with a list of
	 * literals; false for any other comparison (a parameter, an expression, a subquery).
	 */
	public static boolean mapCondition(BinaryCondition condition, ColumnMapping column, ColumnMapping value, TypeMap columns, Operator operator,
		String property) throws ConfigException
	{
		// The left side must be a column of this table, so a condition such as 5 = Col is not
		// mapped and returns false.
		if (!(condition.getLeft() instanceof ColumnExpr) || !columns.containsKey(((ColumnExpr) condition.getLeft()).getName()))
		{
			return false;
		}
		// The column is mapped before the right side is checked, so a later false return can leave
		// column already set.
		mapColumn((ColumnExpr) condition.getLeft(), column, columns, property);
		Expression right = condition.getRight();
		// Every element of an IN list must be a non-parameter literal. Col IN (1, 2) gives the
		// values' string forms, while Col IN (1, ?) returns false without setting any values.
		if ((operator == Operator.IN || operator == Operator.NOT_IN) && right instanceof ArrayExpr)
		{
			java.util.List<String> values = new java.util.ArrayList<String>();
			for (Expression element : ((ArrayExpr) right).getElements())
			{
				if (!(element instanceof LiteralExpr) || ((LiteralExpr) element).isParameter() || element.getLiteral() == null)
				{
					return false;
				}
				values.add(element.getLiteral().getString(null));
			}
			value.setValues(values);
			return true;
		}
		// For every other operator, the right side must be a single literal that is not a
		// parameter.
		if (!(right instanceof LiteralExpr) || ((LiteralExpr) right).isParameter() || right instanceof ArrayExpr)
		{
			return false;
		}
		mapValue((LiteralExpr) right, value);
		return true;
	}

	/**
	 * True when the comma-separated operators of a column (as "=,IN,IS_NOT,<=") hold the operator.
	 */
	public static boolean supportsOperator(String operators, Operator operator)
	{
		// NOT_EQUAL matches "!=" and also "<>", NOT_IN and IS_NOT use their underscored names, and
		// every other operator uses its toString. Each listed entry is trimmed and compared
		// ignoring case.
		String name = operator == Operator.NOT_EQUAL ? "!=" : operator == Operator.NOT_IN ? "NOT_IN" : operator == Operator.IS_NOT ? "IS_NOT"
			: operator.toString();
		for (String supported : StringUtils.split(operators, ","))
		{
			if (supported.trim().equalsIgnoreCase(name) || (operator == Operator.NOT_EQUAL && supported.trim().equals("<>")))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * How a value of a JDBC type is written in a JSON body: numbers and booleans as they are, else
	 * the default.
	 */
	public static int jsonTypeFor(int sqlType, int defaultType)
	{
		// Any other type, SMALLINT or FLOAT for example, takes the caller's default.
		switch (sqlType)
		{
			case java.sql.Types.INTEGER: case java.sql.Types.BIGINT: case java.sql.Types.DOUBLE: case java.sql.Types.DECIMAL:
				return JsonTypes.NUMBER;
			case java.sql.Types.BOOLEAN:
				return JsonTypes.BOOLEAN;
			default:
				return defaultType;
		}
	}

	public static boolean isNumber(Object value)
	{
		return value instanceof Number;
	}

	/**
	 * The parameter of the name ("@name", the '@' optional), ignoring case, or null.
	 */
	public static PropertyEntry lookup(PropertyList parameters, String name)
	{
		// A null list or a null name gives null. One leading '@' is removed from each side, so
		// "@Id" matches "id".
		for (int i = 0; parameters != null && name != null && i < parameters.size(); i++)
		{
			String n = parameters.get(i).getName() == null ? "" : parameters.get(i).getName();
			if (n.replaceFirst("^@", "").equalsIgnoreCase(name.replaceFirst("^@", "")))
			{
				return parameters.get(i);
			}
		}
		return null;
	}

	/**
	 * Writes a value of a JDBC type for JSON: a BOOLEAN as the word true or false (style "word") or
	 * as 1 or 0; any other value as it is.
	 */
	public static String encode(String value, int sqlType, String style)
	{
		if (sqlType != java.sql.Types.BOOLEAN || value == null)
		{
			return value;
		}
		// When toBoolean cannot read the text, the fallback treats "0" as false and anything else
		// as true.
		boolean b = StringUtils.toBoolean(value, !"0".equals(value.trim()));
		// The style is compared ignoring case. Any style other than "word" writes 1 or 0.
		return "word".equalsIgnoreCase(style) ? StringUtils.fromBoolean(b) : b ? "1" : "0";
	}

	/**
	 * Lets the row columns of a table also be found by another name each column gives in the
	 * property (e.g. its API name in "other:internalname"): that name gets the column's position.
	 * With keepExisting, a name that already has a position keeps it.
	 */
	public static void applyTypes(java.util.Map<String, Integer> positions, TypeMap table, String property, boolean keepExisting)
	{
		for (ColumnMeta column : table.getColumns())
		{
			// Keys are compared in normalized form. A column with no position in the map, or with
			// no value for the property, is skipped.
			Integer position = positions.get(StringSupport.normalizeName(column.getName()));
			String alias = column.getProperty(property);
			if (position != null && alias != null && !(keepExisting && positions.containsKey(StringSupport.normalizeName(alias))))
			{
				positions.put(StringSupport.normalizeName(alias), position);
			}
		}
	}

	/**
	 * Maps each row position to the table column held there, found by its name or its
	 * other:internalname. A row column that is neither fails.
	 */
	public static void buildIndexMap(java.util.Map<String, Integer> positions, TypeMap table, SqlVisitor statement, java.util.Map<Integer, ColumnMeta> indexMap) throws ConfigException
	{
		// For each position, the last matching column in table order wins. Names are matched
		// against other:internalname here, whatever property applyTypes used.
		for (java.util.Map.Entry<String, Integer> position : positions.entrySet())
		{
			ColumnMeta found = null;
			for (ColumnMeta column : table.getColumns())
			{
				String alias = column.getProperty("other:internalname");
				if (position.getKey().equals(StringSupport.normalizeName(column.getName())) || (alias != null && position.getKey().equals(StringSupport.normalizeName(alias))))
				{
					found = column;
				}
			}
			if (found == null)
			{
				throw ErrorFactory.create("Column or function '{0}' is not recognized", position.getKey());
			}
			indexMap.put(position.getValue(), found);
		}
	}

	/**
	 * Turns the text values of the typed columns of a row (indexMap: position to column) into
	 * values of the column's type: INTEGER to Long, DOUBLE to Double, BOOLEAN to Boolean. Values
	 * already typed stay as they are; text that is not of the type fails.
	 */
	public static void encodeRow(java.util.Map<String, Integer> positions, java.util.Vector row, java.util.Map<Integer, ColumnMeta> indexMap) throws ConfigException
	{
		if (indexMap == null)
		{
			return;
		}
		for (java.util.Map.Entry<Integer, ColumnMeta> typed : indexMap.entrySet())
		{
			int i = typed.getKey();
			// Positions beyond the row, null values and values that are already typed are skipped.
			if (i >= row.size() || !(row.get(i) instanceof String))
			{
				continue;
			}
			// The text is trimmed first, so " 42 " in an INTEGER column becomes the Long 42.
			String text = ((String) row.get(i)).trim();
			int type = typed.getValue().getType();
			try
			{
				if (type == java.sql.Types.INTEGER)
				{
					row.set(i, Long.valueOf(text));
				}
				else if (type == java.sql.Types.DOUBLE)
				{
					row.set(i, Double.valueOf(text));
				}
				else if (type == java.sql.Types.BOOLEAN)
				{
					// Boolean.valueOf would read any other text as false, so only true or false,
					// in any case, is accepted, and "yes" fails.
					if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false"))
					{
						throw new NumberFormatException(text);
					}
					row.set(i, Boolean.valueOf(text));
				}
			}
			catch (NumberFormatException ex)
			{
				// Parse failures from Long and Double, and a rejected boolean, all become this
				// single error naming the value, the column and its type.
				throw ErrorFactory.create("The value '{0}' of column '{1}' is not of type {2}.", text, typed.getValue().getName(), typed.getValue().getTypeName());
			}
		}
	}

	/**
	 * Whether the connection runs against a mock of the API (the Other setting's MockMode=true):
	 * reports then cover one day each and are polled without a pause.
	 */
	public static boolean isMockMode(ConnectionSettings settings) throws ConfigException
	{
		// The value is read through getSetting("MockMode"). A value that is missing or cannot be
		// read gives false.
		return StringUtils.toBoolean(settings.getSetting("MockMode"), false);
	}

	/**
	 * True when the connection runs on a fixed clock (the UseFixedTime setting), so that what
	 * depends on the time now does not change between runs.
	 */
	public static boolean useFixedTime(ConnectionSettings settings)
	{
		// Returns false when UseFixedTime is not set.
		return settings.getBoolean("UseFixedTime", false);
	}
}
