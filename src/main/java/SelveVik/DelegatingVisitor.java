package SelveVik;

/**
 * A Chain which passes every non-null visitor to doVisit()
 * and returns the wrapped Chain from copy().
 */
public abstract class DelegatingVisitor<P> implements Chain<P> {
    Chain<P> delegate = null;

    public DelegatingVisitor(Chain<P> delegate) {
        this.delegate = delegate;
    }

    @Override
    public <R> void accept(NodeVisitor<R, P> visitor) throws Exception {
        try {
	        // A null visitor is ignored, so doVisit never receives null.
	        if (visitor != null) this.doVisit(visitor);
        } catch (Exception ex) {
            // The exception is rethrown unchanged.
            throw ex;
        }
    }

    protected abstract <R> void doVisit(NodeVisitor<R, P> visitor) throws Exception;

	@Override
	public Chain<P> copy() {
	    // Returns the wrapped chain itself, so the result is not a copy of this object.
	    return delegate;
    }
}
