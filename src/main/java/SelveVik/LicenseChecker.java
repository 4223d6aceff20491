package SelveVik;

/**
 * Stand-in for the licence checker: no licence service or licence file can be had here, so it
 * accepts no key, holds no licence and always refuses. Callers keep their checks; they see an
 * unlicensed installation.
 */
public final class LicenseChecker {
	private static final String NOT_LICENSED = "NOT LICENSED";

	private LicenseChecker() {
	}

	/**
	 * No key is valid.
	 */
	public static boolean checkLicense(String key) {
		return false;
	}

	/**
	 * Refuses: there is no licence and no trial for the product.
	 */
	public static void verifyLicense(int productId, Class<?> caller, String runtimeKey, boolean keyGiven, int[] result) throws Exception {
		result[0] = 0;
		throw ErrorBuilder.create(ErrorCategory.CORE, "No valid license was found for this product.");
	}

	/**
	 * Refuses like verifyLicense; daysLeft stays 0.
	 */
	public static void verifyLicenseKey(int productId, Class<?> caller, String runtimeKeyPath, boolean keyGiven, int[] daysLeft) throws Exception {
		verifyLicense(productId, caller, runtimeKeyPath, keyGiven, daysLeft);
	}

	/**
	 * Reports a failed request (a nonzero id) and no licence text.
	 */
	public static String readLicenseText(int productId, Class<?> caller, int[] requestId, String[] licenseText, boolean trial, boolean quiet, int[] serialNumber) {
		requestId[0] = 1;
		licenseText[0] = "";
		return "";
	}

	public static String getProductName(String licenseText) {
		return NOT_LICENSED;
	}

	public static String describeLicense() {
		return NOT_LICENSED;
	}

	/**
	 * No serial number without a licence.
	 */
	public static String getSerialNumber() {
		return null;
	}

	public static String readSerialNumber(boolean[] isBlocked, boolean[] isExpiring, int[] serialNumber) {
		return null;
	}

	/**
	 * The usage reporter comes with a licence; there is none, so there is no reporter.
	 */
	public static RemoteCheckReporter getLicenseInfo() {
		return null;
	}
}
