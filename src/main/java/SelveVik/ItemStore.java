/*
 * Stores Sessions keyed by FluentOptionBuilder, adding insert-if-absent, an emptiness test and
 * bulk key removal.
 */
package SelveVik;

import java.util.List;

public interface ItemStore extends KeyValueStore<FluentOptionBuilder, Session>
{
  void putIfKeyAbsent(FluentOptionBuilder key, Session session);

  boolean isEmpty();

  void removeKeys(List<FluentOptionBuilder> keys);
}
