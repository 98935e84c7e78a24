package EldaVan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Serves as action listener for its own four main buttons, change listener for both tabbed panes,
 * value listener and metadata source for the property tables, and metadata source for
 * DataModelPanel; the protected members let subclasses replace the description panel, tab title,
 * product name and the step run after a successful test.
 */
public class ConnectionDialog implements DataModelSource, ValueChangeListener, ConnectionStatusListener, ActionListener, ChangeListener {
    
    /**
     * When true, readHierarchyJson and loadIcon read files from the directory computed by
     * getInstallDir instead of classpath resources; it is read during construction, so it must be
     * set before a dialog is created.
     */
    public static boolean useLocalResources = false;
    /**
     * Set to true at the end of the two-argument constructor even when a build step threw and was
     * reported; it stays false when the headless check returns early.
     */
    public static boolean initialized = false;
    
    // ui
    private JFrame frame;
    
    // basic property table
    protected PropertyTable basicTable;
    // advanced property table
    protected PropertyTable advancedTable;
    // hierarchyProperties
    private final List<ConnectionProperty> hierarchyProperties = new ArrayList<ConnectionProperty>();
    
    // all properties list
    protected final List<ConnectionProperty> properties = new ArrayList<ConnectionProperty>();
    // visible basic properties list
    protected List<ConnectionProperty> visibleBasicProperties = new ArrayList<ConnectionProperty>();
    
    // tabs
    protected JTabbedPane tabbedPane;
    
    // property model
    protected PropertyModel basicModel;
    /**
     * Holds one row per entry of properties and is built once by buildAdvancedTab; unlike
     * basicModel it is never replaced, so indexes found with indexOf stay valid for advancedTable.
     */
    protected PropertyModel advancedModel;
    
    // ui
    protected JPanel basicPanel;
    /**
     * Banner from createDescriptionPanel; it is created first in buildLayout because
     * buildConnectionStringPanel places it at the top of basicPanel.
     */
    protected JPanel descriptionPanel;
    /**
     * Wraps the Basic/Advanced tabbed pane and the name and description area; it must exist before
     * buildConnectionStringPanel puts it in the centre of basicPanel.
     */
    protected JPanel propertiesPanel;
    /**
     * Created by the first buildBasicTable call and kept as the Basic tab's component; later
     * rebuilds only swap its viewport view, so the tab is never removed or added again.
     */
    private JScrollPane basicScroll;
    
    // button
    protected JButton testButton;
    /**
     * Copies the unmasked composed string through copyConnectionString; this dialog is its action
     * listener.
     */
    private JButton copyButton;
    protected JButton closeButton;
    protected JButton helpButton;
    // selected property name and description
    private JLabel nameLabel;
    /**
     * Shows the description of the property named in nameLabel; written by setStatus and by tab
     * switches in stateChanged.
     */
    private ReadOnlyTextArea descriptionArea;
    
    // connection string
    private JTextArea connectionStringArea;
    
    /**
     * Shows the license text or the trial or beta status line written by refreshLicenseStatus.
     */
    private ReadOnlyField licenseField;
    private JButton buyButton;
    private JButton activateButton;
    private JButton trialButton;
    /**
     * Row with the product key field and the Activate and Activate Trial buttons;
     * refreshLicenseStatus shows it only while no license is installed or the license is a trial.
     */
    private JPanel activationPanel;
    private JPanel licenseKeyPanel;
    private JPanel nodeIdPanel;
    private ReadOnlyField licenseKeyField;
    private ReadOnlyField nodeIdField;
    private JButton licenseKeyCopyButton;
    private JButton nodeIdCopyButton;
    /**
     * Product key typed by the user; activateLicense rejects a null or empty value before opening
     * any connection.
     */
    private JTextField productKeyField;
    
    /**
     * Titled panel holding connectionStringArea; buildConnectionStringPanel makes it the top of
     * the south area.
     */
    private JPanel connectionStringPanel;
    
    /**
     * Created and attached to this dialog in buildLayout; refreshModel clears it whenever a
     * property changes, so it never keeps metadata fetched with older settings.
     */
    private DataModelPanel dataModelPanel;
    
    // background color
    protected Color background = new Color(240, 240, 240);

    // connection string entered by the user
    private String initialConnectionString;
    // built connnection string
    private String connectionString;
    // the url pattern (based on JdbcDbUrlPattern)
    private String urlPattern = null;
    // the url parameter orders
    private String[] urlParameters = null;
    
    // config-only connection, used when the query connection is not established
    private DriverConnection driverConfigConnection;
    // connection used for fetching metadata and running queries
    private DriverConnection connection;
    
    // connection test thread which will avoid freezing the UI
    private Thread testThread;
    // whether or not the connection test thread has been canceled
    private boolean testCanceled = false;
    // test error thrown during test connection thread
    private Exception testError;
    
    // constructor
    public ConnectionDialog(String prefix) {
    	// Delegates with no initial connection string, so both constructors share the headless
    	// check and the build order.
    	this(prefix, null);
    }
    
    // constructor
    public ConnectionDialog(String prefix, String initialConnectionString) {
        // Returns before any field or window is created, leaving initialized false, so no Swing
        // component is built on a machine without a display.
        if (GraphicsEnvironment.isHeadless()) { // cannot start the UI in a headless machine
            System.out.println(Localizer.format("Unable to display the UI in a headless machine."));
            return;
        }
        
        this.initialConnectionString = initialConnectionString;
        
        try {
            // A null prefix is passed on as an empty string so MessageFormatter.setPrefix always
            // receives a value.
            if (prefix == null) {
                prefix = "";
            }
            // Called before buildLayout because every label built there goes through
            // Localizer.format, which delegates to MessageFormatter.
            MessageFormatter.setPrefix(prefix);
            
            // build ui
            buildLayout();
            
            // load the JDBC url pattern
            loadUrlPattern();
            
            // refresh license info
            refreshLicenseStatus();
            
            // listen for focus changes to close active cell editor
            installFocusListener();
        }
        catch (Exception ex) {
            // frame is still null if buildLayout threw before creating it; JOptionPane then shows
            // the message against its default frame.
            String text = Localizer.format("Failed to open connection dialog.\r\nError: {0}", StringUtils.exceptionMessage(ex));
			JOptionPane.showMessageDialog(frame != null ? frame : null, wrapHtml(text));
        }
        
        // Reached after a reported failure as well, so the flag only says that the constructor
        // finished, not that the window is usable.
        initialized = true;
    }
    
    // show dialog
    public void showDialog() {
        try {
            // Switches to the platform look and feel; a failure only prints the message and the
            // current look and feel stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e) {
            System.out.println(StringUtils.exceptionMessage(e));
        }
        
        try {
            // Re-applies the new look and feel to components built before it was set; this calls
            // updateUI on each component, which is where ReadOnlyField and ReadOnlyTextArea
            // re-apply their label styling.
            SwingUtilities.updateComponentTreeUI(frame);
            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension frameSize = frame.getPreferredSize();
            // Centres on the screen from the 720 by 600 preferred size set in buildLayout; on a
            // 1920 by 1080 screen the top-left corner lands at (600, 240).
            frame.setLocation((dim.width - frameSize.width) / 2, (dim.height - frameSize.height) / 2);
            // pack runs after the location is set, so the centring uses the preferred size, not
            // the packed size.
            frame.pack();
            frame.setVisible(true);
        }
        catch (Exception ex) {
        	String text = Localizer.format("Failed to open connection dialog.\r\nError: {0}", StringUtils.exceptionMessage(ex));
			JOptionPane.showMessageDialog(frame, wrapHtml(text));
        }
    }
    
    // action events
    @Override
    public void actionPerformed(ActionEvent ae) {
        // Dispatches by comparing the event source with each button instance; only these four
        // buttons register this dialog, the others use their own anonymous listeners.
        if (ae.getSource() == testButton) { 
            // test connection button
        	testConnection();
        }
        else if (ae.getSource() == copyButton) { 
            // copy button
        	copyConnectionString();
        }
        else if (ae.getSource() == helpButton) { 
            // help button
        	openHelp();
        }
        else if (ae.getSource() == closeButton) { 
        	// close button
        	exitApplication();
        }
    }
    
    // property changed
    @Override
    public void propertyChanged(String propertyName, String value) {
        // Runs first so the all-properties list and the advanced table hold the new value before
        // any basic-table handling or early return.
        updateProperty(propertyName, value);
        
        // With advancedOnly only the Advanced tab exists, so basicModel, basicTable and
        // visibleBasicProperties are never built and must not be touched.
        if (!ProductInfo.advancedOnly) {
            // building list of basic properties
            ConnectionProperty entry = findBasicProperty(propertyName);
            // check that the value was actually changed, or it was a dependency change
            // if it is a dependency change, we must rebuild the model and the table
            // and change the originally changed property to reflect the dependency property change
            if (entry != null) {
                // try to update the entry first, if its value was not changed, avoid unnecessary refreshing of the table
                if (StringUtil.equalsNullSafe(entry.getValue(), value)) {
                    // An unchanged visible basic value ends here, which also skips recomposing the
                    // connection string and refreshModel; updateProperty above has already run.
                    return;
                }
                // Stores the new value on the basic entry before the table and hierarchy handling
                // below read it.
                entry.setValue(value);
                // update property if exist in the model
                int row = basicModel.indexOf(propertyName);
                if (row > -1) {
                    // row is an index into basicModel; basicTable.setValue writes it through the
                    // table that shows that model.
                    basicTable.setValue(row, value);
                }
            }
            
            // Index 0 is Basic because buildBasicTab adds it first; an edit made while Basic is
            // selected is mirrored into advancedModel, otherwise the edit came from Advanced and
            // is mirrored into basicModel.
            if (tabbedPane.getSelectedIndex() == 0) {
                // update property if exist in the model
                int row = advancedModel.indexOf(propertyName);
                if (row > -1) {
                    advancedModel.setValue(row, value);
                }
            }
            else {
                // update property if exist in the model
                int row = basicModel.indexOf(propertyName);
                if (row > -1) {
                    basicModel.setValue(row, value);
                }
            }
            
            // check on property hierarchy
            if (entry != null && entry.hasChildren) {
                // rebuild the basic rows for the changed hierarchy value
                fillBasicModel(entry.name, value);
                // build table
                buildBasicTable(basicModel);
                
                // After the rebuild, pushes each now-visible basic value back through
                // updateProperty, so properties and the advanced table also carry values that
                // addChildRows copied from inheriting entries.
                for (ConnectionProperty p : visibleBasicProperties) {
                    updateProperty(p.propertyName, p.getValue());
                }
            }
        }
        
        // Null only when layout building failed before buildConnectionStringPanel; the text is
        // composed with sensitive values masked because it is shown on screen.
        if (connectionStringArea != null) {
            connectionStringArea.setText(composeConnectionString(true));
        }
        
        // refresh properties cache
        refreshModel();
    }
    
    // set status
    @Override
    public void setStatus(boolean plain, String text) {
        // With plain set, text is shown verbatim as a status line and the description is cleared.
        if (plain) {
            nameLabel.setText(text);
            descriptionArea.setText("");
        }
        else {
            // Otherwise text is a propertyName looked up in properties, and an unknown name is
            // shown as is with an empty description; after a selection nameLabel therefore holds a
            // propertyName, which stateChanged uses when switching tabs.
            ConnectionProperty entry = findProperty(text);
            String name = entry != null ? entry.propertyName : text;
            String desc = entry != null ? entry.description : "";
            nameLabel.setText(name);
            descriptionArea.setText(desc);
        }
    }
    
    // state changed
    @Override
    public void stateChanged(ChangeEvent changeEvent) {
        // This listener is registered on both the inner Basic/Advanced pane and the main pane, so
        // the source is cast and the branch is chosen by the localized title of its selected tab;
        // the local variable hides the field of the same name.
        JTabbedPane tabbedPane = (JTabbedPane)changeEvent.getSource();
        String tabTitle = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
        if (StringUtil.equalsNullSafe(tabTitle, Localizer.format("Basic")) || StringUtil.equalsNullSafe(tabTitle, Localizer.format("Advanced"))) {
            // Checks the inner pane field, not the event source: index 1 is Advanced because
            // buildAdvancedTab runs after buildBasicTab.
            if (this.tabbedPane.getSelectedIndex() == 1) { // from basic tab to advanced tab
                // set focus to selected advanced property
                String name = nameLabel.getText();
                // Selects the advanced row for the property named in nameLabel so the selection
                // follows the user across tabs; a name missing from advancedModel leaves the
                // selection unchanged.
                int row = advancedModel.indexOf(name);
                if (row > -1) {
                    advancedTable.selectRow(row);
                }
            }
            else { // from advanced tab to basic tab
                // set focus to selected basic property
                if (visibleBasicProperties.size() > 0) {
                    // The size check above keeps the get(0) calls below from failing on an empty
                    // basic list.
                    String name = nameLabel.getText();
                    ConnectionProperty entry = findBasicProperty(name);
                    if (entry == null) {
                        // if property is not visible, we the focus to the first visible one
                        basicTable.selectRow(1);
                        // When the last selected property is not among the visible basic rows, the
                        // label and description switch to the first visible basic property.
                        nameLabel.setText(visibleBasicProperties.get(0).propertyName);
                        descriptionArea.setText(visibleBasicProperties.get(0).description);
                    }
                    else {
                        // set focus to specified property
                        int row = basicModel.indexOf(name);
                        if (row > -1) {
                            basicTable.selectRow(row);
                        }
                    }
                }
            }
        }
        else if (StringUtil.equalsNullSafe(tabTitle, Localizer.format("Data Model"))) {
            // Reloads the data model options before the panel refreshes, so the panel reads them
            // from a connection built with the current properties; getConnection may open that
            // connection here.
            updateDataModelOptions();
            dataModelPanel.refresh();
        }
        else if (StringUtil.equalsNullSafe(tabTitle, Localizer.format("About"))) {
            // Re-reads license status each time About is shown, so the result of an activation
            // appears.
            refreshLicenseStatus();
        }
    }
    
    // fetch tables
    @Override
    public void fetchTables(ListCallback callback) {
        // Rows become TableRef objects handed to the callback in one list; any failure reaches
        // onError with only the exception message.
        List<TableRef> tables = new ArrayList<TableRef>();
        try {
            // getConnection reuses the shared connection when it is open and opens it otherwise.
            DriverConnection tmpConn = getConnection();
            
            // The connection keeps an open error instead of throwing it, so it is rethrown here to
            // route it to onError.
            if (tmpConn.getError() != null) {
                throw tmpConn.getError();
            }
            
            for (String[] row : tmpConn.getTables()) {
                // Rows with fewer than five fields are skipped; the first five fields are passed
                // to TableRef in order.
                if (row.length >= 5) {
                    tables.add(new TableRef(row[0], row[1], row[2], row[3], row[4]));
                }
            }
            
            callback.onSuccess(tables);
        }
        catch (Exception ex) {
            callback.onError(ex.getMessage());
        }
    }
    
    // fetch the columns of the specified table
    @Override
    public void fetchColumnsOfTable(TableRef table) {
        // The outcome is stored on the TableRef itself, through setColumns on success or setError
        // with the message on failure, so callers read it from the reference rather than from a
        // return value.
        String catalog = table.getCatalog();
        String schema = table.getSchema();
        String tableName = table.getTable();
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        try {
            // Each row's first six fields are passed to ColumnInfo in order.
            for (String[] row : getConnection().getColumns(catalog, schema, tableName)) {
                columns.add(new ColumnInfo(row[0], row[1], row[2], row[3], row[4], row[5]));
            }
            table.setColumns(columns);
        }
        catch (Exception ex) {
            table.setError(ex.getMessage());
        }
    }
    
    /**
     * Same shape as fetchTables: an open error is rethrown into onError, and rows shorter than
     * three fields are skipped before becoming SchemaRef objects.
     */
    @Override
    public void fetchSchemas(ListCallback callback) {
        List<SchemaRef> schemas = new ArrayList<SchemaRef>();
        try {
            DriverConnection tmpConn = getConnection();
            
            if (tmpConn.getError() != null) {
                throw tmpConn.getError();
            }
            
            for (String[] row : tmpConn.getSchemas()) {
                if (row.length >= 3) {
                    schemas.add(new SchemaRef(row[0], row[1], row[2]));
                }
            }
            callback.onSuccess(schemas);
        }
        catch (Exception ex) {
            callback.onError(ex.getMessage());
        }
    }
    
    /**
     * Same as fetchColumnsOfTable but keyed by the catalog, schema and table carried on a
     * SchemaRef; the outcome is stored on the SchemaRef through setColumns or setError.
     */
    @Override
    public void fetchColumnsOfSchema(SchemaRef schema) {
        String catalog = schema.getCatalog();
        String schemaName = schema.getSchema();
        String tableName = schema.getTable();
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        try {
            for (String[] row : getConnection().getColumns(catalog, schemaName, tableName)) {
                columns.add(new ColumnInfo(row[0], row[1], row[2], row[3], row[4], row[5]));
            }
            schema.setColumns(columns);
        }
        catch (Exception ex) {
            schema.setError(ex.getMessage());
        }
    }
    
    /**
     * Builds a profile dialog with a save action, fills it with the saved profiles read from the
     * shared connection and shows it only if at least one profile parsed.
     */
    @Override
    public void showProfileEditor(ProfileCallback callback) {
        ProfileDialog profileDialog = new ProfileDialog(frame);
        profileDialog.setSaveAction(new SaveAction() {
            @Override
            public void save(SaveRequest request) {
                // Copies the request's property map into a PropertyList, one PropertyEntry per
                // key.
                PropertyList params = new PropertyList();
                for (String name : request.getProperties().keySet()) {
                    params.add(new PropertyEntry(name, request.getProperties().get(name)));
                }
                
                // The connection is fetched when Save is pressed, so it uses the properties
                // current at that moment.
                DriverConnection tmpConn = getConnection();
                try {
                    tmpConn.execute(request.getName(), params);
                    
                    // Profiles are saved only after execute returns without throwing; a failure in
                    // either step goes to the catch below.
                    tmpConn.saveProfiles();
                    
                    // The dialog's request and the outer callback get the same outcome, keeping
                    // the dialog and the caller in step.
                    request.setSuccess(true);
                    
                    callback.setSuccess(true);
                }
                catch (Exception ex) {
                    request.setSuccess(false);
                    request.setError(ex.getMessage());
                    
                    callback.setSuccess(false);
                    callback.setError(ex.getMessage());
                }
            }
        });
        // preload profile dialog with profiles
        try {
            // Stays false unless at least one response parses, so an empty or fully unreadable
            // profile list shows nothing; an exception while loading is swallowed and likewise
            // shows nothing.
            boolean proceed = false;
            for (HashMap[] response : getConnection().getProfiles()) {
                if (response != null) {
                    SavedProfile profile = SavedProfile.parse(response);
                    // SavedProfile.parse returns null for a response it cannot read; that response
                    // is skipped and the rest are still loaded.
                    if (profile == null) { // failed to parse SavedProfile object, proceed with next object (if any)
                        continue;
                    }
                    proceed = true;
                    profileDialog.addProfile(profile);
                }
            }
            
            // show dialog
            if (proceed) {
                profileDialog.showDialog();
            }
        }
        catch (Exception ignored) {
        }
    }
    
    /**
     * Shows a dialog whose create action calls createProfile on the shared connection and reports
     * success with the new name, or the error message, to both the request and the callback.
     */
    @Override
    public void showNewProfile(ProfileCallback callback) {
        NewProfileDialog profileDialog = new NewProfileDialog(frame);
        profileDialog.setCreateAction(new NewProfileAction() {
            @Override
            public void create(NewProfileRequest request) {
                String profileName = request.getName();
                String profileDesc = request.getDescription();
                
                DriverConnection tmpConn = getConnection();
                try {
                    tmpConn.createProfile(profileName, profileDesc);
                    request.setSuccess(true);
                    
                    callback.setSuccess(true);
                    // The callback learns the profile name only on success, so the caller can pick
                    // up the newly created profile.
                    callback.setProfileName(profileName);
                }
                catch (Exception ex) {
                    request.setError(ex.getMessage());
                    request.setSuccess(false);
                    
                    callback.setError(ex.getMessage());
                    callback.setSuccess(false);
                }
            }
        });
        profileDialog.showDialog();
    }
    
    /**
     * Builds a SELECT of every column with each present name part wrapped in the configured quote
     * characters; with default quotes, an empty catalog, schema dbo and table Orders give SELECT *
     * FROM "dbo"."Orders".
     */
    @Override
    public String buildSelectQuery(TableRef table) {
        // Both quote characters fall back to a double quote when the settings do not define them.
        String startQuoteChar = Settings.current.getString(ConnectionOption.IdentifierOpenQuote, "\"");
        String endQuoteChar = Settings.current.getString(ConnectionOption.IdentifierCloseQuote, "\"");
        
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ");
        // Catalog and schema are optional: a null or empty part is left out together with its dot,
        // while the table name is always written.
        if (!StringUtils.isNullOrEmpty(table.getCatalog())) {
            sb.append(startQuoteChar).append(table.getCatalog()).append(endQuoteChar).append("."); // catalog
        }
        if (!StringUtils.isNullOrEmpty(table.getSchema())) {
            sb.append(startQuoteChar).append(table.getSchema()).append(endQuoteChar).append("."); // schema
        }
        sb.append(startQuoteChar).append(table.getTable()).append(endQuoteChar); // table
        
        return sb.toString();
    }
    
    /**
     * Execute a query and pass its columns and rows to the request.
     * 
     * @param request QueryRequest
     */
    @Override
    public void executeQuery(DataModelQuery request) {
        // The request's row limit is used twice: applyRowLimit rewrites the query with it and the
        // read loop below stops at it.
        String query = request.getQuery();
        int maxRows = request.getMaxRows();
        
        List<ColumnInfo> tableColumns = new ArrayList<ColumnInfo>();
        List<RowData> tableRows = new ArrayList<RowData>();
        
        Result rs = null;
        DriverConnection tmpConn = null;
        try {
            // loadConnection(false) creates the shared connection if needed but does not open it.
            tmpConn = loadConnection(false);
            // use the config-only connection when the connection has not been established
            DriverConnection queryConn = tmpConn.getSettings() != null ? tmpConn : getConfigOnlyConnection();
            
            // The settings come from the shared connection once it has been opened, otherwise from
            // the connection opened with the DriverConfigOnly flag for the current properties.
            ConnectionSettings mProps = queryConn.getSettings();
            // applyRowLimit throws for statements other than SELECT and for parse errors the
            // settings do not allow; that exception becomes the request error with no columns or
            // rows.
            query = applyRowLimit(mProps, query, maxRows);
            
            // The query always runs on the shared connection, with the chosen settings passed
            // explicitly.
            rs = tmpConn.executeQuery(queryConn.getSettings(), query);
            ColumnMeta[] columnMetaData = rs.getColumns();
            for (int col = 0; col < columnMetaData.length; col++) {
                // Length, precision and scale are turned into strings by concatenation to fit the
                // string arguments of ColumnInfo.
                tableColumns.add(new ColumnInfo(columnMetaData[col].getName(), columnMetaData[col].getTypeName(),
                        columnMetaData[col].getLength() + "", columnMetaData[col].getPrecision() + "",
                        columnMetaData[col].getScale() + "", columnMetaData[col].getDescription()));
            }
            
            // Stops after maxRows rows even if the rewritten query returns more; with maxRows 0 no
            // row is kept.
            for (int row = 0; rs.next() && row < maxRows; row++) {
                Object[] tmp = new Object[columnMetaData.length];
                for (int col = 0; col < columnMetaData.length; col++) {
                    // Every value is requested as VARCHAR, so the grid receives string forms
                    // whatever the column type.
                    tmp[col] = rs.getValue(col, Types.VARCHAR);
                }
                tableRows.add(new RowData(tmp));
            }
            
        }
        catch (Exception exception) {
            request.setError(exception.getMessage());
        }
        finally {
            // Runs on failure too, so the request always gets both lists, possibly empty or
            // holding the rows read before the error.
            request.setRows(tableRows);
            request.setColumns(tableColumns);
            
            // The result is closed after the lists are handed over, and failures while closing are
            // ignored.
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception ignored) {
                }
            }
        }
    }
    
    // refresh properties cache
    protected void refreshModel() {
        // Clears cached metadata and closes the shared connection; the connection object is kept,
        // so loadConnection reopens it with the new properties on next use.
        dataModelPanel.clear();
        closeConnection();
    }
    
    /**
     * Parses the query with the connection's dialect, adds or lowers the LIMIT of a SELECT to
     * maxRows and writes it back as SQL; any other statement is rejected unless it failed to parse
     * and the settings allow unparsed queries.
     */
    private String applyRowLimit(ConnectionSettings settings, String query, int maxRows) throws Exception {
        SqlDialect dialect = settings.getDialect();
        // EscapedSQL defaults to true; when it is false the query is escaped with a backslash
        // before parsing and unescaped after writing, and the two steps must stay paired.
        boolean escaped = settings.getBoolean("EscapedSQL", true);
        if (!escaped && query != null) {
            query = StringUtils.escapeChars(query, new char[] {}, '\\');
        }
        
        SqlParser sqlParser = SqlParser.parse(query, dialect);
        if (sqlParser.getAction() == CrudAction.SELECT && sqlParser.getSelect() != null) {
            // SELECT statement
            SelectStatement selectStatement = sqlParser.getSelect();
            
            // Decides whether to impose maxRows. With maxRows 100: no LIMIT, LIMIT 500 or a null
            // literal get LIMIT 100, LIMIT 50 is kept, and a limit that is not a literal, such as
            // a parameter, is left untouched.
            Expression criteria = selectStatement.getLimit();
            boolean limitNeeded = true;
            if (criteria != null) {
                if (criteria.isLiteral()) {
                    AggregateRef l = criteria.getLiteral();
                    // A literal that cannot be read as a long yields Long.MAX_VALUE, which is
                    // larger than any maxRows, so it is replaced.
                    limitNeeded = l.isNull() || l.getLong(Long.MAX_VALUE) > maxRows;
                } else {
                    limitNeeded = false;
                }
            }
            
            if (limitNeeded) {
                selectStatement.setLimit(new LiteralExpr(ValueType.NUMBER, maxRows + ""));
            }
            
            // build new sql statement
            SqlWriter sqlWriter;
            // A Dialect name in the settings picks the writer; when none is set the value is null,
            // instanceof fails and the parsed dialect object is used.
            Object dialectName = settings.getString(ConnectionOption.Dialect, null);
            if (dialectName instanceof String) {
                sqlWriter = SqlWriter.forDialectName((String) dialectName);
            }
            else {
                sqlWriter = SqlWriter.forDialect(dialect);
            }
            sqlWriter.write(selectStatement);
            query = sqlWriter.getSql();
        }
        else if (sqlParser.getError() != null) {
            // has an error, only thrown when the settings do not allow the query as is
            if (!settings.allowsUnparsedQuery()) {
                // Reached only when parsing failed; the parse error is rethrown when unparsed
                // queries are not allowed, otherwise the original query is returned without a
                // limit.
                throw sqlParser.getError();
            }
        }
        else {
            // not a SELECT statement
            throw new Exception(Localizer.format("This UI only supports SELECT statements. For other SQL operations, please use a different tool. Refer to the documentation for more information about the statements the driver supports."));
        } 
          
        // Undoes the escaping applied before parsing, so the caller gets the query back in its
        // original form.
        if (!escaped && query != null) {
            query = StringUtils.unescapeChars(query, new char[] {}, '\\');
        }
        
        return query;
    }
    
    /**
     * Returns the shared connection, opening it first when it is not open.
     */
    private DriverConnection getConnection() {
        return loadConnection(true);
    }
    
    /**
     * Creates the single shared connection on first use; validate decides whether a closed or
     * never-opened connection is opened now.
     */
    private DriverConnection loadConnection(boolean validate) {
        if (connection == null) {
            connection = new DriverConnection();
        }
        // only attempt to reconnect in case the connection is not open
        if (validate && (connection.getSettings() == null || !connection.getSettings().isOpen())) {
            // Opens with every property, not only the modified ones, plus the flag added by
            // buildConnectionString.
            String connectionText = buildConnectionString();
            connection.open(connectionText);
        }
        // Returned even when open recorded an error; callers check getError themselves.
        return connection;
    }
    
    /**
     * Returns a connection opened in config-only mode for the current properties, cached between
     * calls.
     */
    private DriverConnection getConfigOnlyConnection() {
        String connectionText = buildConnectionString();
        // Recreated only when the connection text differs from the one saved on the cached
        // instance, so unchanged properties reuse it.
        if (driverConfigConnection == null || !StringUtil.equalsNullSafe(driverConfigConnection.getSettings().getConnectionString(), connectionText)) {
            // only attempt to recreate the configOnly connection, in case the connection's properties changed
            DriverConnection configOnlyConnection = new DriverConnection();
            configOnlyConnection.open("DriverConfigOnly=true;" + connectionText);
            // Saves the text without the DriverConfigOnly prefix so the comparison above matches
            // on the next call.
            configOnlyConnection.getSettings().setConnectionString(connectionText);
            driverConfigConnection = configOnlyConnection;
        }
        return driverConfigConnection;
    }
    
    private void closeConnection() {
        if (connection != null) {
            // Only closes; the field keeps the instance so later calls reopen the same object.
            connection.close();
        }
    }
    
    /**
     * Copies the data model and the table-option availability from the shared connection into the
     * panel's options before the panel refreshes.
     */
    private void updateDataModelOptions() {
        DriverConnection tmpConn = getConnection();
        
        // model options
        dataModelPanel.options.dataModel = tmpConn.getDataModel();
        
        // reset table options
        if (tmpConn.hasTableOptions()) {
            // enable options
            dataModelPanel.options.tableOptionsEnabled = true;
            // Enabled and visible are always set together, so table options are either fully
            // offered or hidden.
            dataModelPanel.options.tableOptionsVisible = true;
        }
        else {
            // disable options
            dataModelPanel.options.tableOptionsEnabled = false;
            dataModelPanel.options.tableOptionsVisible = false;
        }
    }
    
    // update property entry and model
    private void updateProperty(String propertyName, String value) {
        // updating list of all properties
        ConnectionProperty entry = findProperty(propertyName);
        // Only names found in the all-properties list are updated; a name found only among the
        // hierarchy entries is ignored here.
        if (entry != null) {
            entry.setValue(value);
            updateAdvancedValue(propertyName, value);
        }
    }
    
    // update value in the advanced model table
    protected void updateAdvancedValue(String propertyName, Object value) {
        // A property missing from advancedModel gives -1 and nothing is written.
        int row = advancedModel.indexOf(propertyName);
        if (row > -1) {
            advancedTable.setValue(row, value);
        }
    }
    
    // find properties satisfying constraint
    private List<ConnectionProperty> findChildProperties(String group, String constraint, int level) {
        // Returns the entries at the given level whose parentId equals group and whose parentValue
        // equals constraint, in hierarchyProperties order; both comparisons are null-safe, so a
        // null constraint matches children with a null parentValue.
        List<ConnectionProperty> entries = new ArrayList<ConnectionProperty>();
        for (ConnectionProperty entry : hierarchyProperties) {
            if (entry.level == level && StringUtil.equalsNullSafe(entry.parentId, group) && StringUtil.equalsNullSafe(entry.parentValue, constraint)) {
                entries.add(entry);
            }
        }
        return entries;
    }
    
    // build layout
    private void buildLayout() {
        // Builds the whole window; the property JSON must be read before the tabs, and the shared
        // buttons and panels must exist before buildConnectionStringPanel assembles basicPanel for
        // the main tab.
        descriptionPanel = createDescriptionPanel();
        
        // property panel
        propertiesPanel = new JPanel(new BorderLayout());
        propertiesPanel.setBorder(BorderFactory.createTitledBorder(Localizer.format("Connection Properties")));
        propertiesPanel.setBackground(background);
        
        // Inner pane for Basic and Advanced; its tab order fixes the indexes 0 and 1 that
        // propertyChanged and stateChanged read.
        tabbedPane = new JTabbedPane();
        
        // build properties json hierarchy file
        loadPropertyJson();
        
        // build property tables
        if (!ProductInfo.advancedOnly) {
            // Basic goes first, making it index 0; the change listener is added only here because
            // with a single tab there is nothing to sync.
            buildBasicTab();
            buildAdvancedTab();
            tabbedPane.addChangeListener(this);
        }
        else {
            buildAdvancedTab();
        }
        
        propertiesPanel.add(tabbedPane);
        
        // description
        JPanel propertyDescriptionPanel = new JPanel(new BorderLayout());
        String text = "";
        String desc = "";
        // The initial name and description come from the first advanced property; with no
        // properties both stay empty.
        if (properties.size() > 0) {
            ConnectionProperty prop = properties.get(0);
            text = prop.name;
            desc = prop.description;
        }
        // entity name
        nameLabel = new JLabel();
        // A plain label supplies the default font, from which the bold variant for nameLabel is
        // derived.
        JLabel lebel = new JLabel();
        Font font = lebel.getFont();
        nameLabel.setFont(font.deriveFont(font.getStyle() | Font.BOLD));
        nameLabel.setText(text);
        propertyDescriptionPanel.setBorder(new EmptyBorder(4, 2, 4, 2));
        propertyDescriptionPanel.add(nameLabel, BorderLayout.NORTH);
        
        // entity description
        descriptionArea = new ReadOnlyTextArea("");
        descriptionArea.setText(desc);
        propertyDescriptionPanel.add(descriptionArea);
        propertiesPanel.add(propertyDescriptionPanel, BorderLayout.SOUTH);
        
        // close button
        closeButton = new JButton(Localizer.format("Close"));
        // closeButton, helpButton and testButton must exist before buildConnectionStringPanel
        // runs, since that method places all three.
        closeButton.addActionListener(this);
        closeButton.setPreferredSize(new Dimension(75, 25));
        closeButton.setMnemonic('C');

        // help button
        this.helpButton = new JButton(Localizer.format("Help"));
        this.helpButton.addActionListener(this);
        this.helpButton.setPreferredSize(new Dimension(75, 25));
        this.helpButton.setMnemonic('H');
        
        // test button
        testButton = new JButton(Localizer.format("Test Connection"));
        testButton.addActionListener(this);
        testButton.setPreferredSize(new Dimension(120, 25));
        testButton.setMnemonic('T');
        
        // copy the connection string button
        buildConnectionStringPanel();
        
        JPanel infoPanel = new JPanel();
        infoPanel.setBorder(BorderFactory.createTitledBorder(Localizer.format("Product Information")));
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
    
        JPanel typePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel label = new JLabel();
        label.setText(getProductName());
        typePanel.add(label);
        infoPanel.add(typePanel);
    
        typePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        label = new JLabel();
        label.setText(Localizer.format("Version {0}", ProductInfo.getProperty("Version")));
        typePanel.add(label);
        infoPanel.add(typePanel);
        
        typePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        label = new JLabel();
        label.setText("<html>" + ProductInfo.websiteLabel + " - </html>");
        typePanel.add(label);
        
        label = new JLabel();
        // Shown as a link; the click handler opens the URL only where the desktop supports
        // browsing, and a failure is printed while the window stays open.
        label.setText("<html><a href=\"\">" + ProductInfo.websiteUrl + "</a></html>");
        label.setBorder(new EmptyBorder(1, 1, 1, 1));
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    try {
                        Desktop.getDesktop().browse(new URI(ProductInfo.websiteUrl));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        typePanel.add(label);
        infoPanel.add(typePanel);
        
        typePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        label = new JLabel();
        typePanel.setPreferredSize(new Dimension(420, 24));
        label.setText(ProductInfo.footerText);
        typePanel.add(label);
        infoPanel.add(typePanel);
        
        JPanel otherInformation = new JPanel(new BorderLayout());
        otherInformation.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Localizer.format("Additional Information")), BorderFactory.createEmptyBorder(0, 6, 0, 0)));
        otherInformation.setLayout(new BoxLayout(otherInformation, BoxLayout.Y_AXIS));
        
        JPanel otherInformationRow = new JPanel(new BorderLayout());
        // Each information row is capped at 24 pixels high so the vertical BoxLayout does not
        // stretch it.
        otherInformationRow.setMaximumSize(new Dimension(2000, 24));
        label = new JLabel(Localizer.format("Name:"));
        label.setPreferredSize(new Dimension(80, 24));
        otherInformationRow.add(label, BorderLayout.WEST);
        otherInformationRow.add(new ReadOnlyField(ProductInfo.driverName), BorderLayout.CENTER);
        otherInformation.add(otherInformationRow);
        
        otherInformationRow = new JPanel(new BorderLayout());
        otherInformationRow.setMaximumSize(new Dimension(2000, 24));
        label = new JLabel(Localizer.format("Location:"));
        label.setPreferredSize(new Dimension(80, 24));
        otherInformationRow.add(label, BorderLayout.WEST);
        // The configured location is resolved to a full path when possible; a ConfigException
        // leaves the unresolved text in the field.
        String location = StringUtil.join(ProductInfo.getProperty("Location"), "");
        try {
            location = StringUtils.resolvePath(location);
        }
        catch (ConfigException ignored) {
        }
        otherInformationRow.add(new ReadOnlyField(location), BorderLayout.CENTER);
        otherInformation.add(otherInformationRow);
        
        otherInformationRow = new JPanel(new BorderLayout());
        otherInformationRow.setMaximumSize(new Dimension(2000, 24));
        label = new JLabel(Localizer.format("Java Version:"));
        label.setPreferredSize(new Dimension(80, 24));
        otherInformationRow.add(label, BorderLayout.WEST);
        otherInformationRow.add(new ReadOnlyField(ProductInfo.getProperty("Environment")), BorderLayout.CENTER);
        otherInformation.add(otherInformationRow);
        
        JPanel licenseInformation = new JPanel(new BorderLayout());
        licenseInformation.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createTitledBorder(Localizer.format("License Information")),
                        BorderFactory.createEmptyBorder(0, 6, 0, 0)));
        licenseInformation.setLayout(new BoxLayout(licenseInformation, BoxLayout.Y_AXIS));
        
        JPanel licenseInformationRow = new JPanel(new BorderLayout());
        licenseInformationRow.setMaximumSize(new Dimension(2000, 24));
        label = new JLabel(Localizer.format("License:"));
        label.setPreferredSize(new Dimension(80, 24));
        licenseInformationRow.add(label, BorderLayout.WEST);
        licenseField = new ReadOnlyField("");
        
        JPanel buyButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
        buyButtonPanel.setPreferredSize(new Dimension(270, 24));
        buyButton = new JButton(Localizer.format("Buy Now"));
        buyButton.setPreferredSize(new Dimension(130, 24));
        buyButton.setMnemonic('B');
        // Opens an order page in the browser only where desktop browsing is supported; failures
        // are printed.
        buyButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent ae) {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    try {
                        String orderURL = String.format("https://%s/drivers/%s/order/%s/", "", "", ProductInfo.productId);
                        Desktop.getDesktop().browse(new URI(orderURL));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        buyButtonPanel.add(buyButton, BorderLayout.WEST);
        licenseInformationRow.add(licenseField, BorderLayout.CENTER);
        licenseInformationRow.add(buyButtonPanel, BorderLayout.EAST);
        
        activationPanel = new JPanel(new BorderLayout());
        activationPanel.setMaximumSize(new Dimension(2000, 24));
        label = new JLabel(Localizer.format("Activation:"));
        label.setPreferredSize(new Dimension(80, 24));
        // The label's mnemonic is tied to this field through setLabelFor, so pressing it focuses
        // the product key input.
        productKeyField = new JTextField();
        label.setDisplayedMnemonic('C');
        label.setLabelFor(productKeyField);
        
        activateButton = new JButton(Localizer.format("Activate"));
        activateButton.setPreferredSize(new Dimension(130, 24));
        activateButton.setMnemonic('A');
        activateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                activateLicense();
            }
        });
        
        trialButton = new JButton(Localizer.format("Activate Trial"));
        trialButton.setPreferredSize(new Dimension(130, 24));
        trialButton.setMnemonic('T');
        trialButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // The trial dialog is owned by frame and calls activateTrial with the request
                // holding the entered name and email.
                TrialDialog trialDialog = new TrialDialog(frame);
                trialDialog.setActivateListener(request -> activateTrial(request));
                trialDialog.setVisible(true);
            }
        });
        
        activationPanel.add(label, BorderLayout.WEST);
        activationPanel.add(productKeyField, BorderLayout.CENTER);
        
        JPanel groupBtnPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
        groupBtnPanel.setPreferredSize(new Dimension(270, 24));
        groupBtnPanel.add(activateButton, BorderLayout.WEST);
        groupBtnPanel.add(trialButton, BorderLayout.CENTER);
        activationPanel.add(groupBtnPanel, BorderLayout.EAST);
        
        licenseInformationRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        activationPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        licenseInformation.add(licenseInformationRow);

        // The key and node ID rows share one row builder; their copy buttons start disabled until
        // refreshLicenseStatus fills the fields.
        licenseKeyField = new ReadOnlyField("");
        nodeIdField = new ReadOnlyField("");
        licenseKeyCopyButton = new JButton();
        nodeIdCopyButton = new JButton();

        // A null clipboard makes the copy button use the system clipboard when clicked.
        licenseKeyPanel = createLicenseRow("License Key:", licenseKeyField, licenseKeyCopyButton, null);
        nodeIdPanel = createLicenseRow("Node ID:", nodeIdField, nodeIdCopyButton, null);

        licenseInformation.add(licenseKeyPanel);
        licenseInformation.add(nodeIdPanel);
        licenseInformation.add(activationPanel);
        
        JPanel technicalResources = new JPanel();
        technicalResources.setBorder(BorderFactory.createTitledBorder(Localizer.format("Technical Resources")));
        technicalResources.setLayout(new BoxLayout(technicalResources, BoxLayout.Y_AXIS));
        
        typePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        label = new JLabel();
        label.setText("<html><a href=\"\">" + Localizer.format("Product Documentation") + "</a></html>");
        label.setBorder(new EmptyBorder(1, 1, 1, 1));
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                openHelp();
            }
        });
        typePanel.add(label);
        technicalResources.add(typePanel);
        
        typePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        label = new JLabel();
        label.setText("<html><a href=\"\">" + Localizer.format("Contact Support") + "</a></html>");
        label.setBorder(new EmptyBorder(1, 1, 1, 1));
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    try {
                        Desktop.getDesktop().browse(new URI(Localizer.format("https://vendor.example/support/submit.aspx")));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        typePanel.add(label);
        technicalResources.add(typePanel);
        
        JPanel upContentPanel = new JPanel();
        upContentPanel.setLayout(new BoxLayout(upContentPanel, BoxLayout.Y_AXIS));
        
        infoPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        otherInformation.setAlignmentX(Component.LEFT_ALIGNMENT);
        licenseInformation.setAlignmentX(Component.LEFT_ALIGNMENT);
        technicalResources.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The BorderLayout constraints are ignored by the BoxLayout, which stacks the panels top
        // to bottom in the order added.
        upContentPanel.add(infoPanel, BorderLayout.NORTH);
        upContentPanel.add(otherInformation, BorderLayout.NORTH);
        upContentPanel.add(licenseInformation, BorderLayout.NORTH);
        upContentPanel.add(technicalResources, BorderLayout.NORTH);
        
        JPanel buttomPanel = new JPanel(new BorderLayout());
        buttomPanel.add(new JLabel(" "), BorderLayout.CENTER);
        buttomPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        upContentPanel.add(buttomPanel, BorderLayout.CENTER);
        
        JPanel aboutPanel = new JPanel(new BorderLayout());
        aboutPanel.setBorder(new EmptyBorder(16, 16, 0, 16));
        aboutPanel.add(upContentPanel, 0);
        
        JTabbedPane mainTabbedPane = new JTabbedPane();
        // A fully transparent colour for the tab focus key hides the focus marker on tabs.
        UIManager.put("TabbedPane.focus", new Color(0,0,0,0));
        // basicPanel was assembled by buildConnectionStringPanel above; getTabTitle lets
        // subclasses rename this tab.
        mainTabbedPane.addTab(getTabTitle(), null, basicPanel);

        dataModelPanel = new DataModelPanel();
        // let the data model panel fetch metadata through this dialog
        dataModelPanel.attach(this);
        // The Data Model and About titles are matched in stateChanged through the same
        // Localizer.format calls, so both places must use the same text.
        mainTabbedPane.addTab(Localizer.format("Data Model"), null, dataModelPanel);
        mainTabbedPane.addTab(Localizer.format("About"), null, aboutPanel);
        // Same listener as the inner pane; stateChanged tells the panes apart by tab title only.
        mainTabbedPane.addChangeListener(this);

        frame = new JFrame();
        frame.setMinimumSize(new Dimension(570, 600));
        frame.setPreferredSize(new Dimension(720, 600));
        frame.setTitle(getProductName());
        // loadIcon may return null, in which case the frame keeps its default icon.
        ImageIcon localIcon = loadIcon("/resources/cdatalogo.png");
        if (localIcon != null) {
            frame.setIconImage(localIcon.getImage());
        }
        
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(mainTabbedPane);
        // Closing the window ends the whole JVM, as the Close button does.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                System.exit(0);
            }
        });
    }
    
    /**
     * Top banner of the Connection tab; protected so subclasses can supply a different panel.
     */
    protected JPanel createDescriptionPanel() {
        JPanel result = new JPanel(new BorderLayout());
        result.setBackground(background);
        result.setBorder(BorderFactory.createTitledBorder(Localizer.format("This dialog is used to build and test a JDBC URL")));
        JLabel descriptionLabel = new JLabel(Localizer.format("<html><font color='#0000A0'>'Test Connection' will test and validate the entered connection properties.<br />Click 'Copy to Clipboard' to copy the connection string for use within the application where the JDBC driver is being used.</font></html>"));
        descriptionLabel.setBorder(new EmptyBorder(4, 4, 4, 4));
        result.add(descriptionLabel, BorderLayout.NORTH);
        return result;
    }
    
    protected String getTabTitle() {
        return Localizer.format("Connection");
    }

    /**
     * The window title and the first product line both come from the Product property.
     */
    protected String getProductName() {
        return ProductInfo.getProperty("Product");
    }
    
	/**
	 * Activates a product key: runs SYS_ACTIVATELICENSE on the shared connection in config-only
	 * mode, then copies the license file found next to the jar into a folder under the user's
	 * home, falling back to the driver directory.
	 */
	protected void activateLicense() {
        if (StringUtils.isNullOrEmpty(productKeyField.getText())) {
            JOptionPane.showMessageDialog(frame, "The product key is required.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

		// The license file is expected in the jar directory, which is also passed as FileLocation
		// to the activation command.
		String jarPath = StringUtils.getJarDirectory();
		String userPath = StringUtil.getSystemProperty("user.home", null);
		DriverConnection cn = getConnection();
		// Derives the driver path from the location of DriverConnection's own class file; this is
		// the fallback install location.
		String driverPath = StringUtils.getContainerPath(cn.getClass().getResource("/" + cn.getClass().getName().replace('.', '/') + ".class").getPath());
		String licenseName = ProductInfo.licenseFileName + "";
		String licenseSource = StringUtil.join(jarPath, licenseName);
		// The target is the license file name inside a dot-folder under user.home.
		String licenseTarget = StringUtil.join(StringUtil.join(userPath, ".CData"), licenseName);
		String licenseLink = StringUtil.join(driverPath, licenseName);
		
		try {
			PropertyList params = new PropertyList();
			params.add(new PropertyEntry("ProductKey", productKeyField.getText()));
			params.add(new PropertyEntry("FileLocation", jarPath));

			String errorMessage = "";
			// The activating flag is on only while the command runs; the finally block clears it.
			cn.setActivating(true);
			// Opens without connecting the transport, so activation does not need a reachable data
			// source.
			cn.open("other=TransportConnectOnOpen=false;DriverConfigOnly=true;");
			// A false result carries no detail, so a generic message is shown.
			if (!cn.execute("SYS_ACTIVATELICENSE", params)) {
				throw new Exception("Unknown Exception");
			}
			// install into the user home
			try {
				// The folder is created when missing so the copy below can succeed on a first
				// install.
				String licenseFolder = StringUtil.parent(licenseTarget);
				if (!StringUtils.exists(licenseFolder)) {
					StringUtils.createDirectory(licenseFolder);
				}

				// The copy overwrites an existing license, and the status is refreshed right after
				// so the About tab shows the new license.
				StringUtils.copyFile(licenseSource, licenseTarget, true);
				refreshLicenseStatus();
			} catch (Exception error2) {
				// Messages accumulate so a double failure reports both causes in one dialog.
				errorMessage += String.format("Error2: install into user home failed, %s\n", error2.getMessage());
				
				// install into the driver directory instead
				try {
					StringUtils.copyFile(licenseSource, licenseLink, true);
					refreshLicenseStatus();
				} catch (Exception error3) {
					errorMessage += String.format("Error3: install into driver path failed, %s\n", error3.getMessage());
					// Both install targets failed; the combined text goes to the outer catch and
					// is shown.
					throw new Exception(errorMessage);
				}
			}
		} catch (Exception errorMain) {
			JOptionPane.showMessageDialog(frame, errorMain.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		} finally {			
			// Close connection
			try {
				// Clears the flag and closes the shared connection whatever happened; later
				// getConnection calls reopen it with the normal properties.
				cn.setActivating(false);
				cn.close();
			} catch (Exception e) {
				// ignore
			}
			
			// Delete temp file
			if (StringUtils.exists(licenseSource)) {
				try {
					// Removes the license file from the jar directory after the copy, whether it
					// succeeded or failed; delete failures are ignored.
					StringUtils.deleteFile(licenseSource);
				} catch (Exception error1) {
					// ignore
				}
			}
		}
	}
    
    /**
     * Same steps as activateLicense, but runs SYS_INSTALLTRIALLICENSE with the name and email from
     * the trial dialog; on failure the request is marked failed so the dialog can react.
     */
    private void activateTrial(TrialRequest request) {
        String name = request.getName();
        String email = request.getEmail();
        
        String jarPath = StringUtils.getJarDirectory();
        String userPath = StringUtil.getSystemProperty("user.home", null);
        DriverConnection cn = getConnection();
        String driverPath = StringUtils.getContainerPath(cn.getClass().getResource("/" + cn.getClass().getName().replace('.', '/') + ".class").getPath());
        String licenseName = ProductInfo.licenseFileName + "";
        String licenseSource = StringUtil.join(jarPath, licenseName);
        String licenseTarget = StringUtil.join(StringUtil.join(userPath, ".CData"), licenseName);
        String licenseLink = StringUtil.join(driverPath, licenseName);
        
        try {
            PropertyList params = new PropertyList();
            params.add(new PropertyEntry("Name", name));
            params.add(new PropertyEntry("Email", email));
            params.add(new PropertyEntry("FileLocation", jarPath));
            
            String errorMessage = "";
            cn.setActivating(true);
            cn.open("other=TransportConnectOnOpen=false;DriverConfigOnly=true;");
            if (!cn.execute("SYS_INSTALLTRIALLICENSE", params)) {
                throw new Exception("Unknown Exception");
            }
            // install into the user home
            try {
                String licenseFolder = StringUtil.parent(licenseTarget);
                if (!StringUtils.exists(licenseFolder)) {
                    StringUtils.createDirectory(licenseFolder);
                }
                
                StringUtils.copyFile(licenseSource, licenseTarget, true);
                refreshLicenseStatus();
            } catch (Exception error2) {
                errorMessage += String.format("Error2: install into user home failed, %s\n", error2.getMessage());
                
                // install into the driver directory instead
                try {
                    StringUtils.copyFile(licenseSource, licenseLink, true);
                    refreshLicenseStatus();
                } catch (Exception error3) {
                    errorMessage += String.format("Error3: install into driver path failed, %s\n", error3.getMessage());
                    throw new Exception(errorMessage);
                }
            }
        } catch (Exception errorMain) {
            JOptionPane.showMessageDialog(frame, errorMain.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            // Only this path sets the failed flag; a successful install leaves the request
            // untouched.
            request.setFailed(true);
        } finally {           
            // Close connection
            try {
                cn.setActivating(false);
                cn.close();
            } catch (Exception e) {
                // ignore
            }
            
            // Delete temp file
            if (StringUtils.exists(licenseSource)) {
                try {
                    StringUtils.deleteFile(licenseSource);
                } catch (Exception error1) {
                    // ignore
                }
            }
        }
    }
    
    /**
     * Builds the connection string area and the button rows, then assembles basicPanel from the
     * description panel, the properties panel and this south area.
     */
    protected void buildConnectionStringPanel() {
        connectionStringPanel = new JPanel(new BorderLayout());
        connectionStringPanel.setBorder(BorderFactory.createTitledBorder(Localizer.format("Connection String")));
        connectionStringPanel.setBackground(background);
        connectionStringArea = new JTextArea();
        connectionStringArea.setRows(3);
        connectionStringArea.setLineWrap(true);
        connectionStringArea.setEditable(false);
        // Starts with the URL prefix only; propertyChanged replaces it with the composed string
        // after the first edit.
        connectionStringArea.setText(ProductInfo.urlPrefix);
        connectionStringArea.setFont(connectionStringArea.getFont().deriveFont(11f));
        JScrollPane mScrollPane = new JScrollPane(connectionStringArea);
        mScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        connectionStringPanel.add(mScrollPane, BorderLayout.NORTH);
        
        JPanel testBtnPanel = new JPanel();
        // testButton must already exist, since it is only placed here.
        testBtnPanel.add(testButton);
        // copy button
        copyButton = new JButton(Localizer.format("Copy to Clipboard"));
        copyButton.addActionListener(this);
        copyButton.setPreferredSize(new Dimension(120, 25));
        copyButton.setMnemonic('O');
        testBtnPanel.add(copyButton);
        
        JPanel closeBtnPanel = new JPanel();
        closeBtnPanel.add(closeButton);
        closeBtnPanel.add(helpButton);
        
        JPanel south = new JPanel(new BorderLayout());
        south.setBackground(background);
        south.add(connectionStringPanel, BorderLayout.NORTH);
        south.add(testBtnPanel, BorderLayout.WEST);
        south.add(closeBtnPanel, BorderLayout.EAST);
        
        basicPanel = new JPanel(new BorderLayout());
        basicPanel.setBorder(new EmptyBorder(10, 6, 0, 6));
        basicPanel.add(descriptionPanel, BorderLayout.NORTH);
        basicPanel.add(propertiesPanel);
        basicPanel.add(south, BorderLayout.SOUTH);
    }
    
    // build basic tab
    private void buildBasicTab() {
        // Fills basicModel from the hierarchy before the table is bound to it.
        loadBasicProperties();
        buildBasicTable(basicModel);
        tabbedPane.addTab(Localizer.format("Basic"), null, basicScroll);
    }
    
    // build basic table
    protected void buildBasicTable(PropertyModel model) {
        // A fresh table is built on each call, and this dialog registers again on it as value
        // listener and metadata source.
        basicTable = new PropertyTable();
        basicTable.bindModel(model);
        basicTable.initialize();
        basicTable.addValueChangeListener(this);
        basicTable.addMetadataSource(this);
        // The first call creates the scroll pane that becomes the Basic tab; later calls from
        // propertyChanged swap in the new table so the tab component stays the same.
        if (basicScroll == null) {
            basicScroll = new JScrollPane(basicTable);
            basicScroll.setAutoscrolls(true);
            basicScroll.getViewport().setBackground(new Color(255, 255, 255));
            basicScroll.setBorder(new EmptyBorder(0, 0, 0, 0));
        }
        else {
            basicTable.updateUI();
            basicScroll.setViewportView(basicTable);
        }
    }
    
    // build advanced tab
    private void buildAdvancedTab() {
        // Built once: each entry of properties becomes a row in list order with its current value,
        // options and sensitivity.
        advancedTable = new PropertyTable();
        advancedModel = new PropertyModel();
        
        for (ConnectionProperty entry : properties) {
            // Rows whose etc text contains MULTILINE get the multi-line editor flag.
            boolean edit = StringUtils.contains(entry.etc, "MULTILINE", true);
            advancedModel.addProperty(entry.category, entry.name, entry.propertyName, entry.type, entry.getValue(),
                    entry.getOptions(), entry.hasEnum, entry.sensitive, edit);
        }
        
        advancedTable.bindModel(advancedModel);
        advancedTable.initialize();
        advancedTable.addValueChangeListener(this);
        advancedTable.addMetadataSource(this);
        JScrollPane m2ScrollPane = new JScrollPane(advancedTable);
        m2ScrollPane.setAutoscrolls(true);
        m2ScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        tabbedPane.addTab(Localizer.format("Advanced"), null, m2ScrollPane);
    }
    
    // load basic properties for the basic property table
    private void loadBasicProperties() {
        fillBasicModel(null, null);
    }
    
    // fill model with basic properties
    protected void fillBasicModel(String trigger, String value) {
        // Replaces both the model and the visible list, so rows of branches that are no longer
        // selected disappear on each rebuild.
        basicModel = new PropertyModel();
        visibleBasicProperties = new ArrayList<ConnectionProperty>();
        
        for (ConnectionProperty entry : hierarchyProperties) {
            // Only top-level entries start a branch; deeper ones are added by addChildRows under
            // their parent.
            if (entry.level == 1) {
                boolean edit = StringUtils.contains(entry.etc, "MULTILINE", true);
                // Entries marked RequiredBasic get a trailing " *" on the shown name, so User is
                // shown as "User *".
                basicModel.addProperty(entry.category, StringUtil.equalsNullSafe(entry.display, "RequiredBasic") ? entry.name + " *" : entry.name,
                        entry.propertyName, entry.type, entry.getValue(),
                        entry.getOptions(), entry.hasEnum, entry.sensitive, edit);
                // save property so that we could use it for validation
                visibleBasicProperties.add(entry);
                
                if (entry.hasChildren) {
                    addChildRows(entry, trigger, value);
                }
            }
        }
    }
    
    // add child rows to the model
    private void addChildRows(ConnectionProperty entry, String trigger, String triggerValue) {
        // Adds the children of entry that match its selected value, then recurses into each child
        // that has children of its own.
        int level = entry.level;
        
        List<ConnectionProperty> list;
        // The entry whose value just changed uses the new value to pick its children; every other
        // entry uses its stored value.
        if (StringUtil.equalsNullSafe(entry.name, trigger)) {
            list = findChildProperties(entry.id, triggerValue, level + 1);
        }
        else {
            list = findChildProperties(entry.id, entry.getValue(), level + 1);
        }
        
        StringBuilder sb = new StringBuilder();
        // Indents by two spaces per parent level: children of a level-1 entry get two spaces,
        // grandchildren four.
        for (int i = 0; i < level; i++) {
            sb.append("  ");
        }
        for (ConnectionProperty p : list) {
            String name = sb + p.name;
            
            // override what is shown for this property by using the hierarchy value
            ConnectionProperty p2 = findProperty(p.propertyName);
            String vale2Display;
            // Enum properties keep their own value; otherwise a matching entry in properties
            // marked inheritsValue supplies the shown value, which is also copied into the child.
            if (p.hasEnum) {
                vale2Display = p.getValue();
            }
            else if (p2 != null && p2.inheritsValue) {
                vale2Display = p2.getValue();
                p.setValue(vale2Display);
            }
            else {
                vale2Display = p.getValue();
            }
            
            // Added to the visible list in display order, which collectProperties and stateChanged
            // read.
            visibleBasicProperties.add(p);
            
            boolean edit = StringUtils.contains(p.etc, "MULTILINE", true);
            basicModel.addProperty(p.category, StringUtil.equalsNullSafe(p.display, "RequiredBasic") ? name + " *" : name,
                    p.propertyName, p.type, vale2Display, p.getOptions(),
                    p.hasEnum, p.sensitive, edit);
            if (p.hasChildren) {
                // Recurses with the child's name and shown value as trigger, so its own children
                // are chosen by what is displayed.
                addChildRows(p, p.name, vale2Display.toString());
            }
        }
    }
    
    // test connection
    protected void testConnection() {
        // Runs the test and reports the outcome; the worker thread and the Cancel button pass
        // results back through testError and testCanceled.
        try {
            // Both are reset so results of an earlier test cannot leak into this one.
            testError = null;
            testCanceled = false;
            
            // Blocks until the modal progress dialog closes, either because the worker finished or
            // because Cancel was pressed.
            runTestWithProgress(buildConnectionString());
            
            // A cancel takes precedence over any error the worker stored after being cancelled.
            if (testCanceled) {
            	JOptionPane.showMessageDialog(frame, wrapHtml(Localizer.format("The connection test was canceled.")));
            }
            else {
                if (testError != null) {
                    throw testError;
                }
                // Protected so subclasses can change what happens after a successful test.
                onTestSuccess();
            }
        }
        catch (Exception ex) {
        	String text = Localizer.format("Test connection failed.\r\nError: {0}", StringUtils.exceptionMessage(ex));
			JOptionPane.showMessageDialog(frame, wrapHtml(text));
        }
    }
    
    protected void onTestSuccess() {
    	// Copies the string built by the worker thread, which holds unmasked properties plus
    	// persisted settings, not the masked text shown in the window.
    	copyToClipboard(connectionString);
		String text = Localizer.format("Connection successful.");
		JOptionPane.showMessageDialog(frame, wrapHtml(text));
    }
    
    // run the connection test thread, and show progress dialog while thread is running
    private void runTestWithProgress(final String connectionString) {
        try {
            // Modal, so setVisible below blocks the caller until dispose.
            final JDialog pd = new JDialog(frame, "Test Connection", true);
            pd.setLayout(new BorderLayout());
            // The window's close control does nothing; only Cancel or the worker closes the
            // dialog.
            pd.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            
            // dialog components
            JLabel label = new JLabel("Trying to connect to the database...");
            final JProgressBar progressBar = new JProgressBar();
            progressBar.setIndeterminate(true);
            
            JPanel center = new JPanel();
            center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
            center.add(Box.createVerticalStrut(5));
            center.add(label);
            center.add(Box.createVerticalStrut(8));
            center.add(progressBar);
            
            // A separate connection just for the test; the shared one used by the Data Model tab
            // is not touched.
            final DriverConnection cn = new DriverConnection();
            final JButton cancelButton = new JButton("Cancel");
            cancelButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    // Cancel flags the test, asks the connection to stop and closes the dialog at
                    // once; the worker may still be running and can write its fields afterwards.
                    testCanceled = true;
                    // test thread could still be running
                    if (testThread != null) {
                        cn.cancel();
                    }
                    pd.dispose();
                }
            });
            
            JPanel closePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            closePanel.add(cancelButton);
            
            pd.add(center, BorderLayout.CENTER);
            pd.add(closePanel, BorderLayout.SOUTH);
            
            // test connection thread
            testThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Connects with the full property string built at the start of
                        // testConnection.
                        cn.connect(connectionString);
                        // Runs only after a successful connect, so a failed test leaves the
                        // previous connectionString unchanged.
                        ConnectionDialog.this.connectionString = composeConnectionString(false);
                        // append the persisted properties of the established connection
                        ConnectionDialog.this.connectionString += buildPersistedSettings(cn.getSettings());
                    }
                    catch (Exception ex) {
                        // Kept for testConnection to rethrow after the dialog closes.
                        testError = ex;
                    }
                    finally {
                        if (cn != null) {
                            // Closed after success or failure; the test connection is never
                            // reused.
                            cn.close();
                        }
                    }
                    // on the event thread, so a test that ends at once does not close the dialog
                    // before setVisible below shows it
                    SwingUtilities.invokeLater(pd::dispose);
                }
            });
            // Started before the dialog is shown; testConnection reads testError and
            // connectionString only after the dialog has closed.
            testThread.start();
            
            pd.pack();
            pd.setLocationRelativeTo(frame);
            // Blocks here until the dialog is disposed.
            pd.setVisible(true);
            
            // progress dialog is closed
        }
        catch (Exception ex) {
            // Errors while building the progress dialog are reported the same way as connection
            // errors.
            testError = ex;
        }
    }
    
    // copy the connection string button
    private void copyConnectionString() {
        // Copies the current properties unmasked; unlike a successful test it adds no persisted
        // settings.
        copyToClipboard(composeConnectionString(false));
    }
    
    // exit button
    private void exitApplication() {
        // Ends the whole JVM, as closing the window does.
        System.exit(0);
    }
    
    // open the help documentation
    private void openHelp() {
        String helpLink = ProductInfo.getProperty("HelpURL");
        
        try {
            // Opens the help URL only when one is configured and the desktop can browse; otherwise
            // the URL, if any, is shown for manual opening.
            if (!StringUtils.isNullOrEmpty(helpLink) && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(helpLink));
            }
            else {
            	String text = Localizer.format("Failed to open help file, please open it manually.\r\n{0}", (StringUtils.isNullOrEmpty(helpLink) ? "" : helpLink));
				JOptionPane.showMessageDialog(frame, wrapHtml(text));
            }
        }
        catch (Exception ex) {
        	String text = Localizer.format("Failed to open help file, please open it manually.\r\n{0}", helpLink);
			JOptionPane.showMessageDialog(frame, wrapHtml(text));
        }
    }
    
    // copy button
    private void copyToClipboard(String value) {
        try {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(new StringSelection(value), null);
        }
        catch (Exception ex) {
			// The value is included in the message so the user can copy it by hand.
			String text = Localizer.format("Failed to copy the connection string to clipboard.\r\n{0}", value);
			JOptionPane.showMessageDialog(frame, wrapHtml(text));
        }
    }
    
    // load property json file
    private void loadPropertyJson() {
        // Reads the JSON text and fills hierarchyProperties and properties from it; a null text
        // from a failed read is passed to the parser as is.
        String jsonText = readHierarchyJson();
        parseHierarchyJson(jsonText);
    }
    
    // parse json object and store its content on separate ConnectionProperty entries. 
    // These entries will be used for building property tables
    private void parseHierarchyJson(String jsonText) {
        // Walks /json/basic/, an array of basic properties with nested hierarchy rules, and
        // /json/advanced/, an array of named groups each holding a properties array, adding
        // entries in file order.
        JsonReader reader = new JsonReader();
        // Validation is off so the reader accepts the resource as written.
        reader.setValidate(false);
        reader.input(jsonText);
        reader.parse();
        
        //read basic properties
        if (reader.hasNode("/json/basic/")) {
            reader.moveTo("/json/basic/");
            String basicNode = reader.getPath();
            // Array elements are addressed by 1-based path segments such as "/[1]".
            int size = reader.getCount();
            for (int i = 0; i < size; i++) {
                // read basic property
                String propertyNode = basicNode + "/[" + (i + 1) + "]";
                if (reader.hasNode(propertyNode)) {
                    reader.moveTo(propertyNode);
                    // The group passed here is replaced by the localized Basic category inside
                    // readPropertyNode.
                    readPropertyNode(reader, "Hierarchy", true, null, null, 1);
                }
            }
        }
        
        // read advanced properties
        if (reader.hasNode("/json/advanced/")) {
            reader.moveTo("/json/advanced/");
            String advancedNode = reader.getPath();
            int size = reader.getCount();
            for (int i = 0; i < size; i++) {
                String propertyGroup = advancedNode + "/[" + (i + 1) + "]";
                if (reader.hasNode(propertyGroup)) {
                    reader.moveTo(propertyGroup);
                    String group = "";
                    // A group's keys are read in file order, so its name key must come before
                    // properties for the name to reach its entries; entries read earlier get an
                    // empty category.
                    for (int j = 0; j < reader.getCount(); j++) {
                        String name = unquote(reader.getName(j));
                        if (StringUtil.equalsNullSafe("name", name)) {
                            group = unquote(reader.getValue(j));
                        }
                        else if (StringUtil.equalsNullSafe("properties", name)) {
                            reader.moveTo(propertyGroup + "/properties/");
                            int propertiesCount = reader.getCount();
                            for (int k = 0; k < propertiesCount; k++) {
                                String propertyNode = propertyGroup + "/properties/[" + (k + 1) + "]";
                                if (reader.hasNode(propertyNode)) {
                                    reader.moveTo(propertyNode);
                                    // read advanced property
                                    readPropertyNode(reader, group, false, null, null, 1);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    // read property node and store property entry
    private void readPropertyNode(JsonReader reader, String group, boolean basic, String hierarchyGroup, String hierarchyValue, int level) {
        // Builds one ConnectionProperty from the reader's current node, recursing into hierarchy
        // rules for basic entries, and appends it to hierarchyProperties or properties.
        ConnectionProperty entry = new ConnectionProperty();
        entry.category = group;
        entry.level = level;
        entry.parentId = hierarchyGroup;
        entry.parentValue = hierarchyValue;
        
        String property;
        // Each key and value is unquoted and unescaped; keys not listed below are ignored.
        for (int i = 0; i < reader.getCount(); i++) {
            property = unquote(reader.getName(i));
            String value = unquote(reader.getValue(i));
            value = StringUtils.unescape(value);
            
            switch (property) {
                case "name":
                    entry.name = value;
                    break;
                case "propertyName":
                    entry.propertyName = value;
                    break;
                case "display":
                    entry.display = value;
                    break;
                case "type":
                    entry.type = value;
                    break;
                case "alias":
                    entry.alias = value;
                    break;
                case "description":
                    entry.description = value;
                    break;
                case "placeholder":
                    entry.placeholder = value;
                    break;
                case "default":
                    entry.defaultValue = value;
                    break;
                case "enum":
                    // Reads the enum array and returns the reader to this node so the key loop
                    // continues; hasEnum is set only when at least one value was read.
                    String[] values = readEnumValues(reader);
                    entry.enumValues = values;
                    entry.hasEnum = values.length >= 1;
                    break;
                case "sensitivity":
                    // Only the exact value PASSWORD marks a property as sensitive, which
                    // collectProperties uses for masking.
                    entry.sensitive = StringUtil.equalsNullSafe("PASSWORD", value);
                    break;
                case "sessionProperty":
                    entry.sessionProperty = isTrue(value);
                    break;
                case "visible":
                    entry.visible = isTrue(value);
                    break;
                case "cdataUserCredential":
                    entry.userCredential = isTrue(value);
                    break;
                case "etc":
                    entry.etc = value;
                    break;
            }
        }
        
        // Boolean defaults are capitalized: "true" becomes "True" and "false" becomes "False";
        // other spellings are left as they are.
        if ((!StringUtils.isNullOrEmpty(entry.defaultValue)) &&
                (StringUtil.equalsNullSafe("Boolean", entry.type) || StringUtil.equalsNullSafe("bool", entry.type))) {
            if (StringUtil.equalsNullSafe("true", entry.defaultValue)) {
                entry.defaultValue = "True";
            }
            else if (StringUtil.equalsNullSafe("false", entry.defaultValue)) {
                entry.defaultValue = "False";
            }
        }
        
        // Basic entries always get the localized Basic category, whatever group was passed.
        if (basic) {
            entry.category = Localizer.format("Basic");
            String propertyGroup = reader.getPath();
            // read hierarchy rules
            if (reader.hasNode(propertyGroup + "/hierarchyRules/")) {
                // hierarchyRules is an object whose keys are parent values; each key holds an
                // array of child property nodes shown when the parent has that value.
                reader.moveTo(propertyGroup + "/hierarchyRules/");
                String hr = reader.getPath();
                List<String> rules = new ArrayList<String>();
                for (int i = 0; i < reader.getCount(); i++) {
                    String rule = unquote(reader.getName(i));
                    rules.add(hr + "/" + rule + "/");
                }
                if (rules.size() > 0) {
                    entry.hasChildren = true;
                    // Incremented once, so all children of this entry sit one level deeper however
                    // many rules exist.
                    level++; // create a hierarchy depth
                }
                for (String ruleNode : rules) {
                    if (reader.hasNode(ruleNode)) {
                        reader.moveTo(ruleNode);
                        // The rule's node name becomes the children's parentValue, which
                        // findChildProperties later matches against the parent's current value.
                        String keyValue = reader.getNodeName();
                        String valueNode = reader.getPath();
                        List<String> entries = new ArrayList<String>();
                        for (int i = 0; i < reader.getCount(); i++) {
                            entries.add(valueNode + "/[" + (i + 1) + "]/");
                        }
                        for (String e : entries) {
                            if (reader.hasNode(e)) {
                                reader.moveTo(e);
                                // Children are appended before this entry, since the entry itself
                                // is added only after the recursion returns.
                                readPropertyNode(reader, group, basic, entry.id, keyValue, level);
                            }
                        }
                    }
                }
            }
        }
        
        // Basic entries go only to hierarchyProperties, advanced ones only to properties.
        if (basic) {
            hierarchyProperties.add(entry);
        }
        else {
            properties.add(entry);
        }
    }
    
    // check for the string "true"
    private boolean isTrue(String name) {
        // Only the exact lower-case text true counts; True, TRUE or null give false.
        if (StringUtil.equalsNullSafe(name, "true"))
            return true;
        return false;
    }
    
    // read enum values as array
    private String[] readEnumValues(JsonReader reader) {
        // Both paths are the same node; the reader is moved back to it at the end so the caller's
        // key loop keeps its place. An enum array of "A" and "B" yields {A, B}.
        String rootNode = reader.getPath();
        String enumNode = reader.getPath();
        reader.moveTo(enumNode + "/enum/");
        String valuesNode = reader.getPath();
        List<String> values = new ArrayList<String>();
        int enumCount = reader.getCount();
        for (int j = 0; j < enumCount; j++) {
            String valueNode = valuesNode + "/[" + (j + 1) + "]/";
            if (reader.hasNode(valueNode)) {
                reader.moveTo(valueNode);
                values.add(unquote(reader.getText()));
            }
        }
        reader.moveTo(rootNode);
        return values.toArray(new String[0]);
    }
    
    
    /**
     * Returns the product's hierarchy JSON as text, or null after showing an error.
     */
    private String readHierarchyJson() {
        String product = ProductInfo.productId;
        // A productId of abc gives /resources/abc.json.
        String targetName = "/resources/" + product + ".json";
        
        if (useLocalResources) {
            String sourceDir = getInstallDir();
            String fileName = StringUtil.join(sourceDir, targetName);
            File file = new File(fileName);
            try {
                // Read as UTF-8 one character at a time; try-with-resources closes the reader.
                try (Reader reader = new InputStreamReader(new FileInputStream(file), "utf-8")) {
                    int ch = 0;
                    StringBuffer sb = new StringBuffer();
                    while ((ch = reader.read()) != -1) {
                        sb.append((char) ch);
                    }
                    return sb.toString();
                }
            }
            catch (IOException e) {
            	String text = Localizer.format("Failed to open hierarchy json file. \r\nError: {0}", StringUtils.exceptionMessage(e));
				JOptionPane.showMessageDialog(frame, wrapHtml(text));
                return null;
            }
        }
        else {
            String jSON = null;
            try {
                // The leading slash is removed because ResourceReader takes a relative resource
                // name.
                jSON = ResourceReader.getInstance().readText(targetName.substring(1));
            } catch (Exception ex) {
            	String text = Localizer.format("Failed to open hierarchy json file. \r\nError: {0}", StringUtils.exceptionMessage(ex));
				JOptionPane.showMessageDialog(frame, wrapHtml(text));
            }
            return jSON;
        }
    }
    
    // unquote string
    private String unquote(String value) {
        // When the value starts with a double quote, drops its first and last characters, so
        // "\"Server\"" becomes Server.
        if (value.startsWith("\"") && value.startsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }
    
    // search for visible basic property
    protected ConnectionProperty findBasicProperty(String name) {
        // Matches on propertyName, not the shown name, and returns the first match in display
        // order; null when the property is not visible.
        for (ConnectionProperty entry : visibleBasicProperties) {
            if (StringUtil.equalsNullSafe(name, entry.propertyName)) {
                return entry;
            }
        }
        return null;
    }
    
    // search for property
    private ConnectionProperty findProperty(String name) {
        // Linear search of the advanced list by propertyName; null when absent.
        for (ConnectionProperty entry : properties) {
            if (StringUtil.equalsNullSafe(name, entry.propertyName)) {
                return entry;
            }
        }
        return null;
    }
    
    // build connection string from all properties
    private String buildConnectionString() {
        // Builds the string actually used to connect: every property's key and value, modified or
        // not, plus the GUI flag.
        ConnectionStringBuilder connectionStringBuilder = new ConnectionStringBuilder();
        for (ConnectionProperty entry : properties) {
            connectionStringBuilder.put(entry.getKey(), entry.getValue());
        }
        // Added to every connection string this dialog opens a connection with.
        connectionStringBuilder.put("intconfigGuiAvailable", "false");
        return connectionStringBuilder.build();
    }
    
    // compose connection string
    private String composeConnectionString(boolean maskValues) {
        // Builds the text shown and copied: the URL prefix, then the pattern filled from matching
        // properties, then the other properties, ending with a semicolon.
        String separator = ";";
        StringBuilder csb = new StringBuilder();
        // properties that are not part of the url pattern
        ConnectionStringBuilder other = new ConnectionStringBuilder();
        
        csb.append(ProductInfo.urlPrefix);
        
        // One slot per pattern parameter, filled by key; null when no pattern was loaded.
        Object[] pt = urlParameters == null ? null : new Object[urlParameters.length];
        Properties properties = collectProperties(maskValues);
        for (Iterator<Object> itr = properties.keySet().iterator(); itr.hasNext();) {
            String key = (String) itr.next();
            String value = properties.getProperty(key);
            
            // A key naming a pattern parameter fills that slot; every other key goes to the plain
            // key/value list.
            int index = urlParameters == null ? -1 : CoreUtil.indexOf(urlParameters, key);
            if (index > -1) {
                // prefer using the url pattern
                pt[index] = value;
            }
            else {
                other.put(key, value);
            }
        }
        
        // With pattern "//%s:%s;", Server host and Port 1, the prefix is followed by "//host:1;"
        // and then the built entries of the remaining properties.
        if (urlPattern != null) {
            csb.append(String.format(urlPattern, pt));
        }
        csb.append(other.build());
        
        // Ensures a trailing semicolon; a string already ending with one is left as is.
        if (csb.charAt(csb.length() - 1) != separator.charAt(0)) {
            csb.append(separator);
        }
        
        return csb.toString();
    }
    
    // collect the visible basic properties with a value and the modified advanced properties
    private Properties collectProperties(boolean maskValues) {
        // Collects keys for the composed string in a Properties map, so a later put of the same
        // key replaces an earlier one and a modified advanced value wins over the basic one.
        Properties mProps = new Properties();
        
        for (ConnectionProperty entry : visibleBasicProperties) {
            // Visible basic entries are included when modified or non-empty; entries of hidden
            // branches are left out.
            if (entry.isModified() || !StringUtils.isNullOrEmpty(entry.getValue())) {
                if (maskValues && entry.sensitive) {
                    mProps.put(entry.getKey(), maskValue(entry.getValue()));
                }
                else {
                    mProps.put(entry.getKey(), entry.getValue());
                }
            }
        }
        
        for (ConnectionProperty entry : properties) {
            // Advanced entries are included only when modified, so defaults are not repeated in
            // the string.
            if (entry.isModified()) {
                if (maskValues && entry.sensitive) {
                    mProps.put(entry.getKey(), maskValue(entry.getValue()));
                }
                else {
                    mProps.put(entry.getKey(), entry.getValue());
                }
            }
        }
        
        return mProps;
    }
    
    /**
     * Replaces each character with an asterisk, keeping the length, so "abc" becomes "***"; null
     * or empty values come back unchanged.
     */
    private static String maskValue(String value) {
        if (StringUtils.isNullOrEmpty(value)) {
            return value;
        }
        int charsLength = value.length();
        StringBuilder builder = new StringBuilder(charsLength);
        while (charsLength-- > 0) {
            builder.append("*");
        }
        return builder.toString();
    }
    
    // persisted settings
    private String buildPersistedSettings(ConnectionSettings props) {
        // Returns name=value; pairs for each setting whose name starts with _persist_ and has a
        // non-empty value, with the value encoded by EscapeUtil.encode.
        StringBuilder sb = new StringBuilder();
        String value;
        for (String name : props.getNames()) {
            if (name != null && name.startsWith("_persist_")) {
                value = props.getString(name);
                if (!StringUtils.isNullOrEmpty(value)) {
                    sb.append(name).append("=").append(EscapeUtil.encode(value)).append(";");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Wraps a message as HTML in a 300px-wide paragraph so JOptionPane wraps long text; the text
     * is HTML-escaped first and line feeds are removed.
     */
    public static String wrapHtml(String value) {
        String width = "300px";
        value = StringUtils.escapeHtml(value);
        return "<html><body><p style='width: " + width + ";'>" + value.replace("\n", "") + "</p></body></html>";
    }
    
    /**
     * Turns the JdbcDbUrlPattern setting into a String.format pattern and the ordered parameter
     * names that composeConnectionString fills it with.
     */
    private void loadUrlPattern() {
        // Loaded once; later calls return at once.
        if (urlPattern != null) {
            return; // we already loaded them
        }
        
        // Nothing is loaded unless DisplayJdbcDbUrlPattern is on, leaving both fields null so
        // every property goes to the plain list.
        if (!Settings.current.getOption(ConnectionOption.DisplayJdbcDbUrlPattern, false)) {
            return;
        }
        String jdbcUrlPattern = Settings.current.getString(ConnectionOption.JdbcDbUrlPattern, (String) null);
        if (jdbcUrlPattern == null) {
            // no url pattern specified
            return;
        }
        
        // extract var parameters
        StringBuilder csb = new StringBuilder("//");
        List<String> paramList = new ArrayList<String>();
        int startIndex = -1; // an open index to check where the start of the param is
        char aChar;
        int charsLength = jdbcUrlPattern.length();
        // Each ${name} becomes %s and name is recorded, while text outside placeholders is copied;
        // "${Server}:${Port}/${Database}" gives "//%s:%s/%s;" with [Server, Port, Database].
        for (int i = 0; i < charsLength; i++) {
            aChar = jdbcUrlPattern.charAt(i);
            // A dollar sign not followed by { is dropped from the pattern.
            if (aChar == '$') {
                if (i + 1 < charsLength && (jdbcUrlPattern.charAt(i + 1) == '{')) {
                    i++;
                    startIndex = i + 1;
                }
            }
            else if (aChar == '}' && startIndex > -1) {
                // A } with no open placeholder falls through to the copy branch below and is kept.
                paramList.add(jdbcUrlPattern.substring(startIndex, i));
                startIndex = -1; // reset
                csb.append("%s");
            }
            else if (startIndex == -1) {
                csb.append(aChar);
            }
        }
        // The pattern always ends with a semicolon.
        csb.append(";");
        urlPattern = csb.toString();
        urlParameters = paramList.toArray(new String[paramList.size()]);
    }
    
    // build a read-only row with a copy-to-clipboard button
    static JPanel createLicenseRow(String labelText, final JTextField field, JButton btn, final Clipboard clipboard) {
        // Builds a row of label, read-only field and icon-only copy button; the button copies the
        // field's text at the time of the click.
        JPanel panel = new JPanel(new BorderLayout());
        panel.setMaximumSize(new Dimension(2000, 24));
        JLabel label = new JLabel(EldaVan.ConnectionDialog.Localizer.format(labelText));
        label.setPreferredSize(new Dimension(80, 24));
        label.setLabelFor(field);

        ImageIcon icon = loadIcon("/resources/clipboard.png");
        // The clipboard icon is scaled to 20 by 20 pixels.
        btn.setIcon(new ImageIcon(icon.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH)));
        btn.setText("");
        // Flat button: no border, fill, focus mark or margin, so only the icon shows.
        btn.setBorderPainted(false);
        btn.setContentAreaFilled(false);
        btn.setFocusPainted(false);
        btn.setOpaque(false);
        btn.setMargin(new Insets(0,0,0,0));
        btn.getAccessibleContext().setAccessibleName(EldaVan.ConnectionDialog.Localizer.format("Copy"));
        btn.setToolTipText(EldaVan.ConnectionDialog.Localizer.format("Copy to Clipboard"));
        btn.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent ae) {
                try {
                    // Chosen at click time: the given clipboard, or the system clipboard when none
                    // was given.
                    Clipboard useClip = clipboard == null ? Toolkit.getDefaultToolkit().getSystemClipboard() : clipboard;
                    useClip.setContents(new StringSelection(field.getText()), null);
                } catch (Exception ex) {
                    showCopyError();
                }
            }
            private void showCopyError() {
                JOptionPane.showMessageDialog(panel, EldaVan.ConnectionDialog.Localizer.format("Failed to copy license information to the clipboard."));
            }
        });

        panel.add(label, BorderLayout.WEST);
        panel.add(field, BorderLayout.CENTER);

        JPanel groupBtnPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
        groupBtnPanel.add(btn);

        panel.add(groupBtnPanel, BorderLayout.EAST);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        // Starts empty with the copy button disabled.
        setFieldValue(field, btn, "");
        
        return panel;
    }

    static void setFieldValue(JTextField field, JButton btn, String value) {
        // A null value shows as empty text, and the button is enabled only when there is text to
        // copy.
        field.setText(value == null ? "" : value);
        btn.setEnabled(!StringUtils.isNullOrEmpty(value));
    }

    static void setRowVisibility(JPanel activationRow, JPanel keyRow, JPanel nodeRow, boolean needsActivation, String key, String nodeId) {
        // The activation row shows only when activation is needed; the key and node rows show only
        // when it is not needed and they have a value.
        activationRow.setVisible(needsActivation);
        keyRow.setVisible(!needsActivation && !StringUtils.isNullOrEmpty(key));
        nodeRow.setVisible(!needsActivation && !StringUtils.isNullOrEmpty(nodeId));
    }

    /**
     * Reads license details, then updates the license text, the key and node fields and which
     * buttons and rows are visible.
     */
    private void refreshLicenseStatus() {
        // One-element arrays act as output parameters that checkLicenseDetailed fills.
        String[] piInstalledKey = new String[] { "" };
        int[] piDaysLicensed = new int[] { -1 };
        String[] piLicenseText = new String[] { "" };
        boolean[] piBeta = new boolean[] { false };
        boolean[] piTrial = new boolean[] { false };

        boolean isLicensed = false;
        try {
            // On failure an error is shown and the arrays keep their defaults, so isLicensed stays
            // false and activation is offered.
            isLicensed = LicenseUtil.checkLicenseDetailed(piLicenseText, piBeta, piTrial, piDaysLicensed, piInstalledKey);
        } catch (Exception e) {
            String text = Localizer.format("Failed to read the installed License Key.\r\nError: {0}", StringUtils.exceptionMessage(e));
            JOptionPane.showMessageDialog(frame, wrapHtml(text));
        }

        String szNodeID = ProductInfo.getProperty("NodeId");

        setFieldValue(licenseKeyField, licenseKeyCopyButton, piInstalledKey[0]);
        setFieldValue(nodeIdField, nodeIdCopyButton, szNodeID);

        // Beta is checked first and overrides the licensed and trial states; 0 days shows the
        // expired text, 12 days the expiring text with 12.
        if (piBeta[0]) {
            if (piDaysLicensed[0] <= 0) {
                licenseField.setText(Localizer.format("Limited Beta Version - EXPIRED", piDaysLicensed[0]));
            }
            else {
                licenseField.setText(Localizer.format("Limited Beta Version - EXPIRING BETA [{0} DAYS LEFT]", piDaysLicensed[0]));
            }
        }
        else if (isLicensed) {
            // A licensed trial shows the remaining days; a full license shows the text returned by
            // the checker.
            if (piTrial[0]) {
                licenseField.setText(Localizer.format("Limited Trial Version - EXPIRING TRIAL [{0} DAYS LEFT]", piDaysLicensed[0]));
            }
            else {
                licenseField.setText(piLicenseText[0]);
            }
        }
        else if (piTrial[0]) {
            // A trial that is no longer licensed shows as expired.
            licenseField.setText(Localizer.format("Limited Trial Version - EXPIRED", piDaysLicensed[0]));
        }
        else {
            licenseField.setText(piLicenseText[0]);
        }

        // Activation and Buy Now stay offered while a trial is running.
        boolean needsActivation = !isLicensed || piTrial[0];
        buyButton.setVisible(needsActivation);
        // Activate Trial appears only when there is neither a license nor a trial.
        trialButton.setVisible(!isLicensed && !piTrial[0]);

        setRowVisibility(activationPanel, licenseKeyPanel, nodeIdPanel, needsActivation, piInstalledKey[0], szNodeID);
    }
    
    // stop cell editing when the focus leaves the property tables
    private void installFocusListener() {
        // Listens on the global focus manager, so every focus change in the application reaches
        // FocusEditorStopper.
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        kfm.addPropertyChangeListener("focusOwner", new ConnectionDialog.FocusEditorStopper(this));
    }
    
    /**
     * Builds a directory from the working directory: its last name with underscores turned into
     * backslashes, joined to its grandparent; /a/b/c/x_y gives /a/b joined with x\y, and a failure
     * gives an empty string.
     */
    public static String getInstallDir() {
        String sourceDir = "";
        try {
            Path currentWorkingDir = Paths.get("").toAbsolutePath();
            String dir = StringUtil.replace(currentWorkingDir.getFileName().toString(), "_", "\\");
            sourceDir = StringUtil.join(currentWorkingDir.getParent().getParent().toString(), dir);
        }
        catch (Exception e) {
            System.out.println("Get WorkingDir error: " + e.getMessage());
        }

        return sourceDir;
    }
    
    /**
     * Loads an icon from the install directory or a classpath resource; any failure, errors
     * included, is swallowed and null may be returned.
     */
    public static ImageIcon loadIcon(String targetName) {
        ImageIcon localIcon = null;
        try {
            if (useLocalResources) {
                String sourceDir = getInstallDir();
                String logoName = StringUtil.join(sourceDir, targetName);
                localIcon = new ImageIcon(logoName);
            }
            else {
                localIcon = new ImageIcon(StringUtils.getResource(targetName));
            }

            return localIcon;
        }
        catch (Exception e) {
        }
        catch (Throwable e) {
        }

        return localIcon;
    }
    
    /**
     * Supplies translated text for the English messages of this dialog; lookups match the English
     * text exactly.
     */
    static class Localizer implements EldaVan.Localizer {

        /**
         * Shared instance passed to MessageFormatter by every Localizer.format call.
         */
        public static Localizer instance = new Localizer();
        private Hashtable<String, String> translations = null;

        protected Localizer() {
            translations = new Hashtable<String, String>();
            translations.put("Failed to open connection dialog.\r\nError: {0}", "接続ダイアログを開けませんでした。\r\nError: {0}");
            translations.put("Test connection failed.\r\nError: {0}", "接続テストに失敗しました。\r\nError: {0}");
                            translations.put("Connection successful.", "接続テストに成功しました。");
                            translations.put("The connection test was canceled.", "接続テストはキャンセルされました。");
            translations.put("Failed to open help file, please open it manually.\r\n{0}", "ヘルプファイルを開けませんでした。手動で開いてください。\r\n{0}");
                            translations.put("Failed to copy the connection string to clipboard.\r\n{0}", "接続文字列をクリップボードにコピーできませんでした。\r\n{0}");
            translations.put("Unable to display the UI in a headless machine.", "ヘッドレスマシンではUI を表示できません。");
            translations.put("Failed to open hierarchy json file. \r\nError: {0}", "階層 json ファイルを開けませんでした。\r\nError: {0}");
            translations.put("This UI only supports SELECT statements. For other SQL operations, please use a different tool. Refer to the documentation for more information about the statements the driver supports.", "このUIはSELECT文のみをサポートしています。他のSQL操作については、別のツールを使用してください。ドライバーがサポートするステートメントに関する詳細は、ドキュメントを参照してください。");
            translations.put("Failed to copy license information to the clipboard.", "ライセンス情報をクリップボードにコピーできませんでした。");
            translations.put("Failed to read the installed License Key.\r\nError: {0}", "インストール済みのライセンスキーを読み取れませんでした。\r\nエラー: {0}");
            translations.put("Copy", "");
            translations.put("License Key:", "ライセンスキー:");
            translations.put("Node ID:", "");
            translations.put("This dialog is used to build and test a JDBC URL", "");
            translations.put("<html><font color='#0000A0'>'Test Connection' will test and validate the entered connection properties.<br />Click 'Copy to Clipboard' to copy the connection string for use within the application where the JDBC driver is being used.</font></html>", "<html><font color='#0000A0'>［接続テスト］は、入力された接続プロパティをテストおよび検証します。<br />JDBC ドライバーが使われているアプリケーションの接続文字列として使用する場合には、［コピー］をクリックしてご使用ください。</font></html>");
                            translations.put("Connection Properties", "接続プロパティ");
                            translations.put("Connection String", "");
            translations.put("Connection", "");
            translations.put("About", "");
                            translations.put("Test Connection", "");
            translations.put("Copy to Clipboard", "");
                            translations.put("Close", "");
                            translations.put("Help", "");
                            translations.put("Basic", "");
                            translations.put("Advanced", "");
                            translations.put("Product Information", "");
                            translations.put("Technical Resources", "テクニカルリソース");
            translations.put("License Information", "ライセンス情報");
            translations.put("Additional Information", "");
                            translations.put("Product Documentation", "");
                            translations.put("Contact Support", "サポート問合せ");
                            translations.put("Data Model", "データモデル");
                            translations.put("https://vendor.example/support/submit.aspx", "https://vendor.example/jp/support/submit.aspx");
            translations.put("Limited Trial Version - EXPIRING TRIAL [{0} DAYS LEFT]", "評価版 - トライアル期限 [残り {0}日]");
            translations.put("Limited Trial Version - EXPIRED", "評価版 - 期限切れ");
            translations.put("Limited Beta Version - EXPIRING BETA [{0} DAYS LEFT]", "ベータ版 - ベータ版期限 [残り {0}日]");
            translations.put("Limited Beta Version - EXPIRED", "ベータ版 - 期限切れ");
                            translations.put("Buy Now", "");
            translations.put("Activate", "アクティベート(A)");
                            translations.put("Activate Trial", "");
            translations.put("Activation:", "アクティベーション：");
            translations.put("License:", "ライセンス：");
                            translations.put("Name:", "");
            translations.put("Email:", "メールアドレス:");
                            translations.put("Cancel", "");
            translations.put("Please provide your name and email to install a trial license.", "試用版ライセンスをインストールするには、名前とメールアドレスを入力してください。");
                            translations.put("Trial License Activate", "試用版ライセンスの有効化");
            translations.put("Version {0}", "");
                            translations.put("Name:", "");
            translations.put("Location:", "");
                            translations.put("Java Version:", "");
                            translations.put("The Name is required.", "名前は必須です。");
            translations.put("The Email is required.", "メールアドレスは必須です。");
                            translations.put("Activated trial license failed.", "試用版ライセンスの有効化に失敗しました。");
            translations.put("Activated trial license successfully.", "試用版ライセンスが正常に有効化されました。");
                            translations.put("Error", "");
                            translations.put("Tips", "");
        }

        /**
         * Returns the translation only when key equals the language key ignoring case and a
         * translation exists; otherwise the value comes back unchanged.
         */
        @Override
        public String translate(String key, String value) {
            String result = value;
            if (key.equalsIgnoreCase(MessageFormatter.LANGUAGE)) {
                String translation = translations.get(value);
                if (translation != null)
                    result = translation;
            }
            return result;
        }
        
        /**
         * Formats the pattern with params through MessageFormatter, passing the shared instance as
         * translator.
         */
        public static String format(String pattern, Object ... params) {
            return MessageFormatter.format(instance, pattern, params);
        }
    }
    
    /**
     * Stops cell editing in a property table when keyboard focus moves outside it, so the value
     * being typed is committed when the user clicks elsewhere.
     */
    class FocusEditorStopper implements PropertyChangeListener {
        
        private ConnectionDialog owner;
        
        public FocusEditorStopper(ConnectionDialog owner) {
            this.owner = owner;
        }
        
        @Override
        public void propertyChange(PropertyChangeEvent pce) {
            
            // The new focus owner; null or an editor component leaves editing alone.
            Component vc = (Component) pce.getNewValue();
            if (vc == null || isEditorComponent(vc))
                return;
            
            // Editing stops only when the table is editing and the new focus owner is not inside
            // it.
            if (owner.basicTable != null && !isDescendantOf(vc, owner.basicTable) && owner.basicTable.isEditing()) {
                basicTable.getCellEditor().stopCellEditing();
            }
            
            if (owner.advancedTable != null && !isDescendantOf(vc, owner.advancedTable) && owner.advancedTable.isEditing()) {
                advancedTable.getCellEditor().stopCellEditing();
            }
        }
        
        private boolean isEditorComponent(Component c) {
            // Root panes and components whose name starts with MultilineEditor count as part of an
            // edit, so focus moving to them keeps the editor open.
            return c instanceof JRootPane || StringUtils.startsWith(c.getName(), "MultilineEditor", false);
        }
        
        private boolean isDescendantOf(Component descendant, Component ancestor) {
            if (descendant == null || ancestor == null) {
                return false;
            }
            
            // Walks up the parent chain; true when ancestor is the component itself or any of its
            // parents.
            for (Component c = descendant; c != null; c = c.getParent()) {
                if (ancestor == c)
                    return true;
            }
            
            return false;
        }
    }
    
    
    /**
     * A text field styled as a label that the user cannot edit but can still select text in.
     */
    class ReadOnlyField extends JTextField {
        
        public ReadOnlyField(String value) {
            super(value);
        }
        
        /**
         * Styling is applied in updateUI, which the JTextField constructor and
         * updateComponentTreeUI both call, so it survives look-and-feel changes.
         */
        @Override
        public void updateUI() {
            super.updateUI();
            setEditable(false);
            setBorder(UIManager.getBorder("Label.border"));
            setFont(UIManager.getFont("Label.font"));
            setBackground(UIManager.getColor("Label.background"));
            setForeground(UIManager.getColor("Label.foreground"));
        }
    }    
    
    
    /**
     * Wrapped, read-only text area styled as a label, used for property descriptions.
     */
    class ReadOnlyTextArea extends JTextArea {
        public ReadOnlyTextArea(String value) {
            super(value);
            // Three rows keep room for a short description even when empty.
            setRows(3);
        }
        
        @Override
        public void updateUI() {
            super.updateUI();
            setLineWrap(true);
            setWrapStyleWord(true);
            // Removing the highlighter and using a white selection with black text hides selection
            // marks.
            setHighlighter(null);
            setSelectedTextColor(Color.BLACK);
            setSelectionColor(Color.WHITE);
            setEditable(false);
            setBorder(UIManager.getBorder("Label.border"));
            setFont(UIManager.getFont("Label.font"));
            setBackground(UIManager.getColor("Label.background"));
            setForeground(UIManager.getColor("Label.foreground"));
        }
    }
}
