/*
 * Passes XML events on to the writer while it keeps a stack of per-element scopes, each holding
 * the element's namespace declarations and its other attributes. A start event pushes a scope,
 * fills it and tests the path rules, and an end event pops it. The first rule that matches outside
 * an already matched subtree stores its key in buffer2 and marks that scope, and the key is
 * cleared when that scope closes. The output mode then decides whether events inside or outside
 * the matched subtrees are dropped.
 */
package SelveVik;

import java.util.Vector;

/***
 * Filters XML events by path rules, tracking element scopes and their
 * namespace mappings on a stack.
 ***/
class NamespaceStack extends XmlFileWriter {
	/**
	 * Holds one MappingTable per open element. The last entry is the innermost scope.
	 */
	private Vector stack;
	/**
	 * PathMatcher list built by setPatterns; while it is empty, no event is dropped.
	 */
	private Vector rules;
	/**
	 * Key of the rule matched by the open subtree, non-empty only while events are inside that
	 * subtree.
	 */
	private TextBuffer buffer2;
	/**
	 * Read by reset(): 0 keeps only matched subtrees, 1 drops them and 2 keeps everything; restart
	 * sets it to 0.
	 */
	private int mode;

	public NamespaceStack(final Object aSource, final Object aTarget) {
		super(aSource, aTarget);
		stack = new Vector<>();
		rules = new Vector<>();
		buffer2 = new TextBuffer();

		try {
			restart();
		} catch (ProviderException ex) {
		}
	}

	/**
	 * Replaces all rules with one PathMatcher per comma-separated pattern, in order, so an earlier
	 * pattern wins when several match.
	 */
	public void setPatterns(final String str) {
		String item;
		StringList items = new StringList();
		splitInto(str, ",", items);
		rules.clear();

		for (int i = 0; i < items.size(); i++) {
			item = items.get(i);
			PathMatcher matcher = new PathMatcher();
			matcher.parsePattern(item);
			rules.add(matcher);
		}
	}

	public void scanLoop(final int newId) {
		mode = newId;
	}

	// the name TransformPipe sets the output mode by
	public void setOutputMode(final int mode) {
		scanLoop(mode);
	}

	public int compactBuffer() {
		return stack.size();
	}

	/**
	 * Looks up a non-namespace attribute of the innermost element only.
	 */
	public String parseAttrName(final String key) {
		textBuffer.clear();

		if (stack.size() > 0) {
			readCData().lookupSecondary(key, textBuffer);
		}

		return textBuffer.getText();
	}

	public String resolveElement(final String key, final boolean reverse) {
		textBuffer.clear();
		// With reverse true the search starts at the innermost scope, and with false at its
		// parent, which skips the current element's own declarations. Inner scopes are searched
		// first, so the nearest declaration wins; if none matches, the cleared buffer's text is
		// returned.
		int lastIndex = (reverse) ? (stack.size() - 1) : (stack.size() - 2);

		for (int i = lastIndex; i >= 0; i--) {
			if (((MappingTable) stack.get(i)).lookupPrimary(key, textBuffer)) {
				return textBuffer.getText();
			}
		}

		return textBuffer.getText();
	}

	public String resolveAt(final String key, final int lastIndex) {
		textBuffer.clear();

		for (int i = lastIndex; i >= 0; i--) {
			if (((MappingTable) stack.get(i)).lookupPrimary(key, textBuffer)) {
				return textBuffer.getText();
			}
		}

		return textBuffer.getText();
	}

	public void applyNamespaces(final StringList newLine) {
		// Starts at the parent of the innermost scope, so the current element's own declarations
		// are not copied; inner scopes are copied first.
		for (int i = stack.size() - 2; i >= 0; i--) {
			MappingTable top = (MappingTable) stack.get(i);
			top.copyPrimaryTo(newLine, true);
		}
	}

	public MappingTable readCData() {
		if (stack.size() == 0) {
			return null;
		}

		return (MappingTable) stack.lastElement();
	}

	/**
	 * Returns null for an empty stack; otherwise key must be a valid stack index.
	 */
	public MappingTable scanTo(int key) {
		if (stack.size() == 0) {
			return null;
		}

		return (MappingTable) stack.get(key);
	}

	@Override
	public void restart() {
		super.restart();
		mode = 0;
	}

	private void collectAttributes(final StringList aNames,
			final StringList aValues) {
		int attrCount = attributes.size();

		for (int i = 0; i < attrCount; i++) {
			TextBuffer n = new TextBuffer();
			XmlAttribute2 attr = (XmlAttribute2) attributes.get(i);
			String prefix = attr.getPrefix();
			String loc = attr.getName();
			String val = attr.getValue();

			n.setText(prefix);

			// An unprefixed attribute keeps only its local name, while prefix xs with name id
			// gives xs:id.
			if (n.length() > 0) {
				n.append(":");
			}

			n.append(loc);
			aNames.add(n.getText());
			aValues.add(val);
		}
	}

	private void applyAttributes(final MappingTable aKey, final String anElementName) {
		String attrName;
		String attrValue;
		StringList aNames = new StringList();
		StringList aValues = new StringList();

		aKey.setName(anElementName);
		collectAttributes(aNames, aValues);

		for (int i = 0; i < aNames.size(); i++) {
			attrName = aNames.get(i);
			attrValue = aValues.get(i);

			// Names starting with xmlns, such as xmlns or xmlns:a, become namespace mappings, and
			// all others become secondary mappings.
			if (startsWith(attrName, "xmlns")) {
				aKey.addMapping(attrName, attrValue);
			} else {
				aKey.addSecondaryMapping(attrName, attrValue);
			}
		}
	}

	private boolean matchRules(final MappingTable aKey) {
		for (int i = 0; i < this.rules.size(); i++) {
			MappingTable par = null;

			// The root scope has no parent, so null is passed for it.
			if (stack.size() >= 2) {
				par = (MappingTable) stack.get(stack.size() - 2);
			}

			((PathMatcher) this.rules.get(i)).updateMatch(par, aKey);
		}

		// Every rule is still updated above, but inside a matched subtree no new match is taken,
		// so a nested match leaves the outer key in place.
		if (buffer2.length() > 0) {
			return false;
		}

		for (int i = 0; i < this.rules.size(); i++) {
			PathMatcher rule = (PathMatcher) this.rules.get(i);

			if (rule.matches(aKey)) {
				buffer2.setText(rule.getKey());
				return true;
			}
		}

		return false;
	}

	/**
	 * Answers whether the current event is dropped; it never drops anything when there are no
	 * rules or when the mode is unknown.
	 */
	private boolean reset() {
		if (rules.size() > 0) {
			switch (mode) {
			case 0:
				return buffer2.length() == 0;

			case 1:
				return buffer2.length() > 0;

			case 2:
				return false;

			default:
				break;
			}
		}

		return false;
	}

	@Override
	protected void emit(final int aType, final String aPrefix,
			final String aUri, final String aName, final String aText) {
		MappingTable top;

		if (aType == 1) {
			// add a new top to scope stack
			top = new MappingTable();
			stack.add(top);

			top = readCData();

			// copy attributes...checking for any new prefixes declared here
			applyAttributes(top, aName);

			// Test rules
			if (matchRules(top)) {
				// Marks the scope that opened the match, so its end event clears buffer2.
				top.setModified(true);
			}

			// check if we need to exclude from the stream
			if (!reset()) {
				emitNode(aType, aPrefix, aUri, aName, aText);
			}
		} else if (aType == 2) {
			// This check runs before buffer2 is cleared, so the end tag of a matched element is
			// treated the same way as its start tag.
			if (!reset()) {
				emitNode(aType, aPrefix, aUri, aName, aText);
			}

			if (readCData().isModified()) {
				buffer2.clear();
			}

			// remove element from scope stack
			stack.removeElementAt(stack.size() - 1);
		} else if (!reset()) {
			emitNode(aType, aPrefix, aUri, aName, aText);
		}
	}
}
