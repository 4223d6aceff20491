package SelveVik;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Implementation of xBase script registry.
 *
 */
public class ScriptRegistry {

  /**
   * Keeps a list of registered public scripts
   */
  private static Hashtable<String, Hashtable<String,String>> SCRIPTS = new Hashtable<String, Hashtable<String,String>>();

  /**
   * Keeps a list of the registered scripts' columns
   */
  private static Hashtable<String, List<String []>> SCRIPT_COLUMNS = new Hashtable<String, List<String []>>();

  /**
   * Keeps a list of active public scripts
   */
  private Hashtable<String, String> scripts;

  /**
   * Keeps a list of the columns
   */
  private List<String []> columns;

  /**
   * Static constructor - initializes the public scripts and their columns
   */
  static {

    // Registers the column list first so the registry has one before its scripts are added.
    registerDefaults();
  	
	  Hashtable<String,String> xbaseScripts = new Hashtable<String,String>();
	  
	  // Registry keys are stored upper-cased; lookups upper-case the name as well.
	  SCRIPTS.put("xBase".toUpperCase(), xbaseScripts);
	  
	  String script = null;
	  	  	  	  
	  // Script names are upper-cased too, to match getScript.
	  xbaseScripts.put("SYS_ACTIVATELICENSE.RSB","<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"SYS_ACTIVATELICENSE\" " +
	  		"description=\"\" other:ishidden=\"true\"><input name=\"ProductKey\" required=\"true\" desc=\"The product key to be activated.\" /><input " +
	  		"name=\"FileLocation\" required=\"true\" desc=\"The location to store the license file.\" /></rsb:info><rsb:push op=\"coreInstallLicense\" " +
	  		"/></rsb:script>");
	  xbaseScripts.put("SYS_CLEARMETADATACACHE.RSB","<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"SYS_CLEARMETADATACACHE\" description=\"\" " +
	  		"other:ishidden=\"true\"><input name=\"CacheType\" desc=\"The cache type.\" values=\"All,Tables,Views,TableColumns,Procedures,ProcedureParameters\" " +
	  		"/><input name=\"Name\" desc=\"The table or procedure name.\" /></rsb:info><rsb:push op=\"coreClearMetadataCache\" /></rsb:script>");

	  xbaseScripts.put("SYS_INSTALLTRIALLICENSE.RSB","<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"SYS_INSTALLTRIALLICENSE\" " +
	  		"description=\"\" other:ishidden=\"true\"><input name=\"Name\" required=\"true\" desc=\"The user name.\" /><input name=\"Email\" " +
	  		"required=\"true\" desc=\"The user email address.\" /><input name=\"FileLocation\" required=\"true\" desc=\"The location to store the " +
	  		"license file.\" /></rsb:info><rsb:push op=\"coreInstallLicense\" /></rsb:script>");
	  xbaseScripts.put("SYS_EXTENSIONCOLUMNS.RSD",
  "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"sys_extensionColumns\" description=\"A list of extension columns\" " +
  "other:isinternal=\"true\"><attr name=\"NextPageToken\" xs:type=\"string\" columnsize=\"255\" description=\"The token of the next page data.\" " +
  "other:extension=\"api_call\" /></rsb:info></rsb:script>");
  }

/**
 * Constructor
 */
private ScriptRegistry() {
	// A registry made here starts empty; forName swaps in the shared tables.
	scripts = new Hashtable<String, String>();
	columns = new ArrayList<String[]>();
}

/**
 * Get the XML code of the call level script or view
 * 
 * @param scriptName
 *            Script name
 * @return XML code of the script or view
 */
public String getScript(final String scriptName) {
	String xml = null;
	if (scriptName != null && scriptName.length() > 0) {
		// Lookups ignore case because keys are stored upper-cased.
		String name = scriptName.toUpperCase();
		if (scripts.containsKey(name))
			xml = scripts.get(name);
	}
	return xml;
}

public List<String[]> getColumns() {
	return columns;
}

/**
 * Checks if the specified script is available in the registry
 * 
 * @param scriptName
 *            Script name
 * @return True if the script is registered
 */
public boolean hasScript(final String scriptName) {
	return getScript(scriptName) != null;
}

/**
 * Gets the list of registered script names
 * 
 * @return The list of script names
 */
public String[] getScriptNames() {
	// The order of names follows the Hashtable and is not sorted.
	Enumeration names = scripts.keys();
	String[] result = new String[scripts.size()];
	int i = 0;
	while (names.hasMoreElements()) {
		result[i++] = (String) names.nextElement();
	}
	return result;
}

/**
 * Gets the default registry
 * 
 * @return the default registry
 * @throws FunctionException
 */
public static ScriptRegistry getDefault() throws CodedException2 {
	return forName("xBase");
}

/**
 * Checks if a registry with the specified name is registered
 * 
 * @param name
 *            The registry name
 * @return True if the registry exists
 */
public static boolean isRegistered(final String name) {
	// A null name throws NullPointerException.
	String key = name.toUpperCase();
	return SCRIPTS.containsKey(key);
}

/**
 * Gets the registry by name
 * 
 * @param registryName
 *            The registry name
 * @return The registry
 * @throws FunctionException
 */
public static ScriptRegistry forName(final String registryName)
		throws CodedException2 {

	// An unknown name still returns an empty registry rather than null.
	String rn = registryName.toUpperCase();

	ScriptRegistry scripts = new ScriptRegistry();
	
	if (SCRIPTS.containsKey(rn)) {
		// The shared tables are handed out directly, so changes made through one registry affect
		// every registry of that name.
		scripts.scripts = SCRIPTS.get(rn);
		scripts.columns = SCRIPT_COLUMNS.get(rn);
	}

	return scripts;
}

/**
 * Register the default script columns
 */
private static void registerDefaults() {
	// The xBase column list starts empty.
	ArrayList columnList = new ArrayList();
	SCRIPT_COLUMNS.put("xBase".toUpperCase(), columnList);
}
}
