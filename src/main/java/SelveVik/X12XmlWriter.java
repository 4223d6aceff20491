package SelveVik;

class X12XmlWriter extends AbstractColumnFormatter implements ParseEventHandler {
    public String transactionSetsTag;
    public String functionalGroupsTag;
    public String segmentsTag;
    public String metaTag;
    public String typeTag;
    public String descTag;
    public String valueTag;
    public String nameTag;
    public String delimitersTag;
    private AbstractColumnFormatter delegate;
    private boolean lenient;
    private boolean allowEmpty;
    private boolean ended;
    private boolean indented;
    private JsonCore parser = null;
    private String currentValue = "";
    private boolean firstGroup = true;
    private boolean firstSet = true;
    private boolean atLineStart = true;
    private boolean includeDescriptions = true;
    private boolean inSegment = false;
    private EdiParserState rootFrame = null;
    private EdiParserState currentFrame = null;

    public void setTagPrefix(String prefix) {
        if (prefix.length() > 1) {
            prefix = prefix.substring(0, 1);
        }
        metaTag = prefix + "meta";
        typeTag = prefix + "type";
        descTag = prefix + "desc";
        valueTag = prefix + "value";
        nameTag = prefix + "name";
        delimitersTag = prefix + "delimiters";
    }

    public X12XmlWriter() {
        transactionSetsTag = "transactionsets";
        functionalGroupsTag = "functionalgroups";
        segmentsTag = "segments";
        metaTag = "meta";
        typeTag = "type";
        descTag = "desc";
        valueTag = "value";
        nameTag = "name";
        delimitersTag = "delimiters";
        initSegmentNames();
        initialize(false);
        ended = false;
        lenient = true;
        indented = false;
        rootFrame = new EdiParserState();
        rootFrame.init(rootFrame, this);
        currentFrame = rootFrame;
    }

    public void initialize(boolean lenient) {
        super.reset();
        resetState();
        delegate = null;
        this.lenient = lenient;
        allowEmpty = true;
        indented = false;
    }

    public void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    public void setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
    }

    @Override
    public void setStrict(boolean strict) {
        if (strict != isStrict()) {
            super.setStrict(strict);
            if (delegate != null) {
                delegate.setStrict(strict);
            }
        }
    }

    public void setIndented(boolean indented) {
        this.indented = indented;
    }

    public void setIncludeDescriptions(boolean include) {
        includeDescriptions = include;
    }

    public boolean isEnded() {
        return ended;
    }

    public void setVersion(String version) {
        if (delegate != null && delegate.getFormatType() == 1) {
            ((EdifactSegmentHandler) delegate).setEncoding(version);
        }
    }

    public String getVersion() {
        if (delegate != null && delegate.getFormatType() == 1) {
            return ((EdifactSegmentHandler) delegate).getEncoding();
        }
        return "1";
    }

    @Override
    public int getFormatType() {
        return 6;
    }

    @Override
    public void initFormatOptions(DelimiterSettings format) {
        format.setSeparator((char) 0);
        format.setQuote((char) 0);
        format.setNewline((char) 0);
        format.setTerminator((char) 0);
        format.setEscape((char) 0);
    }

    @Override
    public String getInterchangeControlNumber(Segment elements) {
        if (delegate != null) {
            return delegate.getInterchangeControlNumber(elements);
        }
        return "";
    }

    @Override
    public String getGroupControlNumber(Segment elements) {
        if (delegate != null) {
            return delegate.getGroupControlNumber(elements);
        }
        return "";
    }

    @Override
    public String getTransactionControlNumber(Segment elements) {
        if (delegate != null) {
            return delegate.getTransactionControlNumber(elements);
        }
        return "";
    }

    @Override
    public String getTransactionSetId(Segment elements) {
        if (delegate != null) {
            return delegate.getTransactionSetId(elements);
        }
        return "";
    }

    @Override
    public String getPrefix() {
        if (delegate != null) {
            return delegate.getPrefix();
        }
        return super.getPrefix();
    }

    @Override
    protected void setPrefix(String prefix) {
        if (delegate != null) {
            delegate.setPrefix(prefix);
        }
        super.setPrefix(prefix);
    }

    @Override
    public MenuGroup getSegmentDef(String name) {
        if (delegate != null) {
            return delegate.getSegmentDef(name);
        }
        return null;
    }

    @Override
    public String getTrailerControlNumber(Segment elements) {
        if (delegate != null) {
            return delegate.getTrailerControlNumber(elements);
        }
        return super.getTrailerControlNumber(elements);
    }

    @Override
    public boolean supportsRepeatElements() {
        return delegate != null ? delegate.supportsRepeatElements() : super.supportsRepeatElements();
    }

    @Override
    public AbstractColumnFormatter getDelegate() {
        return delegate;
    }

    @Override
    public void processSegment(Segment elements) {
        if (delegate != null) {
            delegate.processSegment(elements);
        }
    }

    @Override
    public Segment parseNode(IntRange textLoc, String tag) throws ProviderException {
        return takeNext(tag, null);
    }

    @Override
    public String getHeaderText() {
        return "";
    }

    @Override
    public void fillInterchangeHeader(Segment elements) {
        if (delegate != null) {
            delegate.fillInterchangeHeader(elements);
        }
        elements.setTag(getInterchangeHeaderTag());
    }

    @Override
    public void fillGroupHeader(Segment elements) {
        if (delegate != null) {
            delegate.fillGroupHeader(elements);
        }
        elements.setTag(getGroupHeaderTag());
    }

    @Override
    public void fillTransactionHeader(Catalog format, String tag, Segment elements) {
        if (delegate != null) {
            delegate.fillTransactionHeader(format, tag, elements);
        }
        elements.setTag(getTransactionHeaderTag());
    }

    @Override
    public void fillTransactionTrailer(Catalog format, Segment elements, Segment elements2, int pos) {
        if (delegate != null) {
            delegate.fillTransactionTrailer(format, elements, elements2, pos);
        }
        elements2.setTag(getTransactionTrailerTag());
    }

    @Override
    public void checkControlNumber(Segment elements) {
    }

    @Override
    public void fillGroupTrailer(Segment elements, Segment elements2, int pos) {
        if (delegate != null) {
            delegate.fillGroupTrailer(elements, elements2, pos);
        }
        elements2.setTag(getGroupTrailerTag());
    }

    @Override
    public void fillInterchangeTrailer(Segment elements, Segment elements2, int pos) {
        if (delegate != null) {
            delegate.fillInterchangeTrailer(elements, elements2, pos);
        }
        elements2.setTag(getInterchangeTrailerTag());
    }

    @Override
    public void resetState() {
        super.resetState();
        ended = false;
        lenient = true;
        allowEmpty = true;
        indented = false;
        firstGroup = true;
        firstSet = true;
        atLineStart = true;
        includeDescriptions = true;
        parser = new JsonCore(this, new Object());
        parser.setCoalescing(true);
        parser.setValidating(false);
    }

    public void selectDelegate(int format) {
        if (format == 0) {
            delegate = new X12Parser(lenient);
            delegate.setStrict(isStrict());
            X12Parser x12Parser = (X12Parser) delegate;
            x12Parser.setValidateLengths(false);
            x12Parser.setKeepSpaceSeparator(allowEmpty);
        } else if (format == 7) {
            delegate = new X12InterchangeHandler();
        } else if (format == 1) {
            delegate = new EdifactSegmentHandler();
            delegate.setStrict(isStrict());
        } else if (format == 3) {
            delegate = new TradacomsSegmentHandler();
        } else if (format == 4) {
            delegate = new X12SegmentHandler();
        } else if (format == 5) {
            delegate = new Hl7BatchParser();
        } else {
            delegate = null;
        }
    }

    public Segment takeNext(String xml, String[] nameHolder) {
        Segment rec = null;
        currentValue = null;
        parser.parse(xml);
        if (nameHolder != null && nameHolder.length > 0) {
            nameHolder[0] = currentValue;
        }
        if (currentFrame.element != null) {
            rec = currentFrame.element;
            currentFrame.element = null;
        }
        return rec;
    }

    public void writeHeader(JsonStreamWriter out) {
        if (atLineStart) {
            out.writeProperty(segmentsTag);
            out.beginArray();
        }
        atLineStart = false;
    }

    public void writeSegmentNode(Segment elements, boolean string, boolean includeHtml, StringBuilder outputBuffer, JsonStreamWriter out) {
        String tag = elements.getTag();
        MenuGroup elementSeq = elements.getDefinition();
        if (!isInterchangeEnd(tag) && !isGroupEnd(tag)) {
            if (isTransactionEnd(tag)) {
                atLineStart = true;
                if (!inSegment) {
                    out.endArray();
                }
                out.endObject();
                outputBuffer.append(out.takeOutput(true));
                return;
            }
            if (isInterchangeStart(tag)) {
                inSegment = false;
                out.reset();
                out.beginObject();
                out.writeProperty(metaTag);

                out.beginObject();
                out.writeNamedValue(typeTag, tag, 2);

                writeDelimiters(out);
            } else if (isGroupStart(tag)) {
                if (!atLineStart) {
                    out.endArray();
                }
                firstSet = true;
                if (firstGroup) {
                    out.writeProperty(functionalGroupsTag);
                    out.beginArray();
                }
                firstGroup = false;
                out.beginObject();
                out.writeProperty(metaTag);

                out.beginObject();
                out.writeNamedValue(typeTag, tag, 2);

            } else if (isTransactionStart(tag)) {
                atLineStart = true;
                if (firstSet) {
                    out.writeProperty(transactionSetsTag);
                    out.beginArray();
                }
                firstSet = false;
                out.beginObject();
                out.writeProperty(metaTag);

                out.beginObject();
                out.writeNamedValue(typeTag, tag, 2);
            } else {
                if (!isGroupNode(tag)) {
                    writeHeader(out);
                    out.beginObject();
                    out.writeNamedValue(typeTag, "Segment", 2);
                    out.writeNamedValue(nameTag, tag, 2);
                } else {
                    inSegment = true;
                    out.endArray();
                    out.writeProperty(tag);
                    out.beginObject();
                    out.writeNamedValue(typeTag, "Segment", 2);
                }
                if (elementSeq != null && includeDescriptions) {
                    writeDescription(elementSeq.getLabel(), outputBuffer, out);
                }
            }

            String[] nameHolder = new String[1];
            int s = string ? elements.getElementCount() : elements.getTrimmedElementCount();
            int k = 0;
            for (k = 0; k < s; k++) {
                XmlNodeCursor element = elements.getElement(k);
                int rep = string ? element.getRepeatCount() : element.getUsedRepeatCount();
                if (element.isComposite()) {
                    if (rep > 1) {
                        element.setNil(indented);
                        out.writeProperty(TextUtil.toIdentifier(element.getDisplayName()));
                        out.beginArray();
                        for (int m = 0; m < rep; m++) {
                            writeCompositeElement(outputBuffer, element, m, nameHolder, string, includeHtml, true, out);
                        }
                        out.endArray();
                    } else {
                        writeCompositeElement(outputBuffer, element, -1, nameHolder, string, includeHtml, false, out);
                    }
                } else if (rep > 1) {
                    element.setNil(indented);
                    out.writeProperty((TextUtil.toIdentifier(element.getDisplayName())));
                    out.beginArray();
                    for (int m = 0; m < rep; m++) {
                        writeSimpleElement(outputBuffer, element, m, nameHolder, includeHtml, true, out);
                    }
                    out.endArray();
                } else {
                    writeSimpleElement(outputBuffer, element, -1, nameHolder, includeHtml, false, out);
                }
            }

            out.endObject();
            outputBuffer.append(out.takeOutput(true));
            return;
        }
        if (isGroupEnd(tag)) {
            if (!inSegment) {
                out.endArray();
            }
            out.endObject();
            atLineStart = true;
        }
        if (isInterchangeEnd(tag)) {
            if (!inSegment) {
                out.endArray();
            }
            out.endObject();
            firstGroup = true;
            firstSet = true;
            atLineStart = true;
        }
        outputBuffer.append(out.takeOutput(true));
    }

    private void initSegmentNames() {
        columnNames = new String[]{
            "Interchange",
            "FunctionalGroup",
            "TransactionSet",
            "/TransactionSet",
            "/FunctionalGroup",
            "/Interchange",
        };
    }

    private boolean isGroupNode(String tag) {
        if (delegate != null) {
            return delegate.isInterchangeEnd(tag) || delegate.isGroupEnd(tag) || delegate.isTransactionEnd(tag);
        }
        return false;
    }

    private void writeDescription(String description, StringBuilder outputBuffer, JsonStreamWriter out) {
        if ((description == null) || (description.length() <= 0)) {
            return;
        }
        out.writeNamedValue(descTag, description, 2);
    }

    private void writeCompositeElement(StringBuilder outputBuffer, XmlNodeCursor element, int pos, String[] nameHolder, boolean string, boolean includeHtml, boolean isArray, JsonStreamWriter out) {
        AbstractSessionConfig ctype = element.getSchema();
        StringBuilder valueBuffer = null;
        element.setNil(indented);
        String name = TextUtil.toIdentifier(element.getDisplayName());
        if (!isArray) {
            out.writeProperty(name);
        }

        out.beginObject();
        out.writeNamedValue(typeTag, "Composite", 2);

        // output one metarecord per unique element name
        if (!TextUtil.equalsNullSafe(nameHolder[0], name)) {
            nameHolder[0] = name;
        } else {
            // prevent subsequent repeating elements from repeating the meta-data
            if ((pos == -1) || (pos == 0)) {
                out.writeNamedValue("repeat", "false", 2);
            }
        }
        if (ctype != null && includeDescriptions) {
            String desc = ctype.getPassword();
            writeDescription(desc, outputBuffer, out);
        }

        if (pos != -1) {
            element.setRepeatIndex(pos);
        }

        int n = string ? element.getComponentCount() : element.getUsedComponentCount();

        EdiElement component = null;
        for (int i = 0; i < n; i++) {
            component = element.getComponent(i);
            component.setTypeNameMode(indented);
            String cname = TextUtil.toIdentifier(component.resolveName());
            if (cname.length() <= 0) {
                cname = name + "." + (i + 1);
            }
            AbstractSessionConfig ct = component.getSchema();
            boolean hasCt = (ct != null) && ct.isTypeTwo();
            out.writeProperty(cname);
            out.beginObject();
            if (ct != null && includeDescriptions) {
                writeDescription(ct.getPassword(), outputBuffer, out);
            }
            if (hasCt) {
                out.writeNamedValue(typeTag, "Composite", 2);
            }

            if (!hasCt) {
                valueBuffer = new StringBuilder();
                valueBuffer.append(component.getValue());
                if (ct != null && (includeDescriptions || includeHtml)) {
                    if (!TextUtil.isEmpty(((StringListConstraint) ct).getEntry(component.getValue()))) {
                        out.writeNamedValue(valueTag, valueBuffer.toString(), 2);
                        valueBuffer = null;
                    }
                }
            } else {
                valueBuffer = null;
                int n2 = string ? component.getSubComponentCount() : component.getUsedSubComponentCount();
                EdiElement subComponent = null;
                for (int j = 0; j < n2; j++) {
                    subComponent = component.getSubComponent(j);
                    subComponent.setTypeNameMode(indented);
                    String scname = TextUtil.toIdentifier(subComponent.resolveName());
                    if (scname.length() <= 0) {
                        scname = cname + "." + (j + 1);
                    }
                    StringListConstraint subType = (StringListConstraint) subComponent.getSchema();
                    out.writeProperty(scname);
                    out.beginObject();
                    if (subType != null && includeDescriptions) {
                        writeDescription(subType.getPassword(), outputBuffer, out);
                    }
                    StringBuilder subValueBuffer = new StringBuilder();
                    subValueBuffer.append(subComponent.getValue());
                    if (subType != null && (includeDescriptions || includeHtml)) {
                        if (!TextUtil.isEmpty(subType.getEntry(subComponent.getValue()))) {
                            out.writeNamedValue(valueTag, subValueBuffer.toString(), 2);
                            subValueBuffer = null;
                        }
                    }
                    if (subValueBuffer != null) {
                        out.writeNamedValue(valueTag, subValueBuffer.toString(), 2);
                    }
                    out.endObject();
                }

            }
            if (valueBuffer != null) {
                out.writeNamedValue(valueTag, valueBuffer.toString(), 2);
            }
            out.endObject();
        }
        out.endObject();

    }

    private void writeSimpleElement(StringBuilder outputBuffer, XmlNodeCursor element, int pos, String[] nameHolder, boolean includeHtml, boolean isArray, JsonStreamWriter out) {
        if (pos != -1) {
            element.setRepeatIndex(pos);
        }

        StringListConstraint ctype = (StringListConstraint) element.getSchema();
        element.setNil(indented);
        String name = TextUtil.toIdentifier(element.getDisplayName());
        if (!isArray) {
            out.writeProperty(name);
        }

        out.beginObject();
        // output one metarecord per unique element name
        if (!name.equals(nameHolder[0])) {
            nameHolder[0] = name;
        } else {
            // prevent subsequent repeating elements from repeating the meta-data
            if ((pos == -1) || (pos == 0)) {
                out.writeNamedValue("repeat", "false", 2);
            }
        }

        if (ctype != null && includeDescriptions) {
            writeDescription(ctype.getPassword(), outputBuffer, out);
        }
        StringBuilder valueBuffer = new StringBuilder();
        valueBuffer.append(element.getText());
        if (valueBuffer.length() <= 0) {
            if (ctype != null) {
                if (ctype.isNullable()) {
                    if (ctype.getHeight() > 0) {
                        out.writeNamedValue(valueTag, null, 5);
                    } else {
                        out.writeNamedValue(valueTag, "", 2);
                    }
                } else {
                    out.writeNamedValue(valueTag, "", 2);
                }
            } else {
                out.writeNamedValue(valueTag, "", 2);
            }
            out.endObject();
        } else {
            if (ctype != null && (includeDescriptions || includeHtml)) {
                if (!ctype.isTypeTwo() && !TextUtil.isEmpty(ctype.getEntry(element.getText()))) {
                    out.writeNamedValue(valueTag, valueBuffer.toString(), 2);
                    valueBuffer = null;
                }
            }
            if (valueBuffer != null) {
                out.writeNamedValue(valueTag, valueBuffer.toString(), 2);
            }
            out.endObject();
        }
    }

    private void writeDelimiters(JsonStreamWriter out) {
        char newLine;
        char escape;
        char terminator;
        char quote;
        DelimiterSettings format = getFormatOptions();
        if (format == null || format.isEmpty()) {
            return;
        }
        if (delegate == null || ((delegate.getFormatType() != 0) && (delegate.getFormatType() != 7))) {
            escape = format.getEscape();
        } else {
            escape = ' ';
        }
        terminator = format.getTerminator();
        if (terminator == '\u0000') {
            terminator = ' ';
        }
        newLine = format.getNewline();
        String delimText = "" + newLine + format.getSeparator() + '.' + escape + terminator;
        quote = format.getQuote();
        if (quote != '\u0000') {
            delimText += quote;
        }
        out.writeNamedValue(delimitersTag, delimText, 2);
    }

    @Override
    public void onStartTag(String data) {
        currentFrame = currentFrame.transition(data);
    }

    @Override
    public void onText(String tag) {
        if (tag.equals("null")) {
            currentFrame.value = "";
        } else {
            currentFrame.value = tag;
        }
    }

    @Override
    public void onEndTag(String tag) {
        currentFrame = currentFrame.finish();
        if (currentFrame.composite != null) {
            applyFormatOptions(currentFrame.composite);
            ended = true;
            currentFrame.composite = null;
        }
    }

    @Override
    public void logMessage(int level, String message) {
        this.currentValue = message;
    }

    @Override
    public void onComment(String text) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onEnd() {
        super.resetState();
        ended = false;
        parser = new JsonCore(this, new Object());
        parser.setCoalescing(true);
        parser.setValidating(false);
    }
}
