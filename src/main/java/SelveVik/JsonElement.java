/*
 * Holds one node of a JSON tree: node type, name, raw text, value type, an optional value and its
 * children, and writes its text out as JSON in appendTo. The constructor runs the setters, so an
 * invalid type fails construction with the setters' coded error, and subclasses decide in wrap how
 * each supplied child is stored.
 */
package SelveVik;

import java.util.Vector;

public abstract class JsonElement<T>
{
  public static int KEY_NODE = JsonTypes.KEY_NODE;
  public static int OBJECT_NODE = JsonTypes.OBJECT_NODE;
  public static int ARRAY_NODE = JsonTypes.ARRAY_NODE;
  public static int NODE_TYPE_LIMIT = JsonTypes.NODE_TYPE_LIMIT;
  public static int NUMBER_VALUE = JsonTypes.NUMBER_VALUE;
  public static int STRING_VALUE = JsonTypes.STRING_VALUE;
  public static int DECIMAL_VALUE = JsonTypes.DECIMAL_VALUE;
  public static int MAX_VALUE_TYPE = JsonTypes.MAX_VALUE_TYPE;
  public static int BOOLEAN_VALUE = JsonTypes.BOOLEAN_VALUE;
  public static int NULL_VALUE = JsonTypes.NULL_VALUE;
  public static int RESERVED_TYPE = JsonTypes.RESERVED_TYPE;
  private int nodeType;
  private String name;
  private String text;
  private int valueType;
  private Vector<T> children;
  private T value;
  protected char quoteChar = '"';
  
  public JsonElement(int nodeType, String name, String text, int valueType, Vector<T> elements)
    throws CodedException2
  {
    setNodeType(nodeType);
    setName(name);
    setText(text);
    setValueType(valueType);
    // Each supplied element is passed through wrap in order; a null list gives an empty vector, so
    // children is never null after construction.
    if (elements != null)
    {
      this.children = new Vector(elements.size());
      for (int index = 0; index < elements.size(); index++)
      {
        Object wrapped = wrap(elements.get(index));
        
        this.children.add((T)wrapped);
      }
    }
    else
    {
      this.children = new Vector();
    }
  }
  
  public abstract T wrap(T element)
    throws CodedException2;
  
  /**
   * Returns the live vector, so changes made through it change this element's children.
   */
  public Vector<T> getChildren()
  {
    return this.children;
  }
  
  public T getChild(int index)
  {
    return this.children.get(index);
  }
  
  public void addChild(T child)
    throws CodedException2
  {
    // Stores the child as given, without the wrap the constructor applies.
    getChildren().add(child);
  }
  
  public void setValue(T value)
    throws CodedException2
  {
    this.value = value;
  }
  
  public T getValue()
  {
    return this.value;
  }
  
  public int getNodeType()
  {
    return this.nodeType;
  }
  
  public void setNodeType(int type)
    throws CodedException2
  {
    // valid types: 0..MAX_VALUE_TYPE except RESERVED_TYPE, or KEY_NODE..NODE_TYPE_LIMIT (exclusive)
    if (((type < 0) || (type > MAX_VALUE_TYPE) || (type == RESERVED_TYPE)) && ((type < KEY_NODE) || (type >= NODE_TYPE_LIMIT)))
    {
      // Code 327685 is shared with setValueType; only the message differs.
      ErrorDetails details = new ErrorDetails(ErrorCategory.DATA_SOURCE, 327685, "Invalid JsonElement node type.");
      
      throw SqlExceptions.create(details);
    }
    this.nodeType = type;
  }
  
  public String getName()
  {
    return this.name;
  }
  
  public void setName(String name)
    throws CodedException2
  {
    // Anything StringUtil.isEmpty accepts is stored as the empty string.
    if (StringUtil.isEmpty(name)) {
      this.name = "";
    } else {
      this.name = name;
    }
  }
  
  public String getText()
  {
    return this.text;
  }
  
  // Writes the text as JSON: null, a quoted string, or the raw literal.
  public void appendTo(StringBuilder builder)
  {
    // Branch order matters: null text prints null even for a string value, and non-empty string
    // text is escaped by appendJsonString between quotes.
    if ((this.valueType == NULL_VALUE) || (this.text == null))
    {
      builder.append("null");
    }
    else if ((this.valueType == STRING_VALUE) && (!StringUtil.isEmpty(this.text)))
    {
      builder.append(this.quoteChar);
      StringUtil.appendJsonString(this.text, false, builder);
      builder.append(this.quoteChar);
    }
    else if (((this.valueType == STRING_VALUE) || (this.nodeType == KEY_NODE)) && ("".equals(this.text)))
    {
      builder.append(this.quoteChar);builder.append(this.quoteChar);
    }
    else if (this.valueType == BOOLEAN_VALUE)
    {
      // Boolean text is lowercased, e.g. TRUE becomes true; all other types are written raw.
      builder.append(this.text.toLowerCase());
    }
    else
    {
      builder.append(this.text);
    }
  }
  
  public void setText(String text)
  {
    this.text = text;
  }
  
  public int getValueType()
  {
    return this.valueType;
  }
  
  public void setValueType(int type)
    throws CodedException2
  {
    // Same range check as setNodeType, so node types and value types share one valid set.
    if (((type < 0) || (type > MAX_VALUE_TYPE) || (type == RESERVED_TYPE)) && ((type < KEY_NODE) || (type >= NODE_TYPE_LIMIT)))
    {
      ErrorDetails details = new ErrorDetails(ErrorCategory.DATA_SOURCE, 327685, "Invalid JsonElement value type.");
      
      throw SqlExceptions.create(details);
    }
    this.valueType = type;
  }
}
