package SelveVik;

/**
 * This is a callback run with a tag string, and implementations may throw any exception.
 */
public interface MetadataStatement
{
  public void invoke(String tag) throws Exception;

  /**
   * The name most callers use: a metadata connection runs its later queries against this catalog.
   */
  public default void setCatalog(String catalog) throws Exception {
    invoke(catalog);
  }

  /** USE database: the same switch of catalog. */
  public default void useDatabase(String database) throws Exception {
    invoke(database);
  }
}
