/*
 * Marker interface adding no members to RecordSink3.
 */
package SelveVik;

public interface ManagedResource extends RecordSink3 {
}
