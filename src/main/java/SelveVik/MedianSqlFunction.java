/*
 * Reuses the AvgSqlFunction machinery and selects the median aggregate by its constant.
 */
package SelveVik;

class MedianSqlFunction extends AvgSqlFunction{

    public MedianSqlFunction(){
        // The MEDIAN aggregate.
        super(AGG_MEDIAN_FUNCTION);
    }
}
