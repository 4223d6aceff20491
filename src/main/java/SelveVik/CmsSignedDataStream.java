package SelveVik;

import java.io.IOException;
import java.io.InputStream;

// STREAMING ENCODER - WRAPS CONTENT READ FROM A DIGESTING SOURCE INTO A CMS SIGNEDDATA STREAM
public class CmsSignedDataStream extends InputStream
{

        private MdnDigestInputStream source = null;
        private boolean detached;
        private boolean includeContent;
        private boolean includeCrls;
        private int digestType = 0;
        private java.util.Vector certificates = null;
        private boolean includeCertificates;
        private boolean signingTimeEnabled = false;
        private int signatureVersion = 0;
        private String contentTypeOid = "1.2.840.113549.1.7.1";

        private LogSink logger = null;

        // Streaming internals

        private int bufferLength = 0;
        private byte[] outputBuffer = null;

        /**
         * Holds everything before the encapsulated content, computed once from a placeholder
         * digest in the constructor; its length must not change when the signature is redone,
         * since it is already emitted by then.
         */
        private byte[] signedHeader = null;	// calculated in constructor
        /**
         * Replaced after the content has been read, when the real digest is signed; only the
         * trailer built at that point is written out.
         */
        private byte[] signedTrailer = null;	// calculated in constructor

        private int readPosition = 0;

        private static final int HEADER_READ = 0;

        // 0 = header, 1 = content, 3 = trailer, 4 = done
        private int state = HEADER_READ;

        /**
         * The placeholder digest must have the same length as the real one so that the header
         * built now matches the one the final signature would produce.
         */
        CmsSignedDataStream(MdnDigestInputStream source,
                          boolean detached,
                          boolean includeContent,
                          boolean includeCrls,
                          int digestType,
                          java.util.Vector certificates,
                          boolean includeCertificates,
                          boolean signingTimeEnabled,
                          int signatureVersion,
                          String contentTypeOid,
                          LogSink logger)
        {
                this.source = source;
                this.detached = detached;
                this.includeContent = includeContent;
                this.includeCrls = includeCrls;
                this.digestType = digestType;
                this.certificates = certificates;
                this.includeCertificates = includeCertificates;
                this.signingTimeEnabled = signingTimeEnabled;
                this.signatureVersion = signatureVersion;
                this.contentTypeOid = contentTypeOid;
                this.logger = logger;

                // sign empty block of the digest length, redo after processing complete
                byte[] digest = null;
                
                // Digest types 1 to 6 map to lengths of 20, 16, 28, 32, 48 and 64 bytes; any other
                // type leaves the placeholder null.
                if(digestType == 1)
                {
                       digest = new byte[20];
                }
                else if(digestType == 2)
                {
                       digest = new byte[16];
                }
                else if(digestType == 4)
                {
                       digest = new byte[32];
                }
                else if(digestType == 5)
                {
                       digest = new byte[48];
                }
                else if(digestType == 6)
                {
                       digest = new byte[64];
                }
                else if(digestType == 3)
                {
                       digest = new byte[28];
                }

                // On this first call signedHeader is still null, so buildSignedData runs with
                // customDigest false and logs the hash algorithm rather than the signing
                // certificates.
                buildSignature(digest);
        }

///// INPUTSTREAM METHODS  ///////////////////////////////////////////////////////////////

/**
 * read method reads exactly one byte and returns it
 */
        public int read()
                 throws IOException
        {
                // A buffer is refilled only once it is fully consumed; fillBuffer returns a length
                // of zero only after the done state is reached.
                if(readPosition >= bufferLength)
                {
                  fillBuffer();
                  //need more data
                  if(bufferLength == 0)
                  {
                        return -1; //end of stream
                  }
                }

                int retVal = outputBuffer[readPosition] & 0xFF;

                readPosition += 1;

                return retVal;
        }

/**
 * read method fills buffer by invoking the read method
 * that takes 3 arguments, can return less than the length
 * of the buffer if it reaches the end of the stream
 * @param buf Buffer to fill
 */
        public int read(byte[] buf)
                 throws IOException
        {
               return( read( buf, 0 ,buf.length ) );
        }

/**
 * read method reads specified number of bytes into buffer
 * @param buf Buffer to fill
 * @param offset location in Buffer to fill
 * @param length number of bytes to read
 */
        public int read(byte[] buf, int offset, int len )
                 throws IOException
        {
                // Keeps filling until len bytes are copied or the stream ends, so a short count
                // means end of stream, and -1 is returned once nothing is left at the end.
                int totalBytesRead = 0;
                while( totalBytesRead < len )
                {
                   if ( readPosition >= bufferLength )
                   {
                          fillBuffer();
                   }

                   // Zero here means the done state has been reached; the loop stops and returns
                   // what it has copied so far.
                   if ( bufferLength <= 0 )
                   {
                      break;
                   }
                   int bytesToRead = Math.min( (len - totalBytesRead),
                                                      (bufferLength - readPosition));

                   System.arraycopy (  outputBuffer,
                                                 readPosition,
                                                 buf,
                                                 (offset + totalBytesRead),
                                                 bytesToRead );

                   totalBytesRead += bytesToRead;
                   readPosition += bytesToRead;
                }

                if ( totalBytesRead == 0 && len > 0 )
                {
                   return -1; //end of stream
                }
                return totalBytesRead;
        }

/**
 * available method is estimate of number of bytes
 * currently available to read
 * @return retVal number of bytes available
 */
        public int available()
                 throws IOException
        {
                // Counts only buffered output plus raw source bytes; the octet string headers and
                // trailer are not included.
                int retVal = (bufferLength - readPosition) + source.available();

                if ( retVal > 0 )
                {
                  return retVal;
                }
                else return 0;
        }

/**
 * close method just closes the underlying source
 */
        public void close()
                 throws IOException
        {
                source.close();
        }

///// ENCODE METHODS  ///////////////////////////////////////////////////////////////////

        private void fillBuffer()
                 throws IOException
        {

                // State moves 0 to 1 to 3 to 4; state 4 has no case, so the buffer stays empty and
                // readers see end of stream.
                readPosition = 0;
                bufferLength = 0;

                switch(state)
                {
                  case HEADER_READ:
                        // The header is sent as a copy, so the fields rebuilt later do not touch
                        // bytes already handed out.
                        outputBuffer=StringUtil2.copy(signedHeader);
                        bufferLength = outputBuffer.length;
                        state = HEADER_READ + 1;
                        break;
                  case (HEADER_READ+1):
                        // Each source chunk of up to 64 KiB is wrapped in its own OCTET STRING, so
                        // the content goes out as a series of primitive segments.
                        outputBuffer = new byte[65536];
                        //fill the buffer
                        bufferLength = source.read (outputBuffer );

                        if ( bufferLength > 0 )
                        {
                           // Six extra bytes hold the tag, one length-form byte and at most four
                           // length bytes.
                           byte[] newBuffer = new byte[ bufferLength + 6 ];

                           int sz = writeLength( newBuffer, bufferLength );

                           System.arraycopy( outputBuffer, 0, newBuffer, sz, bufferLength );

                           outputBuffer = newBuffer;
                           bufferLength += sz;
                           break;
                        }
                        else
                        {
                          // No break follows, so the trailer is produced in this same call and the
                          // reader sees no empty buffer between content and trailer.
                          state = HEADER_READ + 3;
                        }
                        // end of content: fall through to write the trailer
                  case (HEADER_READ+3):
                        byte[] hash = null;
                        if(digestType != 0)
                        {
                                // The digest is read only after the source reports end of data, so
                                // it covers all streamed content.
                                hash = source.getDigest();
                        }

                        // build signature using hash of data
                        buildSignature(hash);
                        outputBuffer=StringUtil2.copy(signedTrailer);
                        bufferLength = outputBuffer.length;
                        state = HEADER_READ + 4;

                        logMessage(logger,1,"Signing complete","INFO");
                        break;
                }
        }

///// UTILITY METHODS  ////////////////////////////////////////////////////////////////

/**
 * buildSignature method creates digital signature from input digest
 * @param digest byte[] of the digest to sign
 */
        private void buildSignature(byte[] digest)
        {
                // A non-null header marks the second, final build; that build logs the signer
                // certificates instead of the hash algorithm.
                boolean useCustomAlgorithm = (signedHeader != null);

                ByteChunk signerInfos = buildSignedData( null,
                                                digest,
                                                detached,
                                                includeContent,
                                                includeCrls,
                                                digestType,
                                                certificates,
                                                includeCertificates,
                                                signingTimeEnabled,
                                                signatureVersion,
                                                contentTypeOid,
                                                useCustomAlgorithm,
                                                null, //extra signed attributes
                                                null, //extra unsigned attributes
                                                logger
                                               );

                // The offset in the returned chunk is where the streamed content is spliced in:
                // the bytes before it form the header and the rest form the trailer.
                signedHeader = StringUtil2.subArray(signerInfos.data,0,signerInfos.offset);
                signedTrailer = StringUtil2.subArray(signerInfos.data,signerInfos.offset,signerInfos.data.length - signerInfos.offset);

        }

/**
 * buildSignedData builds the SignedData content info for the given content or digest.
 * @param content byte[] of content to sign, or null when the content is streamed
 * @param digest byte[] of the digest to sign
 * @param detached boolean specifying whether to sign with detached signature
 * @param includeContent boolean specifying whether to include content
 * @param includeCrls boolean specifying whether to include crls
 * @param digestType int type of digest
 * @param certificates Vector of CertStoreConfig signing certificates
 * @param signingTimeEnabled boolean to add signingtime
 * @param signatureVersion version to use
 * @return encoded content info together with the offset where the content goes
 */
        private static ByteChunk buildSignedData(byte[] content,
                                                 byte[] digest,
                                                 boolean detached,
                                                 boolean includeContent,
                                                 boolean includeCrls,
                                                 int digestType,
                                                 java.util.Vector certificates,
                                                 boolean includeCertificates,
                                                 boolean signingTimeEnabled,
                                                 int signatureVersion,
                                                 String contentTypeOid,
                                                 boolean customDigest,
                                                 RecordSet extraSignedAttributes,
                                                 RecordSet extraUnsignedAttributes,
                                                 LogSink logger
                                                )
        {

                // Select hash algorithm from signature type
                EmptyAdapter adapter = CmsSigningStream.digestAlgorithmFor(digestType);

                ExtensionBlockWriter signedData = new ExtensionBlockWriter();
                signedData.headerBlock.decodedValue = 1;
                signedData.bodyBlock.add(adapter);
                signedData.metaBlock.header.oid=contentTypeOid;
                //No content given: the content is streamed separately

                if (content == null)
                {
                        // A null content value makes the encoder leave a slot for the content to
                        // be streamed between the header and the trailer.
                        signedData.metaBlock.contentSequence.delegate=new Asn1StreamDecoder();
                }
                else
                {
                        signedData.metaBlock.contentSequence.delegate = new ByteArrayWriter(content);
                }

                signedData.metaBlock.contentSequence.setPresent(true);

                signedData.option160.setPrimitive(includeContent);
                //////////////////////////////////////////////////////////////////////
                if(!customDigest)
                {
                        logMessage(logger,1,"Using signature hash algorithm: " + adapter.algorithm.oid + " ("
                          + AlgorithmOids.oidToHashName(adapter.algorithm.oid) + ")","SIGN");
                }

                CertificateSetEncoder allCerts = new CertificateSetEncoder();

                // Every certificate in the vector adds one SignerInfo, all using the same digest
                // and algorithm; the vector must not be null.
                for (int i = 0; i < certificates.size(); i++)
                {
                        CertStoreConfig signingCertificate = (CertStoreConfig) certificates.get(i);

                        if(customDigest)
                        {
                                logMessage(logger,1,"Signing with certificate \""
                                   + CryptoUtil.normalizeDn(signingCertificate.getIssuerName()) + "\"","SIGN");
                        }

                        X509CertificateStructure issuerAndSerialNumber = CmsSigningStream.issuerIdentifierOf(signingCertificate);

                        // Certificate chains go into the set only when content is included, and
                        // the set replaces option160 only in that case as well.
                        if (includeContent)
                        {
                                CmsSigningStream.addCertificateChain(allCerts, signingCertificate, issuerAndSerialNumber, includeCrls);
                        }
                       else
                       {
                                //client specified no content, so exclude cert chains from signature too.
                       }

                        HandshakeMessage signerInfo = CmsSigningStream.buildSignerInfo(
                                digest,
                                adapter,
                                detached,
                                issuerAndSerialNumber,
                                signingCertificate,
                                includeCertificates,
                                signingTimeEnabled,
                                signatureVersion,
                                "",
                                extraSignedAttributes,
                                extraUnsignedAttributes,
                                contentTypeOid
                                );

                        signedData.trailerBlock.add(signerInfo);
                }

                if (includeContent)
                {
                        // The certificate set replaces the option set up earlier, so the
                        // include-content flag set on the old object is no longer in effect here.
                        signedData.option160 = allCerts;
                }
                else
                {
                        //client specified no content, so exclude cert chains from signature too.
                }

                SmimeSignatureVerifier.logCertificates(logger,"SIGN"
                   ,signedData);
                SmimeSignatureVerifier.logSignerInfos(logger,"SIGN"
                   ,signedData);

                ContentInfoParser token = new ContentInfoParser();
                // The outer ContentInfo is always labelled with the SignedData type OID, whatever
                // inner content type is given.
                token.header.oid="1.2.840.113549.1.7.2";
                token.contentSequence.delegate = signedData;

                return token.getAsn1Object();
        }

/**
 * writeLength writes an OCTET STRING tag and the DER length = length
 * to buffer, returns the number of bytes written
 */
        private static int writeLength(byte[] b, int length)
        {
               int retVal=0;

               // DER short form is used for lengths under 128; otherwise 0x80 plus the count of
               // length bytes, then the length big-endian. For example 65536 gives 04 83 01 00 00.
               b[retVal++] =  4; // OCTET STRING tag

               if (length < 128)
               {
                 b[retVal++] = (byte) length;
               }
               else
               {
                 int size = 0;

                 // Size ends up as the index of the highest non-zero byte plus one, so leading
                 // zero bytes are dropped.
                 for (int i = 0; i < 4; i++)
                     if (length >>> (8 * i) != 0)
                     {
                        size = i + 1;
                     }

                 b[retVal++] = (byte) (size | 0x80);

                 for (int i = size; i > 0; i--)
                 {
                   b[retVal++] = (byte) ((length >>> ((i * 8) - 8)) & 0xff);
                 }}

                 return retVal;
        }

/**
 * LogMessage method logs item with log level
 * @param logger LogSink to write message to
 * @param level  log level of message to write
 * @param action String message to write to log
 * @param actionType String type of action
 */
       private static void logMessage(LogSink logger, int level, String action, String actionType)
       {
          // The message is written only when the logger is present, enabled and set to at least
          // the given level.
          if(logger != null && logger.getLevel() >= level && logger.isEnabled() )
             logger.log(level,action,actionType);
       }

}
