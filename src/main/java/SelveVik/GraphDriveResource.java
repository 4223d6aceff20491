/*
 * Holds text fields (each a TextBuffer), an int version, level and count, a boolean flag and a
 * long timestamp. Only the two client time fields have getters. The constructor and reset set
 * every field back to empty, false or zero.
 */
package SelveVik;

public class GraphDriveResource implements Cloneable {

	/**
	 * Object version.
	 */
	private int version;
	
	private TextBuffer clientCreatedTime = new TextBuffer();
	private TextBuffer clientModifiedTime = new TextBuffer();
	private TextBuffer tag = new TextBuffer();
	private TextBuffer source = new TextBuffer();
	private boolean flag;
	private TextBuffer owner = new TextBuffer();
	private TextBuffer category = new TextBuffer();
	private TextBuffer summary = new TextBuffer();
	private int level;
	private TextBuffer key = new TextBuffer();
	private TextBuffer scope = new TextBuffer();
	private TextBuffer origin = new TextBuffer();
	private TextBuffer detail = new TextBuffer();
	private TextBuffer context = new TextBuffer();
	private TextBuffer location = new TextBuffer();
	private TextBuffer remark = new TextBuffer();
	private TextBuffer note = new TextBuffer();
	private TextBuffer description = new TextBuffer();
	private long timestamp;
	private int count;
	private TextBuffer alias = new TextBuffer();	
	
	/**
	 * Constructor.
	 */
	public GraphDriveResource() {
		super();
		reset();
	}

	/**
	 * Reset all fields.
	 */
	public void reset() {
		this.version = 0;
		this.flag = false;
		this.level = 0;
		this.timestamp = 0l;
		this.count = 0;
		this.clientCreatedTime.clear();
		this.clientModifiedTime.clear();
		this.tag.clear();
		this.source.clear();
		this.owner.clear();
		this.category.clear();
		this.summary.clear();
		this.key.clear();
		this.scope.clear();
		this.origin.clear();
		this.detail.clear();
		this.context.clear();
		this.location.clear();
		this.remark.clear();
		this.note.clear();
		this.description.clear();
		this.alias.clear();
	}
	
	
	
	public String getClientCreatedTime() {
		return this.clientCreatedTime.getValue();
	}

	public String getClientModifiedTime() {
		return this.clientModifiedTime.getValue();
	}
	

	/**
	 * Clone object.
	 * 
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException{
		// Object.clone copies field references, so the clone and the original share the same
		// TextBuffer instances. Calling reset on one therefore also clears the text fields of the
		// other.
		return super.clone();
	}
}
