/*
 * Incremental reader for a PEM-wrapped CMS stream: each feed call takes one chunk, and getBuffer,
 * getOffset and getLength then describe the bytes the caller should use from it. Bytes that could
 * start the begin marker are held in pending until the marker is confirmed or ruled out. Inside
 * the body, the tail of each chunk is scanned for the end marker, which is moved into pending and
 * may be followed only by whitespace. takeData is called at the end of input to check the end
 * marker or to hand back held bytes that never became a begin marker.
 */
package SelveVik;

class PemCmsParser
{

    public static final byte[] BEGIN_MARKER = StringUtil2.toBytes( "-----BEGIN CMS-----" ) ;
    public static final byte[] END_MARKER = StringUtil2.toBytes( "-----END CMS-----" ) ;
    private boolean searchingBegin = true ;
    private boolean inBody = false ;
    private byte[] buffer = null ;
    private int offset = 0, length = 0 ;
    private ByteBuilder pending = new ByteBuilder() ;

    public byte[] getBuffer()
    {
        return buffer ;
    }

    public int getOffset()
    {
        return offset ;
    }

    public int getLength()
    {
        return length ;
    }

    public boolean isInBody()
    {
        return inBody ;
    }

    public byte[] takeData()
    {
        // Inside the body, pending must hold exactly the end marker when input ends; anything else
        // is rejected.
        if( inBody && !ByteBuilder.contentEquals( pending.toBytes(), END_MARKER ) )
            throw new ProviderException( 10000, "Invalid PEM data." ) ;
        // Input that matched only a prefix of the begin marker is returned once as plain data.
        if( searchingBegin && !inBody && ( pending.length() > 0 ) )
        {
            byte[] data = pending.toBytes() ;
            pending.reset() ;
            inBody = false ;
            searchingBegin = false ;
            return data ;
        }
        else
            return null ;
    }

    public boolean feed( byte[] data, int off, int len )
    {
        boolean answer = false ;
        if( searchingBegin )
        {
            // Only the bytes still missing from the begin marker are taken from this chunk, so a
            // marker split across chunks builds up in pending; for example, a chunk holding just
            // five dashes returns true with an empty buffer.
            int take = BEGIN_MARKER.length - pending.length() ;
            if( len < take )
                take = len ;
            pending.append( data, off, off + take ) ;
            if( ByteBuilder.startsWith( BEGIN_MARKER, pending.toBytes() ) )
            {
                if( pending.length() != BEGIN_MARKER.length )
                {
                    buffer = AbstractStore.EMPTY_BYTES ;
                    length = 0 ;
                    offset = 0 ;
                    return true ;
                }
                inBody = true ;
                searchingBegin = false ;
                pending.reset() ;
                off += take ;
                len -= take ;
                buffer = data ;
                offset = off ;
                length = len ;
                answer = true ;
            }
            else
            {
                // Not PEM. If nothing was held from earlier calls, the chunk is left to the caller
                // by returning false; otherwise the held bytes and this chunk are returned
                // together as the buffer.
                searchingBegin = false ;
                if( take == pending.length() )
                    answer = false ;
                else
                {
                    pending.append( data, off + take, off + len ) ;
                    buffer = pending.toBytes() ;
                    offset = 0 ;
                    length = buffer.length ;
                    answer = true ;
                }
            }
            pending.reset() ;
        }
        // Also reached in the call that found the begin marker, with off and len already past it.
        if( inBody )
        {
            // The end marker began in an earlier chunk, so this whole chunk joins pending and none
            // of it is body data.
            if( pending.length() > 0 )
            {
                pending.append( data, off, off + len ) ;
                if( pending.length() > END_MARKER.length )
                {
                    byte[] residual = pending.copyFrom( END_MARKER.length ) ;
                    for( int i = 0 ; i < residual.length ; i++ )
                        if( ( residual[i] != ' ' ) && ( residual[i] != '\t' )
                            && ( residual[i] != '\r' ) && ( residual[i] != '\n' ) )
                            throw new ProviderException( 10000,
                                "Invalid PEM data." ) ;
                    pending.removeFrom( END_MARKER.length ) ;
                }
                buffer = AbstractStore.EMPTY_BYTES ;
                offset = 0 ;
                length = 0 ;
                return true ;
            }
            // look for the start of the end marker near the end of the input
            for( int pos = Math.max( off, off + len - END_MARKER.length - 8 ) ; pos < off
                + len ; pos++ )
                if( data[pos] == '-' )
                {
                    // Everything from the first '-' in the window onward counts as the end marker,
                    // and the body slice stops just before it. For example, with off 0, len 100
                    // and an end marker of 17 bytes, the scan starts at index 75.
                    pending.append( data, pos, off + len ) ;
                    if( pending.length() > END_MARKER.length )
                    {
                        byte[] residual = pending.copyFrom( END_MARKER.length ) ;
                        for( int i = 0 ; i < residual.length ; i++ )
                            if( ( residual[i] != ' ' ) && ( residual[i] != '\t' )
                                && ( residual[i] != '\r' ) && ( residual[i] != '\n' ) )
                                throw new ProviderException( 10000,
                                    "Invalid PEM data." ) ;
                        pending.removeFrom( END_MARKER.length ) ;
                    }
                    buffer = data ;
                    offset = off ;
                    length = pos - off ;
                    return true ;
                }
        }

        return answer ;
    }

}
