package SelveVik;

import java.io.InputStream;

/**
 * A content body part whose data can be read as a stream.
 */
public class ContentStream extends MimeBodyPart {

    /**
     * Creates an instance of this class that wraps a value provided by the caller.
     * 
     * @param fromMemory    true if the content stream wraps data in memory.
     * @param cs            The data source.  
     */
    public ContentStream(boolean fromMemory, ContentSource cs) {
        super(fromMemory, cs);
    }
    
    /**
     * Creates an instance of this class with empty name, content type and headers.
     */
    public ContentStream() {
        this("","","");
    }
    
    /**
     * Creates an instance of this class from a name, content type and headers.
     * 
     * @param name          The name of the resource. 
     * @param contentType   The content type of the resource; ignored when empty.
     * @param headers       The headers.
     */
    public ContentStream(String name, String contentType, String headers) {
        super();
        this.setFileName(name);
        // An empty content type leaves the content type unchanged; a null content type throws
        // because length() is called on it.
        if(contentType.length()>0)
            this.setContentType(contentType);
        this.setHeadersFromString(headers);
    }
    
    /**
     * Get the InputStream for reading this content stream.
     * @return the InputStream for reading this content stream.
     */
    public InputStream getInputStream(){
        return this.getInputStreamValue();
    }

}
