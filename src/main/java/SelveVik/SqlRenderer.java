/*
 * Renders a result node as SQL by passing it to a DatabaseDriver configured with this renderer's
 * own copy of the dialect.
 */
package SelveVik;

class SqlRenderer extends BaseRenderer {

    private DatabaseInfo m_dialect;

    public SqlRenderer(DatabaseInfo dialect) {
        // A null dialect falls back to a copy of DatabaseInfo.DEFAULT.
        if (dialect == null)
            m_dialect = DatabaseInfo.DEFAULT.copy();
        else
            m_dialect = dialect.copy();
    }

    /** Takes a copy of the dialect, as the constructor does. */
    public void setDialect(DatabaseInfo dialect) {
        m_dialect = dialect == null ? DatabaseInfo.DEFAULT.copy() : dialect.copy();
    }

    @Override
    public String render(BoundedRowSet c) throws Exception {

        DatabaseDriver pi = DatabaseDriver.create(this);
        pi.setOptions(m_dialect);
        // The argument is cast to ResultNode, so only node objects can be rendered.
        pi.applyCommand((ResultNode) c);
        return pi.getGeneratedSql();
    }
}
