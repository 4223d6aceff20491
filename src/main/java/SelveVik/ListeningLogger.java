/*
 * Forwards logMessage to the logger argument only when it implements ErrorCallback; otherwise
 * messages are dropped.
 */
package SelveVik;

class ListeningLogger extends ProcessorSettings {
	private ErrorCallback callback;

	public ListeningLogger(Object logger, Object listener) {
		super(logger, listener);

		if (logger instanceof ErrorCallback) {
			callback = (ErrorCallback) logger;
		}
	}

	@Override
	public void logMessage(int level, String message) {
		if (callback != null) {
			callback.logMessage(level, message);
		}
	}
}
