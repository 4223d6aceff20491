/*
 * Nests marker node types under a single base. NegatedExpr and UnaryExpr derive through ExprBase,
 * and only WindowSpec carries data: start and end default to -1 and frame defaults to null.
 */
package SelveVik;

public abstract class ExprNode {
    public static class NullExpr extends ExprNode {

    }

    public static class ConstantExpr extends ExprNode {

    }

    public static class NegatedExpr extends ExprBase {

    }

    public static class UnaryExpr extends ExprBase {

    }

    public static class ExprBase extends ExprNode {

    }

    public static class WindowSpec extends ExprNode {

        public int start = -1;

        public int end = -1;

        public StringMatchFilter frame = null;
    }
}
