package SelveVik;

import java.util.Hashtable;

/**
 *  This class holds the formats of SSH channel requests.
 *
 */
class ChannelRequestCodec extends EnvironmentConstants {

	/**
	 * Maps request:field to a format string whose comma-separated codes list the fields up to and
	 * including that one.
	 */
	private static Hashtable formats = new Hashtable();
	
	static {
		// terminal
		HashtableUtil.put(formats, "pty-req:terminaltype",             "%s");
		// Each entry extends the previous one by one code, so a format names every field that
		// comes before it.
		HashtableUtil.put(formats, "pty-req:terminalwidthcharacters",  "%s,i");
		HashtableUtil.put(formats, "pty-req:terminalheightrows",       "%s,i,i");
		HashtableUtil.put(formats, "pty-req:terminalwidthpixels",      "%s,i,i,i");
		HashtableUtil.put(formats, "pty-req:terminalheightpixels",     "%s,i,i,i,i");
		HashtableUtil.put(formats, "pty-req:terminalmodes",            "%s,i,i,i,i,s");

		// x11
		HashtableUtil.put(formats, "x11-req:singleconnection",         "%f");
		HashtableUtil.put(formats, "x11-req:x11authprotocol",          "%f,s");
		HashtableUtil.put(formats, "x11-req:x11authcookie",            "%f,s,s");
		HashtableUtil.put(formats, "x11-req:x11screennumber",          "%f,s,s,i");

		// env
		HashtableUtil.put(formats, "env:variablename",                 "%s");
		HashtableUtil.put(formats, "env:variablevalue",                "%s,s");

		// exec
		HashtableUtil.put(formats, "exec:command",                     "%s");

		// exit-status
		HashtableUtil.put(formats, "exit-status:status",               "%i");

		// exit-signal
		HashtableUtil.put(formats, "exit-signal:signalName",           "%s");
		HashtableUtil.put(formats, "exit-signal:coreDumped",           "%s,f");
		HashtableUtil.put(formats, "exit-signal:errorMessage",         "%s,f,s");
		HashtableUtil.put(formats, "exit-signal:language",             "%s,f,s,s");

		// subsystem
		HashtableUtil.put(formats, "subsystem:subsystem",              "%s");

		// xon-xoff
		HashtableUtil.put(formats, "xon-xoff:clientcando",             "%f");

		// signal
		HashtableUtil.put(formats, "signal:signalname",                "%s");
	}
	
	/**
	 *  Converts bytes to a string.
	 *
	 *  @param bytes
	 *  @return The string.
	 */
	public static String bytesToString(byte[] bytes) {
		return StringUtil.asString(StringUtil.encodeBits(8, bytes));
	}
	
	/**
	 *  Converts a string back to bytes.
	 *
	 *  @param str
	 *  @return An array of bytes.
	 */
	public static byte[] stringToBytes(String str) {
		return StringUtil.decodeBits(8, StringUtil.asCodes(str));
	}
	
	/**
	 *  Returns a buffer holding the given byte.
	 *
	 *  @param recipient
	 *  @return The buffer.
	 */
	public static BinaryPacketBuffer toBuffer(byte recipient) {
		// Zero placeholders come before the byte.
		BinaryPacketBuffer buffer = new BinaryPacketBuffer();
		
		buffer.writeByte(0);
		buffer.putInt(0);
		buffer.writeByte(recipient);
		
		return buffer;
	}
		
}
