package SelveVik;

/**
 * A forward cursor over keys or items. fetchNextItem() fetches the next item and answers whether
 * there was one; getValue() gives the item fetched last.
 */
interface Enumerator
{
  boolean fetchNextItem();

  Object getValue();
}
