/*
 * Loads text from a location once, splits it into lines on a detected terminator, and keeps a read
 * position that rewind sets back to zero.
 */
package SelveVik;

class TextLines {
   int position;
   String[] lines;
   String lineTerminator;
   String source;

   TextLines() {
      this.reset();
   }

   void rewind() {
      this.position = 0;
   }

   void reset() {
      this.rewind();
      this.lines = null;
      this.lineTerminator = "\r\n";
      this.source = null;
   }

   void load(String location, HttpRequestConfig request) throws CodedException2 {
      // Once lines are loaded, later calls return without reading until reset clears them.
      if (this.lines != null) {
         return;
      }

      this.reset();
      String text;
      if (StringUtil.startsWith(location, "base64://", true)) {
         text = StringUtil.decodeBase64String(location.substring(9));
      } else {
         text = StringUtil.readText(location, "utf-8");
      }

      // CRLF is kept when the request uses chunked encoding or the text contains CRLF. Otherwise
      // LF is used if present, or else an empty terminator.
      if (!request.isChunkedEncoding() && !text.contains("\r\n")) {
         if (text.contains("\n")) {
            this.lineTerminator = "\n";
         } else {
            this.lineTerminator = "";
         }
      }

      this.lines = StringUtil.split(text, false, this.lineTerminator, false);
      this.source = location;
   }
}
