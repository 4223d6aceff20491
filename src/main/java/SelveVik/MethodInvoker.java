/*
 * Holds a target object and a fixed number of slots for reflected methods. Methods are registered
 * by slot index, then invoked by that index, and an Exception thrown by the method is rethrown as
 * itself instead of inside the reflection wrapper.
 */
package SelveVik;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MethodInvoker 
{
	public static Class STRING_CLASS = String.class;
	public static Class INT_CLASS = int.class;
	
	private Object o = null;
	private Method[] methods = null;
	
	public MethodInvoker(Object o, int methodsCount)
	{
		this.o = o;
		methods = new Method[methodsCount];
	}
	
	public void registerMethod(int index, String methodName, Class<?>... paramTypes) throws Exception
	{
      	// getMethod finds only public methods, inherited ones included, with exactly these
      	// parameter types; the index must be below the count given to the constructor.
      	Method m = o.getClass().getMethod(methodName, paramTypes);
      	m.setAccessible(true);
      	
      	if (m == null)
			throw new Exception("Unable to find the method '" + methodName + "'.");
      	methods[index] = m;
	}
		
    public Object invokeMethod(int index, Object...params) throws Exception
    {
    	try
    	{
    		return methods[index].invoke(o, params);
    	}
    	catch (InvocationTargetException e)
    	{
    		Throwable t = e.getCause();
    		if (t instanceof Exception)
    			throw (Exception)t;
    		// A cause that is not an Exception, such as an Error, stays wrapped.
    		throw e;
    	}
    }
}
