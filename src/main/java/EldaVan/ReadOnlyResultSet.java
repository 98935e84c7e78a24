/*
 * Adapts a statement's Result to java.sql.ResultSet for reading only. The cursor state is a row
 * counter plus an after flag; next asks the result for rows until it or hasMoreRows says stop.
 * Every getter goes through value, which checks that the set is open, the index is in range and a
 * row is current, then asks the result for the value converted to a JDBC type. Label getters find
 * the index with findColumn and call the index form. Scrolling and update methods all throw
 * SQLFeatureNotSupportedException.
 */
package EldaVan;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Map;

/**
 * A forward-only, read-only JDBC result set over a statement's result. Values are read as the
 * getter's type; columns are found by label, ignoring case.
 */
public class ReadOnlyResultSet implements ResultSet
{
	/**
	 * The result read from; null gives a set with no columns and no rows. It is protected, so a
	 * subclass may replace it and call initialize to start over.
	 */
	protected Result result;
	/**
	 * Column metadata taken from the result at initialize; its length bounds the valid indexes, 1
	 * to columns.length.
	 */
	protected ColumnMeta[] columns;
	/**
	 * Rows read so far: 0 before the first next, then 1, 2 and so on. It is not cleared when the
	 * rows run out, which is why after is kept separately.
	 */
	private int row;
	/**
	 * Set once next has returned false; from then on next returns false without asking the result
	 * again.
	 */
	private boolean after;
	private boolean closed;
	/**
	 * Whether the last value read was SQL NULL, as wasNull reports. Only value sets it, so it
	 * reflects the last getter call on any column.
	 */
	private boolean wasNull;

	/**
	 * The columns are read at once, so a failing result fails the constructor with an
	 * SQLException.
	 */
	public ReadOnlyResultSet(Result result) throws SQLException
	{
		this.result = result;
		initialize();
	}

	/**
	 * Starts over on the current content of the result: its columns, before its first row, open
	 * again when it was closed.
	 */
	public void initialize() throws SQLException
	{
		try
		{
			columns = result == null ? new ColumnMeta[0] : result.getColumns();
		}
		catch (ConfigException e)
		{
			// A ConfigException from reading the columns surfaces as an SQLException through
			// JdbcUtil.
			throw JdbcUtil.toSqlException(e);
		}
		// Resetting row and after puts the cursor before the first row; wasNull is left as it was.
		row = 0;
		after = false;
		closed = false;
	}

	/**
	 * next, value, findColumn and getMetaData call this first, while the position queries such as
	 * getRow still answer after close.
	 */
	protected void checkOpen() throws SQLException
	{
		if (closed)
		{
			throw new SQLException("The result set is closed.");
		}
	}

	/**
	 * False when the result set is to read no further rows of the result.
	 */
	protected boolean hasMoreRows()
	{
		// Always true here. A subclass that overrides it to return false ends the rows before the
		// result runs out, and next then marks the set as past the last row.
		return true;
	}

	/**
	 * The number of rows read so far.
	 */
	protected int rowsRead()
	{
		// Equals the row counter, which still holds the count of the last row after the end.
		return row;
	}

	@Override
	public boolean next() throws SQLException
	{
		// Calling next on a closed set throws instead of returning false.
		checkOpen();
		try
		{
			// Order matters. Once after is set, or with no result, the result is not asked again.
			// hasMoreRows is checked before result.next, so a stopped set never reads a row it
			// will not show. Any false sets after.
			if (after || result == null || !hasMoreRows() || !result.next())
			{
				after = true;
				return false;
			}
		}
		catch (ConfigException e)
		{
			throw JdbcUtil.toSqlException(e);
		}
		// Counting only after a successful move keeps row equal to the number of rows actually
		// shown.
		row++;
		return true;
	}

	@Override
	public void close() throws SQLException
	{
		// A second close does nothing. If closing the result throws, closed stays false, so the
		// set remains open and close can be tried again.
		if (!closed && result != null)
		{
			try
			{
				result.close();
			}
			catch (ConfigException e)
			{
				throw JdbcUtil.toSqlException(e);
			}
		}
		closed = true;
	}

	@Override
	public boolean isClosed() throws SQLException
	{
		return closed;
	}

	/**
	 * The common path of all typed getters. sqlType tells the result which JDBC type to convert
	 * to, and the getters cast the value straight to their Java type, so they rely on that
	 * conversion.
	 */
	private Object value(int columnIndex, int sqlType) throws SQLException
	{
		checkOpen();
		// Indexes are 1-based: with 3 columns, 0 and 4 fail and 1 to 3 pass.
		if (columnIndex < 1 || columnIndex > columns.length)
		{
			throw new SQLException("The column index " + columnIndex + " is out of range.");
		}
		// There is no row to read before the first next (row 0) or after the last one.
		if (row == 0 || after)
		{
			throw new SQLException("The result set has no current row.");
		}
		try
		{
			// The result counts columns from 0, so JDBC column 1 reads result column 0.
			Object value = result.getValue(columnIndex - 1, sqlType);
			// This is recorded before returning, so wasNull reports this call even when the
			// calling getter turns null into 0 or false.
			wasNull = value == null;
			return value;
		}
		catch (Exception e)
		{
			// Any exception from the result, not just ConfigException, surfaces as an
			// SQLException.
			throw JdbcUtil.toSqlException(e);
		}
	}

	@Override
	public boolean wasNull() throws SQLException
	{
		return wasNull;
	}

	@Override
	public int findColumn(String columnLabel) throws SQLException
	{
		checkOpen();
		// Two passes: every label is tried before any name. With column 1 named x and column 2
		// labelled x, findColumn("X") returns 2.
		for (int i = 0; i < columns.length; i++)
		{
			if (columns[i].getLabel().equalsIgnoreCase(columnLabel))
			{
				return i + 1;
			}
		}
		// Reached only when no label matched; the first column whose name matches, ignoring case,
		// wins.
		for (int i = 0; i < columns.length; i++)
		{
			if (columns[i].getName().equalsIgnoreCase(columnLabel))
			{
				return i + 1;
			}
		}
		// An unknown label fails rather than returning a sentinel index.
		throw new SQLException("The column '" + columnLabel + "' is not in the result.");
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException
	{
		// Uses the column's declared type. For an out-of-range index it passes OTHER only to avoid
		// indexing the array, and value then throws the range error.
		return value(columnIndex, columnIndex >= 1 && columnIndex <= columns.length ? columns[columnIndex - 1].getType() : Types.OTHER);
	}

	@Override
	public String getString(int columnIndex) throws SQLException
	{
		// The value is cast straight to String, so the result must give a String for VARCHAR.
		return (String) value(columnIndex, Types.VARCHAR);
	}

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException
	{
		Object v = value(columnIndex, Types.BOOLEAN);
		// SQL NULL reads as false; check wasNull to tell it apart from a stored false.
		return v != null && ((Boolean) v).booleanValue();
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException
	{
		Object v = value(columnIndex, Types.TINYINT);
		// The numeric getters accept any Number the result gives and narrow it with the Number
		// method, and null reads as 0. An Integer 300 read here gives 44, since byteValue keeps
		// the low 8 bits.
		return v == null ? 0 : ((Number) v).byteValue();
	}

	@Override
	public short getShort(int columnIndex) throws SQLException
	{
		Object v = value(columnIndex, Types.SMALLINT);
		// An Integer 70000 read here gives 4464, the value of its low 16 bits.
		return v == null ? 0 : ((Number) v).shortValue();
	}

	@Override
	public int getInt(int columnIndex) throws SQLException
	{
		Object v = value(columnIndex, Types.INTEGER);
		return v == null ? 0 : ((Number) v).intValue();
	}

	@Override
	public long getLong(int columnIndex) throws SQLException
	{
		Object v = value(columnIndex, Types.BIGINT);
		// Any Number is accepted; a Double 2.9 gives 2, because longValue drops the fraction.
		return v == null ? 0L : ((Number) v).longValue();
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException
	{
		Object v = value(columnIndex, Types.REAL);
		// floatValue can lose precision: a Double 0.1 becomes the nearest float.
		return v == null ? 0f : ((Number) v).floatValue();
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException
	{
		Object v = value(columnIndex, Types.DOUBLE);
		return v == null ? 0d : ((Number) v).doubleValue();
	}

	@Override
	@Deprecated
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
	{
		// Reads the DECIMAL value, then rounds half up to the scale: 2.345 at scale 2 gives 2.35,
		// and 2.344 gives 2.34.
		BigDecimal v = getBigDecimal(columnIndex);
		return v == null ? null : v.setScale(scale, BigDecimal.ROUND_HALF_UP);
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException
	{
		return (BigDecimal) value(columnIndex, Types.DECIMAL);
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException
	{
		// The bytes are the UTF-8 encoding of the VARCHAR value, so a column holding é gives two
		// bytes, C3 A9.
		String v = getString(columnIndex);
		return v == null ? null : v.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException
	{
		return (Date) value(columnIndex, Types.DATE);
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException
	{
		return (Time) value(columnIndex, Types.TIME);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException
	{
		// Like getDate and getTime, the cast requires the result to return the java.sql type for
		// the JDBC type asked for.
		return (Timestamp) value(columnIndex, Types.TIMESTAMP);
	}

	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException
	{
		// The stream wraps the UTF-8 bytes of the string value, so it is ASCII only for ASCII
		// text; null stays null.
		byte[] v = getBytes(columnIndex);
		return v == null ? null : new ByteArrayInputStream(v);
	}

	@Override
	@Deprecated
	public InputStream getUnicodeStream(int columnIndex) throws SQLException
	{
		// Gives the same bytes as getAsciiStream: the UTF-8 encoding of the string value.
		return getAsciiStream(columnIndex);
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException
	{
		// Also reads the string value and streams its UTF-8 bytes.
		return getAsciiStream(columnIndex);
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException
	{
		String v = getString(columnIndex);
		// A reader over the whole string, which is already read into memory.
		return v == null ? null : new StringReader(v);
	}

	@Override
	public Date getDate(int columnIndex, Calendar cal) throws SQLException
	{
		// Returns exactly what getDate(int) returns; the calendar has no effect on the value.
		return getDate(columnIndex);
	}

	@Override
	public Time getTime(int columnIndex, Calendar cal) throws SQLException
	{
		return getTime(columnIndex);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
	{
		return getTimestamp(columnIndex);
	}

	@Override
	public String getNString(int columnIndex) throws SQLException
	{
		// National-character reads use the same VARCHAR path as getString.
		return getString(columnIndex);
	}

	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException
	{
		return getCharacterStream(columnIndex);
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
	{
		// Chooses the getter by the class asked for. The java.time classes first read their
		// java.sql counterpart, and any other class falls back to getObject with the column's own
		// type.
		Object v = type == String.class ? getString(columnIndex) : type == Integer.class ? (Object) Integer.valueOf(getInt(columnIndex))
			: type == Long.class ? (Object) Long.valueOf(getLong(columnIndex)) : type == Double.class ? (Object) Double.valueOf(getDouble(columnIndex))
			: type == Boolean.class ? (Object) Boolean.valueOf(getBoolean(columnIndex)) : type == BigDecimal.class ? getBigDecimal(columnIndex)
			: type == Timestamp.class || type == LocalDateTime.class ? getTimestamp(columnIndex) : type == Date.class || type == LocalDate.class ? getDate(columnIndex)
			: type == Time.class || type == LocalTime.class ? getTime(columnIndex) : getObject(columnIndex);
		// wasNull is tested rather than v because the primitive getters return 0 or false for
		// null, so getObject(i, Integer.class) on NULL gives null, not 0. The final cast throws
		// ClassCastException when the value is not of the class asked for.
		return wasNull ? null : type.cast(type == LocalDateTime.class ? ((Timestamp) v).toLocalDateTime() : type == LocalDate.class ? ((Date) v).toLocalDate()
			: type == LocalTime.class ? ((Time) v).toLocalTime() : v);
	}

	@Override
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException
	{
		// The type map is not used; the value is read by the column's type, as in getObject(int).
		return getObject(columnIndex);
	}

	/**
	 * Each label form finds the 1-based index with findColumn, so an unknown label throws before
	 * any value is read, and then calls the index form.
	 */
	@Override public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
	@Override public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }
	@Override public byte getByte(String columnLabel) throws SQLException { return getByte(findColumn(columnLabel)); }
	@Override public short getShort(String columnLabel) throws SQLException { return getShort(findColumn(columnLabel)); }
	@Override public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }
	@Override public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }
	@Override public float getFloat(String columnLabel) throws SQLException { return getFloat(findColumn(columnLabel)); }
	@Override public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }
	@Override @Deprecated public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return getBigDecimal(findColumn(columnLabel), scale); }
	@Override public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }
	@Override public byte[] getBytes(String columnLabel) throws SQLException { return getBytes(findColumn(columnLabel)); }
	@Override public Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel)); }
	@Override public Time getTime(String columnLabel) throws SQLException { return getTime(findColumn(columnLabel)); }
	@Override public Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel)); }
	@Override public InputStream getAsciiStream(String columnLabel) throws SQLException { return getAsciiStream(findColumn(columnLabel)); }
	@Override @Deprecated public InputStream getUnicodeStream(String columnLabel) throws SQLException { return getUnicodeStream(findColumn(columnLabel)); }
	@Override public InputStream getBinaryStream(String columnLabel) throws SQLException { return getBinaryStream(findColumn(columnLabel)); }
	@Override public Object getObject(String columnLabel) throws SQLException { return getObject(findColumn(columnLabel)); }
	@Override public Reader getCharacterStream(String columnLabel) throws SQLException { return getCharacterStream(findColumn(columnLabel)); }
	@Override public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(columnLabel), map); }
	@Override public Date getDate(String columnLabel, Calendar cal) throws SQLException { return getDate(findColumn(columnLabel), cal); }
	@Override public Time getTime(String columnLabel, Calendar cal) throws SQLException { return getTime(findColumn(columnLabel), cal); }
	@Override public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return getTimestamp(findColumn(columnLabel), cal); }
	@Override public String getNString(String columnLabel) throws SQLException { return getNString(findColumn(columnLabel)); }
	@Override public Reader getNCharacterStream(String columnLabel) throws SQLException { return getNCharacterStream(findColumn(columnLabel)); }
	@Override public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return getObject(findColumn(columnLabel), type); }

	@Override
	public ResultSetMetaData getMetaData() throws SQLException
	{
		checkOpen();
		// Built from the same columns array that the getters use.
		return new JdbcResultSetMetaData(columns);
	}

	@Override
	public SQLWarning getWarnings() throws SQLException
	{
		// No warnings are ever collected, so this always returns null and clearWarnings has
		// nothing to clear.
		return null;
	}

	@Override
	public void clearWarnings() throws SQLException
	{
	}

	@Override
	public String getCursorName() throws SQLException
	{
		throw notSupported("getCursorName");
	}

	@Override
	public boolean isBeforeFirst() throws SQLException
	{
		// True only while no row has been read and the end has not been reached, so an empty set
		// stops being before-first once next returns false.
		return row == 0 && !after;
	}

	@Override
	public boolean isAfterLast() throws SQLException
	{
		// Requires at least one row: for an empty set, after is true but row is 0, so this stays
		// false.
		return after && row > 0;
	}

	@Override
	public boolean isFirst() throws SQLException
	{
		// Row 1 is the first row. For a one-row set, row stays 1 after the end, and the after
		// check excludes that case.
		return row == 1 && !after;
	}

	@Override
	public boolean isLast() throws SQLException
	{
		throw notSupported("isLast");
	}

	@Override
	public int getRow() throws SQLException
	{
		// Returns 0 once past the end, though row still holds the count: after 3 rows and a false
		// next, getRow gives 0 while rowsRead gives 3.
		return after ? 0 : row;
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException
	{
		// FETCH_FORWARD is accepted and changes nothing; any other direction throws.
		if (direction != FETCH_FORWARD)
		{
			throw notSupported("setFetchDirection");
		}
	}

	@Override
	public int getFetchDirection() throws SQLException
	{
		return FETCH_FORWARD;
	}

	/**
	 * The size hint is ignored, and getFetchSize always reports 0.
	 */
	@Override
	public void setFetchSize(int rows) throws SQLException
	{
	}

	@Override
	public int getFetchSize() throws SQLException
	{
		return 0;
	}

	/**
	 * Type, concurrency and holdability are fixed answers that never change.
	 */
	@Override
	public int getType() throws SQLException
	{
		return TYPE_FORWARD_ONLY;
	}

	@Override
	public int getConcurrency() throws SQLException
	{
		return CONCUR_READ_ONLY;
	}

	@Override
	public int getHoldability() throws SQLException
	{
		return CLOSE_CURSORS_AT_COMMIT;
	}

	@Override
	public Statement getStatement() throws SQLException
	{
		// No JDBC Statement is linked to this set, so null is returned.
		return null;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		// Unwraps only to a class or interface this object itself implements; no inner object is
		// exposed.
		if (iface.isInstance(this))
		{
			return iface.cast(this);
		}
		throw new SQLException("The result set is not a wrapper for " + iface.getName() + ".");
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		// Agrees with unwrap: true exactly when unwrap would succeed.
		return iface.isInstance(this);
	}

	protected static SQLFeatureNotSupportedException notSupported(String name)
	{
		// The shared refusal for every scrolling, positioning, LOB and update method; the message
		// names the method.
		return new SQLFeatureNotSupportedException(name + " is not supported: the result set is forward-only and read-only.");
	}

	/**
	 * Only next moves the cursor; every positioning call throws.
	 */
	@Override public void beforeFirst() throws SQLException { throw notSupported("beforeFirst"); }
	@Override public void afterLast() throws SQLException { throw notSupported("afterLast"); }
	@Override public boolean first() throws SQLException { throw notSupported("first"); }
	@Override public boolean last() throws SQLException { throw notSupported("last"); }
	@Override public boolean absolute(int row) throws SQLException { throw notSupported("absolute"); }
	@Override public boolean relative(int rows) throws SQLException { throw notSupported("relative"); }
	@Override public boolean previous() throws SQLException { throw notSupported("previous"); }
	/**
	 * This set never changes a row, so these three report false instead of throwing.
	 */
	@Override public boolean rowUpdated() throws SQLException { return false; }
	@Override public boolean rowInserted() throws SQLException { return false; }
	@Override public boolean rowDeleted() throws SQLException { return false; }
	/**
	 * Reference, LOB, array, URL, row id and XML values are not read; getString, getBytes or
	 * getObject read such columns instead.
	 */
	@Override public Ref getRef(int columnIndex) throws SQLException { throw notSupported("getRef"); }
	@Override public Blob getBlob(int columnIndex) throws SQLException { throw notSupported("getBlob"); }
	@Override public Clob getClob(int columnIndex) throws SQLException { throw notSupported("getClob"); }
	@Override public Array getArray(int columnIndex) throws SQLException { throw notSupported("getArray"); }
	@Override public Ref getRef(String columnLabel) throws SQLException { throw notSupported("getRef"); }
	@Override public Blob getBlob(String columnLabel) throws SQLException { throw notSupported("getBlob"); }
	@Override public Clob getClob(String columnLabel) throws SQLException { throw notSupported("getClob"); }
	@Override public Array getArray(String columnLabel) throws SQLException { throw notSupported("getArray"); }
	@Override public URL getURL(int columnIndex) throws SQLException { throw notSupported("getURL"); }
	@Override public URL getURL(String columnLabel) throws SQLException { throw notSupported("getURL"); }
	@Override public RowId getRowId(int columnIndex) throws SQLException { throw notSupported("getRowId"); }
	@Override public RowId getRowId(String columnLabel) throws SQLException { throw notSupported("getRowId"); }
	@Override public NClob getNClob(int columnIndex) throws SQLException { throw notSupported("getNClob"); }
	@Override public NClob getNClob(String columnLabel) throws SQLException { throw notSupported("getNClob"); }
	@Override public SQLXML getSQLXML(int columnIndex) throws SQLException { throw notSupported("getSQLXML"); }
	@Override public SQLXML getSQLXML(String columnLabel) throws SQLException { throw notSupported("getSQLXML"); }
	/**
	 * Every update method throws before touching the value, in both the index and label forms.
	 */
	@Override public void updateNull(int columnIndex) throws SQLException { throw notSupported("updateNull"); }
	@Override public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw notSupported("updateBoolean"); }
	@Override public void updateByte(int columnIndex, byte x) throws SQLException { throw notSupported("updateByte"); }
	@Override public void updateShort(int columnIndex, short x) throws SQLException { throw notSupported("updateShort"); }
	@Override public void updateInt(int columnIndex, int x) throws SQLException { throw notSupported("updateInt"); }
	@Override public void updateLong(int columnIndex, long x) throws SQLException { throw notSupported("updateLong"); }
	@Override public void updateFloat(int columnIndex, float x) throws SQLException { throw notSupported("updateFloat"); }
	@Override public void updateDouble(int columnIndex, double x) throws SQLException { throw notSupported("updateDouble"); }
	@Override public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw notSupported("updateBigDecimal"); }
	@Override public void updateString(int columnIndex, String x) throws SQLException { throw notSupported("updateString"); }
	@Override public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw notSupported("updateBytes"); }
	@Override public void updateDate(int columnIndex, Date x) throws SQLException { throw notSupported("updateDate"); }
	@Override public void updateTime(int columnIndex, Time x) throws SQLException { throw notSupported("updateTime"); }
	@Override public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw notSupported("updateTimestamp"); }
	@Override public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw notSupported("updateAsciiStream"); }
	@Override public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw notSupported("updateBinaryStream"); }
	@Override public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw notSupported("updateCharacterStream"); }
	@Override public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw notSupported("updateObject"); }
	@Override public void updateObject(int columnIndex, Object x) throws SQLException { throw notSupported("updateObject"); }
	@Override public void updateNull(String columnLabel) throws SQLException { throw notSupported("updateNull"); }
	@Override public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw notSupported("updateBoolean"); }
	@Override public void updateByte(String columnLabel, byte x) throws SQLException { throw notSupported("updateByte"); }
	@Override public void updateShort(String columnLabel, short x) throws SQLException { throw notSupported("updateShort"); }
	@Override public void updateInt(String columnLabel, int x) throws SQLException { throw notSupported("updateInt"); }
	@Override public void updateLong(String columnLabel, long x) throws SQLException { throw notSupported("updateLong"); }
	@Override public void updateFloat(String columnLabel, float x) throws SQLException { throw notSupported("updateFloat"); }
	@Override public void updateDouble(String columnLabel, double x) throws SQLException { throw notSupported("updateDouble"); }
	@Override public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw notSupported("updateBigDecimal"); }
	@Override public void updateString(String columnLabel, String x) throws SQLException { throw notSupported("updateString"); }
	@Override public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw notSupported("updateBytes"); }
	@Override public void updateDate(String columnLabel, Date x) throws SQLException { throw notSupported("updateDate"); }
	@Override public void updateTime(String columnLabel, Time x) throws SQLException { throw notSupported("updateTime"); }
	@Override public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw notSupported("updateTimestamp"); }
	@Override public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw notSupported("updateAsciiStream"); }
	@Override public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw notSupported("updateBinaryStream"); }
	@Override public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException { throw notSupported("updateCharacterStream"); }
	@Override public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw notSupported("updateObject"); }
	@Override public void updateObject(String columnLabel, Object x) throws SQLException { throw notSupported("updateObject"); }
	/**
	 * Row-level changes and the insert row are refused the same way.
	 */
	@Override public void insertRow() throws SQLException { throw notSupported("insertRow"); }
	@Override public void updateRow() throws SQLException { throw notSupported("updateRow"); }
	@Override public void deleteRow() throws SQLException { throw notSupported("deleteRow"); }
	@Override public void refreshRow() throws SQLException { throw notSupported("refreshRow"); }
	@Override public void cancelRowUpdates() throws SQLException { throw notSupported("cancelRowUpdates"); }
	@Override public void moveToInsertRow() throws SQLException { throw notSupported("moveToInsertRow"); }
	@Override public void moveToCurrentRow() throws SQLException { throw notSupported("moveToCurrentRow"); }
	@Override public void updateRef(int columnIndex, Ref x) throws SQLException { throw notSupported("updateRef"); }
	@Override public void updateRef(String columnLabel, Ref x) throws SQLException { throw notSupported("updateRef"); }
	@Override public void updateBlob(int columnIndex, Blob x) throws SQLException { throw notSupported("updateBlob"); }
	@Override public void updateBlob(String columnLabel, Blob x) throws SQLException { throw notSupported("updateBlob"); }
	@Override public void updateClob(int columnIndex, Clob x) throws SQLException { throw notSupported("updateClob"); }
	@Override public void updateClob(String columnLabel, Clob x) throws SQLException { throw notSupported("updateClob"); }
	@Override public void updateArray(int columnIndex, Array x) throws SQLException { throw notSupported("updateArray"); }
	@Override public void updateArray(String columnLabel, Array x) throws SQLException { throw notSupported("updateArray"); }
	@Override public void updateRowId(int columnIndex, RowId x) throws SQLException { throw notSupported("updateRowId"); }
	@Override public void updateRowId(String columnLabel, RowId x) throws SQLException { throw notSupported("updateRowId"); }
	@Override public void updateNString(int columnIndex, String nString) throws SQLException { throw notSupported("updateNString"); }
	@Override public void updateNString(String columnLabel, String nString) throws SQLException { throw notSupported("updateNString"); }
	@Override public void updateNClob(int columnIndex, NClob nClob) throws SQLException { throw notSupported("updateNClob"); }
	@Override public void updateNClob(String columnLabel, NClob nClob) throws SQLException { throw notSupported("updateNClob"); }
	@Override public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException { throw notSupported("updateSQLXML"); }
	@Override public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException { throw notSupported("updateSQLXML"); }
	@Override public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw notSupported("updateNCharacterStream"); }
	@Override public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw notSupported("updateNCharacterStream"); }
	@Override public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw notSupported("updateAsciiStream"); }
	@Override public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw notSupported("updateBinaryStream"); }
	@Override public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw notSupported("updateCharacterStream"); }
	@Override public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw notSupported("updateAsciiStream"); }
	@Override public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw notSupported("updateBinaryStream"); }
	@Override public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw notSupported("updateCharacterStream"); }
	@Override public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException { throw notSupported("updateBlob"); }
	@Override public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException { throw notSupported("updateBlob"); }
	@Override public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { throw notSupported("updateClob"); }
	@Override public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { throw notSupported("updateClob"); }
	@Override public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { throw notSupported("updateNClob"); }
	@Override public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { throw notSupported("updateNClob"); }
	@Override public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw notSupported("updateNCharacterStream"); }
	@Override public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException { throw notSupported("updateNCharacterStream"); }
	@Override public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw notSupported("updateAsciiStream"); }
	@Override public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw notSupported("updateBinaryStream"); }
	@Override public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw notSupported("updateCharacterStream"); }
	@Override public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw notSupported("updateAsciiStream"); }
	@Override public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw notSupported("updateBinaryStream"); }
	@Override public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException { throw notSupported("updateCharacterStream"); }
	@Override public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException { throw notSupported("updateBlob"); }
	@Override public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException { throw notSupported("updateBlob"); }
	@Override public void updateClob(int columnIndex, Reader reader) throws SQLException { throw notSupported("updateClob"); }
	@Override public void updateClob(String columnLabel, Reader reader) throws SQLException { throw notSupported("updateClob"); }
	@Override public void updateNClob(int columnIndex, Reader reader) throws SQLException { throw notSupported("updateNClob"); }
	@Override public void updateNClob(String columnLabel, Reader reader) throws SQLException { throw notSupported("updateNClob"); }
}
