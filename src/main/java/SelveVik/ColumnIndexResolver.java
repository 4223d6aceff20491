package SelveVik;

import java.util.List;

/**
 * The parameters of one stored procedure (ParamCollection) under the names the statement,
 * result set and metadata classes read them by: index lookups by parameter name and the
 * per-position fields of each ProcedureColumn.
 */
public class ColumnIndexResolver extends ParamCollection {
    public ColumnIndexResolver(ProcedureColumn[] items) {
        super(items);
    }

    public ColumnIndexResolver() {
        super();
    }

    public void addColumn(ProcedureColumn column) {
        add(column);
    }

    public int count() {
        return size();
    }

    public ProcedureColumn getItem(int index) throws CodedException2 {
        return (ProcedureColumn) get(index);
    }

    public ProcedureColumn getColumn(int index) throws CodedException2 {
        return (ProcedureColumn) get(index);
    }

    /** The live parameter list. */
    public List<ProcedureColumn> getParams() {
        return getRows();
    }

    public List<ProcedureColumn> getValues() {
        return getRows();
    }

    public List<ProcedureColumn> columns() {
        return getRows();
    }

    public ProcedureColumn[] getColumns() {
        return getItems();
    }

    @Override
    public ProcedureColumn[] toArray() {
        return getItems();
    }

    /** Position of the parameter with this name, ignoring case, or -1. */
    public int findIndex(String name) {
        return indexOfKey(name);
    }

    /** The JDBC type code (java.sql.Types) of the parameter. */
    public int getDataType(int index) throws CodedException2 {
        return getItem(index).getRetries();
    }

    /**
     * The parameter's kind as in DatabaseMetaData.getProcedureColumns: 1 in, 2 in/out, 3 result
     * column, 4 out, 5 return value, 0 unknown.
     */
    public int dataTypeAt(int index) throws CodedException2 {
        return getItem(index).getTimeout();
    }

    public String catalogAt(int index) throws CodedException2 {
        return getItem(index).getPath();
    }

    public String schemaAt(int index) throws CodedException2 {
        return getItem(index).getUser();
    }

    /** The procedure the parameter belongs to. */
    public String tableAt(int index) throws CodedException2 {
        return getItem(index).getPassword();
    }

    public String columnAt(int index) throws CodedException2 {
        return getItem(index).getNonce();
    }

    public int sizeAt(int index) throws CodedException2 {
        return getItem(index).getBufferSize();
    }

    /** The numeric precision. */
    public int radixAt(int index) throws CodedException2 {
        return getItem(index).getChunkSize();
    }

    public int scaleAt(int index) throws CodedException2 {
        return getItem(index).getPageSize();
    }

    public String typeNameAt(int index) throws CodedException2 {
        return getItem(index).getProxyHost();
    }
}
