/*
 * Forwards Kerberos log lines and events to an HttpClient's logMessage, prefixing the text with
 * "[Kerberos] " and tagging it "Kerberos". Events are always logged at level 3 and show
 * messageLevel as the Direction. After clearHandler, both callbacks do nothing.
 */
package SelveVik;

class KerberosLogger extends KerberosSoapBuilder
{
  private HttpClient kerberosHandler = null;

  public KerberosLogger(Object callback, Object parentInfo, HttpClient objSOAP)
  {
    super(callback, parentInfo);
    kerberosHandler = objSOAP;
  }

  @Override
  public void onLog(int message, String source, String jaasType)
  {
    if (kerberosHandler != null)
      kerberosHandler.logMessage(message, "[Kerberos] " + source, "Kerberos");
  }

  @Override
  public void onEvent(int messageLevel, String description)
  {
    if (kerberosHandler != null)
      kerberosHandler.logMessage(3, "[Kerberos] Direction: " + messageLevel + ", Description: "
              + description, "Kerberos");
  }

  public void clearHandler() { kerberosHandler = null; }
}
