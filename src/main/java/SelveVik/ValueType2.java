/*
 * Fixed set of value types, each with a short name and an integer code. Kinds match when their
 * codes match, ordering is by code difference, and fromCode maps a code back to a constant.
 */
package SelveVik;

public class ValueType2 implements Comparable {
	
	// predefined enums
	public static final ValueType2 CHAR = new ValueType2( "C" , 0 ) ;
	public static final ValueType2 NUMERIC = new ValueType2( "N" , 1 ) ;
	public static final ValueType2 LONG = new ValueType2( "L" , 2 ) ; 
	public static final ValueType2 DOUBLE = new ValueType2( "D" , 3 ) ;
	public static final ValueType2 FLOAT = new ValueType2( "F" , 4 ) ;
	public static final ValueType2 MONEY = new ValueType2( "M" , 5 ) ;
	public static final ValueType2 POINT = new ValueType2( "P" , 6 ) ;
	public static final ValueType2 BOOLEAN = new ValueType2( "B" , 7 ) ;
	public static final ValueType2 INTEGER = new ValueType2( "I" , 8 ) ;
	public static final ValueType2 TIME = new ValueType2( "T" , 9 ) ;
	public static final ValueType2 YEAR = new ValueType2( "Y" , 10 ) ;
	public static final ValueType2 UNKNOWN = new ValueType2( "unknown" , 11 ) ;
	
	
	 private int code;
	 private String name;

	protected ValueType2( String name , int code ){
		this.name = name;
		this.code = code;
	}



	@Override
	public String toString(){
		return name;
	}

	public int getCode(){
		return code;
	}

	public static ValueType2 fromCode( int code ){
		// Only codes 0, 1, 2, 3, 8, 9 and 10 resolve; any other code, including 4 to 7 and 11,
		// gives null.
		for ( int i = 0; i < UNKNOWN.getCode(); i++ ) {
			if( code == CHAR.getCode() )
				return CHAR ;
			if( code == NUMERIC.getCode() )
				return NUMERIC ;
			if( code == LONG.getCode() )
				return LONG ;
			if( code == DOUBLE.getCode() )
				return DOUBLE ;
			if( code == INTEGER.getCode() )
				return INTEGER ;
			if( code == TIME.getCode() )
				return TIME ;
			if( code == YEAR.getCode() )
				return YEAR ;
		}
		return null ;
	}

	public int compareCode( ValueType2 o ){
		// Codes are small, so the difference cannot overflow; CHAR against YEAR gives -10.
		return ( this.code - o.code );
	}

	public boolean isSameType( ValueType2 o ){
		return ( compareCode( o ) == 0 );
	}

	/**
	 * Hashing is by identity, while isSameType compares codes, so two instances with the same code
	 * hash differently.
	 */
	@Override
	public int hashCode(){
		return super.hashCode();
	}

	@Override
	public int compareTo( Object arg0 ){
		return compareCode( (ValueType2) arg0 );
	}

}
