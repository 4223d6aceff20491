/*
 * Holds the Object array passed to its constructor and returns that same reference.
 */
package SelveVik;

class ObjectArrayHolder {
  	private Object[] values;
  
  	public Object[] getValues() {
    	return this.values;
  	}
  	
  	public ObjectArrayHolder(Object[] values) {
    	this.values = values;
  	}
}
