package SelveVik;

interface ItemFactory {
	
	/**
	 * Builds a Deadline from the given item; may throw.
	 */
	Deadline create( ItemSpec item ) throws Exception;

}
