package SelveVik;

/**
 * Header for the prepared statement parameter list.
 */
class ParameterList extends AbstractMarker {
  /**
   * The columns.
   */
  private ColumnDefinition[] columns;

  /**
   * Constructs the object.
   *
   * @param columns The parameter list.
   */
  public ParameterList(ColumnDefinition[] columns) {
    this.columns = columns;
  }

  /**
   * Gets the number of columns.
   *
   * @return The number of columns.
   */
  public int size() {
    return columns.length;
  }

  /**
   * Gets the definition of the column at the index.
   *
   * @param index The index of the column.
   * @return column The column.
   * @throws MySqlProtocolException If there is no record at the given index.
   */
  public ColumnDefinition getColumn(int index) throws MySqlProtocolException {
    // validate the index
    if (index > -1 && index < size()) {
      return columns[index];
    } else {
      throw new MySqlProtocolException(
        3,
        MessageCatalog.formatMessage("The index '{0}' is out of range.", index));
    }
  }
}
