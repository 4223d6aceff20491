package SelveVik;

/**
 * A HL7 batch file format parser.
 */
class Hl7BatchParser extends AbstractColumnFormatter {
	/* Parser that will be used to parse the batch file. */
	private SegmentParser parser;
	/* Definitions of the segments. */
	private MenuGroup fhsSegment;
	private MenuGroup bhsSegment;
	private MenuGroup mshSegment;
	private MenuGroup txeSegment;
	private MenuGroup btsSegment;
	private MenuGroup ftsSegment;
	private String firstSegmentId;

	/**
	 * Initializes the parser.
	 */
	public Hl7BatchParser() {
		this.parser = new SegmentParser();
		this.fhsSegment = new MenuGroup();
		this.bhsSegment = new MenuGroup();
		this.mshSegment = new MenuGroup();
		this.txeSegment = new MenuGroup();
		this.btsSegment = new MenuGroup();
		this.ftsSegment = new MenuGroup();
		this.firstSegmentId = "";
		initSegmentNames();
		initSegments();
	}

	/**
	 * Resets the parser.
	 */
	@Override
	public void reset() {
		super.reset();
		this.parser.setHandler((FeedWriterHandler) null);
	}

	/**
	 * Returns the maximum level of segments.
	 *
	 * @return Return 5.
	 */
	@Override
	public int getFormatType() {
		return 5;
	}

	/**
	 * Initializes the encoding characters.
	 *
	 * @param encodingChars Encoding characters.
	 */
	@Override
	public void initFormatOptions(DelimiterSettings encodingChars) {
		encodingChars.setQuote('\r');
		encodingChars.setSeparator('|');
		encodingChars.setNewline('^');
		encodingChars.setTerminator('~');
		encodingChars.setEscape('\\');
		encodingChars.setComment('&');
	}

	/**
	 * Clears the parser state.
	 */
	@Override
	public void resetState() {
		super.resetState();
		this.parser.reset();
		this.firstSegmentId = "";
	}

	/**
	 * Returns the segment's control value.
	 *
	 * @param seg segment
	 * @return Return the value of the control element if any; otherwise an empty string.
	 */
	@Override
	public String getInterchangeControlNumber(Segment seg) {
		// Field index 10 is read only when more than 10 fields exist, so short segments yield ""
		// rather than an out-of-range access.
		if (seg.getFieldCount() > 10) {
			return seg.getValueAt(10);
		}
		return "";
	}

	/**
	 * Returns the segment's control Id value.
	 *
	 * @param seg segment
	 * @return Return the value of the control Id element if any; otherwise an empty string.
	 */
	@Override
	public String getGroupControlNumber(Segment seg) {
		if (seg.getFieldCount() > 10) {
			return seg.getValueAt(10);
		}
		return "";
	}

	/**
	 * Returns the value of the segment's field number 9.
	 *
	 * @param seg segment
	 * @return Return the value of the field number 9.
	 */
	@Override
	public String getTransactionControlNumber(Segment seg) {
		return seg.getValueAt(9);
	}

	/**
	 * Returns the segment's empty value.
	 *
	 * @param seg segment
	 * @return An empty string.
	 */
	@Override
	public String getTrailerControlNumber(Segment seg) {
		return "";
	}

	/**
	 * Returns the segment's message type value.
	 *
	 * @param seg segment
	 * @return Return the message type value.
	 */
	@Override
	public String getTransactionSetId(Segment seg) {
		XmlNodeCursor field = seg.getField(8);
		String msgType = "";
		// An empty type gives "". Two or more elements give code and trigger joined by "_", for
		// example "ADT" and "A01" give "ADT_A01". Any elements past the second are ignored.
		if (field.getElementCount() > 0) {
			msgType = field.getValue(0);
			if (field.getElementCount() > 1) {
				msgType += "_" + field.getValue(1);
			}
		}
		return msgType;
	}

	/**
	 * Processes the MSH segment.
	 *
	 * @param seg current segment
	 */
	@Override
	public void processSegment(Segment seg) {
		if ("MSH".equals(seg.getSegmentName())) {
			// At least 12 fields are required because field 11 is read as the version just below.
			if (seg.getFieldCount() < 12) {
				throw new ProviderException(1102, "Invalid segment: Missing elements in MSH or MSH too short.");
			}
			XmlNodeCursor vid = seg.getField(11);
			// If the version field has no components, its whole value is used as the prefix.
			if (vid.getElementCount() > 0) {
				setPrefix(vid.getValue(0));
			} else {
				setPrefix(vid.getCurrentValue());
			}
		}
	}

	/**
	 * Returns true if this is a supported formatter; otherwise, false.
	 *
	 * @return Return true.
	 */
	@Override
	public boolean supportsRepeatElements() {
		return true;
	}

	/**
	 * Returns true if the formatter is using file header; otherwise, false.
	 *
	 * @return Return true if the firs segment read was an FHS segment; otherwise, false.
	 */
	@Override
	public boolean hasInterchangeHeader() {
		return ("FHS".equals(this.firstSegmentId));
	}

	/**
	 * Returns false.
	 *
	 * @return Return false.
	 */
	@Override
	public boolean hasTransactionTrailer() {
		return false;
	}

	/**
	 * Returns true if the segment has fields; otherwise, false.
	 *
	 * @param seg Segment identifier.
	 * @return Return true if there are fields detected in the segment; otherwise, false.
	 */
	@Override
	public boolean shouldWrite(Segment seg) {
		return (seg.getFieldCount() > 0);
	}

	/**
	 * Returns false.
	 *
	 * @return False.
	 */
	@Override
	public boolean writesValueElement() {
		return false;
	}

	/**
	 * Applies the format options.
	 *
	 * @param encodingChars Delimiters that will be used by the parser.
	 */
	@Override
	protected void applyFormatOptions(DelimiterSettings encodingChars) {
		super.applyFormatOptions(encodingChars);
	}

	/**
	 * Processes the batch file.
	 *
	 * @param feedWriter feeder used to do the parsing
	 * @param input      segment to parse
	 * @return Return the parsed segment.
	 * @throws ProviderException If the following errors occur: 1003 MSH not found, 1102 segment too short.
	 */
	@Override
	public Segment parseNode(IntRange feedWriter, String input) throws ProviderException {
		// Validate the input format.
		if (!(input.startsWith("FHS") || input.startsWith("BHS") || input.startsWith("MSH"))) {
			throw new ProviderException(1003, "Did not find MSH segment.");
		}
		// Ten characters are needed because indexes 3..7 are read as delimiters and substring(8)
		// must not fail. Any shorter header is rejected with 1102.
		if (input.length() < 10) {
			throw new ProviderException(1102, "Invalid segment: Missing elements in MSH or MSH too short.");
		}

		// Separators for parsing the segment.
		DelimiterSettings encodingChars = new DelimiterSettings();
		encodingChars.copyFrom(getFormatOptions());
		encodingChars.setQuote('\r'); // Always the same.
		// Separators are defined in the segment.
		encodingChars.setSeparator(input.charAt(3));
		encodingChars.setNewline(input.charAt(4));
		encodingChars.setTerminator(input.charAt(5));
		encodingChars.setEscape(input.charAt(6));
		encodingChars.setComment(input.charAt(7));

		// Remember the id of the first segment.
		String segmentId = input.substring(0, 3);
		// Only the first segment seen since the last resetState() is recorded. hasInterchangeHeader()
		// depends on it staying unchanged for the rest of the file.
		if (this.firstSegmentId.length() <= 0) {
			this.firstSegmentId = segmentId;
		}

		// Parse the segment.
		this.parser.resetParser();
		this.parser.setSyntax(encodingChars);
		// A segment id with no definition gives a null listener here, for example a BHS-like id
		// other than the six known ones.
		this.parser.setListener(getSegmentDef(segmentId));
		// The segment id is followed by the separator twice so that the header's own separator and
		// encoding-character slots come out as empty fields. The real values are written back into
		// fields 0 and 1 after parsing.
		String data = segmentId + encodingChars.getSeparator();
		data += encodingChars.getSeparator();
		// For "MSH|^~\&|APP", substring(8) gives "APP". The characters at 3..7 ("|^~\&") were
		// already taken as delimiters above.
		data += input.substring(8); // Skip the segment id, the field separator and the encoding characters.
		this.parser.feedString(feedWriter, data);
		this.parser.finishNode();

		// Create the result.
		applyFormatOptions(encodingChars);
		Segment resultSeg = this.parser.getResultNode();
		// Add the field separator (MSH.1) and encoding characters (MSH.2).
		resultSeg.getField(0).setCurrentValue("" + encodingChars.getSeparator());
		resultSeg.getField(1).setCurrentValue("" + encodingChars.getNewline() + encodingChars.getTerminator() + encodingChars.getEscape() + encodingChars.getComment());

		return (resultSeg);
	}

	/**
	 * Obtains the definition of a segment given its name.
	 *
	 * @param segmentName Segment name.
	 * @return The definition of the segment defined by segmentName or null if it's unknown.
	 */
	@Override
	public MenuGroup getSegmentDef(String segmentName) {
		if ("FHS".equals(segmentName)) {
			return (this.fhsSegment);
		} else if ("BHS".equals(segmentName)) {
			return (this.bhsSegment);
		} else if ("MSH".equals(segmentName)) {
			return (this.mshSegment);
		} else if ("TXE".equals(segmentName)) {
			return (this.txeSegment);
		} else if ("BTS".equals(segmentName)) {
			return (this.btsSegment);
		} else if ("FTS".equals(segmentName)) {
			return (this.ftsSegment);
		}
		return (null);
	}

	/**
	 * Return the character set used by this formatter.
	 *
	 * @return The character set used by this formatter.
	 */
	@Override
	public String getHeaderText() {
		return ("");
	}

	/**
	 * Initializes the FHS segment with the FHS elements.
	 *
	 * @param seg FHS segment.
	 */
	@Override
	public void fillInterchangeHeader(Segment seg) {
		seg.setDefinition(this.fhsSegment);
	}

	/**
	 * Initializes the BHS segment with the BHS elements.
	 *
	 * @param seg BHS segment.
	 */
	@Override
	public void fillGroupHeader(Segment seg) {
		seg.setDefinition(this.bhsSegment);
	}

	/**
	 * Initializes the MSH segment with the MSH elements.
	 *
	 * @param config    Catalog handed to the MSH definition.
	 * @param msgSegId  Additional information about the message from the segment.
	 * @param seg       MSH segment.
	 */
	@Override
	public void fillTransactionHeader(Catalog config, String msgSegId, Segment seg) {
		seg.setDefinition(this.mshSegment);
		// The catalog is set on the shared MSH definition, so it affects every segment that uses
		// that definition.
		this.mshSegment.setParent(config);
	}

	/**
	 * Initializes the TXE segment with the TXE elements.
	 *
	 * @param mshSeg Catalog of the current message.
	 * @param fhsSeg Preceding segment.
	 * @param seg    TXE segment to initialize.
	 * @param mshPos Ordinal position.
	 */
	@Override
	public void fillTransactionTrailer(Catalog mshSeg, Segment fhsSeg, Segment seg, int mshPos) {
		seg.setDefinition(this.txeSegment);
	}

	/**
	 * Initializes the BTS segment with the BTS elements.
	 *
	 * @param msgCount Preceding segment.
	 * @param seg      BTS segment to initialize.
	 * @param txePos   Ordinal position.
	 */
	@Override
	public void fillGroupTrailer(Segment msgCount, Segment seg, int txePos) {
		// BTS and FTS are attached as trailer definitions, unlike the header segments, which use
		// setDefinition.
		seg.setDefinition(this.btsSegment);
	}

	/**
	 * Initializes the FTS segment with the FTS elements.
	 *
	 * @param btsCount Preceding segment.
	 * @param seg      FTS segment to initialize.
	 * @param btsPos   Ordinal position.
	 */
	@Override
	public void fillInterchangeTrailer(Segment btsCount, Segment seg, int btsPos) {
		seg.setDefinition(this.ftsSegment);
	}

	/**
	 * Does nothing for this format.
	 *
	 * @param seg current segment.
	 */
	@Override
	public void checkControlNumber(Segment seg) {
		// Do nothing.
	}

	/**
	 * Adds a regular field to a segment.
	 *
	 * @param segDefinition Segment definition.
	 * @param id            Field identifier.
	 * @param type          Field type.
	 * @param minLen        Field minimum length.
	 * @param maxLen        Field maximum length.
	 * @param optional      If set to true, the field is optional; otherwise, it is required.
	 * @param name          Field name.
	 */
	private void addField(MenuGroup segDefinition, String id, int type, int minLen, int maxLen, boolean optional, String name) {
		segDefinition.addOption(id, type, minLen, maxLen, optional, name);
		// Codes are attached only in strict mode. The cast assumes the option just added is the
		// last item and is a StringListConstraint.
		if (isStrict()) {
			EdiCodeLoader.loadCodes(0, (StringListConstraint) segDefinition.getItem(segDefinition.getItemCount() - 1), name);
		}
	}

	/**
	 * Adds a component to a composite field.
	 *
	 * @param fieldDefinition Field definition.
	 * @param type            Field type.
	 * @param minRep          Minimum length.
	 * @param maxRep          Maximum length.
	 * @param optional        If set to true, the field is optional; otherwise, it is required.
	 * @param name            Field name.
	 */
	private void addComponent(ToggleItem fieldDefinition, int type, int minRep, int maxRep, boolean optional, String name) {
		fieldDefinition.configure(type, minRep, maxRep, optional, name);
		if (isStrict()) {
			// Same strict-mode rule as addField, applied to the component just configured, which
			// is the last one in the field.
			EdiCodeLoader.loadCodes(1, (StringListConstraint) fieldDefinition.getComponent(fieldDefinition.getComponentCount() - 1), name);
		}
	}

	/**
	 * Adds a composite field to a segment.
	 *
	 * @param segDefinition Segment definition.
	 * @param id            Field identifier.
	 * @param optional      If set to true, the field is optional; otherwise, it is required.
	 * @param name          Field name
	 * @param dataType      Composite field type.
	 */
	private void addCompositeField(MenuGroup segDefinition, String id, boolean optional, String name, String dataType) {
		segDefinition.addToggle(dataType, optional, name);
		// The toggle just added is the last item, so its index is itemCount - 1. Components are
		// then appended in the listed order, and that order defines their positions.
		ToggleItem compField = segDefinition.getEntry(segDefinition.getItemCount() - 1);
		if (StringUtils2.equalsNullSafe(dataType, "HD")) {
			this.addComponent(compField, 3, 1, 20, false,  "Namespace ID");
			this.addComponent(compField, 3, 1, 199, true,  "Universal ID");
			this.addComponent(compField, 3, 1, 6, true,  "Universal ID Type");
		} else if (StringUtils2.equalsNullSafe(dataType, "TS")) {
			this.addComponent(compField, 6, 1, 24, false,  "Time");
			this.addComponent(compField, 1, 1, 1, true,  "Degree Of Precision");
		} else if (StringUtils2.equalsNullSafe(dataType, "MSG")) {
			this.addComponent(compField, 1, 1, 3, false,  "Message Code");
			this.addComponent(compField, 1, 0, 3, false,  "Trigger Event");
			this.addComponent(compField, 1, 1, 7, true,  "Message Structure");
		} else if (StringUtils2.equalsNullSafe(dataType, "PT")) {
			this.addComponent(compField, 1, 1, 3, false,  "Processing Id");
			this.addComponent(compField, 1, 1, 3, true,  "Processing Mode");
		} else if (StringUtils2.equalsNullSafe(dataType, "VID")) {
			this.addComponent(compField, 1, 1, 8, false,  "Version ID");
		} else if (StringUtils2.equalsNullSafe(dataType, "CWE")) {
			this.addComponent(compField, 1, 1, 20, false,  "Identifier");
			this.addComponent(compField, 1, 1, 199, true,  "Text");
			this.addComponent(compField, 1, 1, 20, true,  "Name Of Coding System");
			this.addComponent(compField, 1, 1, 20, true,  "Alternate Identifier");
			this.addComponent(compField, 1, 1, 199, true,  "Alternate Text");
			this.addComponent(compField, 1, 1, 20, true,  "Name Of Alternate Coding System\n");
		} else if (StringUtils2.equalsNullSafe(dataType, "EI")) {
			this.addComponent(compField, 1, 1, 199, true,  "Entity Identifier");
			this.addComponent(compField, 1, 1, 20, true,  "Namespace ID");
			this.addComponent(compField, 1, 1, 199, true,  "Universal ID");
			this.addComponent(compField, 1, 1, 6, true,  "Universal ID Type");
		} else if (StringUtils2.equalsNullSafe(dataType, "XON")) {
			this.addComponent(compField, 1, 1, 50, true,  "Organization Name");
		}
		// The name is overwritten with the id after the components are added, replacing the
		// descriptive name passed to addToggle. Unknown data types get no components.
		compField.setName(id);
	}

	/**
	 * Initializes the segment's names.
	 */
	private void initSegmentNames() {
		// The order of these names matches the order the segments are defined in initSegments.
		this.columnNames = new String[] {
			"FHS",
			"BHS",
			"MSH",
			"TXE",
			"BTS",
			"FTS"
		};
	}

	/**
	 * Initializes the segment definitions.
	 */
	private void initSegments() {
		// Ensure to reset the segments to its original (nothing) state.
		this.fhsSegment.reset();
		this.bhsSegment.reset();
		this.mshSegment.reset();
		this.txeSegment.reset();
		this.btsSegment.reset();
		this.ftsSegment.reset();
		// Define the segment's fields.
		defineSegment("FHS", this.fhsSegment);
		defineSegment("BHS", this.bhsSegment);
		defineSegment("MSH", this.mshSegment);
		defineSegment("TXE", this.txeSegment);
		defineSegment("BTS", this.btsSegment);
		defineSegment("FTS", this.ftsSegment);
	}

	/**
	 * Defines the fields of a segment.
	 *
	 * @param segmentName Segment name.
	 * @param segment     Segment's definition holder.
	 */
	private void defineSegment(String segmentName, MenuGroup segment) {
		((SegmentNode) segment).setName(segmentName);
		segment.setText(segmentName);
		if (StringUtils2.equalsNullSafe(segmentName, "FHS")) {
			this.addField(segment, "FHS.1", 3, 1, 1, false, "File Field Separator");
			this.addField(segment, "FHS.2", 1, 4, 4, false, "File Encoding Characters");
			this.addCompositeField(segment, "FHS.3", true, "File Sending Application", "HD");
			this.addCompositeField(segment, "FHS.4", true, "File Sending Facility", "HD");
			this.addCompositeField(segment, "FHS.5", true, "File Receiving Application", "HD");
			this.addCompositeField(segment, "FHS.6", true, "File Receiving Facility", "HD");
			this.addField(segment, "FHS.7", 6, 1, 24, true, "File Creation Date/Time");
			this.addField(segment, "FHS.8", 1, 0, 40, true, "File Security");
			this.addField(segment, "FHS.9", 1, 0, 20, true, "File Name/ID");
			this.addField(segment, "FHS.10", 1, 0, 80, true, "File Header Comment");
			this.addField(segment, "FHS.11", 1, 0, 20, true, "File Control ID");
			this.addField(segment, "FHS.12", 1, 0, 20, true, "Reference File Control ID");
			this.addCompositeField(segment, "FHS.13", true, "File Sending Network Address", "HD");
			this.addCompositeField(segment, "FHS.14", true, "File Receiving Network Address", "HD");
		} else if (StringUtils2.equalsNullSafe(segmentName, "BHS")) {
			this.addField(segment, "BHS.1", 3, 1, 1, false, "Batch Field Separator");
			this.addField(segment, "BHS.2", 1, 4, 4, false, "Batch Encoding Characters");
			this.addCompositeField(segment, "BHS.3", true, "Batch Sending Application", "HD");
			this.addCompositeField(segment, "BHS.4", true, "Batch Sending Facility", "HD");
			this.addCompositeField(segment, "BHS.5", true, "Batch Receiving Application", "HD");
			this.addCompositeField(segment, "BHS.6", true, "Batch Receiving Facility", "HD");
			this.addField(segment, "BHS.7", 6, 1, 24, true, "Batch Creation Date/Time");
			this.addField(segment, "BHS.8", 1, 0, 40, true, "Batch Security");
			this.addField(segment, "BHS.9", 1, 0, 20, true, "Batch Name/ID");
			this.addField(segment, "BHS.10", 1, 0, 80, true, "Batch Header Comment");
			this.addField(segment, "BHS.11", 1, 0, 20, true, "Batch Control ID");
			this.addField(segment, "BHS.12", 1, 0, 20, true, "Reference Batch Control ID");
			this.addCompositeField(segment, "BHS.13", true, "Batch Sending Network Address", "HD");
			this.addCompositeField(segment, "BHS.14", true, "Batch Receiving Network Address", "HD");
		} else if (StringUtils2.equalsNullSafe(segmentName, "MSH")) {
			this.addField(segment, "MSH.1", 3, 1, 1, false, "Field Separator");
			this.addField(segment, "MSH.2", 1, 4, 4, false, "Encoding Characters");
			this.addCompositeField(segment, "MSH.3", true, "Sending Application", "HD");
			this.addCompositeField(segment, "MSH.4", true, "Sending Facility", "HD");
			this.addCompositeField(segment, "MSH.5", true, "Receiving Application", "HD");
			this.addCompositeField(segment, "MSH.6", true, "Receiving Facility", "HD");
			this.addCompositeField(segment, "MSH.7", true, "Date/Time Of Message", "TS");
			this.addField(segment, "MSH.8", 3, 0, 40, true, "Security");
			this.addCompositeField(segment, "MSH.9", false, "Message Type", "MSG");
			this.addField(segment, "MSH.10", 3, 0, 20, false, "Message Control ID");
			this.addCompositeField(segment, "MSH.11", false, "Processing ID", "PT");
			this.addCompositeField(segment, "MSH.12", false, "Version ID", "VID");
			this.addField(segment, "MSH.13", 4, 0, 15, true, "Sequence Number");
			this.addField(segment, "MSH.14", 1, 0, 180, true, "Continuation Pointer");
			this.addField(segment, "MSH.15", 1, 0, 2, true, "Accept Acknowledgment Type");
			this.addField(segment, "MSH.16", 1, 0, 2, true, "Application Acknowledgment Type");
			this.addField(segment, "MSH.17", 1, 0, 2, true, "Country Code");
			this.addField(segment, "MSH.18", 1, 0, 6, true, "Character Set");
			this.addCompositeField(segment, "MSH.19", true, "Principal Language Of Message", "CWE");
			this.addField(segment, "MSH.20", 1, 3, 13, true, "Alternate Character Set Handling Scheme");
			this.addCompositeField(segment, "MSH.21", true, "Message Profile Identifier", "EI");
			this.addCompositeField(segment, "MSH.22", true, "Sending Responsible Organization", "XON");
			this.addCompositeField(segment, "MSH.23", true, "Receiving Responsible Organization", "XON");
			this.addCompositeField(segment, "MSH.24", true, "Sending Network Address", "HD");
			this.addCompositeField(segment, "MSH.25", true, "Receiving Network Address", "HD");
			this.addCompositeField(segment, "MSH.26", true, "Security Classification Tag", "CWE");
			this.addCompositeField(segment, "MSH.27", true, "Security Handling Instructions", "CWE");
			this.addField(segment, "MSH.28", 3, 1, 1, true, "Special Access Restriction Instructions");
		} else if (StringUtils2.equalsNullSafe(segmentName, "TXE")) {
			// TXE fields are added with empty ids, so they cannot be found by id.
			this.addField(segment, "", 4, 1, 10, false, "Number of Included Segments");
			this.addField(segment, "", 4, 1, 5, false, "Number of Included Functional Groups");
		} else if (StringUtils2.equalsNullSafe(segmentName, "BTS")) {
			this.addField(segment, "BTS.1", 4, 1, 10, false, "Batch Message Count");
			this.addField(segment, "BTS.2", 1, 1, 80, false, "Batch Comment");
			this.addField(segment, "BTS.3", 4, 1, 100, false, "Batch Totals");
		} else if (StringUtils2.equalsNullSafe(segmentName, "FTS")) {
			this.addField(segment, "FTS.1", 4, 1, 10, false, "File Batch Count");
			this.addField(segment, "FTS.2", 1, 1, 80, false, "File Trailer Comment");
		}
	}
}
