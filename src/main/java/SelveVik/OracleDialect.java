/*
 * Parses and prints SQL for one dialect by overriding hooks of SqlNodeVisitor. The visit methods
 * read tokens from a SqlTokenReader and build nodes, and the print methods turn nodes back into
 * SQL text. The main pair handles alter-table actions: visitLimit turns ADD, MODIFY, DROP COLUMN
 * and RENAME clauses into command objects, and printLimit writes them back out, using visitTable
 * and printTable for a single column. Names printed through quoteName depend on the dialect field,
 * which starts as DatabaseInfo.DEFAULT and is replaced by setDialect. Input a hook does not
 * recognize goes to the superclass.
 */
package SelveVik;

public class OracleDialect extends SqlNodeVisitor {
  private DatabaseInfo dialect;

  /**
   * Type names passed to DdlSupport.parseDataType and parseColumnDefinition when reading a column
   * type; multi-word types such as DOUBLE PRECISION are single entries.
   */
  private static final String[] typeNames = new String[] {
    "VARCHAR2", "NVARCHAR2", "NUMBER", "FLOAT", "LONG", 
    "DATE", "BINARY_FLOAT", "BINARY_DOUBLE", "TIMESTAMP", "INTERVAL YEAR",
    "INTERVAL DAY", "RAW", "LONG RAW", "ROWID", "UROWID", "CLOB", "NCLOB",
    "BLOB", "BFILE", 
    "NATIONAL CHARACTER VARYING", "NATIONAL CHAR VARYING", "NATIONAL CHARACTER", "NATIONAL CHAR", 
    "CHARACTER VARYING", "CHARACTER", "CHAR VARYING", "NCHAR VARYING", "VARCHAR",
    "NUMERIC", "DECIMAL", "DEC", "INTEGER", "INT",
    "SMALLINT", "DOUBLE PRECISION", "REAL", "CHAR", "NCHAR"};

  public OracleDialect() {
    this.dialect = DatabaseInfo.DEFAULT;
  }

  public void setDialect(DatabaseInfo dialect) {
    this.dialect = dialect;
  }

  @Override
  public DatabaseInfo createDialect() {
    return this.dialect;
  }

  @Override
  public String printColumn(final TableSource c)
    throws Exception {
    StringBuilder result = new StringBuilder();
    String outName;
    // An alias equal to the name, or no alias, gives an empty string. A differing alias is printed
    // quoted and prefixed by a space, so it can follow the column text directly.
    if (c.hasAliasDifferentFromName()) {
      result.append(" ");
      outName = c.getAlias();
      outName = quoteName(outName);
      result.append(outName);
    }

    return result.toString();
  }

  @Override
  public String printOrderItem(final Token token)
    throws Exception {
    // Quoted tokens keep their exact text; unquoted ones are upper-cased, so an item written as
    // name prints as NAME.
    if (token.quoted) {
      return token.text;
    }
    return StringUtil.toUpperCase(token.text);
  }

  @Override
  public String printOrderKey(final Token token)
    throws Exception {
    // Same rule as printOrderItem: quoted text kept, unquoted text upper-cased.
    if (token.quoted) {
      return token.text;
    }
    return StringUtil.toUpperCase(token.text);
  }

  @Override
  public String printLimit(AbstractPayload cmd)
    throws Exception {
    // Only AbstractQueryBlock commands are handled, and the source tag selects the action. The
    // ADD, ALTER and DROP branches each require exactly one column and throw otherwise.
    if (cmd instanceof AbstractQueryBlock) {
      AbstractQueryBlock dtdl = (AbstractQueryBlock)cmd;
      CommandType source = dtdl.getSource();
      CloneableList<DdlColumnDefinition> columns = dtdl.getItems();

      if (source == CommandType.ADD_COLUMN) {
        if (columns.size() != 1) {
          throw ErrorChainFactory.create(
              "Add column action must have one column definition.");
        }
        StringBuffer buf = new StringBuffer();
        // printTable output already starts with a space, so this reads " ADD (", a space, the
        // quoted name and type, then ")".
        buf.append(" ADD (");
        buf.append(printTable(columns.get(0)));
        buf.append(")");
        return buf.toString();
      } else if (source == CommandType.ALTER_COLUMN) {
        if (columns.size() != 1) {
          throw ErrorChainFactory.create(
              "Alter column action must have one column definition.");
        }
        StringBuffer buf = new StringBuffer();
        buf.append(" MODIFY (");

        DdlColumnDefinition newcol = columns.get(0);
        buf.append(quoteName(newcol.name));
        buf.append(" ").append(DdlSupport.formatCall(newcol.sqlType, newcol.length,
            newcol.scale));
        buf.append(")");
        return buf.toString();
      } else if (source == CommandType.DROP_COLUMN) {
        StringBuffer buf = new StringBuffer();
        buf.append(" DROP COLUMN");
        if (columns.size() != 1) {
          throw ErrorChainFactory.create(
              "Drop column action must have one column definition.");
        }

        DdlColumnDefinition oldcol = columns.get(0);
        buf.append(" ").append(quoteName(oldcol.name));
        return buf.toString();

      } else if (source == CommandType.RENAME_TABLE) {
        // The cast assumes the RENAME_TABLE tag matches a RenameTableCommand; otherwise it throws
        // ClassCastException. The RENAME_COLUMN branch below makes the same assumption.
        RenameTableCommand rtc = (RenameTableCommand)cmd;
        StringBuffer buf = new StringBuffer();
        buf.append(" RENAME TO");
        buf.append(" ").append(quoteName(rtc.getTarget().getName()));
        return buf.toString();
      } else if (source == CommandType.RENAME_COLUMN) {
        RenameColumnOp rtc = (RenameColumnOp)cmd;
        StringBuffer buf = new StringBuffer();
        buf.append(" RENAME COLUMN");
        buf.append(" ").append(quoteName(rtc.getFrom().getName()));
        buf.append(" TO ").append(quoteName(rtc.getTo().getName()));
        return buf.toString();
      }
    }
    return super.printLimit(cmd);
  }

  @Override
  public AbstractPayload visitLimit(final SqlTokenReader reader)
    throws Exception {
    // Peeking leaves the keyword unread, so when no branch matches, the superclass sees the clause
    // from its start.
    Token token = reader.peekToken();
    if (token.matchesText("ADD")) {
      CloneableList<DdlColumnDefinition> columns = new CloneableList<DdlColumnDefinition>();
      reader.nextToken();
      // visitTable consumes an optional opening parenthesis before the definition, so ADD accepts
      // the column with or without one.
      DdlColumnDefinition newcol = visitTable(reader);
      columns.add(newcol);
      return new AddColumnCommand(columns, false, false);
    } else if (token.matchesText("MODIFY")) {
      CloneableList<DdlColumnDefinition> columns = new CloneableList<DdlColumnDefinition>();
      reader.nextToken();
      // MODIFY reads an opening parenthesis, one name token and a data type, then the closing
      // parenthesis below.
      reader.skipToken("(");
      token = reader.nextToken();
      DdlColumnDefinition newcol = new DdlColumnDefinition();
      newcol.name = DdlSupport.resolveName(token, this);
      NamedStringArray v = DdlSupport.parseDataType(reader, typeNames);
      newcol.sqlType = v.getName();
      // The first parsed value becomes length and the second becomes scale; a type with fewer
      // values leaves the remaining fields as constructed.
      if (v.getValues().length >= 1) {
        newcol.length = v.getValues()[0];
      }
      if (v.getValues().length >= 2) {
        newcol.scale = v.getValues()[1];
      }
      columns.add(newcol);
      reader.skipToken(")");

      return new AlterColumnCommand(columns);
    } else if (token.matchesText("DROP")) {
      CloneableList<DdlColumnDefinition> columns = new CloneableList<DdlColumnDefinition>();
      reader.nextToken();
      // DROP must be followed by COLUMN and a single name token, resolved like the other branches.
      reader.skipToken("COLUMN");
      token = reader.nextToken();
      DdlColumnDefinition newcol = new DdlColumnDefinition();
      newcol.name = DdlSupport.resolveName(token, this);
      columns.add(newcol);
      return new DropColumnAction(columns, false);
    } else if (token.matchesText("RENAME")) {
      reader.nextToken();
      token = reader.peekToken();
      String newName;
      if (token.matchesText("")) {
        reader.nextToken();
        newName = DdlSupport.resolveName(reader.nextToken(), this);
        return new RenameTableCommand(TableSource.builder(newName).build());
      } else if (token.matchesText("COLUMN")) {
        reader.nextToken();
        NamedColumn oldn = RoutineParser.parseColumnName(reader, this);
        reader.skipToken("TO");
        newName = DdlSupport.resolveName(reader.nextToken(), this);
        return new RenameColumnOp(oldn, new NamedColumn(newName));
      }

    }
    return super.visitLimit(reader);
  }

  // Reads tokens up to and including the matching close parenthesis.
  private String readParenthesized(SqlTokenReader reader)
    throws Exception {
    // Every peeked token is consumed. Parentheses are appended without a space and other tokens
    // with a leading one; tokens ( START WITH 1 ) give "( START WITH 1)". The reader must be on an
    // opening parenthesis, since with nesting still 0 the do-while stops after one token.
    int nesting = 0;
    String v = "";
    Token token;
    do {
      token = reader.peekToken();

      if (token.matchesText("(")) {
        nesting++;
      } else if (token.matchesText(")")) {
        nesting--;
      } else {
        v += " ";
      }

      v += token.text;
      reader.nextToken();
    } while (nesting > 0);
    return v;
  }

  @Override
  public DdlColumnDefinition visitTable(final SqlTokenReader reader)
    throws Exception {
    // Counts parentheses opened inside this definition, including an optional one before the name,
    // so their closing parentheses are consumed here.
    int nest = 0;
    if (reader.peekToken().matchesText("(")) {
      reader.nextToken();
      nest++;
    }

    DdlColumnDefinition c = DdlSupport.parseColumnDefinition(reader,
        typeNames, this);
    Token token;
    for (;;) {
      token = reader.peekToken();
      if (token.matchesText("(")) {
        reader.nextToken();
        nest++;
        continue;
      } else if (token.matchesText(")") && nest == 0) {
        break;
      } else if (token.matchesText(")")) {
        reader.nextToken();
        nest--;
        continue;
      } else if (token.matchesText("PRIMARY")) {
        reader.nextToken();
        reader.skipToken("KEY");
        c.primaryKey = true;
        continue;
      } else if (token.matchesText("NOT")) {
        reader.nextToken();
        reader.skipToken("NULL");
        c.nullable = false;
        continue;
      } else if (token.matchesText("AUTOINCREMENT")) {
        reader.nextToken();
        c.identityClause = "AUTOINCREMENT";
        continue;
      } else if (token.matchesText("GENERATED")) {
        reader.nextToken();
        c.identityClause = "GENERATED";
        continue;
      } else if (token.matchesText("ALWAYS")) {
        reader.nextToken();
        // ALWAYS extends the clause, and then requires AS, only after AUTOINCREMENT or GENERATED;
        // otherwise it is consumed and ignored.
        if (!StringUtil.isEmpty(c.identityClause)) {
          reader.skipToken("AS");
          c.identityClause += " ALWAYS AS";
        }
        continue;
      } else if (token.matchesText("IDENTITY")) {
        reader.nextToken();
        // IDENTITY with no earlier clause is consumed and ignored. When a clause exists, an
        // immediately following parenthesized list is copied in verbatim.
        if (!StringUtil.isEmpty(c.identityClause)) {
          c.identityClause += " IDENTITY";
        } else {
          continue;
        }
        token = reader.peekToken();
        if (token.matchesText("(")) {
          c.identityClause += readParenthesized(reader);
          continue;
        }
      } else {
        // Any other token ends the definition unread.
        break;
      }
    }
    return c;
  }

  @Override
  public String printTable(final DdlColumnDefinition c)
    throws Exception {
    StringBuilder result = new StringBuilder();
    result.append(" ").append(quoteName(c.name));
    result.append(" ").append(DdlSupport.formatCall(c.sqlType, c.length,
        c.scale));
    // Output order is name, type, DEFAULT, identity. An AUTOINCREMENT clause, in any case, is
    // printed as GENERATED ALWAYS AS IDENTITY; other clauses are printed as stored.
    if (!StringUtil.isEmpty(c.defaultValue)) {
      result.append(" DEFAULT ").append(c.defaultValue);
    }

    if (!StringUtil.isEmpty(c.identityClause)) {
      if (StringUtil.equalsIgnoreCase(c.identityClause, "AUTOINCREMENT")) {
        result.append(" GENERATED ALWAYS AS IDENTITY");
      } else {
        result.append(" " + c.identityClause);
      }
    }

    return result.toString();
  }

  @Override
  public String printTables(
      final CloneableList<DdlColumnDefinition> columns)
    throws Exception {
    StringBuilder out = new StringBuilder();
    // Collects the quoted names of primary-key columns in list order, separated by ", ". Columns
    // id and ver give PRIMARY KEY( quoted id, quoted ver ); with none, the superclass decides.
    for (DdlColumnDefinition opt : columns) {
      if (opt.primaryKey) {
        if (out.length() > 0) {
          out.append(", ");
        }
        out.append(quoteName(opt.name));
      }
    }
    if (out.length() > 0) {
      out.insert(0, "PRIMARY KEY(");
      out.append(")");
      return out.toString();
    } else {
      return super.printTables(columns);
    }
  }

  @Override
  public String printColumnAlias(final TableSource c)
    throws Exception {

    StringBuffer result = new StringBuffer();
    // The table is checked only for null and the name for emptiness. The dot appears only when
    // both are written.
    if (c.getTable() != null) {
      result.append(quoteName(c.getTable()));
    }
    if (!StringUtil.isEmpty(c.getName())) {
      if (result.length() > 0) {
        result.append(".");
      }
      result.append(quoteName(c.getName()));
    }
    return result.toString();
  }

  @Override
  public String printExpression(final AbstractNode e)
    throws Exception {
    if (e instanceof FunctionCallExpr) {
      // NEGATE is formatted by DdlSupport.formatDescendingColumns through a driver built from this
      // visitor with the current dialect; SYSDATE prints bare, without parentheses.
      FunctionCallExpr lf = (FunctionCallExpr)e;
      if (StringUtil.equalsIgnoreCase(lf.getFunctionName(),
            "NEGATE")) {
        DatabaseDriver template = DatabaseDriver.create(this);
        template.setOptions(dialect);
        return DdlSupport.formatDescendingColumns(lf, template);
      } else if (StringUtil.equalsIgnoreCase(lf.getFunctionName(),
            "SYSDATE")) {
        return "SYSDATE";
      }
    }
    return super.printExpression(e);
  }

  @Override
  public AbstractNode visitExpression(final SqlTokenReader reader)
    throws Exception {
    Token token = reader.peekToken();

    // Only an unquoted SYSDATE, in any case, is taken here. An immediately following "()" is
    // consumed, so SYSDATE and SYSDATE() both become an argument-free call, which printExpression
    // writes as SYSDATE.
    if (!token.quoted
        && StringUtil.equalsIgnoreCase(token.text,
          "SYSDATE")) {
      reader.nextToken();
      if (reader.peekToken().type == TokenType.Open) {
        reader.skipToken(Token.OPEN_PAREN.text);
        reader.skipToken(Token.CLOSE_PAREN.text);
      }
      return new FunctionCallExpr(token.text, new CloneableList<AbstractNode>());
    }

    return super.visitExpression(reader);
  }

  @Override
  public String printStatementType(final ResultNode select) {
    // A CallStatement with zero filters prints as an empty pair of parentheses; everything else
    // defers to the superclass.
    if (select instanceof CallStatement
        && select.getFilters().size() == 0) {
      return "()";
    }
    return super.printStatementType(select);
  }

  @Override
  public TableSource visitResolvedColumn(
      final TableSource c,
      final SelectQuery q,
      final SqlTokenReader reader)
    throws Exception {

    // A new PivotParser is made for each call, so no parser state carries over between calls.
    PivotParser pp = new PivotParser();
    return pp.parsePivot(c, q, reader, this);
  }

  /**
   * Quoting here follows whichever dialect was set last, so setDialect changes every later quoted
   * name.
   */
  private String quoteName(final String v) {
    return dialect.quoteIdentifier(v);
  }

  @Override
  public String printCondition(
      final RoutineInfo ci)
    throws Exception {
    // An empty name gives an empty string; otherwise a space and the quoted name.
    return StringUtil.isEmpty(ci.getName()) ? "" : " " + quoteName(ci.getName());
  }
}
