package SelveVik;

/** The name some callers use for the HTTP client component (same members: get, getResponseBody...). */
public class HttpClient extends ComponentBase {
  public HttpClient(Object owner, Object sync) {
    super(owner, sync);
  }
}
