/*
 * Abstract parse callback: subclasses supply info and debug logging, key-change and key reporting,
 * and which event types to log.
 */
package SelveVik;

abstract class ParseListener extends AbstractHandler {

	public ParseListener(Object source) {
		super(source);
	}

	public abstract void logInfo(String text);
	public abstract void logDebug(String text);
	public abstract void changeKey(String text);
	public abstract void logKey(PgpKey2 key, boolean isSecret, boolean isPublic);
	public abstract boolean isLogLevelEnabled(int eventType);

}
