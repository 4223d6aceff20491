package SelveVik;

/**
 * The ResourcePath class allows developers to match between different paths to resources.
 */
class ResourcePath {

	//name of the item, could be a file name.
	public String name;

	//The path alias that should be used if known.
	public String alias;

	//The basepath of the item.
	public String basePath;

	//The full path formatted for display
	public String displayName;

	/**
	* Creates a new ResourcePath with empty strings for it's properties.
	*/
	public ResourcePath() {
		// Empty strings keep fullPath and matchesName from hitting null.
		name = "";
		alias = "";
		basePath = "";
		displayName = "";
	}

	public ResourcePath(String name) {
		this.name = name;
		alias = "";
		basePath = "";
		// The display name defaults to the name itself.
		displayName = name;
	}

	public ResourcePath(String alias, String name, String basePath, String displayName) {
		this.name = name;
		this.alias = alias;
		this.basePath = basePath;
		this.displayName = displayName;
	}

	/**
	 * Adds a "/" only between a non-empty base path that lacks one and the name. For example, "a"
	 * with "b" gives "a/b", "a/" with "b" gives "a/b", and "" with "b" gives "b".
	 */
	public String fullPath() {
		String path = name;
		if (basePath.length() > 0 && !basePath.endsWith("/")) {
			path = "/" + path;
		}
		return(basePath + path);
	}

	//Check if the searching path matches this path.
	public boolean matchesName(String path) {
		//we have all hte info in the displayname.
		if (displayName.equalsIgnoreCase(path) || name.equalsIgnoreCase(path) || path.equalsIgnoreCase(fullPath())) {
			return true;
		}
		return false;
	}

}
