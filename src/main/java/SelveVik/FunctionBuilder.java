/*
 * Converts parsed function calls into resolvers, recognising only the names in
 * CacheQueryStatement.JSON_FUNCTIONS, compared without regard to case. For a known name every
 * argument is converted through apply in order, and the call becomes a CachingCallFunction or a
 * FunctionExpression. Any other name yields a DummyFunction whose compiled routine is a
 * StubFunction named Dummy. Constants are not converted and yield null.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

class FunctionBuilder extends ExpressionConverter {
    @Override
    protected ExpressionResolver convertConstant(ExpressionWrapper expr) throws Exception {
        return null;
    }

    @Override
    protected ExpressionResolver convertFunction(FunctionCallExpr expr) throws Exception {
        String name = expr.getName();
        CloneableList args = expr.getArguments();
        for (int i = 0; i < CacheQueryStatement.JSON_FUNCTIONS.length; i++) {
            if (StringUtil.equalsIgnoreCase(CacheQueryStatement.JSON_FUNCTIONS[i], name)) {
                // Arguments are converted before the name is classified, so a failing argument
                // surfaces whichever branch would have been taken.
                List argList = new ArrayList(args.size());
                for (int j = 0; j < args.size(); j++) {
                    argList.add(apply((AbstractNode) args.get(j)));
                }
                // JSON_EXTRACT, JSON_COUNT, JSON_SUM, JSON_MIN and JSON_MAX go to
                // CachingCallFunction; the other JSON functions become a plain FunctionExpression under
                // their canonical spelling from the table.
                if (!StringUtil.equalsIgnoreCase("JSON_EXTRACT", name)) {
                    if (!StringUtil.equalsIgnoreCase("JSON_COUNT", name)) {
                        if (!StringUtil.equalsIgnoreCase("JSON_SUM", name)) {
                            if (!StringUtil.equalsIgnoreCase("JSON_MIN", name)) {
                                if (!StringUtil.equalsIgnoreCase("JSON_MAX", name)) {
                                    return new FunctionExpression(expr, CacheQueryStatement.JSON_FUNCTIONS[i], argList);
                                }
                            }
                        }
                    }
                }
                // This branch passes the name as the caller wrote it, not the table's spelling.
                return new CachingCallFunction(expr, name, argList);
            }
        }
        return new DummyFunction();
    }

    /**
     * Built with a null call, name and argument list; only compile is overridden.
     */
    class DummyFunction extends FunctionExpression {
        public DummyFunction() {
            super((FunctionCallExpr) null, null, null);
        }

        @Override
        public Routine compile(EvalContext ctx) throws Exception {
            return new StubFunction("Dummy", 0, 0, 0);
        }
    }
}
