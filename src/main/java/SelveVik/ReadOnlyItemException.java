package SelveVik;

/**
 * Thrown on a write through a row wrapper that was not opened as writable.
 */
public class ReadOnlyItemException extends CodedException2 {
    public ReadOnlyItemException() {
        super("rsb:item", "The item is read-only and cannot be modified.");
    }
}
