package SelveVik;

// Stream that can report its length.

interface ReadableStream
{
  /**
   * Length in bytes of the stream's data.
   */
  long getLength();
}
