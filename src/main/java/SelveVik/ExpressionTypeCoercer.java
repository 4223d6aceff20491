/*
 * Rewrites literals in a parsed statement so they match their columns, while the inherited
 * rewriter walks the tree. rewriteCondition turns parameter operands into typed literals and hands
 * each column/literal pair in a comparison to coerceLiteral; rewriteExpression does the same for
 * column assignments. coerceLiteral may turn 0 or 1 into false or true for boolean columns and
 * re-express US-style numbers in the connection's locale. Boolean types come from setColumnInfos,
 * and numeric types come from the connection's column indexes.
 */
package SelveVik;

import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class ExpressionTypeCoercer extends StatementRewriter {
    private final ConnectionContext context;
    /**
     * While this is null, no literal is treated as boolean.
     */
    private ColumnDescriptor[] columnInfos;

    public ExpressionTypeCoercer(ConnectionContext context) {
        this.context = context;
    }

    public void setColumnInfos(ColumnDescriptor[] columnInfos) {
        this.columnInfos = columnInfos;
    }

    @Override
    protected NamedTypeBase rewriteExpression(NamedTypeBase expr) throws Exception {
        // Applies only in the column list clause, to a column carrying a value; coerceLiteral then
        // returns the column, which is rebuilt only if its value text changed.
        if ( clauseType == ClauseType.COLUMNS && expr instanceof NamedColumn ) {
            NamedColumn temp = ( NamedColumn ) expr;

            if ( temp.getValueExpression() != null )
                return (NamedTypeBase) coerceLiteral(temp, null);
        }

        return super.rewriteExpression(expr);
    }

    @Override
    protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand condition) throws Exception {
        if ( condition instanceof ComparisonCondition ) {
            ComparisonCondition cc = ( ComparisonCondition ) condition;
            AbstractNode ltemp = cc.getLeft();
            AbstractNode rtemp = cc.getRight();

            // A parameter operand becomes a literal typed from its Java value: Integer 5 becomes a
            // NUMBER literal with text 5, null becomes the null value, and other non-number,
            // non-boolean objects become STRING literals.
            if ( RoutineParser.isNamedValue(ltemp) ) {
                NamedValueRef nvr = ( NamedValueRef ) ltemp;

                if ( nvr != null ) {
                    TypedValue j = nvr.getValue();
                    Object ivo = j.getValue();

                    if ( ivo == null )
                        ltemp = new NamedValueRef(TypedValue.nullValue());
                    else if ( ivo instanceof Number )
                        ltemp = new NamedValueRef(ValueType.NUMBER, j.asString((String) null));
                    else if ( ivo instanceof Boolean )
                        ltemp = new NamedValueRef(ValueType.BOOLEAN, j.asString((String) null));
                    else
                        ltemp = new NamedValueRef(ValueType.STRING, j.asString((String) null));
                }
            }


            if ( ltemp instanceof NamedColumn && rtemp instanceof NamedValueRef )
                rtemp = coerceLiteral(( NamedColumn ) ltemp, ( NamedValueRef ) rtemp);
            else if ( ltemp instanceof NamedValueRef && rtemp instanceof NamedColumn )
                ltemp = coerceLiteral(( NamedColumn ) rtemp, ( NamedValueRef ) ltemp);

            // A parameter on the left always yields a new object, so such a comparison is always
            // rebuilt with the same operator and flags. A rebuilt comparison is returned without
            // passing through the superclass rewrite.
            if ( ltemp != cc.getLeft() || rtemp != cc.getRight() )
                return new ComparisonCondition(ltemp, cc.getOperator(), cc.getFlags(), rtemp);
        }

        return super.rewriteCondition(condition);
    }

    /**
     * Given a literal, the call comes from a comparison and returns a literal; given null, it
     * comes from a column assignment and returns a column. Labeled refs, NULL values and non-text
     * values come back unchanged.
     */
    private AbstractNode coerceLiteral(NamedColumn column, NamedValueRef literal) throws Exception {
        boolean findCol = true;

        if ( literal == null ) {
            if ( column.getValueExpression() instanceof NamedValueRef )
                literal = ( NamedValueRef ) column.getValueExpression();

            findCol = false;
        }

        if ( literal != null && !literal.hasLabel() ) {
            TypedValue k = literal.getValue();

            if ( k != null && k.getValueType() != ValueType.NULL ) {
                Locale tLoc = context.getConnectionSettings().getLocale();
                Locale nativeLocale = Locale.US;
                Object rho = k.getValue();
                String changedValue = null;

                if ( rho instanceof String ) {
                    if ( context.isOptionEnabled("AllowNormalizeBitAsBool", false) )
                        changedValue = normalizeBitString(column.getColumnName(), k.getValueType(), ( String ) rho);

                    // Numeric text is parsed as US format and written in the connection locale, so
                    // with a German locale and a DOUBLE column, 1234.5 becomes 1234,5. The table
                    // is resolved from the column owner's alias.
                    if ( changedValue == null && isNumeric(k.getValueType()) && !isSameLocale(tLoc, nativeLocale) ) {
                        TableSource temp = currentElement.findTable(column.getOwner() == null ? null : column.getOwner().getAlias());
                        changedValue = normalizeNumericString(( context.getColumnIndexes(currentElement).get(temp.getName().toLowerCase()) ), column.getColumnName(), (String) rho, nativeLocale, tLoc);
                    }
                }

                if ( changedValue != null && !(( String ) rho).equals(changedValue) ) {
                    NamedValueRef retVal = new NamedValueRef(null, new TypedValue(k.getValueType(), changedValue, tLoc));

                    if ( findCol ) {
                        return retVal;
                    } else if ( column.isLabeled() )
                        return new NamedColumn(column.getOwner(), column.getColumnName(), column.getAlias(), retVal);
                    else
                        return new NamedColumn(column.getOwner(), column.getColumnName(), retVal);
                }
            }
        }

        return findCol ? literal : column;
    }

    /**
     * Formats without grouping and with no cap on fraction digits, so 0.12345 is not cut to
     * NumberFormat's default of three places.
     */
    private static String formatFullPrecision(Number num, Locale loc) {
        NumberFormat f = NumberFormat.getInstance(loc);
        f.setGroupingUsed(false);
        f.setMaximumFractionDigits(Integer.MAX_VALUE);
        return f.format(num);
    }

    private boolean isSameLocale(Locale l1, Locale l2) {
        return l1 == null ? l2 == null : l1.equals(l2);
    }

    /**
     * tLoc is the parse locale and tBase the output locale. Only DOUBLE and DECIMAL columns are
     * reformatted, with decimals parsed as BigDecimal so no digits are lost. A type lookup
     * failure, a parse failure, empty text or an empty column list returns the input.
     */
    private String normalizeNumericString(ColumnList ci, String columnName, String val, Locale tLoc, Locale tBase) {
        if ( val != null
                && val.length() > 0
                && ci != null
                && ci.size() > 0
                ) {
            String ret = val;
            int colType = Types.VARCHAR;

            if ( ci.hasColumnKey(columnName) ) {
                try {
                    colType = ci.getPrecisionByKey(columnName);
                } catch ( Exception ex ) {
                    return ret;
                }
            }

            if ( colType == Types.DOUBLE ) {
                try {
                    NumberFormat decFormat = NumberFormat.getInstance(tLoc);
                    ret = formatFullPrecision(decFormat.parse(val).doubleValue(), tBase);
                } catch ( Exception ex ) {
                    //ignore
                }
            } else if ( colType == Types.DECIMAL ) {
                try {
                    DecimalFormat decFormat = ( DecimalFormat ) DecimalFormat.getInstance(tLoc);
                    decFormat.setMaximumFractionDigits(Integer.MAX_VALUE);
                    decFormat.setParseBigDecimal(true);
                    ret = formatFullPrecision(decFormat.parse(ret), tBase);
                } catch ( Exception ex ) {
                    //ignore
                }
            }

            return ret;
        }

        return val;
    }

    /**
     * Returns false for 0 and true for 1 when the literal is a NUMBER and the column's type in
     * columnInfos is BOOLEAN. Every other case returns null, so the caller moves on to the numeric
     * rewrite.
     */
    private String normalizeBitString(String columnName, ValueType vt, String val) {
        if ( vt != ValueType.NUMBER )
            return null;

        ColumnList ci = columnInfos == null ? new ColumnList() : new ColumnList(columnInfos);
        if ( !ci.hasColumnKey(columnName) )
            return null;

        try {
            if ( ci.getPrecisionByKey(columnName) != Types.BOOLEAN )
                return null;
        } catch ( Exception ex ) {
            return null;
        }

        int ret = -1;

        try {
            ret = StringUtil.parseInt(val, -1);
        } catch ( Exception ex ) {
            return null;
        }

        if ( ret == 0 )
            return "false";
        else if ( ret == 1 )
            return "true";

        return null;
    }

    private static boolean isNumeric(ValueType vt) {
        if (vt == ValueType.NUMBER) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Unlike formatFullPrecision, these keep NumberFormat's default of at most three fraction
     * digits, so 1.23456 gives 1.235 for Locale.US.
     */
    public static String formatNumber(double num, Locale loc) {
        NumberFormat f = NumberFormat.getInstance(loc);
        f.setGroupingUsed(false);
        return f.format(num);
    }

    public static String formatNumber(Number num, Locale loc) {
        NumberFormat f = NumberFormat.getInstance(loc);
        f.setGroupingUsed(false);
        return f.format(num);
    }
}
