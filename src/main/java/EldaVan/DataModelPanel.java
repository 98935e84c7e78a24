/*
 * A Swing panel that lists the connection's tables and schemas, shows the columns of the one
 * selected and runs a typed query. Each call to the attached DataModelSource runs on a new thread,
 * and each result returns to the event thread through invokeLater before the list, grid or label
 * changes. attach must come first, since source is used without a check. refresh lists only once
 * until clear resets loaded.
 */
package EldaVan;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/**
 * The Data Model tab of the connection dialog: the tables and procedures of the connection on the
 * left; on the right the columns of the one picked, a SELECT query to run and the rows it returns
 * (at most MAX_ROWS). Everything is asked of the attached source, off the event thread.
 */
public class DataModelPanel extends JPanel
{
	public static final int MAX_ROWS = 100;

	/**
	 * What the dialog sets before a refresh: the connection's data model, shown when there is one,
	 * and whether its tables take options (the Talkdesk tables take none).
	 */
	public static class Options
	{
		public String dataModel;
		public boolean tableOptionsEnabled;
		public boolean tableOptionsVisible;
	}

	public final Options options = new Options();
	private final DefaultListModel<TableRef> items = new DefaultListModel<TableRef>();
	private final JList<TableRef> list = new JList<TableRef>(items);
	private final JTextArea query = new JTextArea(3, 40);
	private final DefaultTableModel grid = new DefaultTableModel();
	private final JLabel status = new JLabel(" ");
	private DataModelSource source;
	private boolean loaded;

	public DataModelPanel()
	{
		super(new BorderLayout());
		setBorder(new EmptyBorder(6, 6, 6, 6));
		JButton run = new JButton("Run");
		run.addActionListener(e -> runQuery());
		JPanel queryPanel = new JPanel(new BorderLayout());
		queryPanel.add(new JScrollPane(query));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(run);
		queryPanel.add(buttons, BorderLayout.SOUTH);
		JPanel right = new JPanel(new BorderLayout());
		right.add(queryPanel, BorderLayout.NORTH);
		right.add(new JScrollPane(new JTable(grid)));
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), right);
		split.setDividerLocation(220);
		add(split);
		add(status, BorderLayout.SOUTH);
		list.addListSelectionListener(e -> {
			// Skips the intermediate events of a selection in progress and the null that follows
			// an emptied list, so one pick loads the columns once.
			if (!e.getValueIsAdjusting() && list.getSelectedValue() != null)
			{
				showColumns(list.getSelectedValue());
			}
		});
	}

	public void attach(DataModelSource source)
	{
		this.source = source;
	}

	/**
	 * Lists the tables and procedures, unless they are listed already.
	 */
	public void refresh()
	{
		if (loaded)
		{
			return;
		}
		// Set before the background work starts, so a second refresh during a load does nothing.
		loaded = true;
		status.setText(options.dataModel == null ? "Loading the tables..." : "Data model: " + options.dataModel);
		background(() -> {
			// Both fetches run in turn on one thread and both callbacks add to the same list
			// model, so the status count covers tables and schemas together.
			source.fetchTables(callback());
			source.fetchSchemas(callback());
		});
	}

	/**
	 * Forgets what was listed and shown; the next refresh lists again.
	 */
	public void clear()
	{
		loaded = false;
		items.clear();
		grid.setDataVector(new Vector<Vector<Object>>(), new Vector<Object>());
		status.setText(" ");
	}

	private ListCallback callback()
	{
		return new ListCallback()
		{
			@Override
			public void onSuccess(List<? extends TableRef> found)
			{
				// The list model and the label are Swing state, and a callback may arrive on any
				// thread.
				SwingUtilities.invokeLater(() -> {
					found.forEach(items::addElement);
					status.setText(items.size() + " tables and procedures");
				});
			}

			@Override
			public void onError(String message)
			{
				SwingUtilities.invokeLater(() -> status.setText("Error: " + message));
			}
		};
	}

	private void showColumns(TableRef table)
	{
		// Runs on the event thread before the fetch; a SchemaRef gets an empty query.
		query.setText(table instanceof SchemaRef ? "" : source.buildSelectQuery(table));
		background(() -> {
			if (table instanceof SchemaRef)
			{
				source.fetchColumnsOfSchema((SchemaRef) table);
			}
			else
			{
				source.fetchColumnsOfTable(table);
			}
			Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
			// A table whose columns are still null shows an empty grid instead of failing.
			for (ColumnInfo c : table.getColumns() == null ? new Vector<ColumnInfo>() : table.getColumns())
			{
				rows.add(new Vector<Object>(java.util.Arrays.asList(c.name, c.type, c.length, c.precision, c.scale, c.description)));
			}
			// Shows the table's error when there is one, otherwise its description.
			show(rows, new Vector<Object>(java.util.Arrays.asList("Column", "Type", "Length", "Precision", "Scale", "Description")),
				table.getError() != null ? "Error: " + table.getError() : table.getDescription());
		});
	}

	private void runQuery()
	{
		// Built on the event thread from the current text, so later edits do not change a query
		// already running.
		DataModelQuery request = new DataModelQuery(query.getText(), MAX_ROWS);
		status.setText("Running the query...");
		background(() -> {
			// executeQuery sets the request's columns and rows, or its error, which are read only
			// after it returns.
			source.executeQuery(request);
			Vector<Object> names = new Vector<Object>();
			for (ColumnInfo c : request.getColumns())
			{
				names.add(c.name);
			}
			Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
			for (RowData row : request.getRows())
			{
				rows.add(new Vector<Object>(row.getValues()));
			}
			show(rows, names, request.getError() != null ? "Error: " + request.getError() : rows.size() + " rows");
		});
	}

	private void show(Vector<Vector<Object>> rows, Vector<Object> names, String text)
	{
		SwingUtilities.invokeLater(() -> {
			grid.setDataVector(rows, names);
			// Null or empty text becomes a single space, as clear also uses, so the label never
			// holds empty text.
			status.setText(text == null || text.isEmpty() ? " " : text);
		});
	}

	private static void background(Runnable work)
	{
		// Each task gets its own thread, so two tasks may finish in either order; whichever calls
		// show last fills the grid.
		new Thread(work, "DataModelPanel").start();
	}
}
