package SelveVik;

/**
 *  Describes a DAV resource.
 */
public class DavResource extends CloneableBase {
    private String contentType;
    private long length;
    private String displayName;
    private String language;
    private String lastModified;
    private String href;
    private boolean collection;

    /**
     * Creates an instance of this class.
     * @param href          the resource href
     * @param displayName   the resource display name
     * @param language      the resource content language
     * @param length        the resource content length
     * @param contentType   the resource content type
     * @param lastModified  the resource last modified date
     * @param collection    true if the resource is a collection
     */
    public DavResource(String href, String displayName, String language, long length, String contentType, String lastModified, boolean collection) {
    	this.contentType = contentType;
    	this.length = length;
    	this.displayName = displayName;
    	this.language = language;
    	this.lastModified = lastModified;
    	this.href = href;
        this.collection = collection;
    }
    
    /**
     * Creates an instance of this class.
     */
    public DavResource() {
    	// The no-argument form uses empty strings rather than nulls, so callers can read the text
    	// fields without a null check.
    	this.contentType = "";
    	this.length = 0;
    	this.displayName = "";
    	this.language = "";
    	this.lastModified = "";
    	this.href = "";
        this.collection = false;
    }

    /**
     * check the resource is a collection
     *
     * @return  true if the resource is a collection
     */
    public boolean isCollection()
    {
        return collection;
    }
    
    /**
     * @return copy of this object
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
    	// Shallow copy; all fields are strings or primitives, so the copy shares no mutable state.
    	return super.clone();
    }
}
