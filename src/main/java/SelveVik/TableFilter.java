/*
 * Resolves no routines, since both lookup methods return null. isAggregateCall treats every call
 * as aggregate unless its name matches an entry of CacheQueryStatement.JSON_FUNCTIONS, ignoring
 * case; the first match returns false.
 */
package SelveVik;

class TableFilter implements ResultReader {

    @Override
    public Routine resolveCall(final FunctionCallExpr func,
            final boolean isExplicitName) throws Exception {
        return null;
    }

    @Override
    public Routine lookupFunction(String name, final int numArgs,
            String dbName) {
        return null;
    }

    @Override
    public boolean isAggregateCall(final TableSource expr,
            final FunctionCallExpr func, final boolean isExplicitName) {
        for (int i = 0; i < CacheQueryStatement.JSON_FUNCTIONS.length; i++) {
            if (StringUtil.equalsIgnoreCase(func.getName(),
                    CacheQueryStatement.JSON_FUNCTIONS[i])) {
                return false;
            }
        }
        return true;
    }
}
