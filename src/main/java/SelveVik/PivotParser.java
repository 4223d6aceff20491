/*
 * Parses the body of a PIVOT or UNPIVOT clause into a TableSource that carries a PivotInfo as its
 * condition. parsePivot reads the keyword and the opening parenthesis, then the fields up to FOR,
 * the column list up to IN, and the IN list. It uses tuple rows when more than one column was
 * listed and a single row otherwise. It then expects the closing parenthesis and an optional outer
 * alias. All steps read from the same SqlTokenReader, so each helper must leave the reader on the
 * token the next one expects.
 */
package SelveVik;

/** When using pivot, this is the parser that handles the commands that follow. */
public class PivotParser {

 private static CloneableList<NamedTypeBase> parseForClause(SelectQuery source, SqlTokenReader tokens) throws Exception {
   // The start position lets the raw text be parsed again if FOR was swallowed as an alias.
   int start = tokens.getPosition();

   CloneableList<NamedTypeBase> fields = RoutineParser.parseFields(tokens, source);
   NamedTypeBase lastField = fields.get(fields.size() - 1);

   if (StringUtil.equalsIgnoreCase(lastField.getNamespace(), "FOR")) {
     //The "FOR" keyword was taken as an alias. We have to back up over it and call again.
     int end = tokens.getPosition();
     // For example, text "SUM(x) FOR" is cut to "SUM(x) " and parsed with a separate reader; the
     // main reader is already past FOR, so nothing needs skipping.
     String s = tokens.getText().substring(start, end).trim();
     //Chop off the "FOR"
     s = s.substring(0, s.length() - 3);

     SqlTokenReader subTok = new SqlTokenReader(s);
     fields = RoutineParser.parseFields(subTok, source);
   }
   else {
     //Otherwise the "FOR" keyword still has to be skipped
     tokens.skipToken("FOR");
   }

   return fields;
 }

 /**
  * Reads one column name or a parenthesised comma list and stops before ")" or IN, so the closing
  * parenthesis or the IN parser can consume it. Any other token after a column is read as the next
  * column.
  */
 private static CloneableList<NamedTypeBase> parseColumnList(SqlTokenReader tokens, SqlNodeVisitor visitor) throws Exception {
   CloneableList<NamedTypeBase> columns = new CloneableList<NamedTypeBase>();

   boolean hasOpen = false;
   if (tokens.peekToken().matchesText(Token.OPEN_PAREN.text)) {
     tokens.nextToken();
     hasOpen = true;
   }

   while (!tokens.isAtEnd()) {
     Token t = tokens.nextToken();
     columns.add(new NamedColumn(visitor.printOrderItem(t)));

     Token nextTok = tokens.peekToken();
     if (nextTok.matchesText(",")) {
       tokens.nextToken();
     }
     else if (nextTok.matchesText(Token.CLOSE_PAREN.text)
            || nextTok.matchesText("IN")) {
       break;
     }
   }

   if (hasOpen) {
     tokens.skipToken(Token.CLOSE_PAREN.text);
   }

   return columns;
 }

 /**
  * Handles tuples: each row is a comma-separated list of expressions, optionally in parentheses,
  * followed by an optional alias with or without AS. Without parentheses the expressions run until
  * no comma follows, so all of them form one row.
  */
 private CloneableList<AbstractNode[]> parseInValues(SelectQuery source, SqlTokenReader tokens, CloneableList<String> columnNames, SqlNodeVisitor visitor) throws Exception {
   tokens.skipToken("IN");
   tokens.skipToken(Token.OPEN_PAREN.text);

   CloneableList<AbstractNode[]> rows = new CloneableList<AbstractNode[]>();
   while (!tokens.isAtEnd()) {

     boolean hasOpen = false;
     if (tokens.peekToken().matchesText(Token.OPEN_PAREN.text)) {
       tokens.nextToken();
       hasOpen = true;
     }

     CloneableList<AbstractNode> fieldConds = new CloneableList<AbstractNode>();
     CloneableList<Token> origTokens = new CloneableList<Token>();

     while (!tokens.isAtEnd()) {
       // Keeps each expression's first token, peeked before conversion, for building the alias.
       origTokens.add(tokens.peekToken());
       AbstractNode fie = SqlNodeVisitor.convertStatement(tokens, (ResultNode) source);
       if (fie == null) {
         // A value that the statement converter cannot turn into a node stops the whole parse.
         throw ErrorChainFactory.create(new ErrorDetails(ErrorCategory.STMT, "Invalid expression."));
       }
       else {
         fieldConds.add(fie);
       }
       if (tokens.peekToken().matchesText(",")) {
         tokens.nextToken();
       }
       else {
         break;
       }
     }
     if (hasOpen) {
       tokens.skipToken(Token.CLOSE_PAREN.text);
     }
     rows.add(fieldConds.toArray(new AbstractNode[fieldConds.size()]));

     String colName = "";
     Token nextToken = tokens.peekToken();
     // Any token other than "," or ")" after a row is taken as that row's alias.
     if (!nextToken.matchesText(",")
          && !nextToken.matchesText(Token.CLOSE_PAREN.text)) {

       if(nextToken.matchesText("AS")) {
         tokens.nextToken();
       }

       colName = visitor.printOrderItem(tokens.nextToken());
     }
     else {
       //Generate a column alias based on the entire text of the "in" values.
        colName = joinTokens(origTokens);
     }

     columnNames.add(colName);

     if (tokens.peekToken().matchesText(",")) {
       tokens.nextToken();
     }
     else {
       break;
     }
   }

   // Closes the IN list; parsePivot skips the PIVOT clause's own ")".
   tokens.skipToken(Token.CLOSE_PAREN.text);

   return rows;
 }

 /**
  * Single-column form: all values go into one row array for the whole IN list, while columnNames
  * gets one entry per value, taken from its alias or from the text of its first token.
  */
 private CloneableList<AbstractNode[]> parseInValuesSingle(SelectQuery source, SqlTokenReader tokens, CloneableList<String> columnNames, SqlNodeVisitor visitor) throws Exception {
    tokens.skipToken("IN");
    tokens.skipToken(Token.OPEN_PAREN.text);

    CloneableList<AbstractNode[]> rows = new CloneableList<AbstractNode[]>();

    CloneableList<AbstractNode> fieldConds = new CloneableList<AbstractNode>();
    while (!tokens.isAtEnd()) {

      Token origTok = tokens.peekToken();
      AbstractNode fie = SqlNodeVisitor.convertStatement(tokens, (ResultNode) source);
      if (fie == null) {
        throw ErrorChainFactory.create(new ErrorDetails(ErrorCategory.STMT, "Invalid expression."));
      }
      else {
        fieldConds.add(fie);
      }

      String colName = "";
      Token nextToken = tokens.peekToken();
      if (!nextToken.matchesText(",")
           && !nextToken.matchesText(Token.CLOSE_PAREN.text)) {

        if(nextToken.matchesText("AS")) {
          tokens.nextToken();
        }

        colName = visitor.printOrderItem(tokens.nextToken());
      }
      else {
        //Use the text of the value's first token as the column alias.
         colName = origTok.text;
      }

      columnNames.add(colName);

      if (tokens.peekToken().matchesText(",")) {
        tokens.nextToken();
      }
      else {
        break;
      }
    }
    rows.add(fieldConds.toArray(new AbstractNode[fieldConds.size()]));

    tokens.skipToken(Token.CLOSE_PAREN.text);

    return rows;
 }

 public TableSource parsePivot(TableSource domainName, SelectQuery source, SqlTokenReader tokens, SqlNodeVisitor visitor) throws Exception {
   Token token = tokens.nextToken();
   // Any keyword other than PIVOT is treated as UNPIVOT.
   PivotType type = (token.matchesText("PIVOT")) ? PivotType.PIVOT : PivotType.UNPIVOT;

   tokens.skipToken(Token.OPEN_PAREN.text);
   CloneableList<NamedTypeBase> forClause = parseForClause(source, tokens);
   CloneableList<NamedTypeBase> aggClause = parseColumnList(tokens, visitor);

   CloneableList<AbstractNode[]> rows = null;
   CloneableList<String> columnNames = new CloneableList<String>();
   // For example, "(p, q) IN ((1, 2), (3, 4))" has two columns and yields rows {1,2} and {3,4}
   // named "1_2" and "3_4"; "p IN (1, 2)" yields one row {1,2} named "1" and "2".
   if (aggClause.size() > 1) {
    rows = parseInValues(source, tokens, columnNames, visitor);
   }
   else {
     rows = parseInValuesSingle(source, tokens, columnNames, visitor);
   }

   tokens.skipToken(Token.CLOSE_PAREN.text);

   String nestedQueryName = getQueryName(domainName);

   //Finally, parse the "as" alias that goes outside the PIVOT
   String alias = parseAlias(tokens, visitor);

   PivotInfo info = new PivotInfo(type, forClause, aggClause, rows, columnNames, nestedQueryName, alias);

   // Copies schema, table, name, parent, nested query and value from the input source, clears the
   // filter and the applied function, and attaches the alias and the pivot info.
   TableSource d = TableSource.builderOf(domainName.getSchema(), domainName.getTable(), domainName.getName()).setFilter(null).setAlias(alias)
       .setParent(domainName.getParent()).setNestedQuery(domainName.getNestedQuery()).setValue(domainName.getValue())
       .setAppliedFunction(null).setCondition(info).build();

   return d;
 }

 protected String getQueryName(TableSource domainName) {
   //A nested query gets an empty name; otherwise the alias is used as the name inside the PivotInfo.
   String nestedQueryName;
   if(StringUtil.startsWith(domainName.getAlias(), "NESTED_QUERY", true)) {
     nestedQueryName = "";
   }
   else {
     nestedQueryName = domainName.getAlias();
   }
   return nestedQueryName;
 }

 protected String parseAlias(SqlTokenReader tokens, SqlNodeVisitor visitor) throws Exception {
   Token token = tokens.peekToken();
   String alias = null;
   // An empty token means there is no alias and null is returned; otherwise the token is consumed
   // and printed as the alias.
   if(!token.isEmptyToken()) {
     tokens.nextToken();
     alias = visitor.printOrderItem(token);
   }

   return alias;
 }

 /**
  * First tokens 1 and 2 give "1_2"; a single token gives its text alone, and an empty list gives
  * "".
  */
 protected String joinTokens(CloneableList<Token> origTokens) {
   StringBuilder sb = new StringBuilder();
   boolean hasV = false;

   for (Token t : origTokens) {
     if (hasV) {
       sb.append("_");
     }
     sb.append(tokenText(t));

     hasV = true;
   }

   return sb.toString();
 }

 /**
  * Overridable hook that supplies each token's text to joinTokens.
  */
 protected String tokenText(Token t) {
   return t.text;
 }

 /** The info for a PIVOT command. */
 static class PivotInfo extends RoutineInfo {
   private final CloneableList<NamedTypeBase> sourceColumns;
   private final CloneableList<NamedTypeBase> valueColumns;
   private final CloneableList<AbstractNode[]> valueLists;
   private final CloneableList<String> names;
   private final String alias;

   public PivotInfo(PivotType pivotType, CloneableList<NamedTypeBase> sourceColumns, CloneableList<NamedTypeBase> valueColumns, CloneableList<AbstractNode[]> valueLists,
       CloneableList<String> names, String nestedQueryName, String alias) {
     // Passes up the first entry of each list, so each list needs at least one element; the full
     // lists are kept here.
     super(pivotType, sourceColumns.get(0), valueColumns.get(0), valueLists.get(0), nestedQueryName);

     this.sourceColumns = sourceColumns;
     this.valueColumns = valueColumns;
     this.valueLists = wrapStrings(valueLists);
     this.names = names;
     this.alias = alias;
   }

   /**
    * Changes the row arrays in place and returns the same list, so the rows that parsePivot built
    * are altered too. Each NamedColumn becomes a string constant that holds its getName().
    */
   private CloneableList<AbstractNode[]> wrapStrings(CloneableList<AbstractNode[]> valueLists) {
     for(int i=0; i<valueLists.size(); i++) {
       AbstractNode[] row = valueLists.get(i);
       if(row != null) {
         for(int j=0; j<row.length; j++) {
           //Prevent this element from being treated as a column
           if(row[j] instanceof NamedColumn) {
             //Wrap it inside something that is treated as a string constant instead
             row[j] = new NamedValueRef(new TypedValue(ValueType.STRING, ((NamedColumn) row[j]).getName()));
           }
         }
       }
     }

     return valueLists;
   }

  }
}
