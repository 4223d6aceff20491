/*
 * Holds an OpenPGP secret-key packet: the superclass's public body followed by a secret part,
 * which parseBody reads lazily (getters call ensureDecoded) and encodeBody writes. Plaintext
 * secrets live in rsaD, rsaU, elgamalX, eccSecret and the inherited mpiP/mpiQ, while encryptedData
 * holds their protected form. decryptSecretData fills the plaintext fields from encryptedData, or
 * from a ProtectedKey attached by setPassphrase, and decrypt() merges them into the object from
 * getKeyObject. setKeyObject goes the other way, and encryptSecretData or encryptVersion3Key
 * rebuilds encryptedData. The algorithm id picks the buffers, and s2kUsage picks checksum, digest,
 * AEAD or version-3 protection.
 */
package SelveVik;

import java.math.BigInteger;

/**
 * OpenPGP secret-key packet.
 */
public class SecretKeyPacket extends PublicKeyPacket
{
    // s2k usage 
    private int s2kUsage;
    
    // symmetric algorithm
    private int symmetricAlgorithm;
    
    // algorithm when AEAD was used
    private int aeadAlgorithm;
    
    // s2k specifier
    private S2KSpecifier s2k = new S2KSpecifier();
    
    // protected key material as stored in the packet
    private PacketBuffer encryptedData = new PacketBuffer();
    /**
     * Plaintext secret values filled by decryptSecretData or setKeyObject. rsaD and rsaU hold RSA
     * d and u next to the inherited mpiP/mpiQ. elgamalX holds x for both ElGamal (16) and DSA
     * (17). eccSecret serves ids 18, 19, 22 and 25–28.
     */
    private PacketBuffer rsaD = new PacketBuffer();
    private PacketBuffer rsaU = new PacketBuffer();
    private PacketBuffer elgamalX = new PacketBuffer();
    private PacketBuffer eccSecret = new PacketBuffer();
    
    // encoded length
    private int encodedLength;
    
    // external protected key
    private ProtectedKey decrypter;
    
    private PacketBuffer scratch = new PacketBuffer();
    
    /**
     * New packet.
     */
    public SecretKeyPacket()
    {
        // Tag 5 is the OpenPGP secret-key tag; copyFromSubclass also accepts 7, the secret-subkey
        // tag. Usage starts at 254, so encryptSecretData keeps the S2K path unless it gets an
        // empty passphrase, which turns the usage into 0.
        super();
        setTag(5);
        s2kUsage = 254;
        symmetricAlgorithm = 3;
        aeadAlgorithm = 0;
        encodedLength = 0;
        decrypter = null;
    }
        
    /**
     * get s2kUsage
     * @return s2kUsage
     */
    public int getS2kUsage()
    {
        // Every getter calls ensureDecoded first, so a packet loaded from bytes has its body
        // parsed before any field is read.
        ensureDecoded();
        return s2kUsage;
    }
    
    /**
     * set s2k usage
     * @param usage s2k usage
     */
    public void setS2kUsage(final int usage)
    {
        if (s2kUsage != usage) {
            s2kUsage = usage;
            markModified();
        }
    }
    
    /**
     * get symmetric algorithm
     * @return symmetric algorithm
     */
    public int getSymmetricAlgorithm()
    {
        ensureDecoded();
        return symmetricAlgorithm;
    }
    
    /**
     * get s2k
     * @return s2k 
     */
    public S2KSpecifier getS2k()
    {
        // Returns the field itself, so deriveKey and isGnuDummy calls elsewhere work on this
        // packet's own specifier.
        ensureDecoded();
        return s2k;
    }
    
    /**
     * get rsa d in bytes
     * @return bytes
     */
    public byte[] getRsaDBytes()
    {
        ensureDecoded();
        return rsaD.getBytes();
    }
    
    /**
     * get rsa d length
     * @return byte length
     */
    public int getRsaDLength()
    {
        ensureDecoded();
        return rsaD.length();
    }
    
    /**
     * set rsa d
     * @param rsaD rsa D
     * @param rsaDLength rsa D length
     */
    public void setRsaD(final byte[] rsaD, final int rsaDLength)
    {
        // The setters replace only the plaintext value and call markModified; encryptedData keeps
        // its old bytes until encryptSecretData or encryptVersion3Key rebuilds it.
        this.rsaD.set(rsaD, rsaDLength);
        markModified();
    }
    
    /**
     * get rsa U bytes
     * @return bytes
     */
    public byte[] getRsaUBytes()
    {
        ensureDecoded();
        return rsaU.getBytes();
    }
    
    /**
     * get rsa u length
     * @return byte length
     */
    public int getRsaULength()
    {
        ensureDecoded();
        return rsaU.length();
    }
    
    /**
     * set rsa U
     * @param rsaU rsa U
     * @param rsaULength rsa U length
     */
    public void setRsaU(final byte[] rsaU, final int rsaULength)
    {
        this.rsaU.set(rsaU, rsaULength);
        markModified();
    }
    
    /**
     * get elgamal X bytes
     * @return byte
     */
    public byte[] getElgamalXBytes()
    {
        ensureDecoded();
        return elgamalX.getBytes();
    }
    
    /**
     * get elgamal X length
     * @return byte length
     */
    public int getElgamalXLength()
    {
        ensureDecoded();
        return elgamalX.length();
    }
    
    /**
     * set elgamal X
     * @param elgamal elgamal X
     * @param elgamalLength elgamal X length
     */
    public void setElgamalX(final byte[] elgamal, final int elgamalLength)
    {
        this.elgamalX.set(elgamal, elgamalLength);
        markModified();
    }
    
    /**
     * get ecc secret bytes
     * @return bytes
     */
    public byte[] getEccSecretBytes()
    {
        ensureDecoded();
        return eccSecret.getBytes();
    }
    
    /**
     * get ecc secret byte length
     * @return byte length
     */
    public int getEccSecretLength()
    {
        ensureDecoded();
        return eccSecret.length();
    }
    
    /**
     * set ecc secret
     * @param eccSecret ecc secret
     * @param eccSecretLength ecc secret length
     */
    public void setEccSecret(final byte[] eccSecret, final int eccSecretLength)
    {
        this.eccSecret.set(eccSecret, eccSecretLength);
        markModified();
    }
    
    /**
     * get encoded body length
     * @return encoded length
     */
    @Override
    public int getPublicBodyLength()
    {
        // Both ensure calls come first because encodedLength is set only inside encodeBody (size
        // of the public part written) and parseBody (offset where the secret part starts).
        ensureEncoded();
        ensureDecoded();
        return encodedLength;
    }
    
    /**
     * check whether the private key is exists
     * @return boolean
     */
    public boolean hasSecretData()
    {
        // && binds tighter than ||, so this reads (d and u both present) or x present or ECC
        // secret present. p and q are not checked, and each getter triggers decoding.
        return getRsaDLength() > 0 && getRsaULength() > 0 || getElgamalXLength() > 0 || getEccSecretLength() > 0;
    }

    /**
     * Create ANY key opaque object.<br>
     * Returned object can be one of the following:
     *     <ul>
     *         <li>{@code RsaKeyData}</li>
     *         <li>{@code ElGamalKeyData}</li>
     *         <li>{@code DsaKeyData}</li>
     *         <li>{@code EcKeyParams}</li>
     *     </ul>
     * 
     * @param passphrase passphrase
     * @return {@code RsaKeyData}, {@code ElGamalKeyData}, {@code DsaKeyData}, {@code EcKeyParams}
     */
    public Object decrypt(String passphrase)
    {
        // start from the public key parameters; secret key extends public-key 
        Object publicKeyParams = super.getKeyObject();
        
        // unlock the key material only when it is not loaded yet
        if(!hasSecretData())
            decryptSecretData(passphrase);
        
        // On the path where secret data is already loaded, decryptSecretData is skipped, and its
        // version check with it, so the check is repeated here.
        checkSecretKeyVersion(getVersion());
        
        // Each case casts the public key object to the type for that id and fills its secret
        // fields, returning that same object. Ids 1–3 are RSA, 17 DSA, 16 ElGamal and the rest
        // elliptic-curve. An object of another type raises ClassCastException.
        switch(getAlgorithm())
        {
        case 1:
        case 2:
        case 3:{
            // p and q come from the inherited MPI buffers; u is not carried into the RSA object.
            RsaKeyData rsaKey = (RsaKeyData)publicKeyParams;
            rsaKey.privateExponent = getRsaDBytes();
            rsaKey.primeP = this.getMpiP();
            rsaKey.primeQ = this.getMpiQ();
            return rsaKey;
        }
        case 17:{
            DsaKeyData dsaKey = (DsaKeyData)publicKeyParams;
            dsaKey.x = getElgamalXBytes();
            return dsaKey;
        }
        case 16:{
            // In FIPS mode ElGamal is refused with error 109 before any field is filled.
            if (CryptoConfigBase.fipsCompliantApi)  //throw error for FIPS mode
                throw new ProviderException(109, "ElGamal is not a FIPS compliant algorithm.");
            ElGamalKeyData elGamalKey = (ElGamalKeyData)publicKeyParams;
            elGamalKey.x = getElgamalXBytes();
            return elGamalKey;
        }
        case 18:{
            EcKeyParams ecKey = (EcKeyParams)publicKeyParams;
            // For Montgomery curves the secret is stored in the reverse byte order of the key
            // object, so the bytes from StringUtil.copyOf are reversed here, mirroring the
            // reversal setKeyObject applies when storing.
            if(ecKey.isMontgomery()) {
                ecKey.privateKey = StringUtil.copyOf(getEccSecretBytes());
                StringUtil.reverse(ecKey.privateKey);
            }
            else
                ecKey.privateKey = getEccSecretBytes();
            return ecKey;
        }
        case 19:{
            EcKeyParams ecKey = (EcKeyParams)publicKeyParams;
            ecKey.privateKey = getEccSecretBytes();
            return ecKey;
        }
        case 22:
        case 25:
        case 26:
        case 27:
        case 28:{
            EcKeyParams ecKey = (EcKeyParams)publicKeyParams;
            ecKey.privateKey = getEccSecretBytes();
            return ecKey;
        }
        default:{
            // Unknown ids fail with error 109, naming the algorithm through
            // PgpUtils.getPublicKeyAlgorithmName.
            PacketBuffer dump = new PacketBuffer();
            dump.setText("Unsupport public-key algorithms: ");
            dump.appendText(PgpUtils.getPublicKeyAlgorithmName(getAlgorithm()));
            throw new ProviderException(109, dump.text());
        }
        }
    }
    
    /**
     * set new key parameters
     * @param algorithm algorithm id
     * @param data Can be one of the following:
     *     <ul>
     *         <li>{@code RsaKeyData}</li>
     *         <li>{@code ElGamalKeyData}</li>
     *         <li>{@code DsaKeyData}</li>
     *         <li>{@code EcKeyParams}</li>
     *     </ul>
     */
    @Override
    public void setKeyObject(final int algorithm, final Object data)
    {
        // The superclass stores the public parameters first; the rest only records secret values
        // and does not rebuild encryptedData.
        super.setKeyObject(algorithm, data);
        // For RSA, u is not taken from the key object but recomputed as p⁻¹ mod q. With p = 3 and
        // q = 7, u = 5, since 3·5 = 15 ≡ 1 mod 7.
        if(algorithm == 1)
        {
            RsaKeyData rsaKey = (RsaKeyData)data;
            PacketBuffer dump = new PacketBuffer();
            // A null privateExponent, primeP or primeQ throws NullPointerException at its .length.
            setRsaD(rsaKey.privateExponent, rsaKey.privateExponent.length);
            setMpiP(rsaKey.primeP, rsaKey.primeP.length);
            setMpiQ(rsaKey.primeQ, rsaKey.primeQ.length);
            // computeInverse reads mpiP and mpiQ, so it must come after the two setters above.
            computeInverse(mpiP, mpiQ, dump);
            setRsaU(dump.getBytes(), dump.length()); //compute u
        }
        else if(algorithm == 17){
            DsaKeyData dsaKey = (DsaKeyData)data;
            setElgamalX(dsaKey.x, dsaKey.x.length); //reuse the x variable in elgamal
        }
        else if(algorithm == 16){
            //throw error for FIPS mode
            if (CryptoConfigBase.fipsCompliantApi)
                throw new ProviderException(109, "ElGamal is not a FIPS compliant algorithm.");
            ElGamalKeyData elgamalKey = (ElGamalKeyData)data;
            setElgamalX(elgamalKey.x, elgamalKey.x.length);
        }
        else if(algorithm == 18 || algorithm == 19 || algorithm == 22){
            // For ids 18, 19 and 22, only a Montgomery secret is byte-reversed before storage;
            // Edwards and other curves are stored as given.
            EcKeyParams ecKey = (EcKeyParams)data;
            if(ecKey.isEdwards())
                setEccSecret(ecKey.privateKey, ecKey.privateKey.length);
            else if(ecKey.isMontgomery()) {
                byte [] compressed = StringUtil.copyOf(ecKey.privateKey);
                StringUtil.reverse(compressed);
                setEccSecret(compressed, compressed.length);
            }
            else
            {
                setEccSecret(ecKey.privateKey, ecKey.privateKey.length);
            }
        }
        else if(algorithm == 25 || algorithm == 26){
            // Ids 25–28 store the secret unchanged, and encryptSecretData later writes it as raw
            // bytes without MPI framing.
            EcKeyParams ecKey = (EcKeyParams)data;
            setEccSecret(ecKey.privateKey, ecKey.privateKey.length);
        }
        else if(algorithm == 27 || algorithm == 28){
            EcKeyParams ecKey = (EcKeyParams)data;
            setEccSecret(ecKey.privateKey, ecKey.privateKey.length);
        }
        else
        {
            PacketBuffer dump = new PacketBuffer();
            dump.setText("Unsupport public-key algorithms: ");
            dump.appendText(PgpUtils.getPublicKeyAlgorithmName(getAlgorithm()));
            throw new ProviderException(109, dump.text());           
        }
    }
    
    /**
     * Rebuilds encryptedData from the plaintext secret fields under passphrase and may change
     * s2kUsage to fit it. Version 3 uses per-value encryption in encryptVersion3Key. Later
     * versions build one plaintext blob, add a trailer, then encrypt it unless usage is 0.
     * Failures inside the try become ProviderException 123.
     */
    private void encryptSecretData(String passphrase)
    {
        if(getVersion() == 3)
        {
            // The version-3 path skips the usage normalization below; encryptVersion3Key replaces
            // the usage with the symmetric algorithm id.
            if(PgpUtils.isNullOrEmpty(passphrase) && getS2kUsage() != 0)
                throw new ProviderException(122, PgpUtils.getErrorMessage(122));
            encryptVersion3Key(passphrase);
            return;
        }
        
        // If no passphrase, set usage to unencrypted.
        // Otherwise make an unencrypted usage use 254.
        if(PgpUtils.isNullOrEmpty(passphrase))
            setS2kUsage(0);
        else if(getS2kUsage() == 0)
            setS2kUsage(254);
        
        // privateKey collects the plaintext secret part, then its trailer, and finally its
        // encrypted form with IV or nonce in front.
        PacketBuffer privateKey = new PacketBuffer();
        try{
            switch (getAlgorithm())
            {
            case 1:
            case 2:
            case 3: {
                // d, p, q and u, written with p < q
                writeMpi(privateKey, getRsaDBytes(), getRsaDLength());
                // When p ≥ q, the values are written swapped and u is recomputed as q⁻¹ mod p, so
                // the first written prime is the smaller one when they differ. With p = 7 and q =
                // 3, this writes 3, then 7, then u = 5, since 3·5 = 15 ≡ 1 mod 7.
                if(isMpiOrderValid())
                {
                    writeMpi(privateKey, getMpiP(), getMpiPLength());
                    writeMpi(privateKey, getMpiQ(), getMpiQLength());
                    writeMpi(privateKey, getRsaUBytes(), getRsaULength());
                }
                else
                {
                    PacketBuffer t = new PacketBuffer();
                    writeMpi(privateKey, getMpiQ(), getMpiQLength());
                    writeMpi(privateKey, getMpiP(), getMpiPLength());
                    computeInverse(mpiQ, mpiP, t);
                    writeMpi(privateKey, t.getBytes(), t.length());
                }
                break;
            }
            case 16:
            case 17: 
                writeMpi(privateKey, getElgamalXBytes(), getElgamalXLength());
                break;
            case 18:
            case 19:
            case 22:
                writeMpi(privateKey, getEccSecretBytes(), getEccSecretLength());
                break;
            // These ids write the secret as raw bytes with no MPI length prefix, matching
            // decryptSecretData, which takes the whole plaintext for them.
            case 25:
            case 26:
            case 27:
            case 28:
                privateKey.append(getEccSecretBytes(), getEccSecretLength());
                break;
            default: {
                PacketBuffer dump = new PacketBuffer();
                dump.setText("Unsupport public-key algorithms: ");
                dump.appendText(PgpUtils.getPublicKeyAlgorithmName(getAlgorithm()));
                throw new ProviderException(109, dump.text());           
            }
            }
            
            // Usage 254 appends a digest of the plaintext (digest context id 2), and 253 adds no
            // trailer here. Every other usage, 0 included, appends the 16-bit checksum.
            if(getS2kUsage() == 254) {
                CryptoFacade ctx = PgpUtils.createDigest(2);
                PgpUtils.finishContext(ctx, privateKey.getBytes(), privateKey.length());
                PgpUtils.appendContextDigest(ctx, privateKey);
            }
            else if(getS2kUsage() != 253)
                PgpUtils.appendChecksum16(privateKey.getBytes(), privateKey.length(), privateKey);
            
            // With usage 0 the plaintext plus checksum is stored as is.
            if(getS2kUsage() != 0) {
                
                // AEAD path. The specifier is reset to type 4 with its salt cleared before
                // derivation. The passphrase-derived key goes through encryptSessionKey, and the
                // stored form is the nonce followed by the AEAD output.
                if(getS2kUsage() == 253) {
                    ByteStringBuilder sessionKey = new ByteStringBuilder();
                    s2k.setType(4);
                    s2k.clearSalt();
                    // keyLen is in bits; encryptSessionKey turns it into (keyLen + 7) / 8 bytes.
                    int keyLen = PgpUtils.getCipherKeyBits(getSymmetricAlgorithm());
                    s2k.deriveKey(sessionKey, passphrase, keyLen);
                    byte[] derivedKey = encryptSessionKey(sessionKey.getBytes(), keyLen); //convert to session key
                    ByteStringBuilder nonce = new ByteStringBuilder();
                    // The nonce is sized by getAeadNonceLength, and decryptSecretData later splits
                    // exactly that many bytes off the front.
                    PgpUtils.writeScalar(nonce, PgpUtils.getAeadNonceLength(aeadAlgorithm));
                    byte[] encrypted = crypt(derivedKey, nonce.getBytes(), privateKey.getBytes(), false);
                    privateKey.clear();
                    privateKey.append(nonce.getBytes(), nonce.length());
                    privateKey.append(encrypted, encrypted.length);
                }
                else {
                    // Despite its name, salt receives the cipher key here, derived through the S2K
                    // specifier for usages 254 and 255.
                    ByteStringBuilder salt = new ByteStringBuilder();
                    if(getS2kUsage() == 254 || getS2kUsage() == 255) {
                        getS2k().deriveKey(salt, passphrase, PgpUtils.getCipherKeyBits(getSymmetricAlgorithm()));
                    }
                    else {
                        // key is the digest of the passphrase
                        ByteStringBuilder b1 = new ByteStringBuilder();
                        PgpUtils.writeStringBytes(b1, passphrase);
                        CryptoFacade ctx = PgpUtils.createDigest(1);
                        PgpUtils.finishContext(ctx, b1.getBytes(), b1.length());
                        PgpUtils.writeContextDigest(ctx, salt);
                    }

                    ByteStringBuilder iv = new ByteStringBuilder();
                    // The IV size is the block size in bits divided by 8, so 128 bits gives 16
                    // bytes. It is stored ahead of the ciphertext so it can be read back from the
                    // front.
                    PgpUtils.writeScalar(iv, PgpUtils.getSymmetricBlockSize(getSymmetricAlgorithm()) / 8); //length of BlockSize
                    CryptoFacade enc = PgpUtils.createSymmetricCipher(getSymmetricAlgorithm(), salt.getBytes(), iv.getBytes(), false, 4, 1);
                    PacketBuffer encrypted = new PacketBuffer();
                    encrypted.setBytes(enc.encrypt(privateKey.getBytes(), 0, privateKey.length(), true));
                    privateKey.clear();
                    privateKey.append(iv.getBytes(), iv.length());
                    privateKey.append(encrypted.getBytes(), encrypted.length());
                }
            }
            // encryptedData is replaced only once the full result is built, so an exception above
            // leaves the earlier protected bytes in place.
            encryptedData.set(privateKey.getBytes(), privateKey.length());
            markModified();
        }
        catch(Exception ex)
        {
            // Every failure inside the try, including the 109 for an unknown algorithm, is
            // rethrown as error 123 with the cause's description.
            throw new ProviderException(ex, 123, PgpUtils.formatErrorMessage(123, ProviderException.describe(ex)));
        }
    }

    /**
     * Ensure secret-key is unlocked.
     * @param passphrase passphrase
     */
    public void decryptSecretData(String passphrase)
    {
        // Versions other than 3, 4 and 6 are rejected with error 108 before anything is read.
        checkSecretKeyVersion(getVersion());
        
        // an external protected key supplies the key material
        if(hasExternalDecrypter()) {
            // With an external protected key, the passphrase unlocks that key instead and
            // encryptedData is not consulted. reencrypt is false, so nothing is protected again.
            loadSecretKey(passphrase, false);
            return;
        }
        
        int usage = getS2kUsage();
        S2KSpecifier spec = getS2k();
        
        // nothing to decrypt when the S2K specifier carries no secret
        if(usage == 255 || usage == 254) {
            if(spec.isGnuDummy())
                return;
        }
        
        // This check comes after the dummy case, so a stub key without data returns quietly
        // instead of failing with 508.
        if(encryptedData.length() <= 0)
            throw new ProviderException(508, "No secret key data.");

        // Only usage 0 may proceed without a passphrase.
        if(PgpUtils.isNullOrEmpty(passphrase) && usage != 0)
            throw new ProviderException(122, PgpUtils.getErrorMessage(122));
       
        // Version 3 keys go through encryptVersion3Data, which decrypts the per-value layout and
        // fills d, p, q and u.
        if(getVersion() == 3) {
            encryptVersion3Data(passphrase);
            return;
        }
        
        PacketBuffer privateKey = new PacketBuffer();
        try{
            
            // For AEAD, the first getAeadNonceLength bytes of encryptedData are the nonce and the
            // rest is passed as ciphertext, mirroring what encryptSecretData writes. The key again
            // goes through encryptSessionKey, so both directions use the same derived key.
            if(usage == 253) {
                int keyLen = PgpUtils.getCipherKeyBits(symmetricAlgorithm);
                ByteStringBuilder sessionKey = new ByteStringBuilder();
                spec.deriveKey(sessionKey, passphrase, keyLen);
                byte[] derivedKey = encryptSessionKey(sessionKey.getBytes(), keyLen); //convert to session key
                int ivLen = PgpUtils.getAeadNonceLength(aeadAlgorithm);
                byte[] keyData = crypt(derivedKey, StringUtil.copyRange(encryptedData.getBytes(), 0, ivLen), encryptedData.tail(ivLen), true);
                privateKey.set(keyData, keyData.length);
            }
            else
            {
                // Every other usage, 0 included, is handed to ProtectedKey.decryptProtectedData,
                // which writes the plaintext into privateKey.
                ProtectedKey.decryptProtectedData(getVersion(), getSymmetricAlgorithm(), usage, passphrase, spec, encryptedData.getBytes(), encryptedData.length(), privateKey);
            }
            
            // The plaintext is read back as MPIs in the same order encryptSecretData wrote them.
            PgpPacket reader = new PgpPacket();
            reader.load(privateKey.getBytes(), privateKey.length());

            switch (getAlgorithm())
            {
                case 1:
                case 2:
                case 3: {
                    // Clearing first keeps earlier values from mixing with new ones; a buffer
                    // cleared before a failing read stays empty.
                    rsaD.clear();
                    mpiP.clear();
                    mpiQ.clear();
                    rsaU.clear();
                    reader.readMpi(rsaD);
                    reader.readMpi(mpiP);
                    reader.readMpi(mpiQ);
                    reader.readMpi(rsaU);
                    break;
                }
                case 16:
                case 17: 
                    elgamalX.clear();
                    reader.readMpi(elgamalX);
                    break;
                case 18:
                case 19: 
                case 22:
                    eccSecret.clear();
                    reader.readMpi(eccSecret);
                    break;
                case 25:
                case 26:
                case 27:
                case 28: 
                    // These ids take the whole plaintext as the raw secret, matching the
                    // unprefixed form written for them.
                    eccSecret.set(privateKey.getBytes(), privateKey.length());
                    break;
                default: {
                    PacketBuffer sbuf = new PacketBuffer();
                    sbuf.setText("Unsupport public-key algorithms: ");
                    sbuf.appendText(PgpUtils.getPublicKeyAlgorithmName(getAlgorithm()));
                    throw new ProviderException(109, sbuf.text());
                }
            }
        }
        catch(Exception ex){
            // Every failure here becomes error 122, including the 109 thrown by the default case.
            throw new ProviderException(ex, 122, PgpUtils.getErrorMessage(122));
        }
    }
    
    /**
     * Attaches an external protected key given in its string form.
     * @param passphrase protected key text
     */
    public void setPassphrase(String passphrase)
    {
        // This replaces any earlier external key. From then on, decryptSecretData unlocks through
        // it and encodeBody accepts an empty encryptedData.
        decrypter = new ProtectedKey();
        decrypter.loadFromString(passphrase);
        invalidate();
    }
    
    /**
     * Decrypts a version-3 RSA secret part laid out as an IV, four encrypted values and a 2-byte
     * checksum over the plaintext MPIs, then stores the results in rsaD, mpiP, mpiQ and rsaU.
     */
    private void encryptVersion3Data(String passphrase)
    {
        if(getAlgorithm() != 1)
            throw new ProviderException(109, "Version 3 key packet only support RSA public-key algorithm.");

        try{
            PacketBuffer iv = new PacketBuffer();
            PacketBuffer cipherData3 = new PacketBuffer();
            PacketBuffer checksum = new PacketBuffer();
           
            // Layout split example: with a 64-bit block the IV is the first 8 bytes. For 300 bytes
            // of encryptedData, the value section is 300 − 8 − 2 = 290 bytes and the checksum is
            // the last 2.
            int blockBits = PgpUtils.getSymmetricBlockSize(getSymmetricAlgorithm());
            iv.set(encryptedData.getBytes(), blockBits / 8);
            cipherData3.set(encryptedData.tail(iv.length()), encryptedData.length() - iv.length() - 2);
            checksum.set(encryptedData.tail(iv.length() + cipherData3.length()), 2);

            PgpPacket plain = new PgpPacket();
            plain.load(cipherData3.getBytes(), cipherData3.length());
            PacketBuffer k1 = new PacketBuffer();
            PacketBuffer k2 = new PacketBuffer();
            PacketBuffer k3 = new PacketBuffer();
            PacketBuffer k4 = new PacketBuffer();
            PacketBuffer tmp = new PacketBuffer();
            
            // The four values are read in the order d, p, q, u, each still in encrypted form.
            plain.readMpiValue(k1, false);
            plain.readMpiValue(k2, false);
            plain.readMpiValue(k3, false);
            plain.readMpiValue(k4, false);

            // b1 receives the cipher key, the digest (context id 1) of the passphrase bytes in b2;
            // encryptVersion3Key derives it the same way.
            ByteStringBuilder b1 = new ByteStringBuilder();
            ByteStringBuilder b2 = new ByteStringBuilder();
            PgpUtils.writeStringBytes(b2, passphrase);
            CryptoFacade ctx = PgpUtils.createDigest(1);
            PgpUtils.finishContext(ctx, b2.getBytes(), b2.length());
            PgpUtils.writeContextDigest(ctx, b1);

            // each value is chained: the next IV is the last block of the previous ciphertext
            CryptoFacade enc1 = PgpUtils.createSymmetricCipher(getSymmetricAlgorithm(), b1.getBytes(), iv.getBytes(), true, 4, 1);
            tmp.clear();
            tmp.setBytes(enc1.decrypt(k1.getBytes(), 0, k1.length(), true));
            // The next IV is cut from k1 before k1 is replaced by its plaintext; taken after the
            // assign, it would chain from plaintext and p, q and u would decrypt wrongly.
            iv.set(k1.tail(k1.length() - iv.length()), iv.length());
            k1.assign(tmp);

            CryptoFacade enc2 = PgpUtils.createSymmetricCipher(getSymmetricAlgorithm(), b1.getBytes(), iv.getBytes(), true, 4, 1);
            tmp.clear();
            tmp.setBytes(enc2.decrypt(k2.getBytes(), 0, k2.length(), true));
            iv.set(k2.tail(k2.length() - iv.length()), iv.length());
            k2.assign(tmp);

            CryptoFacade enc3 = PgpUtils.createSymmetricCipher(getSymmetricAlgorithm(), b1.getBytes(), iv.getBytes(), true, 4, 1);
            tmp.clear();
            tmp.setBytes(enc3.decrypt(k3.getBytes(), 0, k3.length(), true));
            iv.set(k3.tail(k3.length() - iv.length()), iv.length());
            k3.assign(tmp);

            CryptoFacade enc4 = PgpUtils.createSymmetricCipher(getSymmetricAlgorithm(), b1.getBytes(), iv.getBytes(), true, 4, 1);
            tmp.clear();
            tmp.setBytes(enc4.decrypt(k4.getBytes(), 0, k4.length(), true));
            k4.assign(tmp);

            // The decrypted values are written back as MPIs so the checksum is computed over the
            // same bytes it was built from at encryption time.
            cipherData3.clear();
            writeMpi(cipherData3, k1.getBytes(), k1.length());
            writeMpi(cipherData3, k2.getBytes(), k2.length());
            writeMpi(cipherData3, k3.getBytes(), k3.length());
            writeMpi(cipherData3, k4.getBytes(), k4.length());
            
            PacketBuffer checksum2 = new PacketBuffer();
            PgpUtils.appendChecksum16(cipherData3.getBytes(), cipherData3.length(), checksum2);
            if(!checksum.matchesBytes(checksum2.getBytes(), checksum2.length())) {

                // checksum mismatch: keep d only if it still passes an RSA round trip,
                // and drop p, q and u
                if(k1.length() % 8 != 0 && isValidRsaKey(k1.getBytes())) {
                    k2.clear();
                    k3.clear();
                    k4.clear();
                }
                else
                    throw new ProviderException(122, PgpUtils.getErrorMessage(122));
            }
            // The fields are assigned only after the checksum step, so a thrown 122 leaves the
            // earlier secret fields unchanged.
            mpiP.assign(k2);
            mpiQ.assign(k3);
            rsaU.assign(k4);
            rsaD.assign(k1);
        }
        catch(Exception ex){
            throw new ProviderException(ex, 122, PgpUtils.getErrorMessage(122));
        }
    }
    
    /**
     * Unlocks the external key with password and copies its material in through setKeyObject; RSA
     * and DSA parts are first checked by KeyDataValidator. An unknown key type sets nothing. With
     * reencrypt true, the result is protected again under the same password.
     */
    private void loadSecretKey(String password, boolean reencrypt)
    {
        decrypter.unprotect(password);
        int keyType = decrypter.getKeyType();
        
        if(keyType == 1)
        {
            RsaKeyData rsaKey = new RsaKeyData();  
            decrypter.setRsaKey(rsaKey);
            KeyDataValidator.validateRsa(rsaKey);
            setKeyObject(1, rsaKey);
        }
        else if(keyType == 2)
        {
            DsaKeyData dsaKey = new DsaKeyData();  
            decrypter.setDsaKey(dsaKey);
            KeyDataValidator.validateDsa(dsaKey);
            setKeyObject(17, dsaKey);
        }
        else if(keyType == 3)
        {
            // An EC key can carry several ids, so the packet's own algorithm is reused instead of
            // a fixed one.
            int alg = getAlgorithm();
            EcKeyParams ecKey = new EcKeyParams();
            decrypter.setEccKey(ecKey);
            setKeyObject(alg, ecKey);
        }
        else if(keyType == 4)
        {
            //throw error for FIPS mode
            if (CryptoConfigBase.fipsCompliantApi)
                throw new ProviderException(109, "ElGamal is not a FIPS compliant algorithm.");
            ElGamalKeyData elgKey = new ElGamalKeyData();
            decrypter.setElgKey(elgKey);
            setKeyObject(16, elgKey);
        }
        if(reencrypt)
            encryptSecretData(password);
    }
    
    /**
     * Checks a candidate d by encrypting a fixed text with the packet's e and n, decrypting it
     * with d and comparing the result to the original. A ProtocolException counts as invalid;
     * other exceptions reach the caller's catch, which reports 122.
     */
    private boolean isValidRsaKey(byte[] privateExponent)
    {
        try {
            CryptoFacade f = new CryptoFacade();
            RsaKeyData rsaKey = new RsaKeyData();
            rsaKey.privateExponent = privateExponent;
            rsaKey.publicExponent = getMpiE();
            rsaKey.modulus = getMpiN();
            f.initRsa(rsaKey);
            PacketBuffer b = new PacketBuffer();
            b.setText("Hello Kitty");
            return b.equalsBytes(f.rsaDecrypt(f.rsaEncrypt(b.getBytes())));
        }
        catch(ProtocolException ex) {
            return false;
        }
    }
    
    /**
     * Version-3 protection: d, p, q and u are encrypted one by one with the passphrase digest as
     * key, each using the last ciphertext block of the previous value as its IV.
     */
    private void encryptVersion3Key(String passphrase)
    {
        if(getAlgorithm() != 1)
            throw new ProviderException(109, "Version 3 key packet only support RSA public-key algorithm.");

        // Setting the usage to the symmetric id makes encodeBody write that id as the usage octet,
        // which parseBody reads back as symmetricAlgorithm = usage.
        setS2kUsage(getSymmetricAlgorithm());

        try{
            
            ByteStringBuilder b1 = new ByteStringBuilder();
            ByteStringBuilder b2 = new ByteStringBuilder();
            PgpUtils.writeStringBytes(b2, passphrase);
            CryptoFacade ctx = PgpUtils.createDigest(1);
            PgpUtils.finishContext(ctx, b2.getBytes(), b2.length());
            PgpUtils.writeContextDigest(ctx, b1);
            
            PacketBuffer iv = new PacketBuffer();
            PacketBuffer b3 = new PacketBuffer();
            
            // iv is one cipher block in bytes and is stored at the front of encryptedData for the
            // reader.
            PgpUtils.appendScalar(iv, PgpUtils.getSymmetricBlockSize(getSymmetricAlgorithm()) / 8);
            
            //encrypt m1
            CryptoFacade enc = PgpUtils.createSymmetricCipher(getSymmetricAlgorithm(), b1.getBytes(), iv.getBytes(), false, 4, 1);   
            PacketBuffer t = new PacketBuffer();
            t.setBytes(enc.encrypt(getRsaDBytes(), 0, getRsaDLength(), true));
            // b3 takes the last iv.length() bytes of t as the next IV. With an 8-byte block and 64
            // bytes of ciphertext, those are bytes 56–63.
            b3.set(t.tail(t.length() - iv.length()), iv.length());
            
            //encrypt m2
            PacketBuffer t1 = new PacketBuffer();
            enc = PgpUtils.createSymmetricCipher(getSymmetricAlgorithm(), b1.getBytes(), b3.getBytes(), false, 4, 1);
            t1.setBytes(enc.encrypt(getMpiP(), 0, getMpiPLength(), true));
            b3.set(t1.tail(t1.length() - iv.length()), iv.length());
            
            //encrypt m3
            PacketBuffer t2 = new PacketBuffer();
            enc = PgpUtils.createSymmetricCipher(getSymmetricAlgorithm(), b1.getBytes(), b3.getBytes(), false, 4, 1);
            t2.setBytes(enc.encrypt(getMpiQ(), 0, getMpiQLength(), true));
            b3.set(t2.tail(t2.length() - iv.length()), iv.length());
            
            //encrypt m4
            PacketBuffer t3 = new PacketBuffer();
            enc = PgpUtils.createSymmetricCipher(getSymmetricAlgorithm(), b1.getBytes(), b3.getBytes(), false, 4, 1);
            t3.setBytes(enc.encrypt(getRsaUBytes(), 0, getRsaULength(), true));
            
            // Each ciphertext follows the bit length of its plaintext value, which is appended
            // without encryption. The trailing checksum covers the plaintext MPIs, matching what
            // encryptVersion3Data verifies.
            encryptedData.clear();
            encryptedData.append(iv.getBytes(), iv.length());
            writeBitLength(encryptedData, getRsaDBytes(), getRsaDLength());
            encryptedData.append(t.getBytes(), t.length());
            writeBitLength(encryptedData, getMpiP(), getMpiPLength());
            encryptedData.append(t1.getBytes(), t1.length());
            writeBitLength(encryptedData, getMpiQ(), getMpiQLength());
            encryptedData.append(t2.getBytes(), t2.length());
            writeBitLength(encryptedData, getRsaUBytes(), getRsaULength());
            encryptedData.append(t3.getBytes(), t3.length());
            
            PacketBuffer checksum = new PacketBuffer();
            writeMpi(checksum, getRsaDBytes(), getRsaDLength());
            writeMpi(checksum, getMpiP(), getMpiPLength());
            writeMpi(checksum, getMpiQ(), getMpiQLength());
            writeMpi(checksum, getRsaUBytes(), getRsaULength());

            PgpUtils.appendChecksum16(checksum.getBytes(), checksum.length(), encryptedData);
            markModified();
        }
        catch(Exception ex){
            throw new ProviderException(ex, 123, PgpUtils.getErrorMessage(123));
        }
    }

    private void checkSecretKeyVersion(final int version)
    {
        if(version != 3 && version != 4 && version != 6) {
            PacketBuffer dump = new PacketBuffer();
            dump.setText("Do not support version ");
            dump.appendInt(version);
            dump.appendText(" secret key or secret-subkey packet");
            throw new ProviderException(108, dump.text());
        }
    }
    
    // p < q
    private boolean isMpiOrderValid()
    {
        // Both values are read as unsigned big-endian integers (signum 1), so a leading byte ≥
        // 0x80 does not make them negative. Equal values give false.
        BigInteger p = new BigInteger(1, mpiP.getBytes());
        BigInteger q = new BigInteger(1, mpiQ.getBytes());
        return p.compareTo(q) < 0;
    }

    /**
     * Writes src⁻¹ mod generator, MPI-encoded, into dest. BigInteger.modInverse throws
     * ArithmeticException when no inverse exists or the modulus is not positive.
     */
    private void computeInverse(final PacketBuffer src, final PacketBuffer generator, final PacketBuffer dest)
    {
        byte[] inverse = PgpUtils.encodeMpi(new BigInteger(1, src.getBytes()).modInverse(new BigInteger(1, generator.getBytes())));
        dest.setBytes(inverse);
    }
    
    private byte[] encryptSessionKey(final byte[] sessionKey, final int length) throws Exception
    {
        // The four associated-data bytes are 0xC0 | tag (0xC5 for tag 5, 0xC7 for tag 7), then
        // version, symmetric id and AEAD id, so the derived key depends on these packet fields.
        byte[] aad = new byte[4];
        aad[0] = (byte)(0xC0 | getTag());
        aad[1] = (byte)getVersion();
        aad[2] = (byte)getSymmetricAlgorithm();
        aad[3] = (byte)aeadAlgorithm;
        
        // (length + 7) / 8 converts bits to whole bytes, so 256 gives 32 and 129 gives 17.
        return PgpUtils.deriveKey(3, aad, CryptoConfigBase.EMPTY_BYTES, sessionKey, (length + 7) / 8);
    }
    
    private byte[] crypt(final byte[] key, final byte[] iv, final byte[] data, boolean decrypt)  throws Exception
    {
        PacketBuffer buf = new PacketBuffer();
        // The AEAD associated data is 0xC0 | tag followed by the encoded public body, which ties
        // the ciphertext to those bytes.
        buf.appendByte((byte)(0xC0 | getTag()));
        super.encodeBody(buf);

        CryptoFacade ctx = PgpUtils.createAeadCipher(symmetricAlgorithm, aeadAlgorithm, key, iv, buf.getBytes(), PgpUtils.getAeadTagLength(aeadAlgorithm), decrypt);
        return decrypt ? ctx.aeadDecrypt(data, 0, data.length, true) : ctx.aeadEncrypt(data, 0, data.length, true);
    }
    
    /**
     * Writes the public body, then the secret part. That part is the usage octet, or the bare
     * symmetric id for other usages. For 253/254/255 it is followed by the symmetric id, the AEAD
     * id for 253, the S2K specifier and finally encryptedData. Version 6 adds a count octet and,
     * for 253/254, an S2K length octet, both written as zero and patched later.
     */
    @Override
    protected void encodeBody(PacketBuffer out) throws ProviderException
    {
        // public key
        super.encodeBody(out);
        
        // encoded length
        encodedLength = out.length();
        
        // octetLen stays 0 unless a v6 count octet is written; it then holds the output length
        // just past that octet.
        int octetLen = 0;
        
        // string-to-key usage
        if(s2kUsage == 0)
            writeUnsigned(out, s2kUsage, 1);
        else if(s2kUsage != 254 && s2kUsage != 255 && s2kUsage != 253)
            writeUnsigned(out, symmetricAlgorithm, 1);
        else {
            writeUnsigned(out, s2kUsage, 1);
            if(getVersion() == 6) {
                writeUnsigned(out, 0, 1);
                octetLen = out.length();
            }
            
            writeUnsigned(out, symmetricAlgorithm, 1);

            if(s2kUsage == 253)
                writeUnsigned(out, aeadAlgorithm, 1);
            
            // len is the position of the v6 S2K length placeholder; 0 means none, since the public
            // body comes first and a real position is never 0.
            int len = 0;
            if(getVersion() == 6 && (s2kUsage == 254 || s2kUsage == 253)) {
                len = out.length();
                writeUnsigned(out, 0, 1);
            }
            writeWith(out, s2k);
            
            // The placeholder is patched with the byte count writeWith added. With an 11-byte
            // specifier, out.length() = len + 1 + 11, giving 11.
            if(len > 0)
                writeUnsignedAt(out, len, out.length() - len - 1, 1); //s2k length
        }
        
        // An attached external key lets the packet encode with no protected bytes of its own;
        // otherwise empty data fails with 113.
        if(encryptedData.length() <= 0 && !hasExternalDecrypter())
            throw new ProviderException(113, PgpUtils.getErrorMessage(113));
        
        out.append(encryptedData.getBytes(), encryptedData.length());
        
        if(octetLen > 0) {
            // v6 count octet: the S2K parameter fields after it, up to and including the IV that
            // leads the encrypted data (AEAD nonce for 253, cipher block for 254/255).
            int ivLen = s2kUsage == 253 ? PgpUtils.getAeadNonceLength(aeadAlgorithm) : PgpUtils.getSymmetricBlockSize(symmetricAlgorithm) / 8;
            // Example for v6, usage 254, 128-bit block. After the count octet come the symmetric
            // id (1), the S2K length (1) and an 11-byte specifier, so out.length() −
            // encryptedData.length() − octetLen is 13. Adding min(16, data length) = 16 gives 29.
            // The min keeps the count within the bytes actually written.
            writeUnsignedAt(out, octetLen - 1, out.length() - encryptedData.length() - octetLen + Math.min(ivLen, encryptedData.length()), 1);
        }
    }
    
    @Override
    protected void parseBody() throws ProviderException
    {
        // After the public part, encodedLength becomes the offset where the secret part begins.
        super.parseBody();
        encodedLength = getOffset();
        s2kUsage = readUnsigned(1);
        // The v6 count octet is read and dropped for any nonzero usage; its value is not checked.
        if(this.version == 6 && s2kUsage != 0)
            readUnsigned(1); //v6 count octet, skipped

        if(s2kUsage == 0) //Unencrypted
            symmetricAlgorithm = 0;
        else if(s2kUsage != 254 && s2kUsage != 255 && s2kUsage != 253) { 
            // any other usage value is the symmetric algorithm itself
            symmetricAlgorithm = s2kUsage;
        }
        else //253, 254, 255
        {  
            symmetricAlgorithm = readUnsigned(1);

            if(s2kUsage == 253)
                aeadAlgorithm = readUnsigned(1);
            // The v6 S2K length octet is read but unused; readWith consumes the specifier by its
            // own format.
            if(this.version == 6 && (s2kUsage == 254 || s2kUsage == 253))
            {
                readUnsigned(1);
            }
            readWith(s2k);
        }

        // Clearing makes a re-parse replace earlier encrypted bytes rather than append to them;
        // decrypted secret fields are not reset here.
        encryptedData.clear();
        readBytesInto(encryptedData, -1);
    }

    private boolean hasExternalDecrypter() 
    {
        return decrypter != null;
    }
    
    /**
     * get packet info in terms of strings
     */
    @Override
    public String toString()
    {
        // The return value of super.toString() is discarded; the result is this.text after the
        // lines below are appended.
        super.toString();
        this.text.appendText("\r\n\tS2K Usage: ");
        // Reading the usage through the getter triggers decoding first.
        int usage = getS2kUsage();
        this.text.appendInt(usage);
        if(usage == 0)
            this.text.appendText(" (Unencrypted)");
        else if(usage == 254)
            this.text.appendText(" (SHA1)");
        else if(usage == 255)
            this.text.appendText(" (Checksum)");
        else if(usage == 253)
            this.text.appendText(" (AEAD)");
        
        this.text.appendText("\r\n\tSecret-Key Encryption: ");
        if(usage == 0)
            this.text.appendText("Unencrypted");
        else if(usage == 254 || usage == 255 || usage == 253) {
            this.text.appendText("\r\n\t\tSymmetric Alg: ");
            this.text.appendText(PgpUtils.getSymmetricAlgorithmName(getSymmetricAlgorithm()));
            if(usage == 253) {
                this.text.appendText("\r\n\t\tAEAD Alg: ");
                this.text.appendText(PgpUtils.getAeadModeName(aeadAlgorithm));
            }
            this.text.appendText("\r\n\t\tS2K: ");
            this.text.appendText(s2k.toString());
        }
        else {
            this.text.appendText("\r\n\t\tSymmetric Alg: ");
            this.text.appendText(PgpUtils.getSymmetricAlgorithmName(getSymmetricAlgorithm()));
        }
        
        // Until a secret value is decrypted, only the protected length is shown; afterwards the
        // plaintext values are printed in hex.
        if(getRsaDLength() <= 0 && getElgamalXLength() <= 0 && getEccSecretLength() <= 0)
        {
            this.text.appendText("\r\n\t[Encrypted Data] len: ");
            this.text.appendInt(encryptedData.length());
        }
        else
        {
            switch (getAlgorithm())
            {
            case 1:
            case 2:
            case 3: 
                this.text.appendText("\r\n\td: ");
                PgpUtils.appendFingerprintHex(getRsaDBytes(), getRsaDLength(), this.text);
                this.text.appendText("\r\n\tp: ");
                PgpUtils.appendFingerprintHex(getMpiP(), getMpiPLength(), this.text);
                this.text.appendText("\r\n\tq: ");
                PgpUtils.appendFingerprintHex(getMpiQ(), getMpiQLength(), this.text);
                this.text.appendText("\r\n\tu: ");
                PgpUtils.appendFingerprintHex(getRsaUBytes(), getRsaULength(), this.text);
                break;
            case 16:
            case 17: 
                this.text.appendText("\r\n\tx: ");
                PgpUtils.appendFingerprintHex(getElgamalXBytes(), getElgamalXLength(), this.text);
                break;
            case 18:
            case 19: 
            case 22:
            case 25:
            case 26:
            case 27:
            case 28:
                this.text.appendText("\r\n\tsk: ");
                PgpUtils.appendFingerprintHex(getEccSecretBytes(), getEccSecretLength(), this.text);
                break;
            default: 
                this.text.appendText("\r\n\tUnsupported public-key algorithm");
                break;
            }  
        }
        return this.text.text();
    }

    /**
     * copy the content of <paramref name="other" /> into current instance
     * @param other {@code PublicKeyPacket} or {@code SecretKeyPacket}
     */
    @Override
    public void copyFromSubclass(final PublicKeyPacket other)
    {
        // The public part is copied by the superclass. Secret fields are copied only when other
        // carries tag 5 or 7; otherwise this packet's secret fields stay as they were.
        super.copyFromSubclass(other);
        if(other.getTag() == 7 || other.getTag() == 5)
        {
            SecretKeyPacket secret = (SecretKeyPacket)other;
            s2kUsage = secret.s2kUsage;
            symmetricAlgorithm = secret.symmetricAlgorithm;
            aeadAlgorithm = secret.aeadAlgorithm;
            s2k.copyFrom(secret.s2k);
            encryptedData.assign(secret.encryptedData);
            rsaD.assign(secret.rsaD);
            rsaU.assign(secret.rsaU);
            elgamalX.assign(secret.elgamalX);
            eccSecret.assign(secret.eccSecret);
            
            encodedLength = secret.encodedLength;
            
            // A new ProtectedKey instance is made, so the two packets never share one decrypter
            // object.
            if(secret.decrypter != null) {
                decrypter = new ProtectedKey();
                decrypter.copyFrom(secret.decrypter);
            }
            else
                decrypter = null;
        }
    }
}
