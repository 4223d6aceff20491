/*
 * Handles a fixed-width segment format with four segment kinds, IXS, TXS, TXE and IXE, each backed
 * by one shared MenuGroup that the constructor fills once. All delimiters are cleared.
 * processSegment cuts a segment that arrives as a single field into fields sized by its
 * definition's items, while TXS and TXE set and clear the inherited prefix. fillTransactionHeader
 * takes two substrings at fixed offsets of a single raw field and stores them as elements 1 and 2,
 * and getTransactionControlNumber reads element 2 back.
 */
package SelveVik;

class X12SegmentHandler extends AbstractColumnFormatter {
    private MenuGroup ixsSegment = new MenuGroup();
    private MenuGroup txsSegment = new MenuGroup();
    private MenuGroup txeSegment = new MenuGroup();
    private MenuGroup ixeSegment = new MenuGroup();

    /**
     * Field initializers have already created the four MenuGroups, so initSegments can reset and
     * fill them here; reset() below does not rebuild them.
     */
    public X12SegmentHandler() {
        initSegmentIds();
        initSegments();
    }

    public void reset() {
        super.reset();
    }

    public int getFormatType() {
        return 4;
    }

    /**
     * Every delimiter becomes '\0', so no real character acts as separator, quote, newline,
     * terminator or escape; fields are cut by width in processSegment.
     */
    public void initFormatOptions(DelimiterSettings settings) {
        settings.setSeparator('\0');
        settings.setQuote('\0');
        settings.setNewline('\0');
        settings.setTerminator('\0');
        settings.setEscape('\0');
    }

    public String getInterchangeControlNumber(Segment segment) {
        return "";
    }

    public String getGroupControlNumber(Segment segment) {
        return "";
    }

    /**
     * Reads element 2, the slot that fillTransactionHeader fills with the five characters at
     * offset 28, or with "" when the text is too short.
     */
    public String getTransactionControlNumber(Segment segment) {
        return segment.getValueAt(2);
    }

    public String getTransactionSetId(Segment segment) {
        return "";
    }

    public String getTrailerControlNumber(Segment segment) {
        return segment.getField(0).getText();
    }

    /**
     * TXS sets the prefix from field 1 and TXE resets it to "", while IXS segments are left as
     * they are.
     */
    public void processSegment(Segment segment) {
        String segId = segment.getSegmentName();
        if ("TXS".equals(segId)) {
            String tmp = segment.getField(1).getText();
            setPrefix(tmp);
        } else if (StringUtils2.equalsNullSafe(segId, "TXE")) {
            setPrefix("");
        } else if ("IXS".equals(segId) || "TXE".equals(segId)) {
            // nothing to split
        } else {
            MenuGroup group = segment.getDefinition();
            // A single field holds the whole line: split it by the group's column widths.
            if (null != group && 1 == segment.getFieldCount() && group.getItemCount() > 1) {
                String leftover = segment.getField(0).getText();
                for (int i = 0; i < group.getItemCount(); i++) {
                    StringListConstraint option = (StringListConstraint) group.getItem(i);
                    // Missing fields are appended with the option as schema, so after the loop the
                    // segment has one field per item.
                    if (segment.getFieldCount() == i) {
                        XmlNodeCursor tmpField = new XmlNodeCursor();
                        tmpField.setSchema(option);
                        segment.addElement(tmpField);
                    }
                    XmlNodeCursor field = segment.getField(i);
                    String newValue = "";
                    // Example: widths 3 and 5 with text "ABCDEFG" give "ABC", then "DEFG" padded
                    // to "DEFG ". Text beyond the last width is dropped, and text exactly one
                    // width long goes through the padding branch with zero padding.
                    if (leftover.length() > option.getWidth()) {
                        newValue = leftover.substring(0, option.getWidth());
                        leftover = leftover.substring(option.getWidth());
                    } else {
                        StringBuilder tmp = new StringBuilder(leftover);
                        pad(option.getWidth() - leftover.length(), ' ', tmp);
                        newValue = tmp.toString();
                        leftover = "";
                    }
                    field.setCurrentValue(newValue);
                }
            }
        }
    }

    public boolean supportsRepeatElements() {
        return false;
    }

    public boolean hasInterchangeHeader() {
        return false;
    }

    public boolean hasTransactionTrailer() {
        return false;
    }

    public boolean hasTransactionHeader() {
        return false;
    }

    public boolean readsInterchangeHeader() {
        return false;
    }

    public boolean writesValueElement() {
        return false;
    }

    public int getNameLength() {
        return 3;
    }

    public Segment parseNode(IntRange range, String tmp) throws SegmentFormatException {
        return null;
    }

    public MenuGroup getSegmentDef(String id) {
        if ("IXS".equals(id))
            return ixsSegment;
        else if ("TXS".equals(id))
            return txsSegment;
        else if ("TXE".equals(id))
            return txeSegment;
        else if ("IXE".equals(id))
            return ixeSegment;
        // Any other id, including null, returns null.
        return null;
    } // getSegment

    public String getHeaderText() {
        return "";
    }

    public void fillInterchangeHeader(Segment segment) {
        segment.setDefinition(ixsSegment);
    }

    public void fillGroupHeader(Segment segment) {
    }

    public void fillTransactionHeader(Catalog logMgr, String streamName, Segment result)
    {
        // With a single raw field, its text is parsed and elements 0 to 2 are set to streamName,
        // the prefix and the group code; otherwise the TXS definition is attached instead.
        if (1 == result.getFieldCount()) {
            XmlNodeCursor seg = result.getField(0);
            String grp = "";
            String tmp = seg.getText();
            int i = 0;
            // Skip leading line breaks.
            while (i < tmp.length() && (tmp.charAt(i) == '\r' || tmp.charAt(i) == '\n')) {
                i++;
            }
            // Extract Version Number and Group Control Number
            if (i >= 0 && tmp.length() >= i + 3 + 2) {
                // Example: with i = 2 (two leading line breaks) followed by "TXS01", the prefix
                // becomes "01". Text shorter than i + 5 leaves the prefix unchanged and grp empty.
                setPrefix(tmp.substring(i + 3, i + 3 + 2));
                // The group code needs at least i + 33 characters, the five at offsets i + 28 to i
                // + 32; shorter text gives "".
                if (tmp.length() >= i + 28 + 5) {
                    grp = tmp.substring(i + 28, i + 28 + 5);
                } else
                    grp = "";
            }
            result.setElementValue(0, streamName);
            // When the text was too short, this writes whatever prefix was set earlier, for
            // example by a prior TXS in processSegment.
            result.setElementValue(1, getPrefix());
            result.setElementValue(2, grp);
        } else {
            result.setDefinition(txsSegment);
        }
        // Runs in both branches and re-parents the shared TXS definition to the latest logMgr on
        // every call.
        txsSegment.setParent(logMgr);
    }

    /**
     * Only attaches the shared TXE definition; logMgr, res and count are not used.
     */
    public void fillTransactionTrailer(Catalog logMgr, Segment res, Segment txe, int count) {
        txe.setDefinition(txeSegment);
    } // processBody

    public void fillInterchangeTrailer(Segment res, Segment ixe, int count) {
        ixe.setDefinition(ixeSegment);
    } // processTrailer

    public void checkControlNumber(Segment segment) {
    }

    /**
     * Replaces the inherited columnNames with six slots, two of them empty.
     */
    private void initSegmentIds() {
        columnNames = new String[] {
            "IXS", "",
            "TXS", "TXE",
            "", "IXE" };
    }

    private void initSegments() {
        ixsSegment.reset();
        txsSegment.reset();
        txeSegment.reset();
        ixeSegment.reset();

        configureSegment("IXS", ixsSegment);
        configureSegment("TXS", txsSegment);
        configureSegment("TXE", txeSegment);
        configureSegment("IXE", ixeSegment);
    }

    /**
     * The cast requires each MenuGroup passed here to also be a SegmentNode, or the constructor
     * throws ClassCastException. Only TXS and TXE get options; IXS and IXE keep just their name
     * and text.
     */
    private void configureSegment(String segId, MenuGroup segment) {
        ((SegmentNode) segment).setName(segId);
        segment.setText(segId);
        if ("TXS".equals(segId)) {
            segment.addOption("Type", 4, 3, 3, true,
                "Message Type");
            segment.addOption("Version", 4, 2, 2, true,
                "Version Number");
            segment.addOption("CtrlNum", 4, 5, 5, true,
                "Control Number");
        } else if ("TXE".equals(segId)) {
            segment.addOption("", 4, 1, 10, false,
                "Number of Included Segments");
            segment.addOption("", 4, 1, 5, false,
                "Number of Included Functional Groups");
        }
    } // configureSegment
}
