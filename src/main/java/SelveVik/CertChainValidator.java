package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Validates a certificate by building a PKIX path (RFC 5280) from it through the given
 * intermediate certificates to a trusted root: the platform's trusted roots (when all roots are
 * included) and the roots given as text or files. With revocation checking on, OCSP (revocation
 * mode 0x100 soft-fail, 0x200 required) and CRL (0x400 soft-fail, 0x800 required) are consulted.
 * Certificate lists are PEM blocks, base64 lines (one certificate a line) or file names.
 */
class CertChainValidator
{
	private String intermediatesPath = "";
	private String trustedRootsPath = "";
	private String excludedSubjects = "";
	private String defaultStorePath = "";
	private int validationFlags = 0;
	private int revocationMode = 0;
	private boolean includeAllRoots = true;
	private String requiredPurpose = "";
	private boolean checkRevocation = false;

	public void setIntermediatesPath(String value)
	{
		intermediatesPath = value == null ? "" : value;
	}

	public void setTrustedRootsPath(String value)
	{
		trustedRootsPath = value == null ? "" : value;
	}

	/** Roots whose subject contains one of these comma-separated names are not trusted. */
	public void setExcludedSubjects(String value)
	{
		excludedSubjects = value == null ? "" : value;
	}

	public void setDefaultStorePath(String value)
	{
		defaultStorePath = value == null ? "" : value;
	}

	/** Kept as given; the PKIX checks are the same for every value. */
	public void setValidationFlags(int value)
	{
		validationFlags = value;
	}

	public int getValidationFlags()
	{
		return validationFlags;
	}

	public void setRevocationMode(int value)
	{
		revocationMode = value;
	}

	public void setIncludeAllRoots(boolean value)
	{
		includeAllRoots = value;
	}

	/** An extended key usage OID the certificate must carry; empty for none. */
	public void setRequiredPurpose(String value)
	{
		requiredPurpose = value == null ? "" : value;
	}

	public void setCheckRevocation(boolean value)
	{
		checkRevocation = value;
	}

	/**
	 * Returns 0 when a valid path to a trusted root exists, else 280 with the reason in
	 * errorMessage[0]. Revocation problems tolerated in soft-fail mode are reported in message[0].
	 */
	public int verifyChain(CertificateEntry cert, String[] message, String[] errorMessage)
	{
		try
		{
			X509Certificate target = cert.getX509Certificate();
			if (target == null)
				return fail(errorMessage, "No certificate to validate.");

			if (requiredPurpose.length() > 0)
			{
				List<String> usages = target.getExtendedKeyUsage();
				if (usages != null && !usages.contains(requiredPurpose))
					return fail(errorMessage, "The certificate is not valid for the purpose " + requiredPurpose + ".");
			}

			Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
			for (X509Certificate root : trustedRoots())
			{
				if (!isExcluded(root))
					anchors.add(new TrustAnchor(root, null));
			}
			if (anchors.isEmpty())
				return fail(errorMessage, "No trusted root certificates are available.");

			X509CertSelector selector = new X509CertSelector();
			selector.setCertificate(target);
			PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, selector);

			List<Certificate> others = new ArrayList<Certificate>(readCertificates(intermediatesPath));
			others.add(target);
			params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(others)));

			CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
			PKIXRevocationChecker revocation = null;
			boolean useOcsp = (revocationMode & 0x300) != 0;
			boolean useCrl = (revocationMode & 0xC00) != 0;
			if (checkRevocation && (useOcsp || useCrl))
			{
				revocation = (PKIXRevocationChecker) builder.getRevocationChecker();
				EnumSet<PKIXRevocationChecker.Option> options = EnumSet.noneOf(PKIXRevocationChecker.Option.class);
				if (!useOcsp)
					options.add(PKIXRevocationChecker.Option.PREFER_CRLS);
				if (!useOcsp || !useCrl)
					options.add(PKIXRevocationChecker.Option.NO_FALLBACK);
				boolean required = useOcsp ? (revocationMode & 0x200) != 0 : (revocationMode & 0x800) != 0;
				if (!required)
					options.add(PKIXRevocationChecker.Option.SOFT_FAIL);
				revocation.setOptions(options);
				params.setRevocationEnabled(true);
				params.addCertPathChecker(revocation);
			}
			else
			{
				params.setRevocationEnabled(false);
			}

			builder.build(params);

			if (revocation != null && !revocation.getSoftFailExceptions().isEmpty() && message != null)
				message[0] = "Revocation status could not be checked: "
						+ revocation.getSoftFailExceptions().get(0).getMessage();
			return 0;
		}
		catch (Exception e)
		{
			return fail(errorMessage, "No trusted certificate chain could be built: " + e.getMessage());
		}
	}

	private static int fail(String[] errorMessage, String reason)
	{
		if (errorMessage != null && errorMessage.length > 0)
			errorMessage[0] = reason;
		return 280;
	}

	private boolean isExcluded(X509Certificate root)
	{
		if (excludedSubjects.length() == 0)
			return false;
		String subject = root.getSubjectX500Principal().getName().toLowerCase();
		for (String name : excludedSubjects.split("[,;]"))
		{
			String n = name.trim().toLowerCase();
			if (n.length() > 0 && subject.contains(n))
				return true;
		}
		return false;
	}

	private List<X509Certificate> trustedRoots() throws Exception
	{
		List<X509Certificate> roots = new ArrayList<X509Certificate>();
		if (includeAllRoots)
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (javax.net.ssl.TrustManager manager : factory.getTrustManagers())
			{
				if (manager instanceof X509TrustManager)
				{
					for (X509Certificate c : ((X509TrustManager) manager).getAcceptedIssuers())
						roots.add(c);
				}
			}
		}
		roots.addAll(readCertificates(trustedRootsPath));
		roots.addAll(readCertificates(defaultStorePath));
		return roots;
	}

	/** The certificates in PEM text, base64 lines or the files named (one per line). */
	private static List<X509Certificate> readCertificates(String list) throws Exception
	{
		List<X509Certificate> result = new ArrayList<X509Certificate>();
		if (list == null || list.trim().length() == 0)
			return result;
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		if (list.contains("-----BEGIN "))
		{
			addAll(result, factory.generateCertificates(new ByteArrayInputStream(StringUtil.toBytes(list))));
			return result;
		}
		for (String line : list.split("[\r\n]+"))
		{
			String item = line.trim();
			if (item.length() == 0)
				continue;
			File file = new File(item);
			byte[] data = file.isFile() ? java.nio.file.Files.readAllBytes(file.toPath()) : StringUtil.decodeBase64(item);
			addAll(result, factory.generateCertificates(new ByteArrayInputStream(data)));
		}
		return result;
	}

	private static void addAll(List<X509Certificate> result, Collection<? extends Certificate> certificates)
	{
		for (Certificate c : certificates)
		{
			if (c instanceof X509Certificate)
				result.add((X509Certificate) c);
		}
	}
}
