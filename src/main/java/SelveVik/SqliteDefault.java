package SelveVik;

class SqliteDefault extends AvgSqlFunction{

    public SqliteDefault(){
        // The MEDIAN aggregate.
        super(AGG_MEDIAN_FUNCTION);
    }
}
