package SelveVik;

/**
 * Parses a stored-procedure call into a root node naming the procedure and an optional list of
 * parameter columns.
 */
public class ProcedureCall extends ResultNode
{

  /**
   * Expects the reader positioned on the command keyword; the name must be parsed before the
   * parameters because parameter parsing starts right after the name.
   */
  public ProcedureCall(SqlTokenReader iterator, SqlNodeVisitor parentSelector)
      throws Exception
  {
    super(parentSelector);

    // The command keyword has already been recognized. We need to advance the token once.
    iterator.nextToken();

    // Get the name of the stored procedure and check if it is a valid name.
    parseProcedureName(iterator);

    // Get the parameters.
    parseParameters(iterator);
  }

  /**
   * Creates an empty call with no root or parameters; clone uses it and then fills the copy
   * through copyFrom.
   */
  public ProcedureCall(SqlNodeVisitor service)
  {
    super(service);
  }

  // -----------------------------------------------------------------------
  // Overrides of ResultNode methods.
  // -----------------------------------------------------------------------

  @Override
  public void accept(ExpressionVisitor visitor) throws Exception
  {
    root.accept(visitor);
  }

  /**
   * Returns the parsed parameter columns when a parameter list was built, so a call with no
   * parameters falls back to the base entries.
   */
  @Override
  public CloneableList<NamedTypeBase> createEntries()
  {
    if (parameterList != null)
    {
      return parameterList;
    }
    return super.createEntries();
  }

  /** The call's arguments: the parsed parameter list. */
  public CloneableList<NamedTypeBase> getArguments()
  {
    return createEntries();
  }

  @Override
  public Object clone()
  {
    // The null service is cast so the single-argument constructor is picked instead of the parsing
    // one.
    ProcedureCall result = new ProcedureCall((SqlNodeVisitor) null);

    result.copyFrom(this);

    return result;
  }

  @Override
  protected void copyFrom(ResultNode source)
  {
    super.copyFrom(source);

    ProcedureCall sp = (ProcedureCall)source;
    // The parameter list is cloned so edits on the copy do not change this instance's list; a null
    // list stays null.
    parameterList = (sp.parameterList == null) ? null : (CloneableList) sp.parameterList.clone();
  }

  // -----------------------------------------------------------------------
  // Private member variables.
  // -----------------------------------------------------------------------

  private CloneableList<NamedTypeBase> parameterList;

  // -----------------------------------------------------------------------
  // Parsing methods.
  // -----------------------------------------------------------------------

  protected void parseProcedureName(SqlTokenReader iterator) throws Exception
  {
    // Parse the (possibly qualified) procedure name, using the owner as its parent.
    TableSource spNode = RoutineParser.parseReference(iterator, owner);

    // If the name is empty, throw a syntax error.
    if (StringUtil.isEmpty(spNode.getName()))
    {
      // Raised when the reference yields no name, for example when the statement ends right after
      // the keyword.
      throw iterator.syntaxError(ErrorChainFactory.localize("Expected stored procedure name but statement ended prematurely."));
    }

    // Store the name of the procedure.
    label = (spNode.getName());

    // Build the root node from the schema, the table and the procedure name.
    root = TableSource.builderOf(spNode.getSchema(), spNode.getTable(), label)
        .build();
  }

  /**
   * Fills parameterList with one column per comma-separated parameter. A bare value becomes an
   * unnamed column; a "name = value" pair becomes a column labeled with the name. Literal and
   * bare-name values are also added to filters.
   */
  protected void parseParameters(SqlTokenReader iterator) throws Exception
  {
    // If there is nothing left in the iterator, return;
    if (iterator.isAtEnd())
    {
      return;
    }

    // If there is nothing left after the name of the stored procedure, return;
    Token parametersToken = iterator.peekToken();
    // An empty token after the name means no parameters; it is consumed, and parameterList stays
    // null so createEntries falls back.
    if (parametersToken.isEmptyToken())
    {
      iterator.nextToken();
      return;
    }

    // Eject all columns until we reach the end of the iterator.
    parameterList = new CloneableList<NamedTypeBase>();
    // The loop stops at the first token after a parameter that is not a comma, so trailing text is
    // left unread in the reader.
    do
    {
      // this is the column that we generate which will be added to the list
      NamedTypeBase resultColumn = null;
      // The parameter name, kept only when the parameter is a name/value pair.
      AbstractNode paramName = null;
      AbstractNode resultNode = null;

      // Get the current token.
      Token currentToken = iterator.peekToken();

      if (currentToken.type == TokenType.Parameter)
      {
        // A "?" parameter with no "=value" becomes the value itself with no name; with "=value"
        // the parsed reference supplies the label.
        if (currentToken.matchesText("?"))
        {
          // Parse the parameter reference; this advances the iterator.
          paramName = RoutineParser.parseReference(iterator, this);

          // If, after the parameter name, there is an equal sign and another parameter, check if
          // the value is also a parameter.
          AbstractNode paramValue = parseParameterValue(iterator);

          // If the found element is null, it means that the parameter wasn't a pair name/value.
          if (paramValue == null)
          {
            paramValue = paramName;
            paramName = null;
          }

          // Use the value as the result node.
          resultNode = paramValue;
        }
        else
        {
          // Make a NamedValueRef out of it and advance the iterator.
          paramName = new NamedValueRef(currentToken.text);
          iterator.nextToken();

          // If, after the parameter name, there is an equal sign and another parameter, check if
          // the value is also a parameter.
          AbstractNode paramValue = parseParameterValue(iterator);

          // If the param value is null, it means that the parameter wasn't a pair name/value. In
          // that case, we add the column to the filters set, and we add the same value as result
          // column;
          if (paramValue == null)
          {
            // A named parameter without a value is kept as a filter and also used as the column
            // value, unnamed.
            filters.add((NamedValueRef)paramName);
            paramValue = paramName;
            paramName = null;
          }

          // Use the value as the result node.
          resultNode = paramValue;
        }
      }
      else if (currentToken.type == TokenType.Identifier
          || currentToken.type == TokenType.Keyword)
      {
        // Keywords are accepted as parameter names as well.
        // Make a NamedValueRef out of it and advance the iterator.
        paramName = new NamedValueRef(currentToken.text);
        String column = currentToken.text;
        iterator.nextToken();

        // If, after the parameter name, there is an equal sign and another parameter, check if
        // the value is also a parameter.
        AbstractNode paramValue = parseParameterValue(iterator);

        // If the param value is null, it means that the parameter wasn't a pair name/value. In
        // that case, the name is used as a string value and added to the filters set.
        if (paramValue == null)
        {
          // A bare identifier or keyword without "=" is treated as a string literal holding its
          // own text, not as a name.
          paramValue = new NamedValueRef(null, new TypedValue(ValueType.STRING, column));
          filters.add((NamedValueRef)paramValue);
          paramName = null;
        }

        // Use the value as the result node.
        resultNode = paramValue;
      }
      else if (currentToken.type == TokenType.Number)
      {
        // Add the value to the filters.
        resultNode = new NamedValueRef(ValueType.NUMBER, currentToken.text);

        filters.add((NamedValueRef)resultNode);

        // Go to the next parameter.
        iterator.nextToken();
      }
      else if (currentToken.type == TokenType.Bool)
      {
        // Add the value to the filters.
        resultNode = new NamedValueRef(ValueType.BOOLEAN, currentToken.text);

        filters.add((NamedValueRef)resultNode);

        // Go to the next parameter.
        iterator.nextToken();
      }
      else if (currentToken.type == TokenType.Null)
      {
        // Add the value to the filters.
        resultNode = new NamedValueRef(TypedValue.nullValue());

        filters.add((NamedValueRef)resultNode);

        // Go to the next parameter.
        iterator.nextToken();
      }
      else
      {
        // Add the value to the filters.
        resultNode = new NamedValueRef(ValueType.STRING, currentToken.text);

        // Any other token type is taken as a string literal, so quoted strings and unknown tokens
        // land here.
        filters.add((NamedValueRef)resultNode);

        // Go to the next parameter.
        iterator.nextToken();
      }

      // Create the column and add it to the result list.
      resultColumn =
          new NamedColumn(paramName != null ? ((NamedValueRef)paramName).getLabel() : null,
              resultNode);
      parameterList.add(resultColumn);

      // If the next token is not a comma, break the loop.
      currentToken = iterator.peekToken();
      // The comma is consumed only when present; the do-while then also stops when the reader is
      // at its end.
      if (!currentToken.matchesText(","))
      {
        break;
      }

      iterator.nextToken();
    }
    while (!iterator.isAtEnd());
  }

  /**
   * Returns null when the next token is not "=", which callers read as "not a name/value pair";
   * otherwise consumes "=" and one value token.
   */
  private AbstractNode parseParameterValue(SqlTokenReader iterator) throws Exception
  {
    AbstractNode resultNode = null;
    Token currentToken = iterator.peekToken();
    if (currentToken.matchesText("="))
    {
      // Advance the iterator.
      iterator.nextToken();

      // Process the value.
      Token paramValueToken = iterator.peekToken();
      // Parameter values are parsed as references, which advance the reader themselves; every
      // other branch advances by one token.
      if (paramValueToken.isParameter())
      {
        resultNode = RoutineParser.parseReference(iterator, this);
      }
      else if (paramValueToken.type == TokenType.Number)
      {
        resultNode = new NamedValueRef(ValueType.NUMBER, paramValueToken.text);

        // Go to the next parameter.
        iterator.nextToken();
      }
      else if (paramValueToken.type == TokenType.Null)
      {
        resultNode = new NamedValueRef(TypedValue.nullValue());

        // Go to the next parameter.
        iterator.nextToken();
      }
      else if (paramValueToken.type == TokenType.Bool)
      {
        resultNode = new NamedValueRef(ValueType.BOOLEAN, paramValueToken.text);

        // Go to the next parameter.
        iterator.nextToken();
      }

      else
      {
        resultNode = new NamedValueRef(ValueType.STRING, paramValueToken.text);

        // Go to the next parameter.
        iterator.nextToken();
      }
    }

    return resultNode;
  }
}
