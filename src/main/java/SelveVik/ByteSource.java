/*
 * Declares buffered byte reads, total length, current position and stream opening.
 */
package SelveVik;

import java.io.InputStream;

interface ByteSource {

  int read(byte[] buf, int offset, int length);

  long getLength();

  long getPosition();

  InputStream openStream();
}
