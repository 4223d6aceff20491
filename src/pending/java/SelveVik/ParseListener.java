package SelveVik;

/**
 * Receives parse events. shouldStop lets the listener end parsing after a given event type.
 */
abstract class ParseListener extends AbstractHandler {

	public ParseListener(Object source) {
		super(source);
	}

	public abstract void onText(String text);
	public abstract void onComment(String text);
	public abstract void onCData(String text);
	public abstract void onKey(PgpKey2 key, boolean isEntityId, boolean isAttributeValue);
	public abstract boolean shouldStop(int eventType);

}
