/*
 * Declares the callbacks a parser calls to report errors, warnings, info, segments, elements,
 * flags, binary data, and the start and end of parsing.
 */
package SelveVik;

/**
 * A listener for parsing events.
 */
public interface InterchangeListener extends ProxyEventListener {

	void onError(int code, String message);

	void onWarning(int code, String message);

	void onSegment(String tag, int index, String path);

	void onInfo(int code, String message);

	void onElement(int code, String name, String value);

	void onFlag(boolean value);

	void onFlags(boolean[] values);

	void onStart();

	void onEnd();

	void onBinary(long position, byte[] data);

}
