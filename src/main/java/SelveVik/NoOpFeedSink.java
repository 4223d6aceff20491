/*
 * A FeedSink whose two callbacks do nothing, discarding every item and node.
 */
package SelveVik;

class NoOpFeedSink implements FeedSink {
	@Override
	public void visit(Context ctx, Attribute item) throws CodedException2 {
	}

	@Override
	public void visitNode(Context ctx) throws CodedException2 {
	}
}
