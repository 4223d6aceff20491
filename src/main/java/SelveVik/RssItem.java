package SelveVik;

/**
 * RSS "item" element whose title, description and link are set as named child values, with
 * optional footer text written after the element's content. getContent rebuilds its text whenever
 * the started flag is set; otherwise it returns the last rendered text.
 */
public class RssItem extends RssElement {
	
	private String content = "";
	private String footer = "";
	private boolean valid = true;
	
	/**
	* Default constructor for RssItem...
	*/
	public RssItem() {
		this("", "", "");
	}
	
	public RssItem(String title, String description, String link) {
		super("item", "");
		// Setting started makes the first getContent call render the element instead of returning
		// the empty content.
		started = true;
		setTitle(title);
		// Despite the method name, this stores the description value.
		findAttribute(description);
		setLink(link);
	}
	
	/**
	 * The rendered text is cached in content, so while started is false the last rendering is
	 * returned unchanged.
	 */
	public String getContent() throws ProviderException {
		if(started) {
			StringBuffer c = new StringBuffer();
			writeElement(c);
			this.content = c.toString();
		}
		return content;
	}
	
	public void findAttribute(String value) throws ProviderException {
		setValue("description",value);
	}
	
	public void setLink(String s) throws ProviderException {
		setValue("link",s);
	}
	
	public void setTitle(String t) throws ProviderException {
		setValue("title",t);
	}
	
	public void setFooter(String footerText) {
		footer = footerText;
		// Marks the item for rendering again so the footer appears in the next getContent.
		started = true;
	}
	
	@Override
	public Object clone() {
		RssItem c = new RssItem();
		// Children that are Cloneable are deep-copied and the rest are shared; the cast assumes
		// every Cloneable child is an RssElement.
		for (int i=0; i<size(); i++) {
			if (elementAt(i) instanceof Cloneable) {
				c.add(((RssElement)(elementAt(i))).clone());
			} else {
				c.add(elementAt(i));
			}
		}
		c.setFooter(this.footer);
		return c;
	}
	
	@Override
	public void writeContent(StringBuffer out) {
		super.writeContent(out);
		// An empty footer adds nothing; otherwise the footer is written followed by CRLF.
		if (footer.length() > 0) {
			out.append(footer + "\r\n");
		}
	}
}
