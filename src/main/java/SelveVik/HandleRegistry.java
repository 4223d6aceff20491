package SelveVik;

import java.util.Hashtable;

/**
 * Registry for tracking handles together with their parameter and result metadata.
 */
final class HandleRegistry {
  private int nextId;
  private Hashtable<Long, SchemaEntry> handles;

  public HandleRegistry() {
    nextId = 0;
    handles = new Hashtable<Long, SchemaEntry>();
  }

  /**
   * Creates a new SchemaEntry with metadata for the given query.
   */
  public SchemaEntry register(int direction, String query, OperationContext context) throws Exception {
    SchemaEntry entry = new SchemaEntry(allocateId(), query);
    entry.binding = context;
    // One output column is created per secondary item. Each is typed 253 with size 128 and named
    // after its item.
    entry.outputs = new ColumnDefinition[context.getSecondaryItems().length];
    for (int i = 0; i < entry.outputs.length; i++) {
      entry.outputs[i] = new ColumnDefinition("", "",
                        "", context.getSecondaryItems()[i].getName(), "", direction, 0, 253, 128, 0);
    }
    // The values and types arrays have one slot per output column.
    entry.values = new Object[entry.outputs.length];
    entry.types = new int[entry.outputs.length];
    entry.inputs = new ColumnDefinition[context.getPrimaryItems().length];
    for (int i = 0; i < entry.inputs.length; i++) {
      // Input columns take their source and display names from the primary items.
      entry.inputs[i] = new ColumnDefinition("", context.getPrimaryItems()[i].getSourceName(),
                                         context.getPrimaryItems()[i].getSourceName(), context.getPrimaryItems()[i].getDisplayName(),
                                         context.getPrimaryItems()[i].getDisplayName(), direction, 0, 253, 0, 0);
    }

    // Because ids wrap around, a new entry can replace an older entry that has the same id.
    handles.put(entry.handle, entry);
    return entry;
  }

  /**
   * Removes a schema handle from the registry.
   */
  public void unregister(long id) {
    if (handles.containsKey(id))
      handles.remove(Long.valueOf(id));
  }

  /**
   * Looks up a schema entry by handle identifier.
   */
  public SchemaEntry lookup(long id) {
    return handles.get(id);
  }

  /**
   * Ids run from 1 to 999999 and then wrap back to 0. For example, 999999 is followed by 0 and
   * then 1.
   */
  private long allocateId() {
    if (nextId >= 999999)
      nextId = 0;
    else
      nextId++;
    return nextId;
  }
}
