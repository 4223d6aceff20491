package SelveVik;

/**
 * Sink that ignores every item and the finish event.
 */
class NoOpListener3 implements FeedSink {
	@Override
	public void onItem(ExecutionContext ctx, Attribute item) throws CodedException2 {
	}

	@Override
	public void onFinish(ExecutionContext ctx) throws CodedException2 {
	}
}
