/*
 * Lets the user pick a procedure, fill in its parameters and run it to define a new table.
 * Procedures are registered with addProcedure and the handler with setSchemaSource before
 * showDialog fills the combo box. Choosing a procedure rebuilds the parameter table from its
 * metadata. Create turns the entered values into a name-to-string map inside a ParamRecord and
 * hands it to the nested ProgressDialog, which runs the handler on a worker thread; the main
 * dialog closes only when the record's flag comes back set. Every visible text passes through
 * Messages, which swaps in Japanese when the formatter's locale matches.
 */
package SelveVik;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A dialog to help the user to define a new table.
 */
public class TableSchemaDialog extends JDialog implements ActionListener, ListSelectionListener {

    private JFrame owner;
    private JButton createButton;
    private JButton closeButton;

    private JComboBox<ProcedureMetadata> schemaCombo;
    private JLabel descriptionLabel;

    private JTable parameterTable;
    private JLabel selectedLabel;
    private DescriptionArea helpArea;

    /**
     * Base font from which the italic description and the bold selected-parameter label are
     * derived.
     */
    private Font labelFont = new JLabel().getFont();

    private ProgressDialog progressDialog;

    /**
     * Collected by addProcedure and copied into the combo box only when showDialog runs.
     */
    private ArrayList<ProcedureMetadata> procedures;
    /**
     * Set by loadParameters and read by createTable; null until a procedure has been chosen.
     */
    private ProcedureMetadata selectedProcedure;
    private ArrayList<ParamDescriptor> parameters;

    /**
     * The layout is built first, so every component exists before the progress dialog and the
     * empty procedure list are created.
     */
    public TableSchemaDialog(JFrame parent) {
        super(parent, Messages.format("Define New Table"), true);
        owner = parent;
        buildLayout();
        progressDialog = new ProgressDialog(owner);
        procedures = new ArrayList<ProcedureMetadata>();
    }

    public void showDialog() {
        if (procedures.size() > 0) {
            for (ProcedureMetadata procedure : procedures) {
                schemaCombo.addItem(procedure);
            }
            // The listener is attached after the items are added, and the selection of index 0
            // that follows is what loads the parameters of the first procedure.
            schemaCombo.addActionListener(this);
            if (schemaCombo.getItemCount() > 0) {
                schemaCombo.setSelectedIndex(0);
            }
            setLocationRelativeTo(owner);
            // The dialog is modal, so this call blocks until it is disposed.
            setVisible(true);
        } else {
            JOptionPane.showMessageDialog(this,
                    Messages.format("No procedure to create the schema was found."));
        }
    }

    public void addProcedure(ProcedureMetadata procedure) {
        procedures.add(procedure);
    }

    public void setSchemaSource(ChangeHandler source) {
        progressDialog.setDefinition(source);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == schemaCombo) {
            // Each selection change replaces the parameter list and table model.
            loadParameters();
        } else if (e.getSource() == closeButton) {
            dispose();
        } else if (e.getSource() == createButton) {
            // Stopping any open cell edit first commits a value typed but not yet committed, so it
            // is not lost.
            if (parameterTable.isEditing()) {
                parameterTable.getCellEditor().stopCellEditing();
            }
            parameterTable.clearSelection();
            createTable();
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        int selectedRow = parameterTable.getSelectedRow();
        if (selectedRow >= 0) {
            // The row index maps straight to the model item, since the table has a single
            // selection mode and no sorter.
            ParamDescriptor param = (ParamDescriptor) ((ItemTableModel) parameterTable.getModel()).getItem(selectedRow);
            selectedLabel.setText(param.getDisplayName());
            // The help area shows the alias, which loadParameters builds as the parameter's
            // allowed values joined by commas.
            helpArea.setText(param.getAlias());
        }
    }

    /**
     * Converts each parameter to a string: null stays null, a boolean becomes "True" or "False",
     * and an empty string is turned into null when the parameter has no description. A parameter
     * flagged nullable (the flag filled from isParameterRequired) whose value is empty blocks the
     * run and is left out of the map. Otherwise a ParamRecord is built and the modal progress
     * dialog runs it.
     */
    private void createTable() {
        if (selectedProcedure != null && parameters != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            boolean needParam = false;
            String missing = "";
            for (ParamDescriptor param : parameters) {
                String name = param.getName();
                String value;
                Object obj = param.getValue();
                if (obj == null) {
                    value = null;
                } else if (param.getType() == boolean.class) {
                    boolean bval = (boolean) obj;
                    value = bval ? "True" : "False";
                } else {
                    value = (String) obj;
                    if (StringUtil.isEmpty(param.getDescription())
                            && StringUtil.isEmpty(value)) {
                        value = null;
                    }
                }
                if (param.isNullable() && StringUtil.isEmpty(value)) {
                    needParam = true;
                    missing = param.getDisplayName();
                } else {
                    params.put(name, value);
                }
            }
            if (needParam) {
                JOptionPane.showMessageDialog(this, toHtml(Messages.format("Please specify the required parameters.")));
            } else {
                ParamRecord result = new ParamRecord(selectedProcedure.getName(), params);
                progressDialog.setResult(result);
                progressDialog.showDialog();
                // showDialog blocks until the progress dialog closes, so the flag read here is the
                // worker's outcome; when it is clear, this dialog stays open for another try.
                if (result.isFlag()) {
                    dispose();
                }
            }
        } else {
            JOptionPane.showMessageDialog(this, toHtml(Messages.format("Please select a procedure.")));
        }
    }

    private void loadParameters() {
        Object selectedSchema = schemaCombo.getSelectedItem();
        if (selectedSchema == null) {
            return;
        }
        selectedProcedure = (ProcedureMetadata) selectedSchema;
        descriptionLabel.setText(selectedProcedure.getDescription());
        selectedLabel.setText("");
        helpArea.setText("");
        int paramCount = selectedProcedure.getParameterCount();
        parameters = new ArrayList<ParamDescriptor>();
        for (int index = 0; index < paramCount; index++) {
            // Parameters for which supportsStreams is true get no row and are never sent.
            if (selectedProcedure.supportsStreams(index)) {
                continue;
            }
            String dataType = selectedProcedure.getParameterDataType(index);
            String name = selectedProcedure.getParameterName(index);
            String displayName = selectedProcedure.getParameterDisplayName(index);
            String description = selectedProcedure.getParameterDescription(index);
            Class<?> paramType = String.class;
            String[] values = selectedProcedure.getParameterValues(index);
            String alias = (values == null || values.length == 0) ? "" : String.join(",", values);
            Object value = selectedProcedure.getParameterDefault(index);
            // isParameterRequired feeds the flag that createTable reads through isNullable.
            boolean nullable = selectedProcedure.isParameterRequired(index);
            if (StringUtil.equalsIgnoreCase(dataType, "bool")
                    || StringUtil.equalsIgnoreCase(dataType, "boolean")) {
                paramType = boolean.class;
                // The default is cast to String, so for bool or boolean types it must be a String
                // or null; a default of "TRUE" gives true, and any other text gives false.
                value = StringUtil.equalsIgnoreCase((String) value, "true");
            }
            ParamDescriptor param = new ParamDescriptor(name, displayName, description,
                    paramType, alias, value, nullable);
            parameters.add(param);
        }
        setParameterModel(parameters);
    }

    private void setParameterModel(ArrayList<ParamDescriptor> params) {
        ItemTableModel model = new ItemTableModel(params);
        parameterTable.setModel(model);
        // Refreshes the look of the whole dialog so that the new model is drawn.
        SwingUtilities.updateComponentTreeUI(this);
    }

    private String toHtml(String text) {
        // Escapes the text first and then turns newlines into line breaks; the 300-pixel paragraph
        // width makes long messages wrap inside the option pane.
        return "<html><body><p style='width: 300px;'>" + StringUtil.escapeHtml(text).replace("\n", "<br />") + "</p></body></html>";
    }

    private void buildLayout() {
        JPanel root = new JPanel(new BorderLayout());
        root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel header = new JPanel(new BorderLayout());
        header.add(new JLabel(Messages.format("Table Schema Type")), BorderLayout.NORTH);
        schemaCombo = new JComboBox<ProcedureMetadata>();
        header.add(schemaCombo, BorderLayout.CENTER);
        descriptionLabel = new JLabel(" Creates a schema file based on the specified report.");
        descriptionLabel.setFont(labelFont.deriveFont(Font.ITALIC));
        header.add(descriptionLabel, BorderLayout.SOUTH);
        root.add(header, BorderLayout.NORTH);

        JPanel main = new JPanel(new BorderLayout());
        main.setBorder(BorderFactory.createEmptyBorder(7, 2, 7, 2));
        JLabel label = new JLabel(Messages.format("Please specify the parameters below to define a new table"));
        main.add(label, BorderLayout.NORTH);

        LineBorder lineBorder = new LineBorder(Color.BLACK, 1);
        EmptyBorder emptyBorder = new EmptyBorder(3, 3, 3, 3);
        CompoundBorder border = new CompoundBorder(lineBorder, emptyBorder);
        JPanel tableBorder = new JPanel(new BorderLayout());
        tableBorder.setBorder(border);
        parameterTable = new JTable();
        // With no header, the table shows only the rows.
        parameterTable.setTableHeader(null);
        parameterTable.setGridColor(Color.lightGray);
        parameterTable.setColumnSelectionAllowed(true);
        parameterTable.setRowSelectionAllowed(true);
        parameterTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Blocks editing of column 0 and of cells when no column is selected, so only the later
        // columns can be edited; requesting focus first makes the selected column current before
        // it is checked.
        DefaultCellEditor cellEditor = new DefaultCellEditor(new JTextField()) {
            @Override
            public boolean isCellEditable(EventObject anEvent) {
                parameterTable.requestFocus();
                return parameterTable.getSelectedColumn() != 0 && parameterTable.getSelectedColumn() != -1;
            }
        };
        // A single click starts editing.
        cellEditor.setClickCountToStart(1);
        parameterTable.setDefaultEditor(Object.class, cellEditor);
        parameterTable.getSelectionModel().addListSelectionListener(this);
        tableBorder.add(parameterTable);
        main.add(tableBorder, BorderLayout.CENTER);

        JPanel labelPanel = new JPanel(new BorderLayout());
        labelPanel.setBorder(new LineBorder(Color.BLACK, 1));
        selectedLabel = new JLabel();
        selectedLabel.setFont(labelFont.deriveFont(labelFont.getStyle() | Font.BOLD));
        labelPanel.add(selectedLabel, BorderLayout.NORTH);
        helpArea = new DescriptionArea("");
        labelPanel.add(helpArea, BorderLayout.CENTER);
        labelPanel.setPreferredSize(new Dimension(350, 60));
        main.add(labelPanel, BorderLayout.SOUTH);
        root.add(main, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        createButton = new JButton(Messages.format("Create"));
        createButton.setPreferredSize(new Dimension(100, 30));
        createButton.addActionListener(this);
        buttons.add(createButton);
        closeButton = new JButton(Messages.format("Close"));
        closeButton.setMnemonic(KeyEvent.VK_C);
        closeButton.setPreferredSize(new Dimension(100, 30));
        closeButton.addActionListener(this);
        buttons.add(closeButton);
        root.add(buttons, BorderLayout.SOUTH);

        add(root);
        setSize(480, 500);
        // The minimum size matches the initial size, so the dialog cannot shrink below its
        // laid-out area.
        setMinimumSize(new Dimension(480, 500));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    /**
     * <p>
     * Provides messages in Japanese.</p>
     */
    static class Messages implements PropertyResolver {

        /**
         * Shared instance used by format to resolve every message in this file.
         */
        public static Messages INSTANCE = new Messages();
        private Hashtable<String, String> translations = null;

        protected Messages() {
            translations = new Hashtable<String, String>();
            translations.put("Define New Table", "新規テーブルの定義");
            translations.put("Table Schema Type", "テーブルスキーマタイプ");
            translations.put("Please specify the parameters below to define a new table", "新しいテーブルを定義するには以下のパラメータを指定してください。");
            translations.put("Create", "作成");
            translations.put("Close", "閉じる(C)");
            translations.put("A new table schema file was created successfully.", "新しいテーブルスキーマファイルが正常に作成されました。");
            translations.put("The schema of the new table is available at: {0}.", "新しいテーブルスキーマの場所：{0}.");
            translations.put("Connecting and getting table information from the server. Please wait ...", "サーバーに接続してテーブル情報を取得しています。しばらくお待ちください...");
            translations.put("The new table was defined successfully.", "新しいテーブルが正常に定義されました。");
            translations.put("The operation to define the new table was canceled. Please wait ...", "新しいテーブルを定義する操作がキャンセルされました。しばらくお待ちください...");
            translations.put("Unknown error happened during the process to define the new table.", "新しいテーブルを定義するプロセス中に不明なエラーが発生しました。");

            translations.put("Please select a procedure.", "手順を選択してください。");
            translations.put("Please specify the required parameters.", "必要なパラメータを指定してください。");
            // Hashtable keeps one entry per key, so this text replaces the one put earlier for the
            // same key.
            translations.put("Unknown error happened during the process to define the new table.", "新しいテーブルの定義中に不明なエラーが発生しました。");
        }

        /**
         * Returns the key unchanged unless the locale matches MessageFormatter.LOCALE, ignoring
         * case, and a translation exists; a key with no entry always comes back as itself.
         */
        @Override
        public String resolve(String locale, String key) {
            String message = key;
            if (locale.equalsIgnoreCase(MessageFormatter.LOCALE)) {
                String value = translations.get(key);
                if (value != null) {
                    message = value;
                }
            }
            return message;
        }

        /**
         * Keys may contain placeholders such as {0}, which MessageFormatter fills from args.
         */
        public static String format(String message, Object... args) {
            return MessageFormatter.format(INSTANCE, message, args);
        }
    }

    /**
     * State of the worker thread.
     */
    enum WorkerState {
        /**
         * runTask moves the state from READY to WORKING and then to FINISHED or ERROR; cancel sets
         * ABORTING, and resetAndClose returns it to READY.
         */
        WS_READY,
        WS_WORKING,
        WS_ABORTING,
        WS_FINISHED,
        WS_ERROR
    }

    /**
     * Read-only text area that looks like a label and wraps words.
     */
    class DescriptionArea extends JTextArea {

        public DescriptionArea(String text) {
            super(text);
            // Three rows give the help text room to wrap.
            setRows(3);
        }

        @Override
        public void updateUI() {
            // The settings follow super.updateUI so they are reapplied whenever
            // updateComponentTreeUI reinstalls the look-and-feel defaults, which would otherwise
            // restore normal text-area colors, border and font.
            super.updateUI();
            setLineWrap(true);
            setWrapStyleWord(true);
            // Without a highlighter, selected text is not highlighted, so the area reads like a
            // label.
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
     * <p>
     * A dialog displaying a progress status.</p>
     */
    class ProgressDialog extends JDialog implements ActionListener {

        /**
         * Resolved once when the dialog is built, so a later change to the locale does not affect
         * these texts.
         */
        private final String connectingText = Messages.format("Connecting and getting table information from the server. Please wait ...");
        private final String successText = Messages.format("The new table was defined successfully.");
        private final String canceledText = Messages.format("The operation to define the new table was canceled. Please wait ...");
        private final String waitingText = Messages.format("Connecting and getting table information from the server. Please wait ...");
        private final String errorText = Messages.format("Unknown error happened during the process to define the new table.");

        /**
         * Written by the worker thread as well as the event thread; runTask and cancel change it
         * while holding lock.
         */
        private WorkerState state;
        private String errorMessage;
        private JFrame ownerFrame;
        private JLabel messageLabel;
        private JButton actionButton;

        private final Object lock = new Object();
        private Thread worker;
        private ChangeHandler definition;
        /**
         * Shared with the caller: the handler fills it on the worker thread, and createTable reads
         * its flag after the dialog closes.
         */
        private ParamRecord result;

        /**
         * Creates a new instance informing the owner.
         *
         * @param frame Parent frame.
         */
        public ProgressDialog(JFrame frame) {
            super(frame, Messages.format("Define New Table"), true);
            ownerFrame = frame;
            errorMessage = null;
            state = WorkerState.WS_READY;
            buildLayout();
        }

        /**
         * Sets the instance to connect to the server and download data.
         *
         * @param source ChangeHandler instance to connect to the server.
         */
        public void setDefinition(ChangeHandler source) {
            definition = source;
        }

        /**
         * Sets the instance to return the result.
         *
         * @param source ParamRecord instance to return the result.
         */
        public void setResult(ParamRecord source) {
            // Resets the error and the state so one dialog can run again for each Create press.
            result = source;
            errorMessage = null;
            state = WorkerState.WS_READY;
        }

        /**
         * Show the dialog to define a table.
         */
        public void showDialog() {
            pack();
            setLocationRelativeTo(ownerFrame);
            // The worker is started before setVisible, because setVisible on this modal dialog
            // blocks until dispose.
            startWorker();
            setVisible(true);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The single button's meaning follows the state: Cancel while working, Finish or Close
            // otherwise; presses are ignored while aborting.
            switch (state) {
                case WS_READY:
                    dispose();
                    break;
                case WS_WORKING:
                    cancel();
                    break;
                case WS_FINISHED:
                case WS_ERROR:
                    dispose();
                    break;
                case WS_ABORTING:
                    break;
            }
        }

        /**
         * Start the worker thread.
         */
        private void startWorker() {
            // A new thread is made for each run, and the field keeps it so cancel can interrupt
            // it.
            worker = new Thread(() -> {
                runTask();
            });
            worker.start();
        }

        /**
         * Mark the worker to work.
         */
        private void markWorking() {
            errorMessage = null;
            state = WorkerState.WS_WORKING;
            refreshView();
        }

        /**
         * Mark the worker task is finished.
         */
        private void markFinished() {
            errorMessage = null;
            state = WorkerState.WS_FINISHED;
            refreshView();
        }

        /**
         * Mark the worker falls in error state.
         */
        private void markError() {
            worker = null;
            state = WorkerState.WS_ERROR;
            refreshView();
        }

        /**
         * Reset the worker thread then close the dialog.
         */
        private void resetAndClose() {
            worker = null;
            state = WorkerState.WS_READY;
            refreshView();
            dispose();
        }

        /**
         * Method invoked by the worker to run a task.
         */
        private void runTask() {
            synchronized (lock) {
                markWorking();
            }
            // handle runs outside the lock, so cancel can take the lock while the handler is still
            // running.
            if (definition != null && result != null) {
                definition.handle(result);
            }
            synchronized (lock) {
                // A cleared flag means failure; the record's title, when not empty, becomes the
                // error text, and otherwise the generic error text is used.
                if (result.isFlag()) {
                    markFinished();
                } else {
                    if (result != null && !StringUtil.isEmpty(result.getTitle())) {
                        errorMessage = result.getTitle();
                    } else {
                        errorMessage = errorText;
                    }
                    markError();
                }
            }
        }

        /**
         * Cancel the worker task.
         */
        private void cancel() {
            synchronized (lock) {
                try {
                    // ABORTING is set first so button presses are ignored during the shutdown.
                    state = WorkerState.WS_ABORTING;
                    if (worker != null) {
                        // Stops the handler only if it responds to interruption; any exception
                        // here is swallowed so the dialog still closes.
                        worker.interrupt();
                        refreshView();
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
            // Runs after the lock is released, returning the state to READY and closing the
            // dialog.
            resetAndClose();
        }

        /**
         * Refresh UI based on the state.
         */
        private void refreshView() {
            // Called from the worker thread as well as the event thread, so every Swing update is
            // queued with invokeLater; for WS_WORKING, for example, the label gets the connecting
            // text and the button reads Cancel with mnemonic C.
            switch (state) {
                case WS_READY:
                    SwingUtilities.invokeLater(() -> messageLabel.setText(waitingText));
                    SwingUtilities.invokeLater(() -> setButtonState(true, "Finish"));
                    SwingUtilities.invokeLater(() -> actionButton.setMnemonic(KeyEvent.VK_F));
                    break;
                case WS_WORKING:
                    SwingUtilities.invokeLater(() -> messageLabel.setText(connectingText));
                    SwingUtilities.invokeLater(() -> setButtonState(true, "Cancel"));
                    SwingUtilities.invokeLater(() -> actionButton.setMnemonic(KeyEvent.VK_C));
                    break;
                case WS_ABORTING:
                    SwingUtilities.invokeLater(() -> messageLabel.setText(canceledText));
                    SwingUtilities.invokeLater(() -> setButtonState(false, "Finish"));
                    SwingUtilities.invokeLater(() -> actionButton.setMnemonic(KeyEvent.VK_F));
                    break;
                case WS_FINISHED:
                    SwingUtilities.invokeLater(() -> messageLabel.setText(successText));
                    SwingUtilities.invokeLater(() -> setButtonState(true, "Finish"));
                    SwingUtilities.invokeLater(() -> actionButton.setMnemonic(KeyEvent.VK_F));
                    break;
                case WS_ERROR:
                    SwingUtilities.invokeLater(() -> showError(errorMessage));
                    SwingUtilities.invokeLater(() -> setButtonState(true, "Close"));
                    SwingUtilities.invokeLater(() -> actionButton.setMnemonic(KeyEvent.VK_C));
                    break;
            }
            Runnable relayout = () -> {
                SwingUtilities.updateComponentTreeUI(this);
                pack();
            };
            // The layout is redone at once when already on the event thread and queued otherwise.
            if (SwingUtilities.isEventDispatchThread()) {
                relayout.run();
            } else {
                SwingUtilities.invokeLater(relayout);
            }
        }

        private void showError(String message) {
            // An empty message falls back to the generic error text before the prefix is added.
            String error = String.format("Error: %s", StringUtil.isEmpty(message) ? errorText : message);
            // The fixed body width makes a long error wrap inside the label.
            String next = String.format("<html><body style='width: 300px;'>%s</body></html>", error);
            messageLabel.setText(next);
        }

        /**
         * Here state is the enabled flag, not the dialog's WorkerState field, which it shadows.
         */
        private void setButtonState(boolean state, String text) {
            actionButton.setEnabled(state);
            actionButton.setText(text);
        }

        /**
         * Build dialog UI.
         */
        private void buildLayout() {
            JPanel root = new JPanel(new BorderLayout());

            messageLabel = new JLabel("");
            messageLabel.setHorizontalAlignment(SwingConstants.LEFT);
            messageLabel.setVerticalAlignment(SwingConstants.TOP);
            // The label's preferred and maximum sizes are fixed, so pack keeps the dialog the same
            // size whatever text is shown.
            messageLabel.setPreferredSize(new Dimension(400, 100));
            messageLabel.setMaximumSize(new Dimension(400, 100));
            messageLabel.setOpaque(true);
            messageLabel.setBackground(root.getBackground());
            messageLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            root.add(messageLabel, BorderLayout.CENTER);

            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            // Starts as Cancel because showDialog moves straight into a run.
            actionButton = new JButton("Cancel");
            actionButton.setPreferredSize(new Dimension(100, 30));
            actionButton.addActionListener(this);
            buttons.add(actionButton);

            add(root, BorderLayout.NORTH);
            add(buttons, BorderLayout.SOUTH);
            setSize(420, 200);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        }
    }
}
