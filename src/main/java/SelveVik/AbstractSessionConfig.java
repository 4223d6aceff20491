package SelveVik;

/**
 * Base of the schema items a segment definition (MenuGroup) holds: type 1 is a simple element
 * (StringListConstraint), type 2 a composite (ToggleItem).
 */
public abstract class AbstractSessionConfig {
	private String name = "";
	private String schemaId = "";
	private String label = "";
	// 0 marks an optional item, one that may be left empty
	private int state = 1;

	public abstract int getType();

	public int getKind() {
		return getType();
	}

	public boolean isTypeTwo() {
		return getType() == 2;
	}

	public boolean isComposite() {
		return isTypeTwo();
	}

	public int getIndex() {
		return -1;
	}

	public int getWidth() {
		return 0;
	}

	// an item that records no maximum sets no limit
	public int getMaxLength() {
		return Integer.MAX_VALUE;
	}

	public int getSize() {
		return getWidth();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	public String getUser() {
		return getName();
	}

	public String getSchemaId() {
		return schemaId;
	}

	public void setSchemaId(String schemaId) {
		this.schemaId = schemaId == null ? "" : schemaId;
	}

	public String getHost() {
		return getSchemaId();
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label == null ? "" : label;
	}

	public void setTitle(String title) {
		setLabel(title);
	}

	// the description, as the writers put it into comments and desc attributes
	public String getPassword() {
		return getLabel();
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setFlags(int flags) {
		setState(flags);
	}

	/**
	 * True when the item is optional: its value may be empty.
	 */
	public boolean isEmpty() {
		return state == 0;
	}

	public boolean isNillable() {
		return isEmpty();
	}

	public boolean isNullable() {
		return isNillable();
	}

	public boolean isSame(AbstractSessionConfig other) {
		if (other == null || other.getType() != getType())
			return false;
		return name.equals(other.name) && schemaId.equals(other.schemaId) && state == other.state;
	}

	public boolean equalsConfig(AbstractSessionConfig other) {
		return isSame(other);
	}
}
