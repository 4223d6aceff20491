package SelveVik;

/**
 * Delegating logger
 */
public class DelegatingLogger implements MdnEventListener
{
	/**
	 * Parser on which logger is applied
	 */
	private XmlDocumentProcessor parser = null;
	
	/**
	 * Observable source
	 */
	private NameRegistry source = null;
	
	/**
	 * Global constructor
	 */
	public DelegatingLogger() {
		this(null);
	}
	
	/**
	 * Global constructor with observable source
	 * @param parser observable source
	 */
	public DelegatingLogger(final NameRegistry parser) {
		this(parser, null);
	}
	
	/**
	 * Global constructor with observable source and sync
	 * @param parser observable source
	 * @param sync sync object
	 */
	public DelegatingLogger(final NameRegistry parser, Object sync) {
		source = parser;
		
		try {
			this.parser = new XmlDocumentProcessor(this, sync == null ? (Object)this : sync);
		        
			// configuring stays true during setup so the setter calls below are marked as initial
			// configuration.
			this.parser.initializing = true;
			
			this.parser.onStatus(false);
			this.parser.setCaching(true);
			this.parser.setContent("");
			this.parser.setBufferText("");
			this.parser.setFileName("");
			this.parser.setEncoding("");
			this.parser.setModified(false);
			this.parser.setRawMode(true);
			this.parser.checkNamespaceUnsupported("");
			this.parser.setPrefix("");
			this.parser.setValue("");
			this.parser.checkEncodingUnsupported("");
			this.parser.checkRootUnsupported("");
		}
		catch (final ProviderException e) {}
		
		// If the parser constructor itself threw, parser is null and this line throws
		// NullPointerException.
		this.parser.initializing = false;
	}

	/**
	 * Set whether this parser is strict
	 * @param value whether strict parser
	 */
	public void setStrict(final boolean value)
	{
		try {		
			parser.setCaching(value);
		}
		catch (final ProviderException e) {
			// Checked parser failures are rethrown unchecked so these methods can keep plain
			// signatures.
			throw (new CryptoRuntimeException(e));
		}
	}

	/**
	 * Set text
	 * @param text text in xml to be parsed
	 */
	public void setText(String text) {
		try {		
			parser.setContent(text);
		}
		catch (final ProviderException e) {
			throw (new CryptoRuntimeException(e));
		}
	}
	/**
	 * Attribute count
	 * @return attribute count
	 */
	public int getAttributeCount() {
		return parser.getAttributeList().size();
	}
    
	/**
	 * Get attribute name at index
	 * @param index attribute index
	 * @return attribute name
	 */
	public String getAttributeName(int index) {
		return ((XmlAttribute2)parser.getAttributeList().get(index)).getName();
	}
    
	/**
	 * Get attribute value at index
	 * @param index attribute index
	 * @return attribute value
	 */
	public String getAttributeValue(int index) {
		return ((XmlAttribute2)parser.getAttributeList().get(index)).getValue();
	}

	/**
     * Element count
	 * @return element count
	 */
	public int getElementCount() {
		return parser.getNamespaces().size();
	}

	/**
	 * Get element at
	 * @param index element index
	 * @return element
	 */
	public String getElementValue(int index) {
		// Returns the element's local name, not its text.
		return ((XmlNode)parser.getNamespaces().get(index)).getLocalName();
	}
    
	/**
	 * Get text
	 * @return text
	 */
	public String getText() {
		return (parser.getValue());
	}
    
	/**
	 * Xml query
	 * @param path xml query relative to current node
	 * @return query value
	 */
	public String queryValue(String path) {
		try {
			return (parser.getConfigValueByName(path));
		}
		catch (final ProviderException e) {
			throw (new CryptoRuntimeException(e));
		}
	}

	/**
	 * Normalize element and siblings
	 */
	public void normalize() {
		try {
			parser.loadFile();
		}
		catch (final ProviderException e) {
			throw (new CryptoRuntimeException(e));
		}
	}

	/**
	 * Is current element name equals
	 * @param name name to match
	 * @return true on success
	 */
	public boolean matches(String name) {
		try {
			return (parser.isKnownPrefix(name));
		}
		catch (final ProviderException e) {
			throw (new CryptoRuntimeException(e));
		}
	}

	/**
	 * Each notification is passed to the registry only when a source was supplied; otherwise it is
	 * dropped.
	 */
	@Override
	public void notifyStart(String partnerName)
	{
		if (source != null)
			source.registerName(partnerName);
	}
	
	@Override
	public void notifyEnd(String partnerName) {		
		if (source != null)
			source.unregisterName(partnerName);
	}

	@Override
	public void notifyTransfer(String partnerName, String name,
                               String mid, boolean positive)
	{
		if (source != null)
			source.registerEntry(partnerName, name, mid, positive);
	}

	@Override
	public void notifyFailure(String name)
	{
		if (source != null)
			source.removeEntry(name);
	}
	
	@Override
	public void notifyStatus(int code, String lastKey)
	{
		if (source != null)
			source.setTitle(code, lastKey);
	}

	@Override
	public void notifyDetails(String name, String[] authorities)
	{
		if (source != null)
			source.setAliases(name, authorities);
	}

	@Override
	public void notifyWarning(String name)
	{
		if (source != null)
			source.clearName(name);
	}
	
	@Override
	public void notifyRetry(String name)
	{
		if (source != null)
			source.markDirty(name);
	}

	@Override
	public void notifySkip(String name)
	{
		if (source != null)
			source.flushName(name);
	}

	@Override
	public void notifyPair(String name, String value)
	{
		if (source != null)
			source.bindValue(name, value);
	}

	@Override
	public void notifyCompleted(String name, String authorities, String operation, boolean mdw1)
	{
		if (source != null)
			source.updateEntry(name, authorities, operation, mdw1);
	}

	@Override
	public void notifyResult(String name, String authorities)
	{
		if (source != null)
			source.unbindValue(name, authorities);
	}
}
