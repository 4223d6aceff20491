/*
 * Decides whether an item, given as raw bytes plus a name, a catalog and a schema, passes a set of
 * filters. The result is reported through the first slot of a one-element array. Status lines are
 * collected into a text buffer.
 */
package SelveVik;

public class ColumnMatcher
  implements TlsEventListener
{
  private String catalog;
  private String schema;
  private String name;
  private String contentFilter = "";
  private byte[] data;
  private StringBuffer buffer;
  private String catalogFilter = "";
  private String schemaFilter = "";
  private String nameFilter = "";

  public void reset() {
    this.buffer = new StringBuffer();
  }

  @Override
  public void onServerCertificate(byte[] data, String name, String catalog, String schema, boolean[] matched) {
    this.data = data;
    this.name = name;
    this.catalog = catalog;
    this.schema = schema;
    // An earlier match is never undone, and with every filter empty nothing is marked as matched.
    if (matched[0]) {
      return;
    }
    
    if (this.catalogFilter.length() == 0 && this.schemaFilter.length() == 0 && this.nameFilter
      .length() == 0 && this.contentFilter.length() == 0) {
      return;
    }
    
    if (this.nameFilter.length() != 0 && !this.nameFilter.equals(name)) {
      return;
    }
    
    if (this.catalogFilter.length() != 0 && !this.catalogFilter.equals(catalog)) {
      return;
    }
    
    if (this.schemaFilter.length() != 0 && !this.schemaFilter.equals(schema)) {
      return;
    }
    
    // The content filter is compared with the subject name parsed from data. If parsing throws
    // ProviderException, the check is skipped and the item still matches.
    if (this.contentFilter.length() != 0) {
      try {
        CertificateEntry cert = new CertificateEntry(data);
        if (!this.contentFilter.equals(cert.getSubjectName())) {
          return;
        }
      } catch (ProviderException providerException) {}
    }

    matched[0] = true;
  }
  
  @Override
  public void onTlsStatus(String line) {
    // buffer is null until reset() runs, so reset must come first.
    this.buffer.append(line + "\r\n");
  }
}
