package SelveVik;

/**
 * Which kinds of metadata the metadata cache keeps, as the CacheMetadata* settings select them.
 */
public class CacheFlags {
    public boolean catalogs;
    public boolean schemas;
    public boolean tables;
    public boolean views;
    public boolean columns;
    public boolean procedures;
    public boolean functions;
    public boolean procedureParameters;
    public boolean functionParameters;
    public boolean indexes;
}
