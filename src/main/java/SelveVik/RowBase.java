/*
 * Holds a table row as a list of columns plus a header that carries the row number, the row length
 * and an optional stamp. It fills these from a byte buffer read through a DataCursor. readFrom
 * loads bytes into the row's buffer. The header is parsed first, then each visible column decodes
 * from where the previous one stopped. With a cipher set, runs of grouped columns are passed in
 * whole units of cipher.available(). The size methods compute the same layout ahead of time, and
 * compareRows orders rows column by column, with an optional base row whose matching non-null
 * columns go to each size and decode call.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Iterator;

abstract class RowBase extends ArrayList<Dimensions> implements Releasable, TableRow {




	/**
	 * Header values that resetToMin and resetToMax write into a row; they are static and mutable,
	 * so they are shared by every row.
	 */
	public static int minPosition = 0, maxPosition = Integer.MAX_VALUE;
	public static int minSize = 0, maxSize = Integer.MAX_VALUE;

	/**
	 * Indexed rows become CursorFactory, others ExtendedFormat; both start with minSize length and an
	 * unset stamp.
	 */
	public static RowBase create(boolean indexed, int position, boolean ascending, ByteBuffer2 cipher, int[] columnFlags) throws Exception {
		return
				indexed ?
						new CursorFactory(position, minSize, CachedFile.UNLIMITED_SIZE, ascending, cipher, columnFlags)
						: new ExtendedFormat(position, minSize, CachedFile.UNLIMITED_SIZE, ascending, cipher, columnFlags);
	}

	/**
	 * Only an exact ExtendedFormat class yields an ExtendedFormat copy; every other subclass is copied
	 * as a CursorFactory.
	 */
	public TableRow duplicate() throws Exception {
		if (getClass().equals(ExtendedFormat.class)) {

			return new ExtendedFormat(this);
		} else
			return new CursorFactory(this);

	}

	/**
	 * The header comes from the overridable createHeader, so a subclass header exists before any
	 * column is added; the column list starts empty.
	 */
	protected RowBase(int position, int length, long stamp, boolean ascending, ByteBuffer2 cipher, int[] columnFlags) throws Exception {
		this.header = createHeader(position, length, stamp);
		this.ascending = ascending;
		this.cipher = cipher;

		this.columnFlags = columnFlags;
	}

	/**
	 * Row number, length and stamp live here, not in fields; releaseRow sets this to null, so the
	 * row's header accessors cannot be used after release.
	 */
	private RowHeader header;

	protected RowHeader createHeader(int position, int length, long stamp) throws Exception {
		return new RowHeaderImpl(position, length, stamp);
	}

	/**
	 * Takes the header values and settings through the main constructor, then calls copy(false) on
	 * each column and appends it with addColumn, which reassigns indexes and rebuilds extras and
	 * the timestamp slot.
	 */
	protected RowBase(RowBase row) throws Exception {
		this(row.getNumber(), row.getRowLength(), row.getRowStamp(), row.ascending, row.cipher, row.columnFlags);
		Checks.check(row != null, "XBase core: wrong row instance to copy from");

		Dimensions cell;
		for (Iterator<Dimensions> cells = row.iterator(); cells.hasNext();) {
			cell = (Dimensions)((Column)cells.next()).copy(false);

			addColumn(cell);
		}//for(Iterator info...
	}


	/**
	 * A column is left out when it is null and not skippable, or when skipNulls is set and
	 * columnFlags holds 0 at its index; the size and decode passes all use this test, so layout
	 * and parsing agree.
	 */
	private boolean isHidden(Column cell) {
		return (!cell.isSkippable() && cell.isNull()) || (skipNulls && columnFlags != null && columnFlags[cell.getIndex()] == 0);
	}

	/**
	 * Encrypted-layout size: starts from the header's encoded size and adds each visible column.
	 * When a run of consecutive grouped columns ends, the run is padded to a multiple of
	 * cipher.available(), and getHeaderSize() is added at the end. Hidden columns neither open nor
	 * close a run.
	 */
	private int computeSize(RowBase row) {
		Checks.check(cipher != null, "Non-initialized encryption");
		// gStart is the offset where the open grouped run began, or -1 when no run is open.
		int offs = header.computeEncodedSize(size2(), row == null ? null : row.header), totalAvailable = cipher.available(), gStart = -1;

		for (Dimensions cell : this) {
			Column self = (Column) cell;
			if (isHidden(self))
				continue;

			if (self.isGrouped()) {
				if (gStart<0)
					gStart = offs;
			} else if (gStart >= 0) {
				// With gStart 10, offs 23 and a unit of 8, the run is 13 bytes and 13 % 8 = 5, so
				// 3 bytes are added and offs becomes 26; an exact multiple adds 0 because of the
				// outer % totalAvailable.
				offs = offs + (totalAvailable - (offs - gStart) % totalAvailable) % totalAvailable;
				gStart = -1;
			}//if (self.isGrouped())...
			offs += self.computeSize(findColumn(row, self.getIndex()));
		}//for(Iterator it...

		// Pads a grouped run that reaches the last column, in the same way.
		if (gStart >= 0)
			offs = offs + (totalAvailable - (offs - gStart) % totalAvailable) % totalAvailable;
		return offs + getHeaderSize();
	}

	/**
	 * Returns the internal array itself; its length can exceed the valid data length held in
	 * bufferLength.
	 */
	public byte[] getBuffer() {
		return buffer;
	}

	@Override
	public Dimensions getColumn(int position) {
		return super.get(position);
	}

	@Override
	public int getNumber() {
		return header.getNumber();
	}

	public void setNumber(int value) throws Exception {
		header.setNumber(value);
	}

	public int getRowLength() {
		return header.getLength();
	}

	public void setRowLength(int value) throws Exception {
		header.setLength(value);
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long value) {
		this.sequence = value;
	}

	/**
	 * Replaces the buffer only when it is missing or too short, so it never shrinks; a replacement
	 * is a fresh array from allocBuffer, not a copy of the old contents.
	 */
	public void setDataLength(int length) {
		if ((getBuffer() == null) || (getBuffer().length < length)) {
			allocBuffer(length);
		}
		bufferLength = length;
	}

	public long getRowStamp() {
		return header.getStamp();
	}

	public void setRowStamp(long stamp) {
		header.setStamp(stamp);
	}

	/**
	 * Flags indexed by column index; a 0 entry hides a column only while skipNulls is true; may be
	 * null.
	 */
	private int[] columnFlags = null;

	public int[] getColumnFlags() {
		return columnFlags;
	}

	/**
	 * Listener columns collected by addColumn; null until the first ConnectionListener column is
	 * added.
	 */
	public PacketList getExtras() {
		return extras;
	}

	/**
	 * readRow parses the header from bytes and returns the offset just past it, where column data
	 * begins; computeEncodedSize gives its encoded length for a column count.
	 */
	public interface RowHeader extends Releasable {
		public int computeEncodedSize(int location, RowHeader row);
		public int readRow(int position, byte[] data, int offset, RowHeader row) throws Exception;
		public int getNumber();
		public void setNumber(int value) throws Exception;
		public int getLength();
		public void setLength(int value) throws Exception;
		public long getStamp();
		public void setStamp(long value);
		public boolean isDeleted();
	}


	/**
	 * Keeps the row length as its own int value, with the row number in countStore and the stamp
	 * beside it; the encoded order is a 4-byte span, the number, the stamp field, then the length.
	 */
	class RowHeaderImpl extends IntColumn implements RowHeader {

		public IntColumn countStore = new IntColumn(0);
		/**
		 * CachedFile.UNLIMITED_SIZE marks an unset stamp, which encodes in 1 byte instead of 8.
		 */
		public long stamp = CachedFile.UNLIMITED_SIZE;

		public RowHeaderImpl(int position, int length, long stamp) throws Exception {
			super(length);
			countStore.setValue(Integer.valueOf(position));
			this.stamp = stamp;
		}//public RowHeaderImpl(int position, int length, long stamp)...

		@Override
		public int computeSize(Dimensions over) {
			// Number plus stamp field (1 byte unset, 8 set) plus length; the 4-byte span prefix is
			// added by computeEncodedSize.
			return countStore.computeSize(over == null ? null : ((RowHeaderImpl) over).countStore) + (stamp == CachedFile.UNLIMITED_SIZE ? 1 : 8) + super.computeSize(over);
		}

		private int headerSize() {
			return 4;
		}

		@Override
		public int decodeFrom(int pageSize, byte[] data, int offset, Column over) throws Exception {
			// end comes from the 4-byte span at offset and is returned whatever the inner fields
			// consumed; the check only ensures they do not run past it.
			int end = readLength(data, offset) + offset;
			offset += headerSize();
			int val = countStore.decodeFrom(pageSize, data, offset, over == null ? null : ((RowHeaderImpl) over).countStore);

			// A zero byte marks a stamp, and the 8-byte long is read starting at that same byte,
			// so the marker counts within the 8; any other byte is a one-byte unset marker.
			if (data[val] == 0) {
				stamp = ByteCodec.readLong(data, val);
				val += 8;
			} else
			{
				stamp = CachedFile.UNLIMITED_SIZE;
				val++;
			}
			Checks.check(super.decodeFrom(pageSize, data, val, over) <= end, "XBase core: wrong row data offset ");
			return end;
		}

		@Override
		public int computeEncodedSize(int depth, RowHeader over) {
			// one bit per column, rounded up to whole bytes
			int bits = depth - 1;
			// With 10 columns bits is 9 and (9 + 7) / 8 = 2 bytes; with 8 columns (7 + 1) / 8 = 1;
			// with 9 columns (8 + 8) / 8 = 2.
			return headerSize() + computeSize((Column) over) + (bits + (8 - bits % 8)) / 8;
		}

		private int readLength(byte[] data, int offset) {
			return ByteCodec.readInt(data, offset);
		}

		@Override
		public int getNumber() {
			return countStore.intValue();
		}

		@Override
		public void setNumber(int value) throws Exception {
			countStore.setValue(Integer.valueOf(value));
		}

		@Override
		public int getLength() {
			return intValue();
		}

		@Override
		public void setLength(int value) throws Exception {
			setValue(Integer.valueOf(value));
		}

		@Override
		public long getStamp() {
			return stamp;

		}

		@Override
		public void setStamp(long value) {
			this.stamp = value;
		}

		@Override
		public int readRow(int pageSize, byte[] data, int offset, RowHeader over) throws Exception {
			return decodeFrom(pageSize, data, offset, (Column) over);
		}

		@Override
		public boolean isDeleted() {

			// Headers of this type never report a deleted row.
			return false;
		}

	}//	class RowHeaderImpl extends IntColumn...


	/**
	 * Returns the new position, which addColumn stores as the column's index.
	 */
	private int addEntry(Dimensions column) {
		super.add(column);
		return size2() - 1;
	}

	/**
	 * Parses only the header from the start of buffer, with length as the page size; a negative
	 * length from storage is rejected as a broken layout.
	 */
	private void setLength(int length) throws Exception {

		if (length < 0)
			throw SqlExceptions.newChain(new ErrorDetails(ErrorCode.FILE_LAYOUT_BROKEN.toString()));

		readHeader(length, buffer, 0, true, null);
	}

	private int readHeader(int pageSize, byte[] data, int offset, boolean needStamp, RowBase row) throws Exception {
		return this.header.readRow(pageSize, data, offset, row == null ? null : row.header);
	}

	/**
	 * Walks the visible columns. For grouped ones it passes byte spans to cipher.write in whole
	 * units of cipher.available() before the column decodes, carrying leftover padding in gAddon.
	 * A non-grouped column first skips any pending padding.
	 */
	private int writeEncrypted(int pageSize, byte[] data, int offset, RowBase row) throws Exception {
		int gAddon = 0, gOffs = 0, totalAvailable = cipher.available();
		for (Dimensions cell : this) {
			Column self = (Column) cell;
			try {
				if (isHidden(self))
					continue;
				Column sourceColumn = findColumn(row, self.getIndex());
				if (self.isGrouped()) {
					int  l = self.computeExtraSize(sourceColumn);
					boolean last = l == 0;

					if (last)
						l = self.computeSize(sourceColumn);
					int offs = 0;

					do {
						// A non-negative trunkSize means the pending padding already covers this
						// span, so nothing goes to the cipher and the padding just shrinks.
						int trunkSize = gAddon - l;
						if (trunkSize < 0) {
							int start = offset + offs + gAddon;
							int chunk = -trunkSize;
							// A 13-byte chunk with a unit of 8 gives gAddon 3 and passes 16 bytes;
							// a following grouped column needing 2 bytes then fits in that
							// padding, leaving gAddon 1.
							gAddon = (totalAvailable - chunk % totalAvailable) % totalAvailable;
							cipher.write(data, start, chunk + gAddon);
						} else
							gAddon = trunkSize;


						// At most two passes. When computeExtraSize is nonzero the extra part goes
						// first and encodeInto's result becomes the second span; otherwise a
						// single pass uses computeSize.
						if (!last) {
							offs = l;
							l = self.encodeInto(data, offset, sourceColumn);
						}//if(!last)...
						last = !last;
					} while (last);
				} else {

					offset += gAddon;
					gAddon = 0;
				}//else if (column.isGrouped())...
				// Checked before each decode, so a column never starts past the page size.
				if (pageSize < offset)
					throw SqlExceptions.newChain(new ErrorDetails(ErrorCode.FILE_LAYOUT_BROKEN.toString()));
				offset = self.decodeFrom(pageSize, data, offset, sourceColumn);
			} finally {
				// Runs for hidden columns and on failure too, so every column leaves the pass with
				// its dirty flag cleared.
				self.setDirty(false);
			}//finally
		}//for(Iterator it...
		// Padding left after a final grouped run is included in the returned end offset.
		return offset + gAddon;
	}

	/**
	 * Null when there is no base row or its column at that position is null, so null columns never
	 * act as a base.
	 */
	private Column findColumn(RowBase row, int position) {
		if (row == null)
			return null;
		final Column column = (Column) row.getColumn(position);
		return column.isNull() ? null : column;
	}

	protected void allocBuffer(int length) {
		buffer = new byte[length];
	}

	/**
	 * Parses the header and then the columns from destination at offset, bounded by size, and
	 * returns the offset after the last visible column.
	 */
	protected int write(int size, byte[] destination, int offset, RowBase row) throws Exception {
		int hsize;
		if (size < offset)
			throw SqlExceptions.newChain(new ErrorDetails(ErrorCode.FILE_LAYOUT_BROKEN.toString()));

		hsize = readHeader(size, destination, offset, false, row);
		return writeRowData(size, destination, hsize, row);
	}

	/**
	 * Parses the row's own buffer from position 0 with no base row.
	 */
	protected int writeBuffer(int size) throws Exception {
		return write(size, buffer, 0, null);
	}


	/**
	 * Copies only header values and the ascending flag; column values, buffer and sequence are
	 * left as they are.
	 */
	public void copyFrom(RowBase row) throws Exception {
		if (this == row)
			return;
		setNumber(row.getNumber());
		setRowLength(row.getRowLength());
		setRowStamp(row.getRowStamp());
		ascending = row.ascending;
	}

	/**
	 * Each column goes to its lowest compareValue position: the default value, which is null in
	 * the base class and sorts first, or the high value when the column is descending. The header
	 * gets minPosition, minSize and an unset stamp, and dirty flags end cleared.
	 */
	public void resetToMin() throws Exception {
		for (Dimensions cell : this)
			((Column) cell).resetToMin();
		setNumber(minPosition);
		setRowLength(minSize);
		setRowStamp(CachedFile.UNLIMITED_SIZE);
		setSequence(CachedFile.UNLIMITED_SIZE);
		resetModified();
	}

	/**
	 * Mirror of resetToMin, using the high value, maxPosition and maxSize.
	 */
	public void resetToMax() throws Exception {
		for (Dimensions cell : this)
			((Column) cell).resetToMax();
		setNumber(maxPosition);
		setRowLength(maxSize);
		setRowStamp(CachedFile.UNLIMITED_SIZE);
		setSequence(CachedFile.UNLIMITED_SIZE);
		resetModified();
	}

	public void resetModified() {
		for (Dimensions property : this)
			((Column) property).setDirty(false);
	}

	/**
	 * Without a cipher, each visible column decodes from where the previous one ended; with one,
	 * the padded grouped path is used instead.
	 */
	protected int writeRowData(int pageSize, byte[] data, int offset, RowBase row) throws Exception {
		if (cipher != null)
			return writeEncrypted(pageSize, data, offset, row);
		for (Dimensions cell : this) {
			Column self = (Column) cell;
			try {
				if (isHidden(self))
					continue;
				if (pageSize < offset)
					throw SqlExceptions.newChain(new ErrorDetails(ErrorCode.FILE_LAYOUT_BROKEN.toString()));
				offset = self.decodeFrom(pageSize, data, offset, findColumn(row, self.getIndex()));
			} finally {
				self.setDirty(false);
			}//finally
		}//for(Iterator it...
		return offset;
	}

	/**
	 * HEAD reads only the header bytes, sized by its encoded size for the current column count,
	 * and parses them with setLength. Otherwise it passes bufferLength as the read offset, parses
	 * the whole row, then notifies extras. Any failure, including layout errors, is rethrown as
	 * STORAGE_READ_ERROR naming the table.
	 */
	public void readFrom(DataCursor cursor, Scope scope) throws Exception {

		boolean headerOnly = scope.isSame(Scope.HEAD);
		try {
			Checks.check((buffer != null) && (buffer.length >= bufferLength), "Wrong row buffer ");

			int offset = headerOnly ? this.header.computeEncodedSize(size2(), null) : bufferLength,
					length = cursor.getOpenStorage().read(cursor.getRowPosition(), getSequence(), getBuffer(), offset, headerOnly);
			if (headerOnly)
				setLength(length);
			else {
				writeBuffer(length);
				notifyExtras(cursor);
			}//else
		}//try
		catch (Exception err) {
			throw SqlExceptions.wrapException(new ErrorDetails(ErrorCode.STORAGE_READ_ERROR.formatWithText(cursor.getTableName())), err);
		}//catch
	}//public void readFrom(DataCursor cursor, Scope scope)

	/**
	 * Hands the cursor to each listener column after a full read; does nothing when no such column
	 * was added.
	 */
	public void notifyExtras(DataCursor info) {
		if (getExtras() == null)
			return;

		for (ConnectionListener monitor : getExtras())
			monitor.onEvent(info);
	}//public void notifyExtras(DataCursor info)

	/**
	 * Drops buffer and cipher, releases the header and every column, then empties the list; a
	 * second call finds a null header and an empty list.
	 */
	protected void releaseRow() {
		cipher = null;
		buffer = null;
		if (header != null)
			header.release();
		header = null;
		for (Dimensions cell : this)
			((Column) cell).release();
		clear();
	}

	@Override
	public boolean equals(Object obj) {
		// Two rows are equal when compareRows returns 0, so only column values and the ascending
		// flag matter, not header values.
		RowBase row = (RowBase) obj;
		return compareRows(row) == 0;
	}//public boolean equals(Object obj)

	@Override
	public int hashCode() {
		return super.hashCode();
	}
	/**
	 * Also forgets listener columns and the timestamp slot, so later addColumn calls start fresh.
	 */
	@Override
	public void clear(){
		if (extras != null)
			extras.clear();
		timestampColumn = -1;
		super.clear();
	}//

	@Override
	public String toString() {
		// Format is row# and the number, then :value or :name(value) for each column.
		String result = "row#" + getNumber() + " ";
		for (Dimensions cell : this) {
			Column self = (Column) cell;
			result += ":" + ((self.getName() == null) ? self.toString() : self.getName() + "(" + self.toString() + ")");
		}//for(Iterator it...
		return result;
	}//public  String toString()

	@Override
	public void release() {
		releaseRow();
	}//public void release(){

	@Override
	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable {
		try {
			releaseRow();
		} finally {
			super.finalize();
		}//finally
	}//protected void finalize() throws Throwable{

	/**
	 * Base for a row's cells, holding a value, its type, a fixed width, a list index, a dirty
	 * flag, a descending flag and ColumnInfo; subclasses supply newInstance, decodeFrom and
	 * getHighValue. Ordering puts null first and is reversed for descending columns.
	 */
	public abstract static class Column implements Dimensions, ExtendedFunctionSet, ValueRef, Releasable {


		private static ValueType2[] valueTypes;
		private static ColumnType[] columnTypes;
		static {
			// Builds lookup tables by type code when the class loads; any failure becomes
			// ExceptionInInitializerError, so the class does not load.
			try {
				valueTypes = new ValueType2[ValueType2.UNKNOWN.getCode()];
				for (int i = 0; i < ValueType2.UNKNOWN.getCode(); i++)
					valueTypes[i] = ValueType2.fromCode(i);

				// The MONEY code maps to CHAR in the value-type table.
				valueTypes[ValueType2.MONEY.getCode()] = ValueType2.CHAR;

				columnTypes = new ColumnType[ValueType2.UNKNOWN.getCode()];
				for (int i = 0; i < ColumnType.UNKNOWN.getOrdinal(); i++)
					columnTypes[i] = ColumnType.UNKNOWN;
				columnTypes[ValueType2.CHAR.getCode()] = ColumnType.STRING;

				columnTypes[ValueType2.NUMERIC.getCode()] = ColumnType.INT32;

			} catch (Exception err) {
				throw new ExceptionInInitializerError(err);
			}//catch
		}//static{


		/**
		 * Ordinals follow declaration order, STRING 0 through UNKNOWN 5, because the instanceCount
		 * = 0 initializer runs after the constants are built.
		 */
		public static final class ColumnType implements Comparable {

			public static final ColumnType
					STRING = new ColumnType("String"),
					BIT = new ColumnType("Bit"),
					BYTE = new ColumnType("Byte"),
					INT16 = new ColumnType("Int16"),
					INT32 = new ColumnType("Int32"),
					UNKNOWN = new ColumnType("Unknown");
			private static int instanceCount = 0;

			private final String typeName;
			private final int ordinal;
			private ColumnType(String s) {
				typeName = s;
				ordinal = instanceCount++;
			}

			public int getOrdinal() {
				return ordinal;
			}

			@Override
			public String toString() {
				return typeName;
			}

			public int compareOrdinal(ColumnType target) {
				// Negative, zero or positive by declaration order.
				return ordinal - target.ordinal;
			}

			@Override
			public int compareTo(Object obj) {
				return compareOrdinal((ColumnType) obj);
			}//public int compareTo(Object obj)

		}//public static final class ColumnType implements Comparable{  

		class ColumnInfo {
			public ColumnInfo(String name, boolean unique, boolean nullable, boolean grouped, boolean indexed) {
				this.name = name;
				this.unique = unique;
				this.nullable = nullable;
				this.grouped = grouped;
				this.indexed = indexed;
			}
			public String name;
			public boolean unique;
			public boolean nullable;
			public boolean grouped;
			public boolean indexed;
			private String label = null;
			private String hint = null;
			public int ordinal = 0;
		}//class ColumnInfo	

		private ValueType2 type;
		protected Object value = null;

		private int size = 0;
		private int index = -1;
		private boolean dirty = false;
		private boolean descending = false;

		public Column(Object value, ValueType2 valueType, int size) {
			super();
			this.value = value;
			this.type = valueType;
			this.size = size;
		}//public Column(Object value, ValueType2 valueType, int size)

		/**
		 * info is the same object as in the source column, so a later setInfo on either column
		 * changes both.
		 */
		public Column(Column over) {
			this(over.value, over.type, over.size);
			this.info = over.info;
			this.descending = over.descending;
		}//public Column(Column over)

		private ColumnInfo info = null;

		/**
		 * Updates an existing info in place rather than replacing it.
		 */
		public void setInfo(String name, boolean unique, boolean nullable, boolean grouped, boolean indexed) {
			if (info==null)
				info = new ColumnInfo(name, unique, nullable, grouped, indexed);
			else {
				info.unique = unique;
				info.nullable = nullable;
				info.indexed = indexed;
				info.grouped = grouped;
				info.name = name;
			}//else
		}//public void setInfo(String name, boolean unique, boolean nullable, boolean grouped, boolean indexed)

		/**
		 * Sets the dirty flag, index and descending from this column; anything else comes from the
		 * subclass's newInstance, and a null result fails the check.
		 */
		public Column copy(boolean copyValue) throws Exception {
			Column result = newInstance(copyValue);
			Checks.check(result != null, "XBase core: Unknown column type. Have you forgot OnDuplicate overloading? ");
			result.setDirty(isDirty());
			result.setIndex(getIndex());
			result.descending = descending;
			return result;
		}//public Column copy(boolean copyValue)

		public void resetToMin() throws Exception {
			setValue(descending ? getHighValue() : getDefaultValue());
			setDirty(false);
		}//public void resetToMin()

		public void resetToMax() throws Exception {
			setValue(descending ? getDefaultValue() : getHighValue());
			setDirty(false);
		}//public void resetToMax()

		/**
		 * Null sorts before any value and two nulls are equal; the raw result is clamped to -1, 0
		 * or 1 and then negated for descending, so a raw 7 becomes -1 in a descending column.
		 */
		public int compareValue(ValueRef property) {
			int result;
			if (isNull())
				result = property.isNull() ? 0 : -1;
			else if (property.isNull())
				result = 1;
			else
				result = compareNonNull(property);
			result = result > 0 ? 1 : result < 0 ? -1 : 0;

			return descending ? -result : result;
		}//public int compareValue(ValueRef property)

		/**
		 * Same null and descending rules as compareValue, but goes through compareDefault, which
		 * subclasses can override.
		 */
		public int compareKey(ValueRef property) {
			long result = isNull() ? (property.isNull() ? 0 : -1) :
					property.isNull() ? 1 : compareDefault(property);
			int out = result > 0 ? 1 : result < 0 ? -1 : 0;
			return descending ? -out : out;
		}//public int compareKey(ValueRef property)

		protected abstract Column newInstance(boolean copyValue) throws Exception;
		public abstract int decodeFrom(int pageSize, byte[] data, int offset, Column over) throws Exception;

		/**
		 * Returning 0 in the encrypted path leaves no second span for the cipher.
		 */
		public int encodeInto(byte[] data, int offset, Column source) {
			return 0;
		}//public int encodeInto(byte[] data, int offset, Column source)

		/**
		 * A null column takes no bytes; otherwise the fixed width plus any extra size relative to
		 * the base column.
		 */
		public int computeSize(Dimensions value) {
			return isNull() ? 0 : size + computeExtraSize(value);
		}//public int computeSize(Dimensions value)

		public int computeExtraSize(Dimensions value) {
			return 0;
		}//public int computeExtraSize(Dimensions value)

		protected int compareNonNull(ValueRef property) {
			Checks.check(!isNull() && !property.isNull(), "Shouldn't be null values to collate");
			// Needs the value to implement Comparable, because it is cast directly.
			return ((Comparable) getValue()).compareTo(property.getValue());
		}

		protected int compareDefault(ValueRef property) {
			return compareNonNull(property);
		}

		public String getText() {
			return isNull() ? "" : getValue().toString();
		}

		@Override
		public boolean equals(Object obj) {
			// Identity test: two distinct columns with equal values are not equal.
			return obj instanceof Column && this == (Column) obj;
		}

		@Override
		public int hashCode() {
			return super.hashCode();
		}

		@Override
		public String toString() {
			return isNull() ? "<null>" : getValue().toString();
		}

		@Override
		public int getIndex() {
			return index;
		}

		public void setIndex(int value) {
			index = value;
		}

		public boolean isDirty() {
			return dirty;
		}

		public void setDirty(boolean value) {
			dirty = value;
		}

		@Override
		public ValueType2 getType() {
			return type;
		}
		@Override
		public ValueType2 getValueType() {
			return type;
		}
		@Override
		public ValueType2 getMinKey() {
			return getType();
		}
		@Override
		public ValueType2 getMaxKey() {
			return getValueType();
		}
		@Override
		public String getName() {
			return info == null ? null : info.name;
		}
		@Override
		public Object getValue() {
			return value;
		}

		@Override
		public void setValue(Object value) throws Exception { 
			this.dirty = true;
			this.value = value; 
		}

		@Override
		public boolean isNull() {
			return getValue() == null;
		}

		@Override
		public int getWidth() {
			return size;
		}

		@Override
		public int getDecimalCount() {
			return 0;
		}

		public Object getDefaultValue() {
			return null;
		}

		public abstract Object getHighValue();

		public boolean isGrouped() {
			return info == null ? false : info.grouped;
		}

		/**
		 * When false, a null column is hidden from size and decode passes.
		 */
		public boolean isSkippable() {
			return false;
		}

		public int compareOrdered(ValueRef property) {
			return compareKey(property);
		}

		@Override
		public void release() {
			value = null;
			this.info = null;
		}

		@Override
		public int compareTo(Object obj) {
			return compareOrdered((ValueRef) obj);
		}

	}//abstract class Column

	private PacketList extras = null;

	/**
	 * HEAD makes readFrom read only the header and ALL makes it read the full row; ordinals are 0
	 * and 1 by the same static-order rule as ColumnType.
	 */
	public static final class Scope implements Comparable {
		public static final Scope
		HEAD = new Scope("Head"),
		ALL = new Scope("All");
		private static int instanceCount = 0;
		private final String label;
		private final int ordinal;

		private Scope(String s) {
			label = s;
			ordinal = instanceCount++;
		}//private Scope(String s)

		@Override
		public String toString() {
			return label;
		}//public String toString()

		public int compareOrdinal(Scope target) {
			return ordinal - target.ordinal;
		}//public int compareOrdinal(Scope target)

		public boolean isSame(Scope target) {
			return compareOrdinal(target) == 0;
		}//public boolean isSame(Scope target)

		@Override
		public int hashCode() {
			return super.hashCode();
		}//public int hashCode()

		@Override
		public int compareTo(Object obj) {
			return compareOrdinal((Scope) obj);
		}//public int compareTo(Object obj)

	}//class Scope


	protected boolean modified = false;
	private byte[] buffer = null;
	/**
	 * Passed to storage reads; resetToMin and resetToMax set it back to UNLIMITED_SIZE.
	 */
	private long sequence = CachedFile.UNLIMITED_SIZE;
	/**
	 * Valid data length within buffer; set by setDataLength.
	 */
	private int bufferLength = 0;
	/**
	 * When false, compareRows negates the column result.
	 */
	private boolean ascending;
	private boolean skipNulls = false;

	/**
	 * When set, sizing and reading use the padded grouped layout.
	 */
	private ByteBuffer2 cipher;

	/**
	 * Index of the single TIMESTAMP column, or -1.
	 */
	private int timestampColumn = -1;

	/**
	 * Compares column by column up to this row's size and stops at the first difference; the other
	 * row must have at least as many columns.
	 */
	private int compareWith(TableRow row) {
		int result = 0;
		for (int i = 0; i < size2() && (result == 0); i++)
			result = ((Column) getColumn(i)).compareValue((ValueRef) row.getColumn(i));
		return ascending ? result : -result;
	}


	/**
	 * The column's index becomes its list position, listener columns go into extras, and only one
	 * TIMESTAMP column is allowed; a second raises ROW_TIMESTAMP_ERROR.
	 */
	public int addColumn(Dimensions value) throws Exception {
		Checks.check(null != value, "Wrong column to append row");
		if (value == null)
			return -1;
		((RowBase.Column) value).setIndex(addEntry(value));

		if (value instanceof ConnectionListener) {
			if (extras == null)
				extras = new PacketList(this);
			extras.add((ConnectionListener) value);
		}//if(value instanceof ConnectionListener)

		if (value.getType().isSameType(SqlTypeCode.TIMESTAMP))
			if (timestampColumn >= 0)
				throw SqlExceptions.newChain(new ErrorDetails(ErrorCode.ROW_TIMESTAMP_ERROR.toString()));
			else
				timestampColumn = value.getIndex();
		return value.getIndex();
	}

	/**
	 * With a cipher, the padded size from computeSize, which also adds getHeaderSize(); without
	 * one, the header's encoded size plus the plain column sizes.
	 */
	protected int computeRowSize(RowBase row) {
		if (cipher != null)
			return computeSize(row);
		return header.computeEncodedSize(size2(), row == null ? null : row.header) + computeDataSize(row);
	}//protected int computeRowSize(RowBase row)

	protected int getHeaderSize() {
		return 4;
	}

	/**
	 * Sum of visible column sizes, with no padding.
	 */
	protected int computeDataSize(RowBase row) {
		int result = 0;
		for (Dimensions cell : this) {
			Column self = (Column) cell;
			if (isHidden(self))
				continue;
			result += self.computeSize(findColumn(row, self.getIndex()));
		}//for(Iterator it...
		return result;
	}//protected int computeDataSize(RowBase row)



	public int compareRows(TableRow row) {
		return compareWith(row);
	}

	@Override
	public int size2() {
		return super.size();
	}

}//class RowBase
