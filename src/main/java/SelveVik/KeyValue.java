/*
 * A mutable pair of public string fields, key and value, with no behavior.
 */
package SelveVik;

class KeyValue
{
  public String key;
  public String value;
}
