/*
 * Wraps one public raw Vector that callers read and change directly.
 */
package SelveVik;

import java.util.Vector;

class ItemHolder {
  public Vector items = new Vector();
}
