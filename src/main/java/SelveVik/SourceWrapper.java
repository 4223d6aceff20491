package SelveVik;

/**
 * Wraps a data source in a pseudo-node for use elsewhere in processing
 */
public final class SourceWrapper extends AbstractNode {
	
	private final BoundedRowSet source;
	
	public SourceWrapper(BoundedRowSet source) {
		this.source = source;
	}
	
	public BoundedRowSet getSource() { return this.source; }
	
	/**
	 * The copy wraps the result of source.clone() rather than the same source instance.
	 */
	@Override
	public Object clone() { return new SourceWrapper((BoundedRowSet)this.source.clone()); }

}
