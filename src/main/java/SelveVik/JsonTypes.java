package SelveVik;

/**
 * Node and value type codes of JsonElement. Value types run from 0 to MAX_VALUE_TYPE (RESERVED_TYPE
 * among them is never valid); node types run from KEY_NODE up to, not including, NODE_TYPE_LIMIT.
 */
public class JsonTypes
{
  public static final int NUMBER_VALUE = 0;
  public static final int STRING_VALUE = 1;
  public static final int DECIMAL_VALUE = 2;
  public static final int RESERVED_TYPE = 3;
  public static final int BOOLEAN_VALUE = 4;
  public static final int NULL_VALUE = 5;
  public static final int MAX_VALUE_TYPE = 6;
  
  public static final int KEY_NODE = 16;
  public static final int OBJECT_NODE = 17;
  public static final int ARRAY_NODE = 18;
  public static final int NODE_TYPE_LIMIT = 19;
}
