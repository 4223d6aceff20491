/*
 * Bundles result column descriptions and parameter tokens as one fixed pair of references. The
 * constructor stores the given arrays as passed, and the getters return those same arrays.
 */
package SelveVik;

public class ColumnAndParameterSet {

    private final ResultColumnInfo[] columns;

    private final TokenInfo[] parameters;

    public ColumnAndParameterSet(ResultColumnInfo[] columns, TokenInfo[] parameters) {
        this.columns = columns;
        this.parameters = parameters;
    }

    public ResultColumnInfo[] getColumns() throws Exception{
        return columns;
    }

    public TokenInfo[] getParameters() {
        return parameters;
    }

}
