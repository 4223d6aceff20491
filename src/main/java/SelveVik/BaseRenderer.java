package SelveVik;

/**
 * A dialect visitor that writes a whole SELECT statement itself.
 */
abstract class BaseRenderer extends SqlNodeVisitor {

    /**
     * The SQL text of the select.
     */
    public abstract String render(BoundedRowSet select) throws Exception;
}
