/*
 * Signs an HTTP request with an account name and a Base64 account key. It assembles a
 * newline-separated string-to-sign and places its HMAC-SHA256 signature into a SharedKey
 * authorization value. signRequest drives the process: it consumes the one-shot content length,
 * derives the resource path, adds an x-ms-date header and sorts headers and parameters in place.
 * It then emits fixed header slots, x-ms- headers, the account-qualified path and the parameters.
 * stringToSign and headerBuffer are reused across calls, so an instance must not sign two requests
 * at once, and getStringToSign reports the last string built.
 */
package SelveVik;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class SharedKeySigner
extends CryptoConfigBase {
    private PacketBuffer accountKey = new PacketBuffer();
    private PacketBuffer accountName = new PacketBuffer();
    private PacketBuffer stringToSign = new PacketBuffer();
    /**
     * -1 means unset; signRequest reads the value once and resets it, so it must be set again
     * before every signed request.
     */
    private long contentLength;
    /**
     * Scratch buffer shared by appendDate, appendMsHeaders and appendAllHeaders.
     */
    private PacketBuffer headerBuffer = new PacketBuffer();
    /**
     * Per-character escape table handed to PacketBuffer.appendEscaped by writeEncodedUnreserved.
     */
    public static final boolean[] UNRESERVED = new boolean[]{false, false, false, false, false, false, false, true, true, true, false, false,
            true, true, true, true, true, true, true, true, true, true, true, true, true, true, false, false, false,
            true, false, false, false, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, true, true, true, true, true, true, false, false, false, false,
            true, false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, true, true, true, false, false, false, true, false};

    public SharedKeySigner(Object object) {
        super(object);
        // Starts from the same empty state that reset produces.
        this.reset();
    }

    public void reset() {
        this.contentLength = -1L;
        this.accountKey.clear();
        this.accountName.clear();
        this.stringToSign.clear();
        this.headerBuffer.clear();
    }

    public void setCredentials(String account, String key) {
        // Both values are trimmed; the key stays in Base64 text form until signRequest decodes it.
        this.accountName.assign(account);
        this.accountName.trim();
        this.accountKey.assign(key);
        this.accountKey.trim();
    }

    public String getStringToSign() {
        return this.stringToSign.asString();
    }

    public void setContentLength(long length) {
        // Applies only to the next signRequest call; 0 or a negative value leaves the length slot
        // empty.
        this.contentLength = length;
    }

    /** The name the Blob and file-share clients call signRequest by. */
    public void sign(String method, String url, Vector parameters, Vector headers, PacketBuffer authorization) {
        signRequest(method, url, parameters, headers, authorization);
    }

    public void signRequest(String method, String url, Vector parameters, Vector headers, PacketBuffer authorization) {
        // Reading and clearing first means a stale length cannot carry over to a later request,
        // even if this call throws.
        long length = this.contentLength;
        this.contentLength = -1L;
        // Checked before anything is changed, so a missing account leaves the caller's vectors
        // untouched.
        if (this.accountName.length() == 0) {
            throw new ProviderException(603, "Account must be specified.");
        }
        PacketBuffer resource = new PacketBuffer();
        this.appendCanonicalizedResource(url, resource);
        this.appendDate(this.headerBuffer);
        // The caller's header vector gains an x-ms-date entry, which is then signed along with the
        // other x-ms- headers.
        SharedKeySigner.addHeader(headers, "x-ms-date", this.headerBuffer.asString());
        // Sorting lets each header lookup below resume after the previous match; the flag selects
        // header or parameter comparison in compareWith.
        SharedKeySigner.sortHeaders(headers, true);
        SharedKeySigner.sortHeaders(parameters, false);
        this.stringToSign.clear();
        this.stringToSign.assign(method);
        this.stringToSign.appendChar('\n');
        // the headers are sorted, so each lookup continues after the previous match, except
        // If-Match, which sorts before If-Modified-Since
        int start = 0;
        int found;
        if ((found = this.indexOfHeader(headers, "Content-Encoding", start)) > -1) {
            this.stringToSign.append(this.getHeaderValue(headers, found));
            start = found + 1;
        }
        this.stringToSign.appendChar('\n');
        if ((found = this.indexOfHeader(headers, "Content-Language", start)) > -1) {
            this.stringToSign.append(this.getHeaderValue(headers, found));
            start = found + 1;
        }
        this.stringToSign.appendChar('\n');
        // Zero and the unset value -1 both leave this slot empty.
        if (length > 0L) {
            this.stringToSign.appendNumber(length);
        }
        this.stringToSign.appendChar('\n');
        if ((found = this.indexOfHeader(headers, "Content-MD5", start)) > -1) {
            this.stringToSign.append(this.getHeaderValue(headers, found));
            start = found + 1;
        }
        this.stringToSign.appendChar('\n');
        if ((found = this.indexOfHeader(headers, "Content-Type", start)) > -1) {
            this.stringToSign.append(this.getHeaderValue(headers, found));
            start = found + 1;
        }
        this.stringToSign.appendChar('\n');
        // The extra newline leaves one empty slot between Content-Type and If-Modified-Since.
        this.stringToSign.appendChar('\n');
        int ifStart = start;
        if ((found = this.indexOfHeader(headers, "If-Modified-Since", start)) > -1) {
            this.stringToSign.append(this.getHeaderValue(headers, found));
            start = found + 1;
        }
        this.stringToSign.appendChar('\n');
        if ((found = this.indexOfHeader(headers, "If-Match", ifStart)) > -1) {
            this.stringToSign.append(this.getHeaderValue(headers, found));
            start = Math.max(start, found + 1);
        }
        this.stringToSign.appendChar('\n');
        if ((found = this.indexOfHeader(headers, "If-None-Match", start)) > -1) {
            this.stringToSign.append(this.getHeaderValue(headers, found));
            start = found + 1;
        }
        this.stringToSign.appendChar('\n');
        if ((found = this.indexOfHeader(headers, "If-Unmodified-Since", start)) > -1) {
            this.stringToSign.append(this.getHeaderValue(headers, found));
            start = found + 1;
        }
        this.stringToSign.appendChar('\n');
        if ((found = this.indexOfHeader(headers, "Range", start)) > -1) {
            this.stringToSign.append(this.getHeaderValue(headers, found));
            start = found + 1;
        }
        this.stringToSign.appendChar('\n');
        // Only headers from start onward are scanned for the x-ms- prefix.
        this.appendMsHeaders(headers, start);
        // Canonical resource: a slash, the account name, then the URL path, so account acct with
        // path /container/blob gives /acct/container/blob.
        this.stringToSign.appendChar('/');
        this.stringToSign.append(this.accountName.asString());
        this.stringToSign.append(resource.asString());
        // Each sorted parameter follows on its own line as a lowercase name, a colon and the
        // value.
        this.appendAllHeaders(parameters);
        // Without a key the string-to-sign is still built for getStringToSign, but authorization
        // is left unchanged.
        if (this.accountKey.length() > 0) {
            PacketBuffer key = new PacketBuffer();
            PacketBuffer signature = new PacketBuffer();
            try {
                // The key is Base64 text; a decoding failure is reported as code 202.
                key.setBytes(ByteEncoding.decodeBase64(this.accountKey.asString()));
            }
            catch (Exception exception) {
                throw new ProviderException(202, "Invalid AccessKey: " + exception.getMessage());
            }
            SharedKeySigner.computeHmacSha256(key, this.stringToSign.asString(), signature);
            // Result shape: "SharedKey " followed by the account, a colon and the Base64
            // signature.
            authorization.assign("SharedKey ");
            authorization.append(this.accountName.asString());
            authorization.appendChar(':');
            authorization.appendChars(signature.asString(), signature.length());
        }
    }

    /**
     * Lowercases each name in headerBuffer and emits only names starting with x-ms- as name:value
     * plus a newline, keeping the sorted order.
     */
    private void appendMsHeaders(Vector headers, int start) {
        HttpNameValuePair header = null;
        for (int i = start; i < headers.size(); ++i) {
            header = (HttpNameValuePair)headers.get(i);
            this.headerBuffer.assign(header.getName());
            this.headerBuffer.toLowerCase();
            if (!this.headerBuffer.startsWith("x-ms-")) continue;
            this.stringToSign.append(this.headerBuffer.asString());
            this.stringToSign.appendChar(':');
            this.stringToSign.append(header.getValue());
            this.stringToSign.appendChar('\n');
        }
    }

    /**
     * Unlike appendMsHeaders, this writes the newline before each entry, so the string-to-sign
     * does not end with one.
     */
    private void appendAllHeaders(Vector parameters) {
        HttpNameValuePair parameter = null;
        for (int i = 0; i < parameters.size(); ++i) {
            parameter = (HttpNameValuePair)parameters.get(i);
            this.stringToSign.appendChar('\n');
            this.headerBuffer.assign(parameter.getName());
            this.headerBuffer.toLowerCase();
            this.stringToSign.append(this.headerBuffer.asString());
            this.stringToSign.appendChar(':');
            this.stringToSign.append(parameter.getValue());
        }
    }

    /**
     * Locale.US keeps day and month names in English, the zone is GMT, and the literal GMT follows
     * the trailing space in the pattern.
     */
    private void appendDate(PacketBuffer output) {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        output.assign(simpleDateFormat.format(date) + "GMT");
    }

    private String getHeaderValue(Vector headers, int index) {
        return ((HttpNameValuePair)headers.get(index)).getValue();
    }

    private void appendCanonicalizedResource(String url, PacketBuffer output) {
        int queryStart;
        int schemeEnd;
        output.assign(url);
        if ((queryStart = output.indexOfChar('?')) >= 0) {
            output.retainRange(0, queryStart);
        }
        if ((schemeEnd = output.indexOf("://")) >= 0) {
            output.removeFirst(schemeEnd + 3);
        }
        output.removeFirst(output.indexOfChar('/'));
    }

    /**
     * Case-insensitive search from start; a negative start is clamped to 0, and a start past the
     * last index returns -1 at once.
     */
    private int indexOfHeader(Vector headers, String name, int start) {
        if (start < 0) {
            start = 0;
        }
        if (start > headers.size() - 1) {
            return -1;
        }
        for (int i = start; i < headers.size(); ++i) {
            if (compareStringsIgnoreCase(name, ((HttpNameValuePair)headers.get(i)).getName()) != 0) continue;
            return i;
        }
        return -1;
    }

    /**
     * Appends text to output, escaping each character as the UNRESERVED table directs via
     * PacketBuffer.appendEscaped.
     */
    protected static void writeEncodedUnreserved(String text, PacketBuffer output) {
        output.appendEscaped(text, UNRESERVED, "");
    }

    private static void addHeader(Vector headers, String name, String value) {
        // Appends at the end of the vector; sortHeaders later moves the entry into place.
        HttpNameValuePair header = new HttpNameValuePair();
        header.setName(name);
        header.setValue(value);
        headers.add(header);
    }

    /**
     * Computes HMAC-SHA256 over the data with the decoded key and writes it Base64-encoded into
     * output; any failure is reported as code 508.
     */
    private static void computeHmacSha256(PacketBuffer key, String data, PacketBuffer output) {
        new PacketBuffer().assign(data);
        PacketBuffer encoded = new PacketBuffer();
        try {
            encoded.assign(ByteEncoding.encodeBase64(RandomBytes.computeMac("HMACSHA256", key.toByteArray(), ByteEncoding.toBytes(data))));
        }
        catch (Exception exception) {
            throw new ProviderException(508, "Cryptographic packages not available, unable to compute HMAC");
        }
        output.assignChars(encoded.asString(), encoded.length());
    }

    /**
     * In-place bubble sort that moves smaller entries toward the front by adjacent swaps from the
     * end and stops after a pass with no swap. Equal entries are never swapped, so their relative
     * order is kept.
     */
    private static void sortHeaders(Vector headers, boolean isHeaderList) {
        int size = headers.size();
        if (size <= 1) {
            return;
        }
        for (int i = 0; i < size - 1; ++i) {
            boolean swapped = false;
            for (int j = size - 1; j > i; --j) {
                if (((HttpNameValuePair)headers.get(j - 1)).compareWith((HttpNameValuePair)headers.get(j), isHeaderList) <= 0) continue;
                HttpNameValuePair header = (HttpNameValuePair)headers.get(j);
                headers.removeElementAt(j);
                headers.insertElementAt(header, j - 1);
                swapped = true;
            }
            if (!swapped) break;
        }
    }
}
