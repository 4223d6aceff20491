package SelveVik;

/**
 * A SELECT on one of the driver's system tables (sys_tables, sys_tablecolumns...). It is run by a
 * fresh MetadataConnection over this connection, as the connection's own metadata lookups do for
 * these tables, so it never reaches the data source.
 */
class PassThroughStatement extends BaseStatement {

    @Override
    public ResultCursor3 executeQuery() throws Exception {
        MetadataConnection metadata = new MetadataConnection(connection);
        // The handle is kept in the inherited field, as the other statements do.
        prepared = createSession(metadata, new NamedHandle(statement, rootLevel, null, null));
        return metadata.fetchRows(prepared, params, flags);
    }
}
