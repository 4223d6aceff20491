/*
 * Builds identifier and domain strings. generateId hashes a seed built from the clock and hash
 * codes, so repeated calls give different text. appendDomain pulls out the bracketed part of an id
 * and adds its "@" suffix to a domain that lacks one.
 */
package SelveVik;

class IdHelper {
    public static String generateId(AbstractStore store, int hashIterations) {
        // seed from the time and two object hash codes
        long combined = System.currentTimeMillis() + store.hashCode() + new Object().hashCode();
        // hashIterations is the digest's format code (StringUtil.encode: 6 MD5, 7 SHA-1, 15 SHA-256), 8 makes it hex
        return StringUtil.bytesToString(StringUtil.encode(8, StringUtil.encode(hashIterations, StringUtil.toBytes("" + store.hashCode() + combined))));
    }

    public static String appendDomain(String domain, String idString) {
        // Extraction happens only when "<" sits after the first character; a missing ">" keeps
        // everything after "<".
        if ((idString.indexOf("<")) > 0) {
            int boundary1 = idString.indexOf("<") + 1;
            if (boundary1 > 0) {
                int boundary2 = idString.indexOf(">", boundary1);
                if (boundary2 > boundary1) {
                    idString = idString.substring(boundary1, boundary2);
                } else {
                    idString = idString.substring(boundary1);
                }
            }
        }
        // Example: for id "n <a@b>" the text "a@b" is kept. Its "@" is at index 1, so domainText
        // is "@b" and domain "d" becomes "d@b". A domain that already has "@" or already holds
        // that suffix is returned unchanged.
        if (domain.indexOf("@") < 0) {
            int i = idString.indexOf("@");
            String domainText = i > 0 ? idString.substring(i) : ("@" + idString);
            if (domain.indexOf(domainText) < 0) {
                domain = domain + domainText;
            }
        }
        return domain;
    }
}
