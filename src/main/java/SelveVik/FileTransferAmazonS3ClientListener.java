/*
 * Declares no members of its own beyond those of ResultReporter.
 */
package SelveVik;

public interface FileTransferAmazonS3ClientListener extends ResultReporter {
}
