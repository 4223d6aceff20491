package SelveVik;

import java.util.Enumeration;

/**
 * The keyword element declares a keyword of its own: elements named like it, parsed after it, run
 * the script file given here with their attributes as the input item (see AliasedKeyword). The
 * declaration takes effect when it is parsed; running it does nothing more.
 */
public class KeywordTag implements Visitable {
	static final PrefixedNames NAMES = new PrefixedNames("keyword", "rsb:keyword", "api:keyword", "arc:keyword");
	private String tagName;
	private XmlElement element;
	private String keyword;
	private String file;

	public KeywordTag(XmlElement element) throws ContextualException {
		this.element = element;
		this.tagName = NAMES.resolveForRequest(element);
		Enumeration attributes = element.attributes.elements();
		while (attributes.hasMoreElements()) {
			XmlAttribute2 attribute = (XmlAttribute2) attributes.nextElement();
			String name = attribute.getName();
			if (name.equals("name")) {
				this.keyword = attribute.getValue();
			} else if (name.equals("file")) {
				this.file = attribute.getValue();
			} else {
				throw new ContextualException(this.tagName, "Unknown attribute \"" + name + "\".", element);
			}
		}
		if (StringUtil.isEmpty(this.keyword) || StringUtil.isEmpty(this.file)) {
			throw new ContextualException(this.tagName, "The 'name' and the 'file' parameters must be specified.", element);
		}
		// The script is found relative to the script that declares the keyword.
		String basePath = element.source == null ? null : element.source.baseUri;
		if (basePath != null) {
			this.file = NameUtil.resolveFile(null, basePath, this.file);
		}
		RequestSession.getRegistry().put(this.keyword, this.file);
	}

	@Override
	public void accept(Context context) throws CodedException2 {
		// Declared at parse time; running the declaration only marks the place.
		context.setLocation(this.element.location);
	}

	public String getTagName() {
		return this.tagName;
	}
}
