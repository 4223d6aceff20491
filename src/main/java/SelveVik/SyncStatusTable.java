/*
 * Serves replication run records as a ten-column system table. getRows reads the Query value from
 * the row set and parameters and hands it to queryStatus. queryStatus parses that value, when
 * present, into replicate criteria and loads a status store from the source cache connection. It
 * then copies each record into a row until the store has no more records.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * SyncStatusTable table is used to hold info about replication runs from the sys_syncstatus table or virtual table.
 */
class SyncStatusTable extends AbstractSystemTable {
    public SyncStatusTable() {
        super("sys_syncstatus");
    }

    @Override
    public void init() throws Exception {
        // Each column's index matches its slot in the array. Text widths are 255 for short fields
        // and 4000 for Source, Destination, Query and Other.
        this.columns = new ColumnDescriptor[10];
        this.columns[0] = this.textColumn(0, "ReplicateId", 255);
        this.columns[1] = this.textColumn(1, "Source", 4000);
        this.columns[2] = this.textColumn(2, "Destination", 4000);
        this.columns[3] = this.textColumn(3, "Query", 4000);
        this.columns[4] = this.timestampColumn(4, "LastModTime");
        this.columns[5] = this.timestampColumn(5, "LastRunTime");
        this.columns[6] = this.textColumn(6, "Status", 255);
        this.columns[7] = this.textColumn(7, "Info", 255);
        this.columns[8] = this.integerColumn(8, "AffectedRows");
        this.columns[9] = this.textColumn(9, "Other", 4000);
        // Base initialization runs only after all ten column descriptors are assigned.
        super.init();
    }

    @Override
    public List<ResultRow> getRows(ProviderConnection connection, BoundedRowSet rowSet, SqlParameterList params) throws Exception {
        // The connection must be a MetadataConnection whose source is a CacheConnectionBase, or
        // these casts throw ClassCastException.
        CacheConnectionBase source = (CacheConnectionBase) ((MetadataConnection) connection).getSourceConnection();
        return this.queryStatus(this.findValue(rowSet, "Query", params), source);
    }

    private List<ResultRow> queryStatus(String criteria, CacheConnectionBase connection) throws Exception {
        List<ResultRow> rows = new ArrayList();
        SyncCriteria parsedCriteria = null;
        // Empty criteria leave parsedCriteria null, and load receives that null as is. Otherwise
        // the text must parse as a statement that asReplicate can convert.
        if (!StringUtil.isEmpty((criteria))) {
            parsedCriteria = SqlStatement.parse(criteria).asReplicate();
        }

        SyncStatusStore status = SyncStatusStore.create(connection, connection.getConnectionInfo());
        // The store is loaded with the criteria before the loop starts reading from it.
        status.load(parsedCriteria);

        while (status.moveNext()) {
            ResultRow row = RowFactory.createWriter();
            row.setValue("ReplicateId", status.getReplicateId());
            row.setValue("Source", status.getSource());
            row.setValue("Destination", status.getDestination());
            row.setValue("Query", status.getQuery());
            // A missing time becomes a null cell instead of calling format on null.
            if (status.getLastModTime() != null) {
                row.setValue("LastModTime", status.getLastModTime().format("yyyy-MM-dd'T'HH:mm:ssZ"));
            } else {
                row.setValue("LastModTime", (String) null);
            }

            if (status.getLastRunTime() != null) {
                row.setValue("LastRunTime", status.getLastRunTime().format("yyyy-MM-dd'T'HH:mm:ssZ"));
            } else {
                row.setValue("LastRunTime", (String) null);
            }

            row.setValue("Status", status.getStatus());
            row.setValue("Info", status.getInfo());
            // AffectedRows is declared an integer column but is stored through its text form.
            row.setValue("AffectedRows", status.getAffectedRows() + "");
            row.setValue("Other", status.getOther());
            rows.add(row);
        }

        return rows;
    }
}
