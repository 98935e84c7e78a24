/*
 * Cell editor for a PropertyTable row that shows the cell's text on a button and edits it in a
 * modal dialog. The table first calls getTableCellEditorComponent, which stores the cell's text in
 * value. A click then runs actionPerformed, which opens the dialog with that text and, on OK,
 * stores the new text and notifies every registered listener.
 */
package EldaVan;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellEditor;

/**
 * The editor of a multi-line value of one row of a PropertyTable: the cell is a button showing the
 * value; clicking it opens the value in a text area (named "MultilineEditor"), and OK tells the
 * action listeners, the source being this editor.
 */
public class RowCustomEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
{
	private final int row;
	private final JButton button = new JButton();
	private final List<ActionListener> listeners = new ArrayList<ActionListener>();
	/**
	 * Text being edited. It is set by getTableCellEditorComponent, replaced on OK, and handed back
	 * to the table by getCellEditorValue.
	 */
	private String value;

	public RowCustomEditor(int row)
	{
		this.row = row;
		button.setHorizontalAlignment(JButton.LEFT);
		button.addActionListener(this);
	}

	public void addActionListener(ActionListener listener)
	{
		listeners.add(listener);
	}

	public void addFocusListener(FocusListener listener)
	{
		button.addFocusListener(listener);
	}

	public int getRow()
	{
		return row;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public Object getCellEditorValue()
	{
		return value;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		// A null cell becomes an empty string, so the dialog and getValue get a string once
		// editing starts.
		this.value = value == null ? "" : value.toString();
		button.setText(this.value);
		return button;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		JTextArea area = new JTextArea(value, 8, 40);
		area.setName("MultilineEditor");
		// Cancel, or closing the dialog, leaves value and the button as they were and notifies no
		// one.
		if (JOptionPane.showConfirmDialog(button, new JScrollPane(area), "", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
		{
			value = area.getText();
			button.setText(value);
			for (ActionListener listener : listeners)
			{
				// Each listener gets a new event with this editor as the source and the command
				// "commit", so it can call getRow and getValue on the source.
				listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "commit"));
			}
		}
	}
}
