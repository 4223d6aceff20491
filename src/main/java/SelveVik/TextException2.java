package SelveVik;

public class TextException2 extends StreamClosedException {
  public TextException2() {}
  public TextException2(String msg) {
    super(msg);
  }
}
