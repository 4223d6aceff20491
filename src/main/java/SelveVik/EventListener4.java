package SelveVik;

public interface EventListener4
{
	/**
	 * descriptor is passed through unchanged with the event name.
	 */
	void onEvent(String eventName, int descriptor);
}
