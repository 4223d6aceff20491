/*
 * Reports through one-element arrays: a nonzero request id returns false with NOT LICENSED,
 * expiring only when that id is 9; otherwise expiring follows an EXPIRING TRIAL prefix and the
 * name comes from the text.
 */
package SelveVik;

public class LicenseChecker2 {
	public static boolean checkLicense(String[] productName, boolean[] isBlocked, boolean[] isExpiring, int[] serialNumber) throws Exception {
		// Outputs are reset first; an exception from the read is ignored.
		productName[0] = "";
		serialNumber[0] = 0;
		isBlocked[0] = false;
		isExpiring[0] = false;
		int[] requestId = {0};
		String[] licenseText = {""};
		try {
			licenseText[0] = LicenseChecker.readLicenseText(0, null, requestId, licenseText, false, false, serialNumber);
		}
		catch (Exception ign) {
		}
		if (requestId[0] != 0) {
			isExpiring[0] = (requestId[0] == 9);
			productName[0] = "NOT LICENSED";
			return false;
		}
		if (!StringUtil.isEmpty(licenseText[0]) &
		StringUtil.toUpperCase(licenseText[0]).startsWith("EXPIRING TRIAL")) {
			isExpiring[0] = true;
		}
		productName[0] = LicenseChecker.getProductName(licenseText[0]);
		return true;
	}
}
