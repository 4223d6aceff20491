package SelveVik;

public class UnsupportedOptionsException extends StreamClosedException {
  public UnsupportedOptionsException() {}
  public UnsupportedOptionsException(String msg) {
    super(msg);
  }
}
