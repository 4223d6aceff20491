package SelveVik;

/** Interface for visitors walking through result nodes. */
public interface ElementVisitor {
    /**
     * Hook called for a node.
     * 
     * @param element the current node.
     * @param table the current table.
     * @param context the current context.
     * @throws Exception on error.
     */
    void visit(ResultNode element, SchemaLookup table, StatementScope context) throws Exception;
}
