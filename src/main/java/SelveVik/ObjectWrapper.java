/*
 * Counting state holding an object: copies carry the current value, and a reset restores the
 * object given at construction.
 */
package SelveVik;

public class ObjectWrapper extends CountingState{
	private Object target;

	public ObjectWrapper(Object target1){
		super(target1);
		target=target1;
	}

	@Override
	protected CountingState newInstance(){
		ObjectWrapper wrapper=new ObjectWrapper(target);
		wrapper.setValue(getValue());
		return wrapper;
	}

	@Override
	protected void onReset(){
		setValue(target);
	}
}
