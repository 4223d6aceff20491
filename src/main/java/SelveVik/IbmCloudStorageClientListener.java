/*
 * A marker listener type that adds nothing to ResultReporter; it only gives that reporter a
 * distinct name.
 */
package SelveVik;

public interface IbmCloudStorageClientListener extends ResultReporter {
}
