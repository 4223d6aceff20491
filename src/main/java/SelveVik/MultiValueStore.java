/*
 * Keeps a list of strings under each case-insensitive key for the ResultRow interface. Keys are
 * lowercased on every read and write, so "Name" and "NAME" share one list. setValue overwrites the
 * first entry, putValue appends, and getValue reads the first entry. A missing key or an empty
 * list reads as an empty string. Conversion from a map or list and lookup of a name by position
 * throw a wrapped "Not supported." error.
 */
package SelveVik;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

class MultiValueStore
  implements ResultRow {
  private Hashtable<String, Vector<String>> values = new Hashtable();
  
  @Override
  public String getValue(String key)
    throws CodedException2 {
    return getValueWithDefault(key, 0);
  }
  
  @Override
  public String getValueWithDefault(String key, int index)
    throws CodedException2 {
    // An index past the end of an existing list makes Vector.get throw
    // ArrayIndexOutOfBoundsException instead of returning "".
    key = key.toLowerCase();
    if (values.containsKey(key))
    {
      Vector vec = (Vector)values.get(key);
      if ((vec != null) && (vec.size() > 0)) {
        return (String)vec.get(index);
      }
    }
    return "";
  }
  
  @Override
  public int getIntValue(String key)
    throws CodedException2 {
    return values.size();
  }
  
  @Override
  public String[] getNames()
  {
    // The names are the lowercased keys, in the Hashtable's enumeration order, which is
    // unspecified.
    return getValues("");
  }
  
  @Override
  public String[] getValues(String like)
  {
    Vector vec = new Vector();
    Enumeration e = values.keys();
    while (e.hasMoreElements()) {
      vec.add(e.nextElement());
    }
    return (String[])vec.toArray(new String[0]);
  }
  
  @Override
  public void setValue(String key, String val)
    throws CodedException2 {
    setValueAt(key, val, 0);
  }
  
  @Override
  public void putValue(String key, String val)
    throws CodedException2 {
    // Appends because a negative index always falls through to add.
    setValueAt(key, val, -1);
  }
  
  @Override
  public void setValueAt(String key, String val, int index)
    throws CodedException2 {
    key = key.toLowerCase();
    Vector vec = null;
    if (values.containsKey(key)) {
      vec = (Vector)values.get(key);
    }
    if (vec == null)
    {
      vec = new Vector();
      values.put(key, vec);
    }
    // An index out of range appends: with two entries, index 5 stores the value at position 2.
    if ((index > -1) && (index < vec.size())) {
      vec.set(index, val);
    } else {
      vec.add(val);
    }
  }
  
  public void clear(String like)
    throws CodedException2 {
    values.clear();
  }
  
  @Override
  public void copyFrom(ResultRow source)
    throws CodedException2 {
    clear("");
    // The source must be a MultiValueStore or the cast throws ClassCastException. A null source
    // leaves this store empty because it was cleared first. Each list is copied into a new Vector,
    // so later appends to one store do not show in the other.
    MultiValueStore src = (MultiValueStore)source;
    if (src != null)
    {
      Enumeration e = src.values.keys();
      while (e.hasMoreElements())
      {
        String key = (String)e.nextElement();
        Vector vec = (Vector)src.values.get(key);
        values.put(key, new Vector(vec));
      }
    }
  }
  
  @Override
  public void setEnabled(boolean useDollar) {}
  
  @Override
  public boolean isEnabled()
  {
    return false;
  }
  
  @Override
  public HashMap toMap()
    throws CodedException2
  {
    return null;
  }
  
  @Override
  public void fromMap(HashMap mapper)
    throws CodedException2
  {
    throw SqlExceptions.wrap(new ErrorDetails("Not supported."));
  }
  
  @Override
  public void fromList(Vector destination)
    throws CodedException2
  {
    throw SqlExceptions.wrap(new ErrorDetails("Not supported."));
  }
  
  @Override
  public String getNameAt(int index)
    throws CodedException2
  {
    throw SqlExceptions.wrap(new ErrorDetails("Not supported."));
  }
}
