/*
 * Represents one PGP key as an optional secret ring and an optional public ring, matched by user
 * id in a keyring loaded from strings or byte arrays. Most getters and writers return a default
 * for an empty key and otherwise read through selectKey. A secret key can be left pending after
 * setSecretKeyPath; the first getSecretKey call then loads it through the public ring. encrypt and
 * certify first get a passphrase through writeSecretKey, from the signer handler if one is set and
 * from the comment otherwise.
 */
package SelveVik;

import java.util.Vector;

public class PgpKey2 extends BaseObject
{

    /**
     * Either ring may be null. isEmpty is true only when both are null, and it runs any pending
     * secret load first.
     */
    private KeyRing publicKey;
    private KeyRing secretKey;
    /**
     * Null until createKeyRing runs; while it is null, findKeyByUserId and addToKeyRing throw
     * error 508.
     */
    private KeyringManager keyRing;
    /**
     * Returned by getComment, and also used as the passphrase when no signer is set.
     */
    private PacketBuffer comment;
    private ParseListener callback;
    private AbstractHandler signer;
    /**
     * The user id last loaded or selected; getKeyIdFor returns it for mode 99.
     */
    private PacketBuffer userIdBuf;
    private PacketBuffer armorBuf;
    /**
     * Holds the folder set by setSecretKeyPath; copyFrom replaces it with the matched key's
     * folder.
     */
    private PacketBuffer trustBuf;
    /**
     * 0 means no folder is set. Other values come from setSecretKeyPath and loadSecret, and
     * copyFrom takes the value from the matched key.
     */
    private int state;

    public PgpKey2()
    {
        comment = new PacketBuffer();
        publicKey = null;
        secretKey = null;
        keyRing = null;
        callback = null;
        signer = null;
        userIdBuf = new PacketBuffer();
        armorBuf = new PacketBuffer();
        trustBuf = new PacketBuffer();
        state = 0;
    }

    public PgpKey2(String s)
    {
        // Passes "*" as the user id selector when none is given.
        this(s, "*");
    }

    public PgpKey2(String s, String s1)
    {
        comment = new PacketBuffer();
        publicKey = null;
        secretKey = null;
        keyRing = null;
        callback = null;
        signer = null;
        userIdBuf = new PacketBuffer();
        armorBuf = new PacketBuffer();
        trustBuf = new PacketBuffer();
        state = 0;
        // s is the only keyring argument given, with null for the other two. If no key matches s1,
        // the constructor throws error 114.
        loadKeyRing(s, null, null, s1);
    }

    public PgpKey2(byte abyte0[], byte abyte1[], String s)
    {
        int i = 0;
        comment = new PacketBuffer();
        publicKey = null;
        secretKey = null;
        keyRing = null;
        callback = null;
        signer = null;
        userIdBuf = new PacketBuffer();
        armorBuf = new PacketBuffer();
        trustBuf = new PacketBuffer();
        state = 0;
        int j;
        // A null array is paired with length 0, so the loader always gets a consistent array and
        // length.
        if(abyte0 != null)
            j = abyte0.length;
        else
            j = 0;
        if(abyte1 != null)
            i = abyte1.length;
        loadKeyRing(abyte0, j, abyte1, i, s);
    }

    /**
     * Replaces any earlier keyring, loads it, then copies the rings, state and folder of the key
     * matching s3. If nothing matches it throws 114 and the previous rings stay in place, although
     * userIdBuf already holds s3.
     */
    public void loadKeyRing(String s, String s1, String s2, String s3)
    {
        userIdBuf.setText(s3);
        createKeyRing();
        addToKeyRing(s, s1, s2);
        PgpKey2 pgpkey = findKeyByUserId(s3);
        if(pgpkey == null)
        {
            throw new ProtocolException(114, PgpUtils.getErrorMessage(114));
        } else
        {
            copyFrom(pgpkey);
            return;
        }
    }

    /**
     * Same steps as the string form, but loads from byte arrays with explicit lengths.
     */
    public void loadKeyRing(byte abyte0[], int i, byte abyte1[], int j, String s)
    {
        userIdBuf.setText(s);
        createKeyRing();
        addToKeyRing(abyte0, i, abyte1, j);
        PgpKey2 pgpkey = findKeyByUserId(s);
        if(pgpkey == null)
        {
            throw new ProtocolException(114, PgpUtils.getErrorMessage(114));
        } else
        {
            copyFrom(pgpkey);
            return;
        }
    }

    public String getUserId()
    {
        return userIdBuf.getText();
    }

    public void writePublicKey(PacketBuffer textbuffer)
    {
        if(isEmpty())
        {
            return;
        } else
        {
            KeyRing keyring = selectKey(true);
            keyring.writeKey(textbuffer);
            return;
        }
    }

    public void writeArmored(PacketBuffer textbuffer)
    {
        if(isEmpty())
            return;
        // Writes to a scratch buffer so that trimBuffer, given the ring's version, changes only
        // this key's text and not what the caller's buffer already holds.
        PacketBuffer textbuffer1 = new PacketBuffer();
        KeyRing keyring = selectKey(true);
        keyring.writeSubkeyKey(textbuffer1, true);
        PgpUtils.trimBuffer(textbuffer1, keyring.getVersion());
        textbuffer.appendChars(textbuffer1.getText(), textbuffer1.length());
    }

    public String getComment()
    {
        return comment.getText();
    }

    public void setComment(String s)
    {
        comment.setText(s);
    }

    public String getFingerprint()
    {
        if(isEmpty())
            return "";
        else
            return selectKey(true).getAlgorithmName();
    }

    public int getAlgorithm()
    {
        if(isEmpty())
            return 0;
        else
            return selectKey(true).getKeySize();
    }

    public boolean hasSecretKey()
    {
        return getSecretKey() != null;
    }

    public boolean hasPublicKey()
    {
        return publicKey != null;
    }

    /**
     * An empty key reports 4, while the other numeric getters report 0.
     */
    public int getKeyStrength()
    {
        if(isEmpty())
            return 4;
        else
            return selectKey(true).getVersion();
    }

    public int getEncryptionFlags()
    {
        if(isEmpty())
            return 0;
        else
            return selectKey(true).getKeyFlags(false);
    }

    /**
     * Unlike the getters above, this one prefers the public ring (selectKey(false)).
     */
    public int getKeyVersion()
    {
        if(isEmpty())
            return 0;
        else
            return selectKey(false).getKeyUsage();
    }

    public void writeTrust(PacketBuffer textbuffer)
    {
        if(isEmpty())
        {
            return;
        } else
        {
            KeyRing keyring = selectKey(true);
            keyring.writeUserIdNames(textbuffer);
            return;
        }
    }

    public void selectUserId(String s)
    {
        selectUser(s);
    }

    /**
     * This writer and the next three skip the isEmpty check, so on an empty key selectKey throws
     * error 508.
     */
    public void writeRevocations(PacketBuffer textbuffer)
    {
        KeyRing keyring = selectKey(true);
        keyring.writeEncryptFlags(textbuffer);
    }

    public void writeSignatures(PacketBuffer textbuffer)
    {
        KeyRing keyring = selectKey(true);
        keyring.writeSignFlags(textbuffer);
    }

    public void writeCertifications(PacketBuffer textbuffer)
    {
        KeyRing keyring = selectKey(true);
        keyring.writeCertifyFlags(textbuffer);
    }

    public void writeAttributes(PacketBuffer textbuffer)
    {
        KeyRing keyring = selectKey(true);
        keyring.writeAuthFlags(textbuffer);
    }

    public String getArmoredKey()
    {
        PacketBuffer textbuffer = new PacketBuffer();
        writeKeyFile(textbuffer);
        return textbuffer.getText();
    }

    /**
     * Prefers the public ring; getArmoredKey collects this output into a new buffer.
     */
    public void writeKeyFile(PacketBuffer textbuffer)
    {
        if(isEmpty())
        {
            return;
        } else
        {
            KeyRing keyring = selectKey(false);
            keyring.writeSubkeyIds(textbuffer);
            return;
        }
    }

    public int getRevocationReasonCode()
    {
        if(isEmpty())
        {
            return 0;
        } else
        {
            KeyRing keyring = selectKey(false);
            return keyring.getActiveRevocationReasonCode();
        }
    }

    public String getArmoredSecret()
    {
        PacketBuffer textbuffer = new PacketBuffer();
        writeSecretFile(textbuffer);
        return textbuffer.getText();
    }

    public void writeSecretFile(PacketBuffer textbuffer)
    {
        if(isEmpty())
        {
            return;
        } else
        {
            KeyRing keyring = selectKey(false);
            keyring.writeFirstSubkeyId(textbuffer);
            return;
        }
    }

    public boolean isEmpty()
    {
        // getSecretKey runs loadSecret, so checking for emptiness can start the pending
        // private-key load.
        return getSecretKey() == null && publicKey == null;
    }

    public void signKey(byte byte0, OnePassSignaturePacket onepasssignaturepacket, int i, ByteStringBuilder bytestringbuilder)
    {
        // Each key operation calls checkLoaded first, which attaches the primary key on every ring
        // present.
        checkLoaded();
        if(!hasSecretKey())
        {
            throw new ProtocolException(114, "The secret key is not available in the current key.");
        } else
        {
            KeyRing keyring = getSecretKey();
            keyring.encryptSessionKey(byte0, onepasssignaturepacket, getKeyIdFor(i), i, bytestringbuilder);
            return;
        }
    }

    public void encrypt(CipherEngine cipherengine, byte byte0, ByteStringBuilder bytestringbuilder, SignaturePacket signaturepacket, int i, boolean flag)
    {
        checkLoaded();
        // A null engine returns before the secret-key check, so no error is raised.
        if(cipherengine == null)
            return;
        if(!hasSecretKey())
            throw new ProtocolException(114, "The secret key is not available in the current key.");
        PacketBuffer textbuffer = new PacketBuffer();
        // Sets the secret ring's password and returns the passphrase text that signWith receives.
        writeSecretKey(textbuffer);
        getSecretKey().signWith(cipherengine, byte0, bytestringbuilder, textbuffer.getText(), signaturepacket, getKeyIdFor(i), i, flag);
    }

    public boolean verify(SignaturePacket signaturepacket, String s, CipherEngine cipherengine)
    {
        checkLoaded();
        if(signaturepacket == null || cipherengine == null)
            return false;
        // If only a secret ring exists, ensurePublicKey builds the public ring from it. A null
        // packet or engine has already returned false.
        if(!hasPublicKey() && !hasSecretKey())
            throw new ProtocolException(114, "The public key is not available in the current key.");
        else
            return ensurePublicKey().verifySignature(signaturepacket, s, cipherengine);
    }

    /**
     * Returns null when no keyring is loaded, where findKeyByUserId would throw.
     */
    PgpKey2 findKey(String s)
    {
        if(keyRing == null)
            return null;
        else
            return findKeyByUserId(s);
    }

    /**
     * Same flow as encrypt: passphrase first, then decryptSecretKey on the secret ring.
     */
    void certify(PublicKeyEncryptedSessionKey publickeyencryptedsessionkey)
    {
        checkLoaded();
        if(publickeyencryptedsessionkey == null)
            return;
        if(!hasSecretKey())
            throw new ProtocolException(114, "The secret key is not available in the current key.");
        PacketBuffer textbuffer = new PacketBuffer();
        writeSecretKey(textbuffer);
        getSecretKey().decryptSecretKey(publickeyencryptedsessionkey, textbuffer.getText());
    }

    void certifyPublic(PublicKeyEncryptedSessionKey publickeyencryptedsessionkey, int i, int j)
    {
        checkLoaded();
        if(publickeyencryptedsessionkey == null)
        {
            return;
        } else
        {
            if(!hasPublicKey() && !hasSecretKey())
                throw new ProtocolException(114, "The public key is not available in the current key.");
            ensurePublicKey().exportSecretKey(publickeyencryptedsessionkey, getKeyIdFor(i), i, j);
            return;
        }
    }

    /**
     * Callers check hasSecretKey first, because getSecretKey() is dereferenced on both paths. The
     * passphrase goes both to the secret ring and to the given buffer.
     */
    void writeSecretKey(PacketBuffer textbuffer)
        throws ProtocolException
    {
        checkLoaded();
        // The comment seeds as[0]. The signer then gets the texts from writeTrust, writeArmored
        // trimmed by getKeyStrength, and writePublicKey.
        if(signer != null)
        {
            textbuffer.setText(getComment());
            String as[] = {
                textbuffer.getText()
            };
            PacketBuffer textbuffer1 = new PacketBuffer();
            PacketBuffer textbuffer2 = new PacketBuffer();
            PacketBuffer textbuffer3 = new PacketBuffer();
            writePublicKey(textbuffer3);
            writeTrust(textbuffer1);
            writeArmored(textbuffer2);
            PgpUtils.trimBuffer(textbuffer2, getKeyStrength());
            // the signer may replace the passphrase held in as[0]
            signer.onPassphraseRequest(textbuffer1.getText(), textbuffer2.getText(), textbuffer3.getText(), as);
            getSecretKey().setPassword(as[0]);
            textbuffer.setText(as[0]);
        } else
        {
            // Without a signer, the comment is used directly as the passphrase.
            getSecretKey().setPassword(getComment());
            textbuffer.setText(getComment());
        }
    }

    /**
     * Builds the public ring once from the secret ring and reuses it afterwards. Returns null when
     * neither ring exists.
     */
    KeyRing ensurePublicKey()
    {
        if(publicKey == null && hasSecretKey())
        {
            publicKey = new KeyRing();
            getSecretKey().copyTo(publicKey);
        }
        return publicKey;
    }

    void setPublicKey(KeyRing keyring)
    {
        publicKey = keyring;
    }

    /**
     * The GPG2 private key folder: a non-empty value marks the secret key as pending (state 1) for
     * loadSecret; empty clears it.
     */
    void setSecretKeyPath(String s)
    {
        trustBuf.setText(s);
        if(trustBuf.length() > 0)
            state = 1;
        else
            state = 0;
    }

    /**
     * Each access goes through loadSecret, so a pending folder is tried only once per
     * setSecretKeyPath; afterwards the state is 2, 4 or 8.
     */
    KeyRing getSecretKey()
    {
        loadSecret();
        return secretKey;
    }

    void setSecretKey(KeyRing keyring)
    {
        secretKey = keyring;
    }

    void setCallback(ParseListener parselistener)
    {
        callback = parselistener;
    }

    void setSigner(AbstractHandler abstracthandler)
    {
        signer = abstracthandler;
    }

    /**
     * Checks the secret ring and then the public ring. It reads the fields directly, so a pending
     * secret key is not loaded; the next method works the same way with hasUserId.
     */
    boolean hasUserIdPublic(String s)
    {
        if(secretKey != null && secretKey.hasSubkey(s))
            return true;
        return publicKey != null && publicKey.hasSubkey(s);
    }

    boolean hasUserIdSecret(String s)
    {
        if(secretKey != null && secretKey.hasUserId(s))
            return true;
        return publicKey != null && publicKey.hasUserId(s);
    }

    /**
     * With flag true the secret ring wins if present; otherwise the public ring comes first, then
     * the secret ring. It reads secretKey directly, so it never starts loadSecret.
     */
    private KeyRing selectKey(boolean flag)
        throws ProtocolException
    {
        if(flag && secretKey != null)
            return secretKey;
        if(publicKey != null)
            return publicKey;
        if(secretKey != null)
            return secretKey;
        else
            throw new ProtocolException(508, "No PGPKey.");
    }

    /**
     * Only 99 selects the current user id; 0 and every other value give "*".
     */
    private String getKeyIdFor(int i)
    {
        switch(i)
        {
        default:
        case 0:
            return "*";

        case 99:
            return getUserId();
        }
    }

    /**
     * Takes over the matched key's ring objects, state and folder. The user id and comment of this
     * object are kept.
     */
    private void copyFrom(PgpKey2 pgpkey)
    {
        setSecretKey(pgpkey.secretKey);
        setPublicKey(pgpkey.publicKey);
        state = pgpkey.state;
        trustBuf.assign(pgpkey.trustBuf);
    }

    private void checkLoaded()
    {
        if(publicKey != null)
            publicKey.attachPrimaryKey();
        if(secretKey != null)
            secretKey.attachPrimaryKey();
    }

    private void selectUser(String s)
    {
        // When a callback is set, the change goes to the callback and nothing changes locally.
        // With no callback and no keyring, the call does nothing.
        if(callback != null)
            callback.changeKey(s);
        else
        if(keyRing != null)
        {
            userIdBuf.setText(s);
            PgpKey2 pgpkey = findKeyByUserId(s);
            if(pgpkey == null)
            {
                throw new ProtocolException(114, PgpUtils.getErrorMessage(114));
            } else
            {
                copyFrom(pgpkey);
                return;
            }
        }
    }

    // Loads the pending GPG2 private key; state becomes 2 (loaded), 4 (not found) or 8 (failed).
    private void loadSecret()
    {
        // Returns at once unless a folder is pending, so later calls cost nothing.
        if(state != 1)
            return;
        PacketBuffer textbuffer = new PacketBuffer();
        try
        {
            // The public ring writes the file path for the folder into textbuffer, and the import
            // below reuses that path.
            publicKey.writeSignatureFor(trustBuf.getText(), textbuffer);
            if(PgpUtils.fileExists(textbuffer.getText()))
            {
                KeyRing keyring = new KeyRing();
                keyring.importSecret(publicKey, textbuffer.getText(), trustBuf.getText());
                secretKey = keyring;
                state = 2;
            } else
            {
                state = 4;
            }
        }
        catch(ProtocolException protocolexception)
        {
            // Only ProtocolException is caught. Its description is logged with code 117 when a
            // callback exists, and state 8 stops any further attempt.
            if(callback != null)
            {
                PacketBuffer textbuffer1 = new PacketBuffer();
                textbuffer1.setText("Failed to load GPG2 private key \"");
                textbuffer1.append(textbuffer.getText());
                textbuffer1.append("\". Error: ");
                textbuffer1.append(ProtocolException.describe(protocolexception));
                callback.logMessage(117, textbuffer1.getText());
            }
            state = 8;
        }
    }

    void createKeyRing()
    {
        keyRing = new KeyringManager();
        // The listener is the callback current at this moment, so a later setCallback does not
        // reach this keyring.
        keyRing.setListener(callback);
    }

    void addToKeyRing(String s, String s1, String s2)
    {
        if(keyRing == null)
        {
            throw new ProtocolException(508, "keyring is null.");
        } else
        {
            keyRing.loadKeyring(s, s1, s2);
            return;
        }
    }

    void addToKeyRing(byte abyte0[], int i, byte abyte1[], int j)
    {
        if(keyRing == null)
        {
            throw new ProtocolException(508, "keyring is null.");
        } else
        {
            keyRing.loadKeysFromBytes(abyte0, i, abyte1, j);
            return;
        }
    }

    /**
     * Returns whatever keyRing.findKey gives. loadKeyRing and selectUser treat null as no match.
     */
    PgpKey2 findKeyByUserId(String s)
    {
        if(keyRing == null)
            throw new ProtocolException(508, "keyring is null.");
        else
            return keyRing.findKey(s);
    }

    /**
     * flag sets the packet detail for writePackets, flag1 adds the public ring, and flag2 adds the
     * secret ring. Reading the fields directly skips loadSecret. For example, describe(false,
     * true, false) on an empty key gives "[KeyId: ]" and ">No Public Key".
     */
    public String describe(boolean flag, boolean flag1, boolean flag2)
    {
        // armorBuf is cleared and rebuilt on every call, so the returned text reflects only this
        // call.
        armorBuf.clear();
        armorBuf.append("[KeyId: ");
        writeArmored(armorBuf);
        armorBuf.append("]\r\n");
        if(flag2)
        {
            if(secretKey != null)
            {
                armorBuf.append(">Secret Key:\r\n");
                Vector vector = new Vector();
                KeyRing.collectPackets(secretKey, false, vector);
                BasePacket.writePackets(armorBuf, vector, flag);
            } else
            {
                armorBuf.append(">No Secret Key\r\n");
            }
        }
        if(flag1)
            if(publicKey != null && flag1)
            {
                armorBuf.append(">Public Key:\r\n");
                Vector vector1 = new Vector();
                KeyRing.collectPackets(publicKey, false, vector1);
                BasePacket.writePackets(armorBuf, vector1, flag);
            } else
            {
                armorBuf.append(">No Public Key\r\n");
            }
        return armorBuf.getText();
    }

    public String toString()
    {
        return describe(true, true, true);
    }
}
