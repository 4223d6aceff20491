package SelveVik;

import java.util.Locale;
import java.util.Vector;

/**
 * Support for multiple encodings
 */
class EncodingSettings extends EncodingUtils {

  private static Vector SUPPORTED_ENCODINGS = new Vector();
  private String primaryEncoding;
  private String secondaryEncoding;
  private int mode;
  private Vector encodingList = new Vector();

  static {
    SUPPORTED_ENCODINGS.addElement("");
    SUPPORTED_ENCODINGS.addElement("US-ASCII");
  }

  /**
   *  Set the proper default mode based on the user's locale
   */
  public EncodingSettings(boolean applyLocale) {
    if (applyLocale) {
      Locale locale = Locale.getDefault();
      if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE))
        setMode(1);
      else
        setMode(0);
    }
  }

  /**
   *  Set the proper default mode based on the user's locale
   */
  public EncodingSettings() {
    this(true);
  }

  /**
   * Set the current mode (0 = single encoding, 1 = Japanese); other values fall back to 0.
   */
  void setMode(int newMode) {
    // Any mode outside 0..1 is forced to 0, so the switch below never reaches its default branch.
    mode = (newMode >= 0 && newMode < 2) ? newMode : 0;

    // set the encoding list
    encodingList = new Vector();
    switch (mode) {
      case 0:
        primaryEncoding = null;
        secondaryEncoding = null;
        encodingList.addElement("");
        encodingList.addElement("US-ASCII");
        break;

      case 1:
        secondaryEncoding = "ISO-2022-JP";
        // In mode 1 the primary is the empty string rather than null, so getEncodingName yields
        // just the secondary name.
        primaryEncoding = "";
        encodingList.addElement("");
        encodingList.addElement("US-ASCII");
        encodingList.addElement("ISO-2022-JP");
        break;

      default:
        break;
    }
  }

  /**
   * Get the current mode
   */
  int getMode() {
    return mode;
  }

  /**
   * Get the encoding name
   */
  String getEncodingName() {
    String encoding_name = primaryEncoding != null ? primaryEncoding : "";
    // The secondary is appended only when it is non-empty and differs from the primary; for
    // example "A/B" gives "A/B", while "A" alone gives "A" and not "A/A".
    if (secondaryEncoding != null && secondaryEncoding.length() > 0
        && !encoding_name.equals(secondaryEncoding)) {
      if (encoding_name.length() > 0)
        encoding_name += "/";
      encoding_name += secondaryEncoding;
    }
    return encoding_name;
  }

  /**
   * Set the encoding name.
   */
  void setEncodingName(String enc_name) {
    // With no slash, both halves get the whole name, so a later getEncodingName returns it once
    // instead of as "X/X".
    if (enc_name == null)
      enc_name = "";
    int index = enc_name.indexOf("/");
    primaryEncoding = (index == -1 ? enc_name : enc_name.substring(0, index));
    secondaryEncoding = (index == -1 ? enc_name : enc_name.substring(index+1));
  }

}
