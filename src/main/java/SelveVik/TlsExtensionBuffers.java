package SelveVik;

public class TlsExtensionBuffers extends CloneableBase
{
	/**
	 * These buffers are copied into an RsaKeyParams only when non-empty, so existing values there
	 * are never cleared.
	 */
	private TextBuffer sessionTicket = new TextBuffer(); // raw blob
	private TextBuffer alpnData = new TextBuffer();

	private TextBuffer signatureAlgs = new TextBuffer();
    private TextBuffer supportedGroups = new TextBuffer();
    private TextBuffer keyShare = new TextBuffer();
    private TextBuffer pskModes = new TextBuffer();
    private TextBuffer cookieData = new TextBuffer();
    private TextBuffer supportedVersions = new TextBuffer();
    private TextBuffer earlyData = new TextBuffer();

    private TextBuffer padding = new TextBuffer();
	private int limit;

	public TlsExtensionBuffers()
	{
		reset();
        limit = 0;
	}

	public byte[] getSessionTicket()
	{
		return toBytes(sessionTicket);
	}

	public byte[] getAlpnData()
	{
		return toBytes(alpnData);
	}

	public byte[] getPskModes()
	{
		return toBytes(pskModes);
	}

	public byte[] getSignatureAlgs()
	{
		return toBytes(signatureAlgs);
	}

	public byte[] getSupportedGroups()
	{
		return toBytes(supportedGroups);
	}

	public byte[] getKeyShare()
	{
		return toBytes(keyShare);
	}

	public byte[] getCookieData()
	{
		return toBytes(cookieData);
	}

	public byte[] getSupportedVersions()
	{
		return toBytes(supportedVersions);
	}

	public int getLimit()
	{
		return limit;
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	public void copyTo(RsaKeyParams eb)
	{
		copyTo(eb, true);
	}

	/**
	 * Session ticket and ALPN are always copied. The other extensions are copied only when onlyOne
	 * is true, and early data and padding never are.
	 */
	public void copyTo(RsaKeyParams eb, boolean onlyOne)
	{
		if (sessionTicket.length() > 0)
		{
			eb.sessionTicket = getSessionTicket();
		}
		if (alpnData.length() > 0)
		{
			eb.alpnData = getAlpnData();
		}

        if (onlyOne) {
            if (supportedVersions.length() > 0) {
                eb.supportedVersions = getSupportedVersions();
            }
            if (signatureAlgs.length() > 0) {
                eb.signatureAlgs = getSignatureAlgs();
            }

            if (supportedGroups.length() > 0) {
                eb.supportedGroups = getSupportedGroups();
            }
            if (keyShare.length() > 0) {
                eb.keyShare = getKeyShare();
            }
            if (pskModes.length() > 0) {
                eb.pskModes = getPskModes();
            }

            if (cookieData.length() > 0) {
                eb.cookieData = getCookieData();
            }
        }

        // Random bytes are filled in after all the copying (the 32-byte hello random, RFC 8446 4.1.2).
        eb.random = RandomBytes.generate(32);
    }

	public void reset()
	{
		sessionTicket.clear();
		alpnData.clear();
		signatureAlgs.clear();
	    supportedGroups.clear();
	    keyShare.clear();
	    pskModes.clear();
	    cookieData.clear();
	    supportedVersions.clear();
	    earlyData.clear();
	    padding.clear();
    }

	/**
	 * Early data and padding do not count; buffers holding only those still report empty.
	 */
	public boolean isEmpty()
	{
		if (alpnData.length() > 0 || sessionTicket.length() > 0
		        || signatureAlgs.length() > 0
		        || supportedGroups.length() > 0
		        || keyShare.length() > 0
		        || pskModes.length() > 0
		        || cookieData.length() > 0
		        || supportedVersions.length() > 0) {
            return false;
        }
        return true;
	}

	/**
	 * Get the bytes from the text buffer
	 * 
	 * @param buffer the buffer to use
	 * @return the bytes
	 */
	private byte[] toBytes(TextBuffer buffer)
	{
		return buffer.getBytes();
	}

	/**
	 * Clone.
	 * 
	 * @return the clone
	 * @throws CloneNotSupportedException for subclasses that don't support cloning
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Uses the base class clone; whether the buffers are shared is decided there.
		return super.clone();
	}
}
