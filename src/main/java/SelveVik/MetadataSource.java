package SelveVik;

/**
 * Contract for entities that can supply metadata definitions
 * 
 */
public interface MetadataSource extends Handler
  {
    /**
     * Looks up one table by catalog, owner and name.
     */
    public Table getTable(String catalog, String owner, String name)
      throws Exception;

    /**
     * Any of the three name arguments may act as a filter pattern.
     */
    public ColumnDescriptor[] getColumns(String pathSpec, String tableOrView,
      String columnSpec) throws Exception;
  }
