package SelveVik;

// The same byte/text buffer as TextBuffer, under the name most callers use.
class PacketBuffer extends TextBuffer
{
  // Orders two strings by their characters, as XML canonicalization sorts names.
  static int compare(String first, String second) { return first.compareTo(second); }
  // The two orders HttpNameValuePair sorts pairs by: exact, and without regard to case for key searches.
  static int compareDefault(String first, String second) { return compare(first, second); }
  static int compareForSearch(String first, String second) { return first.compareToIgnoreCase(second); }
}
