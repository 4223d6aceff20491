/*
 * Extracts compressed data from a caller's stream, a named archive file or a byte array, along one
 * of two paths chosen by setCompressionMode. On the default path, openStream wraps the source in a
 * GzipDecompressor. prepare then reads the current block's header to fill in the comment and the
 * names, and each decompress call writes one block through extractEntry and advances blockIndex.
 * Mode 1 instead sends the whole source through LzwDecoder in writeDecompressed. Several setters
 * and the extract calls raise error 125 while the component is busy.
 */
package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileDecompressor extends AbstractArchiver implements ByteWriter {
    /**
     * Index of the current block.
     */
    private int blockIndex = 0;
    
    /**
     * Set once prepare has read the current header; cleared when openStream builds a new decoder
     * and after each block in decompress, so that the next prepare reads the following header.
     */
    private boolean opened = false;
    /**
     * Created lazily by openStream; setArchiveName, flushAndClose and a failing prepare set it
     * back to null, so the next openStream builds a fresh one.
     */
    private GzipDecompressor decoder = null;
    protected String outputDir = "";

    /**
     * 0 selects the GzipDecompressor path and 1 selects the LzwDecoder path.
     */
    private int compressionMode = 0;
    private InputStream inputStream3 = null;
    private byte[] inputBytes = null;
    private byte[] emptyBuffer = FileDecompressor.EMPTY_BYTES;
    /**
     * When the header carries no file name, prepare makes one with computeZippedName only if this
     * is true.
     */
    private boolean suggestName = false;
    private String fileComment = "";
    private String decompressedName = "";
    private String outputName = "";
    private long decompressedSize = 0;

    /**
     * listener keeps its inherited value when the first argument is not a FileSystemSource.
     */
    public FileDecompressor( Object fileSystemSource, Object storage )
    {
        super(storage);
        if(fileSystemSource instanceof FileSystemSource)
        {
            listener = (FileSystemSource)fileSystemSource;
        }
    }


    /**
     * The last argument is a length: with from 10 and to 5, bytes 10 to 14 are copied; with from 0
     * the whole array is passed, and the length tells writeChunk how much of it to use.
     */
    public void writeSlice(byte[] file, int from, int to )
    {
          writeChunk( from == 0 ? file : java.util.Arrays.copyOfRange(file, from, from + to), to, archiveName, bytesProcessed);
    }

    public void makeDirectories(String codebase ) throws ProviderException
    {
        if ( isBusy() )
        {
            raiseError( 125, "Component is busy.");
        }
        decompressedName = toArchiveSeparators(codebase);
    }

    public String checkBusy( )
    {        
        return outputName;
    }

    public void setOutputName(String outputFile ) throws ProviderException
    {
        if ( state == 2 )
        {
            raiseError( 125, "Component is busy.");
        }
        outputName = toPlatformSeparators(outputFile);
    }

    /**
     * While a decoder is open, reports the decoder's length; otherwise reports the size of the
     * output file on disk, or -1 if that file does not exist.
     */
    public long getFileSize(  )
    {
        if ( opened && decoder != null )
        {
            return decoder.getLength();
        }
        File file = new File( checkBusy() );
        if ( file.exists() )
        {
            return file.length();
        }
        return -1;
    }

    public void setCompressionMode(int mode )
    {
        // Any other value is ignored, and the previous mode stays in effect.
        if(mode == 0 || mode == 1 )
        {
        	compressionMode = mode;
        }
    }


    private void openStream()
    {
        // Does nothing when a decoder already exists; otherwise blockIndex and opened are reset
        // below, even if no source could be opened.
        if ( decoder == null )
        {
            try
            {
                // Sources are tried in order: caller stream, archive file, byte array; with none
                // of them, the decoder stays null.
                if ( inputStream != null )
                {
                    decoder = new GzipDecompressor( inputStream );
                    decoder.setEof(closeStreamAfterExtract);
                }
                else
                if ( archiveName.length() > 0 )
                {
                    decoder = new GzipDecompressor( new FileInputStream( archiveName ) );
                }
                else
                if ( inputBytes != null && inputBytes.length > 0 )
                {
                    decoder = new GzipDecompressor( new ByteArrayInputStream( inputBytes ) );
                }
            }
            catch ( IOException exc )
            {
                try
                {
                    if ( decoder != null )
                    {
                        decoder.close();
                    }
                }
                catch ( IOException ignore )
                {
                }
                throw new ProviderException( exc );
            }
            blockIndex = 0;
            opened = false;
        }
    }
    public boolean isStreamReady()
    {    	
        try
        {
            openStream();    	
        }
        catch ( ProviderException ignore )
        {
        }
        
        return (decoder != null && !decoder.isClosed())?decoder.hasAvailable():false;
    }

    /**
     * For each recognized name, a bare property reads the current value, while one carrying a
     * value sets it and returns an empty string; unrecognized names go to the superclass.
     */
    protected String getConfigValue(PropertyAccessor baseProperty )throws ProviderException
    {
        if( baseProperty.matchesName("writetoprogressevent"))
        {
	        if ( baseProperty.isBare() )
	        {
	            return "" + isStreaming();
	        }
	        setStreaming(baseProperty.getBoolean());
        }
        else
        if(baseProperty.matchesName( "FileComment"))
        {
	        if ( baseProperty.isBare() )
	        {
	            return fileComment;
	        }
	        fileComment = baseProperty.getValueString();
        }
        else
        if(baseProperty.matchesName( "FileDecompressedSize") && baseProperty.isBare())
        {
	        return "" + getFileSize();
        }
        else
        if(baseProperty.matchesName("SuggestCompressedName"))
        {
	        if ( baseProperty.isBare() )
	        {
	            return "" + suggestName;
	        }
	        suggestName = baseProperty.getBoolean();
        }
        else
        {        	
        	return super.getConfigValue(baseProperty);
        }
        return "";        
    }

    
    public void setArchiveName( String source ) throws ProviderException
    {
        super.setArchiveName(source);
        // Dropping the bytes and the decoder makes the next openStream read from the new archive
        // name; the finally block clears the decoder even when closing it fails.
        inputBytes = null;
        if ( decoder != null )
        {
            try
            {
                decoder.close();
            }
            catch ( IOException exc )
            {
                throw new ProviderException( exc );
            }
            finally
            {
                decoder = null;
            }
        }
    }


    public void setOutputDir(String toDir) throws ProviderException
    {
        outputDir = toPlatformSeparators( toDir );
        // The test uses the raw argument: "out" gets fileSeparator appended, "out/" is kept as is,
        // and an empty string stays empty, so that outputName is used on its own.
        if(!toDir.equals("") && !endsWithSeparator( toDir  ) )
        {
           outputDir += fileSeparator;
        }
    }

    protected boolean endsWithSeparator( String directory )
    {
        if ( directory.length() == 0 )
            return false;
   
        // Both kinds of slash count, whatever the platform separator is.
        final char last = directory.charAt( directory.length()-1 );
        if ( last == '/' || last == '\\' )
            return true;
        return false;
    }

    
    public void decompress() throws ProviderException
    {
        aborted = false;
        if ( isBusy() )
        {
            raiseError( 125,"Component is busy.");
        }
        if ( inputStream == null && archiveName.equals("")
             && ( ( inputBytes == null || inputBytes.length <= 0 ) ) )
        {
            raiseError( 119, "A valid archive stream or filename must be specified.");
        }
         
        // Mode 1 skips the block logic and leaves blockIndex unchanged.
        if(compressionMode == 1)
        {
        	writeDecompressed();
        	return;
        }
        
        try
        {
            // Each block extracted resets bytesProcessed to 0.
            bytesProcessed = 0;
            bytesExpected = new File( archiveName ).length( );
            openStream();
            prepare();
            state = 3;
            // resolveBlock answers through this one-element array; when the answer is true, the
            // block is read through by copyStream and nothing is written.
            final boolean resumable[] = { false };
            resolveBlock(blockIndex, resumable );
            
            if ( resumable[0] )
            {
                // Read through the compressed data without writing it.
                copyStream( decoder, 0 );
            }
            else
            {
                if(!outputDir.equals(""))
                {
	                File file = new File( outputDir );
	                file.mkdirs();
                }
                // The target is outputDir joined with the outputName computed by prepare; a false
                // result means the entry was skipped, so its data is still read through to the
                // end.
                if( !extractEntry(outputDir.length()>0?outputDir+outputName:outputName, decompressedName, decoder, decoder.getUncompressedSize(), 0, false, null ) )
                {
                    // Not extracted; read past the data.
                    copyStream( decoder, 0 );
                }
            }

            if ( !aborted )
            {
                decoder.finishStream( );
                decoder.unreadInput();
                // The event reports the index of the block just finished, and the index then
                // advances for the next call.
                setListenerEvent( blockIndex++ );
                reportProgress( 0 );
            }

            // The finally block sets state to 0 on every exit, including after this assignment.
            state = 1;
            opened = false;
        }
        catch ( Exception exc )
        {
            try
            {
                if ( decoder != null )
                {
                    decoder.close();
                }
            }
            catch ( Exception ignore )
            {
            }
            // Failures go to reportFailure and are not rethrown; the decoder is closed but not set
            // to null.
            reportFailure( exc );
            return ;
        }
        finally
        {
            state = 0;
        }
    }


    private void copyStream( InputStream from, int lock )
            throws IOException, ProviderException
    {
        byte buffer[] = new byte[ bufferSize ];

        int received;
        // Data is read only to advance the decoder and is then discarded; a read of zero ends the
        // loop just as end of stream does. The cast requires the stream to be a GzipDecompressor.
        while ( ( received = from.read( buffer, 0, buffer.length ) ) > 0 )
        {
            if ( aborted )
            {
                break;
            }
            bytesProcessed = ((GzipDecompressor)from).getLength();
            reportProgress( 0 );

        }
    }

    public void prepare() throws ProviderException
    {
        if ( isBusy() )
        {
            raiseError( 125, "Component is busy." );
        }

        if ( inputStream == null && archiveName.equals("")
          && (inputBytes == null || inputBytes.length <= 0 ) )
	    {
           raiseError( 119,
            "A valid archive filename must be specified.");
        }

        try
        {
            // After a header has been read, repeated calls return at once until opened is cleared.
            if(opened)
            {
                return;
            }

            if(compressionMode != 1)
            {            	
	            openStream();
	            
	            if( isStreamReady() )
	            {
	                decoder.setEncoding( encoding );
	                if ( StringUtil.isEmpty( encoding ) )
	                {
	                    decoder.readIsize( );
	                }                
	                
	                fileComment = decoder.getComment(  );
	                decompressedName = decoder.getFileName();
	                
	                if( StringUtil.isEmpty( decompressedName ) && suggestName )
	                {
	                    decompressedName = computeZippedName( );
	                }

	                outputName = computeUnzippedName( );
	                decompressedSize = decoder.getUncompressedSize();
	            }
	            // opened is set even when no stream was ready, so later calls do not retry until
	            // it is cleared.
	            opened = true;
	            return;
            }            

            String unztemp = "";
            // With plain names, "data.Z" gives "data", "data.bin" gives "data.bin.uncompressed",
            // and bytes with no archive name give "temp.uncompressed"; with neither a name nor
            // bytes, the method returns and opened stays false. The ".Z" test is case-sensitive.
            if( archiveName.equals( "" ) )
            {
               if( inputBytes == null || inputBytes.length <= 0 )
               {
                  return;
               }
               unztemp = "temp.uncompressed";
            }
            else
            {
               String decoded = getFileName( archiveName );
               if( decoded.endsWith( ".Z" )  )
               {
                  unztemp = decoded.substring( 0, decoded.lastIndexOf( ".Z" ) );
               } else
               {
                  unztemp = decoded + ".uncompressed";
               }
            }
            decompressedName = unztemp;
            outputName = unztemp;
            opened = true;
            
        }
        catch ( IOException exc )
        {
            try
            {
                if ( decoder != null )
                {
                    decoder.close();
                }
            }
            catch ( IOException ignore )
            {
            }
            decoder = null;
            throw new ProviderException( exc );
        }
    }

    /**
     * Priority order: outputName if it is set; otherwise the archive name without ".gz" (compared
     * ignoring case, and only for names longer than four characters, so "a.gz" keeps the default);
     * otherwise the archive name plus ".zipped".
     */
    private String computeZippedName()
    {
        String newName = archiveName + ".zipped";
        if ( !outputName.equals( "" ) )
        {
            newName = outputName;
        }
        else
        if ( archiveName.length() > 4 && archiveName.toLowerCase().endsWith( ".gz" ) )
        {
            newName = archiveName.substring( 0, archiveName.length() - 3 );
        }
        return getFileName( newName );
    }

    /**
     * Uses decompressedName if it is set; otherwise "app.gz" gives "app" for block 0 and "app.2"
     * for block 2, and "app.dat" gives "app.dat.0.unzipped".
     */
    private String computeUnzippedName()
    {
        String unzippedName = archiveName + "." + blockIndex + ".unzipped";
        if ( !decompressedName.equals( "" ) )
            unzippedName = decompressedName;
        else
        if ( archiveName.length() > 4 && archiveName.toLowerCase().endsWith( ".gz" ) )
        {
            unzippedName =
            	archiveName.substring( 0, archiveName.length() - 3 ) +
            	( blockIndex > 0 ? "." + blockIndex : "" );
        }
        return getFileName( unzippedName );
    }

    private void writeDecompressed() throws ProviderException
    {
    	if ( isBusy() )
      {
            raiseError(125, "Component is busy." );
      }

	    // Only the archive name and the byte array are checked here, so this mode needs one of
	    // them even when a caller stream is set.
	    if ( archiveName.equals("") && (inputBytes == null || inputBytes.length <=0 ) )
	    {
	        raiseError(119,
	            "A valid archive filename must be specified.");
	    }

        if( state  != 1)
        {
	      prepare();
        }

        InputStream lzis = null;
    	  OutputStream out = null;

        boolean closeIn = true;
        try
        {
            if(inputStream != null )
            {
                lzis = inputStream;
                // A caller's stream is closed afterwards only when closeStreamAfterExtract is set;
                // streams opened here are always closed.
                closeIn = closeStreamAfterExtract;
            }
            else
            if ( !archiveName.equals( "" ) )
            {
                lzis = new FileInputStream( archiveName );
            }
            else
            {
                lzis = new ByteArrayInputStream( inputBytes );
            }
            out = new FileOutputStream( outputDir + outputName );
        }
        catch( IOException ex )
	      {
	            // A failure to open either the input or the output is reported as error 119.
	            throw new ProviderException( 119,
	                "Archive file " + archiveName + " was not found." );
	      }

	      try
	      {
	      	 try
           {
               // available() gives only an estimate, so bytesExpected is a progress hint; it falls
               // back to 0 if the call throws.
               bytesExpected = lzis.available();
           }
           catch(Exception ex)
           {
               bytesExpected = 0;
           }
	      	 LzwDecoder.decode( lzis, out, listener, bytesExpected );

	      }
	      catch( IOException ex )
	      {
	          throw new ProviderException( ex );
	      }
	      finally
	      {
	          try
	          {
	              if( closeIn && lzis != null )
	          	   {
	                lzis.close();
	          	   }
	              if ( out != null )
	              {
	          	    out.close();
	              }
	          }
	          catch ( IOException ignore )
	          {
	          }
	      }
    }


    protected void flushAndClose()
    {
        if ( decoder != null )
        {
            try
            {
                decoder.close();
            }
            catch ( Exception ignore )
            {
                // A close failure is rethrown, but the finally block still clears the decoder.
                throw new ProviderException( ignore );
            }
            finally
            {
              decoder = null;
            }
        }
    }
}
