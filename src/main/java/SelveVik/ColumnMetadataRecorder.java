/*
 * Collects descriptive values for a result as separate calls arrive: catalog, schema, table and
 * cursor name fields, plus a list of per-column entries filled slot by slot. The column setters
 * act on the slot chosen by setColumnIndex, so a caller sizes the list with handleRedirect, then
 * selects an index, then sets that column's name, label or type in any order. getConfigValue
 * answers two property names itself and passes every other name to the base class. The trace,
 * message and flag callbacks are forwarded to the root object when it implements the listener
 * interface. resetRequest clears the collected state so the instance can serve another request.
 */
package SelveVik;

import java.util.Vector;

public class ColumnMetadataRecorder extends HttpClient {
    /**
     * Stays null unless the root passed to the constructor implements
     * ColumnMetadataRecorderListener; the three forwarding overrides then do nothing.
     */
    private ColumnMetadataRecorderListener listener23 = null;

    /**
     * One column's name, label and type; a slot in columns stays null until one of the three
     * column setters first touches it.
     */
    class ColumnInfo {

        private String name;
        private String label;
        private String type;

        public void setName(String name) {
            this.name = name;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    private Vector headers2 = new Vector();
    private String catalogName = null;
    private String schemaName = null;
    private String tableName = null;
    private Vector columns = new Vector(); // <ColumnInfo>
    /**
     * -1 means no column is selected, so the column setters ignore calls until setColumnIndex
     * gives an index inside the sized list.
     */
    private int columnIndex = -1;
    private String cursorName = null;
    private CertificateEntry currentResult = null;
    private String response2 = null;
    private AuthBuffer properties = null;
    private boolean caseSensitive = false;
    private int maxRows = 0;
    private String tableType = null;
    private int fetchDirection = 0;
    private String remarksPattern = null;

    public ColumnMetadataRecorder(Object root, Object credentials) {
        super(root, credentials);
        // Built with a null first argument, mode 3 and padding on; resetRequest does not recreate
        // it, so it keeps these settings across resets.
        properties = new AuthBuffer(null, credentials);
        properties.setMode(3);
        properties.setPadding(true);
        if (root instanceof ColumnMetadataRecorderListener) {
            this.listener23 = (ColumnMetadataRecorderListener) root;
        }
    }

    public void onCancel(String cert) {
        this.catalogName = cert;
    }

    public void findProxyHost(String schema) {
        this.schemaName = schema;
    }

    public void onWarning(String table) {
        this.tableName = table;
    }

    public void handleRedirect(int size) {
        // Vector.setSize pads with nulls when growing and drops trailing entries when shrinking;
        // for example, setSize(3) on an empty list gives three null slots.
        columns.setSize(size);
    }

    public void setColumnIndex(int colIndex) {
        this.columnIndex = colIndex;
    }

    public void prepareRequest(String label) {
        // An index outside 0..size-1 is silently ignored; for example, index 3 with three slots,
        // or the initial -1, changes nothing.
        if (columnIndex < columns.size() && columnIndex >= 0) {
            if (columns.get(columnIndex) == null) {
                // The entry is created on first use, so label, name and type may arrive in any
                // order for the same column.
                columns.set(columnIndex, new ColumnInfo());
            }
            ((ColumnInfo) columns.get(columnIndex)).setLabel(label);
        }
    }

    public void buildHttp2Headers(String name) {
        if (columnIndex < columns.size() && columnIndex >= 0) {
            if (columns.get(columnIndex) == null) {
                columns.set(columnIndex, new ColumnInfo());
            }
            ((ColumnInfo) columns.get(columnIndex)).setName(name);
        }
    }

    public void parseAuthHeader(String type) {
        if (columnIndex < columns.size() && columnIndex >= 0) {
            if (columns.get(columnIndex) == null) {
                columns.set(columnIndex, new ColumnInfo());
            }
            ((ColumnInfo) columns.get(columnIndex)).setType(type);
        }
    }

    public void setHostInternal(String name) {
        this.cursorName = name;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    public void setTableType(String tableType) {
        this.tableType = tableType;
    }

    public void setFetchDirection(int fetchDirection) {
        this.fetchDirection = fetchDirection;
    }

    /** The component Timeout, in seconds (the facade's 60). */
    public void setQueryTimeout(int seconds) {
        setTimeout(seconds);
    }

    public void setRemarksPattern(String remarksPattern) {
        this.remarksPattern = remarksPattern;
    }

    @Override
    public void reset() {
        resetRequest();
    }

    @Override
    protected String getConfigValue(PropertyAccessor item)
            throws ProviderException {

        // TransferredHeaders is answered here only in its bare form; any other form goes to the
        // base class.
        if (item.matchesName("TransferredHeaders") && item.isBare()) {
            return getTransferredHeaders();

        } else if (item.matchesName("Response")) {
            // A bare Response item reads the stored value, which is null after a reset; any other
            // form stores the item's value and returns an empty string, so the same name serves as
            // getter and setter.
            if (item.isBare()) {
                return response2;
            } else {
                response2 = item.getValue();
                return "";
            }
        }
        return super.getConfigValue(item);
    }

    @Override
    public void fireTraceEvent(int level, String task, String detail) {
        if (listener23 != null) {
            listener23.onDetailedMessage(level, task, detail);
        }
    }

    @Override
    public void logMessage(int level, String label) {
        if (listener23 != null) {
            listener23.onMessage(level, label);
        }
    }

    @Override
    public void onRedirect(String url, boolean[] result) {
        if (listener23 != null) {
            listener23.onFlags(url, result);
        }
    }

    @Override
    protected void resetRequest() {
        // The base state is cleared first, then this class's per-request fields; caseSensitive,
        // maxRows, tableType, fetchDirection, remarksPattern and properties keep their values.
        super.resetRequest();
        catalogName = null;
        schemaName = null;
        headers2 = new Vector();
        tableName = null;
        // A new empty vector drops the column count to zero, so handleRedirect must be called
        // again before any column setter has an effect.
        columns = new Vector(); // <ColumnInfo>
        columnIndex = -1;
        cursorName = null;
        currentResult = null;
        response2 = null;
    }
}
