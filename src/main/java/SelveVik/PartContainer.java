package SelveVik;

/**
 * The message a deferred MimeBodyPart belongs to: it loads the part's body on first access and
 * supplies the defaults for encoding, charset, file names and the boundary.
 */
interface PartContainer {
	int getDefaultEncodingIndex();

	String getDefaultCharset();

	boolean isSanitizeFileNames();

	void loadPart(MimeBodyPart part, boolean skipIfFile);

	boolean isUnquotedBoundary();
}
