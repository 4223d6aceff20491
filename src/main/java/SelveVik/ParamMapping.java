package SelveVik;

/**
 * A parsed item reference "[@][prefix:]name[#index]", as NameUtil.parseItemRef builds it.
 */
public class ParamMapping {
	/** The reference started with '@' (it names an item, not an attribute). */
	public boolean atPrefixed;
	/** The part before ':', or null. */
	public String prefix;
	/** The name without prefix and index; may hold '*'. */
	public String name;
	/** A '#' followed the name. */
	public boolean hasIndex;
	/** The name holds '*'. */
	public boolean hasWildcard;
	/** The digits after '#', or null. */
	public String indexText;
	/** The 1-based index after '#'; -1 when no digits follow (a count reference) or there is no '#'. */
	public int index = -1;
	/** prefix:name, without the index. */
	public String qualifiedName;
	/** prefix:name#index as given. */
	public String fullName;
}
