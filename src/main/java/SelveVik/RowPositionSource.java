package SelveVik;

public interface RowPositionSource {
  int size();
}
