package SelveVik;

/**
 * Plain mutable name and value holder.
 */
public class ResolvedLocation
{

  public String name;

  public String value;



}
