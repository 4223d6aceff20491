package SelveVik;

import java.io.OutputStream;
import java.util.Enumeration;

/**
 * The includetext element writes the text of a file to the output as it stands; unlike include,
 * the file is not parsed as a script.
 */
public class IncludeTag implements Visitable {
	static final PrefixedNames DESCRIPTOR = new PrefixedNames("includetext", "rsb:includetext", "api:includetext", "arc:includetext");
	private String tagName;
	private XmlElement element;
	private FormatParser file;
	private String basePath;

	public IncludeTag(XmlElement element) throws ContextualException {
		this.element = element;
		this.tagName = DESCRIPTOR.resolveForRequest(element);
		this.basePath = element.source == null ? null : element.source.baseUri;
		Enumeration attributes = element.attributes.elements();
		while (attributes.hasMoreElements()) {
			XmlAttribute2 attribute = (XmlAttribute2) attributes.nextElement();
			String name = attribute.getName();
			if (name.equals("file")) {
				this.file = new FormatParser(attribute.getValue(), element);
			} else {
				throw new ContextualException(this.tagName, "Unknown attribute \"" + name + "\".", element);
			}
		}
		if (this.file == null) {
			throw new ContextualException(this.tagName, "The 'file' parameter must be specified.", element);
		}
	}

	@Override
	public void accept(Context context) throws CodedException2 {
		context.setLocation(this.element.location);
		context.notifyStart(this);
		try {
			String path = this.file.evaluate(context);
			if (this.basePath != null) {
				path = NameUtil.resolveFile(context, this.basePath, path);
			}
			String text = NameUtil.readFile((ScriptContext) null, path);
			OutputStream stream = context.getOutput();
			if (stream != null && text != null) {
				stream.write(ByteStringUtils.stringToUtf8Bytes(text));
			}
		} catch (Exception e) {
			CodedException2 error = e instanceof CodedException2 ? (CodedException2) e
					: new ContextualException(this.tagName, CryptoException.messageOf(e), this.element);
			context.notifyError(this, error);
			throw error;
		} finally {
			context.notifyEnd(this);
		}
	}

	public String getTagName() {
		return this.tagName;
	}
}
