/*
 * Holds a tag name and parallel vectors of attribute names and values. They are filled by parsing
 * a line such as item id="7", and toString renders them back in brackets.
 */
package SelveVik;

import java.util.Vector;

class Tag 
{
  private String           name;
  private Vector      attributeNames;
  private Vector      attributeValues;

  public Tag() 
  {
    name = "";
    attributeNames = new Vector();
    attributeValues = new Vector();
  }

  public boolean parse(String line) 
  {
    // A lone dash is accepted without changing the tag.
    if ("-".equals(line))
    {
      return true;
    }
    
    // The line is split on single spaces, so a quoted value containing a space breaks into
    // separate fields and fails parsing.
    String[] fields = line.split(" ");
    name = fields[0];

    for (int f = 1; f < fields.length; f++) 
    {
      int eqIndex = fields[f].indexOf("=");
      // The name must be non-empty, and at least one char must follow the equals sign.
      if (eqIndex <= 0 || eqIndex >= fields[f].length() - 1) 
      {
        return false;
      }
      String attrName = fields[f].substring(0, eqIndex);
      String value = fields[f].substring(eqIndex + 1);
      int len = value.length();
      
      // The value needs surrounding quotes and at least one char between them, so a="" fails.
      // Attributes parsed before a failing field stay stored.
      if (len <= 2 || value.charAt(0) != '"'
          || value.charAt(len-1) != '"')
      {
        return false;
      }
      attributeNames.add(attrName);
      attributeValues.add(value.substring(1, len-1));
    }
    return true;
  }

  @Override
  public String toString() 
  {
    String s = "[" + name;
    for (int i = 0; i < attributeNames.size(); i++)
    {
      s = s + " " + attributeNames.get(i) + "=\""
          + attributeValues.get(i) + "\"";
    }
    return s + "]";
  }

  public String getAttributeName(int i) 
  {
    return (String) attributeNames.get(i);
  }

  public void setAttributeName(String name, int atIndex) 
  {
    attributeNames.setElementAt(name, atIndex);
  }

  public String getAttributeValue(int i)
  {
    return (String) attributeValues.get(i);
  }

  public void setAttributeValue(String value, int atIndex) 
  {
    attributeValues.setElementAt(value, atIndex);
  }

  public String getName() 
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }
  
  public int getAttributeCount() 
  {
    return attributeNames.size();
  }

  public void truncate(int len) 
  {
    // Growing past the current size pads both vectors with nulls.
    attributeNames.setSize(len);
    attributeValues.setSize(len);
  }
}
