package SelveVik;

/**
 * Adds nothing; all behavior comes from FileSystemEntry.
 */
public class SqlAnywhereWrapper extends FileSystemEntry
{

}
