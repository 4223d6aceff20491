package SelveVik;

public class ErrorCodeMapper {

	/**
	 * Maps four vendor codes to generic codes; any other code is returned unchanged. toVendor is
	 * the exact inverse, so -6 maps to 5000 and back.
	 */
	public static int toGeneric(int vendorCode) {
		switch (vendorCode) {
		case -6:
			return 5000;
		case -5:
			return 5003;
		case 4:
			return 5002;
		case 5:
			return 5001;
		}
		return vendorCode;
	}

	public static int toVendor(int genericCode) {
		switch (genericCode) {

		case 5000:
			return -6;
		case 5001:
			return 5;
		case 5002:
			return 4;
		case 5003:
			return -5;
		}

		return genericCode;
	}

}
