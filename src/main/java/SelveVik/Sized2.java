package SelveVik;

public interface Sized2 {
  int size();
}
