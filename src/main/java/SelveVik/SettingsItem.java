package SelveVik;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The "_settings" item: the context's named settings (Context.getSettings().values), read by
 * name and set through setAttr.
 */
class SettingsItem
  extends ReadOnlyItem
{
  /**
   *  The attribute name pattern.
   */
  public String namePattern = "*";

  private Context owner = null;

  public SettingsItem(
    Context ctx)
  {
    owner = ctx;
    itemName = "_settings";
  }

  @Override
  public Attribute select(
    String key,
    boolean caseSensitive)
  {
    SettingsItem attrib = new SettingsItem(owner);
    attrib.namePattern = key;
    return attrib;
  }

  /**
   * The setting's value, or null when it is not set.
   */
  @Override
  public String getValue(
    String key,
    boolean caseSensitive)
  {
    return owner.getSettings().getString(key, !caseSensitive);
  }

  @Override
  public void setAttr(
    String key,
    String value)
  {
    owner.getSettings().setValue(key, value);
  }

  /**
   * The names of the settings that are set.
   */
  @Override
  public Vector getNames(
    String key,
    boolean caseSensitive)
  {
    Vector names = new Vector();
    for (Enumeration e = owner.getSettings().values.keys(); e.hasMoreElements(); )
      names.add(e.nextElement());
    return names;
  }
}
