/*
 * Parses and holds a SQL MERGE statement: the target table (kept as the inherited root, with its
 * name as label), a USING source table, an ON condition, and a list of WHEN clauses. The parsing
 * constructor reads tokens in a fixed order: a leading keyword, INTO target with optional AS
 * alias, USING source with optional AS alias, ON expression, then WHEN MATCHED or WHEN NOT MATCHED
 * clauses until the reader yields an empty token. Matched clauses become delete actions or update
 * actions carrying a SET list, and not-matched clauses become insert actions whose column list
 * also carries the VALUES expressions. accept walks target, source, condition and each clause's
 * column entries with one visitor, while clone and copyFrom rebuild each clause by its action
 * kind. findTable resolves a name against the two tables before deferring to the base class.
 */
package SelveVik;

public class MergeStatement extends ResultNode
{
   /**
    * Table named after USING; findTable checks its alias before the target's, so a source alias
    * hides a target alias of the same text.
    */
   private TableSource sourceTable;
   /**
    * Holds whatever parseOnCondition returns, so a plain value expression is already wrapped as a
    * comparison here.
    */
   private AbstractUpdateCommand onCondition;
   /**
    * Starts empty so both the parsing constructor and copyFrom can append to it in source order.
    */
   private CloneableList<MergeWhenClause> whenClauses = new CloneableList<MergeWhenClause>();
   
   /**
    * Used by clone with a null context, leaving all fields for copyFrom to fill.
    */
   public MergeStatement(SqlNodeVisitor context) 
   {
      super(context);
   }
   
   public MergeStatement(SqlTokenReader tokenizer, SqlNodeVisitor context) throws Exception
   {
      super(context);
      if (tokenizer.isAtEnd())
         throw tokenizer.syntaxError(ErrorChainFactory.format("Empty statement.", tokenizer.isAtEnd()));
      // Consumes the leading keyword of the statement; its text is not checked here.
      tokenizer.nextToken();
      tokenizer.skipToken("INTO");
      // The alias defaults to the table name, so "MERGE INTO t USING s" gives the target the alias
      // "t" and label "t".
      TableSource table1 = RoutineParser.parseTableName(tokenizer, owner);
      this.label = table1.getName();
      this.root = TableSource.builderOf(table1.getSchema(), table1.getTable(), table1.getName())
            .setAlias(parseAlias(tokenizer, table1.getName()))
            .build();
      
      if (StringUtil.isEmpty(root.getName()))
         throw tokenizer.syntaxError(ErrorChainFactory.format("Expected table name but statement ended prematurely."));
      tokenizer.skipToken("USING");
      TableSource table2 = RoutineParser.parseTableName(tokenizer, owner);

      this.sourceTable = TableSource.builderOf(table2.getSchema(), table2.getTable(), table2.getName())
            .setAlias(parseAlias(tokenizer, table2.getName()))
            .build();
      
      if (StringUtil.isEmpty(sourceTable.getName()))
         throw tokenizer.syntaxError(ErrorChainFactory.format("Expected table name but statement ended prematurely."));
      tokenizer.skipToken("ON");
      // The ON condition is parsed as a single expression, so every token after it must start a
      // WHEN clause.
      onCondition = parseOnCondition(tokenizer, this);
      parseWhenClauses(tokenizer);
   }

   public void setWhenClauses(CloneableList<MergeWhenClause> whenClauses)
   {
      // Replaces the list reference itself; later changes through either reference affect this
      // statement.
      this.whenClauses = whenClauses;
   }

   public TableSource getSourceTable()
   {
      return sourceTable;
   }

   public AbstractUpdateCommand getCondition()
   {
      return onCondition;
   }

   public CloneableList<MergeWhenClause> getWhenClauses()
   {
      return whenClauses;
   }
   
   @Override
   public void accept(ExpressionVisitor visitor) throws Exception
   {
      root.accept(visitor);
      sourceTable.accept(visitor);
      // The condition is walked with execute rather than accept, unlike the two tables.
      onCondition.execute(visitor);
      for (MergeWhenClause clause : whenClauses)
      {
         // Delete clauses have no list, so list stays null and nothing of theirs is visited.
         CloneableList list = null;
         if (clause instanceof MergeUpdateAction)
         {
            list = ((MergeUpdateAction)clause).getEntries();
         }
         else if (clause instanceof MergeInsertRequest)
         {
            list = ((MergeInsertRequest)clause).getTarget();
         }
         if (list != null)
         {
            for (NamedTypeBase item : (CloneableList<NamedTypeBase>)list)
            {
               item.accept(visitor);
            }
         }
      }
   }
   
   @Override
   public Object clone()
   {
      // A null context is passed; copyFrom then copies the base fields from the source statement.
      MergeStatement st = new MergeStatement(null);
      st.copyFrom(this);
      return st;
   }

   @Override
   protected void copyFrom(ResultNode query)
   {
      super.copyFrom(query);
      MergeStatement st = (MergeStatement)query;
      // Each part is cloned so the copy does not share the table or condition objects with the
      // original.
      this.sourceTable = (TableSource)st.sourceTable.clone();
      this.onCondition = (AbstractUpdateCommand)st.onCondition.clone();
      for (MergeWhenClause clause : st.whenClauses)
      {
         MergeWhenClause newClause = null;
         // The copy is chosen by the clause's action kind; update and insert clauses get new
         // clause objects around a clone of their list, and a delete clause needs no data.
         if (clause.getValue() == MergeAction.MERGE_UPDATE)
         {
            CloneableList source = ((MergeUpdateAction)clause).getEntries();
            newClause = new MergeUpdateAction((CloneableList)source.clone());
         }
         else if (clause.getValue() == MergeAction.MERGE_INSERT)
         {
            CloneableList source = ((MergeInsertRequest)clause).getTarget();
            newClause = new MergeInsertRequest((CloneableList)source.clone());
         }
         else if (clause.getValue() == MergeAction.MERGE_DELETE)
         {
            newClause = new MergeDeleteSyncPolicy();
         }
         this.whenClauses.add(newClause);
      }
   }

   @Override
   public TableSource findTable(String parTable)
   {
      TableSource child2 = getSourceTable();
      TableSource child1 = getRoot();
      // Lookup order is source alias, target alias, source name, target name; for "MERGE INTO a
      // USING b AS a", findTable("a") returns the source.
      if (StringUtil.equalsIgnoreCase(child2.getAlias(), parTable))
         return child2;
      else if (StringUtil.equalsIgnoreCase(child1.getAlias(), parTable))
         return child1;
      else if (StringUtil.equalsIgnoreCase(child2.getName(), parTable))
         return child2;
      else if (StringUtil.equalsIgnoreCase(child1.getName(), parTable))
         return child1;
      else return super.findTable(parTable);
   }
   
   private void parseWhenClauses(SqlTokenReader tokenizer) throws Exception 
   {      
      // Each pass must consume one whole clause or throw, otherwise the loop would not advance.
      while (!tokenizer.peekToken().isEmptyToken()) 
      {
         // The lookahead helpers restore the reader position, so the clause keywords are consumed
         // explicitly below.
         if (isWhenMatched(tokenizer))
         {
            // Skips WHEN, MATCHED and THEN; the fourth token is the action word.
            tokenizer.nextToken();
            tokenizer.nextToken();
            tokenizer.nextToken();
            Token action = tokenizer.nextToken();
            if (action.matchesText("DELETE"))
            {
               whenClauses.add(new MergeDeleteSyncPolicy());
            }
            else if (action.matchesText("UPDATE"))
            {
               tokenizer.skipToken("SET"); 
               CloneableList setList = parseSetList(tokenizer, this);
               whenClauses.add(new MergeUpdateAction(setList));               
            }
            else
            {
               // Any action other than DELETE or UPDATE after WHEN MATCHED THEN is rejected here.
               throw tokenizer.syntaxError(ErrorChainFactory.format("Syntax error near [{0}]", tokenizer.getPosition()));
            }
         }
         else if (isWhenNotMatched(tokenizer))
         {
            // Skips WHEN, NOT, MATCHED and THEN before the INSERT keyword.
            tokenizer.nextToken();
            tokenizer.nextToken();
            tokenizer.nextToken();
            tokenizer.nextToken();
            tokenizer.skipToken("INSERT");
            tokenizer.skipToken("(");
            CloneableList columns = RoutineParser.parseColumnList(tokenizer, this);
            tokenizer.skipToken(")");
            tokenizer.skipToken("VALUES");
            tokenizer.skipToken("(");
            // Fills the parsed columns in place with the VALUES expressions, so columns becomes
            // the insert's column-and-value list.
            parseValues(tokenizer, columns, this);   
            tokenizer.skipToken(")");
            whenClauses.add(new MergeInsertRequest(columns));
         }
         else
         {
            throw tokenizer.syntaxError(ErrorChainFactory.format("Syntax error near [{0}]", tokenizer.getPosition()));
         }
      }
   }
   
   private static String parseAlias(SqlTokenReader tokenizer, String defaultAlias) throws Exception 
   {
      // Only the AS form is recognized; the token after AS is taken as the alias without checking
      // its kind.
      if (tokenizer.peekToken().matchesText("AS")) 
      {
         tokenizer.nextToken();
         Token token = tokenizer.nextToken();
         return token.text;
      }
      return defaultAlias;
   }
   
   /**
    * A constant boolean false becomes FALSE_CONDITION; a constant true, like other non-condition
    * expressions, is wrapped as expr IS TRUE.
    */
   private static AbstractUpdateCommand parseOnCondition(SqlTokenReader tokenizer, ResultNode context) throws Exception 
   {
      AbstractNode expr =  RoutineParser.parseExpression(tokenizer, context);
      // Only a literal boolean value is checked; a false literal short-cuts to the shared
      // FALSE_CONDITION.
      if (expr instanceof NamedValueRef && expr.getValue().getValueType() == ValueType.BOOLEAN)
      {
         if(!expr.getValue().asBoolean(true))
            return ComparisonCondition.FALSE_CONDITION;
      }
      // Comparisons and other condition nodes are returned unchanged; anything else becomes expr
      // IS TRUE.
      if (!(expr instanceof AbstractUpdateCommand))
      {
         expr = new ComparisonCondition(expr, CompareOp.IS, "PREDICT TRUE", new NamedValueRef(TypedValue.trueValue()));
      }
      return (AbstractUpdateCommand)expr;
   }
   
   static CloneableList<NamedTypeBase> parseSetList(SqlTokenReader tokenizer, ResultNode context) throws Exception
   {
      // Each SET item is parsed as a full expression, so "a = a + 1" arrives as an equality
      // comparison whose left side is the column; it is stored as a NamedColumn carrying the right
      // side as its value.
      CloneableList<NamedTypeBase> setList =  new CloneableList<NamedTypeBase>();
      while (true) 
      {
         // Peeked before parsing so the error message can quote the token where the bad item
         // started.
         Token token = tokenizer.peekToken();
         AbstractNode expr =  RoutineParser.parseExpression(tokenizer, context);
         if (expr instanceof ComparisonCondition && ((ComparisonCondition)expr).getLeft() instanceof NamedColumn)
         {
            // Rejects other operators, for example "SET a > 1".
            if (((ComparisonCondition)expr).getOperator() != CompareOp.EQUAL)
            {
               throw tokenizer.syntaxError(ErrorChainFactory.format("Expected '=' but found '{0}'.", new Object[] { ((ComparisonCondition)expr).getOperatorText() }));
            }
            NamedColumn col = (NamedColumn)((ComparisonCondition)expr).getLeft();
            AbstractNode val = ((ComparisonCondition)expr).getRight();
            setList.add(new NamedColumn(col.getQualifier(), col.getName(), val));
         }
         else
         {
            throw tokenizer.syntaxError(ErrorChainFactory.format("Expected a column name or ','. Found '{0}' instead.", new Object[] { token.text }));
         }
         // A comma continues the list; "SET a = 1, b = 2" yields two entries, and the first item
         // not followed by a comma ends it.
         if (tokenizer.peekToken().matchesText(","))
         {
            tokenizer.nextToken();
         }
         else
         {
            break;
         }
      }
      return setList;
   }
   
   private static void parseValues(SqlTokenReader tokenizer, CloneableList<NamedTypeBase> list, ResultNode context) throws Exception 
   {      
      // i counts values; the loop ends at the first value not followed by a comma, so columns (a,
      // b, c) with VALUES (1, 2) set values only for a and b.
      for (int i = 0; ; i++)
      {
         // Checked before parsing each value: with columns (a) and VALUES (1, 2), the second pass
         // has i = 1 and throws; an empty column list throws on the first pass.
         if (i >= list.size())
            throw tokenizer.syntaxError(ErrorChainFactory.format("VALUES clause does not match with columns list."));
         AbstractNode expr = RoutineParser.parseExpression(tokenizer, context);
         if (!(expr instanceof AbstractNode))
         {
            throw tokenizer.syntaxError(ErrorChainFactory.format("Expected value but statement ended prematurely."));
         }
         if (list.size() > 0)
         {
            NamedColumn col = (NamedColumn)list.get(i);
            // Replaces the entry with a new NamedColumn keeping qualifier and name but carrying
            // the parsed value.
            list.set(i, new NamedColumn(col.getQualifier(), col.getName(), expr));
         }
         if (tokenizer.peekToken().matchesText(","))
         {
            tokenizer.nextToken();
         }
         else
         {
            break;
         }
      } 
   }
   
   private static boolean isWhenMatched(SqlTokenReader tokenizer) throws Exception 
   {
      // Reads up to three tokens and then restores the saved position, so the check never consumes
      // input; true only for WHEN MATCHED THEN.
      boolean status  = false;
      if (tokenizer != null && !tokenizer.isAtEnd())
      {
         int position = tokenizer.getPosition();
         Token token = tokenizer.nextToken();
         if (token.matchesText("WHEN"))
         {
            Token when = tokenizer.nextToken();
            if (when.matchesText("MATCHED"))
            {
               Token then = tokenizer.nextToken();
               if (then.matchesText("THEN"))
               {
                  status = true;
               }
            }
         }
         tokenizer.setPosition(position);
      }
      return status;
   }
   
   private static boolean isWhenNotMatched(SqlTokenReader tokenizer) throws Exception 
   {
      // Same lookahead for the four tokens WHEN NOT MATCHED THEN; the position is restored whether
      // or not they match.
      boolean status  = false;
      if (tokenizer != null && !tokenizer.isAtEnd())
      {
         int position = tokenizer.getPosition();
         Token token = tokenizer.nextToken();
         if (token.matchesText("WHEN"))
         {
            Token when = tokenizer.nextToken();
            if (when.matchesText("NOT"))
            {
               when = tokenizer.nextToken();
               if (when.matchesText("MATCHED"))
               {
                  Token then = tokenizer.nextToken();
                  if (then.matchesText("THEN"))
                  {
                     status = true;
                  }
               }
            }
         }
         tokenizer.setPosition(position);
      }
      return status;
   }
}
