package SelveVik;

import java.util.Locale;
import java.util.Vector;

/**
 * MimeCharsetCodec provides MIME-compliant character set encoding/decoding functionality.
 * It handles header encoding (RFC 2047), word encoding, and byte conversion with multiple charset modes.
 */
class MimeCharsetCodec
extends StringUtil
{
  // mode for decoding words
  private int mode;

  // charset
  private String charset;

  // charset fallback
  private String fallbackCharset;

  // vector of charsets
  private static Vector charsets = new Vector();
  /**
   * Per-instance list, rebuilt on every setMode call.
   */
  private Vector charsetList = new Vector();

  // RFC 2047/5322 folding: a folded line ends in CRLF and goes on after a blank
  static final byte[] WORD_BREAK = {' '};
  static final byte[] ALT_WORD_BREAK = {'\t'};
  static final byte[] LINE_BREAK = {'\r', '\n'};

  // header text goes on the wire one byte a char
  private static byte[] toRawBytes(String s) { return toBytes(s); }
  private static String fromRawBytes(byte[] b) { return bytesToString(b); }
  private static byte[] encodeWithCharset(String s, String cs) { return encode(s, cs); }
  private static String decodeRangeWithCharset(byte[] b, int off, int len, String cs) { return decode(b, off, len, cs); }
  private static String decodeRangeDefault(byte[] b, int off, int len) { return EncodingUtils.decodeRange(b, off, len); }
  private static byte[] encodeDefault(String s) { return EncodingUtils.encodeDefault(s); }

  // static initializer
  static {
	// charsets
	charsets.addElement("");
	charsets.addElement("US-ASCII");
  }

  // picks the mode from the default locale if asked to
  public MimeCharsetCodec(boolean setLocale)
  {
	// Without setLocale, mode stays 0 and the charset fields stay null until set.
	if (setLocale)
	{
	  Locale locale = Locale.getDefault();
	  if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE))
	  {
		setMode(1);
	  }
	  else
	  {
		setMode(0);
	  }
	}
  }

  // default constructor
  public MimeCharsetCodec()
  {
	this(true);
  }

  // sets decoding mode
  void setMode(int newMode)
  {
	// Modes outside 0..1 fall back to 0, so the default branch below is never reached.
	mode = (newMode >= 0 && newMode < 2 ? newMode : 0);
	charsetList = new Vector();
	switch (mode)
	{
	  case 0:
		charset = null;
		fallbackCharset = null;
		charsetList.addElement("");
		charsetList.addElement("US-ASCII");
		break;
	  case 1:
		fallbackCharset = "ISO-2022-JP";
		// Mode 1 leaves the charset empty, not null, so parseContentTypeCharset may overwrite it;
		// in mode 0 it stays null and parsing is skipped.
		charset = "";
		charsetList.addElement("");
		charsetList.addElement("US-ASCII");
		charsetList.addElement("ISO-2022-JP");
		break;
	  default:
		break;
	}
  }

  // returns mode
  int getMode()
  {
	return mode;
  }

  // resets decoding mode
  void resetMode()
  {
	setMode(mode);
  }

  // the name the mail clients use: back to the mode's charsets before the next message
  void clear()
  {
	resetMode();
  }

  // returns charset + charset fallback
  String getCharsetSpec()
  {
	// A null charset counts as empty. With charset "" and fallback "ISO-2022-JP" this returns
	// "ISO-2022-JP"; with "UTF-8" and the same fallback it returns "UTF-8/ISO-2022-JP".
	String cspec = (null == charset ? "" : charset);
	if (null != fallbackCharset && fallbackCharset.length() > 0)
	{
	  if (!cspec.equals(fallbackCharset))
	  {
		if (cspec.length() > 0)
		{
		  cspec += "/";
		}
		cspec += fallbackCharset;
	  }
	}
	return cspec;
  }

  // sets charset + charset fallback
  void setCharsetSpec(String cspec)
  {
	if (null == cspec)
	{
	  cspec = "";
	}
	int index = cspec.indexOf("/");
	charset = (index == -1 ? cspec : cspec.substring(0, index));
	// Without a slash the whole spec becomes both charset and fallback, so "UTF-8" sets both to
	// "UTF-8".
	fallbackCharset = (index == -1 ? cspec : cspec.substring(index + 1));
  }

  // returns charset
  String getCharset()
  {
	return (null == charset ? "" : charset);
  }

  // sets charset
  void setCharset(String charset)
  {
	this.charset = charset;
  }

  // sets fallback charset
  void setFallbackCharset(String charset)
  {
	fallbackCharset = (null == charset ? "" : charset);
  }

  // returns fallback charset
  String getFallbackCharset()
  {
	return (null == fallbackCharset ? "" : fallbackCharset);
  }

  // charset needed for a char
  private static String charsetFor(char c)
  {
	// Any char at or above 0x80 needs encoding; plain ASCII needs no charset.
	if ((c & 0xff80) != 0) {
	  return "UTF-8";
	}
	return "";
  }

  // encodes a header
  String encodeHeader(String input, int maxLineLength)
  {
	return encodeText("", input, maxLineLength, "");
  }

  // encodes a word
  String encodeWord(String prefix, String input, int maxLineLength)
  {
	return encodeText(prefix, input, maxLineLength, (null == fallbackCharset ? "" : fallbackCharset));
  }

  /**
   * Appends a segment and, when the running line length passes maxLen, moves the last word to a
   * new line. Returns the length of the current line after the append.
   */
  private static int foldLine(ByteBuilder out, byte[] segmentBytes, int segmentLen, int maxLen)
  {
	out.append(segmentBytes);
	segmentLen += segmentBytes.length;
	if (segmentLen > maxLen)
	{
	  // find last word boundary
	  int pos = Math.max(out.lastIndexOf(WORD_BREAK), out.lastIndexOf(ALT_WORD_BREAK)) - 1;
	  // no word break to fold at: the line stays as it is
	  if (pos < -1)
	  {
		return segmentLen;
	  }
	  byte ch;
	  // Walks back over blanks before the last word break; a line end there means the line was
	  // already broken, so nothing is moved.
	  while (pos > 0)
	  {
		ch = out.byteAt(pos);
		// is line already ended?
		if (ch == '\n' || ch == '\r')
		{
		  return segmentLen;
		}
		// stop at the first non-blank character
		else if (ch != '\t' && ch != ' ')
		{
		  break;
		}
		pos--;
	  }
	  byte[] wordBytes = out.copyFrom(pos = Math.max(out.lastIndexOf(WORD_BREAK), out.lastIndexOf(ALT_WORD_BREAK)));
	  out.removeFrom(pos).append(LINE_BREAK).append(wordBytes);
	  // The moved word now starts the line, so the running length restarts at its size.
	  segmentLen = wordBytes.length;
	}
	return segmentLen;
  }

  private static void encodeSegments(ByteBuilder encoded, String input, String curCharset, String prevCharset, int maxLineLength)
  {
	int idx;
	// Measures how much of the output lies on the current line, counting from just after the last
	// line break, or from the start when there is none.
	int segmentLen = encoded.lastIndexOf(LINE_BREAK);
	segmentLen += (segmentLen == -1 ? 1 : 2);
	if (segmentLen == 1)
	{
	  segmentLen = 0;
	}
	segmentLen = encoded.length() - segmentLen;
	int pos = 0;
	// Plain text is only folded at whitespace; each whitespace char starts the next word so it
	// travels with that word when the line is broken.
	if (curCharset.equals("") || curCharset.equals("US-ASCII"))
	{
	  StringBuffer wordBuf = new StringBuffer();
	  char c;
	  for (int i = 0; i < input.length(); i++)
	  {
		switch (c = input.charAt(i))
		{
		  // whitespace
		  case ' ':
		  case '\t':
		  case '\r':
		  case '\n':
			segmentLen = foldLine(encoded, toRawBytes(wordBuf.toString()), segmentLen, maxLineLength);
			wordBuf = new StringBuffer(c + "");
			break;
		  default:
			wordBuf.append(c);
		}
	  }
	  foldLine(encoded, toRawBytes(wordBuf.toString()), segmentLen, maxLineLength);
	}
	else
	{
	  ByteBuilder line = new ByteBuilder();
	  AuthBuffer encoder = new AuthBuffer(null, new Object());
	  encoder.setMode(1);
	  encoder.setPadding(false);
	  byte[] bytes;
	  char c;
	  // without a previous charset a leading blank is written unencoded
	  if (prevCharset.equals(""))
	  {
		switch (c = input.charAt(pos))
		{
		  // space/tab
		  case ' ':
		  case '\t':
			pos++;
			bytes = new byte [] {(byte)c};
			segmentLen = foldLine(encoded, bytes, segmentLen, maxLineLength);
			break;
		  default:
			break;
		}
	  }
	  else
	  {
		line.assign(WORD_BREAK);
	  }
	  byte[] startSeq = toRawBytes("=?" + curCharset + "?B?");
	  byte[] endSeq = toRawBytes("?=");
	  // Room left for payload bytes once the markers and 4 chars are taken off, scaled by 3/4 for
	  // Base64. For maxLineLength 76 and charset "UTF-8" the markers take 12 bytes, giving
	  // (76-4-12)*3/4 = 45.
	  int encodedLen = (maxLineLength - 4 - (startSeq.length + endSeq.length)) * 3 / 4;
	  int endPos;
	  int chunkLen;
	  // An exception in one chunk ends the loop; pos only advances after a chunk succeeds.
	  while (pos < input.length())
	  try
	  {
		// compute chunks for effective number of bytes that can be sent per line
		chunkLen = encodedLen - segmentLen;
		// When the current line leaves fewer than 16 bytes, the length is measured from the last
		// word break instead; if that is still short, a nearly full line is used.
		if (chunkLen < 16)
		{
		  idx = Math.max(encoded.lastIndexOf(WORD_BREAK), encoded.lastIndexOf(ALT_WORD_BREAK));
		  chunkLen = encodedLen - (encoded.length() - idx);
		}
		if (chunkLen < 16)
		{
		  chunkLen = encodedLen - 1;
		}
		// Converts the byte budget to chars, halved to allow for multibyte chars; e.g. chunkLen 45
		// gives 45*3/4/2 = 16 chars, less 2 when more input follows.
		endPos = pos + chunkLen * 3 / 4 / 2;
		if (endPos > input.length())
		{
		  endPos = input.length();
		}
		else
		{
		  endPos -= 2;
		}
		encoder.append(encodeWithCharset(input.substring(pos, endPos), curCharset));
		encoder.process(2);
		bytes = encoder.takeOutput();
		line.append(startSeq, 0, startSeq.length);
		line.append(bytes, 0, bytes.length);
		line.append(endSeq, 0, endSeq.length);
		// more input follows: break the line
		if (endPos < input.length())
		{
		  line.append(LINE_BREAK, 0, LINE_BREAK.length);
		}
		segmentLen = foldLine(encoded, line.toBytes(), segmentLen, encodedLen);
		pos = endPos;
		line.assign(WORD_BREAK);
	  }
	  catch (Exception ex)
	  {
		break;
	  }
	}
  }

  // folds and encodes a text
  public static String encodeText(String prefix, String input, int maxLineLength, String fallbackCharset)
  {
	ByteBuilder output = new ByteBuilder();
	output.append(prefix);
	String prevWord = "";
	String wordsList = "";
	String curCharset = "";
	String prevCharset = "";
	String precedingCharset = "";
	char ch;
	String charset;
	// Splits the input into words and groups runs of words by the charset they need; a run is
	// flushed through encodeSegments whenever the charset changes.
	for (int i = 0; i < input.length(); i++)
	{
	  switch (ch = input.charAt(i))
	  {
		// whitespace
		case ' ':
		case '\t':
		case '\r':
		case '\n':
		  // Line breaks inside the input become plain spaces.
		  if (ch == '\r' || ch == '\n')
		  {
			ch = ' ';
		  }
		  prevWord += wordsList;
		  wordsList = ch + "";
		  curCharset = "";
		  break;
		// quote
		case '"':
		  // An unescaped quote flushes pending words and is written on its own unencoded, and all
		  // charset state is reset after it.
		  if (!wordsList.toString().endsWith("\\"))
		  {
			// encode the pending words
			StringBuffer message = new StringBuffer(prevWord + wordsList);
			if (message.length() > 0)
			{
			  encodeSegments(output, message.toString(), prevCharset, precedingCharset, maxLineLength);
			}
			// encode quote symbol
			prevWord = "";
			encodeSegments(output, "\"", "", prevCharset, maxLineLength);
			// reset everything
			precedingCharset = "";
			wordsList = "";
			prevCharset = "";
			curCharset = "";
		  }
		  else
		  {
			// add the escaped quote to the word
			wordsList += ch;
		  }
		  break;
		default:
		  charset = charsetFor(ch);
		  if (!charset.equals(curCharset))
		  {
			if (charset.equals(prevCharset))
			{
			  curCharset = charset;
			}
			else
			{
			  // encode words
			  if (!prevCharset.equals(fallbackCharset) && fallbackCharset.length() > 0)
			  {
				if (prevWord.length() > 0)
				{
				  encodeSegments(output, prevWord.toString(), prevCharset, precedingCharset, maxLineLength);
				}
				prevWord = "";
				precedingCharset = prevCharset;
				prevCharset = fallbackCharset;
				curCharset = fallbackCharset;
	 	      }
	 	      else
	 	      // use the character's charset
		      {
	 		    if (!charset.equals("") && fallbackCharset.length() == 0)
	 		    {
	 		  	  if (prevWord.length() > 0)
	 		  	  {
	 		  	    encodeSegments(output, prevWord.toString(), prevCharset, precedingCharset, maxLineLength);
	 		  	  }
	 		  	  prevWord = "";
			 	  precedingCharset = prevCharset;
			 	  prevCharset = charset;
			 	  curCharset = charset;
	 		    }
		      }
			}
		  }
	      wordsList += ch;
		  break;
	  }
	}
	// encode the remaining words
	StringBuffer message = new StringBuffer(prevWord + wordsList);
	// Runs even on empty input, so the prefix alone is returned for "".
	encodeSegments(output, message.toString(), prevCharset, precedingCharset, maxLineLength);
	return fromRawBytes(output.toBytes());
  }

  // decodes a word
  String decodeWord(String input)
  {
	return decodeText(input);
  }

  // decodes a text
  public static String decodeText(String input)
  {
	// decode headers
	String text = "";
	AuthBuffer decoder = new AuthBuffer(null, new Object());
	int index = 0;
	int startIndex = 0;
	int nextIndex = 0;
	// Only spans with both an opening and a later closing marker are decoded; the rest of the
	// input is copied as it is.
	while ((startIndex = input.indexOf("=?", index)) != -1
		&& input.indexOf("?=", startIndex + 2) != -1)
	{
	  // Text between two encoded words is trimmed, so the whitespace that separates them is
	  // dropped.
	  text += (text.length() > 0 ? input.substring(index, startIndex).trim() : input.substring(index, startIndex));
	  startIndex += 2;
	  // charset
	  if ((nextIndex = input.indexOf("?", startIndex)) == -1)
	  {
		break;
	  }
	  String charset = input.substring(startIndex, nextIndex);
	  int encodingStart = nextIndex + 1;
	  // encoding
	  if ((nextIndex = input.indexOf("?", encodingStart)) == -1)
	  {
		break;
	  }
	  // get the encoding
	  String encoding = input.substring(encodingStart, nextIndex);
	  int dataStart = nextIndex + 1;
	  // data
	  if ((index = input.indexOf("?=", dataStart)) == -1)
	  {
		// continue from the unterminated encoded word
		index = startIndex - 2;
		break;
	  }
	  // get the data
	  String data = input.substring(dataStart, index);
	  // A word that fails to decode is dropped from the output.
	  try
	  {
		// "B" (any case) selects Base64; every other encoding is treated as Q, with underscores
		// read as spaces.
		int mode = (encoding.equalsIgnoreCase("b") ? 1 : 2);
		if (mode == 2)
		{
		  data = data.replace('_', ' ');
		}
		decoder.setInput(toRawBytes(data));
		decoder.setMode(mode);
		decoder.process(1);
		text += decodeWithCharset(decoder.getOutput(), charset);
	  }
	  catch (Exception ex)
	  {
	  }
	  // skip the end marker and one following blank
	  index += 2;
	  if (input.indexOf(" ", index) == index)
	  {
		index++;
	  }
	}
	text += input.substring(index);
	// decode text
	String plainText = "";
	int textIndex = 0;
	int escapeIndex = 0;
	int escapeIndex2 = 0;
	// look for escape sequences inside message
	while ((escapeIndex = text.indexOf("\033$@", textIndex)) != -1 || (escapeIndex = text.indexOf("\033$B", textIndex)) != -1)
	{
	  if ((escapeIndex2 = text.indexOf("\033(B", escapeIndex)) != -1 || (escapeIndex2 = text.indexOf("\033(J", escapeIndex)) != -1)
	  {
		plainText += text.substring(textIndex, escapeIndex);
		textIndex = (escapeIndex2 + 3);
		try
		{
		  plainText += decodeWithCharset(toRawBytes(text.substring(escapeIndex, textIndex)), "ISO-2022-JP");
		}
		catch (Exception ex)
		{
		}
	  }
	  else
	  {
		// no closing sequence: nothing more is appended
		textIndex = -1;
		break;
	  }
	}
	// get any remaining text after escapeIndex2
	if (textIndex >= 0 && textIndex < text.length())
	{
	  plainText += text.substring(textIndex);
	}
	// Leading and trailing whitespace is always removed from the result.
	plainText = plainText.trim();
	return plainText;
  }

  // decodes byte array
  String decodeBytes(byte[] bytes, int offset, int len)
  {
	return (null == charset || charset.length() <= 0 ? decodeRangeDefault(bytes, offset, len) : decodeRangeWithCharset(bytes, offset, len, charset));
  }

  // decodes byte array
  String decodeBytesDefault(byte[] bytes)
  {
	return (null == charset || charset.length() <= 0 ? decodeDefault(bytes) : decodeWithCharset(bytes, charset));
  }

  // converts text to a byte array
  byte[] encodeBytes(String input) throws ProviderException
  {
	return (null == fallbackCharset || fallbackCharset.length() <= 0 ? encodeDefault(input) : encodeWithCharset(input, fallbackCharset));
  }

  // the charset a message's Content-Type header names
  void setContentType(String contentType)
  {
	parseContentTypeCharset(contentType);
  }

  // parse message charset
  void parseContentTypeCharset(String contentType)
  {
	// A null charset (mode 0) means the content type is not consulted.
	if (null == charset)
	{
	  return;
	}
	// The key is matched without case, but the value is cut from the original string, so its case
	// is kept; indexes agree because only letter case changes.
	String data = contentType.toLowerCase();
	// is message charset set in the header?
	int indexStart = 0;
	int indexEnd = 0;
	if ((indexStart = data.indexOf("charset")) == -1)
	{
	  return;
	}
	if ((indexStart = contentType.indexOf("=", indexStart)) == -1)
	{
	  return;
	}
	indexStart++;
	if ((indexEnd = contentType.indexOf(";", indexStart)) == -1)
	{
	  charset = contentType.substring(indexStart);
	}
	else
	{
	  charset = contentType.substring(indexStart, indexEnd);
	}
	charset = charset.trim();
	// One matching quote or apostrophe is removed from each end.
	if (charset.startsWith("\"") || charset.startsWith("'"))
	{
	  charset = charset.substring(1);
	}
	if (charset.endsWith("\"") || charset.endsWith("'"))
	{
	  charset = charset.substring(0, charset.length() - 1);
	}
  }

  /**
   * Doubles a dot at the start of the message and every dot that follows
   * a &lt;LF&gt;.
   */
  static ByteBuilder escapeLeadingDots(ByteBuilder message)
  {
    int offset = 0;
    byte[] searchPattern1 = toRawBytes(".");
    byte[] searchPattern2 = toRawBytes("\n.");
	ByteBuilder output = new ByteBuilder();
	if (message.indexOf(searchPattern1) == 0)
	{
	  output.append(searchPattern1).append(searchPattern1);
	  offset = 1;
	}
    int newOffset = 0;
	// The loop tests for results above 0, which is enough because a leading match is handled
	// before it.
	while ((newOffset = message.indexOf(searchPattern2, offset)) > 0)
	{
	  output.append(message.copyRange(offset, newOffset)).append(searchPattern2).append(searchPattern1);
	  // Skips past the matched LF and dot, so each dot after a LF is written twice.
	  offset = newOffset + 2;
	}
	output.append(message.copyRange(offset, message.length()));
	return output;
  }
}
