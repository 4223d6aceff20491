/*
 * Callback interface, extending SshAuthListener, for log events at an integer level. Each call
 * carries a plain or named message, a warning, a category and name with one detail or a detail
 * array, or a byte range given by offset and length.
 */
package SelveVik;

public interface EventLogger extends SshAuthListener {
   void log(int level, String message);

   void logNamed(String name, int level, String message);

   void logWarning(int level, String message);

   void logEntry(int level, String category, String name, String message, String detail);

   void logEntryList(int level, String category, String name, String message, String[] details);

   void logData(int level, String category, String name, String message, long offset, int length, byte[] data);

   void logDetail(int level, String category, String name, String message);
}
