package SelveVik;

/**
 * Holds the result columns and the parameter definitions together. The arrays are kept as given,
 * and the getters return those same arrays.
 */
public class ColumnAndParameterSet {

    private final ColumnSpec3[] columns;

    private final TokenInfo[] parameters;

    public ColumnAndParameterSet(ColumnSpec3[] columns, TokenInfo[] parameters) {
        // The arrays are stored without copying and without null checks. A later change to either
        // array shows up through the getters.
        this.columns = columns;
        this.parameters = parameters;
    }

    public ColumnSpec3[] getColumns() throws Exception{
        return columns;
    }

    public TokenInfo[] getParameters() {
        return parameters;
    }

}
