/*
 * Walks an SQL statement tree and finds comparisons of a DATE column with a literal. It shifts the
 * literal to the start of the following day, so that "<=" becomes "<" and ">" becomes ">=", and a
 * bound given as a day covers that whole day. Column metadata for the statement's tables comes
 * once from the ConnectionContext and is then cached by lower-cased table name. A subquery wrapped
 * in a NullableCondition is rewritten by walking a new statement over its source, and the wrapper
 * is rebuilt only when that walk reports a change.
 */
package SelveVik;

import java.util.Hashtable;
import java.sql.Types;

/**
 * A class that makes changes to an SQL abstract syntax tree.
 * Comparisons of date columns with constant values are adjusted to whole days.
 */
public final class DateComparisonRewriter
  extends StatementRewriter
{
  /**
   * Null until the first comparison needs it, then reused for every later condition this rewriter
   * handles.
   */
  private Hashtable<String, ColumnList> tableCache;
  private ConnectionContext schema;

  public DateComparisonRewriter(ConnectionContext schema)
  {
    this.schema = schema;
    this.tableCache = null;
  }


  /**
   * Rebuilds a NullableCondition around a fresh SourceWrapper when walking its subquery changed
   * it; other expressions go to the base class.
   */
  @Override
  protected NamedTypeBase rewriteExpression(NamedTypeBase expression)
    throws Exception
  {
    if (expression instanceof NullableCondition)
    {
      BoundedRowSet table =
        ((SourceWrapper)expression.getOwnerType()).getSource();

      if (walkStatement(new SqlStatement(table)))
      {
        return new NullableCondition(
          expression.getNamespace(),
          expression.isRequired(),
          new SourceWrapper(table));
      }

      return expression;
    }

    return super.rewriteExpression(expression);
  }

  /**
   * Turns "column <= day" into "column < next day" and "column > day"
   * into "column >= next day" for date columns.
   */
  @Override
  protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand condition)
    throws Exception
  {
    if (condition instanceof ComparisonCondition)
    {
      ComparisonCondition cc = (ComparisonCondition)condition;
      AbstractNode left = cc.getLeft();
      AbstractNode right = cc.getRight();

      if ((left instanceof NamedColumn) && (right instanceof NamedValueRef))
      {
        NamedTypeBase column = (NamedTypeBase)left;

        // Filled only once per instance, from whichever element is current at that moment.
        if (tableCache == null)
          tableCache = schema.getColumnIndexes(currentElement);

        // A column without a source node looks up its table with a null qualifier.
        TableSource dn = currentElement.findTable(
          (column.getSourceNode() == null) ? null : column.getSourceNode().getNamespace());

        // Keys are lower-cased table names, so the lookup lower-cases the name as well; an unknown
        // table leaves the condition unchanged.
        ColumnList columns = tableCache.get(dn.getName().toLowerCase());

        // The column must exist in that table's list; otherwise the condition passes through
        // untouched.
        if (columns != null &&
          columns.indexOfColumn(column.getLocalName(), column.getNamespace()) != -1)
        {
          ColumnDescriptor desc = columns.getColumn(column.getLocalName());

          if (desc.getSqlType() == Types.DATE)
          {
            NamedValueRef value = (NamedValueRef)right;
            CompareOp op = cc.getOperator();

            if (op == CompareOp.SMALLER_EQUAL ||
              op == CompareOp.BIGGER)
            {
              // The literal's type code is compared with the java.sql.Types constants to pick how
              // the literal is parsed.
              int vtype = value.getLength();
              NamedValueRef shifted = null;

              if (vtype == Types.VARCHAR)
              {
                // value given as text
                DateTime dt = DateTime.parse(value.getText(), false);
                // Example: a text literal for day 10 at 14:30 becomes day 11 at 14:30, and the
                // next line rebuilds it from year, month and day only, giving day 11 at midnight.
                dt.addDays(1);
                dt = new DateTime(dt.getYear(), dt.getMonth(), dt.getDayOfMonth());
                shifted = new NamedValueRef(ValueType.STRING, dt.toString());
              }
              else
              if (vtype == Types.DATE ||
                vtype == Types.TIMESTAMP)
              {
                DateTime dt = (DateTime)value.getRaw();
                dt.addDays(1);
                dt = new DateTime(dt.getYear(), dt.getMonth(), dt.getDayOfMonth());
                // Keeps the literal's label and its type code, and formats the new value in ISO
                // form.
                shifted = new NamedValueRef(value.getLabel(), new TypedValue(value.getLength(), dt, TypedValue.ISO_FORMAT));
              }

              // Literals of any other type leave shifted null, so the original comparison is kept.
              if (shifted != null)
              {
                // Example: "d > day 10" becomes "d >= day 11 00:00"; "d <= day 10" becomes "d <
                // day 11 00:00".
                if (op == CompareOp.BIGGER)
                  condition = new ComparisonCondition(left, CompareOp.BIGGER_EQUAL, shifted);
                else
                if (op == CompareOp.SMALLER_EQUAL)
                  condition = new ComparisonCondition(left, CompareOp.SMALLER, shifted);
              }
            }
          }
        }
      }
    }

    // Every condition, rewritten or not, still goes through the base class afterwards.
    return super.rewriteCondition(condition);
  }
}
