package SelveVik;

public abstract class RandomByteGenerator {
  public abstract void consume(byte[] b);
}
