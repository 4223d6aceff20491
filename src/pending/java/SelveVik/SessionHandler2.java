package SelveVik;

/**
 * Plan that marks each handle it opens with a(true) and returns results without change.
 */
public class SessionHandler2 extends CriteriaSelectPlan {


    @Override
    public void x() throws Exception {
    }

    @Override
    protected SessionHandle2 a(MetadataConnection2 m,NamedHandle index) throws Exception {
        SessionHandle2 w = super.a(m,index);
        if(w!=null) {
            w.a(true);
        }
        return w;
    }

    @Override
    public ResultCursor3 b() throws Exception {
        return a();
    }

    @Override
    protected ResultCursor3 a(ResultCursor3 result) throws Exception {
    	return result;
    }
}
