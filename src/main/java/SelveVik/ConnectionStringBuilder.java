/*
 * Builds a full connection string by starting from a table of default option values, overlaying
 * the options parsed from the caller's string, and joining every non-empty entry as key=value
 * pairs separated by semicolons. Keys are compared in lowercase, so a user option replaces its
 * default whatever its case. Entries are emitted in Hashtable enumeration order, not in the order
 * they are put below.
 */
package SelveVik;

import java.util.Enumeration;
import java.util.Hashtable;

public class ConnectionStringBuilder {

  // Given a ConnectionString with just the connectionstring-specific options
  // return the full connstring with default values set up, ready for use/storage
  public static String build(String connectString) throws Exception {

    StringBuilder sb = new StringBuilder();
    // Maps lowercase option names to string values; an empty default keeps the option out of the
    // result unless the user supplies a value.
    Hashtable props = new Hashtable();

    props.put("autocache".toLowerCase(), "false");
    props.put("batchsize".toLowerCase(), "0");
    props.put("browsableschemas".toLowerCase(), "");
    props.put("cacheconnection".toLowerCase(), "");
    props.put("cachedriver".toLowerCase(), "");
    props.put("cachelocation".toLowerCase(), "%APPDATA%\\CData\\xBase Data Provider");
    props.put("cachemetadata".toLowerCase(), "false");
    props.put("cachetolerance".toLowerCase(), "600");
    props.put("codepage".toLowerCase(), "UTF-8");
    props.put("connectionlifetime".toLowerCase(), "0");
    props.put("connectonopen".toLowerCase(), "false");
    props.put("datasource".toLowerCase(), "./");
    props.put("emptystringisnull".toLowerCase(), "false");
    props.put("excludefileextensions".toLowerCase(), "False");
    props.put("includefiles".toLowerCase(), "");
    props.put("location".toLowerCase(), "%APPDATA%\\CData\\xBase Data Provider\\Schema");
    props.put("logfile".toLowerCase(), "");
    props.put("logmodules".toLowerCase(), "");
    props.put("maxlogfilecount".toLowerCase(), "-1");
    props.put("maxlogfilesize".toLowerCase(), "100MB");
    props.put("maxrows".toLowerCase(), "-1");
    props.put("offline".toLowerCase(), "false");
    props.put("other".toLowerCase(), "");
    props.put("poolidletimeout".toLowerCase(), "60");
    props.put("poolmaxsize".toLowerCase(), "100");
    props.put("poolminsize".toLowerCase(), "1");
    props.put("poolwaittime".toLowerCase(), "60");
    props.put("pseudocolumns".toLowerCase(), "");
    props.put("rtk".toLowerCase(), "");
    props.put("setexacton".toLowerCase(), "false");
    props.put("tables".toLowerCase(), "");
    props.put("useconnectionpooling".toLowerCase(), "False");
    props.put("userdefinedviews".toLowerCase(), "");
    props.put("verbosity".toLowerCase(), "1");
    props.put("views".toLowerCase(), "");

    // override statics with what the user has set
    Hashtable userprops = ConnectionStringParser.parse(connectString);
		// Keys are lowercased before the put, so "DataSource=x" overwrites the "datasource"
		// default; two user keys that differ only in case collapse to one, and the one enumerated
		// last wins.
		Enumeration e = userprops.keys();
		while (e.hasMoreElements()){
			String prop = (String)e.nextElement();
			String val = (String)userprops.get(prop);
			props.put(prop.toLowerCase(), val);
		}
    
    // build up the connstring from every property that has a non-empty value
    e = props.keys();
    // A user value of "" blanks out a default, so that option is dropped here, as are defaults
    // that are empty.
    while (e.hasMoreElements()){
      String configProp = (String)e.nextElement();
      String val = (String)props.get(configProp);
      if (null != val && 0 != val.length()) {
        // The separator goes only before the second and later pairs, e.g.
        // "verbosity=1;datasource=./" with no trailing semicolon.
        if (sb.length() > 0) sb.append(";");
        sb.append(configProp).append("=").append(val);
      }
    }
    return sb.toString();
  }
}
