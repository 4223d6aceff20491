/*
 * Declares row positioning and counting for a cursor; every method except isClosed may throw any
 * Exception.
 */
package SelveVik;

/**
 * Position-aware cursor interface.
 */
public interface Cursor3 {
  boolean moveToRow(int c) throws Exception;

  int rowCount() throws Exception;

  void advance(int positions) throws Exception;

  int remaining() throws Exception;

  boolean atEnd() throws Exception;

  boolean hasNext() throws Exception;

  boolean isClosed();
}
