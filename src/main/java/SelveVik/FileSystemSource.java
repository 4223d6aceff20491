/*
 * Marker interface that adds no members to DataSink.
 */
package SelveVik;

public interface FileSystemSource extends DataSink
{
}
