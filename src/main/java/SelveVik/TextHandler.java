package SelveVik;

/**
 * Handler for text content during parsing.
 */
interface TextHandler 
{
	/**
	 * Called when a data has been parsed, giving this receiver the opportunity to process it.
	 * Returns true if the text was accepted, else false. 
	 */
	public boolean accept(StringBuffer buffer, String path);
	
	/**
	 * Called to register a blob after parsing.
	 */
	public void store(String path, byte[] data);

}
