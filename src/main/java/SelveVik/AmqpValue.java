/*
 * Holds one value of the AMQP 1.0 binary type system as a type code, raw payload bytes, an
 * optional descriptor value and, for lists, maps and arrays, a vector of child values. The factory
 * methods pick a compact code for each number or text, and the typed getters turn the stored bytes
 * back, throwing ProviderException 604 when the code does not match. encode writes a header and
 * then a body, recursing into the descriptor and the children. decode reads a BinaryPacketBuffer
 * in the same order and checks each declared size against the bytes left. toJson and fromJson map
 * the same tree to and from a JSON form with type, value and descriptor members through
 * JsonStreamWriter.
 */
package SelveVik;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;
import java.util.Vector;

public class AmqpValue {
	/**
	 * Described-type descriptor. When it is set, encodeHeader writes a 0x00 byte and this value's
	 * encoding ahead of the type code, and getDescriptorCode reads it as a ulong.
	 */
	private AmqpValue descriptor = null;
	/**
	 * -1 means unset. A code above 255 is a two-byte code, which decodeHeader builds when the
	 * first byte's low nibble is 0x0f.
	 */
	private int typeCode = -1;
	/**
	 * Payload bytes without the type code or length prefix. It is null for payload-free codes such
	 * as null, true, false and the zero forms of uint and ulong.
	 */
	private byte[] data = null;
	/**
	 * Created lazily by setChild and replaced by decodeList and decodeArray. Slots may hold null,
	 * which list encoding writes as a bare 0x40.
	 */
	private Vector children = null;

	public AmqpValue(){		
	}
	
	public AmqpValue(int typeCode, byte[] data){		
		descriptor = null;
		this.typeCode = typeCode;
		this.data = data;
		children = null;
	}
	
	/**
	 * The category is the high nibble of the code, so 0xa1 gives 0xa0. For a two-byte code the top
	 * nibble of the 16-bit value is shifted down by 8, so 0xa105 would also give 0xa0.
	 */
	public int getCategory(){
		if(typeCode > 255 )
			return (typeCode & 0x0000f000) >> 8;
		return typeCode & 0xf0;
	}
	
	public boolean isArray(){
		return getCategory() == 0xe0 || getCategory() == 0xf0;
	}
	
	/**
	 * Maps 0xc1 and 0xd1 share the list categories, so isList is also true for them, while isMap
	 * checks the two exact codes.
	 */
	public boolean isList(){
		return getCategory() == 0xc0 || getCategory() == 0xd0;
	}
	
	public boolean isMap(){
		return typeCode == 0xc1 || typeCode == 0xd1;
	}
	
	public int getChildCount(){
		return children == null ? 0 : children.size();
	}
	
	public int getTypeCode(){
		return typeCode;
	}
	
	public byte[] getData(){
		return data;
	}
	
	public AmqpValue getDescriptor(){
		return descriptor;
	}
	
	/**
	 * An index at or past the end gives null, but a negative index is not checked and goes on to
	 * Vector.get.
	 */
	public AmqpValue getChild(int idx){
	    if (children == null || idx >= children.size())
	        return null;
		return (AmqpValue)children.get(idx);
	}

	/**
	 * True only when the slot exists, holds a value and that value is not the 0x40 null.
	 */
	public boolean hasValue(int idx){
	    return getChild(idx) == null ? false : !getChild(idx).isNull();
	}
	
	/**
	 * The size comes from a full encode of the subtree, so every call costs a complete
	 * serialization, and for a list it may rewrite typeCode just as encode does.
	 */
	public long getSize(){
		return encode().length;
	}
	
	public void reset(){
		descriptor = null;
		typeCode = -1;
		data = null;
		children = null;
	}
	
	/**
	 * Pads the vector with nulls up to idx. For example, setChild(v, 3) on an empty value leaves
	 * four slots with three nulls in front of v.
	 */
	public void setChild(AmqpValue value, int idx){
		if(children == null)
			children = new Vector();
		while(children.size() <= idx)
			children.add(null);
		children.setElementAt(value, idx);
	}
	
	public void setDescriptor(AmqpValue fd){
		descriptor = fd;
	}
	
	public void setTypeCode(int code){
		typeCode = code;
	}
	
	public void setData(byte[] d){
		data = d;
	}
	
	public boolean isNull(){
		return typeCode == 0x40;
	}

	public boolean isBoolean(){
		return typeCode == 0x41 || typeCode == 0x42 || typeCode == 0x56;
	}
	/**
	 * 0x41 and 0x42 carry the value in the code itself. 0x56 carries one byte, and only 1 counts
	 * as true.
	 */
	public boolean getBoolean(){
		if(typeCode == 0x41)
			return true;
		if(typeCode == 0x42)
			return false;
		if(typeCode == 0x56)
			return data[0] == 1;

		throw new ProviderException(604, "Cannot convert to boolean.");
	}

	public boolean isUByte(){
		return typeCode == 0x50;
	}
	public int getUByte(){
		if(typeCode == 0x50)
			return data[0] & 0xff;
		throw new ProviderException(604, "Cannot convert to ubyte.");
	}

	public boolean isUShort(){
		return typeCode == 0x60;
	}
	public int getUShort(){
		// Reads two bytes through StringUtil.bytesToInt and masks the result to 0..65535.
		if(typeCode == 0x60)
			return StringUtil.bytesToInt(data, 0, 2) & 0xffff;
		throw new ProviderException(604, "Cannot convert to ushort.");
	}
	
	public boolean isUInt(){
		return typeCode == 0x43 || typeCode == 0x52 || typeCode == 0x70;
	}
	/**
	 * 0x43 is the zero form with no payload, 0x52 holds one unsigned byte and 0x70 holds four
	 * bytes. The 0xFFFFFFFF mask keeps ff ff ff ff as 4294967295 instead of -1.
	 */
	public long getUInt(){
		if(typeCode == 0x43)
			return 0;
		if(typeCode == 0x52)
			return data[0] & 0xffL;
		if(typeCode == 0x70)
			return StringUtil.bytesToInt(data, 0, 4) & 0xFFFFFFFFl;

		throw new ProviderException(604, "Cannot convert to uint.");
	}
	
	public boolean isULong(){
		return typeCode == 0x44 || typeCode == 0x53 || typeCode == 0x80;
	}
	/**
	 * The eight-byte form is returned as a Java long, so a value above Long.MAX_VALUE comes back
	 * negative.
	 */
	public long getULong(){
		if(typeCode == 0x44)
			return 0;
		if(typeCode == 0x53)
			return data[0] & 0xffL;
		if(typeCode == 0x80)
            return StringUtil.bytesToLong(data, 0, 8);
		
		throw new ProviderException(604, "Cannot convert to ulong.");
	}

	public boolean isByte(){
		return typeCode == 0x51;
	}
	public byte getByte(){
		if(typeCode == 0x51)
			return data[0];
		throw new ProviderException(604, "Cannot convert to byte.");
	}
	
	public boolean isShort(){
		return typeCode == 0x61;
	}
	public short getShort(){
		if(typeCode == 0x61)
			return (short)StringUtil.bytesToInt(data, 0, 2);
		throw new ProviderException(604, "Cannot convert to short.");
	}

	public boolean isInt(){
		return typeCode == 0x54 || typeCode == 0x71;
	}
	/**
	 * The one-byte 0x54 form is sign-extended, so the byte 0xff gives -1.
	 */
	public int getInt(){
		if(typeCode == 0x54)
			return (int)data[0];
		if(typeCode == 0x71)
			return StringUtil.bytesToInt(data, 0, 4);
		throw new ProviderException(604, "Cannot convert to int.");
	}

	public boolean isLong(){
		return typeCode == 0x55 || typeCode == 0x81;
	}

	public long getLong(){
		if(typeCode == 0x55)
			return data[0];
		if(typeCode == 0x81)
			return StringUtil.bytesToLong(data, 0, 8);
		
		throw new ProviderException(604, "Cannot convert to long.");
	}
	
	public float getFloat(){
		if(typeCode == 0x72)
			return bytesToFloat(data);
		throw new ProviderException(604, "Cannot convert to float.");
	}

	public double getDouble(){
		if(typeCode == 0x82)
			return bytesToDouble(data);
		throw new ProviderException(604, "Cannot convert to double.");
	}

	/**
	 * The payload must be 4, 8 or 16 bytes, matching codes 0x74, 0x84 and 0x94, and it is returned
	 * as stored, with no conversion.
	 */
	public byte[] getDecimal(){
		if (!(data.length == 4 || data.length == 8 || data.length == 16))
				throw new ProviderException(604, "Cannot convert to decimal.");

		if((typeCode == 0x74 || typeCode == 0x84 || typeCode == 0x94))
			return data;

		throw new ProviderException(604, "Cannot convert to decimal.");
	}

	public char getChar(){
		// The payload is decoded as UTF-32BE, and only the first UTF-16 char of the result is
		// returned.
		if(typeCode == 0x73)
			return bytesToChar(data);
		throw new ProviderException(604, "Cannot convert to char.");
	}
	
	/**
	 * Returns the payload in StringUtil.encodeBytes text form, which is the same form readJson
	 * decodes back for uuid.
	 */
	public String getUuid(){
		if(typeCode == 0x98)
			return StringUtil.encodeBytes(data);
		throw new ProviderException(604, "Cannot convert to UUID.");
	}

	public byte[] getBinary(){
		if(typeCode == 0xa0 || typeCode == 0xb0)
			return data;
		throw new ProviderException(604, "Cannot convert to binary.");
	}
	
	public boolean isString(){
		return typeCode == 0xa1 || typeCode == 0xb1;
	}

	public String getString(){
		if(typeCode == 0xa1 || typeCode == 0xb1)
			return StringUtil.bytesToString(data);
		throw new ProviderException(604, "Cannot convert to string.");
	}
	
	public boolean isSymbol(){
		return typeCode == 0xa3 || typeCode == 0xb3;
	}

	public String getSymbol(){
		if(typeCode == 0xa3 || typeCode == 0xb3)
			return StringUtil.bytesToString(data);
		throw new ProviderException(604, "Cannot convert to symbol.");
	}
	
	/**
	 * A single symbol becomes a one-element array. An array is read child by child, and any child
	 * that is not a symbol makes getSymbol throw.
	 */
	public String[] getSymbols(){
		if(isNull())
			return null;
		if(!isArray())
			return new String[]{getSymbol()};
		String ret[] = new String[getChildCount()];
		for(int i=0; i<getChildCount(); i++)
			ret[i] = getChild(i).getSymbol();
		return ret;
	}

	/**
	 * Needs a list-category value with an even child count. Children are read as alternating key,
	 * value pairs, both as symbols, so four children give two entries.
	 */
	public Hashtable getMap(){
		if(isNull())
			return null;
		
		if (!isList() || getChildCount() % 2 != 0)
			throw new ProviderException(604, "Parse Map Failed.");
		
		Hashtable ret = new Hashtable();
		for(int i=0; i<getChildCount(); i += 2){
			HashtableUtil.put(ret, getChild(i).getSymbol(), getChild(i+1).getSymbol());
		}
		return ret;
	}

    public boolean isTimestamp(){
        return typeCode == 0x83;
    }
    public long getTimestamp(){
        if(typeCode == 0x83)
            return StringUtil.bytesToLong(data, 0, 8);
        throw new ProviderException(604, "Cannot convert to timestamp.");
    }

	/**
	 * Returns 0 when there is no descriptor. A descriptor that is not a ulong makes getULong throw
	 * 604.
	 */
	public long getDescriptorCode(){
		if(descriptor != null)
			return descriptor.getULong();
		return 0;
	}

	public static AmqpValue ofBoolean(boolean value){
		return new AmqpValue(value ? 0x41 : 0x42, null);
	}

	public static AmqpValue ofUByte(int value){
		return new AmqpValue(0x50, new byte[]{ (byte)(value & 0x000000ff) });
	}

	public static AmqpValue ofUShort(int value){
		return new AmqpValue(0x60, toBytes(value & 0x0000FFFF, 2));
	}

	/**
	 * Zero uses 0x43 with no payload, and 1 to 255 use 0x52 with one byte. Everything else uses
	 * 0x70 with four bytes, so 300 becomes 0x70 and negative inputs also take the four-byte form.
	 */
	public static AmqpValue ofUInt(long value){
		if(value == 0)
			return new AmqpValue(0x43, null);
		if( value <= 255 && value > 0)
			return new AmqpValue(0x52, new byte[]{ (byte)(value & 0x00000000000000FFl) });
		return new AmqpValue(0x70, toBytes(value & ~0L, 4));
	}

	public static AmqpValue ofULong(long value){
		if(value == 0)
			return new AmqpValue(0x44, null);
		if( value <= 255 && value > 0)
			return new AmqpValue(0x53, new byte[]{ (byte)(value & 0x00000000000000FFl) });
		return new AmqpValue(0x80, toBytes(value, 8));
	}

	/**
	 * Only values from -126 to 127 use the one-byte 0x54 form. Any other value, -127 and -128
	 * included, uses four-byte 0x71; ofLong applies the same range to 0x55 and 0x81.
	 */
	public static AmqpValue ofInt(int value){
		if(value > -127 && value < 128)
			return new AmqpValue(0x54, new byte[]{ (byte)value });
		return new AmqpValue(0x71, toBytes(value, 4));		
	}

	public static AmqpValue ofLong(long value){
		if(value > -127 && value < 128)
			return new AmqpValue(0x55, new byte[]{ (byte)value });
		return new AmqpValue(0x81, toBytes(value, 8));
	}
	
	/**
	 * A payload shorter than 255 bytes gets 0xa0 with a one-byte length, and anything else gets
	 * 0xb0. A payload of exactly 255 bytes therefore uses 0xb0.
	 */
	public static AmqpValue ofBinary(byte[] bytes){
		if (bytes.length < 255)
			return new AmqpValue(0xa0, bytes);
		return new AmqpValue(0xb0, bytes);
	}
	
	public static AmqpValue ofString(String str){
		byte[] bytes = StringUtil.stringToBytes(str);
		if (bytes.length < 255)
			return new AmqpValue(0xa1, bytes);
		return new AmqpValue(0xb1, bytes);
	}
	
	/**
	 * The size test counts the characters of the string, whereas ofString tests the encoded byte
	 * count.
	 */
	public static AmqpValue ofSymbol(String str){
		if (str.length() < 255)
			return new AmqpValue(0xa3, StringUtil.symbolToBytes(str));
		return new AmqpValue(0xb3, StringUtil.symbolToBytes(str));
	}
	
	/**
	 * These or* helpers read only their argument, not this instance. A missing or 0x40 value
	 * yields the default, and otherwise the typed getter runs and may throw 604. orLong reads a
	 * uint and orInt reads a ushort.
	 */
	public String orString(AmqpValue value, String defaultText){
		return value == null || value.getTypeCode() == 0x40 ? defaultText : value.getString();
	}	
	public long orLong(AmqpValue value, long defaultText){
		return value == null || value.getTypeCode() == 0x40 ? defaultText : value.getUInt();
	}	
	public int orInt(AmqpValue value, int defaultText){
		return value == null || value.getTypeCode() == 0x40 ? defaultText : value.getUShort();
	}	
	
	public String[] orSymbols(AmqpValue value){
		return value == null || value.getTypeCode() == 0x40 ? null : value.getSymbols(); 
	}
	
	public Hashtable orMap(AmqpValue value){
		return value == null || value.getTypeCode() == 0x40 ? null : value.getMap();
	}
	
	public boolean orBoolean(AmqpValue value, boolean defaultText){
		return value == null || value.getTypeCode() == 0x40 ? defaultText : value.getBoolean();
	}	
	public int orUByte(AmqpValue value){
		return value == null || value.getTypeCode() == 0x40 ? 0 : value.getUByte();
	}
	public long orULong(AmqpValue value, long defaultText){
		return value == null || value.getTypeCode() == 0x40 ? defaultText : value.getULong();
	}	
	public String orSymbol(AmqpValue value, String defaultText){
		return value == null || value.getTypeCode() == 0x40 ? defaultText : value.getSymbol();
	}
	
	public AmqpValue copy(){
		AmqpValue ret = new AmqpValue();
		ret.copyFrom(this);
		return ret;
	}
	
	/**
	 * The data array is shared by reference. The descriptor and each child are copied recursively,
	 * and null child slots stay null. A descriptor or extra children already on this value are
	 * kept when src has none, so copy() starts from an empty value.
	 */
	public void copyFrom(AmqpValue src)
	{
		setData(src.getData());
		setTypeCode(src.getTypeCode());
		if ( src.getDescriptor() != null )
		{
			setDescriptor( new AmqpValue());
			getDescriptor().copyFrom(src.getDescriptor());
		}
		for(int i = 0 ; i < src.getChildCount() ; i++)	{
			AmqpValue child = new AmqpValue();
			if(src.getChild(i) == null)
				child = null;
			else
				child.copyFrom(src.getChild(i));
			setChild(child, i);
		}
	}

	/**
	 * Unlike getMap, this needs an exact map code and returns an empty table for a null or non-map
	 * value. Keys that are neither string nor symbol are skipped. Values are turned into text,
	 * with 0x40 giving "(null)" and types without a branch giving "unsupported type(n)", where n
	 * is the decimal code.
	 */
	public static Hashtable toMap(AmqpValue value){
		if(value == null || value.isNull())
			return new Hashtable();
	
		if(!value.isMap())
			return new Hashtable();
		
		Hashtable ret = new Hashtable();
		for(int i = 0; i < value.getChildCount(); i+= 2){
			AmqpValue key = value.getChild(i);
			AmqpValue val = value.getChild(i + 1);
			
			String skey;
			String sval;
			
			if(key.isString())
				skey = key.getString();
			else if(key.isSymbol())
				skey = key.getSymbol();
			else
				continue;
			
			if(val.isNull())
				sval = "(null)";
			else if(val.isBoolean())
				sval = "" + val.getBoolean();
			else if(val.isUByte())
				sval = "" + val.getUByte();
			else if(val.isUShort())
				sval = "" + val.getUShort();
			else if(val.isUInt())
				sval = "" + val.getUInt();
			else if(val.isULong())
				sval = "" + val.getULong();
			else if(val.isByte())
				sval = "" + val.getByte();
			else if(val.isShort())
				sval = "" + val.getShort();
			else if(val.isInt())
				sval = "" + val.getInt();
			else if(val.isLong())
				sval = "" + val.getLong();
			else if(val.isTimestamp())
				sval = "" + val.getTimestamp();
			else if(val.isSymbol())
				sval = val.getSymbol();
			else if(val.isString())
				sval = val.getString();
			else
				sval = "unsupported type(" + val.getTypeCode() + ")";
			
			HashtableUtil.put(ret, skey, sval);
		}
		return ret;
	}

	public byte[] encode(){
		BinaryPacketBuffer buffer = new BinaryPacketBuffer();
		// Values other than 0xc0 and 0xd0, maps and arrays included, write the header and then the
		// encodeBody bytes. The body is null for the 0x40 category, where the header alone is the
		// encoding.
		if(typeCode != 0xc0 && typeCode != 0xd0){
			buffer.writeBytes(encodeHeader());
			byte[] body = encodeBody();
			if(body != null)
				buffer.writeBytes(body);
		}else{
			byte[] body = encodeChildren();
			// The children are encoded first so the short or long form can be chosen, and typeCode
			// is overwritten to match. The short form needs a body under 255 bytes and at most 255
			// children; its size byte counts the count byte, so a 10-byte body gives size 11. The
			// long form adds 4 for the four-byte count.
			typeCode = (body.length < 255 && getChildCount() <= 255 ? 0xc0 : 0xd0);
			buffer.writeBytes(encodeHeader());
			if (body.length < 255 && getChildCount() <= 255){
				buffer.writeByte(body.length + 1);
				buffer.writeByte(getChildCount());
			}else{
				buffer.writeInt(body.length + 4);
				buffer.writeInt(getChildCount());
			}
			buffer.writeBytes(body);
		}
		return buffer.toByteArray();	
	}

	// In compact mode null, boolean and string values carry no type name.
	private String getTypeName(boolean compact){
		if(!compact || !(typeCode == 0x40 || typeCode == 0x56 || typeCode == 0x42 || typeCode == 0x41 || typeCode == 0xb1 || typeCode == 0xa1)){
			switch(typeCode){
			case 0x40:
				return "null";
			case 0x41:
			case 0x42:
			case 0x56:
				return "boolean";
			case 0x50:
				return "ubyte";
			case 0x51:
				return "byte";
			case 0x60:
				return "ushort";
			case 0x61:
				return "short";
			case 0x43:
			case 0x52:
			case 0x70:
				return "uint";
			case 0x54:
			case 0x71:
				return "int";
			case 0x72:
				return "float";
			case 0x73:
				return "char";
			case 0x44:
			case 0x53:
			case 0x80:
				return "ulong";
			case 0x55:
			case 0x81:
				return "long";
			case 0x82:
				return "double";
			case 0x74:
			case 0x84:
			case 0x94:
				return "decimal";
			case 0xa0:
			case 0xb0:
				return "binary";
			case 0xa3:
			case 0xb3:
				return "symbol";
			case 0xa1:
			case 0xb1:
				return "string";
			case 0x98:
				return "uuid";
			case 0x45:
			case 0xc0:
			case 0xd0:
				return "list";
			case 0xc1:
			case 0xd1:
				return "map";
			case 0xe0:
			case 0xf0:
				return "array";
			case 0x83:
				return "timestamp";
			}	
		}
		return "";
	}

	/**
	 * valueType[0] receives a kind number chosen in each case and passed to the writer by
	 * writeJson: 5 for null, 4 for boolean, 3 for numbers, 2 for text and 1 for compound values.
	 * Decimal, binary and uuid payloads are written as StringUtil.encodeBytes text.
	 */
	private String getValueText(boolean compact, int[] valueType){
		switch(typeCode){
		case 0x40:
			valueType[0] = 5;
			return "null";
		case 0x41:
		case 0x42:
		case 0x56:
			valueType[0] = 4;
			return getBoolean() + "";
		case 0x50:
			valueType[0] = 3;
			return getUByte() + "";
		case 0x51:
			valueType[0] = 3;
			return getByte() + "";
		case 0x60:
			valueType[0] = 3;
			return getUShort() + "";
		case 0x61:
			valueType[0] = 3;
			return getShort() + "";
		case 0x43:
		case 0x52:
		case 0x70:
			valueType[0] = 3;
			return getUInt() + "";
		case 0x54:
		case 0x71:
			valueType[0] = 3;
			return getInt() + "";
		case 0x72:
			valueType[0] = 3;
			return getFloat() + "";
		case 0x73:
			valueType[0] = 2;
			return getChar() + "";
		case 0x44:
		case 0x53:
		case 0x80:
			valueType[0] = 3;
			return getULong() + "";
		case 0x55:
		case 0x81:
			valueType[0] = 3;
			return getLong() + "";
		case 0x83:
			valueType[0] = 3;
			return getTimestamp() + "";
		case 0x82:
			valueType[0] = 3;
			return getDouble() + "";
		case 0x74:
		case 0x84:
		case 0x94:
			valueType[0] = 2;
			return StringUtil.encodeBytes(getDecimal());
		case 0xa0:
		case 0xb0:
			valueType[0] = 2;
			return StringUtil.encodeBytes(getBinary());
		case 0xa3:
		case 0xb3:
			valueType[0] = 2;
			return getSymbol();
		case 0xa1:
		case 0xb1:
			valueType[0] = 2;
			return getString();
		case 0x98:
			valueType[0] = 2;
			return getUuid();
		case 0x45:
		case 0xc0:
		case 0xd0:
		case 0xe0:
		case 0xf0:
		case 0xc1:
		case 0xd1:
			valueType[0] = 1;
			// Each child's own toJson text becomes one element of a JSON array, and a null slot is
			// written as kind 5.
			JsonStreamWriter writer = new JsonStreamWriter(null, new Object());
			writer.writeStartArray();
			for(int i = 0; i < getChildCount(); i++){
				if(getChild(i) == null)
					writer.writeValue(null, 5);
				else
					writer.writeString(getChild(i).toJson(compact));
			}
			writer.writeEndArray();
			return writer.getOutput();
		}	
		return "";
	}
	
	/**
	 * When there is a type name, the value is wrapped as an object with type and value members. In
	 * compact mode, null, booleans and strings have no name and are written bare. When a
	 * descriptor exists, toJson has already opened the enclosing object, so only the members are
	 * written here.
	 */
	private void writeJson(JsonStreamWriter writer, boolean compact){
		String typeName = getTypeName(compact);
		int[] valueType = new int[1];
		String value = getValueText(compact, valueType);

		if(descriptor == null &&!StringUtil.isEmpty(typeName))
			writer.writeStartObject();
		
		if(StringUtil.isEmpty(typeName)){
			if(descriptor == null)
				writer.writeValue(value, valueType[0]);
			else
				writer.writeNamedValue("value", value, valueType[0]);
		}else{
			writer.writeNamedValue("type", typeName, 2);
			writer.writeNamedValue("value", value, valueType[0]);
		}

		if(descriptor == null &&!StringUtil.isEmpty(typeName))
			writer.writeEndObject();
	}
	
	/**
	 * With a descriptor, the result is one object that holds the descriptor's JSON under
	 * "descriptor" followed by this value's type and value members.
	 */
	public String toJson(boolean compact){
		JsonStreamWriter writer = new JsonStreamWriter(null, new Object());
		if(descriptor == null){
			writeJson(writer, compact);
		}

		if(descriptor != null){
			writer.writeStartObject();
			writer.writeProperty("descriptor");
			writer.writeValue(descriptor.toJson(compact), 6);			
			writeJson(writer, compact);
			writer.writeEndObject();
		}

		return writer.getOutput();
	}
	
	/**
	 * Parses the text, then reads the descriptor first when /json/descriptor is present, recursing
	 * on its JSON text, and then reads the value itself into this instance.
	 */
	public void fromJson(String jsonString){
		JsonStreamWriter writer = new JsonStreamWriter(null, new Object());
		writer.getConfigValueByName("ShowXTextForComplexElement=true");
		writer.setCacheContent(true);
		writer.setPrefix(jsonString);
		writer.processInput();
		
		if(!hasDescriptor(writer))
			readJson(writer);

		if(hasDescriptor(writer)){
			descriptor = new AmqpValue();
			descriptor.fromJson(readJsonValue(writer, "/json/descriptor"));
			readJson(writer);
		}
	}
	
	private void readJson(JsonStreamWriter writer){
		// Typed form: /json/type selects the code and /json/value gives the text. Compound types
		// create one child per entry of the writer's name stack, recursing on /json/value/[i] with
		// 1-based indexes.
		if (writer.checkPath("/json/type")) {
			writer.setRecordStart("/json/type");
			String type = getLastXml(writer.getLastXml());
			writer.setRecordStart("/json/value");
			if(type.equals("list") || type.equals("map") || type.equals("array")){
				Vector children = writer.getNameStack();
				for(int i = 0; i < children.size(); i++) {
					AmqpValue child = new AmqpValue();
					child.fromJson(readJsonValue(writer, "/json/value/[" + (i + 1) + "]"));
					setChild(child, i);
				}
				// Like encode, this chooses short or long codes from the encoded children, but it
				// tests for fewer than 255 children where encode allows up to 255.
				boolean shortForm = getChildCount() < 255 && encodeChildren().length < 255;
				if(type.equals("list"))
				    typeCode = shortForm ? 0xc0 : 0xd0;
				if(type.equals("map"))
                    typeCode = shortForm ? 0xc1 : 0xd1;
				if(type.equals("array"))
                    typeCode = shortForm ? 0xe0 : 0xf0;
			}
			else{
				String value = getLastXml(writer.getLastXml());
				// Byte and short values are masked to their width. For uint, int, ulong and long,
				// the of* factories choose the compact code, as they would when building a value
				// directly.
				if ("ubyte".equals(type)) {
					typeCode = 0x50;
					data = new byte[] { (byte) (StringUtil.parseInt(value) & 0x000000FF) };
				}
				else if ("byte".equals(type)) {
					typeCode = 0x51;
					data = new byte[] { (byte) (StringUtil.parseInt(value) & 0x000000FF) };
				}
				else if ("ushort".equals(type)) {
					typeCode = 0x60;
					data = toBytes(StringUtil.parseInt(value) & 0x0000FFFF, 2);
				}
				else if ("short".equals(type)) {
					typeCode = 0x61;
					data = toBytes(StringUtil.parseInt(value) & 0x0000FFFF, 2);
				}
				else if ("uint".equals(type))
					copyFrom(ofUInt(Long.parseLong(value)));
				else if ("int".equals(type))
					copyFrom(ofInt((int)Long.parseLong(value)));
				else if ("ulong".equals(type))
					copyFrom(ofULong(Long.parseLong(value)));
				else if ("long".equals(type))
					copyFrom(ofLong(Long.parseLong(value)));
				else if ("timestamp".equals(type)) {
					// Timestamps always take the eight-byte 0x83 form.
					long value2 = Long.parseLong(value);
					typeCode = 0x83;
					data = toBytes(value2, 8);
				}
				else if ("binary".equals(type)) {
					// As in ofBinary, a decoded length under 255 gives 0xA0 and anything else
					// gives 0xB0; symbol and string follow the same rule.
					data = StringUtil.decodeBytes(value);
					typeCode = (data.length < 255 ? 0xA0 : 0xB0);
				}
				else if ("symbol".equals(type)) {
					data = StringUtil.symbolToBytes(value);
					typeCode = (data.length < 255 ? 0xA3 : 0xB3);
				}
				else if ("null".equals(type)) {
					data = null;
					typeCode = 0x40;
				}
				else if ("boolean".equals(type)){
					data = null;
					typeCode = (value.equals("true") ? 0x41 : 0x42);
				}
				else if ("string".equals(type)) {
					data = StringUtil.stringToBytes(value);
					typeCode = (data.length < 255 ? 0xA1 : 0xB1);
				}
				else if ("float".equals(type)) {
					data = floatBytes(Float.parseFloat(value));
					typeCode = 0x72;
				}
				else if ("double".equals(type)) {
					data = doubleBytes(Double.parseDouble(value));
					typeCode = 0x82;
				}
				else if ("decimal".equals(type)) {
					// A decoded length other than 4, 8 or 16 leaves typeCode as it was.
					data = StringUtil.decodeBytes(value);
					if (data.length == 4)
						typeCode = 0x74;
					else if (data.length == 8)
						typeCode = 0x84;
					else if (data.length == 16)
						typeCode = 0x94;
				}
				else if ("char".equals(type)) {
					// Only the first character of the text is kept.
					data = charBytes(value.charAt(0));
					typeCode = 0x73;
				}
				else if ("uuid".equals(type)) {
					data = StringUtil.decodeBytes(value);
					typeCode = 0x98;
				}
				else
					throw new ProviderException(202, "Unsupported json type.");				
			}
		}else{
			// Bare form: nesting levels 5, 4 and 2 select null, boolean and string, the three
			// types compact mode writes without a type name. Any other level throws 202.
			if (writer.checkPath("/json/value"))
				writer.setRecordStart("/json/value");
			else
				writer.setRecordStart("/");
			int ll = writer.getNestingLevel();
			if(ll == 5)
				typeCode = 0x40;
			else if(ll == 4){
				typeCode = (writer.getLastXml().equals("true") ? 0x41 : 0x42);
			}else if(ll == 2){
				data = StringUtil.stringToBytes(getLastXml(writer.getLastXml()));
				typeCode = (data.length < 255 ? 0xA1 : 0xB1);
			}else
				throw new ProviderException(202, "Unsupported json type.");				
		}
	}
	
	private boolean hasDescriptor(JsonStreamWriter writer){
		return writer.checkPath("/json/descriptor");
	}
	
	private String readJsonValue(JsonStreamWriter writer, String path){
		writer.setRecordStart(path);
		return writer.getLastXml();
	}
	
	/**
	 * Removes the surrounding double quotes and undoes JSON escapes, so "a\nb" becomes a, a
	 * newline, then b. Text not wrapped in quotes is returned unchanged, and a bare pair of quotes
	 * gives an empty string.
	 */
	private String getLastXml(String content){
		int start = 0;
		int end = content.length();
		if (start < end && content.charAt(start) == '"' && content.charAt(end - 1) == '"') {
			start++;
			end--;
			if (end - start < 1)
				return "";
			int i = content.indexOf('\\',start);
			if (i < 0)
				return StringUtil.substring(content,start, end);
			StringBuffer b = new StringBuffer();
			while (i >= 0) {
				if (start < i)
					b.append(StringUtil.substring(content,start, i));
				start = i + 1;
				// A backslash that is the last character inside the quotes is kept as a literal
				// backslash.
				if (start >= end) {
					b.append('\\');
					break;
				}
				char c = content.charAt(start);
				switch (c) {
					case '"':
					case '/':
					case '\\':
						b.append(c);
						break;
					case 'b':
						b.append('\b');
						break;
					case 'f':
						b.append('\f');
						break;
					case 'n':
						b.append('\n');
						break;
					case 'r':
						b.append('\r');
						break;
					case 't':
						b.append('\t');
						break;
					case 'u':
						i = start;
						if (start + 4 < end) {
							byte[] reader = new byte[2];
							reader[0] = (byte) (Integer.parseInt(StringUtil.substring(content,i + 1, i + 3), 16) & 0xFF);
							reader[1] = (byte) (Integer.parseInt(StringUtil.substring(content,i + 3, i + 5), 16) & 0xFF);
							b.append((char) ((reader[0] & 0xFF) << 8 | (reader[1] & 0xFF)));
							start += 4;
							break;
						}
						// a truncated \\u escape is kept as written
					default:
						b.append('\\');
						b.append(c);
						break;
				}
				// Moves past the escaped character before searching for the next backslash.
				start++;
				i = content.indexOf('\\',start);
			}
			if (start < end)
				b.append(StringUtil.substring(content,start, end));
			return b.toString();
		}
		return content;
	}
	
	/**
	 * The header must be read first, because decodeBody chooses its layout from the typeCode that
	 * decodeHeader sets.
	 */
	public void decode(BinaryPacketBuffer buffer){
		decodeHeader(buffer);
		decodeBody(buffer);
	}

	private void decodeHeader(BinaryPacketBuffer buffer){
		int code = buffer.readByte() & 0xff;
		// A 0x00 byte introduces a descriptor, which is decoded recursively before the real type
		// code byte is read.
		if(code == 0x00){
			descriptor = new AmqpValue();
			descriptor.decode(buffer);
			code = buffer.readByte() & 0xff;
		}
		// A low nibble of 0x0f means a second code byte follows, so the bytes 0x0f 0x03 give
		// typeCode 0x0f03.
		typeCode = ((code & 0x0f) == 0x0f) ? (code << 8) + (buffer.readByte() & 0xff) : code;
	}
	
	private void decodeBody(BinaryPacketBuffer buffer){
		int cat = getCategory();
		// Categories 0x40 through 0xb0 are scalars, and maps fall into the list categories, so
		// they are decoded as lists.
		if(cat >= 0x40 && cat <= 0xb0)
			decodeScalar(buffer);
		else if(cat == 0xc0 || cat == 0xd0)
			decodeList(buffer);
		else if(cat == 0xe0 || cat == 0xf0)
			decodeArray(buffer);
		else
			throw new ProviderException(604, "Malformed data");
	}
	
	private void decodeList(BinaryPacketBuffer buffer){
		int cat = getCategory();
		int size;
		int count;
		children = new Vector();

		// The size counts from just after the size field, so the count field is subtracted: 1 byte
		// in the 0xc0 form and 4 in the 0xd0 form.
		if(cat == 0xc0){
			size = buffer.readByte() & 0xff;
			count = buffer.readByte() & 0xff;
			size -= 1;
		}else if(cat == 0xd0){
			size = buffer.readInt();
			count = buffer.readInt();
			size -= 4;
		}else
			throw new ProviderException(604, "Malformed data.");

		// The remaining size must fit in the buffer, and count may not exceed it, since each child
		// takes at least one byte.
		checkLength(buffer, size);
		if(count > size)
			throw new ProviderException(604, "Malformed data.");

		int position = buffer.getPosition();
		for(int i=0; i<count; i++){
			AmqpValue value = new AmqpValue();
			value.decode(buffer);
			children.add(value);
		}
		
        // The children must use exactly size bytes. Fewer or more consumed bytes reject the list.
        if(buffer.getPosition() - position != size)
            throw new ProviderException(604, "Malformed data.");
        
	}
	
	private void decodeScalar(BinaryPacketBuffer buffer){
		// Widths follow the category: 0x40 has no payload, 0x50 one byte, 0x60 two, 0x70 four,
		// 0x80 eight and 0x90 sixteen. So 0x52 reads one byte and 0x56 reads one byte. 0xa0 and
		// 0xb0 read a one-byte or four-byte length first.
		switch(getCategory()){
		case 0x40:
			data = null;
			break;
		case 0x50:
			data = buffer.readBytes(1);
			break;
		case 0x60:
			data = buffer.readBytes(2);
			break;
		case 0x70:
			data = buffer.readBytes(4);
			break;
		case 0x80:
			data = buffer.readBytes(8);
			break;
		case 0x90:
			data = buffer.readBytes(16);
			break;
		case 0xa0: {
			int length = buffer.readByte() & 0xff;
			checkLength(buffer, length);
			data = buffer.readBytes(length);
			break;
		}
		case 0xb0: {
			int length = buffer.readInt();
			checkLength(buffer, length);
			data = buffer.readBytes(length);
			break;
		}
		default:
			throw new ProviderException(604, "Malformed data.");
		}
	}
	
	private void decodeArray(BinaryPacketBuffer buffer){
		int cat = getCategory();
		int size;
		int count;
		children = new Vector();
		
		if(cat == 0xe0){
			size = buffer.readByte() & 0xff;
			count = buffer.readByte() & 0xff;
			size -= 1;
		}else if(cat == 0xf0){
			size = buffer.readInt();
			count = buffer.readInt();
			size -= 4;
		}else
            throw new ProviderException(604, "Malformed data.");
		checkLength(buffer, size);
		if(count < 0)
			throw new ProviderException(604, "Malformed data.");
		int position = buffer.getPosition();

		// The element constructor appears once. Its descriptor and code are decoded into a
		// template, then each element reads only its body and shares the template's descriptor
		// object.
		AmqpValue template = new AmqpValue();
        template.decodeHeader(buffer);

		for(int i=0; i<count; i++){
			AmqpValue value = new AmqpValue();
	        value.setTypeCode(template.getTypeCode());
		    value.setDescriptor(template.getDescriptor());
			value.decodeBody(buffer);
			children.add(value);
		}
        // As with lists, the elements must consume exactly size bytes after the count.
        if(buffer.getPosition() - position != size)
            throw new ProviderException(604, "Malformed data.");		
	}
	
	private byte[] encodeHeader(){
		BinaryPacketBuffer buffer = new BinaryPacketBuffer();
		if(descriptor != null){
			buffer.writeByte(0);
			buffer.writeBytes(descriptor.encode());
		}
	    // A two-byte code is written as an unsigned short, matching how decodeHeader rebuilds it
	    // from two bytes.
	    if(typeCode > 255)
	    	buffer.writeUnsignedShort(typeCode);
	    else
	    	buffer.writeByte(typeCode & 0x000000ff);
	    return buffer.toByteArray();
	}

	/**
	 * Maps and other list-category codes reach encodeList here, while encode handles 0xc0 and 0xd0
	 * itself.
	 */
	protected byte[] encodeBody() {
		int cat = getCategory();
		if(cat >= 0x40 && cat <= 0xb0)
			return encodeScalar();
		if(cat == 0xc0 || cat == 0xd0)
			return encodeList();
		if(cat == 0xe0 || cat == 0xf0)
			return encodeArray();
		throw new ProviderException(604, "Malformed data");
	}
	
	private byte[] encodeScalar(){
		int cat = getCategory();
		if(cat == 0x40) return null;
		// Fixed-width categories return data as stored, so its length must already match the width
		// that decodeScalar expects for the code.
		if(cat > 0x40 && cat <= 0x90) return data;
		if(cat == 0xa0 || cat == 0xb0){
			BinaryPacketBuffer buffer = new BinaryPacketBuffer();
			// Variable-width payloads are prefixed with their length: one byte for 0xa0, four for
			// 0xb0.
			buffer.writeBytes(toBytes(data.length, cat == 0xa0 ? 1 : 4));
			buffer.writeBytes(data);
			return buffer.toByteArray();
		}
		throw new ProviderException(604, "Malformed data");
	}

	/**
	 * Keeps the stored code's size form instead of recomputing it, so a 0xc1 map is written with
	 * one-byte size and count fields.
	 */
	private byte[] encodeList(){
		if(isList()){
			BinaryPacketBuffer buffer = new BinaryPacketBuffer();
			BinaryPacketBuffer child = new BinaryPacketBuffer();
			
			for(int i=0; i<getChildCount(); i++){
				AmqpValue item = (AmqpValue)children.get(i);
				if(item == null)
					child.writeByte(0x40);
				else
					child.writeBytes(item.encode());
			}
			
			if(getCategory() == 0xc0){
				buffer.writeByte(child.length() + 1);
				buffer.writeByte(getChildCount());
				buffer.writeBytes(child.toByteArray());
			}else{
				buffer.writeInt(child.length() + 4);
				buffer.writeInt(getChildCount());
				buffer.writeBytes(child.toByteArray());
			}
			return buffer.toByteArray();
		}
		throw new ProviderException(604, "Malformed data");
	}
	
	/**
	 * Concatenates the child encodings with no size or count fields. encode and readJson use the
	 * resulting length to choose short or long forms.
	 */
	private byte[] encodeChildren(){
			BinaryPacketBuffer buffer = new BinaryPacketBuffer();
			
			for(int i=0; i<getChildCount(); i++){
				AmqpValue item = (AmqpValue)children.get(i);
				if(item == null)
					buffer.writeByte(0x40);
				else
					buffer.writeBytes(item.encode());
			}
			return buffer.toByteArray();
	}
	
	private byte[] encodeArray(){
		if(isArray()){
			BinaryPacketBuffer buffer = new BinaryPacketBuffer();
			BinaryPacketBuffer child = new BinaryPacketBuffer();
			// The first child's header serves as the shared element constructor, and after it only
			// each child's body is written.
			child.writeBytes(((AmqpValue)children.get(0)).encodeHeader());
			
			for(int i=0; i<children.size(); i++){
				byte[] val = ((AmqpValue)children.get(i)).encodeBody();
				// A child whose body is null, the 0x40 category, has its own code written in place
				// of a body.
				if(val == null){
				    int tc = ((AmqpValue)children.get(i)).getTypeCode();
				    if(tc > 255)
				    	val = toBytes(tc, 2);
				    else
				    	val = new byte[]{(byte)(tc & 0x000000ff)};
				}
				child.writeBytes(val);
			}
			
			if(getCategory() == 0xe0){
				buffer.writeByte(child.length() + 1);
				buffer.writeByte(children.size());
				buffer.writeBytes(child.toByteArray());
			}else{
				buffer.writeInt(child.length() + 4);
				buffer.writeInt(children.size());
				buffer.writeBytes(child.toByteArray());
			}
			return buffer.toByteArray();
		}
		throw new ProviderException(604, "Malformed data");
	}

	private static byte[] toBytes(long v, int s){
		return StringUtil.longToBytes(v, s);
	}

	/**
	 * Rejects negative lengths and lengths larger than the bytes left, that is, buffer.length()
	 * minus the current position.
	 */
	private static void checkLength(BinaryPacketBuffer buffer, int length){
		if(length < 0 || length > buffer.length() - buffer.getPosition())
			throw new ProviderException(604, "Malformed data.");
	}

	/**
	 * IEEE 754 single precision in four big-endian bytes, the layout bytesToFloat reads back;
	 * doubleBytes uses eight.
	 */
	private static byte[] floatBytes(float value){
	    return ByteBuffer.allocate(Float.SIZE / Byte.SIZE).order(ByteOrder.BIG_ENDIAN).putFloat(value).array();
	}

	private static byte[] doubleBytes(double value){
	    return ByteBuffer.allocate(Double.SIZE / Byte.SIZE).order(ByteOrder.BIG_ENDIAN).putDouble(value).array();
	}

	/**
	 * Rejects anything other than exactly four bytes with code 202 before reading.
	 */
	private static float bytesToFloat(byte[] bs){
		if(bs == null || bs.length != 4)
			throw new ProviderException(202, "The byte array cannot be converted to float.");
	    return ByteBuffer.wrap(bs).order(ByteOrder.BIG_ENDIAN).getFloat();
	}

	private static double bytesToDouble(byte[] bs){
		if(bs == null || bs.length != 8)
			throw new ProviderException(202, "The byte array cannot be converted to float.");
	    return ByteBuffer.wrap(bs).order(ByteOrder.BIG_ENDIAN).getDouble();
	}

	/**
	 * UTF-32BE gives four bytes for one char, the width of the 0x73 payload.
	 */
	private static byte[] charBytes(char value){
		try {
			return (value + "").getBytes("UTF-32BE");
		} catch (Exception e) {
			throw new ProviderException(e);
		}
	}

	private static char bytesToChar(byte[] bs){
		try {
			return new String(bs, "UTF-32BE").charAt(0);
		} catch (Exception e) {
			throw new ProviderException(e);
		}
	}

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
