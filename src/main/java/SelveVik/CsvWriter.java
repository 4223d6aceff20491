/*
 * Parses delimited text that is pushed in as characters and reports it as events: each completed
 * field goes to the target's onMessage and each completed record to onComplete. writeString,
 * writeChars and write feed processChar, a state machine that handles quoting with doubled quotes,
 * optional trimming, '#' comment lines, and field or row delimiters of several characters. The
 * delimiter check runs before the first character is handled. endRecord flushes a pending record
 * and resets the parser for the next one. The field delimiter defaults to a comma; with no row
 * delimiter, CR or LF ends a row.
 */
package SelveVik;

public class CsvWriter implements CharWriter {
   private final String rowDelimiter;
   private int state = 0;
   private boolean inComment = false;
   private final boolean keepQuotedSpaces;
   private final TrimSettings.Flag trimMode;
   private boolean commentsEnabled = true;
   private boolean delimiterChecked = false;
   /**
    * afterPartialField and afterPartialRow are set while a partly matched delimiter is replayed as
    * data, so that its first character is not taken as the start of a new delimiter.
    */
   private boolean afterPartialField = false;
   private boolean afterPartialRow = false;
   private char quoteChar;
   private char escapeChar;
   private EventCallback target = null;
   private StringBuilder buffer = new StringBuilder();
   /**
    * Buffer length just after the last non-whitespace character, used to cut trailing spaces: for
    * "ab  " it is 2.
    */
   private int lastSignificant = 0;
   /**
    * -1 means no limit; otherwise characters past maxLength are dropped from the field.
    */
   public int maxLength = -1;
   public final String fieldDelimiter;
   /**
    * delimIndex and rowDelimIndex count how many characters of the field and row delimiter have
    * matched so far.
    */
   private int delimIndex;
   private int rowDelimIndex;
   /**
    * Last line-break character seen at a record end, used to fold CRLF into one break and to
    * detect blank lines.
    */
   private char lastChar;
   private boolean quoted;
   private boolean atRowStart;

   public boolean hasEscape() {
      return this.escapeChar != 0;
   }

   public void appendChar(char ch) {
      if (this.maxLength == -1 || this.buffer.length() < this.maxLength) {
         this.buffer.append(ch);
      }

   }

   public CsvWriter(EventCallback target, String fieldDelimiter, TrimSettings.Flag trimMode) {
      this(target, fieldDelimiter, false, trimMode, (String)null);
   }

   public CsvWriter(EventCallback target, String fieldDelimiter, boolean keepQuotedSpaces, TrimSettings.Flag trimMode, String rowDelimiter) {
      if (StringUtil.isEmpty(fieldDelimiter)) {
         fieldDelimiter = ",";
      }

      this.fieldDelimiter = fieldDelimiter;
      this.rowDelimiter = StringUtil.isEmpty(rowDelimiter) ? null : rowDelimiter;
      this.target = target;
      this.keepQuotedSpaces = keepQuotedSpaces;
      this.trimMode = trimMode;
      this.quoteChar = '"';
      this.escapeChar = 0;
      this.delimiterChecked = false;
      this.reset();
   }

   public void writeString(String text) throws Exception {
      if (!this.delimiterChecked) {
         this.checkDelimiters();
      }

      for(int i = 0; i < text.length(); ++i) {
         this.processChar(text.charAt(i));
      }

   }

   public void writeChars(char[] chars, int offset, int length) throws Exception {
      if (!this.delimiterChecked) {
         this.checkDelimiters();
      }

      for(int i = 0; i < length; ++i) {
         this.processChar(chars[offset + i]);
      }

   }

   public void reset() {
      this.state = 0;
      this.atRowStart = false;
      this.clearBuffer();
   }

   @Override
   public void write(char[] chars, int offset, int length) throws Exception {
      this.writeChars(chars, offset, length);
   }

   /**
    * A record still in progress is flushed by feeding the row delimiter, if one is set, followed
    * by a line feed. If the parser is then still inside a quoted field, as with an unclosed "abc,
    * the format error is thrown instead of resetting.
    */
   public void endRecord() throws Exception {
      if (this.state != 0) {
         if (!StringUtil.isEmpty(this.rowDelimiter)) {
            this.writeString(this.rowDelimiter);
         }

         this.processChar('\n');
      }

      if (this.state == 5) {
         throw ErrorChainFactory.create((new ErrorDetails.Builder()).setMessage("The format for the csv file is not correct.").setCode(327685).build());
      } else {
         this.reset();
      }
   }

   private void checkDelimiters() throws Exception {
      if (this.fieldDelimiter != null && this.rowDelimiter != null) {
         // Both delimiters are matched from their first character, and the field delimiter is
         // tested first. A pair where one is a prefix of the other, such as field ";;" with row
         // ";", is therefore rejected.
         if (this.fieldDelimiter.startsWith(this.rowDelimiter)) {
            throw ErrorChainFactory.create((new ErrorDetails.Builder()).setFormattedMessage("Row delimiter '{0}' cannot be a prefix of field delimiter '{1}'", this.rowDelimiter, this.fieldDelimiter).setCode(327685).build());
         } else if (this.rowDelimiter.startsWith(this.fieldDelimiter)) {
            throw ErrorChainFactory.create((new ErrorDetails.Builder()).setFormattedMessage("Field delimiter '{0}' cannot be a prefix of row delimiter '{1}'", this.fieldDelimiter, this.rowDelimiter).setCode(327685).build());
         } else {
            this.delimiterChecked = true;
         }
      } else {
         this.delimiterChecked = true;
      }
   }

   private void setState(int newState) {
      this.state = newState;
   }

   private void clearBuffer() {
      this.buffer.setLength(0);
      this.lastSignificant = 0;
      this.delimIndex = 0;
      this.rowDelimIndex = 0;
      this.quoted = false;
   }

   private void emitField(boolean quotedField) {
      if (this.target != null) {
         String value = "";
         // Text stays untrimmed for a quoted field unless keepQuotedSpaces is set, and whenever
         // trailing trim is off. Otherwise it is cut at lastSignificant, giving an empty string
         // when nothing significant was seen.
         if (quotedField && !this.keepQuotedSpaces || !this.trimsTrailing()) {
            value = this.buffer.toString();
         } else {
            int end = Math.min(this.lastSignificant, this.buffer.length());
            if (end > 0) {
               value = this.buffer.substring(0, end);
            }
         }

         this.target.onMessage(value);
      }

      this.clearBuffer();
   }

   private void endRecordAt(char ch) {
      this.atRowStart = true;
      if (this.target != null) {
         this.target.onComplete();
      }

      this.lastChar = ch;
      this.setState(0);
   }

   // States: 0 row start, 1 field start, 2 unquoted field, 3 after closing quote,
   // 4 matching field delimiter, 5 quoted field, 6 quote inside quoted field,
   // 7 comment line, 8 after escape char, 9 matching row delimiter.
   private void processChar(char ch) throws Exception {
      switch(this.state) {
      case 0:
         // After a CR, a following LF is swallowed so CRLF ends only one record. A CR right after
         // a CR, or an LF right after an LF, ends a record with no field.
         if (this.lastChar == '\r' && ch == '\n') {
            return;
         }

         if (this.lastChar == '\r' && ch == '\r') {
            this.endRecordAt(ch);
            return;
         }

         if (this.lastChar == '\n' && ch == '\n') {
            this.endRecordAt(ch);
            return;
         }

         if (this.commentsEnabled && !this.atRowStart && ch == '#') {
            this.setState(7);
            return;
         }

         this.setState(1);
         this.processChar(ch);
         return;
      case 1:
         if (!this.afterPartialField && ch == this.fieldDelimiter.charAt(0)) {
            this.setState(4);
            this.delimIndex = 1;
            return;
         }

         if (!this.afterPartialRow && this.isRowDelimiter(ch)) {
            this.setState(9);
            this.processChar(ch);
            return;
         }

         // With leading trim, whitespace before a field is dropped; otherwise it starts an
         // unquoted field and is kept.
         if (this.isSpace(ch)) {
            if (!this.trimsLeading()) {
               this.quoted = false;
               this.setState(2);
               this.processChar(ch);
            }

            return;
         }

         if (this.hasQuote() && ch == this.quoteChar) {
            this.quoted = true;
            this.setState(5);
            return;
         }

         this.setState(2);
         this.processChar(ch);
         return;
      case 2:
         if (!this.afterPartialField && ch == this.fieldDelimiter.charAt(0)) {
            this.setState(4);
            this.delimIndex = 1;
            return;
         }

         if (!this.afterPartialRow && this.isRowDelimiter(ch)) {
            this.setState(9);
            this.processChar(ch);
            return;
         }

         this.appendChar(ch);
         if (!this.isSpace(ch)) {
            this.lastSignificant = this.buffer.length();
         }

         return;
      case 3:
         // After a closing quote only delimiters matter; other characters, such as the x in "ab"x,
         // are discarded.
         if (ch == this.fieldDelimiter.charAt(0)) {
            this.setState(4);
            this.delimIndex = 1;
            return;
         } else {
            if (this.isRowDelimiter(ch)) {
               this.setState(9);
               this.processChar(ch);
            }

            return;
         }
      case 4:
         // The field is emitted only when the character after the full delimiter arrives. That
         // character is then processed as the start of the next field.
         if (this.delimIndex >= this.fieldDelimiter.length()) {
            this.emitField(this.quoted);
            this.setState(1);
            this.processChar(ch);
            this.afterPartialField = false;
            return;
         } else if (ch != this.fieldDelimiter.charAt(this.delimIndex)) {
            int matched = this.delimIndex;
            this.delimIndex = 0;
            this.afterPartialField = true;
            this.setState(2);

            for(int i = 0; i < matched; ++i) {
               this.processChar(this.fieldDelimiter.charAt(i));
               this.afterPartialField = false;
            }

            this.processChar(ch);
            return;
         } else {
            ++this.delimIndex;
            return;
         }
      case 5:
         // With keepQuotedSpaces and leading trim both on, whitespace at the start of quoted
         // content is skipped.
         if (this.keepQuotedSpaces && this.trimsLeading() && this.buffer.length() == 0 && this.isSpace(ch)) {
            return;
         }

         if (this.hasEscape()) {
            if (ch == this.escapeChar) {
               this.setState(8);
               return;
            }

            if (ch == this.quoteChar) {
               this.quoted = true;
               this.setState(3);
               return;
            }

            this.appendChar(ch);
            if (!this.isSpace(ch)) {
               this.lastSignificant = this.buffer.length();
            }

            return;
         }

         // Without an escape character, a quote inside a quoted field is held in state 6 until the
         // next character decides its meaning.
         if (ch == this.quoteChar) {
            this.setState(6);
            return;
         }

         this.appendChar(ch);
         if (!this.isSpace(ch)) {
            this.lastSignificant = this.buffer.length();
         }

         return;
      case 6:
         // A doubled quote adds one literal quote, so "a""b" yields a"b. Any other character
         // closes the field and is processed again.
         if (ch == this.quoteChar) {
            this.appendChar(ch);
            this.setState(5);
            return;
         }

         this.quoted = true;
         this.setState(3);
         this.processChar(ch);
         return;
      case 7:
         this.inComment = true;
         // Comment text is ignored up to the row delimiter, where handleNewline discards it
         // without emitting a field.
         if (this.isRowDelimiter(ch)) {
            this.setState(9);
            this.processChar(ch);
         }

         return;
      case 8:
         if (ch != this.quoteChar) {
            this.appendChar(this.escapeChar);
         }

         this.appendChar(ch);
         this.setState(5);
         return;
      case 9:
         this.lastChar = ch;
         // Single-character or default delimiters end the record at once; longer ones are matched
         // one character per call.
         if (!StringUtil.isEmpty(this.rowDelimiter) && this.rowDelimiter.length() != 1) {
            if (this.rowDelimIndex > this.rowDelimiter.length()) {
               this.handleNewline(ch);
               this.lastChar = 0;
               this.processChar(ch);
            }

            if (this.rowDelimiter.charAt(this.rowDelimIndex) == ch) {
               ++this.rowDelimIndex;
               // A full match ends the record and clears lastChar, so the next character is not
               // paired with the delimiter as a CRLF.
               if (this.rowDelimIndex == this.rowDelimiter.length()) {
                  this.handleNewline(ch);
                  this.lastChar = 0;
               }

               return;
            } else {
               // A mismatch replays the matched prefix as data with both partial flags set and
               // cancels any comment, then processes the current character.
               int matched = this.rowDelimIndex;
               this.rowDelimIndex = 0;
               this.afterPartialField = this.afterPartialRow = true;
               this.inComment = false;
               this.setState(2);

               for(int i = 0; i < matched; ++i) {
                  this.processChar(this.rowDelimiter.charAt(i));
                  this.afterPartialField = this.afterPartialRow = false;
               }

               this.processChar(ch);
               return;
            }
         } else {
            this.handleNewline(ch);
            return;
         }
      default:
      }
   }

   private void handleNewline(char ch) {
      // A comment line only clears the buffer; a normal line emits its last field and then ends
      // the record.
      if (!this.inComment) {
         this.emitField(this.quoted);
         this.endRecordAt(ch);
      } else {
         this.clearBuffer();
      }

      this.setState(0);
      this.inComment = false;
      this.afterPartialField = false;
   }

   private boolean hasQuote() {
      return this.quoteChar != 0;
   }

   private boolean isRowDelimiter(char ch) {
      if (this.rowDelimiter != null) {
         // Only the first character is compared here; the rest of a longer row delimiter is
         // checked in state 9.
         return ch == this.rowDelimiter.charAt(0);
      } else {
         return ch == '\r' || ch == '\n';
      }
   }

   private boolean trimsLeading() {
      return this.trimMode == TrimSettings.Flag.TRUE || this.trimMode == TrimSettings.Flag.LEADING;
   }

   private boolean trimsTrailing() {
      return this.trimMode == TrimSettings.Flag.TRUE || this.trimMode == TrimSettings.Flag.TRAILING;
   }

   private boolean isSpace(char ch) {
      return Character.isWhitespace(ch);
   }
}
