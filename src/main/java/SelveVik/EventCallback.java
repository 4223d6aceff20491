/*
 * Callback contract for receiving message strings and a completion signal.
 */
package SelveVik;

public interface EventCallback
{
    void onMessage(String message);

    void onComplete();
}
