/*
 * Builds an Atom service document in the inherited buffer, one resource at a time. Each visit call
 * first makes sure the header exists: initBaseUrl derives xml:base from the root item's links and
 * the current user, then writeServiceHeader opens the service and workspace elements. After that,
 * entity sets become collection links, and from OData 4.0 singletons become metadata:singleton
 * links. The buffer is flushed to the session after each of these steps. getContentType is
 * separate and picks the response media type from the format setting or the Accept header.
 */
package SelveVik;

// Writes an Atom service document listing entity sets and singletons
public class AtomServiceWriter extends AbstractOdataWriter {
	protected String baseUrl = "";//$NON-NLS-1$
	/**
	 * Set by initBaseUrl so that the header is written only once per writer.
	 */
	protected boolean baseUrlInitialized = false;

	@Override
	public void visit(Context sess, Attribute res) throws CodedException2 {
		if (baseUrlInitialized == false) {
			initBaseUrl(sess);
		}

		// A resource that lacks either a kind or a name writes nothing, but the buffer is still
		// flushed.
		if (res != null && StringUtil.isEmpty(res.get("odata:kind")) == false &&
				StringUtil.isEmpty(res.get("odata:name")) == false) { //$NON-NLS-1$
			// The kind is lowercased before comparing, so EntitySet and entityset both match; any
			// other kind is skipped.
			if (res.get("odata:kind").toLowerCase().equals("entityset")) { //$NON-NLS-1$
				writeCollection(res.get("odata:name"));
			} else if (res.get("odata:kind").toLowerCase().equals("singleton") && odataVersion >= 4.0) { //$NON-NLS-1$
				writeLink("metadata:singleton", res.get("odata:name"));
			}
		}

		flush(sess);
	}

	protected void writeServiceHeader(String title) {
		buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");//$NON-NLS-1$

		buffer.append("<service xml:base=\"");//$NON-NLS-1$

		if (title == null) {
			title = "Default";//$NON-NLS-1$
		}

		buffer.append(this.baseUrl);

		buffer.append("\" ");//$NON-NLS-1$

		buffer.append("xmlns:atom=\"http://www.w3.org/2005/Atom\" ");//$NON-NLS-1$
		buffer.append("xmlns:app=\"http://www.w3.org/2007/app\" ");//$NON-NLS-1$

		if (odataVersion >= 4.0) { // OData v4 adds the metadata namespace
			buffer.append("xmlns:metadata=\"").append("http://docs.oasis-open.org/odata/ns/metadata").append("\" ");
			buffer.append("metadata:context=\"$metadata\" ");
		}

		buffer.append("xmlns=\"http://www.w3.org/2007/app\">\r\n");//$NON-NLS-1$
		buffer.append(indentUnit + "<workspace>\r\n");//$NON-NLS-1$
		buffer.append(indent2 + "<atom:title>" + title + "</atom:title>\r\n");//$NON-NLS-1$

	}

	protected void writeCollection(String name) {
		writeLink("collection", name);//$NON-NLS-1$
	}

	/**
	 * The href and the title text both use the XML-escaped name, so a name such as A&B is written
	 * as A&amp;B.
	 */
	protected void writeLink(String linkStyle, String name) {
		buffer.append(indent2 + "<" + linkStyle + " href=\"");//$NON-NLS-1$

		buffer.append(NameUtil.escapeXml(name));

		buffer.append("\">\r\n");//$NON-NLS-1$

		buffer.append(indent3 + "<atom:title>");//$NON-NLS-1$
		buffer.append(NameUtil.escapeXml(name));
		buffer.append("</atom:title>\r\n");//$NON-NLS-1$

		buffer.append(indent2 + "</" + linkStyle + ">\r\n");//$NON-NLS-1$
	}

	protected void initBaseUrl(Context sess) throws CodedException2 {
		// The flag is set before any other work, so if a later step throws, the next visit does
		// not retry and write a second header.
		baseUrlInitialized = true;
		Attribute root = sess.getRootItem();

		baseUrl = root.get("rss:link");

		// Prefer the OData link, cut after ".rsc" and add the user segment
		if (root != null && root.get("odata:link") != null) {
			baseUrl = root.get("odata:link");//$NON-NLS-1$

			if (baseUrl == null) {
				baseUrl = "";//$NON-NLS-1$
			}

			// For example, a link a/b.rsc/odata keeps a/b.rsc/ (ix + 4 spans the .rsc suffix), and
			// user u then gives a/b.rsc/@u/. A link without .rsc is kept whole.
			int ix = baseUrl.indexOf(".rsc");//$NON-NLS-1$

			if (ix > -1) {
				baseUrl = baseUrl.substring(0, ix + 4) + "/";//$NON-NLS-1$
			}

			String user = AccessRestriction.extractAtUser(ThreadContext.current());

			if (!StringUtil.isEmpty(user)) {
				baseUrl += "@" + user + "/";//$NON-NLS-1$ //$NON-NLS-1$
			}
		}

		writeServiceHeader(this.feedTitle);
		flush(sess);
	}

	/**
	 * The result is application/xml only for an explicit xml or application/atom+xml format, or
	 * for an Accept header that names application/xml or application/atom+xml. Every other case,
	 * including an empty Accept value, gets application/atomsvc+xml.
	 */
	@Override
	protected String getContentType(Context sess) throws CodedException2 {
		Attribute root = sess.getRootItem();
		String format = root.get("odata:format");

		// Without an explicit format, decide from the Accept header
		if (NameUtil.isEmpty(format)) {
			Attribute httpHeader = sess.getItem("_httpheaders");
			String accept = httpHeader.get("Accept");

			if (!NameUtil.isEmpty(accept)) {
				if (accept.indexOf("application/xml") > -1 ||
						accept.indexOf("application/atom+xml") > -1) {
					return "application/xml;charset=utf-8";
				}

				return "application/atomsvc+xml;charset=utf-8";//$NON-NLS-1$
			}

			return "application/atomsvc+xml;charset=utf-8";
		} else if (format.equalsIgnoreCase("xml") || format.equalsIgnoreCase("application/atom+xml")) {
			return "application/xml;charset=utf-8";
		}

		return "application/atomsvc+xml;charset=utf-8";//$NON-NLS-1$
	}
}
