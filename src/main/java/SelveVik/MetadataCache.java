package SelveVik;

/**
 * The metadata store of a connection with CacheMetadata set: the shared schema cache of
 * ConnectionMetadataCache, kept under the SchemaCachePrefix in front of the connection's key, so the
 * connections that name the same prefix and connection read one cache and no other.
 */
class MetadataCache extends ConnectionMetadataCache {

    public MetadataCache(DatabaseMetaDataImpl definition, String schemaCachePrefix) throws CodedException2 {
        super(definition);
        if (!StringUtil.isEmpty(schemaCachePrefix)) {
            this.cacheKey = schemaCachePrefix.toUpperCase() + ":" + this.cacheKey;
        }
    }
}
