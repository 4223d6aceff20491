/*
 * Holds the last statement's state: the cursor and parameters set by setContext, and the table
 * reference, text, rows and index set by setResults. fetchResults prefers the stored rows and
 * otherwise reads every row of the LastResultInfo table through the rows manager. reset closes
 * both cursors and clears the rest. logResults writes the last row to the log when the given name
 * matches the current reference.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

public class Result {

    private DatabaseMetaDataImpl context;
    private TableSource baseRef;
    private TableSource currentRef;
    private SqlStatement currentParams;
    private ResultRowCursor statement;
    private ResultRowCursor auxStatement;
    private List<ResultRow> results;
    /**
     * -1 means no result index; it is set in the constructor and by reset.
     */
    private int index;
    private String text;
    private boolean flagged;

    public Result(DatabaseMetaDataImpl context) {
        this.context = context;
        this.index = -1;
    }

    /**
     * Despite their names, getName gives the reference's schema, getNamespace its table and
     * getLocalName its name; all three are null until setResults stores a reference.
     */
    public String getName() {
        return (this.currentRef == null) ? null : this.currentRef.getSchema();
    }

    public String getNamespace() {
        return (this.currentRef == null) ? null : this.currentRef.getTable();
    }

    public String getLocalName() {
        return (this.currentRef == null) ? null : this.currentRef.getName();
    }

    public TableSource getCurrentRef() {
        return this.currentRef;
    }

    public SqlStatement getCurrentParams() {
        return this.currentParams;
    }

    public String getText() {
        return this.text;
    }

    public List<ResultRow> getResults() {
        return this.results;
    }

    public List<ResultRow> fetchResults() throws Exception {
        return (this.results != null) ? this.results : loadLastResults();
    }

    public List<ResultRow> loadLastResults() throws Exception {
        BulkRowsManager batch = this.context.getRowsManager();
        List<ResultRow> list = null;

        // Without that table the result is null rather than an empty list.
        if (batch.tableExistsByName("LastResultInfo")) {
            ResultRow[] results = batch.selectAllRowsByName("LastResultInfo");

            list = new ArrayList<ResultRow>();

            for (ResultRow result : results) {
                list.add(result);
            }
        }

        return list;
    }

    public int getIndex() {
        return this.index;
    }

    public List<ResultRow> logResults(String name) {
        List<ResultRow> results = this.results;

        // check if we match the criteria for logging
        if (StringUtil.isEmpty(name) || (results == null) || (results.size() <= 0) || !StringUtil.equalsIgnoreCase(name, getLocalName())) {
            // Returns null when the name is empty, there are no rows, or the name differs
            // (ignoring case) from getLocalName; otherwise the stored list is returned whether or
            // not logging happens.
            return null;
        }

        int level = this.context.getLogLevel();
        String alias = this.context.getLogFile();

        if ((level >= 5) && !StringUtil.isEmpty(alias)) {
            try {
                String text = "";
                // Only the last row is logged, as column : value pairs joined by " ; ", e.g. A : 1
                // ; B : 2.
                ResultRow row = results.get(results.size() - 1);

                for (String key : row.getColumnNames()) {
                    if (text.length() > 0) {
                        text += " ; ";
                    }

                    text += key + " : " + row.getValue(key, 0);
                }

                this.context.log(5, LogCategory.RESULT, "[LastResults] {0}\r\n", new Object[] {text});
            }
            catch (CodedException2 e) {
            }
        }

        return results;
    }

    public ResultRowCursor getStatement() {
        return this.statement;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public void setContext(TableSource name, SqlStatement params, ResultRowCursor statement) {
        this.baseRef = name;
        this.currentParams = params;
        this.statement = statement;
    }

    public void setResults(TableSource currentRef, String text, List<ResultRow> results, int index) {
        this.currentRef = currentRef;
        this.text = text;
        this.results = results;
        this.index = index;

        // Storing new results always clears the flag.
        setFlag(false);
    }

    public void setFlag(boolean flagged) {
        this.flagged = flagged;
    }

    public void reset() {
        // Close errors are ignored, so the state below is cleared anyway.
        if (this.statement != null) {
            try {
                this.statement.close();
            }
            catch (Exception e) {
            }
        }

        if (this.auxStatement != null) {
            try {
                this.auxStatement.close();
            }
            catch (Exception e) {
            }
        }

        // currentRef and flagged are left as they are, so the name getters still answer after a
        // reset.
        this.baseRef = null;
        this.currentParams = null;
        this.statement = this.auxStatement = null;
        this.results = null;
        this.index = -1;
        this.text = null;
    }
    // The statements' names: the last result is the connection's schema cache of the last
    // statement (the table, its alias, the rows and the count), kept while sys tables are read.
    public void update(TableSource table, String alias, List<ResultRow> rows, int count) {
        setResults(table, alias, rows, count);
    }

    public void refresh() {
        reset();
    }
}
