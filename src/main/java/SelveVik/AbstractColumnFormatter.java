package SelveVik;

/**
 * Maps six column names to the structure tags: index 0 interchange header, 1 group header, 2
 * transaction header, 3 transaction trailer, 4 group trailer, 5 interchange trailer. The tag
 * methods and trailer fillers read fixed indexes, so columnNames needs at least six entries before
 * they are used.
 */
abstract class AbstractColumnFormatter extends BaseObject {
    /**
     * The names of the columns handled by this formatter.
     */
	
	protected String columnNames[];
    private DelimiterSettings formatOptions;
    private String prefix;
    private String namespace;
    private boolean strict;
    /**
     * initFormatOptions is abstract and runs here, so a subclass override executes before that
     * subclass's own field initialisers have run.
     */
    public AbstractColumnFormatter()
    {
        formatOptions = new DelimiterSettings();
        prefix = "";
        // formatOptions must exist before the subclass fills it in.
        initFormatOptions(formatOptions);
        namespace = "http://www.vendor.example";
        strict = false;
    }

    /**
     * Keeps the same DelimiterSettings instance, so a reference taken from getFormatOptions sees
     * the re-initialised values. resetState does the same work.
     */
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

    /**
     * Returns the live instance; changes made through it affect this formatter.
     */
    public DelimiterSettings getFormatOptions()
    {
        return formatOptions;
    }

    /**
     * Copies into the existing instance rather than replacing it, so references already handed out
     * stay current.
     */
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

	public boolean isInterchangeStart(String columnName0) {
		return StringUtils2.equalsNullSafe(this.getInterchangeHeaderTag(), columnName0);
	}

	public boolean isGroupStart(String columnName1) {
		return StringUtils2.equalsNullSafe(this.getGroupHeaderTag(), columnName1);
	}

	public boolean isTransactionStart(String columnName2) {
		return StringUtils2.equalsNullSafe(this.getTransactionHeaderTag(), columnName2);
	}

	public boolean isTransactionEnd(String columnName3) {
		return StringUtils2.equalsNullSafe(this.getTransactionTrailerTag(), columnName3);
	}

	public boolean isGroupEnd(String columnName4){
		return StringUtils2.equalsNullSafe(this.getGroupTrailerTag(), columnName4);
	}

	public boolean isInterchangeEnd(String columnName5) {
		return StringUtils2.equalsNullSafe(this.getInterchangeTrailerTag(), columnName5);
	}

	/**
     * @return The name of the column at index 0.
     */
	public String getInterchangeHeaderTag() {
        return columnNames[0];
    }

    /** @return The name of the column at index 1. */
	public String getGroupHeaderTag() {
        return columnNames[1];
    }

    /** @return The name of the column at index 2. */
	public String getTransactionHeaderTag() {
        return columnNames[2];
    }

    /** @return The name of the column at index 3. */
	public String getTransactionTrailerTag() {
        return columnNames[3];
    }

    /** @return The name of the column at index 4. */
	public String getGroupTrailerTag() {
        return columnNames[4];
    }

    /** @return The name of the column at index 5. */
	public String getInterchangeTrailerTag() {
        return columnNames[5];
    }

	public abstract int getFormatType();

	public int getFormatKind() {
		return getFormatType();
	}

	public abstract void initFormatOptions(DelimiterSettings delimsettings);

	/**
	 * Fills the caller's settings with the same defaults this formatter starts with, leaving its
	 * own settings untouched.
	 */
	public void applyDefaultDelimiters(DelimiterSettings delimsettings) {
		initFormatOptions(delimsettings);
	}

	public abstract String getTransactionSetId(Segment segment);

	public abstract String getInterchangeControlNumber(Segment segment);

	public abstract String getGroupControlNumber(Segment segment);

	public abstract String getTransactionControlNumber(Segment segment);

	public abstract void processSegment(Segment segment);


	public abstract Segment parseNode(IntRange range, String s) throws ProviderException;

	public abstract MenuGroup getSegmentDef(String s);

	public abstract String getHeaderText();

	public abstract void fillInterchangeHeader(Segment segment);

	public abstract void fillGroupHeader(Segment segment);

	public abstract void fillTransactionHeader(Catalog catalog, String s, Segment segment);

	public abstract void checkControlNumber(Segment segment);

	public void resetState() {
        initFormatOptions(formatOptions);
        prefix = "";
        namespace = "http://www.vendor.example";
        setStrict(false);
	}

	/**
	 * Reads element 1, the slot where the trailer fillers below write the control number.
	 */
	public String getTrailerControlNumber(Segment collection1) {
		return collection1.getValueAt(1);
	}

	public boolean supportsRepeatElements() {
		return true;
	}

	public boolean hasInterchangeHeader() {
		return true;
	}

	public boolean hasTransactionTrailer() {
		return true;
	}

	public boolean hasTransactionHeader() {
		return true;
	}

	/**
	 * False when the reader must open the interchange itself because the data starts with no
	 * header it parses first.
	 */
	public boolean readsInterchangeHeader() {
		return true;
	}

	/**
	 * True for the trailer tags (transaction, group and interchange end).
	 */
	public boolean isFooterSegment(String tag) {
		return isTransactionEnd(tag) || isGroupEnd(tag) || isInterchangeEnd(tag);
	}

	public boolean shouldWrite(Segment collection1) {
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

	/**
	 * The definition is set before any element is written. Element 0 gets recordType; element 1
	 * gets the header's control number only when writesValueElement is true.
	 */
	public void fillInterchangeTrailer(Segment collection1, Segment segment1, int recordType) {
		segment1.setDefinition(this.getSegmentDef(this.columnNames[5]));
        String n = this.getInterchangeControlNumber(collection1);
        segment1.setElementIntValue(0, recordType);
        if (this.writesValueElement()) {
            segment1.setElementValue(1, n);
        }
	}

	public void fillGroupTrailer(Segment collection1, Segment segment1, int recordType) {
		segment1.setDefinition(this.getSegmentDef(this.columnNames[4]));
        String l = this.getGroupControlNumber(collection1);
        segment1.setElementIntValue(0, recordType);
        if (this.writesValueElement()) {
            segment1.setElementValue(1, l);
        }
	}

	/**
	 * Uses the catalog's definition when it has one. When the catalog is null or lacks the tag,
	 * only the definition name is set.
	 */
	public void fillTransactionTrailer(Catalog collection2, Segment collection1, Segment segment1,	int recordType) {
		int n = 0;
        if (collection2 != null) {
        	MenuGroup usageDefinition1 = collection2.findFile(this.columnNames[3]);
            if (usageDefinition1 != null) {
                segment1.setDefinition(usageDefinition1);
                n = 1;
            }
        } 
        if (n == 0) {
            segment1.setDefinitionName(this.columnNames[3]);
        }
        String l2 = this.getTransactionControlNumber(collection1);
        segment1.setElementIntValue(0, recordType);
        if (this.writesValueElement()) {
            segment1.setElementValue(1, l2);
        }
	}
	
   /**
    * Returns how many characters the value is shorter than the constraint's length.
    * @param c The constraint giving the length
    * @param data2 The element value
    */
   public static int getPadding(StringListConstraint c, String data2) {
       // Negative when the value is longer than the length, which makes pad write nothing; the
       // value is not truncated. Example: length 5 and "abc" give 2.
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
	   // Without a constraint the value gets no alignment or padding.
	   if (c == null) {
           formatOptions.appendFormatted(data2, o);
       } else {
           String data3 = data2;
           // Only alignments 1, 3 and 4 pad; any other code writes the raw value as is.
           switch (c.getAlignment()) {
               case 1: //value followed by spaces
            	   o.append(data3);
                   pad(getPadding(c, data2), ' ', o);
                   break;
               // The padding counts the raw value's length, not the length of the formatted
               // output.
               case 3: //formatted value followed by spaces
            	   formatOptions.appendFormatted(data3, o);
                   pad(getPadding(c, data2), ' ', o);
                   break;
               // Example: length 5 and "42" give "00042".
               case 4: //zeros in front, sign kept first
            	   // The sign is written before the zeros so it stays the first character.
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
        // A zero or negative count appends nothing.
        while (l-- > 0){
        	o.append(p);
        }
    }
}
