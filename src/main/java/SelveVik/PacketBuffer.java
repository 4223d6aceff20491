package SelveVik;

// The same byte/text buffer as TextBuffer, under the name most callers use.
class PacketBuffer extends TextBuffer
{
  // Orders two strings by their characters, as XML canonicalization sorts names.
  static int compare(String first, String second) { return first.compareTo(second); }
}
