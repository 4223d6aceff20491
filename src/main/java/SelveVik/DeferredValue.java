/*
 * Holds a command source that is loaded on demand. resolve asks the SchemaSource for the lookup
 * under key only when no cursor is held or the held cursor is an IndexedWrapper. After that, both
 * resolve and fetchResult ask the held cursor for the command at path, and fetchResult returns
 * null while nothing has been loaded.
 */
package SelveVik;

class DeferredValue {

  private String path;
  private SharedResultCursor cachedResult;
  private String key;
  private SchemaSource resolver;
  
  DeferredValue(SchemaSource resolver, String key, String path, SharedResultCursor conn) {
    this.resolver = resolver;
    this.key = key;
    this.cachedResult = conn;
    this.path = path;
  }

  public boolean isResolved() {
    return (cachedResult != null) && !(cachedResult instanceof IndexedWrapper);
  }
  
  public ParameterizedCommand resolve(ResultRowCursor s) throws Exception {
    if (isResolved()) {
      return fetchResult();
    }
    cachedResult = resolver.loadLookup(key, s);
    return fetchResult();
  }
  
  public ParameterizedCommand fetchResult() throws Exception {
    if (cachedResult == null)
      return null;
    return cachedResult.acquireCommand(path);
  }
}
