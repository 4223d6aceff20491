/*
 * Holds an X.509 certificate as a DER SEQUENCE (tag 48) of three parts decoded in order. Decoding
 * stops and returns the current offset as soon as a part is incomplete.
 */
package SelveVik;

class X509CertificateStructure extends AsnDecoder{
    X509TbsCertificate header = new X509TbsCertificate();
    PkixAlgorithmIdentifier body = new PkixAlgorithmIdentifier();
    AsnBitString footer = new AsnBitString() ;
    byte[] rawBytes = null;

    public X509CertificateStructure() {
        expectedTag = 48;
    }
    
    @Override
    public void writeTo(BerBuffer aBB) throws ProtocolException{
    	// Stored raw bytes are written exactly as they are instead of re-encoding the three parts.
    	if (rawBytes != null){
    		aBB.writeBytes(rawBytes);
    		return;
    	}
    	
    	BerBuffer lBB = new BerBuffer();
        header.writeTo(lBB);
        body.writeTo(lBB);
        footer.writeTo(lBB);
        lBB.setTagNo(expectedTag);
        aBB.append(lBB.buildResult());
    }

    @Override
    protected int decodeContent(byte[] aBuf, int aOfs) {
        aOfs = header.decode(aBuf, aOfs);
        if (!header.done) return aOfs;

        aOfs = body.decode(aBuf, aOfs);
        if (!body.done) return aOfs;

        aOfs = footer.decode(aBuf, aOfs);
        if (!footer.done) return aOfs;

        return skipEndOfContents(aBuf, aOfs);
    }
}
