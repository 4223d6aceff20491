/*
 * Callback that receives a single string message through accept.
 */
package SelveVik;

public interface FilteredHandlerListener {
    public void accept(String message);
}
