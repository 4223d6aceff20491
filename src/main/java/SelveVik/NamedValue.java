/*
 * Data model item whose name and string form are both the keyword given to the constructor.
 */
package SelveVik;

class NamedValue extends DataModelItem {

	private String keyword;
	
	public NamedValue(final String keyword){
		this.keyword = keyword;
	}
	
	@Override
	public String getName() {
		return keyword;
	}
	
	@Override
	public String toString(){
		return keyword;
	}
}
