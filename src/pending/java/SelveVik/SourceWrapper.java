package SelveVik;

/**
 * Wraps a data source in a pseudo-node for use elsewhere in processing
 */
public final class SourceWrapper extends AbstractNode {
	
	private final Request source;
	
	public SourceWrapper(Request source) {
		this.source = source;
	}
	
	public Request getSource() { return this.source; }
	
	@Override
	public boolean isLeaf() { return false; }
	@Override
	public TypedValue getType() { return TypedValue.nullValue(); }

	@Override
	public Object clone() { return new SourceWrapper((Request)this.source.clone()); }
	@Override
	protected void copyFrom(AbstractNode node) { }

}
