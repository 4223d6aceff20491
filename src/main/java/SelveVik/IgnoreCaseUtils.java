/*
 * Compares strings ignoring case, either through String.equalsIgnoreCase or through a chain of
 * locale-aware case conversions, lowercases with a fixed locale, and maps hash algorithm names or
 * dotted identifiers to one canonical lowercase name. The two short equality methods both end in
 * equalsIgnoreCaseLocale with a null locale, so they take the String.equalsIgnoreCase path.
 */
package SelveVik;

import java.util.Locale;

class IgnoreCaseUtils  {

    private static final Locale ROOT_LOCALE = new Locale("");

    public static boolean equalsIgnoreCase(String string1, String string2) { return equalsIgnoreCaseNullSafe(string1, string2); }

    public static boolean equalsIgnoreCaseNullSafe(String string1, String string2) {
        return equalsIgnoreCaseLocale(string1, string2, null);
    }

    public static boolean equalsIgnoreCaseLocale(String string1, String string2, Locale locale) {

        // test null references
        if (string1 == null && string2 == null) {
            return true;
        } else if (string1 == null || string2 == null) {
            return false;
        } else if (string1.length() != string2.length()) {
            return false;
        }

        if (locale == null) {

            return string1.equalsIgnoreCase(string2);

        }

        // obvious equality - using object equals -
        if (string1.equals(string2)) {
            return true;
        }

        // not equal, lower case string 1 and test
        String string1Lower = string1.toLowerCase(locale);
        String string2Lower = string2.toLowerCase(locale);

        // as a second step, test the lower case
        if (string1Lower.equals(string2Lower)) {
            return true;
        }

        // as a final test, test the equality of upper case, this isn't always equivalent as lower case
        return string1Lower.toUpperCase(locale).equals(string2Lower.toUpperCase(locale));

    }

    public static String toLowerRoot(String target) {
        // A null target gives null, and the fixed locale keeps the result independent of the
        // default locale.
        return target != null ? target.toLowerCase(ROOT_LOCALE) : null;
    }

    public static String normalizeHashAlgorithm(String digestAlgorithm) {
        String result;

        // A null name becomes empty and yields an empty result instead of throwing.
        String algName = digestAlgorithm != null ? digestAlgorithm : "";
        String lowerName = toLowerRoot(algName);

        if (lowerName.equals("")) {
            result = "";
        } else if (lowerName.equals("sha1") || lowerName.equals("sha-1") || lowerName.equals("1.3.14.3.2.26")) {
            result = "sha1";
        } else if (lowerName.equals("md5") || lowerName.equals("1.2.840.113549.2.5")) {
            result = "md5";
        } else if (lowerName.equals("sha-256") || lowerName.equals("sha256") || lowerName.equals("2.16.840.1.101.3.4.2.1")) {
            result = "sha-256";
        } else if (lowerName.equals("sha-384") || lowerName.equals("sha384") || lowerName.equals("2.16.840.1.101.3.4.2.2")) {
            result = "sha-384";
        } else if (lowerName.equals("sha-512") || lowerName.equals("sha512") || lowerName.equals("2.16.840.1.101.3.4.2.3")) {
            result = "sha-512";
        } else if (lowerName.equals("sha-224") || lowerName.equals("sha224") || lowerName.equals("2.16.840.1.101.3.4.2.4")) {
            result = "sha-224";
        } else {
            // Any name not listed, such as "sha3-256", throws ProtocolException with code 1099.
            throw new ProtocolException(1099, "Unsupported hash algorithm.");
        }
        return result;
    }
}
