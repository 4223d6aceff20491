/*
 * Parses a PKCS#11 store description. The first line is the library path, and the rest holds a
 * "SECURITY KEY" PEM block whose DER content must have at least 14 children, read by position into
 * attributes. Child 9 then decides whether keyStore comes from a certificate or from a PEM key,
 * and keyStore shares the same attributes table. Every failure is reported as ProviderException
 * 202, and the results are left in the public fields.
 */
package SelveVik;

import java.util.Hashtable;

class PkcsStoreParser {

    public EncodedKey certificate = null;
    public KeyMaterial keyStore = null;
    /**
     * Created once per parser. Repeated parseStore calls write into the same table, so a key such
     * as PKCS11_CERT_SUBJECT from an earlier call can remain.
     */
    public Hashtable attributes = new Hashtable();

    public void parseStore( String pkcsText, String derData ) throws ProviderException {
        try {

            // Avoid multiline parsing problems by unifying the line breaks
            pkcsText = pkcsText.replace( "\r\n", "\n" ).replace( "\r", "\n" );

            // The first line break separates the library path from the PEM text. Text without one
            // is rejected.
            int offset = pkcsText.indexOf( "\n" );
            if ( offset < 0 ) {
                throw new ProviderException(  202,  "Invalid PKCS#11 certificate store: PKCS#11 Cryptoki library missed." );
            }

            String pkcs11Dll = pkcsText.substring( 0, offset );

            byte[] der = CertUtil.extractPemBlock( StringUtil.substring( pkcsText, offset + 1, pkcsText.length() ), "SECURITY KEY" );


            BerBuffer tree = new BerBuffer( der );
            tree.parseAll();

            // Fewer than 14 children are rejected before indexes 0 to 13 are read. A 15th child is
            // optional.
            if ( tree.getChildCount() < 14 ) {
                throw new ProviderException(  202,  "Invalid PKCS#11 certificate store" );
            }

            HashtableUtil.put( attributes, "PKCS11_DLL_PATH", pkcs11Dll );
            // Child 0 is read as an integer slot id. Children 1 to 8 are stored as raw values.
            HashtableUtil.put( attributes, "PKCS11_SLOT_ID", Integer.valueOf( tree.getChild( 0 ).readInt() ) );
            HashtableUtil.put( attributes, "PKCS11_SLOT_DESC", tree.getChild( 1 ).readValue() );
            HashtableUtil.put( attributes, "PKCS11_MANUFACTURER_ID", tree.getChild( 2 ).readValue() );
            HashtableUtil.put( attributes, "PKCS11_HARDWARE_VERSION", tree.getChild( 3 ).readValue() );
            HashtableUtil.put( attributes, "PKCS11_FIRMWARE_VERSION", tree.getChild( 4 ).readValue() );
            HashtableUtil.put( attributes, "PKCS11_TOKEN_LABEL", tree.getChild( 5 ).readValue() );
            HashtableUtil.put( attributes, "PKCS11_TOKEN_MANUFACTURER_ID", tree.getChild( 6 ).readValue() );
            HashtableUtil.put( attributes, "PKCS11_TOKEN_MODEL", tree.getChild( 7 ).readValue() );
            HashtableUtil.put( attributes, "PKCS11_SERIAL_NUMBER", tree.getChild( 8 ).readValue() );

            // Child 9 is converted to text and trimmed. Its header decides which path builds
            // keyStore below.
            String pemKey = StringUtil.trimValue( StringUtil.toText( tree.getChild( 9 ).readValue() ) );
            HashtableUtil.put( attributes, "PKCS11_PUBLIC_KEY_PEM", pemKey );
            HashtableUtil.put( attributes, "PKCS11_KEY_ID", tree.getChild( 10 ).readValue() );
            HashtableUtil.put( attributes, "PKCS11_CERT_NAME", StringUtil.decodeUtf8( tree.getChild( 11 ).readValue() ) );
            // Children 12 and 13 are parsed from trimmed text as long handles.
            HashtableUtil.put( attributes, "PKCS11_PRIVATE_KEY_HANDLE", Long.valueOf( StringUtil.parseLong( StringUtil.trimValue( StringUtil.toText( tree.getChild( 12 ).readValue() ) ) ) ) );
            HashtableUtil.put( attributes, "PKCS11_PUBLIC_KEY_HANDLE", Long.valueOf( StringUtil.parseLong( StringUtil.trimValue( StringUtil.toText( tree.getChild( 13 ).readValue() ) ) ) ) );

            if ( tree.getChildCount() > 14 ) {
                HashtableUtil.put( attributes, "PKCS11_CERT_SUBJECT", tree.getChild( 14 ).readValue() );
            }

            // A certificate PEM gives an EncodedKey and its key ring. Any other text is loaded as
            // PEM into a new KeyMaterial.
            if ( pemKey.startsWith( "-----BEGIN CERTIFICATE-----" ) ) {
                certificate = new EncodedKey( StringUtil.unwrapPem(  StringUtil.getBytes( pemKey ), "CERTIFICATE" ) );
                keyStore = certificate.keyRing;
            } else {
                keyStore = new KeyMaterial();
                CertUtil.loadPem( keyStore, pemKey );
            }

            // The table is shared rather than copied, so later puts into attributes are also
            // visible through keyStore.
            keyStore.attributes = attributes;


        } catch ( Exception e ) {
            // Every exception is wrapped again as 202 with its description, including the
            // ProviderExceptions thrown above.
            throw new ProviderException( 
            		202, 
                    "Failed to parse PKCS11 certificate: " + ProviderException.describe( e ) );
        }
    }


}
