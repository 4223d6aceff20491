/*
 * Builds a map from column keys to text values for an insert, upsert, update, delete or
 * get-deleted statement, taking values from its column entries and from comparisons in its
 * fallback condition. collectValues resets the per-call state, picks a mode from the statement
 * kind and passes the parsed tree to collectFromStatement. Each column/value pair then goes
 * through collectColumnValue, which converts the value by column type and stores it with putValue.
 * Column metadata is loaded lazily by getTableMetadata and kept for the life of the instance,
 * while the counter and result map are replaced on each collectValues call.
 */
package SelveVik;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CriteriaValueCollector {
    private DatabaseMetaDataImpl config;
    private SqlStatement statement;
    /**
     * Suffix for synthetic keys under UseMappedInput; it restarts at 1 in each collectValues call
     * and grows by one per stored value, so the first two stores get mappedname1 and mappedname2.
     */
    private int mapCounter;
    /**
     * Holds the result of the latest collectValues call, which replaces it with a fresh map, so a
     * map returned earlier is not touched by later calls.
     */
    private Hashtable values = new Hashtable();
    /**
     * Column metadata keyed by lower-cased table or owner display name; getTableMetadata fills it
     * once and later collectValues calls reuse it.
     */
    private Hashtable<String, ColumnList> tableMetadata;
    /**
     * When true, collectColumnValue drops any column whose descriptor has an empty info:value
     * property.
     */
    private boolean skipBlankValues = false;

    public CriteriaValueCollector(DatabaseMetaDataImpl config) {
        this.config = config;
    }

    public void setSkipBlankValues(boolean value) {
        skipBlankValues = value;
    }

    /**
     * Returns an empty map when the command kind is 4, the statement is a procedure, or no parsed
     * tree exists.
     */
    public Hashtable collectValues(NamedHandle commandRef, SqlParameterList parameters) throws Exception {
        statement = commandRef.getSource();
        mapCounter = 1;
        values = new Hashtable();
        // 0: none, 1: insert/upsert, 2: update, 3: delete, 4: get deleted
        int mode = 0;

        if (commandRef.getKind() != 4 && !statement.isProcedure()) {
            // ParseSql defaults to true, so an unparsed statement is rejected unless the config
            // allows any script for this command and ParseSql is explicitly turned off.
            if (statement.getKind() == OpType.UNPARSED
                    && (!config.allowsAnyScript(commandRef) ||
                        Settings.instance.getBoolean(DriverProperty.ParseSql, true))) {
                throw ErrorBuilder.create(ErrorCategory.RSB, "Invalid statement for the command type specified.");
            }

            // A statement kind outside these five leaves mode 0; entries are then skipped, but the
            // fallback condition is still read.
            if (statement.getKind() == OpType.UPDATE) {
                mode = 2;
            } else if (statement.getKind() == OpType.INSERT || statement.getKind() == OpType.UPSERT) {
                mode = 1;
            } else if (statement.getKind() == OpType.DELETE) {
                mode = 3;
            } else if (statement.getKind() == OpType.GETDELETED) {
                mode = 4;
            }

            if (statement.getTree() != null) {
                collectFromStatement(values, statement.getTree(), parameters, mode);
            }
        }

        return values;
    }

    /**
     * An insert fed by a select, an update with a select source or a delete with a where query
     * yields no values at all, not even from its criteria. Entries are stored with append true, so
     * a column set twice ends up as a list, while criteria values replace what is already stored.
     */
    private void collectFromStatement(Hashtable target, ResultNode node, SqlParameterList parameters, int mode) throws Exception {
        boolean skipRest = (node instanceof InsertStatement) && (((InsertStatement) node).getSelectQuery() != null);
        skipRest |= (node instanceof UpdateStatement) && (((UpdateStatement) node).getSelectSource() != null);
        skipRest |= (node instanceof DeleteStatement) && (((DeleteStatement) node).getWhereQuery() != null);

        if (!skipRest) {
            if (node.createEntries() != null && mode != 0) {
                ColumnList updInfo = null;

                for (NamedTypeBase val : node.createEntries()) {
                    // For updates under a fixed schema, every entry is checked against the root
                    // table's column index, which is fetched once per statement; a failed check
                    // throws and stops the collection.
                    if (mode == 2 && !Settings.instance.getBoolean(DriverProperty.FlexibleSchema, false)) {
                        if (updInfo == null) {
                            TableSource tree = node.getRoot();
                            updInfo = ((CacheConnectionBase) config).getColumnIndex(tree.getSchema(), tree.getTable(), tree.getName(), false, true);
                        }

                        checkUpdatable(config, val, updInfo);
                    }

                    if (val instanceof NamedColumn) {
                        collectColumnValue(target, (NamedColumn) val, null, parameters, true);
                    }
                }
            }

            if (node.getFallback() != null) {
                // Loose evaluation accepts comparisons with any operator; strict evaluation
                // accepts only equality and gives up on any logical operator other than And.
                if (config.warnIfDeprecated("EnableLooseCriteriaEvaluation", false)) {
                    collectFromCondition(target, node.getFallback(), parameters);
                } else {
                    collectEqualityCriteria(target, node.getFallback(), parameters);
                }
            }
        }
    }

    /**
     * Walks both sides of every AndCondition whatever its logical operator. A comparison counts
     * only when its left side is a column, so 5 = col is skipped.
     */
    private void collectFromCondition(Hashtable target, AbstractNode criteria, SqlParameterList parameters) throws Exception {
        if (criteria instanceof BooleanExpressionWrapper) {
            collectFromCondition(target, ((BooleanExpressionWrapper) criteria).getDelegate(), parameters);
        } else if (criteria instanceof ComparisonCondition) {
            if (((ComparisonCondition) criteria).getLeft() instanceof NamedColumn) {
                collectColumnValue(target, (NamedColumn) ((ComparisonCondition) criteria).getLeft(), ((ComparisonCondition) criteria).getRight(), parameters, false);
            }
        } else if (criteria instanceof AndCondition) {
            collectFromCondition(target, ((AndCondition) criteria).getLeft(), parameters);
            collectFromCondition(target, ((AndCondition) criteria).getRight(), parameters);
        }
    }

    /**
     * An AndCondition whose operator is not And clears the whole target, including values already
     * taken from entries, and its false result stops the remaining siblings from being visited.
     * Comparisons other than EQUAL and other node types are skipped but still return true.
     */
    private boolean collectEqualityCriteria(Hashtable target, AbstractNode criteria, SqlParameterList parameters) throws Exception {
        if (criteria instanceof ComparisonCondition) {
            ComparisonCondition expr = (ComparisonCondition) criteria;

            if (expr.getOperator() == CompareOp.EQUAL) {
                if (expr.getLeft() instanceof NamedColumn) {
                    collectColumnValue(target, (NamedColumn) ((ComparisonCondition) criteria).getLeft(), ((ComparisonCondition) criteria).getRight(), parameters, false);
                }
            }
        } else if (criteria instanceof AndCondition) {
            AndCondition expr = (AndCondition) criteria;

            if (expr.getOperator() != LogicalOp.And) {
                target.clear();
                return false;
            }

            if (!collectEqualityCriteria(target, expr.getLeft(), parameters)) {
                return false;
            }

            if (!collectEqualityCriteria(target, expr.getRight(), parameters)) {
                return false;
            }
        }

        return true;
    }

    /**
     * With no right-hand side, as for entries, the column's own value expression is used. Under
     * UseInternalName the key becomes the column's internalcolumnname property, looked up after
     * any # suffix is stripped, and falls back to the column name when that property is empty.
     */
    private void collectColumnValue(Hashtable ht, NamedColumn lhs, AbstractNode rhs, SqlParameterList parameters, boolean append) throws Exception {
        String table = statement.getTree().getLabel().toLowerCase();
        String column = lhs.getColumnName();
        if (rhs == null) rhs = lhs.getValueExpression();
        String key = column;

        if (Settings.instance.getBoolean(DriverProperty.UseInternalName, false)) {
            ColumnList infos = ((CacheConnectionBase) config).getColumnIndex(null, null, table, false, true);
            String adj = stripHashSuffix(column);

            if (infos.hasColumnKey(adj)) {
                key = infos.getColumnProperty(adj, "internalcolumnname");
            }

            if (key == null || key.length() <= 0) {
                key = column;
            }
        }

        DatabaseValueConverter toString = config.getTextConverter();
        DatabaseValueConverter toValue = config.getValueConverter();
        DatabaseValueConverter numberConv = config.getNumberConverter();
        String value = null;

        // A qualified column is looked up under its owner's display name, an unqualified one under
        // the statement's label; when no descriptor is found, a VARCHAR descriptor of length 2000
        // is used.
        ColumnList infos;
        if (lhs.getOwner() != null) {
            infos = getTableMetadata().get(lhs
                    .getOwner()
                    .getDisplayName().toLowerCase());
        } else {
            infos = getTableMetadata().get(table);
        }

        ColumnDescriptor info = new ColumnDescriptor(lhs.getColumnName(), Types.VARCHAR, 2000);

        if (infos != null && infos.hasColumnKey(lhs.getColumnName())) {
            info = infos.getColumn(lhs.getColumnName());
        }

        if (skipBlankValues && StringUtil.isEmpty(info.getProperty("info:value"))) {
            return;
        }

        // A parameter is used only when it has a non-null value and the map has no entry under the
        // plain column name. String values for decimal, double, float, timestamp and date columns
        // are parsed and turned back into text in the converter's format; other strings pass
        // through unchanged, and non-strings are converted to text.
        if (RoutineParser.isNamedValue(rhs)) {
            SqlParameter param = findParameter(parameters, ((NamedValueRef) rhs).getLabel());

            if (param != null && param.getValue() != null && !ht.containsKey(column)) {
                Object val = param.getValue();

                if (val instanceof String) {
                    if (Types.DECIMAL == info.getDataType() || Types.DOUBLE == info.getDataType() || Types.FLOAT == info.getDataType() ||
                            Types.TIMESTAMP == info.getDataType() || Types.DATE == info.getDataType()) {
                        val = toValue.convert((String) val, info.getDataType(), info.getScale());
                        val = toString.toText(val);
                    }
                } else
                    val = toString.toText(param.getValue());

                if (val != null) {
                    putValue(ht, key, (String) val, append);
                }
            }
        } else if (rhs instanceof NodeSequence) {
            // Builds a parenthesised, comma-separated list in which string and datetime items are
            // quoted, so string items a and b become ('a','b').
            StringBuilder sb = new StringBuilder();

            for (AbstractNode node : ((NodeSequence) rhs).getItems()) {
                if (sb.length() > 0) sb.append(",");
                ValueType vt = ValueType.UNKNOWN;
                String val = "";

                if (RoutineParser.isNamedValue(node)) {
                    SqlParameter param = findParameter(parameters, ((NamedValueRef) node).getLabel());

                    if (param != null && param.getValue() != null && !ht.containsKey(column)) {
                        vt = new TypedValue(info.getDataType(), param.getValue(), null).getValueType();
                        Object o = param.getValue();

                        if (o instanceof String) {
                            if (Types.DECIMAL == info.getDataType() || Types.DOUBLE == info.getDataType() || Types.FLOAT == info.getDataType() ||
                                    Types.TIMESTAMP == info.getDataType() || Types.DATE == info.getDataType()) {
                                o = toValue.convert((String) o, info.getDataType(), info.getScale());
                                val = toString.toText(o);
                            } else {
                                val = (String) o;
                            }
                        } else {
                            val = toString.toText(o);
                        }
                    }
                } else {
                    TypedValue temp = node.getValue();
                    vt = temp.getValueType();
                    String s = temp.asString("");

                    // Literal numbers are reformatted by the number converter for the column's
                    // type and scale; other literals keep their text.
                    if (ValueType.NUMBER == vt) {
                        val = toString.toText(numberConv.convert(s, info.getDataType(), info.getScale()));
                    } else {
                        val = s;
                    }
                }

                if (vt == ValueType.STRING || vt == ValueType.DATETIME) {
                    sb.append("'").append(val).append("'");
                } else {
                    sb.append(val);
                }
            }

            putValue(ht, key, "(" + sb.toString() + ")", append);
        } else if (rhs instanceof NamedValueRef) {
            TypedValue v = rhs == null ? null : rhs.getValue();

            if (v != null && v.getValueType() != ValueType.NULL) {
                if (Types.DECIMAL == info.getDataType() || Types.DOUBLE == info.getDataType() || Types.FLOAT == info.getDataType()) {
                    if (v.getValueType() == ValueType.NUMBER) {
                        value = toString.toText(numberConv.convert(v.asString(null), info.getDataType(), info.getScale()));
                    } else {
                        value = toString.toText(toValue.convert(v.asString(null), info.getDataType(), info.getScale()));
                    }
                } else if (Types.TIMESTAMP == info.getDataType() || Types.DATE == info.getDataType()) {
                    String temp = v.asString(null);
                    Object tv;

                    // Date or timestamp text that the converter rejects is kept as raw text when
                    // SupportsDateLiterals is on; otherwise the conversion error propagates to the
                    // caller.
                    try {
                        tv = toValue.convert(temp, info.getDataType(), info.getScale());
                    }
                    catch (CodedException2 fe) {
                        if (config.isFlagEnabled(DriverProperty.SupportsDateLiterals, false)) {
                            tv = temp;
                        }
                        else {
                            throw fe;
                        }
                    }

                    tv = toString.toText(tv);
                    value = (String) tv;
                } else {
                    value = v.asString((String) null);
                }

                if (value != null) {
                    putValue(ht, key, value, append);
                }
            }
        }
    }

    /**
     * Starts from an empty map, so a failed or impossible lookup is remembered and never retried;
     * a get on the empty map returns null, and callers then use the default descriptor.
     */
    private Hashtable<String, ColumnList> getTableMetadata() {
        if (tableMetadata == null) {
            tableMetadata = new Hashtable<>();

            if (statement.getTree() != null) {
                try {
                    tableMetadata = config.getColumnMap(statement.getTree());
                } catch (Exception ex) {
                    // ignore
                }
            }
        }

        return tableMetadata;
    }

    /**
     * Throws when the column is absent from the table's index and, unless
     * allowreadonlycolumnsinupdate is enabled, when isCaseSensitiveByKey reports true for it,
     * raising the read-only error in that case.
     */
    private static void checkUpdatable(DatabaseMetaDataImpl config, NamedTypeBase alias, ColumnList info) throws Exception {
        if (!info.hasColumnKey(alias.getColumnName())) {
            throw ErrorBuilder.create(ErrorCategory.RSB, "The column [{0}] does not exist", new Object[]{alias.getColumnName()});
        }

        if (!config.warnIfDeprecated("allowreadonlycolumnsinupdate", false)) {
            if (info.isCaseSensitiveByKey(alias.getColumnName())) {
                throw ErrorBuilder.create(ErrorCategory.RSB, "Column [{0}] could not be updated. This column is read-only.", new Object[]{alias.getColumnName()});
            }
        }
    }

    private static SqlParameter findParameter(SqlParameterList list, String name) {
        return ConnectionStringParser.lookupParameter(list, name);
    }

    /**
     * Cuts a name at its first #, so col#2 becomes col. When nothing precedes the #, every #
     * becomes an underscore instead, so #x becomes _x.
     */
    private static String stripHashSuffix(String name) {
        if (name.contains("#"))
        {
            String ret = name;
            ret = name.substring(0, name.indexOf('#'));

            if (StringUtil.isEmpty(ret)) {
                ret = StringUtil.replace(name, "#", "_");
            }

            name = ret;
        }

        return name;
    }

    /**
     * With append true and the key already present, a single text turns into a list: storing a and
     * then b gives [a, b], and a third value is added to that list. Under UseMappedInput each
     * value gets a fresh key, and map:mappednameN records the real name, so values never merge
     * there.
     */
    private void putValue(Hashtable ht, String key, String value, boolean append) {
        String sKey = key;
        
        if (!Settings.instance.getBoolean(DriverProperty.FlexibleSchema, false)) {
            sKey = stripHashSuffix(key);
        }
        
        if (Settings.instance.getBoolean(DriverProperty.UseMappedInput, false)) {
            ht.put("map:mappedname" + mapCounter, sKey);
            sKey = "mappedname" + (mapCounter++);
        }

        if (ht.containsKey(sKey) && append) {
            Object o = ht.get(sKey);

            if (o instanceof List) {
                ((List) o).add(value);
            } else {
                String oo = (String) o;
                ht.remove(sKey);
                o = new ArrayList();
                ((List) o).add(oo);
                ((List) o).add(value);
                ht.put(sKey, o);
            }
        } else
            ht.put(sKey, value);
    }
}
