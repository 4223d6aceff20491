/*
 * Holds two distinct Object instances created at construction and hands them back unchanged:
 * update always returns the first, query the second, and every argument is ignored.
 */
package SelveVik;

class KeyObjectProvider extends ReferenceCounter {

    private Object firstKey;
    private Object secondKey;

    public KeyObjectProvider() {
        this.firstKey = new Object();
        this.secondKey = new Object();
    }

    @Override
    public Object query(String keyParams, String debugInfo, String oldKeyParams, String oldDebugInfo) {
        return this.secondKey;
    }

    @Override
    public Object update(String keyParams, String debugInfo, String oldKeyParams, String oldDebugInfo) {
        return this.firstKey;
    }
}
