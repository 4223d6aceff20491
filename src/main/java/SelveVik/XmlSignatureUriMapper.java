package SelveVik;

/**
 * Base of the XML signature and encryption helpers (pipes, key info, decryptors): an XML scanner
 * that maps the algorithm identifiers of XML-DSig (RFC 3275, RFC 4051, RFC 6931) to the short
 * names the components use, compares algorithm names, and logs to an optional LogSink.
 */
class XmlSignatureUriMapper extends XmlScanner {
    // Signature method URIs and their names, in pairs.
    private static final String[] SIGNATURE_METHODS = {
        "http://www.w3.org/2000/09/xmldsig#rsa-sha1", "RSA-SHA1",
        "http://www.w3.org/2000/09/xmldsig#dsa-sha1", "DSA-SHA1",
        "http://www.w3.org/2000/09/xmldsig#hmac-sha1", "HMAC-SHA1",
        "http://www.w3.org/2001/04/xmldsig-more#rsa-md5", "RSA-MD5",
        "http://www.w3.org/2001/04/xmldsig-more#rsa-sha224", "RSA-SHA224",
        "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "RSA-SHA256",
        "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", "RSA-SHA384",
        "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", "RSA-SHA512",
        "http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160", "RSA-RIPEMD160",
        "http://www.w3.org/2007/05/xmldsig-more#sha1-rsa-MGF1", "RSA-PSS-SHA1",
        "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1", "RSA-PSS-SHA256",
        "http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1", "RSA-PSS-SHA384",
        "http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1", "RSA-PSS-SHA512",
        "http://www.w3.org/2009/xmldsig11#dsa-sha256", "DSA-SHA256",
        "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1", "ECDSA-SHA1",
        "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224", "ECDSA-SHA224",
        "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", "ECDSA-SHA256",
        "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384", "ECDSA-SHA384",
        "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512", "ECDSA-SHA512",
        "http://www.w3.org/2001/04/xmldsig-more#hmac-md5", "HMAC-MD5",
        "http://www.w3.org/2001/04/xmldsig-more#hmac-sha224", "HMAC-SHA224",
        "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256", "HMAC-SHA256",
        "http://www.w3.org/2001/04/xmldsig-more#hmac-sha384", "HMAC-SHA384",
        "http://www.w3.org/2001/04/xmldsig-more#hmac-sha512", "HMAC-SHA512",
    };

    // Digest method URIs and their names, in pairs.
    private static final String[] DIGEST_METHODS = {
        "http://www.w3.org/2000/09/xmldsig#sha1", "SHA1",
        "http://www.w3.org/2001/04/xmldsig-more#md5", "MD5",
        "http://www.w3.org/2001/04/xmldsig-more#sha224", "SHA224",
        "http://www.w3.org/2001/04/xmlenc#sha256", "SHA256",
        "http://www.w3.org/2001/04/xmldsig-more#sha384", "SHA384",
        "http://www.w3.org/2001/04/xmlenc#sha512", "SHA512",
        "http://www.w3.org/2001/04/xmlenc#ripemd160", "RIPEMD160",
    };

    // Canonicalization method URIs and the names TransformPipe.addTransform takes, in pairs.
    private static final String[] C14N_METHODS = {
        "http://www.w3.org/TR/2001/REC-xml-c14n-20010315", "C14N",
        "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", "C14N_COMMENTS",
        "http://www.w3.org/2001/10/xml-exc-c14n#", "EXC_C14N",
        "http://www.w3.org/2001/10/xml-exc-c14n#WithComments", "EXC_C14N_COMMENTS",
        "http://www.w3.org/2006/12/xml-c14n11", "C14N11",
        "http://www.w3.org/2006/12/xml-c14n11#WithComments", "C14N11_COMMENTS",
    };

    // The mask generation functions of RSA-OAEP (XML-Enc 1.1) and the digest each uses, in pairs.
    private static final String[] MGF_METHODS = {
        "http://www.w3.org/2009/xmlenc11#mgf1sha1", "SHA1",
        "http://www.w3.org/2009/xmlenc11#mgf1sha224", "SHA224",
        "http://www.w3.org/2009/xmlenc11#mgf1sha256", "SHA256",
        "http://www.w3.org/2009/xmlenc11#mgf1sha384", "SHA384",
        "http://www.w3.org/2009/xmlenc11#mgf1sha512", "SHA512",
    };

    private LogSink logger = null;

    public XmlSignatureUriMapper() {
        this(null, new Object());
    }

    public XmlSignatureUriMapper(Object listener, Object syncObject) {
        super(listener, syncObject);
    }

    /** Starts over: the parser state, and whatever a helper keeps per document. */
    public void reset() {
        resetParser();
    }

    public void clear() {
        reset();
    }

    protected void setUp() {
        reset();
    }

    // ---- algorithm names

    /**
     * The name of a signature method URI ("RSA-SHA256" for ...#rsa-sha256); a value that is no
     * known URI is given back unchanged. True when the URI was known.
     */
    public boolean signatureUriToName(String uri, TextBuffer name) {
        return lookup(SIGNATURE_METHODS, uri, name);
    }

    /** The name of a digest method URI ("SHA256" for ...xmlenc#sha256), as signatureUriToName. */
    public boolean digestUriToName(String uri, TextBuffer name) {
        return lookup(DIGEST_METHODS, uri, name);
    }

    /** The name of a canonicalization method URI ("EXC_C14N" for ...xml-exc-c14n#). */
    public boolean c14nUriToName(String uri, TextBuffer name) {
        return lookup(C14N_METHODS, uri, name);
    }

    public boolean parseNamespaces(String uri, TextBuffer name) {
        return c14nUriToName(uri, name);
    }

    /** The digest of an OAEP mask generation function URI; a digest URI gives its own name. */
    public boolean mgfUriToName(String uri, TextBuffer name) {
        return lookup(MGF_METHODS, uri, name) || digestUriToName(uri, name);
    }

    public boolean parseParameters(String uri, TextBuffer name) {
        return mgfUriToName(uri, name);
    }

    /**
     * The other way: the URI of a digest or canonicalization name ("SHA256", "EXC_C14N"); names
     * compare as isAlgorithm does. An unknown name gives an empty buffer and false.
     */
    public boolean resolveUri(String name, TextBuffer uri) {
        return lookupName(DIGEST_METHODS, name, uri) || lookupName(C14N_METHODS, name, uri);
    }

    /** The URI of a signature method name ("RSA-SHA256"), as resolveUri. */
    public boolean resolveSignatureUri(String name, TextBuffer uri) {
        return lookupName(SIGNATURE_METHODS, name, uri);
    }

    /** The name of a digest method URI (digestUriToName). */
    public boolean resolveName(String uri, TextBuffer name) {
        return digestUriToName(uri, name);
    }

    /** True when two algorithm identifiers are the same (as isAlgorithm). */
    public static boolean matches(String name, String expected) {
        return normalize(name).equals(normalize(expected));
    }

    private static boolean lookupName(String[] pairs, String name, TextBuffer uri) {
        for (int i = 0; i < pairs.length; i += 2) {
            if (normalize(pairs[i + 1]).equals(normalize(name))) {
                uri.setText(pairs[i]);
                return true;
            }
        }
        uri.setText("");
        return false;
    }

    private static boolean lookup(String[] pairs, String uri, TextBuffer name) {
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i].equals(uri)) {
                name.setText(pairs[i + 1]);
                return true;
            }
        }
        name.setText(uri == null ? "" : uri);
        return false;
    }

    // Algorithm names compare without regard to case, '-', '_' or blanks: "aes-128" is AES128.
    private static String normalize(String name) {
        StringBuilder sb = new StringBuilder();
        if (name != null) {
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if (c != '-' && c != '_' && c != ' ')
                    sb.append(Character.toUpperCase(c));
            }
        }
        return sb.toString();
    }

    /** True when name is the algorithm expected. */
    protected boolean isAlgorithm(String name, String expected) {
        return normalize(name).equals(normalize(expected));
    }

    /** True when name contains the algorithm expected (AES256GCM has AES256). */
    protected boolean hasAlgorithm(String name, String expected) {
        return normalize(name).indexOf(normalize(expected)) >= 0;
    }

    // ---- buffers

    /** Drops the first count bytes of the buffer. */
    protected void removePrefix(ByteStringBuilder buffer, int count) {
        byte[] data = buffer.getBytes();
        buffer.setBytesRange(data, count, data.length - count);
    }

    // ---- logging

    public LogSink getLogger() {
        return logger;
    }

    public void setLogger(LogSink logger) {
        this.logger = logger;
    }

    /** The log sink, when one is set: the helpers log only then. */
    public LogSink getListener() {
        return logger;
    }

    public void log(String text) {
        logAt(1, text);
    }

    public void logInfo(String text) {
        logAt(1, text);
    }

    public void logDebug(String text) {
        logAt(3, text);
    }

    // Written when the logger's level reaches level (1 info, 2 verbose, 3 debug).
    private void logAt(int level, String text) {
        if (logger != null && logger.getLevel() >= level)
            logger.log(level, text, "XML");
    }

    public String format(String pattern, String arg) {
        return StringUtil.formatMessage(pattern, arg);
    }

    public String formatMessage(String pattern, int arg) {
        return StringUtil.formatMessage(pattern, String.valueOf(arg));
    }
}
