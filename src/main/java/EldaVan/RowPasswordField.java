/*
 * Password field that records, in its public row field, which table row it edits.
 */
package EldaVan;

import javax.swing.JPasswordField;

/**
 * The password field that edits the secret value of one row of a PropertyTable.
 */
public class RowPasswordField extends JPasswordField
{
	public final int row;

	public RowPasswordField(int row)
	{
		this.row = row;
	}
}
