package SelveVik;

/**
 * Callback that takes a numeric code and its message.
 */
public interface MessageListener3 {
	public void onEvent(int code,String message);
}
