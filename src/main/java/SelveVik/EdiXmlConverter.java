/*
 * Converts EDI segments to an XML form and back. On the writing side, writeSegment is called once
 * per segment. It opens and closes the Interchange, FunctionalGroup and TransactionSet wrappers,
 * writes header fields inside Meta elements, and writes each segment's simple and composite
 * elements, with optional descriptions and code lists. On the reading side, parseText feeds text
 * to one XmlScanner that is kept across calls. The scanner calls back into onStartTag and
 * onEndTag, which run a three-state machine: 0 outside a transaction set, 1 inside one, and 2
 * inside a segment. These callbacks build Segment objects from DOM nodes and leave the last
 * completed one in result. The delegate is chosen from the first header segment's tag and supplies
 * format-specific tags, control numbers and trailer contents; the three counters feed those
 * trailers.
 */
package SelveVik;

/**
 * Acts both as a column formatter and as the scanner's listener. Most format-specific queries
 * forward to the delegate when one has been selected and fall back to empty or default values when
 * it has not.
 */
class EdiXmlConverter extends AbstractColumnFormatter implements XmlScannerListener {
    /**
     * Format-specific formatter set only by selectWriter. It is null until an interchange header
     * picks a format, and reset clears it.
     */
    private AbstractColumnFormatter delegate;
    /**
     * Number of body segments completed in state 2 since the last interchange, group or
     * transaction header. The transaction trailer receives this value plus 2.
     */
    private int segmentIndex;
    /**
     * Number of transaction headers accepted since the last interchange or group header. It is
     * passed to the group trailer, and to the interchange trailer when no group was seen.
     */
    private int transactionCount;
    /**
     * Number of groups accepted since the interchange header. When it is 0, the interchange
     * trailer counts transactions instead.
     */
    private int groupCount;
    /**
     * Header segments kept so that the matching trailer fill call can read them. Each one is
     * cleared once its trailer has been produced.
     */
    private Segment interchangeHeader;
    private Segment groupHeader;
    private Segment transactionHeader;
    /**
     * Trailer segment built from the XML and held back until the enclosing wrapper ends.
     * obtainSegment then reuses it, so trailer fields present in the XML survive.
     */
    private Segment pendingSegment;
    /**
     * Name of the transaction-set element opened by writeSegment at a transaction start and closed
     * at the transaction end. Because it is shared between calls, segments must be written in
     * document order.
     */
    private String loopName = "";
    /**
     * Set only when the Interchange start tag carries a Delimiters attribute long enough to parse.
     * When set, applyInterchange adjusts the delimiters for X12-style formats.
     */
    private boolean hasUna;
    /**
     * Optional XML fragments supplying the interchange, group and transaction headers. When they
     * are empty, the headers are read from the Meta element of each wrapper instead.
     */
    private String interchangeText = "";
    private String groupText = "";
    private String transactionText = "";
    /**
     * Passed to the X12Parser constructor; selectWriter reads it only when it creates that
     * delegate.
     */
    private boolean strict2;
    /**
     * Passed to X12Parser.setKeepSpaceSeparator when selectWriter(0) runs.
     */
    private boolean lineBreaks;
    /**
     * Value 0 adds desc attributes from the schema and value 1 writes the same text as XML
     * comments. Any other value writes neither.
     */
    private int outputMode;
    /**
     * Passed to setNil on elements and to setTypeNameMode on components before they are written.
     */
    private boolean trimValues;
    /**
     * Used as the preserve-whitespace flag for the header scanners and for the main scanner when
     * it is created.
     */
    private boolean checkSyntax;
    /**
     * Last segment completed by the callbacks; parseText clears it and then returns it.
     */
    private Segment result;
    /**
     * Set by onStartTag for an unsupported type attribute. parseText checks it after the scanner
     * has consumed the text.
     */
    private String errorMessage;
    private boolean showDelimiters;
    /**
     * Created lazily by feedReader and reused by later parseText calls until reset or resetState
     * clears it.
     */
    private XmlScanner ediParser = null;
    /**
     * 0 means outside a transaction set, 1 inside one, and 2 inside a segment element, where
     * nested tags are only counted.
     */
    private int parseState = 0;
    /**
     * Count of nested element starts seen while in state 2. onEndTag only builds the segment when
     * its end tag brings this count back below zero.
     */
    private int skipDepth = 0;

    /**
     * reset(false) leaves strict2 false, so the assignment below sets it back to true for this
     * constructor; the other settings repeat what reset already did.
     */
    public EdiXmlConverter() {
        initTags();
        reset(false);
        this.segmentIndex = 0;
        this.transactionCount = 0;
        this.groupCount = 0;
        this.hasUna = false;
        this.strict2 = true;
        this.lineBreaks = true;
        this.outputMode = 0;
        this.trimValues = false;
        this.checkSyntax = false;
        this.showDelimiters = true;
    }

    /**
     * The strict flag goes both to reset and to strict2, so it reaches the X12Parser that
     * selectWriter creates.
     */
    public EdiXmlConverter(boolean strict) {
        initTags();
        reset(strict);
        this.segmentIndex = 0;
        this.transactionCount = 0;
        this.groupCount = 0;
        this.hasUna = false;
        this.strict2 = strict;
        this.lineBreaks = true;
        this.outputMode = 0;
        this.trimValues = false;
        this.checkSyntax = false;
        this.showDelimiters = true;
    }

    /**
     * resetState already sets strict2 to true, so strict2 must be assigned after that call for the
     * argument to take effect. Unlike resetState, this also drops the delegate, the headers, any
     * pending segment and the scanner.
     */
    public void reset(boolean strict) {
        super.resetState();
        resetState();
        this.delegate = null;
        this.interchangeHeader = null;
        this.groupHeader = null;
        this.transactionHeader = null;
        this.pendingSegment = null;
        this.strict2 = strict;
        this.lineBreaks = true;
        this.outputMode = 0;
        this.trimValues = false;
        this.checkSyntax = false;
        this.result = null;
        this.errorMessage = null;
        this.ediParser = null;
        this.parseState = 0;
        this.skipDepth = 0;
    }

    /**
     * Affects only the next X12Parser that selectWriter creates; an existing delegate keeps its
     * setting.
     */
    public void setRepetitionEnabled(boolean strict) {
        this.strict2 = strict;
    }

    /**
     * Read only by selectWriter(0); an X12Parser that already exists is not updated.
     */
    public void setLineBreaks(boolean keep) {
        this.lineBreaks = keep;
    }

    @Override // AbstractColumnFormatter
    public void setStrict(boolean strict) {
        // Acts only on a change, and pushes the value to the delegate so both report the same
        // strictness. selectWriter copies the value into new X12Parser and EdifactSegmentHandler
        // delegates.
        if (strict != isStrict()) {
            super.setStrict(strict);
            if (this.delegate != null) {
                this.delegate.setStrict(strict);
            }
        }
    }

    /**
     * 0 selects desc attributes, 1 selects XML comments and code-list rendering; see the
     * outputMode field.
     */
    public void setOutputMode(int mode) {
        this.outputMode = mode;
    }

    public void setTrimValues(boolean trim) {
        this.trimValues = trim;
    }

    public boolean getCheckSyntax() {
        return this.checkSyntax;
    }

    /**
     * The main scanner reads this only when feedReader creates it, so a change after the first
     * parseText call only takes effect after a reset.
     */
    public void setCheckSyntax(boolean check) {
        this.checkSyntax = check;
    }

    public void setInterchangeText(String text) {
        this.interchangeText = text;
    }

    public void setGroupText(String text) {
        this.groupText = text;
    }

    public void setTransactionText(String text) {
        this.transactionText = text;
    }

    public boolean hasUna() {
        return this.hasUna;
    }

    /**
     * Casts to EdifactSegmentHandler when the delegate reports format type 1. Otherwise the value
     * is ignored.
     */
    public void setSegmentTerminator(String value) {
        if (this.delegate != null && this.delegate.getFormatType() == 1) {
            ((EdifactSegmentHandler) this.delegate).setEncoding(value);
        }
    }

    public String getSegmentTerminator() {
        if (this.delegate != null && this.delegate.getFormatType() == 1) {
            return ((EdifactSegmentHandler) this.delegate).getEncoding();
        }
        // Returned when there is no delegate of format type 1.
        return "1";
    }

    /**
     * Like setSegmentTerminator, this does nothing unless the delegate reports format type 1.
     */
    public void setSeparator(String value) {
        if (this.delegate != null && this.delegate.getFormatType() == 1) {
            ((EdifactSegmentHandler) this.delegate).setSegmentPrefix(value);
        }
    }

    public void setShowDelimiters(boolean show) {
        this.showDelimiters = show;
    }

    @Override // AbstractColumnFormatter
    public int getFormatType() {
        // Reports type 2 for this converter. writeDelimiters compares the delegate's type, not
        // this one, against 0 and 7.
        return 2;
    }

    @Override // AbstractColumnFormatter
    public void initFormatOptions(DelimiterSettings delims) {
        // All delimiters start as char 0. writeDelimiters and the quote check treat 0 as unset.
        delims.setSeparator((char) 0);
        delims.setQuote((char) 0);
        delims.setNewline((char) 0);
        delims.setTerminator((char) 0);
        delims.setEscape((char) 0);
    }

    /**
     * This getter and the three after it forward to the delegate and return an empty string when
     * none has been selected.
     */
    @Override // AbstractColumnFormatter
    public String getInterchangeControlNumber(Segment segment) {
        if (this.delegate != null) {
            return this.delegate.getInterchangeControlNumber(segment);
        }
        return "";
    }

    @Override // AbstractColumnFormatter
    public String getGroupControlNumber(Segment segment) {
        if (this.delegate != null) {
            return this.delegate.getGroupControlNumber(segment);
        }
        return "";
    }

    @Override // AbstractColumnFormatter
    public String getTransactionControlNumber(Segment segment) {
        if (this.delegate != null) {
            return this.delegate.getTransactionControlNumber(segment);
        }
        return "";
    }

    @Override // AbstractColumnFormatter
    public String getTransactionSetId(Segment segment) {
        if (this.delegate != null) {
            return this.delegate.getTransactionSetId(segment);
        }
        return "";
    }

    @Override // AbstractColumnFormatter
    public String getPrefix() {
        if (this.delegate != null) {
            return this.delegate.getPrefix();
        }
        // Without a delegate, the prefix stored on this formatter is returned.
        return super.getPrefix();
    }

    @Override // AbstractColumnFormatter
    protected void setPrefix(String value) {
        // The prefix is stored both on the delegate and on this formatter, so getPrefix still has
        // it when no delegate is set.
        if (this.delegate != null) {
            this.delegate.setPrefix(value);
        }
        super.setPrefix(value);
    }

    @Override // AbstractColumnFormatter
    public MenuGroup getSegmentDef(String name) {
        if (this.delegate != null) {
            return this.delegate.getSegmentDef(name);
        }
        return null;
    }

    @Override // AbstractColumnFormatter
    public String getTrailerControlNumber(Segment segment) {
        if (this.delegate != null) {
            return this.delegate.getTrailerControlNumber(segment);
        }
        return super.getTrailerControlNumber(segment);
    }

    @Override // AbstractColumnFormatter
    public boolean supportsRepeatElements() {
        return this.delegate != null ? this.delegate.supportsRepeatElements() : super.supportsRepeatElements();
    }

    @Override // AbstractColumnFormatter
    public AbstractColumnFormatter getDelegate() {
        return this.delegate;
    }

    @Override // AbstractColumnFormatter
    public void processSegment(Segment segment) {
        if (this.delegate != null) {
            this.delegate.processSegment(segment);
        }
    }

    @Override // AbstractColumnFormatter
    public Segment parseNode(IntRange range, String text) throws ProviderException {
        // The range is ignored and no error array is passed, so a parse error shows up only as a
        // null return.
        return parseText(text, null);
    }

    @Override // AbstractColumnFormatter
    public String getHeaderText() {
        return "";
    }

    @Override // AbstractColumnFormatter
    public void fillInterchangeHeader(Segment segment) {
        // The delegate fills the fields first, then the tag is replaced by this converter's
        // interchange header tag; the group and transaction variants below follow the same order.
        if (this.delegate != null) {
            this.delegate.fillInterchangeHeader(segment);
        }
        segment.setTag(getInterchangeHeaderTag());
    }

    @Override // AbstractColumnFormatter
    public void fillGroupHeader(Segment segment) {
        if (this.delegate != null) {
            this.delegate.fillGroupHeader(segment);
        }
        segment.setTag(getGroupHeaderTag());
    }

    @Override // AbstractColumnFormatter
    public void fillTransactionHeader(Catalog catalog, String title, Segment segment) {
        if (this.delegate != null) {
            this.delegate.fillTransactionHeader(catalog, title, segment);
        }
        segment.setTag(getTransactionHeaderTag());
    }

    @Override // AbstractColumnFormatter
    public void checkControlNumber(Segment segment) {
    }

    @Override // AbstractColumnFormatter
    public void fillInterchangeTrailer(Segment header, Segment segment, int loops) {
        if (this.delegate != null) {
            this.delegate.fillInterchangeTrailer(header, segment, loops);
        }
        // writeLoopStart is used as the interchange trailer writer, as the calls in onEndTag show.
        // That is why the segment gets the interchange trailer tag.
        segment.setTag(getInterchangeTrailerTag());
    }

    @Override // AbstractColumnFormatter
    public void fillGroupTrailer(Segment header, Segment segment, int loops) {
        if (this.delegate != null) {
            this.delegate.fillGroupTrailer(header, segment, loops);
        }
        segment.setTag(getGroupTrailerTag());
    }

    @Override // AbstractColumnFormatter
    public void fillTransactionTrailer(Catalog catalog, Segment header, Segment segment, int elementIndex) {
        if (this.delegate != null) {
            this.delegate.fillTransactionTrailer(catalog, header, segment, elementIndex);
        }
        segment.setTag(getTransactionTrailerTag());
    }

    @Override // AbstractColumnFormatter
    public void resetState() {
        // Clears parse and formatting state and sets strict2 back to true. The delegate and the
        // header segments are left alone; reset clears those.
        super.resetState();
        this.loopName = "";
        this.interchangeText = "";
        this.transactionText = "";
        this.groupText = "";
        this.segmentIndex = 0;
        this.transactionCount = 0;
        this.groupCount = 0;
        this.hasUna = false;
        this.strict2 = true;
        this.lineBreaks = true;
        this.outputMode = 0;
        this.trimValues = false;
        this.checkSyntax = false;
        this.result = null;
        this.errorMessage = null;
        this.ediParser = null;
        this.parseState = 0;
        this.skipDepth = 0;
    }

    /**
     * Format kinds: 0 gives X12Parser, 7 gives X12InterchangeHandler, 1 gives EdifactSegmentHandler, 3
     * gives TradacomsSegmentHandler, 4 gives X12SegmentHandler and 5 gives Hl7BatchParser. Any other value
     * clears the delegate.
     */
    public void selectWriter(int formatKind) {
        // Each call replaces the delegate, so settings made on the previous delegate are lost.
        // X12Parser gets length validation off and its space-separator setting from lineBreaks.
        if (formatKind == 0) {
            this.delegate = new X12Parser(this.strict2);
            this.delegate.setStrict(isStrict());
            X12Parser x12 = (X12Parser) this.delegate;
            x12.setValidateLengths(false);
            x12.setKeepSpaceSeparator(this.lineBreaks);
        } else if (formatKind == 7) {
            this.delegate = new X12InterchangeHandler();
        } else if (formatKind == 1) {
            this.delegate = new EdifactSegmentHandler();
            this.delegate.setStrict(isStrict());
        } else if (formatKind == 3) {
            this.delegate = new TradacomsSegmentHandler();
        } else if (formatKind == 4) {
            this.delegate = new X12SegmentHandler();
        } else if (formatKind == 5) {
            this.delegate = new Hl7BatchParser();
        } else {
            this.delegate = null;
        }
    }

    /**
     * One call may complete several segments, but only the last assignment to result is returned.
     * On error the message is copied only into a non-empty errorOut array, and null is returned
     * either way. ProviderException from the callbacks propagates to the caller.
     */
    public Segment parseText(String text, String[] errorOut) {
        this.result = null;
        this.errorMessage = null;
        feedReader(text);
        if (this.errorMessage != null) {
            if (errorOut != null && errorOut.length > 0) {
                errorOut[0] = this.errorMessage;
                return null;
            }
            return null;
        }
        return this.result;
    }

    public void writeSegment(Segment segment, String indent, boolean preserveSpaces, boolean withComments, StringBuilder out) {
        boolean isMeta = false;
        String name = segment.getTag();
        String elementName = name;
        // End tags in columnNames already start with '/', so "<" + "/Interchange" + ">" produces
        // the closing tag "</Interchange>".
        if (isInterchangeEnd(name) || isGroupEnd(name)) {
            out.append('<');
            out.append(name);
            out.append('>');
            return;
        }
        // The transaction-set element opened at the transaction start is closed before
        // "</TransactionSet>" is written, and loopName is cleared for the next transaction.
        if (isTransactionEnd(name)) {
            if (this.loopName.length() > 0) {
                out.append("</");
                out.append(this.loopName);
                out.append('>');
                out.append(indent);
            }
            this.loopName = "";
            out.append('<');
            out.append(name);
            out.append('>');
            return;
        }
        // Opens the Interchange element with the Delimiters and namespace attributes. When the
        // delegate has no interchange header, only this opening tag is written, with no Meta
        // element or fields.
        if (isInterchangeStart(name)) {
            out.append('<');
            out.append(name);
            writeDelimiters(out);
            if (!StringUtils2.isEmpty(getNamespace())) {
                out.append(" xmlns=\"");
                out.append(getNamespace());
                out.append("\"");
            }
            out.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
            // A null delegate also gets a Meta element, so the header fields are written.
            if (this.delegate == null || this.delegate.hasInterchangeHeader()) {
                out.append(indent);
                out.append('<');
                out.append("Meta");
                out.append('>');
                out.append(indent);
                isMeta = true;
            } else {
                return;
            }
        } else if (isGroupStart(name)) {
            out.append('<');
            out.append(name);
            out.append('>');
            out.append(indent);
            out.append('<');
            out.append("Meta");
            out.append('>');
            out.append(indent);
            isMeta = true;
        } else if (isTransactionStart(name)) {
            out.append('<');
            out.append(name);
            out.append('>');
            out.append(indent);
            // getTransactionName returns "TX-" plus the catalog name and version, or
            // "TX-NoSchema". The element carries type="TransactionSet", which the reading side
            // looks for.
            this.loopName = getTransactionName(segment.getDefinition());
            if (this.loopName.length() > 0) {
                out.append('<');
                out.append(this.loopName);
                out.append(" ");
                out.append("type");
                out.append("=\"");
                out.append("TransactionSet");
                out.append("\">");
                out.append(indent);
            }
            out.append('<');
            out.append("Meta");
            out.append('>');
            out.append(indent);
            isMeta = true;
        } else {
            MenuGroup segSchema = segment.getDefinition();
            // Plain segments get a comment from the schema label in mode 1, or a desc attribute in
            // mode 0 further down.
            if (segSchema != null && this.outputMode == 1) {
                writeComment(segSchema.getLabel(), indent, out);
            }
            elementName = StringUtils2.toIdentifierWith(name, 'S');
            // When the tag has to be changed to form an XML name, the original tag is kept in a
            // SegmentName attribute. buildSegment reads that attribute back as the tag.
            if (StringUtils2.isEmpty(segment.getSegmentName()) && !elementName.equals(name)) {
                segment.setSegmentName(name);
            }
            out.append('<');
            out.append(elementName);
            out.append(" ");
            out.append("type");
            out.append("=\"");
            out.append("Segment");
            out.append("\"");
            if (!StringUtils2.isEmpty(segment.getSegmentName())) {
                out.append(" ");
                out.append("SegmentName");
                out.append("=\"");
                out.append(segment.getSegmentName());
                out.append("\"");
            }
            if (segSchema != null && this.outputMode == 0) {
                writeDesc(segSchema.getLabel(), out);
            }
            out.append('>');
            out.append(indent);
        }
        // Holds the name of the element written last, across all elements of this segment. It is
        // used to mark a new element whose name matches the previous one.
        String[] lastElementName = new String[1];
        // With preserveSpaces, every field and repeat is written; otherwise only the used ones.
        int elementCount = preserveSpaces ? segment.getFieldCount() : segment.getUsedFieldCount();
        for (int index = 0; index < elementCount; index++) {
            XmlNodeCursor element = segment.getField(index);
            int componentCount = preserveSpaces ? element.getRepeatCount() : element.getUsedRepeatCount();
            if (element.isComposite()) {
                if (componentCount > 0) {
                    for (int comp = 0; comp < componentCount; comp++) {
                        writeComposite(out, element, comp, indent, lastElementName, preserveSpaces, withComments);
                    }
                } else {
                    // An element with no repeats is still written once. Index -1 leaves its
                    // current repeat index unchanged.
                    writeComposite(out, element, -1, indent, lastElementName, preserveSpaces, withComments);
                }
            } else if (componentCount > 0) {
                for (int comp2 = 0; comp2 < componentCount; comp2++) {
                    writeSimple(out, element, comp2, indent, lastElementName, withComments);
                }
            } else {
                writeSimple(out, element, -1, indent, lastElementName, withComments);
            }
        }
        // Header segments close Meta and leave the wrapper element open until its end segment;
        // other segments close their own element.
        if (isMeta) {
            out.append("</");
            out.append("Meta");
            out.append('>');
        } else {
            out.append("</");
            out.append(elementName);
            out.append('>');
        }
    }

    /**
     * Consumes the pending trailer in every case, and reuses it only when its tag matches. For
     * example, a pending group trailer is discarded when the interchange trailer is requested.
     */
    private Segment obtainSegment(String tag) {
        Segment seg = this.pendingSegment;
        this.pendingSegment = null;
        if (seg == null || !StringUtils2.equalsNullSafe(seg.getTag(), tag)) {
            seg = new Segment();
            seg.setTag(tag);
        }
        return seg;
    }

    private void initTags() {
        // The last three names carry a leading '/' so that writeSegment can emit them directly as
        // closing tags.
        this.columnNames = new String[]{"Interchange", "FunctionalGroup", "TransactionSet", "/TransactionSet", "/FunctionalGroup", "/Interchange"};
    }

    private void writeComment(String comment, String indent, StringBuilder out) {
        // Null or empty text writes nothing. The indent is appended only after a comment that was
        // written.
        if (comment != null && comment.length() > 0) {
            out.append("<!--");
            escapeXml(comment, out);
            out.append("-->");
            out.append(indent);
        }
    }

    /**
     * In mode 1 the display text is written first as a comment. With labels, the key and value
     * become Code and Value children, an empty one self-closing. Without labels, only the key is
     * appended; it is not escaped here, so callers pass text they have already escaped.
     */
    private void writeValue(String key, String value, boolean includeLabels, StringBuilder out) {
        if (this.outputMode == 1) {
            writeComment(value, "", out);
        }
        if (includeLabels) {
            if (key == null || key.length() == 0) {
                out.append("<");
                out.append("Code");
                out.append("/>");
            } else {
                out.append("<");
                out.append("Code");
                out.append(">");
                out.append(key);
                out.append("</");
                out.append("Code");
                out.append(">");
            }
            if (value == null || value.length() == 0) {
                out.append("<");
                out.append("Value");
                out.append("/>");
                return;
            }
            out.append("<");
            out.append("Value");
            out.append(">");
            escapeXml(value, out);
            out.append("</");
            out.append("Value");
            out.append(">");
            return;
        }
        out.append(key);
    }

    private void writeDesc(String description, StringBuilder out) {
        // Null or empty descriptions add no attribute.
        if (description != null && description.length() > 0) {
            out.append(" ");
            out.append("desc");
            out.append("=\"");
            escapeXml(description, out);
            out.append("\"");
        }
    }

    /**
     * Rebuilds a Segment from one XML element. The tag comes from the local name without prefix,
     * or from SegmentName when present. Consecutive children with the same name and the same
     * compositeness become repeats of one element, unless a child carries repeat="false".
     */
    private Segment buildSegment(XmlNode dom) {
        Segment seg = new Segment();
        seg.setTag(stripPrefix(dom.getLocalName()));
        String name = dom.getAttribute("SegmentName");
        if (!StringUtils2.isEmpty(name)) {
            seg.setTag(name);
        }
        XmlNodeCursor lastElement = null;
        String lastElementName = "";
        boolean lastWasComposite = false;
        for (XmlNode child = dom.getFirstChild(); child != null; child = child.getNextSibling()) {
            boolean isNew = false;
            String elemName = stripPrefix(child.getLocalName());
            boolean isComposite = StringUtils2.equalsIgnoreCase(child.getAttribute("type"), "Composite");
            // A child is treated as composite when it says so, or when its children are anything
            // other than exactly a Code and Value pair. For example,
            // <E><Code>A</Code><Value>x</Value></E> stays simple.
            if (!isComposite && child.size() > 0 && (child.size() != 2 || !"Code".equals(child.getChildAt(0).getLocalName()) || !"Value".equals(child.getChildAt(1).getLocalName()))) {
                isComposite = true;
            }
            boolean explicitRepeat = StringUtils2.equalsIgnoreCase(child.getAttribute("repeat"), "false");
            XmlNodeCursor element;
            // A new element is started for repeat="false", the first child, a change of name, or a
            // change between simple and composite. Otherwise the child is added as another repeat
            // of the previous element.
            if (explicitRepeat || lastElement == null || !lastElementName.equals(elemName) || lastWasComposite != isComposite) {
                isNew = true;
                element = new XmlNodeCursor();
                element.setName(elemName);
                lastElement = element;
                lastElementName = elemName;
                lastWasComposite = isComposite;
            } else {
                element = lastElement;
                element.pushRepeat();
            }
            if (isComposite) {
                // Components are read one nesting level deep, plus one level of sub-components;
                // any deeper levels are read only through getText.
                for (int componentIndex = 0; componentIndex < child.size(); componentIndex++) {
                    XmlNode comp = child.getChildAt(componentIndex);
                    EdiElement elementNode = new EdiElement();
                    elementNode.setName(stripPrefix(comp.getLocalName()));
                    boolean subComposite = StringUtils2.equalsIgnoreCase(comp.getAttribute("type"), "Composite");
                    if (!subComposite && comp.size() > 0 && (comp.size() != 2 || !"Code".equals(comp.getChildAt(0).getLocalName()) || !"Value".equals(comp.getChildAt(1).getLocalName()))) {
                        subComposite = true;
                    }
                    if (subComposite) {
                        for (int subIndex = 0; subIndex < comp.size(); subIndex++) {
                            XmlNode sub = comp.getChildAt(subIndex);
                            EdiElement subNode = new EdiElement();
                            subNode.setName(stripPrefix(sub.getLocalName()));
                            subNode.setText(sub.getText());
                            elementNode.addChild(subNode);
                        }
                    } else if (comp.size() <= 0) {
                        elementNode.setText(comp.getText());
                    } else {
                        // For a Code and Value pair, the Code text is taken, so display values
                        // written by writeValue do not come back as data.
                        elementNode.setText(comp.getChildAt(0).getText());
                    }
                    element.addElement(elementNode);
                }
            } else if (child.size() <= 0) {
                element.setCurrentValue(child.getText());
            } else {
                element.setCurrentValue(child.getChildAt(0).getText());
            }
            // Repeats were already attached to the element created earlier, so only new elements
            // are added to the segment.
            if (isNew) {
                seg.addElement(element);
            }
        }
        return seg;
    }

    /**
     * Index -1 keeps the element's current repeat. The schema text used for comments and desc
     * attributes comes from getPassword.
     */
    private void writeSimple(StringBuilder out, XmlNodeCursor element, int repeatIndex, String indent, String[] lastElementName, boolean withComments) {
        if (repeatIndex != -1) {
            element.setRepeatIndex(repeatIndex);
        }
        StringListConstraint meta = (StringListConstraint) element.getSchema();
        if (meta != null && this.outputMode == 1) {
            writeComment(meta.getPassword(), indent, out);
        }
        element.setNil(this.trimValues);
        String name = StringUtils2.toIdentifier(element.getDisplayName());
        out.append("<");
        out.append(name);
        // Repeats at index 1 and above get no attribute. A first repeat whose name matches the
        // element written before it gets repeat="false", which makes buildSegment start a separate
        // element.
        if (!name.equals(lastElementName[0])) {
            lastElementName[0] = name;
        } else if (repeatIndex == -1 || repeatIndex == 0) {
            out.append(" ");
            out.append("repeat");
            out.append("=\"");
            out.append("false");
            out.append("\"");
        }
        if (meta != null && this.outputMode == 0) {
            writeDesc(meta.getPassword(), out);
        }
        StringBuilder content = new StringBuilder();
        escapeXml(element.getText(), content);
        if (content.length() > 0) {
            out.append(">");
            // Code-list rendering needs mode 1 or withComments, a schema that is not type two, and
            // a schema with items. Content is set to null only when writeValue has written it.
            if (meta != null && (this.outputMode == 1 || withComments) && !meta.isTypeTwo()) {
                StringListConstraint codeSchema = meta;
                String display = codeSchema.getEntry(element.getText());
                if (codeSchema.hasItems()) {
                    writeValue(content.toString(), display, withComments, out);
                    content = null;
                }
            }
            if (content != null) {
                out.append(content.toString());
            }
            out.append("</");
            out.append(name);
            out.append(">");
        } else if (!withComments || meta == null || !meta.hasItems()) {
            // An empty value self-closes. It gets xsi:nil="true" only when the schema reports
            // isEmpty() and a positive getHeight().
            out.append((meta == null || !meta.isEmpty() || meta.getHeight() <= 0) ? "/>" : " xsi:nil=\"true\"/>");
        } else {
            // With withComments and a code list, an empty value still gets an empty Code and Value
            // pair. buildSegment reads this back as empty text.
            out.append(">");
            writeValue("", "", withComments, out);
            out.append("</");
            out.append(name);
            out.append(">");
        }
        out.append(indent);
    }

    /**
     * Writes one repeat of a composite element with type="Composite" and one child per component.
     * Sub-components are written one level deeper when the component's schema is type two.
     */
    private void writeComposite(StringBuilder out, XmlNodeCursor element, int repeatIndex, String indent, String[] lastElementName, boolean preserveSpaces, boolean withComments) {
        AbstractSessionConfig elementTypeInfo = element.getSchema();
        element.setNil(this.trimValues);
        String name = StringUtils2.toIdentifier(element.getDisplayName());
        if (elementTypeInfo != null && this.outputMode == 1) {
            writeComment(elementTypeInfo.getPassword(), indent, out);
        }
        out.append("<");
        out.append(name);
        out.append(" ");
        out.append("type");
        out.append("=\"");
        out.append("Composite");
        out.append("\"");
        // Repeat marking follows the same rule as in writeSimple.
        if (!StringUtils2.equalsNullSafe(lastElementName[0], name)) {
            lastElementName[0] = name;
        } else if (repeatIndex == -1 || repeatIndex == 0) {
            out.append(" ");
            out.append("repeat");
            out.append("=\"");
            out.append("false");
            out.append("\"");
        }
        if (elementTypeInfo != null && this.outputMode == 0) {
            writeDesc(elementTypeInfo.getPassword(), out);
        }
        out.append(">");
        out.append(indent);
        // The repeat index is set only after the opening tag, and before the components of that
        // repeat are read.
        if (repeatIndex != -1) {
            element.setRepeatIndex(repeatIndex);
        }
        int componentCount = preserveSpaces ? element.getElementCount() : element.getTrimmedElementCount();
        for (int index = 0; index < componentCount; index++) {
            EdiElement component = element.getElement(index);
            component.setTypeNameMode(this.trimValues);
            String subName = StringUtils2.toIdentifier(component.getValue());
            // A component without a usable name is named from its position. For example, the
            // second component of C001 becomes "C001.2".
            if (subName.length() <= 0) {
                subName = name + "." + (index + 1);
            }
            AbstractSessionConfig subTypeInfo = component.getSchema();
            boolean isSubComposite = subTypeInfo != null && subTypeInfo.isTypeTwo();
            if (subTypeInfo != null && this.outputMode == 1) {
                writeComment(subTypeInfo.getPassword(), indent, out);
            }
            out.append("<");
            out.append(subName);
            if (subTypeInfo != null && this.outputMode == 0) {
                writeDesc(subTypeInfo.getPassword(), out);
            }
            if (isSubComposite) {
                out.append(" ");
                out.append("type");
                out.append("=\"");
                out.append("Composite");
                out.append("\"");
            }
            out.append(">");
            StringBuilder content = new StringBuilder();
            if (isSubComposite) {
                int subCount = preserveSpaces ? component.getChildCount() : component.countRequired();
                if (subCount > 0) {
                    // The indent is added only when there are sub-components, so an empty
                    // sub-composite stays on one line.
                    out.append(indent);
                }
                for (int subIndex = 0; subIndex < subCount; subIndex++) {
                    EdiElement subComponent = component.getChildOrNull(subIndex);
                    subComponent.setTypeNameMode(this.trimValues);
                    String subSubName = StringUtils2.toIdentifier(subComponent.getValue());
                    if (subSubName.length() <= 0) {
                        subSubName = subName + "." + (subIndex + 1);
                    }
                    StringListConstraint subSubTypeInfo = (StringListConstraint) subComponent.getSchema();
                    if (subSubTypeInfo != null && this.outputMode == 1) {
                        writeComment(subSubTypeInfo.getPassword(), indent, out);
                    }
                    out.append("<");
                    out.append(subSubName);
                    if (subSubTypeInfo != null && this.outputMode == 0) {
                        writeDesc(subSubTypeInfo.getPassword(), out);
                    }
                    out.append(">");
                    StringBuilder subContent = new StringBuilder();
                    escapeXml(subComponent.getText(), subContent);
                    // Unlike the simple-element branch, this check does not test for type two
                    // before rendering a code list.
                    if (subSubTypeInfo != null && (this.outputMode == 1 || withComments)) {
                        StringListConstraint subSubCodeSchema = subSubTypeInfo;
                        String subDisplay = subSubCodeSchema.getEntry(subComponent.getText());
                        if (subSubCodeSchema.hasItems()) {
                            writeValue(subContent.toString(), subDisplay, withComments, out);
                            subContent = null;
                        }
                    }
                    if (subContent != null) {
                        out.append(subContent.toString());
                    }
                    out.append("</");
                    out.append(subSubName);
                    out.append(">");
                    out.append(indent);
                }
            } else {
                escapeXml(component.getText(), content);
                if (subTypeInfo != null && (this.outputMode == 1 || withComments)) {
                    StringListConstraint subCodeSchema = (StringListConstraint) subTypeInfo;
                    String display2 = subCodeSchema.getEntry(component.getText());
                    if (subCodeSchema.hasItems()) {
                        writeValue(content.toString(), display2, withComments, out);
                        content = null;
                    }
                }
            }
            // For a sub-composite, content stays empty here, so nothing extra is appended.
            if (content != null) {
                out.append(content.toString());
            }
            out.append("</");
            out.append(subName);
            out.append(">");
            out.append(indent);
        }
        out.append("</");
        out.append(name);
        out.append(">");
        out.append(indent);
    }

    private void writeDelimiters(StringBuilder out) {
        // No attribute is written when delimiters are hidden or no options are set.
        if (!this.showDelimiters) {
            return;
        }
        DelimiterSettings delims = getFormatOptions();
        if (delims == null || delims.isEmpty()) {
            return;
        }
        // For delegate types 0 and 7, created by selectWriter for ISA and DXS headers, a space
        // goes in place of the escape character. applyInterchange likewise clears the escape for
        // those formats when reading.
        char escape = this.delegate.getFormatType() != 0 && this.delegate.getFormatType() != 7 ? delims.getEscape() : ' ';
        char terminator = delims.getTerminator();
        // An unset terminator (char 0) is written as a space, so the string keeps its fixed
        // positions.
        if (terminator == 0) {
            terminator = ' ';
        }
        // The attribute has the order newline, separator, '.', escape, terminator, then the
        // optional quote. The onStartTag side prefixes "UNA" and parses it back in this order.
        StringBuilder ddl = new StringBuilder().append(delims.getNewline()).append(delims.getSeparator()).append('.').append(escape).append(terminator);
        char quote = delims.getQuote();
        if (quote != 0) {
            ddl.append(quote);
        }
        // The string has 5 characters, or 6 with a quote. onStartTag parses any value of at least
        // 5 characters.
        String ddlString = ddl.toString();
        out.append(" ");
        out.append("Delimiters");
        out.append("=\"");
        escapeXml(ddlString, out);
        out.append("\"");
    }

    /**
     * Walks up the schema tree to the first node of kind 0, which is cast to Catalog. Without one,
     * the name is "TX-NoSchema".
     */
    private String getTransactionName(SegmentNode element) {
        while (element != null) {
            if (element.getKind() == 0) {
                return txNameOf((Catalog) element);
            }
            element = element.getParent();
        }
        return "TX-NoSchema";
    }

    private String stripPrefix(String tag) {
        // The colon must be past index 0, so "x12:ISA" becomes "ISA" while ":ISA" is returned
        // unchanged.
        int colon = tag.indexOf(':');
        if (colon > 0) {
            return tag.substring(colon + 1);
        }
        return tag;
    }

    /**
     * Copies each run of plain text in one piece and replaces the five markup characters with
     * named entities. Control characters 0 to 31 become hex character references built with
     * StringUtil.toHex and uppercased.
     */
    public static void escapeXml(String text, StringBuilder out) {
        int start = 0;
        int length = text.length();
        int i;
        for (i = 0; i < length; i++) {
            char ch = text.charAt(i);
            if (ch == '<') {
                if (i > start) {
                    out.append(text.substring(start, i));
                }
                start = i + 1;
                out.append("&lt;");
            } else if (ch == '>') {
                if (i > start) {
                    out.append(text.substring(start, i));
                }
                start = i + 1;
                out.append("&gt;");
            } else if (ch == '&') {
                if (i > start) {
                    out.append(text.substring(start, i));
                }
                start = i + 1;
                out.append("&amp;");
            } else if (ch == '\'') {
                if (i > start) {
                    out.append(text.substring(start, i));
                }
                start = i + 1;
                out.append("&apos;");
            } else if (ch == '\"') {
                if (i > start) {
                    out.append(text.substring(start, i));
                }
                start = i + 1;
                out.append("&quot;");
            } else if (ch >= 0 && ch <= 31) {
                if (i > start) {
                    out.append(text.substring(start, i));
                }
                start = i + 1;
                out.append("&#x" + StringUtil.toHex(ch).toUpperCase() + ";");
            }
        }
        // start is still 0 only when nothing was replaced; in that case the text is appended
        // whole.
        if (start != 0) {
            if (i > start) {
                out.append(text.substring(start, i));
            }
        } else {
            out.append(text);
        }
    }

    /**
     * Only the five named entities are decoded. Numeric references such as &#x9; and unknown
     * entities are left as they are.
     */
    private static String unescapeXml(String text) {
        int start = 0;
        StringBuilder out = new StringBuilder();
        int i;
        // An entity is matched only up to the next semicolon. After a match the scan jumps past
        // it, so "&amp;lt;" gives "&lt;" and not "<".
        for (i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                int semicolon = text.indexOf(";", i);
                // indexOf returns -1 when there is no later semicolon, so a bare '&' is kept. An
                // unknown entity is also kept, and scanning resumes at the next character.
                if (semicolon > i) {
                    String esc = text.substring(i, semicolon + 1);
                    if (esc.equals("&lt;")) {
                        if (i > start) {
                            out.append(text.substring(start, i));
                        }
                        start = semicolon + 1;
                        out.append("<");
                        i = semicolon;
                    } else if (esc.equals("&gt;")) {
                        if (i > start) {
                            out.append(text.substring(start, i));
                        }
                        start = semicolon + 1;
                        out.append(">");
                        i = semicolon;
                    } else if (esc.equals("&amp;")) {
                        if (i > start) {
                            out.append(text.substring(start, i));
                        }
                        start = semicolon + 1;
                        out.append("&");
                        i = semicolon;
                    } else if (esc.equals("&apos;")) {
                        if (i > start) {
                            out.append(text.substring(start, i));
                        }
                        start = semicolon + 1;
                        out.append("'");
                        i = semicolon;
                    } else if (esc.equals("&quot;")) {
                        if (i > start) {
                            out.append(text.substring(start, i));
                        }
                        start = semicolon + 1;
                        out.append("\"");
                        i = semicolon;
                    }
                }
            }
        }
        // Returns the input itself when nothing was decoded. For example, "a&lt;b" returns "a<b".
        if (start != 0) {
            if (i > start) {
                out.append(text.substring(start, i));
            }
            return out.toString();
        }
        return text;
    }

    /**
     * Also used by writeSegment to name the transaction-set element that onStartTag later finds by
     * its type attribute.
     */
    public static String txNameOf(Catalog transaction) {
        return "TX-" + transaction.getNameAndVersion();
    }

    private void feedReader(String text) {
        // The scanner is built once with this object as listener and reused, so its state and
        // parseState carry over from one parseText call to the next. The whitespace flag is read
        // from checkSyntax only here.
        if (this.ediParser == null) {
            this.ediParser = new XmlScanner(this, new Object());
            this.ediParser.setBuildDom(true);
            this.ediParser.setCheckNesting(false);
            this.ediParser.setPreserveWhitespace(this.checkSyntax);
            this.ediParser.setFullInput(false);
        }
        this.ediParser.writeText(text);
    }

    /**
     * These listener events are ignored; text is later read from the DOM nodes the scanner builds.
     */
    @Override // XmlScannerListener
    public void onText(String eventName) {
    }

    @Override // XmlScannerListener
    public void onComment(String streamType) {
    }

    @Override // XmlScannerListener
    public void onStartTag(String qName, String eventName, String actionName, boolean cascading) {
        // Inside a segment, nested start tags are only counted, so the matching end tag can be
        // found in onEndTag.
        if (this.parseState == 2) {
            this.skipDepth++;
            return;
        }
        switch (this.parseState) {
            case 0:
                String eventName2 = stripPrefix(eventName);
                // An Interchange tag resets hasUna. A Delimiters value of at least 8 - 3 = 5
                // characters is prefixed with "UNA" and parsed into the format options.
                if (eventName2.equals("Interchange")) {
                    this.hasUna = false;
                    String delimSpec = this.ediParser.findAttribute("Delimiters");
                    if (delimSpec.length() >= 8 - "UNA".length()) {
                        DelimiterSettings delims = getFormatOptions();
                        EdifactSegmentHandler.parseServiceAdvice("UNA" + unescapeXml(delimSpec), delims, true);
                        applyFormatOptions(delims);
                        this.hasUna = true;
                    }
                    // The delegate tested here was selected before this interchange, since
                    // applyInterchange for it has not run yet. With a known delegate that has no
                    // header, applyInterchange is called without a DOM.
                    boolean noHeader = this.delegate != null && !this.delegate.hasInterchangeHeader();
                    if (!noHeader && this.interchangeText.length() > 0) {
                        // Header text given through setInterchangeText is used instead of the Meta
                        // element. Without it, the header is taken when Meta ends in onEndTag.
                        XmlNode dom = parseSegment(this.interchangeText, this.checkSyntax);
                        applyInterchange(dom, noHeader);
                        dom.clearChildren();
                    } else if (noHeader) {
                        applyInterchange(null, noHeader);
                    }
                } else if (this.groupText.length() > 0 && eventName2.equals("FunctionalGroup")) {
                    XmlNode dom2 = parseSegment(this.groupText, this.checkSyntax);
                    applyGroup(dom2);
                    dom2.clearChildren();
                } else if (this.transactionText.length() > 0 && StringUtils2.equalsIgnoreCase(this.ediParser.findAttribute("type"), "TransactionSet")) {
                    XmlNode dom3 = parseSegment(this.transactionText, this.checkSyntax);
                    applyTransaction(dom3, this.ediParser.getCurrentNode());
                    dom3.clearChildren();
                    this.parseState = 1;
                }
                return;
            case 1:
                String type = this.ediParser.findAttribute("type");
                // An element without a type whose name contains "Loop" is treated as a loop. Loops
                // are only passed through, so their segments are read at the same level.
                if (type.length() == 0 && eventName.contains("Loop")) {
                    type = "Loop";
                }
                if (StringUtils2.equalsIgnoreCase(type, "Loop")) {
                    return;
                }
                // A Segment type or a missing type starts a segment element. The counter is reset
                // so that onEndTag can find the segment's own end tag.
                if (type.length() <= 0 || StringUtils2.equalsIgnoreCase(type, "Segment")) {
                    this.parseState = 2;
                    this.skipDepth = 0;
                    return;
                }
                // The message is recorded and parsing continues; parseText reports it once the
                // text has been consumed.
                this.errorMessage = "Invalid type value (" + type + "), it must be " + "TransactionSet" + ", " + "Loop" + ", or " + "Segment" + ".";
                return;
            default:
                return;
        }
    }

    @Override // XmlScannerListener
    public void onEndTag(String qName, String eventName, String actionName, boolean cascading) {
        if (this.parseState == 2) {
            // For example, <N1><N101/></N1> gives count 1 at the N101 start. The N101 end brings
            // it to 0 and returns, and the N1 end takes it to -1 and falls through to build the
            // segment.
            int i = this.skipDepth;
            this.skipDepth = i - 1;
            if (i > 0) {
                return;
            }
        }
        switch (this.parseState) {
            case 0:
                String eventName2 = stripPrefix(eventName);
                if (!StringUtils2.equalsIgnoreCase(eventName2, "Meta")) {
                    // Ends of wrapper elements that are not segments. A TransactionSet end only
                    // drops the node, while group and interchange ends produce their trailers.
                    if (!StringUtils2.equalsIgnoreCase(this.ediParser.getCurrentNode().getAttribute("type"), "Segment")) {
                        if (eventName2.equals("TransactionSet")) {
                            this.ediParser.closeCurrent(true);
                            return;
                        }
                        if (eventName2.equals("FunctionalGroup")) {
                            // The trailer reuses any trailer segment read from the XML, and the
                            // delegate then fills it from the group header and transaction count.
                            // For example, 3 transactions give a count of 3.
                            this.result = obtainSegment(getGroupTrailerTag());
                            this.delegate.fillGroupTrailer(this.groupHeader, this.result, this.transactionCount);
                            this.ediParser.closeCurrent(true);
                            this.groupHeader = null;
                            return;
                        }
                        if (eventName2.equals("Interchange")) {
                            this.result = obtainSegment(getInterchangeTrailerTag());
                            // The interchange trailer counts groups, or transactions when no group
                            // was seen.
                            this.delegate.fillInterchangeTrailer(this.interchangeHeader, this.result, this.groupCount == 0 ? this.transactionCount : this.groupCount);
                            this.ediParser.closeCurrent(true);
                            this.interchangeHeader = null;
                            return;
                        }
                        return;
                    }
                    Segment seg = buildSegment(this.ediParser.getCurrentNode());
                    // A group or interchange trailer found as a segment outside a transaction is
                    // held until its wrapper ends. A TA1 segment with format type 0 becomes the
                    // result; any other segment here fails as incomplete input.
                    if (eventName2.equals(getGroupTrailerTag()) || eventName2.equals(getInterchangeTrailerTag())) {
                        this.pendingSegment = seg;
                        return;
                    } else {
                        if (this.delegate != null && this.delegate.getFormatType() == 0 && eventName2.equals("TA1")) {
                            this.result = seg;
                            return;
                        }
                        throw new ProviderException(1014, "Invalid input: Document contains incomplete segments.");
                    }
                }
                // The element around Meta decides which header is read. A Meta inside a
                // type="TransactionSet" element also moves the parser into state 1.
                XmlNode rawNode = this.ediParser.getCurrentNode().getParent();
                if (rawNode != null) {
                    String rawName = stripPrefix(rawNode.getLocalName());
                    if (rawName.equals("Interchange")) {
                        applyInterchange(this.ediParser.getCurrentNode(), this.delegate != null && !this.delegate.hasInterchangeHeader());
                    } else if (rawName.equals("FunctionalGroup")) {
                        applyGroup(this.ediParser.getCurrentNode());
                    } else {
                        if (StringUtils2.equalsIgnoreCase(rawNode.getAttribute("type"), "TransactionSet")) {
                            applyTransaction(this.ediParser.getCurrentNode(), rawNode);
                            this.parseState = 1;
                        } else {
                            this.result = buildSegment(this.ediParser.getCurrentNode());
                        }
                    }
                } else {
                    this.result = buildSegment(this.ediParser.getCurrentNode());
                }
                this.ediParser.closeCurrent(true);
                return;
            case 1:
                // The end of the type="TransactionSet" element produces the transaction trailer
                // and returns to state 0. The count adds 2 to the body segments, so 3 segments
                // give 5.
                if (StringUtils2.equalsIgnoreCase(this.ediParser.getCurrentNode().getAttribute("type"), "TransactionSet")) {
                    this.result = obtainSegment(getTransactionTrailerTag());
                    this.delegate.fillTransactionTrailer(null, this.transactionHeader, this.result, this.segmentIndex + 2);
                    this.parseState = 0;
                    this.transactionHeader = null;
                }
                this.ediParser.closeCurrent(true);
                return;
            case 2:
                // Trailer segments inside a transaction are held for obtainSegment and are not
                // counted. Every other segment becomes the result and adds one to segmentIndex.
                Segment segData = buildSegment(this.ediParser.getCurrentNode());
                if (segData.getTag().equals(getTransactionTrailerTag()) || segData.getTag().equals(getGroupTrailerTag()) || segData.getTag().equals(getInterchangeTrailerTag())) {
                    this.pendingSegment = segData;
                } else {
                    this.result = segData;
                    this.segmentIndex++;
                }
                this.parseState = 1;
                this.ediParser.closeCurrent(true);
                return;
            default:
                return;
        }
    }

    @Override // XmlScannerListener
    public void onNamespaceEnd(String eventName) {
    }

    @Override // XmlScannerListener
    public void onIgnorableWhitespace(String eventName) {
    }

    @Override // XmlScannerListener
    public void logMessage(int severity, String message) {
    }

    @Override // XmlScannerListener
    public void onResolveEntity(String eventName, String[] params) {
    }

    @Override // XmlScannerListener
    public void onDoctype(String eventName) {
    }

    @Override // XmlScannerListener
    public void onProcessingInstruction(String eventName) {
    }

    @Override // XmlScannerListener
    public void onCDataSection(String eventName, String binding) {
    }

    @Override // XmlScannerListener
    public void onNamespaceStart(String cursor, String eventName) {
    }

    /**
     * Reads an interchange header and chooses the delegate from the tag of its first field. For
     * example, a first field named "ISA1" starts with "ISA" and selects X12Parser. With metaOnly,
     * the header is an empty segment and the current delegate's column names are taken.
     */
    private void applyInterchange(XmlNode dom, boolean metaOnly) {
        String tag;
        if (metaOnly || dom == null) {
            if (!metaOnly) {
                return;
            }
            this.columnNames = this.delegate.getColumnNames();
        } else {
            XmlNode first = dom.getChildAt(0);
            if (first == null) {
                // An empty Meta element is accepted only when the delegate reports format type 5,
                // and it is then treated as an FHS header.
                if (this.delegate != null && this.delegate.getFormatType() == 5) {
                    tag = "FHS";
                } else {
                    throw new ProviderException(1014, "Invalid input: Document contains incomplete segments.");
                }
            } else {
                tag = stripPrefix(first.getLocalName());
            }
            if (tag.startsWith("ISA")) {
                selectWriter(0);
                this.columnNames = this.delegate.getColumnNames();
                // For the X12-style formats, the escape character taken from the Delimiters
                // attribute is cleared, matching the space written for it by writeDelimiters.
                if (this.hasUna) {
                    DelimiterSettings delims = new DelimiterSettings();
                    delims.copyFrom(getFormatOptions());
                    delims.setEscape((char) 0);
                    applyFormatOptions(delims);
                }
            } else if (tag.startsWith("DXS")) {
                selectWriter(7);
                this.columnNames = this.delegate.getColumnNames();
                if (this.hasUna) {
                    DelimiterSettings delims2 = new DelimiterSettings();
                    delims2.copyFrom(getFormatOptions());
                    delims2.setEscape((char) 0);
                    applyFormatOptions(delims2);
                }
            } else if (tag.startsWith("UNB")) {
                selectWriter(1);
                this.columnNames = this.delegate.getColumnNames();
            } else if (tag.startsWith("STX")) {
                selectWriter(3);
                this.columnNames = this.delegate.getColumnNames();
            } else if (tag.startsWith("FHS")) {
                selectWriter(5);
                this.columnNames = this.delegate.getColumnNames();
            } else {
                // An unknown header tag clears the delegate, and the next check then returns
                // without accepting a header.
                selectWriter(-1);
            }
            // The header is kept only when its first field starts with the delegate's own header
            // tag.
            if (this.delegate == null || !tag.startsWith(this.delegate.getInterchangeHeaderTag())) {
                return;
            }
        }
        this.interchangeHeader = dom == null ? new Segment() : buildSegment(dom);
        this.interchangeHeader.setTag(this.delegate.getInterchangeHeaderTag());
        this.pendingSegment = null;
        if (this.delegate instanceof EdifactSegmentHandler) {
            // For EdifactSegmentHandler, a non-blank second component of a composite first field
            // is taken as the encoding.
            XmlNodeCursor unaElement = this.interchangeHeader.getField(0);
            if (unaElement != null && unaElement.isComposite()) {
                String code = unaElement.getElement(1).getText();
                if (!StringUtil.isBlank(code)) {
                    ((EdifactSegmentHandler) this.delegate).setEncoding(code);
                }
            }
        }
        // A new interchange restarts all three counters, and its header becomes the result.
        this.segmentIndex = 0;
        this.transactionCount = 0;
        this.groupCount = 0;
        this.result = this.interchangeHeader;
    }

    private void applyGroup(XmlNode dom) {
        // A group before any interchange header fails as incomplete input.
        if (this.interchangeHeader == null) {
            throw new ProviderException(1014, "Invalid input: Document contains incomplete segments.");
        }
        if (dom == null) {
            return;
        }
        XmlNode first = dom.getChildAt(0);
        if (first == null) {
            throw new ProviderException(1014, "Invalid input: Document contains incomplete segments.");
        }
        String tag = stripPrefix(first.getLocalName());
        // A group whose first field does not start with the delegate's group header tag is ignored
        // without an error.
        if (this.delegate != null && tag.startsWith(this.delegate.getGroupHeaderTag())) {
            this.groupHeader = buildSegment(dom);
            this.groupHeader.setTag(this.delegate.getGroupHeaderTag());
            this.pendingSegment = null;
            this.groupCount++;
            this.segmentIndex = 0;
            this.transactionCount = 0;
            this.result = this.groupHeader;
        }
    }

    private void applyTransaction(XmlNode dom, XmlNode parentDom) {
        if (this.interchangeHeader == null) {
            throw new ProviderException(1014, "Invalid input: Document contains incomplete segments.");
        }
        // Without an accepted group header, a FunctionalGroup ancestor means the group's Meta was
        // never accepted, and this fails as incomplete input.
        if (this.groupHeader == null && parentDom != null) {
            XmlNode node = parentDom;
            do {
                if ("FunctionalGroup".equals(stripPrefix(node.getLocalName()))) {
                    throw new ProviderException(1014, "Invalid input: Document contains incomplete segments.");
                }
                node = node.getParent();
            } while (node != null);
        }
        // Without a delegate or a DOM, nothing is recorded and the transaction count stays as it
        // was.
        if (this.delegate == null || dom == null) {
            return;
        }
        this.transactionHeader = buildSegment(dom);
        this.transactionHeader.setTag(this.delegate.getTransactionHeaderTag());
        this.pendingSegment = null;
        this.transactionCount++;
        this.segmentIndex = 0;
        this.result = this.transactionHeader;
    }

    /**
     * Parses a header fragment with a separate scanner that has no listener, and returns the node
     * found at the path "/[1]". Callers clear its children after use.
     */
    private static XmlNode parseSegment(String text, boolean preserveWhitespace) {
        XmlScanner xml = new XmlScanner(null, new Object());
        xml.setBuildDom(true);
        xml.setCheckNesting(false);
        xml.setPreserveWhitespace(preserveWhitespace);
        xml.writeText(text);
        return xml.findNode("/[1]");
    }
}
