/*
 * Builds a function exception that carries where an XML element came from: the file name and the
 * line relative to the source's line offset are added to the exception details and also kept in
 * the file and line fields.
 */
package SelveVik;

class ContextualException extends FunctionException {
  String file = "";
  int line = 0;
  XmlElement context;

  public static String describeContext(XmlElement context) {
    String txt = "";
    if (context != null) {
      // The text stays empty unless the element, its source and that source's path are all
      // present; e.g. lineNumber 40 with lineOffset 10 reports Line: 30.
      if (context.source != null && context.source.path != null) {
        txt += "\n File: " + RsbUtils.getFileName(context.source.path) +
          "\n Line: " + (context.lineNumber - context.source.lineOffset);
      }
    }
    return txt;
  }

  public ContextualException(String code, String message, XmlElement context) {
    super(code, message, describeContext(context));
    if (context != null) {
      if (context.source != null) {
        this.file = RsbUtils.getFileName(context.source.path);
        this.line = context.lineNumber - context.source.lineOffset;
      }
      this.context = context;
    }
  }
}
