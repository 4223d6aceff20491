package SelveVik;

import java.util.List;

/**
 * Store keyed by FluentOptionBuilder that holds Session values.
 */
public interface ItemStore extends KeyValueStore<FluentOptionBuilder, Session>
{
  void put2(FluentOptionBuilder key, Session session);

  Session get3(FluentOptionBuilder key);

  boolean isEmpty();

  void putAll(List<FluentOptionBuilder> keys);
}
