package SelveVik;

/**
 * SegmentParser parses a single segment character by character, building a
 * Segment node.
 */
public class SegmentParser
{

    protected static final int DATA_STATE = 0;

    protected static final int NAME_STATE = 1;

    protected static final int TAG_STATE = 2;

    protected static final int VALUE_STATE = 3;

    private int state;

    private StringBuilder buffer = new StringBuilder();

    private DelimiterSettings syntax = new DelimiterSettings();

    private Segment currentNode;

    private Segment resultNode;

    private boolean escaped;

    private MenuGroup listener;

    private FeedWriterHandler handler;

    public SegmentParser()
    {
        // reset clears the state, buffer and escape flag through setState; the fields are then set
        // explicitly.
        this.reset();
        this.state = DATA_STATE;
        this.escaped = false;
        this.currentNode = null;
        this.resultNode = null;
        this.listener = null;
        this.handler = null;
    }

    public void setHandler(FeedWriterHandler handler)
    {
        // Switching handlers discards any node under construction, the last result and the
        // listener.
        this.reset();
        this.handler = handler;
        this.currentNode = null;
        this.resultNode = null;
        this.listener = null;
    }

    /**
     * Copy the given DelimiterSettings into the parser's syntax.
     */
    public void setSyntax(DelimiterSettings syntax)
    {
        // The syntax object belongs to this parser; the argument's values are copied into it.
        this.syntax.copyFrom(syntax);
    }

    /**
     * Set the MenuGroup that is applied to new nodes.
     */
    public void setListener(MenuGroup listener)
    {
        this.listener = listener;
    }

    /**
     * Return the last node built
     */
    public Segment getResultNode()
    {
        return this.resultNode;
    }

    /**
     * Reset the parser to parse a new node.
     */
    public void resetParser()
    {
        // setState also clears the buffer and the escape flag; the listener is dropped too, so it
        // must be set again for each node.
        this.setState(DATA_STATE);

        this.currentNode = null;
        this.listener = null;
    }

    /**
     * Reset the parser to parse a new node.
     */
    public void reset()
    {
        this.resetParser();
    }

    public void finishNode() throws ProtocolException
    {
        if (this.currentNode != null)
        {
            this.publishNode(this.currentNode);
            this.resetParser();
        }
    }

    // PARSE METHODS

    public void feedString(IntRange range, String s) throws ProtocolException
    {
        for (int i = 0; i < s.length(); i++)
        {
            this.feedChar(range, s.charAt(i));
        }
    }

    /**
     * Construct a node and set its fields, values, and validation. This is the
     * main external interface to the object.
     */
    public void feedChar(IntRange range, char c) throws ProtocolException
    {
        // The state before dispatch is kept so that a DATA-to-NAME transition can be detected
        // below.
        int last = this.state;

        // Handle an escaped char at any level
        if (this.escaped)
        {
            // An escaped character is buffered verbatim and skips all delimiter, field and
            // terminator handling.
            this.buffer.append(c);
            this.escaped = false;
            return;
        }
        // Set the escaped flag and return
        else if (c == this.syntax.getEscape())
        {
            // The escape character itself is never buffered; any later setState clears the pending
            // escape.
            this.escaped = true;
            return;
        }

        // Determine type of current state
        switch (this.state)
        {
        case DATA_STATE:
            this.handleDataState(range, c);
            break;

        case NAME_STATE:
            this.handleNameState(c);
            break;

        case TAG_STATE:
            this.handleAttrNameState(c);
            break;

        case VALUE_STATE:
            this.handleAttrValueState(c);
            break;

        default:
            ;
        }

        // If there is a node under construction
        if (this.currentNode != null)
        {
            // A new field opens when a node has just started, or on a separator or alternate
            // character.
            if ((last == DATA_STATE && this.state == NAME_STATE)
                || c == this.syntax.getSeparator()
                || c == this.syntax.getAlternate())
            {
                this.currentNode.addElement(new XmlNodeCursor(range.start, range.end));
            }
            else if (c == this.syntax.getTerminator())
            {
                this.currentNode.repeatLast();
            }
        }

        // Check whether this char terminates the segment
        if (this.isTerminator(c))
        {
            // Process a valued field if it is present
            if (this.currentNode != null)
            {
                // A value still in the buffer is stored before the node is published.
                if (this.state == NAME_STATE && this.buffer.length() > 0)
                {
                    this.handleValueState(c);
                }

                this.publishNode(this.currentNode);
            }
            // The parser is reset on a terminator even when no node was started.
            this.resetParser();
        }
    }

    public void feedAngleBracket(IntRange range, char c, EdiXmlConverter ediXml)
        throws ProtocolException
    {
        // Text is collected up to '>', and the whole fragment is handed over; the buffer is
        // cleared whatever the outcome.
        this.buffer.append(c);

        if (c == '>')
        {
            String[] errors = new String[1];
            Segment node = ediXml.parseText(this.buffer
                .toString(), errors);
            StringUtils2.truncate(this.buffer, 0);

            if (node != null)
            {
                this.currentNode = node;
                this.publishNode(this.currentNode);
                this.resetParser();
            }
            else if (errors[0] != null && errors[0].length() > 0)
            {
                // A null node with no error text drops the fragment silently; error text raises
                // error 1099.
                throw new ProtocolException(1099, errors[0]);
            }
        }
    }

    public void feedBrace(IntRange range, char c, X12XmlWriter xml)
    {
        this.buffer.append(c);

        // This follows the same rules as feedAngleBracket, with '}' closing the fragment.
        if (c == '}')
        {
            String[] error = new String[1];
            Segment node = xml.takeNext(this.buffer
                .toString(), error);
            StringUtils2.truncate(this.buffer, 0);

            if (node != null)
            {
                this.currentNode = node;
                this.publishNode(this.currentNode);
                this.resetParser();
            }
            else if (error[0] != null && error[0].length() > 0)
            {
                throw new ProtocolException(1099, error[0]);
            }
        }
    }

    // PROTECTED ACCESSORS

    protected boolean isTerminator(char c)
    {
        return this.syntax.isQuoteChar(c);
    }

    protected boolean isDelimiter(char c)
    {
        return this.syntax.isSpecial(c);
    }

    protected void handleDataState(IntRange range, char c)
    {
        // Skip whitespace at the start of nodes
        if (!StringUtils2.isWhitespaceChar(c) || c == this.syntax.getAlternate())
        {
            if (this.isDelimiter(c))
            {
                this.startNode(range, true);
            }
            else
            {
                // Accumulate name of current node
                if (this.buffer.length() == 0 && (c == '\r' || c == '\n'))
                {
                    return;
                }

                this.buffer.append(c);
            }
        }
    }

    /**
     * Start a new node named by the buffered text.
     */
    protected void startNode(IntRange range, boolean using)
    {
        // The current node is used to store values until
        // it is added to the parser's result.
        int rangeEnd = range.end - this.buffer.length() - 1;

        if (!using)
        {
            rangeEnd++;
        }

        this.currentNode = new Segment(range.start, rangeEnd);
        this.currentNode.setSegmentName(this.buffer
            .toString());
        // The name is dispatched before any segment definition is applied.
        this.dispatchText(this.currentNode.getName());

        // Apply the segment definition, if any
        if (this.listener != null)
        {
            this.currentNode.attachDefinition(this.listener);
        }

        // Set up for first value field
        this.setState(NAME_STATE);
    }

    protected void handleNameState(char c)
    {
        // End the current field on a newline or special char
        if (this.syntax.isNewline(c) || this.syntax.isSpecial(c))
        {
            this.handleValueState(c);
        }
        // Accumulate a value for this node part
        else
        {
            this.buffer.append(c);
        }
    }

    /**
     * Finish the current field, switching to tag parsing where the field
     * needs it.
     */
    protected void handleValueState(char c)
    {
        boolean twoToken = false;
        AbstractSessionConfig pDef = this.currentNode
            .getSchemaElement(this.currentNode.getFieldCount() - 1);

        // A newline forces tag parsing regardless of the field schema.
        if (this.syntax.isNewline(c))
        {
            twoToken = true;
        }
        else if (pDef != null)
        {
            // Determine whether this field must have values
            twoToken = pDef.isTypeTwo();
        }

        XmlNodeCursor part = this.currentNode.getLastElement();
        part.bindSchema(pDef);

        if (twoToken)
        {
            this.state = TAG_STATE;
            // The same character is passed on so that the tag handler can close the tag at once.
            this.handleAttrNameState(c);
        }
        else
        {
            // The value is stored before setState, because setState clears the buffer.
            part.setCurrentValue(this.buffer
                .toString());

            // Set up for next part def to be parsed
            this.setState(NAME_STATE);
        }
    }

    protected int getBufferLength()
    {
        return (this.buffer.length());
    }

    protected String getBufferText()
    {
        return (this.buffer.toString());
    }

    protected int getState()
    {
        return (this.state);
    }

    protected MenuGroup getListener()
    {
        return (this.listener);
    }

    /**
     * Dispatch a received event for a node.
     */
    protected void dispatchEvent(AbstractColumnFormatter spec)
    {
        if (this.handler != null)
        {
            // currentNode must be set whenever a handler is present, or this throws.
            this.handler.writeAttribute(spec, this.currentNode.getName());

            // Apply the segment definition, if any
            if (this.listener != null)
            {
                this.currentNode.attachDefinition(this.listener);
            }
        }
    }

    // PRIVATE METHODS

    private void handleAttrNameState(char c)
    {
        if (this.syntax.isCommentLike(c))
        {
            EdiElement val = new EdiElement();

            // Set up the tag node
            val.setText(this.buffer.toString());
            // addTag is told whether the closing character is special.
            this.currentNode.appendElement(val, this.syntax.isSpecial(
                c));

            if (this.syntax.isComment(c))
            {
                // For a comment character, the tag name is cleared and the same character starts
                // value handling.
                val.setText("");
                this.handleAttrValueState(c);
            }
            // Terminate this syntax and start a tag valued field
            else if (this.syntax.isSpecial(c))
            {
                this.currentNode
                    .updateLastValue(this.syntax);
                this.setState(NAME_STATE);
            }
            // Set up a tag value
            else
            {
                this.setState(TAG_STATE);
            }
        }
        else
        {
            this.buffer.append(c);
        }
    }

    private void handleAttrValueState(char c)
    {
        if (this.syntax.isCommentLike(c))
        {
            EdiElement val = new EdiElement();
            // Set up the tag node
            val.setText(this.buffer.toString());
            this.currentNode.addToLastRepeat(val);

            if (this.syntax.isControl(c))
            {
                if (this.syntax.isSpecial(c))
                {
                    // Terminate this syntax, and start a new valued field
                    this.currentNode
                        .updateLastValue(this.syntax);
                    this.setState(NAME_STATE);
                }
                // Start new tag
                else
                {
                    // A control character that is not special ends a repetition and starts another
                    // tag.
                    this.currentNode.updateLastSubValue(this.syntax);
                    this.setState(TAG_STATE);
                }
            }
            // Set up the tag value
            else
            {
                this.setState(VALUE_STATE);
            }
        }
        else
        {
            this.buffer.append(c);
        }
    }

    private void setState(int state)
    {
        this.state = state;
        this.escaped = false;
        StringUtils2.truncate(this.buffer, 0);
    }

    protected void publishNode(Segment node)
    {
        this.resultNode = node;

        if (this.handler != null)
        {
            // The handler receives the GUID first and then the category for each published node.
            this.handler.writeGuid(node);
            this.handler.writeCategory(node);
        }
    }

    protected void dispatchText(String node)
    {
        if (this.handler != null)
        {
            this.handler.writeId(node);
        }
    }

}
