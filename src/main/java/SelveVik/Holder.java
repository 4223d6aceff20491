package SelveVik;

/**
 * This class is responsible for holding a value.  
 */
final class Holder {
	
	/**
	 * The value held by this object.
	 */
    public ClauseType value;
}
