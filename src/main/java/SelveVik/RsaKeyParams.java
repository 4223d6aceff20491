package SelveVik;

/**
 * Extension data of a TLS hello message (RFC 8446 4.2), filled from TlsExtensionBuffers, and the
 * message's 32-byte random. An empty array means the extension is absent.
 */
public class RsaKeyParams
{
	public byte[] sessionTicket = new byte[0];
	public byte[] alpnData = new byte[0];
	public byte[] supportedVersions = new byte[0];
	public byte[] signatureAlgs = new byte[0];
	public byte[] supportedGroups = new byte[0];
	public byte[] keyShare = new byte[0];
	public byte[] pskModes = new byte[0];
	public byte[] cookieData = new byte[0];
	public byte[] random = new byte[0];
}
