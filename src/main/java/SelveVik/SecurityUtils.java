package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

class SecurityUtils {

    /**
     * Computes the digest of the given data and returns it encoded as a string.
     *
     * @param aData data to digest
     * @param aDigestMethodName name of the method to use
     * @return encoded digest
     **/
    public static String computeDigest(byte[] aData, String aDigestMethodName) throws ProtocolException {
        DigestCodec digest = RandomBytes.createDigest(aDigestMethodName);
        digest.transform(aData);
        return StringUtil.encodeToString(digest.getOutput());      
    }
    
    /**
     * Canonicalizes the content with the given algorithm and
     * returns the canonicalized content in string format.
     * @param content The string containing the XML to be canonicalized
     * @param uriAlgorithm URI of the canonicalization algorithm
     * @param aInclNamespaces inclusive namespaces
     * @param inclPrefixes inclusive prefixes
     * @param preserveComments If true then comments should be kept as part of the canonicalization,
     * otherwise comments should be stripped out.
     * @param addBOM whether to add a byte order mark
     * @return String containing the canonicalized content.
     **/
    public static String canonicalize(String content, String uriAlgorithm, String aInclNamespaces, String inclPrefixes, boolean preserveComments, boolean addBOM) {
        // This is the same as canonicalizeWithOptions with processInternalAttrsInDSig false.
        return canonicalizeWithOptions(
            content, uriAlgorithm, aInclNamespaces, inclPrefixes, preserveComments, addBOM, false);
    }


    public static String canonicalizeWithOptions(
        String content, String uriAlgorithm, String aInclNamespaces, String inclPrefixes, boolean preserveComments, boolean addBOM, boolean processInternalAttrsInDSig) {
        TransformPipe trans = new TransformPipe();
        PacketBuffer namespaceBuffer = new PacketBuffer();
        // The inclusive namespaces are parsed into namespaceBuffer first, because addTransform
        // takes their parsed value.
        trans.parseNamespaces(aInclNamespaces, namespaceBuffer);
        trans.addTransform(namespaceBuffer.getValue(), uriAlgorithm, preserveComments, addBOM, inclPrefixes, processInternalAttrsInDSig);
        trans.process(content, true);
        return trans.getOutput();
    }


    public static String canonicalizeWithFlag(
        String content, String uriAlgorithm, String aInclNamespaces, String inclPrefixes, boolean processInternalAttrsInDSig) {
        // This keeps comments and adds a BOM, leaving only processInternalAttrsInDSig to the
        // caller.
        return canonicalizeWithOptions(content, uriAlgorithm, aInclNamespaces, inclPrefixes, true, true, processInternalAttrsInDSig);
    }


    public static String canonicalizeDefault(String content, String uriAlgorithm, String aInclNamespaces, String inclPrefixes) {
        // This equals canonicalizeWithFlag with processInternalAttrsInDSig false.
        return canonicalizeWithOptions(
            content, uriAlgorithm, aInclNamespaces, inclPrefixes, true, true, false);
    }
    
    /**
     * Verifies the signature.
     * @param message signed data
     * @param signingCert certificate to verify with
     * @param uriAlgorithm signature algorithm URI
     * @param sigValue signature value
     * @param digestAlgorithm explicit digest algorithm, may be empty
     **/

    public static void verifySignature(String message, CertificateEntry signingCert, String uriAlgorithm, String sigValue, String digestAlgorithm)
    {
        byte[] messagesBytes = StringUtil.stringToBytes(message);
        byte[] sigValuesBytes = StringUtil.decode(sigValue);

        String keyFamily; // rsa, ecdsa or eddsa

        // The algorithm name is taken after '#'. For example "...#rsa-sha256" gives keyFamily
        // "rsa" and alg "sha256". Without a '#' the whole URI is used. Without a '-' the substring
        // call throws StringIndexOutOfBoundsException.
        String signatureAlgorithm = uriAlgorithm.substring(uriAlgorithm.indexOf('#') + 1);
        keyFamily = signatureAlgorithm.substring(0, signatureAlgorithm.indexOf('-'));
        String alg = signatureAlgorithm.substring(signatureAlgorithm.indexOf('-') + 1);

        // The suffix of the signature URI is the digest unless an explicit digest URI is given. In
        // that case the mapped name replaces it.
        String digestAlg = alg;

        // Use explicit digest algorithm if specified
        if (!StringUtil.isEmpty(digestAlgorithm)) {
            XmlSignatureUriMapper digester = new XmlSignatureUriMapper();
            PacketBuffer digestAlgContainer = new PacketBuffer();
            digester.digestUriToName(digestAlgorithm, digestAlgContainer);
            digestAlg = digestAlgContainer.getValue();
        }

        // Key family comparisons are case-sensitive, so "RSA" falls through to the unsupported
        // branch.
        if (keyFamily.equals("rsa")) {
            RsaProcessor sigver = createRsaSigner(digestAlg);            
            sigver.setSignerCertificate(signingCert);
            sigver.setSignature(sigValuesBytes);
            sigver.setInputData(messagesBytes);            
            
            // The method returns normally only when verification succeeds. Every failure or
            // unsupported family throws ProviderException.
            if (!sigver.verify()) {
                throw new ProviderException("Failed to verify signature using SignerCert.");
            }
        } else if (keyFamily.equals("ecdsa")){
            Engine sigver = createEcdsaSigner(digestAlg);
            
            sigver.setPublicKeyCertificate(signingCert);
            sigver.setSignature(sigValuesBytes);
            sigver.setInputBytes(messagesBytes);            
            
            if (!sigver.verify()) {
                throw new ProviderException("Failed to verify signature using SignerCert.");
            }    
        } else if (keyFamily.equals("eddsa")){
                   
            String myDigAlg = digestAlg;
            
            // For eddsa the suffix is a curve name, not a hash. createEcdsaSigner would throw on
            // "ed25519" or "ed448", so those names are replaced by SHA256 first.
            if(StringUtil.equalsIgnoreCase("ed25519",myDigAlg)|| StringUtil.equalsIgnoreCase("ed448",myDigAlg)) {
                myDigAlg="SHA256";
            }
            
            Engine sigver = createEcdsaSigner(myDigAlg);
            
            // A new entry is built from the caller's certificate with the extra
            // "UseInternalSecurityAPI=true" parameter, rather than passing signingCert itself.
            CertificateEntry myKey = new CertificateEntry(        signingCert.getStoreType(), 
                                                                  signingCert.getKeyData(), 
                                                                  signingCert.getAlias(),
                                                                  signingCert.getSubject(),
                                                                  "UseInternalSecurityAPI=true");
            
            sigver.setPublicKeyCertificate(myKey);
            sigver.setSignature(sigValuesBytes);            
            sigver.setInputBytes(messagesBytes);            
            
            if (!sigver.verify()) {
                throw new ProviderException("Failed to verify signature using SignerCert.");
            }
            
        }
        else {
            throw new ProviderException("Not supported for:" + uriAlgorithm);
        }
        
        
        
    }


    public static String createSignature(String message, CertificateEntry signerCert, String uriAlgorithm, String digestAlgorithm) {

        
        String keyFamily; // rsa, ecdsa or eddsa

        // The URI must have the same shape as in verifySignature: the family before the first '-'
        // after '#', and the digest after it.
        String signatureAlgorithm = uriAlgorithm.substring(uriAlgorithm.indexOf('#') + 1);
        keyFamily = signatureAlgorithm.substring(0, signatureAlgorithm.indexOf('-'));

        String alg = signatureAlgorithm.substring(signatureAlgorithm.indexOf('-') + 1);

        String digestAlg = alg;
        if (!StringUtil.isEmpty(digestAlgorithm)) {
            // Use explicit digest algorithm
            XmlSignatureUriMapper digester = new XmlSignatureUriMapper();
            PacketBuffer digestAlgContainer = new PacketBuffer();
            digester.digestUriToName(digestAlgorithm, digestAlgContainer);
            digestAlg = digestAlgContainer.getValue();
        }
        
        if (keyFamily.equals("rsa")) {
            RsaProcessor sigver = createRsaSigner(digestAlg);
            byte[] messagebytes = StringUtil.stringToBytes(message);
            sigver.setKeyCertificate(signerCert);
            sigver.setInputData(messagebytes);             
            sigver.sign();
            
            // The raw signature bytes are encoded with StringUtil.encode and returned as a string.
            return  StringUtil.bytesToString(StringUtil.encode(sigver.getSignature(), false));
            
        } else if (keyFamily.equals("ecdsa")) {
            Engine sigver = createEcdsaSigner(digestAlg);
            byte[] messagebytes = StringUtil.stringToBytes(message);
            sigver.setPrivateKeyCertificate(signerCert);
            sigver.setInputBytes(messagebytes);
            sigver.sign();
            
            return  StringUtil.bytesToString(StringUtil.encode(sigver.getSignature(), false));
        } else if (keyFamily.equals("eddsa")) {
            
            String myDigAlg = digestAlg;
            
            // The curve name is replaced by SHA256 for the same reason as in verifySignature.
            // Otherwise createEcdsaSigner rejects it.
            if(StringUtil.equalsIgnoreCase("ed25519",myDigAlg)|| StringUtil.equalsIgnoreCase("ed448",myDigAlg)) {
                myDigAlg="SHA256";
            }
            
            Engine sigver = createEcdsaSigner(myDigAlg);
            byte[] messagebytes = StringUtil.stringToBytes(message);
            CertificateEntry myKey = new CertificateEntry(        signerCert.getStoreType(), 
                                                                  signerCert.getKeyData(), 
                                                                  signerCert.getAlias(),
                                                                  signerCert.getSubject(),
                                                                  "UseInternalSecurityAPI=true");
            
            sigver.setPrivateKeyCertificate(myKey);    
            sigver.setInputBytes(messagebytes);
            sigver.sign();
            
            return  StringUtil.bytesToString(StringUtil.encode(sigver.getSignature(), false));
        } else {
            throw new ProviderException("Not support signature method:" + uriAlgorithm);
        }
        
    }

    
    /**
     * Matching uses endsWith on the lowercased name. Both a bare name like "sha256" and a URI
     * ending in it select the same hash. An empty name falls back to the same value as sha1, and
     * any other name throws. A null digestAlg fails at toLowerCase.
     */
    private static RsaProcessor createRsaSigner(String digestAlg) {

        RsaProcessor sigver = null;
         
        sigver = new RsaProcessor(null, new Object());
        
        String digNameLC = digestAlg.toLowerCase();
        
        if (digNameLC.endsWith("sha256")) {            
            sigver.setHashAlgorithm(2);
        } else if (digNameLC.endsWith("sha384")) {
            sigver.setHashAlgorithm(3);
        } else if (digNameLC.endsWith("sha512")) {
            sigver.setHashAlgorithm(4);            
        } else if (digNameLC.endsWith("sha1")) {
                sigver.setHashAlgorithm(0);            
        } else if (digNameLC.endsWith("sha224")) {
            sigver.setHashAlgorithm(1);           
        } else if (digNameLC.endsWith("md5")) {
            sigver.setHashAlgorithm(7);            
        } else if (StringUtil.isEmpty(digNameLC)) {
            // Default to SHA-1
            sigver.setHashAlgorithm(0);                        
        } else {
            throw new ProviderException("Unsupported RSA hash algorithm: " + digNameLC);
        }
        
        return sigver;
    }
    
    
    /**
     * This applies the same suffix rules as createRsaSigner. Any unrecognised non-empty name
     * throws ProviderException.
     */
    private static Engine createEcdsaSigner(String digestAlg) {
         
        Engine sigver=null;
        
         
        sigver = new Engine(null, new Object());
        
        String digNameLC = digestAlg.toLowerCase();
         
        if (digNameLC.endsWith("sha256")) {
            sigver.setHashAlgorithm(2);
        } else if (digNameLC.endsWith("sha384")) {
            sigver.setHashAlgorithm(3);
        } else if (digNameLC.endsWith("sha512")) {
            sigver.setHashAlgorithm(4);            
        } else if (digNameLC.endsWith("sha1")) {
            sigver.setHashAlgorithm(0);            
        } else if (digNameLC.endsWith("sha224")) {
            sigver.setHashAlgorithm(1);           
        } else if (digNameLC.endsWith("md5")) {
            sigver.setHashAlgorithm(7);            
        } else if (StringUtil.isEmpty(digNameLC)) {
            // Default to SHA-1
            sigver.setHashAlgorithm(0);                        
        } else {
            throw new ProviderException("Unsupported algorithm: " + digNameLC);
        }
        
        return sigver;
        
    }
        

    public static byte[] encryptToBytes(String aData, String aCryptAlgorithmName, ByteStringBuilder aSessionKey)
    {

        // The Decryptor instance is configured with the session key and used here to produce
        // encrypted output.
        Decryptor cipher = new Decryptor();
        int algorithm = cipher.getAlgorithmId(aCryptAlgorithmName);
        cipher.configure(null, aSessionKey, algorithm);
        cipher.setInput(aData);
        cipher.finish();

        // The result is read from init() after finish() has been called, and this order is kept.
        return cipher.init();

    }

    public static void encryptStream(InputStream aData, OutputStream aOutStream, String aCryptAlgorithmName, ByteStringBuilder aSessionKey) throws java.io.IOException
    {
        Decryptor cipher = new Decryptor();
        int algorithm = cipher.getAlgorithmId(aCryptAlgorithmName);

        cipher.configure(null, aSessionKey, algorithm);
        cipher.process(aData, aOutStream);
    }


    /**
     * The result is in bytes and the URI must match exactly, ignoring case. For example aes256-cbc
     * gives 256/8 = 32, tripledes-cbc gives 192/8 = 24, and des-cbc gives 64/8 = 8.
     */
    public static int getKeySizeBytes(String aCryptAlgorithmName)
    {
        int keySize;
        if(aCryptAlgorithmName.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#aes256-cbc") || aCryptAlgorithmName.equalsIgnoreCase("http://www.w3.org/2009/xmlenc11#aes256-gcm"))
        {
            keySize=256;
        }
        else if(aCryptAlgorithmName.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#aes128-cbc") || aCryptAlgorithmName.equalsIgnoreCase( "http://www.w3.org/2009/xmlenc11#aes128-gcm"))
        {
            keySize=128;
        }
        else if(aCryptAlgorithmName.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#aes192-cbc") || aCryptAlgorithmName.equalsIgnoreCase("http://www.w3.org/2009/xmlenc11#aes192-gcm"))
        {
            keySize=192;
        }
        else if(aCryptAlgorithmName.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#tripledes-cbc"))
        {
            keySize = 192;
        }
        else if(aCryptAlgorithmName.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#des-cbc"))
        {
            keySize = 64;
        }
        else
        {
            throw new ProviderException("Not implemented for:" + aCryptAlgorithmName);
        }
        return keySize/8;
    }

    /**
     * Encrypts a symmetric key using the given certificate.
     *
     * @param aKey data to encrypt
     * @param aTransport transport encryption method (RSA algorithm URI)
     * @param aRecipientCert recipient's certificate to encrypt with
     * @param aOaepParam OAEP parameter, may be empty
     * @param aRSAOAEPParamStr RSA OAEP parameter string
     * @param mimeData receives the encrypted data
     **/
    public static void encryptKey(String aKey, String aTransport, CertificateEntry aRecipientCert, String aOaepParam, String aRSAOAEPParamStr, ByteStringBuilder mimeData)
    { 
        
        ByteStringBuilder tmpNoEncrData = new ByteStringBuilder();        
        // The hash is chosen from the end of aTransport. It must end in a recognised hash name or
        // be empty, otherwise createRsaSigner throws.
        RsaProcessor sigver = createRsaSigner(aTransport);
               
        
        // OAEP padding and its MGF1 hash are set only when aOaepParam is non-empty. Otherwise
        // RsaProcessor keeps its default padding.
        if (!StringUtil.isEmpty(aOaepParam)) {
            sigver.setUseOaep(true);
            PacketBuffer oaep = new PacketBuffer();
            TransformPipe trans = new TransformPipe();
            trans.parseParameters(aOaepParam, oaep);
            
            sigver.setMgf1HashAlgorithm(oaep.getValue());
            
            sigver.setOaepParams(aRSAOAEPParamStr);
        }       
        
        
        // aKey is decoded first, so the decoded key bytes are encrypted, not the text itself.
        tmpNoEncrData.setText(aKey);
        tmpNoEncrData.decode();
        
        sigver.setInputData(tmpNoEncrData.getBytes());
        sigver.setKeyCertificate(aRecipientCert);
        sigver.encrypt(); 
    
        // The caller's mimeData receives the output. Nothing is returned.
        mimeData.setBytes(sigver.getOutputData());
          
    }


    /**
     * Returns a Vector with all elements matching the given name and namespace from aPath.
     *
     * @param aPath node to subnode to search in
     * @param aLocalName local part of the qualified name to match with
     * @param aNameSpace namespace of the element to match with
     * @return Vector containing Element objects matching the given criteria from this container
     **/
    public static Vector findElements(XmlNode aPath, String aLocalName, String aNameSpace) {
        // This is a depth-first search using searchElems as a stack. aPath itself may match.
        Vector resultElems = new Vector();
        Vector searchElems = new Vector();
        XmlNode target, ancestor;
        searchElems.add(aPath);
        while (searchElems.size() > 0) {
            ancestor = (XmlNode)searchElems.get(searchElems.size() - 1);
            searchElems.removeElementAt(searchElems.size() - 1);
            if (ancestor.getNamespacePrefix().equals(aLocalName)  &&
                ancestor.getNamespaceUri().equals(aNameSpace))
            {
                // The subtree of a matching node is not searched, so nested matches are not
                // returned.
                resultElems.add(ancestor);
            }
            else
            {
                // Children are pushed in reverse, so they are popped in document order and results
                // come out in pre-order.
                for (int i = ancestor.size() - 1; i >=0; i--) {
                    target = ancestor.getChildAt(i);
                    
                    searchElems.add(target);
                }
            }
        }
        return resultElems;
    }


    public static XmlNode findElement(XmlNode aPath, String aLocalName, String aNameSpace)
    {
        Vector lNodes = findElements(aPath, aLocalName, aNameSpace);
        // The first match in document order is returned, or null when there is none.
        if (lNodes.size() == 0)
            return null;
        else
            return (XmlNode)lNodes.get(0);
    }


    public static String findElementValue(XmlNode aPath, String lLocalName, String aNameSpace)
    {
        Vector lNodes = findElements(aPath, lLocalName, aNameSpace);
        // Text is returned only when exactly one element matches. Zero or several matches both
        // give "".
        if (lNodes.size() == 1)
            return ((XmlNode)lNodes.get(0)).getText();
        else
            return "";
    }


    /**
     * Returns the value of the given attribute name of the given node.
     *
     * @param aElement node whose attributes are searched
     * @param aAttrName Name of the attribute to match with
     * @return String  The attribute value, or the empty string if no attribute matches the given name
     **/
    public static String getAttributeValue(XmlNode aElement, String aAttrName)
    {
        Vector attrs = aElement.attributes;

        XmlAttribute2 a;
        for (int i=0; i<attrs.size(); i++) {
            a = (XmlAttribute2)attrs.get(i);
            // The first attribute accepted by matchesName wins.
            if (a.matchesName(aAttrName)) {
                return a.getValue();
            }
        }

        return "";
    }

    /**
    * Returns the value of the given attribute of the element matching the given name and namespace.
    *
    * Returns the empty string unless exactly one element matches.
    *
    * @param aPath     node to search in
    * @param aLocalName local name of the element to match with
    * @param aNameSpace namespace of the element to match with
    * @param aAttrName Name of the attribute to match with
    * @return String  The attribute value, or the empty string if no attribute matches the given name
    *
    */
    public static String findElementAttribute(XmlNode aPath, String aLocalName, String aNameSpace,  String aAttrName)
    {
        Vector lNodes = findElements(aPath, aLocalName, aNameSpace);
        if (lNodes.size() == 1)
            return getAttributeValue((XmlNode)lNodes.get(0), aAttrName);
        else
            return "";
    }
    
  
    /**
     * Returns the value of the given attribute name and namespace of this node.
     *
     * @param aAttrLocalName Name of the attribute to match with
     * @param aUri  Namespace of the attribute to match with
     * @return String  The attribute value, or the empty string if no attribute matches the given name
     **/
    public static String getAttributeValueNs(XmlNode aElement, String aAttrLocalName, String aUri)
    {
        Vector elemAtts = aElement.attributes;
        for (int i = 0; i < elemAtts.size(); i++) {
            XmlAttribute2 a1 = (XmlAttribute2)elemAtts.get(i);
            // Namespace and local name are compared exactly and case-sensitively.
            if (a1.getNamespace().equals(aUri) &&
                a1.getName().equals(aAttrLocalName)) {
                return a1.getValue();
            }
        }
        return "";
    }

    /**
     * Generate a id.
     **/
    public static String generateId() {
        String tmp = StringUtil.createRandomId();
        // The '_' prefix makes the id start with a letter-like character whatever createRandomId
        // returns, because an XML ID must not start with a digit.
        return "_" + tmp;
    }
    
    /**
     * Reads the input stream and writes its content into the given buffer.
     * @param is stream to read
     * @param baos buffer receiving the data
     * @exception ProviderException if reading fails
     */
    public static void pipeStream(InputStream is, ByteBuilder baos)
            throws ProviderException {
        
        byte buf[] = new byte[4096];
        int read;
        try {
            // Reading stops at end of stream. The stream is not closed here, so closing it is left
            // to the caller.
            while ((read = is.read(buf)) > 0) {
                    baos.write(buf, 0, read);
            }
            
        } catch (IOException ioe) {
            // Any IOException is rethrown as a ProviderException with its description attached.
            // Bytes already written to baos are kept.
            throw new ProviderException(1224, "An I/O exception has occurred: " + ProviderException.describe(ioe));
        } 
    }
    
    
    public static boolean processManifest(SwaAttachmentPart mp, byte manifestBytes[], MimeCharsetCodec codec)
    {
        // The manifest bytes are decoded with the codec's default charset before the headers are
        // parsed.
        String manifestStr = codec.decodeBytesDefault(manifestBytes);

        Vector headers = new Vector();
        HeaderParser.parse(headers, manifestStr);
        SpacedText spacedText = null;
        for(int i = 0; i < headers.size(); i++)
        {
            spacedText = (SpacedText)headers.elementAt(i);
            // Each header text is word-decoded in place before the headers are attached to the
            // body part.
            spacedText.setText(codec.decodeWord(spacedText.getText()));
        }

        MimeBodyPart mimeBodyPart = new MimeBodyPart();
        mimeBodyPart.setHeaders(headers, true, false);
        mp.loadFrom(mimeBodyPart);

        // This always returns true, and any failure surfaces as an exception.
        return true;
    }

}
