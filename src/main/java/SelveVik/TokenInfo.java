package SelveVik;

/**
 * One parameter marker of a prepared statement (ColumnAndParameterSet), as the driver describes it:
 * text its name, start its mode, end its SQL type, line its precision, column the adjusted length,
 * length its scale, quoted whether it takes null (see AbstractDbDataAccess.describeParameter).
 */
public final class TokenInfo {

	public String text;
	public int start;
	public int end;
	public int line;
	public int column;
	public int length;
	public boolean quoted;
}
