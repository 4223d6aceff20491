package SelveVik;

class SegmentReader implements FeedWriterHandler
{
	private StringBuilder segmentBuffer;
	private StringBuilder outputBuffer;
	private int state;
	private int segmentIndex;
	private boolean hasUna;
	private boolean inGroup;
	private boolean inSet;
	private int[] counts;
	private String header;
	private String detailValue;
	private String trailerValue;
	private String separatorChars;
	private boolean reportDetails;
	private boolean trackPositions;
	private boolean ignoreLineBreaks;
	private boolean validate;
	private AbstractColumnFormatter parser;
	private Catalog schema;
	private SegmentParser tokenizer;
	private ElementCursor currentNode;
	private EdiValidationListener errorHandler;
	private FeedWriterHandler listener;
	private Segment tempSegment;
	private int level;
	private IntRange position;
	
	public SegmentReader(FeedWriterHandler listener)
	{
		this.segmentBuffer = new StringBuilder();
		this.outputBuffer = new StringBuilder();
		this.counts = new int[3];
		this.tokenizer = new SegmentParser();
		this.listener = null;
		this.tempSegment = new Segment();
		this.listener = listener;
		this.tokenizer.setHandler(this);
		this.parser = null;
		this.errorHandler = null;
		this.schema = null;
		this.state = 0;
		this.segmentIndex = 0;
		this.position = new IntRange();
		this.hasUna = false;
		this.inGroup = false;
		this.inSet = false;
		this.reportDetails = false;
		this.trackPositions = false;
		this.ignoreLineBreaks = false;
		this.separatorChars = "";
		this.validate = true;
		this.currentNode = null;
		this.resetCount(0);
		this.resetCount(1);
		this.resetCount(2);
	}
	
	public String getHeader()
	{
		return this.header;
	}

	public String getTrailer()
	{
		return this.trailerValue;
	}

	public boolean isUna()
	{
		return this.hasUna;
	}

	public void setUna(boolean una)
	{
		this.hasUna = una;
	}

	public void setParser(AbstractColumnFormatter parser)
	{
		this.parser = parser;
		if (this.hasSchemaOptions())
		{ 
			this.tokenizer = new WrappingLineWriter(this.parser);
		}
		else
		{ 
			this.tokenizer = new SegmentParser();
		}
		this.tokenizer.setHandler(this);
	}

	public DelimiterSettings getSeparators()
	{
		return this.parser.getFormatOptions();
	}

	public void setSeparators(DelimiterSettings delimiters)
	{
		this.parser.applyFormatOptions(delimiters);
	}

	public void setSchema(Catalog schema)
	{
		this.schema = schema;
	}

	public void setErrorHandler(EdiValidationListener errorHandler)
	{
		this.errorHandler = errorHandler;
	}

	public boolean isReportDetails()
	{
		return this.reportDetails;
	}

	public void setReportDetails(boolean reportDetails)
	{
		this.reportDetails = reportDetails;
	}

	public boolean isTrackNodes()
	{
		return this.trackPositions;
	}

	public void setTrackNodes(boolean trackPositions)
	{
		this.trackPositions = trackPositions;
	}

	public boolean isIgnoreLineBreaks()
	{
		return this.ignoreLineBreaks;
	}

	public void setIgnoreLineBreaks(boolean ignoreLineBreaks)
	{
		this.ignoreLineBreaks = ignoreLineBreaks;
	}

	public String getSeparatorChars()
	{
		return this.separatorChars;
	}

	public void setSeparatorChars(String separatorChars)
	{
		this.separatorChars = separatorChars;
	}

	public boolean isValidating()
	{
		return this.validate;
	}

	public void setValidating(boolean validate)
	{
		this.validate = validate;
	}

	public String getOutput()
	{
		if (this.outputBuffer.length() > 0)
		{ 
			return this.outputBuffer.toString();
		}
		return "";
	}

	public int getLevel()
	{
		return this.level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public void reset()
	{
		this.schema = null;
		this.state = 0;
		this.segmentIndex = 0;
		this.position = new IntRange();
		this.hasUna = false;
		this.inGroup = false;
		this.inSet = false;
		this.trackPositions = false;
		this.ignoreLineBreaks = false;
		this.separatorChars = "";
		this.currentNode = null;
		this.level = 1;
		this.tokenizer.reset();
		StringUtils2.truncate(this.segmentBuffer, 0);
		StringUtils2.truncate(this.outputBuffer, 0);
		this.resetCount(0);
		this.resetCount(1);
		this.resetCount(2);
		this.header = "";
		this.detailValue = "";
		this.trailerValue = "";
	}

	public void startDocument() throws ProviderException
	{
		if (this.state == 0 && !this.parser.readsInterchangeHeader())
		{ 
			this.endTransaction();
			this.state = 1;
		}
	}

	public void endDocument() throws ProviderException
	{
		this.tokenizer.finishNode();
		if (this.inGroup && !this.parser.hasInterchangeHeader())
		{ 
			this.endInterchangeGroup();
		}
		else if (this.inSet && !this.parser.hasTransactionTrailer())
		{ 
			this.endSegmentGroup();
		}
	}

	public void parseChar(char ch) throws ProviderException
	{
		if (ch == '\n')
		{
			++this.position.start;
			this.position.end = 0;
		}
		else if (ch != '\n' && ch != '\r')
		{ 
			++this.position.end;
		}
		this.outputBuffer.append(ch);
		int index = 0;
		switch (this.state)
		{
			case 0:
				if (this.appendChar(this.position, ch))
				{ 
					this.state = 1;
				}
				break;
			case 1:
				if (this.parser.getFormatType() == 2)
				{ 
					this.tokenizer.feedAngleBracket(this.position, ch, (EdiXmlConverter)this.parser);
				}
				else if (this.parser.getFormatType() == 6)
				{ 
					this.tokenizer.feedBrace(this.position, ch, (X12XmlWriter)this.parser);
				}
				else
				{ 
					this.tokenizer.feedChar(this.position, ch);
				}
				break;
		}
	}

	public boolean appendChar(IntRange range, char ch) throws ProviderException
	{
		if (this.segmentBuffer.length() == 0 && (Character.isWhitespace(ch) && !this.isInPlaceSyntax() || ch == '\ufeff'))
		{ 
			return false;
		}
		this.segmentBuffer.append(ch);
		if (this.parser.getFormatType() == 0)
		{
			if (this.segmentBuffer.length() >= 106)
			{
				this.emitSegment(range);
				StringUtils2.truncate(this.segmentBuffer, 0);
				return true;
			}
			if (this.isIgnoreLineBreaks() && ((ch == '\r' || ch == '\n') || this.separatorChars.length() > 0 && ch == this.separatorChars.charAt(0)))
			{
				if (this.parser.getFormatType() == 0)
				{ 
					((X12Parser)this.parser).setAllowShortValues(true);
				}
				StringUtils2.truncate(this.segmentBuffer, this.segmentBuffer.length() - ((this.separatorChars.length() > 0 && ch == this.separatorChars.charAt(0)) ? 0 : 1));
				this.emitSegment(range);
				StringUtils2.truncate(this.segmentBuffer, 0);
				return true;
			}
		}
		else if (this.parser.getFormatType() == 7)
		{
			if (ch == this.parser.getFormatOptions().getQuote() || ch == '\r' || ch == '\n')
			{
				this.emitSegment(range);
				StringUtils2.truncate(this.segmentBuffer, 0);
				return true;
			}
		}
		else if (this.parser.getFormatType() == 1)
		{
			if (!this.hasUna && this.segmentBuffer.length() <= 9)
			{
				if (this.segmentBuffer.length() == 9 && this.segmentBuffer.toString().indexOf("UNA") == 0)
				{
					this.parser.parseNode(range, this.segmentBuffer.toString());
					StringUtils2.truncate(this.segmentBuffer, 0);
					this.hasUna = true;
				}
			}
			else if (this.parser.getFormatOptions().isQuoteChar(ch))
			{
				this.processSegment(this.parser.parseNode(range, this.segmentBuffer.toString()));
				this.tokenizer.setSyntax(this.parser.getFormatOptions());
				StringUtils2.truncate(this.segmentBuffer, 0);
				return true;
			}
		}
		else if (this.parser.getFormatType() == 3)
		{
			char prevChar = (this.segmentBuffer.length() < 2) ? '\u0000' : this.segmentBuffer.charAt(this.segmentBuffer.length() - 2);
			DelimiterSettings delimiters = this.parser.getFormatOptions();
			if (delimiters.isQuoteChar(ch) && prevChar != '\u0000' && !delimiters.isEscape(prevChar))
			{
				this.processSegment(this.parser.parseNode(range, this.segmentBuffer.toString()));
				this.tokenizer.setSyntax(this.parser.getFormatOptions());
				StringUtils2.truncate(this.segmentBuffer, 0);
				return true;
			}
		}
		else if (this.parser.getFormatType() == 5)
		{
			if (ch == '\r')
			{
				Segment segment = this.parser.parseNode(range, this.segmentBuffer.toString());
				if (!this.inGroup && !this.parser.isInterchangeStart(segment.getTag()))
				{ 
					this.endTransaction();
				}
				this.processSegment(segment);
				this.tokenizer.setSyntax(this.parser.getFormatOptions());
				this.tokenizer.resetParser();
				StringUtils2.truncate(this.segmentBuffer, 0);
				return true;
			}
		}
		else if (this.parser.getFormatType() == 2)
		{
			if (ch == '>')
			{
				Segment segment = this.parser.parseNode(range, this.segmentBuffer.toString());
				StringUtils2.truncate(this.segmentBuffer, 0);
				if (segment != null)
				{
					this.setUna(((EdiXmlConverter)this.parser).hasUna());
					this.processSegment(segment);
					return true;
				}
			}
		}
		else if (this.parser.getFormatType() == 6 && ch == '}')
		{
			Segment segment = this.parser.parseNode(range, this.segmentBuffer.toString());
			StringUtils2.truncate(this.segmentBuffer, 0);
			if (segment != null)
			{
				this.setUna(((X12XmlWriter)this.parser).isEnded());
				this.processSegment(segment);
				return true;
			}
		}
		return false;
	}

	public String getCurrentTag()
	{
		if (this.currentNode == null)
		{ 
			return "";
		}
		return this.currentNode.getPath();
	}

	private void emitSegment(IntRange range) throws ProviderException
	{
		this.processSegment(this.parser.parseNode(range, this.segmentBuffer.toString()));
		this.tokenizer.setSyntax(this.parser.getFormatOptions());
	}

	private void startGroup(Segment segment)
	{
		this.schema = null;
		String tag = this.parser.getTransactionSetId(segment);
		this.writeAttribute(this.parser, tag);
	}

	private void matchSchemaNode(Segment segment)
	{
		if (this.currentNode == null)
		{ 
			return;
		}
		ElementCursor childName = null;
		while (!this.currentNode.matches(segment))
		{
			if (this.currentNode.isRepeatable() && (this.currentNode.getMinOccurs() <= 0 || this.currentNode.getRepeatCount() < this.currentNode.getMinOccurs()))
			{ 
				childName = this.currentNode.enter();
				while (!childName.matches(segment))
				{
					if (!childName.nextSibling())
					{
						childName = null;
						break;
					}
				}
				if (childName != null)
				{ 
					break;
				}
			}
			if (!this.currentNode.isChoiceStart() && this.getLevel() != 0)
			{ 
				this.currentNode.validateElement(this.errorHandler, this.segmentIndex + 1, segment);
			}
			if (!this.currentNode.nextSibling())
			{
				if (this.currentNode.isSequenceStart() || this.currentNode.isChoiceStart())
				{ 
					this.flush();
				}
				this.currentNode = this.currentNode.getParent();
				if (this.currentNode == null)
				{
					this.reportUnknownSegment(segment);
					return;
				}
			}
		}
		while (this.currentNode.isOptional() || this.currentNode.isRepeatable())
		{
			this.writeTag(this.currentNode.isOptional() ? this.currentNode.getValue() : this.currentNode.getDefaultValue());
			this.currentNode.increment();
			if (this.getLevel() != 0)
			{
				this.currentNode.validateValue(this.errorHandler, this.segmentIndex + 1, this.currentNode.getName(), segment.getStartPosition(0), segment.getEndPosition(0));
			}
			if (childName == null)
			{ 
				this.currentNode = this.currentNode.enter();
			}
			else
			{
				this.currentNode = childName;
				childName = null;
			}
		}
		segment.attachDefinition(this.currentNode.getChild());
		this.currentNode.increment();
	}

	private void processSegment(Segment segment)
	{
		if (segment == null)
		{
			return;
		}
		segment.setIndex(++this.segmentIndex);
		try
		{
			if (segment.getDefinition() == null)
			{ 
				segment.attachDefinition(this.parser.getSegmentDef(segment.getTag()));
			}
			this.parser.processSegment(segment);
		}
		catch (ProviderException err)
		{
			if (err.getErrorCode() == 1101 && this.errorHandler != null)
			{ 
				this.errorHandler.report(10, ProviderException.describe(err), segment.getIndex(), segment.getTag(), "024", "8", "1", segment.getCount() + 1, segment.getStartPosition(segment.getCount() + 1), segment.getEndPosition(segment.getCount() + 1));
			}
			else if (err.getErrorCode() == 1103 && this.errorHandler != null)
			{ 
				this.errorHandler.report(12, ProviderException.describe(err), segment.getIndex(), segment.getTag(), "014", "8", "8", segment.getCount() + 1, segment.getStartPosition(segment.getCount() + 1), segment.getEndPosition(segment.getCount() + 1));
			}
			else
			{
				if (err.getErrorCode() != 1104 || this.errorHandler == null)
				{
					if (err.getErrorCode() == 1102)
					{
						try
						{
							if (this.errorHandler != null)
							{ 
								this.errorHandler.report(10, ProviderException.describe(err), segment.getIndex(), segment.getTag(), "022", "8", "1", segment.getCount() + 1, segment.getStartPosition(segment.getCount() + 1), segment.getEndPosition(segment.getCount() + 1));
							}
							this.writeTitle(segment);
						}
						catch (Exception ex) {}
					}
					throw err;
				}
				this.errorHandler.report(12, ProviderException.describe(err), segment.getIndex(), segment.getTag(), "015", "8", "9", segment.getCount() + 1, segment.getStartPosition(segment.getCount() + 1), segment.getEndPosition(segment.getCount() + 1));
			}
		}
		String tag = segment.getTag();
		if (this.parser.isInterchangeStart(tag))
		{
			if (this.inGroup && !this.parser.hasInterchangeHeader())
			{ 
				this.endInterchangeGroup();
			}
			this.inGroup = true;
			this.writeTitle(segment);
			this.resetCount(2);
			this.resetCount(1);
			this.header = this.parser.getInterchangeControlNumber(segment);
		}
		else if (this.parser.isInterchangeEnd(tag))
		{
			if (this.inSet && !this.parser.hasTransactionTrailer())
			{ 
				this.endSegmentGroup();
			}
			this.inGroup = false;
			this.writeLink(segment);
			if (this.getLevel() != 0)
			{
				this.checkTotalCount(3, segment, 2);
				this.checkControlNumber(4, segment, this.header);
			}
			this.header = "";
			this.detailValue = "";
			this.trailerValue = "";
			this.state = 0;
		}
		else if (this.parser.isGroupStart(tag))
		{
			this.writeAuthor(segment);
			this.resetCount(1);
			this.incrementCount(2);
			this.detailValue = "";
			try
			{ 
				this.detailValue = this.parser.getGroupControlNumber(segment);
			}
			catch (ProviderException err)
			{
				if (err.getErrorCode() != 1011)
				{ 
					throw err;
				}
				if (this.errorHandler != null)
				{
					this.errorHandler.report(10, ProviderException.describe(err), segment.getIndex(), segment.getTag(), "024", "8", "1", segment.getCount() + 1, segment.getStartPosition(segment.getCount() + 1), segment.getEndPosition(segment.getCount() + 1));
				}
			}
		}
		else if (this.parser.isGroupEnd(tag))
		{
			if (this.inSet && !this.parser.hasTransactionTrailer())
			{ 
				this.endSegmentGroup();
			}
			this.writeDate(segment);
			if (this.getLevel() != 0)
			{
				this.checkTotalCount(2, segment, 1);
				this.checkControlNumber(5, segment, this.detailValue);
			}
		}
		else if (this.parser.isTransactionStart(tag))
		{
			if (this.inSet && !this.parser.hasTransactionTrailer())
			{ 
				this.endSegmentGroup();
			}
			this.inSet = true;
			if (!tag.equals("TXS") || this.schema == null)
			{ 
				this.startGroup(segment);
			}
			if (this.currentNode != null && segment.getDefinition() == null)
			{
				segment.attachDefinition(this.currentNode.getChild());
				this.writeSummary(segment);
				this.currentNode.advance();
			}
			else
			{ 
				this.writeSummary(segment);
			}
			this.resetCount(0);
			this.incrementCount(1);
			if ((this.parser.getDelegate() != null) ? this.parser.getDelegate().hasTransactionHeader() : this.parser.hasTransactionHeader())
			{ 
				this.incrementCount(0);
			}
			this.trailerValue = this.parser.getTransactionControlNumber(segment);
		}
		else if (this.parser.isTransactionEnd(tag))
		{
			while (this.currentNode != null && (this.currentNode.isSequenceStart() || this.currentNode.isChoiceStart()))
			{
				this.flush();
				this.currentNode = this.currentNode.getParent();
			}
			this.inSet = false;
			if (tag.equals("TXE"))
			{ 
				this.schema = null;
			}
			this.writeContent(segment);
			if (this.parser.hasTransactionTrailer())
			{ 
				this.incrementCount(0);
			}
			if (this.getLevel() != 0)
			{
				this.checkTotalCount(1, segment, 0);
				this.checkControlNumber(6, segment, this.trailerValue);
			}
		}
		else
		{
			// Outside a set: build and process a synthetic header segment from the buffered text first
			if (!this.inSet && !this.parser.hasTransactionHeader())
			{
				Segment group = new Segment(this.position.start, this.position.end);
				group.setElementValue(0, this.outputBuffer.toString());
				this.parser.fillTransactionHeader(null, segment.getTag(), group);
				group.setIndex(this.segmentIndex + 1);
				this.processSegment(group);
				if (this.currentNode != null && segment.getDefinition() == null)
				{
					this.matchSchemaNode(segment);
					this.parser.processSegment(segment);
				}
			}
			this.incrementCount(0);
			this.forwardSegment(segment);
			if (this.currentNode != null && this.getLevel() != 0)
			{ 
				this.currentNode.validateValue(this.errorHandler, segment.getIndex(), segment.getTag(), segment.getStartPosition(0), segment.getEndPosition(0));
			}
			if (this.inSet && !this.parser.hasTransactionTrailer() && this.schema != null && this.schema.getChildCount() > 2)
			{
				SegmentNode n = ((SegmentNode)this.schema).getChild(this.schema.getChildCount() - 1);
				if (n.getKind() == 1 && n.getChildCount() <= 0 && StringUtils2.equalsNullSafe(n.getTagName(), tag))
				{ 
					this.endSegmentGroup();
				}
			}
		}
		if (this.getLevel() != 0 && (!segment.getTag().equals("TXE") || segment.getCount() != 0))
		{
			segment.setFlagged(this.trackPositions);
			segment.validate(this.errorHandler, this.validate);
			if (this.reportDetails)
			{ 
				segment.validate(this.errorHandler);
			}
		}
		StringUtils2.truncate(this.outputBuffer, 0);
	}

	private void incrementCount(int index)
	{
		int n = index;
		this.counts[n] = this.counts[n] + 1;
	}

	private void resetCount(int index)
	{
		this.counts[index] = 0;
	}

	private int getCount(int index)
	{
		return this.counts[index];
	}

	private void checkTotalCount(int index, Segment segment, int countIndex)
	{
		if (segment.getCount() <= 0)
		{ 
			return;
		}
		XmlNodeCursor ts = segment.getField(0);
		int expected = ts.getCurrentInt();
		int actual = this.getCount(countIndex);
		if (countIndex == 2 && this.getCount(2) == 0)
		{ 
			actual = this.getCount(1);
		}
		if (expected != actual)
		{ 
			this.reportError(index, segment, ts.getDisplayName() + " has an invalid total count number. Actual count was " + this.getCount(countIndex), "000", "8", "7");
		}
	}

	private void checkControlNumber(int index, Segment segment, String expected)
	{
		if (!((this.parser.getDelegate() != null) ? this.parser.getDelegate().writesValueElement() : this.parser.writesValueElement()))
		{ 
			return;
		}
		String actual = "";
		XmlNodeCursor ts = null;
		try
		{
			actual = this.parser.getTrailerControlNumber(segment);
			ts = segment.getField(1);
		}
		catch (Exception ex) {}
		if (!expected.equals(actual))
		{ 
			this.reportError(index, segment, ((ts == null) ? segment.getName() : ts.getDisplayName()) + " has an invalid control number. Expected value was: " + expected, (index == 4) ? "001" : "000", "8", "7");
		}
	}

	private void reportError(int level, Segment segment, String message, String code1, String code2, String code3)
	{
		if (this.errorHandler != null)
		{ 
			this.errorHandler.report(level, message, segment.getIndex(), segment.getTag(), code1, code2, code3, 0, segment.getStartPosition(0), segment.getEndPosition(0));
		}
	}

	private boolean hasSchemaOptions()
	{
		return this.parser != null && this.parser.getNameLength() > 0;
	}

	private void endSegmentGroup()
	{
		Segment segment = new Segment(this.position.start, this.position.end);
		this.parser.fillTransactionTrailer(null, segment, segment, this.getCount(0));
		segment.setIndex(this.segmentIndex + 1);
		this.processSegment(segment);
	}

	private void endTransaction()
	{
		Segment segment = new Segment(this.position.start, this.position.end);
		this.parser.fillInterchangeHeader(segment);
		segment.setIndex(this.segmentIndex + 1);
		this.processSegment(segment);
	}

	private void endInterchangeGroup()
	{
		Segment segment = new Segment(this.position.start, this.position.end);
		this.parser.fillInterchangeTrailer(segment, segment, (this.getCount(2) == 0) ? this.getCount(1) : this.getCount(2));
		segment.setIndex(this.segmentIndex + 1);
		this.processSegment(segment);
	}

	private void reportUnknownSegment(Segment segment)
	{
		String defaultMessage = "The " + (this.segmentIndex + 1) + "th segment with tag " + segment.getTag();
		String message;
		if (this.schema != null)
		{
			boolean found = false;
			ElementCursor current = new ElementCursor(null, this.schema, 0);
			while (current != null && !(found = current.matches(segment)))
			{
				if (!current.isOptional() && !current.isRepeatable())
				{
					while (current != null && !current.nextSibling())
					{ 
						current = current.getParent();
					}
				}
				else
				{ 
					current = current.enter();
				}
			}
			if (found)
			{
				message = defaultMessage + " is not in a valid position in the specified schema (" + this.schema.getCatalogName() + " " + this.schema.getVersion() + "). This may indicate that the input file contains segments that are out of order.";
			}
			else
			{ 
				message = defaultMessage + " is not defined in the specified schema (" + this.schema.getCatalogName() + " " + this.schema.getVersion() + ").";
			}
		}
		else
		{ 
			message = defaultMessage + " is not defined in the specified schema.";
		}
		segment.setError(new ProviderException(1004, message));
	}

	private boolean isInPlaceSyntax()
	{
		return this.parser.getFormatType() == 2 && ((EdiXmlConverter)this.parser).getCheckSyntax();
	}

	@Override
	public void writeTitle(Segment segment)
	{
		if (this.listener != null)
		{ 
			this.listener.writeTitle(segment);
		}
	}

	@Override
	public void writeLink(Segment segment)
	{
		if (this.listener != null)
		{ 
			this.listener.writeLink(segment);
		}
	}

	@Override
	public void writeAuthor(Segment segment)
	{
		if (this.listener != null)
		{ 
			this.listener.writeAuthor(segment);
		}
	}

	@Override
	public void writeDate(Segment segment)
	{
		if (this.listener != null)
		{ 
			this.listener.writeDate(segment);
		}
	}

	@Override
	public void writeSummary(Segment segment)
	{
		if (this.listener != null)
		{ 
			this.listener.writeSummary(segment);
		}
	}

	@Override
	public void writeContent(Segment segment)
	{
		if (this.listener != null)
		{ 
			this.listener.writeContent(segment);
		}
	}

	@Override
	public void writeTag(String tag)
	{
		if (this.listener != null)
		{ 
			this.listener.writeTag(tag);
		}
	}

	@Override
	public void flush()
	{
		if (this.listener != null)
		{ 
			this.listener.flush();
		}
	}

	public void forwardSegment(Segment segment)
	{
		if (this.listener != null)
		{ 
			this.listener.writeCategory(segment);
		}
	}

	@Override
	public void writeCategory(Segment segment)
	{
		this.processSegment(segment);
	}

	@Override
	public void writeAttribute(AbstractColumnFormatter formatter, String tag)
	{
		if (this.listener != null)
		{ 
			this.listener.writeAttribute(formatter, tag);
		}
		this.currentNode = null;
		if (this.schema != null)
		{
			this.currentNode = new ElementCursor(null, this.schema, 0);
			if (!this.inSet && !this.parser.hasTransactionHeader())
			{
				this.tempSegment.setDefinition(null);
				this.tempSegment.setTag(tag);
				this.matchSchemaNode(this.tempSegment);
				this.tokenizer.setListener(this.tempSegment.getDefinition());
			}
		}
	}

	@Override
	public void writeId(String tag)
	{
		if (this.parser.getFormatType() == 5 && (StringUtils2.equalsNullSafe(tag, "FHS") || StringUtils2.equalsNullSafe(tag, "BHS") || StringUtils2.equalsNullSafe(tag, "MSH")))
		{
			DelimiterSettings delimiters = this.parser.getFormatOptions();
			StringUtils2.truncate(this.outputBuffer, 0);
			StringUtils2.truncate(this.segmentBuffer, 0);
			this.segmentBuffer.append(tag);
			this.segmentBuffer.append(delimiters.getSeparator());
			this.state = 0;
		}
		else
		{
			MenuGroup element = this.parser.getSegmentDef(tag);
			if (element != null)
			{ 
				this.tokenizer.setListener(element);
			}
			else if (this.currentNode != null && this.parser.getNameLength() > 0)
			{
				this.tempSegment.setDefinition(null);
				this.tempSegment.setTag(tag);
				this.matchSchemaNode(this.tempSegment);
				this.tokenizer.setListener(this.tempSegment.getDefinition());
			}
			else
			{
				this.tokenizer.setListener((MenuGroup)null);
			}
		}
	}

	@Override
	public void writeGuid(Segment segment)
	{
		if (segment.getDefinition() == null)
		{
			this.matchSchemaNode(segment);
		}
	}
}
