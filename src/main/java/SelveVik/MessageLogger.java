/*
 * Exposes a pseudo-attribute named by logSuffix that remembers the last info, error and warning
 * message and writes each one set through the context's ProviderLogger, tagged with the context's
 * options name. Level keys match case-insensitively.
 */
package SelveVik;

class MessageLogger extends ReadOnlyItem {
  public static String logSuffix = "_log";
  ProviderLogger output = null;
  Context context = null;
  String infoMessage = "";
  String errorMessage = "";
  String warningMessage = "";

  public MessageLogger(Context context) {
    // logSuffix is read once here, so changing the static later does not rename existing loggers.
    itemName = logSuffix;
    this.context = context;
  }

  @Override
  public Attribute select(String attrDef, boolean pushed) {
    // Any attribute path resolves to this same logger.
    return this;
  }

  @Override
  public String getValue(String key, boolean skipStep) {
    if (key.toLowerCase().equals("info")) {
      return infoMessage;
    } else if (key.toLowerCase().equals("error")) {
      return errorMessage;
    } else if (key.toLowerCase().equals("warning")) {
      return warningMessage;
    }

    // Keys other than the three levels yield null.
    return null;
  }

  @Override
  public void setValue(String logLevel, String message) {
    // The writer is fetched lazily and cached once non-null; while it is null the message is
    // neither stored nor written, and unknown levels are ignored.
    if (output == null) {
      output = context.writer;
    }
    if (output == null)
      return;
    if (logLevel.toLowerCase().equals("info")) {
      infoMessage = message;
      output.writeLog(context.options.name, "info", message);
    } else if (logLevel.toLowerCase().equals("error")) {
      errorMessage = message;
      output.writeLog(context.options.name, "error", message);
    } else if (logLevel.toLowerCase().equals("warning")) {
      warningMessage = message;
      output.writeLog(context.options.name, "warning", message);
    }
  }

  @Override
  public java.util.Vector getNames(String key, boolean pushed) {
    java.util.Vector levels = new java.util.Vector();
    levels.add("error");
    levels.add("info");
    levels.add("warning");

    return levels;
  }
}
