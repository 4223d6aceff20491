package SelveVik;

import java.sql.Types;

/**
 * Picks the conversion a transfer applies to a column's values before they are bound for the
 * target. Text read for a non-text target column is parsed with the column's locale settings
 * (number and date formats); every other column goes through the loader's default conversion.
 */
final class ColumnConverterFactory {

	private ColumnConverterFactory() {
	}

	/**
	 * The transformer for values of source that go into target, or null when the default
	 * conversion applies.
	 */
	static ValueTransformer createConverter(ColumnDescriptor source, ColumnDescriptor target, CacheWriteOptions options, final DatabaseValueConverter locale) {
		if (locale == null || !isText(source.getDataType()) || isText(target.getDataType()))
			return null;
		final int targetType = target.getDataType();
		// ColumnDescriptor keeps a column's scale (DECIMAL_DIGITS) in its nullable slot.
		final int scale = target.getScale();
		return new ValueTransformer() {
			public Object transform(Object value, CacheWriteOptions parseOptions) throws Exception {
				return value instanceof String ? locale.convertString((String) value, targetType, scale) : value;
			}
		};
	}

	private static boolean isText(int dataType) {
		switch (dataType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return true;
		default:
			return false;
		}
	}
}
