/*
 * Holds a named byte value with an integer type, keeping the source string when built from text.
 * getConvertedValue rewrites GUID- or Sid-named values as readable strings through the optional
 * converter, and getEncoding reports UTF8 when that converter is version 3 or higher.
 */
package SelveVik;

public class BinaryAttribute extends EncodedValue
{
	private int type;
	private String name;
    private byte[] value;
    private String text = null;
    
    private LdapConnection converter;

    public BinaryAttribute()
    {
        this("", "", 0);
    }    
     
    /**
     * Keeps the original string so getText can return it without decoding the bytes.
     */
    public BinaryAttribute(String name, String value, int type)
    {
    	this(name, StringUtil.encodeString(value), type); 
    	this.text = value;
    }    
     
    public BinaryAttribute(String name, byte[] value, int type)
    {
        this(null, name, value, type);
    }

    public BinaryAttribute(LdapConnection converter, String name, byte[] value, int type)
    {
        this.converter = converter;
    	this.type = type;
        this.name = name;
        this.value = value;
    }
    
    public int getType()
    {
        return this.type;    	
    }

    /** The modify operation of the attribute (0 add, 1 delete, 2 replace), as LdapConnection reads it. */
    public int getIndex()
    {
        return getType();
    }
    
    public String getName()
    {
        return this.name;    	
    }
    
    public byte[] getValue()
    {
        return this.value;    	
    }
    
    public byte[] getConvertedValue()
    {
        return this.convert(this.getValue());    	
    }
    
    public String getText()
    {
        return this.text;    	
    }

    /**
     * Text is cleared because it would no longer match the new bytes.
     */
    public void setValue(byte[] value)
    {
    	this.value = value;
    	this.text = null;
    }
    
    public void setConverter(LdapConnection converter) {
		this.converter = converter;
	}
    
    /**
     * Apply converter about friendly guid and sid.
     * @param in original value 
     * @return converted value
     */
    private byte[] convert(byte[] in) {
    	byte[] result = in;
    	try {
	    	// Without a converter, a name or any bytes, the value passes through unconverted.
	    	if (this.converter == null || StringUtil.isNullOrEmpty(this.name) || in == null || in.length <= 0) {
	    		return result;
	    	}
	    	if (this.converter.isFriendlyGuid() && this.name.endsWith("GUID")) {
	    		result = this.converter.encodeString(StringUtil.formatGuid(in));
	    	} else if (this.converter.isFriendlySid() && this.name.endsWith("Sid")) {
	    		// Eight bytes is the smallest size that holds the two leading bytes plus the
	    		// 6-byte value.
	    		if (in.length < 8) {
	    			return result;
	    		}
	    		// layout: first byte, part count, 6-byte value, then 4 bytes per part
	    		int index = 0;
	    		// For bytes starting 1, 2 the result is S-1-, then the 6-byte number read from
	    		// index 2, then two 4-byte numbers read from indexes 8 and 12.
	    		String sid = "S" + "-" + in[index++];
	    		int subType = in[index++];
	    		sid += "-" + StringUtil.readNumber(in, index, 6);
	    		index += 6;
	    		for (int i = 0; i < subType; i++) {
	    			sid += "-" + StringUtil.readInteger(in, index, 4);
	    			index += 4;
	    		}
	    		result = this.converter.encodeString(sid);
	    	} else {
	    		return result;
	    	}
    	} catch (Exception e) {
    		return result;
    	}
    	
    	return result;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
    	return super.clone();
    }
    
	@Override
	public String getEncoding() {
		// Version 3 or later connections use UTF8; all others keep the inherited encoding.
		if (this.converter != null && this.converter.getVersion() >= 3) {
			return "UTF8";
		}
		return super.getEncoding();
	}
}
