package SelveVik;

/**
 * A row filter of a cursor: its kind tells which operation it guards, and its transform decides
 * which rows it stops. A row the transform is ready to act on is not accepted.
 */
class ChangeFlags implements Releasable {

	private TransformContext transform;
	private final Kind kind;
	private final boolean active;
	private final boolean shared;
	private final int order;

	public ChangeFlags(TransformContext transform, Kind kind, boolean active, boolean shared, int order) {
		this.transform = transform;
		this.kind = kind;
		this.active = active;
		this.shared = shared;
		this.order = order;
	}

	public Kind getKind() {
		return kind;
	}

	/**
	 * A filter without a transform, or switched off, lets every row pass.
	 */
	public boolean isReady() {
		return active && transform != null;
	}

	public boolean isShared() {
		return shared;
	}

	public int getOrder() {
		return order;
	}

	public boolean accepts(RowBase row) {
		try {
			transform.setInput(row);
			return !transform.isReady();
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Name of what the filter checks, for error messages.
	 */
	public String getColumn() {
		return transform == null ? kind.toString() : transform.getName();
	}

	public TransformContext getRecord() {
		return transform;
	}

	@Override
	public void release() {
		if (transform != null)
			transform.release();
		transform = null;
	}

	/**
	 * Operation kinds as bits; has is true when the kinds share a bit. DEFAULT guards navigation
	 * like SEEK, so a row it stops is skipped rather than reported.
	 */
	public static final class Kind {
		public static final Kind NONE = new Kind("None", 0);
		public static final Kind INSERT = new Kind("Insert", 1);
		public static final Kind UPDATE = new Kind("Update", 2);
		public static final Kind DELETE = new Kind("Delete", 4);
		public static final Kind SEEK = new Kind("Seek", 8);
		public static final Kind DEFAULT = new Kind("Default", 8);

		private final String label;
		private final int bits;

		private Kind(String label, int bits) {
			this.label = label;
			this.bits = bits;
		}

		public boolean has(Kind other) {
			return (bits & other.bits) != 0;
		}

		@Override
		public String toString() {
			return label;
		}
	}
}
