/*
 * Holds four public EdCoordinate fields, each filled with a new instance at construction.
 */
package SelveVik;

class TableSet {
  public EdCoordinate primary = new EdCoordinate();
  public EdCoordinate secondary = new EdCoordinate();
  public EdCoordinate tertiary = new EdCoordinate();
  public EdCoordinate quaternary = new EdCoordinate();
}
