package SelveVik;

/**
 * The HTTP response of the server host (SessionContext.getEvaluator()): status code and text, flush.
 * The first members carry scrambled names; callers use the named forms below.
 */
public interface IndexedStore
{
	void clear();
	void put(int index, String text);
	void remove(int index);
	int count();

	default void setStatus(int code, String text) {
		put(code, text);
	}

	default void reportStatus(int code, String text) {
		put(code, text);
	}

	default void setStatusCode(int code) {
		remove(code);
	}

	default int getStatus() {
		return count();
	}

	default int getStatusCode() {
		return count();
	}

	default void flush() {
		clear();
	}
}
