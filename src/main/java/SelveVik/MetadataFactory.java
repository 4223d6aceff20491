package SelveVik;

class MetadataFactory {
    public AbstractMetadataCache create(DatabaseMetaDataImpl config) throws Exception {
        AbstractMetadataCache metadata;
        // cachemetadata defaults to false. When true, MetadataCache is wrapped in CachedMetadata
        // with an optional SchemaCachePrefix.
        if (StringUtil.parseBooleanStrict(config.getProperty("cachemetadata"), false)) {
            String schemaCachePrefix = config.getProperty("SchemaCachePrefix");
            metadata = new CachedMetadata(new MetadataCache(config, schemaCachePrefix), config);
        } else {
            metadata = new ConnectionMetadataCache(config);
        }

        return metadata;
    }
}
