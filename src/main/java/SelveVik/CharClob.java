/*
 * Read-only Clob backed by a char array. Length, substrings, character readers and an ASCII stream
 * come from the array; search and every mutator throw SQLException. Positions are 1-based, as JDBC
 * requires, and checkRange guards each ranged read.
 */
package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

class CharClob implements Clob {
   private char[] chars;

   public CharClob(char[] chars) {
      this.chars = chars;
   }

   @Override
   public long length() throws SQLException {
      return (long)this.chars.length;
   }

   @Override
   public String getSubString(long pos, int length) throws SQLException {
      this.checkRange(pos, (long)length);
      // pos is 1-based, so pos 1 maps to index 0: getSubString(2, 3) on "abcde" returns "bcd".
      return new String(this.chars, (int)pos - 1, length);
   }

   @Override
   public Reader getCharacterStream() throws SQLException {
      return new CharArrayReader(this.chars);
   }

   @Override
   public InputStream getAsciiStream() throws SQLException {
      String text = new String(this.chars);

      try {
         // If StringUtil.toLatin1Bytes throws, the method returns null rather than an
         // SQLException.
         return new ByteArrayInputStream(StringUtil.toLatin1Bytes(text));
      } catch (Exception e) {
         return null;
      }
   }

   @Override
   public long position(String searchString, long start) throws SQLException {
      throw SqlExceptions.fromMessage("position() is not supported.");
   }

   @Override
   public long position(Clob searchClob, long start) throws SQLException {
      throw SqlExceptions.fromMessage("position() is not supported.");
   }

   @Override
   public int setString(long pos, String text) throws SQLException {
      throw SqlExceptions.fromMessage("setString() is not supported.");
   }

   @Override
   public int setString(long pos, String text, int offset, int length) throws SQLException {
      throw SqlExceptions.fromMessage("setString() is not supported.");
   }

   @Override
   public OutputStream setAsciiStream(long pos) throws SQLException {
      throw SqlExceptions.fromMessage("setAsciiStream() is not supported.");
   }

   @Override
   public Writer setCharacterStream(long pos) throws SQLException {
      throw SqlExceptions.fromMessage("setCharacterStream() is not supported.");
   }

   @Override
   public void truncate(long length) throws SQLException {
      throw SqlExceptions.fromMessage("truncate() is not supported.");
   }

   /**
    * Nothing is released; the array can still be read after free().
    */
   @Override
   public void free() throws SQLException {
   }

   @Override
   public Reader getCharacterStream(long pos, long length) throws SQLException {
      this.checkRange(pos, length);
      return new CharArrayReader(this.chars, (int)pos - 1, (int)length);
   }

   private void checkRange(long pos, long length) throws SQLException {
      int index;
      // An index equal to the array length is accepted, so a zero-length read just past the end
      // passes. For 5 chars, pos 6 with length 0 passes, while pos 0 or pos 7 fails as Index out
      // of range.
      if ((index = (int)pos - 1) < 0 || index > this.chars.length) {
         throw SqlExceptions.fromMessage(JdbcMessages.format("{0} out of range: The '{1}' must be between {2} and {3}.", "Index", "pos", 1, this.length()));
      } else if (index + length > (long)this.chars.length) {
         throw SqlExceptions.fromMessage(JdbcMessages.format("{0} out of range: The '{1}' must be less than {2}.", "Length", "length", this.chars.length));
      }
   }
}
