package SelveVik;

import java.util.Vector;

/**
 * SMTP client that sends its message as S/MIME (RFC 8551): before DATA the body is signed with
 * the signing certificate (CertStore, CertStoreType, CertPassword, CertSubject), encrypted for the
 * recipient certificate (RemoteFile), or both. The S/MIME headers (Content-Type of the signed or
 * enveloped entity) join the message headers; the plain message stays as it was set.
 */
public class SmimeMailSender extends SmtpClient {
	private Object sync;
	private String encryptionAlgorithm = "3DES";
	private String signatureAlgorithm = "SHA256";
	private String certStore = "";
	private int certStoreType = 0;
	private String certPassword = "";
	private String certSubject = "";
	private String recipientCertFile = "";
	private boolean includeCertificate = true;
	private boolean includeChain = false;
	private boolean detached = true;
	// The protected entity of the last send: its header lines and its body.
	private String smimeHeaders = "";
	private byte[] smimeBody = null;

	public SmimeMailSender(Object owner, Object sync) {
		super(owner, sync);
		this.sync = sync;
	}

	/** Connects to the mail server, or disconnects when false. */
	public void setActive(boolean active) throws ProtocolException {
		if (active) performAction(1);
		else if (isConnected()) disconnect();
	}

	public void setAuthMode(int mechanism) throws ProtocolException { setAuthMechanism(mechanism); }

	public void setPort(int port) throws ProtocolException { setRemotePort(port); }

	/** The certificate of the server accepted as given (SSLAcceptServerCert). */
	public void setCertificate(CertificateEntry certificate) throws ProtocolException { setSslAcceptServerCert(certificate); }

	/** SMTP's forward-path: the To recipients. */
	public void setRemotePath(String to) { setTo(to); }

	/** SMTP's reverse-path: the envelope sender (ReturnPath). */
	public void setLocalPath(String path) { setReturnPath(path); }

	public void setProxyType(int type) throws ProtocolException { ProxyConfig p = proxy(); p.setType(type); setFirewall(p); }

	public void setProxyHost(String host) throws ProtocolException { ProxyConfig p = proxy(); p.setHost(host); setFirewall(p); }

	public void setProxyPort(int port) throws ProtocolException { ProxyConfig p = proxy(); p.setPort(port); setFirewall(p); }

	private ProxyConfig proxy() { return getFirewall() != null ? getFirewall() : new ProxyConfig(); }

	public String config(String setting) throws ProtocolException { return getConfigValueByName(setting); }

	// ---- S/MIME settings ----

	/** The content encryption algorithm (3DES, AESCBC128, AESCBC256, ...). */
	public void setEncryptionAlgorithm(String name) { encryptionAlgorithm = StringUtil.normalize(name); smimeBody = null; }

	/** The digest of the signature (SHA1, SHA256, ...). */
	public void setSignatureAlgorithm(String name) { signatureAlgorithm = StringUtil.normalize(name); smimeBody = null; }

	public void setCertStore(String store) { certStore = StringUtil.normalize(store); smimeBody = null; }

	public void setCertStoreType(int type) { certStoreType = type; smimeBody = null; }

	public void setCertPassword(String password) { certPassword = password == null ? "" : password; smimeBody = null; }

	/** The subject of the signing certificate in CertStore; empty sends unsigned. */
	public void setCertSubject(String subject) { certSubject = StringUtil.normalize(subject); smimeBody = null; }

	/** Whether the signature carries the signer's certificate. */
	public void setValidate(boolean include) { includeCertificate = include; smimeBody = null; }

	/** Whether the signature carries the signer's certificate chain as well. */
	public void setOverwrite(boolean include) { includeChain = include; smimeBody = null; }

	/** Whether the signature goes apart from the content (multipart/signed) rather than around it. */
	public void setDetached(boolean value) { detached = value; smimeBody = null; }

	/** The recipient's certificate file, the message is encrypted for; empty sends unencrypted. */
	public void setRemoteFile(String path) { recipientCertFile = StringUtil.normalize(path); smimeBody = null; }

	@Override
	public void setMessageText(String text) throws ProviderException {
		super.setMessageText(text);
		smimeBody = null;
	}

	/** A send (fillIn) protects the message first, so the headers carry the S/MIME entity's. */
	@Override
	public void buildHeaders(boolean fillIn) {
		if (fillIn) protect();
		super.buildHeaders(fillIn);
	}

	/**
	 * While the message goes as S/MIME, the Content- and MIME-Version lines of OtherHeaders
	 * belong to the inner entity: the outer headers are the others and the S/MIME entity's.
	 */
	@Override
	public String getOtherHeaders() {
		if (smimeBody == null) return super.getOtherHeaders();
		String own = super.getOtherHeaders();
		StringBuilder b = new StringBuilder(own.startsWith("\r\n") ? "\r\n" : "");
		Vector lines = new Vector();
		HeaderBlock.parse(lines, own);
		for (int i = 0; i < lines.size(); i++) {
			SpacedText line = (SpacedText) lines.elementAt(i);
			if (line.getLabel().length() == 0 || isContentHeader(line.getLabel())) continue;
			b.append(line.getLabel()).append(": ").append(line.getText()).append("\r\n");
		}
		return b.append(smimeHeaders).toString();
	}

	private static boolean isContentHeader(String label) {
		return label.toLowerCase().startsWith("content-") || label.equalsIgnoreCase("MIME-Version");
	}

	@Override
	public byte[] getMessageBytes() {
		return (smimeBody == null) ? super.getMessageBytes() : smimeBody;
	}

	/**
	 * Signs, encrypts or signs then encrypts the plain body; with neither a signer nor a recipient
	 * the message goes as it is.
	 */
	private void protect() throws ProtocolException {
		smimeBody = null;
		smimeHeaders = "";
		boolean sign = certSubject.length() > 0;
		boolean encrypt = recipientCertFile.length() > 0;
		if (!sign && !encrypt) return;

		byte[] body = super.getMessageBytes();
		SmimeProcessor smime = new SmimeProcessor(null, sync);
		smime.setCipherName(encryptionAlgorithm);
		smime.setDigestName(signatureAlgorithm);
		smime.setIncludeSignerCert(includeCertificate);
		smime.setIncludeCertChain(includeChain);
		smime.setDetached(detached);
		smime.addInputHeader(contentHeader());
		smime.setInputBytes(body);
		if (sign) smime.setSigningId(new CertStoreConfig(certStoreType, certStore, certPassword, certSubject));
		if (encrypt) smime.getRecipientCerts().addElement(new CertStoreConfig(recipientCertFile));
		smime.runMode(sign ? (encrypt ? 4 : 3) : 2);

		String headers = smime.formatHeaderList(smime.outputHeaders);
		smimeHeaders = headers.toLowerCase().contains("mime-version:") ? headers : "MIME-Version: 1.0\r\n" + headers;
		smimeBody = smime.getOutputBytes();
	}

	/**
	 * The headers of the plain body: the Content- lines OtherHeaders gives, else text/plain in the
	 * message charset.
	 */
	private String contentHeader() {
		Vector lines = new Vector();
		HeaderBlock.parse(lines, super.getOtherHeaders());
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < lines.size(); i++) {
			SpacedText line = (SpacedText) lines.elementAt(i);
			if (line.getLabel().toLowerCase().startsWith("content-")) b.append(line.getLabel()).append(": ").append(line.getText()).append("\r\n");
		}
		if (b.length() > 0) return b.toString();
		String charset = Base64Util.getCharset();
		return "Content-Type: text/plain" + (charset.length() > 0 ? "; charset=\"" + charset + "\"" : "") + "\r\n";
	}
}
