package SelveVik;

import java.sql.Types;

/**
 * Validates values against the SQL type of a column.
 */
public class StringValueValidator implements PropertyValidator {
	private static final StringValueValidator INSTANCE = new StringValueValidator();
	/**
	 * -99 means no fixed type code, so each column's type name is looked up instead.
	 */
	private int typeCode = -99;

	private StringValueValidator() {
		super();
	}

	/**
	 * Returns an instance of <code>StringValueValidator</code>.
	 * 
	 * @return the <code>StringValueValidator</code>.
	 */
	public static StringValueValidator getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns an <code>ValidationResult</code> indicating any problem with the
	 * specified value.
	 * 
	 * @param column1
	 *            a <code>FieldDescriptor</code> parameter
	 * @param value1
	 *            an <code>Object</code>
	 * @param cnvrtr1
	 *            a <code>DatabaseValueConverter</code> parameter
	 * @return an <code>ValidationResult</code> value
	 * @exception FunctionException
	 *                if an error occurs
	 */
	@Override
	public ValidationResult validate(FieldDescriptor column1, Object value1, DatabaseValueConverter cnvrtr1)
			throws CodedException2 {
		String type = column1.typeName;
		// Without a fixed code, non-String values pass without any check.
		if (!(value1 instanceof String) && this.typeCode == -99) {
			return ValidationResult.success();
		}
		if (StringUtil.isEmpty(type)) {
			return ValidationResult.success();
		}
		int tcode = this.typeCode != -99 ? this.typeCode
				: SchemaTypeUtils.typeCodeFor(type);
		// VARCHAR accepts any text, and an unrecognised type name (-99) is not checked.
		if (tcode == Types.VARCHAR || tcode == -99) {
			return ValidationResult.success();
		}
		try {
			// The value is checked only by trying a conversion; a conversion error becomes an
			// error message naming the value and the type.
			cnvrtr1.convert((Object) (String) value1, tcode, -1);
		} catch (CodedException2 fe1) {
			return ValidationResult.error(
					"Invalid value '" + value1 + "' for the type '" + type
							+ "'.");
		}
		return ValidationResult.success();
	}
}
