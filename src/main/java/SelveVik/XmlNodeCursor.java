package SelveVik;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This class represents a field in a message. A field may be simple (SFI) or composite (CFI). For
 * each repetition, a composite field holds a list of elements, while a simple field holds a text
 * value.
 *
 */
public class XmlNodeCursor extends DisabledCheck
{
  /**
   * The table schema this field is bound to.
   */
  private AbstractSessionConfig schemaType;

  /**
   * The name of this field. Used by both SFI/CFI.
   */
  private String name;

  /**
   * Fake property called element name or node name.
   */
  private String elementName;

  /**
   * The text value of each repetition.
   */
  private List<String> values;

  /**
   * The elements of each repetition.
   */
  private Vector repeats;

  /**
   * Current position.
   */
  private int index;

  /**
   * Maximum repetition count in use
   */
  private int repeatCount;

  /**
   * Index of the repetition being indexed.
   */
  private int repeatIndex;

  /**
   * The line this field is located inside the message. This is a 1-based index. Line 0 indicates
   * this is an empty field.
   */
  private int line;

  /**
   * The column this field is located inside the message. This is a 1-based index. Line 0 indicates
   * this is an empty field. To check if this field is empty, line and column are verified.
   */
  private int column;

  /**
   * Nil property assigned to this field.
   */
  private boolean nil;

  /**
   * Default constructor. Creates a field bound to no schema.
   */
  public XmlNodeCursor()
  {
    // Init variables.
    this.name = "";
    // A new field always has one repetition with an empty value and an empty element list, so
    // index 0 is valid from the start.
    this.elementName = "";
    this.schemaType = null;
    this.values = new ArrayList<String>();
    this.repeats = new Vector();
    this.index = 0;
    // repeatCount starts at 1 although getRepeatCount reports 0 for a single repetition.
    this.repeatCount = 1;
    this.repeatIndex = 0;

    // Create the first repeat spot.
    EdiElementList elements = new EdiElementList();
    this.repeats.add(elements);
    this.values.add("");
    this.nil = false;
  }

  /**
   * The constructor for storing field line and column. Line number attribute is a 1-based index.
   */
  public XmlNodeCursor(int line, int column)
  {
    this();
    this.line = line;
    this.column = column;
  }

  /**
   * Binds this field to the given schema type.
   */
  public void setSchema(AbstractSessionConfig schema)
  {
    setSchemaAndName(schema, "");
  }

  /**
   * Binds this field to the given schema type.
   */
  public void setSchemaAndName(AbstractSessionConfig schema, String value)
  {
    // Reset variables to get ready for this field.
    this.index = 0;
    this.repeatCount = 1;
    this.repeatIndex = 0;

    // Set this object's schema.
    this.schemaType = schema;

    // Without a schema the names are cleared, so a later getQualifiedName returns an empty string.
    if (this.schemaType != null)
    {
      // Take the names from the schema.
      this.name = schemaType.getUser();
      this.elementName = schemaType.getHost();
    }
    else
    {
      this.name = "";
      this.elementName = "";
    }

    EdiElementList elements = new EdiElementList();
    // Binding drops all repetitions and leaves exactly one, holding the given value and no
    // elements.
    this.values.clear();
    this.repeats.clear();

    // Add the first repetition.
    this.repeats.add(elements);
    this.values.add(value);
  }

  /**
   * Returns the element name when nil and set, otherwise the field name.
   */
  public String getDisplayName()
  {
    // If we are a nil value then use the element name if possible.
    if (nil && elementName.length() > 0)
    {
      return elementName;
    }

    // Otherwise use field name.
    return name;
  }

  /**
   * Returns the schema name when nil and bound, otherwise the field name, or the element name if
   * the field name is empty.
   */
  public String getQualifiedName()
  {
    // If we are a nil value then use schema name if possible.
    if (nil && getSchema() != null)
    {
      return getSchema().getUser();
    }

    // Otherwise use field name if set, else use (dummy) node name.
    return StringUtil.isNullOrEmpty(name) ? elementName : name;
  }

  /**
   * Sets the field internal name as parsed by the schema.
   */
  public void setName(String name)
  {
    this.name = name;
  }

  /**
   * Return element name used.
   */
  public String getElementNameValue()
  {
    return elementName;
  }

  /**
   * Returns the elements at the current field repeat index.
   */
  public EdiElementList getCurrentElements()
  {
    // Always reads the active repetition; most getters depend on repeatIndex being set first.
    return (EdiElementList)this.repeats.get(this.getRepeatIndex());
  }

  /**
   * Sets field nil flag.
   */
  public void setNil(boolean nil)
  {
    // Set flag.
    this.nil = nil;

    // Loop on all repetitions & elements, adjusting type name mode.
    for (int i = 0; i < repeats.size(); ++i)
    {
      EdiElementList elements = (EdiElementList)repeats.get(i);
      for (int j = 0; j < elements.size(); ++j)
      {
        // The nil flag is pushed into every existing element; elements added later are not
        // updated.
        elements.get(j).setTypeNameMode(this.nil);
      }
    }
  }

  /**
   * Get the current field repeat value.
   */
  public String getCurrentValue()
  {
    return this.values.get(this.getRepeatIndex());
  }

  /**
   * Set the current field repeat value.
   */
  public void setCurrentValue(String value)
  {
    // A null value is stored as "" so readers never see null.
    if (value == null)
    {
      value = "";
    }
    this.values.set(this.getRepeatIndex(), value);
  }

  /**
   * Get the current field repeats first character.
   */
  public char getCurrentChar()
  {
    String currentRepeat = this.getCurrentValue();

    if (currentRepeat != null && currentRepeat.length() > 0)
    {
      return currentRepeat.charAt(0);
    }

    // Returns the zero char for an empty value.
    return 0;
  }

  /**
   * Get the current field repeats value parsed back to Int.
   */
  public int getCurrentInt()
  {
    String currentRepeat = this.getCurrentValue();

    return StringUtils2.parseInteger(currentRepeat);
  }

  /**
   * Same as getCurrentValue().
   */
  public String getText()
  {
    return getCurrentValue();
  }

  /**
   * The first character of the current value, or 0 when it is empty.
   */
  public char getFirstChar()
  {
    String text = getCurrentValue();
    return text != null && text.length() > 0 ? text.charAt(0) : '\0';
  }

  /**
   * Extracts the string value of some of the sub-elements of this field. The first child is 0,
   * then 1, 2, ...
   *
   * @throws ProviderException
   *           If the child doesn't exists, an error will be thrown.
   */
  public String getValue(int index) throws ProviderException
  {
    // Check if this element exists.
    if (index < 0 || index >= getElementCount())
    {
      // Throw an error!!!!
      throw StringUtils2.missingComponentError(getDisplayName(), index);
    }

    EdiElement node = getElement(index);
    return node.getText();
  }

  /**
   * Used to set element name.
   */
  public void setValue(int index, String value) throws ProviderException
  {
    // The bound is the component count from the schema, or a large default when unbound; a bound
    // schema must be a ToggleItem or this cast fails.
    if (index < 0 || index >= getMaxRepeats())
    {
      // Throw an error!!!!
      throw StringUtils2.missingComponentError(getDisplayName(), index);
    }

    // Get the element and set its value.
    EdiElement element = getOrCreateElement(index);
    element.setText(value);
  }

  /**
   * Used to set node text. If the element doesn't exist we will create it.
   */
  public void setValueAt(int index, int position, String value) throws ProviderException
  {
    // Check if this element exists.
    if (index < 0 || index >= getMaxRepeats())
    {
      // Throw an error!!!!
      throw StringUtils2.missingComponentError(getDisplayName(), index);
    }

    // Get the element and set its value.
    EdiElement element = getOrCreateElement(index);
    element.setChildText(position, value);
  }

  /**
   * Returns the schema this node is bound to.
   */
  public AbstractSessionConfig getSchema()
  {
    return schemaType;
  }

  /**
   * Binds to a new schema. Performs self binding from schema type.
   */
  public void bindSchema(AbstractSessionConfig schema)
  {
    // Set this object's schema.
    this.schemaType = schema;

    if (this.schemaType != null)
    {
      this.name = schemaType.getUser();
      this.elementName = schemaType.getHost();

      // If it's a composite, get the elements
      if (this.schemaType.isTypeTwo())
      {
        // Ensure we havethe correct state (possibly text, not elements).
        this.ensureElements();

        // Cast to composite.
        ToggleItem composite = (ToggleItem)this.schemaType;

        // Bind all the elements for all repeats.
        int repeats = this.values.size();
        for (int r = 0; r < repeats; ++r)
        {
          // Get elements for this repeat.
          EdiElementList elements = (EdiElementList)this.repeats.get(r);

          // Bind all the elements for this repeat.
          for (int i = 0; i < elements.size(); ++i)
          {
            // Element i of every repetition is bound to component i of the composite schema.
            elements.get(i).setSchema(composite.getComponent(i));
          }
        }
      }
    }
  }

  //
  // Helper MethODs.
  //

  /**
   * The repetition count for this field.
   */
  public int getRepeatCount()
  {
    // A single repetition is reported as 0, so callers only see a count when the field really
    // repeats.
    return repeatCount > 1 ? repeatCount : 0;
  }

  //return non null repeat count
  public int getTrimmedRepeatCount()
  {
    // Scans from the last repetition down and stops at the first that has content, then restores
    // the active index. Changing the index also resets index to 0.
    int result = this.repeatCount;
    int repeatIndex = this.getRepeatIndex();
    while (result > 0)
    {
      //Check for an empty repeat
      this.setRepeatIndex(result - 1);
      // A composite counts as filled when it has a trimmed element; a simple field counts as
      // filled when its value is not empty.
      if (this.isComposite() && this.getTrimmedElementCount() > 0 || !this.isComposite() &&
          !this.isEmpty())
      {
        break;
      }
      result--;
    }

    this.setRepeatIndex(repeatIndex);
    return result;
  }

  /**
   * Returns the active repeat index.
   */
  public int getRepeatIndex()
  {
    return this.repeatIndex;
  }

  /**
   * Sets the active repeat index.
   */
  public void setRepeatIndex(int index)
  {
    // Check for valid index.
    if (index >= 0 && index < this.repeatCount)
    {
      // Set the index.
      this.repeatIndex = index;
      this.index = 0;
    }
    else
    {
      // Throw an error!!!!
      throw new ProviderException(1022, "Invalid repeat index value.");
    }
  }

  //
  // Helper MethODs that deal with composites (SFI ot CFI fields).
  //

  /**
   * Determines whether this field is a composite.
   */
  public boolean isComposite()
  {
    // When we aren't bound to a schema, a field is a
    // composite if it has elements.
    if (schemaType != null)
    {
      return schemaType.isTypeTwo();
    }
    else
    {
      // An unbound field counts as composite only if its current repetition has elements.
      return getElementCount() > 0;
    }
  }

  /**
   * Extract one of the components of this field. The argument is a 0-based index. Returns null if
   * there is no element at that index.
   */
  public EdiElement getElement(int index)
  {
    // Get the elements for the current repeat.
    EdiElementList elements = getCurrentElements();
    // Returns null for an index past the end; a negative index is not checked here.
    if (elements.size() <= index)
    {
      return null;
    }

    return elements.get(index);
  }

  /**
   * Counts how many elements this field have.
   */
  public int getElementCount()
  {
    // Get the elements for the current repetition.
    EdiElementList elements = getCurrentElements();
    return elements.size();
  }

  /**
   * Returns the amount of non-empty elements this field has. Only component count minus empty.
   */
  // the component names the writers use
  public int getComponentCount() { return getElementCount(); }
  public EdiElement getComponent(int index) { return getElement(index); }
  public int getUsedComponentCount() { return getTrimmedElementCount(); }
  public int getUsedRepeatCount() { return getTrimmedRepeatCount(); }

  public int getTrimmedElementCount()
  {
    // Initialize count to element count.
    int result = getElementCount();

    // Go through all elements from the last one and remove all empty ones.
    while (result > 0)
    {
      // If this component is present, stop.
      EdiElement element = getElement(result - 1);
      // Trailing empty elements are dropped only while the field or the element is optional; a
      // required, empty element stops the trim.
      if (!element.isTextEmpty() || (!this.isOptional() && !element.isOptional()))
      {
        break;
      }

      --result;
    }

    return result;
  }

  /**
   * Determines whether this field is optional according to the schema.
   */
  public boolean isOptional()
  {
    return (schemaType == null || schemaType.isEmpty());
  }

  /**
   * Determines whether the current repetition has no text value.
   */
  public boolean isEmpty()
  {
    // Check if the field is empty of not depending on the current value.
    return StringUtils2.isEmpty(getCurrentValue());
  }

  @Override
  public boolean check(String s)
  {
    for (int i = 0; i < getElementCount(); i++)
    {
      EdiElement element = getElement(i);

      // The first element with a matching name decides the result.
      if (StringUtils2.equalsIgnoreCase(s, element.resolveName()))
      {
        // Only the first element whose name matches decides the result, so later duplicates are
        // ignored.
        return !element.isTextEmpty();
      }
    }

    return false;
  }

  /**
   * The line number in the message where this field starts.
   */
  public int getStartLine()
  {
    return this.line;
  }

  /**
   * The column number in the message where this field starts.
   */
  public int getStartColumn()
  {
    return this.column;
  }

  /**
   * Adds a new repetition and makes it the current one.
   */
  public void pushRepeat()
  {
    // Create the elements spot.
    EdiElementList elements = new EdiElementList();
    this.repeats.add(elements);
    this.values.add("");

    // Raise the number of repeats created.
    this.repeatCount++;
    // The new repetition, always the last one, becomes current.
    this.repeatIndex = this.repeatCount - 1;
  }

  /**
   * Removes the last repetition.
   */
  public void popRepeat()
  {
    // Removes the last repetition. repeatIndex is lowered by one whether or not it pointed at the
    // removed one.
    if (this.repeatCount > 0)
    {
      // Remove the spot.
      this.repeats.removeElementAt(this.repeats.size() - 1);
      this.values.remove(this.values.size() - 1);

      // Lower the number of repeats created.
      this.repeatCount--;
      this.repeatIndex--;
    }
  }

  /**
   * Adds an element to the current spot. An element is bound to a repetition, so when this method
   * is called, the current node index is the indicator of which repetition the element will be
   * added to.
   */
  public void addElement(EdiElement node)
  {
    // Get the elements for the current repetition.
    EdiElementList elements = getCurrentElements();
    int index = elements.size();

    // Nodes without a schema take the composite component at their position; a simple schema with
    // child elements raises error 1099.
    if (node.getSchema() == null && schemaType != null)
    {
      if (!schemaType.isTypeTwo())
      {
        String text = "Schema says element " + getDisplayName() + " is simple, but document contains composites.";
        throw new ProviderException(1099, text);
      }
      else
      {
        node.setSchema(((ToggleItem)schemaType).getComponent(index));
      }
    }

    // Add the node to the elements.
    elements.add(node);
  }

  /**
   * Computes the serialized string value for this field. It might print the whole thing, pipe
   * delimited (in case it's a composite), or simply the text value (in case it's a simple).
   */
  public void appendTo(DelimiterSettings delimiters, boolean includeEmpty, StringBuilder b)
  {
    // Check if the field is empty of not depending on the current value.
    if (!isComposite())
    {
      // Write optional as required.
      if (!isOptional() || !isEmpty())
      {
        // Get the text for the current repetition.
        String value = getCurrentValue();

        // Append the formatted value.
        AbstractColumnFormatter.appendAligned((StringListConstraint)schemaType, value, delimiters, b);
      }
    }
    else
    {
      // Otherwise, normally append the elements.
      int count = includeEmpty ? this.getElementCount() : this.getTrimmedElementCount();
      // Elements are joined with the delimiters' newline, with none after the last.
      for (int i = 0; i < count; ++i)
      {
        EdiElement element = this.getElement(i);
        element.appendTo(delimiters, includeEmpty, b);

        if (i < count - 1)
        {
          b.append(delimiters.getNewline());
        }
      }
    }
  }

  /**
   * Validates the whole field with the bound schema, if any.
   */
  public void validate(Segment message, int fieldIndex, EdiValidationListener context)
  {
    // Validate the whole field only if bound to a schema.
    if (this.schemaType == null || context == null)
    {
      return;
    }

    // Test that field count is within range.
    if (repeatCount > this.schemaType.getMaxLength())
    {
      // The repeatCount isn't between range.
      reportError(context, 32,
          "Field " + getDisplayName() + " has " + repeatCount + " repetitions, but schema only allows "
          + this.schemaType.getMaxLength() + ".", message, "12", fieldIndex, message.getStartPosition(fieldIndex),
          message.getEndPosition(fieldIndex));
    }

    // Validate all repeats of this field.
    for (int r = 0; r < repeatCount; ++r)
    {
      // Set the repetition.
      this.setRepeatIndex(r);

      // If it's a composite.
      if (isComposite())
      {
        // Validate the components.
        validateComponents(message, fieldIndex, context);
      }
      else
      {
        Segment.validateSimple(
            message,
            context,
            (StringListConstraint)schemaType,
            this.getCurrentValue(),
            fieldIndex,
            0);
      }
    }

    // Restore repetition index.
    this.setRepeatIndex(0);
  }

  /**
   * Validates the whole field with the given schema.
   */
  public void validateAgainst(AbstractSessionConfig schema, int fieldIndex,
      Segment message, EdiValidationListener context)
  {
    // Validate the whole field only if bound to a schema.
    if (schema == null || context == null)
    {
      return;
    }

    // Test that field count is within range.
    if (repeatCount > schema.getMaxLength())
    {
      // The repeatCount isn't between range.
      reportError(context, 32,
          "Field " + getDisplayName() + " has " + repeatCount + " repetitions, but schema only allows "
          + schema.getMaxLength() + ".", message, "12", fieldIndex, message.getStartPosition(fieldIndex),
          message.getEndPosition(fieldIndex));
    }

    // Validate all repeats of this field.
    for (int r = 0; r < repeatCount; ++r)
    {
      // Set the repetition.
      this.setRepeatIndex(r);

      // If it's a composite.
      if (schema.isTypeTwo())
      {
        // A simple text value is first wrapped as one element so it can be checked as a composite.
        Segment.validateComposite(message, context, (ToggleItem) schema, fieldIndex,
            ensureTextElement());
      }
      else
      {
        Segment.validateSimple(
            message,
            context,
            (StringListConstraint)schema,
            this.getCurrentValue(),
            fieldIndex,
            0);
      }
    }

    // Restore repetition index.
    this.setRepeatIndex(0);
  }

  /**
   * Validates the whole field with the bound schema, if any.
   */
  public void validateRange(int fieldIndex, String actionCode, int event, EdiValidationListener context)
  {
    // Validate the whole field only if bound to a schema.
    if (this.schemaType == null || context == null)
    {
      return;
    }

    // If it's a composite.
    if (isComposite())
    {
      // Validate the range in all repeats.
      ToggleItem composite = (ToggleItem)this.schemaType;
      for (int r = 0; r < repeatCount; ++r)
      {
        // Set the repetition.
        this.setRepeatIndex(r);

        // The range check reads the active repetition through this field, so the index must be set
        // before the call.
        composite.validate(this, fieldIndex, actionCode, event, this.line,
            this.column, context);
      }

      // Restore repetition index.
      this.setRepeatIndex(0);
    }
  }

  /**
   * Extract one of the components of this field, creating it if needed. The argument is a 0-based
   * index.
   */
  private EdiElement getOrCreateElement(int index)
  {
    // Get the elements for the current repetition.
    EdiElementList elements = getCurrentElements();
    ToggleItem schema = (ToggleItem)this.schemaType;

    // Extract the element.
    int elementCount = elements.size();
    EdiElement element = null;
    // A slot may exist yet hold null; it is then filled in place. Past the end, the gap is padded
    // with elements bound to their own components.
    if (index < elementCount)
    {
      element = elements.get(index);
    }

    // If there is no element, let us create it.
    if (element == null)
    {
      // Create a new element.
      EdiElement node = new EdiElement();
      initElement(node, schema, index);

      // Store the element at the given position.
      if (index < elementCount)
      {
        elements.set(node, index);
      }
      else if (index >= elementCount)
      {
        // Fill the gap with new elements.
        for (int i = elementCount; i < index; ++i)
        {
          // Create a new element.
          EdiElement fill = new EdiElement();
          initElement(fill, schema, i);

          // Add the node.
          elements.add(fill);
        }

        // Add the node at the end.
        elements.add(node);
      }

      // Update the node.
      element = elements.get(index);
    }

    return element;
  }

  /**
   * Gets the maximum number of components allowed for this field.
   */
  private int getMaxRepeats()
  {
    // Without a schema, use a default limit.
    int maxRepeats = 999999999;

    if (this.schemaType != null)
    {
      maxRepeats = ((ToggleItem)this.schemaType).getComponentCount();
    }

    return maxRepeats;
  }

  /**
   * Initializes the component binding it to the schema as needed.
   */
  private void initElement(EdiElement element, ToggleItem schema, int index)
  {
    // Without a schema the element is left unbound.
    if (schema != null)
    {
      element.bindSchema(schema.getComponent(index));
    }
  }

  /**
   * Validates all the components of this field for one repetition.
   */
  private void validateComponents(Segment message, int fieldIndex,
      EdiValidationListener context)
  {
    // First, ensure this is a composite and not a simple.
    // If it's a simple, transform it into a composite.
    this.ensureElements();

    if (context == null)
    {

      return;
    }

    // If the field is optional, check the first component before checking the rest of them.
    if (this.isOptional())
    {
      // Get the first component.
      if (this.getElementCount() <= 0)
      {
        return;
      }

      // If the optional field is set to null, handle this.
      if (this.getElement(0).isTextEmpty())
      {
        return;
      }
    }

    // Now, check all the children.
    for (int i = 0; i < this.getElementCount(); ++i)
    {
      EdiElement element = this.getElement(i);

      if (element.getSchema() != null)
      {
        // Validate the component.
        element.validate(message, i + 1, context);
      }
      else
      {
        // Add an error telling that the component is not required, but it's present.
        reportError(context, 0, "Component at " + i
            + " is not required, but is present.", message, "13", fieldIndex,
            message.getStartPosition(fieldIndex), message.getEndPosition(fieldIndex));
      }
    }

    // Validate that all the required components are present.
    if (this.schemaType != null)
    {
      ToggleItem composite = (ToggleItem)this.schemaType;
      // Only the first missing component is checked: the one right after the last present element.
      if (composite.getComponentCount() > this.getElementCount())
      {
        AbstractSessionConfig schema = composite.getComponent(this.getElementCount());
        if (!schema.isEmpty())
        {
          reportError(context, 13, "Component " + schema.getUser() + " is required, but it's missing.", message, "1",
              fieldIndex, this.line, this.column);
        }
      }
    }
  }

  /**
   * Reports an error using the context.
   */
  private void reportError(EdiValidationListener context, int code, String text,
      Segment message, String error, int fieldNumber, int line, int column)
  {
    // Report the error.
    context.addError(code, text, message.getIndex(), message.getTag(), "000", "8",
        error, fieldNumber, line, column);
  }

  /**
   * Transforms the field from a simple to a composite.
   */
  private EdiElementList ensureTextElement()
  {
    // If the field is SFI and contains only text, create a child with the text.
    EdiElementList elements = null;
    // Lookup failures are ignored and give null, which the caller receives.
    try
    {
      elements = getCurrentElements();
    }
    catch (Exception e)
    {
    }
    if (elements != null && elements.size() <= 0 && !StringUtils2.isEmpty(getCurrentValue()))
    {
      // Create the sub-element.
      EdiElement node = new EdiElement();
      node.setText(getCurrentValue());

      // Insert the node to the list.
      elements.add(node);
    }

    return elements;
  }

  /**
   * Transforms the a composite field from simple to a list of elements.
   */
  private void ensureElements()
  {
    // If it's still a simple, simply ignore this call.
    if (!isComposite())
    {
      return;
    }

    // The text of each repetition becomes one element bound to the first component.
    AbstractSessionConfig schema =
        ((ToggleItem)getSchema()).getComponent(0);

    int repeats = this.values.size();
    for (int i = 0; i < repeats; ++i)
    {
      // Store the element list as needed.
      while (this.repeats.size() <= i)
      {
        this.repeats.add(new EdiElementList());
      }

      // Get the elements list at i-th position.
      EdiElementList elements = (EdiElementList)this.repeats.get(i);
      if (elements.size() <= 0 && !StringUtils2.isEmpty(this.values.get(i)))
      {
        // Create the sub-element.
        EdiElement node = new EdiElement();
        node.setText(this.values.get(i));
        node.setSchema(schema);

        // Insert the node to the list.
        elements.add(node);
      }
    }
  }

  //
  // Overwritten clone methODs.
  //

  /**
   * Clones a field and all it's children.
   */
  @Override
  public Object clone()
  {
    // Clone the fields bindings.
    XmlNodeCursor field = new XmlNodeCursor();
    field.schemaType = schemaType;
    field.name = name;
    field.elementName = elementName;

    // Copy line and column.
    field.line = this.line;
    field.column = this.column;

    // Nil is set before elements are added, so copied elements are not switched to the type-name
    // mode.
    field.setNil(this.nil);


    // Clone this fields elements or text value.
      if (isComposite())
      {
        // Only the active repetition is copied; the element objects are shared with the copy, not
        // cloned.
        for (int i = 0; i < getElementCount(); ++i)
        {
          field.addElement(getElement(i));
        }
      }
      else
      {
        field.setCurrentValue(this.getCurrentValue());
      }


    return field;
  }
}
