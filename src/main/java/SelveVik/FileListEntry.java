package SelveVik;

/**
 * Plain holder for token data; times are stored as long values with no unit set here.
 */
public class FileListEntry {
	public String type;
	public String value;
	public long issuedAt;
	public long expiresAt;
	public String accessToken;
	public String refreshToken;
}
