package SelveVik;

class SqliteDefault extends FallbackHandler{

    public SqliteDefault(){
        // The MEDIAN aggregate.
        super(AGG_MEDIAN_FUNCTION);
    }
}
