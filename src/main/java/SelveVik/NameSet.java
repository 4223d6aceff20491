package SelveVik;

/**
 * The name other script files give PrefixedNames (a tag's bare name and its rsb/api/arc forms).
 */
public class NameSet extends PrefixedNames {
	public NameSet(String name, String rsb, String api, String arc, String... aliases) {
		super(name, rsb, api, arc, aliases);
	}
}
