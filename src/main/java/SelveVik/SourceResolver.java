package SelveVik;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Resolves an operation input's source from the certificate of the request (the certificate file
 * the context names): the source is an attribute type of the certificate's subject, as "CN" or
 * "O", and its value is the input's value.
 */
class SourceResolver
{
	private final String certFileName;

	SourceResolver(String certFileName)
	{
		this.certFileName = certFileName;
	}

	/**
	 * The value of the subject attribute, or null when the certificate cannot be read (PEM or DER)
	 * or its subject has no such attribute.
	 */
	String resolve(String name)
	{
		if (NameUtil.isEmpty(certFileName) || NameUtil.isEmpty(name))
			return null;
		try (InputStream in = new FileInputStream(certFileName))
		{
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			LdapName subject = new LdapName(cert.getSubjectX500Principal().getName());
			for (Rdn rdn : subject.getRdns())
			{
				if (rdn.getType().equalsIgnoreCase(name))
					return String.valueOf(rdn.getValue());
			}
		}
		catch (Exception e)
		{
			// An unreadable certificate gives no value; the input's default applies.
		}
		return null;
	}
}
