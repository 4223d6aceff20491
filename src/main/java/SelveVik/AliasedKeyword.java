/*
 * Binds each attribute of an XML element to a parsed expression, and on a visit evaluates them
 * into a fresh context item that then runs a registered script. The constructor resolves the alias
 * name and label and parses every attribute into a FormatParser. accept wraps traverse in the
 * context's start, error and end notifications.
 */
package SelveVik;

import java.util.Enumeration;
import java.util.HashMap;

public class AliasedKeyword implements Visitable {
	static final PrefixedNames aliasToken = new PrefixedNames("alias", null, null, null);
	private XmlElement definition;
	private String name;
	protected HashMap<String, FormatParser> entries;
	protected String label;

	public AliasedKeyword(XmlElement definition) throws ContextualException {
		this.name = null;
		this.entries = new HashMap<>();
		this.label = "";
		this.definition = definition;
		name = aliasToken.resolveForRequest(definition);
		// The label comes from the registry entry for the element's local name (the key
		// SqlClauseParserFactory finds it by) and picks the script that traverse runs.
		label = (String) RequestSession.getRegistry().get(this.definition.getLocalName());
		try {
			Enumeration enumeration = definition.attributes.elements();
			while (enumeration.hasMoreElements()) {
				XmlAttribute2 attribute = (XmlAttribute2) enumeration.nextElement();
				String key = attribute.getName();
				String value = attribute.getValue();
				entries.put(key, new FormatParser(value, this.definition));
			}
		} catch (CodedException2 e) {
			throw new ContextualException(name, "Unable to parse keyword: " + e.getMessage(), this.definition);
		}
	}

	@Override
	public void accept(Context context) throws CodedException2 {
		context.setLevel(definition.depth);
		context.notifyStart(this);
		try {
			traverse(this, context);
		} catch (CodedException2 e) {
			context.notifyError(this, e);
			throw e;
		} finally {
			context.notifyEnd(this);
		}
	}

	public static void traverse(AliasedKeyword keyword, Context context) throws CodedException2 {
		Attribute previous = context.currentItem();
		Attribute newItem = context.newItem();
		// Each attribute value is evaluated against the current context at visit time, not at
		// construction, so repeated visits can give different values.
		Enumeration enumeration = StringUtil.keysEnumeration(keyword.entries);
		while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			Object value = keyword.entries.get(key).evaluate(context);
			newItem.setObject(key, value);
		}
		// The new item is linked to the item that was current before it and only then passed to
		// the script named by the label.
		newItem.pushItem(previous);
		context.runScript(keyword.label, newItem, null, null, null);
	}
}
