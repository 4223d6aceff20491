/*
 * Callback interface whose implementers receive start and end notices, binary payloads,
 * certificate data with flag arrays, segment and element records, TLS status text, and error,
 * warning and info messages with numeric codes.
 */
package SelveVik;

public abstract interface MllpReceiverWrapperListener {
	public abstract void onEnd();

	public abstract void onBinary(long value, byte[] data);

	public abstract void onCertificate(byte[] data, String first,
			String second, String third, boolean[] flags);

	public abstract void onFlags(boolean[] flags);

	public abstract void onFlag(boolean flag);

	public abstract void onStart();

	public abstract void onTlsStatus(String text);

	public abstract void onSegment(String first, int number, String second);

	public abstract void onElement(int code, String first, String second);

	public abstract void onError(int number, String text);

	public abstract void onWarning(int code, String message);

	public abstract void onInfo(int code, String message);
}
