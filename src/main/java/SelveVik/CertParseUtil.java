/*
 * Works out what kind of certificate or key data a byte array holds and loads it into a
 * CertificateContainer. parseInput tries recognizers in a fixed order and stops at the first that
 * succeeds. The order is: an optional indirection through a file path, then PEM blocks handled per
 * tag, then a DER SEQUENCE tried as X.509, PKCS#12, PKCS#7 and BCFKS, then the text forms XML,
 * PuTTY key, JWK, OpenSSH public key lines and a bare SSH public key. Each hit adds CacheBundle
 * entries to the container and writes a format code into the caller's one-element detectedType
 * array, which formatName turns into a label. isBase64 and looksLikeAsn1 are the checks that pick
 * the branch.
 */
package SelveVik;
import static SelveVik.CertUtil.*;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds only static members; the load and export helpers called here without a class name come
 * from the parent class chain or the static import of CertUtil.
 */
public class CertParseUtil extends CertValidationUtil {
    /**
     * Single-bit masks of one byte, highest bit first: 128 is bit 7 and 1 is bit 0.
     */
    public static final int[] KEY_USAGE_BITS = new int[]{128, 64, 32, 16, 8, 4, 2, 1};
    public static final String[] KEY_USAGE_NAMES = new String[]{
            "Digital Signature", "Non-Repudiation", "Key Encipherment", "Data Encipherment",
            "Key Agreement", "Certificate Signing", "CRL Signing", "Encipher Only", "Decipher Only"
    };
    public static int counter = 0;
    private static ParsedFileCache CACHE = new ParsedFileCache();


    /**
     * Fills out from input, which must not be null because its length is read. out is emptied
     * first; log, isFile and detectedType may each be null, and only element 0 of the two arrays
     * is written. Once the text parses as PEM, no other format is tried and the method ends by
     * returning or throwing a block's error. Every later branch catches its own failures and moves
     * on, so on total failure the method returns normally with out empty. Parse errors raised
     * outside the try blocks in the PEM loop reach the caller.
     */
    public static void parseInput(CertificateContainer out, byte[] input, boolean isReload,
                                  String password, TextBuffer log, boolean[] isFile, int[] detectedType) throws ProtocolException {
        // Holds first the candidate file path, then the whole input as text, later with comment
        // lines removed; all text recognizers below read it.
        String firstString;
        // Emptying out first keeps entries from an earlier call from mixing with this one's.
        out.clearAll();
        // Resetting the outputs means a caller sees false and 0 when nothing matches; 0 is what
        // formatName reports as User.
        if (isFile != null) {
            isFile[0] = false;
        }
        if (detectedType != null) {
            detectedType[0] = 0;
        }
        // Stays true unless the bytes were read from a file named by the input; each format code
        // below is picked from a pair by it, such as 7 when true and 6 when false for PEM.
        boolean isBinary = true;
        // Short printable input may be the path of a file that holds the actual data
        if (isReload && input.length < 1024 && !StringUtil2.isBinary(input)
                && !(firstString = StringUtil2.toText(input)).startsWith("-----BEGIN ")
                && HashtableUtil.fileExists(firstString)) {
            if (log != null) {
                log.append("Input data is in file format.\r\n");
            }
            // From here input holds the file's contents, not the path, and all later steps parse
            // those.
            input = readFileBytes(firstString);
            if (isFile != null) {
                isFile[0] = true;
            }
            isBinary = false;
        }
        firstString = StringUtil2.asString(input);
        // Lines whose first non-blank character is '#' are dropped and the rest are rejoined with
        // \n, so even a last line that had no newline gains one, e.g. "# note\nAAAA" becomes
        // "AAAA\n". Only the text copy is filtered; input keeps the raw bytes.
        if (firstString.contains("#")) {
            StringBuilder filtered = new StringBuilder();
            String[] lines = StringUtil2.split(firstString, "\n");
            for (int i = 0; i < lines.length; ++i) {
                if (lines[i].trim().startsWith("#")) continue;
                filtered.append(lines[i]).append("\n");
            }
            firstString = filtered.toString();
        }
        // Only pure ASCII text is tried as PEM or base64; other data goes straight to the DER
        // check with its raw bytes.
        boolean isAsciiText = StringUtil2.isAscii(firstString);
        // certificates and privateKeys are filled only by the XML parser; tags, headers and bodies
        // are filled by parsePemBlocks at matching indexes, one entry per block.
        Vector<EncodedKey> certificates = new Vector();
        Vector<KeyMaterial> privateKeys = new Vector();
        Vector<String> tags = new Vector();
        Vector headers = new Vector();
        Vector<byte[]> bodies = new Vector();
        // A true result commits the method to PEM: this branch ends with a return or a throw, so
        // binary and other text formats are never tried for this input.
        if (isAsciiText && parsePemBlocks(firstString, tags, headers, bodies)) {
            if (log != null) {
                log.append("Parsed PEM input data successfully.\r\n");
            }
            // pemError keeps the last private key block that failed; latestCertificate and
            // latestPrivateKey track the last successful block of each kind so a lone pair can be
            // joined after the loop.
            ProtocolException pemError = null;
            EncodedKey latestCertificate = null;
            KeyMaterial latestPrivateKey = null;
            for (int i = 0; i < tags.size(); i++) {
                // A fresh KeyMaterial for each block keeps one key's fields from leaking into the
                // next.
                KeyMaterial privateKey = new KeyMaterial();
                String tag = tags.get(i);
                // The headers element is cast to Hashtable and may be null; only the DEK-Info
                // check below reads it.
                Hashtable h = (Hashtable) headers.get(i);
                byte[] pemContent = bodies.get(i);
                if (log != null) {
                    log.append("current tag: " + tag + "\r\n");
                }
                if (tag.equals("PKCS7")) {
                    Pkcs7Signature sp = new Pkcs7Signature();
                    sp.parse(pemContent);
                    if (detectedType != null) {
                        detectedType[0] = isBinary ? 12 : 11;
                    }
                    CacheBundle signature = new CacheBundle();
                    signature.view = sp;
                    // The entry's payload is the whole input, not just this block's bytes.
                    signature.payload = input;
                    out.add(signature);
                } else if (tag.equals("CERTIFICATE")) {
                    EncodedKey cert = new EncodedKey(pemContent);
                    if (detectedType != null) {
                        detectedType[0] = isBinary ? 7 : 6;
                    }
                    CacheBundle certEntry = new CacheBundle();
                    certEntry.table = cert;
                    // The decoded body is wrapped back into PEM text so the payload is a
                    // standalone certificate.
                    certEntry.payload = StringUtil2.toPem(pemContent, "CERTIFICATE");
                    out.add(certEntry);
                    latestCertificate = cert;
                } else if (tag.equals("SSH2 ENCRYPTED PRIVATE KEY")) {
                    loadSsh2EncryptedKey(privateKey, pemContent, password);
                    if (detectedType != null) {
                        detectedType[0] = isBinary ? 7 : 6;
                    }
                    CacheBundle keyEntry = new CacheBundle();
                    keyEntry.schema = privateKey;
                    keyEntry.payload = StringUtil2.toBytes(exportKey(privateKey));
                    out.add(keyEntry);
                } else if (tag.equals("SSH2 PUBLIC KEY")) {
                    loadSshPublicKey(privateKey, pemContent);
                    if (detectedType != null) {
                        detectedType[0] = isBinary ? 7 : 6;
                    }
                    CacheBundle keyEntry = new CacheBundle();
                    keyEntry.schema = privateKey;
                    keyEntry.payload = StringUtil2.toBytes(exportKey(privateKey));
                    // Public key entries also keep the base64 of the block body as the key blob,
                    // besides the exported form in payload.
                    keyEntry.schema.setKeyBlob(StringUtil2.encodeBytes(pemContent));
                    out.add(keyEntry);
                } else if (tag.equals("OPENSSH PRIVATE KEY")) {
                    loadOpenSshPrivateKey(privateKey, pemContent, password);
                    if (detectedType != null) {
                        detectedType[0] = isBinary ? 7 : 6;
                    }
                    CacheBundle keyEntry = new CacheBundle();
                    keyEntry.schema = privateKey;
                    keyEntry.payload = StringUtil2.toBytes(exportKey(privateKey));
                    out.add(keyEntry);
                } else {
                    // A failed PKCS#8 load is recorded and the block falls through the tag checks
                    // below; none match these two tags, so it also ends in the unknown-tag log
                    // line.
                    if (tag.equals("ENCRYPTED PRIVATE KEY") || tag.equals("PRIVATE KEY")) {
                        try {
                            loadPkcs8Key(privateKey, pemContent, false, tag.equals("ENCRYPTED PRIVATE KEY"), password);
                            if (detectedType != null) {
                                detectedType[0] = isBinary ? 7 : 6;
                            }
                            CacheBundle keyEntry = new CacheBundle();
                            keyEntry.schema = privateKey;
                            keyEntry.payload = StringUtil2.toBytes(exportKey(privateKey));
                            out.add(keyEntry);
                            latestPrivateKey = privateKey;
                            // continue skips the fallthrough checks once the key has loaded.
                            continue;
                        } catch (ProtocolException ex) {
                            pemError = ex;
                            if (log != null) {
                                log.append("Parse " + tag + " failed: " + ProtocolException.describe(ex) + ".\r\n");
                            }
                        }
                    }
                    if (tag.equals("PUBLIC KEY")) {
                        loadPublicKeyPem(privateKey, StringUtil2.asString(StringUtil2.toPem(pemContent, "PUBLIC KEY")));
                        if (detectedType != null) {
                            detectedType[0] = isBinary ? 7 : 6;
                        }
                        CacheBundle keyEntry = new CacheBundle();
                        keyEntry.schema = privateKey;
                        keyEntry.payload = StringUtil2.toBytes(exportKey(privateKey));
                        keyEntry.schema.setKeyBlob(StringUtil2.encodeBytes(pemContent));
                        out.add(keyEntry);
                    } else {
                        String algo = null;
                        byte[] iv = null;
                        // A DEK-Info header holds the cipher name and a hex IV separated by a
                        // comma; the IV is hex-decoded and passed through fitBytes with 8. Without
                        // the header, algo and iv stay null for decryptPemBody.
                        if (h != null && HashtableUtil.getValue(h, "DEK-Info") != null) {
                            String[] parts = StringUtil2.split((String) HashtableUtil.getValue(h, "DEK-Info"), ",", true);
                            algo = parts[0];
                            iv = StringUtil2.fitBytes(8, StringUtil2.hexDecode(StringUtil2.toBytes(parts[1])));
                        }
                        // Each legacy key tag is decrypted with the DEK-Info values and loaded as
                        // DER with its own type constant. On failure the error is kept and the
                        // block continues down the checks, reaching the unknown-tag log as in the
                        // PKCS#8 case.
                        if (tag.equals("RSA PRIVATE KEY")) {
                            try {
                                // pemContent now holds the decrypted DER, which loadDerKey reads.
                                pemContent = decryptPemBody(pemContent, password, algo, iv, false);
                                loadDerKey(privateKey, 1, pemContent);
                                if (detectedType != null) {
                                    detectedType[0] = isBinary ? 7 : 6;
                                }
                                CacheBundle keyEntry = new CacheBundle();
                                keyEntry.schema = privateKey;
                                keyEntry.payload = StringUtil2.toBytes(exportKey(privateKey));
                                out.add(keyEntry);
                                latestPrivateKey = privateKey;
                                continue;
                            } catch (ProtocolException ex) {
                                pemError = ex;
                                if (log != null) {
                                    log.append("Parse RSA PRIVATE KEY failed: " + ProtocolException.describe(ex) + ".\r\n");
                                }
                            }
                        }
                        if (tag.equals("DSA PRIVATE KEY")) {
                            try {
                                pemContent = decryptPemBody(pemContent, password, algo, iv, false);
                                loadDerKey(privateKey, 2, pemContent);
                                if (detectedType != null) {
                                    detectedType[0] = isBinary ? 7 : 6;
                                }
                                CacheBundle keyEntry = new CacheBundle();
                                keyEntry.schema = privateKey;
                                keyEntry.payload = StringUtil2.toBytes(exportKey(privateKey));
                                out.add(keyEntry);
                                latestPrivateKey = privateKey;
                                continue;
                            } catch (ProtocolException ex) {
                                pemError = ex;
                                if (log != null) {
                                    log.append("Parse DSA PRIVATE KEY failed: " + ProtocolException.describe(ex) + ".\r\n");
                                }
                            }
                        }
                        if (tag.equals("EC PRIVATE KEY")) {
                            try {
                                pemContent = decryptPemBody(pemContent, password, algo, iv, false);
                                loadDerKey(privateKey, 3, pemContent);
                                if (detectedType != null) {
                                    detectedType[0] = isBinary ? 7 : 6;
                                }
                                CacheBundle keyEntry = new CacheBundle();
                                keyEntry.schema = privateKey;
                                keyEntry.payload = StringUtil2.toBytes(exportKey(privateKey));
                                out.add(keyEntry);
                                latestPrivateKey = privateKey;
                                continue;
                            } catch (ProtocolException ex) {
                                pemError = ex;
                                if (log != null) {
                                    log.append("Parse EC PRIVATE KEY failed: " + ProtocolException.describe(ex) + ".\r\n");
                                }
                            }
                        }
                        if (tag.equals("RSA PUBLIC KEY")) {
                            loadPublicKeyPem(privateKey, StringUtil2.asString(StringUtil2.toPem(pemContent, "RSA PUBLIC KEY")));
                            if (detectedType != null) {
                                detectedType[0] = isBinary ? 7 : 6;
                            }
                            CacheBundle keyEntry = new CacheBundle();
                            keyEntry.schema = privateKey;
                            keyEntry.payload = StringUtil2.toBytes(exportKey(privateKey));
                            keyEntry.schema.setKeyBlob(StringUtil2.encodeBytes(pemContent));
                            out.add(keyEntry);
                        } else if (tag.equals("DSA PUBLIC KEY")) {
                            loadPublicKeyPem(privateKey, StringUtil2.asString(StringUtil2.toPem(pemContent, "DSA PUBLIC KEY")));
                            if (detectedType != null) {
                                detectedType[0] = isBinary ? 7 : 6;
                            }
                            CacheBundle keyEntry = new CacheBundle();
                            keyEntry.schema = privateKey;
                            keyEntry.payload = StringUtil2.toBytes(exportKey(privateKey));
                            keyEntry.schema.setKeyBlob(StringUtil2.encodeBytes(pemContent));
                            out.add(keyEntry);
                        } else if (tag.equals("EC PUBLIC KEY")) {
                            loadPublicKeyPem(privateKey, StringUtil2.asString(StringUtil2.toPem(pemContent, "EC PUBLIC KEY")));
                            if (detectedType != null) {
                                detectedType[0] = isBinary ? 7 : 6;
                            }
                            CacheBundle keyEntry = new CacheBundle();
                            keyEntry.schema = privateKey;
                            keyEntry.payload = StringUtil2.toBytes(exportKey(privateKey));
                            keyEntry.schema.setKeyBlob(StringUtil2.encodeBytes(pemContent));
                            out.add(keyEntry);
                        } else if (tag.equals("SECURITY KEY")) {
                            // This branch parses the whole filtered text rather than the block
                            // body, and writes code 20 whichever way the bytes arrived.
                            PkcsStoreParser bouncyCastleParser = new PkcsStoreParser();
                            bouncyCastleParser.parseStore(firstString, password);
                            if (detectedType != null) {
                                detectedType[0] = 20;
                            }
                            CacheBundle bcEntry = new CacheBundle();
                            bcEntry.trigger = bouncyCastleParser;
                            bcEntry.payload = input;
                            out.add(bcEntry);
                        } else if (log != null) {
                            log.append("Unknown PEM tag (" + tag + ") was ignored.\r\n");
                        }
                    }
                }
            }
            // Error code 9999 is rethrown even when other blocks loaded, ahead of the empty check
            // below.
            if (pemError != null && pemError.getErrorCode() == 9999) {
                throw pemError;
            }
            // Exactly two blocks that are one certificate and one private key are packed into a
            // PKCS#12 blob, with the AES-256-CBC object identifier for both cipher arguments.
            // loadPfx then replaces the two entries with that one PFX entry, while detectedType
            // still reports PEM.
            if (tags.size() == 2 && latestCertificate != null && latestPrivateKey != null) {
                byte[] pfxContent = CertUtil.encrypt(latestCertificate.keyPacket.answer, password, latestPrivateKey, null, "2.16.840.1.101.3.4.1.42", "2.16.840.1.101.3.4.1.42");
                loadPfx(out, pfxContent, password);
                if (detectedType != null) {
                    detectedType[0] = isBinary ? 7 : 6;
                }
            } else if (latestCertificate != null && latestPrivateKey != null && out.reorderEntries() && detectedType != null) {
                detectedType[0] = isBinary ? 7 : 6;
            }
            // The kept error is thrown only when no block produced an entry, e.g. one bad key next
            // to a good certificate returns normally.
            if (!out.isEmpty() || pemError == null) return;
            throw pemError;
        }
        // Base64 text is decoded from the comment-filtered copy, so DER wrapped in base64 reaches
        // the binary check; text that is not base64 keeps its raw bytes.
        if (isAsciiText && isBase64(firstString)) {
            input = StringUtil2.base64Decode(StringUtil2.toBytes(firstString));
        }
        // Only a SEQUENCE whose length covers the input exactly is tried as X.509, PKCS#12, PKCS#7
        // and then BCFKS, each in the catch of the one before.
        if (looksLikeAsn1(input, true)) {
            try {
                EncodedKey cert = new EncodedKey(input);
                if (detectedType != null) {
                    detectedType[0] = isBinary ? 7 : 6;
                }
                CacheBundle certEntry = new CacheBundle();
                certEntry.table = cert;
                certEntry.payload = StringUtil2.toPem(input, "CERTIFICATE");
                out.add(certEntry);
                if (log != null) {
                    log.append("Successfully parsed ASN.1 input data as X509 certificate.\r\n");
                }
                return;
            } catch (Exception certASN1Error) {
                if (log != null) {
                    log.append("Parsing ASN.1 input data as X509 certificate failed: " + ProtocolException.describe(certASN1Error) + "\r\n");
                }
                try {
                    Pkcs12Parser pfx = new Pkcs12Parser();
                    pfx.load(input, password);
                    if (detectedType != null) {
                        detectedType[0] = isBinary ? 3 : 2;
                    }
                    CacheBundle pfxEntry = new CacheBundle();
                    pfxEntry.index = pfx;
                    pfxEntry.payload = input;
                    out.add(pfxEntry);
                    if (log != null) {
                        log.append("Successfully parsed ASN.1 input data as PFX certificate.\r\n");
                    }
                    return;
                } catch (Exception pfxASN1Error) {
                    if (log != null) {
                        log.append("Parsing ASN.1 input data as PFX certificate failed: " + ProtocolException.describe(pfxASN1Error) + "\r\n");
                    }
                    // A PFX failure with code 500 or the exact wrong-password message ends the
                    // search with the PFX code set and out empty, so the format is still reported
                    // when the password is wrong.
                    if (pfxASN1Error instanceof ProtocolException && ((ProtocolException) pfxASN1Error).getErrorCode() == 500) {
                        if (detectedType != null) {
                            detectedType[0] = isBinary ? 3 : 2;
                        }
                        return;
                    }
                    // The message is compared as exact text, so any other wording falls through to
                    // the P7B attempt.
                    if (ProtocolException.describe(pfxASN1Error).equals("Cannot open certificate store: The specified password is not correct.")) {
                        if (detectedType != null) {
                            detectedType[0] = isBinary ? 3 : 2;
                        }
                        return;
                    }
                    try {
                        Pkcs7Signature sp = new Pkcs7Signature();
                        sp.parse(input);
                        if (detectedType != null) {
                            detectedType[0] = isBinary ? 12 : 11;
                        }
                        CacheBundle signature = new CacheBundle();
                        signature.view = sp;
                        signature.payload = input;
                        out.add(signature);
                        if (log != null) {
                            log.append("Successfully parsed ASN.1 input data as P7B certificate.\r\n");
                        }
                        return;
                    } catch (Exception p7bASN1Error) {
                        if (log != null) {
                            log.append("Parsing ASN.1 input data as P7B certificate failed: " + ProtocolException.describe(p7bASN1Error) + "\r\n");
                        }
                        try {
                            // BCFKS is the last binary attempt; if it fails, control leaves these
                            // blocks and the same data is tried as text.
                            BcfksKeyStore bouncyCastleParser = new BcfksKeyStore();
                            bouncyCastleParser.load(input, password);
                            if (detectedType != null) {
                                detectedType[0] = isBinary ? 22 : 21;
                            }
                            CacheBundle bcEntry = new CacheBundle();
                            bcEntry.routine = bouncyCastleParser;
                            bcEntry.payload = input;
                            out.add(bcEntry);
                            if (log != null) {
                                log.append("Successfully parsed ASN.1 input data as PFX certificate.\r\n");
                            }
                            return;
                        } catch (Exception bouncyCastleError) {
                            if (log != null) {
                                log.append("Parsing ASN.1 input data as BCFKS certificate failed: " + ProtocolException.describe(bouncyCastleError) + "\r\n");
                            }
                        }
                    }
                }
            }
        }
        // parseXmlKeyValues fills the two vectors; if it returns without throwing, the method
        // returns here even when both are empty.
        try {
            parseXmlKeyValues(firstString, certificates, privateKeys);
            if (detectedType != null) {
                detectedType[0] = isBinary ? 17 : 16;
            }
            for (int i = 0; i < certificates.size(); ++i) {
                CacheBundle certEntry = new CacheBundle();
                certEntry.table = certificates.get(i);
                // Each certificate's payload is its encoding rewrapped as PEM.
                certEntry.payload = StringUtil2.toPem(certEntry.table.getEncoded(), "CERTIFICATE");
                out.add(certEntry);
            }
            for (int i = 0; i < privateKeys.size(); ++i) {
                CacheBundle keyEntry = new CacheBundle();
                keyEntry.schema = privateKeys.get(i);
                keyEntry.payload = StringUtil2.toBytes(exportKey(keyEntry.schema));
                out.add(keyEntry);
            }
            if (log != null) {
                log.append("Successfully parsed ASCII input data as XML.\r\n");
            }
            return;
        } catch (Exception xmlError) {
            if (log != null) {
                log.append("Parsing input data as XML failed: " + ProtocolException.describe(xmlError) + "\r\n");
            }
            try {
                KeyMaterial key = new KeyMaterial();
                // The filtered text is tried as a PuTTY key with the password.
                loadPuttyKey(key, firstString, password);
                if (detectedType != null) {
                    detectedType[0] = isBinary ? 15 : 14;
                }
                CacheBundle keyEntry = new CacheBundle();
                keyEntry.schema = key;
                keyEntry.payload = StringUtil2.toBytes(exportKey(key));
                out.add(keyEntry);
                if (log != null) {
                    log.append("Successfully parsed ASCII input data as PPK.\r\n");
                }
                return;
            } catch (Exception ppkError) {
                if (log != null) {
                    log.append("Parsing input data as PPK failed: " + ProtocolException.describe(ppkError) + "\r\n");
                }
                // As with PFX, this exact wrong-password message stops the search with the PPK
                // code set and nothing added.
                if (ProtocolException.describe(ppkError).equals("Error decoding key: The specified password is not correct.")) {
                    if (detectedType != null) {
                        detectedType[0] = isBinary ? 15 : 14;
                    }
                    if (log != null) {
                        log.append("Parsing PPK failed: Error decoding key: The specified password is not correct.\r\n");
                    }
                    return;
                }
                try {
                    KeyMaterial key = new KeyMaterial();
                    loadJwk(key, firstString);
                    if (detectedType != null) {
                        detectedType[0] = isBinary ? 19 : 18;
                    }
                    CacheBundle keyEntry = new CacheBundle();
                    keyEntry.schema = key;
                    keyEntry.payload = StringUtil2.toBytes(exportKey(key));
                    out.add(keyEntry);
                    if (log != null) {
                        log.append("Successfully parsed ASCII input data as JWK.\r\n");
                    }
                    return;
                } catch (Exception jwkError) {
                    if (log != null) {
                        log.append("Parsing input data as JWK failed: " + ProtocolException.describe(jwkError) + "\r\n");
                    }
                    try {
                        String t;
                        String[] textList = new String[]{firstString};
                        // Text starting with ssh- that has line breaks is treated as one public
                        // key per line: \r\n and \r become \n before splitting, so two such lines
                        // give two entries.
                        if (firstString.startsWith("ssh-") && (firstString.contains("\n") || firstString.contains("\r"))) {
                            textList = StringUtil2.split(firstString.replace("\r\n", "\n").replace("\r", "\n"), "\n", true, false);
                        }
                        for (int i = 0; i < textList.length; ++i) {
                            t = textList[i];
                            KeyMaterial key = new KeyMaterial();
                            // A line that fails throws out of the loop, but entries already added
                            // for earlier lines stay in out and the bare SSH attempt below still
                            // runs.
                            loadSshPublicLine(key, t);
                            if (detectedType != null) {
                                detectedType[0] = isBinary ? 10 : 13;
                            }
                            CacheBundle keyEntry = new CacheBundle();
                            keyEntry.schema = key;
                            keyEntry.payload = StringUtil2.toBytes(exportKey(key));
                            // The key blob is the second space-separated field, e.g. the base64
                            // part of "ssh-ed25519 AAAA... user".
                            String[] parts = StringUtil2.split(t, " ", true, false);
                            if (parts.length >= 2) {
                                keyEntry.schema.setKeyBlob(StringUtil2.toBytes(parts[1]));
                            }
                            out.add(keyEntry);
                            if (log == null) continue;
                            log.append("Successfully parsed ASCII input data as OpenSSH public key.\r\n");
                        }
                        return;
                    } catch (Exception opensshError) {
                        if (log != null) {
                            log.append("Parsing input data as OpenSSH public key failed: " + ProtocolException.describe(opensshError) + "\r\n");
                        }
                        try {
                            KeyMaterial key = new KeyMaterial();
                            // The last attempt hands the bytes, base64-decoded earlier if the text
                            // was base64, to the same loader used for SSH2 PUBLIC KEY blocks.
                            loadSshPublicKey(key, input);
                            if (detectedType != null) {
                                detectedType[0] = isBinary ? 10 : 13;
                            }
                            CacheBundle keyEntry = new CacheBundle();
                            keyEntry.schema = key;
                            keyEntry.payload = StringUtil2.toBytes(exportKey(key));
                            out.add(keyEntry);
                            if (log != null) {
                                log.append("Successfully parsed ASCII input data as SSH public key without header.\r\n");
                            }
                            return;
                        } catch (Exception sshKeyError) {
                            if (log != null) {
                                log.append("Parsing input data as SSH public key without header failed: " + ProtocolException.describe(sshKeyError) + "\r\n");
                            }
                            // All recognizers failed: the method returns without an error, and
                            // detectedType keeps 0 unless a partly parsed list of SSH lines set
                            // it.
                            if (log != null) {
                                log.append("All attempts to parse the input data failed.\n");
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    // Whitespace may separate the base64 characters; the count including padding must be a multiple of four
    public static boolean isBase64(String input) {
        int currentIndex = 0;
        int inputLen = input.length();
        char ch = ' ';
        // Leading whitespace is skipped; empty or all-blank text is not base64.
        currentIndex = skipWhitespace(input, currentIndex);
        if (currentIndex >= inputLen) {
            return false;
        }
        int numberOfChars = 0;
        // Each pass counts a run of alphabet characters, then deals with the character that
        // stopped it: whitespace is skipped and the scan goes on, '=' ends the data, and anything
        // else fails.
        while (true) {
            if (currentIndex < inputLen) {
                ch = input.charAt(currentIndex);
                if (ch == '/' || ch == '+' || ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z') {
                    ++currentIndex;
                    ++numberOfChars;
                    continue;
                }
            }
            if (currentIndex < inputLen) {
                if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n') {
                    // Only characters outside the standard alphabet, such as '-' or '_', reach
                    // this rejection.
                    if (ch != '=') {
                        return false;
                    }
                    // Up to two '=' are counted, after which the loop always leaves for the final
                    // check, so any non-blank character after padding fails.
                    ++currentIndex;
                    ++numberOfChars;
                    if (currentIndex < inputLen && input.charAt(currentIndex) == '=') {
                        ++currentIndex;
                        ++numberOfChars;
                    }
                } else {
                    // ch is refreshed as the index moves, so the loop stops on the first non-blank
                    // character, which the next pass then reads.
                    while (currentIndex < inputLen && (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n')) {
                        ++currentIndex;
                        if (currentIndex < inputLen) {
                            ch = input.charAt(currentIndex);
                        }
                    }
                    if (currentIndex < inputLen) {
                        continue;
                    }
                }
            }
            // Example: "QUJD\nRA==" counts Q, U, J and D, skips the newline, then counts R, A and
            // both '=' for 8, a multiple of 4, so it passes; "QUJDRA=" counts 7 and fails.
            return skipWhitespace(input, currentIndex) >= inputLen && numberOfChars > 0 && numberOfChars % 4 == 0;
        }
    }

    /**
     * Each pair of codes names one format, and both the text and binary variants return the same
     * name. 99 is the automatic choice, and codes with no case here return "Unknown".
     */
    // Replaces the store's entries with the one PFX entry read from pfxContent.
    private static void loadPfx(CertificateContainer out, byte[] pfxContent, String password) {
        out.clearAll();
        Pkcs12Parser pfx = new Pkcs12Parser();
        // If load throws, out has already been emptied and the exception reaches parseInput's
        // caller.
        pfx.load(pfxContent, password);
        CacheBundle pfxEntry = new CacheBundle();
        pfxEntry.index = pfx;
        pfxEntry.payload = pfxContent;
        out.add(pfxEntry);
    }

    /**
     * True when the data starts with a DER/BER SEQUENCE header; with wholeInput the definite
     * length must also end exactly at the end of the data (an indefinite length is accepted).
     */
    private static boolean looksLikeAsn1(byte[] data, boolean wholeInput) {
        // 0x30 is the DER tag of a constructed SEQUENCE; anything shorter than a tag plus one
        // length byte is rejected.
        if (data == null || data.length < 2 || (data[0] & 0xff) != 0x30) {
            return false;
        }
        int first = data[1] & 0xff;
        // 0x80 marks an indefinite length, which is accepted without looking further.
        if (first == 0x80) {
            return true;
        }
        long length;
        int header;
        // Short form: the byte itself is the length, e.g. 30 05 needs 7 bytes in all when
        // wholeInput is set.
        if (first < 0x80) {
            length = first;
            header = 2;
        } else {
            // Long form: the low seven bits give how many length bytes follow, at most four, read
            // big-endian into a long so four bytes cannot overflow. Example: 30 82 01 0A gives
            // count 2, length 266 and header 4, so wholeInput needs exactly 270 bytes.
            int count = first & 0x7f;
            if (count > 4 || data.length < 2 + count) {
                return false;
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (data[2 + i] & 0xff);
            }
            header = 2 + count;
        }
        return wholeInput ? header + length == data.length : header + length <= data.length;
    }

    /**
     * Codes come in text and binary pairs matching the values parseInput writes. Codes 4, 5, 8 and
     * 9 are not written by parseInput, and 20, which its SECURITY KEY branch writes, falls to
     * Unknown.
     */
    public static String formatName(int format) {
        switch (format) {
            case 99: {
                return "Auto";
            }
            case 0: {
                return "User";
            }
            case 1: {
                return "Machine";
            }
            case 2: 
            case 3: {
                return "PFX";
            }
            case 4: 
            case 5: {
                return "JKS";
            }
            case 6: 
            case 7: {
                return "PEM";
            }
            case 13: 
            case 10: {
                return "SSH Public Key";
            }
            case 12: 
            case 11: {
                return "P7B";
            }
            case 15: 
            case 14: {
                return "PPK";
            }
            case 17: 
            case 16: {
                return "XML";
            }
            case 19: 
            case 18: {
                return "JWK";
            }
            case 9: 
            case 8: {
                return "Public Key";
            }
            case 21: 
            case 22: {
                return "BCFKS";
            }
        }
        return "Unknown";
    }

}
