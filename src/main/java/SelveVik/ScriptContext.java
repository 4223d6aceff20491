/*
 * Declares access to root, current, parent and result rows, along with named string definitions,
 * function definitions, evaluation, listeners and named objects. The default methods only give
 * other names to existing operations: get and lookup read through getAttribute, put and register
 * write through setAttribute, and visit passes to addListener, so an implementation supplies only
 * the abstract methods.
 */
package SelveVik;

public interface ScriptContext {
    ResultRow getRoot();

    ResultRow getCurrent();

    ResultRow getParent();

    String lookupName(String arg0) throws CodedException2;

    void defineName(String arg0, String arg1) throws CodedException2;

    ResultRow getResult();

    void reset() throws CodedException2;

    void removeName(String arg0) throws CodedException2;

    void defineFunction(String arg0, ResultRow arg1, RecordHandler arg2, ResultRow arg3, ResultRow arg4)
            throws CodedException2;

    ResultRow[] evaluate(String arg0, ResultRow arg1) throws CodedException2;

    ResultRow[] evaluateTwo(String arg0, ResultRow arg1, ResultRow arg2) throws CodedException2;

    Object getValue(String arg0);

    void addListener(Resolvable arg0) throws CodedException2;

    Object getAttribute(String arg0) throws CodedException2;

    void setAttribute(String arg0, Object arg1) throws CodedException2;

    // Other names the paging cursors use for the named objects (getAttribute/setAttribute).
    default Object get(String name) throws CodedException2 { return getAttribute(name); }

    /**
     * This lookup returns an Object through getAttribute and is separate from lookupName, which
     * returns a String.
     */
    default Object lookup(String name) throws CodedException2 { return getAttribute(name); }

    default void put(String name, Object value) throws CodedException2 { setAttribute(name, value); }

    default void register(String name, Object value) throws CodedException2 { setAttribute(name, value); }

    /** Runs the given operation in this context (addListener's other name). */
    default void visit(Resolvable operation) throws CodedException2 {
        addListener(operation);
    }

}
