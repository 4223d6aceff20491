/*
 * Case-insensitive map that drops its cursor reference when released and again when finalized.
 */
package SelveVik;

class ResourceHolder extends CaseInsensitiveMap<Object> implements Releasable {
  private DataCursor cursor = null;

  protected void clearTarget() {
    this.cursor = null;
  }

  public void release() {
    clearTarget();
  }

  /**
   * The finally block runs super.finalize even if clearTarget throws.
   */
  protected void finalize() throws Throwable {
    try {
      clearTarget();
    } finally {
      super.finalize();
    }
  }
}
