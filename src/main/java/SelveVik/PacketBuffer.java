package SelveVik;

// The same byte/text buffer as TextBuffer, under the name most callers use.
class PacketBuffer extends TextBuffer
{
}
