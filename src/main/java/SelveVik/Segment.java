/*
 * Models one delimited segment: a tag name, an optional MenuGroup schema definition and a list of
 * XmlNodeCursor elements. Parsing code builds it by adding elements and then working on the last
 * one: appending children, pushing repeats and rebuilding values. Index-based setters go through
 * ensureElement, which pads the list as needed. appendTo serializes the segment with a
 * DelimiterSettings. The validate methods compare elements to a schema and send coded reports to
 * an EdiValidationListener, using 1-based positions and column ranges from getStartPosition and
 * getEndPosition.
 */
package SelveVik;

import java.util.Vector;

public class Segment extends DisabledCheck
{
    /**
     * The segment's position, set by callers and passed to every validation report; setDefinition
     * resets it to 0.
     */
    private int index;
    private MenuGroup definition;
    private String segmentName;
    /**
     * Holds XmlNodeCursor objects at 0-based indexes, while positions in reports and in
     * getStartPosition/getEndPosition are this index plus one.
     */
    private Vector elements = new Vector();
    private String value;
    private ProviderException error;
    /**
     * When true, validateSimple also checks decimal, numeric, date and time formats.
     */
    private boolean flagged = false;
    /**
     * Column range for the segment as a whole, returned for column 0 or when there are no
     * elements.
     */
    private int defaultEndPos;
    private int defaultStartPos;

    public Segment()
    {
        this.definition = null;
        this.index = 0;
        this.defaultStartPos = 0;
        this.defaultEndPos = 0;
        this.error = null;
    }

    public Segment(int defaultStartPos, int defaultEndPos)
    {
        this();

        this.defaultStartPos = defaultStartPos;
        this.defaultEndPos = defaultEndPos;
    }

    /**
     * Binding a new definition starts the segment over: the name is taken from the definition's
     * tag, elements, value and error are cleared, and index goes back to 0. attachDefinition keeps
     * the existing elements instead.
     */
    public void setDefinition(MenuGroup value)
    {
        this.definition = value;
        this.index = 0;

        if (this.definition != null)
            this.segmentName = this.definition.getTagName();
        else
            this.segmentName = null;

        this.elements.clear();
        this.value = null;
        this.error = null;
    }

    public int getIndex()
    {
        return this.index;
    }

    public void setIndex(int value)
    {
        this.index = value;
    }

    public MenuGroup getDefinition()
    {
        return this.definition;
    }

    /**
     * Binds schema item i to element i for the first min(element count, item count) elements, so 4
     * elements against 3 items leave the fourth element's schema as it was. A null definition is
     * stored, and the elements and name are left untouched.
     */
    public void attachDefinition(MenuGroup value)
    {
        this.definition = value;
        if (this.definition == null)
            return;

        if (getElementCount() > 0)
        {
            for(int i = 0; i < getElementCount() && i < this.definition.getItemCount(); i++)
            {
                this.getElement(i).bindSchema(this.definition.getItem(i));
            }
        }
    }

    /**
     * Returns the parent node's name only when the definition has a parent of kind 2; otherwise,
     * including when there is no definition, it returns "".
     */
    public String getCodeValue()
    {
        if (this.definition == null)
            return "";

        SegmentNode defNode = this.definition.getParent();
        return defNode != null && defNode.getKind() == 2 ? defNode.getName() : "";
    }

    /**
     * The definition's name takes precedence over the tag, and this is the label used in error
     * exceptions and toString.
     */
    public String getDisplayValue()
    {
        if (this.definition != null)
            return this.definition.getName();
        else
            return this.getSegmentName();
    }

    public String getSegmentName()
    {
        return this.segmentName;
    }

    public void setSegmentName(String value)
    {
        this.segmentName = value;
    }

    public String getValue()
    {
        return this.value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public ProviderException getError()
    {
        return this.error;
    }

    public void setError(ProviderException value)
    {
        this.error = value;
    }

    public boolean isFlagged()
    {
        return this.flagged;
    }

    public void setFlagged(boolean value)
    {
        this.flagged = value;
    }

    public XmlNodeCursor findElement(String elementName)
    {
        XmlNodeCursor result = null;

        // The first element matching on either display name or element name value, ignoring case,
        // is returned; null is returned when none matches.
        for(int i = 0; i < elements.size(); i++)
        {
            result = (XmlNodeCursor)elements.get(i);

            if (StringUtils2.equalsIgnoreCase(elementName, result.getDisplayName()) || StringUtils2.equalsIgnoreCase(elementName, result.getElementNameValue()))
                return result;
        }

        return null;
    }

    public XmlNodeCursor getElement(int index)
    {
        return (XmlNodeCursor)this.elements.get(index);
    }

    public int getElementCount()
    {
        return this.elements.size();
    }

    /**
     * Counts elements up to the last one that carries data, dropping trailing null entries and
     * trailing optional elements with no trimmed repeats. For [A required, B optional empty, C
     * optional empty], the loop drops C, then B, and stops at A, giving 1. An optional element in
     * the middle is never dropped.
     */
    public int getTrimmedElementCount()
    {
        int max = getElementCount();
        while (max > 0)
        {
            XmlNodeCursor val = getElement(max - 1);
            if (val == null || val.isOptional() && val.getTrimmedRepeatCount() <= 0)
                max--;
            else
                break;
        }

        return max;
    }

    public XmlNodeCursor getLastElement()
    {
        if (this.elements.size() > 0)
            return (XmlNodeCursor)this.elements.get(this.elements.size() - 1);
        else
            return null;
    }

    /**
     * An out-of-range index gives false instead of throwing, unlike getValueAt.
     */
    public boolean hasValue(int index)
    {
        if (index >= 0 && index < this.getElementCount())
            return !StringUtils2.isEmpty(this.getElement(index).getText());

        return false;
    }

    public String getValueAt(int index) throws ProviderException
    {
        if (index >= 0 && index < this.getElementCount())
        {
            return this.getElement(index).getText();
        }

        throw StringUtils2.missingElementError(this.getDisplayValue(), index);
    }

    public void setElementIntValue(int index, int value) throws ProviderException
    {
        // The int is turned into its decimal text, so 42 becomes "42", and is stored like any
        // other value.
        this.setElementValue(index, "" + value);
    }

    public void setElementValue(int index, String value) throws ProviderException
    {
        // ensureElement pads the list, so writing index 5 into a 2-element segment creates
        // elements 2 to 5.
        XmlNodeCursor temp = this.ensureElement(index);

        if (temp == null)
            throw StringUtils2.missingElementError(this.getDisplayValue(), index);

        // A composite element accepts only an empty value, and only when it is optional, which
        // clears it. Any non-empty text, or any value on a required composite, throws
        // compositeError.
        if (!temp.isComposite())
            temp.setCurrentValue(value);
        else if (!StringUtil.isNonEmpty(value) && temp.isOptional())
            temp.setCurrentValue(value);
        else
            throw StringUtils2.compositeElementError(this.getDisplayValue(), index);
    }

    public void setComponentValue(int index, int index2, String value) throws ProviderException
    {
        XmlNodeCursor temp = this.ensureElement(index);

        if (temp != null)
        {
            // Only an element whose schema is known and simple is refused; elements without a
            // schema accept component values.
            if (temp.getSchema() != null && !temp.isComposite())
                throw StringUtils2.notCompositeError(this.getDisplayValue(), index);

            temp.setValue(index2, value);
        }
        else
        {
            throw StringUtils2.missingElementError(this.getDisplayValue(), index);
        }
    }

    public void setSubComponentValue(int index, int index2, int index3, String value) throws ProviderException
    {
        XmlNodeCursor temp = this.ensureElement(index);

        if (temp != null)
        {
            if (temp.getSchema() != null && !temp.isComposite())
                throw StringUtils2.notCompositeError(this.getDisplayValue(), index);

            temp.setValueAt(index2, index3, value);
        }
        else
        {
            throw StringUtils2.missingElementError(this.getDisplayValue(), index);
        }
    }

    /**
     * Column is 1-based: 0 means the segment itself and returns defaultStartPos, and positions
     * past the end clamp to the last element. With 3 elements, column 5 becomes 4 after the
     * decrement, which is not below the size 3, so the last element's start column is returned.
     */
    public int getStartPosition(int column)
    {
        if (column == 0 || this.elements.size() == 0)
            return this.defaultStartPos;
        else
        {
            column--;
            if (this.elements.size() <= column)
                return getElement(this.elements.size() - 1).getStartColumn();
            else
                return getElement(column).getStartColumn();
        }
    }

    public int getEndPosition(int column)
    {
        if (column == 0 || this.elements.size() == 0)
            return this.defaultEndPos;
        else
        {
            column--;
            // Beyond the last element, the end is the last element's start column plus its text
            // length, so start 20 with text "ABC" gives 23.
            if (this.elements.size() <= column)
                return getElement(this.elements.size() - 1).getStartColumn() + getLastElement().getText().length();
            else
                return getElement(column).getStartColumn();
        }
    }

    /**
     * Returns null without a definition; otherwise it returns the item at the same index as the
     * element.
     */
    public AbstractSessionConfig getSchemaElement(int index)
    {
        if (this.definition == null)
            return null;

        return this.definition.getItem(index);
    }

    public void addElement(XmlNodeCursor element)
    {
        // An unnamed element gets a name built by appendTwoDigitInt from the segment name and its
        // 1-based position, so the third element uses 3.
        if (StringUtils2.isEmpty(element.getDisplayName()))
            element.setName(StringUtils2.appendTwoDigitInt(getSegmentName(), getElementCount() + 1));

        this.elements.add(element);
    }

    public void appendElement(EdiElement element, boolean stripFormattingForEmptyElement)
    {
        // Does nothing while the segment has no elements, so an element must be added before
        // children can be appended.
        if (this.elements.size() > 0)
        {
            XmlNodeCursor e = (XmlNodeCursor)this.elements.get(this.elements.size() - 1);

            // The node is skipped only when the last element is optional and has no children,
            // stripping is on, and the text is empty.
            if (!e.isOptional() || e.getElementCount() != 0 || !stripFormattingForEmptyElement || StringUtil.isNonEmpty(element.getText()))
                e.addElement(element);
        }
    }

    public void addToLastRepeat(EdiElement element)
    {
        if (this.elements.size() > 0)
        {
            // The new element becomes a child of the latest entry in the last element's current
            // list; with no elements or an empty list, it is dropped.
            EdiElementList repeatList = ((XmlNodeCursor)this.elements.get(this.elements.size() - 1)).getCurrentElements();
            if (repeatList != null && repeatList.size() > 0)
                repeatList.get(repeatList.size() - 1).addChild(element);
        }
    }

    public void repeatLast()
    {
        // Acts only on the last element, and nothing happens when the segment is empty.
        if (this.elements.size() > 0)
        {
            ((XmlNodeCursor)this.elements.get(this.elements.size() - 1)).pushRepeat();
        }
    }

    public void updateLastValue(DelimiterSettings settings)
    {
        if (this.elements.size() > 0)
        {
            XmlNodeCursor e = (XmlNodeCursor)this.elements.get(this.elements.size() - 1);

            // The last element's text is rebuilt from its serialized children, empty ones
            // included, and stored as its current value, so this must run after the children are
            // complete.
            StringBuilder sb = new StringBuilder();
            e.appendTo(settings, true, sb);
            e.setCurrentValue(sb.toString());
        }
    }

    public void updateLastSubValue(DelimiterSettings settings)
    {
        if (this.elements.size() > 0)
        {
            EdiElementList repeatList = ((XmlNodeCursor)this.elements.get(this.elements.size() - 1)).getCurrentElements();
            if (repeatList != null && repeatList.size() > 0)
            {
                EdiElement subElement = repeatList.get(repeatList.size() - 1);

                // Performs the same rebuild one level down, for the latest child in the last
                // element's current list, and writes the result back into that child's text.
                StringBuilder sb = new StringBuilder();
                subElement.appendTo(settings, true, sb);
                subElement.setText(sb.toString());
            }
        }
    }

    /**
     * appendTo leaves each repeating element on its last repeat index, so this puts every element
     * back on repeat 0.
     */
    public void resetRepeats()
    {
        for(int i = 0; i < this.getElementCount(); i++)
        {
            this.getElement(i).setRepeatIndex(0);
        }
    }

    public void checkElementExists(int index)
    {
        // Because ensureElement creates any missing element up to index, this call pads the list
        // as a side effect; the exception fires only if no element results.
        if (this.ensureElement(index) == null)
            throw StringUtils2.missingElementError(this.getDisplayValue(), index);
    }

    @Override
    public boolean check(String elementName)
    {
        XmlNodeCursor temp = null;
        for(int i = 0; i < elements.size(); i++)
        {
            temp = (XmlNodeCursor)elements.get(i);

            // The first element whose qualified name matches decides the result, which is true
            // when that element is not empty; later elements with the same name are not looked at.
            if (StringUtils2.equalsIgnoreCase(elementName, temp.getQualifiedName()))
                return !temp.isEmpty();
        }

        return false;
    }

    @Override
    public String toString()
    {
        return this.getDisplayValue();
    }

    /**
     * Writes the tag, then the elements from compId on, each preceded by a delimiter: the
     * alternate character before the first written element when it is set, otherwise the
     * separator. With tag "ABC", separator '*', no alternate, compId 0 and elements X and Y, this
     * gives ABC*X*Y, followed by the quote character when it is non-zero. Elements before compId
     * are skipped entirely.
     */
    public void appendTo(DelimiterSettings settings, int compId, boolean includeEmptyElements, StringBuilder sb)
    {
        sb.append(this.getSegmentName());

        // Without empty elements, the loop stops at the trimmed count, so trailing empty optional
        // elements and their delimiters are left out.
        int max = includeEmptyElements ? getElementCount() : getTrimmedElementCount();
        for(int i = compId; i < max; i++)
        {
            if (i == compId && settings.getAlternate() != '\0')
            {
                sb.append(settings.getAlternate());
            }
            else if (settings.getSeparator() != '\0')
            {
                sb.append(settings.getSeparator());
            }

            XmlNodeCursor e = getElement(i);
            if (e != null)
            {
                // A repeating element writes each repeat in turn, joined by the terminator, so 3
                // repeats yield R0, terminator, R1, terminator, R2. Zero repeats fall back to one
                // plain appendTo.
                int rm = includeEmptyElements ? e.getRepeatCount() : e.getTrimmedRepeatCount();
                if (rm > 0)
                {
                    for(int r = 0; r < rm; r++)
                    {
                        e.setRepeatIndex(r);
                        e.appendTo(settings, includeEmptyElements, sb);
                        if (r < rm - 1)
                        {
                            sb.append(settings.getTerminator());
                        }
                    }
                }
                else
                {
                    e.appendTo(settings, includeEmptyElements, sb);
                }
            }
        }

        char quote = settings.getQuote();
        if (quote != '\0')
            sb.append(quote);
    }

    /**
     * Each element is validated first, with its 1-based position; a null definition or listener
     * skips everything.
     */
    public void validate(EdiValidationListener ctx, boolean leniency)
    {
        if (this.definition == null || ctx == null)
            return;

        int max = this.getElementCount();
        for(int i = 0; i < max; i++)
        {
            XmlNodeCursor element = this.getElement(i);
            element.validate(this, i + 1, ctx);

            if (!leniency)
            {
                // With leniency off, an empty optional last element means the segment ended with a
                // delimiter, which is reported with code 14 at position max.
                if (((i + 1) == max) && element.isEmpty() && element.isOptional())
                {
                    // trailing delimiter after the last element
                     ctx.report(14, "Segment has trailing delimiter.", this.getIndex(), this.getSegmentName(), "000", "8", "6", max, this.getStartPosition(max), this.getEndPosition(max));
                }
            }
        }

        // Only the first missing schema item is inspected: with 5 items and 3 elements, item 3 is
        // checked and, if it is not empty, reported as position 4. Extra elements are instead
        // reported one by one.
        if (this.definition.getItemCount() > this.getElementCount())
        {
            AbstractSessionConfig schemaElement = this.definition.getItem(this.getElementCount());

            // schema element expected but not present
            if (!schemaElement.isEmpty())
                 ctx.report(10, "Data Element " + schemaElement.getName() + " is required, but it's missing.", this.getIndex(), this.getSegmentName(), "000", "8", "1", this.getElementCount() + 1, this.getStartPosition(this.getElementCount() + 1), this.getEndPosition(this.getElementCount() + 1));
        }
        else if (this.definition.getItemCount() < this.getElementCount())
        {
            XmlNodeCursor element;
            for(int i = this.definition.getItemCount(); i < this.getElementCount(); i++)
            {
                element = this.getElement(i);

                // element present but not defined in the schema
                 ctx.report(14, "Element " + element.getDisplayName() + " is not defined in the schema, but is present.", this.getIndex(), this.getSegmentName(), "000", "8", "13", i + 1, this.getStartPosition(i + 1), this.getEndPosition(i + 1));
            }
        }
    }

    /**
     * Runs the same count checks as validate, but against a caller-given schema and without the
     * trailing-delimiter test; each element is checked against schema.getItem at its own index.
     */
    public void validateAgainst(MenuGroup schema, EdiValidationListener ctx)
    {
        if (schema == null || ctx == null)
            return;

        int max = this.getElementCount();
        for(int i = 0; i < max; i++)
        {
            XmlNodeCursor element = this.getElement(i);
            element.validateAgainst(schema.getItem(i), i + 1, this, ctx);
        }

        if (schema.getItemCount() > this.getElementCount())
        {
            AbstractSessionConfig schemaElement = schema.getItem(this.getElementCount());

            // schema element expected but not present
            if (!schemaElement.isEmpty())
                 ctx.report(10, "Data Element " + schemaElement.getName() + " is required, but it's missing.", this.getIndex(), this.getSegmentName(), "000", "8", "1", this.getElementCount() + 1, this.getStartPosition(this.getElementCount() + 1), this.getEndPosition(this.getElementCount() + 1));
        }
        else if (schema.getItemCount() < this.getElementCount())
        {
            XmlNodeCursor element;
            for(int i = schema.getItemCount(); i < this.getElementCount(); i++)
            {
                element = this.getElement(i);

                // element present but not defined in the schema
                 ctx.report(14, "Element " + element.getDisplayName() + " is not defined in the schema, but is present.", this.getIndex(), this.getSegmentName(), "000", "8", "13", i + 1, this.getStartPosition(i + 1), this.getEndPosition(i + 1));
            }
        }
    }

    public void validate(EdiValidationListener ctx)
    {
        if (this.definition == null || ctx == null)
            return;

        // dispatchEvent sees the segment as position 0 with its own column range, before each
        // element's range check at positions 1 and upward.
        this.definition.dispatchEvent(this, this.getIndex(), this.getSegmentName(), 0, this.defaultStartPos, this.defaultEndPos, ctx);
        for(int i = 0; i < getElementCount(); i++)
        {
            XmlNodeCursor element = this.getElement(i);
            element.validateRange(this.getIndex(), this.getSegmentName(), i + 1, ctx);
        }
    }

    public static void validateComposite(Segment segment, EdiValidationListener ctx, ToggleItem schema, int elementId, EdiElementList elements)
    {
        // Only type-two schema items are handled as composites here; anything else returns at
        // once.
        if (schema == null || ctx == null || elements == null || !schema.isTypeTwo())
            return;

        // Allow missing elements
        if (schema.isEmpty())
        {
            // For an empty-allowed schema, having no components, or an empty first component,
            // counts as the element being absent, so nothing is reported.
            if (elements.size() <= 0)
                return;
            else if (elements.get(0).isTextEmpty())
                return;
        }

        for(int i = 0; i < elements.size(); i++)
        {
            EdiElement e = elements.get(i);
            AbstractSessionConfig item = schema.getComponent(i);
            if (item != null)
            {
                // Nested composites recurse with the component's 1-based position as their
                // elementId, so their reports use that position for columns.
                if (item.isTypeTwo())
                    validateComposite(segment, ctx, (ToggleItem)item, i + 1, e);
                else
                    Segment.validateSimple(segment, ctx, (StringListConstraint)item, e.getText(), elementId, i + 1);
            }
            else
            {
                // component present but not defined in the schema
                 ctx.report(0, "Component at " + i + " is not required, but is present.", segment.getIndex(), segment.getSegmentName(), "000", "8", "13", elementId, segment.getStartPosition(elementId), segment.getEndPosition(elementId));
            }
        }

        // As with elements, only the first missing component is checked for being required.
        if (schema.getComponentCount() > elements.size())
        {
            AbstractSessionConfig item = schema.getComponent(elements.size());

            // schema component expected but not present
            if (!item.isEmpty())
                 ctx.report(13, "Component " + item.getName() + " is required, but it's missing.", segment.getIndex(), segment.getSegmentName(), "000", "8", "1", elementId, segment.getStartPosition(elementId), segment.getEndPosition(elementId));
        }
    }

    /**
     * The length report uses detail "4" when the value is shorter than the minimum and "5"
     * otherwise. The enumeration check runs independently, so one value can produce both reports.
     */
    public static void validateSimple(Segment segment, EdiValidationListener ctx, StringListConstraint item, String value, int elementId, int position)
    {
        if (ctx == null || item == null)
            return;

        // validate size
        if (!isLengthValid(value, item.getHeight(), item.getMaxLength(), item.isEmpty()))
        {
            // value length out of bounds
             ctx.report(11, "Value for field " + item.getName() + " has length (" + (value == null ? 0 : value.length()) + ") outside of range [" + item.getHeight() + "," + item.getMaxLength() + "].", segment.getIndex(), segment.getSegmentName(), "000", "8", (value == null ? 0 : value.length()) < item.getHeight() ? "4" : "5", elementId, segment.getStartPosition(elementId), segment.getEndPosition(elementId));
        }

        // validate value in allowed range.
        if (!item.matches(value))
        {
            // value not in allowed range
             ctx.report(12, "Value for field " + item.getName() + " has value (" + value + ") not included in enumeration.", segment.getIndex(), segment.getSegmentName(), "000", "8", "7", elementId, segment.getStartPosition(elementId), segment.getEndPosition(elementId));
        }

        // validate datatypes
        if (segment.isFlagged())
        {
            // Datatype checks need a flagged segment and a non-empty value; width codes other than
            // 4, 5, 6 and 7 pass without checks.
            if (value != null && value.length() > 0)
                switch (item.getWidth())
                {
                    case 4: // decimal
                    case 7: // numeric
                        // For width 7, "-12.5" skips the sign, finds '.' at 3 and checks "12" and
                        // "5" as digits, so nothing is reported; "-12" without a point needs only
                        // "12" to be digits.
                        int startPos = value.charAt(0) == '-' ? 1 : 0;
                        int index = value.indexOf('.');
                        if (index < 0 && !StringUtils2.isAllDigits(value.substring(startPos)) || index >= 0 && (item.getWidth() == 4 || !StringUtils2.isAllDigits(value.substring(startPos, index)) || !StringUtils2.isAllDigits(value.substring(index + 1))))
                        {
                            // value not valid for its data type
                             ctx.report(12, "Value for field " + item.getName() + " is an invalid  decimal numeric.", segment.getIndex(), segment.getSegmentName(), "000", "8", "10", elementId, segment.getStartPosition(elementId), segment.getEndPosition(elementId));
                        }
                        break;
                    case 5: // date
                        // Six characters are read as yyMMdd and eight as yyyyMMdd; any other
                        // length is reported without parsing.
                        if (!(value.length() == 6 || value.length() == 8) || !StringUtils2.isValidDate(value, value.length() == 6 ? "yyMMdd" : "yyyyMMdd"))
                            // value not a date
                             ctx.report(12, "Value for field " + item.getName() + " is an invalid date.", segment.getIndex(), segment.getSegmentName(), "000", "8", "8", elementId, segment.getStartPosition(elementId), segment.getEndPosition(elementId));
                        break;
                    case 6: // time
                        // A time must be 4, 6, 7 or 8 digits, with the hour at most 23 and the
                        // minute at most 59; "2360" fails on minute 60.
                        if (!(value.length() == 4 || value.length() == 6 || value.length() == 7 || value.length() == 8) || !StringUtils2.isAllDigits(value) || StringUtils2.parseInteger(value.substring(0, 2)) > 23 || StringUtils2.parseInteger(value.substring(2, 4)) > 59)
                            // value not a time
                             ctx.report(12, "Value for field " + item.getName() + " is an invalid time.", segment.getIndex(), segment.getSegmentName(), "000", "8", "9", elementId, segment.getStartPosition(elementId), segment.getEndPosition(elementId));
                        break;
                }
        }
    }

    /**
     * A null value passes only when empty is allowed, and an empty one likewise; a maxLength of 0
     * or less means no upper bound. With min 2 and max 5, "A" and "ABCDEF" fail and "ABC" passes.
     */
    private static boolean isLengthValid(String value, int minLength, int maxLength, boolean allowEmpty)
    {
        if (value == null)
            return allowEmpty;
        else if (value.length() <= 0 && allowEmpty)
            return true;
        else if (value.length() < minLength)
            return false;
        else
            return !(maxLength > 0 && value.length() > maxLength);
    }

    /**
     * Returns the element at a 0-based index, creating it when needed: a null slot is replaced in
     * place, and an index past the end first pads with schema-initialized elements. With 2
     * elements and index 4, elements 2 and 3 are padding and 4 is the result, leaving size 5.
     */
    private XmlNodeCursor ensureElement(int index)
    {
        int count = this.elements.size();
        XmlNodeCursor result = null;

        if (index < count)
            result = (XmlNodeCursor)this.elements.get(index);

        if (result == null)
        {
            result = new XmlNodeCursor();
            this.initElement(index, result);

            if (index < count)
                this.elements.setElementAt(result, index);
            else
            {
                if (index >= count)
                {
                    for(int i = count; i < index; i++)
                    {
                        XmlNodeCursor temp = new XmlNodeCursor();
                        this.initElement(i, temp);
                        this.elements.add(temp);
                    }

                    this.elements.add(result);
                }
            }

            result = (XmlNodeCursor)this.elements.get(index);
        }

        return result;
    }

    /**
     * Without a definition, the new element gets no schema, which later makes setComponentValue
     * accept it.
     */
    private void initElement(int index, XmlNodeCursor element)
    {
        if (this.definition != null)
            element.setSchema(this.definition.getItem(index));
    }

    // The other names the EDI classes use
    public String getTag() { return getSegmentName(); }
    public String getName() { return getSegmentName(); }
    public XmlNodeCursor getField(int index) { return getElement(index); }
    public int getFieldCount() { return getElementCount(); }
    public int getCount() { return getElementCount(); }
    /**
     * The used count is the trimmed count, so trailing empty optional elements are excluded.
     */
    public int getUsedFieldCount() { return getTrimmedElementCount(); }
    public void setTag(String value) { setSegmentName(value); }

    /**
     * Names the segment without binding a definition, as for a tag the schema does not know.
     */
    public void setDefinitionName(String value)
    {
        // setDefinition clears the name to null, so the name must be assigned after it.
        setDefinition((MenuGroup)null);
        this.segmentName = value;
    }
}
