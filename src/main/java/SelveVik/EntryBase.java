package SelveVik;

/**
 * Base of the feed entries (RowEntry, NameValue). Entries are copied with clone(), a shallow
 * copy, so the base is Cloneable.
 */
public abstract class EntryBase implements Cloneable
{
}
