/*
 * Decides whether two comparison conditions on the same operand can never both hold;
 * evaluateWithOperator returns true for such a contradiction. Null tests are settled first in
 * either order, operators outside the known set give false, IN and NOT IN lists go through set
 * checks, and two plain constants are compared and their operator pair looked up in an implication
 * table tried both ways. commonType returns -99, the argument every compare call here passes, for
 * strings or mismatched types. isNullConstraint and isDistinctFromSameValue each check a single
 * condition.
 */
package SelveVik;

public class PredicateContradictionRule extends ValueComparator {

    /**
     * Enables boolean, numeric and object comparison in the inherited comparator.
     */
    public PredicateContradictionRule() {
        this.booleanComparable = true;
        this.numericComparable = true;
        this.objectComparable = true;
    }

    /**
     * True when the right side is a constant value reference that is non-null for value
     * comparisons such as =, < or LIKE and any value for other operators, or a non-empty IN or NOT
     * IN list whose every item is a non-null constant reference. Anything else gives false.
     */
    public boolean isNullConstraint(ComparisonCondition cond) {
        AbstractNode expr = cond.getRightOperand();
        if (expr instanceof NamedValueRef) {
            if (!expr.isConstant())
                return false;
            if (isValueComparison(cond.getOperator())) {
                return !expr.getValue().isNull();
            }
            return true;
        }
        if (expr instanceof NodeSequence) {
            CompareOp op = cond.getOperator();
            if (op == CompareOp.IN || op == CompareOp.NOT_IN) {
                AbstractNode[] masks = ((NodeSequence) expr).getNodes();
                if (masks != null && masks.length > 0) {
                    for (AbstractNode mask : masks) {
                        if (!(mask instanceof NamedValueRef)) {
                            return false;
                        }
                        if (!mask.isConstant())
                            return false;
                        if (mask.getValue().isNull()) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean evaluateWithOperator(ComparisonCondition cc1, ComparisonCondition cc2, int commonType, LogicalOp op) {
        CompareOp compareOp1 = cc1.getOperator();
        CompareOp compareOp2 = cc2.getOperator();
        AbstractNode expr1 = cc1.getRightOperand();
        AbstractNode expr2 = cc2.getRightOperand();

        // Null tests decide first: x IS NULL with x = 5 is contradictory, x IS NULL twice is not,
        // and only NOT_APPLICABLE goes on.
        ContradictionResult result = checkContradiction(compareOp1, expr1, compareOp2, expr2);
        if (result == ContradictionResult.CONTRADICTORY) {
            return true;
        }
        if (result == ContradictionResult.NOT_CONTRADICTORY) {
            return false;
        }
        // An operator outside the known set, such as LIKE or CONTAINS, is never taken as a
        // contradiction.
        if (isNotComparison(compareOp1) || isNotComparison(compareOp2)) {
            return false;
        }

        // A list on either side is passed first to contradictsInList together with its own
        // operator.
        if (expr1 instanceof NodeSequence) {
            return contradictsInList(compareOp1, (NodeSequence) expr1, compareOp2, expr2);
        }
        if (expr2 instanceof NodeSequence) {
            return contradictsInList(compareOp2, (NodeSequence) expr2, compareOp1, expr1);
        }

        // rc orders the first value against the second: x < 5 with x > 7 compares 5 to 7, gets
        // LESS, and implies reports the conflict; values that cannot be compared give false.
        ComparisonResult rc = compare(expr1, expr2, -99);
        if (rc == ComparisonResult.NOT_COMPARABLE) {
            return false;
        }

        return implies(compareOp1, compareOp2, rc);
    }

    private boolean isNotComparison(CompareOp op) {
        switch (op) {
            case EQUAL:
            case IS:
            case NOT_DISTINCT_FROM:
            case NOT_EQUAL:
            case IS_NOT:
            case DISTINCT_FROM:
            case IN:
            case NOT_IN:
            case BIGGER:
            case BIGGER_EQUAL:
            case SMALLER:
            case SMALLER_EQUAL:
                return false;
        }
        return true;
    }

    @Override
    public int commonType(TypedValue v1, TypedValue v2) {
        // Both values must share one non-string type before the base class picks the common type.
        ValueType type1 = v1.getValueType();
        if (type1 == ValueType.STRING)
            return -99;
        ValueType type2 = v2.getValueType();
        if (type2 == ValueType.STRING)
            return -99;
        if (type1 != type2)
            return -99;
        return super.commonType(v1, v2);
    }

    /**
     * True only for a column IS DISTINCT FROM a column of the same name ignoring case, for example
     * a IS DISTINCT FROM A.
     */
    public boolean isDistinctFromSameValue(ComparisonCondition cc) {
        if (cc.getOperator() != CompareOp.DISTINCT_FROM)
            return false;
        AbstractNode expr1 = cc.getLeftOperand();
        if (expr1 instanceof NamedColumn) {
            AbstractNode expr2 = cc.getRightOperand();
            if (expr2 instanceof NamedColumn) {
                return StringUtil.equalsIgnoreCase(((NamedColumn) expr1).getName(), ((NamedColumn) expr2).getName());
            }
        }
        return false;
    }

    /////////////////////////////// internals

    enum ContradictionResult {CONTRADICTORY, NOT_CONTRADICTORY, NOT_APPLICABLE}

    /**
     * Tries the first condition's null test against the second, then the reverse; the first
     * decisive answer wins.
     */
    private ContradictionResult checkContradiction(CompareOp op1, AbstractNode expr1, CompareOp op2, AbstractNode expr2) {
        ContradictionResult result = checkOneSided(op1, expr1, op2, expr2);
        if (result == ContradictionResult.CONTRADICTORY)
            return ContradictionResult.CONTRADICTORY;
        if (result == ContradictionResult.NOT_CONTRADICTORY)
            return ContradictionResult.NOT_CONTRADICTORY;
        result = checkOneSided(op2, expr2, op1, expr1);
        if (result == ContradictionResult.CONTRADICTORY)
            return ContradictionResult.CONTRADICTORY;
        if (result == ContradictionResult.NOT_CONTRADICTORY)
            return ContradictionResult.NOT_CONTRADICTORY;
        return ContradictionResult.NOT_APPLICABLE;
    }

    /**
     * Only IS, NOT_DISTINCT_FROM, IS_NOT and DISTINCT_FROM against null decide here; x IS 5 or any
     * other operator returns NOT_APPLICABLE.
     */
    private ContradictionResult checkOneSided(CompareOp op1, AbstractNode expr1, CompareOp op2, AbstractNode expr2) {
        if (op1 == CompareOp.IS || op1 == CompareOp.NOT_DISTINCT_FROM) {
            TypedValue val1 = expr1.getValue();
            if (val1.isNull()) {
                // When the other side is also a null constant, only the opposite test contradicts.
                if (expr2 instanceof NamedValueRef) {
                    TypedValue val2 = expr2.getValue();
                    if (val2.isNull()) {
                        if (op2 == CompareOp.IS_NOT || op2 == CompareOp.DISTINCT_FROM) {
                            // x is null && x is not null <- contradictory
                            return ContradictionResult.CONTRADICTORY;
                        }
                        return ContradictionResult.NOT_CONTRADICTORY;
                    }
                }
                // Otherwise a value comparison or another equality-style test contradicts x IS
                // NULL, while x IS NOT 5 does not.
                if (isValueComparison(op2) || op2 == CompareOp.IS || op2 == CompareOp.NOT_DISTINCT_FROM) {
                    // x is null && x = 5 <- contradictory
                    return ContradictionResult.CONTRADICTORY;
                }
                return ContradictionResult.NOT_CONTRADICTORY;
            }
        } else if (op1 == CompareOp.IS_NOT || op1 == CompareOp.DISTINCT_FROM) {
            TypedValue val1 = expr1.getValue();
            // x IS NOT NULL is contradicted only by x IS NULL; any other second condition settles
            // as not contradictory.
            if (val1.isNull()) {
                // x is not null && x is null <- contradictory
                if (op2 == CompareOp.IS || op2 == CompareOp.NOT_DISTINCT_FROM) {
                    TypedValue val2 = expr2.getValue();
                    if (val2.isNull())
                        return ContradictionResult.CONTRADICTORY;
                }
                return ContradictionResult.NOT_CONTRADICTORY;
            }
        }
        return ContradictionResult.NOT_APPLICABLE;
    }

    /**
     * checkOneSided counts these as impossible together with IS NULL, and isNullConstraint
     * requires their right side to be non-null.
     */
    private boolean isValueComparison(CompareOp op) {
        switch (op) {
            case BIGGER:
            case BIGGER_EQUAL:
            case SMALLER:
            case SMALLER_EQUAL:
            case EQUAL:
            case NOT_EQUAL:
            case CONTAINS:
            case LIKE:
            case IN:
            case NOT_IN:
                return true;
        }
        return false;
    }

    /**
     * With two lists, IN and IN contradict when disjoint, IN against NOT IN when every IN value
     * appears in the NOT IN list, NOT IN against IN in the mirrored case, and two NOT IN lists
     * never. A first operator other than IN is handled as NOT IN.
     */
    private boolean contradictsInList(CompareOp op1, NodeSequence in1, CompareOp op2, AbstractNode expr2) {
        if (expr2 instanceof NodeSequence) { //in1-in2,  notIn1-notIn2, notIn1-in2, in1-notIn2
            if (op1 == CompareOp.IN) {
                if (op2 == CompareOp.IN) { // in1-in2: disjoint
                    return listsDisjoint(in1, ((NodeSequence) expr2));
                }
                //in1-notIn2: in1 subset of in2
                return listSubset(((NodeSequence) expr2), in1);
            }
            //notIn1-notIn2, notIn1-in2
            if (op2 == CompareOp.IN) {
                return listSubset(in1, ((NodeSequence) expr2));
            }
            return false;
        }
        // Against one value, IN needs every list value to conflict as an equality would: x IN (1,
        // 2) with x = 3 gives true. NOT IN needs just one: x NOT IN (1, 3) with x = 3 conflicts
        // through the 3. The single side is cast, so it must be a NamedValueRef.
        if (op1 == CompareOp.IN) {
            return scanValues(true, in1, CompareOp.EQUAL, (NamedValueRef) expr2, op2);
        }
        return scanValues(false, in1, CompareOp.NOT_EQUAL, (NamedValueRef) expr2, op2);
    }

    private TypedValue[] toConstants(NodeSequence node) {
        AbstractNode[] mm = node.getItems();
        TypedValue[] tvs = new TypedValue[mm.length];
        for (int i = 0; i < mm.length; i++) {
            tvs[i] = mm[i].getValue();
        }
        return tvs;
    }

    /**
     * True only when no pair of values is equal; a pair that cannot be compared also gives false,
     * and an empty list gives true.
     */
    private boolean listsDisjoint(NodeSequence node1, NodeSequence node2) {
        TypedValue[] tvs1 = toConstants(node1);
        TypedValue[] tvs2 = toConstants(node2);

        for (TypedValue tv1 : tvs1) {
            for (TypedValue tv2 : tvs2) {
                ComparisonResult r = compare(tv1, tv2, -99);
                if (r == ComparisonResult.EQUAL) {
                    return false;
                } else if (r == ComparisonResult.NOT_COMPARABLE) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when every value of the second list equals some value of the first; incomparable values
     * count as not found, and an empty second list gives true.
     */
    private boolean listSubset(NodeSequence node1, NodeSequence node2) {
        TypedValue[] tvs1 = toConstants(node1);
        TypedValue[] tvs2 = toConstants(node2);

        for (TypedValue tv2 : tvs2) {
            boolean foundEqual = false;
            for (TypedValue tv1 : tvs1) {
                ComparisonResult r = compare(tv1, tv2, -99);
                if (r == ComparisonResult.EQUAL) {
                    foundEqual = true;
                    break;
                }
            }
            if (!foundEqual)
                return false;
        }
        return true;
    }

    /**
     * With all set, every list value must conflict and an incomparable one ends with false;
     * without it, one conflicting value is enough and incomparable ones are skipped.
     */
    private boolean scanValues(boolean all, NodeSequence node1, CompareOp op1, NamedValueRef expr2, CompareOp op2) {
        TypedValue[] tvs1 = toConstants(node1);
        TypedValue tv2 = expr2.getValue();
        for (TypedValue tv1 : tvs1) {
            ComparisonResult rc = compare(tv1, tv2, -99);
            if (rc == ComparisonResult.NOT_COMPARABLE) {
                if (all)
                    return false;//conflict
                continue;
            }
            boolean rr = implies(op1, op2, rc);
            if (all) {
                if (!rr)
                    return false;
            } else if (rr)
                return true;
        }
        return all;
    }


    // true when both conditions cannot hold together; rc compares the first value with the second
    private boolean implies(CompareOp op1, CompareOp op2, ComparisonResult rc) {
        // When the pair is missing in this order, the operators swap and rc is inverted (GREATER
        // and LESS exchange, EQUAL stays), so the lookup still orders the first value against the
        // second.
        if (impliesOneWay(op1, op2, rc))
            return true;
        if (rc == ComparisonResult.GREATER) {
            rc = ComparisonResult.LESS;
        } else if (rc == ComparisonResult.LESS) {
            rc = ComparisonResult.GREATER;
        }
        return impliesOneWay(op2, op1, rc);
    }

    /**
     * Rows exist for the equality forms against every comparison and for BIGGER and BIGGER_EQUAL
     * against SMALLER and SMALLER_EQUAL: x >= 5 with x <= 3 has rc GREATER and conflicts, x >= 5
     * with x <= 5 has rc EQUAL and does not. Missing pairs give false.
     */
    private boolean impliesOneWay(CompareOp op1, CompareOp op2, ComparisonResult rc) {

        switch (op1) {
            case EQUAL:
            case IS:
            case NOT_DISTINCT_FROM:
                switch (op2) {
                    case SMALLER:
                        return rc == ComparisonResult.GREATER || rc == ComparisonResult.EQUAL;
                    case BIGGER:
                        return rc == ComparisonResult.LESS || rc == ComparisonResult.EQUAL;
                    case EQUAL:
                    case IS:
                    case NOT_DISTINCT_FROM:
                        return rc != ComparisonResult.EQUAL;
                    case NOT_EQUAL:
                    case IS_NOT:
                    case DISTINCT_FROM:
                        return rc == ComparisonResult.EQUAL;
                    case SMALLER_EQUAL:
                        return rc == ComparisonResult.GREATER;
                    case BIGGER_EQUAL:
                        return rc == ComparisonResult.LESS;
                }
                break;
            case BIGGER:
                switch (op2) {
                    case SMALLER:
                    case SMALLER_EQUAL:
                        return rc == ComparisonResult.GREATER || rc == ComparisonResult.EQUAL;
                }
                break;
            case BIGGER_EQUAL:
                switch (op2) {
                    case SMALLER:
                        return rc == ComparisonResult.GREATER || rc == ComparisonResult.EQUAL;
                    case SMALLER_EQUAL:
                        return rc == ComparisonResult.GREATER;
                }
                break;
        }
        return false;

    }
}
