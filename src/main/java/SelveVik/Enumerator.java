package SelveVik;

/**
 * A forward cursor over keys or items. isEmpty() fetches the next item and answers whether there
 * was one (its callers loop "while (it.isEmpty())"); getValue() gives the item fetched last.
 */
interface Enumerator
{
  boolean isEmpty();

  Object getValue();
}
