/*
 * Public option flags; by default null, empty and ordered are on and the rest off.
 */
package SelveVik;

public class FlagSet {
    public boolean allowNull = true;
    public boolean allowEmpty = true;
    public boolean ordered = true;
    public boolean distinct = false;
    public boolean descending = false;
    public boolean ignoreCase = false;
    public boolean cached = false;
}
