/*
 * Rewrites statements so that, in the criteria clause, references to columns that are not allowed
 * in a filter can be dropped, and the conditions around them shrink to match. Column rules come
 * from tableMetadata, which is keyed by lower-cased table name and looked up for the table that
 * context names. A column is allowed when it is a primary key or when its IsValidInWhere property
 * parses as true. A column of a table missing from tableMetadata goes on to the base rewriter
 * unchanged.
 */
package SelveVik;

import java.util.Hashtable;

public class ColumnAccessRewriter
  extends StatementRewriter
{
  private final Hashtable<String, ColumnList> tableMetadata;
  private final boolean onlyValidColumns;
  private final TableSource context;
  
  public ColumnAccessRewriter(Hashtable<String, ColumnList> tableMetadata, TableSource context, boolean onlyValidColumns) {
    this.tableMetadata = tableMetadata;
    this.onlyValidColumns = onlyValidColumns;
    this.context = context;
  }

  @Override
  protected NamedTypeBase rewriteExpression(NamedTypeBase expr) throws Exception {
    if (ClauseType.CRITERIA == this.clauseType && expr instanceof NamedColumn) {
      String tableName = StringUtil.toLowerCaseInvariant(this.context.getName());
      if (this.tableMetadata.containsKey(tableName)) {
        ColumnList columns = this.tableMetadata.get(tableName);
        ColumnDescriptor metadata = columns.getColumn(expr.getLocalName());
        boolean isValid = false;
        if (metadata != null) {
          if (metadata.isPrimaryKey()) {
            isValid = true;
          } else if (StringUtil.parseBooleanStrict(metadata.getProperty("IsValidInWhere"), false)) {
            isValid = true;
          } 
        }
        
        // An unknown or disallowed column is removed only when onlyValidColumns is set; otherwise
        // it passes to the base rewriter like any other.
        if (!isValid && this.onlyValidColumns) {
          return null;
        }
      } 
    } 
    
    return super.rewriteExpression(expr);
  }

  @Override
  protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand cond) throws Exception {
    if (cond instanceof AndCondition) {
      AndCondition expr = (AndCondition)cond;
      AbstractNode left = rewriteOperand(expr.getLeft());
      AbstractNode right = rewriteOperand(expr.getRight());
      
      // If neither operand changed, the original node is kept. If one side came back null, the
      // other stands alone: a = 1 AND b = 2 with the right side dropped becomes a = 1. If both
      // sides were dropped, the AND disappears too.
      if (left == expr.getLeft() && right == expr.getRight()) {
        return expr;
      }
      if (left != null && right != null) {
        return new AndCondition(left, expr
            .getOperator(), right);
      }
      if (left != null)
        return (AbstractUpdateCommand)left; 
      if (right != null) {
        return (AbstractUpdateCommand)right;
      }
      return null;
    } 
    if (cond instanceof ComparisonCondition) {
      ComparisonCondition expr = (ComparisonCondition)cond;
      AbstractNode left = rewriteOperand(expr.getLeft());
      AbstractNode right = rewriteOperand(expr.getRight());
      
      if (left == expr.getLeft() && right == expr.getRight()) {
        return expr;
      }
      // A comparison cannot lose one side, so any dropped operand drops the whole comparison.
      if (left != null && right != null) {
        return new ComparisonCondition(left, expr
            .getOperator(), right);
      }
      return null;
    } 

    return super.rewriteCondition(cond);
  }
}
