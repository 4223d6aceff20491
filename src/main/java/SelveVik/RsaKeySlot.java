package SelveVik;

/**
 * One key setting of RsaProcessor (its encryption, signer or recipient key): the RSA key values
 * and the KeyFormat that keys are read and written in. clear() drops the key, not the format.
 */
class RsaKeySlot extends RsaKeyData {

    private int format;

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public boolean isEmpty() {
        return modulus == null || modulus.length == 0;
    }

    public void clear() {
        modulus = null;
        publicExponent = null;
        privateExponent = null;
        primeP = null;
        primeQ = null;
        primeExponentP = null;
        primeExponentQ = null;
        crtCoefficient = null;
    }

    /** Copies the key values into key. */
    public void exportTo(RsaKeyData key) {
        key.modulus = modulus;
        key.publicExponent = publicExponent;
        key.privateExponent = privateExponent;
        key.primeP = primeP;
        key.primeQ = primeQ;
        key.primeExponentP = primeExponentP;
        key.primeExponentQ = primeExponentQ;
        key.crtCoefficient = crtCoefficient;
    }
}
