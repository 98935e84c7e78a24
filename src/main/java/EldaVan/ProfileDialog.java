/*
 * Shows a modal OK/Cancel dialog with a profile selector above a two-column table of the selected
 * profile's settings. Profiles are added and the save action is set before showDialog is called.
 * On OK, the table's rows, as edited, become a SaveRequest that is passed to the save action. The
 * request's own success flag then decides whether its error message is shown.
 */
package EldaVan;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Edits the settings of the data model's profiles: pick a profile, change its values, and OK saves
 * it through the save action; a failure is shown.
 */
public class ProfileDialog
{
	private final JFrame owner;
	private final List<SavedProfile> profiles = new ArrayList<SavedProfile>();
	private SaveAction saveAction;

	public ProfileDialog(JFrame owner)
	{
		this.owner = owner;
	}

	public void setSaveAction(SaveAction saveAction)
	{
		this.saveAction = saveAction;
	}

	public void addProfile(SavedProfile profile)
	{
		profiles.add(profile);
	}

	public void showDialog()
	{
		JComboBox<String> names = new JComboBox<String>();
		profiles.forEach(p -> names.addItem(p.name));
		DefaultTableModel values = new DefaultTableModel(new Object[] { "Setting", "Value" }, 0);
		// Selecting a profile clears the rows and lists that profile's settings in the map's
		// iteration order.
		names.addActionListener(e -> {
			values.setRowCount(0);
			profiles.get(names.getSelectedIndex()).settings.forEach((k, v) -> values.addRow(new Object[] { k, v }));
		});
		// At least one profile is needed, because selecting index 0 of an empty selector throws.
		// This selection also fires the listener above, which fills the table the first time.
		names.setSelectedIndex(0);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(names, BorderLayout.NORTH);
		JTable table = new JTable(values);
		panel.add(new JScrollPane(table));
		if (JOptionPane.showConfirmDialog(owner, panel, "Profiles", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
		{
			// A cell still being edited when OK is pressed is committed first; otherwise its typed
			// value would be missing from the rows read below.
			if (table.isEditing())
			{
				table.getCellEditor().stopCellEditing();
			}
			Map<String, String> settings = new LinkedHashMap<String, String>();
			for (int i = 0; i < values.getRowCount(); i++)
			{
				settings.put(String.valueOf(values.getValueAt(i, 0)), (String) values.getValueAt(i, 1));
			}
			SaveRequest request = new SaveRequest((String) names.getSelectedItem(), settings);
			saveAction.save(request);
			if (!request.isSuccess())
			{
				JOptionPane.showMessageDialog(owner, request.getError(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
