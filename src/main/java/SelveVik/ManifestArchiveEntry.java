/*
 * Declares no members, so it behaves as FileSystemEntry under its own type name.
 */
package SelveVik;

public class ManifestArchiveEntry extends FileSystemEntry
{

}
