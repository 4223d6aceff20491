/*
 * Average aggregate function; the no-argument constructor passes AGG_AVG_FUNCTION.
 */
package SelveVik;

class AvgSqlFunction extends AggregateFunctionBase {

    public AvgSqlFunction() {
        super(AGG_AVG_FUNCTION);
    }

    protected AvgSqlFunction(String itemName) {
        super(itemName);
    }

}
