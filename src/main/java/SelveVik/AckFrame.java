/*
 * Decodes and encodes an ACK frame whose acknowledged packet numbers are held as descending [low,
 * high] pairs in ackRanges, with the largest acknowledged number at index 1. readFrom turns the
 * wire's gap and length fields into absolute pairs and writeTo turns them back. containsPacket and
 * getLargestAcked read the same array. countFittingRanges estimates how many pairs fit a 1200-byte
 * budget, and toMillis and fromMillis scale a value by a power of two.
 */
package SelveVik;

import java.util.Arrays;

class AckFrame extends QuicFrame {
  	public int ackDelay;
  	
  	/**
  	 * Flattened pairs: ackRanges[2k] is the low and ackRanges[2k+1] the high of range k, and each
  	 * range lies below the one before it.
  	 */
  	public long[] ackRanges;

  	public AckFrame() {
    	this.typeCode = 2;
  	}
  	
  	@Override
  	public boolean isValid() {
    	return false;
  	}
  	
  	@Override
  	public void readFrom(VarIntBuffer data) {
    	long largestAcked = data.readVarInt();
    	this.ackDelay = (int) data.readVarInt();
    
    	long rawRangeCount = data.readVarInt();
    	// The cap keeps 2 + 2 * count within int range for the array sizes computed below.
    	if (rawRangeCount < 0 || rawRangeCount > (Integer.MAX_VALUE - 2) / 2) {
      		throw new ProviderException("Invalid ACK range count: " + rawRangeCount);
    	}
    	int rangeCount = (int) rawRangeCount;
    	
    	int firstRange = (int) data.readVarInt();
    	// At most 17 pairs are allocated up front, so a large declared count costs memory only as
    	// ranges are actually read. After the loop the length is exactly 2 + 2 * rangeCount.
    	this.ackRanges = new long[2 + Math.min(rangeCount, 16) * 2];
    	
    	long lastLow = largestAcked - firstRange;
    	this.ackRanges[0] = lastLow;
    	this.ackRanges[1] = largestAcked;
    
    	for (int i = 1; i <= rangeCount; i++) {
      		int gap = (int) data.readVarInt();
      		int length = (int) data.readVarInt();
      		// A gap of g leaves g + 1 unacknowledged numbers between ranges. Example: largest 100
      		// with first range 5 gives [95,100]; gap 3 and length 4 then give high 95-3-2 = 90 and
      		// low 86.
      		long nextHigh = lastLow - gap - 2L;
      		long nextLow = nextHigh - length;
      		if (i * 2 + 1 >= this.ackRanges.length) {
        		long needed = 2L + rangeCount * 2L;
        		// Grows by doubling but never past the declared count; with 20 ranges the 34-slot
        		// array becomes 42 slots at i = 17.
        		this.ackRanges = Arrays.copyOf(this.ackRanges, (int) Math.min(needed, this.ackRanges.length * 2L));
      		}
      		this.ackRanges[i * 2] = nextLow;
      		this.ackRanges[i * 2 + 1] = nextHigh;
      		lastLow = nextLow;
      	} 
  	}
  	
  	@Override
  	public void writeTo(VarIntBuffer data) {
    	data.writeByte(2);
    	data.writeVarInt(this.ackRanges[1]);
    	data.writeVarInt(this.ackDelay);
    	// The count excludes the first pair, matching readFrom.
    	data.writeVarInt((this.ackRanges.length / 2 - 1));
    	data.writeVarInt((int) (this.ackRanges[1] - this.ackRanges[0]));
    	
    	for (int i = 2; i < this.ackRanges.length; i += 2) {
      		// Inverse of readFrom: pairs [95,100] and [86,90] write gap 3 and length 4.
      		long gap = this.ackRanges[i - 2] - this.ackRanges[i + 1] - 2L;
      		long length = this.ackRanges[i + 1] - this.ackRanges[i];
      		data.writeVarInt(gap);
      		data.writeVarInt(length);
      	} 
  	}
  	
  	@Override
  	public String toString() {
    	String rangeStr = "";
    	if (this.ackRanges.length > 0) {
      		for (int i = 0; i < this.ackRanges.length; i += 2) {
        		rangeStr = rangeStr + "[" + this.ackRanges[i] + "," + this.ackRanges[i + 1] + "] ";
      		} 
    	} 
    	return "ACK: (AckDelay: " + this.ackDelay + ", AckRangeCount:" + (
      		this.ackRanges.length / 2) + ", AckRanges:" + rangeStr + ")";
  	}
  	
  	public static int countFittingRanges(long[] ranges, long largestAck) {
    	int maxSize = 1200;
    	// Counts the type byte, the variable-length sizes of the largest number, of largestAck and
    	// of the first range length, plus a fixed 8. Each further range adds its gap and length
    	// sizes, and the range that would reach 1200 is not counted.
    	int estSize = 1 + 
      		VarIntBuffer.variableLengthSize(ranges[1]) + 
      		VarIntBuffer.variableLengthSize(largestAck) + 8 + 
      		VarIntBuffer.variableLengthSize((int) (ranges[1] - ranges[0]));
    	int windowCount = 1;
    
    	for (int i = 2; i < ranges.length; i += 2) {
      		long gap = ranges[i - 2] - ranges[i + 1] - 2L;
      		long length = ranges[i + 1] - ranges[i];
      		estSize += VarIntBuffer.variableLengthSize(gap) + VarIntBuffer.variableLengthSize(length);
      		if (estSize >= maxSize)
        		break; 
      		windowCount++;
      } 
    return windowCount;
  }
  
  	public long getLargestAcked() {
    	return this.ackRanges[1];
  	}
  	
  	public static long toMillis(long t, int us) {
    	// Scales by 1000 and then divides by 2^us, truncating: t = 3000 and us = 3 give 375000,
    	// and fromMillis(375000, 3) gives 3000 back.
    	return 1000L * t / (1 << us);
  	}

  	public static long fromMillis(long t, int us) {
    	return t * (1 << us) / 1000L;
  	}
  	
  	public boolean containsPacket(long rxPack) {
    	for (int i = 0; i < this.ackRanges.length; i += 2) {
      		long lower = this.ackRanges[i];
      		long upper = this.ackRanges[i + 1];
      		if (rxPack >= lower && rxPack <= upper) {
        		return true;
      		}
      		// Ranges descend, so a number above this range's high lies above every later range and
      		// cannot match.
      		if (rxPack > upper) {
        		return false;
      		}
      	} 
      	return false;
  	}
}
