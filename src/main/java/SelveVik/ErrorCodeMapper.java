/*
 * Maps the four JDBC integer type codes from java.sql.Types to 5000 through 5003 and back; any
 * other value passes through unchanged in either direction.
 */
package SelveVik;

import java.sql.Types;

public class ErrorCodeMapper {

	public static int toGeneric(int vendorCode) {
		switch (vendorCode) {
		case Types.TINYINT:
			return 5000;
		case Types.BIGINT:
			return 5003;
		case Types.INTEGER:
			return 5002;
		case Types.SMALLINT:
			return 5001;
		}
		return vendorCode;
	}

	public static int toVendor(int genericCode) {
		switch (genericCode) {

		case 5000:
			return Types.TINYINT;
		case 5001:
			return Types.SMALLINT;
		case 5002:
			return Types.INTEGER;
		case 5003:
			return Types.BIGINT;
		}

		return genericCode;
	}

}
