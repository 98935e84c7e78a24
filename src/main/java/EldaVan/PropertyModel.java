/*
 * Keeps one flat row list that mixes category strings with property objects, so a list index is a
 * table row. A header string is inserted only when a property's category differs from the previous
 * one, so properties must be added grouped by category. Edits from the table go through setValueAt
 * to setValue, which stores the text and repaints the value cell.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The rows of a PropertyTable: a header row (the category name) before each run of properties of
 * one category, then a PropertySheet.Property per property. Column 0 is the label, column 1 the
 * value; only values are editable.
 */
public class PropertyModel extends AbstractTableModel
{
	private final List<Object> rows = new ArrayList<Object>();
	private String lastCategory;

	public void addProperty(String category, String label, String propertyName, String type, String value, String[] options,
		boolean hasEnum, boolean sensitive, boolean multiline)
	{
		// Compares only with the last category added, not with all earlier ones: adding categories
		// A, B, A in that order gives three headers.
		if (!StringUtil.equalsNullSafe(category, lastCategory))
		{
			rows.add(category);
			lastCategory = category;
		}
		rows.add(new PropertySheet.Property(label, propertyName, type, value, options, hasEnum, sensitive, multiline));
	}

	/**
	 * The row of the property of that name (ignoring case), or -1.
	 */
	public int indexOf(String propertyName)
	{
		for (int i = 0; i < rows.size(); i++)
		{
			if (rows.get(i) instanceof PropertySheet.Property && ((PropertySheet.Property) rows.get(i)).name.equalsIgnoreCase(propertyName))
			{
				return i;
			}
		}
		return -1;
	}

	public void setValue(int row, Object value)
	{
		((PropertySheet.Property) rows.get(row)).rawValue = value == null ? null : value.toString();
		// Only property rows arrive here, since header rows are not editable and casting a header
		// string would throw. A null value is stored as null, and anything else as its toString
		// text.
		fireTableCellUpdated(row, 1);
	}

	/**
	 * The category name of a header row, or the Property of a property row.
	 */
	public Object getRowItem(int row)
	{
		return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}

	@Override
	public int getRowCount()
	{
		return rows.size();
	}

	@Override
	public int getColumnCount()
	{
		return 2;
	}

	@Override
	public String getColumnName(int column)
	{
		return column == 0 ? "Property" : "Value";
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		Object item = rows.get(row);
		if (item instanceof PropertySheet.Property)
		{
			return column == 0 ? ((PropertySheet.Property) item).label : ((PropertySheet.Property) item).rawValue;
		}
		// A header row shows its category name in the label column and an empty value.
		return column == 0 ? item : "";
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		return column == 1 && rows.get(row) instanceof PropertySheet.Property;
	}

	@Override
	public void setValueAt(Object value, int row, int column)
	{
		setValue(row, value);
	}
}
