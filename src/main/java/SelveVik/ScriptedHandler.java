/*
 * Row value expression created from script text and a context.
 */
package SelveVik;

class ScriptedHandler extends RowValueExpression implements ScriptCallback {
    public ScriptedHandler(String text, QueryExecutionContext context) {
        super(text, null, context);
    }
}
