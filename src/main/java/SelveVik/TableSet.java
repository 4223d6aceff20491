package SelveVik;

class TableSet {
  public Vector2 primary = new Vector2();
  public Vector2 secondary = new Vector2();
  public Vector2 tertiary = new Vector2();
  public Vector2 quaternary = new Vector2();
}
