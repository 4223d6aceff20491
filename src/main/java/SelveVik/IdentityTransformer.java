/*
 * Returns each value unchanged, ignoring the write options.
 */
package SelveVik;

class IdentityTransformer implements ValueTransformer {
    @Override
    public Object transform(Object value, CacheWriteOptions options) throws Exception {
        return value;
    }
}
