/*
 * Writes XML events from NamespaceStack as normalized markup. Start tags get filtered, sorted
 * namespace declarations and sorted, escaped attributes. Text and processing instructions have
 * their line endings, references and whitespace normalized, and CDATA can become escaped text.
 * emitNode routes each node to a formatter, and emitText places newlines around document-level
 * nodes. When mode2 is 2 or 3 the input is parsed twice: the first pass records in scopes which
 * namespaces each element needs, and finishDocument restarts parsing for a second pass that writes
 * output using them. level is reset before each pass, so both passes give each element the same
 * id.
 */
package SelveVik;

import java.util.Vector;

class XmlFormatWriter extends NamespaceStack {
	/**
	 * Output mode: 2 and 3 select the two-pass scope handling, and 1, 3 and 5 let node type 3 text
	 * be written.
	 */
	private int mode2;
	/**
	 * Set after a document-level node of type 5 or 3 is written, so that the next non-empty output
	 * is preceded by a newline.
	 */
	private boolean afterNewline;
	/**
	 * Becomes true on the first non-empty write; after that, document-level nodes of type 5 or 3
	 * get a newline before them.
	 */
	private boolean contentWritten;
	/**
	 * When true, node type 4 text is written through lookupPrefix; otherwise node type 4 is
	 * dropped.
	 */
	private boolean omitDeclaration;
	/**
	 * When true, CRLF and lone CR become LF in text and processing instructions. When false, raw
	 * CRs reach the escaping step in lookupPrefix and become &#xD;.
	 */
	private boolean indent;
	/**
	 * When false, CDATA content is written as escaped text instead of in its original form.
	 */
	private boolean keepCdata;
	private int collecting; // 0=collectScopes, 1=format
	/**
	 * Ordinal of the most recent start element in document order, not a depth: it is never
	 * decremented, and it serves as the XmlElementScope id.
	 */
	private int level;
	/**
	 * Prefixes from splitQName whose declarations are written even when the element does not use
	 * them; in the two-pass modes each one is removed after the first element where it has a
	 * value.
	 */
	private StringList namespaces2 = new StringList();
	/**
	 * XmlElementScope entries in element order, built in the first pass of a two-pass mode and
	 * read in the second.
	 */
	private Vector scopes = new Vector();

	public XmlFormatWriter(Object input, Object output) {
		super(input, output);
		this.reset();
	}

	public void onDelete(int mode) {
		this.mode2 = mode;
		// The two-pass modes read the input a second time, so it is kept.
		this.setAppending(this.isLenient());
	}

	public void recordText(String text) {
		this.setPatterns(text);
	}

	// the name TransformPipe sets the transform's parameters (its element patterns) by
	public void setTransformParams(String params) {
		this.recordText(params);
	}

	/**
	 * Splits the space-separated prefix list into namespaces2, replacing any earlier list; null or
	 * empty input leaves it empty. For example "#default p" gives the entries "#default" and "p".
	 */
	public void splitQName(String prefixes) {
		this.namespaces2.clear();
		if (prefixes != null && this.lengthOf(prefixes) != 0) {
			this.split(prefixes, " ", this.namespaces2);
		}
	}

	/**
	 * Only sets omitDeclaration, which decides whether node type 4 text is written; no element is
	 * started here.
	 */
	public void startElement(boolean value) {
		this.omitDeclaration = value;
	}

	/**
	 * Sets indent, which turns CR and CRLF normalization on or off in lookupPrefix and
	 * lookupAttrPrefix.
	 */
	public void endElement(boolean value) {
		this.indent = value;
	}

	public void setKeepCdata(boolean value) {
		this.keepCdata = value;
	}

	/**
	 * Called from the constructor. indent starts true, so line endings are normalized unless
	 * endElement(false) is called.
	 */
	private void reset() {
		this.mode2 = 0;
		this.afterNewline = false;
		this.contentWritten = false;
		this.collecting = 0;
		this.level = 0;
		this.scopes.clear();
		this.omitDeclaration = false;
		this.indent = true;
		this.keepCdata = false;
	}

	/**
	 * Normalizes character data in four steps: optional line-ending folding, reference decoding
	 * through unescape, dropping leading whitespace at document level, and writing any remaining
	 * CR as a reference. For example, with indent set, "a\r\nb" becomes "a\nb", and a
	 * document-level "  \n" becomes "". The result is stored in the inherited textBuffer and
	 * returned from there.
	 */
	private String lookupPrefix(String text) {
		PacketBuffer buffer = new PacketBuffer();
		if (this.indent) {
			int length = this.lengthOf(text);

			for (int index = 0; index < length; ++index) {
				char ch = text.charAt(index);
				// A CR followed by LF is skipped so that the LF alone remains; a lone CR becomes
				// LF.
				if (ch == '\r') {
					if (index + 1 < length && text.charAt(index + 1) == '\n') {
						continue;
					}

					ch = '\n';
				}

				buffer.append(ch);
			}

			text = buffer.getString();
		}

		buffer.clear();
		this.unescape(text, buffer);
		text = buffer.getString();
		if (this.compactBuffer() == 0) {
			int length = this.lengthOf(text);

			// leading whitespace is dropped at document level
			int start;
			for (start = 0; start < length && this.isSpaceChar(text.charAt(start)); ++start) {
			}

			// Text outside any element that is all whitespace produces nothing.
			if (start >= length) {
				return "";
			}

			text = text.substring(start);
		}

		PacketBuffer escaped = new PacketBuffer();
		int length = this.lengthOf(text);

		for (int index = 0; index < length; ++index) {
			char ch = text.charAt(index);
			// CRs that reach this point come from indent being off or from a decoded reference
			// such as &#13;.
			if (ch == '\r') {
				escaped.append("&#xD;");
			} else {
				escaped.append(ch);
			}
		}

		this.textBuffer.set(escaped.getString());
		return this.textBuffer.getString();
	}

	// normalizes a processing instruction: collapses whitespace and line endings
	private String lookupAttrPrefix(String text) {
		// State machine over the text: 0 waits for '<', 1 for '?', 2 skips blanks before the
		// target, 3 copies the target and data, 4 copies verbatim after a line break, 5 collapses
		// a blank run, 6 follows a '?', and 7 ignores everything after "?>". For example "<?  pi
		// a ?>" becomes "<?pi a?>".
		PacketBuffer buffer = new PacketBuffer();
		int state = 0;
		int length = this.lengthOf(text);

		for (int index = 0; index < length; ++index) {
			char ch = text.charAt(index);
			switch (state) {
				case 0:
					if (ch == '<') {
						buffer.append(ch);
						state = 1;
					}
					break;
				case 1:
					if (ch == '?') {
						buffer.append(ch);
						state = 2;
					}
					break;
				case 2:
					if (this.isSpaceChar(ch)) {
						break;
					}

					buffer.append(ch);
					if (ch == '?') {
						state = 6;
						break;
					}

					state = 3;
					break;
				case 3:
					// A line break in state 3 is kept (as LF when indent is set, otherwise as
					// written) and switches to state 4, so whitespace after the first line break
					// is no longer collapsed.
					if (ch == '\r') {
						if (length > index + 1 && text.charAt(index + 1) == '\n') {
							if (this.indent) {
								buffer.append('\n');
							} else {
								buffer.append("\r\n");
							}

							++index;
						} else if (this.indent) {
							buffer.append('\n');
						} else {
							buffer.append(ch);
						}

						state = 4;
						break;
					}

					if (ch == '\n') {
						buffer.append(ch);
						state = 4;
						break;
					}

					if (this.isSpaceChar(ch)) {
						state = 5;
						break;
					}

					buffer.append(ch);
					break;
				case 4:
					buffer.append(ch);
					if (ch == '?') {
						state = 6;
					}
					break;
				case 5:
					if (this.isSpaceChar(ch)) {
						break;
					}

					// A blank run directly before '?' is dropped entirely; any other blank run
					// becomes one space before the next character.
					if (ch == '?') {
						buffer.append(ch);
						state = 6;
						break;
					}

					buffer.append(' ');
					buffer.append(ch);
					state = 3;
					break;
				case 6:
					buffer.append(ch);
					if (ch == '>') {
						state = 7;
						break;
					}

					// A '?' that is not followed by '>' is ordinary data, so collapsing resumes.
					state = 3;
					break;
				default:
					break;
			}
		}

		this.textBuffer.set(buffer.getString());
		return this.textBuffer.getString();
	}

	/**
	 * For kind "CDATA" with keepCdata off, the section's value is written as escaped text, so
	 * "a<b" becomes "a&lt;b". In every other case the original text is written unchanged.
	 */
	private String formatCharData(String kind, String value, String text) {
		PacketBuffer buffer = new PacketBuffer();
		buffer.set(value);
		if (this.equalsValue(kind, "CDATA") && !this.keepCdata) {
			// & must be replaced before < and >; otherwise the ampersands introduced by &lt; and
			// &gt; would be escaped a second time.
			buffer.replaceAll("&", "&amp;");
			buffer.replaceAll("<", "&lt;");
			buffer.replaceAll(">", "&gt;");
		} else {
			buffer.set(text);
		}

		this.textBuffer.set(buffer.getString());
		return this.textBuffer.getString();
	}

	/**
	 * Fills four parallel lists for writeStartTag from the current element's MappingTable. These
	 * are the namespace declaration names (filtered, then sorted by name) and the attribute names
	 * (sorted by sortNamespaces), with their escaped values at the same indexes. Names that
	 * filterNamespaces blanked get an empty value so the indexes stay aligned; writeStartTag skips
	 * them.
	 */
	private void prepareStartElement(StringList namespaceNames, StringList attributeNames, StringList namespaceValues, StringList attributeValues) {
		PacketBuffer buffer = new PacketBuffer();
		MappingTable table = this.readCData();
		table.copyPrimaryTo(namespaceNames);
		table.copySecondaryTo(attributeNames);
		this.filterNamespaces(namespaceNames);
		this.sortNames(namespaceNames);
		this.sortNamespaces(attributeNames);

		int index;
		for (index = 0; index < namespaceNames.size(); ++index) {
			if (this.equalsValue(namespaceNames.get(index), "")) {
				namespaceValues.add("");
			} else {
				// The declared value comes from resolveElement and is escaped like any attribute
				// value. buffer is refilled on each call, so its string is read before the next
				// call.
				this.writeAttributeValue(this.resolveElement(namespaceNames.get(index), true), buffer);
				namespaceValues.add(buffer.getString());
			}
		}

		for (index = 0; index < attributeNames.size(); ++index) {
			this.writeAttributeValue(this.parseAttrName(attributeNames.get(index)), buffer);
			attributeValues.add(buffer.getString());
		}

	}

	private void writeEndTag(String name, PacketBuffer buffer) {
		buffer.append("</");
		buffer.append(name);
		buffer.append(">");
	}

	/**
	 * Bubble sort in place by PacketBuffer.compare: after pass p the last p+1 entries are in their
	 * final order. A list of zero or one name is left as it is.
	 */
	private void sortNames(StringList names) {
		PacketBuffer first = new PacketBuffer();
		PacketBuffer second = new PacketBuffer();

		for (int pass = 0; pass < names.size() - 1; ++pass) {
			for (int index = 0; index < names.size() - pass - 1; ++index) {
				first.set(names.get(index));
				second.set(names.get(index + 1));
				if (PacketBuffer.compare(first.getString(), second.getString()) > 0) {
					names.set(index, second.getString());
					names.set(index + 1, first.getString());
				}
			}
		}

	}

	// unprefixed attributes first, prefixed ones ordered by namespace URI, then local name
	private void sortNamespaces(StringList names) {
		PacketBuffer firstPrefix = new PacketBuffer();
		PacketBuffer firstLocal = new PacketBuffer();
		PacketBuffer secondPrefix = new PacketBuffer();
		PacketBuffer secondLocal = new PacketBuffer();
		PacketBuffer first = new PacketBuffer();
		PacketBuffer second = new PacketBuffer();

		for (int pass = 0; pass < names.size() - 1; ++pass) {
			for (int index = 0; index < names.size() - pass - 1; ++index) {
				first.set(names.get(index));
				second.set(names.get(index + 1));
				this.parseQualifiedName(first.getString(), firstPrefix, firstLocal);
				this.parseQualifiedName(second.getString(), secondPrefix, secondLocal);
				// This test and the one below cover disjoint cases (at least one name unprefixed,
				// or both prefixed), so a pair is swapped at most once per step.
				if (!firstPrefix.contentEquals("") && secondPrefix.contentEquals("")
						|| firstPrefix.contentEquals("") && secondPrefix.contentEquals("")
								&& PacketBuffer.compare(firstLocal.getString(), secondLocal.getString()) > 0) {
					names.set(index, second.getString());
					names.set(index + 1, first.getString());
				}

				if (!firstPrefix.contentEquals("") && !secondPrefix.contentEquals("")) {
					// Prefixes are replaced by the value their xmlns: declaration resolves to, so
					// attributes are ordered by namespace and then by local name, not by prefix
					// text. For example p:z and q:a, with p bound to "urn:a" and q to "urn:b",
					// stay in that order.
					firstPrefix.set(this.resolveElement(this.concat("xmlns:", firstPrefix.getString()), true));
					secondPrefix.set(this.resolveElement(this.concat("xmlns:", secondPrefix.getString()), true));
					if (PacketBuffer.compare(firstPrefix.getString(), secondPrefix.getString()) > 0
							|| PacketBuffer.compare(firstPrefix.getString(), secondPrefix.getString()) == 0
									&& PacketBuffer.compare(firstLocal.getString(), secondLocal.getString()) > 0) {
						names.set(index, second.getString());
						names.set(index + 1, first.getString());
					}
				}
			}
		}

	}

	/**
	 * Clears buffer, decodes references through unescape (which keeps < and & escaped), then
	 * escapes double quotes and C0 or DEL control characters. For example a tab is written as
	 * "&#x9;", and a decoded &quot; becomes &quot; again.
	 */
	private void writeAttributeValue(String value, PacketBuffer buffer) {
		buffer.clear();
		PacketBuffer source = new PacketBuffer();
		PacketBuffer decoded = new PacketBuffer();
		source.set(value);
		this.unescape(source.getString(), decoded);
		String text = decoded.getString();
		int length = this.lengthOf(text);

		for (int index = 0; index < length; ++index) {
			char ch = text.charAt(index);
			if (ch == '"') {
				buffer.append("&quot;");
			} else if (this.readReference(ch)) {
				this.appendCharRef(buffer, ch);
			} else {
				buffer.append(ch);
			}
		}

	}

	/**
	 * Decides which namespace declarations the current start tag writes; a declaration is dropped
	 * by blanking its name. In the two-pass modes the list is replaced by the namespaces the first
	 * pass recorded for this element, plus any namespaces2 prefix that has a value here.
	 * Otherwise, names that are not declared on this element, or that are redundant per
	 * isNamespaceRedundant, are blanked.
	 */
	private void filterNamespaces(StringList names) {
		MappingTable table = this.readCData();
		if (this.isLenient()) {
			XmlElementScope scope = this.findScope(this.level);
			if (scope == null) {
				names.clear();
			} else {
				scope.copyUsedNamespaces(names);
			}

			if (this.namespaces2.size() > 0) {
				PacketBuffer value = new PacketBuffer();
				PacketBuffer attribute = new PacketBuffer();
				StringList declared = new StringList();
				this.applyNamespaces(declared);
				StringList consumed = new StringList();

				int index;
				for (index = 0; index < this.namespaces2.size(); ++index) {
					attribute.set("xmlns:");
					attribute.append(this.namespaces2.get(index));
					value.clear();
					// The entry "#default" stands for the unprefixed declaration "xmlns".
					if (attribute.equals("xmlns:#default")) {
						attribute.set("xmlns");
					}

					table.lookupPrimary(attribute.getString(), value);
					// When the name is not declared on this element but applyNamespaces listed it,
					// its resolved value is used instead.
					if (value.length() <= 0 && declared.indexOf(attribute.getString()) != -1) {
						value.set(this.resolveElement(attribute.getString(), false));
					}

					if (value.length() > 0) {
						if (names.indexOf(attribute.getString()) < 0) {
							names.add(attribute.getString());
						}

						// Remembered by position so that the prefix can be removed from
						// namespaces2 below; a prefix is therefore written only at the first
						// element where it has a value.
						consumed.addInt(index);
						if (this.isLenient()) {
							if (scope != null) {
								scope.addUsedNamespace(attribute.getString());
							}
							// Later scopes that would repeat the same binding stop using it, and
							// scopes left with no used namespaces are discarded.
							this.updateScopes(attribute.getString(), value.getString());
						}
					}
				}

				if (consumed.size() > 0) {
					StringList remaining = new StringList();

					for (index = 0; index < this.namespaces2.size(); ++index) {
						boolean found = false;

						for (int position = 0; position < consumed.size(); ++position) {
							if (consumed.getInt(position) == index) {
								found = true;
								break;
							}
						}

						if (!found) {
							remaining.add(this.namespaces2.get(index));
						}
					}

					// namespaces2 is rebuilt from the unconsumed prefixes, keeping their original
					// order.
					this.namespaces2.clear();

					for (index = 0; index < remaining.size(); ++index) {
						this.namespaces2.add(remaining.get(index));
					}

				}
			}
		} else {
			// When the table reports isModified, declarations listed by applyNamespaces but
			// missing from the table are copied onto it and listed, so they are written on this
			// element.
			if (table.isModified()) {
				StringList declared = new StringList();
				this.applyNamespaces(declared);

				for (int index = 0; index < declared.size(); ++index) {
					String name = declared.get(index);
					if (!table.lookupPrimary(name, new PacketBuffer())) {
						table.addMapping(name, this.resolveElement(name, false));
						names.add(name);
					}
				}
			}

			PacketBuffer value = new PacketBuffer();

			// A name survives only if this element's table holds it and no ancestor already
			// provides the same value. Otherwise it is blanked, and writeStartTag later skips
			// blank names.
			for (int index = 0; index < names.size(); ++index) {
				String name = names.get(index);
				if (table.lookupPrimary(name, value) && !this.isNamespaceRedundant(name, value.getString())) {
					continue;
				}

				names.set(index, "");
			}
		}

	}

	/**
	 * Returns the index just past a recognized reference, or -1 so the caller keeps the "&"
	 * literally. Only &apos;, &quot; and numeric references are decoded; for example "&#x41;"
	 * gives 'A' and returns start+6.
	 */
	private int decodeEntity(String text, int start, PacketBuffer result) {
		if (start + 5 < this.lengthOf(text) && this.equalsText(this.substring(text, start, start + 6), "&apos;")) {
			result.set("'");
			return start + 6;
		} else if (start + 5 < this.lengthOf(text) && this.equalsText(this.substring(text, start, start + 6), "&quot;")) {
			result.set("\"");
			return start + 6;
		} else if (start + 3 >= this.lengthOf(text)) {
			return -1;
		} else if (this.equalsText(this.substring(text, start, start + 3), "&#x")) {
			int end = this.indexOf(text, ";", start + 3);
			if (end < 0) {
				return -1;
			} else {
				int value = 0;

				// Hex digits in either case accumulate in base 16; any other character before ';'
				// rejects the reference.
				for (int position = start + 3; position < end; ++position) {
					char ch = text.charAt(position);
					if (ch >= '0' && ch <= '9') {
						value = value * 16 + (ch - 48);
					} else if (ch >= 'a' && ch <= 'f') {
						value = value * 16 + (ch - 97 + 10);
					} else if (ch >= 'A' && ch <= 'F') {
						value = value * 16 + (ch - 65 + 10);
					} else {
						return -1;
					}
				}

				// Hex references are limited to 255 and decimal ones to 65535; larger values leave
				// the text as written.
				if (value > 255) {
					return -1;
				} else {
					result.clear();
					result.append((char) value);
					return end + 1;
				}
			}
		} else if (this.equalsText(this.substring(text, start, start + 2), "&#")) {
			int end = this.indexOf(text, ";", start + 2);
			if (end < 0) {
				return -1;
			} else {
				int value = 0;

				for (int position = start + 2; position < end; ++position) {
					char ch = text.charAt(position);
					if (ch < '0' || ch > '9') {
						return -1;
					}

					value = value * 10 + (ch - 48);
				}

				if (value > 65535) {
					return -1;
				} else {
					result.clear();
					result.append((char) value);
					return end + 1;
				}
			}
		} else {
			return -1;
		}
	}

	/**
	 * Appends text to result with the references that decodeEntity accepts replaced by their
	 * characters. A decoded < or & is written as &lt; or &amp; instead. For example "x&#38;y&lt;"
	 * becomes "x&amp;y&lt;": "&lt;" is not recognized, so its "&" is copied and scanning continues
	 * after it. result is appended to, never cleared here.
	 */
	private void unescape(String text, PacketBuffer result) {
		PacketBuffer decoded = new PacketBuffer();

		while (true) {
			int ampersand = this.indexOf(text, "&", 0);
			if (ampersand < 0) {
				result.append(text);
				return;
			}

			result.append(this.substring(text, 0, ampersand));
			int next = this.decodeEntity(text, ampersand, decoded);
			if (next < 0) {
				result.append("&");
				text = this.substringFrom(text, ampersand + 1);
			} else {
				String value = decoded.getString();
				if (this.equalsText(value, "<")) {
					value = "&lt;";
				} else if (this.equalsText(value, "&")) {
					value = "&amp;";
				}

				result.append(value);
				text = this.substringFrom(text, next);
			}
		}
	}

	/**
	 * Writes the low 8 bits of ch as an uppercase hex reference, collecting digits least
	 * significant first and then reversing them. For example 31 gives 15 ("F") and then 1 ("1"),
	 * which is written as "&#x1F;".
	 */
	private void appendCharRef(PacketBuffer buffer, char ch) {
		buffer.append("&#x");
		StringList digits = new StringList();
		String[] hexDigits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
		int value = ch & 0xff;

		while (value > 0) {
			int digit = value % 16;
			value /= 16;
			digits.add(hexDigits[digit]);
		}

		for (int index = digits.size() - 1; index >= 0; --index) {
			buffer.append(digits.get(index));
		}

		buffer.append(";");
	}

	/**
	 * Writes "<name", then each non-blank namespace declaration, then every attribute, each as
	 * name="value" with the value already escaped, then ">". Each name list must be index-aligned
	 * with its value list, as prepareStartElement builds them.
	 */
	private void writeStartTag(String name, StringList namespaceNames, StringList attributeNames, StringList namespaceValues, StringList attributeValues, PacketBuffer buffer) {
		buffer.append("<");
		buffer.append(name);

		int index;
		for (index = 0; index < namespaceNames.size(); ++index) {
			if (!this.equalsText(namespaceNames.get(index), "")) {
				buffer.append(" ");
				buffer.append(namespaceNames.get(index));
				buffer.append("=\"");
				buffer.append(namespaceValues.get(index));
				buffer.append("\"");
			}
		}

		for (index = 0; index < attributeNames.size(); ++index) {
			buffer.append(" ");
			buffer.append(attributeNames.get(index));
			buffer.append("=\"");
			buffer.append(attributeValues.get(index));
			buffer.append("\"");
		}

		buffer.append(">");
	}

	/**
	 * True for C0 controls and DEL, checked on the whole character.
	 */
	private boolean readReference(char ch) {
		int value = ch;
		return value == 127 || value >= 0 && value <= 31;
	}

	/**
	 * True when a declaration adds nothing. That is the case when the nearest ancestor table
	 * holding the same name maps it to the same value, searching outward from the parent and
	 * stopping after the first table that reports isModified. It is also the case when no ancestor
	 * holds the name and the value is empty; for example xmlns="" with no ancestor default
	 * declaration is redundant. If the current table reports isModified, every declaration is
	 * kept.
	 */
	private boolean isNamespaceRedundant(String name, String value) {
		if (this.readCData().isModified()) {
			return false;
		} else {
			PacketBuffer found = new PacketBuffer();
			boolean stop = false;

			for (int depth = this.compactBuffer() - 2; depth >= 0 && !stop; --depth) {
				MappingTable table = this.scanTo(depth);
				if (table.isModified()) {
					stop = true;
				}

				if (table.lookupPrimary(name, found)) {
					return found.contentEquals(value);
				}
			}

			return this.lengthOf(value) == 0;
		}
	}

	/**
	 * Modes 2 and 3 use the two-pass scope handling.
	 */
	private boolean isLenient() {
		return this.mode2 == 3 || this.mode2 == 2;
	}

	/**
	 * Searches from the newest scope and returns null when no scope has that id, for example after
	 * updateScopes or removeScope discarded it.
	 */
	private XmlElementScope findScope(int elementId) {
		for (int index = this.scopes.size() - 1; index >= 0; --index) {
			XmlElementScope scope = (XmlElementScope) this.scopes.get(index);
			if (scope.getElementId() == elementId) {
				return scope;
			}
		}

		return null;
	}

	/**
	 * Walks scopes in element order. Once a scope that uses name has been met, every later scope
	 * that maps name to nothing or to the same value stops using it. Scopes left with no used
	 * namespaces are then removed back to front, so removals do not shift indexes that are still
	 * to be visited.
	 */
	private void updateScopes(String name, String value) {
		boolean found = false;

		int index;
		for (index = 0; index < this.scopes.size(); ++index) {
			XmlElementScope scope = (XmlElementScope) this.scopes.get(index);
			if (!found) {
				if (scope.isNamespaceUsed(name)) {
					found = true;
				}
			} else {
				PacketBuffer current = new PacketBuffer();
				scope.matchesNamespace(name, current);
				if (current.length() <= 0 || current.equals(value)) {
					scope.removeUsedNamespace(name);
				}
			}
		}

		for (index = this.scopes.size() - 1; index >= 0; --index) {
			if (((XmlElementScope) this.scopes.get(index)).getUsedNamespaceCount() == 0) {
				this.scopes.removeElementAt(index);
			}
		}

	}

	private void removeScope(XmlElementScope scope) {
		for (int index = this.scopes.size() - 1; index >= 0; --index) {
			if ((XmlElementScope) this.scopes.get(index) == scope) {
				this.scopes.removeElementAt(index);
				break;
			}
		}

	}

	/**
	 * First-pass handler. On a start element it creates a scope with id level and records each
	 * prefix the element name or its attributes need, unless stripPrefix reports it already
	 * satisfied. It also adds the namespaces2 prefixes declared on this element and stores the
	 * scope on the table with writeTo. On an end element, the element's scope is discarded if it
	 * ended up using no namespace.
	 */
	private void manageScope(int nodeType) {
		if (nodeType == 1) {
			StringList prefixes = new StringList();
			XmlElementScope created = new XmlElementScope();
			this.scopes.add(created);
			XmlElementScope scope = (XmlElementScope) this.scopes.lastElement();
			MappingTable table = this.readCData();
			// The table and the scope both carry level, which lets the end-element branch find the
			// scope again through getIndex.
			table.setIndex(this.level);
			scope.setElementId(this.level);
			this.collectPrefixes(table, prefixes);

			int index;
			for (index = 0; index < prefixes.size(); ++index) {
				if (!this.stripPrefix(prefixes.get(index))) {
					scope.addUsedNamespace(prefixes.get(index));
				}
			}

			if (this.namespaces2.size() > 0) {
				StringList declared = new StringList();
				table.copyPrimaryTo(declared);

				for (index = 0; index < declared.size(); ++index) {
					PacketBuffer prefix = new PacketBuffer();
					prefix.set(declared.get(index));
					if (prefix.startsWith("xmlns")) {
						// "xmlns:p" becomes "p" and "xmlns" becomes "", for comparison with the
						// namespaces2 entries.
						prefix.set(this.substringFrom(prefix.getString(), 5));
						if (prefix.startsWith(":")) {
							prefix.set(this.substringFrom(prefix.getString(), 1));
						}
					}

					if (this.namespaces2.indexOf(prefix.getString()) != -1) {
						scope.addUsedNamespace(declared.get(index));
					}
				}
			}

			scope.writeTo(table);
		} else if (nodeType == 2) {
			XmlElementScope scope = this.findScope(this.readCData().getIndex());
			if (scope.getUsedNamespaceCount() == 0) {
				this.removeScope(scope);
			}
		}

	}

	/**
	 * Lists, once each, the xmlns attribute names that the element's prefixed attributes and its
	 * own name need. The element name always contributes, as plain "xmlns" when it is unprefixed.
	 * For example element a:x with attributes b:y and z gives "xmlns:b" and then "xmlns:a".
	 */
	private void collectPrefixes(MappingTable table, StringList prefixes) {
		PacketBuffer name = new PacketBuffer();
		PacketBuffer attribute = new PacketBuffer();
		StringList attributeNames = new StringList();
		prefixes.clear();
		table.copySecondaryTo(attributeNames);

		int colon;
		for (int index = 0; index < attributeNames.size(); ++index) {
			attribute.set("xmlns");
			name.set(attributeNames.get(index));
			colon = name.indexOf(":");
			// colon > 0 ignores names without a colon and names that start with one.
			if (colon > 0) {
				name.retain(0, colon);
				attribute.append(":");
				attribute.append(name.getString());
				if (prefixes.indexOf(attribute.getString()) < 0) {
					prefixes.add(attribute.getString());
				}
			}
		}

		attribute.set("xmlns");
		name.set(table.getName());
		colon = name.indexOf(":");
		if (colon > 0) {
			name.retain(0, colon);
			attribute.append(":");
			attribute.append(name.getString());
		}

		if (prefixes.indexOf(attribute.getString()) < 0) {
			prefixes.add(attribute.getString());
		}

	}

	/**
	 * Returns true when the element need not declare name. That holds when the nearest ancestor
	 * scope that uses the name resolves it to the same value as here, or, when there is no such
	 * ancestor, when it resolves to the empty value here.
	 */
	private boolean stripPrefix(String name) {
		for (int depth = this.compactBuffer() - 2; depth >= 0; --depth) {
			XmlElementScope scope = this.findScope(this.scanTo(depth).getIndex());
			if (scope != null && scope.isNamespaceUsed(name)) {
				PacketBuffer inherited = new PacketBuffer();
				inherited.set(this.resolveAt(name, depth));
				return inherited.contentEquals(this.resolveElement(name, true));
			}
		}

		return this.equalsValue("", this.resolveElement(name, true));
	}

	@Override
	protected void emitNode(int nodeType, String text, String kind, String name, String closingName) {
		if (nodeType == 1) {
			++this.level;
		}

		if (this.isLenient() && this.collecting == 0) {
			this.manageScope(nodeType);
		} else {
			if (nodeType == 1) {
				StringList namespaceNames = new StringList();
				StringList attributeNames = new StringList();
				StringList namespaceValues = new StringList();
				StringList attributeValues = new StringList();
				PacketBuffer buffer = new PacketBuffer();
				this.prepareStartElement(namespaceNames, attributeNames, namespaceValues, attributeValues);
				this.writeStartTag(name, namespaceNames, attributeNames, namespaceValues, attributeValues, buffer);
				this.emitText(nodeType, buffer.getString());
			} else if (nodeType == 2) {
				PacketBuffer buffer = new PacketBuffer();
				this.writeEndTag(closingName, buffer);
				this.emitText(nodeType, buffer.getString());
			} else {
				if (nodeType == 5) {
					PacketBuffer buffer = new PacketBuffer();
					buffer.set(this.lookupAttrPrefix(text));
					// A type 5 node whose normalized text contains "xml version" is not written,
					// and neither is one that normalizes to nothing.
					if (buffer.contains("xml version")) {
						return;
					}

					if (buffer.length() == 0) {
						return;
					}

					this.emitText(nodeType, buffer.getString());
				} else if (nodeType == 3) {
					if (this.mode2 == 1 || this.mode2 == 3 || this.mode2 == 5) {
						this.emitText(nodeType, text);
					}
				} else if (nodeType == 0) {
					this.emitText(nodeType, this.lookupPrefix(text));
				} else if (nodeType == 6) {
					this.emitText(nodeType, this.formatCharData(kind, name, text));
				} else if (nodeType == 4 && this.omitDeclaration) {
					this.emitText(nodeType, this.lookupPrefix(text));
				}
			}
		}

	}

	@Override
	protected void finishDocument() {
		if (this.isLenient()) {
			if (this.collecting == 0) {
				this.collecting = 1;
				this.level = 0;
				this.restartParsing();
				this.copyFlags();
			} else {
				this.collecting = 0;
				this.level = 0;
				this.scopes.clear();
				super.finishDocument();
			}
		} else {
			super.finishDocument();
		}

	}

	@Override
	protected void emitText(int nodeType, String text) {
		if ((nodeType == 5 || nodeType == 3) && this.compactBuffer() == 0) {
			if (this.contentWritten) {
				this.writeOutput("\n");
			}

			this.writeOutput(text);
			this.afterNewline = true;
		} else {
			if (this.afterNewline && this.lengthOf(text) > 0) {
				this.writeOutput("\n");
				this.afterNewline = false;
			}

			this.writeOutput(text);
		}

		if (!this.contentWritten && this.lengthOf(text) > 0) {
			this.contentWritten = true;
		}

	}
}
