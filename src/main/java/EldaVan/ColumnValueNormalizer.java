/*
 * Rewrites literal values in a query so they match the column they are compared with or default
 * to: it turns 0/1 into false/true for boolean columns, and it reformats numbers parsed in US form
 * into the display locale for DOUBLE and DECIMAL columns. Both overrides feed a column and its
 * literal (or the column's default) into normalize. Call setColumns before transforming, because
 * the bit-to-boolean step reads column types from that metadata.
 */
package EldaVan;

import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

// Normalizes column values
public class ColumnValueNormalizer extends BaseTransformer {

	// ------------------------------------------------------
	// Data
	// ------------------------------------------------------

	private final Settings settings;
	/**
	 * Column metadata that boolToString turns into a type map on each call; while it is null, no
	 * bit value is turned into a boolean.
	 */
	private ColumnMeta[] columns;

	// ------------------------------------------------------
	// Constructor
	// ------------------------------------------------------

	public ColumnValueNormalizer(Settings settings) {
		this.settings = settings;
	}

	public void setColumns(ColumnMeta[] columns) {
		this.columns = columns;
	}

	// ------------------------------------------------------
	// Overrides
	// ------------------------------------------------------

	@Override
	protected SelectItem transformSelectItem(SelectItem selectItem) throws Exception {
		// Normalize default
		if (clause==ClauseType.SelectListItem && selectItem instanceof ColumnExpr) {
			ColumnExpr col = (ColumnExpr) selectItem;
			if (col.getDefaultValue()!=null) {
				// Passing no literal makes normalize use the column's default literal and return
				// either the column unchanged or a copy with a new default.
				return (SelectItem) normalize(col, null);
			}
		}

		// Not handled
		return super.transformSelectItem(selectItem);
	}

	@Override
	protected Condition transformCondition(Condition condition) throws Exception {
		if (condition instanceof BinaryCondition) {
			BinaryCondition binCondition = (BinaryCondition) condition;

			Expression left = binCondition.getLeft();
			Expression right = binCondition.getRight();

			// Left is a literal?
			if (left.isLiteral()) {
				// A literal on the left is rebuilt from its raw value: null gives a null literal,
				// a number gives NUMBER, a Boolean gives BOOLEAN, and anything else gives STRING,
				// each holding the value's string form. Because this always creates a new object,
				// any condition with a literal on the left is returned as a new BinaryCondition.
				LiteralExpr guid = (LiteralExpr) left;
				if (guid != null) {
					// Rebuild the literal typed by its raw value
					AggregateRef value = guid.getLiteral();

					// Get raw value
					Object rawValue = value.getValue();
					if (rawValue == null) {
						left = new LiteralExpr(AggregateRef.nullValue());
					} else if (ValueEncoder.isNumber(rawValue)) {
						left = new LiteralExpr(ValueType.NUMBER, value.getString((String) null));
					} else if (rawValue instanceof Boolean) {
						left = new LiteralExpr(ValueType.BOOLEAN,value.getString((String) null));
					} else {
						left = new LiteralExpr(ValueType.STRING,value.getString((String) null));
					}
				}
			}

			// Normalize
			if (left instanceof ColumnExpr && right instanceof LiteralExpr) {
				// Only a column paired with a literal is normalized; the literal is replaced in
				// place, whichever side it is on.
				right = normalize((ColumnExpr) left, (LiteralExpr) right);
			} else if (left instanceof LiteralExpr && right instanceof ColumnExpr) {
				left = normalize((ColumnExpr) right, (LiteralExpr) left);
			}

			// Different?
			if (left!=binCondition.getLeft() || right!=binCondition.getRight()) {
				return new BinaryCondition(left, binCondition.getOperator(), right);
			}
		}

		// Not handled
		return super.transformCondition(condition);
	}

	// ------------------------------------------------------
	// Methods
	// ------------------------------------------------------

	private Expression normalize(ColumnExpr col, LiteralExpr literal) throws Exception {
		// Get value
		boolean isLiteral = true;
		if (literal == null) {
			isLiteral = false;
			if (col.getDefaultValue() instanceof LiteralExpr) {
				literal = (LiteralExpr) col.getDefaultValue();
			}
		}

		// Exists?
		if (literal == null || literal.isNull()) {
			// With no usable value, a comparison keeps its (possibly null) literal, and a select
			// item keeps its column.
			return (isLiteral ? literal : col);
		}

		// Get value
		AggregateRef value = literal.getLiteral();
		if (value!=null && value.getType()!=ValueType.NULL) {
			Locale displayLocale = settings.localeSettings().locale();
			// Values are taken as written in US form and shown in the settings locale; formatting
			// is attempted only when these two locales differ.
			Locale dbLocale = Locale.US;

			// Get raw value
			Object rawValue = value.getValue();

			// Normalized
			String normalized = null;
			if (rawValue instanceof String) {
				// Normalize bit as boolean?
				if (settings.getBoolean("AllowNormalizeBitAsBool", false)) {
					// When enabled, the bit check runs first, and locale formatting is tried only
					// if it produced nothing.
					normalized = boolToString(col.getName(), value.getType(), (String) rawValue);
				}

				// Numeric?
				if (normalized==null && isNumeric(value.getType()) && !sameLocale(displayLocale, dbLocale)) {
					// Resolve the column reference
					ColumnRef colRef = converter.convert(col.getTableRef()==null ? null : col.getTableRef().getName());

					// Update value
					normalized = formatValue(
						settings.typeMaps(converter).get(colRef.getName().toLowerCase()), col.getName(),
						(String) rawValue, dbLocale, displayLocale);
				}
			}

			// Changed?
			if (normalized != null && !((String) rawValue).equals(normalized)) {
				// Create literal; a bit turned into true or false is a boolean
				LiteralExpr newLiteral = new LiteralExpr(new AggregateRef(normalized.equals("true") || normalized.equals("false") ? ValueType.BOOLEAN : value.getType(), normalized, displayLocale));

				// Use literal
				if (isLiteral) {
					// In a condition, the new literal replaces the old one directly. A result of
					// "true" or "false" is typed BOOLEAN, and any other result keeps the original
					// type.
					return newLiteral;
				}

				// Changed
				if (col.getTableRef() != null) {
					// The alias is carried over only when the column has a table reference.
					return new ColumnExpr(col.getTableRef(), col.getName(), col.getAlias(), newLiteral);
				}
				return new ColumnExpr(col.getTableRef(), col.getName(), newLiteral);
			}
		}

		// Return same
		return (isLiteral ? literal : col);
	}

	private boolean sameLocale(Locale displayLocale, Locale dbLocale) {
		if (displayLocale==null) {
			return (dbLocale==null);
		}
		return displayLocale.equals(dbLocale);
	}

	/**
	 * Format value for locale
	 * @param source Locale from
	 * @param target Locale to
	 */
	private String formatValue(TypeMap typeMap, String column, String value, Locale source, Locale target) {
		// An empty value, or a missing or empty type map, returns the value unchanged.
		if (value!=null && value.length()>0 && typeMap!=null && typeMap.size()>0) {
			// Set value
			String formatted = value;

			// Get type
			int type = Types.VARCHAR;
			// A column without a type counts as VARCHAR and is left as is, and a failing lookup
			// returns the value unchanged.
			if (typeMap.containsKey(column)) {
				try {
					type = typeMap.get(column);
				} catch (Exception ignore) {return formatted;}
			}

			// Double
			if (type==Types.DOUBLE) {
				// NumberFormat.parse reads from the start of the string and may stop early, so
				// "1.5x" parses as 1.5. If parsing fails, the original text is kept.
				try {
					// Parse value
					NumberFormat format = NumberFormat.getInstance(source);
					double number = format.parse(value).doubleValue();

					// Format
					formatted = formatDouble(number, target);
				} catch (Exception ignore) {}
			}


			// Decimal
			else if (type==Types.DECIMAL) {
				// BigDecimal parsing keeps every digit of a DECIMAL. For example, "1234.50" with a
				// German target is parsed as 1234.50 and formatted as "1234,5".
				try {
					// Parse value
					DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(source);
					format.setMaximumFractionDigits(Integer.MAX_VALUE);
					format.setParseBigDecimal(true);
					Number number = format.parse(formatted);

					// Format
					formatted = formatNumber(number, target);
				} catch (Exception ignore) {}
			}

			// Return value
			return formatted;
		}

		// By default
		return value;
	}

	private String boolToString(String column, ValueType valueType, String value) {
		// Is numeric?
		if (valueType!=ValueType.NUMBER) {
			return null;
		}

		// Get type map
		TypeMap typeMap = (columns==null ? new TypeMap() : new TypeMap(columns));
		// A column missing from the metadata, or a column whose type is not BOOLEAN, is not
		// converted.
		if (!typeMap.containsKey(column)) {
			// No type for key
			return null;
		}

		// Get type
		try {
			if (typeMap.get(column)!=Types.BOOLEAN) {
				// Not boolean type
				return null;
			}
		} catch (Exception ignore) {
			return null;
		}

		// Create number and try to parse the value
		int number;
		try {
			// Only 0 and 1 map to false and true; any other number, such as 2, returns null and so
			// leaves the value alone.
			number = StringUtils.toInt(value, -1);
		} catch (Exception ignore) {
			// Not number
			return null;
		}

		// Get value
		if (number==0) {
			return "false";
		} else if (number==1) {
			return "true";
		}

		// By default
		return null;
	}

	private static boolean isNumeric(ValueType valueType) {
		if (valueType==ValueType.NUMBER) return true;
		return false;
	}

	// ------------------------------------------------------
	// Statics
	// ------------------------------------------------------

	/**
	 * Format double without grouping
	 * @param number to format
	 * @param locale context
	 */
	public static String formatDouble(double number, Locale locale) {
		// Grouping is turned off, so 1234567.5 for Germany gives "1234567,5" rather than
		// "1.234.567,5". The unlimited fraction digits stop 0.12345 from being cut to the default
		// three digits, "0.123".
		NumberFormat format = NumberFormat.getInstance(locale);
		format.setGroupingUsed(false);
		format.setMaximumFractionDigits(Integer.MAX_VALUE);
		return format.format(number);
	}

	/**
	 * Format number without grouping
	 * @param number to format
	 * @param locale context
	 */
	public static String formatNumber(Number number, Locale locale) {
		NumberFormat format = NumberFormat.getInstance(locale);
		format.setGroupingUsed(false);
		format.setMaximumFractionDigits(Integer.MAX_VALUE);
		return format.format(number);
	}

}
