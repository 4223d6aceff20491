package SelveVik;

/**
 * A JSON document read whole and then queried by XPath-style paths ("/json/AccessKeyId"):
 * JsonParserBase with the names the cloud clients use.
 */
class JsonDocumentReader extends JsonParserBase
{
  /** Where parse() reads from: 1 the text given by setInputData, 3 the text passed to parse. */
  private int inputMode = 3;
  private String inputData = "";

  JsonDocumentReader(Object handler, Object lock)
  {
    super(handler instanceof JsonParseHandler ? (JsonParseHandler) handler : null);
  }

  public void setInputMode(int mode)
  {
    inputMode = mode;
  }

  public void setInputData(String text)
  {
    inputData = text == null ? "" : text;
  }

  /** Parses the text given by setInputData (input mode 1). */
  public void parse()
  {
    if (inputMode != 1)
    {
      throw new ProviderException(202, "No input: set InputMode to 1 and InputData first.");
    }
    parse(inputData);
  }

  public String getXText()
  {
    return getValue();
  }
}
