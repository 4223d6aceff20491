/*
 * Mutable record of a stream's flags, counters, timestamps and body stream, with a copying clone
 * and a helper that turns a 100-nanosecond count into milliseconds shifted by a cached offset.
 */
package SelveVik;

import java.io.InputStream;
import java.util.Date;

public class StreamStats
{ 	
    /**
     * Zero means not yet computed; getEpochOffset fills it on first use and all instances share
     * it.
     */
    private static long epochOffsetCache = 0;	    
	
	public String  			   label = "";
	public boolean			   closed = false;
	public int     			   count = 0;
	public boolean  		 aborted = false;
	public long    			    size = 0;
	public int              retries = 0;
	public boolean 			   sent = false;
	public boolean 			  acked = false;
	public InputStream  		body = null;
	public long 				offset = 0;
	public int kind = 0;

	public long 	   createdAt;
	public long 	   startedAt;
	public long 	  finishedAt;
	public long 	    lastSeen;
	
	public boolean isActive() {
		return (!this.aborted && this.size > 0);
	}

	// Converts a 100-nanosecond timestamp counted from 1601 to epoch milliseconds
	public static long fromFileTime(long ts) {
		final long epochOffset = StreamStats.getEpochOffset();
		// Dividing by 10000 turns 100-nanosecond units into milliseconds, e.g. 25000 becomes 2,
		// the remainder dropped, before the offset is subtracted.
		return ((ts / 10000) - epochOffset);
	}
	
    @Override
    public Object clone() {
        try {
            // Instantiates the runtime class through its no-argument constructor, so only the
            // fields listed here are copied, and body is shared with the original; any failure is
            // wrapped in ProtocolException.
            final StreamStats ti = (StreamStats) this.getClass().newInstance();
            ti.aborted = this.aborted;
            ti.label   = this.label;
            ti.kind    = this.kind;
            ti.count   = this.count;
            ti.closed  = this.closed;
            ti.retries = this.retries;
            ti.sent    = this.sent;
            ti.size    = this.size;
            ti.body    = this.body;
            ti.lastSeen   = this.lastSeen;
            ti.createdAt  = this.createdAt;
            ti.startedAt  = this.startedAt;
            ti.finishedAt = this.finishedAt;
            ti.acked      = this.acked;
            ti.offset     = this.offset;
        	return ti;
        } catch(Exception ex) {
           throw new ProtocolException(ex);	
        }
    }			
	
	private static long getEpochOffset() 
	{
		if (StreamStats.epochOffsetCache == 0) {
			// The offset is the difference between two Date values built with the deprecated year,
			// month, day constructor, minus one day in milliseconds.
			final Date epoch = new Date(1970, 0, 1);
			final Date fTime = new Date(1601, 0, 1);
			StreamStats.epochOffsetCache = (epoch.getTime() - fTime.getTime()) - (86400 * 1000);
		}
		return StreamStats.epochOffsetCache;
	}
}
