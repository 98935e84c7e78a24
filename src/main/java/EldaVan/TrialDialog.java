/*
 * Shows a modal dialog that collects a name and an email. On Activate it checks that neither is
 * blank, builds a TrialRequest from the trimmed values and passes it to the activate listener. The
 * listener runs synchronously and reports failure by marking the request. After a failure the
 * dialog shows an error and stays open; after a success it shows a notice and closes. The listener
 * is called without a null check, so setActivateListener is to be called before the dialog is
 * shown.
 */
package EldaVan;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Asks for the name and email to install a trial licence with; Activate hands them to the
 * activate listener and tells whether the activation failed.
 */
public class TrialDialog extends JDialog
{
	private final JTextField name = new JTextField(24);
	private final JTextField email = new JTextField(24);
	private Consumer<TrialRequest> activateListener;

	public TrialDialog(JFrame owner)
	{
		// True makes the dialog modal, so setVisible(true) blocks the caller until the dialog is
		// disposed.
		super(owner, ConnectionDialog.Localizer.format("Trial License Activate"), true);
		// Two rows of a label and its field, with 4-pixel gaps.
		JPanel fields = new JPanel(new GridLayout(2, 2, 4, 4));
		fields.add(new JLabel(ConnectionDialog.Localizer.format("Name:")));
		fields.add(name);
		fields.add(new JLabel(ConnectionDialog.Localizer.format("Email:")));
		fields.add(email);
		JButton activate = new JButton(ConnectionDialog.Localizer.format("Activate"));
		activate.addActionListener(e -> activate());
		JButton cancel = new JButton(ConnectionDialog.Localizer.format("Cancel"));
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(activate);
		buttons.add(cancel);
		JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setBorder(new EmptyBorder(10, 10, 10, 10));
		content.add(new JLabel(ConnectionDialog.Localizer.format("Please provide your name and email to install a trial license.")), BorderLayout.NORTH);
		// Added without a constraint, the fields take the centre of the BorderLayout and get any
		// extra space.
		content.add(fields);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		// pack sizes the dialog to its content and has to come before setLocationRelativeTo, so
		// the centring uses the final size.
		pack();
		setLocationRelativeTo(owner);
	}

	public void setActivateListener(Consumer<TrialRequest> activateListener)
	{
		this.activateListener = activateListener;
	}

	private void activate()
	{
		// The name is checked first, so when both fields are blank only the name's message shows.
		String missing = name.getText().trim().isEmpty() ? "The Name is required." : email.getText().trim().isEmpty() ? "The Email is required." : null;
		if (missing != null)
		{
			JOptionPane.showMessageDialog(this, ConnectionDialog.Localizer.format(missing), ConnectionDialog.Localizer.format("Error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		TrialRequest request = new TrialRequest(name.getText().trim(), email.getText().trim());
		// Runs on the event thread; the listener has to mark the request before returning, because
		// the outcome is read right after.
		activateListener.accept(request);
		if (request.isFailed())
		{
			JOptionPane.showMessageDialog(this, ConnectionDialog.Localizer.format("Activated trial license failed."), ConnectionDialog.Localizer.format("Error"), JOptionPane.ERROR_MESSAGE);
		}
		else
		{
			JOptionPane.showMessageDialog(this, ConnectionDialog.Localizer.format("Activated trial license successfully."), ConnectionDialog.Localizer.format("Tips"), JOptionPane.INFORMATION_MESSAGE);
			// Only success closes the dialog; after a failure the user can correct the fields and
			// try again.
			dispose();
		}
	}
}
