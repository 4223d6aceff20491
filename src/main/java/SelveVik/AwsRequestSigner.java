package SelveVik;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Utility to sign requests for Amazon Web Services.
 *
 * Supports AWS Signature Version 2 ({@link #signV2}) and AWS Signature Version 4 ({@link #signV4}),
 * either as an Authorization header value or as a presigned query string. It can also read
 * profile information from the AWS config and credentials files ({@link #loadProfile}, {@link #listProfiles}).
 *
 * Call {@link #reset} to clear the signing state before reusing the object.
 * The object is not thread safe.
 */
public class AwsRequestSigner extends AbstractStore {
    /**
     * Signing state below (keys, service, sign time, expiry, flags and the generated canonical
     * request and string to sign) is cleared by reset(); the profile fields after it are cleared
     * only by resetProfile().
     */
    private TextBuffer accessKey = new TextBuffer();
    private TextBuffer canonicalRequest = new TextBuffer();
    private long signTime;
    private int expires;
    private TextBuffer secretKey = new TextBuffer();
    private TextBuffer serviceName = new TextBuffer();
    private TextBuffer stringToSign = new TextBuffer();
    private boolean encodeAsterisk, keepSlash;
    private TextBuffer profileAccessKey = new TextBuffer();
    private TextBuffer profileRegion = new TextBuffer();
    private TextBuffer profileSecretKey = new TextBuffer();
    private TextBuffer profileSessionToken = new TextBuffer();
    private TextBuffer profileRoleArn = new TextBuffer();
    private TextBuffer profileSourceProfile = new TextBuffer();
    private String ssoSession = "", ssoRoleName = "", ssoAccountId = "", ssoStartUrl = "", ssoRegion = "", ssoRegistrationScopes = "";
    /**
     * Shared work buffer reused by several methods; signV4 overwrites it many times, so its
     * contents are only valid right after the call that set it.
     */
    private TextBuffer scratch = new TextBuffer();
    // Character table passed to appendEscaped by urlEncode
    private static final boolean[] unreservedMask = {false, false, false, false, false, false, false, false, false, false, false,
            false, false, true, true, false, true, true, true, true, true, true, true, true, true, true, false, false,
            false, false, false, false, false, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, true, true, true, true, true, true, true, false, false, false,
            false, true, false, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, true, true, true, true, true, false, false, false, true, false};

    /**
     * Constructs a new AWS request signer utility.
     *
     * @param controller the object passed to the base store.
     */
    public AwsRequestSigner(Object controller) {
        super(controller);
        // Both resets run so that every buffer and flag starts from a known value; encodeAsterisk
        // starts true and keepSlash false.
        reset();
        resetProfile();
    }

    /**
     * Resets the signing state (keys, sign time, expiry, flags and generated data) to its initial values.
     */
    public void reset() {
        // Zero means "use the current time" when timestamps are formatted, so a reused signer
        // falls back to the clock after reset.
        signTime = 0L;
        // Zero expiry makes any presigned signV4 call fail until the expiry is set to a value from
        // 1 to 604800.
        expires = 0;
        encodeAsterisk = true;
        keepSlash = false;
        accessKey.clear();
        canonicalRequest.clear();
        secretKey.clear();
        serviceName.clear();
        stringToSign.clear();
        scratch.clear();
    }

    /**
     * Set the credentials for the request signer.
     *
     * @param accessKeyValue is the access key for the request.
     * @param secretKeyValue is the secret key used to compute the signature.
     * @param serviceNameValue is the service code (e.g. "s3") for the service being accessed.
     */
    public void setCredentials(String accessKeyValue, String secretKeyValue, String serviceNameValue) {
        // Values are trimmed, so a key made only of whitespace counts as empty and fails the
        // length checks in the sign methods.
        accessKey.set(accessKeyValue);
        accessKey.trim();
        secretKey.set(secretKeyValue);
        secretKey.trim();
        serviceName.set(serviceNameValue);
        serviceName.trim();
    }

    /**
     * Clears every value read from the config and credentials files; loadProfile calls this first
     * so values from an earlier profile never carry over.
     */
    public void resetProfile() {
        profileAccessKey.clear();
        profileRegion.clear();
        profileSecretKey.clear();
        profileSessionToken.clear();
        profileRoleArn.clear();
        profileSourceProfile.clear();
        ssoSession = "";
        ssoRoleName = "";
        ssoAccountId = "";
        ssoStartUrl = "";
        ssoRegion = "";
        ssoRegistrationScopes = "";
    }

    /**
     * Gets the canonical request generated during the signing process.
     * This may be useful to see what is being generated when things go wrong.
     *
     * @return the canonical request.
     */
    public String getCanonicalRequest() {
        return canonicalRequest.text();
    }

    /**
     * Gets the string to sign generated during the signing process.
     * This may be useful to see what is being generated when things go wrong.
     *
     * @return the string to sign.
     */
    public String getStringToSign() {
        return stringToSign.text();
    }

    /**
     * Sets the sign time. If this is zero (0) or less the current time is used to generate
     * the signature.
     *
     * @param value is epoch time of the sign time in seconds.
     */
    public void setSignTime(long value) {
        this.signTime = value;
    }

    /**
     * Sets the encode asterisk property. If this is true, the asterisk character in the path is encoded, if false,
     * it is not.
     *
     * @param value is the property flag.
     */
    public void setEncodeAsterisk(boolean value) {
        encodeAsterisk = value;
    }

    /**
     * Sets the keep slash flag. If this is false, encoded slashes (%2F) in the path are turned back into '/';
     * if true, they are left as they are.
     *
     * @param value is the property flag.
     */
    public void setKeepSlash(boolean value) {
        keepSlash = value;
    }

    public String getProfileAccessKey() {
        return profileAccessKey.text();
    }

    public String getProfileSourceProfile() {
        return profileSourceProfile.text();
    }

    public String getProfileRegion() {
        return profileRegion.text();
    }

    public String getProfileSecretKey() {
        return profileSecretKey.text();
    }

    public String getProfileSessionToken() {
        return profileSessionToken.text();
    }

    public String getProfileRoleArn() {
        return profileRoleArn.text();
    }

    public String getSsoSession() {
        return ssoSession;
    }

    /**
     * Signs a request using AWS Signature Version 2 and appends the "AWS accessKey:signature" value.
     *
     * @param httpVerb is the HTTP verb for the request (e.g. "PUT")
     * @param resource is the URL or path of the resource; the canonical path is extracted from it.
     * @param contentMd5 is the value written on the line after the Content-MD5 value in the string to sign.
     * @param queryParameters are the query parameters; only sub-resource parameters are signed.
     * @param headers is the HTTP headers for the request. An x-amz-date header is added; x-amz-* headers and
     *  content-md5 are included in the string to sign.
     * @param outputBuffer is the text buffer to receive the authorization value.
     * @return the length of outputBuffer after the signature is appended.
     */
    public int signV2(String httpVerb, String resource, String contentMd5, Vector queryParameters, Vector headers, TextBuffer outputBuffer) {
        TextBuffer signature = new TextBuffer(), amzHeaders = new TextBuffer();
        TextBuffer path = new TextBuffer(), md5Header = new TextBuffer(), signatureData = new TextBuffer(), timestamp = new TextBuffer(), isoTimestamp = new TextBuffer();
        // Both keys are checked before any header is added, so a failed call leaves the header and
        // parameter lists untouched.
        if (accessKey.length() == 0) {
            throw new ProtocolException(603, "AccessKey must be specified.");
        }
        if (secretKey.length() == 0) {
            throw new ProtocolException(603, "SecretKey must be specified.");
        }
        // Both timestamps come from one Date, so the header value and any later use share the same
        // second.
        formatTimestamps(timestamp, isoTimestamp);

        // Add timestamp header, sort the headers and build the x-amz-* information
        addHeader(headers, "x-amz-date", isoTimestamp.text());
        // Sorting comes before collecting the x-amz-* headers because they must appear in the
        // string to sign in name order.
        sortHeaders(headers, true);
        // Sub-resource parameters are appended to the path in list order, so they are sorted
        // first.
        sortHeaders(queryParameters, true);
        collectAmzHeaders(headers, amzHeaders, md5Header);
        extractCanonicalPath(resource, path);
        // The query string is appended after the bucket and object path, so the signed resource
        // reads like "/bucket/key?acl".
        appendQueryString(queryParameters, path);

        // Generate the string to sign and the hash
        signatureData.set(httpVerb);
        // Line order of the string to sign: verb, Content-MD5 header value, contentMd5 argument,
        // an empty line, then x-amz-* lines and the resource. Each x-amz-* line already ends in a
        // newline, so none is added between them and the path.
        signatureData.append("\n");
        signatureData.append(md5Header.text());
        signatureData.append("\n");
        // A null contentMd5 goes straight into the string to sign; callers pass an empty string
        // when there is none.
        signatureData.append(contentMd5);
        signatureData.append("\n");
        signatureData.append("\n");
        signatureData.append(amzHeaders.text());
        signatureData.append(path.text());
        hmacSha1(secretKey, signatureData, signature);

        // Complete the authentication part
        outputBuffer.append("AWS ");
        outputBuffer.append(accessKey.text());
        outputBuffer.append(":");
        // Result has the form "AWS <accessKey>:<signature>" and is appended to whatever
        // outputBuffer already holds.
        return outputBuffer.append(signature.text()).length();
    }

    /**
     * Computes the HMAC-SHA1 of the message with the given key and stores the encoded result.
     *
     * @param key is the signing key to use.
     * @param message is the message to sign.
     * @param signature is the buffer to receive the encoded signature.
     * @return the length of the encoded signature.
     *
     * @exception ProtocolException if the HMAC cannot be computed.
     */
    public int hmacSha1(
            TextBuffer key,
            TextBuffer message,
            TextBuffer signature
    ) {
        // The result is built in a separate buffer so that signature is left unchanged if the HMAC
        // call throws.
        TextBuffer tmp = new TextBuffer();
        try {
            // HMAC-SHA1 over the raw bytes of both buffers; the 20-byte digest is then encoded to
            // text by StringUtil2.encode.
            tmp.set(StringUtil2.fromBytes(StringUtil2.encode(
                    CipherEngine.hmac("hmacSHA1", key.getBytes(), message.getBytes()))));
        } catch (Exception ex) {
            // Any failure of the crypto call is reported as ProtocolException 508 with the cause's
            // description.
            throw new ProtocolException(
                    508,
                    "Cryptographic packages not available, unable to compute HMAC. Error message : " + ProtocolException.describe(
                            ex));
        }
        signature.set(tmp.text(), tmp.length());
        return signature.length();
    }

    /**
     * Header names are lowercased before matching, so "X-Amz-Meta" and "x-amz-meta" are both
     * taken; values are copied as given.
     */
    private void collectAmzHeaders(Vector headers, TextBuffer parameters, TextBuffer contentMd5) {
        NameValuePair header = null;
        for (int i = 0; i < headers.size(); ++i) {
            header = (NameValuePair) headers.get(i);
            scratch.set(header.getName());
            scratch.toLowerCase();
            // Each matching header adds "name:value\n"; headers with the same name are not merged
            // but appear as separate lines.
            if (scratch.startsWith("x-amz-")) {
                parameters.append(scratch.text());
                parameters.append(':');
                parameters.append(header.getValue());
                parameters.append('\n');
            } else if (scratch.equals("content-md5")) {
                contentMd5.set(header.getValue());
            }
        }
    }

    private void appendQueryString(Vector queryParameters, TextBuffer resource) {
        TextBuffer name = new TextBuffer();
        TextBuffer value = new TextBuffer();
        NameValuePair parameter = null;
        int count = 0;
        for (int i = 0; i < queryParameters.size(); ++i) {
            parameter = (NameValuePair) queryParameters.get(i);

            name.set(parameter.getName());
            value.set(parameter.getValue());

            // Only sub-resource parameters are part of the signed resource
            if (isSubresource(name)) {
                // The first sub-resource gets '?', later ones '&'; count only counts
                // sub-resources, so other parameters never affect the separators.
                resource.append((count == 0 ? '?' : '&'));
                resource.append(name.text());

                // Now, add the value if we've got one
                if (value.length() > 0) {
                    resource.append('=');
                    resource.append(value.text());
                }
                count++;
            }
        }
    }

    /**
     * Extracts the canonical resource path for Signature Version 2 requests. For virtual-hosted
     * buckets (host containing ".s3") the bucket name is prepended to the path.
     *
     * @param resource is the URL or path to extract the path from
     * @param path is the destination for the path including bucket.
     */
    public static void extractCanonicalPath(String resource, TextBuffer path) {
        TextBuffer tmp = new TextBuffer();
        TextBuffer bucket = new TextBuffer();
        TextBuffer objectPath = new TextBuffer();
        int pos = 0;

        // Knock off the scheme part
        tmp.set(resource);
        // Only the first "://" counts; without it the whole resource is treated as host plus path.
        pos = tmp.indexOf("://");
        if (pos > -1) {
            tmp.dropFirst(pos + 3);
        }

        // Split the host from the path
        pos = tmp.indexOf("/");
        // With no slash the whole text is the host and objectPath stays empty, so the path falls
        // back to "/" below.
        if (pos > -1) {
            objectPath.append(tmp);
            objectPath.dropFirst(pos);
            // After this tmp holds only the host, so the ".s3" search below never looks at the
            // path.
            tmp.keepRange(0, pos);

            // Remove a query string.
            pos = objectPath.indexOf("?");
            // The query is cut from the path only; a query in a resource with no path slash stays
            // in the host text.
            if (pos > -1) {
                objectPath.keepRange(0, pos);
            }
        }

        // Virtual-hosted bucket: take the bucket from the host name
        pos = tmp.indexOf(".s3");
        if (pos > -1) {
            tmp.keepRange(0, pos);
            bucket.append("/");
            bucket.append(tmp.text());
            path.append(bucket.text());
        }
        // An empty object path becomes "/" so the resource always ends with at least a slash.
        if (objectPath.length() == 0) {
            objectPath.append("/");
        }

        path.append(objectPath.text());
    }

    /**
     * Only names in this list go into the signed resource; the match is exact and case-sensitive,
     * so "ACL" is not taken.
     */
    private boolean isSubresource(TextBuffer name) {
        if (name.equals("acl")
                || name.equals("lifecycle")
                || name.equals("location")
                || name.equals("logging")
                || name.equals("notification")
                || name.equals("partNumber")
                || name.equals("policy")
                || name.equals("requestPayment")
                || name.equals("uploadId")
                || name.equals("uploads")
                || name.equals("versioning")
                || name.equals("versions")
                || name.equals("website")
                || name.equals("delete")
                || name.equals("torrent")
                || name.equals("versionId")
                || name.equals("accelerate")) {
            return true;
        }
        return false;
    }

    /**
     * Signs a request using AWS Signature Version 4.
     *
     * @param presigned true to add the signature to the query parameters (presigned URL), false to produce an
     *  Authorization header value
     * @param httpVerb is the HTTP verb for the request (e.g. "PUT")
     * @param awsRegion is the region to access (e.g. "eu-west-1")
     * @param resource is the URL of the resource; host and path are taken from it.
     * @param queryParameters are the query parameters. For presigned requests the X-Amz-* parameters
     *  (including X-Amz-Signature) are added.
     * @param headers is the HTTP headers for the request. For header signing, Date, x-amz-date and host headers are
     *  added; the host header is removed again after the canonical request is built.
     * @param hashedRequestPayload is the hashed request payload as written into the canonical request.
     * @param outputBuffer is the text buffer to receive the signature (presigned) or the Authorization header value.
     */
    public void signV4(
            boolean presigned,
            String httpVerb,
            String awsRegion,
            String resource,
            Vector queryParameters,
            Vector headers,
            String hashedRequestPayload,
            TextBuffer outputBuffer
    ) {
        // Validate the parameters
        if (accessKey.length() == 0) {
            throw new ProtocolException(603, "AccessKey must be specified.");
        }
        if (secretKey.length() == 0) {
            throw new ProtocolException(603, "SecretKey must be specified.");
        }
        if (serviceName.length() == 0) {
            throw new ProtocolException(508, "Service name must be populated.");
        }
        // Expiry range is 1 to 604800 seconds (60 * 60 * 24 * 7, seven days) and is checked only
        // for presigned requests.
        if (presigned && (expires < 1 || expires > (60 * 60 * 24 * 7))) {
            throw new ProtocolException(202, "Expires must be a value between 1 and 604800 (inclusive).");
        }

        NameValuePair header;

        // Extract the host and server strings
        TextBuffer host = new TextBuffer();
        TextBuffer absPath = new TextBuffer();
        TextBuffer utcData = new TextBuffer();
        TextBuffer isoData = new TextBuffer();
        TextBuffer minorCredentialData = new TextBuffer();
        // The resource is split into host and path before timestamps are made; the path comes back
        // without its leading slash.
        encodePath(resource, host, absPath);
        formatTimestamps(utcData, isoData);

        // Form the credential data for "Credential="
        minorCredentialData.set(accessKey.text());
        minorCredentialData.append('/');
        // Only the first 8 characters of "yyyyMMddTHHmmssZ" are kept, for example "20240101" from
        // "20240101T120000Z".
        minorCredentialData.appendChars(isoData.text(), 8); // Just the actual date without time
        minorCredentialData.append('/');
        // The region is taken as given; an empty or badly formed region still produces a
        // signature.
        minorCredentialData.append(awsRegion); // Format should be "xx-yyyyyy-n" but we don't enforce this
        minorCredentialData.append('/');
        minorCredentialData.append(serviceName.text());
        minorCredentialData.append("/aws4_request");

        // Add the signing parameters or headers
        if (presigned) {
            scratch.clear();
            // The expiry is turned into text here, before scratch is reused for hashing later in
            // this method.
            scratch.append(expires);
            // The X-Amz-* parameters are appended to the caller's list, so reusing the same list
            // for a second presigned call duplicates them.
            addHeader(queryParameters, "X-Amz-Algorithm", "AWS4-HMAC-SHA256");
            addHeader(queryParameters, "X-Amz-Credential", minorCredentialData.text());
            addHeader(queryParameters, "X-Amz-Date", isoData.text());
            addHeader(queryParameters, "X-Amz-Expires", scratch.text());
            // Presigned requests always sign only the host header, whatever the header list holds.
            addHeader(queryParameters, "X-Amz-SignedHeaders", "host");
        } else {
            // Header signing adds Date, x-amz-date and host; all three end up in SignedHeaders
            // because every header in the list is signed.
            addHeader(headers, "Date", utcData.text());
            addHeader(headers, "x-amz-date", isoData.text());
            addHeader(headers, "host", host.text());
            sortHeaders(headers, true);
        }
        // Query parameters are sorted with setValue false, unlike the headers; the parameter list
        // includes the X-Amz-* entries just added.
        sortHeaders(queryParameters, false);

        canonicalRequest.clear();
        stringToSign.clear();
        TextBuffer signedHeaders = new TextBuffer();

        // Make the canonical request
        canonicalRequest.set(httpVerb);
        // The path is written with a leading slash, because encodePath drops it; an empty path
        // gives "/".
        canonicalRequest.append("\n/");
        canonicalRequest.append(absPath.text());
        canonicalRequest.append('\n');

        // Construct the CanonicalQueryString
        buildCanonicalQuery(queryParameters, canonicalRequest);
        canonicalRequest.append('\n');

        // Construct CanonicalHeaders and SignedHeaders
        if (!presigned) {
            // Every header in the list is signed, in sorted order, and this writes both the header
            // lines and the SignedHeaders line.
            buildCanonicalHeaders(headers, signedHeaders, canonicalRequest);

            // Remove the host header from the header list again
            for (int i = 0; i < headers.size(); ++i) {
                header = (NameValuePair) headers.get(i);
                if (compareStringsIgnoreCase("host", header.getName()) == 0) {
                    headers.removeElementAt(i);
                    break;
                }
            }
        } else {
            // Presigned form: one "host:<host>" line, an empty line, then "host" as the
            // SignedHeaders line.
            canonicalRequest.append("host:");
            canonicalRequest.append(host.text());
            canonicalRequest.append("\n\nhost");
            signedHeaders.append("host"); // Add this to the signed headers
        }

        // Next line after the signed headers
        canonicalRequest.append('\n');

        // Hashed request payload
        canonicalRequest.append(hashedRequestPayload);

        // Construct the string to sign and hash the canonical request
        stringToSign.set("AWS4-HMAC-SHA256\n");
        stringToSign.append(isoData.text());
        stringToSign.append('\n');
        // The credential scope is the credential text without "<accessKey>/", for example
        // "20240101/eu-west-1/s3/aws4_request".
        stringToSign.append(minorCredentialData.substring(accessKey.length() + 1));
        stringToSign.append('\n');
        // The canonical request is hashed, and the digest is encoded with toBase64 via sha256Hex
        // before it joins the string to sign.
        sha256Hex(canonicalRequest, scratch);
        stringToSign.append(scratch.text());

        // Derive the signing key and sign the string to sign
        TextBuffer signingKey = new TextBuffer();
        // Key derivation chain: "AWS4"+secret, then the date, region, service and "aws4_request",
        // each HMAC keyed by the previous result, and finally the string to sign.
        scratch.set("AWS4");
        scratch.append(secretKey.text());
        // isoData is cut to the date here and is no longer the full timestamp after this line.
        isoData.keepRange(0, 8);
        hmacSha256(scratch, isoData.text(), signingKey);
        // The raw HMAC bytes are copied into scratch so they become the key of the next step.
        scratch.set(signingKey.getBytes(), signingKey.length());
        hmacSha256(scratch, awsRegion, signingKey);
        scratch.set(signingKey.getBytes(), signingKey.length());
        hmacSha256(scratch, serviceName.text(), signingKey);
        scratch.set(signingKey.getBytes(), signingKey.length());
        hmacSha256(scratch, "aws4_request", signingKey);
        scratch.set(signingKey.getBytes(), signingKey.length());
        hmacSha256(scratch, stringToSign.text(), signingKey);

        // The final HMAC is encoded into scratch; this value is both the signature and what is
        // written to the output.
        toBase64(signingKey, scratch);

        // Write the signature or the authorization header value
        if (presigned) {
            // The signature parameter is added after the canonical query is built, so it is not
            // part of what is signed.
            addHeader(queryParameters, "X-Amz-Signature", scratch.text());
            outputBuffer.set(scratch.text());
        } else {
            // Output is set, not appended, so any earlier text in outputBuffer is replaced.
            outputBuffer.set("AWS4-HMAC-SHA256 Credential=");
            outputBuffer.append(minorCredentialData.text());
            outputBuffer.append(",SignedHeaders=");
            outputBuffer.append(signedHeaders.text());
            outputBuffer.append(",Signature=");
            outputBuffer.append(scratch.text());
        }
    }

    /**
     * Assumes the headers are already sorted; names are lowercased but values are written
     * unchanged, including any surrounding whitespace.
     */
    private void buildCanonicalHeaders(Vector headers, TextBuffer signedHeaders, TextBuffer canonicalRequest) {
        NameValuePair header = null;
        for (int i = 0; i < headers.size(); ++i) {
            header = (NameValuePair) headers.get(i);
            // The ';' separator goes before every name except the first, for example
            // "date;host;x-amz-date".
            if (i > 0) {
                signedHeaders.append(';');
            }
            // Add to the signed headers
            scratch.set(header.getName());
            scratch.toLowerCase();
            signedHeaders.append(scratch.text());

            // Generate the canonical header line
            canonicalRequest.append(scratch.text());
            canonicalRequest.append(':');
            canonicalRequest.append(header.getValue());
            canonicalRequest.append('\n');
        }
        // An empty line ends the header block, and the SignedHeaders list follows on the next
        // line.
        canonicalRequest.append('\n');
        canonicalRequest.append(signedHeaders.text());
    }

    /**
     * Both name and value are percent-encoded, and every pair gets '=', even when the value is
     * empty.
     */
    private void buildCanonicalQuery(Vector queryParameters, TextBuffer canonicalRequest) {
        NameValuePair parameter = null;
        for (int i = 0; i < queryParameters.size(); ++i) {
            parameter = (NameValuePair) queryParameters.get(i);
            if (i > 0) {
                canonicalRequest.append('&');
            }
            urlEncode(parameter.getName(), canonicalRequest);
            canonicalRequest.append('=');
            urlEncode(parameter.getValue(), canonicalRequest);
        }
    }

    private void formatTimestamps(TextBuffer utcData, TextBuffer isoData) {
        Date epoch;
        // A sign time of zero or less means the current time; otherwise seconds are turned into
        // milliseconds for Date.
        if (signTime <= 0L) {
            epoch = new Date();
        } else {
            epoch = new Date(signTime * 1000);
        }
        // The ISO form is for x-amz-date and the credential scope, for example "20240101T120000Z",
        // always in UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        isoData.set(format.format(epoch));
        // Locale.US keeps English day and month names whatever the default locale; "GMT" is added
        // as a literal suffix.
        format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        utcData.set(format.format(epoch) + "GMT");
    }

    // Splits the resource into host and path
    private void encodePath(String resource, TextBuffer host, TextBuffer path) {
        // removes the query string and the scheme, then splits out the host and path.
        int pos = 0;
        host.set(resource);
        path.clear();

        // remove the query string
        pos = host.indexOf('?');
        if (pos >= 0) {
            host.keepRange(0, pos);
        }

        // Now Remove the scheme (if any)
        pos = host.indexOf("://");
        if (pos >= 0) {
            host.dropFirst(pos + 3);
        }

        // Everything after the first slash is the path, everything before it the host
        pos = host.indexOf('/');
        // A slash at position 0, or no slash, leaves the whole text as the host and the path
        // empty.
        if (pos > 0) {
            // A slash as the last character gives an empty path, so "host/" signs as "/".
            if (pos < (host.length() - 1)) {
                path.set(host.substring(pos + 1));
                if (keepSlash == false) {
                    // Unless keepSlash is set, an encoded "%2F" is turned back into '/', changing
                    // what path is signed.
                    path.replace("%2F", "/");
                }

                // Escape the asterisk if requested
                if (encodeAsterisk) {
                    // Asterisks are encoded after the slash handling; no other escaping of the
                    // path is done here.
                    path.replace("*", "%2A");
                }
            }
            host.keepRange(0, pos);
        }
    }

    /**
     * Loads settings from an AWS profile. If the directory is empty the default ~/.aws/ is used.
     * 
     * @param profileName is the profile name to load. If this is empty, nothing is loaded.
     * @param configDir is the directory name to use to load credentials and config. If this is empty, the default directory is used.
     * 
     * @throws ProtocolException if the profile cannot be found or is incomplete.
     */
    public void loadProfile(String profileName, String configDir) {
        // Profile values are cleared even when the name is empty, so an empty name leaves every
        // profile getter empty.
        resetProfile();
        if (lengthOf(profileName) == 0) {
            return;
        }
        TextBuffer dir = new TextBuffer();
        if (lengthOf(configDir) > 0) {
            dir.set(configDir);
            // Backslashes become forward slashes and a trailing slash is ensured, so the file name
            // can be appended directly.
            dir.replace("\\", "/");
            if (!dir.endsWith("/")) {
                dir.append('/');
            }
        } else {
            dir.set(System.getProperty("user.home"));
            dir.replace("\\", "/");
            if (!dir.endsWith("/")) {
                dir.append('/');
            }
            dir.append(".aws/");
        }
        boolean hasCredentials = false, needsProfile = false;
        // Both files are always read; "credentials" is read second and overwrites any key from
        // "config" for the same setting.
        boolean inConfig = readProfileSection(dir.text(), "config", profileName);
        hasCredentials = readProfileSection(dir.text(), "credentials", profileName) || inConfig;
        if (!hasCredentials) {
            scratch.format("Could not find information about the profile '%s' in the directory \"%s\".", profileName, dir.text());
            throw new ProtocolException(202, scratch.text());
        }

        // A source_profile is followed only with a role_arn and when it names a different profile,
        // which stops a profile from pointing at itself.
        if (profileSourceProfile.length() > 0 && profileRoleArn.length() > 0 && !profileSourceProfile.contentEquals(profileName)) {
            // The source profile's values are read into the same fields and overwrite those of the
            // named profile.
            hasCredentials = readProfileSection(dir.text(), "credentials", profileSourceProfile.text());
            needsProfile = readProfileSection(dir.text(), "config", profileSourceProfile.text()) && !hasCredentials;
            if (!hasCredentials && !needsProfile) {
                scratch.format("Could not find information about the source_profile '%s'.", profileSourceProfile.text());
                throw new ProtocolException(202, scratch.text());
            }
            // The sso-session section is read only when the start URL is still unknown after
            // reading the source profile.
            if (ssoSession.length() > 0 && ssoStartUrl.length() == 0) {
                needsProfile = readProfileSection(dir.text(), "config", "sso-session " + ssoSession);
                if (!needsProfile) {
                    throw new ProtocolException(202, "Could not find information about the sso_session '" + ssoSession + "'.");
                }
            }
        }
        // needsProfile is set only while following a source_profile, so the SSO checks below apply
        // only in that case.
        if (needsProfile) {
            if (ssoSession.length() == 0) {
                throw new ProtocolException(202, "SSO Session not found");
            }
            if (ssoAccountId.length() == 0) {
                throw new ProtocolException(202, "SSO Account Id not found");
            }
            if (ssoRoleName.length() == 0) {
                throw new ProtocolException(202, "SSO Role Name not found");
            }
            if (ssoStartUrl.length() == 0) {
                throw new ProtocolException(202, "SSO Start URL not found");
            }
            if (ssoRegion.length() == 0) {
                throw new ProtocolException(202, "SSO Region not found");
            }
            if (ssoRegistrationScopes.length() == 0) {
                throw new ProtocolException(202, "SSO Registration Scopes not found");
            }
        } else {
            // A region alone counts as content, so a profile holding only a region loads without
            // error.
            hasCredentials = profileAccessKey.length() > 0 || profileRegion.length() > 0 || profileSecretKey.length() > 0 || profileSessionToken.length() > 0;
            if (!hasCredentials) {
                throw new ProtocolException(202, "The specified profile does not contain any supported elements.");
            }

            // An access key and secret key must come together; a session token without an access
            // key is also rejected.
            if (profileAccessKey.length() == 0) {
                if (profileSecretKey.length() > 0) {
                    throw new ProtocolException(603, "The specified profile contains a secret key, but is missing an access key.");
                } else if (profileSessionToken.length() > 0) {
                    throw new ProtocolException(603,
                            "The specified profile contains a session token, but is missing an access key and secret key.");
                }
            } else if (profileSecretKey.length() == 0 && profileAccessKey.length() > 0) {
                throw new ProtocolException(603, "The specified profile contains an access key, but is missing a secret key.");
            }
        }
    }

    /**
     * Reads one section into the profile fields; returns false when the file or section is
     * missing, the section is the last line, or reading fails, and true otherwise.
     */
    private boolean readProfileSection(String dir, String type, String profileName) {
        // The config file names sections "[profile name]", except "default"; sections named
        // "sso-session ..." are used as given.
        boolean needsPrefix = compareStrings("config", type) == 0, isSsoSession = profileName.startsWith("sso-session ");
        TextBuffer path = new TextBuffer(), tmp = new TextBuffer();
        StringList lines = new StringList();
        try {
            path.set(dir);
            path.append(type);
            readFile(path.text(), tmp);
            // Lines are trimmed and empty lines dropped; the line ending is guessed from whether
            // any "\r\n" appears.
            splitLines(tmp.text(), tmp.contains("\r\n") ? "\r\n" : "\n", lines, true, false, true);
            if (isSsoSession) {
                tmp.format("[%s]", profileName);
            } else {
                tmp.format("[%s%s]", needsPrefix && compareStrings("default", profileName) != 0 ? "profile " : "", profileName);
            }
            int sessionLineNumber, j, ssoSessionLineNumber = -1;
            sessionLineNumber = lines.indexOf(tmp.text());
            // A header on the last line has no values after it and counts as not found.
            if (sessionLineNumber >= 0 && sessionLineNumber != (lines.size() - 1)) {
                j = sessionLineNumber + 1;
                // For a profile section the SSO start URL, region and scopes are only accepted
                // after an sso-session header is met later in the loop; for an sso-session section
                // they are accepted at once.
                ssoSessionLineNumber = isSsoSession ? j - 1 : lines.size();
            } else {
                return false;
            }
            for (int i = j; i < lines.size(); ++i) {
                tmp.set(lines.get(i));
                // Keys match by prefix, so "aws_access_key_id_2" would also be taken; a later
                // match overwrites an earlier one.
                if (tmp.startsWith("aws_access_key_id")) {
                    extractValue(tmp);
                    if (tmp.length() > 0) {
                        profileAccessKey.set(tmp.text());
                    }
                } else if (tmp.startsWith("aws_secret_access_key")) {
                    extractValue(tmp);
                    if (tmp.length() > 0) {
                        profileSecretKey.set(tmp.text());
                    }
                } else if (tmp.startsWith("aws_session_token")) {
                    extractValue(tmp);
                    if (tmp.length() > 0) {
                        profileSessionToken.set(tmp.text());
                    }
                } else if (needsPrefix && tmp.startsWith("region")) {
                    extractValue(tmp);
                    if (tmp.length() > 0) {
                        profileRegion.set(tmp.text());
                    }
                } else if (tmp.startsWith("role_arn")) {
                    extractValue(tmp);
                    if (tmp.length() > 0) {
                        profileRoleArn.set(tmp.text());
                    }
                } else if (tmp.startsWith("source_profile")) {
                    extractValue(tmp);
                    if (tmp.length() > 0) {
                        profileSourceProfile.set(tmp.text());
                    }
                } else if (tmp.startsWith("sso_session")) {
                    extractValue(tmp);
                    if (tmp.length() > 0) {
                        ssoSession = tmp.text();
                    }
                } else if (tmp.startsWith("sso_role_name")) {
                    extractValue(tmp);
                    if (tmp.length() > 0) {
                        ssoRoleName = tmp.text();
                    }
                } else if (tmp.startsWith("sso_account_id")) {
                    extractValue(tmp);
                    if (tmp.length() > 0) {
                        ssoAccountId = tmp.text();
                    }

                    // The sso-session section of the referenced session starts here
                } else if (ssoSession.length() > 0 && (tmp.contentEquals("[sso-session '" + ssoSession + "']") || tmp.contentEquals("[sso-session " + ssoSession + "]"))) {
                    ssoSessionLineNumber = i;
                } else if (i > ssoSessionLineNumber && tmp.startsWith("sso_start_url")) {
                    extractValue(tmp);
                    if (tmp.length() > 0) {
                        ssoStartUrl = tmp.text();
                    }
                } else if (i > ssoSessionLineNumber && tmp.startsWith("sso_region")) {
                    extractValue(tmp);
                    if (tmp.length() > 0) {
                        ssoRegion = tmp.text();
                    }
                } else if (i > ssoSessionLineNumber && tmp.startsWith("sso_registration_scopes")) {
                    extractValue(tmp);
                    if (tmp.length() > 0) {
                        ssoRegistrationScopes = tmp.text();
                    }
                } else if (tmp.startsWith("[")) {
                    break;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lists the profiles found in the config and credentials files.
     * For each profile the results receive an empty entry, the profile name and then its
     * key and value pairs. Profiles that reference an SSO session without sso_region or
     * sso_start_url are left out.
     *
     * @param configDir is the directory name to use to load credentials and config. If this is empty, the default directory is used.
     * @param results is the list that receives the entries. 
     */
    public void listProfiles(String configDir, StringList results) {
        TextBuffer dir = new TextBuffer();
        if (lengthOf(configDir) == 0) {
            dir.set(System.getProperty("user.home"));
            dir.replace("\\", "/");
            if (!dir.endsWith("/")) {
                dir.append('/');
            }
            dir.append(".aws/");
        } else {
            // A given directory is used as is here; separators and the trailing slash are fixed
            // when each file path is built.
            dir.set(configDir);
        }
        StringList files = new StringList();
        files.add("config");
        files.add("credentials");
        Vector sessions = new Vector();
        StringList session = null;
        TextBuffer path = new TextBuffer(), tmp = new TextBuffer();
        StringList lines = new StringList();
        TextBuffer line = new TextBuffer();
        for (int file = 0; file < files.size(); ++file) {
            try {
                // Read the file
                path.set(dir.text());
                path.replace("\\", "/");
                if (!path.endsWith("/")) {
                    path.append('/');
                }
                path.append(files.get(file));
                tmp.clear();
                readFile(path.text(), tmp);

                // Break the file into lines, searching for section headers
                splitLines(tmp.text(), tmp.contains("\r\n") ? "\r\n" : "\n", lines, true, false, true);
                for (int i = 0; i < lines.size(); ++i) {
                    line.set(lines.get(i));
                    if (line.startsWith("[") && line.endsWith("]")) {
                        boolean isSession = false;
                        if (line.startsWith("[profile ")) {
                            // "[profile name]" gives "name": 9 characters are dropped at the front
                            // and the length shrinks by 10, removing the "]".
                            tmp.set(line.substring(9), line.length() - 10);
                        } else if (line.startsWith("[sso-session ") && line.endsWith("]")) {
                            // "[sso-session name]" drops 13 leading characters; optional single
                            // quotes around the name are removed next.
                            tmp.set(line.substring(13), line.length() - 14);
                            if (tmp.startsWith("'")) {
                                tmp.dropFirst(1);
                            }
                            if (tmp.endsWith("'")) {
                                tmp.keepRange(0, tmp.length() - 1);
                            }
                            isSession = true;
                        } else {
                            tmp.set(line.substring(1), line.length() - 2);
                        }
                        // A section header always resets the target, so lines under an unmatched
                        // sso-session are ignored.
                        session = null;
                        if (isSession) {
                            // Attach the session's values to the profile that references it
                            for (int j = 0; j < sessions.size(); ++j) {
                                // Entries 0 and 1 are the empty marker and the profile name; pairs
                                // start at index 2, so only keys are compared.
                                for (int k = 2; k < ((StringList) sessions.get(j)).size(); k += 2) {
                                    if (((StringList) sessions.get(j)).get(k).equals("sso_session")) {
                                        if (compareStrings(((StringList) sessions.get(j)).get(k + 1), tmp.text()) == 0) {
                                            session = (StringList) sessions.get(j);
                                        }
                                        // Only the first sso_session key of each profile is
                                        // checked.
                                        break;
                                    }
                                }
                                if (session != null) {
                                    break;
                                }
                            }
                        } else {
                            for (int j = 0; j < sessions.size(); ++j) {
                                // A profile found in both files is merged into one entry, with the
                                // credentials pairs added after the config pairs.
                                if (compareStrings(((StringList) sessions.get(j)).get(1), tmp.text()) == 0) {
                                    session = (StringList) sessions.get(j);
                                    break;
                                }
                            }
                            if (session == null) {
                                session = new StringList();
                                session.add("");
                                session.add(tmp.text()); // profile name
                                sessions.add(session);
                            }
                        }
                    } else if (session != null) {
                        int equal = line.indexOf('=');
                        // Lines without '=', or starting with '=', are skipped.
                        if (equal > 0) {
                            tmp.set(line.text(), equal);
                            tmp.strip();
                            session.add(tmp.text());
                            tmp.set(line.substring(equal + 1));
                            tmp.strip();
                            session.add(tmp.text());
                        }
                    }
                }
            } catch (Exception e) {}
        }

        // Now, populate the results with the collected profiles
        for (int i = 0; i < sessions.size(); ++i) {
            StringList list = (StringList) sessions.get(i);
            // indexOf can also match a value equal to "sso_session"; the check relies on such text
            // appearing after the name.
            if (list.indexOf("sso_session") > 0) {
                if (list.indexOf("sso_region") < 0 || list.indexOf("sso_start_url") < 0) { // incomplete SSO profile
                    continue;
                }
            }
            for (int j = 0; j < list.size(); ++j) {
                results.add(list.get(j));
            }
        }
    }

    // Appends the string to the result, escaping characters not allowed by unreservedMask.
    protected static void urlEncode(String str, TextBuffer result) {
        // unreservedMask is indexed by character code; characters it marks false are escaped.
        result.appendEscaped(str, unreservedMask, "");
    }

    // Utility to add a value to a header vector
    private static void addHeader(Vector headers, String name, String value) {
        NameValuePair header = new NameValuePair();
        header.setName(name);
        header.setValue(value);
        headers.add(header);
    }

    /**
     * Encodes the octets held in the buffer as text using ByteCodec and stores it in the result.
     *
     * @param buffer is the buffer holding the binary data.
     * @param result is the buffer to receive the encoded text.
     */
    public static void toBase64(TextBuffer buffer, TextBuffer result) {
        // The buffer's raw bytes as lower-case hex (SigV4 hashes and signatures are hex).
        result.set(StringUtil.toHex(buffer.getBytes(), false));
    }

    /**
     * Hashes the text with SHA-256 and encodes the digest with {@link #toBase64}.
     *
     * @param hexStr is the buffer holding the data to hash.
     * @param hexResult is the buffer to receive the encoded digest.
     */
    public static void sha256Hex(TextBuffer hexStr, TextBuffer hexResult) {
        TextBuffer sha256 = new TextBuffer();
        sha256(hexStr, sha256);
        toBase64(sha256, hexResult);
    }

    private void splitLines(
            String text,
            String delimiter,
            StringList lines,
            boolean trim,
            boolean withEmpty,
            boolean allowDuplicates
    ) {
        // Empty text returns without clearing lines, so the list keeps what it held before.
        if (lengthOf(text) == 0) {
            return;
        }
        DelimitedTokenizer tokens = new DelimitedTokenizer(text, delimiter, false);
        tokens.setSkipEmpty(!withEmpty);
        lines.clear();
        TextBuffer line = new TextBuffer();
        while (tokens.hasMoreTokens()) {
            line.set(tokens.nextToken());
            if (trim) {
                line.strip();
                if (!withEmpty && line.length() == 0) {
                    continue;
                }
            }
            // With allowDuplicates false, a line already in the list is skipped, which costs a
            // linear search per line.
            if (allowDuplicates || lines.indexOf(line.text()) < 0) { // not exists
                lines.add(line.text());
            }
        }
    }

    // Reduces a "key = value" line to its value, or clears it if there is none.
    private static void extractValue(TextBuffer buffer) {
        int equal;
        buffer.trim();
        equal = buffer.indexOf('=');
        // A line without '=' or ending in '=' gives an empty value, which callers treat as "not
        // set".
        if (equal < 0 || equal == (buffer.length() - 1)) {
            buffer.clear();
            return;
        }
        buffer.dropFirst(equal + 1);
        buffer.trim();
    }

    private static void readFile(String path, TextBuffer buffer) {
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(path);
            // The file is read in blocks of up to 1 MiB until read returns no more data.
            byte[] block = new byte[1024 * 1024];
            int read = 0;
            while ((read = fs.read(block)) > 0) {
                buffer.append(block, read);
            }
        } catch (IOException e) {
            // Read errors become ProtocolException 611; errors on close are ignored.
            throw new ProtocolException(611, "Failed to read data from file '" + path + "': " + ProtocolException.describe(e));
        } finally {
            try {
                if (fs != null) {
                    fs.close();
                }
            } catch (Exception e2) {}
        }
    }

    /**
     * Generates a SHA-256 hash of the input data.
     *
     * @param data is the data to hash.
     * @param digest is the buffer to receive the 256-bit hash.
     */
    public static void sha256(TextBuffer data, TextBuffer digest) {
        byte[] inputData = data.getBytes();
        // The empty default is replaced on success; on failure the method throws, so digest is
        // never set from it.
        byte[] outputData = AbstractStore.EMPTY_BYTES;
        try {
            outputData = CipherEngine.digest("sha-256", inputData);
        } catch (Exception ex) {
            throw new ProtocolException(508, "Error when hashing data with hash method 'sha-256'. Error message: "
                                               + ProtocolException.describe(
                                                                            ex));
        }
        digest.setBytes(outputData);
    }

    private static void hmacSha256(TextBuffer key, String data, TextBuffer hmac) {
        TextBuffer in = new TextBuffer();
        in.set(data);
        TextBuffer tmp = new TextBuffer();
        try {
            tmp.setBytes(CipherEngine.hmac("HMACSHA256", key.getBytes(), in.getBytes()));
        } catch (Exception ex) {
            throw new ProtocolException(508, "Cryptographic packages not available, unable to compute HMAC. Error message: "
                                               + ProtocolException.describe(
                                                                            ex));
        }
        // The raw digest is stored with its length, so it can be used as the key of the next HMAC
        // step.
        hmac.set(tmp.getBytes(), tmp.length());
    }

    // Bubble sort of the name/value pairs
    private static void sortHeaders(Vector headers, boolean setValue) {
        int last = headers.size();
        if (last <= 1) {
            return;
        }
        NameValuePair value1 = null, value2 = null;
        for (int i = 0; i < last - 1; ++i) {
            boolean swapped = false;
            for (int j = last - 1; j > i; --j) {
                value1 = (NameValuePair) headers.get(j - 1);
                value2 = (NameValuePair) headers.get(j);
                if (value1.compare(value2, setValue) > 0) {
                    value1 = (NameValuePair) headers.get(j);
                    headers.removeElementAt(j);
                    headers.insertElementAt(value1, j - 1);
                    swapped = true;
                }
            }
            if (!swapped) {
                return;
            }
        }
    }
}
