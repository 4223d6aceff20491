package SelveVik;

abstract class AbstractColumnFormatter extends BaseObject {
    /**
     * The names of the columns handled by this formatter.
     */
	
	protected String columnNames[];
    private DelimiterSettings formatOptions;
    private String prefix;
    private String namespace;
    private boolean strict;
    public AbstractColumnFormatter()
    {
        formatOptions = new DelimiterSettings();
        prefix = "";
        initFormatOptions(formatOptions);
        namespace = "http://www.vendor.example";
        strict = false;
    }

    public void reset()
    {
        initFormatOptions(formatOptions);
        prefix = "";
        namespace = "http://www.vendor.example";
        setStrict(false);
    }

    public String[] getColumnNames()
    {
        return columnNames;
    }

    public String getPrefix()
    {
        return prefix;
    }

    protected void setPrefix(String newPrefix)
    {
        prefix = newPrefix;
    }

    public DelimiterSettings getFormatOptions()
    {
        return formatOptions;
    }

    protected void applyFormatOptions(DelimiterSettings newformatoptions)
    {
        formatOptions.copyFrom(newformatoptions);
    }

    public String getNamespace()
    {
        return namespace;
    }

    public void setNamespace(String newNamespace)
    {
        namespace = newNamespace;
    }

    public boolean isStrict()
    {
        return strict;
    }

    public void setStrict(boolean newStrict)
    {
        strict = newStrict;
    }

	public boolean isFirstColumn(String columnName0) {
		return StringUtils2.equalsNullSafe(this.getFirstColumn(), columnName0);
	}

	public boolean isSecondColumn(String columnName1) {
		return StringUtils2.equalsNullSafe(this.getSecondColumn(), columnName1);
	}

	public boolean isThirdColumn(String columnName2) {
		return StringUtils2.equalsNullSafe(this.getThirdColumn(), columnName2);
	}

	public boolean isFourthColumn(String columnName3) {
		return StringUtils2.equalsNullSafe(this.getFourthColumn(), columnName3);
	}

	public boolean isFifthColumn(String columnName4){
		return StringUtils2.equalsNullSafe(this.getFifthColumn(), columnName4);
	}

	public boolean isSixthColumn(String columnName5) {
		return StringUtils2.equalsNullSafe(this.getSixthColumn(), columnName5);
	}

	/**
     * @return The name of the column at index 0.
     */
	public String getFirstColumn() {
        return columnNames[0];
    }

    /** @return The name of the column at index 1. */
	public String getSecondColumn() {
        return columnNames[1];
    }

    /** @return The name of the column at index 2. */
	public String getThirdColumn() {
        return columnNames[2];
    }

    /** @return The name of the column at index 3. */
	public String getFourthColumn() {
        return columnNames[3];
    }

    /** @return The name of the column at index 4. */
	public String getFifthColumn() {
        return columnNames[4];
    }

    /** @return The name of the column at index 5. */
	public String getSixthColumn() {
        return columnNames[5];
    }

	public abstract int getFormatId();

	public abstract void initFormatOptions(DelimiterSettings delimsettings);

	public void applyDefaultDelimiters(DelimiterSettings delimsettings) {
		initFormatOptions(delimsettings);
	}

	public abstract String getSegmentId(Segment segment);

	public abstract String getSixthColumnValue(Segment segment);

	public abstract String getFifthColumnValue(Segment segment);

	public abstract String getFourthColumnValue(Segment segment);

	public abstract void updateSegment(Segment segment);


	public abstract Segment createSegment(IntRange range, String s) throws ProviderException;

	public abstract MenuGroup getDefinition(String s);

	public abstract String getFormatName();

	public abstract void openSegment(Segment segment);

	public abstract void closeSegment(Segment segment);

	public abstract void applyCatalog(Catalog catalog, String s, Segment segment);

	public abstract void completeSegment(Segment segment);

	public void resetDefaults() {
        initFormatOptions(formatOptions);
        prefix = "";
        namespace = "http://www.vendor.example";
        setStrict(false);
	}

	public String getSegmentElement(Segment collection1) {
		return collection1.getElementValue(1);
	}

	public boolean supportsRead() {
		return true;
	}

	public boolean supportsWrite() {
		return true;
	}

	public boolean supportsValidation() {
		return true;
	}

	public boolean supportsGroups() {
		return true;
	}

	public boolean supportsPadding() {
		return true;
	}

	public boolean isSkipped(Segment collection1) {
		return false;
	}

	public boolean writesValueElement() {
		return true;
	}

	/**
	 * @return -1 when no name length applies.
	 */
	public int getNameLength() {
		return -1;
	}

	public AbstractColumnFormatter getDelegate() {
		return null;
	}

	public void fillSixthColumn(Segment collection1, Segment segment1, int recordType) {
		segment1.setDefinition(this.getDefinition(this.columnNames[5]));
        String n = this.getSixthColumnValue(collection1);
        segment1.setIntElement(0, recordType);
        if (this.writesValueElement()) {
            segment1.setElement(1, n);
        }
	}

	public void fillFifthColumn(Segment collection1, Segment segment1, int recordType) {
		segment1.setDefinition(this.getDefinition(this.columnNames[4]));
        String l = this.getFifthColumnValue(collection1);
        segment1.setIntElement(0, recordType);
        if (this.writesValueElement()) {
            segment1.setElement(1, l);
        }
	}

	public void fillFourthColumn(Catalog collection2, Segment collection1, Segment segment1,	int recordType) {
		int n = 0;
        if (collection2 != null) {
        	MenuGroup usageDefinition1 = collection2.findDefinition(this.columnNames[3]);
            if (usageDefinition1 != null) {
                segment1.setDefinition(usageDefinition1);
                n = 1;
            }
        } 
        if (n == 0) {
            segment1.setDefinitionName(this.columnNames[3]);
        }
        String l2 = this.getFourthColumnValue(collection1);
        segment1.setIntElement(0, recordType);
        if (this.writesValueElement()) {
            segment1.setElement(1, l2);
        }
	}
	
   /**
    * Returns how many characters the value is shorter than the constraint's length.
    * @param c The constraint giving the length
    * @param data2 The element value
    */
   public static int getPadding(StringListConstraint c, String data2) {
       return (c.getLength() - data2.length());
   }
   
   /**
    * Writes the value aligned and padded as the constraint requires.
    * @param c The constraint, or null to write the formatted value only
    * @param data2 The element value
    * @param formatOptions The format options used to write the value
    * @param o Where the value will be written
    */
  public static void appendAligned(StringListConstraint c, String data2, DelimiterSettings formatOptions, StringBuilder o) {
	   if (c == null) {
           formatOptions.appendFormatted(data2, o);
       } else {
           String data3 = data2;
           switch (c.getAlignment()) {
               case 1: //value followed by spaces
            	   o.append(data3);
                   pad(getPadding(c, data2), ' ', o);
                   break;
               case 3: //formatted value followed by spaces
            	   formatOptions.appendFormatted(data3, o);
                   pad(getPadding(c, data2), ' ', o);
                   break;
               case 4: //zeros in front, sign kept first
            	   if (data3.startsWith("-")) {
                       o.append('-');
            		   String data4 = data3.substring(1);
        		       pad(getPadding(c, data2)+1, '0', o);
                       o.append(data4);
            	   } else {
    	               pad(getPadding(c, data2), '0', o);
                       o.append(data3); 
            	   }
                   break;
               default:
            	   o.append(data3);
                   break;
           }
       }
   } 
   
   /**
    * A utility to pad a string with a character
    * @param l The amount to pad
    * @param p The character to pad with
    * @param o Where to write
    */
  public static void pad(int l, char p, StringBuilder o) {
        while (l-- > 0){
        	o.append(p);
        }
    }
}
