/*
 * Declares a cursor over table rows that reports its position and status, steps forward, rewinds
 * and can be made read-only.
 */
package SelveVik;

public interface DbfTableCursor extends NamedObject {
   long getPosition();

   byte getStatus();

   TableRow getRow() throws Exception;

   void moveNext() throws Exception;

   void rewind();

   TableRow fetchRow() throws Exception, Exception;

   boolean isAtEnd() throws Exception, Exception;

   void setReadOnly(boolean readOnly);
}
