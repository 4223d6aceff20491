/*
 * Callbacks for status messages, described records and raw data bytes.
 */
package SelveVik;

public interface EdiWriterListener {
   void status(int code, String message);

   void record(int id, String name, int type, String value, String format, String source, int flags);

   void data(byte[] data);
}
