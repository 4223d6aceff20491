package SelveVik;

import java.io.InputStream;

/**
 * One file (or directory step) an SCP upload still has to send: where it comes from, the name and
 * directory it gets on the server, and for a directory its name and whether the upload enters it
 * ("D" record) or leaves it ("E" record).
 */
class TransferEntry
{
  InputStream stream = null;
  long size = 0L;
  String localPath = "";
  String remoteName = "";
  String remoteDir = "";
  String dirName = "";
  boolean enterDirectory = false;
  // Whether stream is closed once the file is sent.
  boolean closeStream = false;
}
