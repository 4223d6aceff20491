package SelveVik;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One input, output or attribute definition of a script operation, as Operation reads it from the
 * script's info block and writes it back as info:* columns.
 */
public class FieldDef
{
	public String name;
	public String alias;
	public String description;
	public String dataType;
	public String defaultValue;
	public String columnSize;
	public String precision;
	public String scale;
	public String group;
	public String style;
	public String source;
	public String other;
	public String properties;
	public String references;
	public String relationships;
	/** Allowed values, when the definition lists them. */
	public Vector values;
	/** Attributes with the "other" prefix, by lower-cased local name. */
	public Hashtable otherAttributes = new Hashtable();
	public boolean isKey;
	public boolean required;
	public boolean nullable = true;
	public boolean readOnly;
	public boolean dbGenerated;
	public boolean normalized;
	public boolean sensitive;
	public boolean streamInput;
	public boolean streamOutput;
	/** 1 when the value is validated, else 0. */
	public int validate;
}
