/*
 * Static helpers for SQL query trees. Some map between java.sql.Types codes and type names. Others
 * classify table names by suffix (#cache, #temp, #deleted, #dummy) and function names as aggregate
 * or window functions. Others build comparison and IN conditions, chain conditions, and walk
 * statements with TableRefCollector and other visitors to gather table sources. The rest decide
 * whether expressions are constant and fetch values from nodes.
 */
package SelveVik;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.sql.Types;

public final class SqlTypes {
    public SqlTypes() {
    }

    /**
     * Several codes share a name, so a round trip through toJdbcType can change the code. Example:
     * TINYINT gives "SMALLINT", which maps back to Types.SMALLINT; BLOB gives "BINARY", which maps
     * back to Types.BINARY. Any code not listed, apart from 66647, becomes "VARCHAR".
     */
    public static String toSqlTypeName(int typeCode) {
        if (typeCode == Types.BINARY) {
            return "BINARY";
        } else if (typeCode == Types.VARBINARY) {
            return "VARBINARY";
        } else if (typeCode == Types.LONGVARBINARY) {
            return "VARBINARY";
        } else if (typeCode == Types.BLOB) {
            return "BINARY";
        } else if (typeCode == Types.BOOLEAN) {
            return "BIT";
        } else if (typeCode == Types.DATE) {
            return "DATE";
        } else if (typeCode == Types.TIMESTAMP) {
            return "TIMESTAMP";
        } else if (typeCode == Types.TIME) {
            return "TIME";
        } else if (typeCode == Types.DECIMAL) {
            return "DECIMAL";
        } else if (typeCode == Types.DOUBLE) {
            return "DOUBLE";
        } else if (typeCode == Types.TINYINT) {
            return "SMALLINT";
        } else if (typeCode == Types.SMALLINT) {
            return "SMALLINT";
        } else if (typeCode == Types.INTEGER) {
            return "INTEGER";
        } else if (typeCode == Types.BIGINT) {
            return "BIGINT";
        } else if (typeCode == Types.FLOAT) {
            return "FLOAT";
        } else if (typeCode == Types.NUMERIC) {
            return "NUMERIC";
        } else if (typeCode == Types.VARCHAR) {
            return "VARCHAR";
        } else {
            return typeCode == 66647 ? "UUID" : "VARCHAR";
        }
    }

    /**
     * Case-insensitive inverse of toSqlTypeName. Unknown names, including "TINYINT" and "BLOB",
     * come back as Types.VARCHAR, and "BIT" maps to BOOLEAN.
     */
    public static int toJdbcType(String typeName) {
        if (StringUtil.equalsIgnoreCase(typeName, "VARCHAR")) {
            return Types.VARCHAR;
        } else if (StringUtil.equalsIgnoreCase(typeName, "BIT")) {
            return Types.BOOLEAN;
        } else if (StringUtil.equalsIgnoreCase(typeName, "BINARY")) {
            return Types.BINARY;
        } else if (StringUtil.equalsIgnoreCase(typeName, "VARBINARY")) {
            return Types.VARBINARY;
        } else if (StringUtil.equalsIgnoreCase(typeName, "BIGINT")) {
            return Types.BIGINT;
        } else if (StringUtil.equalsIgnoreCase(typeName, "INTEGER")) {
            return Types.INTEGER;
        } else if (StringUtil.equalsIgnoreCase(typeName, "SMALLINT")) {
            return Types.SMALLINT;
        } else if (StringUtil.equalsIgnoreCase(typeName, "FLOAT")) {
            return Types.FLOAT;
        } else if (StringUtil.equalsIgnoreCase(typeName, "DOUBLE")) {
            return Types.DOUBLE;
        } else if (StringUtil.equalsIgnoreCase(typeName, "DECIMAL")) {
            return Types.DECIMAL;
        } else if (StringUtil.equalsIgnoreCase(typeName, "NUMERIC")) {
            return Types.NUMERIC;
        } else if (StringUtil.equalsIgnoreCase(typeName, "DATE")) {
            return Types.DATE;
        } else if (StringUtil.equalsIgnoreCase(typeName, "TIME")) {
            return Types.TIME;
        } else if (StringUtil.equalsIgnoreCase(typeName, "TIMESTAMP")) {
            return Types.TIMESTAMP;
        } else {
            return StringUtil.equalsIgnoreCase(typeName, "UUID") ? 66647 : Types.VARCHAR;
        }
    }

    public static boolean isNumericName(String typeName) {
        return isNumericType(toJdbcType(typeName));
    }

    /**
     * Only FLOAT, DOUBLE, DECIMAL and NUMERIC count; integer types such as INTEGER and BIGINT
     * return false.
     */
    public static boolean isNumericType(int jdbcType) {
        return jdbcType == Types.FLOAT || jdbcType == Types.DOUBLE || jdbcType == Types.DECIMAL || jdbcType == Types.NUMERIC;
    }

    /**
     * Returns true if it is a special cache table
     */
    public static boolean isCacheName(String targetName) {
        // Case-insensitive suffix test; a null name throws.
        return ((targetName.toLowerCase()).endsWith("#cache"));
    }
    public static boolean isTempName(String targetName) {
        return ((targetName.toLowerCase()).endsWith("#temp"));
    }
    /**
     * Example: "orders#Deleted" lowercases to "orders#deleted" and matches.
     */
    public static boolean isDeletedName(String targetName) {
        return ((targetName.toLowerCase()).endsWith("#deleted"));
    }

    /**
     * Null or empty names count as blank; other names defer to isDummyName.
     */
    public static boolean isBlankOrDummy(String targetName){
        if(StringUtil.isEmpty(targetName)) {
            return true;
        }
        return isDummyName(targetName);
    }
    /**
     * True only when the name starts with '#' and "#dummy" matches at position 0 under
     * StringUtil.regionMatches.
     */
    public static boolean isDummyName(String targetName){
        if (StringUtil.isEmpty(targetName))
        {
            return false;
        }
        int k = targetName.indexOf('#');
        return k == 0 && StringUtil.regionMatches("#dummy", 0, targetName, k);
    }

    /**
     * Case-insensitive match against a fixed list; a null name returns false. The array is rebuilt
     * on every call.
     */
    public static boolean isAggregateName(String name) {

        String[] aggregateNames = new String[] { "AVG", "SUM", "MIN", "MAX", "COUNT", "STDDEV", "STDEV", "STDDEV_POP", "STDEVP", "VARIENCE", "VAR", "VAR_POP", "VARP", "COUNT_BIG","_ROW_NUMBER_" };
        if (name != null)
        {
            String[] strs = aggregateNames;
            for (int k = 0; k < strs.length; k++)
            {
                String funcName = strs[k];
                if (funcName.equalsIgnoreCase(name))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same matching as isAggregateName over the window-function list; "ROW_NUMBER" appears here,
     * while "_ROW_NUMBER_" belongs to the aggregate list.
     */
    public static boolean isWindowFunctionName(String name) {
        String[] winFunctionNames = new String[] { "RANK", "DENSE_RANK", "ROW_NUMBER", "NTILE", "PERCENT_RANK", "LAG" };
        if (name != null)
        {
            String[] strs = winFunctionNames;
            for (int k = 0; k < strs.length; k++)
            {
                String funcName = strs[k];
                if (funcName.equalsIgnoreCase(name))
                {
                    return true;
                }
            }
        }
        return false;
     }

    /**
     * True only when the source has no filter, nested query, parent or value.
     */
    public static boolean isSimpleSelect(TableSource sn) {
        return !sn.hasFilter() && !sn.hasNestedQuery() && !sn.hasParent() && !sn.hasValue();
    }

    /**
     * Gathers table sources by visiting the statement with a collector that uses NestedQueryRule
     * as its filter.
     */
    public static CloneableList<TableSource> collectStatements(ResultNode statement) throws Exception {
        CloneableList<TableSource> statementList = new CloneableList();
        NestedQueryRule filter = new NestedQueryRule();
        TableRefCollector collector = new TableRefCollector(statementList, filter);
        statement.accept(collector);
        return statementList;
    }

    /**
     * Same as collectStatements, but the caller chooses which sources the collector keeps.
     */
    public static CloneableList<TableSource> collectStatementsWith(ResultNode statement, TableSourceFilter filterRule) throws Exception {
        CloneableList<TableSource> statementList = new CloneableList();
        TableRefCollector collector = new TableRefCollector(statementList, filterRule);
        statement.accept(collector);
        return statementList;
    }

    /**
     * Appends to output, in iteration order, each row whose matcher result is 0. rows itself is
     * not changed.
     */
    public static <T extends QueryModelElement> void filterInto(CloneableList<T> rows, CloneableList<T> output, RowMatcher<T> matcher) {
        Iterator<T> it = rows.iterator();
        while (it.hasNext()) {
            T r = it.next();
            int result = matcher.test(r);
            if (result == 0) {
                output.add(r);
            }
        }
    }

    /**
     * Null statements and statements with no root are skipped. For a composite select, each side
     * is prepared on its own. Otherwise the order matters: table sources are collected first,
     * because the alias visitor is built from that list, and column validation runs last.
     */
    public static void prepareTree(ResultNode stmt) throws Exception {
        if (stmt == null) return;
        if (stmt.getRoot() == null) { return; }

        if (stmt instanceof CompositeSelect) {
            prepareTree(((CompositeSelect) stmt).getLeftSource());
            prepareTree(((CompositeSelect) stmt).getRightSource());
            return;
        }

        CloneableList<TableSource> list = new CloneableList();
        TableTypeAdapter filter = new TableTypeAdapter();
        TableRefCollector collector = new TableRefCollector(list, filter);
        stmt.accept(collector);

        stmt.accept(new SqlAliasVisitor(list));

        stmt.accept(new QueryColumnValidator());
    }

    /**
     * Example: source "orders" yields a copy named "orders#Temp", which isTempName recognizes
     * through its lowercase check.
     */
    public static TableSource createTempCopy(TableSource source) throws Exception {
        String oldName = source.getName();
        String newName = oldName + "#Temp";
        TableSource copy = TableSource.builderOf(source.getSchema(), source.getTable(), newName).build();
        return copy;
    }

    /**
     * Applies StringUtil.trimLeading with '@', then cuts at the first '#'. Example: "orders#Temp"
     * returns "orders", undoing createTempCopy's suffix.
     */
    public static String stripSuffix(String label){
        String left = StringUtil.trimLeading(label,'@');
        int k = left.indexOf("#");
        if(k > - 1) {
            return left.substring(0, k);
        }
        return left;
    }

    /**
     * A null value becomes a NULL-typed operand and any other value a STRING operand, so the
     * column is compared as text.
     */
    public static ComparisonCondition createCompare(String colName, CompareOp op, String value){
        NamedValueRef rightValue;
        if(value == null) {
            rightValue = new NamedValueRef(ValueType.NULL,null);
        }else {
            rightValue = new NamedValueRef(ValueType.STRING,value);
        }
        return new ComparisonCondition(new NamedColumn(colName),op,rightValue);
    }

    /**
     * Each null entry becomes a NULL-typed item and the rest STRING items in an IN list; values
     * itself must not be null.
     */
    public static ComparisonCondition createInList(String colName, String[] values){
        AbstractNode[] result = new AbstractNode[values.length];
        for(int i = 0; i < values.length; i++) {
            String value = values[i];
            if(value == null) {
                result[i] = new NamedValueRef(ValueType.NULL,null);
            }else {
                result[i] = new NamedValueRef(ValueType.STRING,value);
            }
        }
        NodeSequence list = new NodeSequence(result);
        return new ComparisonCondition(new NamedColumn(colName),CompareOp.IN,list);
    }

    /**
     * Each part must be an AbstractUpdateCommand. Later parts go on the left. Example: [a, b, c]
     * gives AndCondition(c, op, AndCondition(b, op, a)). A null or empty list gives null, and one
     * part is returned as is.
     */
    public static AbstractUpdateCommand combineChain(List<? extends AbstractNode> parts, LogicalOp op) {
        AbstractUpdateCommand result = null;
        if(parts != null) {
            for(int i = 0; i < parts.size(); i++){
                AbstractUpdateCommand node = (AbstractUpdateCommand) parts.get(i);
                if(result == null) {
                    result = node;
                }else {
                    result = new AndCondition(node,op,result);
                }
            }
        }
        return result;
    }

    public static String[] timeKeywords = new String[] {
        "CURRENT_TIME",
        "CURRENT_TIMESTAMP",
        "CURRENT_DATE",
        "LOCALTIME",
        "LOCALTIMESTAMP"
    };

    /**
     * Checks the name against the time keywords through StringUtil.containsLike.
     */
    public static boolean isKeyword(String name){
        return StringUtil.containsLike(timeKeywords,name);
    }

    /**
     * Mutually recursive with isConstantValue. A WrappedColumn is assumed to wrap a
     * ArithmeticExpr; any other source fails the cast.
     */
    public static boolean isConstantExpr(NamedTypeBase node) {
        // Wrapped expressions count as constant without further checks.
        if(node instanceof ExpressionWrapper) {
            return true;
        }
        // A function call is constant when every argument is; a call with no arguments is
        // constant.
        if(node instanceof FunctionCallExpr) {
            FunctionCallExpr func = (FunctionCallExpr)node;
            for(AbstractNode p : func.getArguments()) {
                if(!isConstantValue(p)){
                    return false;
                }
            }
            return true;
        }
        if(node instanceof WrappedColumn) {
            WrappedColumn exprRef = (WrappedColumn)node;
            ArithmeticExpr expr = (ArithmeticExpr)exprRef.getSource();
            AbstractNode leftNode = expr.getLeft();
            AbstractNode rightNode = expr.getRight();
            if(isConstantValue(leftNode) && isConstantValue(rightNode)) {
                return true;
            }
        }else if(node instanceof EqualityCondition) {
            EqualityCondition pair = (EqualityCondition)node;
            return isConstantValue(pair.getLeft()) && isConstantValue(pair.getRight());
        }
        // Any other NamedTypeBase, and a WrappedColumn whose operands are not both constant, is
        // not constant.
        return false;
    }

    /**
     * Nodes that are none of the checked kinds, literals and null among them, count as constant.
     * Comparison, AND and boolean-wrapper nodes need all their operands constant.
     */
    public static boolean isConstantValue(AbstractNode node) {
        if(node instanceof NamedTypeBase) {
            if(!isConstantExpr((NamedTypeBase)node)) {
                return false;
            }
        }
        if(node instanceof ComparisonCondition) {
            ComparisonCondition c = (ComparisonCondition)node;
            if(!isConstantValue(c.getLeft())){
                return false;
            }
            if(!isConstantValue(c.getRight())){
                return false;
            }
        }else if(node instanceof AndCondition) {
            AndCondition a = (AndCondition)node;
            if(!isConstantValue(a.getLeft())){
                return false;
            }
            if(!isConstantValue(a.getRight())){
                return false;
            }
        }else if(node instanceof BooleanExpressionWrapper) {
            BooleanExpressionWrapper wrapper = (BooleanExpressionWrapper)node;
            if(!isConstantValue(wrapper.getDelegate())){
                return false;
            }
        }
        return true;
    }
    /**
     * Depth-first search through function-call arguments for the first NamedValueRef that has a
     * label. An unlabeled NamedValueRef or any other node stops that branch with null.
     */
    public static AbstractNode findFirstLiteral(AbstractNode body) {
        if(body instanceof NamedValueRef) {
            NamedValueRef n = (NamedValueRef)body;
            return n.hasLabel() ? n : null;
        }
        if(body instanceof FunctionCallExpr) {
            CloneableList items = ((FunctionCallExpr)body).getArguments();
            for(int i = 0; i < items.size(); i++) {
                AbstractNode child = findFirstLiteral((AbstractNode) items.get(i));
                if(child != null) return child;
            }
            return null;
        }
        return null;
    }

    /**
     * The name check ignores case, and the source must also carry a value.
     */
    public static boolean isValuesDerivedTable(TableSource sn) {
        return (sn.hasValue() && StringUtil.equalsIgnoreCase(sn.getName(), "VALUES_DERIVED_TABLE"));
    }

    /**
     * Gets the value associated with the specified expression
     *
     * @param node
     *            the expression
     */
    public static TypedValue getValue(AbstractNode node, boolean skipAlias) {
        // Commands build their value through createAction and honor skipAlias. For other nodes
        // skipAlias has no effect.
        if (node instanceof AbstractUpdateCommand) {
            return ((AbstractUpdateCommand) node).createAction(skipAlias);
        }
        return node.getValue();
    }


    /**
     * Checks whether the specified expression has a value
     *
     * @param node
     *            the expression
     * @return true if there is a value
     */
    public static boolean hasValue(AbstractNode node, boolean skipAlias){
        // Same split as getValue: commands answer through canHandle, and other nodes through
        // asBoolean.
        if (node instanceof AbstractUpdateCommand) {
            return ((AbstractUpdateCommand) node).canHandle(skipAlias);
        }
        return node.asBoolean();
    }

}
