package SelveVik;

/**
 * Callback given one value that may throw; the listener type of result cursors.
 */
public interface RowCursorListener extends Options {
}
