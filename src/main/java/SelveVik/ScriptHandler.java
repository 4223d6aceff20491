/*
 * Declares callbacks for logging at info, warning and error level, and for script events keyed by
 * script text: adding, removing, starting, ending and skipping a script, and setting its options,
 * bound values and names.
 */
package SelveVik;

public interface ScriptHandler {

  public void logInfo(String message);

  public void logWarning(String message);

  public void addScript(String scriptText, String first, String second, boolean flag);

  public void removeScript(String scriptText);

  public void logError(int err, String msg);

  public void setOptions(String scriptText, String[] values);

  public void startScript(String scriptText);

  public void endScript(String scriptText);

  public void skipScript(String scriptText);

  public void bindValue(String scriptText, String name);

  public void addScriptFromStream(String scriptText, String first, String second, boolean flag);

  public void bindName(String scriptText, String name);

}
