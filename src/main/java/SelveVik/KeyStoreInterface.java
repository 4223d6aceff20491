/*
 * Declares the operations a key store offers: certificate and chain lookup, private and public key
 * retrieval, per-path details and per-entity entries, alias checks and resolution, value export,
 * storing an entry and setting the certificate.
 */
package SelveVik;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

interface KeyStoreInterface
{
	/** This function returns certificate chain 
	 * @return array of certificates 
	 */
	Certificate[] getCertificateChain(String msg);
	
	void accept(final Visitor target) throws Exception;	
	
	/**
	 * Three overloads take a path alone, or with a password as bytes or as a string.
	 */
	CertificateDetails getDetails(String path);
	CertificateDetails getDetails(String path,byte[] password);
	CertificateDetails getDetails(String path,String password);	
	CertStoreConfig[] getEntries(String entityName);	
	X509Certificate getCertificate();	
	int size();
	boolean containsAlias(String entityName);
	String resolveAlias(String subject);
	PrivateKey getPrivateKey(String dataFileName);
	String exportValue(String alias,byte[] passwd);
	PublicKey getPublicKey(String keyAlias,byte[] passwd);
	void storeEntry(int size,byte[] buffer,String msg);	
	void setCertificate(X509Certificate macCertificate);
	Hashtable getAliases();
	

}//Interface KeyStoreInterface
