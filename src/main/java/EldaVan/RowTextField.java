/*
 * Text field that carries, in its public row field, the index of the table row it edits.
 */
package EldaVan;

import javax.swing.JTextField;

/**
 * The text field that edits the value of one row of a PropertyTable.
 */
public class RowTextField extends JTextField
{
	public final int row;

	public RowTextField(int row)
	{
		this.row = row;
	}
}
