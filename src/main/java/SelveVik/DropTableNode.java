/*
 * The parsing constructor consumes the DROP keyword and reads which object kind follows.
 * parseTableSpec then reads an optional IF EXISTS and the name, storing the name in label and a
 * table source built from it in root. clone and copyFrom carry the parsed kind and the IF EXISTS
 * flag onto a new node built with a null visitor.
 */
package SelveVik;

/**
 * Parses a DROP statement for a table or one of the view kinds, keeping the kind as text in
 * tableType.
 */
public class DropTableNode extends ResultNode
{
  private boolean ifExists = false;
  private String tableType = "TABLE";

  public DropTableNode(SqlNodeVisitor connection)
  {
    super(connection);
  }

  public boolean isIfExists()
  {
    return ifExists;
  }

  public void accept(ExpressionVisitor serializer) throws Exception
  {
  }

  public DropTableNode(SqlTokenReader parent, SqlNodeVisitor connection) throws Exception
  {
    super(connection);
    // Skips the leading DROP keyword so that the peeked token is the one naming the kind.
    parent.nextToken();
    Token tempToken = parent.peekToken();
    if (tempToken.matchesText("TABLE"))
    {
      parent.nextToken();
      tableType = "TABLE";
    }
    else if (tempToken.matchesText("LOCAL"))
    {
      parent.nextToken();
      parent.skipToken("VIEW");
      tableType = "LOCAL VIEW";
    }
    else if (tempToken.matchesText("DERIVED"))
    {
      parent.nextToken();
      parent.skipToken("VIEW");
      tableType = "DERIVED VIEW";
    }
    else
    {
      // The token is neither TABLE, LOCAL nor DERIVED, so it is handed to skipToken expecting
      // VIEW, as in DROP VIEW v.
      parent.skipToken("VIEW");
      tableType = "VIEW";
    }
    parseTableSpec(parent);
  }

  public Object clone()
  {
    // The copy starts from a null visitor; copyFrom then fills in the kind and flag along with
    // whatever the base class copies.
    DropTableNode temp = new DropTableNode(null);
    temp.copyFrom(this);
    return temp;
  }

  public String getTableType()
  {
    return tableType;
  }

  protected void copyFrom(ResultNode original)
  {
    super.copyFrom(original);
    // The cast throws ClassCastException unless the original is also a DropTableNode.
    DropTableNode other = (DropTableNode)original;
    ifExists = other.ifExists;
    tableType = other.tableType;
  }

  // Parses an optional "IF EXISTS" clause followed by the table name.
  private void parseTableSpec(SqlTokenReader parent) throws Exception
  {
    Token tempToken = parent.peekToken();
    if (tempToken.matchesText("IF"))
    {
      parent.nextToken();
      parent.skipToken("EXISTS");
      ifExists = true;
      tempToken = parent.peekToken();
    }
    // An empty token here means the statement ended right after the kind or after IF EXISTS,
    // before any name.
    if (tempToken.isEmptyToken())
    {
      throw parent.syntaxError(ErrorChainFactory.format("Expected table name but statement ended prematurely."));
    }
    TableSource domainName = RoutineParser.parseTableName(parent, getOwner());
    // root is built from the schema and table parts of the parsed name, with the full name as its
    // label.
    label = domainName.getName();
    root = TableSource.builderOf(domainName.getSchema(), domainName.getTable(), label).build();
  }
}
