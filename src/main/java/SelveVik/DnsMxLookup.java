/*
 * Looks up the mail exchanger for a domain by sending a DNS MX query over the inherited socket and
 * parsing the reply. sendQuery builds and sends the packet. When timeoutCount is positive it then
 * waits on syncObject until notifyResult or onError clears pendingId, or until the deadline
 * passes. onResponse walks the answer records, reports each MX record to the optional listener and
 * keeps the exchange with the lowest preference for getResult.
 */
package SelveVik;

public class DnsMxLookup extends QuicConnectionBase
{
    private String mailExchange = "";
    private String domain = "";
    /**
     * ID written into the next query header; after each send it is kept between 1 and 0x7FFF.
     */
    protected int queryId = 1;
    /**
     * ID of the reply that sendQuery is waiting for; 0 means nothing is awaited and no query
     * counts as busy.
     */
    private int pendingId = 0;
    private String status = "";
    private int errorCode = 0;

    private DnsMxListener listener = null;

    public DnsMxLookup( Object owner, Object socks)
    {
        super(owner, socks);

        if( owner instanceof DnsMxListener )
            this.listener = (DnsMxListener) owner;

        reset();
    }

    private void reset()
    {
        mailExchange = "";
        domain = "";

        queryId = 1;
        pendingId = 0;

        status = "";

        setRecordTimeout(60);

        try
        {
            setRemotePort(53);
        }
        catch(ProviderException pe){}
    }


    public void sendQuery(String sDomain) throws ProviderException
    {
        synchronized( syncObject )
        {
            // A null or empty domain cancels: it clears the result, ends any wait and deactivates
            // the socket without sending anything.
            if( sDomain == null || sDomain.length() == 0 )
            {
                mailExchange = "";
                status = "";

                pendingId = 0;

                try
                {
                    setActive(false);
                }
                catch(ProviderException pe){}

                return;
            }

            if( pendingId != 0 )
                throw new ProviderException(530, "Busy performing current action.");

            // pendingId is set only when timeoutCount is positive. With 0 it stays 0, the wait
            // loop below is skipped, and results arrive only through the listener and getResult.
            if( timeoutCount > 0 )
                    pendingId = queryId;
        }

        // Setup for query
        mailExchange = "";
        status = "";
        errorCode = 0;
        this.domain = sDomain;

        // Encode bytes of domain string from parameter.
        byte[] domainBytes = StringUtil.encodeString(sDomain);

        int indexDot2 = 0;
        int indexDot1 = sDomain.lastIndexOf( '@' ) + 1;

        // Create byte array for sending DNS MX query.
        byte[] hd = new byte[ 12 + (sDomain.length() - indexDot1) + 2 + 4 ];

        // Create query string
        int pos = 0;
        // Header: the ID in big-endian order, flags with only the recursion-desired bit set, a
        // question count of 1, and zero answer, authority and additional counts.
        hd[pos++] = (byte)(queryId >> 8);
        hd[pos++] = (byte)(queryId & 0xFF);
        hd[pos++] = (byte)0x01;
        hd[pos++] = (byte)0;
        hd[pos++] = (byte)0;
        hd[pos++] = (byte)1;
        hd[pos++] = (byte)0;
        hd[pos++] = (byte)0;
        hd[pos++] = (byte)0;
        hd[pos++] = (byte)0;
        hd[pos++] = (byte)0;
        hd[pos++] = (byte)0;

        // Each dot-separated label is written as a length byte followed by its bytes, so
        // example.com becomes 7 "example" 3 "com".
        do{
            indexDot2 = sDomain.indexOf( '.', indexDot1 );
            int count = 0;

            if( indexDot2 == -1 )
                count = (sDomain.length() - indexDot1);
            else
                count = (indexDot2 - indexDot1);

            hd[pos++] = (byte)count;
            System.arraycopy(domainBytes, indexDot1, hd, pos, count);
            pos += count;

            indexDot1 = indexDot2 + 1;
        }while(indexDot2 != -1);

        // A zero byte ends the name; then come type 15 (MX) and class 1 (IN), two bytes each.
        hd[pos++] = (byte)0;
        hd[pos++] = 0;
        hd[pos++] = 15;
        hd[pos++] = 0;
        hd[pos++] = 1;

        // The header and pendingId already hold the old ID. When the ID passes 0x7FFF it becomes
        // 0x8000, the mask turns that into 0, and it is then bumped to 1.
        queryId++;
        queryId &= 0x7FFF;
        if( queryId == 0 ) queryId++;

        long start = System.currentTimeMillis();
        try
        {
            if( !isActive() )
                setActive(true);

            sendBuffer(hd);

            synchronized( syncObject )
            {     // with timeout 
                while( isActive() && pendingId != 0 )
                {
                    // The deadline is fixed at start plus timeoutCount × timeoutMillis, so an
                    // early wakeup only shortens the next wait. With 3 × 1000 ms, 1200 ms after
                    // the start delta is 1800.
                    int delta = (int)((start+timeoutCount*timeoutMillis)-System.currentTimeMillis());
                    if( delta <= 0 ) throw new ProviderException(201, "Timeout." );
                    waitFor(delta);
                }
                if( errorCode != 0 ) throw new ProviderException(errorCode, status);
            }
        }
        finally 
        { 
            synchronized( syncObject )
            {
                // pendingId is cleared here even after a timeout or error, so the next call is not
                // rejected as busy.
                pendingId = 0;
            }
        }
    }

    void onTimeout()
    {
        sendQuery(null);
    }

    public void setTimeout(int seconds) throws ProviderException
    {
        super.setTimeout(seconds);
    }

    public String getResult()
    {
        return mailExchange;
    }

    public void setServer(String server) throws ProviderException
    {
        setRemoteHost(server);
    }

    // Reads a possibly compressed domain name and returns the offset after it.
    private int readDomainName(byte[] buf, int pos, StringBuffer sb)
    {
        if( pos < 0 || pos >= buf.length ) return buf.length;

        int offset = 0;
        int jumps = 0;

        while( pos < buf.length && buf[pos] != (byte)0 )
        {
            // If either of the top two bits is set, the two bytes form a pointer whose low 14 bits
            // give an offset into the packet. The returned offset is the one just past the first
            // pointer, so a pointer at 40 returns 42.
            if( (buf[pos] & 0xC0) > 0 )
            {
                // The jump count stops pointer chains that loop back on themselves. Malformed
                // input returns buf.length, which pushes the caller's later reads out of range.
                if( pos + 1 >= buf.length || ++jumps > buf.length )
                    return buf.length;

                if( offset == 0 )
                    offset = pos + 2;

                pos = StringUtil.readInt(buf, pos, 2) & 0x3FFF;
            }
            else
            {
                int len = buf[pos];
                if( pos + 1 + len > buf.length )
                    return buf.length;

                if( sb.length() > 0 )
                    sb.append('.');

                sb.append( StringUtil.readString(buf, pos+1, len) );
                pos += (1 + len);
            }
        }

        if( pos >= buf.length ) return buf.length;

        return (offset > 0) ? offset : pos+1;
    }

    /** Every datagram of the socket is a response of the DNS server. */
    @Override
    public void dispatchData(byte[] data, String host, int port)
    {
        onResponse(data, host, port);
    }

    public void onResponse(byte[] hd, String string0, int port)
    {
        int responseCode = 0;
        StringBuffer strHost = new StringBuffer();

        // Check for header
        if( hd.length < 12 ) return;

        // Get ID
        int qid = StringUtil.readInt(hd, 0, 2);

        // Get response code for query
        responseCode = hd[3] & 0x0F;

        boolean isAuthoratative = false;
        int pos = 12;

        // A non-zero code (the low four bits of byte 3) is reported with its text status. The body
        // is not parsed, and mailExchange keeps the empty value sendQuery gave it.
        if( responseCode != 0 )
        {
            switch( responseCode )
            {
            case 1:
                status = "Format error";
                break;
            case 2:
                status = "Server failure";
                break;
            case 3:
                status = "Name error";
                break;
            case 4:
                status = "Not implemented";
                break;
            case 5:
                status = "Refused";
                break;
            default:
                status = "Unknown Error";
                break;
            }

            // Do not read response, but do notify
            pos = readDomainName(hd, pos, strHost);
            notifyResult(qid, strHost.toString(), "", 0, 0, responseCode, status, isAuthoratative);
            return;
        }

        int QDCount = StringUtil.readInt(hd, 4, 2);
        int ANCount = StringUtil.readInt(hd, 6, 2);
        int NSCount = StringUtil.readInt(hd, 8, 2);
        int ARCount = StringUtil.readInt(hd, 10, 2);

        if( ANCount == 0 )
        {
            status = "No mail servers were found.";
            notifyResult(qid, strHost.toString(), "", 0, 0, 100, status, isAuthoratative);
            return;
        }

        // Skip query section
        for( int i = 0; i < QDCount; i++ )
        {
            // Each question is a name followed by 2 bytes of type and 2 of class. Its names build
            // up in strHost, which every notification passes as the domain.
            pos = readDomainName( hd, pos, strHost );
            pos += 4;
        }

        String preferredExch = "";
        // Only a preference strictly below the current best replaces it, so on a tie the first
        // record seen is kept.
        int preferenceScore = 65535;

        // Answer section. This is returned from DNS.
        for( int i = 0; i < ANCount; i++ )
        {
            // Domain name that contains answer
            StringBuffer answerName = new StringBuffer();
            pos = readDomainName( hd, pos, answerName );

            // After its name each record needs 10 fixed bytes (type, class, TTL and length); a
            // truncated packet ends the loop.
            if( pos + 10 > hd.length )
                break;

            // Type of Resource Record
            int rType = StringUtil.readInt(hd, pos, 2);
            pos += 2;

            // Class of Resource Record
            int rClass = StringUtil.readInt(hd, pos, 2);
            pos += 2;

            // TTL
            int rTTL = StringUtil.readInt(hd, pos, 4);
            pos += 4;

            // Length of resource record
            int rLength = StringUtil.readInt(hd, pos, 2);
            pos += 2;

            // If type is MX and class is IN, then process
            if( rType == 15 && rClass == 1 && rLength >= 2 && pos + 2 <= hd.length )
            {
                // Resource preference value
                int rPref = StringUtil.readInt(hd, pos, 2);

                // Host that is mail exchange
                StringBuffer exchange = new StringBuffer();
                // The exchange name may point back into earlier parts of the packet, so the whole
                // buffer is passed, with the offset just after the 2-byte preference.
                readDomainName(hd, pos+2, exchange);

                if( rPref < preferenceScore )
                {
                    preferenceScore = rPref;
                    preferredExch = exchange.toString();
                }

                notifyResult(qid, strHost.toString(), exchange.toString(), rPref, rTTL, responseCode, "OK", isAuthoratative);
            }
            // Each record's data is skipped by its declared length, whether or not it was an MX
            // record.
            pos += rLength;
        }

        mailExchange = preferredExch;
        status = "OK";
    }

    public void notifyResult(int qid, String domain, String exchange, int prio, int ttl, int nCode, String nStatus, boolean authoratative)
    {
        // Only the reply whose ID matches the awaited one releases sendQuery; the listener still
        // receives every record.
        if( qid == pendingId )
        {
            pendingId = 0;
            HashtableUtil.notifyLock(syncObject);
        }
        if( listener != null )
            listener.onMxResult(qid, domain, exchange, prio, ttl, nCode, nStatus, authoratative);
    }

    public void onError(int code, String msg)
    {
        synchronized( syncObject )
        {
            // Storing the code and clearing pendingId wakes sendQuery, which then throws a
            // ProviderException with this code and message if the code is non-zero.
            errorCode = code;
            status = msg;
            pendingId = 0;
            HashtableUtil.notifyLock(syncObject);
        }
        if( listener != null )
            listener.onError(code, msg);
    }
}
