package SelveVik;

/**
 * Enumeration of supported Database dialects.
 */
public enum DatabaseType { MySQL, TDS, PgSQL }
