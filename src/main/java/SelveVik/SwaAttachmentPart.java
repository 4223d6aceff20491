package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Class used for storing data about an attachment
 */
public class SwaAttachmentPart
extends MimePartBase {

  //#region Data Members

  private PacketBuffer description=new PacketBuffer();
  private PacketBuffer disposition=new PacketBuffer();
  private PacketBuffer contentId=new PacketBuffer();
  private PacketBuffer contentLocation=new PacketBuffer();
  private PacketBuffer contentType=new PacketBuffer();
  private PacketBuffer name=new PacketBuffer();
  private PacketBuffer fileName=new PacketBuffer();
  private PacketBuffer headerSection=new PacketBuffer();
  private boolean quoteParams=true;
  private int encodingMode = -1;

  private PacketBuffer digestAlgorithm=new PacketBuffer();
  private PacketBuffer signatureTransform=new PacketBuffer();
  private PacketBuffer profileUri=new PacketBuffer();

  private boolean decrypted=false;
  private boolean encrypted=false;

  private PacketBuffer rawContent=new PacketBuffer();
  private SpoolBuffer contentStream=null;
  private SpoolBuffer decryptedStream=null;
  private SpoolBuffer encryptedStream=null;

  private java.io.InputStream inputStream=null;
  private boolean autoClose=true;

  private java.io.OutputStream outputStream=null;
  private boolean cachingEnabled=false;

  private boolean opened=false;

  private boolean allowRelease = true;
  private boolean validate = false;

  private PacketBuffer headerBuffer=new PacketBuffer();
  private java.io.InputStream userStream=null;
  private PacketBuffer userHeaders=new PacketBuffer();

  private long avail=0;

  //#endregion Data Members

  //#region Constructors

  /** Initialise a new attachment part.
   */
  public SwaAttachmentPart() {

    selectSignatureTransform(0);

    // The defaults are the content-only profile, the content signature transform and sha256.
    profileUri.setText("http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Content-Only");
    digestAlgorithm.setText("sha256");

  }

  //#endregion Constructors

  public void appendDescription(PacketBuffer sb) {
    sb.copyFrom(description);
  }

  public void appendDisposition(PacketBuffer sb) {
    sb.copyFrom(disposition);
  }

  public void appendLocation(PacketBuffer sb) {
    sb.copyFrom(contentLocation);
  }

  public void appendContentId(PacketBuffer sb) {
    sb.copyFrom(contentId);
  }

  public void appendContentType(PacketBuffer sb) {
    sb.copyFrom(contentType);
  }

  /** Sets the content type and drops the cached transfer headers.
   *
   * @param value The content type.
   */
  public void setContentType(String value) {
    contentType.setText(value);
    // Clearing the cached headers makes the next call to writeTransferHeaders rebuild them with
    // the new type.
    headerBuffer.clear();
  }

  /** Writes data to the encrypted stream.
   *
   * @param buffer The data.
   * @param offset The start of the data in buffer.
   * @param length The number of bytes to write.
   */
  public void write(byte[] buffer, int offset, int length) throws IOException {
    getEncryptedStream(false).newOutputStream().write(buffer,offset,length);
  }

  public boolean matchesContentId(String s) {

    // A null or empty id matches every part.
    if (StringUtil.isNullOrEmpty(s)) { return true; }


    String id=contentId.getText();

    // Both ids are wrapped in angle brackets before comparison, so "a" and "<a>" match, ignoring
    // case.
    if (!id.startsWith("<")) {id="<"+id+">";}
    if (!s.startsWith("<")) {s="<"+s+">";}

    return id.equalsIgnoreCase(s);
  }

  /** Serializes the MIME-header fields for this attachment and adds
   *  them to the buffer.
   *
   * @param sb Object containing the MIME attachment headers.
   */
  public void writeHeaders(
      PacketBuffer sb) {

    PacketBuffer sb2=new PacketBuffer();

    appendDescription(sb2);
    // The description is encoded before its length is tested, so an empty description writes no
    // header.
    sb2.setText(HeaderBlock.encodeValue(sb2.getText()));
    if (sb2.length()>0) {
      sb.append("Content-Description: ");
      sb.append(sb2.getBytes());
      sb.append(LINE_BREAK);
    }

    sb2=new PacketBuffer();
    appendDisposition(sb2);
    if (sb2.length()>0) {
      sb.append("Content-Disposition: ");
      sb.append(sb2.getBytes());
      sb.append(LINE_BREAK);
    }

    sb2=new PacketBuffer();
    appendContentId(sb2);
    if (sb2.length()>0) {
      //Process the content-id
      if (!(sb2.startsWith("<") || sb2.endsWith(">"))) {
        PacketBuffer sb3=new PacketBuffer();
        sb3.append("<");
        sb3.append(sb2.getText());
        sb3.append(">");
        sb2.copyFrom(sb3);
      }

      sb.append("Content-ID: ");
      sb.append(sb2.getBytes());
      sb.append(LINE_BREAK);
    }

    sb2=new PacketBuffer();
    appendLocation(sb2);
    if (sb2.length()>0) {
      sb2.setText(HeaderBlock.encodeValue(sb2.getText()));
      sb.append("Content-Location: ");
      sb.append(sb2.getBytes());
      sb.append(LINE_BREAK);
    }



    sb2=new PacketBuffer();
    appendContentType(sb2);
    if (sb2.length()>0) {
      sb.append("Content-Type: ");
      sb.append(sb2.getBytes());
      sb.append(LINE_BREAK);
    }

  }

  //#region Properties

  /** Gets the status of the attachment content.
   *
   * @return The completeness flag.
   */
  public boolean isComplete() {
    return decrypted;
  }

  /** Sets the status of the attachment content.
   *
   * @param b The completeness flag.
   */
  public void setComplete(boolean b) {
    decrypted=b;
  }


  /** Marks the part as one whose content an XML-Enc CipherReference names (SwA encrypted).
   *
   * @param b The encrypted flag.
   */
  public void setEncrypted(boolean b) {
    encrypted=b;
  }

  public boolean isEncrypted() {
    return encrypted;
  }

  /** Sets the identifier of the algorithm used to produce the digest.
   *
   * @param value The digest identifier.
   */
  public void setDigestAlgorithm(String value) {
    digestAlgorithm.setText(value);
  }

  /** Sets the URI that identifies the algorithm used to process the
   *  attachment during the creation and verifying of a digital signature.
   *
   * @param value The signature transform identifier.
   */
  public void setSignatureTransform(String value) {
    signatureTransform.setText(value);
  }

  public String getSignatureTransform() {
    return signatureTransform.getText();
  }

  /**
   * Values other than 0 and 1 fall back to the content signature transform.
   */
  public void selectSignatureTransform(int transform) {
    switch (transform) {
      case 0:
        signatureTransform.setText("http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Content-Signature-Transform");
        break;
      case 1:
        signatureTransform.setText("http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Complete-Signature-Transform");
        break;
      default:
        signatureTransform.setText("http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Content-Signature-Transform");
    }
  }

  /** Sets the URI that identifies the SOAP-WSS Profile that the
   *  attachment applies to.
   *
   * @param value The profile identifier.
   */
  public void setProfileUri(String value) {
    profileUri.setText(value);
  }

  /** Gets the input stream for the attachment data.
   *
   * @return An input stream for the attachment data.
   */
  public java.io.InputStream getInputStream() {
    return inputStream;
  }

  //#endregion Properties

  //#region Public Methods

  /** Processes the attachment data and produces the digests. The results are
   *  copied to baseDigest and completeDigest.
   *
   * @param baseDigest Receives the digest of the attachment content.
   * @param reset True to write the transfer headers and to fill the content
   *  stream from the input stream first.
   * @param completeDigest Receives the digest of the XML content as read,
   *  if there is one.
   * @param validateSignature True to write the canonicalized XML into a
   *  separate buffer instead of the content stream.
   * @return True if the digest for the specified algorithm could be
   *  created.
   */
  public boolean processSignature(PacketBuffer baseDigest,
                                  boolean reset,
                                  PacketBuffer completeDigest,
                                  boolean validateSignature) throws IOException {

    if (reset) {
      writeTransferHeaders();
    }

    // This separate buffer receives canonical XML when a signature is being validated, so the
    // content stream keeps its data.
    SpoolBuffer bma2 = new SpoolBuffer(rawContent.getText(),"");

    ByteBuilder outStream = new ByteBuilder();

    InputStream is = prepareStream(reset,bma2,outStream, validateSignature);

    DigestCodec dig = null;
    DigestCodec dig2 = null;
    try {

      dig = RandomBytes.createDigest(digestAlgorithm.getText());

      // A second digest is made only when XML content was read into outStream.
      if (outStream.length()>0) {
        dig2 = RandomBytes.createDigest(digestAlgorithm.getText());
      }

      // For the complete transform, the headers and a blank line are hashed before the content,
      // matching the layout on the wire.
      if (signatureTransform.equals("http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Complete-Signature-Transform")) {
        //Include the headers in the digest
        PacketBuffer sb = new PacketBuffer();
        writeHeaders(sb);

        dig.update(sb.getBytes());
        dig.update(CryptoConfigBase.DOUBLE_CRLF_BYTES);

        if (dig2 != null) {
          dig2.update(sb.getBytes());
          dig2.update(CryptoConfigBase.DOUBLE_CRLF_BYTES);
        }
      }
    }
    catch (ProtocolException f) {
      //Not valid...thats ok, the digest algorithm is not supported.
      return false;
    }

    //Calculate the digest
    try {

      dig.update(is);
      if (dig2!=null) dig2.update(outStream.toBytes());
    }
    catch (Exception g) {
      return false;
    }

    baseDigest.setBytes(RandomBytes.getDigestBytes(dig));
    if (dig2!=null && completeDigest!=null) completeDigest.setBytes(RandomBytes.getDigestBytes(dig2));

    return true;
  }

  //#endregion Public Methods

  //#region Methods
  public void loadFrom(MimeBodyPart part)
  {

    contentType.setText(part.getContentType());
    contentId.setText(part.getContentId());
    disposition.setText(part.getDisposition());
    for (int i=0;i<part.getOtherHeaders().size();i++) {
      SpacedText tag=
          (SpacedText) part.getOtherHeaders().get(i);
      if (tag.getLabel().equals("Content-Location")) {
        contentLocation.setText(tag.getText());
      }
      else if (tag.getLabel().equals("Content-Description")) {
        description.setText(tag.getText());
      }
    }

    headerSection.setText(part.getContentTypeHeader());
    encodingMode = part.getEncodingIndex();
    name.setText(part.getName());
    fileName.setText(part.getFileName());
  }

  public void appendHeaderSection(PacketBuffer sb) {
    sb.copyFrom(headerSection);
  }

  public void appendName(PacketBuffer sb) {
    sb.copyFrom(name);
  }
  public void appendFileName(PacketBuffer sb) {
    sb.copyFrom(fileName);
  }
  public static boolean isXmlType(String actualType) {
    return StringUtil.startsWithIgnoreCase(actualType,"text/xml")||
      StringUtil.startsWithIgnoreCase(actualType,"application/xml");
  }

  /** Returns the stream to digest. XML content is canonicalized first.
   */
  public InputStream prepareStream(boolean reset, SpoolBuffer bma2, ByteBuilder outStream, boolean validateSignature) throws IOException {

    SpoolBuffer bma=getContentStream();

    // The input stream is copied in only once, while the content stream is still empty.
    if (reset && getInputStream()!=null && contentStream.isEmpty()) {
      copyInputToContent();
    }

    // The reader is opened before the rewind, and that rewind readies the buffer for the canonical
    // rewrite below.
    InputStream inStream=bma.newInputStream();
    bma.rewind();

    if (isXmlType(contentType.getText())) {

      SecurityUtils.pipeStream(inStream,outStream);

      // XML content is replaced by its exclusive canonical form before hashing.
      String xml=SecurityUtils.canonicalizeDefault(outStream.toText(),"","http://www.w3.org/2001/10/xml-exc-c14n#","");

      if (validateSignature) {
        bma.rewind();
        bma2.write(StringUtil.encodeString(xml));
        bma2.rewind();
        inStream=bma2.newInputStream();
      }
      else {
        bma.write(StringUtil.encodeString(xml));
        bma.rewind();
        inStream=bma.newInputStream();
      }
    }
    else if (contentType.equals("text/plain")) {
      // plain text content is used as is
    }

    return inStream;
  }

  public SpoolBuffer getContentStream() throws IOException{

    if (contentStream==null) {
      contentStream = new SpoolBuffer(rawContent.getText(),"");
    }

    return contentStream;
  }

  private void copyInputToContent() throws IOException {

    ByteBuilder copybuf = new ByteBuilder();

    SecurityUtils.pipeStream(getInputStream(), copybuf);
    contentStream.write(copybuf.toBytes());

  }

  private SpoolBuffer getDecryptedStream() throws IOException {

    if (decryptedStream==null) {
      decryptedStream = new SpoolBuffer(rawContent.getText(),"");
    }

    return decryptedStream;
  }

  public void decryptAttachment(ByteStringBuilder passkey,
                                String algorithmId,
                                PacketBuffer sb) throws IOException {

    if (decryptedStream!=null) decryptedStream.dispose();

    // The current content becomes the source; the old decrypted buffer is disposed of first so it
    // is not leaked.
    decryptedStream = contentStream;
    decryptedStream.rewind();

    SpoolBuffer sm2=new SpoolBuffer(rawContent.getText(),"");
    try {
      SecurityUtils.encryptStream(decryptedStream.newInputStream(),sm2.newOutputStream(), algorithmId,passkey);
    }
    catch (Exception e) {
      sm2.dispose();
      throw new ProtocolException(e);
    }

    //Extract the headers and the content
    if (profileUri.equals("http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Complete")) {
      sm2.rewind();
      try {
        DelimitedInputStream2 idx=new DelimitedInputStream2(
          sm2.newInputStream(),
          HEADER_DELIMITER);
        idx.setStrictBoundary(false);
        idx.setDelimiter(HEADER_DELIMITER);
        byte[] buf=idx.readAllBytes();
        MimeCharsetCodec decoder=new MimeCharsetCodec(false);
        if ((buf==null)||(!SecurityUtils.processManifest(this,buf, decoder)))
          throw new ProtocolException(1224,"Cannot parse the decrypted attachment heaaders.");
        try {
          // The encrypted buffer is swapped out for the copy and restored afterwards, so the copy
          // step writes into a fresh buffer that becomes the content.
          SpoolBuffer bma=this.encryptedStream;
          this.encryptedStream=new SpoolBuffer(rawContent.getText(),"");
          copyPartContent(idx,sb);
          contentStream=this.encryptedStream;
          this.encryptedStream=bma;
        }
        catch (IOException e) {
          throw new ProtocolException(1224,"Cannot parse the decrypted attachment content.");
        }
      }
      finally {
        sm2.dispose();
      }
    }
    else {
      contentStream=sm2;
    }
  }

  /** Copies what follows the headers into the encrypted buffer, up to the boundary line when one
   *  is given (the CRLF before it belongs to the boundary), else to the end of the data.
   */
  private void copyPartContent(DelimitedInputStream2 in, PacketBuffer boundary) throws IOException {
    boolean bounded = boundary.length() > 0;
    byte[] delimiter = bounded ? StringUtil.encodeString("--" + boundary.getText()) : HEADER_DELIMITER;
    in.setDelimiter(delimiter);
    byte[] content = new byte[4096];
    byte[] held = null;
    int read;
    while ((read = in.read(content, 0, content.length)) != -1) {
      if (read == -2) {
        if (bounded) {
          held = null;
          break;
        }
        // without a boundary the blank line met is content
        write(delimiter, 0, delimiter.length);
        continue;
      }
      if (held != null) {
        write(held, 0, held.length);
        held = null;
      }
      if (bounded && read > 1 && content[read - 2] == '\r' && content[read - 1] == '\n') {
        held = LINE_BREAK;
        read -= 2;
      }
      write(content, 0, read);
    }
    if (held != null) {
      write(held, 0, held.length);
    }
    setComplete(true);
  }

  private SpoolBuffer getEncryptedStream(boolean initialise) throws IOException {

    if (encryptedStream==null) {
      encryptedStream = new SpoolBuffer(rawContent.getText(),"");
    }

    // When asked, an empty encrypted buffer is first filled from the decrypted or plain content.
    if (initialise) {
      if (encryptedStream.isEmpty()) {
        drainToOutput();
      }
    }
    return encryptedStream;
  }

  private void drainToOutput() throws IOException {

    InputStream in = null;

    SpoolBuffer bma=getDecryptedStream();
    if (!bma.isEmpty()) {
      bma.rewind();
      in=bma.newInputStream();
    }

    // Decrypted data is preferred; the plain content is used only when no decrypted data is
    // present.
    if (in==null) {

      if (getInputStream()!=null && getContentStream().isEmpty()) {
        copyInputToContent();
      }
      contentStream.rewind();

      in=contentStream.newInputStream();
    }

    java.io.OutputStream os = encryptedStream.newOutputStream();
    encryptedStream.reset();

    AuthBuffer dos=new AuthBuffer(null,new Object());
    dos.setInput(in);
    dos.setOutput(os);
    // Mode 2 base64-encodes the data; any other mode copies the bytes unchanged.
    switch (encodingMode) {
      case 2: {
        // base64
        dos.setMode(1);
        dos.encode();
        break;
      }
      default: {
        // Just copy through to the new stream
        byte[] buf = new byte[4096];
        int read=in.read(buf);
        while (read>0) {
            os.write(buf,0,read);
          read = in.read(buf);
        }
        break;
      }
    }

  }

  public void flushEncrypted() throws IOException {
    encryptedStream.rewind();

    InputStream is = encryptedStream.newInputStream();

    // Create output stream
    OutputStream os = getContentStream().newOutputStream();
    contentStream.reset();

    // Create the codec between both streams
    AuthBuffer o=new AuthBuffer(null,new Object());
    o.setInput(is);
    o.setOutput(os);

    // Setup encoding options
    switch (encodingMode) {
      case 2:{
        // base64
        o.setMode(1);
        o.decode();
        break;
      }
      default:{
        // Just copy through to the new stream
        byte[] buf = new byte[4096];
        int read=is.read(buf);
        while (read>0) {
            os.write(buf,0,read);
            read=is.read(buf);
        }

        break;
      }
    }

}


  /** Sets whether input stream caching is enabled.
   *
   * @param value The new setting.
   */
  public void setCachingEnabled(boolean value) {
    cachingEnabled=value;
  }

  private void writeTransferHeaders() {
    // The headers are built only once until a content type change clears the buffer.
    if (headerBuffer.length()==0) {

      appendAttachmentParams();

      writeHeaders(headerBuffer);
      headerBuffer.append(StringUtil.encodeString("Content-Transfer-Encoding: "));
      switch (encodingMode)
      {
        case 2:
          headerBuffer.append(StringUtil.encodeString("base64"));
          break;
        default:
          headerBuffer.append(StringUtil.encodeString("binary"));
      }
      headerBuffer.append(LINE_BREAK);
      headerBuffer.append(LINE_BREAK);
    }

  }

  private void appendAttachmentParams()
  {
    // The disposition is overwritten with "attachment" only when a name or a file name is set.
    if (name.length()>0 || fileName.length()>0)
    {
      disposition.setText("attachment");

      if (name.length()>0)
      {
        if (quoteParams)
          disposition.append("; name=\""+name.getText()+"\"");
        else
          disposition.append("; name="+name.getText());
      }
      if (fileName.length()>0)
      {
        if (quoteParams)
          disposition.append("; filename=\""+fileName.getText()+"\"");
        else
          disposition.append("; filename="+fileName.getText());
      }
    }
  }

  /** Stores the content directory and creates the content stream. Only the
   *  first call has an effect.
   *
   * @param boundaryName The content directory.
   */
  public void startContent(String boundaryName) throws IOException {

    // Only the first call has an effect, so a later directory is ignored.
    if (opened) return;
    opened=true;

    rawContent.setText(boundaryName);

    if (userHeaders.length() > 0) {
      contentStream = new SpoolBuffer(userHeaders.toString());
      contentStream.setDirectory(rawContent.getText());
    }
    else {
      contentStream = new SpoolBuffer(rawContent.getText(),"");
    }

  }

  public void closeInput() {
    if (!autoClose) {
      return;
    }

    if (inputStream!=null) {
      try {
          inputStream.close();
      }
      catch (IOException e) {
        //ignore...
      }
      inputStream=null;
    }
  }

  /** Gets a string representing the attachments content id.
   *
   * @return A string representing the attachments content id.
   */
  @Override
  public String toString() {
    return contentId.getText()+":"+contentType.getText();
  }

  /** Writes the content of the attachment to the output buffer.
   *
   * @param os Destination for the attachment.
   */
  public void writeContent(ByteBuilder os) throws IOException {
    getContentStream().copyTo(os);
  }

  private PacketBuffer tempHeaders=new PacketBuffer();

  /**
   * Every buffer is disposed of, and then the input is closed if auto close is set.
   */
  public void release() {
    //Release memory
    if (contentStream != null) {
      contentStream.dispose();
    }

    if (decryptedStream != null) {
      decryptedStream.dispose();
    }

    if (encryptedStream != null) {
      encryptedStream.dispose();
    }

    closeInput();
  }

  //#endregion Methods

}
