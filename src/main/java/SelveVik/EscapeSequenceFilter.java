/*
 * Removes terminal escape sequences from byte arrays, returning only the plain bytes. filter
 * copies bytes until it meets an ESC byte (27), then feeds each following byte into buf and asks
 * processByte whether it ends the sequence. processByte names the finished sequence from its final
 * byte and buffer contents and passes the name to onSequence. The escaping flag and buf survive
 * between calls, so a sequence split across two arrays is still recognized and removed.
 */
package SelveVik;

class EscapeSequenceFilter {
  private ByteBuilder buf;
  /**
   * True from an ESC byte until processByte reports the sequence's end; it carries over into the
   * next filter call.
   */
  private boolean escaping;
  private int markStart;
  /**
   * Toggled by each double-quote byte inside a sequence; while it is set, no byte can end the
   * sequence.
   */
  private boolean inQuotes;

  static final private byte[] titlePrefixZero;
  static final private byte[] titlePrefixTwo;

  private void onSequence( String sequence)
  {
  }

  public EscapeSequenceFilter()
  {
    buf = new ByteBuilder();
    escaping = false;
    markStart = 0;
    inQuotes  = false;
  }

  public byte[] filter( byte[] data)
  {
    ByteBuilder sb = new ByteBuilder();

    // markStart indexes the current array only, so it restarts at 0. Bytes continuing an
    // unfinished sequence from the previous call are skipped until its terminator.
    markStart = 0;

    for (int i = 0;  i < data.length;  i++) {
      if (escaping) {
        buf.appendByte(data[i]);
        // The ESC byte itself never enters buf, so buf holds what follows it, for example "[2J"
        // for ESC [ 2 J.
        if (processByte(data[i])) {
          markStart = i + 1;
          setEscaping( false);
        }
      } else if (data[i] == 27) {
        sb.append(data, markStart, i);
        setEscaping( true);
      }
    }
    // If the array ends inside a sequence, its partial bytes are dropped here and the rest of it
    // is consumed at the start of the next call.
    if (!escaping) {
      sb.append(data, markStart, data.length);
    }
    return sb.toBytes();
  }

  private boolean processByte( byte value)
  {
    if (value == '"') inQuotes = !inQuotes;
    if (inQuotes) return false;
  
    // Window-title sequences, with buf starting "]0;" or "]2;", run until a BEL byte (7), so
    // letters in the title are not taken as terminators.
    if (buf.startsWith( titlePrefixZero) || buf.startsWith( titlePrefixTwo)) {
      if (value == '\007') {
        return true;
      }
      return false;
    }
  
    String desc = "";
  
    if (value == 'c') {
      if (matchesSequence( "c")) {
        desc = "Reset Device";
      } else if (matchesSequence( "[c")) {
        desc = "Query Device Code";
      } else if (isParameterList()) {
        desc = "Report Device Code";
      }
  
    } else if (value == 'n') {
      if (matchesSequence( "[5n")) {
        desc = "Query Device Status";
      }
      if (matchesSequence( "[0n")) {
        desc = "Report Device OK";
      }
      if (matchesSequence( "[3n")) {
        desc = "Report Device Failure";
      }
      if (matchesSequence( "[6n")) {
        desc = "Query Cursor Position";
      }
    } else if (value == 'R') {
      if (isParameterList()) {
        desc = "Report Cursor Position";
      }
    } else if (value == 'h') {
      if (matchesSequence( "[7h")) {
        desc = "Enable Line Wrap";
      } else if (matchesSequence( "[?12h")) {
        desc = "Text Cursor Enable Blinking";
      } else if (matchesSequence( "[?25h")) {
        desc = "Text Cursor Enable Mode Show";
      }
    } else if (value == 'l') {
      if (matchesSequence( "[7l")) {
        desc = "Disable Line Wrap";
      } else if (matchesSequence( "[?12l")) {
        desc = "Text Cursor Disable Blinking";
      } else if (matchesSequence( "[?25l")) {
        desc = "Text Cursor Enable Mode Hide";
      }
    } else if (value == '(') {
      if (matchesSequence( "(")) {
        desc = "Font Set G0";
      }
    } else if (value == ')') {
      if (matchesSequence( ")")) {
        desc = "Font Set G1";
      }
    } else if (value == 'H') {
      if (matchesSequence( "H")) {
        desc = "Set Tab";
      } else if (isParameterList()) {
        desc = "Cursor Home";
      }
    } else if (value == 'A') {
      if (isParameterList()) {
        desc = "Cursor Up";
      }
    } else if (value == 'B') {
      if (isParameterList()) {
        desc = "Cursor Down";
      }
    } else if (value == 'C') {
      if (isParameterList()) {
        desc = "Cursor Forward";
      }
    } else if (value == 'D') {
      if (matchesSequence( "D")) {
        desc = "Scroll Down";
      } else if (isParameterList()) {
        desc = "Cursor Backward";
      }
    } else if (value == 'f') {
      if (isParameterList()) {
        desc = "Force Cursor Position";
      }
    } else if (value == 's') {
      if (matchesSequence( "[s")) {
        desc = "Save Cursor";
      }
    } else if (value == 'u') {
      if (matchesSequence( "[u")) {
        desc = "Unsave Cursor";
      }
    } else if (value == '7') {
      if (matchesSequence( "7")) {
        desc = "Save Cursor & Attrs";
      } else {
        return false;
      }
    } else if (value == '8') {
      if (matchesSequence( "8")) {
        desc = "Restore Cursor & Attrs";
      } else {
        return false;
      }
    } else if (value == 'r') {
      if (matchesSequence( "[r")) {
        desc = "Scroll Screen";
      } else if (isParameterList()) {
        desc = "Scroll Screen";
      }
    } else if (value == 'M') {
      if (matchesSequence( "M")) {
        desc = "Scroll Up";
      }
    } else if (value == 'g') {
      if (matchesSequence( "[g")) {
        desc = "Clear Tab";
      } else if (matchesSequence( "[3g")) {
        desc = "Clear All Tabs";
      }
    } else if (value == 'K') {
      if (matchesSequence( "[K")) {
        desc = "Erase End of Line";
      } else if (matchesSequence( "[1K")) {
        desc = "Erase Start of Line";
      } else if (matchesSequence( "[2K")) {
        desc = "Erase Line";
      }
    } else if (value == 'J') {
      if (matchesSequence( "[J")) {
        desc = "Erase Down";
      } else if (matchesSequence( "[1J")) {
        desc = "Erase Up";
      } else if (matchesSequence( "[2J")) {
        desc = "Erase Screen";
      }
    } else if (value == 'i') {
      if (matchesSequence( "[i")) {
        desc = "Print Screen";
      } else if (matchesSequence( "[1i")) {
        desc = "Print Line";
      } else if (matchesSequence( "[4i")) {
        desc = "Stop Print Log";
      } else if (matchesSequence( "[5i")) {
        desc = "Start Print Log";
      }
    } else if (value == 'p') {
      // 'p' sequences end the escape and are reported as unknown
    } else if (value == 'm') {
      if (isParameterList()) {
        desc = "Set Attribute Mode";
      }
    } else if (value == 'X') {
      if (isParameterList()) {
        desc = "Erase Character";
  
      }
    } else {
      return false;
    }
    // A listed terminator with no matching form is reported with its raw text: "[5p" gives Unknown
    // Escape sequence '[5p'.
    if (desc.length() == 0)
    {
      desc = "Unknown Escape sequence '" + buf.toText() + "'";
    }
    onSequence( desc);
    return true;
  }

  /**
   * Accepts any buffer starting with '[' whose remainder splits into at least one ';' field. Field
   * contents are not checked, so "[31m" and "[1;2m" both qualify. buf is never empty here because
   * the current byte was appended first.
   */
  private boolean isParameterList()
  {
    byte[] bb = buf.toBytes();
    if (bb[0] == '[') {
      String[] params = StringUtil.split(
                                     StringUtil.bytesToString( bb, 1, bb.length-1),
                                     ";");
  
      if (params.length > 0) {
        for (int j = 0;  j < params.length;  j++) {
        }
        return true;
      }
    }
    return false;
  }

  private boolean matchesSequence( String string)
  {
    // Exact match only: the length test rejects near misses, so "[1K" does not match "[K".
    if (buf.length() != string.length()) {
      return false;
    }
    return StringUtil.bytesEqual( buf.toBytes(), StringUtil.stringToBytes( string));
  }

  private void setEscaping( boolean value)
  {
    // Both entering and leaving escape mode clear buf and the quote flag, so each sequence starts
    // fresh.
    buf.reset();
    escaping = value;
    inQuotes = false;
  }

  static
  {
    titlePrefixZero = new byte[] { ']', '0', ';'};
    titlePrefixTwo  = new byte[] { ']', '2', ';'};
  }
}
