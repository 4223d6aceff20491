package SelveVik;

import java.util.Vector;

/**
 * Driver for Atom feeds.
 */

public class AtomFeed extends ComponentBase {
	/**
	 * These three bytes are the UTF-8 byte order mark.
	 */
	private static final byte[] BOM_BYTES = new byte[] {
		(byte)0xEF, (byte)0xBB, (byte)0xBF
	};

	private static String NS_PREFIX = "xmlns";

	private Vector entries = new Vector();
	private FeedRecord record = new FeedRecord();
	private EntryList entryList = null;
	private RowEntry rowEntry = new RowEntry();
	private byte[] buffer = EMPTY_BYTES;
	protected XmlDocument feedDoc = null;
	protected XmlDocument entryDoc = null;
	private String linkHref = "";
	private String generator = "";
	private String otherHeaders = "";
	private String contentType = "";
	private int maxEntries = -1;
	private DiEventListener listener = null;

	/**
	 * The listener is taken from the connection only when the connection implements
	 * DiEventListener; otherwise every fire method below does nothing.
	 */
	public AtomFeed( Object connection, Object context) {
		super( connection, context);
		if( connection instanceof DiEventListener) {
			listener = (DiEventListener) connection;
		}
		// The byte limit is set before the documents are built, so it is in place before reset
		// runs.
		setMaxBytes( 0L);
		feedDoc = new XmlDocument( this, context);
		entryDoc = new XmlDocument( this, context);
		// The encoding is set before reset so the text codec already uses UTF-8 when the session
		// starts.
		textCodec.setEncoding("UTF-8");
		try {
			// A failure in reset is ignored here, so a new instance may start without a fresh
			// record or entry list.
			reset();
		}
		catch( ProviderException e) {
		}
	}

	/**
	 * Reacts to a change in open state.
	 * @param open Whether this component is opening or closing.
	 */
	@Override
	public void onCloseChanged( boolean open) {
		// The documents are disposed before the base class handles the change, whether the
		// component is opening or closing.
		if( feedDoc != null) {
			feedDoc.toggleClosed();
		}
		if( feedDoc != null) {
			entryDoc.toggleClosed();
		}
		super.onCloseChanged( open);
	}

	/**
	 * Resets the object for a new session.
	 */
	@Override
	public void reset() throws ProviderException {
		// The entry list is built from the new record's feed, so the record has to be replaced
		// first.
		record = new FeedRecord();
		entryList = new EntryList( record.getFeed());
		rowEntry = new RowEntry();
		buffer = EMPTY_BYTES;

		entries.clear();

		// Both documents are restarted and set to build a DOM, so parsed input stays available as
		// a tree.
		feedDoc.restart();
		feedDoc.setBuildDom( true);

		entryDoc.restart();
		entryDoc.setBuildDom( true);

		// Both documents are given the Atom namespace as their file name.
		feedDoc.setFileName( "http://www.w3.org/2005/Atom");
		entryDoc.setFileName( "http://www.w3.org/2005/Atom");
	}

	/**
	 * Sets the content type of the document.
	 * @param value The content type such as "application/atom+xml".
	 */
	@Override
	public void setContentType( String value) {
		contentType = value;
	}

	/**
	 * Gets the content type of the document.
	 */
	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public void setOtherHeaders( String value) {
		// The value is stored normalized, so the getter may not return the exact string that was
		// set.
		otherHeaders = StringUtil2.normalize(value);
	}

	@Override
	public String getOtherHeaders() {
		return otherHeaders;
	}

	/**
	 * Sets a value for the generator tag.
	 * @param value The value for the generator name.
	 */
	public void setGenerator( String value) {
		generator = value;
	}

	/**
	 * Sets the feed's link value. This can be an HTTP page.
	 * @param value The feed's link value.
	 */
	public void setLinkHref( String value) {
		linkHref = value;
	}

	/**
	 * Implements method from ComponentBase.
	 * @param attr Attribute accessor that contains information about what to get.
	 * @return Requested value, or an empty string when a value was set.
	 */
	@Override
	protected String getConfigValue( PropertyAccessor attr) throws ProviderException {
		// With a bare accessor this reads MaxEntries; otherwise it sets MaxEntries and returns an
		// empty string. The default of -1 is returned until a value is set.
		if( attr.matchesName( "MaxEntries")) {
			if( attr.isBare()) {
				return "" + maxEntries;
			}
			maxEntries = attr.getInt();
			return "";
		}
		else {
			// Every other name is handled by the base class.
			return super.getConfigValue( attr);
		}
	}

	/**
	 * Fires an event indicating the state of the connection.
	 * @param state The state of the connection.
	 * @param key Associated data value used by the event.
	 */
	@Override
	public void fireConnectionEvent( int state, String key) {
		if( listener != null) { listener.logMessage( state, key);
		}
	}

	/**
	 * Fires an event that notifies of a change in status.
	 * @param subsystem The subsystem that is reporting.
	 * @param code A code that indicates the meaning of the message.
	 * @param key A key to check in the resources table for a language-specific
	 * string.
	 * @param text Additional text; not forwarded to the listener.
	 */
	@Override
	public void fireStatusEvent( String subsystem, int code, String key,
		String text) {
		if( listener != null) { listener.onEvent( subsystem, code, key);
		}
	}

	/**
	 * Fires a protocol event.
	 * @param code A code that indicates the meaning of the message.
	 * @param key A key to check in the resources table for a language-specific
	 * string.
	 */
	@Override
	public void fireProtocolEvent( int code, String key) {
		// The base class handles the protocol event before the listener sees it.
		super.fireProtocolEvent( code, key);
		if( listener != null) { listener.onConnect( code, key);
		}
	}

	/**
	 * Forwards a flag value to the listener.
	 * @param value which value to forward.
	 */
	@Override
	public void onTransferStart( int value) {
		if( listener != null) { listener.onCount( value);
		}
	}

	/**
	 * Fires an event that updates the progress of a transfer.
	 * @param direction Direction of transfer.
	 * @param amount Amount of data transferred so far.
	 * @param id Data that accompanies the progress report.
	 */
	@Override
	public void fireProgress( int direction, long amount, byte[] id) {
		if( listener != null) {
			// The direction picks the progress meter, so it has to be a valid index into
			// transferCounters.
			listener.onDataBlock( direction, amount, transferCounters[direction].computePercent(
				amount), id);
		}
	}

	/**
	 * Forwards an integer value to the listener.
	 * @param value which value to forward.
	 */
	@Override
	public void onTransferEnd( int value) {
		if( listener != null) { listener.reportProgress( value);
		}
	}

	/**
	 * Forwards a log message to the listener.
	 * @param flags Flags that describe the message to log.
	 * @param text Text of the message to log.
	 */
	@Override
	public void logMessage( int flags, String text) {
		if( listener != null) { listener.onClosed( flags, text);
		}
	}

	/**
	 * Fires an event to forward a header pair.
	 */
	@Override
	public void fireHeaderPair( String key, String value) {
		if( listener != null) { listener.onValue( key, value);
		}
	}

	/**
	 * Fires the redirect event to the listener (ComponentBase raises it before following a redirect).
	 * @param realm The URL redirected to.
	 * @param info A boolean array exchanged with the listener; clearing info[0] stops the redirect.
	 */
	@Override
	public void fireAuthPrompt( String realm, boolean[] info) {
		// The listener receives the same array object, so it can change the values the caller
		// sees.
		if( listener != null) { listener.onFlags( realm, info);
		}
	}

	@Override
	public void fireCookie( String host, String path, String name, String value,
			String expires, boolean isSecure) {
		if( listener != null) {
			listener.onAttach( host, path, name, value, expires, isSecure);
		}
	}

	@Override
	public void fireStatusLine( String proto, int statusCode, String statusText) {
		if( listener != null) {
			listener.onError( proto, statusCode, statusText);
		}
	}

	@Override
	public void fireTraceEvent( int type, String text, String details) {
		if( listener != null) {
			listener.onStatusDetail( type, text, details);
		}
	}
}
