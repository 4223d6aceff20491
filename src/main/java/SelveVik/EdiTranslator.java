/*
 * Converts EDI documents to and from two other formats (input and output formats 1 and 2) by
 * streaming characters into a segment reader, which calls back into this class for each
 * interchange, group, transaction, loop and segment. Each callback tracks open envelopes, logs
 * through the optional logger and forwards the segment to an EdiWriter, whose bytes come back
 * through data(). Before each run, translate() must pass through resetState() and
 * configureWriter(): the first clears per-run state and the second chooses reader and writer
 * standards from componentType, inputFormat and outputFormat. getConfigValue() reads and writes
 * settings by name, and one query builds a sample XML EDI document by walking the last loaded
 * schema.
 */
package SelveVik;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
* Translates between EDI, XML and JSON formats.
 */
public class EdiTranslator extends X12ParserSettings
	implements EdiWriterListener, FeedWriterHandler
{

	/**
	 * Parsed character by character when neither an input stream nor an input file is set; reset()
	 * clears it to empty.
	 */
	private String inputString;
	private String inputFile;
	/**
	 * Collects decoded writer output only while outputStream is null; translate() clears it at the
	 * start of each run.
	 */
	private PacketBuffer outputData;
	private String outputFile;
	private boolean overwrite;
	/**
	 * Value 0 means EDI input, and only with 0 are renaming rules and trailer-segment output
	 * applied; initRuntime() sets it.
	 */
	private int inputFormat;
	private int outputFormat;
	/**
	 * Null means no delimiter override; any delimiter setting creates it from currentDelimiters(),
	 * and configureWriter() then pushes it to both reader and writer.
	 */
	private DelimiterSettings customDelimiters;
	/**
	 * Snapshot of the reader's separators, refreshed at each interchange header in writeTitle(),
	 * answered by the ParsedDelimiters query.
	 */
	private DelimiterSettings parsedDelimiters;
	private String renamingRulesData;
	private String encoding;
	private String outputEncoding;
	/**
	 * Handed with the next two fields to the input converter in setStandard() when that formatter
	 * reports format type 2.
	 */
	private String ixMetaXml;
	private String gsMetaXml;
	private String txMetaXml;
	private String namespace;
	private boolean includeFooters;
	/**
	 * When true, translate() closes the output stream at the end of the run, even when the caller
	 * supplied it.
	 */
	private boolean closeStreamAfterTranslate;
	private boolean crossFieldValidation;
	private boolean fieldDatatypeValidation;
	private boolean expandQualifierValues;
	private int lastIndex;
	/**
	 * Values 0 to 5 pick a branch in configureWriter(); changing it through setComponentType()
	 * drops customDelimiters.
	 */
	private int componentType;
	/**
	 * Passed to the writer as its newline style on every configureWriter() call.
	 */
	private int outputLevel;
	// bit 1: open interchange, bit 2: open functional group, bit 4: open transaction set
	private int openEnvelopes;
	/**
	 * Passed to the reader as its separator characters; the empty default comes from reset().
	 */
	private String isaDelimiter;
	private boolean useSchemaId;
	private boolean preserveWhitespace;
	private boolean allowShortIsa;
	/**
	 * When true, writeSummary() opens a functional group if none is open and writeLink() closes
	 * it, and the sample document gets a FunctionalGroup element.
	 */
	private boolean alwaysOutputFunctionalGroup;
	private boolean outputDelimitersAttr;
	private boolean includeMeta;
	private boolean includeNullAttr;
	/**
	 * Set for the length of translate() so that a nested call fails with error 1100.
	 */
	private boolean busy;
	private SelveVik.SegmentReader segmentReader;
	private SelveVik.EdiWriter ediWriter;
	/**
	 * The last segment seen by a callback; getFieldValue() reads from it.
	 */
	private Segment currentSegment;
	/**
	 * Names of the loops currently open, pushed by writeTag() and popped by flush(), joined by
	 * qualifyPath().
	 */
	private Vector pathStack;
	/**
	 * Parallel to renameTo: the name at index j in this list maps to the entry at index j in
	 * renameTo.
	 */
	private Vector renameFrom;
	private Vector renameTo;
	private Vector pendingItems;
	private Vector queuedItems;
	private PacketBuffer extraBuffer;
	private InputStream inputStream;
	private OutputStream outputStream;
	private StatementLogger logger;

	/**
	 * When true, initRuntime() maps runtime codes and translate() rejects equal input and output
	 * formats.
	 */
	protected boolean strict;

	/**
	* The constructor for EdiTranslator.
	 */
	public EdiTranslator(Object obj, Object obj1)
	{
		// The second argument goes to the parent settings; the first is kept as the logger only if
		// it is a StatementLogger, else logging calls do nothing.
		super(obj1);
		inputString = "";
		inputFile = "";
		outputData = new PacketBuffer();
		outputFile = "";
		renamingRulesData = "";
		encoding = "ASCII";
		outputEncoding = "";
		ixMetaXml = "";
		gsMetaXml = "";
		txMetaXml = "";
		pathStack = new Vector();
		renameFrom = new Vector();
		renameTo = new Vector();
		pendingItems = new Vector();
		queuedItems = new Vector();
		extraBuffer = new PacketBuffer();
		inputStream = null;
		outputStream = null;

		if (obj != null && obj instanceof StatementLogger)
			logger = (StatementLogger)obj;

		// The reader reports segments and errors back to this object, so the callbacks below are
		// driven by its parseChar() calls.
		segmentReader = new SegmentReader(this);
		segmentReader.setErrorHandler(this);
		ediWriter = new EdiWriter(this, new Object());
		currentSegment = null;
		namespace = "http://www.edivendor.example";
		includeFooters = true;
		strict = true;

		closeStreamAfterTranslate = true;
		crossFieldValidation = false;
		fieldDatatypeValidation = false;
		expandQualifierValues = false;
		lastIndex = -1;

		// No custom delimiters at first, so queries return the component type's defaults until one
		// is set.
		customDelimiters = null;
		parsedDelimiters = new DelimiterSettings();

		// Must come after the reader and writer exist because it resets both; it also overrides
		// the input, format and flag fields assigned above.
		reset();
	}

	/**
	 * Restores run settings and clears buffers, lists and reader/writer state; encoding,
	 * namespace, delimiters and the validation and footer flags are left unchanged.
	 */
	private void reset()
	{
		overwrite = false;
		inputFormat = 0;
		outputFormat = 1;

		inputString = "";
		inputFile = "";
		outputData.clear();
		outputFile = "";
		inputStream = null;
		outputStream = null;
		componentType = 1;
		outputLevel = 3;
		openEnvelopes = 0;
		useSchemaId = false;
		preserveWhitespace = false;
		allowShortIsa = false;
		isaDelimiter = "";
		alwaysOutputFunctionalGroup = false;
		outputDelimitersAttr = true;
		includeMeta = true;
		includeNullAttr = true;
		busy = false;

		currentSegment = null;
		pathStack.clear();
		renameFrom.clear();
		renameTo.clear();
		queuedItems.clear();
		segmentReader.reset();
		ediWriter.reset();
		pendingItems.clear();
		extraBuffer.clear();
	}

	/**
	* Sets the path of the input file.
	 */
	public void parseValidationLevel(String s)
	{
		// translate() reads this path only when no input stream is set, and it takes precedence
		// over inputString.
		inputFile = s;
	}

	/**
	* Returns the translated output data.
	 */
	public String describeSchemas()
	{
		// Holds text only when the last run wrote to no output stream.
		return outputData.getText();
	}

	/**
	* Gets the encoding of the text data for all input sources.
	 */
	public String getEncoding()
	{
		return encoding;
	}

	/**
	* Sets the encoding of the text data for all input sources.
	 */
	public void setEncoding(String s)
	{
		encoding = s;
	}

	/**
	* Gets the encoding to use when writing text data to any output sources.
	 */
	public String getOutputEncoding()
	{
		return outputEncoding;
	}

	/**
	* Sets the encoding to use when writing text data to any output sources.
	 */
	public void setOutputEncoding(String s)
	{
		outputEncoding = s;
	}

	/**
	* Gets the component type.
	 */
	public int getComponentType()
	{
		return componentType;
	}

	/**
	* Sets the component type; a change drops any custom delimiters.
	 */
	public void setComponentType(int i)
	{
		// Setting the same type keeps any custom delimiters; only a real change resets them to the
		// type's defaults.
		if (componentType != i)
		{
			componentType = i;
			customDelimiters = null;
		}
	}

	/**
	* Sets the input format. In strict mode, values 2 to 6 select an EDI
	* component type and EDI input, 0 selects input format 1 and any other value input format 2.
	 */
	public void initRuntime(int rt)
	{
		// For example, rt 4 gives component type 2 and inputFormat 0, rt 0 gives inputFormat 1 and
		// rt 9 gives inputFormat 2.
		if (strict)
		{
			if (rt == 2) {
				setComponentType(0);
				inputFormat = 0;
			}
			else if (rt == 3) {
				setComponentType(1);
				inputFormat = 0;
			}
			else if (rt == 4) {
				setComponentType(2);
				inputFormat = 0;
			}
			else if (rt == 5) {
				setComponentType(3);
				inputFormat = 0;
			}
			else if (rt == 6) {
				setComponentType(4);
				inputFormat = 0;
			}
			else if (rt == 0) {
				inputFormat = 1;
			}
			else {
				inputFormat = 2;
			}
		}
		else {
			// Outside strict mode the value is taken as the input format directly, with no
			// component type change.
			inputFormat = rt;
		}
	}

	/**
	* Whether to overwrite output file if it exists already.
	* The default is <b>false</b>, so the same-named file won't be overwritten if it exists. When set to true, the existing output file will be overwritten by the new file.
	 */
	public void setOverwriteFile(boolean flag)
	{
		overwrite = flag;
	}

	/**
	* Whether to use the schema id instead of the name to name elements.
	 */
	public void setUseSchemaId(boolean flag)
	{
		useSchemaId = flag;
	}

	/**
	* Sets the EDI standard and switches the component type to match it.
	 */
	@Override
	public void setStandard(int i)
	{
		// Standards 3, 0, 1, 4 and 5 map to component types 2, 1, 0, 3 and 4; any other standard,
		// such as 2, 6 or 7, keeps the current type.
		int type = componentType;
		switch (i) {
			case 3:
				type = 2;
				break;
			case 0:
				type = 1;
				break;
			case 1:
				type = 0;
				break;
			case 4:
				type = 3;
				break;
			case 5:
				type = 4;
				break;
		}
		// The type is switched first, so a real change clears custom delimiters before the parent
		// installs the new standard's formatter.
		setComponentType(type);
		super.setStandard(i);

		// Reads the formatter the parent just installed; only format type 2 receives the meta XML
		// texts, comment mode and whitespace flag.
		AbstractColumnFormatter formatter = getFormatter();
		if (formatter.getFormatType() == 2) {
			EdiXmlConverter converter = (EdiXmlConverter) formatter;
			converter.setInterchangeText(ixMetaXml);
			converter.setGroupText(gsMetaXml);
			converter.setTransactionText(txMetaXml);
			converter.setOutputMode(getXmlComments());
			converter.setCheckSyntax(preserveWhitespace);
		}
		// The reader always parses with the formatter of the current standard.
		segmentReader.setParser(formatter);
	}

	/**
	* Whether to include the meaning of qualifier values as child elements.
	* The default is <b>false</b>.
	 */
	public boolean isExpandQualifierValues()
	{
		return expandQualifierValues;
	}

	/**
	* Whether to include the meaning of qualifier values as child elements.
	* The default is <b>false</b>.
	 */
	public void setExpandQualifierValues(boolean flag)
	{
		expandQualifierValues = flag;
	}

	/**
	* Runs the translation process. The input is taken from the input stream, the input file or the input string, in that order.
	 */
	public void translate()
		throws ProviderException
	{
		// Fails fast with error 1100 when called again during a run, for example from a callback.
		checkNotBusy();
		// Translation between formats 1 and 2 is rejected, so one side of every run is EDI (format
		// 0) unless strict is off and both sides are equal.
		if (inputFormat == 1 && outputFormat == 2 || inputFormat == 2 && outputFormat == 1)
			throw new ProviderException(1105, "Translation between JSON and XML is not supported.");
		// Outside strict mode equal formats pass this check.
		if (strict && inputFormat == outputFormat)
			throw new ProviderException(1105, "InputFormat and OutputFormat must be different.");
		// resetState() runs before configureWriter(), so the writer is reset before it is
		// configured for this run.
		resetState();
		configureWriter();
		outputData.clear();
		busy = true;
		// The flag is copied so a file opened here can force closing without changing the
		// configured setting.
		boolean closeStream = closeStreamAfterTranslate;
		try {
			// A caller-supplied stream wins over outputFile; a stream opened from the file is
			// always closed in the finally block.
			if (outputStream == null && !StringUtils2.isEmpty(outputFile)) {
				closeStream = true;
				outputStream = createOutputStream(outputFile);
			}
			// Only one input source is read: the stream, else the file, else the string, which may
			// be empty.
			if (inputStream != null) {
				parseStream(inputStream);
			}
			else if (!StringUtils2.isEmpty(inputFile)) {
				parseFile(inputFile);
			}
			else {
				writeStringInput(inputString);
			}
			// Runs only when parsing returned normally, so leftover text or open envelopes turn
			// into errors after all output is written.
			verifyComplete();
		}
		finally {
			// Cleared in the finally block so a failed run does not leave the component busy.
			busy = false;
			if (closeStream && outputStream != null)
				try
				{
					outputStream.close();
					outputStream = null;
				}
				catch (IOException ioexception) { }
		}
	}

	/**
	* Sets the schema files on this component and on the writer.
	 */
	@Override
	public void setSchemaFiles(ResultLookup xsdselector)
	{
		super.setSchemaFiles(xsdselector);
		ediWriter.setSchemaFiles(xsdselector);
	}

	/**
	* Gets or sets a configuration setting of EdiTranslator.
	 */
	@Override
	protected String getConfigValue(ConfigSetting attribute)
		throws ProviderException
	{
		// A query returns the current value; a set stores it and falls through to return an empty
		// string, and unknown names go to the parent.
		if (attribute.matches("Encoding")) {
			if (attribute.isQuery())
				return getEncoding();
			setEncoding(attribute.getValue());
		}
		if (attribute.matches("OutputEncoding"))
		{
			if (attribute.isQuery())
				return getOutputEncoding();
			setOutputEncoding(attribute.getValue());
		}
		else if (attribute.matches("CrossFieldValidationEnabled"))
		{
			if (attribute.isQuery())
				return String.valueOf(crossFieldValidation);
			crossFieldValidation = attribute.getBoolean();
		}
		else if (attribute.matches("FieldDatatypeValidationEnabled"))
		{
			if (attribute.isQuery())
				return String.valueOf(fieldDatatypeValidation);
			fieldDatatypeValidation = attribute.getBoolean();
		}
		else if (attribute.matches("RenamingRulesData"))
		{
			if (attribute.isQuery())
				return renamingRulesData;
			renamingRulesData = attribute.getValue();
		}
		else if (attribute.matches("CloseStreamAfterTranslate"))
		{
			if (attribute.isQuery())
				return String.valueOf(closeStreamAfterTranslate);
			closeStreamAfterTranslate = attribute.getBoolean();
		}
		else if (attribute.matches("ComponentType"))
		{
			if (attribute.isQuery())
				return String.valueOf(getComponentType());
			setComponentType(attribute.getInt());
		}
		else if (attribute.matches("IXMetaXML"))
		{
			if (attribute.isQuery()) {
				return ixMetaXml;
			}
			ixMetaXml = attribute.getValue();
		}
		else if (attribute.matches("GSMetaXML"))
		{
			if (attribute.isQuery()) {
				return gsMetaXml;
			}
			gsMetaXml = attribute.getValue();
		}
		else if (attribute.matches("TXMetaXML"))
		{
			if (attribute.isQuery()) {
				return txMetaXml;
			}
			txMetaXml = attribute.getValue();
		}
		else if (attribute.matches("XsdLoopIdentifier") || 
				 attribute.matches("XsdRootElement") || 
				 attribute.matches("SchemaDictionaryFile") || 
				 attribute.matches("UseXMLComments")) {
			// these settings are passed on to the writer as well
			ediWriter.getConfigValue(attribute); 
			// These settings reach both the writer and the parent, and the parent's result is
			// returned for queries and sets alike.
			return super.getConfigValue(attribute);
		}
		else if (attribute.matches("IncludeFooters"))
		{
			if (attribute.isQuery())
				return String.valueOf(includeFooters);
			includeFooters = attribute.getBoolean();
		}
		else if (attribute.matches("AllowShortISA"))
		{
			if (attribute.isQuery())
				return String.valueOf(allowShortIsa);
			allowShortIsa = attribute.getBoolean();
		}
		else if (attribute.matches("ISADelimiter"))
		{
			if (attribute.isQuery())
				return String.valueOf(isaDelimiter);
			isaDelimiter = attribute.getValue();
		}
		else if (attribute.matches("AllowTrailingSeparator"))
		{
			if (attribute.isQuery())
				return String.valueOf(segmentReader.isValidating());
			segmentReader.setValidating(attribute.getBoolean());
		}
		else if (attribute.isQuery() && attribute.matches("EDIStandardVersion")) {
			return getSchemaName();
		}
		else if (attribute.matches("ParsedDelimiters") && attribute.isQuery())
		{
			// Seven characters in fixed order: segment, element, component, decimal mark,
			// repetition, release and segment suffix.
			StringBuilder stringbuilder = new StringBuilder();
			stringbuilder.append(String.valueOf(parsedDelimiters.getSegmentDelimiter()));
			stringbuilder.append(String.valueOf(parsedDelimiters.getElementDelimiter()));
			stringbuilder.append(String.valueOf(parsedDelimiters.getComponentDelimiter()));
			stringbuilder.append(String.valueOf(parsedDelimiters.getDecimalMark()));
			stringbuilder.append(String.valueOf(parsedDelimiters.getRepetitionChar()));
			stringbuilder.append(String.valueOf(parsedDelimiters.getReleaseChar()));
			stringbuilder.append(String.valueOf(parsedDelimiters.getSegmentSuffix()));
			return stringbuilder.toString();
		}
		else if (attribute.matches("ElementDelimiter"))
		{
			if (attribute.isQuery())
				return String.valueOf(currentDelimiters().getElementDelimiter());
			// The first set copies the component type's defaults, so changing one delimiter keeps
			// the other defaults; for example, setting only ElementDelimiter leaves the default
			// segment delimiter.
			customDelimiters = currentDelimiters();
			customDelimiters.setElementDelimiter(readChar(attribute));
		}
		else if (attribute.matches("SegmentDelimiter"))
		{
			if (attribute.isQuery())
				return String.valueOf(currentDelimiters().getSegmentDelimiter());
			customDelimiters = currentDelimiters();
			customDelimiters.setSegmentDelimiter(readCharOrEmpty(attribute, true));
		}
		else if (attribute.matches("ComponentDelimiter"))
		{
			if (attribute.isQuery())
				return String.valueOf(currentDelimiters().getComponentDelimiter());
			customDelimiters = currentDelimiters();
			customDelimiters.setComponentDelimiter(readChar(attribute));
		}
		else if (attribute.matches("ReleaseChar"))
		{
			if (attribute.isQuery())
				return String.valueOf(currentDelimiters().getReleaseChar());
			customDelimiters = currentDelimiters();
			customDelimiters.setReleaseChar(readChar(attribute));
		}
		else if (attribute.matches("RepetitionChar"))
		{
			if (attribute.isQuery())
				return String.valueOf(currentDelimiters().getRepetitionChar());
			customDelimiters = currentDelimiters();
			customDelimiters.setRepetitionChar(readCharOrEmpty(attribute, true));
		}
		else if (attribute.matches("ExpandQualifierValues"))
		{
			if (attribute.isQuery())
				return String.valueOf(isExpandQualifierValues());
			setExpandQualifierValues(attribute.getBoolean());
			ediWriter.setExpandQualifierValues(isExpandQualifierValues());
		}
		else if (attribute.matches("IncludeUNA") ||
				 attribute.matches("IncludeEmptyElements"))
		{
			return ediWriter.getConfigValue(attribute);
		}
		else if (attribute.matches("Namespace")) 
		{
			if (attribute.isQuery())
				return namespace;
			namespace = attribute.getValue();
		}
		else if (attribute.matches("UseSchemaId")) 
		{
			if (attribute.isQuery())
				return String.valueOf(useSchemaId);
			useSchemaId = attribute.getBoolean();
		}
		else if (attribute.matches("PreserveWhitespace"))
		{
			if (attribute.isQuery())
				return String.valueOf(preserveWhitespace);
			preserveWhitespace = attribute.getBoolean();
		}
		else if (attribute.matches("GenerateXMLEDI") && attribute.isQuery())
		{
			return generateXmlEdi();
		}
		else if (attribute.matches("GenerateXMLEDIIncludeMeta"))
		{
			if (attribute.isQuery())
				return String.valueOf(includeMeta);
			includeMeta = attribute.getBoolean();
		}
		else if (attribute.matches("GenerateXMLEDIIncludeNullAttr"))
		{
			if (attribute.isQuery())
				return String.valueOf(includeNullAttr);
			includeNullAttr = attribute.getBoolean();
		}
		else if (attribute.matches("GetFieldValue") && attribute.isQuery())
		{
			return getFieldValue(attribute.getArgument());
		}
		else if (attribute.matches("AlwaysOutputFunctionalGroup"))
		{
			if (attribute.isQuery())
				return String.valueOf(alwaysOutputFunctionalGroup);
			alwaysOutputFunctionalGroup = attribute.getBoolean();
		}
		else if (attribute.matches("OutputDelimitersAttrInXML"))
		{
			if (attribute.isQuery())
				return String.valueOf(outputDelimitersAttr);
			outputDelimitersAttr = attribute.getBoolean();
		}
		else if (attribute.matches("LastIXControlNumber"))
		{
			// Setting this or LastTransactionControlNumber stores nothing and returns an empty
			// string.
			if (attribute.isQuery())
				return String.valueOf(segmentReader.getHeader());
		}
		else if (attribute.matches("LastTransactionControlNumber"))
		{
			if (attribute.isQuery())
				return String.valueOf(segmentReader.getTrailer());
		}
		else
		{
			return super.getConfigValue(attribute);
		}
		// Every handled set, and any query for which no branch above returned, gives an empty
		// string.
		return "";
	}

	// the custom delimiters, or the defaults of the component type if none are set
	private DelimiterSettings currentDelimiters()
	{
		// A new default object is built on every call while none is set, so changes made to a
		// returned default are lost unless it is stored as customDelimiters.
		if (customDelimiters == null)
			return createDefaultDelimiters();
		else
			return customDelimiters;
	}

	private DelimiterSettings createDefaultDelimiters()
	{
		DelimiterSettings delimiters = new DelimiterSettings();
		// Types 0 to 4 get their defaults from a matching handler; any other type, such as 5,
		// returns a DelimiterSettings left as its constructor made it.
		if (componentType == 0) {
			EdifactSegmentHandler json = new EdifactSegmentHandler();
			json.applyDefaultDelimiters(delimiters);
		}
		else if (componentType == 1) {
			X12Parser x12 = new X12Parser();
			x12.applyDefaultDelimiters(delimiters);
		}
		else if (componentType == 2) {
			TradacomsSegmentHandler csv = new TradacomsSegmentHandler();
			csv.applyDefaultDelimiters(delimiters);
		}
		else if (componentType == 3) {
			X12SegmentHandler handler = new X12SegmentHandler();
			handler.applyDefaultDelimiters(delimiters);
		}
		else if (componentType == 4) {
			Hl7BatchParser hl7 = new Hl7BatchParser();
			hl7.applyDefaultDelimiters(delimiters);
		}
		return delimiters;
	}

	// the value of the first element as a number, or 0 if there is none
	private int getInterchangeControlNumber(Segment seg)
	{
		// Parses the text of element 0, so a segment with no elements yields 0 instead of failing.
		if (seg.getElementCount() <= 0)
		{
			return 0;
		}
		else
		{
			return StringUtils2.parseInteger(seg.getElement(0).getText());
		}
	}

	// 0 when both names are the same
	private static int compareNames(String a, String b)
	{
		// Null sorts before any name, and two nulls compare equal; otherwise it is the usual
		// String ordering.
		if (a == null)
			return b == null ? 0 : -1;
		return b == null ? 1 : a.compareTo(b);
	}

	private void checkNotBusy()
		throws ProviderException
	{
		if (busy)
			throw new ProviderException(1100, "Component is busy.");
		else
			return;
	}

	private void writeStringInput(String s)
		throws ProviderException
	{
		// Unlike the stream path, events are not processed between characters, only through the
		// reader's own start and end calls.
		segmentReader.startDocument();
		for (int i = 0; i < s.length(); i++)
			segmentReader.parseChar(s.charAt(i));

		segmentReader.endDocument();
	}

	private void parseStream(InputStream stream)
		throws ProviderException
	{
		Object obj = null;
		try
		{
			InputStreamReader inputstreamreader = new InputStreamReader(stream, encoding);
			// Reads up to 10000 characters at a time and stops when read returns 0 or -1; the
			// stream itself is left open.
			char chars[] = new char[10000];

			segmentReader.startDocument();
			for (int i = 0; (i = inputstreamreader.read(chars, 0, chars.length)) > 0;)
			{
				for (int j = 0; j < i; j++)
					segmentReader.parseChar(chars[j]);

				// Pending reader events are handled after each chunk, so output is produced while
				// the stream is still being read.
				processEvents(0);
			}

			segmentReader.endDocument();
			return;
		}
		catch (UnsupportedEncodingException unsupportedencodingexception)
		{
			throw new ProviderException(unsupportedencodingexception, 303, ProviderException.describe(unsupportedencodingexception));
		}
		catch (IOException ioexception)
		{
			throw new ProviderException(ioexception, 303, ProviderException.describe(ioexception));
		}
	}

	private void parseFile(String s)
		throws ProviderException
	{
		BufferedReader bufferedreader = null;
		try
		{
			// The file is decoded with the input encoding, and the reader is closed in the finally
			// block on success or failure.
			bufferedreader = HashtableUtil.openReader(new FileInputStream(s), encoding);
			char chars[] = new char[10000];

			segmentReader.startDocument();
			for (int i = 0; (i = bufferedreader.read(chars, 0, chars.length)) > 0;)
			{
				for (int j = 0; j < i; j++)
					segmentReader.parseChar(chars[j]);
			}

			segmentReader.endDocument();
		}
		catch (IOException ioexception)
		{
			throw new ProviderException(ioexception, 303, "Could not parse EDI file: " + ProviderException.describe(ioexception));
		}
		finally
		{
			if (bufferedreader != null)
				try
				{
					bufferedreader.close();
					Object obj = null;
				}
				catch (IOException closeException) { }
		}
	}

	private void verifyComplete()
		throws ProviderException
	{
		// Any non-blank text the reader still holds means the input ended inside a segment,
		// reported as error 1014.
		if (segmentReader.getOutput().trim().length() > 0)
			throw new ProviderException(1014, "Invalid input: Document contains incomplete segments.");
		// The innermost open envelope is reported first; for example openEnvelopes 6 (group and
		// transaction open) reports an open transaction set.
		if ((openEnvelopes & 4) != 0)
			throw new ProviderException(1015, "Invalid input: Document contains an open transaction set.");
		if ((openEnvelopes & 2) != 0)
			throw new ProviderException(1015, "Invalid input: Document contains an open functional group.");
		if ((openEnvelopes & 1) != 0)
			throw new ProviderException(1015, "Invalid input: Document contains an open interchange.");
		else
			return;
	}

	// Selects the reader and writer standards from the component type and the input and output formats.
	private void configureWriter()
	{
		// An empty output encoding means output uses the input encoding.
		ediWriter.setEncoding(outputEncoding.length() > 0 ? getOutputEncoding() : getEncoding());
		ediWriter.setCheckIsaQualifiers(isCheckIsaQualifiers());
		ediWriter.setAllowGS6DigitsDate(isAllowGS6DigitsDate());
		// In every branch with EDI input, the reader's standard maps back to the same component
		// type in setStandard(), so the type does not change; the number given to selectDelegate
		// or selectWriter equals that EDI standard number.
		if (componentType == 0)
		{
			if (inputFormat == 0)
			{
				// setStandard can change componentType through setComponentType. Standard 1 maps back
				// to type 0, so this branch stays consistent.
				setStandard(1);
				// Output format 2 uses writer standard 6 with an X12XmlWriter delegate; output
				// format 1 uses writer standard 2 with a converter that also receives the
				// namespace and delimiter-attribute flag.
				if (outputFormat == 2)
				{
					ediWriter.setStandard(6);
					((X12XmlWriter) ediWriter.getFormatter()).selectDelegate(1);
				}
				else if (outputFormat == 1)
				{
					ediWriter.setStandard(2);
					EdiXmlConverter converter = (EdiXmlConverter) ediWriter.getFormatter();
					converter.selectWriter(1);
					converter.setNamespace(namespace);
					converter.setShowDelimiters(outputDelimitersAttr);
				}
			}
			else if (inputFormat == 1)
			{
				// For non-EDI input the reader uses standard 2 or 6, which leave componentType
				// unchanged, and the writer gets the EDI standard.
				setStandard(2);
				ediWriter.setStandard(1);
			}
			else if (inputFormat == 2)
			{
				setStandard(6);
				((X12XmlWriter) getFormatter()).selectDelegate(1);
				ediWriter.setStandard(1);
			}
		}
		else if (componentType == 1)
		{
			if (inputFormat == 0)
			{
				setStandard(0);
				if (outputFormat == 2)
				{
					ediWriter.setStandard(6);
					((X12XmlWriter) ediWriter.getFormatter()).selectDelegate(0);
				}
				else if (outputFormat == 1)
				{
					ediWriter.setStandard(2);
					EdiXmlConverter converter = (EdiXmlConverter) ediWriter.getFormatter();
					converter.selectWriter(0);
					converter.setNamespace(namespace);
					converter.setShowDelimiters(outputDelimitersAttr);
				}
			}
			else if (inputFormat == 1)
			{
				setStandard(2);
				ediWriter.setStandard(0);
			}
			else if (inputFormat == 2)
			{
				setStandard(6);
				((X12XmlWriter) getFormatter()).selectDelegate(0);
				ediWriter.setStandard(0);
			}
		}
		else if (componentType == 5)
		{
			if (inputFormat == 0)
			{
				// Standard 7 is not in setStandard()'s switch, so component type 5 survives this
				// call.
				setStandard(7);
				if (outputFormat == 2)
				{
					ediWriter.setStandard(6);
					((X12XmlWriter) ediWriter.getFormatter()).selectDelegate(7);
				}
				else if (outputFormat == 1)
				{
					ediWriter.setStandard(2);
					EdiXmlConverter converter = (EdiXmlConverter) ediWriter.getFormatter();
					converter.selectWriter(7);
					converter.setNamespace(namespace);
					converter.setShowDelimiters(outputDelimitersAttr);
				}
			}
			else if (inputFormat == 1)
			{
				setStandard(2);
				ediWriter.setStandard(7);
			}
			else if (inputFormat == 2)
			{
				setStandard(6);
				((X12XmlWriter) getFormatter()).selectDelegate(7);
				ediWriter.setStandard(7);
			}
		}
		else if (componentType == 2)
		{
			if (inputFormat == 0)
			{
				setStandard(3);
				if (outputFormat == 2)
				{
					ediWriter.setStandard(6);
					((X12XmlWriter) ediWriter.getFormatter()).selectDelegate(3);
				}
				else if (outputFormat == 1)
				{
					ediWriter.setStandard(2);
					EdiXmlConverter converter = (EdiXmlConverter) ediWriter.getFormatter();
					converter.selectWriter(3);
					converter.setNamespace(namespace);
					converter.setShowDelimiters(outputDelimitersAttr);
				}
			}
			else if (inputFormat == 1)
			{
				setStandard(2);
				ediWriter.setStandard(3);
			}
			else if (inputFormat == 2)
			{
				setStandard(6);
				((X12XmlWriter) getFormatter()).selectDelegate(3);
				ediWriter.setStandard(3);
			}
		}
		else if (componentType == 3)
		{
			if (inputFormat == 0)
			{
				setStandard(4);
				if (outputFormat == 2)
				{
					ediWriter.setStandard(6);
					((X12XmlWriter) ediWriter.getFormatter()).selectDelegate(4);
				}
				else if (outputFormat == 1)
				{
					ediWriter.setStandard(2);
					EdiXmlConverter converter = (EdiXmlConverter) ediWriter.getFormatter();
					converter.selectWriter(4);
					converter.setNamespace(namespace);
					converter.setShowDelimiters(outputDelimitersAttr);
				}
			}
			else if (inputFormat == 1)
			{
				setStandard(2);
				ediWriter.setStandard(4);
				((EdiXmlConverter) getFormatter()).selectWriter(4);
			}
			else if (inputFormat == 2)
			{
				setStandard(6);
				((X12XmlWriter) getFormatter()).selectDelegate(4);
				ediWriter.setStandard(4);
			}
		}
		else if (componentType == 4)
		{
			if (inputFormat == 0)
			{
				setStandard(5);
				if (outputFormat == 2)
				{
					ediWriter.setStandard(6);
					((X12XmlWriter) ediWriter.getFormatter()).selectDelegate(5);
				}
				else if (outputFormat == 1)
				{
					ediWriter.setStandard(2);
					EdiXmlConverter converter = (EdiXmlConverter) ediWriter.getFormatter();
					converter.selectWriter(5);
					converter.setNamespace(namespace);
					converter.setShowDelimiters(outputDelimitersAttr);
				}
			}
			else if (inputFormat == 1)
			{
				setStandard(2);
				ediWriter.setStandard(5);
				((EdiXmlConverter) getFormatter()).selectWriter(5);
			}
			else if (inputFormat == 2)
			{
				setStandard(6);
				((X12XmlWriter) getFormatter()).selectDelegate(5);
				ediWriter.setStandard(5);
			}
		}
		// Without custom delimiters, the reader and writer keep whatever separators they already
		// have or find in the input.
		if (customDelimiters != null)
		{
			segmentReader.setSeparators(customDelimiters);
			ediWriter.setHandlerData(customDelimiters);
		}
		// These settings are applied after the standard is chosen, so they reach the formatters
		// installed for this run.
		ediWriter.setNewlineStyle(outputLevel);
		ediWriter.setDocumentOption(useSchemaId);
		ediWriter.setNoBuffer(true);
		ediWriter.isSimulable(0);
		segmentReader.setLevel(getValidationLevel());
		segmentReader.setIgnoreLineBreaks(allowShortIsa);
		segmentReader.setSeparatorChars(isaDelimiter);
		segmentReader.setReportDetails(crossFieldValidation);
		segmentReader.setTrackNodes(fieldDatatypeValidation);
	}

	private void resetState()
	{
		// Clears only per-run state; configuration such as custom delimiters and rename lists
		// stays for the next run.
		segmentReader.reset();
		ediWriter.reset();
		ediWriter.setJsonElementPrefix(getJsonElementPrefix());
		ediWriter.setOutputCommentsToJson(isOutputCommentsToJson());
		busy = false;
		openEnvelopes = 0;
		pathStack.clear();
		parsedDelimiters.reset();
	}

	private String applyRenamingRule(String s)
	{
		// Renaming applies only to EDI input; the first matching index wins, so with renameFrom
		// [A, B] and renameTo [X, Y], B becomes Y.
		if (inputFormat == 0)
		{
			int i = renameFrom.size();
			for (int j = 0; j < i; j++)
				if (s.equals(renameFrom.get(j)))
					return (String) renameTo.get(j);
	
		}
		return s;
	}

	// prefixes the name with the names of the open tags, separated by '/'
	private String qualifyPath(String s)
	{
		// With pathStack [A, B] and name C the result is A/B/C; an empty stack returns the name
		// unchanged.
		int i = pathStack.size();
		if (i == 0)
			return s;
		String prefix = "";
		for (int j = 0; j < i; j++)
			prefix = prefix + (String) pathStack.get(j) + "/";

		return prefix + s;
	}

	private OutputStream createOutputStream(String s)
		throws ProviderException
	{
		// Both checks run before the stream is created, so an existing file is left untouched when
		// overwrite is false.
		if (StringUtils2.isEmpty(s))
			throw new ProviderException(1000, "The file name cannot be empty.");
		if (!overwrite && StringUtils2.fileExists(s))
			throw new ProviderException(304, "File exists and overwrite is set to false.");
		Object obj = null;
		try
		{
			obj = new FileOutputStream(s);
		}
		catch (Exception exception)
		{
			throw new ProviderException(304, "Failed to create output stream for the file '" + s + "'.");
		}
		return ((OutputStream) obj);
	}

	private void processSegmentStart(Segment seg)
	{
		AbstractColumnFormatter formatter = ediWriter.getFormatter();
		// When the input had a service string advice and the writer should emit one, the header is
		// marked unwritten and, unless custom delimiters are set, the writer takes the parsed
		// separators.
		if (segmentReader.isUna() && ediWriter.getIncludeUna())
		{
			ediWriter.setHeaderWritten(false);
			if (customDelimiters == null)
				formatter.applyFormatOptions(segmentReader.getSeparators());
		}
		// The header's elements are written only when the output formatter has an interchange
		// header segment.
		ediWriter.startInterchange("");
		if (formatter.hasInterchangeHeader())
			writeSegmentElements(seg);
	}

	private void processSegmentEnd(Segment seg)
	{
		// Cleared at each interchange end so the next interchange starts without the service
		// string advice flag.
		if (segmentReader.isUna())
			segmentReader.setUna(false);
		AbstractColumnFormatter formatter = getFormatter();
		AbstractColumnFormatter delegate = formatter.getDelegate() != null ? formatter.getDelegate() : formatter;
		// && binds tighter than ||: the trailer is written for EDI input with footers enabled and
		// an input interchange header, or whenever the delegate (or the formatter itself) accepts
		// the segment.
		if (formatter.hasInterchangeHeader() && includeFooters && inputFormat == 0 || delegate.shouldWrite(seg))
			writeSegmentData(seg, true);
		ediWriter.endInterchange();
		ediWriter.setHeaderWritten(false);
	}

	private void processGroupStart(Segment seg)
	{
		ediWriter.startGroup();
		writeSegmentElements(seg);
	}

	private void processGroupEnd(Segment seg)
	{
		AbstractColumnFormatter formatter = getFormatter();
		AbstractColumnFormatter delegate = formatter.getDelegate() != null ? formatter.getDelegate() : formatter;
		// The group trailer is written for EDI input with footers enabled, or when the input
		// delegate accepts it.
		if (includeFooters && inputFormat == 0 || delegate.shouldWrite(seg))
			writeSegmentData(seg, true);
		ediWriter.endGroup();
	}

	private void processTransactionStart(Segment seg)
	{
		AbstractColumnFormatter input = getFormatter();
		AbstractColumnFormatter output = ediWriter.getFormatter();
		// The prefix is copied to the output formatter before startTransaction so the writer sees
		// it for this transaction.
		String code = input.getTransactionSetId(seg);
		output.setPrefix(input.getPrefix());
		ediWriter.startTransaction(code);
		if (output.hasTransactionHeader())
			writeSegmentElements(seg);
	}

	private void processTransactionEnd(Segment seg)
	{
		// Unlike the group and interchange ends, no delegate check applies here: the trailer is
		// written only for EDI input with footers enabled.
		if (getFormatter().hasTransactionTrailer() && includeFooters && inputFormat == 0)
			writeSegmentData(seg, true);
		ediWriter.endTransaction();
	}

	private void writeSegmentName(String segname)
	{
		ediWriter.startLoop(segname);
	}

	private void flushWriter()
	{
		ediWriter.endLoop();
	}

	private void processElementEnd(Segment seg)
	{
		writeSegmentData(seg, false);
	}

	private void writeSegmentData(Segment seg, boolean flag)
	{
		// A segment without a definition that carries an error stops the run by rethrowing that
		// error.
		if (seg.getDefinition() == null && seg.getError() != null)
			throw seg.getError();
		String s = applyRenamingRule(seg.getName());
		// A segment renamed to an empty name is dropped together with its elements.
		if (s != null && lengthOf(s) == 0)
			return;
		// For EDI input the path keeps the original name and the renamed name is passed separately
		// only when it differs.
		if (inputFormat == 0)
		{
			String path = qualifyPath(seg.getName());
			int j = compareNames(s, seg.getName());
			if (j == 0)
				ediWriter.writeSegment(path, null, null, flag);
			else
				ediWriter.writeSegment(path, s, seg.getName(), flag);
		}
		else
		{
			// For other input applyRenamingRule returns the name unchanged, so the path uses the
			// segment's own name.
			String path = qualifyPath(s);
			ediWriter.writeSegment(path, null, null, flag);
		}
		writeSegmentElements(seg);
		ediWriter.endSegment();
	}

	// Writes the elements of the segment, skipping those renamed to an empty name.
	private void writeSegmentElements(Segment segment)
	{
		try
		{
			int i = segment.getElementCount();
			for (int j = 0; j < i; j++)
			{
				XmlNodeCursor element = segment.getElement(j);
				String name = applyRenamingRule(element.getDisplayName());
				if (name == null || lengthOf(name) != 0)
					ediWriter.writeElementData(element, name);
			}

		}
		catch (Exception exception) { }
	}

	private String nillableAttribute(StringListConstraint itemschema)
	{
		// Callers only test whether the result is non-empty, so this works as a flag for nillable
		// elements with a minimum length above 0.
		if (itemschema.isNillable() && itemschema.getMinLength() > 0)
			return "nillable=\"true\"";
		else
			return "";
	}

	// Builds a sample XML EDI document from the last loaded schema.
	private String generateXmlEdi()
	{

		// Only the schema added last is used; an empty list fails with error 1005.
		Vector vector = getSchemaFiles().getValues();
		if (vector.size() == 0)
			throw new ProviderException(1005, "No schema.");
		
		Catalog catalog = (Catalog) vector.get(vector.size() - 1);
		AbstractColumnFormatter formatter = getFormatter();
		// The formatter's strict flag is set from expandQualifierValues before its segment
		// definitions are read.
		formatter.setStrict(expandQualifierValues);

		MenuGroup envelopeschema = formatter.getSegmentDef(formatter.getInterchangeHeaderTag());
		MenuGroup groupschema = formatter.getSegmentDef(formatter.getGroupHeaderTag());

		StringBuilder stringbuilder = new StringBuilder();
		String indent = "  ";
		String newline = "\r\n";
		stringbuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		stringbuilder.append(newline);
		// Each nesting level adds two spaces, and lines end with CR LF.
		stringbuilder.append((new StringBuilder("<Interchange Delimiters=\"Delimiters1\" xmlns=\"")).append(namespace).append("\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">").toString());
		stringbuilder.append(newline);

		// Interchange header fields are written flat inside Meta, without a segment wrapper,
		// because writeSegmentDef is called with flag true.
		if (includeMeta && formatter.hasInterchangeHeader())
		{
			stringbuilder.append(indent);
			stringbuilder.append("<Meta>");
			stringbuilder.append(newline);
			writeSegmentDef(stringbuilder, (new StringBuilder(String.valueOf(indent))).append(indent).toString(), indent, newline, envelopeschema, true);
			stringbuilder.append(indent);
			stringbuilder.append("</Meta>");
			stringbuilder.append(newline);
		}

		// The FunctionalGroup wrapper and its Meta appear only with alwaysOutputFunctionalGroup;
		// the TransactionSet is indented two levels in either case.
		if (alwaysOutputFunctionalGroup)
		{
			stringbuilder.append(indent);
			stringbuilder.append("<FunctionalGroup>");
			stringbuilder.append(newline);

			if (includeMeta)
			{
				stringbuilder.append((new StringBuilder(String.valueOf(indent))).append(indent).toString());
				stringbuilder.append("<Meta>");
				stringbuilder.append(newline);
				writeSegmentDef(stringbuilder, (new StringBuilder(String.valueOf(indent))).append(indent).append(indent).toString(), indent, newline, groupschema, true);
				stringbuilder.append((new StringBuilder(String.valueOf(indent))).append(indent).toString());
				stringbuilder.append("</Meta>");
				stringbuilder.append(newline);
			}
		}
		
		// The TransactionSet element is written in every case; writeTransactionSet fills it from
		// the catalog.
		stringbuilder.append((new StringBuilder(String.valueOf(indent))).append(indent).toString());
		stringbuilder.append("<TransactionSet>");
		stringbuilder.append(newline);
		writeTransactionSet(stringbuilder, (new StringBuilder(String.valueOf(indent))).append(indent).append(indent).toString(), indent, newline, catalog);
		stringbuilder.append((new StringBuilder(String.valueOf(indent))).append(indent).toString());
		stringbuilder.append("</TransactionSet>");
		stringbuilder.append(newline);

		if (alwaysOutputFunctionalGroup)
		{
			stringbuilder.append(indent);
			stringbuilder.append("</FunctionalGroup>");
			stringbuilder.append(newline);
		}

		stringbuilder.append("</Interchange>");

		// The document starts with the XML declaration, so a match is never at index 0 and > 0
		// means found.
		if (stringbuilder.indexOf("ST01") > 0)
		{
			replaceAllOccurrences(stringbuilder, "xxx</ST01>", (new StringBuilder(String.valueOf(catalog.getCatalogName()))).append("</ST01>").toString());
			// Placeholders come from buildElementValue: four required and five optional characters
			// give xxxxXXXXX, so only elements of exactly that shape get a fixed control number.
			replaceAllOccurrences(stringbuilder, "xxxxXXXXX</ST02>", "0001</ST02>");
			replaceAllOccurrences(stringbuilder, "xxxxXXXXX</SE02>", "0001</SE02>");
			replaceAllOccurrences(stringbuilder, "xxxxx</ISA12>", (new StringBuilder(String.valueOf(catalog.getVersion()))).append("</ISA12>").toString());
			replaceAllOccurrences(stringbuilder, "xXXXXXXXXXXX</GS08>", (new StringBuilder(String.valueOf(catalog.getVersion()))).append("0</GS08>").toString());
		}
		else if (stringbuilder.indexOf("</_143>") > 0)
		{
			replaceAllOccurrences(stringbuilder, "xxx</_143>", (new StringBuilder(String.valueOf(catalog.getCatalogName()))).append("</_143>").toString());
			replaceAllOccurrences(stringbuilder, "xxxxXXXXX</_329>", "0001</_329>");
			replaceAllOccurrences(stringbuilder, "xxxxx</ISA12>", (new StringBuilder(String.valueOf(catalog.getVersion()))).append("</ISA12>").toString());
			replaceAllOccurrences(stringbuilder, "xXXXXXXXXXXX</GS08>", (new StringBuilder(String.valueOf(catalog.getVersion()))).append("0</GS08>").toString());
		}

		// The same replacements are done for the other envelope's element names, by the same
		// placeholder shapes.
		if (stringbuilder.indexOf("UNH") > 0)
		{
			replaceAllOccurrences(stringbuilder, "XXXXXXXXXXXXXX</UNH1>", "1</UNH1>");
			replaceAllOccurrences(stringbuilder, "XXXXXXXXXXXXXX</UNT2>", "1</UNT2>");
			replaceAllOccurrences(stringbuilder, "XXXXXX</UNH2.1>", (new StringBuilder(String.valueOf(catalog.getCatalogName()))).append("</UNH2.1>").toString());
			// The first character of the catalog version fills one field and the rest the next;
			// for version ABCD these are A and BCD.
			replaceAllOccurrences(stringbuilder, "XXX</UNH2.2>", (new StringBuilder(String.valueOf(catalog.getVersion().charAt(0)))).append("</UNH2.2>").toString());
			replaceAllOccurrences(stringbuilder, "XXX</UNH2.3>", (new StringBuilder(String.valueOf(catalog.getVersion().substring(1)))).append("</UNH2.3>").toString());
		}
		else if (stringbuilder.indexOf("</_0062>") > 0)
		{
			replaceAllOccurrences(stringbuilder, "XXXXXXXXXXXXXX</_0062>", "1</_0062>");
			replaceAllOccurrences(stringbuilder, "XXXXXX</_0065>", (new StringBuilder(String.valueOf(catalog.getCatalogName()))).append("</_0065>").toString());
			replaceAllOccurrences(stringbuilder, "XXX</_0052>", (new StringBuilder(String.valueOf(catalog.getVersion().charAt(0)))).append("</_0052>").toString());
			replaceAllOccurrences(stringbuilder, "XXX</_0054>", (new StringBuilder(String.valueOf(StringUtil.substringFrom(catalog.getVersion(), 1)))).append("</_0054>").toString());
		}
		return stringbuilder.toString();
	}

	// Returns a value of the current segment; the argument is "element[,repetition[,component[,subcomponent]]]".
	private String getFieldValue(String s)
	{
		Segment segment = currentSegment;
		if (segment == null || segment.getElementCount() <= 0)
			return null;
		// The argument has one to four comma-separated indexes; for 2,0,1 it returns component 1
		// of repetition 0 of element 2, and anything out of range gives null.
		String parts[] = StringUtil.split(s, ",", true);
		if (parts.length > 0 && parts.length <= 4)
		{
			int i;
			if ((i = StringUtil.toInt(parts[0])) < 0 || i >= segment.getElementCount())
			{
				return null;
			}
			else
			{
				XmlNodeCursor element = segment.getElement(i);
				if (parts.length == 1)
					return element.getText();
				int j;
				// Repetition 0 is accepted even when the repeat count is 0, while any higher index
				// must be below the count.
				if ((j = StringUtil.toInt(parts[1])) < 0 || j > 0 && j >= element.getRepeatCount())
				{
					return null;
				}
				else
				{
					// This moves the element's repetition cursor, so later reads of this element
					// see the chosen repetition.
					element.setRepeatIndex(j);
					if (parts.length == 2)
						return element.getText();
					int k;
					if ((k = StringUtil.toInt(parts[2])) < 0 || k >= element.getComponentCount())
					{
						return null;
					}
					else
					{
						EdiElement component = element.getComponent(k);
						if (parts.length == 3)
							return component.getText();
						int l;
						if ((l = StringUtil.toInt(parts[3])) < 0 || l >= component.getSubComponentCount())
						{
							return null;
						}
						else
						{
							String value = component.getChildText(l);
							return value;
						}
					}
				}
			}
		}
		else
		{
			return null;
		}
	}

	private void writeTransactionSet(StringBuilder stringbuilder, String s, String indent, String newline, Catalog catalog)
	{
		stringbuilder.append(s);
		stringbuilder.append((new StringBuilder("<")).append(EdiXmlConverter.txNameOf(catalog)).append(" ").append(typeAttribute("TransactionSet")).append(">").toString());
		stringbuilder.append(newline);
		// Child 0 of the catalog is taken as the header segment and written flat inside Meta.
		MenuGroup headerDef = (MenuGroup) ((SegmentNode) catalog).getChild(0);
		stringbuilder.append((new StringBuilder(String.valueOf(s))).append(indent).toString());
		stringbuilder.append("<Meta>");
		stringbuilder.append(newline);
		writeSegmentDef(stringbuilder, (new StringBuilder(String.valueOf(s))).append(indent).append(indent).toString(), indent, newline, headerDef, true);
		stringbuilder.append((new StringBuilder(String.valueOf(s))).append(indent).toString());
		stringbuilder.append("</Meta>");
		stringbuilder.append(newline);

		for (int i = 1; i < catalog.getChildCount(); i++)
		{
			SegmentNode node = ((SegmentNode) catalog).getChild(i);
			// A kind 3 node with children is replaced by its first child; then kind 2 is written
			// as a loop and kind 1 as a segment, and other kinds are skipped.
			if (node.getKind() == 3 &&
				node.getChildCount() > 0)
				node = node.getChild(0);
			if (node.getKind() == 2)
				writeLoop(stringbuilder, (new StringBuilder(String.valueOf(s))).append(indent).toString(), indent, newline, (SourceRange) node);
			else
			if (node.getKind() == 1)
				writeSegmentDef(stringbuilder, (new StringBuilder(String.valueOf(s))).append(indent).toString(), indent, newline, (MenuGroup) node, false);
		}

		stringbuilder.append(s);
		stringbuilder.append((new StringBuilder("</")).append(EdiXmlConverter.txNameOf(catalog)).append(">").toString());
		stringbuilder.append(newline);
	}

	private void writeLoop(StringBuilder stringbuilder, String s, String indent, String newline, SourceRange loop)
	{
		// A flagged loop is left out together with all nested loops and segments.
		if (loop.isFlagged())
			return;
		stringbuilder.append(s);
		stringbuilder.append((new StringBuilder("<")).append(loop.getName()).append(" ").append(typeAttribute("Loop")).append(">").toString());
		stringbuilder.append(newline);
		for (int i = 0; i < loop.getChildCount(); i++)
		{
			SegmentNode node = loop.getChild(i);
			if (node.getKind() == 3 &&
				node.getChildCount() > 0)
				node = node.getChild(0);
			if (node.getKind() == 2)
				writeLoop(stringbuilder, (new StringBuilder(String.valueOf(s))).append(indent).toString(), indent, newline, (SourceRange) node);
			else
			if (node.getKind() == 1)
				writeSegmentDef(stringbuilder, (new StringBuilder(String.valueOf(s))).append(indent).toString(), indent, newline, (MenuGroup) node, false);
		}

		stringbuilder.append(s);
		stringbuilder.append((new StringBuilder("</")).append(loop.getName()).append(">").toString());
		stringbuilder.append(newline);
	}

	private void writeSegmentDef(StringBuilder stringbuilder, String s, String indent, String newline, MenuGroup schemaSegment, boolean flag)
	{
		// With footers disabled, trailer segments named by the formatter are left out of the
		// sample.
		if (!includeFooters && getFormatter().isFooterSegment(schemaSegment.getTagName()))
			return;
		// With flag true the elements are written at the given indent without a segment element,
		// as used inside Meta.
		String childIndent = flag ? s : (new StringBuilder(String.valueOf(s))).append(indent).toString();
		if (!flag)
		{
			stringbuilder.append(s);
			stringbuilder.append((new StringBuilder("<")).append(schemaSegment.getTagName()).append(" ").append(typeAttribute("Segment")).append(">").toString());
			stringbuilder.append(newline);
		}
		for (int i = 0; i < schemaSegment.getItemCount(); i++)
		{
			AbstractSessionConfig element = schemaSegment.getItem(i);
			if (element.getKind() == 1)
				writeSimpleElement(stringbuilder, childIndent, indent, newline, (StringListConstraint) element);
			else
			if (element.getKind() == 2)
				writeCompositeElement(stringbuilder, childIndent, indent, newline, (ToggleItem) element);
		}

		if (!flag)
		{
			stringbuilder.append(s);
			stringbuilder.append((new StringBuilder("</")).append(schemaSegment.getTagName()).append(">").toString());
			stringbuilder.append(newline);
		}
	}

	private void writeSimpleElement(StringBuilder stringbuilder, String s, String indent, String newline, StringListConstraint item)
	{
		// The schema id is used only when useSchemaId is on and the id is non-empty; a name that
		// becomes empty after renaming skips the element.
		String name = StringUtils2.toIdentifier(applyRenamingRule(useSchemaId && lengthOf(item.getSchemaId()) > 0 ? item.getSchemaId() : item.getName()));
		if (name.length() <= 0)
			return;
		String value = buildElementValue(item);
		// xsi:nil is written only with a value, with includeNullAttr on and for a nillable element
		// with minimum length above 0.
		boolean flag = includeNullAttr && nillableAttribute(item).length() > 0;
		// An element with no placeholder characters, such as minimum and maximum length 0 without
		// codes, becomes a self-closing tag.
		if (value.length() > 0)
		{
			stringbuilder.append(s);
			stringbuilder.append((new StringBuilder("<")).append(name).append(getXmlComments() != 0 ? "" : " desc=\"\"").append(flag ? " xsi:nil=\"false\"" : "").append(">").toString());
			stringbuilder.append(value);
			stringbuilder.append((new StringBuilder("</")).append(name).append(">").toString());
		}
		else
		{
			stringbuilder.append(s);
			stringbuilder.append((new StringBuilder("<")).append(name).append(getXmlComments() != 0 ? "" : " desc=\"\"").append("/>").toString());
		}
		stringbuilder.append(newline);
	}

	private void writeCompositeElement(StringBuilder stringbuilder, String s, String indent, String newline, ToggleItem composite)
	{
		String name = StringUtils2.toIdentifier(applyRenamingRule(useSchemaId && lengthOf(composite.getSchemaId()) > 0 ? composite.getSchemaId() : composite.getName()));
		if (name.length() <= 0)
			return;
		stringbuilder.append(s);
		stringbuilder.append((new StringBuilder("<")).append(name).append(" ").append(typeAttribute("Composite")).append(getXmlComments() != 0 ? "" : " desc=\"\"").append(">").toString());
		stringbuilder.append(newline);
		for (int i = 0; i < composite.getComponentCount(); i++)
		{
			AbstractSessionConfig child = composite.getChild(i);
			if (child.isComposite())
				writeCompositeElement(stringbuilder, (new StringBuilder(String.valueOf(s))).append(indent).toString(), indent, newline, (ToggleItem) child);
			else
				writeSimpleElement(stringbuilder, (new StringBuilder(String.valueOf(s))).append(indent).toString(), indent, newline, (StringListConstraint) child);
		}

		stringbuilder.append(s);
		stringbuilder.append((new StringBuilder("</")).append(name).append(">").toString());
		stringbuilder.append(newline);
	}

	private String typeAttribute(String s)
	{
		return (new StringBuilder("type=\"")).append(s).append("\"").toString();
	}

	// placeholder value: 'x' for each required character, 'X' for each optional one
	private String buildElementValue(StringListConstraint item)
	{
		StringBuilder stringbuilder = new StringBuilder();
		// For minimum 2 and maximum 5 the value is xxXXX.
		for (int i = 0; i < item.getMinLength(); i++)
			stringbuilder.append("x");

		if (item.getMaxLength() - item.getMinLength() < 128)
		{
			for (int j = item.getMinLength(); j < item.getMaxLength(); j++)
				stringbuilder.append("X");

		}
		else
		{
			// Long optional ranges are shortened: minimum 1 and maximum 200 gives x followed by
			// sixteen X, four dots and (199).
			stringbuilder.append("XXXXXXXXXXXXXXXX....(").append(item.getMaxLength() - item.getMinLength()).append(")");
		}
		// With qualifier expansion and a coded element, the placeholder is wrapped in a Code
		// element followed by an empty Value element.
		if (expandQualifierValues && item.hasCodes())
			return (new StringBuilder("<")).append("Code").append(">").append(stringbuilder.toString()).append("</").append("Code").append("><").append("Value").append("/>").toString();
		else
			return stringbuilder.toString();
	}

	private static void replaceAllOccurrences(StringBuilder stringbuilder, String s, String replacement)
	{
		if (s == null || s.length() == 0)
			return;
		if (replacement == null)
			replacement = "";
		// The search resumes after the inserted text, so a replacement that contains the pattern
		// is not matched again; for example, replacing a with aa in aba gives aabaa.
		for (int i = 0; i >= 0;)
		{
			i = stringbuilder.indexOf(s, i);
			if (i >= 0)
			{
				stringbuilder.replace(i, i + s.length(), replacement);
				i += replacement.length();
			}
		}

	}

	/**
	 * Interchange start: sets bit 1, passes the envelope's encoding value between input and output
	 * formatters, refreshes the parsed delimiters, logs and starts the output interchange.
	 */
	@Override
	public void writeTitle(Segment seg)
	{
		currentSegment = seg;
		openEnvelopes |= 1;
		AbstractColumnFormatter outputFormatter = ediWriter.getFormatter();
		AbstractColumnFormatter inputFormatter = getFormatter();
		// When the input formatter is type 1 the value flows from input to output; otherwise, when
		// the output formatter is type 1, it is taken from the input's terminator or version.
		if (inputFormatter.getFormatType() == 1)
		{
			EdifactSegmentHandler schemahandler = (EdifactSegmentHandler) inputFormatter;
			if (outputFormatter.getFormatType() == 2)
				((EdiXmlConverter) outputFormatter).setSegmentTerminator(schemahandler.getEncoding());
			else if (outputFormatter.getFormatType() == 6)
				((X12XmlWriter) outputFormatter).setVersion(schemahandler.getEncoding());
		}
		else if (outputFormatter.getFormatType() == 1)
		{
			EdifactSegmentHandler jsonwriter = (EdifactSegmentHandler) outputFormatter;
			if (inputFormatter.getFormatType() == 2)
				jsonwriter.setEncoding(((EdiXmlConverter) inputFormatter).getSegmentTerminator());
			else if (inputFormatter.getFormatType() == 6)
				jsonwriter.setEncoding(((X12XmlWriter) inputFormatter).getVersion());
		}
		// Copied here so the ParsedDelimiters query shows the separators of the latest interchange
		// header.
		parsedDelimiters.copyFrom(segmentReader.getSeparators());
		String s = inputFormatter.getInterchangeControlNumber(seg);
		logStatement(seg.getTag(), s, segmentReader.getOutput());
		processSegmentStart(seg);
	}

	/**
	 * Interchange end: closes any automatically opened group first, clears bit 1, logs the trailer
	 * control number and ends the output interchange.
	 */
	@Override
	public void writeLink(Segment seg)
	{
		AbstractColumnFormatter formatter = getFormatter();
		// Only a group that writeSummary() opened automatically can be open at this point, since
		// the input had no group trailer for it.
		if (alwaysOutputFunctionalGroup && (openEnvelopes & 2) != 0)
		{
			openEnvelopes &= -3;
			logIndexedParameter(formatter.getGroupTrailerTag(), "", 0, "");
			ediWriter.endGroup();
		}
		currentSegment = seg;
		// Clears bit 1 (-2 keeps all other bits), so openEnvelopes 3 becomes 2.
		openEnvelopes &= -2;
		String s = "";
		try
		{
			s = formatter.getTrailerControlNumber(seg);
		}
		catch (ProviderException e)
		{
			// A missing control number is reported as event 10 at position element count + 1, and
			// processing continues with an empty number.
			dispatchEvent(10, "IX End Control Number is missing.", seg.getIndex(), seg.getTag(), "000", "8", "1", seg.getElementCount() + 1, seg.getStartPosition(seg.getElementCount() + 1), seg.getEndPosition(seg.getElementCount() + 1));
		}
		logResult(seg.getTag(), s, segmentReader.getOutput());
		processSegmentEnd(seg);
	}

	/**
	 * Group start: sets bit 2, logs the group control number and writes the group header elements.
	 */
	@Override
	public void writeAuthor(Segment seg)
	{
		currentSegment = seg;
		openEnvelopes |= 2;
		String s = getFormatter().getGroupControlNumber(seg);
		logWarning(seg.getTag(), s, segmentReader.getOutput());
		processGroupStart(seg);
	}

	/**
	 * Group end: clears bit 2 (-3 keeps all other bits), so openEnvelopes 7 becomes 5, then logs
	 * the trailer with its first element as a number.
	 */
	@Override
	public void writeDate(Segment seg)
	{
		currentSegment = seg;
		openEnvelopes &= -3;
		AbstractColumnFormatter formatter = getFormatter();
		String s = "";
		try
		{
			s = formatter.getTrailerControlNumber(seg);
		}
		catch (ProviderException e)
		{
			dispatchEvent(10, "GS End Control Number is missing.", seg.getIndex(), seg.getTag(), "000", "8", "1", seg.getElementCount() + 1, seg.getStartPosition(seg.getElementCount() + 1), seg.getEndPosition(seg.getElementCount() + 1));
		}
		logIndexedParameter(seg.getTag(), s, getInterchangeControlNumber(seg), segmentReader.getOutput());
		processGroupEnd(seg);
	}

	/**
	 * Transaction start: opens a group first when alwaysOutputFunctionalGroup is set and none is
	 * open, then sets bit 4 and starts the output transaction.
	 */
	@Override
	public void writeSummary(Segment seg)
	{
		AbstractColumnFormatter formatter = getFormatter();
		if (alwaysOutputFunctionalGroup && (openEnvelopes & 2) == 0 )
		{
			openEnvelopes |= 2;
			logWarning(formatter.getGroupHeaderTag(), "", "");
			ediWriter.startGroup();
		}
		currentSegment = seg;
		openEnvelopes |= 4;
		// For a UNH segment the writer first gets an empty value, then component 3 of element 1
		// when the segment has at least two elements and that element at least four components.
		if ("UNH".equals(seg.getTag()))
		{
			ediWriter.parseValidationLevel("");
			if (seg.getElementCount() >= 2)
			{
				XmlNodeCursor element = seg.getElement(1);
				if (element.getComponentCount() >= 4)
				{
					EdiElement component = element.getComponent(3);
					ediWriter.parseValidationLevel(component.getText());
				}
			}
		}
		String s = formatter.getTransactionControlNumber(seg);
		String code = formatter.getTransactionSetId(seg);
		logQuery(seg.getTag(), s, code, segmentReader.getOutput());
		processTransactionStart(seg);
	}

	/**
	 * Transaction end: clears bit 4 (-5 keeps all other bits), logs the trailer control number and
	 * ends the output transaction.
	 */
	@Override
	public void writeContent(Segment seg)
	{
		currentSegment = seg;
		openEnvelopes &= -5;
		AbstractColumnFormatter formatter = getFormatter();
		String s = "";
		try
		{
			s = formatter.getTrailerControlNumber(seg);
		}
		catch (ProviderException e)
		{
			dispatchEvent(10, "TX End Control Number is missing.", seg.getIndex(), seg.getTag(), "000", "8", "1", seg.getElementCount() + 1, seg.getStartPosition(seg.getElementCount() + 1), seg.getEndPosition(seg.getElementCount() + 1));
		}
		logParameter(seg.getTag(), s, getInterchangeControlNumber(seg), segmentReader.getOutput());
		processTransactionEnd(seg);
	}

	/**
	 * Loop start: the name is pushed so qualifyPath() prefixes it to segment paths until the
	 * matching flush().
	 */
	@Override
	public void writeTag(String s)
	{
		logText(s);
		writeSegmentName(s);
		pathStack.add(s);
	}

	/**
	 * Loop end: flushes the logger, ends the writer loop and pops the name pushed by writeTag(); a
	 * call with an empty stack makes removeElementAt(-1) throw.
	 */
	@Override
	public void flush()
	{
		endGroup();
		flushWriter();
		pathStack.removeElementAt(pathStack.size() - 1);
	}

	/**
	 * Body segment: becomes the current segment, is logged with its index and is written through
	 * writeSegmentData() as a non-trailer segment.
	 */
	@Override
	public void writeCategory(Segment seg)
	{
		currentSegment = seg;
		logIndexedParameter(seg.getTag(), seg.getName(), seg.getIndex(), segmentReader.getOutput());
		processElementEnd(seg);
	}

	@Override
	public void writeId(String s)
	{
	}

	@Override
	public void writeGuid(Segment seg)
	{
	}

	/**
	 * If the schema is not found, the path and schema name go to logMessage() and the lookup is
	 * repeated once; the second result, null included, is given to the reader.
	 */
	@Override
	public void writeAttribute(AbstractColumnFormatter writer, String schemapath)
	{
		Catalog schemanode = findSchema(schemapath);
		if (schemanode == null)
		{
			logMessage(schemapath, getSchemaName());
			schemanode = findSchema(schemapath);
		}
		segmentReader.setSchema(schemanode);
	}

	// Writes to the output stream if one is open, else collects the output as text.
	@Override
	public void data(byte data[])
	{
		// Writer output goes straight to an open stream, with write failures turned into error
		// 1000; without a stream the bytes are decoded with the writer's encoding and appended to
		// outputData.
		if (outputStream != null)
			try
			{
				outputStream.write(data);
				return;
			}
			catch (Exception exception)
			{
				throw new ProviderException(1000, "Failed to write output data to output stream.");
			}
		else
			outputData.append(StringUtil.decode(data, ediWriter.getEncoding()));
	}

	/**
	 * Like the logging methods below, this does nothing when no logger was passed to the
	 * constructor.
	 */
	@Override
	public void status(int i, String s)
	{
		if (logger != null)
			logger.logError(i, s);
	}

	public void logMessage(String s, String s1)
	{
		if (logger != null)
			logger.logMessage(s, s1);
	}

	/**
	 * The start and end positions are not passed to the logger.
	 */
	@Override
	public void emitEvent(int warningCode, String message, int segmentIndex, String segmentTag, String technicalErrorCode, String segmentErrorCode, String elementErrorCode, int elementPosition, int startPosition, int endPosition)
	{
		if (logger != null)
			logger.logDetailedEvent(warningCode, message, segmentIndex, segmentTag, technicalErrorCode, segmentErrorCode, elementErrorCode, elementPosition);
	}

	/**
	 * The technical error code is always given to the logger as 000.
	 */
	@Override
	public void record(int i, String s, int j, String s1, String s2, String s3, int k)
	{
		if (logger != null)
			logger.logDetailedEvent(i, s, j, s1, "000", s2, s3, k);
	}

	/**
	 * The log methods from here on each forward their arguments to the logger method named the
	 * same way, except endGroup(), which calls the logger's flush().
	 */
	public void logStatement(String s, String s1, String s2)
	{
		if (logger != null)
			logger.logStatement(s, s1, s2);
	}

	public void logWarning(String s, String s1, String s2)
	{
		if (logger != null)
			logger.logWarning(s, s1, s2);
	}

	public void logQuery(String s, String s1, String s2, String s3)
	{
		if (logger != null)
			logger.logQuery(s, s1, s2, s3);
	}

	public void logText(String s)
	{
		if (logger != null)
			logger.logText(s);
	}

	public void endGroup()
	{
		if (logger != null)
			logger.flush();
	}

	public void logParameter(String s, String s1, int i, String s2)
	{
		if (logger != null)
			logger.logParameter(s, s1, i, s2);
	}

	public void logIndexedParameter(String s, String s1, int i, String s2)
	{
		if (logger != null)
			logger.logIndexedParameter(s, s1, i, s2);
	}

	public void logResult(String s, String s1, String s2)
	{
		if (logger != null)
			logger.logResult(s, s1, s2);
	}

	public void logRowCount(String s, String s1, String s2, String s3)
	{
		if (logger != null)
			logger.logRowCount(s, s1, s2, s3);
	}
}
