package SelveVik;

class MimeDecodingStream implements ByteRangeWriter
{
 private Sink sink = null; //Writer to send the buffers to
 private ContentInfoParser reader = null; //Parser that consumes the decoded data
 private byte[] pending = new byte[0]; //Left over pending from the last write
 private int bufferLength = 0; //Length of the current buffer
 private byte[] buffer = new byte[65536]; //Accumulates written bytes before they are pumped
 private Compressor inflater = new Compressor(); //The inflater to decompress with
 private Base64Decoder base64Decoder = null; //The base64 decoder to use
 private PemCmsParser mimeParser = new PemCmsParser(); //The mime parser
 private boolean secondary = false;

 MimeDecodingStream(Sink writer, String header, boolean secondary)
 {
  sink = writer;
  this.secondary = secondary;
  reader = new ContentInfoParser(this);

  // Base64 decoding starts at once when the header declares it; otherwise it may start later once
  // the MIME parser reaches the body.
  if (header.toLowerCase().contains("content-transfer-encoding: base64"))
    base64Decoder = new Base64Decoder();
 }

 /**
  * Returns the count of bytes the content parser consumed; unconsumed bytes stay in pending and
  * are prefixed to the next call's input.
  */
 public int decompress(byte[] buffer, int offset, int length)
 {
  try
  {
   if (mimeParser.feed(buffer, offset, length))
   {
    buffer = mimeParser.getBuffer();
    offset = mimeParser.getOffset();
    length = mimeParser.getLength();

    // MIME headers only, no body bytes yet, so nothing reaches the parser.
    if (length == 0)
     return 0;

    if (base64Decoder == null && mimeParser.isInBody())
     base64Decoder = new Base64Decoder();
   }

   if (base64Decoder != null)
   {
    buffer = base64Decoder.decode(buffer, offset, length);
    offset = 0;
    length = buffer.length;
   }

   // Example: 3 pending bytes plus 10 new bytes give 13; if the parser consumes 8, the last 5 are
   // kept for the next call.
   byte[] combined = new byte[pending.length + length];
   System.arraycopy(pending, 0, combined, 0, pending.length);
   System.arraycopy(buffer, offset, combined, pending.length, length);
   int remaining = reader.parse(combined, 0);
   pending = new byte[combined.length - remaining];
   System.arraycopy(combined, remaining, pending, 0, combined.length - remaining);
   return remaining;
  }
  catch(Exception ex)
  {
   // Error 447 from the provider means the input ended too early and keeps its code; every other
   // failure is reported as 10501.
   if (ex instanceof ProviderException && ((ProviderException)ex).getErrorCode() == 447)
    throw new ValidationError(ex, 447, "Missing data.");
   else
    throw new ValidationError(ex, 10501, "Decompression failed.");
  }
 }

 @Override
 public void writeBytes(byte[] buffer, int offset, int length)
 {
  // Once the 64 KiB buffer would fill, buffered and new bytes are joined and pumped in one go, so
  // a write larger than the buffer is never copied into it.
  if(bufferLength + length >= this.buffer.length)
  {
   byte[] data = new byte[bufferLength + length];
   System.arraycopy(this.buffer, 0, data, 0, bufferLength);
   System.arraycopy(buffer, offset, data, bufferLength, length);
   pump(data, 0, data.length, false);
   bufferLength = 0;
  }
  else
  {
   System.arraycopy(buffer, offset, this.buffer, bufferLength, length);
   bufferLength += length;
  }
 }

 private void pump(byte[] buffer, int offset, int length, boolean finish)
 {
  inflater.setInput(buffer, offset, length);
  int count = 0;
  byte[] data = new byte[65536];

  // Drains the inflater in 64 KiB chunks until it yields no more output; secondary streams go
  // through writeBatch instead of write.
  while ((count = inflater.readOutput(data, 0, data.length)) > 0)
  {
   if(secondary)
    sink.processContent(data, 0, count, finish);
   else
    sink.processDecompress(data, 0, count, finish);
  }
 }

 /**
  * Order matters: leftover MIME data is decoded first, then the buffered tail is pumped with
  * finish set, and only then is completion checked.
  */
 public void finish()
 {
  byte[] data = mimeParser.takeData();
  if (data != null)
   decompress(data, 0, data.length);

  if (bufferLength > 0)
   pump(buffer, 0, bufferLength, true);

  // The end is also signalled with an empty block, as the last input may give no output (the
  // buffer was pumped full, or only the zlib checksum was left).
  if(secondary)
   sink.processContent(buffer, 0, 0, true);
  else
   sink.processDecompress(buffer, 0, 0, true);

  // Throws 447 when the content parser never saw a complete structure, leaving the inflater open.
  if (!reader.done)
   throw new ValidationError(447, "No more data.");

  inflater.close();
 }
}
