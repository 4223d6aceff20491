/*
 * Exposes a Context's items as a read-only attribute named "_context". getNames lists the item
 * names that match both a requested filter and a stored one, and getValue flattens one item into a
 * comma-separated string. select returns a new view over the same Context with a different stored
 * filter. setAttr is the only write path, and it changes just two output options on the Context.
 */
package SelveVik;

import java.util.Enumeration;
import java.util.Vector;

class ContextSettings extends ReadOnlyItem {
  	
  	/**
  	 * Stored name filter; getNames keeps a name only if it matches both this filter and its
  	 * argument.
  	 */
  	public String filter = "*";
  	private Context context = null;
  	
  	@Override
  	public void setAttr(String identifier, String value) throws CodedException2 {
    	// Only identifiers containing "settings:" are accepted. The text from that prefix's length
    	// onward is lower-cased, so "settings:OutputFormat" sets context.options.charset (the output format).
    	// Only outputformat and outputformatoptions are writable; any other name throws.
    	if (identifier.indexOf("settings:") == -1) {	  
			throw new CodedException2("rsb:context", "You can only change the settings using the context object.");
    	} else {
  	  		String setting = StringUtil.toLowerCaseInvariant(identifier.substring("settings:".length()));

  	  		if (setting.equals("outputformat")) {
    	  		context.options.charset = value;
  	  		} else if (setting.equals("outputformatoptions")) {
    	  		context.options.protocol = value;
  	  		} else {
    	  		throw new CodedException2("rsb:context", "Invalid setting " + identifier);
  	  		}
    	}
  	}
  	
  	public ContextSettings(Context context) {
  		super();
  		
  		this.context = context;
  	  	this.itemName = "_context";
  	}
  	
  	@Override
  	public Attribute select(String filter, boolean local) {
    	// The new view shares this Context and takes the argument as its stored filter; local is
    	// not consulted.
    	ContextSettings item = new ContextSettings(this.context);
    	item.filter = filter;
    	return item;
  	}
  	  
  	@Override
  	public String getValue(String prefix, boolean png) throws CodedException2 {
    	// The view's own name returns a fixed marker, and an unknown item gives an empty string.
    	if (prefix.equals("_context")) {
    	  return "CONTEXT";
    	}
    	
    	Attribute attr = this.context.findItem(prefix);
    	if (attr == null) {
    	  return "";
    	} else {
    	  Vector names = attr.getNames("*");
    	  String settings = "";
    	  for (int i = 0; i < names.size(); i++) {
        	if (i != 0) {
        	  settings += ",";
        	}
        
        	String name = (String) names.get(i);
        
        	int count = attr.getCount(name);
        	// A single value prints as name=value. An attribute with count 2 prints
        	// name#1=..,name#2=.., with indexes starting at 1. A null value prints as empty, so a
        	// result can read a=x,b#1=,b#2=y.
        	if (count <= 1) {
        	  String value = attr.getValue(name);
        	  if (value == null) {
        	    value = "";
        	  }
        	  settings += name + "=" + value;
        	} else {
        	  for (int cndx = 1; cndx <= count; cndx++) {
          		if (cndx != 1) {
          		  settings += ",";
          		}
            	String value = attr.getValue(name, cndx);
            	
            	if (value == null) {
            	  value = "";
            	}
            	settings += name + "#" + cndx + "=" + value;
        	  }
        	}
    	  }
    	  return settings;
    	}
  	}
  	
  	@Override
  	public Vector getNames(String filter, boolean local) {
    	// A null filter matches everything, the same as "*".
    	if (filter == null) {
      		filter = "*";
    	}
    	Vector list = new Vector();
    
    	for (Enumeration e = this.context.getItems().keys(); e.hasMoreElements();) {
      		String name = (String) e.nextElement();
      		if (AngleBracketWildcardMatcher.matchPattern(name, filter) && AngleBracketWildcardMatcher.matchPattern(name, this.filter)) {
        		list.add(name);
     		}
    	}
    	return list;
  	}
}
