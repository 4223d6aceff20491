/*
 * SQL ASCII function: returns the first character's code of its one argument, 0 for an empty
 * string, null for null.
 */
package SelveVik;

public class AsciiSqlFunction extends SqlFunction {

    public AsciiSqlFunction() {
        super("ASCII", 4, 1, 1);
    }

    @Override
    public Object invoke(FunctionCallContext unit, Object[] symTable) throws Exception {
        checkArgCount(symTable);
        if (isNullValue(symTable[0])) return null;
        String maxRows = calendar.readString(symTable[0], "\0");
        return (maxRows.length() > 0) ? (int) maxRows.charAt(0) : 0;
    }

}
