/*
 * Brings the sync status table to the latest layout and moves a saved status row into it.
 * findHandler reads a table's columns through the connector and binds the first handler, in
 * newest-first order, whose accepts matches; isConnected on the bound handler is treated as
 * already being the latest layout. sync chooses one of three paths from that: no status table, a
 * latest table, or an older table that backupAndUpgrade renames to the backup name first.
 * applyStatus then writes the row through the latest handler.
 */
package SelveVik;

public class SyncStatusManager {
    private static String STATUS_TABLE = "CDATA_SYNC_STATUS";
    private static String BACKUP_TABLE = "CDATA_SYNC_STATUS_BACKUP";
    /**
     * Order matters: findHandler returns the first match and latestHandler takes index 0, so a
     * newer layout must go at the front.
     */
    private static AbstractDbCommand[] handlers = new AbstractDbCommand[] {
        // the newest first, oldest last
        new ReplicateIdStatusTable(),
        new SourceDestinationStatusTable(),
        new ReplicationStatusTable(),
        new StatusTable(),
    };

    private DatabaseMetaDataImpl context;
    private ProviderConnection connector;
    private TableSource   statusTable;
    private TableSource   backupTable;
    private CacheOptions options;

    public SyncStatusManager(DatabaseMetaDataImpl context,
                             ProviderConnection c,
                             CacheOptions options) {
        this.context   = context;
    	this.options   = options;
        this.connector = c; 
        
        // Both tables share the schema and catalog of the metadata context.
        String schema = this.context.getSchema();
        String catalog = this.context.getCatalog();
        this.statusTable = TableSource.builderOf(schema, catalog, STATUS_TABLE).build();
        this.backupTable = TableSource.builderOf(schema, catalog, BACKUP_TABLE).build();
    }

    /**
     * Returns 1 when a row was found in the backup and written, 0 otherwise; each failing step is
     * rethrown wrapped with a message naming it.
     */
    public int sync(SyncCriteria crit, String entityId, String sinceWhen) throws Exception {
        // - CDATA_SYNC_STATUS is the latest version: migrate the row of CDATA_SYNC_STATUS_BACKUP if it exists
        // - CDATA_SYNC_STATUS is an older version: rename it to CDATA_SYNC_STATUS_BACKUP
        //   and migrate its row into a newly created CDATA_SYNC_STATUS
        // - CDATA_SYNC_STATUS does not exist: migrate the row of CDATA_SYNC_STATUS_BACKUP if it exists
        int rc = 0;
        AbstractDbCommand current = this.findHandler(statusTable); 
        // With no recognised status table, applyStatus receives null and creates the table through
        // the latest handler.
        if (current == null) {
            // CDATA_SYNC_STATUS does not exist
            // look for the backup table
            AbstractDbCommand backup = this.findHandler(backupTable);
            if (backup != null) {
                StatusRow s = null;
                try {
                    s = backup.lookup(crit, entityId, sinceWhen);
                } catch (Exception e) {
                    throw new Exception("Unable to query the status table.", e);
                }

                if (s != null) try {
                    rc = applyStatus(current, s, crit, entityId, sinceWhen);
                } catch (Exception e) {
                    throw new Exception("Unable to update the 'CDATA_SYNC_STATUS' table.", e);
                }
            }
        } else if (current.isConnected()) {
            // already the latest version
            // migrate the backup table if it exists
            AbstractDbCommand backup = this.findHandler(backupTable);
            if (backup != null) {
                StatusRow s = null;
                try {
                    s = backup.lookup(crit, entityId, sinceWhen);
                } catch (Exception e) {
                    throw new Exception("Unable to query the status table.", e);
                }

                if (s != null) try {
                    rc = applyStatus(current, s, crit, entityId, sinceWhen);
                } catch (Exception e) {
                    throw new Exception("Unable to update the 'CDATA_SYNC_STATUS' table.", e);
                }
            }
        } else {
            // not the latest version
            // close the existing backup table, then backup the old table
            AbstractDbCommand old = this.findHandler(backupTable);
            // The existing backup handler is closed first, since the rename below targets that
            // same table name.
            if (old != null) {
                old.close();
                old = null;
            }

            AbstractDbCommand backup;
            try {
                backup = this.backupAndUpgrade(current);
                // Nulling current makes applyStatus create a new status table with the latest
                // handler instead of writing to the old layout, which now sits under the backup
                // name.
                current = null;
            } catch (Exception e) {
                throw new Exception("Failed to backup the old status row.", e);
            }

            StatusRow s = null;
            try {
                s = backup.lookup(crit, entityId, sinceWhen);
            } catch (Exception e) {
                throw new Exception("Unable to query the status table.", e);
            }

            if (s != null) try {
                rc = applyStatus(current, s, crit, entityId, sinceWhen);
            } catch (Exception e) {
                throw new Exception("Unable to update the 'CDATA_SYNC_STATUS' table.", e);
            }
        }
        return rc;
    }

    /**
     * True only when a status table with a recognised layout exists but is not the latest; a
     * missing or unrecognised table gives false.
     */
    public boolean needsUpgrade() {
        AbstractDbCommand currentTable = findHandler(statusTable);
        return currentTable != null && !currentTable.isConnected();
    }

    static AbstractDbCommand latestHandler() {
        return handlers[0];
    }

    /**
     * Any metadata error yields null, as does a column set that no handler accepts.
     */
    private AbstractDbCommand findHandler(TableSource name) {
        ColumnDescriptor[] columns = null;
        try {
            columns = connector.getColumns(name.getSchema(), name.getTable(), name.getName(), null);
        } catch (Exception e) {
            return null;
        }

        for (int i = 0; i < handlers.length; i++) {
            if (handlers[i].accepts(columns)) {
                return handlers[i].bind(context, connector, name, options);
            }
        }
        return null;
    }

    private int applyStatus(AbstractDbCommand current, StatusRow status, SyncCriteria crit, String entityId, String sinceWhen) throws Exception {
        // Null means no status table exists, so the latest handler is bound to the status table
        // name, opened and given the row.
        if (current == null) {
            current = latestHandler().bind(context, connector, statusTable, options);
            current.open();
            current.register(status);
        } else if (current.isConnected()) {
            StatusRow oldStatus = current.lookup(crit, entityId, sinceWhen);
            // A matching row already in the current table is updated; otherwise the row is
            // registered.
            if (oldStatus != null) {
                current.updateStatus(status);
            } else {
                current.register(status);
            }
        } else {
            throw new Exception("Internal error: The 'CDATA_SYNC_STATUS' table is not the latest version.");
        }
        return 1;
    }

    private AbstractDbCommand backupAndUpgrade(AbstractDbCommand currentTable) throws Exception {
        if (currentTable == null) {
            throw new Exception("Internal error: The 'CDATA_SYNC_STATUS' table does not exist.");
        } else if (currentTable.isConnected()) {
            throw new Exception("Internal error: The 'CDATA_SYNC_STATUS' table is already the latest version.");
        }

        // After the rename the old-layout handler is rebound to the backup name, so sync reads the
        // old row from there.
        TableUtils.renameTable(connector, statusTable, backupTable);

        // actual CDATA_SYNC_STATUS is now CDATA_SYNC_STATUS_BACKUP
        return currentTable.bind(context, connector, backupTable, options);
    }
}
