package SelveVik;

//Represents an in-memory block of bytes

class ByteChunk {
	
	byte[] data;
	/**
	 * Start of the usable bytes in data; bytes before it are skipped.
	 */
	int offset = 0; //offset within data
}
