/*
 * Holds one pushed-down condition: the API field name, the operator, the single value or the IN
 * values, and the column it came from. The Builder gathers the same parts in any order. Since the
 * constructor takes no value list, the Builder sets the values after building. value and values
 * stay settable afterwards, while name, operator and column are fixed.
 */
package EldaVan;

import java.util.List;

/**
 * A condition the API applies: a column's name, the operator and the value (or the values of an
 * IN list).
 */
public class ODataFilter
{
	private final String name;
	private String value;
	/**
	 * Stays null unless it is set through setValues or the Builder.
	 */
	private List<String> values;
	private final Operator operator;
	private final ColumnMeta column;

	public ODataFilter(String name, String value, Operator operator, ColumnMeta column)
	{
		this.name = name;
		this.value = value;
		this.operator = operator;
		this.column = column;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public List<String> getValues()
	{
		return values;
	}

	public void setValues(List<String> values)
	{
		this.values = values;
	}

	public Operator getOperator()
	{
		return operator;
	}

	public ColumnMeta getColumn()
	{
		return column;
	}

	public static class Builder
	{
		private String name;
		private String value;
		private List<String> values;
		private Operator operator;
		private ColumnMeta column;

		public Builder name(String name)
		{
			this.name = name;
			return this;
		}

		public Builder value(String value)
		{
			this.value = value;
			return this;
		}

		public Builder values(List<String> values)
		{
			this.values = values;
			return this;
		}

		public Builder operator(Operator operator)
		{
			this.operator = operator;
			return this;
		}

		public Builder column(ColumnMeta column)
		{
			this.column = column;
			return this;
		}

		/**
		 * Any part not given is null in the filter.
		 */
		public ODataFilter build()
		{
			ODataFilter filter = new ODataFilter(name, value, operator, column);
			filter.setValues(values);
			return filter;
		}
	}
}
