/*
 * Runs an XML scanner over input from one of several sources and writes the raw markup of each
 * reported node to an output. process (copyFlags) chooses the source: the input stream when it has
 * bytes available, otherwise text pulled from the listener, a named file, or queued text. Every
 * source is fed in chunks through feedChars, which drops a leading byte order mark and ends the
 * document on the last chunk. Scanner callbacks reach writeToTarget through emit, emitNode and
 * emitText. writeToTarget writes to the output stream, otherwise an output file, otherwise a
 * buffer, and hands each piece to the row handler.
 */
package SelveVik;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

class XmlFileWriter extends XmlScanner
{
   /**
    * pendingInput and pendingFiles hold file names: copyFlags reads input from the first non-empty
    * one. resolveElement copies raw input to that same first choice whenever appending is on or
    * pendingInput is set.
    */
   private PacketBuffer pendingInput = new PacketBuffer();
   private PacketBuffer pendingFiles = new PacketBuffer();
   /**
    * outputFileNames names the file writeToTarget writes to when no output stream is set.
    */
   private PacketBuffer outputFileNames = new PacketBuffer();
   /**
    * pendingWrites is queued text input; it also gathers copied input when appending has no file
    * name.
    */
   private PacketBuffer pendingWrites = new PacketBuffer();
   /**
    * outputBuffer collects output when neither a stream nor a file is set, and also whenever
    * recording is on.
    */
   private PacketBuffer outputBuffer = new PacketBuffer();
   /**
    * nodeLevel is the index passed with each piece to the row handler; restart sets it to -1.
    */
   private int nodeLevel;
   private boolean writing;
   private boolean recording;
   private boolean appending;
   private boolean overwrite;
   /**
    * Characters fed since the document began; zero means the next chunk may start with a byte
    * order mark.
    */
   private long charCount;
   private RowHandler rowHandler;
   protected InputStream input = null;
   protected OutputStream output = null;
   /**
    * currentFile and appendStream are opened on first write and closed at the document end or on
    * failure.
    */
   private OutputStream currentFile = null;
   private OutputStream appendStream = null;
   // the owner that supplies input on request and takes the output, when it is one
   private ConnectionEvents events = null;
   private LogSink logger = null;
   // scratch buffer for the lookups of the subclasses
   protected PacketBuffer textBuffer = new PacketBuffer();

   /**
    * Settings are applied through restart, and a ProviderException from it is ignored.
    */
   public XmlFileWriter(Object owner, Object target)
   {
      super(owner, target);
      if (owner instanceof ConnectionEvents)
         this.events = (ConnectionEvents)owner;

      try
      {
         this.restart();
      }
      catch (ProviderException e)
      {
         ;
      }

   }

   /**
    * Reads the stream in 4096-character chunks with the writer's encoding, copying and scanning
    * each one. It then sends an empty last chunk to end the document and leaves the stream open.
    */
   private void parseStream(InputStream stream)
   {
      int count = 0;

      try
      {
         InputStreamReader reader = new InputStreamReader(stream, this.getEncoding());
         char[] buffer = new char[4096];
         int read;
         while ((read = reader.read(buffer, 0, buffer.length)) > 0)
         {
            this.resolveElement(new String(buffer, 0, read), false);
            this.feedChars(buffer, read, false);
         }

         this.resolveElement("", true);
         this.feedChars(buffer, 0, true);
      }
      catch (IOException e)
      {
         throw new ProviderException(e, 305, ProviderException.describe(e));
      }
   }

   public String getPendingWrite()
   {
      return this.pendingWrites.getText();
   }

   public boolean isOverwrite()
   {
      return this.overwrite;
   }

   public void queueFile(String fileName)
   {
      this.pendingFiles.setText(fileName);
   }

   public void queueWrite(String text)
   {
      this.pendingWrites.setText(text);
   }

   public void queueOutput(String text)
   {
      this.outputBuffer.setText(text);
   }

   public void setLevel(int level)
   {
      this.nodeLevel = level;
   }

   public void setRecording(boolean recording)
   {
      this.recording = recording;
   }

   public void setAppending(boolean appending)
   {
      this.appending = appending;
   }

   public void setOverwrite(boolean overwrite)
   {
      this.overwrite = overwrite;
   }

   public void setListener(RowHandler handler)
   {
      this.rowHandler = handler;
   }

   public ConnectionEvents getListener()
   {
      return this.events;
   }

   public LogSink getLogger()
   {
      return this.logger;
   }

   public void setLogger(LogSink logger)
   {
      this.logger = logger;
   }

   // The names TransformPipe calls a stage of its pipe by: the pipe takes the stage's output
   // (onRow) and end (onDelete) under the stage's index; a stage writes nothing of its own.
   public void setPipe(TransformPipe pipe)
   {
      this.setListener((RowHandler)pipe);
   }

   public void setIndex(int index)
   {
      this.setLevel(index);
   }

   public void setStandalone(boolean standalone)
   {
      this.setWriting(standalone);
   }

   // With logging on, the input is kept for the pipe's log (getInputText).
   public void setLogging(boolean logging)
   {
      this.setAppending(logging);
   }

   public void feed(String text, boolean last)
   {
      this.parseAndWrite(text, last);
   }

   public void load(String text)
   {
      this.queueWrite(text);
   }

   public void process()
   {
      this.copyFlags();
   }

   public String getInputText()
   {
      return this.getPendingWrite();
   }

   public void setInputText(String text)
   {
      this.queueWrite(text);
   }

   // Whether output goes to the stream, file or buffer; the row handler gets it either way.
   public void setWriting(boolean writing)
   {
      this.writing = writing;
   }

   // The charset the input is read with: the configured one, else UTF-8.
   protected String getEncoding()
   {
      String charset = this.getCharset();
      if (charset == null || charset.length() == 0)
         return "UTF-8";
      // A value such as "ISO-8859-1/x" gives "ISO-8859-1"; a slash at index 0 keeps the whole
      // value.
      int slash = charset.indexOf('/');
      return slash > 0 ? charset.substring(0, slash) : charset;
   }

   // The parser settings under the names this writer uses: events carry resolved prefixes and
   // element paths (nesting is tracked), no DOM is kept, whitespace-only text is ignorable.
   protected void setReportEvents(boolean report)
   {
      this.setCheckNesting(report);
   }

   protected void setValidating(boolean validating)
   {
      this.setBuildDom(validating);
   }

   protected void setTrimWhitespace(boolean trim)
   {
      this.setPreserveWhitespace(!trim);
   }

   // The markup of the node being reported, as it stood in the input: what a pass-through
   // writer writes.
   protected String getElementPath()
   {
      return this.getRawText();
   }

   // The node's text goes out the way writeToTarget sends it.
   protected void writeOutput(String text)
   {
      this.writeToTarget(text);
   }

   // Starts the parser over (a second pass over the saved input) without touching the settings.
   protected void restartParsing()
   {
      this.resetParser();
      // charCount is cleared so the byte order mark check applies to the first chunk of the new
      // pass.
      this.charCount = 0L;
   }

   // Text helpers the XML writers use.
   // Empty text gives no items.
   protected void split(String text, String separator, StringList items)
   {
      if (text.length() == 0)
         return;
      int start = 0;
      int found;
      // For example "a,,b" with "," yields "a", "", "b"; a trailing separator adds a final empty
      // item.
      while ((found = text.indexOf(separator, start)) >= 0)
      {
         items.add(text.substring(start, found));
         start = found + separator.length();
      }
      items.add(text.substring(start));
   }

   protected void splitInto(String text, String separator, StringList items)
   {
      this.split(text, separator, items);
   }

   protected boolean startsWith(String text, String prefix)
   {
      return text.startsWith(prefix);
   }

   protected boolean equalsValue(String first, String second)
   {
      return first.equals(second);
   }

   protected boolean equalsText(String first, String second)
   {
      return first.equalsIgnoreCase(second);
   }

   protected String concat(String first, String second)
   {
      return first + second;
   }

   protected String substring(String text, int start, int end)
   {
      return text.substring(start, end);
   }

   protected String substringFrom(String text, int start)
   {
      return text.substring(start);
   }

   protected int indexOf(String text, String part, int from)
   {
      return text.indexOf(part, from);
   }

   // "p:name" gives prefix "p" and local name "name"; an unprefixed name has the empty prefix.
   protected void parseQualifiedName(String name, PacketBuffer prefix, PacketBuffer localName)
   {
      // ":x" has its colon at index 0, so it gives an empty prefix and ":x" as the local name.
      int colon = name.indexOf(':');
      prefix.set(colon > 0 ? name.substring(0, colon) : "");
      localName.set(colon > 0 ? name.substring(colon + 1) : name);
   }

   public void parseAndWrite(String text, boolean last)
   {
      // The text is first copied wherever resolveElement sends it, and only then scanned.
      this.resolveElement(text, last);
      this.parseChars(text, lengthOf(text), last);
   }

   public void copyFlags()
   {
      // The input stream takes precedence only when available() reports bytes; a failing call or a
      // zero count falls through to the other sources.
      if (this.input != null)
      {
         int available = -1;

         try
         {
            available = this.input.available();
         }
         catch (IOException e)
         {
            ;
         }

         if (available > 0)
         {
            this.parseStream(this.input);
            return;
         }
      }

      ConnectionEvents events = this.getListener();
      // When the listener reports closed and not connected, reset pulls text from it. Otherwise
      // the first non-empty of pendingInput, pendingFiles and pendingWrites is used, the first two
      // as file names.
      if (events != null && events.isClosed() && !events.isConnected())
      {
         this.reset();
      }
      else if (this.pendingInput.length() > 0)
      {
         this.recordText(this.pendingInput.getText());
      }
      else if (this.pendingFiles.length() > 0)
      {
         this.recordText(this.pendingFiles.getText());
      }
      else if (this.pendingWrites.length() > 0)
      {
         // Queued text goes in as one final chunk, so the document ends with it.
         this.parseChars(this.pendingWrites.getText(), this.pendingWrites.length(), true);
      }

   }

   @Override
   public void restart()
   {
      // Sets the scanner options and per-run state but leaves the queued buffers, streams,
      // overwrite and appending as they were.
      super.restart();
      this.setNamespaceAware(true);
      this.setReportEvents(true);
      this.setValidating(false);
      this.setTrimWhitespace(true);
      this.nodeLevel = -1;
      this.writing = true;
      this.recording = false;
      this.charCount = 0L;
      // The row handler is dropped, so setListener or setPipe must come after restart.
      this.rowHandler = null;
      this.currentNode = null;
   }

   private void parseChars(String text, int length, boolean last)
   {
      // toCharArray gives the whole text; length caps how much of it is fed.
      this.feedChars(text.toCharArray(), length, last);
   }

   /**
    * Reads the named file in 10000-character chunks without copying it through resolveElement.
    * checkException runs after each chunk, and the reader is closed even on failure, with close
    * errors ignored.
    */
   private void recordText(String fileName) throws ProviderException
   {
      int count = 0;
      BufferedReader reader = null;

      try
      {
         char[] buffer = new char[10000];
         reader = HashtableUtil.openReader(new BufferedInputStream(new FileInputStream(fileName)), this.getEncoding());

         int read;
         while ((read = reader.read(buffer, 0, buffer.length)) > 0)
         {
            this.feedChars(buffer, read, false);
            this.checkException();
         }

         this.feedChars(buffer, 0, true);
      }
      catch (IOException e)
      {
         throw new ProviderException(e, 303, "Could not parse XML file: " + ProviderException.describe(e));
      }
      finally
      {
         if (reader != null)
         {
            try
            {
               reader.close();
            }
            catch (IOException e)
            {
               ;
            }
         }

      }

   }

   private void reset()
   {
      ConnectionEvents events = this.getListener();
      if (events != null)
      {
         boolean[] flags = new boolean[2];
         flags[0] = false;

         // Pulls text from the listener until fillFlags sets flags[0] to true. Each pass clears
         // the user name, asks for flags and scans the text getUrl returns as a non-final chunk.
         while (!flags[0])
         {
            events.setUserName("");
            events.fillFlags(-1, 1, flags);
            String text = events.getUrl();
            this.resolveElement(text, false);
            this.parseChars(text, lengthOf(text), false);
         }

         // After the loop an empty final chunk ends the document.
         events.setAutoCommit(true);
         this.resolveElement("", true);
         this.parseChars("", 0, true);
      }
   }

   private void resolveElement(String text, boolean last)
   {
      // Copies raw input only while appending is on or pendingInput names a file; the target is
      // pendingInput, otherwise pendingFiles.
      if (this.appending || this.pendingInput.length() > 0)
      {
         String fileName = this.pendingInput.length() > 0?this.pendingInput.getText():this.pendingFiles.getText();
         if (lengthOf(fileName) > 0)
         {
            try
            {
               if (this.appendStream == null)
               {
                  // FileOutputStream truncates an existing file, so the copy starts fresh for each
                  // document; later chunks reuse the open stream.
                  this.appendStream = new FileOutputStream(fileName);
               }

               this.appendStream.write(StringUtil2.toBytes(text));
               this.appendStream.flush();
               // The last chunk closes the copy so the next document opens it anew.
               if (last && this.appendStream != null)
               {
                  try
                  {
                     this.appendStream.close();
                  }
                  catch (Exception e)
                  {
                     ;
                  }

                  this.appendStream = null;
               }
            }
            catch (Exception e)
            {
               // A failed write closes and drops the stream before reporting code 607, so a later
               // call reopens the file.
               try
               {
                  this.appendStream.close();
               }
               catch (Exception closeError)
               {
                  ;
               }

               this.appendStream = null;
               throw new ProviderException(607, StringUtil.formatMessage("Failed to write XML to file \"{0}\": {1}.", fileName, ProviderException.describe(e)));
            }
         }
         else
         {
            // With no file name the input is kept in pendingWrites, which getInputText returns.
            this.pendingWrites.append(text);
         }
      }

   }

   @Override
   public void onText(String text)
   {
      this.emit(0, this.getElementPath(), text, (String)null, (String)null);
   }

   // The scanner takes xmlns attributes as declarations; they go back among the element's
   // attributes, where the namespace scopes read them ("xmlns" or "xmlns:p").
   @Override
   public void onNamespace(String prefix, String uri)
   {
      if (prefix.length() == 0)
         this.attributes.add(new XmlAttribute2("xmlns", "", "", uri));
      else
         this.attributes.add(new XmlAttribute2(prefix, "", "xmlns", uri));
   }

   @Override
   public void onNamespaceEnd(String name)
   {
   }

   @Override
   public void onIgnorable(String text)
   {
      this.emit(4, this.getElementPath(), text, (String)null, (String)null);
   }

   @Override
   public void resolveEntity(String name, StringBuffer value)
   {
   }

   // The scanner reports (namespace URI, local name, qualified name); the writers take the
   // qualified name as the element's name.
   @Override
   public void onStartTag(String name, String prefix, String uri, boolean empty)
   {
      this.emit(1, this.getElementPath(), name, uri, uri);
   }

   @Override
   public void onEndTag(String name, String prefix, String uri, boolean empty)
   {
      this.emit(2, this.getElementPath(), name, uri, uri);
   }

   @Override
   public void onProcessingInstruction(String text)
   {
      this.emit(5, this.getElementPath(), text, (String)null, (String)null);
   }

   @Override
   public void onComment(String text)
   {
      this.emit(3, this.getElementPath(), text, (String)null, (String)null);
   }

   @Override
   public void onCDataSection(String target, String data)
   {
      this.emit(6, this.getElementPath(), target, data, (String)null);
   }

   @Override
   public void onDoctype(String text)
   {
      this.emit(7, this.getElementPath(), text, (String)null, (String)null);
   }

   @Override
   public void logMessage(int level, String message)
   {
   }

   /**
    * The kind codes used here are 0 text, 1 start tag, 2 end tag, 3 comment, 4 ignorable text, 5
    * processing instruction, 6 CDATA and 7 doctype.
    */
   protected void emit(int kind, String path, String text, String prefix, String uri)
   {
      this.emitNode(kind, path, text, prefix, uri);
   }

   /**
    * Only the kind and path reach emitText; text, prefix and uri are dropped, so what gets written
    * is the node's raw markup.
    */
   protected void emitNode(int kind, String path, String text, String prefix, String uri)
   {
      this.emitText(kind, path);
   }

   protected void feedChars(char[] chars, int length, boolean last)
   {
      int start = 0;
      // skip a byte order mark at the very beginning of the document
      if (this.charCount == 0L && length > 0)
      {
         char first = chars[0];
         if (first == '\uFEFF')
         {
            ++start;
            --length;
         }
      }

      // For a first chunk of 5 characters that starts with the mark, start becomes 1 and 4
      // characters are counted and appended.
      this.charCount += (long)length;
      this.appendChars(chars, start, length);
      if (last)
      {
         // The last flag ends the document even for an empty chunk, which is how the stream, file
         // and listener sources finish.
         this.finishDocument();
      }

   }

   protected void emitText(int kind, String text)
   {
      this.writeToTarget(text);
   }

   protected void finishDocument()
   {
      // Parsing is closed before the output file; only then do the listener and the row handler
      // hear of the end.
      super.endParsing();
      this.closeOutput();
      ConnectionEvents events = this.getListener();
      // A read-only, secure listener gets an empty setPassword with flags[0] true as the end
      // marker, matching the per-piece call in writeToTarget where flags[0] is false.
      if (events != null && events.isReadOnly() && events.isSecure())
      {
         boolean[] flags = new boolean[2];
         flags[0] = true;
         events.setPassword("");
         events.fillFlags(-1, 2, flags);
         events.setDebug(false);
      }

      if (this.rowHandler != null)
      {
         this.rowHandler.onDelete(this.nodeLevel);
      }

   }

   protected void closeOutput()
   {
      if (this.currentFile != null)
      {
         try
         {
            this.currentFile.close();
         }
         catch (Exception e)
         {
            ;
         }

         this.currentFile = null;
      }

      // Resetting the count lets the first chunk of the next document be checked for a byte order
      // mark.
      this.charCount = 0L;
   }

   protected void writeToTarget(String text)
   {
      // With writing off, nothing is written and only the row handler gets the text.
      if (this.writing)
      {
         if (this.output != null)
         {
            try
            {
               this.output.write(StringUtil2.toBytes(text));
               this.output.flush();
            }
            catch (Exception e)
            {
               throw new ProviderException(607, StringUtil.formatMessage("Failed to write XML to output stream \"{0}\".", ProviderException.describe(e)));
            }

            if (this.recording)
            {
               this.outputBuffer.append(text);
            }

            if (this.rowHandler != null)
            {
               this.rowHandler.onRow(this.nodeLevel, text);
            }

            // Returns here so the row handler is not called a second time below.
            return;
         }

         ConnectionEvents events = this.getListener();
         // Every piece reaches a read-only, secure listener through setPassword before it is
         // written.
         if (events != null && events.isReadOnly() && events.isSecure())
         {
            boolean[] flags = new boolean[2];
            flags[0] = false;
            events.setPassword(text);
            events.fillFlags(-1, 2, flags);
         }

         if (this.outputFileNames.length() > 0)
         {
            // The existence check runs only before the file is opened, so overwrite matters only
            // for the first piece of a document. An existing file with overwrite off fails with
            // code 111.
            if (this.currentFile == null && !this.isOverwrite() && (new File(this.outputFileNames.getText())).exists())
            {
               throw new ProviderException(111, "OutputFile already exists and Overwrite is False.");
            }

            try
            {
               if (this.currentFile == null)
               {
                  this.currentFile = new FileOutputStream(this.outputFileNames.getText());
               }

               this.currentFile.write(StringUtil2.toBytes(text));
               this.currentFile.flush();
            }
            catch (Exception e)
            {
               // closeOutput also clears charCount, so after a failure the next chunk is treated
               // as the start of a new document.
               this.closeOutput();
               throw new ProviderException(607, StringUtil.formatMessage("Failed to write XML to file \"{0}\": {1}.", this.outputFileNames.getText(), ProviderException.describe(e)));
            }

            if (this.recording)
            {
               this.outputBuffer.append(text);
            }
         }
         else
         {
            // Without a stream or a file name, output always accumulates in outputBuffer.
            this.outputBuffer.append(text);
         }
      }

      if (this.rowHandler != null)
      {
         this.rowHandler.onRow(this.nodeLevel, text);
      }

   }
}
