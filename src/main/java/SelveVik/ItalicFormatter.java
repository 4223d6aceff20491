package SelveVik;

/**
 * Formats the given values in italic.
 */
public class ItalicFormatter extends BaseFunction3 implements StringArrayFunction {

  /**
   * Constructor.
   */
  public ItalicFormatter() {
    super();
  }

  /**
   * Wraps the value in an italic tag.
   *
   * @param value String
   * @param params String[]
   * @throws FunctionException
   * @return String
   */
  @Override
  public String evaluate(String value, String[] params) throws CodedException2 {
    // The value is inserted as it is, without escaping, and a null value gives the text "null".
    return "<i>" + value + "</i>";
  }
}
