/*
 * Builds a two-field form inside a modal confirm dialog. On OK it wraps the entered texts in a
 * NewProfileRequest and gives it to the create action. When the action leaves the request
 * unsuccessful, the dialog shows the request's error in a message box.
 */
package EldaVan;

import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for the name and description of a new profile of the data model; OK creates it through the
 * create action, and a failure is shown.
 */
public class NewProfileDialog
{
	private final JFrame owner;
	private NewProfileAction createAction;

	public NewProfileDialog(JFrame owner)
	{
		this.owner = owner;
	}

	/**
	 * Must be called before the user can press OK, since showDialog calls the action without
	 * checking it for null.
	 */
	public void setCreateAction(NewProfileAction createAction)
	{
		this.createAction = createAction;
	}

	public void showDialog()
	{
		JTextField name = new JTextField(20);
		JTextField description = new JTextField(20);
		// Two rows, each a label and a field, with 4-pixel gaps.
		JPanel panel = new JPanel(new GridLayout(2, 2, 4, 4));
		panel.add(new JLabel("Name:"));
		panel.add(name);
		panel.add(new JLabel("Description:"));
		panel.add(description);
		// Cancel, or closing the dialog, returns without calling the action.
		if (JOptionPane.showConfirmDialog(owner, panel, "New Profile", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
		{
			NewProfileRequest request = new NewProfileRequest(name.getText(), description.getText());
			createAction.create(request);
			// success starts false, so an action that never sets it makes the error box show.
			if (!request.isSuccess())
			{
				JOptionPane.showMessageDialog(owner, request.getError(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
