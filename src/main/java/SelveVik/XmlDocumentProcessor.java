package SelveVik;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * <p>
 * An implementation class of the Xml Document class.
 * </p>
 * 
 */
public class XmlDocumentProcessor extends AbstractStore implements XmlScannerListener, XmlWriterListener {

	/**
	 * The state that is reset together with the processor.
	 */
	private ArmorSettings state = new ArmorSettings();

	/**
	 * The String content to be parsed.
	 */
	private String content = "";

	/**
	 * The content stored in a string builder.
	 */
	private StringBuilder buffer = new StringBuilder();

	/**
	 * Optional file name which overrides 'content'.
	 */
	private String fileName = "";

	/**
	 * The encoding name of the parsed document.
	 */
	private String encodingName = "";

	/**
	 * Whether the content is modified.
	 */
	private boolean modified;

	/**
	 * Whether the input stream is owned and will be closed
	 * during the process.
	 */
	private boolean ownsStream = false;

	/**
	 * The content stream to read from.
	 */
	private InputStream inputStream = null;

	/**
	 * The output stream.
	 */
	private OutputStream outputStream = null;

	/**
	 * Whether to close (if being supplied) the content stream
	 * after it's being processed.
	 */
	private boolean closeInputStreamAfterProcess = true;

	/**
	 * Whether to close the output stream after it's been written.
	 */
	private boolean closeOutputStreamAfterProcess = true;

	/**
	 * Whether the processing is interrupted.
	 */
	private boolean interrupted = false;

	/**
	 * The internal Xml DOM document used in {@link XmlDocumentProcessor}.
	 */
	private XmlDocument engine;

	/**
	 * The text writer for converting object into string
	 */
	private XmlWriter textFormatter;

	/**
	 * The event listener object. It is set only when the source is a listener.
	 */
	private MdnEventListener listener = null;

	/**
	 * Whether to keep the XML document declaration line.
	 */
	private boolean includeXmlDeclaration = true;

	/**
	 * Constructs a new instance of <code>XmlDocumentProcessor</code>.
	 */
	public XmlDocumentProcessor(Object source, Object owner) {
		// The owner is handed to the base store, the document and the writer alike. The listener
		// is kept only when the source is an MdnEventListener; otherwise every callback below is
		// dropped.
		super(owner);
		if (source instanceof MdnEventListener) {
			listener = (MdnEventListener) source;
		}
		engine = new XmlDocument(this, owner);
		textFormatter = new XmlWriter(this, owner);
		// reset() calls into engine and textFormatter, so it must run after both are built. A
		// ProviderException from it is ignored, so construction never fails here.
		try {
			reset();
		} catch (ProviderException ex) {
		}
	}

	/**
	 * A callback when the close flag is changed; passed on to the document and the writer.
	 * 
	 * @param value
	 *            true if the close flag is turned on; false otherwise.
	 */
	@Override
	public void onCloseChanged(boolean value) {
		// The document and the writer are told before the base class, so both hold the new close
		// flag by the time the base handles the change.
		engine.onCloseChanged(value);
		textFormatter.onCloseChanged(value);
		super.onCloseChanged(value);
	}

	/**
	 * Sets whether the document engine caches the document.
	 * 
	 * @param value
	 *            true if cache the data; false otherwise.
	 */
	public void setCaching(boolean value) {
		engine.setBuildDom(value);
	}

	/**
	 * Set the Xml content text.
	 * 
	 * @param value
	 *            the Xml text value.
	 */
	public void setContent(String value) {
		content = value;
	}

	/**
	 * Set the buffer of the buffer text.
	 * 
	 * @param value
	 *            the Xml text value.
	 */
	public void setBufferText(String value) {
		// Replaces the builder rather than appending, so earlier buffer text is dropped.
		buffer = new StringBuilder();
		buffer.append(value);
	}

	/**
	 * Sets the input Xml file name.
	 * 
	 * @param value
	 *            a String representing the file name.
	 */
	public void setFileName(String value) {
		fileName = value;
	}

	/**
	 * Sets the encoding name.
	 * 
	 * @param value the encoding name in String.
	 */
	public void setEncoding(String value) {
		encodingName = value;
	}

	/**
	 * Sets whether the Xml content is modified. 
	 * 
	 * @param value true if the Xml content is modified; false otherwise.
	 */
	public void setModified(boolean value) {
		modified = value;
	}

	/**
	 * Sets whether the document engine checks the nesting of tags.
	 * 
	 * @param value the nesting check flag. 
	 */
	public void setRawMode(boolean value) {
		engine.setCheckNesting(value);
	}

	/**
	 * The size of the cache content for all children nodes.
	 * 
	 * @return the number of cache nodes.
	 */
	public int getCacheSize() {
		return engine.getNodeOffset();
	}

	/**
	 * Gets the children at the root level.
	 * 
	 * @return a vector for all the children node at the root level.
	 */
	public Vector getNamespaces() {
		return engine.getChildren();
	}

	/**
	 * The name of the root node.
	 * 
	 * @return the root node tag name in String.
	 */
	public String getRootName() {
		return engine.getNodeStartText();
	}

	/**
	 * Throws if a namespace is given, since setting it is not implemented.
	 * 
	 * @param value to be an empty string to pass.
	 */
	public void checkNamespaceUnsupported(String value) {
		// Raises error 702 for any non-empty value; only an empty value passes.
		if (!StringUtil2.isEmpty(value)) {
			throw new ProviderException(702, "Not yet implemented.");
		}
	}

	/**
	 * The prefix of the current node.
	 * 
	 * @return the prefix text from the document.
	 */
	public String getPrefix() {
		return engine.getParentText();
	}

	/**
	 * The namespace URI of the current node.
	 * 
	 * @return the namespace for the current node. 
	 */
	public String getNamespaceUri() {
		return engine.getCurrentPath();
	}

	/**
	 * Set a prefix for the current document.
	 * 
	 * @param value
	 *            the String value to be set.
	 */
	public void setPrefix(String value) throws ProviderException {
		engine.requireNode(value);
	}

	/**
	 * The default namespace of the current node.
	 * 
	 * @return a string representing the default namespace if there is one.
	 */
	public String getDefaultNamespace() {
		return engine.getNodeValueText();
	}

	/**
	 * The current node value as String.
	 * 
	 * @return a String which contains the value of the current node.
	 */
	public String getValue() {
		return engine.getNodeString();
	}

	/**
	 * Sets the node value of the current node.
	 * 
	 * @param value the string value to be set.
	 */
	public void setValue(String value) {
		engine.setNodeValue(value);
	}

	/**
	 * Throws if an encoding is given, since setting it is not implemented.
	 * 
	 * @param value to be an empty string to pass.
	 */
	public void checkEncodingUnsupported(String value) {
		if (!StringUtil2.isEmpty(value)) {
			throw new ProviderException(702, "Not yet implemented.");
		}
	}

	/**
	 * Throws if a root name is given, since setting it is not implemented.
	 * 
	 * @param value to be an empty string to pass.
	 */
	public void checkRootUnsupported(String value) {
		if (!StringUtil2.isEmpty(value)) {
			throw new ProviderException(702, "Not yet implemented.");
		}
	}

	/**
	 * The list of attributes of the current node.
	 * 
	 * @return the list of all attributes of the current node.
	 */
	public Vector getAttributeList() {
		return engine.getAttributes();
	}

	/**
	 * Resets the state to just after the elementary initialization.
	 */
	public void reset() throws ProviderException {
		// Clears inputs, flags and the state object, then restarts the document and the writer.
		// The close-after-process options, the listener and the engine settings made through
		// getConfigValue are not touched here.
		content = "";
		buffer = new StringBuilder();
		fileName = "";
		encodingName = "";
		state.reset();
		modified = false;
		ownsStream = false;
		interrupted = false;
		includeXmlDeclaration = true;
		engine.restart();
		textFormatter.reset();
	}

	/**
	 * Loads the external file, the input stream or the content text into the document.
	 */
	public void loadFile() throws ProviderException {
		// With no stream and no file name, the content string goes to the document as is. This
		// path does not restart the document first, unlike the file and stream path.
		if (inputStream != null || lengthOf(fileName) > 0) {
		} else {
			engine.writeText(content);
			return;
		}
		try {
			engine.restart();
			// A non-empty file name wins over a supplied stream. A file opened here is always
			// owned and closed; a supplied stream is closed only when closeInputStreamAfterProcess
			// is on.
			if (lengthOf(fileName) > 0) {
				inputStream = new FileInputStream(fileName);
				ownsStream = true;
			} else {
				ownsStream = closeInputStreamAfterProcess;
			}
			BufferedReader mr = HashtableUtil.openReader(inputStream, Base64Util.getDefaultEncoding());
			// Reads in chunks of 128 * 1024 = 131072 chars. Each chunk is passed on as it arrives,
			// so the whole document is never held in one string here.
			char[] chars = new char[128 * 1024];
			@SuppressWarnings("unused")
			int length = 0;
			// read returns -1 at end of input; the loop also stops on a zero-length read.
			while ((length = mr.read(chars, 0, chars.length)) > 0) {
				String strTemp = new String(chars, 0, length);
				// Any chunk that starts with U+FEFF loses that one character before it reaches the
				// document.
				if (strTemp.startsWith("\uFEFF")) {
					strTemp = strTemp.substring(1); //remove BOM
				}
				engine.writeText(strTemp);
			}
		} catch (IOException err) {
			// Error 305 carries the file name. For a supplied stream the name is empty, giving "".
			throw new ProviderException(305, "Can't read file \"" + fileName + "\": " + ProviderException.describe(err));
		} finally {
			// Runs on success and on failure. Errors from close are ignored. Clearing the field
			// makes the next load fall back to the file name or the content string.
			if (ownsStream && inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
				}
				inputStream = null;
			}
		}
	}

	/**
	 * Checks whether the namespace with the prefix exists in this document.
	 * @param value the namespace to be checked.
	 * @return true if the namespace exists; false otherwise. 
	 */
	public boolean hasNamespace(String value) {
		return engine.hasNode(value);
	}

	/**
	 * Checks whether the current prefix exists in this document.
	 * 
	 * @param value the prefix to be checked.
	 * @return true if the prefix exists; false otherwise. 
	 */
	public boolean isKnownPrefix(String value) {
		return engine.evaluatePath(value);
	}

	/**
	 * Get a property value by a property accessor. 
	 */
	@Override
	protected String getConfigValue(PropertyAccessor args) throws ProviderException {
		// These six names are passed whole to the document, which does its own get or set.
		if (args.matchesName("HTMLComments") || args.matchesName("ErrorOnEmptyAttr") || args.matchesName("CheckPendingException") || args.matchesName("CurrentElementOffset") || args.matchesName("ValidateLessThanSign") || args.matchesName("AllowReservedCharacters")) {
			return engine.getConfigValue(args);
		} else if (args.matchesName("IgnoreBadAttributePrefixes")) {
			// Across this method a bare accessor reads the setting as a string, and one with a
			// value sets it. Setters fall through to the final return of "".
			if (args.isBare()) {
				return "" + engine.isIgnoreBadAttrPrefixes();
			}
			engine.setIgnoreBadAttrPrefixes(args.getBoolean());
		} else if (args.matchesName("IgnoreBadElementPrefixes")) {
			if (args.isBare()) {
				return "" + engine.isIgnoreBadElemPrefixes();
			}
			engine.setIgnoreBadElemPrefixes(args.getBoolean());
		} else if (args.matchesName("CacheContent")) {
			if (args.isBare()) {
				return "" + engine.isFullInput();
			}
			engine.setFullInput(args.getBoolean());
		} else if (args.matchesName("ResolveXPathOnSet")) {
			if (args.isBare()) {
				return "" + engine.isResolveXPath();
			}
			engine.setResolveXPath(args.getBoolean());
		} else if (args.matchesName("CustomNamespace")) {
			if (args.isBare()) {
				return "";
			}
			engine.addCustomNamespace(args.getValue());
		} else if (args.matchesName("PreserveWhitespace")) {
			if (args.isBare()) {
				return "" + engine.isPreserveWhitespace();
			}
			engine.setPreserveWhitespace(args.getBoolean());
		} else if (args.matchesName("HasXPath") && !args.isBare()) {
			return "" + engine.hasNode(args.getValue());
		} else if (args.matchesName("AllowLeadingDigit")) {
			if (args.isBare()) {
				return "" + engine.isAllowLeadingDigit();
			}
			engine.setAllowLeadingDigit(args.getBoolean());
		} else if (args.matchesName("FlushOnEOL")) {
			if (args.isBare()) {
				return "" + engine.isNormalizeNewlines();
			}
			engine.setNormalizeNewlines(args.getBoolean());
		} else if (args.matchesName("XContents") && args.isBare()) {
			return engine.getContent();
		} else if (args.matchesName("CloseInputStreamAfterProcess")) {
			if (args.isBare()) {
				return "" + closeInputStreamAfterProcess;
			}
			closeInputStreamAfterProcess = args.getBoolean();
		} else if (args.matchesName("CloseStream") || args.matchesName("CloseOutputStreamAfterProcess")) {
			if (args.isBare()) {
				return "" + closeOutputStreamAfterProcess;
			}
			closeOutputStreamAfterProcess = args.getBoolean();
		} else if (args.matchesName("QuoteChar")) {
			if (args.isBare()) {
				return "" + textFormatter.getQuoteChar();
			}
			// Only the first character of the value is used.
			textFormatter.setQuoteChar(args.getValue().charAt(0));
		} else if (args.matchesName("EOL")) {
			if (args.isBare()) {
				return "" + textFormatter.getNewLine();
			}
			textFormatter.setNewLine(args.getValue());
		} else if (args.matchesName("IncludeXMLDeclaration")) {
			if (args.isBare()) {
				return "" + includeXmlDeclaration;
			}
			includeXmlDeclaration = args.getBoolean();
		} else if (args.matchesName("Indent")) {
			if (args.isBare()) {
				return "" + textFormatter.getIndent();
			}
			textFormatter.setIndent(args.getValue());
		} else if (args.matchesName("ExtraSpaceChars")) {
			if (args.isBare()) {
				return "" + engine.getExtraWhitespace();
			}
			engine.setExtraWhitespace(args.getValue());
		} else if (args.matchesName("ExtraNameChars")) {
			if (args.isBare()) {
				return "" + engine.getExtraNameChars();
			}
			engine.setExtraNameChars(args.getValue());
		} else if (args.matchesName("Offset")) {
			// Offset is read-only: a value is accepted but changes nothing.
			if (args.isBare()) {
				return "" + engine.getPosition();
			}
		} else if (args.matchesName("IncludeElementPrefix")) {
			if (args.isBare()) {
				return "" + engine.isEntityExpansion();
			}
			engine.setEntityExpansion(args.getBoolean());
		} else if (args.matchesName("DisableEvalEntityEvent")) {
			if (args.isBare()) {
				return "" + engine.isEvalEntityDisabled();
			}
			engine.setEvalEntityDisabled(args.getBoolean());
		} else if (args.matchesName("FireAttributeEvent")) {
			if (args.isBare()) {
				return "" + engine.isCacheContent();
			}
			engine.setCacheContent(args.getBoolean());
		} else if (args.matchesName("StringProcessingOptions")) {
			if (args.isBare()) {
				return "" + engine.getStringProcessing();
			}
			engine.setStringProcessing(args.getInt());
		} else if (args.matchesName("RawText") && args.isBare()) {
			return engine.getRawText();
		} else if (args.matchesName("Interrupt") && args.isBare()) {
			// Asks the document to stop and returns "".
			engine.requestStop();
		} else if (args.matchesName("ProcessNamespace")) {
			if (args.isBare()) {
				return "" + engine.isNamespaceAware();
			}
			// The document and the writer are switched together so parsing and output agree on
			// namespace use.
			engine.setNamespaceAware(args.getBoolean());
			textFormatter.setUseNamespaces(args.getBoolean());
		} else if (args.matchesName("PreserveAll")) {
			if (args.isBare()) {
				return "" + engine.isBuildTree();
			}
			engine.setBuildTree(args.getBoolean());
		} else {
			// Names not handled here go to the base store.
			return super.getConfigValue(args);
		}
		return "";
	}


	/**
	 *  {@link MdnEventListener} notifyStart
	 */
	@Override
	public void onText(String value) {
		if (listener != null) {
			listener.notifyStart(value);
		}
	}


	/**
	 *  {@link MdnEventListener} notifyResult
	 */
	@Override
	public void onNamespaceStart(String value1, String value2) {
		if (listener != null) {
			listener.notifyResult(value1, value2);
		}
	}


	/**
	 *  {@link MdnEventListener} notifyFailure
	 */
	@Override
	public void onNamespaceEnd(String value) {
		if (listener != null) {
			listener.notifyFailure(value);
		}
	}


	/**
	 *  {@link MdnEventListener} notifyWarning
	 */
	@Override
	public void onIgnorableWhitespace(String value) {
		if (listener != null) {
			listener.notifyWarning(value);
		}
	}


	/**
	 *  {@link MdnEventListener} notifyDetails
	 */
	@Override
	public void onResolveEntity(String value1, String[] value2) {
		if (listener != null) {
			listener.notifyDetails(value1, value2);
		}
	}


	/**
	 *  {@link MdnEventListener} notifyCompleted
	 */
	@Override
	public void onStartTag(String value1, String value2, String value3, boolean value4) {
		if (listener != null) {
			listener.notifyCompleted(value1, value2, value3, value4);
		}
	}


	/**
	 *  {@link MdnEventListener} notifyTransfer
	 */
	@Override
	public void onEndTag(String value1, String value2, String value3, boolean value4) {
		if (listener != null) {
			listener.notifyTransfer(value1, value2, value3, value4);
		}
	}


	/**
	 *  {@link MdnEventListener} notifySkip
	 */
	@Override
	public void onProcessingInstruction(String value) {
		if (listener != null) {
			listener.notifySkip(value);
		}
	}


	/**
	 *  {@link MdnEventListener} notifyEnd
	 */
	@Override
	public void onComment(String value) {
		if (listener != null) {
			listener.notifyEnd(value);
		}
	}

	
	/**
	 *  {@link MdnEventListener} notifyPair
	 */
	@Override
	public void onCDataSection(String value1, String value2) {
		if (listener != null) {
			listener.notifyPair(value1, value2);
		}
	}


	/**
	 *  {@link MdnEventListener} notifyRetry
	 */
	@Override
	public void onDoctype(String value) {
		if (listener != null) {
			listener.notifyRetry(value);
		}
	}


	/**
	 * The writer's log messages go the same way as the document's.
	 */
	@Override
	public void onMessage(int level, String message) {
		logMessage(level, message);
	}

	/**
	 *  {@link MdnEventListener} notifyStatus
	 */
	@Override
	public void logMessage(int level, String message) {
		if (listener != null) {
			listener.notifyStatus(level, message);
		}
	}

}
