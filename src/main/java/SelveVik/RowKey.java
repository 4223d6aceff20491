/*
 * Wraps a SelectItem so it can serve as a hashed and ordered key. The hash comes from the
 * lowercased record alias plus item text and is cached. Equality needs matching hashes plus a
 * strict comparison, while ordering goes through a shared LifecycleComparator whose lenient mode
 * can be switched. The data type is fixed once, either read from TableMetaCache or assigned with
 * conversion. RowComparator compares two aggregates by value and other items by alias and then
 * text, ignoring case, and in lenient mode it treats compatible items as equal.
 */
package SelveVik;

class RowKey extends ValueHolder3<SelectItem> {

	/**
	 * -1 means not yet computed; a null item keeps it at -1.
	 */
	private int cachedHash;
	private boolean finished;
	/**
	 * Integer.MIN_VALUE marks an unknown type, so load and assignValue fill it at most once.
	 */
	private int value4;
	private final LifecycleComparator comparator;
	
	public RowKey( SelectItem obj , LifecycleComparator comparator ) {
		super( obj );
		this.cachedHash = -1;
		this.value4 = Integer.MIN_VALUE;
		this.comparator = comparator;
	}
	
	public RowKey asRow() {
		return this;
	}

	public RowKey asSortKey() {
		return this;
	}

	public void load( TableMetaCache mc ) throws Exception {
		if ( this.value4 != Integer.MIN_VALUE )
			return;
		ColumnDescriptor mmd = mc.getMetaData( getValue() );
		// Missing metadata leaves the type unknown, so a later load or assignValue can still set
		// it.
		if ( mmd == null )
			return;
		this.value4 = mmd.getDataType();
	}	
	
	public int getDataType() {
		return value4;
	}

	public void assignValue( int value4 , QueryExecutionContext connection ) throws Exception {
		// Only the first real type is applied; the value is converted when it differs from the
		// value's own type.
		if ( this.value4 != Integer.MIN_VALUE || value4 == Integer.MIN_VALUE )
			return;
		this.value4 = value4;
		SelectItem obj3 = getValue();
		if ( value4 == obj3.getDepth() )
			return;
		obj3.setValue( TypeConstants.convert( obj3 , value4 , connection ).getData() );
	}

	/**
	 * Applied at most once. It swaps the held item for a duplicate whose state is lowered by
	 * count, so status 10 with count 3 becomes 7.
	 */
	public void adjustRowCount( int count ) throws Exception {
		if ( this.finished )
			return;
		this.finished = true;
		SelectItem obj2 = getValue().duplicate();
		obj2.setState( obj2.getStatus() - count );
		setValue( obj2 );
	}
	
	public String getName() {
		SelectItem obj = getValue();
		return obj.getRecord().getAlias();
	}

	public SelectItem getColumn() {
		return getValue();
	}

	/** A value rather than a column: the item holds a value node (see AbstractSelectItem.isAggregate). */
	public boolean isExpression() {
		return getValue().isAggregate();
	}

	public boolean isNull() {
		SelectItem obj = getValue();
		return obj.isLeaf();
	}

	public int compareRows( RowKey that ) {
		return this.comparator.compare( this , that );
	}

	/**
	 * Forces strict comparison for this call only, and the finally block always switches back to
	 * lenient, whatever the mode was before.
	 */
	public int compareRowsWeak( RowKey that ) {
		this.comparator.stop();
		try {
			return this.comparator.compare( this , that );
		} finally {
			this.comparator.start();
		}
	}
	
	@Override
	public int hashCode() {
		if ( this.cachedHash == -1 && !isNull() ) {
			SelectItem obj = getValue();
			this.cachedHash = ( obj.getRecord().getAlias() + obj.getText() ).toLowerCase().hashCode();
		}
		return this.cachedHash;
	}
	
	@Override
	public boolean equals( Object o ) {
		// Equal hash codes are required, and the keys must then also compare equal under strict comparison.
		if ( this == o )
			return true;
		if ( !( o instanceof RowKey ) )
			return false;
		RowKey that = (RowKey) o;
		// The strict comparison keeps items that are merely compatible from counting as equal.
		return this.hashCode() == that.hashCode() && compareRowsWeak( that ) == 0;
	}
	
	public static class RowComparator implements LifecycleComparator {
		QueryExecutionContext context;
		boolean lenient;

		public RowComparator( QueryExecutionContext connection ){
			this.context = connection ;
			// New comparators start lenient.
			start() ;
		}

		private int compareValues( SelectItem v1 , SelectItem v2 ){
			int res = StringUtils.compareIgnoreCase( v1.getRecord().getAlias() , v2.getRecord().getAlias() ) ;
			if ( res == 0 )
				res = StringUtils.compareIgnoreCase( v1.getText() , v2.getText() ) ;
			return res ;
		}

		public int compareRows( RowKey node1 , RowKey node2 ){
			if ( node1 == node2 )
				return 0 ;
			SelectItem v1 = node1.getValue() ;
			SelectItem v2 = node2.getValue() ;
			// two values (not columns, which hold none while the query is planned) compare by value
			if ( v1.isAggregate() && v2.isAggregate() )
				return v1.compareWith( v2, this.context ) ;
			int res = compareValues( v1 , v2 ) ;
			if ( res == 0 ) 
				return 0 ;
			if ( this.lenient && this.context.isCompatible( v1 , v2 ) )
				return 0 ;
			return res ;
		}

		@Override
		public void start(){
			this.lenient = true ;
		}

		@Override
		public void stop(){
			this.lenient = false ;
		}

		@Override
		public int compare( RowKey o1 , RowKey o2 ) {
			return compareRows( o1 , o2 );
		}
		
	}

}
