package SelveVik;

import java.util.List;

/**
 * Base class for processing result nodes.
 */
abstract class ElementProcessor {
    /** The current parsing context. */
    protected final OptionKey context;

    /** The target metadata. */
    protected final SchemaLookup target;

    /** A list of errors found in the processed elements. */
    protected final List<Exception> errors;

    /**
     * Construct the class.
     * 
     * @param context the current parsing context.
     * @param target the target metadata.
     * @param errors the list of errors.
     */
    protected ElementProcessor(OptionKey context, SchemaLookup target, List<Exception> errors) {
        this.context = context;
        this.target = target;
        this.errors = errors;
    }

    /**
     * Process the given node.
     * 
     * @param element the node to process.
     */
    public void process(ResultNode element) {
        // Unsupported nodes are skipped silently, and no error is recorded for them.
        if (!supports(element)) {
            return;
        }

        // A fresh StatementScope is derived from each node before it is handed to the subclass.
        handle(element, StatementScope.create(element));
    }

    /**
     * Handle the node.
     * 
     * @param element the node to process.
     * @param context the context.
     */
    public abstract void handle(ResultNode element, StatementScope context);

    /**
     * Check whether this processor supports this type of node.
     * 
     * @param element the node to process.
     * @return True if this processor supports the node, false otherwise.
     */
    protected abstract boolean supports(ResultNode element);

    /**
     * Check whether the given node is a bounded row set with entries and a root.
     * 
     * @param element the element to check.
     * @return True if the node has entries and a root, false otherwise.
     */
    protected static boolean hasNamedContent(ResultNode element) {
        // Any node that is not a BoundedRowSet is rejected before createEntries is called.
        if (!(element instanceof BoundedRowSet)) {
            return false;
        }

        boolean hasContent = true;

        // createEntries is called purely for its size, and it must return a non-null collection.
        if (element.createEntries().size() == 0) {
            hasContent = false;
        }

        // Both the entries check and the root check always run. A node passes only if it has at
        // least one entry and a non-null root.
        if (element.getRoot() == null) {
            hasContent = false;
        }

        return hasContent;
    }

    /**
     * Check whether the given node is an insert, update or delete statement
     * with a root and, unless it is a delete, with entries.
     * 
     * @param element the element to check.
     * @return True if the node qualifies, false otherwise.
     */
    protected static boolean hasContentOrPlaceholder(ResultNode element) {
        // Only insert, update and delete nodes qualify, and every other node type returns false.
        if (!(element instanceof InsertStatementBase) && !(element instanceof UpdateStatement) && !(element instanceof DeleteStatement)) {
            return false;
        }

        boolean hasContent = true;

        // A delete may have zero entries, but insert and update need at least one. All three need
        // a root.
        if ((element.createEntries().size() == 0) && !(element instanceof DeleteStatement)) {
            hasContent = false;
        }

        if (element.getRoot() == null) {
            hasContent = false;
        }

        return hasContent;
    }

    /** @return the context. */
    public OptionKey getContext() {
        return context;
    }
}
