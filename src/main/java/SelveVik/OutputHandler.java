package SelveVik;

/**
 * A writer the script engine feeds its output to: prepare runs once before the rows (it is the
 * FeedSink's visitNode), then visit runs for each row.
 */
interface OutputHandler extends FeedSink {

	void prepare(Context context) throws CodedException2;

	@Override
	default void visitNode(Context context) throws CodedException2 {
		prepare(context);
	}
}
