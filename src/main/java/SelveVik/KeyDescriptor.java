/*
 * Reads and writes an ASN.1 SEQUENCE holding four optional context-tagged fields: an algorithm
 * identifier, digest parameters, an integer lifetime and an integer version. decodeContent fills
 * the four field objects from the tags [0] to [3]. writeTo re-encodes them, leaving out any field
 * that still holds its default value. Fields that are absent when decoding keep the defaults set
 * by the constructor.
 */
package SelveVik;

class KeyDescriptor extends AsnDecoder  {

    EmptyAdapter keyInfo = new EmptyAdapter();
    Sha1Mgf1Params keyData = new Sha1Mgf1Params();
    IntegerValue lifetime = new IntegerValue();
    IntegerValue version = new IntegerValue();

    // defaults: SHA-1 (1.3.14.3.2.26), lifetime 20, version 1, SEQUENCE tag
    public KeyDescriptor() {
    	keyInfo.algorithm.oid = "1.3.14.3.2.26";
    	keyInfo.paramsDecoder.setPresent(false);
    	lifetime.decodedValue = 20;
    	version.decodedValue = 1;
    	
    	expectedTag = (byte)0x30;
    }
    
    /**
     * Sets the same defaults as the no-argument constructor and then overrides them, so passing
     * the default OIDs or a lifetime of 20 gives the same object.
     */
    public KeyDescriptor(String oid, String digest, int lifetimeX) {
    	keyInfo.algorithm.oid = "1.3.14.3.2.26";
    	keyInfo.paramsDecoder.setPresent(false);
    	lifetime.decodedValue = 20;
    	version.decodedValue = 1;
    	
    	expectedTag = (byte)0x30;
    	
    	keyInfo.algorithm.oid = oid;
    	keyData.digestParams.algorithm.oid = digest;
    	if (lifetimeX < 0) {
    		// For example, a digest length of 256 gives a lifetime of 32.
    		lifetimeX = RandomBytes.digestLength(AlgorithmOids.oidToHashName(oid)) / 8; // the hash size in bytes
    	}
    	lifetime.decodedValue = lifetimeX; 
    }

    @Override
    protected int decodeContent(byte[] b, int i) {
        // Tags are checked only in the order [0], [1], [2], [3]. A tag that appears after a later
        // one is not consumed, and the returned index stops before it.
        if (unsignedByte(b, i) == 0xA0) {
            AsnDecoder t = new AsnDecoder();
            t.setExpectedTag(0xA0);
            i = t.decode(b, i);
            this.keyInfo.parse(t.content);
        }
        if (unsignedByte(b, i) == 0xA1) {
            AsnDecoder t = new AsnDecoder();
            t.setExpectedTag(0xA1);
            i = t.decode(b, i);
            this.keyData.parse(t.content);
        }
        if (unsignedByte(b, i) == 0xA2) {
            AsnDecoder t = new AsnDecoder();
            t.setExpectedTag(0xA2);
            i = t.decode(b, i);
            this.lifetime.parse(t.content);
        }
        if (unsignedByte(b, i) == 0xA3) {
            AsnDecoder t = new AsnDecoder();
            t.setExpectedTag(0xA3);
            i = t.decode(b, i);
            this.version.parse(t.content);
        }
        done = true;
        return i;
    }

    @Override
    public void writeTo(BerBuffer b) throws ProviderException {
        BerBuffer tmp = new BerBuffer();

        // The algorithm field is written only when its OID differs from the default, matching the
        // DER omission of defaults below.
        if (keyInfo != null && !keyInfo.algorithm.oid.equals("1.3.14.3.2.26")) {
          BerBuffer tmp2 = new BerBuffer();
          keyInfo.writeTo(tmp2);
          tmp2.setTagNo(0xA0);
          tmp.append(tmp2.buildResult());
        }

        // The digest parameters are left out whenever their digest OID equals the default,
        // whatever their other contents hold.
        if (keyData != null && keyData.digestParams != null && !keyData.digestParams.algorithm.oid.equals("1.3.14.3.2.26")) {
          BerBuffer tmp2 = new BerBuffer();
          keyData.writeTo(tmp2);
          tmp2.setTagNo(0xA1);
          tmp.append(tmp2.buildResult());
        }

        // DER leaves out the defaults (20 and 1), so a decoded certificate re-encodes to its signed bytes
        BerBuffer tmp3 = new BerBuffer();
        if (lifetime.decodedValue != 20) {
          lifetime.writeTo(tmp3);
          tmp3.setTagNo(0xa2);
          tmp.append(tmp3.buildResult());
        }

        tmp3 = new BerBuffer();
        if (version.decodedValue != 1) {
          version.writeTo(tmp3);
          tmp3.setTagNo(0xa3);
          tmp.append(tmp3.buildResult());
        }

        // The collected fields are wrapped in the SEQUENCE tag. With all fields at their defaults,
        // this gives an empty sequence.
        tmp.setTagNo(expectedTag);
        b.append(tmp.buildResult());
    }
}
