/*
 * Loads PGP key rings from a keyring directory, from a single key file or from two byte arrays,
 * and keeps them as a list of PgpKey2 entries. loadKeyring picks default file names for the
 * directory layout, calls checkKeyringFiles, clears the list, and then reads the public file
 * before the secret one. Raw ring data goes through parseKeyData, which removes ASCII armor and
 * splits the rings; keybox data is split by KbxParser. Both routes end in combineKeys, which uses
 * findKey so that a later secret ring can join an entry created for an earlier ring. The listener
 * set by setListener receives all log and key reports, and it is also handed to the KbxParser and
 * to every key created here.
 */
package SelveVik;

import java.util.Vector;

class KeyringManager extends BaseObject
{
    /**
     * Ordered list of entries. findKey and toString walk it front to back, and both loaders clear
     * it before filling it.
     */
    private Vector keys = new Vector();
    private TextBuffer logBuffer = new TextBuffer();
    private ParseListener listener = null;
    /**
     * Passed unchanged to KeyRing.parseKeyRings on every parse; nothing else here reads it.
     */
    private boolean keyMerge = false;

    KeyringManager()
    {
        clearKeys();
    }

    public void loadKeyring(String keyPath, String pubFileName, String secFileName)
    {
        TextBuffer fullPath = new TextBuffer();
        TextBuffer data = new TextBuffer();
        TextBuffer msgBuffer = new TextBuffer();

        KbxParser kp;
        Vector blobs;
        String pubFile;

        // The keybox layout decides the default file names below and also whether the secret side
        // is parsed. With keybox, only the public file is read, and the secret path is only
        // recorded on each key.
        boolean kbx = KbxParser.hasPubring(keyPath);
        // A null or empty name falls back to the layout's default. For example, a keybox directory
        // with no names given uses "pubring.kbx" and "private-keys-v1.d".
        if (Preferences2.isNullOrEmpty(pubFileName))
        {
            pubFileName = kbx ? "pubring.kbx" : "pubring.gpg";
        }

        if (Preferences2.isNullOrEmpty(secFileName))
        {
            secFileName = kbx ? "private-keys-v1.d" : "secring.gpg";
        }

        // Runs before clearKeys. If it throws because neither file is usable, the keys loaded
        // earlier stay in place.
        checkKeyringFiles(keyPath, pubFileName, secFileName, kbx);

        msgBuffer.setText("Starting to load keys from \"");
        msgBuffer.append(keyPath);
        msgBuffer.append("\", secret key file name \"");
        msgBuffer.append(secFileName);
        msgBuffer.append("\", public key file name \"");
        msgBuffer.append(pubFileName);
        msgBuffer.append("\"");
        logInfo(msgBuffer.getText());

        clearKeys();

        // When this holds, keyPath is joined with each file name. Otherwise keyPath itself is read
        // as one file and parsed once, so its public and secret rings are combined in a single
        // pass.
        if (Preferences2.isEmptyOrDirectory(keyPath, pubFileName, secFileName))
        {
            Preferences2.appendJoinedPath(keyPath, pubFileName, fullPath);
            pubFile = fullPath.getText();
            // A missing public file, or one that is a directory, is only logged, and loading goes
            // on.
            if ((!Preferences2.fileExists(pubFile)) ||
                    Preferences2.isDirectory(pubFile))
            {
                msgBuffer.setText("Public keys file \"");
                msgBuffer.append(pubFile);
                msgBuffer.append("\" not existed");
                logInfo(msgBuffer.getText());
            } else
            {
                msgBuffer.setText("Starting to load all public keys from \"");
                msgBuffer.append(pubFile);
                msgBuffer.append("\"");
                logInfo(msgBuffer.getText());

                Preferences2.readFileInto(pubFile, data);

                if (kbx)
                {
                    Preferences2.appendJoinedPath(keyPath, secFileName, fullPath);

                    kp = new KbxParser();
                    kp.setListener(listener);
                    kp.parse(data.getBytes());

                    blobs = kp.getBlobs();

                    // With pubKeyFile false, combineKeys skips findKey, so each keybox blob adds a
                    // new entry. Each public entry records the secret-key path built just above.
                    combineKeys(blobs, false, fullPath.getText());
                } else
                {
                    parseKeyData(data);
                }
            }

            // The secret ring is parsed after the public ring so that combineKeys can attach each
            // secret ring to the public entry that findKey returns for it.
            if (!kbx)
            {
                Preferences2.appendJoinedPath(keyPath, secFileName, fullPath);
                pubFile = fullPath.getText();
                if ((!Preferences2.fileExists(pubFile)) ||
                        Preferences2.isDirectory(pubFile))
                {
                    msgBuffer.setText("Secret keys file \"");
                    msgBuffer.append(pubFile);
                    msgBuffer.append("\" not existed");
                    logInfo(msgBuffer.getText());
                } else
                {
                    msgBuffer.setText("Starting to load all secret keys from \"");
                    msgBuffer.append(pubFile);
                    msgBuffer.append("\"");
                    logInfo(msgBuffer.getText());

                    Preferences2.readFileInto(pubFile, data);

                    parseKeyData(data);
                }
            }
        } else
        {
            Preferences2.readFileInto(keyPath, data);
            parseKeyData(data);
        }

        // An empty result is only reported as a debug message; nothing is thrown.
        if (keys.size() <= 0)
        {
            logMessage("No key found in keyring");
        }
    }

    /**
     * Public data is parsed before secret data, the same order loadKeyring uses, so secret rings
     * can join the public entries. Each int is passed with its array to setBytes.
     */
    public void loadKeysFromBytes(byte[] secKeyData, int secKeysData, byte[] pubKeyData, int pubKeysData)
    {
        TextBuffer data = new TextBuffer();

        logInfo("Starting to load keys from pubKeyData and secKeyData");

        clearKeys();

        data.setBytes(pubKeyData, pubKeysData);
        parseKeyData(data);

        data.setBytes(secKeyData, secKeysData);
        parseKeyData(data);
    }

    /**
     * The listener is shared with the parsers and keys created during later loads, so it must be
     * set before loading for them to report to it.
     */
    public void setListener(ParseListener value)
    {
        listener = value;
    }

    public boolean getKeyMerge()
    {
        return keyMerge;
    }

    public void setKeyMerge(boolean value)
    {
        keyMerge = value;
    }

    /**
     * In directory mode, the public file must exist and must not be a directory. In single-file
     * mode, both flags come from whether keyPath exists. Error 115 is thrown only when both sides
     * fail, so a directory holding only a secret ring passes.
     */
    public void checkKeyringFiles(String keyPath, String pubFileName, String secFileName, boolean kbx) throws ProtocolException
    {
        TextBuffer fullPath = new TextBuffer();
        TextBuffer logText = new TextBuffer();
        boolean pubError = false;
        boolean secError = false;

        logText.setText("Starting to check keyring file \"");
        logText.append(keyPath);
        logText.append("\", secret key file name \"");
        logText.append(secFileName);
        logText.append("\", public key file name \"");
        logText.append(pubFileName);
        logText.append("\"");
        logInfo(logText.getText());

        if (Preferences2.isEmptyOrDirectory(keyPath, pubFileName, secFileName))
        {
            Preferences2.appendJoinedPath(keyPath, pubFileName, fullPath);
            pubError = (!Preferences2.fileExists(fullPath.getText())) ||
                    Preferences2.isDirectory(fullPath.getText());

            logText.setText("Public keys file \"");
            logText.append(fullPath.getText());
            logText.append("\" ");
            logText.append(pubError ? "not existed" : "OK");
            logMessage(logText.getText());

            Preferences2.appendJoinedPath(keyPath, secFileName, fullPath);

            logText.setText("Secret keys file \"");
            logText.append(fullPath.getText());
            // For keybox, the secret name is the private-keys directory, so only its existence is
            // checked; otherwise a directory counts as missing.
            if (kbx)
            {
                secError = !Preferences2.fileExists(fullPath.getText());
            } else
            {
                secError = (!Preferences2.fileExists(fullPath.getText())) ||
                        Preferences2.isDirectory(fullPath.getText());
            }


            logText.setText("Secret keys file \"");
            logText.append(fullPath.getText());
            logText.append("\" ");
            logText.append(secError ? "not existed" : "OK");
            logMessage(logText.getText());
        } else
        {
            pubError = !Preferences2.fileExists(keyPath);
            secError = pubError;
        }

        if (pubError && secError)
        {
            throw new ProtocolException(115, "Invalid Keyring file path");
        }
    }

    public void clearKeys()
    {
        keys.clear();
    }

    /**
     * Does nothing on null or empty data. When the first byte marks ASCII armor, the caller's
     * buffer is replaced in place with the decoded bytes.
     */
    private void parseKeyData(TextBuffer data)
    {
        TextBuffer temp;

        if (data != null && data.length() > 0)
        {
            if (Preferences2.isOneOctetLength(data.getBytes()[0]))
            {
                logMessage("Key file is ASCII armored, starting to decode");

                ArmorStream aIn = new ArmorStream();
                temp = new TextBuffer();
                // The loop ends only once parseArmor has taken all text from data. Each block's
                // decoded bytes are appended to temp, so several armored blocks become one binary
                // stream.
                while (data.length() > 0)
                {
                    aIn.parseArmor(data, true);
                    temp.appendBytes(aIn.getData(), aIn.getDataLength());
                }
                data.assign(temp);
            }

            Vector keyRings = new Vector();
            logMessage("Starting to decode PGP keys");
            StringList error = new StringList();

            KeyRing.parseKeyRings(data.getBytes(), data.length(), keyRings, keyMerge, error);

            // Parse errors are forwarded to the listener with code 117, and the rings that did
            // parse are still combined below.
            if (error.count() > 0)
            {
                for (int i = 0; i < error.count(); i++)
                    listener.logMessage(117, error.get(i));
            }

            logMessage("Starting to combine public and secret keys");
            combineKeys(keyRings, true, null);
        }
    }

    /**
     * Each ring lacking a primary key is logged as a revocation certificate and becomes its own
     * entry holding only a public ring. Other rings join an existing entry when pubKeyFile is true
     * and a match is found; otherwise they get a new entry. Secret rings fill the secret side and
     * public rings the public side, and each one is reported to the listener.
     */
    private void combineKeys(Vector keyRings, boolean pubKeyFile, String secKeyFileName)
    {
        if (keyRings != null && keyRings.size() > 0)
        {
            PacketBuffer buf = new PacketBuffer();
            KeyRing keyRing;

            for (int i = 0; i < keyRings.size(); i++)
            {
                keyRing = (KeyRing) keyRings.get(i);
                PgpKey2 currentKey = null;

                if (keyRing.lacksPrimaryKey())
                {
                    logMessage("Found a revocation certification");
                    PgpKey2 key = new PgpKey2();
                    keys.add(key);
                    key.setPublicKey(keyRing);
                    key.setCallback(listener);
                } else
                {
                    if (pubKeyFile)
                    {
                        // The ring's key is written as text and looked up with findKey. When the
                        // list is empty or nothing matches, a new entry is added below.
                        buf.clear();
                        keyRing.writeKey(buf);
                        currentKey = findKey(buf.getText());
                    }

                    if (currentKey == null)
                    {
                        currentKey = new PgpKey2();
                        keys.add(currentKey);
                        currentKey.setCallback(listener);
                    }

                    if (keyRing.isSecretKey())
                    {
                        currentKey.setSecretKey(keyRing);
                        reportKey(currentKey, false, true);
                    } else
                    {
                        // The secret-key path is given only on the keybox route; the raw-ring
                        // route passes null.
                        if (!Preferences2.isNullOrEmpty(secKeyFileName))
                            currentKey.setSecretKeyPath(secKeyFileName);
                        currentKey.setPublicKey(keyRing);
                        reportKey(currentKey, true, false);
                    }
                }
            }
        }
    }

    private void logInfo(String message)
    {
        if (listener != null)
            listener.logInfo(message);
    }

    /**
     * Sends debug-level output, while logInfo above sends info-level output.
     */
    private void logMessage(String message)
    {
        if (listener != null)
            listener.logDebug(message);
    }

    private void reportKey(PgpKey2 key, boolean hasPublic, boolean hasPrivate)
    {
        if (listener != null)
            listener.logKey(key, hasPublic, hasPrivate);
    }

    /**
     * Returns null when the list is empty. A null, empty or "*" argument returns the first entry:
     * with entries A then B, findKey("") gives A. Any other text returns the first entry whose
     * public or secret user IDs match it, or null after logging a miss.
     */
    PgpKey2 findKey(String keyString)
    {
        TextBuffer msgBuffer = new TextBuffer();
        msgBuffer.setText("Trying find key \"");
        msgBuffer.append(keyString);
        msgBuffer.append("\"");
        logInfo(msgBuffer.getText());

        if (keys != null && keys.size() > 0)
        {
            PgpKey2 key;
            PgpKey2 foundKey = null;

            if (Preferences2.isNullOrEmpty(keyString))
                keyString = "*";

            TextBuffer matcher = new TextBuffer();
            matcher.setText(keyString);

            if (matcher.equalsText("*"))
            {
                return (PgpKey2) keys.get(0);
            } else
            {
                for (int i = 0; i < keys.size(); i++)
                {
                    key = (PgpKey2) keys.get(i);
                    if (key.hasUserIdPublic(keyString) || key.hasUserIdSecret(keyString))
                    {
                        logMessage("Key is found");
                        foundKey = key;
                        break;
                    }
                }
            }
            if (foundKey == null)
            {
                logMessage("Cannot find specified key");
            }
            return foundKey;
        } else
        {
            return null;
        }
    }

    /**
     * Concatenates each entry's own text in list order with no separator; the shared buffer is
     * cleared first, so only the current list appears.
     */
    @Override
    public String toString()
    {
        logBuffer.clear();
        PgpKey2 key;
        for (int i = 0; i < keys.size(); i++)
        {
            key = (PgpKey2) keys.get(i);
            logBuffer.append(key.toString());
        }

        return logBuffer.getText();
    }
}
