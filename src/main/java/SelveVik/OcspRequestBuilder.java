/*
 * Builds an OCSP request for the certificates of one issuer and then checks the responder's answer
 * to it. The caller sets the issuer certificate and the hash algorithm, adds certificates and
 * calls encodeRequest. parseResponse must then run on the same builder, because it rebuilds each
 * request CertId from issuerCertificate and certHashes and compares them by index with the single
 * responses. parseResponse clears the old results and checks status and response type.
 * parseResponseData then reads the responder, checks the nonce, picks and vets the signing
 * certificate and verifies the signature. Only after that are the response count and CertIds
 * compared, and the accepted answers are left in responses.
 */
package SelveVik;

import java.util.Vector;

public class OcspRequestBuilder {

    /**
     * Encoded issuer certificate, parsed by buildCertId both when encoding and when checking, so
     * it must stay the same between encodeRequest and parseResponse.
     */
    private byte [] issuerCertificate = CryptoConfigBase.EMPTY_BYTES;
    /**
     * Each element is an encoded certificate stored as byte[] and cast back on use. Its position i
     * is paired with single response i in parseResponse.
     */
    private Vector  certHashes        = new Vector();
    private Vector  certificates      = new Vector();
    /**
     * Sent under [2] in the request; parseResponseData looks up the nonce here to compare it with
     * the response's.
     */
    private Vector<TaggedValue>  requestExtensions = new Vector<TaggedValue>  ();
    /**
     * Digest name for the request CertIds only; the response check uses whatever algorithm each
     * single response names.
     */
    private String  hashAlgorithm     = "sha1";
    private String  requestorName = "";
    /**
     * When non-null, encodeRequest signs the encoded tbsRequest with this certificate.
     */
    private CertificateEntry    signerCertificate   = null;
        
    // Response data:
    private String  responderId     = "";
    /**
     * Filled by parseResponseData and cleared by reset.
     */
    private String  producedAt      = "";
    private Vector<OcspSingleResponse>  responses       = new Vector<OcspSingleResponse>  ();
    private Vector<TaggedValue>  responseExtensions = new Vector<TaggedValue>  ();


    /**
     * Only affects CertIds built by later encodeRequest calls.
     */
    public void setHashAlgorithm (String hashAlgorithm)
    {
        this.hashAlgorithm = hashAlgorithm;
    }

    /**
     * Returns the live vector, which is empty before any parse; parseResponse assigns a new vector
     * instead of clearing this one.
     */
    public Vector<OcspSingleResponse> getResponses ()
    {
        return responses;
    }

    /**
     * Clears results of an earlier parse so none of them survive into a new one.
     */
    private void reset ()
    {
        responderId     = "";
        producedAt      = "";
        responses       = new Vector<OcspSingleResponse>  ();
        responseExtensions = new Vector<TaggedValue>  ();
    }

    /**
     * Must be set before encodeRequest and kept unchanged for parseResponse.
     */
    public void setIssuerCertificate (byte [] value)
    {
        issuerCertificate = StringUtil.copy (value);
    }

    /**
     * Stores the array reference; the order of calls decides which single response is matched to
     * which certificate.
     */
    public void addCertHash (byte [] value)
    {
        certHashes.add (value);
    }

    /**
     * Encodes tbsRequest on its own first, then writes those exact bytes into the outer sequence,
     * because the optional signature is computed over them. With no certificates added, the
     * request list is written as an empty sequence.
     */
    public byte [] encodeRequest ()
    {
        BerBuffer berTbsRequest = new BerBuffer ();

        berTbsRequest.beginSequence ();

        // tRequestorName
        if (!StringUtil.isEmpty (requestorName))
        {
            // The requestor name is wrapped in context-specific constructed tag [1], i.e. 0xA0 | 1
            // = 0xA1.
            berTbsRequest.beginConstructed (0xA0 | 1);
            writeRequestorName (berTbsRequest, requestorName);
            berTbsRequest.endConstructed ();
        }

        // tRequestList
        berTbsRequest.beginSequence ();
        // One Request per added certificate in insertion order, each a sequence that holds only
        // the CertId.
        for (int i = 0; i < certHashes.size (); i ++)
        {
            CertId certId;

            berTbsRequest.beginSequence (); // tRequest
            // Each CertId is DER-encoded separately and copied in as raw bytes.
            certId = buildCertId (hashAlgorithm, issuerCertificate, (byte [])certHashes.get (i));
            {
                DerWriter tempWriter = new DerWriter ();

                certId.write (tempWriter);
                berTbsRequest.writeBytes (tempWriter.toByteArray ());
            }
            berTbsRequest.endSequence ();  // end tRequest
        }
        berTbsRequest.endSequence ();      // end tRequestList

        // tRequestExtensions
        if (requestExtensions.size () > 0)
        {
            // Extensions go under constructed tag [2], i.e. 0xA2.
            berTbsRequest.beginConstructed (0xA0 | 2);
            writeExtensions (berTbsRequest, requestExtensions);
            berTbsRequest.endConstructed ();
        }

        berTbsRequest.endSequence ();

        {
            BerBuffer ber = new BerBuffer ();

            ber.beginSequence ();
            {
                // Encoded once, so the bytes written and the bytes signed are the same.
                byte [] tbsRequest = berTbsRequest.encode ();

                ber.writeBytes (tbsRequest);
                if (null != signerCertificate)
                {
                    // The optional signature block goes under [0].
                    ber.beginConstructed (0xA0);
                    writeSignature (ber, tbsRequest, signerCertificate); 
                    ber.endConstructed ();
                }
            }
            ber.endSequence ();

            return ber.encode ();
        }
    }

    /**
     * Expects "type:value". The text before the first colon is lowercased and matched by prefix,
     * so "DNS:x" gives typeName "dns", tag 2 and a written tag of 2 | 0x80 = 0x82. A missing
     * colon, or a type other than email, uri, dns, rid or ip, throws ProviderException 202.
     */
    private static void writeRequestorName (BerBuffer ber, String requestorName)
    {
        if (StringUtil.isEmpty (requestorName))
            return;

		int pos = requestorName.indexOf (':');
		if (pos < 0)
			throw new ProviderException (202, "Bad format in RequestorName");

		String typeName = requestorName.substring (0, pos).toLowerCase ();
		String nameValue = requestorName.substring (pos + 1);

        int tag;
        // The name value travels in a SubjectAltNameExtension whose tag is set below.
        SubjectAltNameExtension sanExt = new SubjectAltNameExtension();
        sanExt.value = nameValue;
        if (typeName.startsWith ("email"))
            tag = 1; // rfc822Name [1]
        else if (typeName.startsWith ("uri"))
            tag = 6; // uniformResourceIdentifier [6]
        else if (typeName.startsWith ("dns"))
            tag = 2; // dNSName [2]
        else if (typeName.startsWith ("rid"))
            tag = 8; // registeredID [8]
        else if (typeName.startsWith ("ip"))
            tag = 7; // iPAddress [7]
        else if (typeName.startsWith ("dirname"))
            throw new ProviderException (202, typeName + " not supported.");
        else if (typeName.startsWith ("othername"))
            throw new ProviderException (202, typeName + " not supported.");
        else
            throw new ProviderException (202, typeName + " not supported.");

        // 0x80 marks the tag as context-specific, as for a GeneralName choice.
        sanExt.setTag (tag | 0x80);
        ber.writeBytes (sanExt.encode ());
    }

    /**
     * Signs tbsRequest with the certificate using SHA1. It writes a sequence of the algorithm
     * identifier, the signature with tag 0x03 and [0] holding a sequence with the signer
     * certificate. ProviderException passes through, and any other failure is wrapped in one.
     */
    private static void writeSignature (BerBuffer ber, byte [] tbsRequest, CertificateEntry cert)
    {
        try
        {
            PkixAlgorithmIdentifier algorithmId = new PkixAlgorithmIdentifier ();
            // The algorithm OID is fixed here and does not follow hashAlgorithm.
            algorithmId.algorithm.oid = "1.2.840.113549.1.1.5";
            byte [] signature = CryptoOperations.sign (cert, tbsRequest, "SHA1", false, true, 1);

            ber.beginSequence (); // signatureAlgorithm + signature + Certificate[0]
            {
                ber.writeBytes (algorithmId.encode ());
                // 0x03 is the universal BIT STRING tag.
                ber.writeUnsignedBytesWithTag (signature, 0x03);
                ber.beginConstructed (0xA0);
                ber.beginSequence ();
                {
                    // signingCertificate
                    ber.writeBytes (cert.getEncoded ());
                }
                ber.endSequence ();
                ber.endConstructed ();
            }
            ber.endSequence ();    
        }
        catch (ProviderException x)
        {
            throw x;
        }
        catch (Exception x)
        {
            throw new ProviderException (x);
        }
    }

    /**
     * Turns each TaggedValue into a CertificateExtension, with name as its OID and data as its
     * content. An empty list writes nothing at all.
     */
    private static void writeExtensions (BerBuffer ber, Vector<TaggedValue> extensions)
    {
        if (0 == extensions.size ())
            return; // nothing to do
        
        ExtensionList extList = new ExtensionList ();
        for (int i = 0; i < extensions.size (); i ++)
        {
            TaggedValue ext = extensions.get (i);

            String oid = ext.name;
            CertificateExtension extension = new CertificateExtension ();
            extension.prefix.oid = oid;
            extension.payload.content = ext.data;
            extension.flagField.setPresent(false); // not critical
            extList.add (extension);
        }

        ber.writeBytes (extList.encode ());
    }

    /**
     * Parses both arrays with EncodedKey. From the issuer it digests the dateReader data as the
     * name hash and the readBitString result over the encoded subjectPublicKeyInfo as the key
     * hash. From the second array it takes the nameReader content as serialNumber. The digest name
     * is also turned into an OID for hashAlgorithm, so it must be one that both CryptoFacade and
     * AlgorithmOids accept.
     */
    private static CertId buildCertId (String algorithmName, byte [] issuerCert, byte [] cert)
    {
        EncodedKey packet = new EncodedKey (issuerCert);
        EncodedKey certPacket = new EncodedKey (cert);
        X509TbsCertificate signedData = packet.keyPacket.answer.header;
        X509TbsCertificate nextParent = certPacket.keyPacket.answer.header;
        byte [] nameHash;
        byte [] keyHash;
        
        try
        {
            nameHash = CryptoFacade.digest (algorithmName, signedData.dateReader.data);
            keyHash = CryptoFacade.digest (algorithmName, new BerBuffer (signedData.extraReader.subjectPublicKeyInfo.encode ()).readBitString ());
        }
        catch (ProviderException x)
        {
            throw x;
        }
        catch (Exception x)
        {
            throw new ProviderException (x);
        }

        CertId certId = new CertId ();
        certId.hashAlgorithm.algorithm = AlgorithmOids.hashNameToOid (algorithmName);
        certId.issuerKeyHash = keyHash;
        certId.issuerNameHash = nameHash;
        certId.serialNumber = nextParent.nameReader.content;

        return certId;
    }

    /**
     * Checks in this order: status 0, response data present with the expected response type, then
     * parseResponseData (nonce, signer, signature). After that come one single response per added
     * certificate and an equal CertId at each index. Each of these checks fails with
     * ProviderException 280.
     */
    public void parseResponse (byte [] responseStatus)
    {
        // Clears previous results first, so nothing from an earlier call survives into this parse.
        reset ();
        ResponseStatus status = new ResponseStatus ();
        status.parse (new AsnParser (responseStatus));

        // Check status:
        if (0 != status.status)
            throw new ProviderException (280, status.getStatusMessage ());
        
        // Check ResponseType
        if (null == status.responseData)
            throw new ProviderException (280, "ResponseTypes field is missed");
        else if (!status.responseData.responseType.equals ("1.3.6.1.5.5.7.48.1.1"))
            throw new ProviderException (280, "Unknown ResponseType: " + status.responseData.responseType);

        parseResponseData (status.responseData.responseData);
     
        // Check the number of the responded statuses 
        if (responses.size () != certHashes.size () )
            throw new ProviderException (280, "Invalid response");        
      
        // Check the cerificate ids in the request and response are the same
        for (int i = 0; i < responses.size (); i ++)
        {

            OcspSingleResponse response = responses.get (i);
            // The request CertId is rebuilt with the digest that the response names, converted
            // back from its OID. If that differs from hashAlgorithm, the issuer name and key are
            // rehashed with it before comparing.
            CertId reqcertId = buildCertId (AlgorithmOids.oidToHashName (response.certId.hashAlgorithm.algorithm), issuerCertificate, (byte[]) certHashes.get (i));
            if (!sameCertId (response.certId, reqcertId))
                throw new ProviderException (280, "Invalid response");
       
        }
    }

    /**
     * Stores the responder, time, responses and extensions, then checks the nonce, chooses the
     * signing certificate and verifies the signature over tbsBytes.
     */
    private void parseResponseData (ParsedRecord seqResponseData)
    {
        // Responder
        if(null != seqResponseData.responseData.responderId)
            // OK we have name
            responderId = seqResponseData.responseData.responderId.toString();
        else
            responderId = StringUtil.toHex(seqResponseData.responseData.responderKeyHash);

        // These fields are assigned before any check, so they keep the unverified data if a later
        // check throws.
        producedAt = seqResponseData.responseData.producedAt;
        responses = seqResponseData.responseData.responses;
        responseExtensions = seqResponseData.responseData.extensions;

        // Check 'Nonce' (if exists)
        TaggedValue nonceExtension = findExtension (requestExtensions, "1.3.6.1.5.5.7.48.1.2");
        // Checked only when the request carried a nonce; the response must then carry one with
        // identical bytes.
        if (nonceExtension != null) {
            TaggedValue responseNonceExtension = findExtension (responseExtensions, "1.3.6.1.5.5.7.48.1.2");

            if (responseNonceExtension == null || !StringUtil.bytesEqual (nonceExtension.data, responseNonceExtension.data))

                throw new ProviderException (280, "Invalid response Nonce");

        }

        // Search for signer in certificate array collected in the response (if exist)
        // if not found use the maintained one.
        byte[] signerTBSDER = null;
        // Searches the certificates sent in the response for the responder. When responderId has
        // 40 characters it is taken as the hex of a 20-byte key hash and compared with the hex
        // SHA1 digest of each public key; otherwise the subject must contain responderId. A
        // certificate that throws while being checked is skipped, and the first match wins.
        for (int i = 0; seqResponseData.certificates != null && i < seqResponseData.certificates.size(); i ++)
            try
            {

                ParsedItem data = seqResponseData.certificates.get(i);
                boolean isFound = false;

                if (responderId.length() == 40)
                    isFound = StringUtil.toHex(CryptoFacade.digest ("SHA1", data.tbsCertificate.publicKeyInfo.publicKey)).equals(responderId);
                else
                    isFound = CertUtil.dnContains((seqResponseData.certificates.get(i)).tbsCertificate.subject.toString(), responderId);
                if (isFound)
                {
                    DerWriter w = new DerWriter ();
                    data.write (w);
                    signerTBSDER = w.toByteArray ();
                    break;
                }
            }
            catch (Exception x)
            {
                continue;
            }

        // A certificate found in the response must pass verifySigningCertificate against the
        // issuer. If none was found, the response must be signed by the issuer certificate itself.
        if (null != signerTBSDER)
            verifySigningCertificate(signerTBSDER, issuerCertificate);
        else
            signerTBSDER = issuerCertificate;

        if (signerTBSDER == null)
            throw new ProviderException (
                    280,
                    "No certificate founded to verify the signature of the response");


        // Verify signature
        CertificateEntry signedBy = new CertificateEntry (signerTBSDER);

        try
        {
            // Any failure other than a ProviderException during verification is reported as
            // "Invalid signature value".
            boolean verifyResult = CertUtil.verifySignatureWithAlgorithm (signedBy,
                    seqResponseData.signature, seqResponseData.tbsBytes, seqResponseData.signatureAlgorithm);

            if (!verifyResult)

                throw new ProviderException (280, "Invalid signature");

        }
        catch (ProviderException x)
        {
            throw x;
        }
        catch (Exception x)
        {
            throw new ProviderException (
                    280, "Invalid signature value");
        }

    }

    /**
     * Both arguments are encoded certificates. It returns normally when the signer is accepted and
     * throws ProviderException 280 otherwise.
     */
    private static void verifySigningCertificate (byte [] signerTBSDER, byte [] issuerTBSDER)
    {
        try
        {

            CertificateEntry signer = new CertificateEntry (signerTBSDER);
            CertificateEntry issuer = new CertificateEntry (issuerTBSDER);

            // A signer whose subject contains the issuer subject and that holds the issuer's own
            // key is accepted directly; otherwise it needs the OCSP-signing EKU and must have
            // been issued (and signed) by the issuer.
            if (CertUtil.dnContains (signer.getSubjectName(),
                                        issuer.getSubjectName()) &&
                signer.getPublicKey().equals (issuer.getPublicKey()))
            {
                return;
            }
            else
            {
                if (!signer.getExtendedKeyUsage().contains ("1.3.6.1.5.5.7.3.9"))
                    throw new ProviderException (
                            280,
                            "Untrusted certificate is used to sign the response");

                if (!CertUtil.dnContains  (signer.getIssuerName(),
                                              issuer.getSubjectName()) ||
                    !CertUtil.verifyPfxSignature (signerTBSDER, issuerTBSDER))
                {
                    throw new ProviderException (
                            280,
                            "Untrusted certificate is used to sign the response");
                }
            }
        }
        catch (Exception x)
        {
            throw new ProviderException (
                    280, "Failed to verify the signing certificate");
        }
    }

    /**
     * Exact, case-sensitive match on name, returning the first match or null.
     */
    private TaggedValue findExtension (Vector<TaggedValue> extensions, String name)
    {
        for (int i = 0; i < extensions.size (); i ++)
            if (((extensions.get (i))).name.equals (name))
                return extensions.get (i);

        return null;
    }


    /**
     * All four fields must match: the algorithm as an OID string, the others byte for byte.
     */
    private static boolean sameCertId (CertId c1, CertId c2)
    {
        return 
            (c1.hashAlgorithm.algorithm.equals (c2.hashAlgorithm.algorithm) &&
             StringUtil.bytesEqual (c1.issuerNameHash, c2.issuerNameHash) &&
             StringUtil.bytesEqual (c1.issuerKeyHash, c2.issuerKeyHash) &&
             StringUtil.bytesEqual (c1.serialNumber, c2.serialNumber));

    }
}
