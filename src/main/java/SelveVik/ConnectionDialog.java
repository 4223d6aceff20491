/*
 * Builds a JDBC connection string from driver properties and lets the user test it, copy it,
 * browse the database behind it and manage the license, all in one Swing window. Property
 * definitions come from a JSON resource. Its "basic" section becomes a tree of conditional entries
 * in allEntries, and its "advanced" section becomes a flat list in allSettings. The Basic and
 * Advanced grids both edit those same entries, and each edit comes back through setCellValue,
 * which keeps the two tabs in step and redraws the displayed URL. The data-model callbacks share
 * one lazily created DriverConnector. The constructor must finish before show() is called.
 */
package SelveVik;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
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
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dialog that builds and tests a JDBC connection string.
 */
public class ConnectionDialog implements CellFilter, StatusCallback, QueryService, ActionListener, ChangeListener {
  /**
   * When true, readHierarchyJson and loadIcon read files relative to getWorkingDirectory() instead
   * of jar resources. It is static and the JSON is read inside the constructor, so it must be set
   * before a dialog is constructed.
   */
  public static boolean useLocalFiles = false;

  private JFrame frame;
  protected TreeGridTable basicTable;
  protected TreeGridTable advancedTable;
  /**
   * Entries from the JSON "basic" section at every depth. Level 1 entries are always shown; deeper
   * entries carry parentId and parentValue and are shown only when their parent currently holds
   * that value.
   */
  private final List<SettingEntry> allEntries = new ArrayList<SettingEntry>();
  /**
   * Entries from the JSON "advanced" section, all at level 1. This list feeds the Advanced grid
   * and buildConnectionString, and it is where findAdvancedSetting looks up values by property
   * name.
   */
  protected final List<SettingEntry> allSettings = new ArrayList<SettingEntry>();
  /**
   * Rebuilt by loadBasicModel on every hierarchy change. It holds only the Basic rows currently
   * visible, in the same order they were added to basicModel.
   */
  protected List<SettingEntry> basicSettings = new ArrayList<SettingEntry>();

  protected JTabbedPane tabbedPane;
  protected ParameterTreeModel basicModel, advancedModel;

  protected JPanel basicPanel;

  protected JPanel topPanel;
  protected JPanel middlePanel;

  private JScrollPane basicScrollPane;
  protected JButton testButton;
  private JButton copyButton;
  protected JButton closeButton;
  protected JButton helpButton;

  private JLabel titleLabel;
  private ReadOnlyTextArea descriptionArea;
  private JTextArea connectionStringArea;

  private ReadOnlyTextField licenseLabel;
  private JButton buyButton;
  private JButton activateButton;
  private JButton trialButton;
  private JLabel activationLabel;
  private JTextField productKeyField;

  private JPanel connectionStringPanel;
  private ObjectExplorerPanel dataModelPanel;

  protected Color background = new Color(240, 240, 240);

  private String initialConnectionString;
  /**
   * Written by the background test thread: the unmasked display URL followed by any persisted
   * driver properties. reportTestSuccess copies it to the clipboard.
   */
  private String connectionString;
  /**
   * A String.format pattern built by parseJdbcUrlPattern with one %s per placeholder.
   * jdbcUrlFormatKeys holds the property names for those slots in the same order. Both stay null
   * when no URL pattern is configured.
   */
  private String jdbcUrlFormat = null;
  private String[] jdbcUrlFormatKeys = null;

  /**
   * Created on first use by getConnector and shared by the data-model callbacks and the license
   * methods. disconnect closes it but keeps the instance.
   */
  private DriverConnector connector;

  /**
   * testThread, testCanceled and testException are set by the test thread and by the Cancel
   * button, and read by testConnection once the modal progress dialog has closed.
   */
  private Thread testThread;
  private boolean testCanceled = false;
  private Exception testException;

  public ConnectionDialog(String language) {
    this(language, null);
  }

  /**
   * On a headless machine it prints a message and returns before any field is set. Otherwise
   * buildMainPanels runs first because it creates the labels and buttons that updateLicenseStatus
   * toggles. Any failure during setup is reported in a message box instead of being thrown.
   */
  public ConnectionDialog(String language, String initialSettings) {
    if (GraphicsEnvironment.isHeadless()) {
      System.out.println(TranslationBundle.translate("Unable to display the UI in a headless machine."));
      return;
    }

    this.initialConnectionString = initialSettings;

    try {
      // Only "en" and "jp" are accepted, compared without case. Any other code, such as "fr", or
      // null falls back to "en".
      if (!StringUtil.equalsIgnoreCase("en", language) && !StringUtil.equalsIgnoreCase("jp", language)) {
        language = "en";
      }

      MessageFormatter.setLanguage(language);

      buildMainPanels();
      parseJdbcUrlPattern();
      updateLicenseStatus();
      registerFocusListener();

    } catch (Exception ex) {
      JOptionPane.showMessageDialog((frame != null) ? frame : null,
          toHtml(TranslationBundle.translate("Failed to open connection dialog.\r\nError: {0}",
              StringUtil.getMessage(ex))));
    }
  }

  /**
   * The system look and feel is applied only here, after every component already exists.
   * updateComponentTreeUI makes those components pick it up. The position is worked out from the
   * preferred size before pack: on a 1920x1080 screen with the 720x600 preferred size, the frame
   * lands at (600, 240).
   */
  public void show() {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception ex) {
      System.out.println(StringUtil.getMessage(ex));
    }

    try {
      SwingUtilities.updateComponentTreeUI(frame);
      Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension frameSize = frame.getPreferredSize();
      frame.setLocation((dim.width - frameSize.width) / 2, (dim.height - frameSize.height) / 2);

      frame.pack();
      frame.setVisible(true);
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(frame,
          toHtml(TranslationBundle.translate("Failed to open connection dialog.\r\nError: {0}",
              StringUtil.getMessage(ex))));
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == testButton) {
      testConnection();
    } else if (e.getSource() == copyButton) {
      copyConnectionString();
    } else if (e.getSource() == helpButton) {
      openHelp();
    } else if (e.getSource() == closeButton) {
      exitApplication();
    }
  }

  @Override
  public void setCellValue(String name, String val) {
    updateBasicValue(name, val);

    if (!BuildInfo.debugFlag) {
      SettingEntry basicSetting = findBasicSetting(name);
      if (basicSetting != null) {
        // The comparison ignores case. Changing "abc" to "ABC" therefore returns here, after the
        // advanced value has been updated but before the URL display and the data model are
        // refreshed.
        if (StringUtil.equalsIgnoreCase(basicSetting.getValue(), val)) {
          return;
        }

        basicSetting.setValue(val);
        int modelIndex = this.basicModel.indexOfName(name);
        if (modelIndex > -1) {
          this.basicTable.setRecord(modelIndex, val);
        }
      }

      // Index 0 is the Basic tab. An edit made there is mirrored into the Advanced model, and an
      // edit made on the Advanced tab is mirrored into the Basic model, so both show the same
      // value.
      if (tabbedPane.getSelectedIndex() == 0) {
        int modelIndex = this.advancedModel.indexOfName(name);
        if (modelIndex > -1) {
          advancedModel.setValueAt(modelIndex, val);
        }
      } else {
        int modelIndex = this.basicModel.indexOfName(name);
        if (modelIndex > -1) {
          basicModel.setValueAt(modelIndex, val);
        }
      }

      // loadBasicModel receives the setting's name, not its property name, because findChildrenOf
      // matches on name. setBasicModel then installs a brand new table. The loop pushes every
      // visible Basic value back into allSettings and the Advanced grid, so children that just
      // appeared carry their values over.
      if (basicSetting != null && basicSetting.hasChildren) {
        loadBasicModel(basicSetting.name, val);
        setBasicModel(this.basicModel);

        for (SettingEntry setting : basicSettings) {
          updateBasicValue(setting.propertyName, setting.getValue());
        }
      }
    }
    if (connectionStringArea != null) {
      connectionStringArea.setText(formatConnectionString(true));
    }

    // Closing the connector here matters: getConnector only applies a new connection string while
    // no connection is open.
    refreshDataModel();
  }

  @Override
  public void onEvent(boolean isError, String text) {
    if (isError) {
      titleLabel.setText(text);
      descriptionArea.setText("");
    } else {
      SettingEntry selItem = findAdvancedSetting(text);
      String title = (selItem != null) ? selItem.propertyName : text;
      String desc = (selItem != null) ? selItem.description : "";

      titleLabel.setText(title);
      descriptionArea.setText(desc);
    }
  }

  @Override
  public void stateChanged(ChangeEvent e) {
    JTabbedPane sourceTabbedPane = (JTabbedPane) e.getSource();
    String title = sourceTabbedPane.getTitleAt(sourceTabbedPane.getSelectedIndex());

    if (StringUtil.equalsIgnoreCase(title, TranslationBundle.translate("Basic"))
        || StringUtil.equalsIgnoreCase(title, TranslationBundle.translate("Advanced"))) {
      // Index 1 is the Advanced tab. This only holds while the Basic tab exists, which is when
      // BuildInfo.debugFlag is false; that is also the only case in which this listener is
      // registered on tabbedPane.
      if (tabbedPane.getSelectedIndex() == 1) { // advanced tab
        String selValue = titleLabel.getText();
        int modelIndex = advancedModel.indexOfName(selValue);
        if (modelIndex > -1) {
          advancedTable.selectRow(modelIndex);
        }
      } else { // basic tab
        if (basicSettings.size() > 0) {
          String selValue = titleLabel.getText();
          SettingEntry selItem = findBasicSetting(selValue);
          // The property shown in the title is not one of the visible Basic rows, so the
          // description falls back to the first Basic setting.
          if (selItem == null) {
            basicTable.selectRow(1);
            titleLabel.setText(basicSettings.get(0).propertyName);
            descriptionArea.setText(basicSettings.get(0).description);
          } else {
            int modelIndex = basicModel.indexOfName(selValue);
            if (modelIndex > -1) {
              basicTable.selectRow(modelIndex);
            }
          }
        }
      }
    } else if (StringUtil.equalsIgnoreCase(title, TranslationBundle.translate("Data Model"))) {
      // Permissions are refreshed every time the Data Model tab is opened, because settings may
      // have changed since the last visit.
      loadDataModelState();
      dataModelPanel.hideViewsTab();
    } else if (StringUtil.equalsIgnoreCase(title, TranslationBundle.translate("About"))) {
      // The license text is re-read each time the About tab is selected, so an activation done
      // elsewhere shows up.
      updateLicenseStatus();
    }
  }

  @Override
  public void loadTables(ItemGroup tablesNode) {
    List<DataModelItem> list = new ArrayList<DataModelItem>();

    try {
      DriverConnector con = this.getConnector();
      if (con.getError() != null) {
        throw con.getError();
      }

      for (String[] values : con.getTables()) {
        if (values.length >= 5) {
          TableInfo entry = new TableInfo(values[0], values[1], values[2], values[3], values[4]);
          list.add(entry);
        }
      }

      tablesNode.setItems(list);
    } catch (Exception e) {
      tablesNode.setError(e.getMessage());
    }
  }

  @Override
  public void loadTableColumns(TableInfo tableNode) {
    String catalog = tableNode.getCatalogName();
    String schema = tableNode.getSchemaName();
    String table = tableNode.getName();

    List<ColumnSummary> list = new ArrayList<ColumnSummary>();

    try {
      for (String[] values : this.getConnector().getColumns(catalog, schema, table)) {
        ColumnSummary entry = new ColumnSummary(values[0], values[1], values[2], values[3], values[4], values[5]);
        list.add(entry);
      }

      tableNode.setColumns(list);
    } catch (Exception e) {
      tableNode.setError(e.getMessage());
    }
  }

  @Override
  public void loadViews(ItemGroup viewsNode) {
    List<DataModelItem> views = new ArrayList<DataModelItem>();
    try {
      DriverConnector con = this.getConnector();
      if (con.getError() != null) {
        throw con.getError();
      }

      for (String[] values : con.getViews()) {
        if (values.length >= 3) {
          ViewInfo entry = new ViewInfo(values[0], values[1], values[2]);
          views.add(entry);
        }
      }

      viewsNode.setItems(views);
    } catch (Exception e) {
      viewsNode.setError(e.getMessage());
    }
  }

  @Override
  public void loadViewColumns(ViewInfo node) {
    String catalog = node.getCatalogName();
    String schema = node.getSchemaName();
    String table = node.getName();

    List<ColumnSummary> list = new ArrayList<ColumnSummary>();

    try {
      for (String[] values : this.getConnector().getColumns(catalog, schema, table)) {
        ColumnSummary entry = new ColumnSummary(values[0], values[1], values[2], values[3], values[4], values[5]);
        list.add(entry);
      }

      node.setColumns(list);
    } catch (Exception e) {
      node.setError(e.getMessage());
    }
  }

  @Override
  public void createTable(ObjectDefinition proceduresNode) {
    final TableSchemaDialog procedureDialog = new TableSchemaDialog(frame);
    procedureDialog.setSchemaSource(new ChangeHandler() {
      @Override
      public void handle(ParamRecord data) {
        List<StringPair3> inputParams = new ArrayList<StringPair3>();
        // The parameter map is turned into an ordered list of pairs in the map's key iteration
        // order; that list is what execute receives.
        for (String key : data.getParams().keySet()) {
          inputParams.add(new StringPair3(key, data.getParams().get(key)));
        }

        DriverConnector con = getConnector();
        try {
          con.execute(data.getName(), inputParams);
          con.commit();
          data.setFlag(true);

          proceduresNode.setEnabled(true);
        } catch (Exception e) {
          data.setFlag(false);
          data.setTitle(e.getMessage());

          proceduresNode.setEnabled(false);
        }
      }
    });

    try {
      boolean showDialog = false;

      DriverConnector con = this.getConnector();
      // Null entries, and entries ProcedureMetadata cannot build, are skipped. The dialog opens only
      // if at least one procedure is left, and failures are not reported.
      for (HashMap[] values : con.getProcedures()) {
        if (values != null) {
          ProcedureMetadata entry = ProcedureMetadata.fromMaps(values);
          if (entry == null) {
            continue;
          }

          showDialog = true;
          procedureDialog.addProcedure(entry);
        }
      }

      if (showDialog) {
        procedureDialog.showDialog();
      }
    } catch (Exception e1) {
    }
  }

  @Override
  public void createView(ObjectDefinition actionNode) {
    CreateViewDialog dialog = new CreateViewDialog(frame);
    dialog.setCallback(new CreateViewCallback() {
      @Override
      public void accept(CreateViewRequest listNode) {
        String name = listNode.getLabel();
        String text = listNode.getValue();

        DriverConnector con = getConnector();
        try {
          con.createItem(name, text);
          listNode.setEnabled(true);

          actionNode.setEnabled(true);
        } catch (Exception e) {
          listNode.setAlias(e.getMessage());
          listNode.setEnabled(false);

          actionNode.setEnabled(false);
        }
      }
    });
    dialog.open();
  }

  @Override
  public String getTableQuery(TableInfo tableNode) {
    String quote = Settings.instance.getString(DriverProperty.IdentifierOpenQuote, "\"");
    String quoteClose = Settings.instance.getString(DriverProperty.IdentifierCloseQuote, "\"");

    StringBuilder sb = new StringBuilder();
    sb.append("SELECT * FROM ");
    if (!StringUtil.isEmpty((tableNode).getCatalogName())) {
      sb.append(quote).append(tableNode.getCatalogName()).append(quoteClose).append(".");
    }
    if (!StringUtil.isEmpty(tableNode.getSchemaName())) {
      sb.append(quote).append(tableNode.getSchemaName()).append(quoteClose).append(".");
    }
    sb.append(quote).append(tableNode.getName()).append(quoteClose);

    return sb.toString();
  }

  @Override
  public void executeQuery(QueryRequest queryResultNode) {
    String query = queryResultNode.getQuery();
    int maxRows = queryResultNode.getMaxRows();

    List<ColumnSummary> columns = new ArrayList<ColumnSummary>();
    List<ObjectArrayHolder> rows = new ArrayList<ObjectArrayHolder>();
    ResultRowCursor rs = null;
    try {
      DriverConnector con = this.getConnector();
      String limitedQuery = this.limitQuery(con.getConnection(), query, maxRows);
      rs = con.executeQuery(limitedQuery);

      ColumnDescriptor[] meta = rs.getColumns();
      for (int i = 0; i < meta.length; i++) {
        ColumnSummary column = new ColumnSummary(
            meta[i].getName(),
            meta[i].getTypeName(),
            meta[i].getSize() + "",
            meta[i].getPrecision() + "",
            meta[i].getScale() + "",
            meta[i].getDescription());
        columns.add(column);
      }

      // rs.isAfterLast() is the cursor's step to the next row. It is called
      // before the limit check, so one extra row may be fetched but is never added. Every value is
      // read as VARCHAR.
      for (int i = 0; rs.isAfterLast() && i < maxRows; i++) {
        Object[] values = new Object[meta.length];
        for (int j = 0; j < meta.length; j++) {
          values[j] = rs.getValueAt(j, Types.VARCHAR);
        }
        rows.add(new ObjectArrayHolder(values));
      }
    } catch (Exception e) {
      queryResultNode.setError(e.getMessage());
    } finally {
      // Rows and columns are set in finally, so after an error the node still receives whatever
      // was collected before it, next to the error message.
      queryResultNode.setRows(rows);
      queryResultNode.setColumns(columns);
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Clears what the explorer has loaded and closes the shared connection, so the next expansion
   * rebuilds with the current connection string.
   */
  protected void refreshDataModel() {
    dataModelPanel.resetLoaded();
    disconnect();
  }

  /**
   * A SELECT is wrapped as a nested source aliased "q", gets a NotNullCriteria entry and a numeric
   * limit, and is regenerated either by the connection's dialect or by the default generator. For
   * example, a limit of 100 yields SQL that selects from the original query as q, with 100 as its
   * limit. A statement that parses but is not a SELECT is rejected. A statement that fails to
   * parse is thrown only when no dialect is in use; with a dialect, it is returned unchanged for
   * the driver to try.
   */
  private String limitQuery(DriverConnection con, String query, int limit) throws Exception {
    SqlNodeVisitor sqlteContext = con.getInfo();
    SqlStatement sql = SqlStatement.parse(query, sqlteContext);

    if (sql.asSelect() != null) {
      SelectQuery select = new SelectQuery(sqlteContext);
      select.setRoot(TableSource.nestedQueryBuilder(sql.asSelect()).setAlias("q").build());

      CloneableList<NamedTypeBase> entries = new CloneableList<NamedTypeBase>();
      entries.add(new NotNullCriteria());
      select.attachEntries(entries);

      NamedValueRef top = new NamedValueRef(ValueType.NUMBER, limit + "");
      select.setLimit(top);

      DatabaseDriver sqlgen;
      if (con.usesDialect()) {
        sqlgen = DatabaseDriver.create(sqlteContext);
      } else {
        sqlgen = DatabaseDriver.createDefault();
      }

      sqlgen.generate(select);
      query = sqlgen.getGeneratedSql();
    } else {
      if (sql.getError() == null) {
        throw new Exception(TranslationBundle.translate("This UI only supports SELECT statements. For other SQL operations, please use a different tool. Refer to the documentation for more information about the statements the driver supports."));
      }
      if (!con.usesDialect()) {
        throw sql.getError();
      }
    }

    return query;
  }

  /**
   * An open connection is reused even if the settings have changed since it was opened. Only when
   * there is no connection, or it is closed, is the connection string rebuilt from allSettings.
   */
  private DriverConnector getConnector() {
    if (this.connector == null) {
      this.connector = new DriverConnector();
    }

    if (this.connector.getConnection() == null || !this.connector.getConnection().isOpen()) {
      String connectionString = this.buildConnectionString();
      this.connector.setConnectionString(connectionString);
    }
    return this.connector;
  }

  /**
   * Closes the connection but keeps the connector, so getConnector applies a fresh connection
   * string on its next call.
   */
  private void disconnect() {
    if (connector != null) {
      this.connector.close();
    }
  }

  /**
   * Whether views can be used comes from getModelInfo. Defining tables and defining views are both
   * switched by the single isModelEditable answer.
   */
  private void loadDataModelState() {
    DriverConnector con = this.getConnector();
    dataModelPanel.permissions.canUseViews = con.getModelInfo();
    if (con.isModelEditable()) {
      dataModelPanel.permissions.canDefineTable = true;
      dataModelPanel.permissions.canDefineView = true;
    } else {
      dataModelPanel.permissions.canDefineTable = false;
      dataModelPanel.permissions.canDefineView = false;
    }
  }

  /**
   * Writes to the advanced entry with the same property name and to the Advanced grid; the Basic
   * entry is updated separately by the caller. A property missing from allSettings is ignored.
   */
  private void updateBasicValue(String name, String val) {
    SettingEntry selItem = findAdvancedSetting(name); // use find advanced to retrieve value from all settings
    if (selItem != null) {
      selItem.setValue(val);
      updateAdvancedValue(name, val);
    }
  }

  protected void updateAdvancedValue(String name, Object val) {
    int modelIndex = advancedModel.indexOfName(name);
    if (modelIndex > -1) {
      this.advancedTable.setRecord(modelIndex, val);
    }
  }

  /**
   * Returns, in allEntries order, the entries at the given level whose parentId and parentValue
   * both match, ignoring case. For example, with parent id P, value "OAuth" and level 2, it
   * returns the entries declared under the "OAuth" rule of P.
   */
  private List<SettingEntry> findMatching(String parent, String val, int hierarchy) {
    List<SettingEntry> list = new ArrayList<SettingEntry>();

    for (SettingEntry s : allEntries) {
      if (s.level == hierarchy) {
        if (StringUtil.equalsIgnoreCase(s.parentId, parent)
            && StringUtil.equalsIgnoreCase(s.parentValue, val)) {
          list.add(s);
        }
      }
    }

    return list;
  }

  /**
   * Assembly order matters. The JSON is parsed before any tab is built, the buttons exist before
   * buildConnectionStringPanel places them, and that method creates basicPanel before it is added
   * as the first window tab. The frame is created last, so frame is still null during the earlier
   * steps.
   */
  private void buildMainPanels() {
    this.topPanel = buildHeaderPanel();
    this.middlePanel = new JPanel(new BorderLayout());
    this.middlePanel.setBorder(
        BorderFactory.createTitledBorder(TranslationBundle.translate("Connection Properties")));
    this.middlePanel.setBackground(this.background);

    this.tabbedPane = new JTabbedPane();
    // Fills allEntries and allSettings; the Basic and Advanced tabs below are built from those
    // lists.
    loadHierarchyJson();

    // With BuildInfo.debugFlag set there is no Basic tab and tabbedPane has no change listener;
    // setCellValue skips its Basic syncing under the same flag.
    if (!BuildInfo.debugFlag) {
      buildBasicTab();
      buildAdvancedTab();
      this.tabbedPane.addChangeListener(this);
    } else {
      buildAdvancedTab();
    }
    middlePanel.add(this.tabbedPane);

    JPanel descriptionPanel = new JPanel(new BorderLayout());
    String title = "";
    String label = "";
    // The description starts on the first advanced setting, titled with its display name and not
    // its property name.
    if (allSettings.size() > 0) {
      SettingEntry selItem = allSettings.get(0);
      title = selItem.name;
      label = selItem.description;
    }
    this.titleLabel = new JLabel();
    Font font = new JLabel().getFont();
    this.titleLabel.setFont(font.deriveFont(font.getStyle() | Font.BOLD));
    this.titleLabel.setText(title);

    descriptionPanel.setBorder(new EmptyBorder(4, 2, 4, 2));
    descriptionPanel.add(titleLabel, BorderLayout.NORTH);

    this.descriptionArea = new ReadOnlyTextArea("");
    this.descriptionArea.setText(label);
    descriptionPanel.add(this.descriptionArea);

    middlePanel.add(descriptionPanel, BorderLayout.SOUTH);

    // These buttons must exist before buildConnectionStringPanel, which adds the test, close and
    // help buttons to its own panels.
    closeButton = new JButton(TranslationBundle.translate("Close"));
    closeButton.addActionListener(this);
    closeButton.setPreferredSize(new Dimension(75, 25));
    closeButton.setMnemonic('C');
    helpButton = new JButton(TranslationBundle.translate("Help"));
    helpButton.addActionListener(this);
    helpButton.setPreferredSize(new Dimension(75, 25));
    helpButton.setMnemonic('H');
    testButton = new JButton(TranslationBundle.translate("Test Connection"));
    testButton.addActionListener(this);
    testButton.setPreferredSize(new Dimension(120, 25));
    testButton.setMnemonic('T');

    buildConnectionStringPanel();

    JPanel productInfoPanel = new JPanel();
    productInfoPanel.setBorder(BorderFactory.createTitledBorder(TranslationBundle.translate("Product Information")));
    productInfoPanel.setLayout(new BoxLayout(productInfoPanel, BoxLayout.Y_AXIS));

    JPanel productsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    JLabel productName = new JLabel();
    productName.setText(getProductName());
    productsPanel.add(productName);
    productInfoPanel.add(productsPanel);

    JPanel versionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    JLabel versionLabel = new JLabel();
    versionLabel.setText(TranslationBundle.translate("Version {0}", BuildInfo.getProperty("Version")));
    versionPanel.add(versionLabel);
    productInfoPanel.add(versionPanel);

    JPanel copyrightsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    JLabel copyrightLabel = new JLabel();
    copyrightLabel.setText("<html>" + BuildInfo.copyrightHolder + " - </html>");
    copyrightsPanel.add(copyrightLabel);

    JLabel urlLabel = new JLabel();
    urlLabel.setText("<html><a href=\"\">" + BuildInfo.website + "</a></html>");
    urlLabel.setBorder(new EmptyBorder(1, 1, 1, 1));
    urlLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    urlLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
          try {
            Desktop.getDesktop().browse(new URI(BuildInfo.website));
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }
    });

    copyrightsPanel.add(urlLabel);
    productInfoPanel.add(copyrightsPanel);

    JPanel rightsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    JLabel rightsLabel = new JLabel();
    rightsPanel.setPreferredSize(new Dimension(420, 24));
    rightsLabel.setText(BuildInfo.rightsNotice);
    rightsPanel.add(rightsLabel);
    productInfoPanel.add(rightsPanel);

    JPanel infoPanel = new JPanel(new BorderLayout());
    infoPanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder(TranslationBundle.translate("Additional Information")),
        BorderFactory.createEmptyBorder(0, 6, 0, 0)
    ));
    infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));

    JPanel productPanel = new JPanel(new BorderLayout());
    productPanel.setMaximumSize(new Dimension(2000, 24));
    JLabel productLabel = new JLabel(TranslationBundle.translate("Name:"));
    productLabel.setPreferredSize(new Dimension(80, 24));
    productPanel.add(productLabel, BorderLayout.WEST);
    productPanel.add(new ReadOnlyTextField(BuildInfo.jarName), BorderLayout.CENTER);
    infoPanel.add(productPanel);

    JPanel directoryPanel = new JPanel(new BorderLayout());
    directoryPanel.setMaximumSize(new Dimension(2000, 24));
    JLabel directoryLabel = new JLabel(TranslationBundle.translate("Location:"));
    directoryLabel.setPreferredSize(new Dimension(80, 24));
    directoryPanel.add(directoryLabel, BorderLayout.WEST);

    // URL-decoding turns escapes such as %20 back into spaces for display. If decoding fails, the
    // undecoded path is shown.
    String dllLocation = StringUtil.resolvePath(BuildInfo.getProperty("Location"), "");
    try {
      dllLocation = StringUtil.urlDecode(dllLocation);
    } catch (CodedException2 ignore1) {
    }
    directoryPanel.add(new ReadOnlyTextField(dllLocation), BorderLayout.CENTER);
    infoPanel.add(directoryPanel);

    JPanel versionPanel2 = new JPanel(new BorderLayout());
    versionPanel2.setMaximumSize(new Dimension(2000, 24));
    JLabel versionLabel2 = new JLabel(TranslationBundle.translate("Java Version:"));
    versionLabel2.setPreferredSize(new Dimension(80, 24));
    versionPanel2.add(versionLabel2, BorderLayout.WEST);
    versionPanel2.add(new ReadOnlyTextField(BuildInfo.getProperty("Environment")), BorderLayout.CENTER);
    infoPanel.add(versionPanel2);

    JPanel licensePanel = new JPanel(new BorderLayout());
    licensePanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder(TranslationBundle.translate("License Information")),
        BorderFactory.createEmptyBorder(0, 6, 0, 0)
    ));
    licensePanel.setLayout(new BoxLayout(licensePanel, BoxLayout.Y_AXIS));

    JPanel licensePanel2 = new JPanel(new BorderLayout());
    licensePanel2.setMaximumSize(new Dimension(2000, 24));
    // This label sits in licensePanel2. The field is reassigned below, so after this method it no
    // longer refers to this label.
    this.activationLabel = new JLabel(TranslationBundle.translate("License:"));
    this.activationLabel.setPreferredSize(new Dimension(80, 24));
    licensePanel2.add(this.activationLabel, BorderLayout.WEST);
    this.licenseLabel = new ReadOnlyTextField("");

    JPanel buyJPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
    buyJPanel.setPreferredSize(new Dimension(270, 24));
    buyButton = new JButton(TranslationBundle.translate("Buy Now"));
    buyButton.setPreferredSize(new Dimension(130, 24));
    buyButton.setMnemonic('B');
    buyButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
          try {
            // The order page is opened in the default browser, and its path includes
            // BuildInfo.protocol. Nothing happens when browsing is not supported, and failures are
            // only printed.
            String buyValue = String.format("https://%s/drivers/%s/order/%s/", "www.vendor.example",
                "BXRM-V",
                BuildInfo.protocol);
            Desktop.getDesktop().browse(new URI(buyValue));
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }
    });
    buyJPanel.add(buyButton, BorderLayout.WEST);

    licensePanel2.add(licenseLabel, BorderLayout.CENTER);
    licensePanel2.add(buyJPanel, BorderLayout.EAST);

    // Activation panel
    JPanel activationPanel = new JPanel(new BorderLayout());
    activationPanel.setMaximumSize(new Dimension(2000, 24));
    // From here on activationLabel refers to the Activation row's label, which is the one
    // updateLicenseStatus shows and hides.
    this.activationLabel = new JLabel(TranslationBundle.translate("Activation:"));
    this.activationLabel.setPreferredSize(new Dimension(80, 24));
    this.productKeyField = new JTextField();
    // Pressing the mnemonic moves focus to productKeyField, because the label is registered as
    // that field's label.
    this.activationLabel.setDisplayedMnemonic('C');
    this.activationLabel.setLabelFor(this.productKeyField);

    this.activateButton = new JButton(TranslationBundle.translate("Activate"));
    this.activateButton.setPreferredSize(new Dimension(130, 24));
    this.activateButton.setMnemonic('A');
    this.activateButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        activateProduct();
      }
    });
    this.trialButton = new JButton(TranslationBundle.translate("Activate Trial"));
    this.trialButton.setPreferredSize(new Dimension(130, 24));
    this.trialButton.setMnemonic('T');
    this.trialButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        TrialLicenseDialog dlg = new TrialLicenseDialog(frame);
        // The trial dialog hands its request to installTrialLicense, which marks the request
        // failed when installation does not succeed.
        dlg.setListener((arg) -> installTrialLicense(arg));
        dlg.setVisible(true);
      }
    });

    activationPanel.add(this.activationLabel, BorderLayout.WEST);
    activationPanel.add(this.productKeyField, BorderLayout.CENTER);

    JPanel buttonActivatePanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
    buttonActivatePanel.setPreferredSize(new Dimension(270, 24));
    buttonActivatePanel.add(this.activateButton, BorderLayout.WEST);
    buttonActivatePanel.add(this.trialButton, BorderLayout.CENTER);

    activationPanel.add(buttonActivatePanel, BorderLayout.EAST);

    licensePanel2.setAlignmentX(Component.LEFT_ALIGNMENT);
    activationPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

    licensePanel.add(licensePanel2);
    licensePanel.add(activationPanel);

    JPanel technicalPanel = new JPanel();
    technicalPanel.setBorder(BorderFactory.createTitledBorder(TranslationBundle.translate("Technical Resources")));
    technicalPanel.setLayout(new BoxLayout(technicalPanel, BoxLayout.Y_AXIS));

    JPanel technicalPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
    JLabel licenseWebsiteLabel = new JLabel();
    licenseWebsiteLabel.setText("<html><a href=\"\">" + TranslationBundle.translate("Product Documentation") + "</a></html>");
    licenseWebsiteLabel.setBorder(new EmptyBorder(1, 1, 1, 1));
    licenseWebsiteLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    licenseWebsiteLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        openHelp();
      }
    });
    technicalPanel2.add(licenseWebsiteLabel);
    technicalPanel.add(technicalPanel2);

    JPanel supportPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
    JLabel supportentaiInforLabel = new JLabel();
    supportentaiInforLabel.setText("<html><a href=\"\">" + TranslationBundle.translate("Contact Support") + "</a></html>");
    supportentaiInforLabel.setBorder(new EmptyBorder(1, 1, 1, 1));
    supportentaiInforLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    supportentaiInforLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
          try {
            // The support address goes through translate, so the Japanese locale opens its own
            // support page.
            Desktop.getDesktop().browse(new URI(TranslationBundle.translate("https://support.vendor.example/support/submit.aspx")));
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }
    });
    supportPanel2.add(supportentaiInforLabel);
    technicalPanel.add(supportPanel2);

    JPanel aboutPanel = new JPanel();
    aboutPanel.setLayout(new BoxLayout(aboutPanel, BoxLayout.Y_AXIS));
    productInfoPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    infoPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    licensePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    technicalPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

    // BoxLayout ignores the NORTH constraint; the panels simply stack top to bottom in the order
    // they are added.
    aboutPanel.add(productInfoPanel, BorderLayout.NORTH);
    aboutPanel.add(infoPanel, BorderLayout.NORTH);
    aboutPanel.add(licensePanel, BorderLayout.NORTH);
    aboutPanel.add(technicalPanel, BorderLayout.NORTH);

    JPanel emptyPanel = new JPanel(new BorderLayout());
    emptyPanel.add(new JLabel(" "), BorderLayout.CENTER);
    emptyPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    // An empty label below the four sections takes up the remaining vertical space.
    aboutPanel.add(emptyPanel, BorderLayout.CENTER);

    JPanel basicPanel2 = new JPanel(new BorderLayout());
    basicPanel2.setBorder(new EmptyBorder(16, 16, 0, 16));
    // The 0 is a position index, not a constraint. With no constraint, BorderLayout puts
    // aboutPanel in the center.
    basicPanel2.add(aboutPanel, 0);

    JTabbedPane configPanel = new JTabbedPane();
    // An alpha of 0 makes the tab focus indicator fully transparent for tabbed-pane UIs installed
    // after this point, including those reinstalled by updateComponentTreeUI in show().
    UIManager.put("TabbedPane.focus", new Color(0, 0, 0, 0));
    configPanel.addTab(getDialogTitle(), null, basicPanel);

    this.dataModelPanel = new ObjectExplorerPanel();
    this.dataModelPanel.setService(this);
    configPanel.addTab(TranslationBundle.translate("Data Model"), null, this.dataModelPanel);

    configPanel.addTab(TranslationBundle.translate("About"), null, basicPanel2);
    // The same listener as the inner pane; stateChanged tells the window tabs apart by title.
    configPanel.addChangeListener(this);

    frame = new JFrame();
    frame.setMinimumSize(new Dimension(570, 600));
    frame.setPreferredSize(new Dimension(720, 600));
    frame.setTitle(getProductName());
    ImageIcon icon = loadIcon("/resources/cdatalogo.png");
    if (icon != null) {
      frame.setIconImage(icon.getImage());
    }
    frame.getContentPane().setLayout(new BorderLayout());
    frame.getContentPane().add(configPanel);
    // Closing the window ends the JVM, just like the Close button.
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        System.exit(0);
      }
    });
  }

  /**
   * A protected hook for the banner above the property tabs.
   */
  protected JPanel buildHeaderPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBackground(background);
    panel.setBorder(BorderFactory.createTitledBorder(TranslationBundle.translate("This dialog is used to build and test a JDBC URL")));

    JLabel noteLabel = new JLabel(TranslationBundle.translate("<html><font color='#0000A0'>'Test Connection' will test and validate the entered connection properties.<br />Click 'Copy to Clipboard' to copy the connection string for use within the application where the JDBC driver is being used.</font></html>"));
    noteLabel.setBorder(new EmptyBorder(4, 4, 4, 4));
    panel.add(noteLabel, BorderLayout.NORTH);

    return panel;
  }

  /**
   * A protected hook for the first window tab's title.
   */
  protected String getDialogTitle() {
    return TranslationBundle.translate("Connection");
  }

  /**
   * A protected hook; the product name is also the window title and appears in the About tab.
   */
  protected String getProductName() {
    return BuildInfo.getProperty("Product");
  }

  /**
   * A product key is required. The connector is switched to config-only mode with a connection
   * string that avoids opening a transport, then SYS_ACTIVATELICENSE writes the license file into
   * the temp directory. The file is copied into a dot-folder under the user's home directory, or
   * into the directory of the connector's class if that fails. finally restores the connector and
   * deletes the temp file whatever the outcome.
   */
  protected void activateProduct() {
    if (StringUtil.isEmpty(this.productKeyField.getText())) {
      JOptionPane.showMessageDialog(frame, "The product key is required.", "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }

    String tmpPath = PathUtils.getTempDir();
    String userPath = StringUtil.getSystemProperty("user.home", null);
    Class connectorClass = getConnector().getClass();
    // The directory comes from the URL of the connector class's own .class resource, with the jar
    // prefix removed by StringUtil.stripJarPrefix.
    String jarPath = StringUtil.stripJarPrefix(connectorClass.getResource("/" + connectorClass.getName().replace('.', '/') + ".class").getPath());
    String licenseName = BuildInfo.namespace + ".lic";
    String tmpFile = StringUtil.resolvePath(tmpPath, licenseName);
    String instPath = StringUtil.resolvePath(userPath, ".CData");
    String instFile = StringUtil.resolvePath(instPath, licenseName);
    String jarFile = StringUtil.resolvePath(jarPath, licenseName);

    try {
      List<StringPair3> configs = new ArrayList<StringPair3>();
      configs.add(new StringPair3("ProductKey", this.productKeyField.getText()));
      configs.add(new StringPair3("FileLocation", tmpPath));
      String errorMessage = "";

      // this.connector is used directly here; the getConnector() call above is what guarantees it
      // exists.
      this.connector.setConfigOnly(true);
      this.connector.setConnectionString("other=TransportConnectOnOpen=false;DriverConfigOnly=true;");
      // A false result is treated as a failure with a generic message, because no other detail is
      // returned.
      if (!this.connector.execute("SYS_ACTIVATELICENSE", configs)) {
        throw new Exception("Unknown Exception");
      }

      try {
        // first try: user home
        String parentPath = StringUtil.getParentPath(instFile);
        if (!StringUtil.exists(parentPath)) {
          StringUtil.createDirectory(parentPath);
        }
        StringUtil.copyFile(tmpFile, instFile, true);
        updateLicenseStatus();
      } catch (Exception ex) {
        String msg = String.format("Error2: install into user home failed, %s\n",
            ex.getMessage());
        errorMessage += msg;

        // second try: driver path
        try {
          StringUtil.copyFile(tmpFile, jarFile, true);
          updateLicenseStatus();
        } catch (Exception exDriver) {
          msg = String.format("Error3: install into driver path failed, %s\n",
              exDriver.getMessage());
          errorMessage += msg;
          // An error is shown only when both copies fail, and the message then names both
          // failures, one per line.
          throw new Exception(errorMessage);
        }
      }
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    } finally {
      // Config-only mode is switched off and the connection is closed. Because the connection is
      // then not open, the next getConnector call replaces the license connection string with the
      // real settings.
      try {
        this.connector.setConfigOnly(false);
        this.connector.close();
      } catch (Exception ignore2) {
      }

      // remove the temporary license file
      if (StringUtil.exists(tmpFile)) {
        try {
          StringUtil.deleteFile(tmpFile);
        } catch (Exception ex) {
        }
      }
    }
  }

  /**
   * Works like activateProduct, but sends Name, Email and the temp location to
   * SYS_INSTALLTRIALLICENSE. On failure the request is also marked failed so the trial dialog can
   * react.
   */
  private void installTrialLicense(TrialLicenseRequest cmd) {
    String name = cmd.getName();
    String email = cmd.getEmail();

    String tmpPath = PathUtils.getTempDir();
    String userPath = StringUtil.getSystemProperty("user.home", null);
    Class connectorClass = getConnector().getClass();
    String jarPath = StringUtil.stripJarPrefix(connectorClass.getResource("/" + connectorClass.getName().replace('.', '/') + ".class").getPath());
    String licenseName = BuildInfo.namespace + ".lic";
    String tmpFile = StringUtil.resolvePath(tmpPath, licenseName);
    String instPath = StringUtil.resolvePath(userPath, ".CData");
    String instFile = StringUtil.resolvePath(instPath, licenseName);
    String jarFile = StringUtil.resolvePath(jarPath, licenseName);

    try {
      List<StringPair3> configs = new ArrayList<StringPair3>();
      configs.add(new StringPair3("Name", name));
      configs.add(new StringPair3("Email", email));
      configs.add(new StringPair3("FileLocation", tmpPath));
      String errorMessage = "";

      this.connector.setConfigOnly(true);
      this.connector.setConnectionString("other=TransportConnectOnOpen=false;DriverConfigOnly=true;");
      if (!this.connector.execute("SYS_INSTALLTRIALLICENSE", configs)) {
        throw new Exception("Unknown Exception");
      }

      try {
        // first try: user home
        String parentPath = StringUtil.getParentPath(instFile);
        if (!StringUtil.exists(parentPath)) {
          StringUtil.createDirectory(parentPath);
        }
        StringUtil.copyFile(tmpFile, instFile, true);
        updateLicenseStatus();
      } catch (Exception ex) {
        String msg = String.format("Error2: install into user home failed, %s\n",
            ex.getMessage());
        errorMessage += msg;

        // second try: driver path
        try {
          StringUtil.copyFile(tmpFile, jarFile, true);
          updateLicenseStatus();
        } catch (Exception exDriver) {
          msg = String.format("Error3: install into driver path failed, %s\n",
              exDriver.getMessage());
          errorMessage += msg;
          throw new Exception(errorMessage);
        }
      }
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      cmd.setFailed(true);
    } finally {
      try {
        this.connector.setConfigOnly(false);
        this.connector.close();
      } catch (Exception ignore2) {
      }

      // remove the temporary license file
      if (StringUtil.exists(tmpFile)) {
        try {
          StringUtil.deleteFile(tmpFile);
        } catch (Exception ex) {
        }
      }
    }
  }

  /**
   * Builds the read-only URL area, which starts as the bare URL prefix and is updated by
   * setCellValue. It then puts the header, the property tabs and this bottom area together into
   * basicPanel. topPanel, middlePanel and the test, close and help buttons must already exist.
   */
  protected void buildConnectionStringPanel() {
    connectionStringPanel = new JPanel(new BorderLayout());
    connectionStringPanel.setBorder(BorderFactory.createTitledBorder(TranslationBundle.translate("Connection String")));
    connectionStringPanel.setBackground(this.background);

    this.connectionStringArea = new JTextArea();
    connectionStringArea.setRows(3);
    connectionStringArea.setLineWrap(true);
    connectionStringArea.setEditable(false);
    this.connectionStringArea.setText(BuildInfo.urlPrefix);
    connectionStringArea.setFont(this.connectionStringArea.getFont().deriveFont(11f));
    JScrollPane scrollPane = new JScrollPane(connectionStringArea);
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    connectionStringPanel.add(scrollPane, BorderLayout.NORTH);

    JPanel southPanel = new JPanel();
    southPanel.add(this.testButton);
    copyButton = new JButton(TranslationBundle.translate("Copy to Clipboard"));
    copyButton.addActionListener(this);
    copyButton.setPreferredSize(new Dimension(120, 25));
    copyButton.setMnemonic('O');
    southPanel.add(this.copyButton);

    // close & help buttons
    JPanel bottomRightPanel = new JPanel();
    bottomRightPanel.add(closeButton);
    bottomRightPanel.add(helpButton);

    JPanel bottomPanel = new JPanel(new BorderLayout());
    bottomPanel.setBackground(this.background);
    bottomPanel.add(connectionStringPanel, BorderLayout.NORTH);
    bottomPanel.add(southPanel, BorderLayout.WEST);
    bottomPanel.add(bottomRightPanel, BorderLayout.EAST);

    basicPanel = new JPanel(new BorderLayout());
    basicPanel.setBorder(new EmptyBorder(10, 6, 0, 6));
    basicPanel.add(topPanel, BorderLayout.NORTH);
    basicPanel.add(middlePanel);
    basicPanel.add(bottomPanel, BorderLayout.SOUTH);
  }

  /**
   * The Basic tab starts from the stored values, with no edited parent.
   */
  private void buildBasicTab() {
    buildBasicSettings();
    setBasicModel(this.basicModel);

    tabbedPane.addTab(TranslationBundle.translate("Basic"), null, basicScrollPane);
  }

  /**
   * A new table is created for every model. The scroll pane is created once and then only has its
   * view swapped. This object is set as both row and cell filter, so edits come back through
   * setCellValue.
   */
  protected void setBasicModel(ParameterTreeModel basicModel) {
    basicTable = new TreeGridTable();
    basicTable.setRecordModel(basicModel);
    basicTable.initComponents();
    basicTable.setRowFilter(this);
    basicTable.setCellFilter(this);

    if (this.basicScrollPane == null) {
      basicScrollPane = new JScrollPane(basicTable);
      basicScrollPane.setAutoscrolls(true);
      basicScrollPane.getViewport().setBackground(new Color(255, 255, 255));
      basicScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
    } else {
      // updateUI gives the new table the look and feel already applied by show().
      this.basicTable.updateUI();
      this.basicScrollPane.setViewportView(this.basicTable);
    }
  }

  /**
   * Built once from allSettings, with no hierarchy. An entry whose etc contains MULTILINE gets the
   * multi-line editor.
   */
  private void buildAdvancedTab() {
    this.advancedTable = new TreeGridTable();
    this.advancedModel = new ParameterTreeModel();
    for (SettingEntry node : allSettings) {
      boolean showEditor = StringUtil.contains(node.etc, "MULTILINE", true);
      this.advancedModel.addEntry(node.group, node.name, node.propertyName, node.type, node.getValue(), node.getOptions(), node.hasEnum, node.sensitive, showEditor);
    }
    this.advancedTable.setRecordModel(advancedModel);
    this.advancedTable.initComponents();
    this.advancedTable.setRowFilter(this);
    this.advancedTable.setCellFilter(this);

    JScrollPane advancedScrollPane = new JScrollPane(advancedTable);
    advancedScrollPane.setAutoscrolls(true);
    advancedScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));

    tabbedPane.addTab(TranslationBundle.translate("Advanced"), null, advancedScrollPane);
  }

  private void buildBasicSettings() {
    loadBasicModel(null, null);
  }

  /**
   * Every level-1 entry is always shown, and entries marked "RequiredBasic" get a " *" suffix.
   * parent and val name the one setting whose children should follow a just-edited value instead
   * of its stored value. Both are null on the first build.
   */
  protected void loadBasicModel(String parent, String val) {
    this.basicModel = new ParameterTreeModel();
    this.basicSettings = new ArrayList<SettingEntry>();
    for (SettingEntry node : this.allEntries) {
      if (node.level == 1) {
        boolean showEditor = StringUtil.contains(node.etc, "MULTILINE", true);
        this.basicModel.addEntry(
            node.group,
            (StringUtil.equalsIgnoreCase(node.display, "RequiredBasic")) ? node.name + " *" : node.name,
            node.propertyName,
            node.type,
            node.getValue(),
            node.getOptions(),
            node.hasEnum, node.sensitive, showEditor);

        this.basicSettings.add(node);
        if (node.hasChildren) {
          this.findChildrenOf(node, parent, val);
        }
      }
    }
  }

  /**
   * The children shown are those declared for the parent's value: the edited value when this
   * node's name equals parent, otherwise its current value. Names are indented by two spaces per
   * level of the parent, so children of a level-1 entry get "  " and their children "    ".
   */
  private void findChildrenOf(SettingEntry node, String parent, String val) {
    int level = node.level;
    List<SettingEntry> children;

    if (StringUtil.equalsIgnoreCase(node.name, parent)) {
      children = findMatching(node.id, val, level + 1);
    } else {
      children = findMatching(node.id, node.getValue(), level + 1);
    }

    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < level; i++) {
      builder.append("  "); // indentation
    }

    for (SettingEntry child : children) {
      String name = builder + child.name;
      SettingEntry selItem = findAdvancedSetting(child.propertyName);
      String value;
      // Children without an enum take the advanced value when that setting is overridden, so both
      // tabs show the same text. Enum children keep their own value.
      if (child.hasEnum) {
        value = child.getValue();
      } else {
        if (selItem != null && selItem.overridden) {
          value = selItem.getValue();
          child.setValue(value);
        } else {
          value = child.getValue();
        }
      }
      this.basicSettings.add(child);
      boolean showEditor = StringUtil.contains(child.etc, "MULTILINE", true);
      this.basicModel.addEntry(child.group, (StringUtil.equalsIgnoreCase(child.display, "RequiredBasic")) ? name + " *" : name, child.propertyName, child.type,
          value, child.getOptions(), child.hasEnum, child.sensitive, showEditor);
      if (child.hasChildren) {
        // The child's own name and value are passed on, so its descendants are always chosen by
        // the value just worked out.
        findChildrenOf(child, child.name, value.toString());
      }
    }
  }

  /**
   * Resets the outcome flags and tests with the full string built from allSettings.
   * testInBackground returns only once its modal dialog has closed. Cancellation is checked before
   * any error, so a canceled test is reported as canceled even if the connect also failed.
   */
  protected void testConnection() {
    try {
      testException = null;
      testCanceled = false;
      String connectionString = buildConnectionString();
      testInBackground(connectionString);
      if (testCanceled) {
        JOptionPane.showMessageDialog(frame,
            toHtml(TranslationBundle.translate("The connection test was canceled.")));
      } else if (testException != null) {
        throw testException;
      } else {
        reportTestSuccess();
      }
    } catch (Exception e) {
      JOptionPane.showMessageDialog(frame,
          toHtml(TranslationBundle.translate("Test connection failed.\r\nError: {0}",
              StringUtil.getMessage(e))));
    }
  }

  /**
   * What is copied is the unmasked URL plus the persisted properties the test thread collected,
   * not the masked text on screen.
   */
  protected void reportTestSuccess() {
    copyToClipboard(this.connectionString);
    JOptionPane.showMessageDialog(frame, toHtml(TranslationBundle.translate("Connection successful.")));
  }

  /**
   * A separate DriverConnector is used, so the shared connector is not disturbed. The worker
   * connects, formats the URL, appends persisted properties, closes its connector and then queues
   * the dialog's dispose on the event thread. Because this method runs on that thread, the dispose
   * can only run once setVisible below has started the modal loop.
   */
  private void testInBackground(final String connectionStr) {
    try {
      final JDialog dialog = new JDialog(frame, "Test Connection", true);
      dialog.setLayout(new BorderLayout());
      // The window's close button does nothing; the dialog closes only through Cancel or when the
      // worker finishes.
      dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

      final JLabel timerLabel = new JLabel("Trying to connect to the database...");
      final JProgressBar progressBar = new JProgressBar();
      progressBar.setIndeterminate(true);

      JPanel contentPanel = new JPanel();
      contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
      contentPanel.add(Box.createVerticalStrut(5));
      contentPanel.add(timerLabel);
      contentPanel.add(Box.createVerticalStrut(8));
      contentPanel.add(progressBar);

      final DriverConnector testConnector = new DriverConnector();

      JButton cancelButton = new JButton("Cancel");
      cancelButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Cancel does not wait for the worker: it sets the flag, asks the connector to cancel
          // and closes the dialog at once.
          testCanceled = true;
          if (testThread != null) {
            testConnector.cancel();
          }
          dialog.dispose();
        }
      });

      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      buttonPanel.add(cancelButton);

      dialog.add(contentPanel, BorderLayout.CENTER);
      dialog.add(buttonPanel, BorderLayout.SOUTH);

      testThread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            testConnector.connect(connectionStr);
            // The stored URL comes from the dialog's current settings, unmasked, not from
            // connectionStr.
            connectionString = formatConnectionString(false);
            String settings = buildPersistedSettings(testConnector.getConnection());
            connectionString += settings;
          } catch (Exception e) {
            testException = e;
          } finally {
            if (testConnector != null) {
              testConnector.close();
            }
          }

          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              dialog.dispose();
            }
          });
        }
      });
      testThread.start();

      dialog.pack();
      dialog.setLocationRelativeTo(frame);
      dialog.setVisible(true);
    } catch (Exception e) {
      testException = e;
    }
  }

  /**
   * Copies the unmasked URL built from the current settings, whether or not a test has run.
   */
  private void copyConnectionString() {
    String connectionString = formatConnectionString(false);
    copyToClipboard(connectionString);
  }

  private void exitApplication() {
    System.exit(0);
  }

  /**
   * Browses to the configured help URL. When the URL is empty or browsing is not supported, a
   * message asks the user to open it by hand.
   */
  private void openHelp() {
    String helpUrl = BuildInfo.getProperty("HelpURL");
    try {
      if (!StringUtil.isEmpty(helpUrl) && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(new URI(helpUrl));
      } else {
        JOptionPane.showMessageDialog(frame,
            toHtml(TranslationBundle.translate("Failed to open help file, please open it manually.\r\n{0}",
                StringUtil.isEmpty(helpUrl) ? "" : helpUrl)));
      }
    } catch (Exception e) {
      JOptionPane.showMessageDialog(frame,
          toHtml(TranslationBundle.translate("Failed to open help file, please open it manually.\r\n{0}",
              helpUrl)));
    }
  }

  /**
   * On failure the message box includes the text itself, so the user can still copy it from there.
   */
  private void copyToClipboard(String text) {
    try {
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
          new StringSelection(text), null);
    } catch (Exception e) {
      JOptionPane.showMessageDialog(frame,
          toHtml(TranslationBundle.translate("Failed to copy the connection string to clipboard.\r\n{0}",
              text)));
    }
  }

  private void loadHierarchyJson() {
    String jsonSrc = readHierarchyJson();
    parseHierarchy(jsonSrc);
  }

  /**
   * The JSON is read into a DOM, and array elements are addressed with 1-based "[n]" path steps.
   * Each "basic" element becomes a level-1 node, and parseNode then replaces its "Hierarchy" group
   * with the translated "Basic". Each "advanced" element is a group whose children are read in
   * order, so "name" must come before "properties" for the group name to be applied.
   */
  private void parseHierarchy(String json) {
    JsonParserBase reader = new JsonParserBase(null);
    reader.setBuildDom(true);
    reader.parse(json);

    final String prefixBasic = "/json/basic/";
    if (reader.hasPath(prefixBasic)) {
      reader.setPath(prefixBasic);
      String parent = reader.getPath();
      int count = reader.getChildCount();
      for (int i = 0; i < count; i++) {
        String path = parent + "/[" + (i + 1) + "]";
        if (reader.hasPath(path)) {
          reader.setPath(path);
          parseNode(reader, "Hierarchy", true, null, null, 1);
        }
      }
    }

    final String prefixAdvanced = "/json/advanced/";
    if (reader.hasPath(prefixAdvanced)) {
      reader.setPath(prefixAdvanced);
      String parent = reader.getPath();
      int count = reader.getChildCount();
      for (int i = 0; i < count; i++) {
        String path = parent + "/[" + (i + 1) + "]";
        if (reader.hasPath(path)) {
          reader.setPath(path);
          String groupName = "";
          for (int x = 0; x < reader.getChildCount(); x++) {
            String key = unquote(reader.getChildName(x));
            if (StringUtil.equalsIgnoreCase("name", key)) {
              groupName = unquote(reader.getChildValue(x));
            } else if (StringUtil.equalsIgnoreCase("properties", key)) {
              reader.setPath(path + "/properties/");
              int scount = reader.getChildCount();
              for (int y = 0; y < scount; y++) {
                String spath = path + "/properties/[" + (y + 1) + "]";
                if (reader.hasPath(spath)) {
                  reader.setPath(spath);
                  parseNode(reader, groupName, false, null, null, 1);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Builds one entry from the reader's current object; unknown keys are ignored and values are
   * unquoted and JSON-unescaped. For basic nodes, each key of "hierarchyRules" is a parent value
   * holding an array of child nodes. For example, a level-1 node with {"OAuth": [a, b]} adds a and
   * b at level 2 with this node's id and parentValue "OAuth". Children are parsed and stored
   * before the node itself.
   */
  private void parseNode(JsonParserBase reader, String group, boolean basic, String parent, String parentValue, int level) {
    SettingEntry node = new SettingEntry();
    node.group = group;
    node.level = level;
    node.parentId = parent;
    node.parentValue = parentValue;
    for (int x = 0; x < reader.getChildCount(); x++) {
      String key = unquote(reader.getChildName(x));
      String value = StringUtil.fromJsonString(unquote(reader.getChildValue(x)));
      switch (key) {
        case "name":
          node.name = value;
          break;
        case "propertyName":
          node.propertyName = value;
          break;
        case "display":
          node.display = value;
          break;
        case "type":
          node.type = value;
          break;
        case "alias":
          node.alias = value;
          break;
        case "description":
          node.description = value;
          break;
        case "placeholder":
          node.placeholder = value;
          break;
        case "default":
          node.defaultValue = value;
          break;
        case "enum":
          node.enumValues = parseEnumValues(reader);
          // Only a non-empty enum array turns on enum editing.
          node.hasEnum = node.enumValues.length >= 1;
          break;
        case "sensitivity":
          // Only "PASSWORD", compared without case, marks a setting sensitive; sensitive values
          // are masked in the displayed URL.
          node.sensitive = StringUtil.equalsIgnoreCase("PASSWORD", value);
          break;
        case "sessionProperty":
          node.sessionProperty = parseBool(value);
          break;
        case "visible":
          node.visible = parseBool(value);
          break;
        case "cdataUserCredential":
          node.userCredential = parseBool(value);
          break;
        case "etc":
          node.etc = value;
          break;
      }
    }

    if (basic) {
      node.group = TranslationBundle.translate("Basic");
      String parentPath = reader.getPath();
      List<String> paths = new ArrayList<String>();
      if (reader.hasPath(parentPath + "/hierarchyRules/")) {
        reader.setPath(parentPath + "/hierarchyRules/");
        parentPath = reader.getPath();
        for (int x = 0; x < reader.getChildCount(); x++) {
          String key = unquote(reader.getChildName(x));
          paths.add(parentPath + "/" + key + "/");
        }

        if (paths.size() > 0) {
          node.hasChildren = true;
          // level is raised once, so every child under every rule key sits exactly one level below
          // this node.
          level++;
        }

        for (String path : paths) {
          if (reader.hasPath(path)) {
            reader.setPath(path);
            String parent2 = reader.getElementName();
            String parentPath2 = reader.getPath();
            List<String> paths2 = new ArrayList<String>();
            for (int x = 0; x < reader.getChildCount(); x++) {
              paths2.add(parentPath2 + "/[" + (x + 1) + "]/");
            }

            for (String s : paths2) {
              if (reader.hasPath(s)) {
                reader.setPath(s);
                parseNode(reader, group, basic, node.id, parent2, level);
              }
            }
          }
        }
      }
    }

    // Basic nodes go to allEntries and advanced nodes to allSettings; the two lists do not share
    // entries.
    if (basic) {
      this.allEntries.add(node);
    } else {
      this.allSettings.add(node);
    }
  }

  /**
   * Only "true", compared without case, gives true; null and every other text give false.
   */
  private boolean parseBool(String value) {
    if (StringUtil.equalsIgnoreCase(value, "true")) {
      return true;
    }
    return false;
  }

  /**
   * Moves the reader into the node's "enum" array, collects each element's text without its
   * quotes, and then moves back so the caller's key loop keeps reading the same node.
   */
  private String[] parseEnumValues(JsonParserBase reader) {
    String parentPath = reader.getPath();
    String enumPath = reader.getPath();
    reader.setPath(enumPath + "/enum/");

    String parent = reader.getPath();
    List<String> values = new ArrayList<String>();
    int count = reader.getChildCount();

    for (int i = 0; i < count; i++) {
      String path = parent + "/[" + (i + 1) + "]/";
      if (reader.hasPath(path)) {
        reader.setPath(path);
        String val = unquote(reader.getText());
        values.add(val);
      }
    }
    reader.setPath(parentPath);
    return values.toArray(new String[0]);
  }

  /**
   * The file name comes from BuildInfo.protocol. It is read from the working directory in local
   * mode and from the jar otherwise. Failures show a message box and return null. This runs before
   * the frame exists, so that box has no parent window.
   */
  private String readHierarchyJson() {
    String protocol = BuildInfo.protocol;
    String fileName = "/resources/" + protocol + ".json";

    if (useLocalFiles) {
      String json = "";
      String workDir = getWorkingDirectory();
      String path = StringUtil.resolvePath(workDir, fileName);
      File file = new File(path);

      try (Reader reader = new InputStreamReader(new FileInputStream(file), "utf-8")) {
        int c;
        StringBuffer sb = new StringBuffer();
        while ((c = reader.read()) != -1) {
          sb.append((char) c);
        }
        json = sb.toString();
      } catch (IOException e) {
        JOptionPane.showMessageDialog(frame,
            toHtml(TranslationBundle.translate("Failed to open hierarchy json file. \r\nError: {0}",
                StringUtil.getMessage(e))));
        json = null;
      }

      return json;
    }

    String json = null;
    try {
      json = StringUtil.readJarResourceText(fileName, "UTF-8");
    } catch (Exception e) {
      JOptionPane.showMessageDialog(frame,
          toHtml(TranslationBundle.translate("Failed to open hierarchy json file. \r\nError: {0}",
              StringUtil.getMessage(e))));
      json = null;
    }

    return json;
  }

  /**
   * Removes one surrounding pair of double quotes: "\"abc\"" becomes abc, and text without them is
   * returned unchanged. s must not be null.
   */
  private String unquote(String s) {
    if (s.startsWith("\"") && s.endsWith("\"")) {
      return s.substring(1, s.length() - 1);
    }

    return s;
  }

  /**
   * Searches only the Basic rows currently visible, by property name without case, and returns the
   * first match or null.
   */
  protected SettingEntry findBasicSetting(String prop) {
    for (SettingEntry s : basicSettings) {
      if (StringUtil.equalsIgnoreCase(prop, s.propertyName)) {
        return s;
      }
    }

    return null;
  }

  /**
   * Searches allSettings, the flat advanced list, which is why it is also used to read values for
   * Basic properties.
   */
  private SettingEntry findAdvancedSetting(String prop) {
    for (SettingEntry s : allSettings) {
      if (StringUtil.equalsIgnoreCase(prop, s.propertyName)) {
        return s;
      }
    }

    return null;
  }

  /**
   * Every advanced setting is included, changed or not, plus an internal
   * intconfigGuiAvailable=false flag. This string is used for connecting; the URL shown and copied
   * comes from formatConnectionString.
   */
  private String buildConnectionString() {
    CookieBuilder connectionStringBuilder = new CookieBuilder();
    for (SettingEntry s : allSettings) {
      connectionStringBuilder.add(s.getKey(), s.getValue());
    }

    connectionStringBuilder.add("intconfigGuiAvailable", "false");
    return connectionStringBuilder.build();
  }

  /**
   * Begins with BuildInfo.urlPrefix. Properties named in the URL pattern fill its %s slots in key
   * order; all other properties go through CookieBuilder after the formatted part. For example,
   * the pattern "//%s:%s;" with keys [Server, Port] and properties Server=h, Port=5, User=u gives
   * the prefix, then "//h:5;", then the builder's text for User.
   */
  private String formatConnectionString(boolean isForDisplay) {
    StringBuilder str = new StringBuilder();
    CookieBuilder builder = new CookieBuilder();

    str.append(BuildInfo.urlPrefix);

    Object[] values = (this.jdbcUrlFormatKeys == null) ? null : new Object[this.jdbcUrlFormatKeys.length];

    int index;
    Properties props = collectProperties(isForDisplay);
    for (Iterator it = props.keySet().iterator(); it.hasNext(); ) {
      String key = (String) it.next();
      String value = props.getProperty(key);
      if ((index = StringUtil.indexOfIgnoreCase(this.jdbcUrlFormatKeys, key)) > -1) {
        values[index] = value;
      } else {
        builder.add(key, value);
      }
    }

    if (this.jdbcUrlFormat != null) {
      str.append(String.format(this.jdbcUrlFormat, values));
    }
    str.append(builder.build());

    // Add a ; at the end of the connection string if there isn't one there already
    if (str.charAt(str.length() - 1) != ';') {
      str.append(";");
    }

    return str.toString();
  }

  /**
   * Visible Basic rows are included when modified or non-empty, while advanced entries are
   * included only when modified and replace any Basic value under the same key. Properties is a
   * hash table, so the order of parameters in the URL does not follow the order of the grid.
   */
  private Properties collectProperties(boolean isForDisplay) {
    Properties props = new Properties();

    for (SettingEntry node : this.basicSettings) {
      if (node.isModified() || !StringUtil.isEmpty(node.getValue())) {
        if (isForDisplay && node.sensitive) {
          props.put(node.getKey(), maskValue(node.getValue()));
        } else {
          props.put(node.getKey(), node.getValue());
        }
      }
    }

    for (SettingEntry node : this.allSettings) {
      if (!node.isModified()) {
        continue;
      }

      if (isForDisplay && node.sensitive) {
        props.put(node.getKey(), maskValue(node.getValue()));
      } else {
        props.put(node.getKey(), node.getValue());
      }
    }

    return props;
  }

  /**
   * Replaces each character with an asterisk, keeping the length: "abc" becomes "***". Null and
   * empty values are returned as they are.
   */
  private static String maskValue(String value) {
    if (StringUtil.isEmpty(value)) {
      return value;
    }

    int len = value.length();
    StringBuilder sb = new StringBuilder(len);
    while (len-- > 0) {
      sb.append("*");
    }

    return sb.toString();
  }

  /**
   * Only driver properties whose names start with "_persist_" and whose values are non-empty are
   * kept, each pair followed by ";".
   */
  private String buildPersistedSettings(DriverConnection con) {
    StringBuilder sb = new StringBuilder();
    for (String key : con.getPropertyNames()) {
      if (key != null && key.startsWith("_persist_")) {
        String value = con.getProperty(key);
        if (!StringUtil.isEmpty(value)) {
          CookieBuilder pair = new CookieBuilder();
          pair.add(key, value);
          sb.append(pair.build()).append(";");
        }
      }
    }
    return sb.toString();
  }

  /**
   * The text is HTML-escaped before newlines become <br />, and the fixed paragraph width makes
   * long messages wrap in the message box.
   */
  public static String toHtml(String text) {
    return "<html><body><p style='width: 300px;'>" + StringUtil.escapeHtml(text)
        .replace("\n", "<br />") + "</p></body></html>";
  }

  /**
   * Runs once, and only when DisplayJdbcDbUrlPattern is on and a pattern exists. Each ${Key}
   * becomes %s and its key is recorded; a lone '$' is dropped. The result is wrapped in "//" and
   * ";". For example, "${Server}:${Port}/db" gives "//%s:%s/db;" with keys [Server, Port].
   */
  private void parseJdbcUrlPattern() {
    if (this.jdbcUrlFormat != null) {
      return;
    }

    if (!Settings.instance.getBoolean(DriverProperty.DisplayJdbcDbUrlPattern, false)) {
      return;
    }

    String str = Settings.instance.getString(DriverProperty.JdbcDbUrlPattern, (String) null);
    if (str == null) {
      return;
    }

    StringBuilder sb = new StringBuilder("//");

    List<String> list = new ArrayList<String>();
    int markPos = -1;
    for (int i = 0, end = str.length(); i < end; i++) {
      char ch = str.charAt(i);
      if (ch == '$') {
        if (i + 1 < end && str.charAt(i + 1) == '{') {
          i++;
          markPos = i + 1;
        }
        continue;
      }

      if (ch == '}' && markPos > -1) {
        String key = str.substring(markPos, i);
        list.add(key);
        markPos = -1;
        sb.append("%s");
        continue;
      }

      if (markPos == -1) {
        sb.append(ch);
      }
    }
    sb.append(";");

    this.jdbcUrlFormat = sb.toString();
    this.jdbcUrlFormatKeys = list.toArray(new String[list.size()]);
  }

  /**
   * The checker fills one-element arrays as out-parameters. If it throws, the defaults stand: not
   * activated, not beta, not trial, empty info. A beta counts as expired when daysLeft is 0 or
   * less.
   */
  private void updateLicenseStatus() {
    int[] daysLeft = new int[]{-1};
    String[] info = new String[]{""};
    boolean[] beta = new boolean[]{false};
    boolean[] trial = new boolean[]{false};

    boolean activated = false;
    try {
      activated = LicenseChecker2.checkLicense(info, beta, trial, daysLeft);
    } catch (Exception ex) {
      // ignore
    }

    String text;
    if (beta[0]) { // beta version
      if (daysLeft[0] <= 0) {
        text = TranslationBundle.translate("Limited Beta Version - EXPIRED", daysLeft[0]);
      } else {
        text = TranslationBundle.translate("Limited Beta Version - EXPIRING BETA [{0} DAYS LEFT]", daysLeft[0]);
      }
      this.licenseLabel.setText(text);
    } else {
      if (activated) {
        if (trial[0]) {
          text = TranslationBundle.translate("Limited Trial Version - EXPIRING TRIAL [{0} DAYS LEFT]", daysLeft[0]);
        } else {
          text = info[0];
        }
      } else {
        if (trial[0]) {
          text = TranslationBundle.translate("Limited Trial Version - EXPIRED", daysLeft[0]);
        } else {
          text = info[0];
        }
      }
      this.licenseLabel.setText(text);
    }

    // An activated full license hides every purchase and activation control. Any trial, activated
    // or not, shows buy and activate but hides the trial button. An unlicensed, non-trial install
    // shows all of them.
    if (activated) {
      if (trial[0]) { // show buy link only under trial license
        this.buyButton.setVisible(true);
        this.activationLabel.setVisible(true);
        this.productKeyField.setVisible(true);
        this.activateButton.setVisible(true);
        this.trialButton.setVisible(false);
      } else {
        this.buyButton.setVisible(false);
        this.activationLabel.setVisible(false);
        this.productKeyField.setVisible(false);
        this.activateButton.setVisible(false);
        this.trialButton.setVisible(false);
      }
    } else { // not activated
      if (trial[0]) {
        this.buyButton.setVisible(true);
        this.activationLabel.setVisible(true);
        this.productKeyField.setVisible(true);
        this.activateButton.setVisible(true);
        this.trialButton.setVisible(false);
      } else {
        this.buyButton.setVisible(true);
        this.activationLabel.setVisible(true);
        this.productKeyField.setVisible(true);
        this.activateButton.setVisible(true);
        this.trialButton.setVisible(true);
      }
    }
  }

  /**
   * The listener is added to the global focus manager, so it sees focus changes anywhere in the
   * application.
   */
  private void registerFocusListener() {
    KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    kfm.addPropertyChangeListener("focusOwner", new FocusEditorStopper(this));
  }

  /**
   * Takes the last part of the current directory, turns each "_" into a backslash, and resolves
   * that under the directory two levels up. For example, from /a/b/x_y it resolves "x\y" under /a.
   * Any failure, such as a missing parent, is printed and gives "".
   */
  public static String getWorkingDirectory() {
    String dir = "";
    try {
      Path path = Paths.get("").toAbsolutePath();
      String dirName = path.getFileName().toString();
      dirName = StringUtil.replace(dirName, "_", "\\");

      dir = path.getParent().getParent().toString();

      dir = StringUtil.resolvePath(dir, dirName);
    } catch (Exception ex) {
      System.out.println("Get WorkingDir error: " + ex.getMessage());
    }

    return dir;
  }

  /**
   * Any failure, including errors that are not exceptions, gives null; callers must check for null
   * before using the icon.
   */
  public static ImageIcon loadIcon(String filePath) {
    ImageIcon icon = null;
    try {
      if (!useLocalFiles) {
        icon = new ImageIcon(StringUtil.readJarImage(filePath));
      } else {
        String workDir = getWorkingDirectory();
        String path = StringUtil.resolvePath(workDir, filePath);
        icon = new ImageIcon(path);
      }
    } catch (Exception e) {
      icon = null;
    }
    catch (Throwable iconerror) {
      icon = null;
    }

    return icon;
  }

  /**
   * Maps English message texts to Japanese ones. resolve uses the table only for the namespace
   * that matches MessageFormatter.LOCALE, comparing without case. An unknown key is returned
   * unchanged, so English texts still work as their own keys.
   */
  static class TranslationBundle implements PropertyResolver {
    public static TranslationBundle instance = new TranslationBundle();

    private Hashtable<String, String> translations = null;

    protected TranslationBundle() {
      translations = new Hashtable<String, String>();
      translations.put("Failed to open connection dialog.\r\nError: {0}", "接続ダイアログを開けませんでした。\r\nError: {0}");
      translations.put("Test connection failed.\r\nError: {0}", "接続テストに失敗しました。\r\nError: {0}");
      translations.put("Connection successful.", "接続テストに成功しました。");
      translations.put("The connection test was canceled.", "接続テストはキャンセルされました。");

      translations.put("Failed to open help file, please open it manually.\r\n{0}", "ヘルプファイルを開けませんでした。手動で開いてください。\r\n{0}");
      translations.put("Failed to copy the connection string to clipboard.\r\n{0}", "接続文字列をクリップボードにコピーできませんでした。\r\n{0}");
      translations.put("Unable to display the UI in a headless machine.", "ヘッドレスマシンではUI を表示できません。");

      translations.put("Failed to open hierarchy json file. \r\nError: {0}", "階層 json ファイルを開けませんでした。\r\nError: {0}");
      translations.put("This UI only supports SELECT statements. For other SQL operations, please use a different tool. Refer to the documentation for more information about the statements the driver supports.",
          "このUIはSELECT文のみをサポートしています。他のSQL操作については、別のツールを使用してください。ドライバーがサポートするステートメントに関する詳細は、ドキュメントを参照してください。");
      translations.put("This dialog is used to build and test a JDBC URL", "このダイアログはJDBC URL の構築およびテストに使用します");
      translations.put("<html><font color='#0000A0'>'Test Connection' will test and validate the entered connection properties.<br />Click 'Copy to Clipboard' to copy the connection string for use within the application where the JDBC driver is being used.</font></html>",
          "<html><font color='#0000A0'>［接続テスト］は、入力された接続プロパティをテストおよび検証します。<br />JDBC ドライバーが使われているアプリケーションの接続文字列として使用する場合には、［コピー］をクリックしてご使用ください。</font></html>");

      translations.put("Connection Properties", "接続プロパティ");
      translations.put("Connection String", "接続文字列");

      translations.put("Connection", "接続");
      translations.put("About", "情報");

      translations.put("Test Connection", "接続テスト(T)");
      translations.put("Copy to Clipboard", "コピー(O)");
      translations.put("Close", "閉じる(C)");
      translations.put("Help", "ヘルプ(H)");
      translations.put("Basic", "標準");
      translations.put("Advanced", "詳細");

      translations.put("Product Information", "製品情報");
      translations.put("Technical Resources", "テクニカルリソース");
      translations.put("License Information", "ライセンス情報");
      translations.put("Additional Information", "追加情報");
      translations.put("Product Documentation", "製品ヘルプ");
      translations.put("Contact Support", "サポート問合せ");
      translations.put("Data Model", "データモデル");
      translations.put("https://support.vendor.example/support/submit.aspx", "https://support.vendor.example/jp/support/submit.aspx");
      translations.put("Limited Trial Version - EXPIRING TRIAL [{0} DAYS LEFT]", "評価版 - トライアル期限 [残り {0}日]");
      translations.put("Limited Trial Version - EXPIRED", "評価版 - 期限切れ");
      translations.put("Limited Beta Version - EXPIRING BETA [{0} DAYS LEFT]", "ベータ版 - ベータ版期限 [残り {0}日]");
      translations.put("Limited Beta Version - EXPIRED", "ベータ版 - 期限切れ");
      translations.put("Buy Now", "製品版(B)");
      translations.put("Activate", "アクティベート(A)");
      translations.put("Activate Trial", "評価版(T)");
      translations.put("Activation:", "アクティベーション：");
      translations.put("License:", "ライセンス：");

      translations.put("Name:", "名前:");
      translations.put("Email:", "メールアドレス:");
      translations.put("Cancel", "キャンセル(C)");
      translations.put("Please provide your name and email to install a trial license.", "試用版ライセンスをインストールするには、名前とメールアドレスを入力してください。");
      translations.put("Trial License Activate", "試用版ライセンスの有効化");

      translations.put("Version {0}", "バージョン {0}");
      translations.put("Name:", "名前:");
      translations.put("Location:", "場所:");
      translations.put("Java Version:", "Java バージョン:");

      translations.put("The Name is required.", "名前は必須です。");
      translations.put("The Email is required.", "メールアドレスは必須です。");
      translations.put("Activated trial license failed.", "試用版ライセンスの有効化に失敗しました。");
      translations.put("Activated trial license successfully.", "試用版ライセンスが正常に有効化されました。");

      translations.put("Error", "エラー");
      translations.put("Tips", "ヒント");
    }

    @Override
    public String resolve(String ns, String key) {
      String message = key;
      if (ns.equalsIgnoreCase(MessageFormatter.LOCALE)) {
        String val = translations.get(key);
        if (val != null) {
          message = val;
        }
      }

      return message;
    }

    /**
     * Every UI string goes through this method, with the optional params handed to
     * MessageFormatter for the {0}-style placeholders.
     */
    public static String translate(String message, Object... params) {
      return MessageFormatter.format(TranslationBundle.instance, message, params);
    }
  }

  /**
   * When focus moves outside a grid, any edit open in that grid is stopped. This commits typed
   * values before the user clicks something else, such as a button.
   */
  class FocusEditorStopper implements PropertyChangeListener {
    private ConnectionDialog owner;

    public FocusEditorStopper(ConnectionDialog owner) {
      this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      Component comp2 = (Component) evt.getNewValue();
      // Focus moving to the root pane or to a component named "MultilineEditor" is ignored, so
      // opening the multi-line editor does not end the cell edit it belongs to.
      if (comp2 == null || isEditorOrRoot(comp2)) {
        return;
      }

      if (owner.basicTable != null && !isAncestorOf(comp2, owner.basicTable)) {
        if (owner.basicTable.isEditing()) {
          basicTable.getCellEditor().stopCellEditing();
        }
      }

      if (owner.advancedTable != null && !isAncestorOf(comp2, owner.advancedTable)) {
        if (owner.advancedTable.isEditing()) {
          advancedTable.getCellEditor().stopCellEditing();
        }
      }
    }

    private boolean isEditorOrRoot(Component comp) {
      return comp instanceof JRootPane || StringUtil.equalsNullSafe(comp.getName(), "MultilineEditor");
    }

    /**
     * Walks up from comp through its parents. It returns true when comp is ancestor itself or sits
     * inside it.
     */
    private boolean isAncestorOf(Component comp, Component ancestor) {
      if (comp == null || ancestor == null) {
        return false;
      }

      Component c = comp;
      while (c != null) {
        if (ancestor == c) {
          return true;
        }

        c = c.getParent();
      }

      return false;
    }
  }

  /**
   * The styling lives in updateUI so that it is applied again after each look-and-feel change,
   * such as the updateComponentTreeUI call in show(). Removing the highlighter and using a white
   * selection color keeps selected text from looking highlighted.
   */
  class ReadOnlyTextArea extends JTextArea {
    public ReadOnlyTextArea(String text) {
      super(text);
      setRows(3);
    }

    @Override
    public void updateUI() {
      super.updateUI();
      setLineWrap(true);
      setWrapStyleWord(true);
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

  /**
   * Like ReadOnlyTextArea, the label styling is set in updateUI so it survives look-and-feel
   * changes; the text can still be selected and copied.
   */
  class ReadOnlyTextField extends JTextField {
    public ReadOnlyTextField(String text) {
      super(text);
    }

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

}
