/*
 * Base for statement nodes read as a privilege list, the keyword ON, an object type and then a
 * routine location, in that order. The tokenizer constructor fills names3, queryContext and
 * session from those parts.
 */
package SelveVik;

import java.util.ArrayList;

abstract class AbstractStatementBase extends ResultNode {
    protected RoutineKind queryContext;
    protected ArrayList<String> names3 = new ArrayList();
    protected ArrayList<String> aliases = new ArrayList();
    protected StringPair2 session;

    /**
     * Leaves names3 and aliases empty, and queryContext and session null.
     */
    protected AbstractStatementBase() {
        super(null);
    }

    protected AbstractStatementBase(SqlTokenReader tokenizer) throws Exception {
        super(null);
        PrivilegeListParser pp = new PrivilegeListParser(tokenizer, this.names3);
        pp.parse();
        tokenizer.skipToken("ON");
        ObjectTypeParser tp = new ObjectTypeParser(tokenizer);
        tp.parse();
        this.queryContext = tp.getKind();
        RoutineLocator sp = new RoutineLocator(tokenizer);
        sp.locate();
        this.session = sp.getLocation();
    }

    @Override
    public void accept(ExpressionVisitor parser) throws Exception {
    }
}
