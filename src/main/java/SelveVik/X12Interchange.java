/*
 * Receives segment callbacks from a SegmentReader that it creates and sets as its own error
 * handler. It builds an optional node tree from these callbacks and forwards matching events to an
 * X12InterchangeListener and, when one is set, to a ResultTreeBuilder. The opening callbacks
 * writeTitle, writeAuthor and writeSummary set a bit in state and, unless the level is 3, insert a
 * node and move cursorNode into it; the matching closing callbacks clear the bit and climb back
 * out. The tree then serves XPath lookup and XML output. Settings are read and written by name
 * through getConfigValue, and most of them live on the reader or the handler data.
 */
package SelveVik;

import java.io.InputStream;
import java.util.Vector;

/**
 * Parses X12 documents and dispatches the parse events to a listener.
 */
public class X12Interchange extends X12ParserSettings implements FeedWriterHandler {
	private String encoding;
	/**
	 * Parsing mode from 0 to 3; 3 turns the node tree off, and the other values choose the insert
	 * levels passed to onChildInserted.
	 */
	private int level;
	private long position;
	/**
	 * Bit flags: 1 while an interchange is open, 2 while a group is open, 4 while a transaction is
	 * open; only bit 1 is read, by the delimiter setters.
	 */
	private int state;
	private boolean resolveXPathOnSet;
	private boolean crossFieldValidation;
	private String xmlHeader;
	private String xmlFooter;
	private String currentPath;
	private SegmentReader eventHandler;
	private Segment currentInterchange;
	/**
	 * Root of the node tree, created on the first writeTitle and kept across interchanges until
	 * resetDocument.
	 */
	private PathNode documentTree;
	/**
	 * Node that relative XPath lookups start from, moved by setXPath.
	 */
	private PathNode currentNode;
	/**
	 * Insertion point while the tree is built; the write callbacks move it down when a level opens
	 * and up when it closes.
	 */
	private PathNode cursorNode;
	private EdiNodeFactory nodeFactory = new EdiNodeFactory();
	private boolean useSchemaId;
	private boolean preserveWhitespace;
	private boolean allowShortIsa;
	private String isaDelimiter;
	private boolean changeDelimiterCheck;
	private InputStream inputStream = null;
	private static Vector sharedItems = new Vector<>();
	private X12InterchangeListener listener; // receives the parse callbacks
	private ResultTreeBuilder auxListener = null;

	/**
	 * Creates an instance of X12Interchange with a listener and a formatter reference.
	 */
	public X12Interchange(Object listener, Object formatter) {

		super(formatter);

		// Any other object, or null, leaves listener null, and every fire method then does
		// nothing.
		if ((listener != null) && (listener instanceof X12InterchangeListener)) {
			this.listener = (X12InterchangeListener) listener;
		}


		// The reader must exist before resetState, because resetDocument resets it and pushes
		// settings into it, and before setStandard hands it a formatter.
		eventHandler = new SegmentReader(this);
		eventHandler.setErrorHandler(this);

		resetState();
		setStandard(0);

	}

	/**
	 * Internal reset method.
	 */
	private void resetState() {

		level = 0;

		useSchemaId = false;
		preserveWhitespace = false;
		allowShortIsa = false;
		isaDelimiter = "";
		inputStream = null;

		xmlHeader = "";
		xmlFooter = "";

		encoding = "ASCII";
		changeDelimiterCheck = true;

		// Runs after allowShortIsa and isaDelimiter are reset, so resetDocument pushes the
		// defaults into the reader.
		resetDocument();

	}

	/**
	 * Internal reset method.
	 */
	private void resetDocument() {

		position = 0L;
		crossFieldValidation = false;
		state = 0;
		currentInterchange = null;
		currentNode = null;
		documentTree = null;
		cursorNode = null;

		eventHandler.reset();
		currentPath = "";

		// Reapplied after the reader reset so the reader carries the stored settings again.
		eventHandler.setIgnoreLineBreaks(allowShortIsa);
		eventHandler.setSeparatorChars(isaDelimiter);

	}

	/**
	 * Sets the standard and passes its formatter to the segment reader.
	 *
	 * @param version The numerical value of the standard.
	 */
	@Override
	public void setStandard(int version) {

		super.setStandard(version);

		AbstractColumnFormatter abstractFormatter = getFormatter();

		// preserveWhitespace reaches the formatter only here, so changing PreserveWhitespace takes
		// effect on the next setStandard call.
		if (abstractFormatter.getFormatType() == 2) {
			((EdiXmlConverter) abstractFormatter).setCheckSyntax(preserveWhitespace);
		}

		eventHandler.setParser(getFormatter());

	}

	public String describeSchemas() {
		return encoding;
	}

	public void parseValidationLevel(String value) {
		encoding = value;
	}

	public int getLevel() {
		return level;
	}

	public void isSimulable(int parsingMode) {

		this.level = parsingMode;

		// Out-of-range values are clamped to 3: -1 and 7 both become 3, which stops tree building.
		if ((this.level < 0) || (this.level > 3)) {
			this.level = 3;
		}

	}

	public void setXmlHeader(String value) {

		this.xmlHeader = value;

	}

	private boolean isResolveXPathOnSet() {
		return resolveXPathOnSet;
	}

	public void setResolveXPathOnSet(boolean value) {
		this.resolveXPathOnSet = value;
	}

	/**
	 * Returns the extra data collected by the segment reader.
	 */
	public String getExtraData() {

		return eventHandler.getOutput();

	}

	public String getSegmentIdxPath() {

		if (eventHandler == null) {

			return "";

		} else {

			return eventHandler.getCurrentTag();

		}

	}

	/**
	 * Null, empty or "." means no path and is accepted without moving the current node; any other
	 * path must resolve, or error 1012 is thrown.
	 */
	public void validatePath(String value) throws ProviderException {

		if ((value == null) || (value.length() == 0) || value.equals(".")) {

			// no path, ok

		} else if (!setXPath(value)) {

			throw new ProviderException(1012, "Invalid XPath.");

		}

	}

	/**
	 * Enables serialization of the {@link #documentTree} tree.
	 */
	public String getAllXml() {

		// Each top-level child is serialized at indent 0, and the root node itself is not written.
		// Without a tree the result is empty.
		String buffer = "";

		if (documentTree != null) {

			for (PathNode child = documentTree.firstChild(); child != null; child = child.getNextSibling()) {
				buffer += nodeToXml(child, 0);
			}

		}

		return buffer;

	}

	/**
	 * Gets or sets a configuration setting by name.
	 */
	@Override
	protected String getConfigValue(ConfigSetting settingsAttribute) throws ProviderException {

		// A bare setting reads a value; a setting with a value writes it and returns an empty
		// string. Names allowed in only one form fall through to the superclass in the other form,
		// for example a bare HasXPath.
		if (settingsAttribute.matchesName("Encoding")) {

			if (settingsAttribute.isBare()) {
				return describeSchemas();
			} else {
				parseValidationLevel(settingsAttribute.getValue());
			}

		} else if (settingsAttribute.matchesName("CrossFieldValidationEnabled")) {

			if (settingsAttribute.isBare()) {
				return "" + isCrossFieldValidationEnabled();
			} else {
				setCrossFieldValidationEnabled(settingsAttribute.getBoolean());
			}

		} else if (settingsAttribute.matchesName("FieldDatatypeValidationEnabled")) {

			if (settingsAttribute.isBare()) {
				return "" + isFieldDatatypeValidationEnabled();
			} else {
				setFieldDatatypeValidationEnabled(settingsAttribute.getBoolean());
			}

		} else if (settingsAttribute.matchesName("ResolveXPathOnSet")) {

			if (settingsAttribute.isBare()) {
				return "" + isResolveXPathOnSet();
			} else {
				setResolveXPathOnSet(settingsAttribute.getBoolean());
			}

		} else if (settingsAttribute.matchesName("ElementDelimiter")) {

			if (settingsAttribute.isBare()) {
				return "" + getElementDelimiter();
			} else {
				setElementDelimiter(readChar(settingsAttribute));
			}

		} else if (settingsAttribute.matchesName("SegmentDelimiter")) {

			if (settingsAttribute.isBare()) {
				return "" + getSegmentDelimiter();
			} else {
				setSegmentDelimiter(readChar(settingsAttribute));
			}

		} else if (settingsAttribute.matchesName("ComponentDelimiter")) {

			if (settingsAttribute.isBare()) {
				return "" + getComponentDelimiter();
			} else {
				setComponentDelimiter(readChar(settingsAttribute));
			}

		} else if (settingsAttribute.matchesName("ChangeDelimiterCheck")) {

			if (settingsAttribute.isBare()) {
				return "" + changeDelimiterCheck;
			} else {
				changeDelimiterCheck = settingsAttribute.getBoolean();
			}

		} else if (settingsAttribute.matchesName("ReleaseChar")) {

			if (settingsAttribute.isBare()) {
				return "" + getReleaseChar();
			} else {
				setReleaseChar(readChar(settingsAttribute));
			}

		} else if (settingsAttribute.matchesName("ConvertToXML")) {

			if (settingsAttribute.isBare()) {
				return "";
			} else {
				// The value goes to a new translator built in convertToXml; this instance's tree
				// and parse state are not touched.
				return convertToXml(settingsAttribute.getValueString());
			}

		} else if (settingsAttribute.matchesName("HasXPath") && !settingsAttribute.isBare()) {

			return "" + hasXPath(settingsAttribute.getValue());

		} else if ((settingsAttribute.matchesName("PrintXElements") || settingsAttribute.matchesName("PrintXML")) && settingsAttribute.isBare()) {

			return getAllXml();

		} else if (settingsAttribute.matchesName("AllowShortISA")) {

			if (settingsAttribute.isBare()) {
				return "" + isAllowShortIsa();
			} else {
				setAllowShortIsa(settingsAttribute.getBoolean());
			}

		} else if (settingsAttribute.matchesName("ISADelimiter")) {

			if (settingsAttribute.isBare()) {
				return "" + getIsaDelimiter();
			} else {
				setIsaDelimiter(settingsAttribute.getValue());
			}

		} else if (settingsAttribute.matchesName("AllowTrailingSeparator")) {

			if (settingsAttribute.isBare()) {
				return "" + isAllowTrailingSeparator();
			} else {
				setAllowTrailingSeparator(settingsAttribute.getBoolean());
			}

		} else if (settingsAttribute.matchesName("UseSchemaId")) {

			if (settingsAttribute.isBare()) {
				return "" + useSchemaId;
			} else {
				useSchemaId = settingsAttribute.getBoolean();
			}

		} else if (settingsAttribute.matchesName("PreserveWhitespace")) {

			if (settingsAttribute.isBare()) {
				return "" + preserveWhitespace;
			} else {
				preserveWhitespace = settingsAttribute.getBoolean();
			}

		} else if (settingsAttribute.matchesName("ExtraData") && settingsAttribute.isBare()) {

			return getExtraData();

		} else if (settingsAttribute.matchesName("SegmentIdxPath") && settingsAttribute.isBare()) {

			return getSegmentIdxPath();

		} else {

			return super.getConfigValue(settingsAttribute);

		}

		return "";

	}

	private char getComponentDelimiter() {

		return getHandlerData().getComponentDelimiter();

	}

	private void setComponentDelimiter(char value) {

		// Delimiters may change only while bit 1 of state is set, between writeTitle and
		// writeLink, unless ChangeDelimiterCheck is turned off.
		if (changeDelimiterCheck && ((state & 1) == 0)) {
			throw new ProviderException(1100, "Cannot change delimiter before the 'StartInterchange' event is fired.");
		}

		getHandlerData().setComponentDelimiter(value);

	}

	private char getElementDelimiter() {

		return getHandlerData().getElementDelimiter();

	}

	private void setElementDelimiter(char value) {

		if (changeDelimiterCheck && ((state & 1) == 0)) {
			throw new ProviderException(1100, "Cannot change delimiter before the 'StartInterchange' event is fired.");
		}

		getHandlerData().setElementDelimiter(value);

	}

	private char getSegmentDelimiter() {

		return getHandlerData().getSegmentDelimiter();

	}

	private void setSegmentDelimiter(char value) {

		if (changeDelimiterCheck && ((state & 1) == 0)) {
			throw new ProviderException(1100, "Cannot change delimiter before the 'StartInterchange' event is fired.");
		}

		getHandlerData().setSegmentDelimiter(value);

	}

	private char getReleaseChar() {

		return getHandlerData().getReleaseChar();

	}

	private void setReleaseChar(char value) {

		if (changeDelimiterCheck && ((state & 1) == 0)) {
			throw new ProviderException(1100, "Cannot change delimiter before the 'StartInterchange' event is fired.");
		}

		getHandlerData().setReleaseChar(value);

	}

	/**
	 * Each validation or ISA setting maps onto a differently named flag of the reader; the setters
	 * write straight to it.
	 */
	public boolean isCrossFieldValidationEnabled() {

		return eventHandler.isReportDetails();

	}

	public void setCrossFieldValidationEnabled(boolean value) {

		eventHandler.setReportDetails(value);

	}

	private boolean isFieldDatatypeValidationEnabled() {

		return eventHandler.isTrackNodes();

	}

	protected void setFieldDatatypeValidationEnabled(boolean value) {

		eventHandler.setTrackNodes(value);

	}

	private boolean isAllowTrailingSeparator() {

		return eventHandler.isValidating();

	}

	protected void setAllowTrailingSeparator(boolean value) {

		eventHandler.setValidating(value);

	}

	private boolean isAllowShortIsa() {

		return eventHandler.isIgnoreLineBreaks();

	}

	protected void setAllowShortIsa(boolean value) {

		// Also stored in the field so resetDocument reapplies it; the getter reads the reader, not
		// this field.
		allowShortIsa = value;
		eventHandler.setIgnoreLineBreaks(value);

	}

	private String getIsaDelimiter() {

		return eventHandler.getSeparatorChars();

	}

	private void setIsaDelimiter(String value) {

		// Stored for the same reason as allowShortIsa.
		isaDelimiter = value;
		eventHandler.setSeparatorChars(value);

	}

	private boolean setXPath(String path) throws ProviderException {

		// Null, empty or "." gives false; a missing tree gives error 1013 even when the path is
		// well formed.
		if ((path == null) || (path.length() == 0) || path.equals(".")) {
			return false;
		}

		if (documentTree == null) {
			throw new ProviderException(1013, "DOM tree unavailable (set BuildDOM and reparse).");
		}

		PathNode node = findNode(path);

		if (node != null) {

			// A found node becomes the start for later relative paths, and resetRepeats is called
			// on its segment.
			currentNode = node;

			Segment segment = node.getAttributes();

			if (segment != null) {

				segment.resetRepeats();

			}

			currentPath = path;

			// With ResolveXPathOnSet on, the path is stored in the form node.getPath returns
			// instead of as typed.
			if (resolveXPathOnSet) {
				currentPath = node.getPath();
			}

		}

		return (node != null);

	}

	private boolean hasXPath(String path) throws ProviderException {

		if ((path == null) || (path.length() == 0) || path.equals(".")) {
			return false;
		}

		if (documentTree == null) {
			throw new ProviderException(1013, "DOM tree unavailable (set BuildDOM and reparse).");
		}

		// Same lookup as setXPath, but the current node and path stay unchanged.
		return (findNode(path) != null);

	}

	/**
	 * Insert level for group and transaction nodes: 1 at level 2, otherwise 0.
	 */
	private int segmentLevelUp() {

		switch (getLevel()) {

		case 0:
			return 0;

		case 1:
			return 0;

		case 2:
			return 1;

		default:
			return 0;
		}

	}

	/**
	 * Insert level for interchange nodes under the root: 1 at levels 1 and 2, otherwise 0.
	 */
	private int segmentLevelDown() {

		switch (getLevel()) {

		case 0:
			return 0;

		case 1:
			return 1;

		case 2:
			return 1;

		default:
			return 0;
		}

	}

	private boolean hasDocumentNodes() {

		return (getLevel() != 3);

	}

	/**
	 * Climbs to the nearest node, the cursor included, whose index is 3, the number writeTitle
	 * passes to createNode; writeLink then steps to its parent.
	 */
	private void seekLoopStart() {

		while ((cursorNode != null) && (cursorNode.getIndex() != 3)) {

			cursorNode = cursorNode.getParent();

		}

	}

	/**
	 * Same climb, to index 5 as created by writeSummary.
	 */
	private void seekLoopEnd() {

		while ((cursorNode != null) && (cursorNode.getIndex() != 5)) {

			cursorNode = cursorNode.getParent();

		}

	}

	/**
	 * Same climb, to index 4 as created by writeAuthor.
	 */
	private void seekEndTransaction() {

		while ((cursorNode != null) && (cursorNode.getIndex() != 4)) {

			cursorNode = cursorNode.getParent();

		}

	}

	/**
	 * Reads the first element as an integer count, or 0 when the segment has no elements.
	 */
	private int getSegmentCount(Segment segment) {

		if (segment.getElementCount() <= 0) {
			return 0;
		}

		return TextUtil.parseInteger(segment.getElement(0).getText());

	}

	private PathNode findNode(String path) {

		// A leading slash makes the path absolute: "/A/B" becomes "root/A/B" and starts at
		// documentTree. Relative paths start at currentNode, or at the root before any setXPath.
		boolean rooted = false;

		if (path.startsWith("/")) {
			rooted = true;
			path = "root" + path;
		}

		PathNode node = null;

		if (rooted || (currentNode == null)) {
			node = documentTree;
		} else {
			node = currentNode;
		}

		DelimitedTokenizer tokenizer = new DelimitedTokenizer(path, "/");
		tokenizer.setQuoting(true);

		if (tokenizer.hasMoreTokens() && (node != null)) {
			node = node.select(tokenizer, rooted);
		}

		return node;

	}

	public String convertToXml(String value) {

		EdiTranslator converter = new EdiTranslator(null, new Object());

		converter.setSchemaFiles(getSchemaFiles());
		converter.parseValidationLevel(value);

		// Standards 0, 1, 3, 4 and 5 map to component types 1, 0, 2, 3 and 4; any other standard
		// sets no component type and skips initRuntime.
		if (getStandard() == 0) {

			converter.setComponentType(1);
			converter.initRuntime(0);

		} else if (getStandard() == 1) {

			converter.setComponentType(0);
			converter.initRuntime(0);

		} else if (getStandard() == 3) {

			converter.setComponentType(2);
			converter.initRuntime(0);

		} else if (getStandard() == 4) {

			converter.setComponentType(3);
			converter.initRuntime(0);

		} else if (getStandard() == 5) {

			converter.setComponentType(4);
			converter.initRuntime(0);
		}

		converter.translate();

		return converter.describeSchemas();

	}

	private String nodeToXml(PathNode node, int indent) {

		StringBuilder buffer = new StringBuilder();
		String empty = "";

		// Two spaces per level: indent 2 gives four spaces before both the opening and the closing
		// tag.
		for (int i = 0; i < indent; i++) {
			empty += "  ";
		}

		buffer.append(empty);
		buffer.append("<");
		buffer.append(node.getName());

		// The namespace, when present, is written as a tag attribute, then each segment element as
		// name="value" with the value XML-escaped.
		if (!TextUtil.isEmpty(node.getNamespace())) {
			buffer.append(" tag=\"");
			buffer.append(node.getNamespace());
			buffer.append("\"");
		}

		Segment bagOfAttributes = node.getAttributes();

		if (bagOfAttributes != null) {

			for (int i = 0; i < bagOfAttributes.getElementCount(); i++) {

				XmlNodeCursor attribute = bagOfAttributes.getElement(i);

				buffer.append(" ");
				buffer.append(attribute.getDisplayName());
				buffer.append("=\"");
				EdiXmlConverter.escapeXml(attribute.getCurrentValue(), buffer);
				buffer.append("\"");

			}

		}

		PathNode child = node.firstChild();

		// Leaf nodes close themselves; other nodes list their children one level deeper and then
		// close. Lines end in CRLF.
		if (child == null) {
			buffer.append("/>\r\n");
		} else {

			buffer.append(">\r\n");

			while (child != null) {
				buffer.append(nodeToXml(child, indent + 1));
				child = child.getNextSibling();
			}

			buffer.append(empty);
			buffer.append("</");
			buffer.append(node.getName());
			buffer.append(">\r\n");

		}

		return buffer.toString();

	}

	@Override
	public void writeTitle(Segment segment) {

		// Interchange start: sets bit 1 so delimiter changes are allowed, and adds an interchange
		// node under the root, creating the root on first use.
		currentInterchange = segment;
		state |= 1;

		if (hasDocumentNodes()) {

			cursorNode = nodeFactory.createNode(3, segment);

			if (documentTree == null) {
				documentTree = nodeFactory.createNode(6);
			}

			documentTree.onChildInserted(cursorNode, segmentLevelDown());
		}

		String version = "";
		AbstractColumnFormatter format = getFormatter();

		try {
			version = format.getInterchangeControlNumber(segment);
		} catch (Exception e) {

			// Any exception from the formatter becomes a code-10 event at element position count
			// plus 1, so 15 elements give position 16, and parsing goes on with an empty control
			// number.
			dispatchEvent(10, "IX Control Number is missing.", segment.getIndex(), segment.getTag(), "000", "8", "1", segment.getElementCount() + 1, segment.getStartPosition(segment.getElementCount() + 1), segment.getEndPosition(segment.getElementCount() + 1));

		}

		if (auxListener != null) {
			auxListener.startGroup(segment);
		}

		// The control number is passed as the second argument, together with the reader's current
		// output.
		fireInterchangeStart(segment.getTag(), version, eventHandler.getOutput());

	}

	@Override
	public void writeLink(Segment segment) {

		currentInterchange = segment;
		// Interchange end: clears bit 1 and returns the cursor to the root by climbing to the
		// interchange node and then to its parent.
		state &= ~1;

		if (hasDocumentNodes()) {

			seekLoopStart();
			cursorNode = cursorNode.getParent();

		}

		String trailer = "";
		AbstractColumnFormatter format = getFormatter();

		// Only ProviderException is turned into an event here; other exceptions propagate, unlike
		// in writeTitle.
		try {
			trailer = format.getTrailerControlNumber(segment);
		} catch (ProviderException e) {

			// missing interchange end control number

			dispatchEvent(10, "IX End Control Number is missing.", segment.getIndex(), segment.getTag(), "000", "8", "1", segment.getElementCount() + 1, segment.getStartPosition(segment.getElementCount() + 1), segment.getEndPosition(segment.getElementCount() + 1));

		}

		if (auxListener != null) {
			auxListener.endGroup(segment);
		}

		fireInterchangeEnd(segment.getTag(), trailer, eventHandler.getOutput());

	}

	@Override
	public void writeAuthor(Segment segment) {

		// Group start: sets bit 2 and nests a new node under the cursor, which then moves into it.
		currentInterchange = segment;
		state |= 2;

		if (hasDocumentNodes()) {

			PathNode node = nodeFactory.createNode(4, segment);

			cursorNode.onChildInserted(node, segmentLevelUp());
			cursorNode = node;

		}

		String version = "";
		AbstractColumnFormatter abstractFormatter = getFormatter();

		try {
			version = abstractFormatter.getGroupControlNumber(segment);
		} catch (ProviderException e) {

			// Only error 1011 becomes an event; any other ProviderException is rethrown to the
			// caller.
			if (e.getErrorCode() == 1011) {
				dispatchEvent(10, ProviderException.describe(e), segment.getIndex(), segment.getTag(), "024", "8", "1", segment.getElementCount() + 1, segment.getStartPosition(segment.getElementCount() + 1), segment.getEndPosition(segment.getElementCount() + 1));
			} else {
				throw e;
			}

		}

		if (auxListener != null) {
			auxListener.addItem(segment);
		}

		fireGroupStart(segment.getTag(), version, eventHandler.getOutput());

	}

	@Override
	public void writeDate(Segment segment) {

		currentInterchange = segment;
		// Group end: clears bit 2 and climbs to the group node's parent.
		state &= ~2;

		if (hasDocumentNodes()) {

			seekEndTransaction();
			cursorNode = cursorNode.getParent();

		}

		String trailer = "";
		AbstractColumnFormatter format = getFormatter();

		try {

			trailer = format.getTrailerControlNumber(segment);

		} catch (ProviderException e) {

			dispatchEvent(10, "GS End Control Number is missing.", segment.getIndex(), segment.getTag(), "000", "8", "1", segment.getElementCount() + 1, segment.getStartPosition(segment.getElementCount() + 1), segment.getEndPosition(segment.getElementCount() + 1));

		}

		if (auxListener != null) {
			auxListener.addValue(segment);
		}

		// The count is parsed from the trailer's first element.
		fireValueEnd(segment.getTag(), trailer, getSegmentCount(segment), eventHandler.getOutput());

	}

	@Override
	public void writeSummary(Segment segment) {

		currentInterchange = segment;
		// Transaction start: sets bit 4 and nests a node under the cursor, which then moves into
		// it.
		state |= 4;

		if (hasDocumentNodes()) {

			PathNode node = nodeFactory.createNode(5, segment);

			cursorNode.onChildInserted(node, segmentLevelUp());
			cursorNode = node;

		}

		AbstractColumnFormatter abstractFormatter = getFormatter();
		// Formatter errors are not caught here, so a missing control number or set id propagates
		// to the reader.
		String version = abstractFormatter.getTransactionControlNumber(segment);
		String sender = abstractFormatter.getTransactionSetId(segment);

		if (auxListener != null) {
			auxListener.addAttribute(segment);
		}

		fireTransactionStart(segment.getTag(), version, sender, eventHandler.getOutput());

	}

	@Override
	public void writeContent(Segment segment) {

		currentInterchange = segment;
		// Transaction end: clears bit 4 and climbs to the transaction node's parent.
		state &= ~4;

		if (hasDocumentNodes()) {

			seekLoopEnd();
			cursorNode = cursorNode.getParent();

		}

		String trailer = "";
		AbstractColumnFormatter format = getFormatter();

		try {

			trailer = format.getTrailerControlNumber(segment);

		} catch (ProviderException e) {

			dispatchEvent(10, "TX End Control Number is missing.", segment.getIndex(), segment.getTag(), "000", "8", "1", segment.getElementCount() + 1, segment.getStartPosition(segment.getElementCount() + 1), segment.getEndPosition(segment.getElementCount() + 1));

		}

		if (auxListener != null) {
			auxListener.addText(segment);
		}

		fireTransactionEnd(segment.getTag(), trailer, getSegmentCount(segment), eventHandler.getOutput());

	}

	@Override
	public void writeCategory(Segment segment) {

		currentInterchange = segment;

		if (hasDocumentNodes()) {

			// Added beside the cursor's other children without moving the cursor, unlike in
			// writeTag.
			PathNode node = nodeFactory.createNode(1, segment);

			cursorNode.onChildAdded(node);
		}

		// Reports the segment's own value and its element count, not a count parsed from the first
		// element as writeDate does.
		fireValueEnd(segment.getTag(), segment.getValue(), segment.getElementCount(), eventHandler.getOutput());

	}

	@Override
	public void writeTag(String segment) {

		if (hasDocumentNodes()) {

			// Becomes the cursor, so the following nodes nest under it until flush moves it back
			// up.
			PathNode node = nodeFactory.createNode(2, segment);

			cursorNode.onChildAdded(node);
			cursorNode = node;

		}

		fireSegment(segment);

	}

	@Override
	public void flush() {

		// Steps the cursor up one node, undoing the move made by writeTag.
		if (hasDocumentNodes()) {
			cursorNode = cursorNode.getParent();
		}

		fireEnd();

	}

	@Override
	public void writeId(String value) {

	}

	@Override
	public void writeGuid(Segment segment) {

	}

	@Override
	public void writeAttribute(AbstractColumnFormatter abstractFormatter, String id) {

		// A missing schema first fires onResolveSchema and is then looked up again; if it is still
		// missing, error 1005 is reported and the reader still receives the null schema.
		Catalog schemaItem = findSchema(id);

		if (schemaItem == null) {

			fireResolveSchema(id, getSchemaName());
			schemaItem = findSchema(id);

		}

		if (schemaItem == null) {
			onError(1005, "Could not find schema for transaction set " + id);
		}

		eventHandler.setSchema(schemaItem);

	}

	public void onError(int errorId, String description) {

		if (listener != null) {
			listener.onError(errorId, description);
		}

	}

	public void fireResolveSchema(String id, String schemaName) {

		if (listener != null) {
			listener.onResolveSchema(id, schemaName);
		}

	}

	@Override
	public void emitEvent(int warningCode, String message, int segmentIndex, String segmentTag, String technicalErrorCode, String segmentErrorCode, String elementErrorCode, int elementPosition, int startPosition, int endPosition) {

		if (auxListener != null) {
			// The auxiliary listener receives endPosition before startPosition, in the opposite
			// order to this method's parameters.
			auxListener.addEntry(warningCode, message, segmentIndex, segmentTag, technicalErrorCode, segmentErrorCode, elementErrorCode, elementPosition, endPosition, startPosition);
		}

		if (listener != null) {
			// The listener receives no start or end positions, only the element position.
			listener.logEvent(warningCode, message, segmentIndex, segmentTag, technicalErrorCode, segmentErrorCode, elementErrorCode, elementPosition);
		}

	}

	/**
	 * Each fire method forwards to the listener method of the same name, or to a differently named
	 * one (fireSegment to logText, fireValueEnd to warnCode, fireEnd to flush), and does nothing
	 * without a listener.
	 */
	public void fireInterchangeStart(String code, String name, String path) {

		if (listener != null) {
			listener.onInterchangeStart(code, name, path);
		}

	}

	public void fireGroupStart(String code, String name, String path) {

		if (listener != null) {
			listener.onGroupStart(code, name, path);
		}

	}

	public void fireTransactionStart(String code, String name, String path, String title) {

		if (listener != null) {
			listener.onTransactionStart(code, name, path, title);
		}

	}

	public void fireSegment(String code) {

		if (listener != null) {
			listener.logText(code);
		}

	}

	public void fireEnd() {

		if (listener != null) {
			listener.flush();
		}

	}

	public void fireTransactionEnd(String code, String name, int path, String title) {

		if (listener != null) {
			listener.onTransactionEnd(code, name, path, title);
		}

	}

	public void fireValueEnd(String code, String name, int path, String title) {

		if (listener != null) {
			listener.warnCode(code, name, path, title);
		}

	}

	public void fireInterchangeEnd(String code, String name, String path) {

		if (listener != null) {
			listener.onInterchangeEnd(code, name, path);
		}

	}

	public void fireDetailEnd(String code, String name, String path, String title) {

		if (listener != null) {
			listener.warnDetail(code, name, path, title);
		}

	}

}
