/*
 * Rewrites a two-argument EXTRACT(part, source) call into DATEPART calls combined with arithmetic.
 * resolve reads the part name from the first argument's value and uses the second argument as the
 * date source for every DATEPART call. A single part becomes one DATEPART call. A compound part
 * such as DAY_SECOND becomes nested high * factor + low expressions, giving each lower part two
 * decimal digits, or six for MICROSECOND. The outermost node carries the original call's alias, or
 * EXTRACT when it has none; unknown part names and names with more than two underscore-separated
 * pieces raise an ErrorChainFactory error.
 */
package SelveVik;

final class ExtractFunctionTranslator
implements FunctionRewriter {
    /**
     * Part-name literals passed as DATEPART's first argument; MILLION and HUNDRED below are the
     * numeric scale factors.
     */
    private static final NamedValueRef SECOND_PART = new NamedValueRef(new TypedValue(ValueType.STRING, "SECOND"));
    private static final NamedValueRef MINUTE_PART = new NamedValueRef(new TypedValue(ValueType.STRING, "MINUTE"));
    private static final NamedValueRef HOUR_PART = new NamedValueRef(new TypedValue(ValueType.STRING, "HOUR"));
    private static final NamedValueRef DAY_PART = new NamedValueRef(new TypedValue(ValueType.STRING, "DAY"));
    private static final NamedValueRef WEEK_PART = new NamedValueRef(new TypedValue(ValueType.STRING, "WEEK"));
    private static final NamedValueRef MONTH_PART = new NamedValueRef(new TypedValue(ValueType.STRING, "MONTH"));
    private static final NamedValueRef QUARTER_PART = new NamedValueRef(new TypedValue(ValueType.STRING, "QUARTER"));
    private static final NamedValueRef YEAR_PART = new NamedValueRef(new TypedValue(ValueType.STRING, "YEAR"));
    private static final NamedValueRef MICROSECOND_PART = new NamedValueRef(new TypedValue(ValueType.STRING, "MICROSECOND"));
    private static final NamedValueRef MILLION = new NamedValueRef(new TypedValue(ValueType.NUMBER, "1000000"));
    private static final NamedValueRef HUNDRED = new NamedValueRef(new TypedValue(ValueType.NUMBER, "100"));

    @Override
    public AbstractNode resolve(NamedTypeBase node) throws Exception {
        // The cast relies on accepts having approved the node first.
        FunctionCallExpr function = (FunctionCallExpr)node;
        // Part matching below is case-sensitive, so only uppercase names hit a branch, while
        // accepts matches the function name in any case.
        String part = function.getArguments().get(0).getValue().asString("");
        AbstractNode source = function.getArguments().get(1);
        // (MINUTE * 100 + SECOND) * 1000000 + MICROSECOND: minute 12, second 34 and microsecond 56
        // give 1234000056.
        if (part.equals("MINUTE_MICROSECOND")) {
            FunctionCallExpr minute = this.datePartCall("MINUTE", source);
            FunctionCallExpr second = this.datePartCall("SECOND", source);
            FunctionCallExpr microsecond = this.datePartCall("MICROSECOND", source);
            if (function.hasAlias()) {
                return this.multiplyAddWrapped(this.multiplyAdd(minute, second, HUNDRED), microsecond, MILLION, function.getAlias());
            }
            return this.multiplyAddWrapped(this.multiplyAdd(minute, second, HUNDRED), microsecond, MILLION, "EXTRACT");
        }
        // Adds the hour in front: hour 1, minute 2, second 3 and microsecond 4 give
        // ((1*100+2)*100+3)*1000000+4 = 10203000004.
        if (part.equals("HOUR_MICROSECOND")) {
            FunctionCallExpr hour = this.datePartCall("HOUR", source);
            FunctionCallExpr minute = this.datePartCall("MINUTE", source);
            FunctionCallExpr second = this.datePartCall("SECOND", source);
            FunctionCallExpr microsecond = this.datePartCall("MICROSECOND", source);
            if (function.hasAlias()) {
                return this.multiplyAddWrapped(this.multiplyAdd(this.multiplyAdd(hour, minute, HUNDRED), second, HUNDRED), microsecond, MILLION, function.getAlias());
            }
            return this.multiplyAddWrapped(this.multiplyAdd(this.multiplyAdd(hour, minute, HUNDRED), second, HUNDRED), microsecond, MILLION, "EXTRACT");
        }
        // Three two-digit fields: hour 13, minute 5 and second 9 give (13*100+5)*100+9 = 130509.
        if (part.equals("HOUR_SECOND")) {
            FunctionCallExpr hour = this.datePartCall("HOUR", source);
            FunctionCallExpr minute = this.datePartCall("MINUTE", source);
            FunctionCallExpr second = this.datePartCall("SECOND", source);
            if (function.hasAlias()) {
                return this.multiplyAddWrapped(this.multiplyAdd(hour, minute, HUNDRED), second, HUNDRED, function.getAlias());
            }
            return this.multiplyAddWrapped(this.multiplyAdd(hour, minute, HUNDRED), second, HUNDRED, "EXTRACT");
        }
        // Day, hour, minute and second each take two-digit slots, followed by six digits of
        // microseconds.
        if (part.equals("DAY_MICROSECOND")) {
            FunctionCallExpr day = this.datePartCall("DAY", source);
            FunctionCallExpr hour = this.datePartCall("HOUR", source);
            FunctionCallExpr minute = this.datePartCall("MINUTE", source);
            FunctionCallExpr second = this.datePartCall("SECOND", source);
            FunctionCallExpr microsecond = this.datePartCall("MICROSECOND", source);
            if (function.hasAlias()) {
                return this.multiplyAddWrapped(this.multiplyAdd(this.multiplyAdd(this.multiplyAdd(day, hour, HUNDRED), minute, HUNDRED), second, HUNDRED), microsecond, MILLION, function.getAlias());
            }
            return this.multiplyAddWrapped(this.multiplyAdd(this.multiplyAdd(this.multiplyAdd(day, hour, HUNDRED), minute, HUNDRED), second, HUNDRED), microsecond, MILLION, "EXTRACT");
        }
        // Day 2, hour 3, minute 4 and second 5 give ((2*100+3)*100+4)*100+5 = 2030405.
        if (part.equals("DAY_SECOND")) {
            FunctionCallExpr day = this.datePartCall("DAY", source);
            FunctionCallExpr hour = this.datePartCall("HOUR", source);
            FunctionCallExpr minute = this.datePartCall("MINUTE", source);
            FunctionCallExpr second = this.datePartCall("SECOND", source);
            if (function.hasAlias()) {
                return this.multiplyAddWrapped(this.multiplyAdd(this.multiplyAdd(day, hour, HUNDRED), minute, HUNDRED), second, HUNDRED, function.getAlias());
            }
            return this.multiplyAddWrapped(this.multiplyAdd(this.multiplyAdd(day, hour, HUNDRED), minute, HUNDRED), second, HUNDRED, "EXTRACT");
        }
        // Day 2, hour 3 and minute 4 give 20304.
        if (part.equals("DAY_MINUTE")) {
            FunctionCallExpr day = this.datePartCall("DAY", source);
            FunctionCallExpr hour = this.datePartCall("HOUR", source);
            FunctionCallExpr minute = this.datePartCall("MINUTE", source);
            if (function.hasAlias()) {
                return this.multiplyAddWrapped(this.multiplyAdd(day, hour, HUNDRED), minute, HUNDRED, function.getAlias());
            }
            return this.multiplyAddWrapped(this.multiplyAdd(day, hour, HUNDRED), minute, HUNDRED, "EXTRACT");
        }
        // Without an underscore the result is a single DATEPART call that carries the alias
        // itself, with no arithmetic.
        if (part.indexOf("_") == -1) {
            if (function.hasAlias()) {
                return this.datePartExpression(function.getAlias(), part, source);
            }
            return this.datePartExpression("EXTRACT", part, source);
        }
        // Any other compound, for example YEAR_MONTH or HOUR_MINUTE, combines just its two named
        // parts: high * 100 + low, or high * 1000000 + low when the second part is MICROSECOND.
        String[] parts = StringUtil.split(part, "_");
        if (parts.length != 2) {
            throw ErrorChainFactory.create("The '{0}' value for parameter {1} in function '{2}' is invalid.", part, "part", "EXTRACT");
        }
        FunctionCallExpr high = this.datePartCall(parts[0], source);
        FunctionCallExpr low = this.datePartCall(parts[1], source);
        NamedValueRef factor = "MICROSECOND".equals(parts[1]) ? MILLION : HUNDRED;
        if (function.hasAlias()) {
            return this.multiplyAddWrapped(high, low, factor, function.getAlias());
        }
        return this.multiplyAddWrapped(high, low, factor, "EXTRACT");
    }

    private FunctionCallExpr datePartCall(String part, AbstractNode source) throws Exception {
        return this.datePartExpression(null, part, source);
    }

    /**
     * Builds DATEPART(partLiteral, source). The part must be one of the nine names below or the
     * invalid-part error is thrown, and the alias, when given, is attached to the call itself.
     */
    private FunctionCallExpr datePartExpression(String alias, String part, AbstractNode source) throws Exception {
        CloneableList arguments = new CloneableList<>();
        if (part.equals("MICROSECOND")) {
            arguments.add(MICROSECOND_PART);
        } else if (part.equals("SECOND")) {
            arguments.add(SECOND_PART);
        } else if (part.equals("MINUTE")) {
            arguments.add(MINUTE_PART);
        } else if (part.equals("HOUR")) {
            arguments.add(HOUR_PART);
        } else if (part.equals("DAY")) {
            arguments.add(DAY_PART);
        } else if (part.equals("WEEK")) {
            arguments.add(WEEK_PART);
        } else if (part.equals("MONTH")) {
            arguments.add(MONTH_PART);
        } else if (part.equals("QUARTER")) {
            arguments.add(QUARTER_PART);
        } else if (part.equals("YEAR")) {
            arguments.add(YEAR_PART);
        } else {
            throw ErrorChainFactory.create("The '{0}' value for parameter {1} in function '{2}' is invalid.", part, "part", "EXTRACT");
        }
        arguments.add(source);
        if (alias != null) {
            return new FunctionCallExpr("DATEPART", alias, arguments);
        }
        return new FunctionCallExpr("DATEPART", arguments);
    }

    /**
     * Inner step of a compound rewrite; it returns the bare sum so the result can be nested as the
     * high operand of the next level.
     */
    private AbstractNode multiplyAdd(AbstractNode high, AbstractNode low, NamedValueRef factor) {
        return this.multiplyAddWrapped(high, low, factor, null);
    }

    // builds high * factor + low, wrapped under the alias when one is given
    private AbstractNode multiplyAddWrapped(AbstractNode high, AbstractNode low, NamedValueRef factor, String alias) {
        // Builds (high * factor) + low as an explicit tree, so evaluation does not depend on
        // operator precedence.
        ArithmeticExpr product = new ArithmeticExpr(ArithmeticOperator.MULTIPLY, high, factor);
        ArithmeticExpr sum = new ArithmeticExpr(ArithmeticOperator.PLUS, product, low);
        if (alias == null) {
            return sum;
        }
        // Only the outermost level is wrapped, because multiplyAdd passes null and inner levels
        // stay bare.
        return new WrappedColumn(alias, sum);
    }

    @Override
    public boolean accepts(NamedTypeBase node) {
        // Accepts only FunctionCallExpr nodes named EXTRACT in any letter case with exactly two
        // arguments, which is what resolve's cast and argument reads assume.
        if (!(node instanceof FunctionCallExpr)) {
            return false;
        }
        FunctionCallExpr function = (FunctionCallExpr)node;
        return StringUtil.equalsIgnoreCase("EXTRACT", function.getName()) && 2 == function.getArguments().size();
    }
}
