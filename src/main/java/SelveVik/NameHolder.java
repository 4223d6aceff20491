/*
 * Groups a key and value string, both empty by default, with two optional objects that start null.
 */
package SelveVik;

class NameHolder
{
    String key = "";
    String value = "";
    FileEntryBase type = null;
    DefaultCodec meta = null;

    public NameHolder()
    {
    }
}
