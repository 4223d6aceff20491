/*
 * A Releasable object that also reports a name through getName.
 */
package SelveVik;

public interface NamedObject extends Releasable {
  String getName();  
}
