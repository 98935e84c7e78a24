/*
 * Combo box tied to one table row index. Picking an item calls the listener with the box itself,
 * so the listener can read row and getSelectedText from it.
 */
package EldaVan;

import javax.swing.JComboBox;

/**
 * The combo box that edits the value of one row of a PropertyTable from its choices; a pick is told
 * to the selection listener.
 */
public class RowComboBox extends JComboBox<String>
{
	public final int row;

	public RowComboBox(int row, String[] choices)
	{
		super(choices);
		this.row = row;
	}

	public void setSelectionListener(final SelectionListener listener)
	{
		addActionListener(e -> listener.selectionChanged(this));
	}

	public String getSelectedText()
	{
		return (String) getSelectedItem();
	}
}
