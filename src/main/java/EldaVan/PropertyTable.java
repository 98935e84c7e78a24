/*
 * A single-selection table over a PropertyModel. bindModel must come before initialize or any row
 * lookup, because both read the model and its two columns. initialize installs the shared
 * PropertyCellEditor on the value column and a renderer that bolds and greys category rows and
 * masks secret values. It also adds a selection listener that reports the selected property's name
 * to the status source. The commit listener goes to the editor and the status source is set
 * separately, so both can be wired after initialize.
 */
package EldaVan;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The grid of connection properties of a PropertyModel: category rows in bold, secret values
 * masked. Values are edited with a PropertyCellEditor, which commits them to the value change
 * listener; the selected property is shown through the source's status.
 */
public class PropertyTable extends JTable
{
	private final PropertyCellEditor editor = new PropertyCellEditor(this);
	private PropertyModel model;
	private ConnectionStatusListener status;

	public void bindModel(PropertyModel model)
	{
		this.model = model;
		setModel(model);
	}

	/**
	 * Installs the editor and renderer of the value column and the status of the selected row.
	 */
	public void initialize()
	{
		setRowHeight(22);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		getColumnModel().getColumn(1).setCellEditor(editor);
		setDefaultRenderer(Object.class, new DefaultTableCellRenderer()
		{
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				Object item = getRowItem(row);
				boolean secret = column == 1 && item instanceof PropertySheet.Property && ((PropertySheet.Property) item).secret && value != null;
				// Every character is masked, so "pa55" shows as "****" with its length kept; the
				// model still holds the real text.
				super.getTableCellRendererComponent(table, secret ? value.toString().replaceAll(".", "*") : value, isSelected, hasFocus, row, column);
				if (!(item instanceof PropertySheet.Property))
				{
					setFont(getFont().deriveFont(Font.BOLD));
					// A selected header keeps the selection background the superclass just set; an
					// unselected header gets light grey.
					setBackground(isSelected ? getBackground() : new Color(230, 230, 230));
				}
				else if (!isSelected)
				{
					setBackground(Color.WHITE);
				}
				return this;
			}
		});
		getSelectionModel().addListSelectionListener(e -> {
			Object item = getRowItem(getSelectedRow());
			// Ignores intermediate selection events and header rows, and reports nothing while no
			// source is set.
			if (!e.getValueIsAdjusting() && status != null && item instanceof PropertySheet.Property)
			{
				status.setStatus(false, ((PropertySheet.Property) item).name);
			}
		});
	}

	public void addValueChangeListener(ValueChangeListener listener)
	{
		editor.setCommitListener(listener);
	}

	/**
	 * The source the selected property is shown through.
	 */
	public void addMetadataSource(DataModelSource source)
	{
		status = source;
	}

	public void setValue(int row, Object value)
	{
		model.setValue(row, value);
	}

	public void selectRow(int row)
	{
		setRowSelectionInterval(row, row);
		scrollRectToVisible(getCellRect(row, 0, true));
	}

	public Object getRowItem(int row)
	{
		return model.getRowItem(row);
	}

	/**
	 * A click on a cell selects its row.
	 */
	public void handleMouseEvent(MouseEvent event)
	{
		int row = rowAtPoint(event.getPoint());
		// A click on the row already selected, or outside any row, changes nothing.
		if (row >= 0 && row != getSelectedRow())
		{
			selectRow(row);
		}
	}
}
