package SelveVik;

/**
 * Base of the MIME parts of a SOAP message with attachments: the line break that ends each
 * header line, the blank line that ends a part's headers, and the release of what a part holds.
 */
abstract class MimePartBase {
  protected static final byte[] LINE_BREAK = { 13, 10 };
  protected static final byte[] HEADER_DELIMITER = { 13, 10, 13, 10 };

  /** Frees what the part holds (spooled content, open streams). */
  public abstract void release();
}
