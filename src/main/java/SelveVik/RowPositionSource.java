package SelveVik;

public interface RowPositionSource {
  int getRowNumber();
}
