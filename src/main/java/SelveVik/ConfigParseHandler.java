package SelveVik;

/**
 * Receiver for section start and end, key and value events from ConfigFileParser.
 */
public interface ConfigParseHandler {
   void onSectionEnd();

   void onSectionStart(String name);

   void onKey(String name);

   void onValue(String value);
}
