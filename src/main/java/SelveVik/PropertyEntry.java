package SelveVik;

/**
 * A script object found by ScriptLoader.resolveFile: its file name, the directory it is looked
 * for in, and where it was found (flags 1: a resolver or the file system, 2: the script manager,
 * 4: the key lookup). Read from a store, description holds the script text; found as a file,
 * label holds its path and description stays null.
 */
public class PropertyEntry {

	/** The file name of the script, e.g. "sys_tables.rsd". */
	public String key;

	/** The directory the script is looked for in. */
	public String value;

	/** The path of the script file when it was found on disk. */
	public String label;

	/** The script text when it was read from a resolver, key lookup or script manager. */
	public String description;

	/** Where the script was found: 1, 2 or 4. */
	public int flags;
}
