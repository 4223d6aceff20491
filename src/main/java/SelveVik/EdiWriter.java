/*
 * Builds EDI output one segment at a time through a nested state machine: state 0 is idle, 1 is an
 * open interchange, 2 an open functional group and 3 an open transaction. Callers open levels with
 * startInterchange, startGroup and startTransaction, add segments with writeSegment, and fill them
 * with the element, component and loop methods. Each segment stays pending in currentSegment until
 * the next segment or level change calls writeCurrentSegment, which validates it, renders it for
 * the active standard, encodes it and writes it. Starting a level first closes deeper levels
 * through popStateTo, and the end methods write the trailers that the formatter builds from the
 * saved header segments and counters. Output goes to a file, to an in-memory stream whose bytes
 * are copied into buffer when flushed, or to a stream already held in output, and every written
 * byte chunk is also passed to the listener.
 */
package SelveVik;

public class EdiWriter extends X12ParserSettings
{

  /**
   * Taken from the X12XmlWriter typeTag in startInterchange when the standard is 6, and used as
   * the name of the Loop value in startLoop.
   */
  private String rootElement2;
  /**
   * Line ending added after each segment: 0 adds none, 1 adds "\r", 2 adds "\n", and any other
   * value adds "\r\n". It can only change while state is 0.
   */
  private int newlineStyle;
  /**
   * Clamped to 0..2. With 0, an existing file is refused unless this writer already started it.
   * With 2, the file is opened for appending. With 1, the first interchange truncates the file.
   */
  private int writeMode;
  private String fileName;
  /**
   * Receives the bytes of an owned in-memory output stream each time flushAndClose closes it, so
   * it collects every interchange written without a file.
   */
  private PacketBuffer buffer = new PacketBuffer();
  /**
   * Makes the formatter's header text be written at most once, until resetState or setFileName
   * clears it.
   */
  private boolean headerWritten;
  /**
   * Set once the file has been opened. Later interchanges then append to it and skip the
   * existing-file check.
   */
  private boolean fileStarted;

  /**
   * Nesting level: 0 none, 1 interchange, 2 functional group, 3 transaction, matching the cases in
   * closeCurrentLevel.
   */
  private int state;
  private int savedState;			// state before the current transaction was started
  /**
   * Counts the groups in the current interchange. When it is 0, the interchange trailer is given
   * transactionCount instead.
   */
  private int groupCount;
  /**
   * Counts the transactions in the current group, or in the interchange when no group was started.
   * startGroup resets it.
   */
  private int transactionCount;
  /**
   * Counts the segments of the current transaction, including its header and trailer. It is passed
   * to the transaction trailer.
   */
  private int segmentCount;
  /**
   * Incremented by beginSegment to give each begun segment its index. It is reset only by
   * resetCounters.
   */
  private int sequenceNumber;
  /**
   * Zero-based index of the element being written in currentSegment. It is reset to 0 whenever a
   * segment is begun or written.
   */
  private int elementPosition;
  /**
   * Set to -1 between elements so that the pre-increment in writeComponent writes the first
   * component at index 0.
   */
  private int componentPosition;
  private int subComponentPosition;
  /**
   * True between startElement and endElement. endElement only advances elementPosition while this
   * is set.
   */
  private boolean elementOpen;
  /**
   * Stack of open loop ids, created fresh by each startTransaction. endLoop pops the ids last-in
   * first-out.
   */
  private java.util.Vector loopStack;
  /**
   * Segment being filled and not yet written. writeCurrentSegment does nothing while it is null.
   */
  private Segment currentSegment;
  /**
   * The interchange, group and transaction header segments are kept after being written, so their
   * trailers can be built from them.
   */
  private Segment interchangeSegment;
  private Segment groupSegment;
  private Segment transactionSegment;
  /**
   * Catalog of the current transaction. It stays null when findSchema finds none, and segments are
   * then built without definitions.
   */
  private Catalog schema;

  private java.io.OutputStream output;
  /**
   * When true, flushAndClose closes output and clears it, so the next interchange opens a new
   * stream.
   */
  private boolean ownsOutput = false;
  private EdiWriterListener listener;
  /**
   * Used by the standard-6 formatter for segments and loop objects. resetState recreates it with
   * the current listener.
   */
  private JsonStreamWriter xmlWriter;

  private boolean includeUna;
  private boolean transactionOnly;
  private boolean includeEmptyElements;
  private boolean expandQualifierValues;
  private String controllingAgency;
  private String encoding;
  private boolean crossFieldValidationEnabled;
  private boolean fieldDatatypeValidationEnabled;
  private boolean closeStreamAfterInterchange = false;

  private boolean noBuffer;

  /**
   * @param sink may be null or a EdiWriterListener
   * @param marker passed on to the base settings
   */
  public EdiWriter(Object sink, Object marker)
  {
    super(marker);
    rootElement2 = "";
    output = null;
    listener = null;
    // Only a sink of type EdiWriterListener is kept; any other object leaves listener null, so
    // status, error and data events are dropped.
    if (sink != null && sink instanceof EdiWriterListener) 
      listener = (EdiWriterListener)sink;

    // Must run after listener is assigned, because resetState builds xmlWriter from the listener.
    resetState();
    this.encoding = "ascii";
    this.includeUna = true;
    this.transactionOnly = false;
    this.includeEmptyElements = true;
    this.expandQualifierValues = false;
    this.controllingAgency = "UN";
    this.crossFieldValidationEnabled = false;
    this.fieldDatatypeValidationEnabled = false;
    this.closeStreamAfterInterchange = false;
    this.noBuffer = false;
  }

  /**
   * Any exception from flushAndClose is discarded, and a false argument does nothing.
   */
  @Override
  public void onCloseChanged(boolean closing)
  {
    // when closing, flush and close the pending output
    try
    {
      if(closing) 
      {
        flushAndClose();
      }
    }
    catch(Exception ex)
    {
    }
  }

  /**
   * Returns true if cross-field validation is enabled, false otherwise.
   */
  public boolean getCrossFieldValidationEnabled()
  {
    return this.crossFieldValidationEnabled;
  }

  /**
   * Enables or disables cross-field validation.
   * The default value is false.
   */
  public void setCrossFieldValidationEnabled(boolean value)
  {
    this.crossFieldValidationEnabled = value;
  }

  /**
  Gets the field-level datatype validation setting.
*/
  public boolean getFieldDatatypeValidationEnabled()
  {
    return this.fieldDatatypeValidationEnabled;
  }


  /**
  Enables or disables datatype validation for all fields.
*/
  public void setFieldDatatypeValidationEnabled(boolean propertyValue)
  {
    this.fieldDatatypeValidationEnabled = propertyValue;
  }


  /**
   * Returns the file write mode.
   * @return 0 when an existing file must not be written, 2 to append; the default value is 0
   */
  public int getWriteMode()
  {
    return this.writeMode;
  }

  /**
   * Sets the file write mode.
   * @param level a value from 0 to 2; any other value falls back to 0.
   */
  public void isSimulable(int level)
  {
    // Out-of-range values are replaced rather than rejected; for example, 5 or -1 both become 0.
    this.writeMode = level;
    if (this.writeMode < 0 || this.writeMode > 2)
      this.writeMode = 0;
  }

  /**
  Gets the TransactionOnly setting.
*/
  public boolean getTransactionOnly()
  {
    return this.transactionOnly;
  }


  /**
  Sets the TransactionOnly setting.
*/
  public void setTransactionOnly(boolean propertyValue)
  {
    this.transactionOnly = propertyValue;
  }

  /**
   * Gets the includeEmptyElements setting.
   */
  public boolean getIncludeEmptyElements()
  {
    return this.includeEmptyElements;
  }
  /**
   * Sets the includeEmptyElements setting.
   */
  public void setIncludeEmptyElements(boolean propertyValue)
  {
    this.includeEmptyElements = propertyValue;
  }

  /**
   * Gets the ExpandQualifierValues setting.
   */
  public boolean getExpandQualifierValues()
  {
    return this.expandQualifierValues;
  }

  /**
   * Sets the ExpandQualifierValues setting.
   */
  public void setExpandQualifierValues(boolean propertyValue)
  {
    this.expandQualifierValues = propertyValue;
  }

  /**
   * Gets the UNH2.2 controlling agency.
   * @return string 
   */
  public String getControllingAgency()
  {
    return this.controllingAgency;
  }
  /**
   * Used to set the controlling agency in UNH2.2.
   * @param value the controlling agency
   */
  public void parseValidationLevel(String value)
  {
     this.controllingAgency = value;
  }

  /**
   * Gets the encoding value.
   * @return string encoding
   */
  public String getEncoding()
  {
    return this.encoding;
  }
  /**
   * Used to set the encoding value when writing the file.
   * @param value, the encoding value
   */
  public void setEncoding(String value)
  {
    this.encoding = value;
  }

  /**
   * Sets the fileName property.
   */
  public void setFileName(String value)
  {
    this.fileName = value;
    // Clearing these flags makes the next interchange write the header text again, run the
    // existing-file check and truncate or append according to the write mode.
    headerWritten = false;
    fileStarted = false;
  }

  /**
   * Gets the NewlineStyle property, which specifies new line style in the output file.
   */
  public int getNewlineStyle()
  {
    return this.newlineStyle;
  }
  /**
   * Sets the NewlineStyle property, which specifies new line style in the output file.
   */
  public void setNewlineStyle(int value)
  {
    // Ignored while any level is open, so the line ending stays fixed for a whole interchange.
    if (state == 0)
      newlineStyle = value;
  }

  /**
   * Gets the includeUna setting.
   */
  public boolean getIncludeUna()
  {
    return this.includeUna;
  }

  /**
   * Sets the includeUna setting.
   */
  public void setIncludeUna(boolean propertyValue)
  {
    this.includeUna = propertyValue;
  }

  /**
   * Setting true before startInterchange suppresses the header text for the following
   * interchanges.
   */
  public void setHeaderWritten(boolean value)
  {
    this.headerWritten = value;
  }

  /**
   * Passes an output option to the XML formatter of the current standard.
   */
  public void setDocumentOption(boolean value)
  {
    // Only standards 2 and 6 use this option; for any other standard, or without a formatter, the
    // call has no effect.
    if (getStandard() == 2 && getFormatter() != null)
    {
      ((EdiXmlConverter)getFormatter()).setTrimValues(value);
    }
    if (getStandard() == 6 && getFormatter() != null)
    {
      ((X12XmlWriter)getFormatter()).setIndented(value);
    }
  }

  /**
   Gets whether an externally supplied stream is closed when the current interchange is closed.
   The default value is false, meaning the stream is left open after the interchange is
   closed.
   */
  public boolean getCloseStreamAfterInterchange()
  {
    return closeStreamAfterInterchange;
  }

  /**
   Sets whether an externally supplied stream is closed when the current interchange is closed.
   The default value is false, meaning the stream is left open after the interchange is
   closed.
   */
  public void setCloseStreamAfterInterchange(boolean value)
  {
    closeStreamAfterInterchange = value;
  }

  /// <summary>
  /// When true and no file name is set, no in-memory output buffer is created.
  /// The default value is false.
  /// <summary>
  public void setNoBuffer(boolean value)
   {
      noBuffer = value;
  }

  /**
   Resets all the states and starts over.
*/

  public void reset()
    throws ProtocolException
  {
    // Closes any current output stream and clears the buffer, counters, file name and write mode;
    // the trailers of open levels are not written.
    resetState();
  }

  /**
   * Closes any open levels, opens output, writes the header text once, enters state 1 and leaves
   * the interchange header segment pending. A ProtocolException is reported to the listener, then
   * rethrown.
   */
  public void startInterchange(String sender)
    throws ProtocolException
  {
    AbstractColumnFormatter formatter = getFormatter();
    ProtocolException thrown = null;

    popStateTo(0);
    if (getStandard() == 6)
      rootElement2 = ((X12XmlWriter)formatter).typeTag;
    try
    {
      openOutput();
      // Refused because nothing would separate segments: there is no segment delimiter and no line
      // ending, and the formatter's name length is not positive. Standard 2 is exempt.
      if (getStandard() != 2 && getDelimiters().getSegmentDelimiter() == '\0' && newlineStyle == 0 &&  formatter.getNameLength() <= 0) {
        throw new ProtocolException(1010, "Suffix is required when segment delimiter is empty.");
      }
      formatter.setPrefix(sender);
      // Runs only with includeUna set and the header not yet written; for example, a second
      // interchange into the same file gets no second header.
      if (includeUna && !headerWritten)
      {
        headerWritten = true;
        writeRaw(formatter.getHeaderText());
      }

      state = 1;
      // The header is only begun here. It is written when the next segment or level change calls
      // writeCurrentSegment.
      if (formatter.hasInterchangeHeader())
      {
        interchangeSegment = new Segment();
        formatter.fillInterchangeHeader(interchangeSegment);
        beginSegment(interchangeSegment);
      }
      groupCount = 0;
    }
    catch (ProtocolException ee)
    {
      thrown = ee;
    }
    finally
    {
      // Errors are reported to the listener in the finally block and rethrown after it, so the
      // caller sees the same exception.
      if (thrown != null)
        logMessage(thrown.getErrorCode(), thrown.getMessage());
    }
    if (thrown != null)
      throw thrown;
  }	

  /**
   * Closes any open group or transaction, writes the pending segment, then begins a group header
   * and resets transactionCount.
   */
  public void startGroup()
    throws ProtocolException
  {
    ProtocolException thrown = null;
    AbstractColumnFormatter formatter = getFormatter();

    popStateTo(1);
    try
    {
      openOutput();
      // For standard 5 at the interchange level, an empty pending header is not written; it is
      // replaced by the new header and dropped. A header with elements, or any other standard, is
      // written first.
      if (currentSegment != null && (state != 1 || getStandard() != 5 || currentSegment.getElementCount() > 0)) writeCurrentSegment();
      state = 2;
      groupSegment = new Segment();
      formatter.fillGroupHeader(groupSegment);
      beginSegment(groupSegment);
      transactionCount = 0;
      groupCount++;
    }
    catch (ProtocolException ex)
    {
      thrown = ex;
    }
    finally
    {
      if (thrown != null)
        logMessage(thrown.getErrorCode(), thrown.getMessage());		
    }
    if (thrown != null)
      throw thrown;
  }

  /**
   * Closes any open transaction, looks up the schema for id, saves the enclosing state and begins
   * the transaction header when the formatter has one.
   */
  public void startTransaction(String id)
    throws ProtocolException
  {
    ProtocolException thrown = null;
    AbstractColumnFormatter formatter = getFormatter();

    popStateTo(2);
    try
    {
      openOutput();
      if (currentSegment != null && (state != 1 || getStandard() != 5 || currentSegment.getElementCount() > 0)) writeCurrentSegment();

      // A missing schema is only reported with code 1005; the transaction still opens, and its
      // segments are built without definitions.
      schema = findSchema(id);
      if (schema == null)
        logMessage(1005, "Could not find schema for transaction set " + id);

      // Holds 2 for a transaction inside a group, or 1 directly inside an interchange.
      // endTransaction restores this value.
      savedState = state;
      state = 3;
      if (formatter.hasTransactionHeader())
      {
        transactionSegment = new Segment();
        // The controlling agency reaches the header through a different setter for each format
        // kind, and it must be set before fillTransactionHeader builds the header.
        if(formatter.getFormatKind() == 1)
        {
          ((EdifactSegmentHandler)formatter).setSegmentPrefix(getControllingAgency());
        }
        else if(formatter.getFormatKind() == 2)
        {
          ((EdiXmlConverter)formatter).setSeparator(getControllingAgency());
        }

        formatter.fillTransactionHeader(schema, id, transactionSegment);
        beginSegment(transactionSegment);
        // Starts at 1 so the header is counted; without a header the count starts at 0.
        segmentCount = 1;
      }
      else
        segmentCount = 0;
      transactionCount++;
      loopStack = new java.util.Vector<>();
    }
    catch (ProtocolException ex)
    {
      thrown = ex;
    }
    finally
    {
      if (thrown != null)
        logMessage(thrown.getErrorCode(), thrown.getMessage());		
    }
    if (thrown != null)
      throw thrown;
  }

  /**
   * Writes the pending segment and begins a new one. A TA1 is allowed only directly in an
   * interchange, and any other tag only inside a transaction unless forceOverWrite is true.
   */
  public void writeSegment(String tag, String name, String qualifier, boolean forceOverWrite)
    throws ProtocolException
  {
    if (tag.equals("TA1"))
    {
      if (state != 1)
        throw TextUtil.plainError("Cannot create a new TA1 segment before creating a interchange first.");
    }
    else if (state != 3 && !forceOverWrite)
      throw TextUtil.plainError("Cannot create a new segment before creating a transaction first.");

    if (currentSegment != null)
      writeCurrentSegment();

    // With a schema, the definition is looked up in the schema first and then in the formatter; if
    // neither knows the tag, an unknown-tag error is thrown.
    if (schema != null) 
    {
      MenuGroup sdef = schema.findFile(tag);		
      if (sdef == null)
        sdef = getFormatter().getSegmentDef(tag);
      if (sdef == null)
        throw TextUtil.unknownTagError(tag);

      Segment child = new Segment();
      child.setDefinition(sdef);
      if (!TextUtil.isEmpty(name))
        child.setSegmentName(name);		
      if (!TextUtil.isEmpty(qualifier))
        child.setValue(qualifier);
      beginSegment(child);
    }
    else 
    {
      Segment child = new Segment();
      // Without a schema, the segment takes the name if given, or else the tag.
      child.setSegmentName(TextUtil.isEmpty(name) ? tag : name);		
      if (!TextUtil.isEmpty(qualifier))
        child.setValue(qualifier);
      beginSegment(child);
    }
    // Counts toward the trailer total even for TA1 or segments forced outside a transaction.
    segmentCount++;
  }	

  /**
   Writes the current segment.
   */
  public void endSegment()
    throws ProtocolException
  {
    writeCurrentSegment();
  }

  /**
   * Writes the pending segment and, inside a transaction, the trailer. It then restores the
   * enclosing state, or with transactionOnly set, closes the output.
   */
  public void endTransaction()
    throws ProtocolException
  {
    writeCurrentSegment();
    AbstractColumnFormatter formatter = getFormatter();
    if (state == 3 && formatter.hasTransactionTrailer())
    {
      // Counts the trailer itself; for example, a header, three segments and the trailer give 1 +
      // 3 + 1 = 5.
      segmentCount++;
      currentSegment = new Segment();
      formatter.fillTransactionTrailer(schema, transactionSegment, currentSegment, segmentCount);
      writeCurrentSegment();
    }
    schema = null;
    transactionSegment = null;
    if (getTransactionOnly()) 
    {
      // State is set to 0 before flushAndClose so its popStateTo has no levels left to close.
      state = 0;
      flushAndClose();
    }
    else
      state = savedState;
  }

  /**
   * Closes any open transaction, requires a group to be open, writes the group trailer and returns
   * to state 1.
   */
  public void endGroup()
    throws ProtocolException
  {
    writeCurrentSegment();
    if (state == 3)
      endTransaction();
    if (state != 2)
      throw TextUtil.plainError("There is no open functional group");

    AbstractColumnFormatter formatter = getFormatter();
    // Format kind 5 writes no group trailer; state still returns to 1.
    if (formatter.getFormatKind() != 5)
    {
      currentSegment = new Segment();
      formatter.fillGroupTrailer(groupSegment, currentSegment, transactionCount);
      writeCurrentSegment();
    }
    state = 1;
    groupSegment = null;
  }

  /**
   * Closes any open group and transaction, writes the interchange trailer when there is an
   * interchange header, and flushes and closes output.
   */
  public void endInterchange()
    throws ProtocolException
  {
    writeCurrentSegment();

    if (state == 2)
      endGroup();
    else if (state == 3)
    {
      // A transaction begun inside a group is closed through endGroup, which ends both levels;
      // otherwise only the transaction is ended.
      if (savedState == 2) endGroup();
      else endTransaction();
    }			

    AbstractColumnFormatter formatter = getFormatter();
    if (state == 1 && formatter.hasInterchangeHeader())
    {
      currentSegment = new Segment();
      // The count is the number of groups, or the number of transactions when no group was
      // started; for example, three bare transactions give 3.
      formatter.fillInterchangeTrailer(interchangeSegment, currentSegment, groupCount == 0 ? transactionCount : groupCount);
      writeCurrentSegment();
    }
    state = 0;
    interchangeSegment = null;
    flushAndClose();
  }

  /**
   * Sets the parent name of the field at the current element position, or at the
   * previous one when previous is true; the field is added if it does not exist yet.
   */
  public void setElementValue(String parentName, boolean previous)
  {
    // With previous true it names the element just finished, since endElement has already advanced
    // elementPosition.
    int position = previous ? elementPosition - 1 : elementPosition;
    XmlNodeCursor field = null;
    if (position < currentSegment.getElementCount())
      field = currentSegment.getField(position);
    if (field == null)
    {
      // A position beyond the existing elements, or an empty slot, is created first so that
      // setName has a field to act on.
      currentSegment.checkElementExists(position);
      field = currentSegment.getField(position);
    }
    field.setName(parentName);
  }
  
  /**
   * Requires an open transaction. It writes the pending segment, pushes the loop id and, for
   * standards 2 and 6, writes the loop opening.
   */
  public void startLoop(String loopId)
                    throws ProtocolException		
  {
    if (state != 3)
      throw TextUtil.plainError("Cannot start a loop before creating a transaction first.");

    if (this.currentSegment != null)
    {
      writeCurrentSegment();
    }
    loopStack.add(loopId);

    // A "*" id is tracked on the stack but writes no markup, for either standard.
    if (getStandard() == 2 && !"*".equals(loopId))
    {
      this.writeRaw("<" + loopId + " " + "type" + "=\"" + "Loop" + "\">");
    }

    if(getStandard() == 6 && !"*".equals(loopId))
    {
      X12XmlWriter formatter = (X12XmlWriter)this.getFormatter();
      // For standard 6, the loop becomes an object with a Loop value named rootElement2 and the
      // loop id, whose segments go into the array opened here.
      formatter.writeHeader(xmlWriter);
      xmlWriter.writeStartObject();
      xmlWriter.writeNamedValue(rootElement2, "Loop", 2);
      xmlWriter.writeProperty(loopId);
      xmlWriter.writeStartArray();
    }

  }
  
  /**
   * Writes the pending segment, pops the innermost loop id and closes its markup. An empty stack
   * raises an error.
   */
  public void endLoop()
       throws ProtocolException		
  {
    if (loopStack.size() == 0)
    {
      throw TextUtil.plainError("No loop need to end.");
    }
    if (this.currentSegment != null)
    {
      writeCurrentSegment();
    }
    // Loops close in reverse order of opening, so the closing tag or array always matches the
    // latest startLoop.
    String loopId = (String)loopStack.lastElement();
    loopStack.removeElementAt(loopStack.size() - 1);

    if (getStandard() == 2 && !"*".equals(loopId))
    {
      this.writeRaw("</" + loopId + ">");
    }

    if (getStandard() == 6 && !"*".equals(loopId))
    {
      xmlWriter.writeEndArray();
      xmlWriter.writeEndObject();
    }
}

  /**
   * Opens, fills and closes one element, so elementPosition ends one past the element written.
   */
  public void writeElement(String value)
  {
    this.checkSegmentOpen();
    this.startElement();
    currentSegment.setElementValue(elementPosition, value);
    this.endElement();
  }
  
  public void startElement()
  {
    this.checkSegmentOpen();
    // An element still open is closed first, so consecutive startElement calls move forward one
    // position each.
    if (elementOpen) endElement();
    // This check applies only when the segment has a definition; segments without a schema accept
    // any position.
    if (currentSegment.getSchemaElement(elementPosition) == null && currentSegment.getDefinition() != null)
      throw new ProtocolException(1010, 
      "Transaction schema does not include a data element at position " + elementPosition);
    componentPosition = -1;
    subComponentPosition = -1;
    elementOpen = true;	
  }
  
  /**
   * Calling it when no element is open does nothing, so a second call does not skip a position.
   */
  public void endElement()
  {
    this.checkSegmentOpen();
    if (elementOpen)
    {
      elementPosition++;
      elementOpen = false;
    }
  }
  
  /**
   * Starts a new repetition of the current element. It requires formatter support and a repetition
   * character, and it resets the component positions.
   */
  public void repeatElement()
  {
    this.checkSegmentOpen();
    AbstractColumnFormatter formatter = this.getFormatter();
    if (!formatter.supportsRepeatElements())
      throw new ProtocolException(1010,
                                 "The current EDI standard/version does not support repeatable elements.");
    if (getDelimiters().getRepetitionChar() == '\0')
      throw new ProtocolException(1010,
                                 "A RepeatDelimiter must be set before starting a new document"
                                 + " if repeated elements are used.");
    // After writeElement has closed an element, its position is one ahead, so it steps back; for
    // example, position 3 becomes 2 and the repeat goes to element 2.
    if (!elementOpen)
      elementPosition--;
    currentSegment.getField(elementPosition).pushRepeat();
    componentPosition = -1;
    subComponentPosition = -1;
  }
  
  public void writeComponent(String value)
  {
    this.checkSegmentOpen();
    if (!elementOpen)
      throw new ProtocolException(1010, "StartElement must be called before calling WriteComponentString.");
    // The pre-increment gives the first component index 0, the next 1, and so on within the open
    // element.
    currentSegment.setComponentValue(elementPosition, ++componentPosition, value);
    subComponentPosition = -1;
  }
  
  public void writeSubComponent(String value)
  {
    this.checkSegmentOpen();
    if (!elementOpen)
      throw new ProtocolException(1010, "StartElement must be called before calling WriteComponentString.");
    // Subcomponents attach to the latest component; if no component has been written,
    // componentPosition is still -1 from startElement or repeatElement.
    currentSegment.setSubComponentValue(elementPosition, componentPosition, ++subComponentPosition, value);
  }

  /**
   * Only standard 2 writes these raw tags. A pending segment with elements is written first so it
   * lands inside or before the group tag.
   */
  public void writeGroupTag(boolean head)
  {
    if (getStandard() == 2)
    {
      if (this.currentSegment != null && this.currentSegment.getElementCount() > 0)
      {
        writeCurrentSegment();
      }	
      this.writeRaw("<" + (head ? "FunctionalGroup" : "/FunctionalGroup") + ">");	
    }
  }

  /**
   * A bare argument returns the current value as text. Otherwise the value is set and "" is
   * returned, and unknown names go to the base settings. Delimiter and SegmentSuffix changes are
   * ignored while a level is open.
   */
  @Override
  protected String getConfigValue(PropertyAccessor argument)
     throws ProtocolException
  {
    if (argument.matchesName("ElementDelimiter"))
    {
      if (argument.isBare())
        return ""+getElementDelimiter();		 
      setElementDelimiter(readChar(argument));
    }
    else if (argument.matchesName("SegmentDelimiter"))
    {
      if (argument.isBare())
        return ""+getSegmentDelimiter();		 
      setSegmentDelimiter(readCharOrEmpty(argument, true));
    }
    else if (argument.matchesName("ComponentDelimiter"))
    {
      if (argument.isBare())
        return ""+getComponentDelimiter();		 
      setComponentDelimiter(readChar(argument));
    }
    else if (argument.matchesName("ReleaseChar"))
    {
      if (argument.isBare())
        return ""+getReleaseChar();		 
      setReleaseChar(readChar(argument));
    }
    else if (argument.matchesName("RepetitionChar"))
    {
      if (argument.isBare())
        return ""+getRepetitionChar();		 
      setRepetitionChar(readChar(argument));
    }
    else if (argument.matchesName("IncludeUNA"))
    {
      if (argument.isBare())
        return ""+getIncludeUna();
      setIncludeUna(argument.getBoolean());
    }
    else if (argument.matchesName("EdifactSyntaxVersion"))
    {
      if (argument.isBare())
        return getEdifactSyntaxVersion();
      setEdifactSyntaxVersion(argument.getValue());
    }
    else if (argument.matchesName("SegmentSuffix"))
    {
      if (argument.isBare())
        return ""+getNewlineStyle();		 
      setNewlineStyle(argument.getInt());
    }
    else if (argument.matchesName("encoding"))
    {
      if (argument.isBare())
        return getEncoding();
      setEncoding(argument.getValue());
    }
    else if(argument.matchesName("CloseStreamAfterInterchange"))
    {
      if (argument.isBare())
        return "" + getCloseStreamAfterInterchange();
      setCloseStreamAfterInterchange(argument.getBoolean());
    }
    else if(argument.matchesName("CrossFieldValidationEnabled"))
    {
      if (argument.isBare())
        return "" + getCrossFieldValidationEnabled();
      setCrossFieldValidationEnabled(argument.getBoolean());
    }
    else if(argument.matchesName("FieldDatatypeValidationEnabled"))
    {
      if (argument.isBare())
        return "" + getFieldDatatypeValidationEnabled();
      setFieldDatatypeValidationEnabled(argument.getBoolean());
    }
    else if(argument.matchesName("TransactionOnly"))
    {
      if (argument.isBare())
        return "" + getTransactionOnly();
      setTransactionOnly(argument.getBoolean());
    }
    else if(argument.matchesName("IncludeEmptyElements"))
    {
      if (argument.isBare())
        return "" + getIncludeEmptyElements();
      setIncludeEmptyElements(argument.getBoolean());
    }
    else if(argument.matchesName("ExpandQualifierValues"))
    {
      if (argument.isBare())
        return "" + getExpandQualifierValues();
      setExpandQualifierValues(argument.getBoolean());
    }
    else if(argument.matchesName("UNH2ControllingAgency"))
    {
      if (argument.isBare())
        return getControllingAgency();
      parseValidationLevel(argument.getValue());
    }
    else
      return super.getConfigValue(argument);

    return "";
  }	

  public void writeElementData(XmlNodeCursor argument, String parentName)
  {
    AbstractSessionConfig item;
    MenuGroup sdef = currentSegment.getDefinition();
    AbstractSessionConfig argumentDef = argument.getSchema();

    // Without both definitions, the element is written at the current position with no alignment.
    if (argumentDef != null && sdef != null)
    {
      // skip ahead until the element at the current position matches the argument's definition
      for (item = sdef.getItem(elementPosition); !item.equalsConfig(argumentDef); item = sdef.getItem(elementPosition))
      {
        elementPosition++;
        if (elementPosition >= sdef.getItemCount())
          throw TextUtil.unknownTagError(argument.getDisplayName());
      }
    }

    int repeatCount;

    // A composite element stays open across all its repetitions. Each repetition writes its
    // components, a composite component writes an empty component followed by its subcomponents,
    // and without components the argument's own text becomes the only component.
    if (argument.isComposite())
    {
      repeatCount = argument.getRepeatCount();		 
      if (repeatCount > 0)
      {
        startElement();
        for (int kk = 0; kk < repeatCount; kk++)
        {
          argument.setRepeatIndex(kk);
          // Here the element is still open, so repeatElement does not step back, and each
          // repetition stays at the same elementPosition.
          if (kk > 0) repeatElement();
          EdiElementList componentCol = argument.getCurrentElements();
          if (componentCol != null && componentCol.size() > 0)
          {
            for (int ll = 0; ll < componentCol.size(); ll++)
            {
              EdiElement component = componentCol.get(ll);
              boolean isCmp = component.isComposite();
              writeComponent(!isCmp ? component.getText() : "");
              if (isCmp)
              {
                if (component.getChildCount() <= 0)
                  writeSubComponent(component.getText());
                else
                {
                  for (int tt = 0; tt < component.getSubComponentCount(); tt++)
                  {
                    EdiElement sub = component.getSubComponent(tt);
                    writeSubComponent(sub.getText());
                  }
                }
              }
            }
          }
          else
            writeComponent(argument.getText());
        }
        endElement();
      }
      else
      {
        startElement();
        EdiElementList componentCol = argument.getCurrentElements();
        if (componentCol != null && componentCol.size() > 0)
        {
          for (int ll = 0; ll < componentCol.size(); ll++)
          {
            EdiElement component = componentCol.get(ll);
            boolean isCmp = component.isComposite();
            writeComponent(!isCmp ? component.getText() : "");
            if (isCmp)
            {
              if (component.getChildCount() <= 0)
                writeSubComponent(component.getText());
              else
              {
                for (int tt = 0; tt < component.getSubComponentCount(); tt++)
                {
                  EdiElement sub = component.getSubComponent(tt);
                  writeSubComponent(sub.getText());
                }
              }
            }
          }
        }		 
        else
          writeComponent(argument.getText());
        endElement();
      }
    }
    else
    {
      repeatCount = argument.getRepeatCount();
      if (repeatCount > 0)
      {
        for (int kk = 0; kk < repeatCount; kk++)
        {
          argument.setRepeatIndex(kk);
          // Here writeElement has closed the element, so repeatElement steps elementPosition back,
          // letting each repetition land on the same element.
          if (kk > 0) repeatElement();
          writeElement(argument.getText());		 
        }
      }
      else
        writeElement(argument.getText());		 
    }
    // Names the element just written, which sits one position behind elementPosition after
    // endElement.
    setElementValue(parentName, true);
  }

  /**
   * Returns to the idle state with default newline style and write mode, an empty file name and
   * buffer, log level 0 and cleared counters.
   */
  private void resetState()
  {
    newlineStyle = 0;
    this.writeMode = 0;
    headerWritten = false;
    savedState = 0;
    this.schema = null;
    this.loopStack = null;
    this.fileName = "";
    this.buffer.clear();
    setLogLevel(0);
    resetCounters();
    // Closes any current output regardless of ownsOutput; close errors are ignored and output is
    // cleared.
    if (output != null)
    {
      try { output.close(); }
      catch (java.io.IOException ex) {}
      output = null;
    }
    this.xmlWriter = new JsonStreamWriter(listener, syncObject);
  }

  /**
   * Clears the level, counters, header segments and positions. It runs at every new interchange
   * from openOutput, as well as in resetState.
   */
  private void resetCounters()
  {
    state = 0;
    sequenceNumber = 0;
    segmentCount = 0;
    groupCount = 0;
    transactionCount = 0;
    currentSegment = null;
    groupSegment = null;
    interchangeSegment = null;
    transactionSegment = null;
    elementPosition = 0;
    componentPosition = 0;
    subComponentPosition = 0;
    elementOpen = false;
  }

  protected char getComponentDelimiter()
  {
    return getDelimiters().getComponentDelimiter();
  }
  
  /**
   * These delimiter setters take effect only in state 0; calls made while a level is open are
   * ignored.
   */
  protected void setComponentDelimiter(char value)
  {
    if (state == 0)
      getDelimiters().setComponentDelimiter(value);
  }

  protected char getElementDelimiter()
  {
    return getDelimiters().getElementDelimiter();
  }
  protected void setElementDelimiter(char value)
  {
    if (state == 0)
      getDelimiters().setElementDelimiter(value);
  }

  protected char getSegmentDelimiter()
  {
    return getDelimiters().getSegmentDelimiter();
  }
  protected void setSegmentDelimiter(char value)
  {
    if (state == 0)
      getDelimiters().setSegmentDelimiter(value);
  }
  protected char getRepetitionChar()
  {
    return getDelimiters().getRepetitionChar();
  }
  protected void setRepetitionChar(char value)
  {
    if (state == 0)
      getDelimiters().setRepetitionChar(value);
  }
  protected char getReleaseChar()
  {
    return getDelimiters().getReleaseChar();
  }
  protected void setReleaseChar(char value)
  {
    if (state == 0)
      getDelimiters().setReleaseChar(value);
  }

  /**
   * Only standard 1 keeps a syntax version, in its formatter; other standards report "1" and
   * ignore setting it.
   */
  private String getEdifactSyntaxVersion()
  {
    if (getStandard() == 1)
      return ((EdifactSegmentHandler)this.getFormatter()).getEncoding();
    else
      return "1";
  }
  private void setEdifactSyntaxVersion(String value)
  {
    if (getStandard() == 1)
      ((EdifactSegmentHandler)this.getFormatter()).setEncoding(value);
  }

  /**
   * Runs only at state 0, when a new top level starts. It checks the target file, clears the
   * counters and opens a file or memory stream if output is null.
   */
  private void openOutput()
    throws ProtocolException
  {
    if (state != 0)
      return;
    // Only the first open of a file is refused when the file exists and the write mode is 0; once
    // fileStarted is set, later interchanges pass.
    if (fileName.length() > 0 && this.getWriteMode() == 0 && !fileStarted && TextUtil.fileExists(this.fileName))
      throw new ProtocolException(306, "File \"" + fileName + "\" exists and FileWriteMode is not set to overwrite or append.");
    resetCounters();
    ownsOutput = false;
    if (output == null)
    {
      if (fileName.length() > 0)
      {
        // Write mode 2, or a later interchange to the same file, appends; otherwise the file is truncated.
        try { output = new java.io.FileOutputStream(fileName, getWriteMode() == 2 || fileStarted); fileStarted = true; }
        catch (java.io.FileNotFoundException ex)
        {
          throw new ProtocolException(306, "An I/O exception has occurred: " + ProtocolException.describe(ex));
        }
      }
      else if (!noBuffer) 
        output = new java.io.ByteArrayOutputStream();
      // A stream created here is always owned, even when none was created, so flushAndClose
      // releases it after each interchange.
      ownsOutput = true;
    }
    else
      ownsOutput = this.closeStreamAfterInterchange;
  }

  /**
   * Ends every open level, so trailers are written first, then flushes output. An owned stream is
   * closed and cleared, and its in-memory bytes are copied into buffer.
   */
  private void flushAndClose()
    throws ProtocolException
  {
    popStateTo(0);
    try
    {
      if (output != null)
      {
        output.flush();
        if (ownsOutput) 
        {
          if (output instanceof java.io.ByteArrayOutputStream)		
            buffer.append(((java.io.ByteArrayOutputStream)output).toByteArray());
          output.close();
          output = null;
        }
      }
    }
    catch (java.io.IOException ex)
    {
      throw new ProtocolException(306, "Error writing data.");
    }		
  }

  private void popStateTo(int finalState)
    throws ProtocolException
  {
    // Each pass closes the innermost level, which lowers state; for example, state 3 inside a
    // group goes to 2 and then to 1 when finalState is 1.
    while (state > finalState)
      closeCurrentLevel();
  }

  private void checkSegmentOpen()
    throws ProtocolException
  {
    if (currentSegment == null)
      throw new ProtocolException(1010,
        "A new segment must be started before writing elements or components to it.");
  }

  /**
   * Writes the pending segment, then calls the end method that matches the current level; state 0
   * does nothing.
   */
  private void closeCurrentLevel()
    throws ProtocolException
  {
    writeCurrentSegment();
    switch (state)
    {
      case 1:	// interchange
        endInterchange();
        break;
      case 2:		// functional group
        endGroup();
        break;
      case 3:      // transaction
        endTransaction();
        break;
      default:
        break;
    }
  }

  /**
   * Renders and writes the pending segment, if any. Standard 2 and standard 6 use their XML
   * formatters, and other standards use the delimiters. Positions are reset even if writing fails.
   */
  private void writeCurrentSegment()
    throws ProtocolException
  {
    StringBuilder builder = new StringBuilder();
    String newLine ="";
    int fs = 0;

    try 
    {
      if (currentSegment != null)
      {
        // Header segments are handed to the formatter before they are rendered.
        registerSegment();
        // Validation runs only at a nonzero validation level. The datatype flag is set before the
        // first validate call, and cross-field rules add a second validate call.
        if (this.getValidationLevel() != 0)
        {
          currentSegment.setFlagged(this.getFieldDatatypeValidationEnabled());
          currentSegment.validate(this, true);
          if(this.getCrossFieldValidationEnabled())
          {
            currentSegment.validate(this);
          }
        }

        if (getStandard() == 2)
        {
          // For standard 2 the line ending is given to the formatter, using the same mapping as
          // writeLineEnding.
          if (newlineStyle == 1)
            newLine = "\r";
          else if (newlineStyle == 2)
            newLine = "\n";
          else if(newlineStyle != 0) 
            newLine = "\r\n";
          EdiXmlConverter formatter = (EdiXmlConverter)getFormatter();
          formatter.setOutputMode(getXmlComments());
          formatter.writeSegment(currentSegment, newLine, getIncludeEmptyElements(), getExpandQualifierValues(), builder);	
        }
        else if (getStandard() == 6)
        {
          X12XmlWriter formatter = (X12XmlWriter)getFormatter();
          formatter.writeSegmentNode(currentSegment, getIncludeEmptyElements(), getExpandQualifierValues(), builder, xmlWriter);
        }
        else
        {
          // For standard 5, a header tag at its own level (FHS in an interchange, BHS in a group,
          // MSH in a transaction) is appended with fs set to 1; all other segments use 0.
          if (getStandard() == 5 && ((state == 1 && TextUtil.equalsNullSafe(currentSegment.getTag(), "FHS")) || (state == 2 && TextUtil.equalsNullSafe(currentSegment.getTag(), "BHS")) ||
            (state == 3 && TextUtil.equalsNullSafe(currentSegment.getTag(), "MSH"))))
          {
            fs = 1;
          }
          currentSegment.appendTo(this.getDelimiters(), fs, getIncludeEmptyElements(), builder);
        }
        byte[] temp = StringUtil2.encode(builder.toString(), this.getEncoding());
        if (output != null)
          output.write(temp);
        // The listener receives the encoded bytes even when output is null.
        isCrLfClean(temp);
        currentSegment = null;

        // Standard 6 segments get no line ending.
        if (this.getStandard() != 6)
          writeLineEnding();
      }
    }
    catch (java.io.IOException ex)
    {
      throw TextUtil.wrapException(ex);
    }
    finally
    {
      // Runs even after an I/O error, so a segment that failed to write is discarded rather than
      // retried.
      currentSegment = null;
      elementPosition = 0;
      componentPosition = -1;
      subComponentPosition = -1;			
    }
  }

  private void registerSegment()
    throws ProtocolException
  {
    // Only the interchange, group and transaction headers are matched, by identity.
    if (currentSegment == interchangeSegment || currentSegment == groupSegment || currentSegment == transactionSegment)
      this.getFormatter().processSegment(currentSegment);
  }

  private void beginSegment(Segment value)
  {
    currentSegment = value;
    subComponentPosition = -1;
    componentPosition = -1;
    elementPosition = 0;
    elementOpen = false;
    // Each begun segment takes the next sequence number, including headers and trailers.
    value.setIndex(sequenceNumber++);
  }

  /**
   * Goes through writeBytes, so raw text such as the header or loop tags is also followed by a
   * line ending.
   */
  private void writeRaw(String text)
  {
    byte[] temp = StringUtil2.encode(text, this.getEncoding());
    writeBytes(temp, 0, temp.length);
  }

  private void writeBytes(byte[] temp, int offset, int count)
    throws ProtocolException
  {
    try 
    {
      // A null or empty chunk writes nothing, not even a line ending.
      if (temp != null && count > 0)
      {
        if (output != null)
          output.write(temp, offset, count);
        this.isCrLfClean(temp);
        writeLineEnding();
      }		
    }
    catch (java.io.IOException ex)
    {
      throw TextUtil.wrapException(ex);
    }	
  }

  private void writeLineEnding()
    throws java.io.IOException
  {
    byte[] lb;
    // Style 0 writes and reports nothing; any style other than 0, 1 or 2 writes "\r\n".
    if (newlineStyle == 1)
      lb = StringUtil2.encode("\r", this.getEncoding());
    else if (newlineStyle == 2)
      lb = StringUtil2.encode("\n", this.getEncoding());
    else if (newlineStyle == 0)
      return;
    else 
      lb = StringUtil2.encode("\r\n", this.getEncoding());
    if (output != null)
      output.write(lb);
    this.isCrLfClean(lb);
  }
	
  // forwarding to the listener

  @Override
  public void logMessage(int ii, String jj)
  {
    // Status messages are dropped when no listener is set.
    if (listener != null)
      listener.status(ii, jj);
  }

  @Override
  public void emitEvent(int warningCode, String message, int segmentIndex, String segmentTag, String technicalErrorCode,
    String segmentErrorCode, String elementErrorCode, int elementPosition, int startPosition, int endPosition)
  {
    // The technical error code and start and end positions are dropped; the other details go to
    // reportDetailedError.
    reportDetailedError(warningCode, message, segmentIndex, segmentTag, segmentErrorCode, elementErrorCode, elementPosition);
  }

  public void reportDetailedError(int warningCode, String message, int segmentIndex, String segmentTag, String segmentErrorCode,
                                    String elementErrorCode, int elementPosition)
  {
    if (listener != null)
      listener.record(warningCode, message, segmentIndex, segmentTag, segmentErrorCode, elementErrorCode, elementPosition);
  }

  /**
   * Passes every written byte chunk, including line endings, to the listener's data callback when
   * a listener is set.
   */
  public void isCrLfClean(byte[] buffer)
  {
    if (listener != null)
      listener.data(buffer);
  }
}
