package SelveVik;

public class CustomSystemTableColumn {

  /**
   * One limits instance is shared by all definitions.
   */
  private static final ResourceLimits
      limits = new ResourceLimits(null);

  protected String name;
  protected String alias;
  protected ModeHolder context;
  private String                       comment;
  // 12 is java.sql.Types.VARCHAR
  private int                                   precision = 12;
  private String                                   defaultValue               = null;



  public CustomSystemTableColumn() {
  }

  /**
   * Creates a new <code>CustomSystemTableColumn</code> object.
   *
   * @param name  - Column name.
   * @param alias - Column alias.
   */
  public CustomSystemTableColumn(String name, String alias) {
    this.name = name;
    this.alias = alias;
  }

  /**
   * Creates a new <code>CustomSystemTableColumn</code> object.
   *
   * @param name    - Column name.
   * @param alias   - Column alias.
   * @param comment - Column comment.
   * @param type    - Column type.
   */
  public CustomSystemTableColumn(String name, String alias,
                           String comment, int type) {
    this.name = name;
    this.alias = alias;
    this.comment = comment;
    this.precision = type;
  }

  /**
   * Sets the context that decides whether names are upper-cased.
   *
   * @param context - the context.
   */
  public void setContext(ModeHolder context) {
    // Must be set before createColumn, which reads it without a null check.
    this.context = context;
  }

  /**
   * Create a column metadata object.
   *
   * @param pos - position of the column in the result.
   * @param q   - table name.
   *
   * @return the created column metadata.
   */
  public ColumnDescriptor createColumn(int pos, String q) {
    // VARCHAR columns get a fixed display size of 255; other types take theirs from the limits.
    int len = (precision == 12) ? 255 : limits.getDefaultColumnSize(precision);

    // When the context asks for upper case, the catalog, schema, table and column names are all
    // upper-cased together.
    return
        new ResultColumnInfo(
                                  pos,
                                  context.upperCase ?
                                                                  StringUtil.toUpperCase("Acme") : "Acme",
                                  context.upperCase ?
                                                                  StringUtil.toUpperCase("xBase") : "xBase",
                                  context.upperCase ? StringUtil.toUpperCase(q) : q,
                                  context.upperCase ? StringUtil.toUpperCase(q) : q,
                                  context.upperCase ? StringUtil.toUpperCase(name) : name,
                                  context.upperCase ? StringUtil.toUpperCase(name) : name,
                                  precision,
                                  0,
                                  len,
                                  limits.getDefaultPrecision(precision),
                                  limits.getDefaultScale(precision),
                                  false,
                                  false,
                                  false,
                                  true,
                                  false, false,
                                  false,
                                  defaultValue,
                                  null,
                                  null);
  }

  public String getAlias() {
    return alias;
  }

  public String getComment() {
    return comment;
  }

}
