package SelveVik;

/** Defines default settings. */
public class Defaults
{
    /**
     * Stores the default product name.
     */
    public static String name = "xBase".toLowerCase();
}
