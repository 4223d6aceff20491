/*
 * Holds a single package-visible static int counter that starts at zero.
 */
package SelveVik;

public class SequenceHolder2 implements ConfigMarker {
  static int counter = 0;
}
