/*
 * Builds a two-tab Swing panel that browses database tables and user-defined views, shows their
 * column metadata, and runs ad-hoc SQL with a row limit. Tab switches (stateChanged) call
 * loadSelectedTab, which starts a worker thread per tree; the worker calls QueryService and hands
 * the results to the event thread through invokeLater, where the tree is filled. Tree selection
 * (valueChanged) sends a node to column loading or to query-text loading, depending on the
 * selected inner tab. The Execute button runs the query on another worker and builds a read-only
 * result model. The objectLoaded/viewsLoaded flags gate reloads, and setService must be called
 * before any loader does work. The nested Localizer supplies the label translations.
 */
package SelveVik;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Object explorer panel.
 *
 * <p>Two main tabs: "Object Explorer" and "User Defined Views".
 * Each shows a tree on the left; the Object Explorer tab has the inner
 * Metadata / Query tabs on the right, the views tab a column table.</p>
 */
public class ObjectExplorerPanel extends JPanel implements ActionListener,
        MouseListener, ChangeListener, PopupMenuListener, TreeSelectionListener {

  /**
   * Read by hideViewsTab (canUseViews), by the popup and the object loader (canDefineTable), and
   * by the view loader (canDefineView); because it is public, callers can replace it before the
   * tabs load.
   */
  public UserPermissions permissions = new UserPermissions();

  /**
   * While null, every fetch, define and execute method returns without doing anything, so the
   * trees keep their "Loading..." root label.
   */
  private QueryService service;

  // ---- Main tabs ----
  private JTabbedPane mainTabs;
  /**
   * Kept as a field so hideViewsTab can find the tab by component; after removal its index is -1.
   */
  private JPanel viewsPanel;       // tab 1: user-defined views

  // ---- Object Explorer tab components ----
  private JTree  objectTree;       // left:  object tree
  private JTree  viewTree;         // left:  user-defined views
  private JTable metadataTable;    // body:  column info
  private JTable resultTable;      // body:  query results
  private JTable viewColumnsTable; // right: view columns

  // ---- Shared inner tabs (inside right pane) ----
  private JTabbedPane explorerTabs; // Metadata | Query
  /**
   * Its viewport is swapped between the columnsPanel placeholder (loading or error text) and
   * metadataTable once rows are ready.
   */
  private JScrollPane metadataScroll;
  /**
   * Its viewport is swapped between dataPanel (loading or error text) and resultTable.
   */
  private JScrollPane resultScroll;
  private JTextArea queryText;
  /**
   * Holds the strings "100", "200" and "500", which runQuery parses into the row limit.
   */
  private JComboBox<String> limitCombo;
  private JButton executeButton;

  // ---- View column panel ----
  private JScrollPane viewColumnsScroll;

  // ---- Default placeholder panels ----
  private JPanel columnsPanel;
  /**
   * Shared by the loading message and the "Query failed." message of loadTableColumns, so
   * whichever is set last is what shows.
   */
  private JLabel columnsLabel;
  private JPanel dataPanel;
  private JLabel dataLabel;
  private JPanel viewColumnsPanel;
  private JLabel viewColumnsLabel;

  // ---- Buttons ----
  private JButton defineTableButton;
  private JButton defineViewButton;

  // ---- Popup ----
  private JPopupMenu treePopup;
  private JMenuItem  defineTableItem;

  // ---- State ----
  private boolean objectLoaded;
  /**
   * Like objectLoaded, it is set true only after a successful populate and is cleared by
   * resetLoaded or a define action; while true, loadSelectedTab skips reloading. An empty or
   * failed load leaves it false, so the next tab switch tries again.
   */
  private boolean viewsLoaded;
  /**
   * Set true on each Object Explorer selection; loadTableColumns shows table columns only while it
   * is true. Switching inner tabs reaches loadNodeDetails without setting it.
   */
  private boolean objectSelected;

  // ---- Worker threads ----
  private Thread objectLoadThread;
  /**
   * Each worker field keeps the latest thread of its kind so that the next request can interrupt
   * it before replacing the reference.
   */
  private Thread viewLoadThread;
  private Thread columnsThread;
  private Thread executeThread;
  private Thread viewColumnsThread;
  private Thread queryTextThread;

  // ---- Table models ----
  private DefaultTableModel columnsModel;
  /**
   * Five columns (catalog, schema, name, type, description) for catalog and schema nodes, while
   * columnsModel has six columns for a table's own columns; metadataTable switches between the
   * two.
   */
  private DefaultTableModel tablesModel;

  // ========================================================================
  // Construction
  // ========================================================================

  public ObjectExplorerPanel() {
    // Every component exists after this, but nothing loads until a tab change or hideViewsTab
    // calls loadSelectedTab.
    initLayout();
  }

  // ========================================================================
  // Public API
  // ========================================================================

  public void setService(QueryService svc) {
    // Only stores the service; it does not start loading.
    service = svc;
  }

  /**
   * Clears both flags so that the next loadSelectedTab reloads the trees; the trees themselves are
   * left as they are until then.
   */
  public void resetLoaded() {
    objectLoaded = false;
    viewsLoaded  = false;
  }

  public void hideViewsTab() {
    // indexOfComponent returns -1 once the tab is gone, so repeated calls remove nothing more.
    if (!permissions.canUseViews && mainTabs.indexOfComponent(viewsPanel) != -1) {
      mainTabs.removeTabAt(mainTabs.indexOfComponent(viewsPanel));
      updateUI();
    }
    // Runs even when no tab was removed, which makes this method a way to start the first load of
    // the selected tab.
    loadSelectedTab();
  }

  // ========================================================================
  // TreeSelectionListener
  // ========================================================================

  @Override
  public void valueChanged(TreeSelectionEvent e) {
    // Both trees share this listener, so the selected main tab, matched by its localized title
    // rather than by index, decides which tree is read.
    String parentTabTitle = mainTabs.getTitleAt(mainTabs.getSelectedIndex());

    if (StringUtil.equalsIgnoreCase(parentTabTitle, Localizer.format("Object Explorer"))) {
      objectSelected = true;
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) objectTree.getLastSelectedPathComponent();
      // Nothing is selected, for example after the selection is cleared.
      if (node == null) return;
      Object userObject = node.getUserObject();
      // The define button state follows every selection, before any details load.
      updateDefineButton(userObject);

      String innerTabTitle = explorerTabs.getTitleAt(explorerTabs.getSelectedIndex());
      if (StringUtil.equalsIgnoreCase(innerTabTitle, Localizer.format("Metadata"))) {
        // The Metadata tab loads details for any node; the Query tab reacts only to tables, so
        // selecting a catalog there leaves the earlier SQL text in place.
        loadNodeDetails(node);
      } else if (StringUtil.equalsIgnoreCase(innerTabTitle, Localizer.format("Query"))
              && userObject instanceof TableInfo) {
        showTableQuery((TableInfo) userObject);
      }

    } else if (StringUtil.equalsIgnoreCase(parentTabTitle, Localizer.format("User Defined Views"))) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) viewTree.getLastSelectedPathComponent();
      if (node == null) return;
      Object userObject = node.getUserObject();
      // Only view leaves load columns; the root label is ignored.
      if (userObject instanceof ViewInfo) {
        loadViewColumns(userObject);
      }
    }
  }

  // ========================================================================
  // ChangeListener (tab switch)
  // ========================================================================

  @Override
  public void stateChanged(ChangeEvent e) {
    // Registered on both mainTabs and explorerTabs, so the title of the newly selected tab tells
    // which pane changed.
    JTabbedPane tabPane = (JTabbedPane) e.getSource();
    String title = tabPane.getTitleAt(tabPane.getSelectedIndex());

    if (StringUtil.equalsIgnoreCase(title, Localizer.format("Object Explorer"))
            || StringUtil.equalsIgnoreCase(title, Localizer.format("User Defined Views"))) {
      loadSelectedTab();

    } else if (StringUtil.equalsIgnoreCase(title, Localizer.format("Metadata"))
            || StringUtil.equalsIgnoreCase(title, Localizer.format("Query"))) {

      DefaultMutableTreeNode node = null;
      // The inner tabs belong to the Object Explorer tab, so only objectTree's selection is
      // relevant here.
      TreePath path = objectTree.getSelectionPath();
      if (path != null) {
        node = (DefaultMutableTreeNode) path.getLastPathComponent();
      }
      if (node != null) {
        Object userObject = node.getUserObject();
        // With a table selected, the Query tab shows its SQL and the Metadata tab its columns; a
        // catalog or schema node on either inner tab goes to loadNodeDetails.
        if (userObject instanceof TableInfo
                && StringUtil.equalsIgnoreCase(title, Localizer.format("Query"))) {
          showTableQuery((TableInfo) userObject);
        } else {
          loadNodeDetails(node);
        }
      }
    }
  }

  // ========================================================================
  // ActionListener
  // ========================================================================

  @Override
  public void actionPerformed(ActionEvent e) {
    // The button and the popup item share one path, so both act on the current objectTree
    // selection.
    if (e.getSource() == defineTableButton || e.getSource() == defineTableItem) {
      defineTable();
    } else if (e.getSource() == defineViewButton) {
      defineView();
    } else if (e.getSource() == executeButton) {
      startQuery();
    }
  }

  // ========================================================================
  // MouseListener
  // ========================================================================

  @Override
  public void mouseClicked(MouseEvent e) {
    // The nearest row is selected before the popup shows, so popupMenuWillBecomeVisible and
    // defineTable see the clicked node; the selection change also fires valueChanged. Only
    // objectTree has this listener.
    if (SwingUtilities.isRightMouseButton(e)) {
      int row = objectTree.getClosestRowForLocation(e.getX(), e.getY());
      objectTree.setSelectionRow(row);
      treePopup.show(e.getComponent(), e.getX(), e.getY());
    }
  }

  @Override
  public void mousePressed(MouseEvent e)  {}
  @Override
  public void mouseReleased(MouseEvent e) {}
  @Override
  public void mouseEntered(MouseEvent e)  {}
  @Override
  public void mouseExited(MouseEvent e)   {}

  // ========================================================================
  // PopupMenuListener
  // ========================================================================

  @Override
  public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    // Without permission the item is disabled and the node is not examined.
    if (!permissions.canDefineTable) {
      defineTableItem.setEnabled(false);
      return;
    }
    if (objectTree != null) {
      TreePath path = objectTree.getSelectionPath();
      if (path != null) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        // NamedValue marks top-level catalog nodes, which cannot take a new table. With no
        // selection, the item keeps its previous enabled state.
        if (node.getUserObject() instanceof NamedValue) {
          defineTableItem.setEnabled(false);
        } else {
          defineTableItem.setEnabled(true);
        }
      }
    }
  }

  @Override
  public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
  @Override
  public void popupMenuCanceled(PopupMenuEvent e) {}

  // ========================================================================
  // Tab loading
  // ========================================================================

  private void loadSelectedTab() {
    // Works by index: 0 is always Object Explorer because it is added first, and only tab 1 can be
    // removed.
    switch (mainTabs.getSelectedIndex()) {
      case 0:
        if (!objectLoaded) {
          // The tree and tables are cleared first so that new items do not merge with stale ones;
          // setText(null) empties the query text.
          resetTree(objectTree);
          clearTable(metadataTable);
          resetTableModel(resultTable);
          queryText.setText(null);
          loadObjectTree();
        }
        break;
      case 1:
        if (!viewsLoaded) {
          resetTree(viewTree);
          clearTable(viewColumnsTable);
          loadViews();
        }
        break;
    }
  }

  // ========================================================================
  // Object tree loading
  // ========================================================================

  private void loadObjectTree() {
    // The root is shown while loading so that its "Loading...", error or "No data" label is
    // visible; populateObjectTree hides it again.
    SwingUtilities.invokeLater(() -> objectTree.setRootVisible(true));
    SwingUtilities.invokeLater(() -> defineTableButton.setVisible(permissions.canDefineTable));
    // A still-running earlier loader is interrupted before its field is replaced.
    interruptThread(objectLoadThread);
    objectLoadThread = new Thread(() -> fetchObjects());
    objectLoadThread.start();
  }

  /**
   * Runs on the worker thread; loadTables fills result with either items or an error.
   */
  private void fetchObjects() {
    if (service != null) {
      ItemGroup result = new ItemGroup();
      service.loadTables(result);
      // A non-empty list is built into the tree on the event thread. Otherwise the root label
      // becomes the error, formatted with the error as the {0} argument, or "No data", and
      // objectLoaded stays false so a later tab switch retries.
      if (result.getItems() != null && !result.getItems().isEmpty()) {
        SwingUtilities.invokeLater(() -> populateObjectTree(result.getItems()));
      } else {
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) objectTree.getModel().getRoot();
        if (!StringUtil.isEmpty(result.getError())) {
          rootNode.setUserObject(Localizer.format("Query failed. {0}", result.getError()));
        } else {
          rootNode.setUserObject(Localizer.format("No data"));
        }
        SwingUtilities.invokeLater(() -> objectTree.updateUI());
      }
    }
  }

  /**
   * Items are cast to TableInfo without a check, so loadTables must supply only tables. Runs
   * on the event thread via invokeLater.
   */
  private void populateObjectTree(List<DataModelItem> items) {
    // Example: (C1,S1,T1), (C1,S1,T2) and (C1,null,T3) give C1 > S1 > T1, T2 and C1 > T3. A table
    // with a schema but no catalog falls into the last branch and goes directly under the root.
    DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) objectTree.getModel().getRoot();
    for (DataModelItem item : items) {
      TableInfo entity = (TableInfo) item;
      if (entity.getCatalogName() != null && entity.getSchemaName() != null) {
        DefaultMutableTreeNode catalogNode = findOrCreateNode(objectTree, null, entity.getCatalogName());
        DefaultMutableTreeNode schemaNode  = findOrCreateNode(objectTree, catalogNode, entity.getSchemaName());
        DefaultMutableTreeNode leaf        = new DefaultMutableTreeNode(entity.getTableName());
        schemaNode.add(leaf);
        leaf.setUserObject(entity);
      } else if (entity.getCatalogName() != null && entity.getSchemaName() == null) {
        DefaultMutableTreeNode catalogNode = findOrCreateNode(objectTree, null, entity.getCatalogName());
        DefaultMutableTreeNode leaf        = new DefaultMutableTreeNode(entity.getTableName());
        catalogNode.add(leaf);
        leaf.setUserObject(entity);
      } else {
        DefaultMutableTreeNode leaf = new DefaultMutableTreeNode(entity.getTableName());
        rootNode.add(leaf);
        leaf.setUserObject(entity);
      }
    }
    // Each task runs after the current event-thread task: refresh first, then expand all rows,
    // then hide the root.
    SwingUtilities.invokeLater(() -> objectTree.updateUI());
    SwingUtilities.invokeLater(() -> expandAllRows(objectTree));
    SwingUtilities.invokeLater(() -> objectTree.setRootVisible(false));
    // Set here on the event thread, and only on the success path.
    objectLoaded = true;
  }

  private void resetTree(JTree tree) {
    // The root node object is kept and only its children and label change, so the tree's model
    // stays the same.
    DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
    if (root != null) {
      root.removeAllChildren();
      root.setUserObject(Localizer.format("Loading..."));
    }
    // Editing nodes directly fires no model events, so updateUI is what makes the tree redraw.
    tree.updateUI();
  }

  // ========================================================================
  // View loading
  // ========================================================================

  private void loadViews() {
    // Mirrors loadObjectTree: the button follows canDefineView, the root is shown, and any earlier
    // loader is interrupted.
    SwingUtilities.invokeLater(() -> defineViewButton.setVisible(permissions.canDefineView));
    SwingUtilities.invokeLater(() -> viewTree.setRootVisible(true));
    interruptThread(viewLoadThread);
    viewLoadThread = new Thread(() -> fetchViews());
    viewLoadThread.start();
  }

  /**
   * Same contract as fetchObjects, but for views: empty or failed results leave viewsLoaded false
   * and show the reason on the root.
   */
  private void fetchViews() {
    if (service != null) {
      ItemGroup result = new ItemGroup();
      service.loadViews(result);
      if (result.getItems() != null && !result.getItems().isEmpty()) {
        SwingUtilities.invokeLater(() -> populateViews(result.getItems()));
      } else {
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) viewTree.getModel().getRoot();
        if (!StringUtil.isEmpty(result.getError())) {
          rootNode.setUserObject(Localizer.format("Query failed. {0}", result.getError()));
        } else {
          rootNode.setUserObject(Localizer.format("No data"));
        }
        SwingUtilities.invokeLater(() -> viewTree.updateUI());
      }
    }
  }

  private void populateViews(List<DataModelItem> items) {
    // Already on the event thread, so this task runs only after the nodes below have been added.
    SwingUtilities.invokeLater(() -> viewTree.setRootVisible(true));
    DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) viewTree.getModel().getRoot();
    for (DataModelItem item : items) {
      // Items are cast to ViewInfo without a check; views form a flat list under the root.
      ViewInfo view = (ViewInfo) item;
      DefaultMutableTreeNode leaf = new DefaultMutableTreeNode(view.getViewName());
      rootNode.add(leaf);
      leaf.setUserObject(view);
    }
    SwingUtilities.invokeLater(() -> viewTree.updateUI());
    SwingUtilities.invokeLater(() -> expandAllRows(viewTree));
    SwingUtilities.invokeLater(() -> viewTree.setRootVisible(false));
    // As with objectLoaded, set only once the views have been added.
    viewsLoaded = true;
  }

  // ========================================================================
  // Column loading
  // ========================================================================

  private void loadNodeDetails(DefaultMutableTreeNode node) {
    // The earlier thread is interrupted even when the node type matches neither branch, for
    // example a plain label; then no new thread starts.
    interruptThread(columnsThread);
    Object userObject = node.getUserObject();
    // Catalog and schema nodes list the tables already in the tree without calling the service;
    // table nodes fetch their own columns.
    if (userObject instanceof NamedValue || userObject instanceof SchemaNode) {
      columnsThread = new Thread(() -> loadColumnsForNode(node));
      columnsThread.start();
    } else if (userObject instanceof TableInfo) {
      columnsThread = new Thread(() -> loadTableColumns((TableInfo) userObject));
      columnsThread.start();
    }
  }

  /**
   * Needs no service: every step is queued in order on the event thread, so the placeholder, the
   * model switch to tablesModel, the clearing and the row collection run one after another in a
   * single pass.
   */
  private void loadColumnsForNode(DefaultMutableTreeNode node) {
    SwingUtilities.invokeLater(() -> explorerTabs.updateUI());
    SwingUtilities.invokeLater(() -> columnsLabel.setText(Localizer.format("Loading columns...")));
    SwingUtilities.invokeLater(() -> metadataScroll.setViewportView(columnsPanel));
    SwingUtilities.invokeLater(() -> metadataTable.setModel(tablesModel));
    SwingUtilities.invokeLater(() -> clearTable(metadataTable));
    SwingUtilities.invokeLater(() -> collectColumnRows(metadataTable, node));
    SwingUtilities.invokeLater(() -> metadataTable.updateUI());
    SwingUtilities.invokeLater(() -> metadataScroll.setViewportView(metadataTable));
    SwingUtilities.invokeLater(() -> metadataScroll.updateUI());
  }

  /**
   * Columns are cached on the TableInfo, so the service is called only while getColumns is null,
   * and that call runs on this worker thread.
   */
  private void loadTableColumns(TableInfo entity) {
    if (service != null) {
      SwingUtilities.invokeLater(() -> explorerTabs.updateUI());
      SwingUtilities.invokeLater(() -> columnsLabel.setText(Localizer.format("Loading columns...")));
      SwingUtilities.invokeLater(() -> metadataScroll.setViewportView(columnsPanel));

      if (entity.getColumns() == null) {
        service.loadTableColumns(entity);
      }
      // If the columns are still null after loading, a non-empty error shows in columnsLabel;
      // otherwise the table is put back with whatever rows it already held.
      if (entity.getColumns() != null && objectSelected) {
        SwingUtilities.invokeLater(() -> metadataTable.setModel(columnsModel));
        SwingUtilities.invokeLater(() -> clearTable(metadataTable));
        SwingUtilities.invokeLater(() -> fillTableRows(metadataTable, entity));
        SwingUtilities.invokeLater(() -> metadataTable.updateUI());
        SwingUtilities.invokeLater(() -> metadataScroll.setViewportView(metadataTable));
        SwingUtilities.invokeLater(() -> metadataScroll.updateUI());
      } else if (!StringUtil.isEmpty(entity.getError())) {
        String errorMsg = Localizer.format("Query failed. {0}", entity.getError());
        SwingUtilities.invokeLater(() -> columnsLabel.setText(errorMsg));
        SwingUtilities.invokeLater(() -> columnsPanel.updateUI());
      } else {
        SwingUtilities.invokeLater(() -> metadataScroll.setViewportView(metadataTable));
        SwingUtilities.invokeLater(() -> metadataScroll.updateUI());
      }
      // Only the latest columns thread resets the flag, so an older, replaced thread cannot clear
      // it for a newer selection.
      if (Thread.currentThread() == columnsThread) {
        objectSelected = false;
      }
    }
  }

  /**
   * Recurses through SchemaNode levels so a root node lists tables at every depth, each as
   * catalog, schema, name, type, description.
   */
  private void collectColumnRows(JTable table, DefaultMutableTreeNode node) {
    // Runs on the event thread. Example: catalog C1 with schema S1 (T1, T2) and direct table T3
    // adds rows for T1 and T2 through recursion, then T3, in child order.
    Enumeration<?> children = node.children();
    while (children.hasMoreElements()) {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
      if (child != null) {
        Object userObject = child.getUserObject();
        if (userObject instanceof SchemaNode) {
          collectColumnRows(table, child);
        } else if (userObject instanceof TableInfo) {
          TableInfo entity = (TableInfo) userObject;
          // Relies on metadataTable having been switched to the DefaultTableModel tablesModel
          // first.
          DefaultTableModel model = (DefaultTableModel) table.getModel();
          model.addRow(new String[] {
              entity.getCatalogName(),
              entity.getSchemaName(),
              entity.getTableName(),
              entity.getTableType(),
              entity.getDescription()
          });
        }
      }
    }
  }

  // ========================================================================
  // Query sub-tab
  // ========================================================================

  private void showTableQuery(TableInfo entity) {
    // Interrupts any earlier query-text fetch before starting a new one.
    interruptThread(queryTextThread);
    queryTextThread = new Thread(() -> fetchTableQuery(entity));
    queryTextThread.start();
  }

  /**
   * getTableQuery runs on the worker; only setting the text happens on the event thread.
   */
  private void fetchTableQuery(TableInfo entity) {
    if (entity != null && service != null) {
      String sql = service.getTableQuery(entity);
      SwingUtilities.invokeLater(() -> queryText.setText(sql));
    }
  }

  // ========================================================================
  // View columns
  // ========================================================================

  private void loadViewColumns(Object userObject) {
    interruptThread(viewColumnsThread);
    // The cast is safe because valueChanged calls this only for an ViewInfo.
    viewColumnsThread = new Thread(() -> loadViewColumnsNow((ViewInfo) userObject));
    viewColumnsThread.start();
  }

  /**
   * Same flow as loadTableColumns, with columns cached on the ViewInfo, but with no selection flag
   * gating the display.
   */
  private void loadViewColumnsNow(ViewInfo view) {
    if (service != null) {
      SwingUtilities.invokeLater(() -> viewColumnsLabel.setText(Localizer.format("Loading columns...")));
      SwingUtilities.invokeLater(() -> viewColumnsScroll.setViewportView(viewColumnsPanel));

      if (view.getColumns() == null) {
        service.loadViewColumns(view);
      }
      if (view.getColumns() != null) {
        // viewColumnsTable keeps its six-column model from creation, so only the rows are cleared.
        SwingUtilities.invokeLater(() -> clearTable(viewColumnsTable));
        SwingUtilities.invokeLater(() -> fillTableRows(viewColumnsTable, view));
        SwingUtilities.invokeLater(() -> viewColumnsTable.updateUI());
        SwingUtilities.invokeLater(() -> viewColumnsScroll.setViewportView(viewColumnsTable));
        SwingUtilities.invokeLater(() -> viewColumnsScroll.updateUI());
      } else if (!StringUtil.isEmpty(view.getError())) {
        String errorMsg = Localizer.format("Query failed. {0}", view.getError());
        SwingUtilities.invokeLater(() -> viewColumnsLabel.setText(errorMsg));
        SwingUtilities.invokeLater(() -> viewColumnsPanel.updateUI());
      } else {
        SwingUtilities.invokeLater(() -> viewColumnsScroll.setViewportView(viewColumnsTable));
        SwingUtilities.invokeLater(() -> viewColumnsScroll.updateUI());
      }
    }
  }

  // ========================================================================
  // Table helpers
  // ========================================================================

  private void fillTableRows(JTable table, DataModelItem node) {
    // Only TableInfo and ViewInfo carry columns; any other node leaves the table
    // untouched. The six values match the Name/Type/Size/Key/ReadOnly/Description headers.
    List<ColumnSummary> columns;
    if (node instanceof TableInfo) {
      columns = ((TableInfo) node).getColumns();
    } else if (node instanceof ViewInfo) {
      columns = ((ViewInfo) node).getColumns();
    } else {
      return;
    }
    DefaultTableModel model = (DefaultTableModel) table.getModel();
    // Both callers reach this only after checking that getColumns is non-null.
    for (ColumnSummary col : columns) {
      model.addRow(new String[] {
          col.getName(), col.getType(), col.getSize(),
          col.getKey(), col.getReadOnly(), col.getDescription()
      });
    }
  }

  /**
   * setRowCount(0) keeps the column headers; it requires a DefaultTableModel.
   */
  private void clearTable(JTable table) {
    ((DefaultTableModel) table.getModel()).setRowCount(0);
  }

  private void resetTableModel(JTable table) {
    // Unlike clearTable, this drops the columns as well, leaving a table with no headers.
    table.setModel(new DefaultTableModel());
  }

  // ========================================================================
  // Result table
  // ========================================================================

  private void showQueryResult(QueryRequest result) {
    // Runs on the event thread (queued by runQuery), so the invokeLater tasks here run only after
    // this method returns.
    SwingUtilities.invokeLater(() -> resetTableModel(resultTable));

    // getColumns and getRows must be non-null. Example: 2 columns and 3 rows give a 3x2 data
    // array; DefaultTableModel pads shorter rows with nulls and cuts longer ones to the column
    // count.
    List<ColumnSummary> colInfos = result.getColumns();
    String[] columnNames = new String[colInfos.size()];
    for (int i = 0; i < colInfos.size(); i++) {
      columnNames[i] = colInfos.get(i).getName();
    }

    List<ObjectArrayHolder> rows = result.getRows();
    Object[][] data = new Object[rows.size()][];
    for (int i = 0; i < rows.size(); i++) {
      data[i] = rows.get(i).getValues();
    }

    // Result cells are read-only; column names come from the result's ColumnSummary list in order.
    DefaultTableModel model = new DefaultTableModel(data, columnNames) {
      @Override
      public boolean isCellEditable(int rowIndex, int colIndex) { return false; }
    };
    SwingUtilities.invokeLater(() -> resultTable.setModel(model));

    TableColumnModel colModel = resultTable.getColumnModel();
    int colCount = colModel.getColumnCount();
    for (int i = 0; i < colCount; i++) {
      colModel.getColumn(i).setMinWidth(50);
    }

    // Fixes column order to the order of the result's columns.
    resultTable.getTableHeader().setReorderingAllowed(false);
    SwingUtilities.invokeLater(() -> resultTable.updateUI());
    SwingUtilities.invokeLater(() -> resultScroll.setViewportView(resultTable));
    SwingUtilities.invokeLater(() -> resultScroll.updateUI());
  }

  // ========================================================================
  // Tree node helpers
  // ========================================================================

  private DefaultMutableTreeNode findOrCreateNode(JTree tree, DefaultMutableTreeNode parent, String name) {
    // A null parent means the root level. The existing children's names are compared
    // case-insensitively, so "Sales" and "SALES" share one node, named after the first one seen.
    // Every child, table leaves included, must carry a DataModelItem.
    List<DefaultMutableTreeNode> children = (parent == null)
            ? childrenOf((DefaultMutableTreeNode) tree.getModel().getRoot())
            : childrenOf(parent);

    for (DefaultMutableTreeNode child : children) {
      DataModelItem data = (DataModelItem) child.getUserObject();
      if (StringUtil.equalsIgnoreCase(data.getName(), name)) {
        return child;
      }
    }

    DefaultMutableTreeNode newNode;
    if (parent == null) {
      // Created with the name as a placeholder; the user object is replaced below.
      newNode = new DefaultMutableTreeNode(name);
      ((DefaultMutableTreeNode) tree.getModel().getRoot()).add(newNode);
    } else {
      newNode = new DefaultMutableTreeNode(name);
      parent.add(newNode);
    }

    // Top-level nodes get a NamedValue user object, second-level nodes a SchemaNode holding the
    // parent's name and their own name.
    if (parent == null) {
      newNode.setUserObject(new NamedValue(name));
    } else {
      // The parent must hold a DataModelItem, which the NamedValue set on top-level nodes is.
      DataModelItem parentData = (DataModelItem) parent.getUserObject();
      newNode.setUserObject(new SchemaNode(parentData.getName(), name));
    }
    return newNode;
  }

  /**
   * Returns a snapshot list of the node's current children in order.
   */
  private List<DefaultMutableTreeNode> childrenOf(DefaultMutableTreeNode parent) {
    List<DefaultMutableTreeNode> children = new ArrayList<>();
    int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      children.add((DefaultMutableTreeNode) parent.getChildAt(i));
    }
    return children;
  }

  private void expandAllRows(JTree tree) {
    // getRowCount is read again on each pass; expanding row i inserts its children right after it,
    // so they are reached and expanded too, and the whole tree opens in one loop.
    for (int i = 0; i < tree.getRowCount(); i++) {
      tree.expandRow(i);
    }
  }

  // ========================================================================
  // Define table / view
  // ========================================================================

  private void defineTable() {
    // Runs on the event thread from actionPerformed, so the UI waits while createTable runs.
    if (service != null) {
      TreePath path = objectTree.getSelectionPath();
      if (path != null) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        Object userObject = node.getUserObject();

        String catalog;
        String schema;
        // A SchemaNode gives its parent's name as catalog plus its own schema name; a table gives
        // its own catalog and schema. Root nodes and bare labels do nothing.
        if (userObject instanceof SchemaNode) {
          SchemaNode catalogNode = (SchemaNode) userObject;
          catalog = catalogNode.getDisplayValue();
          schema  = catalogNode.getName();
        } else if (userObject instanceof TableInfo) {
          TableInfo entity = (TableInfo) userObject;
          catalog = entity.getCatalogName();
          schema  = entity.getSchemaName();
        } else {
          return;
        }

        // createTable reports through def.isEnabled(); only a true result triggers a reload.
        ObjectDefinition def = new ObjectDefinition(catalog, schema);
        service.createTable(def);
        if (def.isEnabled()) {
          // loadObjectTree does not clear the tree itself, so the flag is reset and the tree
          // emptied first.
          objectLoaded = false;
          resetTree(objectTree);
          loadObjectTree();
        }
      }
    }
  }

  private void defineView() {
    if (service != null) {
      // Views are created with no catalog or schema context; a true isEnabled() result reloads the
      // views tree.
      ObjectDefinition def = new ObjectDefinition();
      service.createView(def);
      if (def.isEnabled()) {
        viewsLoaded = false;
        resetTree(viewTree);
        loadViews();
      }
    }
  }

  // ========================================================================
  // Execute query
  // ========================================================================

  private void startQuery() {
    // An earlier query thread is interrupted before the new one starts.
    interruptThread(executeThread);
    executeThread = new Thread(() -> runQuery());
    executeThread.start();
  }

  private void runQuery() {
    // Runs on the worker thread; empty SQL or no service leaves the result area unchanged.
    String sql = queryText.getText();
    if (service == null || StringUtil.isEmpty(sql)) return;

    // Default 100. parseInt falls back to 100 on unparseable text, and the catch covers a null
    // selection. Example: "500" gives 500.
    int maxRows = 100;
    try {
      maxRows = StringUtil.parseInt(limitCombo.getSelectedItem().toString(), 100);
    } catch (Exception ignore) {}

    // The "Loading data..." placeholder and an empty model are shown while the query runs.
    SwingUtilities.invokeLater(() -> dataLabel.setText(Localizer.format("Loading data...")));
    SwingUtilities.invokeLater(() -> resultScroll.setViewportView(dataPanel));
    SwingUtilities.invokeLater(() -> resetTableModel(resultTable));

    QueryRequest queryResult = new QueryRequest(sql, maxRows);
    // executeQuery fills the request with columns and rows or with an error.
    service.executeQuery(queryResult);

    if (!StringUtil.isEmpty(queryResult.getError())) {
      String errorMsg = Localizer.format("Query failed. {0}", queryResult.getError());
      SwingUtilities.invokeLater(() -> dataLabel.setText(errorMsg));
      SwingUtilities.invokeLater(() -> dataPanel.updateUI());
    } else {
      SwingUtilities.invokeLater(() -> showQueryResult(queryResult));
    }
  }

  // ========================================================================
  // Misc helpers
  // ========================================================================

  private void updateDefineButton(Object userObject) {
    // Mirrors defineTable, which acts only on these two types; permission is handled by the
    // button's visibility.
    if (userObject instanceof TableInfo || userObject instanceof SchemaNode) {
      defineTableButton.setEnabled(true);
    } else {
      defineTableButton.setEnabled(false);
    }
  }

  /**
   * interrupt only sets the thread's flag; the catch covers a SecurityException from the thread's
   * access check.
   */
  private void interruptThread(Thread thread) {
    if (thread != null && thread.isAlive()) {
      try { thread.interrupt(); } catch (Exception ignore) {}
    }
  }

  // ========================================================================
  // Layout initialisation
  // ========================================================================

  private void initLayout() {
    // Tab order set here fixes the indices that loadSelectedTab switches on.
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    mainTabs = new JTabbedPane();

    // ---- Tab 0: Object Explorer ----
    JPanel explorerMainPanel = new JPanel();
    explorerMainPanel.setLayout(new BoxLayout(explorerMainPanel, BoxLayout.Y_AXIS));

    JPanel objectPanel   = createObjectPanel();
    explorerTabs         = createQueryTabs();

    // Split: scrollable tree | inner query tabs
    JScrollPane treeScroll = new JScrollPane(objectPanel);
    // The 140-pixel minimum keeps the split divider from collapsing the tree.
    treeScroll.setMinimumSize(new Dimension(140, 0));

    JPanel rightPane = new JPanel();
    rightPane.setLayout(new BoxLayout(rightPane, BoxLayout.Y_AXIS));
    rightPane.add(explorerTabs);
    rightPane.setMinimumSize(new Dimension(140, 0));

    JSplitPane leftSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, rightPane);
    // A weight of 0.5 divides extra width equally between the two sides.
    leftSplit.setResizeWeight(0.5);
    leftSplit.setDividerSize(3);
    explorerMainPanel.add(leftSplit);

    // ---- Tab 1: User Defined Views ----
    viewsPanel = new JPanel();
    viewsPanel.setLayout(new BoxLayout(viewsPanel, BoxLayout.Y_AXIS));

    JPanel viewPanel = createViewPanel();
    JScrollPane viewTreeScroll = new JScrollPane(viewPanel);
    viewTreeScroll.setMinimumSize(new Dimension(140, 0));

    createViewColumnsPanel();

    JSplitPane viewSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, viewTreeScroll, viewColumnsScroll);
    viewSplit.setResizeWeight(0.5);
    viewSplit.setDividerSize(3);
    viewsPanel.add(viewSplit);

    // ---- Assemble ----
    mainTabs.addTab(Localizer.format("Object Explorer"), explorerMainPanel);
    mainTabs.addTab(Localizer.format("User Defined Views"), viewsPanel);
    // Added after both tabs, so the selection change caused by adding the first tab does not start
    // a load during construction.
    mainTabs.addChangeListener(this);
    add(mainTabs);

    // ---- Popup menu ----
    treePopup = new JPopupMenu();
    defineTableItem = new JMenuItem(Localizer.format("Define New Table"));
    defineTableItem.addActionListener(this);
    treePopup.add(defineTableItem);
    treePopup.addPopupMenuListener(this);

    // ---- Default panels ----
    initColumnsPanel();
    initDataPanel();
    initViewPanel();
  }

  private JPanel createObjectPanel() {
    JPanel panel = new JPanel(new BorderLayout());

    DefaultTreeModel model = createEmptyModel();
    objectTree = new JTree(model);
    objectTree.setCellRenderer(new CatalogTreeCellRenderer());
    objectTree.addTreeSelectionListener(this);
    // Only objectTree gets the mouse listener, so the popup appears only there.
    objectTree.addMouseListener(this);

    panel.add(new JScrollPane(objectTree), BorderLayout.CENTER);

    defineTableButton = new JButton(Localizer.format("Define New Table"));
    defineTableButton.addActionListener(this);
    defineTableButton.setMnemonic('D');
    // Stays disabled until a table or schema node is selected.
    defineTableButton.setEnabled(false);
    defineTableButton.setPreferredSize(new Dimension(60, defineTableButton.getPreferredSize().height));
    panel.add(defineTableButton, BorderLayout.SOUTH);
    panel.setPreferredSize(new Dimension(panel.getPreferredSize().width, defineTableButton.getPreferredSize().height));
    return panel;
  }

  /**
   * Each call makes a fresh root, so the two trees never share nodes.
   */
  private DefaultTreeModel createEmptyModel() {
    DefaultMutableTreeNode root = new DefaultMutableTreeNode(Localizer.format("Loading..."));
    return new DefaultTreeModel(root);
  }

  private JPanel createViewPanel() {
    JPanel panel = new JPanel(new BorderLayout());

    DefaultTreeModel model = createEmptyModel();
    viewTree = new JTree(model);
    viewTree.setCellRenderer(new CatalogTreeCellRenderer());
    viewTree.addTreeSelectionListener(this);

    panel.add(new JScrollPane(viewTree), BorderLayout.CENTER);

    defineViewButton = new JButton(Localizer.format("Define New View"));
    defineViewButton.addActionListener(this);
    defineViewButton.setMnemonic('D');
    defineViewButton.setPreferredSize(new Dimension(60, defineViewButton.getPreferredSize().height));
    panel.add(defineViewButton, BorderLayout.SOUTH);
    panel.setPreferredSize(new Dimension(panel.getPreferredSize().width, defineViewButton.getPreferredSize().height));
    return panel;
  }

  private JTabbedPane createQueryTabs() {
    JTabbedPane tabPane = new JTabbedPane();

    // Metadata column table
    String[] columnNames = {
        Localizer.format("Name"), Localizer.format("Type"), Localizer.format("Size"),
        Localizer.format("Key"), Localizer.format("ReadOnly"), Localizer.format("Description")
    };
    String[] tableNames = {
        Localizer.format("CatalogName"), Localizer.format("SchemaName"),
        Localizer.format("TableName"), Localizer.format("TableType"), Localizer.format("Description")
    };

    // Both metadata models override isCellEditable so that no cell can be edited.
    columnsModel = new DefaultTableModel(columnNames, 0) {
      @Override
      public boolean isCellEditable(int rowIndex, int colIndex) { return false; }
    };
    tablesModel = new DefaultTableModel(tableNames, 0) {
      @Override
      public boolean isCellEditable(int rowIndex, int colIndex) { return false; }
    };

    // Starts with the default empty model; a loader sets columnsModel or tablesModel.
    metadataTable = new JTable();
    metadataTable.getTableHeader().setReorderingAllowed(false);

    // Result table
    resultTable = new JTable();
    // With auto-resize off, columns keep their widths and the horizontal scrollbar appears for
    // wide results.
    resultTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    resultScroll = new JScrollPane(resultTable);
    resultScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    resultScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

    // Query panel with toolbar
    JPanel queryPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();

    // Background image for the execute button
    Image bgImage = null;
    try {
      // Image source depends on ConnectionDialog.useLocalFiles: a file under the working directory, or a
      // resource inside the jar. On failure bgImage stays null.
      ImageIcon icon = ConnectionDialog.useLocalFiles
          ? new ImageIcon(StringUtil.resolvePath(ConnectionDialog.getWorkingDirectory(), "/resources/background.png"))
          : new ImageIcon(StringUtil.readJarImage("/resources/background.png"));
      bgImage = icon.getImage();
    } catch (Exception ignore) {}

    executeButton = new ExecuteButton(Localizer.format("Execute"), bgImage);
    executeButton.addActionListener(this);
    executeButton.setMnemonic('E');

    JPanel execControl = new JPanel(new GridBagLayout());
    GridBagConstraints gbcExec = new GridBagConstraints();
    JLabel limitLabel = new JLabel(Localizer.format("Limit:"));
    gbcExec.gridx = 0; gbcExec.gridy = 0;
    gbcExec.anchor = GridBagConstraints.WEST;
    execControl.add(limitLabel, gbcExec);

    limitCombo = new JComboBox<>(new String[] {"100", "200", "500"});
    // Widens the combo by a fifth using integer math, for example 50 becomes 60.
    limitCombo.setPreferredSize(new Dimension(
            limitCombo.getPreferredSize().width * 6 / 5,
            limitCombo.getPreferredSize().height));
    gbcExec.gridx = 1; gbcExec.gridy = 0;
    gbcExec.anchor = GridBagConstraints.EAST;
    gbcExec.fill = GridBagConstraints.HORIZONTAL;
    gbcExec.weightx = 1.0;
    execControl.add(limitCombo, gbcExec);

    gbc.gridx = 0; gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    queryPanel.add(executeButton, gbc);

    gbc.gridx = 1; gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.NORTHEAST;
    gbc.weightx = 1.0;
    queryPanel.add(execControl, gbc);

    queryText = new JTextArea();
    queryText.setLineWrap(true);
    queryText.setWrapStyleWord(true);

    gbc.gridx = 0; gbc.gridy = 1;
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1.0; gbc.weighty = 1.0;
    queryPanel.add(queryText, gbc);

    JSplitPane queryResultSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    // Gives the query text area 95 pixels at the top of the split, above the results.
    queryResultSplit.setDividerLocation(95);
    queryResultSplit.setDividerSize(2);
    queryResultSplit.setTopComponent(queryPanel);
    queryResultSplit.setBottomComponent(resultScroll);

    metadataScroll = new JScrollPane(metadataTable);
    metadataScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    tabPane.addTab(Localizer.format("Metadata"), metadataScroll);
    tabPane.addTab(Localizer.format("Query"), queryResultSplit);
    // Same listener as mainTabs; stateChanged tells the two apart by tab title.
    tabPane.addChangeListener(this);

    return tabPane;
  }

  private void createViewColumnsPanel() {
    String[] columnNames = {
        Localizer.format("Name"), Localizer.format("Type"), Localizer.format("Size"),
        Localizer.format("Key"), Localizer.format("ReadOnly"), Localizer.format("Description")
    };
    DefaultTableModel model = new DefaultTableModel(columnNames, 0) {
      @Override
      public boolean isCellEditable(int rowIndex, int colIndex) { return false; }
    };
    viewColumnsTable = new JTable(model);
    viewColumnsTable.getTableHeader().setReorderingAllowed(false);
    viewColumnsScroll = new JScrollPane(viewColumnsTable);
    // The view columns table never shows a vertical scrollbar.
    viewColumnsScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
    viewColumnsScroll.setMinimumSize(new Dimension(140, 0));
  }

  private void initColumnsPanel() {
    columnsPanel = new JPanel();
    columnsPanel.setLayout(new BorderLayout());
    columnsLabel = new JLabel(Localizer.format("Loading columns..."), JLabel.CENTER);
    columnsPanel.add(columnsLabel, BorderLayout.CENTER);
  }

  private void initDataPanel() {
    dataPanel = new JPanel();
    dataPanel.setLayout(new BorderLayout());
    dataLabel = new JLabel(Localizer.format("Loading data..."), JLabel.CENTER);
    dataPanel.add(dataLabel, BorderLayout.CENTER);
  }

  private void initViewPanel() {
    viewColumnsPanel = new JPanel();
    viewColumnsPanel.setLayout(new BorderLayout());
    viewColumnsLabel = new JLabel(Localizer.format("Loading columns..."), JLabel.CENTER);
    viewColumnsPanel.add(viewColumnsLabel, BorderLayout.CENTER);
  }

  // ========================================================================
  // Inner class: shared message localizer
  // ========================================================================

  static class Localizer implements PropertyResolver {
    /**
     * The single instance that format passes to MessageFormatter as its resolver.
     */
    public static Localizer INSTANCE = new Localizer();

    /**
     * Maps source strings to display strings; a repeated put replaces the earlier value.
     */
    private Hashtable<String, String> translations = null;

    protected Localizer() {
      translations = new Hashtable<String, String>();
      translations.put("Object Explorer",
          "\u30aa\u30d6\u30b8\u30a7\u30af\u30c8 \u30a8\u30af\u30b9\u30d7\u30ed\u30fc\u30e9\u30fc");
      translations.put("User Defined Views",  "\u30e6\u30fc\u30b6\u30fc\u5b9a\u7fa9\u30d3\u30e5\u30fc");
      translations.put("Name",                "\u540d\u524d");
      translations.put("Type",                "\u578b");
      translations.put("Size",                "\u30b5\u30a4\u30ba");
      translations.put("Key",                 "\u30ad\u30fc");
      translations.put("ReadOnly",            "\u8aad\u307f\u53d6\u308a\u5c02\u7528");
      translations.put("Description",         "\u8aac\u660e");
      translations.put("CatalogName",         "CatalogName");
      translations.put("SchemaName",          "SchemaName");
      translations.put("TableName",           "TableName");
      translations.put("TableType",           "TableType");
      translations.put("Description",         "Description");

      translations.put("Metadata",            "\u30e1\u30bf\u30c7\u30fc\u30bf");
      translations.put("Query",               "\u30af\u30a8\u30ea");
      translations.put("Loading columns...",  "\u30ab\u30e9\u30e0\u3092\u30ed\u30fc\u30c9\u3057\u3066\u3044\u307e\u3059...");
      translations.put("Loading data...",     "\u30c7\u30fc\u30bf\u3092\u8aad\u307f\u8fbc\u3093\u3067\u3044\u307e\u3059...");
      translations.put("Loading columns...",  "\u30ab\u30e9\u30e0\u3092\u30ed\u30fc\u30c9\u3057\u3066\u3044\u307e\u3059...");
      translations.put("Query failed. {0}",   "\u30af\u30a8\u30ea\u304c\u5931\u6557\u3057\u307e\u3057\u305f\uff1a {0}");
      translations.put("No data",             "\u30c7\u30fc\u30bf\u304c\u3042\u308a\u307e\u305b\u3093");
      translations.put("Loading...",          "\u8aad\u307f\u8fbc\u307f\u4e2d...");
      translations.put("Define New Table",    "\u65b0\u898f\u30c6\u30fc\u30d6\u30eb\u306e\u5b9a\u7fa9");
      translations.put("Define New View",     "\u65b0\u898f\u30d3\u30e5\u30fc\u306e\u5b9a\u7fa9(D)");
      translations.put("Execute",             "\u5b9f\u884c");
      translations.put("Limit:",              "\u884c\u6570:");
    }

    @Override
    public String resolve(String language, String key) {
      // Example: "Execute" in the matching language gives its stored value, while a key with no
      // entry, or any other language, comes back unchanged.
      String value = key;
      // Translation applies only when the requested language matches MessageFormatter.LOCALE;
      // any other language gets the key back as is.
      if (language.equalsIgnoreCase(MessageFormatter.LOCALE)) {
        String translated = translations.get(key);
        if (translated != null) {
          value = translated;
        }
      }
      return value;
    }

    /**
     * Every label in the panel goes through here, with args filling the pattern's placeholders
     * such as {0}.
     */
    public static String format(String pattern, Object... args) {
      return MessageFormatter.format(INSTANCE, pattern, args);
    }
  }
}
