/*
 * Holds a column reference that stands in for a placeholder table until a real table source is
 * visited. The constructors give the superclass the shared DEFAULT_ALIAS source and DEFAULT_NAME.
 * visitStatement then stores the actual TableSource, and getAliasName reads from it.
 */
package SelveVik;

public class AliasedTable
        extends ColumnReference
        implements StatementVisitor {

    /** The name of the placeholder table an aliased column stands in until it is visited. */
    static final String DEFAULT_NAME = "DUMMY";

    /**
     * Built once and shared by every instance made through the public and protected constructors.
     */
    private static TableSource DEFAULT_ALIAS = TableSource.builder(AliasedTable.DEFAULT_NAME).build();

    /**
     * Stays null until visitStatement runs; the copy constructor reuses the same reference.
     */
    private TableSource alias;

    public AliasedTable(NamedValueRef tblQualifier, SqlExpression columnName, String colLabel) {
        // The column label also serves as the alias.
        this(tblQualifier, columnName, colLabel, colLabel);
    }

    protected AliasedTable(AbstractNode tblQualifier, SqlExpression columnName, String colLabel, String alias) {
        super(tblQualifier, tblQualifier, colLabel, DEFAULT_ALIAS, alias, DEFAULT_NAME, columnName);
    }

    protected AliasedTable(AliasedTable column) throws Exception {
        super(column);
        this.alias = column.alias;
    }

    @Override
    protected AbstractSelectItem copyInstance() throws Exception {
        return new AliasedTable(this);
    }

    protected String getAliasName() {
        // Before any visit, alias is null, so the superclass name is returned instead.
        return alias == null ? super.getName() : alias.getAlias();
    }

    @Override
    public void visitStatement(TableSource alias)
    {
        this.alias = alias;
    }
}
