/*
 * Runs the client side of a DIGEST-MD5 style SASL challenge/response exchange. processChallenge is
 * called twice: first it parses the server challenge (charset, qop, algorithm, realm, nonce,
 * opaque) and creates a client nonce, then it reads the server's rspauth. buildResponse combines
 * these values with the user name and password into hashed A1 and A2 values and returns the reply
 * as comma-separated key=value pairs. All hashing and text conversion goes through one shared
 * AuthBuffer, whose format codes select the operation. When the inherited position is not -1, it
 * names an extra format applied to the incoming challenge and to the outgoing reply.
 */
package SelveVik;

import java.security.SecureRandom;
import java.util.Vector;

class Transport extends PositionedBase {
    private static final byte[] colon;
    /**
     * Shared by all instances; each conversion sets the format and data and reads the result while
     * holding the buffer's lock, so concurrent calls cannot mix their inputs.
     */
    private static AuthBuffer engine;
    private int step;
    private String method;
    private String digestUri;
    private String realm;
    private String nonce;
    private String opaque;
    private String algorithm;
    private String qop;
    private String cnonce;
    private String charset;
    private int nonceCount;
    /**
     * Appended in place of an entity hash in A2 when qop is auth-int or auth-conf.
     */
    private String zeroEntityHash;
    private String rspAuth;
    static {
        colon = new byte[] { 58 };
        engine = null;
        Transport.engine = new AuthBuffer(null, new Object());
        Transport.engine.setStrict(false);
    }

    private static String encryptText(final int mode, final String text, final String charset) {
        return encryptToText(mode, StringUtil.toBytes(text, charset), charset);
    }
    
    private static String encryptToText(final int mode, final byte[] bytes, final String charset) {
        return StringUtil.decode(transform(mode, bytes), charset);
    }
    
    private static byte[] transform(final int mode, final byte[] input) {
        synchronized (Transport.engine) {
            // Decodes: AuthBuffer's convert(2) turns its encoded data into plain data.
            Transport.engine.setFormat(mode);
            Transport.engine.setEncodedData(input, 0, input.length);
            Transport.engine.convert(2);
            return Transport.engine.getPlainData();
        }
    }
    
    private static String decryptToText(final int mode, final byte[] bytes, final String charset) {
        return StringUtil.decode(decryptBytes(mode, bytes), charset);
    }
    
    private static byte[] decryptBytes(final int mode, final byte[] input) {
        synchronized (Transport.engine) {
            // Encodes (or digests, format 6 = MD5).
            Transport.engine.setFormat(mode);
            Transport.engine.setPlainData(input, 0, input.length);
            Transport.engine.convert(1);
            return Transport.engine.getEncodedData();
        }
    }
    
    private static byte[] decryptDefault(final byte[] bytes) {
        return decryptBytes(8, bytes);
    }
    
    private static byte[] decryptWith(final int mode, final byte[] bytes) {
        return decryptBytes(mode, bytes);
    }
    
    Transport() {
        this.step = 1;
        this.method = "AUTHENTICATE";
        this.digestUri = "";
        this.realm = "";
        this.nonce = "";
        this.opaque = "";
        this.algorithm = "MD5";
        this.qop = "";
        this.cnonce = "";
        this.charset = "utf-8";
        this.nonceCount = 1;
        this.zeroEntityHash = "00000000000000000000000000000000";
        this.rspAuth = "";
    }
    
    public String getRspAuth() {
        return this.rspAuth;
    }
    
    public void setCnonce(final String nonce) {
        // Setting a new client nonce restarts the nonce count at 1.
        this.cnonce = nonce;
        this.nonceCount = 1;
    }
    
    public void setDigestUri(final String uri) {
        this.digestUri = uri;
    }

    // The names the mail clients call: the SASL service ("pop/host") is the digest-uri.
    public void setServiceName(final String service) {
        setDigestUri(service);
    }

    public void setChallenge(final String challenge) {
        processChallenge(challenge);
    }
    
    // The first call parses the server challenge, the second one reads the rspauth value.
    public void processChallenge(String challenge) {
        // An empty challenge is ignored and does not advance step.
        if (challenge.length() == 0) {
            return;
        }
        if (this.position != -1) {
            challenge = encryptText(this.position, challenge, this.charset);
        }
        final Vector params = HeaderParameter.parseParameters(challenge, ',');
        if (this.step == 1) {
            this.charset = HeaderParameter.getParameterValue(params, "charset");
            // A missing charset falls back to utf-8, and a missing algorithm falls back to MD5.
            if (this.charset.length() == 0) {
                this.charset = "utf-8";
            }
            this.qop = HeaderParameter.getParameterValue(params, "qop");
            this.algorithm = HeaderParameter.getParameterValue(params, "algorithm");
            if (this.algorithm.length() == 0) {
                this.algorithm = "MD5";
            }
            this.realm = HeaderParameter.getParameterValue(params, "realm");
            this.nonce = HeaderParameter.getParameterValue(params, "nonce");
            this.opaque = HeaderParameter.getParameterValue(params, "opaque");
            if (this.qop.length() > 0) {
                // Keeps the first offered qop that is auth or auth-int; for example,
                // "auth-conf,auth-int,auth" yields auth-int. If none is offered and the algorithm
                // starts with md5, auth is assumed.
                final String[] alts = StringUtil.split(this.qop, ",", true);
                this.qop = "";
                for (int i = 0; i < alts.length; ++i) {
                    if (alts[i].equals("auth") || alts[i].equals("auth-int")) {
                        this.qop = alts[i];
                        break;
                    }
                }
            }
            if (this.qop.length() == 0 && this.algorithm.toLowerCase().startsWith("md5")) {
                this.qop = "auth";
            }
            // A cnonce starting with * was set by the caller and is kept. Otherwise a new one is
            // derived by hashing the challenge values, the current time and 16 secure random bytes
            // with format 6, then converting the digest to text with format 1.
            if (this.qop.length() > 0 && !this.cnonce.startsWith("*")) {
                final ByteBuilder buffer = new ByteBuilder();
                buffer.setEncoding(this.charset);
                buffer.append(this.qop);
                buffer.append(this.algorithm);
                buffer.append(this.realm);
                buffer.append(this.nonce);
                buffer.append(this.opaque);
                buffer.appendLong(System.currentTimeMillis());
                final byte[] random = new byte[16];
                new SecureRandom().nextBytes(random);
                buffer.append(random);
                this.setCnonce(decryptToText(1, decryptWith(6, buffer.toBytes()), this.charset));
            }
        }
        else if (this.step == 2) {
            this.rspAuth = HeaderParameter.getParameterValue(params, "rspauth");
        }
        // Calls after the second only advance step.
        ++this.step;
    }
    
    public String buildResponse(final String userName, final String password, final String entityHash) {
        String nonceCounterStr = this.cnonce;
        // The * marker is stripped before the cnonce is hashed or sent.
        if (nonceCounterStr.startsWith("*")) {
            nonceCounterStr = nonceCounterStr.substring(1);
        }
        // The count is written as 4 bytes, converted with format 8 and then incremented, so each
        // response carries a new nc value.
        final byte[] nonceCounter = decryptBytes(8, StringUtil.longToBytes((long)this.nonceCount++, 4));
        int hash = -1;
        // Only algorithm names beginning with MD5, ignoring case, select hash format 6.
        if (this.algorithm.toUpperCase().startsWith("MD5")) {
            hash = 6;
        }
        final ByteBuilder buffer = new ByteBuilder();
        buffer.setEncoding(this.charset);
        buffer.append(userName);
        buffer.append(Transport.colon);
        buffer.append(this.realm);
        buffer.append(Transport.colon);
        buffer.append(password);
        // For md5-sess, A1 becomes the hash of user:realm:password followed by :nonce:cnonce, plus
        // :entityHash when one is given; otherwise A1 is user:realm:password itself.
        if (this.algorithm.equalsIgnoreCase("md5-sess")) {
            buffer.assign(decryptWith(hash, buffer.toBytes()));
            buffer.append(Transport.colon);
            buffer.append(this.nonce);
            buffer.append(Transport.colon);
            buffer.append(nonceCounterStr);
            if (entityHash != null && entityHash.length() > 0) {
                buffer.append(Transport.colon);
                buffer.append(entityHash);
            }
        }
        final byte[] ha1 = buffer.toBytes();
        // A2 is method:digest-uri, with the fixed entity hash appended for auth-int or auth-conf;
        // method is set only in the constructor, to AUTHENTICATE.
        buffer.assignString(this.method);
        buffer.append(Transport.colon);
        buffer.append(this.digestUri);
        if (this.qop.equalsIgnoreCase("auth-int") || this.qop.equalsIgnoreCase("auth-conf")) {
            buffer.append(Transport.colon);
            buffer.append(this.zeroEntityHash);
        }
        final byte[] ha2 = buffer.toBytes();
        // Computes the response as H(H(A1):nonce:nc:cnonce:qop:H(A2)), where each H is the hash
        // format followed by format 8.
        buffer.assign(decryptDefault(decryptWith(hash, ha1)));
        buffer.append(Transport.colon);
        buffer.append(this.nonce);
        buffer.append(Transport.colon);
        buffer.append(nonceCounter);
        buffer.append(Transport.colon);
        buffer.append(nonceCounterStr);
        buffer.append(Transport.colon);
        buffer.append(this.qop);
        buffer.append(Transport.colon);
        buffer.append(decryptDefault(decryptWith(hash, ha2)));
        final byte[] response = decryptDefault(decryptWith(hash, buffer.toBytes()));
        // The reply lists username, realm, nonce, cnonce and nc; qop and digest-uri only when they
        // are non-empty; then response and charset.
        buffer.assignString("username=\"" + userName + "\"");
        buffer.append(",realm=\"" + this.realm + "\"");
        buffer.append(",nonce=\"" + this.nonce + "\"");
        buffer.append(",cnonce=\"" + nonceCounterStr + "\"");
        buffer.append(",nc=").append(nonceCounter);
        if (this.qop.length() > 0) {
            buffer.append(",qop=" + this.qop);
        }
        if (this.digestUri.length() > 0) {
            buffer.append(",digest-uri=\"" + this.digestUri + "\"");
        }
        buffer.append(",response=").append(response);
        buffer.append(",charset=" + this.charset);
        // When position is set, the whole reply is converted with that format before it is
        // returned.
        if (this.position != -1) {
            buffer.assign(decryptBytes(this.position, buffer.toBytes()));
        }
        return buffer.toString();
    }
}
