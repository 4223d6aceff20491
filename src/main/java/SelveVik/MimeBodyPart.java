/*
 * Represents one MIME body part: its header fields, its body, and the rules that keep the two
 * consistent. Headers come in through setHeaders, which parses the content headers into fields,
 * and go out through getHeaders, which rebuilds them from those fields only when none are cached.
 * The body is an in-memory byte array, a file path or an input stream; setting content or a file
 * path clears what the other set and infers type and encoding when neither is known. A part
 * created with loaded false fetches its body from its container on first access and then detaches
 * from it.
 */
package SelveVik;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/** A Mime body part associated with an email Part. */
public class MimeBodyPart extends MessagePart {
	/**
	 * Positions in this array are the encodingIndex values used throughout: 1 is quoted-printable,
	 * 2 is base64 and 5 is uuencode.
	 */
	private static final String[] ENCODING_NAMES = { "7bit", "quoted-printable", "base64",
			"8bit", "binary", "uuencode" };
	/**
	 * sanitizeFileName replaces these characters, along with control characters 0 to 31.
	 */
	private static final char[] INVALID_FILENAME_CHARS = { '\\', '/', '"', ':', '?',
			'*', '<', '>', '|' };
	/**
	 * Maps a file extension to a two-element array holding the content type and the transfer
	 * encoding.
	 */
	private static final Hashtable MIME_TYPES = new Hashtable();
	static {
		HashtableUtil.put(MIME_TYPES, "avi", new String[] { "video/avi",
				ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "bmp", new String[] { "image/bmp",
				ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "com", new String[] { "application/octet-stream",
				ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "css", new String[] { "text/css",
				ENCODING_NAMES[1] });
		HashtableUtil.put(MIME_TYPES, "doc", new String[] { "application/msword",
				ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "exe", new String[] { "application/octet-stream",
				ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "gif", new String[] { "image/gif",
				ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "gz", new String[] { "application/gzip",
				ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "htm", new String[] { "text/html",
				ENCODING_NAMES[1] });
		HashtableUtil.put(MIME_TYPES, "html", new String[] { "text/html",
				ENCODING_NAMES[1] });
		HashtableUtil.put(MIME_TYPES, "jpg", new String[] { "image/jpeg",
				ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "jpeg", new String[] { "image/jpeg",
				ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "mid", new String[] { "audio/midi",
				ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "midi", new String[] { "audio/midi",
				ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "mjpg", new String[] { "video/x-motion-jpeg",
				ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "mov", new String[] { "video/quicktime",
				ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "mp2", new String[] { "audio/mpeg",
				ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "mp3", new String[] { "audio/mpeg",
				ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "mpeg", new String[] { "video/mpeg",
				ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "mpg", new String[] { "video/mpeg",
				ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "pdf", new String[] { "application/pdf",
				ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "png", new String[] { "image/png",
				ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "ppt", new String[] { "application/mspowerpoint",
				ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "sgm", new String[]{ "text/sgml",
				ENCODING_NAMES[1] });
		HashtableUtil.put(MIME_TYPES, "sgml", new String[] { "text/sgml",
				ENCODING_NAMES[1] });
		HashtableUtil.put(MIME_TYPES, "swf", new String[] { "application/x-shockwave-flash",
				ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "tar", new String[] { "application/x-tar",
				ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "tif", new String[] { "image/tiff", ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "tiff", new String[] { "image/tiff",ENCODING_NAMES[2]});
		HashtableUtil.put(MIME_TYPES, "txt", new String[] { "text/plain", ENCODING_NAMES[1] });
		HashtableUtil.put(MIME_TYPES, "wav", new String[] { "audio/wav",ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "wma", new String[] { "audio/x-ms-wma",
				ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "wmv", new String[] { "video/x-ms-wmv",
				ENCODING_NAMES[2] });
		HashtableUtil.put(MIME_TYPES, "xml", new String[] { "text/xml", ENCODING_NAMES[1] });
		HashtableUtil.put(MIME_TYPES, "zip", new String[] { "application/x-compressed",
				ENCODING_NAMES[2] });
	}

	/**
	 * Holds every header of the part. getHeaders rebuilds it from the fields only when it is
	 * empty, so after setHeaders the headers stay exactly as given.
	 */
	protected Vector headers = new Vector(); // cached headers
    /** extra headers appended after the generated ones */
    protected Vector otherHeaders = new Vector();
	protected String contentType     = "";
	protected String contentTypeParams = "";
	protected String contentId       = "";
	protected String disposition     = "";
	protected String dispositionParams = "";
	protected String encodingName    = "";
	protected String fileName        = "";
	protected String name            = "";
	protected String filePath        = "";
	/** Mime boundary if this is a container */
	protected String boundary        = "";
	protected String charset = "";
	/** InputStream of data */
	protected InputStream inputStream = null;
	protected OutputStream outputStream = null;
	public byte[] content = EMPTY_CONTENT;
	public int encodingIndex = -1;
	/** Whether deferred content has been loaded from the container. */
	protected boolean loaded = true;
	private PartContainer container = null;
   /**
    * These record the position and length of a deferred body within the container. loadContent
    * resets them to 0 and to the loaded length.
    */
   public long offset = -1;
   public long size = -1;
   public long readStart = -1;
   public long readEnd = -1;
   private boolean spooled = false;

    /**
     * Because encodingName is still empty here, a stream-built part starts with base64 encoding.
     */
    public MimeBodyPart(InputStream input) {
        setInputStream(input);
    }

    /**
     * The content type defaults to text/plain before the headers are parsed. setContent therefore
     * guesses type and encoding only if both end up empty after the headers and encoding are
     * applied.
     */
    public MimeBodyPart(String headers, int encodingIndex, byte[] body)
	{
		setContentType("text/plain");
        setHeadersFromString(headers);
        setEncodingIndex(encodingIndex);
        setContent(body);
    }

	/**
	 * A part built this way counts as already loaded and has no container to fetch from.
	 */
	public MimeBodyPart() {
		this(true, null);
	}

	/**
	 * The container supplies the default encoding and charset. With loaded false, the body is
	 * fetched from the container on first access.
	 */
	public MimeBodyPart(boolean loaded, PartContainer container)
	{
		this.loaded = loaded;
		this.container = container;
		if (container != null) {
			setEncodingIndex(container.getDefaultEncodingIndex());
			this.charset = container.getDefaultCharset();
		}
	}

    public Vector getOtherHeaders() { 
        return this.otherHeaders; 
    }

	public boolean isSpooled() {
		return this.spooled;
	}

	public void setSpooled(boolean spooled) {
		this.spooled = spooled;
	}

	public String getBoundary() {
		return boundary;
	}

	public void setBoundary(String boundary) {
		this.boundary = (boundary != null) ? boundary : "";
	}

    /** decodes a disposition header into the separate parameters */
    public void parseDisposition(String value)
	{
		// Only a ';' after the first character splits the value. For "attachment; filename=a.txt"
		// the disposition becomes "attachment" and the rest is parsed as parameters.
		int i = value.indexOf(";");
		if (i > 0) {
			disposition = value.substring(0, i);
			String param = value.substring(i + 1);
			parseDispositionParams(param);
		}
        else {
			disposition = value;
        }
    }

    public String getDisposition() {
        return disposition;
    }

    /** extracts the file name and name parameters from the disposition header */
    public void parseDispositionParams(String paramsStr)
	{
		// This is rebuilt on each call. filename and name go to their own fields, so only other
		// parameters are joined here, separated by "; ".
		dispositionParams = "";
        Vector params = HeaderParameter.parseHeaderParameters(paramsStr);
        for (int i = 0; i < params.size(); i++) {
            HeaderParameter param = (HeaderParameter) params.elementAt(i);
            if (param.matchesName("filename")) {
                // The decoded name is sanitized only when the container asks for it.
                fileName = MimeCharsetCodec.decodeText(param.getValue());
				fileName = encodeFileNameIfNeeded(fileName);
            }
            else if (param.matchesName("name")){
                name = MimeCharsetCodec.decodeText(param.getValue());
            }
            else {
				if (dispositionParams.length() > 0) {
					dispositionParams += "; ";
				}
				dispositionParams += param.toString();
            }
        }
    }

	private String encodeFileNameIfNeeded(String fileName)
	{
		if (this.container != null && container.isSanitizeFileNames()) {
			return MimeBodyPart.sanitizeFileName(fileName);
		}
		return fileName;
	}

	/** makes a filename safe for use in the ms windows file system */
	public static String sanitizeFileName(String fileName)
	{
		StringBuffer fname = new StringBuffer(fileName);
		for (int i = 0; i < fname.length(); i++) {
			char ch = fname.charAt(i);
			// Control characters count as illegal as well as the listed ones. For example,
			// "a:b?.txt" becomes "a_b_.txt".
			boolean illegal = (ch >= 0 && ch <= 31);
			if (!illegal) {
				for (int j = 0; j < INVALID_FILENAME_CHARS.length; j++) {
					if (INVALID_FILENAME_CHARS[j] == ch) {
						illegal = true;
						break;
					}
				}
			}
			if (illegal) {
				fname.setCharAt(i, '_');
			}
		}
		return fname.toString();
	}

	/** @return the part of the disposition header after the base value
	 *  eg.: if header was 'attachment; name="txt.snip"; filename="stmt.txt", returns "name="txt.snip"; filename="stmt.txt" */
	public String getDispositionHeader() {
		return buildDisposition();
	}

    public void setContentId(String value) {
        contentId = value;
    }

	public String getContentId() {
        return contentId;
    }
	
    /** decodes a content type header into the separate parameters */
    public void setContentType(String value) {
		// As with dispositions, parameters are parsed only when a ';' follows the first character.
		// Without one, the earlier parameters and charset are kept.
		int i = value.indexOf(";");
		if (i > 0) {
			contentType = value.substring(0, i);
			String param = value.substring(i+1);
			parseContentTypeParams(param);
		}
		else {
			contentType = value;
		}
    }

    public String getContentType() {
		return contentType;
    }

	/** @return the part of the content-type header after the base value
	 *  eg.: if header was 'multipart/related; type="mytype"; boundary="1234", returns "type="mytype"; boundary="1234" */
	public String getContentTypeHeader() {
		return buildContentType();
	}

    /** extracts the boundary and name parameters from the content type header */
    public void parseContentTypeParams(String paramsStr)
	{
		// The charset is reset here and filled only from a charset parameter. That parameter is
		// also kept in contentTypeParams, so it reappears in the rebuilt header.
		contentTypeParams = "";
		charset = "";
        Vector params = HeaderParameter.parseHeaderParameters(paramsStr);
        for (int i = 0; i < params.size(); i++) {
            HeaderParameter param = (HeaderParameter) params.elementAt(i);
            if (param.matchesName("name")) {
                name = MimeCharsetCodec.decodeText(param.getValue());
            }
            else if (param.matchesName("boundary")) {
                boundary = param.getValue();
				// A boundary folded across header lines has its CRLFs removed.
				if (boundary.contains("\r\n")) {
					boundary = boundary.replace("\r\n", "");
				}
            }
            else {
				if (contentTypeParams.length() > 0) {
					contentTypeParams += "; ";
				}
				contentTypeParams += param.toString();
				if (param.matchesName("charset")) {
					charset = param.getValue();
				}
            }
        }
    }

    public void setEncodingIndex(int value) {
		encodingIndex = value;
		// An index outside the table, such as -1, leaves the encoding name empty.
		encodingName = (value >= 0 && value < ENCODING_NAMES.length) ?
			ENCODING_NAMES[value] : "";
	}

    public int getEncodingIndex() {
		return encodingIndex;
	}

    public void setEncoding(String encodingName)
	{
		// Surrounding spaces and one trailing ';' are removed, so " base64; " becomes "base64".
		encodingName = encodingName.trim();
		if (encodingName.endsWith(";")) {
			encodingName = encodingName.substring(0, encodingName.length()-1).trim();
		}
		this.encodingName = encodingName;
		encodingIndex = -1;
		// The uuencode aliases map to index 5 but keep the name as given in encodingName.
		if (StringUtil2.equalsIgnoreCase("x-uuencode", encodingName) ||
			StringUtil2.equalsIgnoreCase("x-uue", encodingName)) {
			encodingIndex = 5;
			return;
		}
		// The match ignores case. An unknown name is still stored but leaves the index at -1.
		for (int j = 0; j < ENCODING_NAMES.length; j++) {
			if (StringUtil2.equalsIgnoreCase(ENCODING_NAMES[j], encodingName)) {
				encodingIndex = j;
				return;
			}
		}
    }

    public String getEncoding() {
		return encodingName;
    }

    public void setFileName(String fileName) {
		applyFileName(fileName);
    }

    public void applyFileName(String fileName)
	{
		setFileNameAndInferType(fileName);
	}

	private void setFileNameAndInferType(String fileName)
	{
		this.fileName = fileName;
		// The type is inferred only when none is set and the name has a dot. For example,
		// "report.PDF" looks up "pdf" and sets application/pdf with base64, while an unknown
		// extension sets application/octet-stream and leaves the encoding unchanged.
		int ipos = fileName.lastIndexOf('.');
		boolean noType = (contentType.length() == 0);
		if (noType && ipos > -1) {
			try {
				String ext = fileName.substring(ipos+1).toLowerCase();
				String[] fields = (String[]) HashtableUtil.get(MIME_TYPES, ext);
				if (fields != null) {  // file extension recognized:
					setContentType(fields[0]);  // assign content type from ext
					setEncoding(fields[1]);  // format file into bytes using supplied type
				}
				else {
					setContentType("application/octet-stream");
				}
			}
			catch(Exception e) {}
		}
		// dispositionParams is cleared on every call, which drops any parameters parsed earlier
		// from a disposition header.
		dispositionParams = "";
	}

    public String getFileName() {
		return getFileNameValue();
    }

    public String getFileNameValue() { 
		return fileName;
    }

    public void setName(String name) {
		this.name = name;
    }

    public String getName() { return name; }

	public void setHeaders(Vector values) {
		setHeaders(values, true);
	}

	public void setHeaders(Vector values, boolean setValues) {
		setHeaders(values, setValues, false);
	}

    /** @param setValues determines whether content-type, content-id, disposition and encoding headers should be parsed */
	public void setHeaders(Vector values, boolean setValues, boolean createMultipart)
	{
        // Every item lands in headers. Items other than the four parsed content headers also go to
        // otherHeaders, so updateHeaders can re-append them.
        otherHeaders.clear();
		headers.clear();
        for (int i = 0; i < values.size(); i++) {
            SpacedText item = (SpacedText) values.elementAt(i);
			boolean other = false;
            if (item.matchesLabel("Content-Type")) {
                if (setValues) {
                    setContentType(item.getText());
                }
            }
            else if (item.matchesLabel("Content-ID")) {
                if (setValues) {
                    setContentId(item.getText());
                }
            }
            else if (item.matchesLabel("Content-Disposition")) {
                if (setValues) {
                    parseDisposition(item.getText());
                }
            }
            else if (item.matchesLabel("Content-Transfer-Encoding")) {
                if (setValues) {
                    setEncoding(item.getText());
                }
            }
			else if (!item.matchesLabel("MIME-Version") || createMultipart) {
				other = true;
			}
            if (!other) {
                   headers.add(item);
            }
            else {
                   headers.add(item);
                   otherHeaders.addElement(item);
            }
        }
	}

	/** update and return the headers vector */
    public Vector getHeaders() {
		// The vector is rebuilt only while empty. Once it holds entries, later field changes do
		// not show in it.
		if (headers.size() == 0) {
			updateHeaders();
		}
        return headers;
    }

	/** parses the headers in the passed string and sets them on this part */
    public void setHeadersFromString(String headers) {
        Vector headerValues = new Vector();
        HeaderBlock.parse(headerValues, headers);
        setHeaders(headerValues);
    }

	public String getHeaderString() {
		return HeaderBlock.serialize(getHeaders());
	}

    public void setFilePath(String path) {
		setFile(path, false);
    }

	/** @param force sets header info even if this property has been set already */
	public void setFile(String path, boolean force)
	{
		// A null path clears only filePath and leaves all other fields as they are.
		if (path == null) {
			filePath = "";
		}
		else {
			filePath = path;
			// Switching from in-memory content to a file drops that content together with its
			// encoding and type, so the header fields below get recomputed.
			if (content.length != 0) {
				content = EMPTY_CONTENT;
				encodingName = "";
				contentType = "";
			}
			// For "docs/a.png" this sets name and file name to "a.png", the disposition to
			// attachment, the encoding to base64 and the type to image/png. Without force, an
			// existing type or encoding on an empty body blocks this whole step.
			if (force || (encodingName.length() == 0 && contentType.length() == 0)) {
				File file = new File(path);
				String fileNm = file.getName();
				setEncodingIndex(2);  // base64
				setName(fileNm);
				parseDisposition("attachment");
				setFileNameAndInferType(fileNm);
			}
		}
    }

    public String getFile() {
		loadContent(true);
		return filePath;
    }

    public void setContent(byte[] value) {
		content = (value != null) ? value : EMPTY_CONTENT;
		// Setting content after a file clears the file path and the name, disposition, type and
		// encoding that the file set.
		if (filePath.length() != 0) {
			filePath = "";
			setName("");
			parseDisposition("");
			applyFileName("");
			encodingName = "";
			contentType = "";
		}
		// The guess scans bytes from the end. Any control byte other than CR, LF or tab gives
		// application/octet-stream with base64. Otherwise, any byte above '~', including every
		// byte of 0x80 or more once sign-extended to char, gives text/plain with quoted-printable.
		// Pure printable ASCII such as "hello" gives text/plain with base64.
		if (encodingName.length() == 0 && contentType.length() == 0) {
			boolean textOnly = false;
			boolean hasUnicode = false;
			for (int i = content.length-1; i >= 0; i--) {
				char ch = (char) content[i];
				if (ch < 32 && ch != '\r' && ch != '\n' && ch != '\t') {
					hasUnicode = true; // don't use 7bit or text
					textOnly = false;
					break;
				}
				if (ch > '~') {
					textOnly = true;
				}
			}
			setEncodingIndex((textOnly) ? 1 : 2);  // if textOnly use quoted printable
			this.contentType = (hasUnicode) ? "application/octet-stream" : "text/plain";
		}
		// Marking the part loaded stops loadContent from later overwriting this content from the
		// container.
		loaded = true;
	}

    public byte[] getContent() {
		return getContentBytes();
    }

	// the body, as the PGP and batch callers name it
	public byte[] getData() { return getContentBytes(); }

	// the body as text, in the part's charset when one is known
	public String getText() {
		byte[] body = getContentBytes();
		String cs = getCharset();
		return StringUtil.isNonEmpty(cs) ? StringUtil.decodeWithCharset(body, cs) : StringUtil.bytesToString(body);
	}

	public byte[] getContentBytes()
	{
		loadContent(false);
		return content;
	}

	private void loadContent(boolean skipIfFile) {
		// This runs at most once, because the container reference is dropped afterwards. The
		// charset falls back to the container's default only when none was set.
		if (!loaded && container != null) { // load the deferred body part from the container
			container.loadPart(this, skipIfFile);
			loaded = true;
			if (StringUtil2.isEmpty(this.charset)) {
				this.charset = container.getDefaultCharset();
			}
			container = null;
			offset = 0;
			size = content.length;
		}
	}

    public int getSize() {
		// Sources are tried in order: the recorded size while unloaded (still -1 if never set),
		// the stream's available() (0 if that throws), the file's length, the content length, then
		// a positive recorded size.
		if (!loaded) {
			return (int) size;
		}
		else if (inputStream != null) {
			try {
				return inputStream.available();
			}
			catch(Exception e) {
				return 0;
			}
		}
		else if (filePath.length() > 0) {
			return (int) (new File(filePath)).length();
		}
		else if (content != null && content.length > 0) {
			return content.length;
		}
		else if (size > 0) {
			return (int) size;
		}
		else {
			return 0;
		}
    }

	public void setInputStream(InputStream input)
	{
		// A stream-backed body defaults to base64 unless an encoding is already set.
		inputStream = input;
		if (encodingName.length() == 0) {
			setEncodingIndex(2);   // base64
		}
	}

	protected String buildContentType()
	{
        StringBuffer contentType = new StringBuffer();
		// The boundary is quoted unless the container asks for it unquoted. For boundary "b1" and
		// name "x" the result is boundary="b1"; name="x", followed by any other parameters.
		if (boundary.length() > 0) {
			if (this.container != null && container.isUnquotedBoundary()) {
				contentType.append("boundary=" + boundary);
			}
			else {
				contentType.append("boundary=\"" + boundary + "\"");
			}
		}
		if (name.length() > 0) {
			if (contentType.length() > 0) {
				contentType.append("; ");
			}
			contentType.append("name=\"" + name + "\"");
		}
		if (this.contentTypeParams.length() > 0) {
			if (contentType.length() > 0) {
				contentType.append("; ");
			}
			contentType.append(this.contentTypeParams);
		}
        return contentType.toString();
	}

	protected String buildDisposition()
	{
        String name = this.name;
        String filename = this.fileName;
        StringBuffer disposition = new StringBuffer();
        // Values are wrapped in double quotes as they stand, with name first, then filename, then
        // the other parameters.
        if (name.length() > 0) {
            disposition.append("name=\"" + name + "\"");
        }
        if (filename.length() > 0) {
            if (disposition.length() > 0) {
                disposition.append("; ");
            }
            disposition.append("filename=\"" + filename + "\"");
        }
        if (this.dispositionParams.length() > 0) {
			if (disposition.length() > 0) {
				disposition.append("; ");
			}
            disposition.append(this.dispositionParams);
        }
        return disposition.toString();
	}

	protected void updateHeaders()
	{
        // Headers are emitted in the order Content-Id, Content-Disposition, Content-Type,
        // Content-Transfer-Encoding, each only when its value is non-empty.
        headers.clear();
		String value = getContentId();
		if (value.length() > 0) {
			headers.addElement(new SpacedText("Content-Id", value));
		}
        value = getDisposition();
		if (value.length() > 0) {
			String params = getDispositionHeader();
			if (params.length() > 0) {
				value += "; " + params;
			}
			headers.addElement(new SpacedText("Content-Disposition", value));
		}
        value = getContentType();
		if (value.length() > 0) {
			String params = getContentTypeHeader();
			if (params.length() > 0) {
				value += "; " + params;
			}
			headers.addElement(new SpacedText("Content-Type", value));
		}
		value = getEncoding();
		if (value.length() > 0) {
			headers.addElement(new SpacedText("Content-Transfer-Encoding", value));
		}
        // Unparsed headers kept by setHeaders follow the generated ones.
        for (int i = 0; i < otherHeaders.size(); i++) {
            SpacedText item = (SpacedText) otherHeaders.elementAt(i);
            headers.addElement(item);
        }
	}

	public InputStream getInputStreamValue() { return inputStream; }

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String getCharset() {
		// A charset is guessed only for spooled parts that have none. The guess is not stored, so
		// detection runs again on each call.
		if (StringUtil2.isEmpty(this.charset) && this.isSpooled()) {
			byte[] body = this.getContentBytes();
			if (body != null && body.length > 0) {
				return detectCharset(body);
			}
		}
		return this.charset;
	}
	
	public void setCharset(String charset) {
		this.charset = charset;
	}

	/** @param fileName: the text after the last '.' is used as the extension
	 *  @return  a String[] containing the content-type and encoding;  null if no mime type found */
	public static String[] getMimeTypeForFile(String fileName) {
		// Returns null for a null or empty name.
		if (StringUtil2.isEmpty(fileName)) {
			return null;
		}
		// When the name has no dot, lastIndexOf gives -1 and the whole name is used as the
		// extension, so "pdf" finds the application/pdf entry.
		String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
		String[] fields = (String[]) HashtableUtil.get(MIME_TYPES, ext);
		return fields;
	}

	/**
	 * Guesses the charset of a body without a declared one: a byte order mark first, then US-ASCII
	 * when every byte is below 0x80, UTF-8 when the bytes form valid UTF-8 sequences, else
	 * ISO-8859-1.
	 */
	private static String detectCharset(byte[] body) {
		if (body.length >= 3 && (body[0] & 0xFF) == 0xEF && (body[1] & 0xFF) == 0xBB && (body[2] & 0xFF) == 0xBF)
			return "UTF-8";
		if (body.length >= 2 && (body[0] & 0xFF) == 0xFE && (body[1] & 0xFF) == 0xFF)
			return "UTF-16BE";
		if (body.length >= 2 && (body[0] & 0xFF) == 0xFF && (body[1] & 0xFF) == 0xFE)
			return "UTF-16LE";
		boolean ascii = true;
		int i = 0;
		while (i < body.length) {
			int b = body[i] & 0xFF;
			if (b < 0x80) {
				i++;
				continue;
			}
			ascii = false;
			// The lead byte decides how many continuation bytes must follow. Bytes 0x80 to 0xC1
			// give -1 and so lead to ISO-8859-1.
			int follow = b >= 0xF0 && b <= 0xF4 ? 3 : b >= 0xE0 ? 2 : b >= 0xC2 && b < 0xE0 ? 1 : -1;
			// A sequence running past the end also counts as invalid, so a body ending in a lone
			// 0xC3 yields ISO-8859-1, while C3 A9 passes as one two-byte sequence.
			if (follow < 0 || i + follow >= body.length)
				return "ISO-8859-1";
			for (int k = 1; k <= follow; k++) {
				if ((body[i + k] & 0xC0) != 0x80)
					return "ISO-8859-1";
			}
			i += follow + 1;
		}
		// ascii stays true only when no byte reaches 0x80, which includes an empty body.
		return ascii ? "US-ASCII" : "UTF-8";
	}
}
