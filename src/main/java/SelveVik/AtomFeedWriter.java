/*
 * Streams an Atom feed: visitNode records the root item and the operation whose info goes into the
 * header, and each visit call appends one record's XML, writing the header first on the first
 * call, then flushes the buffered text as UTF-8. The namespaces table maps each prefix to its
 * declaration text; it fills while the feed start tag is open and is shared with every
 * AtomFeedBuilder. visitNode must run before the first visit for the operation info to appear.
 */
package SelveVik;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class AtomFeedWriter implements FeedSink {
	/**
	 * Holds text not yet written; flushResponse empties it after each successful write.
	 */
	private StringBuffer buffer = new StringBuffer();

	private boolean headerWritten = false;
	private Attribute feed = null;

	/**
	 * When set, used instead of the context's stream.
	 */
	public OutputStream output = null;
	public boolean autoFlush = true;

	private XmlNamespaceDeclaration prefixes = new XmlNamespaceDeclaration();

	/**
	 * Maps a prefix to its xmlns declaration text; a prefix is declared in the start tag only when
	 * absent here, so each appears once.
	 */
	private Hashtable namespaces = new Hashtable<>();
	private Operation opContext = null;

	private void writeHeader(Context context, Attribute record) throws CodedException2 {
		headerWritten = true;

		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		buffer.append("<feed xmlns=\"http://www.w3.org/2005/Atom\" ");

		buffer.append("xmlns:rsb=\"http://feeds.example/ns/v2/\" ");
		buffer.append("xmlns:dc=\"http://purl.org/dc/elements/1.1/\" ");
		// The fixed prefixes are recorded so later scans do not declare them again.
		namespaces.put("rsb",
				"xmlns:rsb=\"http://feeds.example/ns/v2/\"");
		buffer.append("xmlns:x=\"http://feeds.example/ns/v2/anonymous/\" ");
		namespaces.put("x",
				"xmlns:x=\"http://feeds.example/ns/v2/anonymous/\"");
		namespaces.put("dc", "xmlns:dc=\"http://purl.org/dc/elements/1.1/\"");

		if (context != null) {
			if (this.feed == null)
				this.feed = context.getRootItem();
		}

		if (this.feed != null) {
			// The root item is given a generator value before it is serialized.
			this.feed.setValue("rss:generator",
					NameUtil.escapeXml("FeedServer - http://feeds.example"));

			HashMap nsTable = this.feed.getNamespaceMap();
			Enumeration keys = NameUtil.keysOf(nsTable);

			while (keys.hasMoreElements()) {
				String prefix = (String) keys.nextElement();

				String ns = (String) nsTable.get(prefix);
				prefixes.declarePrefix(prefix, ns);

				if (namespaces.get(prefix) == null) {
					// declarePrefix leaves the text to append in prefixes.declaration.
					namespaces.put(prefix, prefixes.declaration);
					buffer.append(" " + prefixes.declaration);
				}
			}

			declareNamespaces(this.feed);
		}

		if (record != null)
			declareNamespaces(record);

		// Closes the feed start tag, so every namespace declaration must be added before this
		// line.
		buffer.append(">");

		if (opContext != null)
			buffer.append(opContext.toInfoXml());

		if (this.feed != null) {
			// true marks the feed-level element; visit passes false for each record.
			AtomFeedBuilder builder = new AtomFeedBuilder(namespaces, true,
					this.feed);
			builder.isAtom = true;
			builder.addDefaultId = false;

			String dataXml = builder.toXml();

			buffer.append(dataXml);
		} else
			buffer.append("<generator uri=\"http://feeds.example\" version=\"v2\">"
					+ NameUtil.escapeXml("FeedServer - http://feeds.example")
					+ "</generator>");
	}

	/**
	 * Scans element names for a prefix before the first colon; "rss" is skipped. Example:
	 * "media:thumb" with no namespace URI on the record is declared as media bound to the
	 * anonymous namespace, and an unprefixed name makes sure prefix x is declared.
	 */
	private void declareNamespaces(Attribute record) {
		Vector names = record.getElementNames((String) null, false);

		for (int i = 0; i < names.size(); i++) {
			String elem = (String) names.elementAt(i);
			int pos = 0;

			if ((pos = elem.indexOf(':')) != -1) {
				String prefix = elem.substring(0, pos);

				if (!prefix.equals("rss")) {
					if (namespaces.get(prefix) == null) {
						String ns = record.getNamespaceUri(prefix);

						if (ns != null) {
							prefixes.declarePrefix(prefix, ns);
							namespaces.put(prefix, prefixes.declaration);

							buffer.append(" " + prefixes.declaration);
						} else {
							namespaces.put(prefix, "xmlns:" + prefix + "=\""
									+ "http://feeds.example/ns/v2/"
									+ "anonymous/" + "\"");
							buffer.append(" xmlns:" + prefix + "=\""
									+ "http://feeds.example/ns/v2/"
									+ "anonymous/" + "\"");
						}
					}
				}
			} else if (namespaces.get("x") == null) {
				namespaces.put("x", "xmlns:x=\""
						+ "http://feeds.example/ns/v2/"
						+ "anonymous/\"");
				buffer.append(" xmlns:x=\"" + "http://feeds.example/ns/v2/"
						+ "anonymous/\"");
			}
		}
	}

	@Override
	public void visit(Context context, Attribute record)
			throws CodedException2 {
		if (!headerWritten) {
			writeHeader(context, record);
			headerWritten = true;
		}

		AtomFeedBuilder builder = new AtomFeedBuilder(namespaces, false, record);
		builder.isAtom = true;

		String dataXml = builder.toXml();
		buffer.append(dataXml);

		// Each record is written out as soon as it is built.
		flushResponse(context);
	}

	private void flushResponse(Context context) throws CodedException2 {
		try {
			byte[] bytes = null;

			Object lock = null;
			OutputStream stream = this.output;

			bytes = Base64Codec.stringToUtf8Bytes(buffer.toString());

			// A null output field falls back to the context's stream; with neither, the text is
			// discarded but the buffer is still cleared.
			if (stream == null && context.stream != null)
				stream = context.stream;

			if (stream != null) {
				stream.write(bytes);
				stream.flush();
			}

			buffer = new StringBuffer();
		} catch (Exception ex) {
			// On failure the buffer keeps its text and the error is rethrown as a coded exception.
			throw new CodedException2("rsb:atom_repsonse",
					"Unable to write an ATOM feed to the response stream."
							+ "The write failed because of the following error."
							+ CryptoException.messageOf(ex));
		}
	}

	@Override
	public void visitNode(Context context) throws CodedException2 {
		if (feed == null)
			feed = context.getRootItem();

		// The operation on top of the stack wins; otherwise the operation named by the root item's
		// _opname value is looked up.
		if (context.options.operationStack.size() > 0) {
			OperationRef ref = (OperationRef) context.options.operationStack.peek();
			if (ref != null)
				opContext = ref.getScript();
		} else {
			String opName = feed.getValue("_opname", false);
			if (opName != null)
				opContext = (Operation) context.options.operations.get(opName);
		}
	}
}
