package SelveVik;

/** An extra name/value parameter of the OAuth authorization request (OAuthParamName/OAuthParamValue). */
public class OAuthParam {
  private String name = "";
  private String value = "";

  public OAuthParam() {
  }

  public OAuthParam(String name, String value) {
    setName(name);
    setValue(value);
  }

  public String getName() { return name; }
  public void setName(String value) { name = value == null ? "" : value; }
  public String getValue() { return value; }
  public void setValue(String value) { this.value = value == null ? "" : value; }
}
