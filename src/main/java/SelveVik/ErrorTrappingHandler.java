package SelveVik;

import java.util.List;

/**
 * Abstract base class for error-trapping visitor implementations.
 * <p>
 * {@code ErrorTrappingHandler} wraps the visit of a command so that an
 * exception does not end the traversal:
 * <ul>
 * <li><b>Traps</b> exceptions during visit operations</li>
 * <li><b>Collects</b> them in an error list, if one is given</li>
 * <li><b>Hands</b> the command on to the parent handler, unless the trapped
 * exception is one that {@link Normalizer#isAmbiguityError} reports</li>
 * </ul>
 *
 * @see ElementVisitor
  */
public abstract class ErrorTrappingHandler
implements
ElementVisitor
{
    /** Parent error-trapping handler for error propagation */
    protected final ErrorTrappingHandler m_parent;

    /** List to collect exceptions encountered during visiting */
    protected final List<Exception> errors;

    /**
     * Constructs a new ErrorTrappingHandler.
     *
     * @param parent the parent handler (null for root)
     * @param vErrors list to collect errors
     */
    protected ErrorTrappingHandler(
    final ErrorTrappingHandler parent,
    final List<Exception> vErrors) {
        m_parent = parent;
        errors = vErrors;
    }

    /**
     * Visits a command node (must be implemented by subclasses).
     *
     * @param command the command to visit
     * @param root the metadata root for context
     * @param context the query context
     * @throws Exception on analysis errors
     */
    @Override
    public abstract void visit(final ResultNode command, final SchemaLookup root, final StatementScope context)
    throws Exception;

    /**
     * Executes visit with exception trapping and error collection.
     * <p>
     * The method:
     * <ol>
     * <li>Attempts to visit the command</li>
     * <li>On exception: adds it to the error list (if there is one)</li>
     * <li>In finally block: runs the parent handler, unless the exception
     * is reported by {@link Normalizer#isAmbiguityError}</li>
     * </ol>
     *
     * @param command the command to visit
     * @param root the metadata root for context
     * @param context the query context
     */
    public void runWithFallback(final ResultNode command, final SchemaLookup root, final StatementScope context) {
        // Kept outside the try so the finally block can see which exception, if any, was trapped.
        Exception e = null;
        try {
            visit (command,root, context);
        } catch (final Exception ex) {
            e = ex;
            // The exception is recorded but not rethrown; without an error list it is dropped.
            if (null != errors) errors.add (ex);
        } finally {
            // Runs in finally, so the parent visits the command whether or not this visit failed.
            // It is skipped only when the trapped exception is one that isAmbiguityError reports;
            // with no exception, e is null and isAmbiguityError returns false, so the parent runs.
            // Each parent repeats this, so the command walks up the chain until a root or a fatal
            // error.
            if (null != m_parent && !Normalizer.isAmbiguityError (e)) m_parent.runWithFallback (command, root, context);
        }
    }
}
