/*
 * Holds settings shared across the library: static line-ending byte constants and platform
 * separators set once at class load, a per-instance charset mode and name kept in an
 * EncodingSettings, and slots for exceptions recorded by other threads. A subclass must pass a
 * non-null lock object to the constructor. setError and throwPending both synchronize on that
 * lock, so an error recorded on one thread is thrown on the next thread that calls throwPending.
 * processConfig reads or writes one named setting per ConfigLine.
 */
package SelveVik;

import java.io.File;
import java.util.Locale;

/**
 * Library configuration properties settings.
 */
public class ConfigBase {

   public static final byte[]    EMPTY_BYTES  = new byte[0];
   public static final char[]    EMPTY_CHARS  = new char[0];

   /**
    * These arrays are public, static and mutable, so every user shares them and callers must not
    * write into them.
    */
   public static final byte[]    CR           = new byte[1]; // 13
   public static final byte[]    LF           = new byte[1]; // 10
   public static final byte[]    CRLF         = new byte[2];
   public static final byte[]    DOUBLE_CRLF  = new byte[4];

   public boolean strictMode = false;

   /**
    * This is built before the constructor body runs, so setCharsetMode in the constructor already
    * has an object to write into.
    */
   protected EncodingSettings config = new EncodingSettings(false);

    /** PENDING PROBLEMS - EXCEPTIONS PLACED HERE BY OTHER THREADS. */
   protected CodedException pendingError   = null;
   protected CodedException pendingWarning = null;

   protected boolean closed = false;
   /**
    * Stays null until the constructor calls setLock; setError and throwPending synchronize on it.
    */
   protected Object  lock   = null;


   /**
    * Static, so these are set once per class load and shared by every instance.
    */
   public static String lineSeparator;
   public static byte[] lineSeparatorBytes;
   public static String fileSeparator;

   /** Use the platform security API; switched off on Dalvik. */
   public static boolean platformSecurity = true;

   public static boolean debugMode = false;

   static {
      CR [ 0] = (byte) '\r';
      LF [ 0] = (byte) '\n';
      CRLF [ 0] = (byte) '\r';
      CRLF [ 1] = (byte) '\n';
      DOUBLE_CRLF [ 0] = (byte) '\r';
      DOUBLE_CRLF [ 1] = (byte) '\n';
      DOUBLE_CRLF [ 2] = (byte) '\r';
      DOUBLE_CRLF [ 3] = (byte) '\n';

      // Falls back to CRLF when the property is missing.
      lineSeparator = System.getProperty("line.separator", "\r\n");
      lineSeparatorBytes = EncodingUtils.encodeDefault(lineSeparator);
      fileSeparator = File.separator;
      String platform = System.getProperty("java.vm.name");
      // The VM name is compared case-insensitively, and a null name leaves platformSecurity on.
      if (platform != null && platform.equalsIgnoreCase("Dalvik")) {
        platformSecurity = false;
      }
   }


      // **************************************************************
      // CONFIGURING
      // **************************************************************

   protected ConfigBase(Object sync) {
      // setLock runs first and throws CodedException 202 for a null sync, so construction fails
      // before any charset setting is made.
      setLock(sync);
      // The mode comes from the default locale at construction time, so a later locale change does
      // not affect an existing instance.
      setCharsetMode(defaultCharsetMode());
   }

   public void setLock(Object sync) {
      if (sync == null) {throw new CodedException(202,"Synchronization object cannot be null.");}
      lock = sync;
   }


   // ++++++++++++++++++++++++++++++++
   // DEFAULT ENCODING SETTINGS
   // ++++++++++++++++++++++++++++++++


   /** Double-byte mode (1) for Japanese default locales, else single-byte mode (0). */
   protected int defaultCharsetMode() {
      int mode = 0;
      Locale defLoc = Locale.getDefault();
      // Locale equality is exact: ja_JP or plain ja gives mode 1, while a Japanese locale with a
      // country other than Japan gives 0.
      if (defLoc.equals(Locale.JAPAN) || defLoc.equals(Locale.JAPANESE)) {
         mode = 1;
      }
      return mode;
   }

   public void setCharsetMode(int mode) {
      config.setMode(mode);
   }

   public int getCharsetMode() {
      return config.getMode();
   }

   public void setCharset(String encName) {
      config.setEncodingName(encName);
   }

   public String getCharset() {
      return config.getEncodingName();
   }


   // **************************************************************
   // ERROR HANDLING
   // **************************************************************

   public void setError(Exception ex) {
      synchronized (lock) {
         // Passing null clears the pending error. Otherwise only the first error is kept until it
         // is thrown or cleared, and later errors are dropped.
         if (ex == null) {
            pendingError = null;
         } else if (pendingError == null) {
            // Exceptions of other types are wrapped, so throwPending always has a CodedException
            // to throw.
            pendingError = (ex instanceof CodedException) ? (CodedException) ex : new CodedException(ex);
         }
      }
   }

   /**
    * Throw pending errors in the current thread.
    *
    */
   protected void throwPending() throws CodedException {
      synchronized (lock) {
         if (pendingError != null) {
            try {
               // The finally block clears the slot as the exception leaves, so each pending
               // exception is thrown once. A pending error takes priority and leaves any warning
               // for a later call.
               throw pendingError;
            } finally {
               pendingError = null;
            }
         } else if (pendingWarning != null) {
            try {
               throw pendingWarning;
            } finally {
               pendingWarning = null;
            }
         }
      }
   }


   // **************************************************************
   // CONFIGURATION
   // **************************************************************


   protected String processConfig(ConfigLine line) throws CodedException {
      // A valueless line is a read and returns the current value as text. A line with a value
      // writes it, and the method then returns the empty string. platformSecurity is static, so a
      // write here affects every instance.
      if (line.keyMatches("UsePlatformSecurityAPI")) {
         if (line.isValueless()) {
            return platformSecurity + "";
         } else {
           platformSecurity = line.getBoolean();
         }
      } else if (line.keyMatches("UseManagedSecurityAPI")) {
         if (line.isValueless()) {
            return !platformSecurity + "";
         } else {
           platformSecurity = !line.getBoolean();
         }
      } else if (line.keyMatches("charset") || line.keyMatches("encoding")) {
         if (line.isValueless()) {
            return getCharset();
         } else {
            setCharset(line.getRawValue());
         }
      } else if (line.keyMatches("charsetmode")) {
         if (line.isValueless()) {
            return getCharsetMode() + "";
         } else {
            setCharsetMode(line.getInt());
         }
      } else {
         // Any key not matched above fails with code 202, naming the key.
         throw new CodedException(202,"Unknown config property name \"" + line.getKey() + "\".");
      }
      return "";
   }

   /**
    * Processes one configuration line; a line without value returns the current setting.
    */
   public String getProperty(final String key) throws CodedException {
      return processConfig(new ConfigLine(key));
   }


   public void handleEvent(int eventId, String eventName) {

   }


}
