package SelveVik;

/**
 * Callback interface receiving decoded protocol results.
 */
public abstract interface MllpReceiverWrapperListener {
	public abstract void onEnd();

	public abstract void onLongBytes(long value, byte[] data);

	public abstract void onFieldData(byte[] data, String first,
			String second, String third, boolean[] flags);

	public abstract void onFlags(boolean[] flags);

	public abstract void onFlag(boolean flag);

	public abstract void onComplete();

	public abstract void onText(String text);

	public abstract void onStringIntString(String first, int number, String second);

	public abstract void onErrorMessage(int code, String first, String second);

	public abstract void onIntString(int number, String text);

	public abstract void onCodeMessage(int code, String message);

	public abstract void onWarning(int code, String message);
}
