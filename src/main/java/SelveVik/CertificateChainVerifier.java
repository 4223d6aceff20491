/*
 * Decides whether a certificate entry chains to a caller-supplied list of known certificates and
 * has not been revoked. verifyChain is the entry point. After a validity check, a self-signed
 * certificate is matched directly against the known list. Any other certificate goes to
 * buildCertPath, which gets the known list split into self-signed roots and other CA certificates
 * and runs a PKIX path build. The issuer found there is passed to checkRevocation. That method
 * takes CRL locations from getCrlUrls, downloads each through convertCharset, and checks the CRL's
 * issuer, its signature and the certificate's entry. Failures are reported as ProviderException
 * code 690.
 */
package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

class CertificateChainVerifier
{
    public static void verifyChain( CertificateEntry oCert, Vector oKnownCerts )
        throws ProviderException
    {
        // A null certificate returns without any check or error.
        if( oCert == null ) return;
            // no trusted certs are provided, skip it here.
        if( oKnownCerts.size() == 0 ) return;

        // Validity is tested before any chain work, and any nonzero result from checkValidity is
        // treated as expiry.
        if( 0!= oCert.checkValidity() )
            throw new ProviderException(690, "The certificate is expired." );

        // A self-signed certificate is never path-built here; it is accepted only if it equals one
        // of the known entries.
        if( isSelfSigned(oCert) )
        {   // self-signed cert, a straight comparison is possible.
            for( int i = 0; i < oKnownCerts.size(); ++i )
            {
                CertificateEntry ca = (CertificateEntry) oKnownCerts.get(i);
                // All four tests must hold: dnContains passes for both the issuer and subject
                // names, the subject hashes are equal, and the underlying X509Certificate objects
                // are equal.
                boolean match =
                    CertUtil.dnContains(oCert.getIssuerName(), ca.getIssuerName()) &&
		    CertUtil.dnContains(oCert.getSubjectName(), ca.getSubjectName()) &&
		    ((oCert.getSubjectHash()).equals(ca.getSubjectHash())) &&
		    oCert.getX509Certificate().equals(ca.getX509Certificate());
                if( match )
                {   return; // good, no need to proceed.
                }
            }	// otherwise, this root cert is not trusted.
            throw new ProviderException(690, "Certificate chain verification failed. The root certificate is not trusted: "+"\""+ oCert.getSubjectName()+"\"" );
        }
        else
        {   // non-self-signed cert, has to build its path and verify its revocation status
            Vector rootCA = new Vector();
            Vector caCert = new Vector();
            // Self-signed known entries become trust anchors and the rest are only candidate
            // intermediates, so a known non-self-signed CA cannot end a path by itself.
            for( int i = 0; i < oKnownCerts.size(); ++i )
            {   // group by isSelfSigned()
                if( isSelfSigned((CertificateEntry) oKnownCerts.get(i)))
                    rootCA.add(oKnownCerts.get(i));
                else
                    caCert.add(oKnownCerts.get(i));
            }

                // build/verify cert path
            X509Certificate issuer = buildCertPath(oCert, rootCA, caCert);
                // verify revocation status
            checkRevocation(oCert, issuer);
        }
    }

    /**
     * Fetches the body of src and decodes its raw bytes with newCharset. checkRevocation passes
     * ISO-8859-1, which maps every byte to exactly one char, so getBytes with the same charset
     * restores the exact bytes.
     */
    private static String convertCharset( String src, String newCharset, int redirectTimes )
        throws IOException
    {
        HttpClient httpClient = new HttpClient(null, new Object());
        httpClient.setFollowRedirects( redirectTimes );
        httpClient.get( src );
        byte[] content = httpClient.getResponseBody();
        return new String(content, newCharset);
    }

    private static boolean isSelfSigned( CertificateEntry oCert )
    {
        try
        {
            // Verification with the entry's own public key succeeds only if that key signed the
            // certificate; any exception, a wrong key included, yields false.
            oCert.getX509Certificate().verify( oCert.getPublicKey() );
            return true;
        }
        catch(Exception e)
        {   // not self-signed.
            return false;
        }
    }

    private static X509Certificate buildCertPath( CertificateEntry oCert, Vector rootCA, Vector caCert )
        throws ProviderException
    {
        // The selector pins the end of the path to exactly this certificate.
        X509CertSelector oPrimeTarget = new X509CertSelector();
        oPrimeTarget.setCertificate( oCert.getX509Certificate() );

        // A Set of TrustAnchor instances which specify the trust
        // anchors to use in validating certification paths.
        // Each trust anchor is a self-signed X.509 CA certificate.
        Set anchors = new HashSet();
        for( int i = 0; i < rootCA.size(); ++i )
            anchors.add( new TrustAnchor(((CertificateEntry) rootCA.get(i)).getX509Certificate(), null) );
        
         // a Set of X.509 candidate certs for building the certificate path
        Set pool = new HashSet();
        for( int i = 0; i < caCert.size(); ++i )
            pool.add(((CertificateEntry) caCert.get(i)).getX509Certificate());
        
        try
        {
            PKIXBuilderParameters oPkixParms = new PKIXBuilderParameters(anchors, oPrimeTarget );

            // Revocation checking stays off during the build because checkRevocation runs its own
            // CRL check on the result.
            oPkixParms.setRevocationEnabled(false);
            CertStore oCA_KS = CertStore.getInstance( "Collection", new CollectionCertStoreParameters(pool) );
            // add the non-root certs to be used while building the path.
            oPkixParms.addCertStore(oCA_KS);

            CertPathBuilder oPKIXBuilder = CertPathBuilder.getInstance("PKIX");
            PKIXCertPathBuilderResult oPathResult = (PKIXCertPathBuilderResult) oPKIXBuilder.build(oPkixParms);
            if( oPathResult == null )
                throw new ProviderException(690, "Faile to build certificate chain.");
                // the issuer is the next cert on the path, or the trust anchor.
            List path = oPathResult.getCertPath().getCertificates();
            // The built path starts at the target and excludes the trust anchor. For
            // target→intermediate→root the path is [target, intermediate] and the intermediate is
            // returned. For a target signed directly by a root the path is [target] and the root
            // certificate is returned.
            return path.size() > 1 ? (X509Certificate) path.get(1) : oPathResult.getTrustAnchor().getTrustedCert();
        }
        catch(Exception e)
        {
            // Any build failure, including no path being found, becomes a 690 carrying the
            // exception's description.
            throw new ProviderException(690, ProviderException.describe(e) );
        }
    }
  
    private static void checkRevocation( CertificateEntry oCert, X509Certificate issuer ) throws ProviderException
    {
        try
        {
            X509Certificate x509Cert = oCert.getX509Certificate();
            Vector vURL = getCrlUrls(oCert);

            // Only http and https locations are fetched and other entries are skipped, so a
            // certificate with no such URL passes without a CRL check.
            for( int i = 0; i < vURL.size(); ++i )
            {
                String crlUrl = ((String) vURL.get(i)).trim();
                if( crlUrl.startsWith("http://") || crlUrl.startsWith("https://") )
                {
                    // The redirect setting passed to the download is 0.
                    String sCrlContent = convertCharset( crlUrl, "ISO-8859-1", 0 );
                    ByteArrayInputStream inStream = new ByteArrayInputStream(sCrlContent.getBytes("ISO-8859-1"));
                    CertificateFactory x509Factory = CertificateFactory.getInstance( "X.509" );
                    X509CRL crl = (X509CRL) x509Factory.generateCRL( inStream );
                        // a CRL not issued and signed by the cert's issuer is no proof.
                    if( !crl.getIssuerX500Principal().equals(x509Cert.getIssuerX500Principal()) )
                        throw new CRLException();
                    // The signature is checked with the key of the issuer found by path building,
                    // so a CRL that carries the right issuer name but was signed by another key
                    // fails.
                    crl.verify( issuer.getPublicKey() );
                    if( crl.isRevoked(x509Cert) )
                        throw new ProviderException(690, "The certificate is revoked by CRL:"+crlUrl );
                }
            }
        }
        catch( ProviderException pe )
        {   throw pe;
        }
        catch( Exception e )
        {
            // A revocation ProviderException is rethrown above unchanged so its URL message
            // survives. Download, parse, issuer-mismatch and signature failures all end up here as
            // this generic message.
            throw new ProviderException(690, "Failed to verify CRL.");
        }
    }

    private static Vector getCrlUrls( CertificateEntry oCert )
    {
        Vector vURL = new Vector();
        // CRL distribution points extension
        byte[] extValue = oCert.getExtension( "2.5.29.31" );

        // A missing or empty extension gives an empty list, which checkRevocation treats as
        // nothing to check.
        if( extValue == null || extValue.length == 0 )
            return vURL;

        DistributionPointsSequence seq = new DistributionPointsSequence();
        seq.decode(extValue,0);
        // Each decoded element is cast to Latin1StringField, and its decoded text is taken as a
        // URL.
        for( int i = 0; i < seq.size(); ++i )
            vURL.add(((Latin1StringField)seq.get(i)).decoded);
        return vURL;
    }
}
