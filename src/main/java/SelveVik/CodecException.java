package SelveVik;

/** A value that cannot be encoded or decoded (Base64, hex, charset). */
public class CodecException extends ProviderException {
  public CodecException(String message) {
    super(message);
  }

  public CodecException(Throwable cause, String message) {
    super(cause, message);
  }
}
