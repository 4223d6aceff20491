package SelveVik;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * This class implements a stream processor for writing out content in JSON format forward only.
 *
 */
public class JsonStreamWriter extends AbstractStore implements ParseEventHandler
{
    /**
     * Parser core; it calls this object back through ParseEventHandler.
     */
    protected JsonCore core;
    private String prefix = "";
    private StringBuilder output = new StringBuilder();
    private String inputFile = "";
    private String outputFile = "";
    private boolean singleRecord;
    private boolean inputOpened = false;
    private boolean outputOpened = false;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private boolean closeInput = true;
	private boolean closeOutput = true;
	private boolean prettyPrint = false;
	private String stopXPath = "";
	private boolean autoFlush = true;
	private boolean escape8Bit = true;
	/**
	 * Both escaping flags apply only to property names and quoted values written by writeToken.
	 */
	private boolean escapeSlashes = true;
	// Writer states: 0 initial, 1 in object, 2 after property name, 3 in array, 4 done
	private StateStack stateStack = new StateStack();
	/**
	 * Set only when the callback implements JsonParseListener; every event and log forward is skipped
	 * while it is null.
	 */
	protected JsonParseListener eventSink;
	
	/**
	 * This function initializes a new instance of the JsonStreamWriter class.
	 * 
	 * @param callback
	 *            - the callback object for callback.
	 * @param syncLock
	 *            - the synchronization object for processing.
	 */
	public JsonStreamWriter(Object callback, Object syncLock)
	{
		// Parent constructor
		super(syncLock);
		
		// Event sink
		if (callback instanceof JsonParseListener)
		{
			// A callback of any other type is ignored.
			this.eventSink = (JsonParseListener)callback;
		}
		
        this.core = new JsonCore(this, this.syncObject);
        // Sets the charset globally in Base64Util, so it affects every user of that class and not
        // only this writer.
        Base64Util.setCharset("UTF-8");

		// Reset member variables
        try
        {
            // Cannot fail here in practice; a ProviderException from reset is swallowed so
            // construction always succeeds.
            this.reset();
        }
        catch (ProviderException ex)
        {
        }
	}
	
    /**
     * This function retrieves the value indicating whether a DOM is built.
     *
     * @return the value indicating whether a DOM is built.
     */
    public boolean isCacheContent()
    {
        // Return the underlying value
        return this.core.isBuildDom();
    }

    /**
     * This function sets the value indicating whether a DOM is built.
     *
     * @param value the value indicating whether a DOM is built.
     */
    public void setCacheContent(boolean value)
    {
        // Set the underlying value
        this.core.setBuildDom(value);
    }
    
	/**
	 * This function sets the text that is parsed when no input file or stream is set.
	 * 
	 * @param value - the text to parse.
	 */
	public void setPrefix(String value)
	{
		// Set the value
		this.prefix = value;
	}
	
	/**
	 * This function returns the built JSON data.
	 * 
	 * @return the built JSON data.
	 */
	public String getOutput()
	{
		// Holds data only when no output file or stream is set; otherwise the tokens go to the
		// stream.
		return this.output.toString();
	}
	
    /**
     * This function returns the output buffer and optionally clears it.
     *
     * @param clearOutput the value indicating if the output buffer should be cleared.
     * @return the output buffer.
     */
    public String takeOutput(boolean clearOutput)
    {
		// Get the result
        String result = this.output.toString();
        
        // Clear the string builder after getting it
        if (clearOutput)
        {
        	// setLength keeps the buffer's capacity for the next round of writes.
        	this.output.setLength(0);
		}
        
        // Return the output buffer
        return result;
    }	
	
	/**
	 * This function sets the built JSON data.
	 * 
	 * @param value - the built JSON data.
	 */
	public void setOutput(String value)
	{
		// Set the value
		this.output = new StringBuilder();
		// Replaces the buffer; a later first token still clears it when writing to the buffer.
		this.output.append(value);
	}
	
	/**
	 * This function sets the input file.
	 * 
	 * @param value - the input file.
	 */
	public void setInputFile(String value)
	{
		// Set the value
		this.inputFile = value;
	}
	
	/**
	 * This function sets the output file.
	 * 
	 * @param value - the output file.
	 */
	public void setOutputFile(String value)
	{
		// Set the value
		this.outputFile = value;
	}
	
	/**
	 * This function sets a value indicating whether the output is a single record.
	 * 
	 * @param value - a value indicating whether the output is a single record.
	 */
	public void setSingleRecord(boolean value)
	{
		// Set the value
		this.singleRecord = value;
	}
	
	/**
	 * This function sets the auto flush value.
	 * 
	 * @param value - the auto flush value.
	 */
	public void setAutoFlush(boolean value)
	{
		// Set the value
		this.autoFlush = value;
	}
	
    /**
     * This function returns the name stack of the last parsed element.
     *
     * @return the name stack of the last parsed element.
     */
    public Vector getNameStack()
    {
        // Return the underlying name stack
        return this.core.getNameStack();
    }
	
	/**
	 * This function returns the last generated index of the parser.
	 * 
	 * @return the last generated index.
	 */
	public int getIndex()
	{
		// Return the index
		return this.core.getIndex();
	}
	
	/**
	 * This function returns the path of the last parsed element.
	 * 
	 * @return the path of the last parsed element.
	 */
	public String getPath()
	{
		// Return the path
		return this.core.getPath();
	}
	
	/**
	 * This function sets the name of the root element. Only an empty value is supported.
	 * 
	 * @param name - the name of the root element.
	 */
	public void setRootElement(String name)
	{
		// Check the value
		if (!StringUtil.isEmpty(name))
		{
			// This function is not supported yet
			throw new ProviderException(702, "Not yet implemented.");
		}
	}
	
	/**
	 * This function returns the current record being parsed.
	 * 
	 * @return the current record being parsed.
	 */
	public JsonRecord getRecord()
	{
		// Return the current record
		return this.core.record;
	}
	
	/**
	 * This function returns the current nesting level.
	 * 
	 * @return the current nesting level.
	 */
	public int getNestingLevel()
	{
		// Return the nesting level
		return this.core.getNestingLevel();
	}

	/**
	 * This function sets the XPath that stops the processing when it is matched.
	 * 
	 * @param xpath - the XPath to stop at.
	 */
	public void setStopXPath(String xpath)
	{
		// Set the value
		this.stopXPath = xpath;
	}
	
	/**
	 * This function returns the name of the last parsed element.
	 * 
	 * @return the name of the last parsed element.
	 */
	public String getElementName()
	{
		// Return the name of the last parsed element
		return this.core.getElementName();
	}
	
	/**
	 * This function returns the XPath of the last parsed element.
	 * 
	 * @return the XPath of the last parsed element.
	 */
	public String getXPath()
	{
		// Return the XPath of the last element
		return this.core.getXPath();
	}
	
	/**
	 * This function selects the specified XPath in the parser.
	 * 
	 * @param value
	 *            - the XPath to select.
	 */
	public void setRecordStart(String value) throws ProviderException
	{
		// Throws for a path the core cannot select.
		this.core.selectXPath(value);
	}
	
    /**
     * This function returns the last record being parsed.
     *
     * @return the last record being parsed.
     */
    public String getLastRecord()
    {
        // Return the last record
        return this.core.getLastRecord();
    }
	
    /**
     * This function returns the text of the selected element (strings as the string processing
     * options leave them: options 3 drop the quotes and undo the escapes).
     *
     * @return the text of the selected element.
     */
    public String getXText()
    {
        return this.core.getValue();
    }

    /**
     * This function returns the last buffer being parsed.
     *
     * @return the last buffer being parsed.
     */
    public String getLastXml()
    {
        // Return the last parsed chunk
        return this.core.getLastXml();
    }
	
	/**
	 * This function sets the path notation. Only an empty value is supported.
	 * 
	 * @param value
	 *            - the path notation.
	 */
	public void setPathNotation(String value)
	{
		// Check the value
		if (!StringUtil.isEmpty(value))
		{
			// This function is not supported yet
			throw new ProviderException(702, "Not yet implemented.");
		}
	}
	
	/**
	 * This function returns the string processing options.
	 * 
	 * @return the string processing options.
	 */
	public int getIndexBase()
	{
		// Return the options
		return this.core.getStringProcessingOptions();
	}
	
	/**
	 * This function sets the string processing options.
	 * 
	 * @param value - contains the processing options.
	 */
	public void isSimulable(int value)
	{
		// Set the options
		this.core.setStringProcessingOptions(value);
	}
	
    /**
     * This function sets the value indicating whether the forward slashes should be escaped or not.
     *
     * @param value the value indicating whether the forward slashes should be escaped or not.
     */
    public void setEscapeSlashes(boolean value)
    {
    	// Set the value
    	this.escapeSlashes = value;
    	
        // Set the value
        this.core.setEscapeSlashes(value);
    }
	
	/**
	 * This function resets the member variables to let the processor starts from a fresh state.
	 */
	public void reset() throws ProviderException
	{
		// Reset member variables
		this.stopXPath = "";
        // The input and output streams and the close flags survive a reset; only file names,
        // buffers and state are cleared.
        this.prefix = "";
        this.output = new StringBuilder();
        this.inputFile = "";
        this.outputFile = "";
        this.singleRecord = false;
        this.autoFlush = true;
        // Clearing these means a reset never closes a stream opened by an earlier run.
        this.inputOpened = false;
        this.outputOpened = false;
        
		// Reset the parser
		this.core.reset();
		
		// Reset the state stack
		this.stateStack.reset();
	}
	
    /**
     * This function processes the input data.
     *
     * @throws ProviderException Thrown if the input is invalid.
     */
    public void processInput() throws ProviderException
    {
		// Check the format
		if (this.core.getInputFormat() != 0 && this.isCacheContent())
		{
			// Cancel the process
			throw new ProviderException(202, "When InputFormat is not SINGLE(0), BuildDOM should be set to false.");
		}

		// Check the input
		if (this.inputStream != null || this.lengthOf(this.inputFile) > 0)
		{
			// Any IOException from opening, reading or decoding is reported with the file name,
			// which is empty when reading from a stream.
			try
			{
			    // Reset parser state
			    this.core.reset();
			    
				// Open the file
				if (this.lengthOf(this.inputFile) > 0)
				{
					// A named file wins over a stream that was set, and that stream is then
					// replaced without being closed.
					this.inputStream = new FileInputStream(this.inputFile);
					// A file opened here is always closed in the finally block.
					this.inputOpened = true;
				}
				else
				{
					// A caller's stream is closed afterwards only when
					// CloseInputStreamAfterProcess is true.
					this.inputOpened = this.closeInput;
				}

				// Read the input
				BufferedReader reader = HashtableUtil.openReader(this.inputStream, Base64Util.getInputCharset());
				// Chunks hold 128K chars; JSON values may be split across feeds, so the core must
				// keep state between them.
				char[] readBuffer = new char[131072];
				int dataSize = 0;
				// read returns -1 at end; 0 cannot occur with a positive length, so the loop stops
				// only at end of input.
				while ((dataSize = reader.read(readBuffer, 0, readBuffer.length)) > 0)
				{
					// Skip a leading byte order mark
					if (readBuffer[0] == 65279)
						this.core.feed(readBuffer, 1, dataSize - 1);
					else
						this.core.feed(readBuffer, 0, dataSize);
				}
				// End of input: completes a value cut off at the end of the last chunk
				this.core.finish();
			}
			catch (IOException ex)
			{
				// Throw the error
				throw new ProviderException(305, "Can't read file \"" + this.inputFile + "\": " + ProviderException.describe(ex));
			}
			finally
			{
				// Close the file if necessary
				if (this.inputOpened)
				{
					// The stream is nulled even when close fails, so a second run cannot reuse a
					// closed stream.
					if (this.inputStream != null)
					{
						try
						{
							this.inputStream.close();
						}
						catch (IOException e)
						{
						}
						finally
						{
							// Nulling also drops the caller's stream, so a second processInput
							// call falls back to the prefix.
							this.inputStream = null;
						}
					}
				}
			}
		}

		else
		{
			// Treat the prefix as the input
			this.core.parse(this.prefix);
		}

		// Check the stop XPath
		if (this.stopXPath.length() > 0 && this.core.matchesPath(this.stopXPath))
		{
			// Stop the parsing
			this.core.selectXPath(this.stopXPath);
			// Code 0 is used as a stop signal carrying the last parsed chunk; callers must tell it
			// apart from real errors.
			throw new ProviderException(0, this.core.getLastXml());
		}
    }

    /**
     * This function feeds the input into the processor.
     *
     * @param buffer
     *            - the buffer which contains the input.
     * @param offset
     *            - the starting offset for reading from the buffer.
     * @param count
     *            - the number of character to be read.
     */
    public void feedInput(char[] buffer, int offset, int count)
    {
    	// Pass it to the parse handler
        this.core.feed(buffer, offset, count);
    }

    /**
     * This function writes the begin of an object.
     *
     * @throws ProviderException Thrown if the method cannot be executed.
     */
    public void writeStartObject() throws ProviderException
    {
    	// Write the token
        this.writeToken("{", 0);
    }

    /**
     * This function writes the end of an object.
     *
     * @throws ProviderException Thrown if the method cannot be executed.
     */
    public void writeEndObject() throws ProviderException
    {
		// Write the token
        this.writeToken("}", 1);
    }

    /**
     * This function writes the beginning of an array.
     *
     * @throws ProviderException Thrown if an error occurred.
     */
    public void writeStartArray() throws ProviderException
    {
    	// Write the token
        this.writeToken("[", 2);
    }

    /**
     * This function writes the end of an array.
     *
     * @throws ProviderException Thrown if the method cannot be executed.
     */
    public void writeEndArray() throws ProviderException
    {
    	// Write the token
        this.writeToken("]", 3);
    }

    // The names the EDI JSON writer uses
    public void beginObject() throws ProviderException { this.writeStartObject(); }
    public void endObject() throws ProviderException { this.writeEndObject(); }
    public void beginArray() throws ProviderException { this.writeStartArray(); }
    public void endArray() throws ProviderException { this.writeEndArray(); }

    /**
     * This function writes a property.
     *
     * @param value The property name.
     * @throws ProviderException Thrown if the method cannot be executed.
     */
    public void writeProperty(String value) throws ProviderException
    {
    	// Write the token
        this.writeToken(value, 4);
    }

    /**
     * This function writes a property value.
     *
     * @param value The property value.
     * @param type The value type.
     * @throws ProviderException Thrown if the method cannot be executed.
     */
    public void writeValue(String value, int type) throws ProviderException
    {
    	// Map the value type to the token kind (5 quoted, 6 formatted, 7 bool, 8 null, 9 raw)
        int internalType = 9;
        // Caller types 0, 1 and 6 and any unknown type are written raw, with no quoting or
        // validation.
        switch (type)
        {
    		case 0:
				internalType = 9;
    			break;
    		case 1:
				internalType = 9;
    			break;
    		case 2:
				internalType = 5;
    			break;
    		case 3:
				internalType = 6;
    			break;
    		case 4:
    			internalType = 7;
            	// Case 4 lowercases and trims, so " TRUE " passes the check in writeToken; a null
            	// value throws here.
            	value = value.toLowerCase().trim();
    			break;
    		case 5:
				internalType = 8;
    			break;
		    case 6:
		    	internalType = 9;
		    	break;
    	}
        
        // Write the token
        this.writeToken(value, internalType);
    }

    /**
     * This function writes the property name and the JSON value.
     *
     * @param propertyName The property name.
     * @param value The value.
     * @param jsonType The JSON type.
     * @throws ProviderException Thrown if an error occurred.
     */
    public void writeNamedValue(String propertyName, String value, int jsonType) throws ProviderException
    {
    	// Write the property name and property value
        this.writeProperty(propertyName);
        // The property name is written first so the state is 2 when the value is checked.
        this.writeValue(value, jsonType);
    }

    /**
     * This function writes a value with the value type 6.
     *
     * @param value The value.
     * @throws ProviderException Thrown if an error occurred.
     */
    public void writeString(String value) throws ProviderException
    {
    	// Write the value token
        this.writeValue(value, 6);
    }

    /**
     * This function quotes and escapes a string literal the way writeValue writes strings.
     *
     * @param value The string.
     * @return the JSON string literal.
     */
    public String quote(String value)
    {
        return "\"" + JsonCore.escape(value == null ? "" : value, this.escape8Bit, this.escapeSlashes) + "\"";
    }

    /**
	 * This function checks whether the current element matches the specified XPath.
	 * 
	 * @param xpath - the XPath to match.
	 * @return true if the XPath matched, false otherwise.
     */
    public boolean checkPath(String xpath)
    {
    	// Check the path
    	return this.core.matchesPath(xpath);
    }

    /**
     * This function checks whether the current element matches the specified name.
     *
     * @param name The name to match.
     * @return true, if the name matched, false otherwise.
     */
    public boolean checkName(String name)
    {
    	// Check the name
    	return this.core.matchesName(name);
    }

    /**
     * This function gets or sets the value of the specified property.
     * 
     * @param varEntry
     *            - the variable entry for getting or setting the property value.
     * @return the property value when getting, an empty string when setting.
     */
    @Override
    protected String getConfigValue(ConfigSetting varEntry) throws ProviderException
    {
		// A bare entry reads the current value; otherwise it sets the value and an empty string is
		// returned.
		if (varEntry.matchesName("CacheContent"))
		{
			if (varEntry.isBare())
			{
				return "" + this.core.isCacheContent();
			}
			
			this.core.setCacheContent(varEntry.getBoolean());
		}
        else if (varEntry.matchesName("ReturnRawString"))
        {
			if (varEntry.isBare())
			{
				// ReturnRawString is the inverse of the core's decode flag, for both reading and
				// writing.
				return "" + !this.core.isDecodeStrings();
			}
			
			this.core.setDecodeStrings(!varEntry.getBoolean());
        }
        else if (varEntry.matchesName("IgnoreExtraChars"))
        {
			if (varEntry.isBare())
			{
				return "" + this.core.isIgnoreExtraChars();
			}
			
			this.core.setIgnoreExtraChars(varEntry.getBoolean());
        }
        else if (varEntry.matchesName("FireEventsOnBrackets"))
        {
			if (varEntry.isBare())
			{
				return "" + this.core.isFireEventsOnBrackets();
			}
			
			this.core.setFireEventsOnBrackets(varEntry.getBoolean());
        }
        else if (varEntry.matchesName("XPathZeroBased"))
        {
			if (varEntry.isBare())
			{
				return "" + this.core.isXPathZeroBased();
			}
			
			this.core.setXPathZeroBased(varEntry.getBoolean());
        }
        else if (varEntry.matchesName("TrackNameStackIndexes"))
        {
			if (varEntry.isBare())
			{
				return "" + this.core.isTrackNameStackIndexes();
			}
			
			this.core.setTrackNameStackIndexes(varEntry.getBoolean());
        }
        else if (varEntry.matchesName("FireEndElementBeforeStackUpdate"))
        {
			if (varEntry.isBare())
			{
				return "" + this.core.isFireEndElementBeforeStackUpdate();
			}
			
			this.core.setFireEndElementBeforeStackUpdate(varEntry.getBoolean());
        }
        else if (varEntry.matchesName("StringProcessingOptions"))
        {
			if (varEntry.isBare())
			{
				// StringProcessingOptions goes through getIndexBase and isSimulable, which wrap
				// the core's options.
				return "" + this.getIndexBase();
			}
			
			this.isSimulable(varEntry.getInt());
        }
		else if (varEntry.matchesName("XpathNotation"))
		{
			if (varEntry.isBare())
			{
				return "" + this.core.getXPathNotation();
			}

			this.core.setXPathNotation(varEntry.getInt());
		}
        else if (varEntry.matchesName("CloseInputStreamAfterProcess"))
        {
			if (varEntry.isBare())
			{
				return "" + this.closeInput;
			}
			
			this.closeInput = varEntry.getBoolean();
        }
        else if (varEntry.matchesName("CloseOutputStreamAfterProcess"))
        {
			if (varEntry.isBare())
			{
				return "" + this.closeOutput;
			}
			
			this.closeOutput = varEntry.getBoolean();
        }
        else if (varEntry.matchesName("Escape8BitASCII"))
        {
			if (varEntry.isBare())
			{
				return "" + this.escape8Bit;
			}
			
			this.escape8Bit = varEntry.getBoolean();
        }
        else if (varEntry.matchesName("ShowXTextForComplexElement"))
        {
			if (varEntry.isBare())
			{
				return "" + this.core.isShowXTextForComplexElement();
			}
			
			this.core.setShowXTextForComplexElement(varEntry.getBoolean());
        }
        else if (varEntry.matchesName("RecordStartDelimiter"))
        {
			if (varEntry.isBare())
			{
				return this.core.getRecordStartDelimiter();
			}
			
			this.core.setRecordStartDelimiter(varEntry.getValueString());
        }
        else if (varEntry.matchesName("RecordEndDelimiter"))
        {
			if (varEntry.isBare())
			{
				return this.core.getRecordEndDelimiter();
			}
			
			this.core.setRecordEndDelimiter(varEntry.getValueString());
        }
		else if (varEntry.matchesName("InputFormat"))
		{
			if (varEntry.isBare())
			{
				return "" + this.core.getInputFormat();
			}
			
			this.core.setInputFormat(varEntry.getInt());
		}
		else if (varEntry.matchesName("PrettyPrint"))
		{
			if (varEntry.isBare())
			{
				return "" + this.prettyPrint;
			}
			
			this.prettyPrint = varEntry.getBoolean();
		}
		else if (varEntry.matchesName("EscapeForwardSlashes"))
		{
			if (varEntry.isBare())
			{
				return "" + this.escapeSlashes;
			}
			
			// Goes through the setter so both the writer's flag and the core's flag change
			// together.
			this.setEscapeSlashes(varEntry.getBoolean());
		}
        else if (varEntry.matchesName("ElementXPath") && varEntry.isBare())
        {
            return this.core.getElementXPath();
        }
		else if (varEntry.matchesName("FireEventsForXML"))
		{
			if (varEntry.isBare())
			{
				return "" + this.core.isFireEventsForXml();
			}

			// Setting FireEventsForXML also sets FireEventsOnBrackets to the same value.
			this.core.setFireEventsOnBrackets(varEntry.getBoolean());
			this.core.setFireEventsForXml(varEntry.getBoolean());
		}
        else
        {
            // Names not handled here are passed to the parent, which must deal with unknown names.
            return super.getConfigValue(varEntry);
        }
        
        // Return an empty string
        return "";
    }
    
    /**
	 * This function releases the parser resources and passes the call to the parent.
	 * 
	 * @param value
	 *            - the value passed to the parent.
	 */
	@Override
	public void onCloseChanged(boolean value)
	{
		// Delete resources allocated for parsing
		if (this.core != null)
			this.core.dispose();
		
		// Call super method
		super.onCloseChanged(value);
	}
	
    /**
     * This function logs the message.
     *
     * @param level The level of the trace.
     * @param message The message of the trace.
     */
	@Override
    public void logMessage(int level, String message)
    {
    	// Just try to log the message
        if (this.eventSink instanceof JsonStreamWriterLogListener)
        {
            ((JsonStreamWriterLogListener)this.eventSink).log(level, message);
        }
    }
	
    /**
     * This is the callback function used by the parser to return the start tag.
     *
     * @param tagStart The detected tag.
     */
	@Override
    public void onStartTag(String tagStart)
    {
    	if (this.eventSink != null)
    		this.eventSink.onElementStart(tagStart);
    }

    /**
     * This is the callback function used by the parser to return the end tag.
     *
     * @param tagStart The detected tag.
     */
	@Override
    public void onEndTag(String tagStart)
    {
		if (this.eventSink != null)
    		this.eventSink.onElementEnd(tagStart);
    }
    
    /**
     * This is the callback function used by the parser to return the text.
     *
     * @param rawText The text for an element.
     */
    @Override
    public void onText(String rawText)
    {
		if (this.eventSink != null)
    		this.eventSink.onElementText(rawText);
    }

    /**
     * This is a callback function to return the comment extracted.
     *
     * @param content The comment extracted.
     */
    @Override
    public void onComment(String content)
    {
    	// Pass the comment
		if (this.eventSink != null)
    		this.eventSink.onComment(content);
    }
    
    /**
     * This function passes the written output to the event sink.
     *
     * @param content The written output.
     */
    public void onOutputWritten(String content)
    {
    	// Pass the output
		if (this.eventSink != null)
    		this.eventSink.onOutput(content);
    }

    /**
     * This function gets called by the parser for starting the parsing.
     */
    @Override
    public void onStart()
    {
    	if (this.eventSink != null)
    		this.eventSink.onBegin();
    }

    /**
     * This function gets called by the parser for ending the parsing.
     */
    @Override
    public void onEnd()
    {
    	if (this.eventSink != null)
    		this.eventSink.onEnd();
    }
    
    /**
     * This function writes a token.
     *
     * @param token  The token.
     * @param jsonState The token kind: 0 "{", 1 "}", 2 "[", 3 "]", 4 property name, 5 to 9 values.
     */
    private void writeToken(String token, int jsonState)
    {
		// Get the state
		boolean doneWithProperties = (jsonState >= 5) && (jsonState <= 9);
		// The state kept with the top entry; 0 before anything has been written.
		int currentState = this.stateStack.getState();

		// Before writing, validate that it's a valid json stream.
		this.validateAction(currentState, jsonState);

		// Open the output before the first token
		if (currentState == 0)
			this.openOutput();

		// If we are in Object mode and the next thing is a property AND we have a previous element, write a comma.
		// If we are in Array mode and the next thing is a value, object or array AND we have a previous element, write a comma.
		boolean writeComma = ((currentState == 1) && (jsonState == 4)) && this.stateStack.topValue() > 0
		|| (currentState == 3) && (doneWithProperties || jsonState == 0 || jsonState == 2) && this.stateStack.topValue() > 0;

		if (writeComma)
		{
			this.emit(",");
		}
		
		// Process the value based on the state
		switch (jsonState)
		{
			case 0:
				// Count the object as an element of the enclosing container
				if (this.stateStack.hasEntries())
				{
					// A nested object counts as one element of its parent, so the next sibling
					// gets a comma.
					this.stateStack.increment();
				}
		
				// Push the object to the top of the stack
				this.stateStack.push(0);
		
				// We are now in the object mode
				this.stateStack.setState(1);
				break;
		
			case 1:
		
				// Pop a state from the stack
				this.stateStack.pop();
		
				break;
		
			case 2:
		
				// Count the array as an element of the enclosing container
				if (this.stateStack.hasEntries())
				{
					this.stateStack.increment();
				}
		
				// Push the array to the top of the stack
				this.stateStack.push(1);
		
				break;
		
			case 3:
		
				// Pop a state from the stack
				this.stateStack.pop();
		
				break;
		
			case 4:
		
				// Format the token
				token = "\"" + JsonCore.escape(token, escape8Bit, escapeSlashes) + "\":";
				break;
		
			case 5:
				
				// Format the token
				if (token == null)
					token = "";
				token = "\"" + JsonCore.escape(token, escape8Bit, escapeSlashes) + "\"";
				break;
		
			case 6:
		
				// Format the value
				token = JsonCore.formatValue(token);
				break;
		
			case 7:
		
				// Validate the boolean value
				if (!token.equals("true") && !token.equals("false"))
				{
					// Throw an exception if the value is not a valid boolean
					throw new ProviderException(10232, "Bool values must be either 'true' or 'false'.");
				}
		
				break;
		
			case 8:
				
				// Set the value
				token = "null";
				break;
		}

		// If PrettyPrinting is turned on, perform logic for formatting
		if (this.prettyPrint)
		{
			// Unless a property value is written (it goes on the same line), prepend the indentation
			if (currentState != 2)
			{
				String prettyWrite = "";

				// A start token is indented by the level of its container
				int stackSize = this.stateStack.size();
				// Start tokens are already pushed, so one level is taken off to line them up with
				// their container.
				if ((jsonState == 0 || jsonState == 2))
				{
					stackSize--;
				}

				for (int i = 0; i < stackSize; i++)
				{
					prettyWrite = prettyWrite + "  ";
				}

				token = prettyWrite + token;
			}
			else
			{
				// A value after a property name stays on the same line: "name": value.
				token = " " + token;
			}

			// Prepend a CRLF except for the first token or a property value
			if (!(currentState == 0 || currentState == 2))
			{
				// CRLF separators are used no matter what platform writes them.
				token = "\r\n" + token;
			}
		}
		
		// Write the value
		this.emit(token);
		
		// After writing a value or an end token, adjust the current state
		if (doneWithProperties || jsonState == 1 || jsonState == 3)
		{
			// If the stack is empty, we are done
			if (!this.stateStack.hasEntries())
			{
				// Closing the outermost container moves to state 4; any further write then throws
				// in validateAction.
				this.stateStack.setState(4);
			}

			// Property value finished, go back to the object state
			else if (this.stateStack.getState() == 2)
			{
				// After a property value, the object waits for its next property.
				this.stateStack.setState(1);
			}
		}
		
		// After a property name, a value is expected
		if (jsonState == 4)
		{
			this.stateStack.setState(2);
		}
		
		// If the stack contains elements and a value was written then increase the count
		if (this.stateStack.hasEntries() && doneWithProperties)
		{
			// Values are counted after writing; containers were already counted when they opened.
			this.stateStack.increment();
		}
		
		// Flush when the writing is done
		if (this.stateStack.getState() == 4)
		{
			// Flushing, and closing an owned stream, happens only once the top-level value is
			// complete.
			this.flushOutput();
		}
	}

    /**
     * This function validates the action against the current state.
     *
     * @param validationMode The current state.
     * @param action The token kind to be written.
     * @throws ProviderException Thrown if the action is not allowed.
     */
    private void validateAction(int  validationMode, int action)
    {
    	// Check the state
        int customError = 10232;

        switch(validationMode)
        {
			case 0:
				// In state 0 anything can start except a closing token or a property name; a bare
				// value is a whole document.
				if (action == 1 || action == 3 || action == 4)
                {
                    throw new ProviderException(customError, "Invalid Action: EndObject, EndArray and Property operations are not permitted in the current state.");
				}

                break;
            case 1:
                // Inside an object, only a property name or the closing brace may follow.
                if (action != 4 && action != 1)
                {
                    throw new ProviderException(customError, "Invalid Action: Only properties may be written in the current state.");
                }

                break;
            case 2:
                if (action == 1 || action == 3 || action == 4)
                {
                    throw new ProviderException(customError, "Invalid Action: EndObject, EndArray and Property operations are not allowed in the current state.");
                }

                break;
            case 3:
                // Inside an array, a closing brace or a property name is refused; values,
                // containers and "]" are allowed.
                if (action == 1 || action == 4)
                {
                    throw new ProviderException(customError, "Invalid Action: EndObject and Property operations are not allowed in the current state.");
                }

                break;
            case 4:
                // Once the root has closed, every write is refused until reset.
                throw new ProviderException(customError, "Invalid Action: Data cannot be written in the current state.");
        }
    }

    /**
     * This function opens the output file.
     */
    private void openOutput()
    {
		// Clear the output
		if (this.outputStream == null && this.lengthOf(this.outputFile) <= 0)
		{
			// Buffer mode: each new document starts in an empty buffer.
			this.output.setLength(0);
		}
		else
		{
			try
			{
				// Open the file
				if (this.lengthOf(this.outputFile) > 0)
				{
					// Creating the stream truncates an existing file.
					this.outputStream = new FileOutputStream(this.outputFile);
					this.outputOpened = true;
				}
				else
				{
					// A caller's stream is closed when done only when
					// CloseOutputStreamAfterProcess is true.
					this.outputOpened = this.closeOutput;
				}
			}
			catch (IOException ex)
			{
				// Throw the exception
				throw new ProviderException(305, "Cannot write file \"" + this.outputFile + "\": " + ProviderException.describe(ex));
			}
		}
    }

    /**
     * This function emits the output.
     *
     * @param value The data to emit.
     */
    private void emit(String value)
    {
		// Pass the output to the event sink
		this.onOutputWritten(value);
		
    	// Check if we write into a stream or a buffer
		if (this.outputStream != null)
		{
			try
			{
				// Write the output into a stream
				byte[] wrtArray = StringUtil.toBytes(value, Base64Util.getOutputCharset());
				// Encoded with the output charset on every call; tokens are small, so no writer is
				// kept.
				this.outputStream.write(wrtArray, 0, wrtArray.length);
			}
			catch (IOException ex)
			{
				// Throw the exception
				throw new ProviderException(305, "Cannot write file \"" + this.outputFile + "\": " + ProviderException.describe(ex));
			}
		}
		else
		{
			// Append the output buffer
			this.output.append(value);
		}
    }

    /**
     * This function flushes the output stream and closes it if necessary.
     */
    private void flushOutput()
    {
		if (this.outputStream != null)
		{
			try
			{
				// Flush and close errors are swallowed so a finished document never throws at the
				// end.
				this.outputStream.flush();
			}
			catch (IOException exFlush)
			{
			}
		}

		// Close the file if necessary
		if (this.outputOpened)
		{
			if (this.outputStream != null)
			{
				try
				{
					this.outputStream.close();
				}
				catch (IOException exFlush)
				{
				}
				finally
				{
					// Nulling sends later output to the buffer until another stream or file is
					// set.
					this.outputStream = null;
				}
			}
		}
    }
}
