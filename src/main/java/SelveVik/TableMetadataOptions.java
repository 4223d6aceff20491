package SelveVik;

/**
 * The table lookup options under the name the system tables and the key lookups use.
 */
public class TableMetadataOptions extends TableQueryOptions
{
}
