package SelveVik;

import java.sql.Types;

/**
 * Base for comparing two literal values under a SQL type code; subclasses set the flags below to
 * choose which kinds of value may be compared, and every kind is off by default.
 */
public abstract class ValueComparator {
    // Controls whether comparisons involving strings are case sensitive or not.
    protected boolean caseSensitive = false;

    // Controls whether or not strings may be compared
    protected boolean stringComparable = false;

    // Controls whether or not booleans may be compared
    protected boolean booleanComparable = false;

    // Controls whether or not numerics may be compared.
    protected boolean numericComparable = false;

    // Controls whether or not date/times may be compared
    protected boolean objectComparable = false;

    /**
     * Passes -99 as the type, meaning no target type is given, and combines with And.
     */
    public boolean evaluate(ComparisonCondition filter, ComparisonCondition columnLimits) throws Exception {
        return evaluateWithOperator(filter, columnLimits, -99, LogicalOp.And);
    }

    public abstract boolean evaluateWithOperator(ComparisonCondition filter, ComparisonCondition columnLimits, int sqlType,
                                                 LogicalOp operator) throws Exception;

    /**
     * Only two NamedValueRef nodes that both carry a value can be compared; anything else gives
     * NOT_COMPARABLE rather than an exception.
     */
    public ComparisonResult compare(AbstractNode v1, AbstractNode v2, int targetType) {
        // If either value is nonliteral, then we can't do a comparison.
        if (!(v1 instanceof NamedValueRef) || !(v2 instanceof NamedValueRef)) {
            return ComparisonResult.NOT_COMPARABLE;
        }
        final NamedValueRef vv1 = (NamedValueRef) v1;
        final NamedValueRef vv2 = (NamedValueRef) v2;
        // One or more of the objects being compared has no literal value.
        if (!vv1.hasValue() || !vv2.hasValue()) {
            return ComparisonResult.NOT_COMPARABLE;
        }
        return compare(vv1.getValue(), vv2.getValue(), targetType);
    }

    /**
     * A target type of -99 means the type is taken from the values themselves, and any conversion
     * failure becomes NOT_COMPARABLE instead of being thrown.
     */
    public ComparisonResult compare(TypedValue v1, TypedValue v2, int targetType) {
        // A NULL value is not comparable with anything, not even another NULL value.
        if (v1.getValueType() == ValueType.NULL || v2.getValueType() == ValueType.NULL) {
            return ComparisonResult.NOT_COMPARABLE;
        }
        // Compute the common type of the two value types
        if (targetType == -99) {
            targetType = commonType(v1, v2);
        }
        // If the types are not comparable, return "not comparable".
        if (targetType == -99) {
            return ComparisonResult.NOT_COMPARABLE;
        }
        try {
            // Return result of comparison in 'targetType' type
            return compareAs(v1, v2, targetType);
        } catch (Exception e) {
            // One of the values could not be converted, so they cannot be compared.
            return ComparisonResult.NOT_COMPARABLE;
        }
    }

    /**
     * The two values must map to the same type code; mixed types, such as a number and a boolean,
     * give -99, which means not comparable.
     */
    public int commonType(TypedValue v1, TypedValue v2) {
        final int type1 = typeCode(v1);
        if (type1 == -99) {
            return -99;
        }
        final int type2 = typeCode(v2);
        if (type1 == type2) {
            return type1;
        }
        return -99;
    }

    /**
     * NUMBER and BOOLEAN map to fixed codes before the SQL type is checked, so their SQL type is
     * never consulted. Any value that is neither numeric, boolean nor date/time gives -99, so
     * strings never get a common type here and only compare when a target type is passed in.
     */
    protected int typeCode(TypedValue v1) {
        ValueType valueType = v1.getValueType();
        if (valueType == ValueType.NUMBER) {
            return Types.DECIMAL;
        }
        if (valueType == ValueType.BOOLEAN) {
            return Types.BOOLEAN;
        }
        int valueTypeInt = v1.getSqlType();
        switch (valueTypeInt) {
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return valueTypeInt;
        }
        if (valueType == ValueType.DATETIME) {
            return Types.TIMESTAMP;
        }
        return -99;
    }

    /**
     * Each branch compares only when its flag is enabled; a disabled flag or an unlisted type
     * falls through to NOT_COMPARABLE.
     */
    private ComparisonResult compareAs(TypedValue v1, TypedValue v2, int targetType) throws Exception {
        switch (targetType) {
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                if (stringComparable) {
                    final String s1 = v1.asString(null);
                    final String s2 = v2.asString(null);
                    if (caseSensitive) {
                        return toResult(s1.compareTo(s2));
                    } else {
                        // With case-insensitive ordering, "abc" and "ABC" compare EQUAL.
                        return toResult(String.CASE_INSENSITIVE_ORDER.compare(s1, s2));
                    }
                }
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                if (numericComparable) {
                    // Both values are compared as BigDecimal, so the scale is ignored: 1.0 and
                    // 1.00 compare EQUAL.
                    return toResult(v1.asBigDecimal(StringUtil.zero).compareTo(v2.asBigDecimal(StringUtil.zero)));
                }
                break;
            case Types.BOOLEAN:
                if (booleanComparable) {
                    return toResult(Boolean.valueOf(v1.asBoolean(false)).compareTo(v2.asBoolean(false)));
                }
                break;
            case Types.TINYINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                if (numericComparable) {
                    return toResult(Integer.valueOf(v1.asInt(0)).compareTo(v2.asInt(0)));
                }
                break;
            case Types.BIGINT:
                if (numericComparable) {
                    return toResult(Long.valueOf(v1.asLong(0L)).compareTo(v2.asLong(0L)));
                }
                break;
            case Types.FLOAT:
                if (numericComparable) {
                    return toResult(Float.valueOf(v1.asFloat(0.0f)).compareTo(v2.asFloat(0.0f)));
                }
                break;
            case Types.DOUBLE:
                if (numericComparable) {
                    return toResult(Double.valueOf(v1.asDouble(0.0d)).compareTo(v2.asDouble(0.0d)));
                }
                break;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                // For date/time types, a value that does not convert to a node gives
                // NOT_COMPARABLE even while the flag is on.
                if (objectComparable) {
                    final DateTime d1 = v1.asNode(null);
                    if (d1 != null) {
                        final DateTime d2 = v2.asNode(null);
                        if (d2 != null) {
                            return toResult(d1.compareTo(d2));
                        }
                    }
                    return ComparisonResult.NOT_COMPARABLE;
                }
                break;
        }
        return ComparisonResult.NOT_COMPARABLE;
    }

    /**
     * Only the sign of the comparison result matters, so any positive value maps to GREATER.
     */
    private static ComparisonResult toResult(int compareResult) {
        if (compareResult > 0) {
            return ComparisonResult.GREATER;
        } else if (compareResult < 0) {
            return ComparisonResult.LESS;
        } else {
            return ComparisonResult.EQUAL;
        }
    }

    public enum ComparisonResult {
        LESS, EQUAL, GREATER, NOT_COMPARABLE
    }
}
