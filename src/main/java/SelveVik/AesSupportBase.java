/*
 * Checks whether the cipher name held in cipherSettings names an AES algorithm, with the GCM names
 * also counted as AES. The name is read again from cipherSettings on every check, so a later
 * change to it is seen.
 */
package SelveVik;

/**
 * Provides AES Support
 */
/*package*/ class AesSupportBase extends XmlSignatureUriMapper {

    protected PacketBuffer cipherSettings = new PacketBuffer();

    public AesSupportBase(final Object errors, final Object rules) {
        super(errors, rules);
     }

    protected boolean isAes() {
        return isAlgorithm(cipherSettings.getText(), "AES128")
                || isAlgorithm(cipherSettings.getText(), "AES192")
                || isAlgorithm(cipherSettings.getText(), "AES256")
                || isLenient();
    }

    /**
     * Matches only the three GCM names, and isAes accepts these as well.
     */
    protected boolean isLenient() {
        return isAlgorithm(cipherSettings.getText(), "AES128GCM")
                || isAlgorithm(cipherSettings.getText(), "AES192GCM")
                || isAlgorithm(cipherSettings.getText(), "AES256GCM");
    }
}
