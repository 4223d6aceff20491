/*
 * Forwards trace events to a wrapped XPathNavigator with secrets hidden, taking its log level and
 * masking flag at construction. maskSecrets hides one configured string, while fireTraceEvent
 * blanks the values of known credential keys in JSON-style or XML-style text and then forwards
 * with SSO prefixed to the method name.
 */
package SelveVik;

class MaskingConnection extends ComponentBase
{
  private XPathNavigator connection = null;
  private String mask = "";

  public MaskingConnection(XPathNavigator con)
  {
    super(null, new Object());
    this.connection = con;
    
    if (connection != null)
    {
      setLogLevel(connection.getLogLevel());
      setMaskSecrets(connection.isMaskSecrets());
    }
  }

  public void setMask(String mask)
  {
    this.mask = mask;
  }

  @Override
  protected String maskSecrets(String s)
  {
    // An empty mask, the default, turns replacement off; otherwise every occurrence is replaced.
    if ((this.mask.length() > 0) && (isMaskSecrets())) {
      return s.replace(this.mask, "******");
    }

    return s;
  }

  @Override
  public void fireTraceEvent(int logLevel, String className, String methodName)
  {
    if (isMaskSecrets()) {
      String[] keyWords = { "clientSecret", "accessToken", "refreshToken", "secretAccessKey", "sessionToken", "SecretAccessKey", "SessionToken" };
      for (int j = 0; j < keyWords.length; ++j) {
        // JSON form: the span from the value's opening quote up to its closing quote is replaced,
        // so "accessToken":"abc" becomes "accessToken":******"; only the first match of each key
        // is handled.
        if (className.contains("\"" + keyWords[j] + "\":")) {
          String key = "\"" + keyWords[j] + "\":";
          int startIdx = className.indexOf(key);
          if (startIdx >= 0) {
            int stringStartIdx = className.indexOf("\"", startIdx + key.length());
            if (stringStartIdx >= 0) {
              int stringEndIdx = className.indexOf("\"", stringStartIdx + 1);
              if (stringEndIdx >= 0) {
                className = className.substring(0, stringStartIdx) + "******" + className.substring(stringEndIdx);
              }

            }

          }

        } else if (className.contains("<" + keyWords[j] + ">")) {
          // XML form: <accessToken>abc</accessToken> becomes <accessToken>******</accessToken>.
          String key = "<" + keyWords[j] + ">";
          int startIdx = className.indexOf(key);
          if (startIdx >= 0) {
            int stringStartIdx = startIdx + key.length();
            int stringEndIdx = className.indexOf("</" + keyWords[j] + ">", stringStartIdx + 1);
            if (stringEndIdx >= 0) {
              className = className.substring(0, stringStartIdx) + "******" + className.substring(stringEndIdx);
            }

          }

        }

      }

    }

    // Without a wrapped connection the event is dropped.
    if (this.connection != null)
      this.connection.fireTraceEvent(logLevel, className, "SSO" + methodName);
  }
}
