/*
 * Four public boolean switches: cache and index are on by default, verbose and readOnly are off.
 */
package SelveVik;

class OptionFlags {
   public boolean useCache = true;
   public boolean useIndex = true;
   public boolean verbose = false;
   public boolean readOnly = false;
}
