/*
 * Function exception that can carry a column position, an ordinal and a data-type filter for the
 * failing column. Position and ordinal stay at -1 until their setters are called.
 */
package SelveVik;

public class ColumnPositionException extends FunctionException {

	private int position = -1;
	private int ordinal = -1;
	private StringMatchFilter dataType;
	
	public ColumnPositionException(String message) {
		super("", message);
	}
	
	public void setPosition(int columnPosition) {
		this.position = columnPosition;
	}
	
	public int getPosition() {
		return position;
	}
	
	public void setOrdinal(int ordinalPosition) {
		this.ordinal = ordinalPosition;
	}
	
	public int getOrdinal() {
		return ordinal;
	}
	
	public void setDataType(StringMatchFilter dataType) {
		this.dataType = dataType;
	}
	
	public StringMatchFilter getDataType() {
		return this.dataType;
	}
}
