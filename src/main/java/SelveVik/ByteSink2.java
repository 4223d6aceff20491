package SelveVik;

public abstract class ByteSink2 {
  public abstract void consume(byte[] b);
}
