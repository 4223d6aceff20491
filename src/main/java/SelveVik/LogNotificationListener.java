/*
 * Callback that receives a named event with an integer descriptor.
 */
package SelveVik;

public interface LogNotificationListener
{
	void onEvent(String eventName, int descriptor);
}
