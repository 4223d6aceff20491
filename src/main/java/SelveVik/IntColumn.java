/*
 * Column holding an Integer with a fixed four-byte width. It decodes its value from a byte array
 * through ByteCodec and orders itself against other values after casting them to int.
 */
package SelveVik;

class IntColumn extends RowBase.Column {
	
	/**
	 * INT values are unboxed directly and CHAR values are parsed as text, so "12" gives 12 and
	 * non-numeric text throws NumberFormatException. Any other value must have INT as its minimum
	 * key or the check fails.
	 */
	private static int castToInt( ValueRef v0 ){
		ValueType2 vt = v0.getMaxKey();
		Checks.check( !v0.isNull() , "XBase core: null value in IntColumn cannot be casted to integer value" );
		if ( vt.isSameType( SqlTypeCode.INT ) ) {
			return ( ( (Integer) v0.getValue() ).intValue() );
		} else if ( vt.isSameType( ValueType2.CHAR ) ) {
			return Integer.parseInt( v0.getValue().toString() );
		}
		Checks.check( v0.getMinKey().isSameType( SqlTypeCode.INT ) , "XBase core: wrong column type to cast value" );
		return ( ( (Integer) v0.getValue() ).intValue() );
	}
	
	public IntColumn(){
		this( SqlTypeCode.INT );
	}

	protected IntColumn( ValueType2 vt ){
		super( null , vt , 4 );
	}

	public IntColumn( int initValue ){
		super( Integer.valueOf( initValue ) , SqlTypeCode.INT , 4 );
	}

	public IntColumn( IntColumn c ){
		super( c );
	}

	@Override
	public Object getHighValue(){
		return Integer.MAX_VALUE;
	}

	@Override
	public void setValue( Object newValue ) throws Exception{
		// The cast means any non-Integer, non-null value throws ClassCastException.
		super.setValue( ( newValue == null ) ? newValue : ( Integer ) newValue );
	}

	public int intValue(){
		Checks.check( !isNull() , "Null value cannot be casted to integer" );
		return ( ( Integer ) getValue() ).intValue();
	}

	@Override
	protected RowBase.Column newInstance( boolean copyValue ){
		return new IntColumn( this );
	}

	@Override
	public int decodeFrom( int pageSize , byte[] data , int offset , RowBase.Column over ) throws Exception{
		// Reads 4 bytes from the array into the value and returns the
		// offset just past them.
		value = ByteCodec.readInt( data , offset );
		return ( offset + 4 );
	}

	@Override
	public int computeSize( Dimensions source ){
		Checks.check( true , "Should be implemented ?" );
		return super.computeSize( source );
	}

	@Override
	public int computeExtraSize( Dimensions options ){
		// One extra byte is counted when options holds a non-null value, otherwise none.
		return ( ( ( options != null ) && !options.isNull() ) ? 1 : 0 );
	}

	@Override
	public int encodeInto( byte[] destination , int offset , RowBase.Column options ){
		// Yields the low three bits of the byte at offset when options holds a value, otherwise 0.
		return ( ( ( options != null ) && !options.isNull() ) ? ( ( (int) destination[offset] ) & 7 ) : 0 );
	}

	@Override
	protected int compareNonNull( ValueRef other ){
		int thisValue = intValue() ;
		int otherValue = castToInt( other ) ;
		// Uses explicit comparisons rather than subtraction, which would overflow for MAX_VALUE
		// against -1.
		return ( thisValue > otherValue ? 1 : ( thisValue < otherValue ? -1 : 0 ) );
	}

}
