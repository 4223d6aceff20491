package SelveVik;

import java.io.InputStream;
import java.util.Vector;

/**
 * Verifies S/MIME signed messages, either with the content encapsulated in
 * the PKCS7 signature or with a detached signature in a multipart message.
 */
class SmimeSignatureVerifier implements ByteRangeWriter
{
    /**
     * The sink that receives the signed content
     */
    private Sink digest = null;

    /**
     * The content information parser
     */
    private ContentInfoParser parser = null;
    /**
     * The state information for cache
     */
    private byte[] pending = new byte[0];

    /**
     * The current digest hash value
     */
    private byte[] hash = new byte[0];

    /**
     * The detached signature
     */
    private byte[] detachedSignature = new byte[0];

    /**
     * The boundary for the content and signature.
     */
    private byte[] boundary = new byte[0];

    /**
     * The signer certificate specified.
     */
    private CertificateEntry signerCert = null;

    /**
     * The signer certificates specified.
     */
    private Vector signerCerts = null;

    /**
     * The certificates included in the signature.
     */
    private Vector chainCerts = null;

    /**
     * The MD5 hash transform
     */
    private DigestCodec md5Digest = null;

    /**
     * The SHA1 hash transform
     */
    private DigestCodec sha1Digest = null;

    /**
     * The SHA256 hash transform
     */
    private DigestCodec sha256Digest = null;

    /**
     * The SHA384 hash transform
     */
    private DigestCodec sha384Digest = null;

    /**
     * The SHA512 hash transform
     */
    private DigestCodec sha512Digest = null;

    /**
     * The SHA224 hash transform
     */
    private DigestCodec sha224Digest = null;

    /**
     * The content buffer
     */
    private ByteBuilder buffer = new ByteBuilder();

    /**
     * The current state of the parser.
     */
    private int state = 0;

    /**
     * The other certificates specified.
     */
    private Vector otherCerts = new Vector();

    /**
     * Whether the input still has to be checked for Base64 encoding
     */
    private boolean checkBase64 = true;

    /**
     * The Base64 Decoder Transform.
     */
    private Base64Decoder base64Decoder = null;
    /**
     * The PEMReader Transform.
     */
    private PemCmsParser pemReader = new PemCmsParser();

    /**
     * The buffered content
     */
    private int bufferedLength = 0;
    /**
     * The content buffer
     */
    private byte[] contentBuffer = new byte[65536];

    /**
     * The hash name to use for data verification.
     */
    private String hashName = "";

    /**
     * The S/MIME capibilities used when signing the message.
     */
    private String smimeCaps = "";

    /**
     * The signing time of the message.
     */
    private String signingTime = "";

    /**
     * Perform canonicalization on the payload data.
     */
    private boolean canonicalize = false;

    /**
     * Require using RSASSA-PSS signature algorithm.
     */
    private boolean requirePss = false;

    /**
     * Only make a decision on the signer certificate.
     */
    private boolean certOnly = false;

    /**
     * Check Policies on the Signer Certificate.
     */
    private boolean checkPolicy = false;

    /**
     * Set the signature algorithm of the message.
     */
    private String signatureAlgorithm = "";

    /**
     * The listener interface.
     */
    private SmimeLogListener listener = null;

    /**
     * The detached content input stream.
     */
    private InputStream detachedContent = null;

    /**
     * The Log interface.
     */
    private LogSink logger = null;


    /**
     * Constructs a new SmimeSignatureVerifier.
     *
     * @param c
     *        the listener to notify, null if none
     * @param d
     *        the sink that receives the signed content
     * @param s
     *        the signer certificates
     * @param m
     *        the message headers
     */
    SmimeSignatureVerifier(SmimeLogListener c, Sink d, Vector s, String m)
    {
        // micalg is honored, so only the digest it names is computed.
        this(c, d, s, m, false);
    }


    /**
     * Constructs a new SmimeSignatureVerifier.
     *
     * @param c
     *        the listener to notify, null if none
     * @param d
     *        the sink that receives the signed content
     * @param s
     *        the signer certificates
     * @param m
     *        the message headers
     * @param skipMicalg
     *        <code>true</code> to ignore the micalg parameter
     */
    SmimeSignatureVerifier(SmimeLogListener c, Sink d, Vector s, String m,
                                  boolean skipMicalg)
    {
        // A null s behaves like an empty list, because findCertificate returns null for it.
        listener = c;
        digest = d;
        signerCerts = s;

        // Parse the content information
        parser = new ContentInfoParser(this);

        // If a boundary was specified, then parse it
        try
        {
            // One-element arrays serve as out-parameters. parseContentType resets both values to
            // "" before searching.
            String[] micAlg = { "" };
            String[] boundaryOut = { "" };
            parseContentType(m, micAlg, boundaryOut);

            // If a boundary was successfully specified, then add the suffix.
            if ((boundaryOut[0] != null) && (boundaryOut[0].length() > 0))
            {
                // Set the boundary
                boundary = StringUtil.encodeString("--" + boundaryOut[0]);

                // Display the boundary
                logMessage(logger, 1, "VERIFY",
                    "Input message boundary: " + boundaryOut[0]);
            }

            // If we are supposed to skip the hash,
            if (skipMicalg)
            {
                // micalg is cleared only after parsing, so the boundary is still honored. An empty
                // micalg falls through to the last branch and computes every digest.
                micAlg[0] = "";
            }

            // If the micalg names SHA1,
            if (StringUtil.equalsIgnoreCase(micAlg[0], "sha1") ||
                          StringUtil.equalsIgnoreCase(micAlg[0], "sha-1"))
            {
                // Support digesting ONLY SHA1 hashes
                sha1Digest = RandomBytes.createDigest("sha1");
            }
            // Else - otherwise only support one
            else if (StringUtil.equalsIgnoreCase(micAlg[0], "md5"))
            {
                // Support digesting ONLY MD5 hashes
                md5Digest = RandomBytes.createDigest("md5");
            }
            else if (StringUtil.equalsIgnoreCase(micAlg[0], "sha-256") ||
                           StringUtil.equalsIgnoreCase(micAlg[0], "sha256"))
            {
                // Support digesting ONLY SHA256 hashes
                sha256Digest = RandomBytes.createDigest("sha-256");
            }
            else if (StringUtil.equalsIgnoreCase(micAlg[0], "sha-384") ||
                           StringUtil.equalsIgnoreCase(micAlg[0], "sha384"))
            {
                // Support digesting ONLY SHA384 hashes
                sha384Digest = RandomBytes.createDigest("sha-384");
            }
            else if (StringUtil.equalsIgnoreCase(micAlg[0], "sha-512") ||
                           StringUtil.equalsIgnoreCase(micAlg[0], "sha512"))
            {
                // Support digesting ONLY SHA512 hashes
                sha512Digest = RandomBytes.createDigest("sha-512");
            }
            else if (StringUtil.equalsIgnoreCase(micAlg[0], "sha-224") ||
                           StringUtil.equalsIgnoreCase(micAlg[0], "sha224"))
            {
                // Support digesting ONLY SHA224 hashes
                sha224Digest = RandomBytes.createDigest("sha-224");
            }
            // Else - default to supporting all options
            else
            {
                // Support digesting SHA1 hashes
                sha1Digest = RandomBytes.createDigest("sha1");

                // MD5 and SHA-224 are optional: if they cannot be created, their digests stay null
                // and finishDigest reports them as null. Failures creating SHA-1, SHA-256, SHA-384
                // or SHA-512 are not caught here.
                try
                {
                    // Support digesting MD5 hashes
                    md5Digest = RandomBytes.createDigest("md5");
                }
                // Consume the error
                catch (Exception consume)
                {
                }

                // Support digesting SHA256 hashes
                sha256Digest = RandomBytes.createDigest("sha-256");

                // Support digesting SHA384 hashes
                sha384Digest = RandomBytes.createDigest("sha-384");

                // Support digesting SHA512 hashes
                sha512Digest = RandomBytes.createDigest("sha-512");

                try
                {
                    // Support digesting SHA224 hashes
                    sha224Digest = RandomBytes.createDigest("sha-224");
                }
                // Consume the error
                catch (Exception consume)
                {
                }
            }
        }
        // Let the parser catch the error
        catch (ProtocolException e)
        {
            // Convert exceptions if necessary
            throw new ProviderException(10220, e.getMessage());
        }
    }


    /**
     * Gets the digest.
     *
     * @return the current digest hash value
     */
    public byte[] getDigest()
    {
        // Empty until verify succeeds. It then holds the content digest for the signer's digest
        // algorithm, not the signature value.
        return hash;
    }


    /**
     * Gets the signer certificate.
     *
     * @return the signer certificate
     */
    public CertificateEntry getSignerCert()
    {
        // Null until verify succeeds, and still null after a certOnly run.
        return signerCert;
    }


    /**
     * Sets the signer certificates.
     *
     * @param c
     *        the signer certificates to set
     */
    public void setSignerCerts(Vector c)
    {
        // Replaces the list given to the constructor. It matters only if set before verify.
        signerCerts = c;
    }


    /**
     * Get the other certificates signature, if any.
     *
     * @return the other certificates, or an empty vector if none
     */
    public Vector getOtherCerts()
    {
        return otherCerts;
    }


    /**
     * Get the hash algorithm name used for the message digest.
     *
     * @return the hash algorithm
     */
    public String getHashName()
    {
        return hashName;
    }

    /**
     * The signature algorithm that was used on the signature.
     *
     * @return the signature algorithm
     */
    public String getSignatureAlgorithm()
    {
        return signatureAlgorithm;
    }

    /**
     * Gets the S/MIME capabilities used.
     *
     * @return the S/MIME capabilities used
     */
    public String getSmimeCaps()
    {
        return smimeCaps;
    }


    /**
     * Gets the Signing Time, if present, in the signerInfo
     *
     * @return the Signing Time
     */
    public String getSigningTime()
    {
        return signingTime;
    }


    /**
     * Sets the canonicalize flag.
     *
     * @param c
     *        <code>true</code> if the payload should be canonicalized;
     *        <code>false</code> otherwise
     */
    public void setCanonicalize(boolean c)
    {
        // Canonicalization applies only to the content part of a multipart message. Embedded
        // headers, encapsulated content and the detached content stream are digested as received.
        canonicalize = c;
    }


    /**
     * Sets the require pss flag.
     *
     * @param p
     *        <code>true</code> if RSASSA-PSS should be required;
     *        <code>false</code> otherwise
     */
    public void setRequirePss(boolean p)
    {
        // Checked per SignerInfo. With several signers a non-PSS signer fails and the next one is
        // tried.
        requirePss = p;
    }


    /**
     * Sets the detached content input stream.
     *
     * @param d
     *        The input stream to read the detached content from.
     */
    public void setDetachedContent(InputStream d)
    {
        // When a stream is set, verify does not flush content buffered from an encapsulated
        // signature. Instead it reads this stream to the end after the signature is parsed; the
        // loop stops at the first read returning 0 or less.
        detachedContent = d;
    }


    /**
     * Sets the logger the class to log to.
     *
     * @param l
     *        the logger to use
     */
    public void setLogger(LogSink l)
    {
        logger = l;
    }


    /**
     * Sets the flag to only report the signers instead of verifying the
     * signature.
     *
     * @param c
     *        <code>true</code> if only the signers should be reported;
     *        <code>false</code> otherwise
     */
    public void setCertOnly(boolean c)
    {
        // Takes effect only when a listener is set. The signers are then reported and an empty
        // result is returned without verifying.
        certOnly = c;
    }


    /**
     * Sets the check policy flag on the Signer Certificate.
     *
     * @param c
     *        <code>true</code> if policies should be checked;
     *        <code>false</code> otherwise
     */
    public void setCheckPolicy(boolean c)
    {
        checkPolicy = c;
    }


    /**
     * Processes a piece of the signature
     *
     * @param offset
     *        The offset to the data.
     * @param length
     *        The length of the data.
     * @param buff
     *        The buffer containing the data to process.
     *
     * @return the number of bytes consumed by the parser
     *
     * @exception HttpProtocolException
     *            if a parsing error occurs
     */
    public int feedSignature(byte[] buff, int offset, int length)
    {
        // In the multipart branch the method always returns 0 and keeps its own copy of the input
        // in buffer. In the attached branch it returns what the parser consumed, and the
        // unconsumed tail is kept in pending and put in front of the next call's bytes, so a
        // structure split across calls is parsed again whole.
        try
        {
            // The switch cases below fall through on purpose, so one call can move through several
            // states. Each case appends the input and then moves offset to endPiece, so the
            // appends in later cases and after the switch do not buffer this call's bytes a second
            // time.
            int pieceLength = 0;

            // If the boundary length is greater than 0, then we know
            // that we need to parse out the content vs signature
            // otherwise it is an attached message
            if (boundary.length > 0)
            {
                // Init the local length
                int endPiece = offset + length;

                // Switch upon the state
                switch (state)
                {
                //  1     "Starting State"
                case 0:
                    // Cache the data
                    buffer.append(buff, offset, endPiece);

                    // Reset the offset
                    offset = endPiece;

                    // Get the index to the end of the boundary
                    pieceLength = buffer.indexOf(boundary);

                    // If the end of the boundary was not identified,
                    // wait for input
                    if (pieceLength < 0)
                    {
                        // The preamble before the first boundary stays buffered until the boundary
                        // arrives and is then discarded with it. The + 2 drops the line break that
                        // ends the boundary line. For example, boundary "--b1" (4 bytes) found at
                        // index 10 removes 16 bytes.
                        return 0;
                    }

                    // Otherwise buffer any body content
                    buffer.removeRange(0, (pieceLength + boundary.length) + 2);

                    // Set the state to embedded content headers
                    state = 1;

                //  2     "Boundary Bytes Parsed - Looking for Headers for Data"
                case 1:
                    // Cache the data
                    buffer.append(buff, offset, endPiece);

                    // Reset the offset
                    offset = endPiece;

                    // Get the index to the end of the headers
                    pieceLength = buffer.indexOf(
                                          AbstractStore.DOUBLE_CRLF_BYTES);

                    // If the end of the headers was not found yet
                    if (pieceLength < 0)
                    {
                        // If the buffer does NOT look like headers,
                        // the headers are absent
                        if (!SmimeInboundProcessor.looksLikeHeaders(buffer.
                                 toBytes(), false))
                        {
                            // There is no blank line yet and the buffer does not look like a
                            // header block, so the part is treated as having no headers. Its bytes
                            // stay buffered and become content when state 2 runs on the next call.
                            // Headers that are found are digested and passed on as they are,
                            // without canonicalization.
                            state = 2;
                        }

                        return 0;
                    }

                    // If the headers were found before the next boundary,
                    // then add the headers
                    if (SmimeInboundProcessor.looksLikeHeaders(buffer.
                            toBytes(), true) &&
                        (ByteBuilder.find(buffer.toBytes(), boundary) >=
                            pieceLength))
                    {
                        // Obtain the headers
                        byte[] headers = buffer.copyRange(
                            0, pieceLength +
                               AbstractStore.DOUBLE_CRLF_BYTES.length);

                        // Otherwise buffer any body content
                        buffer.removeRange(0, pieceLength +
                                           AbstractStore.DOUBLE_CRLF_BYTES.
                                                            length);

                        // Digest the data
                        updateDigests(headers);

                        // Digest and return the data
                        digest.processVerify(headers, 0, headers.length, false);
                    }

                    // Increase the state
                    state = 2;

                //  3     "Embedded Message Headers Skipped - Looking for
                //         Boundary"
                case 2:
                    // Cache the data
                    buffer.append(buff, offset, endPiece);

                    // Reset the offset
                    offset = endPiece;

                    // Get the index to the end of the boundary
                    pieceLength = buffer.indexOf(boundary);

                    // If the end of the boundary was not identified
                    if (pieceLength < 0)
                    {
                        // If the buffer length exceeds the boundary + suffix
                        // Then "operate" on the data
                        if (buffer.length() > (boundary.length + 2))
                        {
                            // Obtain the bytes
                            byte[] content = buffer.copyRange(
                                0, buffer.length() - (boundary.length + 2));

                            // Obtain the length
                            int len = content.length;

                            // If a digest is to be performed,
                            if (canonicalize)
                            {
                                // Convert the data
                                content = normalizeLineEndings(content);
                            }

                            // Digest the data
                            updateDigests(content);

                            // Otherwise buffer any body content
                            buffer.removeRange(0, len);

                            // Digest and return the data
                            digest.processVerify(content, 0, content.length, false);
                        }

                        // When no boundary is found, the last boundary.length + 2 bytes are held
                        // back, because a boundary and the line break before it may be split
                        // across two calls. For example, with a 4-byte boundary and 100 bytes
                        // buffered, 94 bytes are digested and passed on and 6 are kept. The length
                        // is taken before canonicalization because normalizeLineEndings can
                        // lengthen the copy, while the buffer must lose exactly the bytes copied
                        // out.
                        return 0;
                    }

                    // Otherwise if the boundary was found in the body
                    if (pieceLength > 1)
                    {
                        // Obtain any body content
                        byte[] content = buffer.copyRange(0, pieceLength - 2);

                        // If a digest is to be performed,
                        if (canonicalize)
                        {
                            // Convert the data
                            content = normalizeLineEndings(content);
                        }

                        // Digest the data
                        updateDigests(content);

                        // Otherwise remove any content parsed
                        buffer.removeRange(0, pieceLength + boundary.length + 2);

                        // Digest and return the data
                        digest.processVerify(content, 0, content.length, true);
                    }

                    // Increase the state
                    state = 3;

                //  4     "Looking for Headers"
                case 3:
                    // Cache the data
                    buffer.append(buff, offset, endPiece);

                    // Reset the offset
                    offset = endPiece;

                    // Get the index to the end of the headers
                    pieceLength = buffer.indexOf(AbstractStore.DOUBLE_CRLF_BYTES);

                    // If the end of the headers was not found, wait for input
                    if (pieceLength < 0)
                    {
                        return 0;
                    }

                    // Skip the headers and look for the signature
                    buffer.removeRange(0, pieceLength + 4);
                    // Only the signature part's headers are dropped here. After the break, offset
                    // already equals endPiece, so the shared code below only searches the buffer
                    // for the closing boundary.
                    state = 4;
                    break;

                //  5     "Looking for the Signature"
                case 4:
                    // In state 4 the new input is appended after the switch, and the signature is
                    // everything before the next boundary.
                    break;

                //  6     "Signature parsed - Return"
                default:
                    // From state 5 on, the signature is complete and any further input, such as
                    // the closing boundary or an epilogue, is ignored.
                    return 0;
                }

                // Cache the data
                buffer.append(buff, offset, endPiece);

                // Get the index to the end of the boundary
                pieceLength = buffer.indexOf(boundary);

                // If the end of the boundary was identified
                if (pieceLength >= 0)
                {
                    // Get the signature data
                    detachedSignature = buffer.copyRange(0, pieceLength);

                    // Increase the state
                    state = 5;
                }

                // Return that nothing was consumed, but keep listening.
                return 0;
            }
            // Otherwise the data is buried within the signature
            // So parse it from there
            else
            {
                // Wait for the message to be fully processed.
                if (pemReader.feed(buff, offset, length))
                {
                    // Place the unencoded content into the data
                    buff = pemReader.getBuffer();
                    // From here, buff, offset and length describe the reader's body window rather
                    // than the caller's bytes.
                    offset = pemReader.getOffset();
                    length = pemReader.getLength();

                    // If the length specifies the body is empty.
                    if (length == 0)
                    {
                        // Return that nothing was consumed, but keep listening.
                        return 0;
                    }

                    // If the content is PEM encoded, log it
                    if (pemReader.isInBody())
                    {
                        // A PEM body is always Base64 decoded and disables the printable-text
                        // check. Without PEM, only the first chunk is tested for printable text,
                        // and that decision holds for the whole message.
                        logMessage(logger, 1, "INFO", "Input " +
                            "message PEM encoded");
                    }

                    // If the base 64 transformation is empty and the body is
                    // being searched
                    if ((base64Decoder == null) && pemReader.isInBody())
                    {
                        // Since the buffer is the body, then we do not want
                        // to check twice for base64 encoding.
                        checkBase64 = false;

                        // Specify the base 64 decoder
                        base64Decoder = new Base64Decoder();
                    }
                }

                // If the content is Base64 encoded, then set the flag
                if (checkBase64)
                {
                    // If the first packet looks like Base64 text
                    if (SmimeInboundProcessor.isPrintableText(buff, offset, length))
                    {
                        // Display something to the UI.
                        logMessage(logger, 1, "INFO", "Input " +
                            "message Base64 encoded");

                        // Init the decoder
                        base64Decoder = new Base64Decoder();
                    }

                    // Init the flag
                    checkBase64 = false;
                }

                // If Base 64 decoding has been requested,
                if (base64Decoder != null)
                {
                    // Translate the data
                    buff = base64Decoder.decode(buff, offset, length);

                    // Reset the offset
                    offset = 0;

                    // Reset the length
                    length = buff.length;
                }

                // Allocate the new piece to process
                byte[] piece = new byte[pending.length + length];

                // Copy in the pending information
                System.arraycopy(pending, 0, piece, 0, pending.length);

                // Copy in the new information
                System.arraycopy(buff, offset, piece, pending.length, length);

                // Parse the data
                pieceLength = parser.parse(piece, 0);

                // Save the raw data in order to reparse it
                pending = new byte[piece.length - pieceLength];

                // Save the state information
                System.arraycopy(piece, pieceLength, pending, 0, piece.length -
                                 pieceLength);
            }

            // Return the offset
            return pieceLength;
        }
        // If it was a validation error,
        catch (Exception e)
        {
            // Rethrow any validation errors.
            if (e instanceof ValidationError)
            {
                // Already-typed errors pass through unchanged. Provider codes 447 (missing data)
                // and 304 (decoding) keep their codes, and anything else is reported as 10196, an
                // invalid PKCS7 signature.
                throw (ValidationError)e;
            }
            // Otherwise rethrow any coded exceptions
            else if (e instanceof ProtocolException)
            {
                throw (ProtocolException)e;
            }
            // Otherwise if this is a missing data exception
            else if ((e instanceof ProviderException) &&
                     (((ProviderException)e).getErrorCode() == 447))
            {
                throw new HttpProtocolException(e, 447, "Missing data.");
            }
            // Otherwise if this is a decoding error,
            else if ((e instanceof ProviderException) &&
                     (((ProviderException)e).getErrorCode() == 304))
            {
                // Convert exceptions if necessary
                throw new HttpProtocolException(e, 304,
                    ProviderException.describe(e));
            }
            // Otherwise the signature must have been invalid
            else
            {
                // Throw the exception as an Invalid Data problem.
                throw new HttpProtocolException(e, 10196,
                    "Signature is not a correct PKCS7 signature.");
            }
        }
    }


    /**
     * Process the Verification.
     *
     * @exception HttpProtocolException
     *            if there is a problem Verifying the signature
     */
    public void verify()
    {
        // The order matters. Leftover PEM data is parsed first, then buffered encapsulated content
        // is flushed as the final piece, then a detached signature is decoded, and only then is
        // the optional content stream digested. The digests are finished and passed to
        // verifyMessage last.
        try
        {

            // Process any data left over in the PEM reader
            byte[] data = pemReader.takeData();

            // takeData returns null when nothing is left over. Otherwise the data goes through
            // feedSignature, so the parser sees all input before verifyMessage checks that parsing
            // is done.
            if (data != null)
            {
                feedSignature(data, 0, data.length);
            }

            // Obtain any temporary information
            if ((bufferedLength > 0) && (detachedContent == null))
            {
                // Digest the data
                updateDigests(contentBuffer, 0, bufferedLength);

                // Digest and return the data
                digest.processVerify(contentBuffer, 0, bufferedLength, true);
            }

            // If the boundary length is greater than 0, then the signature
            // was detached.
            if (boundary.length > 0)
            {
                // At level 3 the whole detached signature is logged as hex before it is decoded.
                logMessage(logger, 3, "VERIFY",
                    "Detach message signature:  (" +
                    detachedSignature.length + ") " +
                    StringUtil.toHex(detachedSignature));

                // Decode the signature if necessary
                detachedSignature = normalizeEncoding(detachedSignature);

                // Parse the signature
                parser.decodeFully(detachedSignature);
            }

            // If the input stream was specified for the message, then go
            // and process the data.
            if (detachedContent != null)
            {
                // Init the buffer
                byte[] b = new byte[65536];

                // Init the length
                int len = 0;

                // Process the stream
                while ((len = detachedContent.read(b)) > 0)
                {
                    // Digest the data
                    updateDigests(b, 0, len);

                    // Digest and return the data
                    digest.processVerify(b, 0, len, false);
                }
            }

            // Obtain the hash and signature algorithms from the parser.
            SignatureVerificationResult info = verifyMessage(parser, listener,
                finishDigest(md5Digest), finishDigest(sha1Digest),
                finishDigest(sha256Digest), finishDigest(sha384Digest),
                finishDigest(sha512Digest), finishDigest(sha224Digest));

            // Obtain the hash algorithm
            hashName = info.digestName;
            // Obtain the hash value
            hash = info.digest;

            // Set the signer information
            signerCert = info.signerCertificate;

            // Set the S/MIME Capabilities
            smimeCaps = info.smimeCapabilities;

            // Set the Signature Algorithm
            signatureAlgorithm = info.signatureAlgorithm;

            // Set the Signing Time
            signingTime = info.signingTime;
        }
        // Convert exceptions if necessary
        catch (Exception e)
        {
            // ProviderException codes are kept; every other failure becomes 10196.
            if (e instanceof ProviderException)
            {
                ProviderException originalError = (ProviderException)e;
                throw new HttpProtocolException(originalError,
                                                originalError.getErrorCode(),
                                                originalError.getMessage());
            }
            else
            {
                throw new HttpProtocolException(e, 10196,
                    ProviderException.describe(e));
            }
        }
    }


    /**
     * Process the Verification that includes the digested data.
     *
     * @param dataBytes
     *        The digested data. Can be <code>null</code> for clear signatures.
     * @param signatureBytes
     *        The signature and possibly the signed data.
     * @param isDetached
     *        <code>true</code> if the data bytes are already the digest.
     *
     * @return The signer certificate and other info.
     *
     * @exception HttpProtocolException
     *            if there is a problem Verifying the signature
     */
    public SignatureVerificationResult verifyWithContent(byte[] dataBytes,
                                                byte[] signatureBytes,
                                                boolean isDetached)
    {
        // This parser is independent of the streaming parser field and of the fields fed by
        // feedSignature. When dataBytes is null, encapsulated content taken from the signature is
        // used as the data.
        try
        {
            // Init the parser with the signature
            ContentInfoParser p = new ContentInfoParser(null);

            // Parse the signature
            p.decodeFully(signatureBytes);

            // If no data bytes were specified and the content is signedData
            if ((dataBytes == null) &&
                (p.contentParser instanceof ExtensionBlockWriter))
            {
                // Obtain the encapsulated content
                ExtensionBlockWriter ec =
                    (ExtensionBlockWriter)p.contentParser;

                // If the encapsulated content is binary oriented
                if (ec.metaBlock.contentSequence.delegate instanceof ReplyReader)
                {
                    // Obtain the encapsulated data
                    dataBytes = ((ReplyReader)ec.metaBlock.contentSequence.delegate).
                                                          getPendingBytes();
                }
            }

            // If the data bytes are already the digest
            if (isDetached)
            {
                // Obtain the hash and signature algorithms from the parser.
                return verifyMessage(p, listener, dataBytes, dataBytes,
                    dataBytes, dataBytes, dataBytes, dataBytes);
            }
            else
            {
                // Obtain the hash and signature algorithms from the parser.
                return verifyMessage(p, listener,
                    StringUtil.digest("md5", dataBytes),
                    StringUtil.digest("sha1", dataBytes),
                    StringUtil.digest("sha-256", dataBytes),
                    StringUtil.digest("sha-384", dataBytes),
                    StringUtil.digest("sha-512", dataBytes),
                    StringUtil.digest("sha-224", dataBytes));
            }
        }
        // Convert exceptions if necessary
        catch (Exception e)
        {
            // As in verify, ProviderException codes are kept; every other failure becomes 10196.
            if (e instanceof ProviderException)
            {
                ProviderException originalError = (ProviderException)e;
                throw new HttpProtocolException(originalError,
                    originalError.getErrorCode(), originalError.getMessage());
            }
            else
            {
                throw new HttpProtocolException(e, 10196,
                    ProviderException.describe(e));
            }
        }
    }

    /*
     * Verify the signature
     *
     * @param parser
     *          The parser initialized with the cooked data.
     * @param listener
     *          The listener to notify if extraordinary events happen.
     * @param md5Bytes .. sha224Bytes
     *          The hashed data
     */
    private SignatureVerificationResult verifyMessage(ContentInfoParser parser,
                                             SmimeLogListener listener,
                                             byte[] md5Bytes,
                                             byte[] sha1Bytes,
                                             byte[] sha256Bytes,
                                             byte[] sha384Bytes,
                                             byte[] sha512Bytes,
                                             byte[] sha224Bytes)
    {
        // If the content information has not been completed.
        if (!parser.done)
        {
            // Convert exceptions if necessary
            throw new HttpProtocolException(447, "No more data.");
        }
        // Otherwise if the data content type is signedData
        else if (parser.contentSequence.delegate instanceof ExtensionBlockWriter)
        {
            // Obtain the content parser
            ExtensionBlockWriter sd =
                (ExtensionBlockWriter)parser.contentSequence.delegate;

            // Store any chain specified
            chainCerts = collectCertificates(sd);

            // If there are no SignerInfos,
            if (sd.trailerBlock.size() <= 0)
            {
                // Convert exceptions if necessary
                throw new HttpProtocolException(10196,
                    "Message was signed by multiple signers, or none.");
            }

            // If the digest algorithm information did not verify properly,
            if (sd.bodyBlock.size() != 1)
            {
                // Convert exceptions if necessary
                throw new HttpProtocolException(10196, "Signed message " +
                    "contained multiple message digests, or else none.");
            }

            // If we are going to only get the certificate,
            if (certOnly && (listener != null))
            {
                // Report the signers.
                reportSigners(sd);

                // Return an empty record
                return new SignatureVerificationResult();
            }

            // Log the information.
            try
            {
                // Logging failures are swallowed so that diagnostics can never make verification
                // fail.
                logCertificates(logger, "VERIFY", sd);

                // Dump the SignerInfo for debug purposes.
                logSignerInfos(logger, "VERIFY", sd);
            }
            catch (Exception logexc)
            {
            }

            // If there is only one SignerInfo, don't hide the exception.
            if (sd.trailerBlock.size() == 1)
            {
                // Process the signature.
                return verifySignerInfo(parser, 0, listener, md5Bytes,
                    sha1Bytes, sha256Bytes, sha384Bytes, sha512Bytes,
                    sha224Bytes);
            }

            // Otherwise init the exception
            HttpProtocolException excp = null;

            // Otherwise, handle multiple SignerInfos
            for (int i = 0; i < sd.trailerBlock.size(); i++)
            {
                // With several SignerInfos, the first one that verifies wins. verifySignerInfo
                // turns every Exception into an HttpProtocolException, so iteration 0 either
                // returns or sets excp, and the throw below never throws null.
                try
                {
                    // Process the signature.
                    return verifySignerInfo(parser, i, listener, md5Bytes,
                        sha1Bytes, sha256Bytes, sha384Bytes, sha512Bytes,
                        sha224Bytes);
                }
                // If this SignerInfo did not verify, try the next one
                catch (HttpProtocolException e)
                {
                    // Save the first exception
                    if (i == 0)
                    {
                        // Only the first signer's failure is reported, even if later signers fail
                        // for other reasons.
                        excp = e;
                    }
                }
            }

            // Throw the original exception if the rest of them
            // did not amount to anything.
            throw excp;
        }
        // Otherwise the signed data was invalid
        else
        {
            // Convert exceptions if necessary
            throw new HttpProtocolException(10196,
                "Signature is not a correct PKCS7 signature.");
        }
    }



    /*
     * Report the signers to the listener.
     *
     * @param signedData
     *          The root signedData.
     */
    private void reportSigners(ExtensionBlockWriter signedData)
    {
        // Init
        byte[] hash = AbstractStore.EMPTY_BYTES;

        // For each SignerInfo
        for (int i = 0; i < signedData.trailerBlock.size(); i++)
        {
            // Obtain the signer info
            HandshakeMessage signerInfo =
                (HandshakeMessage)signedData.trailerBlock.get(i);

            // Obtain the normforms
            String issuer = CryptoUtil.nameToString(
                signerInfo.legacyVersionField.chunkedBuffer.data);
            // The issuer, serial and key identifier are reported as read from the SignerInfo,
            // whether or not a certificate is found.
            String serialNumber = StringUtil.toHex(
                signerInfo.legacyVersionField.trailerBuffer.content);
            // Only the embedded chain is searched here, with wildcards off.
            byte[] signerSki = signerInfo.modernVersionField.content;

            // Find the certificate
            ProviderException[] exc = new ProviderException[1];
            exc[0] = null;
            CertificateEntry cert = findCertificate(issuer,
                serialNumber, signerSki, chainCerts, false, logger,
                exc);

            // If there was an error, then throw it
            if (exc[0] != null)
            {
                throw exc[0];
            }

            if (cert != null)
            {
                // Obtain the hash
                hash = StringUtil.toBytes(cert.getIssuerHash());
            }

            if (listener != null)
            {
                listener.logRecordBytes(issuer, serialNumber,
                                           StringUtil.toHex(signerSki), hash);
            }
        }
    }


    /*
     * Dump certificate information.
     *
     * @param logger
     *          The log interface.
     * @param action
     *          The action description to log.
     * @param sd
     *          The root signedData.
     */
    public static void logCertificates(LogSink logger,
                                             String action,
                                             ExtensionBlockWriter sd)
    {
        // Do not log if no log sink.
        if ((logger == null) || (logger.getLevel() < 2))
        {
            // Nothing is formatted below level 2 or while the sink is disabled, which avoids
            // building large hex strings for nothing.
            return;
        }

        // Do not write the logs if logging is disabled.
        if (!logger.isEnabled())
        {
            return;
        }

        // Display the certificates.
        logMessage(logger, 2, action, "Certificate count: " +
                   sd.option160.size());

        for (int i = 0; i < sd.option160.size(); i++)
        {
            // Obtain the certificate info
            CertificateHolder certInf =
                (CertificateHolder)sd.option160.get(i);

            logMessage(logger, 2, action, "-----BEGIN " +
                "Certificate " + i + "-----");

            // A certificate entry is logged as a plain certificate, as an extended certificate, or
            // not at all when both are null.
            if (certInf.answer != null)
            {
                logMessage(logger, 2, action,
                           "CertInfoType Certificate");

                logCertificate(logger, action, certInf.answer);
            }
            else if (certInf.ec != null)
            {
                logMessage(logger, 2, action,
                           "CertInfoType ExtendedCertificate");

                Pkcs6ExtendedCertificate xcert = certInf.ec;

                logMessage(logger, 2, action, "CMSVersion" +
                    "      : " + xcert.certificateInfo.headerSection.decodedValue);

                logCertificate(logger, action, xcert.certificateInfo.bodySection);

                logMessage(logger, 2, action,
                    "UnauthAttributes: " +
                    StringUtil.toHex(xcert.certificateInfo.trailerSection.getEncoded()));

                logMessage(logger, 2, action,
                    "SignatureAlg    : " + xcert.signatureAlgorithm.algorithm.oid +
                    " (" + CryptoUtil.oidToSignatureAlgorithm(
                        xcert.signatureAlgorithm.algorithm.oid) + ")");

                logMessage(logger, 2, action,
                            "SignatureVal    : (" +
                            xcert.signature.content.length +
                            " bytes) " +
                            StringUtil.toHex(xcert.signature.content));
            }

            logMessage(logger, 2, action, "-----END " +
                "Certificate " + i + "-----");
        }
    }


    /*
     * Dump certificate information.
     *
     * @param logger
     *          The log interface.
     * @param action
     *          The action description to log.
     * @param s
     *          The certificate.
     */
    private static void logCertificate(LogSink logger,
                                             String action,
                                             X509CertificateStructure s)
    {
        // Do not log if no log sink.
        if ((logger == null) || (logger.getLevel() < 2))
        {
            // Same gate as logCertificates.
            return;
        }

        // Do not write the logs if logging is disabled.
        if (!logger.isEnabled())
        {
            return;
        }

        // Obtain the certificate
        X509TbsCertificate tsi = s.header;

        logMessage(logger, 2, action,
                   "Version          : " +
                   ((IntegerValue)tsi.blockReader.delegate).decodedValue);

        // Dump the Issuer
        logMessage(logger, 2, action,
                   "Issuer           : " +
            CryptoUtil.normalizeDn(
                CryptoUtil.nameToString(tsi.stringReader.data)));

        // Dump the SN
        logMessage(logger, 2, action,
                   "SerialNumber     : " + StringUtil.toHex(
                      tsi.nameReader.content));

        // Dump the Subject
        logMessage(logger, 2, action,
                   "Subject          : " + CryptoUtil.nameToString(
                      tsi.dateReader.data));

        // Dump the start of the validity
        logMessage(logger, 2, action,
                   "ValidityFrom     : " + tsi.numberReader.notBefore.format());

        // Dump the end of the validity
        logMessage(logger, 2, action,
                   "ValidityTo       : " + tsi.numberReader.notAfter.format());

        // Dump the SubjectPublicKeyInfo
        logMessage(logger, 2, action,
                   "PublicKeyAlg     : " +
                   tsi.extraReader.algorithmIdentifier.algorithm.oid +
                   CryptoUtil.oidToName(
                      tsi.extraReader.algorithmIdentifier.algorithm.oid));

        // Dump the IssuerUniqueID
        if (tsi.flagReader161.isPresent())
        {
            logMessage(logger, 2, action,
                       "IssuerUniqueID   : " +
                StringUtil.toHex(tsi.flagReader161.content));
        }

        // Dump the SubjectUniqueID
        if (tsi.flagReader162.isPresent())
        {
            logMessage(logger, 2, action,
                       "SubjectUniqueID  : " +
                StringUtil.toHex(
                   tsi.flagReader162.content));
            }

        // Dump the Extensions
        if (tsi.flagReader163.isPresent())
        {
            logMessage(logger, 2, action,
                       "Extensions       : " +
                StringUtil.toHex(
                   tsi.flagReader163.content));
            }

        // Dump the Signature and Hash alg
        logMessage(logger, 2, action,
                            "SignatureAlg     : " +
                s.body.algorithm.oid +
                " (" + CryptoUtil.oidToSignatureAlgorithm(
                    s.body.algorithm.oid) + ")");

        // Dump the Signature value
        logMessage(logger, 2, action,
                            "SignatureVal     : (" +
                            s.footer.content.length +
                            " bytes) " +
                            StringUtil.toHex(s.footer.content));
    }


    /*
     * Dump SignerInfo information.
     *
     * @param logger
     *          The log interface.
     * @param action
     *          The action description to log.
     * @param sd
     *          The root signedData.
     */
    public static void logSignerInfos(LogSink logger,
                                            String action,
                                            ExtensionBlockWriter sd)
    {
        // Do not log if no log sink.
        if ((logger == null) || (logger.getLevel() < 2))
        {
            // Same gate as logCertificates.
            return;
        }

        // Do not write the logs if logging is disabled.
        if (!logger.isEnabled())
        {
            return;
        }

        // Display the SignerInfos
        logMessage(logger, 2, action, "SignerInfo count : " +
            sd.trailerBlock.size());

        // For each signerInfo
        for (int i = 0; i < sd.trailerBlock.size(); i++)
        {
            // Obtain the signer info
            HandshakeMessage signerInfo =
                (HandshakeMessage)sd.trailerBlock.get(i);

            logMessage(logger, 2, action, "-----BEGIN " +
                "SignerInfo " + i + "-----");

            // Dump the versions
            logMessage(logger, 2, action, "CMSVersion   : " +
                       signerInfo.versionHeader.decodedValue);

            // Dump the ski
            if (signerInfo.modernVersionField.content.length > 0)
            {
                // A non-empty subject key identifier identifies the signer. Otherwise the signer
                // is identified by issuer and serial number.
                logMessage(logger, 2, action,
                            "SubjectKeyIdentifier : " +
                            StringUtil.toHex(
                               signerInfo.modernVersionField.content));
            }
            else
            {
                // Dump the Issuer
                logMessage(logger, 2, action,
                            "Issuer       : " +
                            CryptoUtil.nameToString(
                               signerInfo.legacyVersionField.chunkedBuffer.data));

                // Dump the SN
                logMessage(logger, 2, action,
                           "SerialNumber : " +
                           StringUtil.toHex(
                              signerInfo.legacyVersionField.trailerBuffer.content));
            }

            // Dump the Hash alg
            logMessage(logger, 2, action,
                        "DigestAlg    : " +
                        signerInfo.randomField.algorithm.oid  +
                        " (" + AlgorithmOids.oidToHashName(
                           signerInfo.randomField.algorithm.oid) + ")");

            // If there are signedAttrs,
            if (signerInfo.sessionIdField.isPresent())
            {
                // Dump the Signed Attributes
                for (int j = 0; j < signerInfo.sessionIdField.size(); j++)
                {
                    // Only the first value of each attribute is logged.
                    CompositeDecoder attr = (CompositeDecoder)
                                                     signerInfo.sessionIdField.get(j);

                    // Obtain the attribute
                    AsnDecoder attrValue = attr.tailDecoder.get(0);

                    // Otherwise if this is the messageDigest
                    if (attr.headDecoder.oid.equals("1.2.840.113549.1.9.4"))
                    {
                        // Obtain the signed digest
                        ByteArrayWriter signedDigest = new ByteArrayWriter();
                        signedDigest.decode(attrValue.getEncoded());

                        // Dump the Signed Digest
                        logMessage(logger, 2, action,
                                   "Signed digest: " +
                            StringUtil.toHex(signedDigest.content));
                    }
                    // Otherwise this is any other signed information
                    else
                    {
                        // Dump the Signed Attributes
                        logMessage(logger, 2, action,
                                    "SignedAttr " +
                                    j +
                                    " : (" + attr.headDecoder.oid +
                                    ") " +
                                    StringUtil.toHex(attrValue.getEncoded()));
                    }
                }
            }

            // Dump the SignatureAlg that was used
            logMessage(logger, 2, action,
                        "SignatureAlg : " +
                        signerInfo.cipherSuitesField.algorithm.oid +
                        " (" + CryptoUtil.oidToSignatureAlgorithm(
                           signerInfo.cipherSuitesField.algorithm.oid) +
                        ") ");

            // The PSS parameters are logged only for the RSASSA-PSS identifier, whose parameters
            // decode as a KeyDescriptor.
            if (signerInfo.cipherSuitesField.algorithm.oid.equals(
                    "1.2.840.113549.1.1.10"))
            {
                // Decode the RSASSA-PSS parameters.
                KeyDescriptor rap =
                            (KeyDescriptor)signerInfo.cipherSuitesField.paramsDecoder;

                // Dump the PSS parameters
                logMessage(logger, 2, action,
                           "PSS sigAlgorithm:     " +
                    rap.keyInfo.algorithm.oid);

                logMessage(logger, 2, action,
                           "PSS maskGenAlgorithm: " +
                    rap.keyData.digestParams.algorithm.oid);

                logMessage(logger, 2, action,
                           "PSS saltLength:       " +
                    rap.lifetime.decodedValue);
                          }

            // Dump the SignatureVal
            logMessage(logger, 2, action,
                        "SignatureVal : (" +
                        signerInfo.compressionField.content.length +
                        " bytes) " +
                        StringUtil.toHex(
                           signerInfo.compressionField.content));

            // Dump the UnsignedAttrs
            if (signerInfo.extensionsField.isPresent())
            {
                logMessage(logger, 2, action,
                           "UnsignedAttrs:  (" +
                    signerInfo.extensionsField.getEncoded().length +
                    " bytes) "
                    + StringUtil.toHex(signerInfo.extensionsField.getEncoded()));
            }

            logMessage(logger, 2, action, "-----END " +
            "SignerInfo " + i + "-----");
        }
    }


    /*
     * Verify the signature
     *
     * @param parser
     *          The parser holding the root signedData.
     * @param index
     *          The index of the signerInfo to process.
     * @param listener
     *          The listener to notify if extraordinary events happen.
     * @param md5Bytes .. sha224Bytes
     *          The hashed data using each algorithm
     */
    private SignatureVerificationResult
        verifySignerInfo(ContentInfoParser parser, int index,
                              SmimeLogListener listener, byte[] md5Bytes,
                              byte[] sha1Bytes, byte[] sha256Bytes,
                              byte[] sha384Bytes, byte[] sha512Bytes,
                              byte[] sha224Bytes)
    {
        // This checks one SignerInfo: digest algorithm agreement, signature algorithm, locating
        // the certificate, optional policy check, messageDigest attribute, then the signature
        // itself. Every failure leaves as an HttpProtocolException.
        try
        {
            // Init the return data
            SignatureVerificationResult data = new SignatureVerificationResult();

            // Obtain the content parser
            ExtensionBlockWriter sd =
                (ExtensionBlockWriter)parser.contentSequence.delegate;

            // Obtain the message digest algorithm
            EmptyAdapter dai = (EmptyAdapter)sd.bodyBlock.get(0);

            // Obtain the i'th signerInfo
            HandshakeMessage signerInfo =
                (HandshakeMessage)sd.trailerBlock.get(index);

            // The SignerInfo digest algorithm must equal the single algorithm listed in
            // SignedData. It also decides which precomputed digest is used further down.
            if (!signerInfo.randomField.algorithm.oid.equals(
                    dai.algorithm.oid))
            {
                // Convert exceptions if necessary
                throw new HttpProtocolException(10220,
                    "Mismatch in message digest algorithm information.");
            }

            // Otherwise obtain the Signature Algorithm
            data.signatureAlgorithm = AlgorithmOids.oidToSignatureName(
               signerInfo.cipherSuitesField.algorithm.oid);

            // Determine if the RSASSA-PSS algorithm is being used.
            boolean isPSS = signerInfo.cipherSuitesField.algorithm.oid.
                                                            equals(
                                                       "1.2.840.113549.1.1.10");

            // The salt length stays -1 unless the signature algorithm is RSASSA-PSS, and it is
            // passed on as is to verifyHashed.
            int saltLength = -1;

            // Obtain the salt length for RSASSA-PSS
            if (isPSS)
            {
                // Obtain the algorithms saltLength
                KeyDescriptor seq =
                    (KeyDescriptor)signerInfo.cipherSuitesField.paramsDecoder;
                saltLength = seq.lifetime.decodedValue;
            }
            // Make sure RSASSA-PSS is being used
            else if (requirePss)
            {
                // A ProviderException keeps its code 10192 when the catch below converts it to an
                // HttpProtocolException.
                throw new ProviderException(10192,
                    "S/MIME message was not signed with RSASSA-PSS.");
            }

            // If the digest has been encrypted with an unknown algorithm,
            if (!signerInfo.cipherSuitesField.algorithm.oid.
                equals("1.2.840.113549.1.1.1") &&
                !signerInfo.cipherSuitesField.algorithm.oid.
                equals("1.2.840.113549.1.1.4") &&
                !signerInfo.cipherSuitesField.algorithm.oid.
                equals("1.2.840.113549.1.1.5") &&
                !signerInfo.cipherSuitesField.algorithm.oid.
                equals("1.2.840.113549.1.1.11") &&
                !signerInfo.cipherSuitesField.algorithm.oid.
                equals("1.2.840.113549.1.1.12") &&
                !signerInfo.cipherSuitesField.algorithm.oid.
                equals("1.2.840.113549.1.1.13") &&
                !signerInfo.cipherSuitesField.algorithm.oid.
                equals("1.2.840.113549.1.1.14") &&
                !signerInfo.cipherSuitesField.algorithm.oid.
                equals("1.2.840.10045.2.1") &&
                !signerInfo.cipherSuitesField.algorithm.oid.
                equals("1.2.840.10045.4.1") &&
                !signerInfo.cipherSuitesField.algorithm.oid.
                equals("1.2.840.10045.4.3.1") &&
                !signerInfo.cipherSuitesField.algorithm.oid.
                equals("1.2.840.10045.4.3.2") &&
                !signerInfo.cipherSuitesField.algorithm.oid.
                equals("1.2.840.10045.4.3.3") &&
                !signerInfo.cipherSuitesField.algorithm.oid.
                equals("1.2.840.10045.4.3.4") &&
                !isPSS)
            {
                // Convert exceptions if necessary
                throw new HttpProtocolException(10220,
                    "Message digest was encrypted with unknown algorithm: " +
                    signerInfo.cipherSuitesField.algorithm.oid);
            }

            // Normalize the serial number
            String serialNumber = StringUtil.toHex(
               signerInfo.legacyVersionField.trailerBuffer.content).
                                           toUpperCase();

            // Obtain the encrypted block
            byte[] encBlock = signerInfo.compressionField.content;

            // Obtain the issuer of the signer
            String csIssuer = CryptoUtil.nameToString(
                signerInfo.legacyVersionField.chunkedBuffer.data);

            // Obtain the subject key identifier,
            byte[] signerSki = signerInfo.modernVersionField.content;

            // The signer certificate
            CertificateEntry signer = null;

            // Find the certificate
            ProviderException[] exc = new ProviderException[1];
            exc[0] = null;

            // Search order: supplied certificates with wildcards allowed, then the embedded chain
            // when none were supplied, then the supplied certificates again.
            logMessage(logger, 1, "VERIFY",
                       "Attempting to find a matching certificate in SignerCerts. SignerCerts " +
                            "count: " +
                            ((signerCerts == null) ? 0 : signerCerts.size()));

            // Find the certificate in the signer certificates specified.
            signer = findCertificate(csIssuer,
                                     serialNumber,
                                     signerSki,
                                     signerCerts,
                                     true,
                                     logger,
                                     exc);

            // If a signer certificate was not specified
            if ((signer == null) &&
                ((signerCerts == null) || (signerCerts.size() == 0)))
            {
                // The certificates embedded in the message are searched only when the caller
                // supplied no signer certificates. Supplied certificates therefore always take
                // precedence, and a mismatch with them is not rescued by the embedded chain.
                logMessage(logger, 1, "VERIFY",
                           "Attempting to find a matching certificate in signature (" +
                               CryptoUtil.normalizeDn(csIssuer) +
                               ")");

                // Then use the signer cert passed in with message.
                signer = findCertificate(csIssuer,
                                         serialNumber,
                                         signerSki,
                                         chainCerts,
                                         false,
                                         logger,
                                         exc);
            }

            // The listener is told which signer was sought before any failure is raised. It gets
            // an empty hash when no certificate was found.
            if (listener != null)
            {
                // Get the signer certificate hash
                byte[] hash = StringUtil.toBytes((signer == null) ?
                                                     "" :
                                                     signer.getIssuerHash());

                listener.logRecordBytes(csIssuer, serialNumber,
                                           StringUtil.toHex(signerSki).toUpperCase(), hash);
            }

            // If the certificate was not found,
            if (signer == null)
            {
                logMessage(logger, 1, "VERIFY",
                           "Could not find certificate in signature, check SignerCerts again");

                // Then search the signer certificates again.
                signer = findCertificate(csIssuer,
                                         serialNumber,
                                         signerSki,
                                         signerCerts,
                                         true,
                                         logger,
                                         exc);
            }

            // Error precedence: a wildcard store failure first, then a mismatch with supplied
            // signer certificates (10201), then a message carrying no certificates (10198), and
            // otherwise 10201 for no match among the embedded ones.
            if (signer == null)
            {
                // If there was some kind of error saved away
                if (exc[0] != null)
                {
                    throw exc[0];
                }

                // Otherwise, a certificate was not produced and the
                // signer certificate matching the signature was not
                // found.

                if ((signerCerts != null) && (signerCerts.size() > 0))
                {
                    // Throw a don't match exception when SignerCerts are
                    // specified to be used.
                    throw new HttpProtocolException(10201,
                        "The certificate specified does not match the " +
                        "signature. The expected certificate's serial " +
                        "number is: " + serialNumber + ".");
                }

                // With no certificates embedded, the error says none was provided rather than that
                // none matched.
                if ((chainCerts == null) || (chainCerts.size() == 0))
                {
                    throw new HttpProtocolException(10198,
                        "A certificate was not provided, and was not " +
                        "included in the signed message. The expected " +
                        "certificate's serial number is: " + serialNumber +
                        ".");
                }
                else
                {
                    throw new HttpProtocolException(10201,
                        "Could not find a certificate matching the " +
                        "signature. The expected certificate's serial " +
                        "number is: " + serialNumber + ".");
                }
            }

            // The issuer and serial logged here are the ones from the SignerInfo, which matters
            // when the match came through the key identifier or a wildcard.
            logMessage(logger, 1, "VERIFY",
                       "Matched Issuer      : " +
                CryptoUtil.normalizeDn(csIssuer));

            logMessage(logger, 1, "VERIFY",
                       "Matched SerialNumber: " +
                StringUtil.toHex(
                   signerInfo.legacyVersionField.trailerBuffer.content));

            // Collect the certificates that follow the signer certificate
            boolean added = false;

            // chainCerts is never null here, because verifyMessage sets it from
            // collectCertificates before any signer is checked. Certificates that follow the
            // signer in message order, matched by serial number, are appended to otherCerts.
            for (int i = 0; i < chainCerts.size(); i++)
            {

                //Obtain the CA certificate
                CertificateEntry caCert = (CertificateEntry)chainCerts.get(i);

                // Save off the otherCerts
                if (added)
                {
                    otherCerts.add(caCert);
                }

                // If this certificate is the signer certificate
                if (caCert.getSerialNumber().
                        equals(signer.getSerialNumber()))
                {
                    added = true;
                }
            }

            // If a check need to be performed,
            if (checkPolicy)
            {
                // Policy checking runs only after the signer is found and before any digest is
                // compared. A nonzero result fails with code 280 and the online message.
                String[] policyMessage = new String[1];
                String[] onlinePolicyMessage = new String[1];
                String ocspResponderURLs = "";
                int result = 0;

                // Populate the other Certs
                for (int i = 0; i < otherCerts.size(); i++)
                {
                    // Obtain the CA certificate
                    CertificateEntry caCert =
                        (CertificateEntry)otherCerts.get(i);

                    // The CA certificates are passed to CryptoUtil.validate as Base64 blocks
                    // joined by CRLF.
                    ocspResponderURLs += StringUtil.encodeBase64(
                        caCert.getEncoded()) + "\r\n";
                }

                // Execute the Check
                result = CryptoUtil.validate(
                    signer, ocspResponderURLs, "", "", 0, policyMessage,
                    onlinePolicyMessage);

                // The policy message goes to the listener even when validation passes.
                if (listener != null)
                {
                    // If there was a message
                    if (!StringUtil.isEmpty(policyMessage[0]))
                    {
                        // Log the policy Message
                        listener.logMessage(280, policyMessage[0]);
                    }
                }

                // If the certificate was invalid,
                if (result != 0)
                {
                    // Convert exceptions if necessary
                    throw new ProviderException(280,
                                 onlinePolicyMessage[0]);
                }
            }

            // Obtain the message digest algorithm and set it within the hash
            String messageDigestOID = dai.algorithm.oid;

            // Obtain the name of the hash algorithm
            String messHashAlg = AlgorithmOids.oidToHashNameOrEmpty(messageDigestOID);

            // Select the digest computed with the message digest algorithm
            if (messHashAlg.equals("md5"))
            {
                // The names stored in digestName are spelled with a hyphen ("sha-256"), as
                // RandomBytes.createDigest uses them, while messHashAlg uses the unhyphenated
                // form. If the micalg header limited the digests computed, the selected digest can
                // be null here.
                data.digestName = "md5";
                data.digest = md5Bytes;
            }
            else if (messHashAlg.equals("sha1"))
            {
                data.digestName = "sha1";
                data.digest = sha1Bytes;
            }
            else if (messHashAlg.equals("sha256"))
            {
                data.digestName = "sha-256";
                data.digest = sha256Bytes;
            }
            else if (messHashAlg.equals("sha384"))
            {
                data.digestName = "sha-384";
                data.digest = sha384Bytes;
            }
            else if (messHashAlg.equals("sha512"))
            {
                data.digestName = "sha-512";
                data.digest = sha512Bytes;
            }
            else if (messHashAlg.equals("sha224"))
            {
                data.digestName = "sha-224";
                data.digest = sha224Bytes;
            }
            // Otherwise if the hash algorithm is not identified
            else
            {
                // Convert exceptions if necessary
                throw new HttpProtocolException(10196,
                    "Unsupported hash algorithm: " +
                    dai.algorithm.oid);
            }

            // Compute the expected bytes.
            byte[] expectedBytes = StringUtil.copyBytes(data.digest);

            // Logged before the signed-attribute comparison, so a mismatch can be diagnosed from
            // the log.
            logMessage(logger, 2, "VERIFY",
                       "Computed hash: " +
                StringUtil.toHex(
                   expectedBytes));

            // Without signed attributes, the signature is checked directly against the content
            // digest.
            byte[] infoBytes = null;

            // If there are no authenticated attributes
            if (!signerInfo.sessionIdField.isPrimitive())
            {
                // The data is what is used for the encryption
                infoBytes = expectedBytes;
            }
            else
            {
                // The signed attributes are hashed as a DER SET OF, so the first byte is
                // overwritten with 49 (0x31, the universal SET tag) in place of the tag they carry
                // inside the SignerInfo. When signed attributes are present, the signature covers
                // the hash of these bytes, not the content digest; the content digest is checked
                // only through the messageDigest attribute below.
                infoBytes = signerInfo.sessionIdField.getEncoded();

                // Encode the attributes as a SET
                infoBytes[0] = 49;

                // Compute the expected bytes based upon the SignerInfo hash
                // algorithm
                infoBytes = computeDigest(infoBytes,
                                          dai.algorithm.oid);

                // Init the verification indicator
                boolean messDigVer = false;

                // Only messageDigest, S/MIME capabilities and signing time are read. Other signed
                // attributes are covered by the signature hash but not inspected.
                for (int i = 0; i < signerInfo.sessionIdField.size(); i++)
                {
                    // If this is a message digest
                    if (((CompositeDecoder)signerInfo.sessionIdField.get(i)).
                        headDecoder.oid.equals("1.2.840.113549.1.9.4"))
                    {
                        // Obtain signed digest
                        SetOfAttributeValuesWriter attr = ((CompositeDecoder)
                                                 signerInfo.sessionIdField.
                                                 get(i)).tailDecoder;

                        // If there was not one and only one value
                        if (attr.size() != 1)
                        {
                            // Convert exceptions if necessary
                            throw new HttpProtocolException(10196,
                                "Could not find Message Digest in " +
                                "authenticatedAttributes.");
                        }

                        // Obtain the signed attribute
                        AsnDecoder attrVal = attr.get(0);

                        // Obtain the signed attribute
                        ByteArrayWriter signedDigest = new ByteArrayWriter();
                        // The messageDigest attribute must hold exactly one value, and it must
                        // equal the digest computed over the content, before the signature itself
                        // is checked.
                        signedDigest.decode(attrVal.getEncoded());

                        // If the signed digest did not match the computed digest,
                        if (!equalBytes(signedDigest.content,
                                        expectedBytes))
                        {
                            // Convert exceptions if necessary
                            throw new HttpProtocolException(10196,
                                "Message digest mismatch in signature.");
                        }

                        // Message digest was found
                        messDigVer = true;
                    }
                    // Otherwise if this is an S/MIME Capabilities Attribute
                    else if (((CompositeDecoder)signerInfo.sessionIdField.get(i)).
                             headDecoder.oid.equals("1.2.840.113549.1.9.15"))
                    {
                        // Obtain the S/MIME Capabilities Attribute
                        SetOfAttributeValuesWriter attr = ((CompositeDecoder)
                                                 signerInfo.sessionIdField.get(i)).
                                                tailDecoder;

                        // If there was an S/MIME Capabilities Attribute,
                        if (attr.size() >= 1)
                        {
                            // Set the S/MIME caps
                            data.smimeCapabilities = issuerList(attr.get(0).content);
                        }
                    }
                    // Otherwise if this is an Signing Time Attribute
                    else if (((CompositeDecoder)signerInfo.sessionIdField.get(i)).
                             headDecoder.oid.equals("1.2.840.113549.1.9.5"))
                    {
                        // Obtain the Signing Time Attribute
                        SetOfAttributeValuesWriter attr = ((CompositeDecoder)
                                                 signerInfo.sessionIdField.get(i)).
                                                tailDecoder;

                        // If there was an Signing Time Attribute,
                        if (attr.size() >= 1)
                        {
                            // Obtain the Signing Time Attribute
                            AsnDecoder val = attr.get(0);

                            // Init the signing time
                            Asn1Time signTime = new Asn1Time();

                            // Obtain the signing time
                            signTime.decode(val.getEncoded());

                            // A signing time that cannot be formatted is reported and logged but
                            // does not fail verification; signingTime then stays unset.
                            try
                            {
                                data.signingTime = signTime.format();
                            }
                            // Log the exception and move on
                            catch (ProviderException e)
                            {
                                if (listener != null)
                                {
                                    listener.logMessage(10192,
                                                              e.getMessage());
                                }

                                logMessage(logger, 1, "VERIFY",
                                           e.getMessage());
                            }
                        }
                    }
                }

                // If the verification indicator is false
                if (!messDigVer)
                {
                    // Convert exceptions if necessary
                    throw new HttpProtocolException(10196,
                        "Unable to find message digest in signature.");
                }
            }

            // Read the subject and issuer of the signer certificate
            signer.getSubject();
            // Subject and issuer are read before the signature check. Their return values are not
            // used here.
            signer.getIssuer();

            // Verify the signature using the algorithm found in the signature.
            boolean verify = CryptoOperations.verifyHashed(
                signer, encBlock, infoBytes, messHashAlg, isPSS, saltLength,
                true);
            // If the first attempt failed, try again without it
            if (!verify)
            {
                // A second attempt, with only the last argument changed to false, is made only
                // when the first returns false. An exception from the first attempt is not
                // retried.
                verify = CryptoOperations.verifyHashed(signer,
                    encBlock, infoBytes, messHashAlg, isPSS, saltLength, false);
            }

            if (!verify)
            {
                throw new HttpProtocolException(10196,
                                          "Signature is not valid.");
            }

            // Set the signer information
            data.signerCertificate = signer;

            // Reached only when the signature verified. The index shows which signer succeeded
            // when there are several.
            logMessage(logger, 2, "VERIFY",
                       "Matched SignerInfo index: " + index);

            // Good S/MIME was found
            return data;
        }
        catch (Exception e)
        {
            // If the original exception was one of the ProviderExceptions,
            // then simply change its type and rethrow the exception.
            if (e instanceof ProviderException)
            {
                // Same conversion as in verify: ProviderException codes are kept.
                ProviderException originalError = (ProviderException)e;
                throw new HttpProtocolException(originalError,
                    originalError.getErrorCode(), originalError.
                                        getMessage());
            }
            else
            {
                throw new HttpProtocolException(e, 10196,
                                             ProviderException.describe(e));
            }
        }
    }


    /*
     * Collects the certificates from the initial ASN.1 content and
     * returns them as a Vector of CertificateEntry objects.
     *
     * @param sd
     *          The root signedData.
     *
     * @return
     *         The certificates as a Vector of CertificateEntry objects.
     */
    private Vector collectCertificates(ExtensionBlockWriter sd)
    {
        // Both plain and extended certificates are collected, in message order. For extended
        // certificates only the inner certificate is kept.
        Vector certs = new Vector();
        CertificateHolder certInf;
        X509CertificateStructure cert;

        // Enumerate through the certificates
        for (int i = 0; i < sd.option160.size(); i++)
        {
            // Obtain the certificate info
            certInf = (CertificateHolder)sd.option160.get(i);

            if (certInf.answer != null)
            {
                // Add the certificate to the signer certs
                certs.add(new CertificateEntry(certInf.answer.getEncoded()));
            }
            else if (certInf.ec != null)
            {
                // Obtain the extended certificate
                cert = certInf.ec.certificateInfo.bodySection;

                // Add the certificate to the signer certs
                 certs.add(new CertificateEntry(cert.getEncoded()));
            }
            // Otherwise if a listener is present,
            else if (listener != null)
            {
                // An empty certificate entry is reported but not fatal, and it is left out of the
                // result.
                listener.logMessage(10196,
                    "Signed content contained an empty certificate.");
            }
        }

        return certs;
    }


    /*
     * Finds the signer certificate for the signature.
     *
     * @param csIssuer
     *              The normform Issuer to identify the signer certificate.
     * @param serialNumber
     *              The SerialNumber to identify the signer certificate.
     * @param ki
     *              The subject key identifier of the signer, if any.
     * @param signerCerts
     *              The certificates to search for the signer certificate.
     * @param allowWildcard
     *              If it finds a wildcard, then allow wildcards.
     * @param logger
     *              The Log Object.
     * @param exc
     *              The error to throw concerning the certificate.
     *
     * @return
     *         The signer certificate or null if none found.
     */
    private CertificateEntry
        findCertificate(String csIssuer,
                             String serialNumber,
                             byte[] ki,
                             Vector signerCerts,
                             boolean allowWildcard,
                             LogSink logger,
                             ProviderException[] exc)
    {
        // An empty or null list never sets exc.
        if ((signerCerts == null) || (signerCerts.size() == 0))
        {
            return null;
        }

        // csIssuer is normalized once, before the loop, and compared with each certificate's
        // normalized issuer.
        CertificateEntry signer = null;

        // Convert the csIssuer back into normform
        csIssuer = CryptoUtil.normalizeDn(csIssuer);

        // Enumerate through all the signer certs specified
        for (int i = 0; i < signerCerts.size(); i++)
        {
            // Obtain the i'th certificate
            CertificateEntry cert =
                (CertificateEntry)signerCerts.get(i);

            if ((logger != null) && (logger.getLevel() >= 2) &&
                logger.isEnabled())
            {
                SpacedText strbuf = new SpacedText();

                // Log the signer cert
                strbuf.setText(String.format("SignerCert issuer: %s, serialNumber: %s\r\n",
                            CryptoUtil.normalizeDn(cert.getIssuer()),
                            cert.getSerialNumber()));

                // Log the signer info
                strbuf.appendText(String.format("SignerInfo issuer: %s, serialNumber: %s",
                            CryptoUtil.normalizeDn(csIssuer),
                            serialNumber), false);

                logMessage(logger, 2, "VERIFY",
                            strbuf.getText());
            }

            // The serial is padded to an even number of hex digits so that hexToBytes gets whole
            // bytes. For example, "ABC" becomes "0ABC", which is 2 bytes.
            String serNumber = cert.getSerialNumber();

            // append the serialNumber with a leading zero if needed
            if (serNumber.length() % 2 == 1)
            {
                serNumber = "0" + serNumber;
            }

            // If the certificate matches the issuer and serial number,
            if (cert != null)
            {
                // Serials are compared as unsigned byte values rather than as hex strings.
                if (CryptoUtil.normalizeDn(cert.getIssuer()).equals(csIssuer)
                    &&
                    CryptoUtil.equalsUnsigned(
                        StringUtil.hexToBytes(serialNumber),
                        StringUtil.hexToBytes(serNumber)))
                {
                    // Set the signer and break
                    signer = cert;
                    break;
                }
                else //Else Try matching the SKI
                {
                    // The subject key identifier is tried only when issuer and serial do not match
                    // and the SignerInfo carries a non-empty identifier.
                    if ((ki != null) && (ki.length > 0))
                    {
                        if (equalBytes(cert.getSubjectKeyId(),
                                       ki))
                        {
                            // Set the signer and break
                            signer = cert;
                            break;
                        }
                    }
                }
            }
        }

        // If the signer certificate was not identified and we are
        // allowed to use wildcards,
        if (allowWildcard && (signer == null))
        {
            // Enumerate through all the signer certs specified
            for (int i = 0; i < signerCerts.size(); i++)
            {
                // Obtain the i'th certificate
                CertificateEntry cert =
                    (CertificateEntry)signerCerts.get(i);

                // If the signer store was wildcarded
                if ((cert != null) && cert.getAlias().
                                           equals("*"))
                {
                    // The wildcard pass runs only when no listed certificate matched. An entry
                    // with alias "*" is asked to load the certificate by issuer and serial, and
                    // the first such entry that loads becomes the signer.
                    try
                    {
                        // Load the certificate
                        cert.loadCertificate(csIssuer,
                                                 serialNumber);

                        // Set the signer and break
                        signer = cert;
                        break;
                    }
                    // If the certificate was not found in the signer certificate,
                    // return an Invalid Certificate exception with an explanation
                    catch (Exception e)
                    {
                        // The first wildcard failure ends the search. The error is left in exc for
                        // the caller to throw, and later wildcard entries are not tried.
                        exc[0] = new HttpProtocolException(10201,
                            "The certificate was not found in the specified " +
                            "store. The expected certificate's serial number " +
                            "is: " + serialNumber + ".");
                        return null;
                    }
                }
            }
        }

        return signer;
    }


    /*
     * Returns the distinct algorithm names of a sequence of capabilities.
     *
     * @param issuer
     *          The encoded capabilities.
     *
     * @return
     *         The names separated by commas.
     */
    private static String issuerList(byte[] issuer)
    {
        // The input is the concatenated capability sequences. The result lists each distinct
        // algorithm name once, in first-seen order. For example, capabilities whose OIDs map to X,
        // Y, X give "X,Y".
        Vector list = new Vector();

        while (issuer.length > 0)
        {
            BerBuffer parser = new BerBuffer(issuer);

            // Read the tag and length
            parser.readHeader();

            // If the tag is not a constructed sequence
            if ((parser.getTag() & 0x10) != 16)
            {
                // Only bit 0x10 of the tag is tested, so a SEQUENCE tag (0x30) passes. Any entry
                // without that bit stops the parse, and names collected so far are kept.
                break;
            }

            // If the entry is invalid,
            if ((parser.getHeaderLength() + parser.getLength()) > issuer.length)
            {
                // A truncated last entry also stops the parse without an error.
                break;
            }

            // Allocate the entry
            byte[] iss = new byte[parser.getHeaderLength() +
                                         parser.getLength()];

            // Allocate the remaining bytes
            byte[] isss = new byte[issuer.length - iss.length];

            // Separate the entry from the rest of the bytes
            System.arraycopy(issuer, 0, iss, 0, iss.length);

            // Separate the entry from the rest of the bytes
            System.arraycopy(issuer, iss.length, isss, 0,
                             isss.length);

            // Set the entry as the current remaining bytes
            issuer = isss;

            // Init the decoder
            parser = new BerBuffer(iss);

            // Enter the sequence
            parser.enterSequence();

            // Obtain the algorithm name
            String issText = CryptoUtil.oidToName(parser.readOidString());

            // Init the indicator
            boolean found = false;

            // See if we have already added this name
            for (int i = 0; i < list.size(); i++)
            {
                // If the names are identical
                if (list.get(i).equals(issText))
                {
                    // Indicate that the name was found
                    found = true;

                    // Break from the loop
                    break;
                }
            }

            // If the name is not found
            if (!found)
            {
                // Add the name
                list.add(issText);
            }
        }


        // Init the list of names
        String slist = "";

        // Convert the names into a string
        for (int i = 0; i < list.size(); i++)
        {
            // If this is the first name
            if (i == 0)
            {
                // Set the first name
                slist += list.get(i);
            }
            // Otherwise append the name to the list
            else
            {
                slist += "," + list.get(i);
            }
        }

        // Return the list of names
        return slist;
    }


    /**
     * Writes bytes of the encapsulated content.
     *
     * @param buffer
     *        The bytes to write.
     * @param offset
     *        The location in the buffer to start writing bytes from.
     * @param length
     *        The number of bytes to write.
     */
    @Override
    public void writeBytes(byte[] buffer, int offset, int length)
    {
        // If the content buffer would overflow,
        if ((bufferedLength + length) >= (contentBuffer.length))
        {
            // Allocate a different block
            byte[] temp = new byte[bufferedLength + length];

            // Save past content
            System.arraycopy(contentBuffer, 0, temp, 0, bufferedLength);

            // Save present information
            System.arraycopy(buffer, offset, temp, bufferedLength, length);

            // Digest the data
            updateDigests(temp, 0, temp.length);

            // If logging if enabled,
            if ((logger != null) && (logger.getLevel() >= 3))
            {
                // This is reached only on the flush path. Content is held in contentBuffer until
                // adding a chunk would reach its 65536-byte capacity; the held bytes plus the
                // chunk are then digested and passed on together with last = false. For example,
                // 60000 held plus 6000 new gives 66000 bytes in one flush. Any remainder is
                // flushed by verify with last = true. At level 3 each flushed block is logged in
                // full as hex.
                logMessage(logger, 3, "VERIFY",
                    "Encapsulated content : " +
                    StringUtil.toHex(temp));
            }

            // Digest and return the data
            digest.processVerify(temp, 0, temp.length, false);

            // Reset the buffer length
            bufferedLength = 0;
        }
        // Otherwise append the data to the buffer
        else
        {
            // Append the data
            System.arraycopy(buffer, offset, contentBuffer,
                             bufferedLength, length);

            // Save the buffer length
            bufferedLength += length;
        }
    }


    /*
     * Parses the content type for the micalg and boundary parameters.
     */
    private void parseContentType(String m, String[] micAlg, String[] boundary)
                                throws ProviderException
    {
        // Reset the boundary
        boundary[0] = "";

        // Reset the micAlg
        micAlg[0] = "";

        // Vector to hold the header elements
        Vector vHeaderEl = new Vector();

        // Parse the header elements.
        HeaderParser.parse(vHeaderEl, m);

        // For each header element,
        for (int i = 0; i < vHeaderEl.size(); i++)
        {
            // Only the Content-Type header is examined. Later Content-Type headers fill in only
            // values still missing.
            SpacedText he = (SpacedText)vHeaderEl.elementAt(i);

            // If this is the content type,
            if (he.matchesLabel("Content-Type"))
            {
                // If micAlg and boundary have been set,
                // then do nothing.
                if ((micAlg[0].length() > 0) && (boundary[0].length() > 0))
                {
                    // Once both values are set, later headers are skipped.
                    continue;
                }

                // Obtain the content type
                String s = he.getText();

                // Index into the content type
                int x = s.indexOf(';');

                // If the x exists and is not after the content
                // string
                if (x > 0)
                {
                    // Parse the header parameters
                    Vector ctParams = HeaderParameter.
                                                 parseHeaderParameters(
                                                             s.substring(x + 1).
                                                             trim());

                    // If the micAlg has not been set
                    if (micAlg[0].length() <= 0)
                    {
                        // Retrieve the micAlg
                        micAlg[0] = HeaderParameter.getParameterValue(
                                                 ctParams,
                                                 "micalg");
                    }

                    // If the boundary has not been set
                    if (boundary[0].length() <= 0)
                    {
                        // Retrieve the boundary
                        boundary[0] = HeaderParameter.getParameterValue(
                                                 ctParams,
                                                 "boundary");
                    }
                }

                // If both the boundary and micAlg has been set,
                // then we are all done.
                if ((micAlg[0].length() > 0) && (boundary[0].length() > 0))
                {
                    // Stops at the first header that supplies the last missing value.
                    break;
                }
            }
        }
    }


    /**
     * Determines if two byte arrays are equal.
     *
     * @param array1
     *            the first array
     * @param array2
     *            the second array
     *
     * @return <code>true</code> if the byte arrays are equal;
     *         <code>false</code> otherwise
     */
    public static boolean equalBytes(byte[] array1,
                                          byte[] array2)
    {
        // If both arrays are null then return true
        if ((array1 == null) && (array2 == null))
        {
            // Two null arrays count as equal.
            return true;
        }

        // If only one of them is null OR the lengths do not match
        if ((array1 == null) || (array2 == null) ||
            (array1.length != array2.length))
        {
            // Arrays of different length, or one null, never match.
            return false;
        }

        // Compare the contents of the arrays
        for (int i = 0; i < array1.length; i++)
        {
            // If the bytes do not match
            if (array1[i] != array2[i])
            {
                return false;
            }
        }

        return true;
    }


    /**
     * Computes the digest based on the hash algorithm specified.
     *
     * @param content
     *            The content to compute the digest for.
     * @param hashAlg
     *            The OID of the hash algorithm to use.
     *
     * @return The digest.
     */
    private static byte[] computeDigest(byte[] content,
                                             String hashAlg)
                                  throws ProviderException
    {
        // Hash the bytes
        return StringUtil.digest(AlgorithmOids.
                                                oidToHashName(hashAlg),
                                                content);
    }


    /**
     * Determines if the data is in Base64 or binary and returns
     * an unencoded buffer.
     *
     * @param buffer
     *        The Buffer containing data.
     *
     * @return a normalized <code>byte</code> array
     */
    private static byte[] normalizeEncoding(byte[] buffer)
                                     throws ProviderException
    {
        // Init the check length
        int len = 5000;

        // Set the check length the the buffer length if necessary
        if (len > buffer.length)
        {
            // Only the first 5000 bytes are examined, or the whole buffer if it is shorter. Java
            // bytes of 0x80 and above are negative and fail the < 43 test below, so DER input is
            // taken as binary. Only bytes from '+' to 'z' plus whitespace are treated as Base64
            // text. Every path returns a new array.
            len = buffer.length;
        }

        // Look for characters that cannot be part of Base64 text
        for (int i = 0; i < len; i++)
        {
            // If there is a binary character
            if (((buffer[i] < 43) &&
                    (buffer[i] != ' ') &&
                    (buffer[i] != '\r') &&
                    (buffer[i] != '\n') &&
                    (buffer[i] != '\t')))
            {
                // Return the source as decoded
                return StringUtil.copyBytes(buffer);
            }

            // If there is a binary character
            if (buffer[i] > 122)
            {
                // Return the source as decoded
                return StringUtil.copyBytes(buffer);
            }
        }

        // Otherwise it is text and requires decoding
        return StringUtil.decodeBase64(buffer);
    }


    /**
     * Digest if necessary.
     *
     * @param content
     *            the content to digest
     */
    private void updateDigests(byte[] content)
    {
        // Delegate
        updateDigests(content, 0, content.length);
    }


    /**
     * Digest if necessary.
     *
     * @param content
     *            the content to digest
     * @param offset
     *            the location in the content to start with
     * @param length
     *            the length to use
     */
    private void updateDigests(byte[] content,
                                    int offset,
                                    int length)
    {
        // Every digest that was created receives the same bytes, so all of them stay in step over
        // the content.
        try
        {
            // If the md5 should be digested, then do it.
            if (md5Digest != null)
            {
                // Digest the content
                md5Digest.process(content, offset, length, content, 0);
            }

            // If the sha1 should be digested, then do it.
            if (sha1Digest != null)
            {
                // Digest the content
                sha1Digest.process(content, offset, length, content, 0);
            }

            if (sha256Digest != null)
            {
                // Digest the content
                sha256Digest.process(content, offset, length, content, 0);
            }

            if (sha384Digest != null)
            {
                // Digest the content
                sha384Digest.process(content, offset, length, content, 0);
            }

            if (sha512Digest != null)
            {
                // Digest the content
                sha512Digest.process(content, offset, length, content, 0);
            }

            if (sha224Digest != null)
            {
                // Digest the content
                sha224Digest.process(content, offset, length, content, 0);
            }
        }
        // Rethrow any exceptions as a message digest exception
        catch (Exception e)
        {
            // Any failure becomes code 10220 with a fixed message, and the original cause is not
            // attached.
            throw new ProviderException(10220,
                "Unable to calculate message digest.");
        }
    }


    /**
     * Finishes the digest calculation and returns the hash value.
     *
     * @param digest
     *            the digest transform to finish calculating
     *
     * @return the digest hash value, or null if there is no digest
     */
    private byte[] finishDigest(DigestCodec digest)
    {
        // If the digest was null, then return null
        if (digest == null)
        {
            // Algorithms that were never created yield null, which verifyMessage receives as that
            // algorithm's digest.
            return null;
        }

        try
        {
            // Finish the digest
            digest.finish(new byte[0], 0, 0);
        }
        // Rethrow any exceptions as a message digest exception
        catch (Exception e)
        {
            throw new ProviderException(10220,
                "Unable to calculate message digest.");
        }

        // Return the digested data hash (the value finish left; finishing again would hash nothing)
        return RandomBytes.getHash(digest);
    }


    /**
     * Ensure that the line endings are set to CRLF
     *
     * @param content
     *            the content to convert
     *
     * @return the converted content
     */
    private static byte[] normalizeLineEndings(byte[] content)
    {
        // If there is stored contents,
        if ((content != null) && (content.length > 0))
        {
            // Save temp
            ByteBuilder b = new ByteBuilder();
            // The second replacement collapses the "\r\r\n" that the first one makes where a CRLF
            // was already present. For example, "a\r\nb\n" becomes "a\r\r\nb\r\n", then
            // "a\r\nb\r\n".
            b.assign(content);

            // Normalize the line endings
            b.replace(AbstractStore.LF_BYTE,
                             AbstractStore.CRLF_BYTES);
            b.replace(
               new byte[] { '\r', '\r', '\n' }, AbstractStore.CRLF_BYTES);

            // Null and empty input are returned unchanged.
            return b.toBytes();
        }

        return content;
    }


    /**
     * Log the message.
     *
     * @param logger
     *               The log object.
     * @param level
     *               The log level of the message.
     * @param action
     *               The action description to log.
     * @param message
     *               The message to log.
     */
    private static void logMessage(LogSink logger,
                                         int level,
                                         String action,
                                         String message)
    {
        // If no write is warranted,
        if ((logger == null) || (logger.getLevel() < level) ||
            !logger.isEnabled())
        {
            // Do nothing
            return;
        }

        // Write the message
        logger.log(level, message, action);
    }
}
