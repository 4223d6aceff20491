/*
 * A PacketVisitor whose callbacks all do nothing, including finish, for callers that must pass a
 * visitor but want no reaction to the visited items. One shared instance is created at class load
 * and handed out by getInstance.
 */
package SelveVik;

public class NoOpListener implements PacketVisitor {
    private static NoOpListener INSTANCE = new NoOpListener();

    /**
     * Returns the same shared instance on every call.
     */
    public static NoOpListener getInstance() {
        return INSTANCE;
    }

    @Override
    public void visitNamedFlagged( StatementHandle session, String name, boolean flag, int value ) throws Exception {
    }

    @Override
    public void visitNamed( StatementHandle session, String name ) throws Exception {
    }

    @Override
    public void visitNamedInt( StatementHandle session, String name, int value ) throws Exception {
    }

    @Override
    public void visitTokenNamed( ResultNode command, String name ) throws Exception {
    }

    @Override
    public void visitText( String text ) throws Exception {
    }

    @Override
    public void visitError( Exception error, ResultRowCursor result ) throws Exception {
    }

    @Override
    public void visitTextNode( String text, OutputCategory level ) throws Exception {
    }

    @Override
    public void visitIntNamed( int value, String name ) throws Exception {
    }

    @Override
    public void visitPair( RequestContext evaluation, QueryClauseType clauseType ) throws Exception {
    }

    @Override
    public void visitNode( StatementHandle session ) throws Exception {
    }

    @Override
    public void finish() {
    }
}
