package SelveVik;

/**
 *  Describes a column.
 */
public class DavResource extends CloneableBase {
    private String schema;
    private long size;
    private String table;
    private String name;
    private String remarks;
    private String catalog;
    private boolean readOnly;

    /**
     * Creates an instance of this class.
     * @param catalog   the table's catalog
     * @param table     the name of the table to which this column belongs
     * @param name      the column name
     * @param size      the column size
     * @param schema    the table's schema
     * @param remarks   the column remarks
     * @param readOnly  true if the column is read-only
     */
    public DavResource(String catalog, String table, String name, long size, String schema, String remarks, boolean readOnly) {
    	this.schema = schema;
    	this.size = size;
    	this.table = table;
    	this.name = name;
    	this.remarks = remarks;
    	this.catalog = catalog;
        this.readOnly = readOnly;
    }
    
    /**
     * Creates an instance of this class.
     */
    public DavResource() {
    	// The no-argument form uses empty strings rather than nulls, so callers can read the text
    	// fields without a null check.
    	this.schema = "";
    	this.size = 0;
    	this.table = "";
    	this.name = "";
    	this.remarks = "";
    	this.catalog = "";
        this.readOnly = false;
    }

    /**
     * check the column is readonly
     *
     * @return  true if the column is read-only
     */
    public boolean isReadOnly()
    {
        return readOnly;
    }
    
    /**
     * @return copy of this object
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
    	// Shallow copy; all fields are strings or primitives, so the copy shares no mutable state.
    	return super.clone();
    }
}
