package SelveVik;

/**
 * Evaluates one comparison operator between two loosely typed values, picking the comparison kind
 * from the operand types.
 */
public class ComparisonEvaluator {
    private static ConvertingValueAccessor converter = new ConvertingValueAccessor();

    public boolean evaluate(Object left, Object right, CompareOp op) throws Exception {
        switch (op) {
            case EQUAL: return equalTo(left, right);
            case NOT_EQUAL: return !equalTo(left, right);
            case BIGGER: return greaterThan(left, right, false);
            case BIGGER_EQUAL: return greaterThan(left, right, true);
            case SMALLER: return lessThan(left, right, false);
            case SMALLER_EQUAL: return lessThan(left, right, true);
            case IN: return inArray(left, right);
            case NOT_IN: return !inArray(left, right);
            case CONTAINS: return containsText(left, right);
            case LIKE: return matchesLike(left, right);
            case IS: return isNullOrBoolean(left, right);
            case IS_NOT: return !isNullOrBoolean(left, right);
            default: return false;
        }
    }

    /**
     * Kind 2 compares as long, 3 as double, 4 as DateTime ticks and 1 as string. Boolean is
     * checked first, so Boolean against Double compares as long.
     */
    private static int compareKind(Object left, Object right) {
        if (isBoolean(left) || isBoolean(right))
            return 2;
        if (isBinaryValue(left) || isBinaryValue(right)) {
            return 4;
        }
        if (isFloating(left) || isFloating(right)) {
            return 3;
        }
        if (isIntegral(left) || isIntegral(right)) {
            return 2;
        }
        return 1;
    }

    private static boolean isIntegral(Object value) {
        return value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte;
    }

    private static boolean isFloating(Object value) {
        return value instanceof Double || value instanceof Float;
    }

    private static boolean isBinaryValue(Object value) {
        return value instanceof DateTime;
    }

    private static boolean isBoolean(Object value) {
        return value instanceof Boolean;
    }

    private static boolean equalTo(Object left, Object right) throws Exception {
        int kind = compareKind(left, right);
        // In every kind, a null right operand makes equality false.
        if (kind == 1) {
            if (right == null)
                return false;
            // String equality ignores case, but the ordering below uses the case-sensitive
            // compareTo.
            return StringUtil.equalsIgnoreCaseDefault(converter.readString(left, ""), converter.readString(right, ""));
        } else if (kind == 2) {
            if (right == null)
                return false;
            return converter.readLong(left, 0L) == converter.readLong(right, 0L);
        } else if (kind == 3) {
            if (right == null)
                return false;
            return converter.readDouble(left, 0.0) == converter.readDouble(right, 0.0);
        } else if (kind == 4) {
            if (right == null)
                return false;
            DateTime l = converter.readValue(left, (DateTime)null);
            DateTime r = converter.readValue(right, (DateTime)null);
            // A right value that cannot be read as DateTime is never equal.
            if (r == null)
                return false;
            return l.getTicks() == r.getTicks();
        } else {
            return left == right;
        }
    }

    private static boolean greaterThan(Object left, Object right, boolean equalAllowed) throws Exception {
        int kind = compareKind(left, right);
        if (kind == 1) {
            if (right == null)
                return false;
            String l = converter.readString(left, "");
            String r = converter.readString(right, "");
            if (equalAllowed)
                return l.compareTo(r) >= 0;
            else
                return l.compareTo(r) > 0;
        } else if (kind == 2) {
            if (right == null)
                return false;
            long l = converter.readLong(left, 0L);
            long r = converter.readLong(right, 0L);
            if (equalAllowed)
                return l >= r;
            else
                return l > r;
        } else if (kind == 3) {
            if (right == null)
                return false;
            double l = converter.readDouble(left, 0.0);
            double r = converter.readDouble(right, 0.0);
            if (equalAllowed)
                return l >= r;
            else
                return l > r;
        } else if (kind == 4) {
            // Unlike the other kinds, there is no early null check on right here; a null r still
            // returns false.
            DateTime l = converter.readValue(left, (DateTime)null);
            DateTime r = converter.readValue(right, (DateTime)null);
            if (r == null)
                return false;
            long ll = l.getTicks();
            long rr = r.getTicks();
            if (equalAllowed)
                return ll >= rr;
            else
                return ll > rr;
        } else {
            return false;
        }
    }

    private static boolean lessThan(Object left, Object right, boolean equalAllowed) throws Exception {
        int kind = compareKind(left, right);
        if (kind == 1) {
            if (right == null)
                return false;
            String l = converter.readString(left, "");
            String r = converter.readString(right, "");
            if (equalAllowed)
                return l.compareTo(r) <= 0;
            else
                return l.compareTo(r) < 0;
        } else if (kind == 2) {
            if (right == null)
                return false;
            long l = converter.readLong(left, 0L);
            long r = converter.readLong(right, 0L);
            if (equalAllowed)
                return l <= r;
            else
                return l < r;
        } else if (kind == 3) {
            if (right == null)
                return false;
            double l = converter.readDouble(left, 0.0);
            double r = converter.readDouble(right, 0.0);
            if (equalAllowed)
                return l <= r;
            else
                return l < r;
        } else if (kind == 4) {
            DateTime l = converter.readValue(left, (DateTime)null);
            DateTime r = converter.readValue(right, (DateTime)null);
            if (r == null)
                return false;
            long ll = l.getTicks();
            long rr = r.getTicks();
            if (equalAllowed)
                return ll <= rr;
            else
                return ll < rr;
        } else {
            return false;
        }
    }

    private static boolean containsText(Object left, Object right) throws Exception {
        int kind = compareKind(left, right);
        // Only string-kind operands can match; numbers, booleans and dates always give false.
        if (kind != 1)
            return false;
        String l = converter.readString(left, "");
        String r = converter.readString(right, "");
        return l.contains(r);
    }

    private static boolean matchesLike(Object left, Object right) throws Exception {
        int kind = compareKind(left, right);
        if (kind != 1)
            return false;
        String l = converter.readString(left, "");
        String r = converter.readString(right, "");
        // The pattern is converted from LIKE syntax to wildcard syntax and matched ignoring case.
        return AngleBracketWildcardMatcher.matchIgnoreCase(l, StringUtil.likeToWildcard(r));
    }

    private static boolean inArray(Object left, Object right) throws Exception {
        // Only an Object[] right side is searched; any other type, including a List, yields false.
        if (!(right instanceof Object[]))
            return false;
        Object[] array = (Object[])right;
        for (Object o: array) {
            if (equalTo(left, o))
                return true;
        }
        return false;
    }

    private static boolean isNullOrBoolean(Object left, Object right) throws Exception {
        // IS NULL is true only when left is null. IS with a Boolean compares booleans, and any
        // other right value is false.
        if (right == null)
            return left == null;
        if (right instanceof Boolean)
            return converter.readBoolean(left, false) == converter.readBoolean(right, false);
        return false;
    }
}
