package SelveVik;

/**
 * Plan that marks each handle it opens with setAutoCommit(true) and returns results without change.
 */
public class PassThroughStatement extends CriteriaSelectPlan {


    @Override
    public void validateStatement() throws Exception {
    }

    @Override
    protected StatementHandle createSession(ProviderConnection m,NamedHandle index) throws Exception {
        StatementHandle w = super.createSession(m,index);
        if(w!=null) {
            w.setAutoCommit(true);
        }
        return w;
    }

    @Override
    public ResultRowCursor executeQuery() throws Exception {
        return createResult();
    }

    @Override
    protected ResultRowCursor wrapResult(ResultRowCursor result) throws Exception {
    	return result;
    }
}
