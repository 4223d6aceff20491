/*
 * Marker type that extends DataSink and adds no members of its own.
 */
package SelveVik;

public interface LoadFolderSpec  extends DataSink {

}
