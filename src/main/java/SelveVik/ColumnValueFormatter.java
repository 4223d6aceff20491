package SelveVik;

/**
 * Re-formats a string literal written for a number, date or time column into the text the driver
 * stores such values as: the literal converter (the driver defaults with the connection's date
 * patterns) writes it, as parameter values are written. A text literal is read as the client
 * writes it (local settings), else as the source does (server settings); a number literal is
 * read culture-invariant, as SQL writes numbers.
 */
class ColumnValueFormatter {

  private final DatabaseValueConverter literal;
  private final DatabaseValueConverter server;
  private final DatabaseValueConverter local;
  private final int type;
  private final String typeName;

  public ColumnValueFormatter(DatabaseValueConverter literal, DatabaseValueConverter server, DatabaseValueConverter local, int type, String typeName) {
    this.literal = literal;
    this.server = server;
    this.local = local;
    this.type = type;
    this.typeName = typeName;
  }

  public String formatNumber(String value) throws CodedException2 {
    return this.literal.toText(this.literal.convertString(value, this.type, -1));
  }

  public String formatText(String value) throws CodedException2 {
    Object parsed;
    try {
      parsed = this.local.convertString(value, this.type, -1);
    } catch (CodedException2 | RuntimeException ex) {
      try {
        parsed = this.server.convertString(value, this.type, -1);
      } catch (CodedException2 | RuntimeException ex2) {
        throw ErrorBuilder.create(ErrorCategory.STMT, "Unable to convert the value [{0}] to {1}.", value, this.typeName);
      }
    }
    return this.literal.toText(parsed);
  }
}
