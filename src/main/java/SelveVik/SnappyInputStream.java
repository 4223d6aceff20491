/*
 * Decodes the Snappy framing format from a wrapped stream into an internal buffer. Each chunk has
 * a one-byte type and a three-byte little-endian length. Data chunks carry a masked CRC-32C that
 * is checked against the bytes they yield. Identifier and skippable chunks are passed over, and
 * reserved unskippable chunks raise ProtocolException. read hands bytes out from the front of the
 * buffer.
 */
package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32C;

/**
 * InputStream wrapper to decompress data using the Snappy algorithm
 */
public class SnappyInputStream extends InputStream {
	// snappy framing format constants
	static public final byte[] STREAM_IDENTIFIER = new byte[] { (byte)0xff,0x06,0x00,0x00,0x73,0x4e,0x61,0x50,0x70,0x59 };
	// maximum uncompressed data size of a single chunk in the framing format
	private static final int MAX_CHUNK_DATA = 65536;
	
	private boolean ownsStream;
	private InputStream source;
	private ByteBuilder buffer;

	@Override
	public int read() {
		// Single-byte reads are unsupported; callers must use the array form.
		throw new ProtocolException("not implemented read()");
	}

	@Override
	public int read( byte[] dest , int offset , int blocksize ) throws IOException {
		// Decodes whole chunks until enough bytes are buffered or the source reports nothing
		// available, so a call can return fewer bytes than requested, even zero.
		while ( buffer.length() < blocksize && source.available() > 0 )
			decodeChunk();
		byte[] buf = buffer.getBuffer();
		if ( blocksize >= buffer.length() ) {
			// take whole buffer
			final int l = buffer.length();
			System.arraycopy( buf , 0 , dest , offset , l );
			buffer.reset();
			return l;
		}
		System.arraycopy( buf , 0 , dest , offset , blocksize );
		// Leftover bytes move to the buffer front for the next call.
		buffer.removeRange( 0 , blocksize );
		return blocksize;
	}

	@Override
	public void close() {
		// The wrapped stream is closed only when this instance owns it.
		if ( ownsStream ) {
			try {
				source.close();
			} catch ( final IOException ex ) {
				throw new ProtocolException( ex );
			}
		}
	}

	private void decodeChunk() throws IOException {
		int type = source.read();
		final byte[] buf = new byte[3];
		readFully( buf );
		// 24-bit little-endian length; the bytes 0x10 0x00 0x00 give 16.
		final int len = ( ( (int)buf[0]&0xff      ) |
				          ( ( (int)buf[1]&0xff )<<8  ) | 
				          ( ( (int)buf[2]&0xff )<<16 ) );
		
		if ( type == 0xff ) {
			// identifier
			source.skip( len );
		} else if ( type == 0 ) {
			// compressed
			final byte crcBuf[] = new byte[4];
			readFully( crcBuf );
			final long crc = ( (long)(crcBuf[0]&0xff     ) |
					           (long)(crcBuf[1]&0xff )<<8  | 
					           (long)(crcBuf[2]&0xff )<<16 | 
					           (long)(crcBuf[3]&0xff )<<24 );
			// The length includes the four CRC bytes, so anything shorter is malformed.
			if ( len < crcBuf.length )
				throw new ProtocolException( "Snappy format error, invalid chunk length" );
			final byte[] srccmp = new byte[len-crcBuf.length];
			readFully( srccmp );
			final ByteArrayInputStream bais = new ByteArrayInputStream( srccmp );
			BlockDecompressor decoder = new BlockDecompressor(bais);
			decoder.readHeader();
			// The decoded length is read as unsigned 32-bit and capped at 65536 before the buffer
			// is allocated.
			final long uncompressedLength = decoder.getUncompressedLength()&0xffffffffL;
			if ( uncompressedLength > MAX_CHUNK_DATA )
				throw new ProtocolException( "Snappy format error, invalid uncompressed length" );
			final byte[] decompBuf = new byte[(int)uncompressedLength];
			final int blocklen = decoder.read( decompBuf );
			final CRC32C csum = new CRC32C();
			csum.update(decompBuf, 0, blocklen);
			if ( maskCrc( csum.getValue() ) != crc )
				throw new ProtocolException( "CRC failed." );
			buffer.append(decompBuf, 0, blocklen);
		} else if ( type == 1 ) {
			// uncompressed
			final byte crcBuf[] = new byte[4];
			readFully( crcBuf );
			final long crc = (long)
					crcBuf[0]&0xff     |
					(long)(crcBuf[1]&0xff )<<8  | 
					(long)(crcBuf[2]&0xff )<<16 | 
					(long)(crcBuf[3]&0xff )<<24;
			// Uncompressed payloads are capped at the same 65536 bytes.
			if ( len < crcBuf.length || len - crcBuf.length > MAX_CHUNK_DATA )
				throw new ProtocolException( "Snappy format error, invalid chunk length" );
			final byte[] srccmp = new byte[len-crcBuf.length];
			readFully( srccmp );
			final CRC32C csum = new CRC32C();
			csum.update(srccmp, 0, srccmp.length);
			if ( maskCrc( csum.getValue() ) != crc )
				throw new ProtocolException( "CRC failed." );
			buffer.append(srccmp);
		} else if ( (type >= 0x80) && (type <= 0xfe) ) {
			source.skip( len ); // skip reserved skippable chunks
		} else if ( (type >= 0x02) && (type <= 0x7f) ) {
			// reserved unskippable chunks (chunk types 0x02-0x7f)
			throw new ProtocolException( "Snappy format error, unskippable block" );
		}
	}

	/**
	 * Rotates the 32-bit CRC right by 15 bits, adds a fixed constant and keeps the low 32 bits,
	 * which is the masking the framing format uses.
	 */
	public long maskCrc(long crc) {
		crc &= 0xffffffffL;
		crc = (((crc>>15|((crc << 17)&~0))+0xa282ead8))&0xffffffffL;
		return crc;
	}

	/**
	 * Loops until the array is full; an end of stream or a zero-length read throws
	 * ProtocolException.
	 */
	private void readFully(byte[] dest) throws IOException {
		int l = dest.length;
		int pos = 0;
		while ( l > 0 ) {
			int read = source.read( dest , pos , l );
			if ( read <= 0 )
				throw new ProtocolException( "stream end" );
			pos += read;
			l -= read;
		}
	}
}
