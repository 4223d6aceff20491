/*
 * Holds one setting together with its connection details, and gives each instance a random UUID as
 * sessionId. setValue stores the value and records whether it differs from defaultValue, ignoring
 * case. The effective getters then choose between the stored and default values.
 */
package SelveVik;

import java.util.UUID;

public class SessionInfo {
  public String sessionId = UUID.randomUUID().toString();
  public String host;
  public int port;
  public String username;
  public String domain;
  public String realm;
  public String alias;
  public String path;
  public String subject;
  public String keyName;
  
  public String[] values;
  public String defaultValue;
  public boolean valueChanged;
  
  public String label;
  public String description;
  public String source;
  public boolean secret;
  public boolean multiValued;
  public boolean required;
  public boolean readOnly;
  public boolean visible;
  public String value; // For the *current* value
  public boolean enabled;
  public void setValue(String value) {
    this.value = value;
    // Changing defaultValue later does not update this flag. Setting "ABC" against a default of
    // "abc" leaves it false, so getEffectiveValue returns "abc".
    valueChanged = (!StringUtil.equalsIgnoreCase(this.value, defaultValue));
  }
  public String getSubject() {
    return subject;
  }

  public boolean isValueChanged() {
    return valueChanged;
  }

  public String getEffectiveValue() {
    return valueChanged ? value : defaultValue;
  }
  public Object getEffectiveValues() {
    return multiValued ? values : defaultValue;
  }
}
