package SelveVik;

/**
 * Plain mutable name and value holder.
 */
public class NameValuePair4
{

  public String name;

  public String value;



}
