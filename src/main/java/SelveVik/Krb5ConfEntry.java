package SelveVik;

/**
 * One "name = value" relation of a krb5.conf section (MIT krb5.conf format); a name that occurs
 * several times gives several entries.
 */
class Krb5ConfEntry {
  private final String key;
  private final String value;

  Krb5ConfEntry(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public String getName() {
    return key;
  }

  public String getValue() {
    return value;
  }
}
