/*
 * Holds JWE header fields as numeric algorithm ids, text buffers and an EC key state, and turns
 * them into name/value pairs in addHeaders. Algorithm ids map to names through two switch tables
 * that give an empty string for unknown ids. The apu, apv and p2s values and the EC key
 * coordinates are passed through CodecUtil.writeDeflated before they are added. reset, which the
 * constructor runs, clears or resets every field, so a fresh header has ids 0 and 0, which map to
 * RSA1_5 and A128CBC-HS256.
 */
package SelveVik;

import java.util.Vector;

class JweHeader
	extends JoseHeaderBase
{
	private int keyAlgorithm; 	// alg
	private int encAlgorithm;	// enc
	private PacketBuffer zipData = new PacketBuffer(); // zip
	private PacketBuffer partyUInfo = new PacketBuffer(); // apu
	private PacketBuffer partyVInfo = new PacketBuffer(); // apv
	private CryptoState ephemeralKey = new CryptoState(); // epk
	private ByteStringBuilder p2sSalt = new ByteStringBuilder(); // p2s

	private int p2cCount;

	private int spare;

	public JweHeader()
	{
		reset();
	}

	/**
	 * Returns the alg name for the stored key algorithm id. For example, id 7 gives ECDH-ES, and
	 * any id outside 0 to 16 gives an empty string.
	 */
	public String clearAll()
	{
		return lookupKeyAlgorithm(keyAlgorithm);
	}

	public void setKeyAlgorithm( int id )
	{
		keyAlgorithm = id;
	}

	public void setZipData( String value )
	{
		zipData.setText(value);
	}

	public String getZipData()
	{
		return zipData.getText();
	}

	public void setPartyUInfo( String value )
	{
		// Stores the text as given, unless it carries the [b64] prefix that encodeBase64Into
		// handles.
		encodeBase64Into(value, partyUInfo);
	}

	public String getPartyUInfo()
	{
		return partyUInfo.getText();
	}

	public void setPartyVInfo( String value )
	{
		encodeBase64Into(value, partyVInfo);
	}

	public String getPartyVInfo()
	{
		return partyVInfo.getText();
	}

	public void writeEphemeralKey( PacketBuffer buf )
	{
		writeEcKey(ephemeralKey, buf);
	}

	public void setEncAlgorithm( int id )
	{
		encAlgorithm = id;
	}

	public String getEncAlgorithmName()
	{
		return lookupEncAlgorithm(encAlgorithm);
	}

	@Override
	public void reset()
	{
		super.reset();
		zipData.clear();
		partyUInfo.clear();
		partyVInfo.clear(); // apv
		ephemeralKey.reset(); // epk
		p2sSalt.clear();

		p2cCount = 0;
		keyAlgorithm = 0;
		encAlgorithm = 0;
		spare = 0;
	}

	@Override
	protected void addHeaders( Vector pairs )
	{
		PacketBuffer helper = new PacketBuffer();
		// alg is added even when its name is empty, while enc just below is skipped when its
		// lookup gives an empty string.
		addHeader(pairs,"alg", clearAll(),2);

		String enc = getEncAlgorithmName();
		if (! StringUtil.isNullOrEmpty(enc) )
		{
			addHeader(pairs,"enc", enc,2);
		}

		if (zipData.length() > 0)
		{
			addHeader(pairs,"zip", zipData.getText(), 2);
		}

		// The epk JSON is added only when isReady returns false, and it is the one header added
		// with mode 0 rather than 2.
		if (!ephemeralKey.isReady())
		{
			helper.clear();
			writeEphemeralKey(helper);
			addHeader(pairs,"epk", helper.getText(), 0);
		}

		if (partyUInfo.length()>0)
		{
			helper.clear();
			// The stored bytes are passed through CodecUtil.writeDeflated before being added;
			// helper is cleared first so earlier header text does not carry over.
			CodecUtil.writeDeflated(partyUInfo.getBytes(), 0, partyUInfo.length(), helper);
			addHeader(pairs,"apu", helper.getText(), 2);
		}

		if (partyVInfo.length()>0)
		{
			helper.clear();
			CodecUtil.writeDeflated(partyVInfo.getBytes(), 0, partyVInfo.length(), helper);
			addHeader(pairs,"apv", helper.getText(), 2);
		}

		// p2c is added with mode 3 only for a positive count; the reset value of 0 leaves it out.
		if (p2cCount>0)
		{
			helper.clear();
			helper.appendInt(p2cCount);
			addHeader(pairs,"p2c", helper.getText(), 3);
		}

		if (p2sSalt.getLength()>0)
		{
			helper.clear();
			CodecUtil.writeDeflated(p2sSalt.getBytes(), 0, p2sSalt.getLength(), helper);
			addHeader(pairs,"p2s", helper.getText(), 2);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	/**
	 * Writes the EC key as a JSON object with kty, crv, x and y, plus d when isActive returns
	 * false. getCounter picks the curve: 0 gives P-256, 1 gives P-384, 2 gives P-521 and 10 gives
	 * secp256k1. Any other value throws ProtocolException 101 before anything is appended to buf.
	 */
	public static void writeEcKey( CryptoState state, PacketBuffer buf )
	{
		int ctype = state.getCounter();

		String crv;
		if ( ctype == 0 )
		{
			crv = "P-256";
		}
		else if ( ctype == 1 )
		{
			crv = "P-384";
		}
		else if ( ctype == 2 )
		{
			crv = "P-521";
		} else if (ctype == 10)
		{
			crv = "secp256k1";
		} else
		{
			throw new ProtocolException(101, "Invalid EC curve.");
		}

		JsonStreamWriter jw = new JsonStreamWriter(null, new Object());
		jw.writeStartObject();
		jw.writeNamedValue("kty","EC",2);
		jw.writeNamedValue("crv",crv,2);

		PacketBuffer helper = new PacketBuffer();

		byte[] x = state.getInputBytes();
		CodecUtil.writeDeflated(x, 0, x.length, helper);
		jw.writeNamedValue("x",helper.getText(),2);

		byte[] y = state.getOutputBytes();
		// helper is cleared before each reuse so the y text does not follow the x text.
		helper.clear();
		CodecUtil.writeDeflated(y, 0, y.length, helper);
		jw.writeNamedValue("y",helper.getText(),2);

		// optional
		if ( !state.isActive() )
		{
			byte[] d = state.getStateBytes();
			helper.clear();
			CodecUtil.writeDeflated(d, 0, d.length, helper);
			jw.writeNamedValue("d",helper.getText(),2);
		}

		jw.writeEndObject();

		buf.append(jw.getOutput());
	}

	/**
	 * Maps ids 0 to 16 to alg names in the order shown; any other id yields an empty string, which
	 * addHeaders still emits as alg.
	 */
	private static String lookupKeyAlgorithm( int value )
	{
		switch (value)
		{
			case 0:
				return "RSA1_5";
			case 1:
				return "RSA-OAEP";
			case 2:
				return "RSA-OAEP-256";
			case 3:
				return "A128KW";
			case 4:
				return "A192KW";
			case 5:
				return "A256KW";
			case 6:
				return "dir";
			case 7:
				return "ECDH-ES";
			case 8:
				return "ECDH-ES+A128KW";
			case 9:
				return "ECDH-ES+A192KW";
			case 10:
				return "ECDH-ES+A256KW";
			case 11:
				return "A128GCMKW";
			case 12:
				return "A192GCMKW";
			case 13:
				return "A256GCMKW";
			case 14:
				return "PBES2-HS256+A128KW";
			case 15:
				return "PBES2-HS384+A192KW";
			case 16:
				return "PBES2-HS512+A256KW";
			default:
				return "";
		}
	}

	/**
	 * Maps ids 0 to 5 to enc names; any other id yields an empty string, which makes addHeaders
	 * leave enc out.
	 */
	private static String lookupEncAlgorithm( int value )
	{
		switch ( value )
		{
			case 0:
				return "A128CBC-HS256";
			case 1:
				return "A192CBC-HS384";
			case 2:
				return "A256CBC-HS512";
			case 3:
				return "A128GCM";
			case 4:
				return "A192GCM";
			case 5:
				return "A256GCM";
			default:
				return "";
		}
	}

	/**
	 * Stores value as text. When it starts with [b64] or [B64], only the part after the prefix is
	 * kept and is written back through CodecUtil.writeEncodedString. For example, "[b64]abc" ends
	 * up holding the output of writeEncodedString("abc").
	 */
	private static void encodeBase64Into( String value, PacketBuffer buf )
	{
		buf.setText(value);
		// a "[b64]" prefix marks an already encoded value
		if (buf.startsWith("[b64]") || buf.startsWith("[B64]"))
		{
			PacketBuffer b64 = new PacketBuffer();
			// 5 is the length of the "[b64]" prefix being dropped.
			b64.setText(buf.substringFrom(5));
			buf.clear();
			CodecUtil.writeEncodedString(b64.getText(),buf);
		}
	}
}
