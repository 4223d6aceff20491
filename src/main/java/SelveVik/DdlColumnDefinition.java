package SelveVik;

/**
 * A column definition as parsed from, or printed into, a CREATE TABLE or ALTER TABLE statement.
 * The size arguments of the type stay text, as they were written.
 */
public class DdlColumnDefinition implements Copyable, Cloneable {

	/** The column name. */
	public String name;

	/** The data type name, without its size arguments. */
	public String sqlType;

	/** The first size argument of the type: length or precision. */
	public String length;

	/** The second size argument of the type: scale. */
	public String scale;

	/** Set for a PRIMARY KEY column. */
	public boolean primaryKey;

	/** Cleared for a NOT NULL column. */
	public boolean nullable = true;

	/** Set for a UNIQUE column. */
	public boolean unique;

	/** The identity clause of the column, or null for none. */
	public String identityClause;

	/** The DEFAULT value text, or null for none. */
	public String defaultValue;

	/** The collation name, or null for none. */
	public String collation;

	/** Set when a VARCHAR column keeps its own length limit. */
	public boolean limitLength;

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
