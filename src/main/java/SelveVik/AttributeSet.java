/*
 * Holds named attributes, each mapped to a Vector of string values, and handles names that carry a
 * prefix before ':' or a 1-based position after '#'. Writes through putValue and addValue parse
 * the name with NameUtil.lookupItemRef and store under its qualified name. getValues falls back to
 * the namespace prefixes when a bare name is missing. collectMatching lists the keys that fit a
 * request's prefix and name patterns. copy and mergeFrom give each key a new value list, so the
 * two sets do not share lists.
 */
package SelveVik;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public class AttributeSet {
	
	/**
	 * Maps each stored attribute name to a Vector of its String values; getAttributes hands out
	 * this live map.
	 */
	private HashMap attributes = new HashMap();
	private boolean caseSensitive = false;
	/**
	 * Prefixes tried in order by getValues for names without ':'; stays null until getNamespaces
	 * or setNamespaces sets it.
	 */
	private Vector namespaces = null;
	
	public AttributeSet(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}
	
	public static AttributeSet copy(AttributeSet other) throws CodedException2
	{
		if(other == null) return null;
		AttributeSet result = new AttributeSet(other.isCaseSensitive());
        
		for (Enumeration e = NameUtil.keysOf(other.attributes); e.hasMoreElements();)
        {
			String attr = (String)e.nextElement();
			// A new Vector per key keeps the copy's lists apart from the source's, though the
			// value strings themselves are shared.
			result.setValues(attr, new Vector((Vector)other.attributes.get(attr)));
        }
		
		return result;
	}
	
	public void mergeFrom(AttributeSet other) throws CodedException2 {
		if(other == null) return;
		for (Enumeration e = NameUtil.keysOf(other.attributes); e.hasMoreElements();)
        {
			String attr = (String)e.nextElement();
			Vector values = new Vector((Vector)other.attributes.get(attr));
			// When case sensitivity differs, the raw key is not reused: each value is re-added
			// through putValue as name#1, name#2 and so on, so the name is parsed under this set's
			// rules, and unknownOK makes names it rejects drop silently.
			if(other.isCaseSensitive()==this.isCaseSensitive()) {
				// Replaces any list already held under the same key rather than appending to it.
				setValues(attr, values);
			} else {
				for(int ii=0;ii<values.size();ii++) {
					putValue(attr + "#" + (ii+1), (String)values.elementAt(ii),true);
				}
			}
		}
	}
	
	public boolean isCaseSensitive() {
		return caseSensitive;
	}
	
	public void setCaseSensitive(boolean caseSensitive) throws CodedException2 {
		// Only switching to case-insensitive is refused once attributes exist; switching to
		// case-sensitive is always allowed.
		if(caseSensitive == false && attributes.size() > 0) {
			throw new FunctionException("RSBItem","An item that already has attributes cannot be changed from case-sensitive to case-insensitive.");
		}
		this.caseSensitive = caseSensitive;
	}
	
	public HashMap getAttributes() {
		return attributes;
	}
	
	public void setAttributes(HashMap attributes) {
		this.attributes = attributes;
	}
	
	public Vector getNamespaces() {
		if(namespaces==null) namespaces = new Vector();
		return namespaces;
	}
	
	public void setNamespaces(Vector ns) {
		namespaces = ns;
	}
	
	public void collectMatching(ParamMapping reqt,HashMap col,boolean caseSensitive) {
		for (Enumeration e = NameUtil.keysOf(attributes); e.hasMoreElements();)
		{
        	boolean schemaOK = false,functionOK = false;
        	String xmlName = (String)e.nextElement();
        	String archiveName = "", schemaName = "";
        	int schemaNameIdx = xmlName.indexOf(':');
        	if(schemaNameIdx!=-1) {
        		int lbraceIdx = xmlName.indexOf('@');
        		// A ':' counts as the prefix separator only if no '@' comes before it; for "a@b:c"
        		// the '@' at 1 precedes the ':' at 3, so the whole name becomes schemaName and
        		// archiveName stays empty.
        		if(lbraceIdx >= 0 && schemaNameIdx > lbraceIdx) schemaNameIdx = -1;
        	}
        	if(schemaNameIdx!=-1) {
        		archiveName = xmlName.substring(0,schemaNameIdx);
        		schemaName = xmlName.substring(schemaNameIdx+1);
        	}
        	else schemaName = xmlName;
        	if(reqt.prefix!=null)
        	{
        		if(AngleBracketWildcardMatcher.matchPattern(archiveName,reqt.prefix)) schemaOK = true;
        	}
        	else
        	{
	        	// Without a requested prefix, unprefixed names pass; flag 5 together with the name
	        	// "*" also lets prefixed names through.
	        	if(archiveName.equals("")) schemaOK = true;
	        	if(ConnectionConfig.isFlagSet(5) && reqt.name.equals("*")) schemaOK = true;
        	}
        	// A request with no name matches nothing, since functionOK stays false.
        	if(reqt.name!=null) {
	        	if(reqt.hasWildcard) {
	        		if(AngleBracketWildcardMatcher.matchPattern(schemaName,reqt.name)) functionOK = true;
	        	}
	        	else if(reqt.name.equals(schemaName)) functionOK = true;
        	}
        	if(!schemaOK || !functionOK) continue;
        	Vector all = (Vector)attributes.get(xmlName);
        	// An index of -1 asks for every position, so a key with three values yields name#1,
        	// name#2 and name#3; otherwise only the bare key is added. Only keys are collected,
        	// each with an empty string as its value.
        	if(reqt.hasIndex && reqt.index==-1)
            {
        		for(int ii=0;ii<all.size();ii++)
                {
        			col.put(xmlName + "#" + (ii+1),"");
                }
			}
            else
            {
        		col.put(xmlName,"");
            }
		}
	}
	
	public Vector getValues(String name) {
		Vector values = (Vector)attributes.get(name);
		// The namespace fallback runs only for names with no ':' and returns the list under the
		// first prefix that has one.
		if(values==null && namespaces!=null && name.indexOf(':')==-1) {
			for(int ii=0;ii<namespaces.size();ii++) {
        		String prefix = (String)namespaces.elementAt(ii);
        		values = (Vector)attributes.get(prefix + ":" + name);
        		if(values!=null) break;
        	}
        }
        return values;
	}	
	
	public Object getValue(String name, int index) throws CodedException2 {
		Vector values = getValues(name);
        if(values==null) return null;
        // A negative index means the only value: it fails when several exist and reads element 0
        // otherwise. Here the index is zero-based, unlike the 1-based '#' positions in putValue.
        if(values.size() > 1 && index < 0)
        	throw new FunctionException("rsb:item","More than one value is available for the attribute '" + name + "'. Please be explicit by using a name of the form attrname#1.");
        if(index<0) index = 0;
        return index < values.size() ? values.get(index) : null;
	}
	
	public boolean putValue(String name,String value,boolean unknownOK) throws CodedException2 {
		ParamMapping reqt = NameUtil.lookupItemRef(name,caseSensitive);
        if(reqt==null) {
        	if(unknownOK) return false;
        	throw new FunctionException("rsb:item","Invalid attribute name: '" + name + "'.");
        }
        if(reqt.hasWildcard) {
        	if(unknownOK) return false;
        	throw new FunctionException("rsb:item","Attribute '" + name + "' is a meta attribute used to find the number of values available. It cannot be set.");
        }
        String attrName = reqt.qualifiedName;
        if(reqt.hasIndex)
        {
			Vector list = (Vector)attributes.get(attrName);
			if(list==null) {
				// Clearing a value that was never stored changes nothing and returns false.
				if(value==null) return false;
				list = new Vector();
			}
			if(value!=null) {
				// Index -1 appends the value to the end of the list.
				if(reqt.index==-1)
		        {
		        	list.add(value);
		        }
		        else
		        {
		        	// Limit the number of values in one field to 32768.
		        	if(reqt.index>32768) {
		        		if(unknownOK) return false;
		        		throw new FunctionException("rsb:item","An attribute cannot hold more than 32768 values.");
		        	}
		        	// Pads with empty strings up to the target position: with list [a] and index
		        	// 3, two "" are added to reach size 3, then element 2 is set, giving [a, "",
		        	// v].
		        	int pad = list.size();
		            for(int ii=pad;ii<reqt.index;ii++)
		            {
		            	list.insertElementAt("",list.size());
		            }
		            list.setElementAt(value,reqt.index - 1);
		        }
				attributes.put(attrName,list);
			}
			else {
				// A null value with an index removes that position and shifts later values down,
				// then drops the key once the list is empty; an out-of-range index or -1 changes
				// nothing.
				if(list.size() >= reqt.index && reqt.index>0) {
					list.removeElementAt(reqt.index - 1);
					if(list.size()==0) attributes.remove(attrName);
                }
			}
        }
        else setSingleValue(attrName,value);
	    return true;
	}
	
	public void setSingleValue(String name,String value) {
		if(value!=null) {
    		Vector array = new Vector();
    		array.insertElementAt(value,0);
    		attributes.put(name,array);
    	}
    	else {
            attributes.remove(name);
	    }
	}
	
	public void setValues(String name, Vector values) {
		if(values!=null) {
			attributes.put(name,values);
		}
		else {
			attributes.remove(name);
		}
	}
	
	public void addValue(String name,String value) throws CodedException2 {
		if(value==null) return;
		ParamMapping reqt = NameUtil.lookupItemRef(name,caseSensitive);
        if(reqt==null) {
        	throw new FunctionException("rsb:item","Invalid attribute name: '" + name + "'.");
        }
        // Only plain names may be appended to; indexed or wildcard forms are rejected.
        if(reqt.hasWildcard || reqt.hasIndex) {
        	throw new FunctionException("rsb:item","Attribute '" + name + "' is a meta attribute used to find the number of values available. It cannot be set.");
        }
        String attrName = reqt.qualifiedName;
        Vector values = (Vector)attributes.get(attrName);
        if(values==null) values = new Vector();
		values.add(value);
		attributes.put(attrName,values);
	}
		
	public void removeAttributes(Vector list) throws CodedException2 {
		if(list==null) {
			// A null list clears every attribute by swapping in a new map, so a map obtained
			// earlier from getAttributes keeps the old entries.
			attributes = new HashMap();
		}
		else {
			for(int ii=0;ii<list.size();ii++) {
				attributes.remove(list.elementAt(ii));
			}
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer debug = new StringBuffer();
		for (Enumeration e = NameUtil.keysOf(attributes); e.hasMoreElements();)
	    {
        	String attr = (String)e.nextElement();
	        debug.append(attr).append("=");
	        Vector vals = getValues(attr);
	        for(int ii=0;ii<vals.size();ii++) {
	    	    debug.append((String)vals.get(ii));
	    	    if(ii!=vals.size()-1) debug.append(", ");
	        }
	        debug.append(" \r\n");
		}
	    return debug.toString();
	}
}
