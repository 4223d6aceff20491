/*
 * Declares no members of its own; it only extends ResultReporter.
 */
package SelveVik;

public interface GoogleCloudConnectionListener extends ResultReporter {

}
