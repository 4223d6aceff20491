/*
 * Looks up a getStore(String) method on the given object through MethodInvoker and wraps each
 * store it returns in a TokenStoreAdapter.
 */
package SelveVik;

public class StoreAccessor {
	private MethodInvoker target;

	public StoreAccessor(Object object) throws Exception {
		target = new MethodInvoker(object, 1);
		target.registerMethod(0, "getStore", new Class[] { MethodInvoker.STRING_CLASS });
	}

	public StorageAccess openStore(String location) throws Exception {
		return new TokenStoreAdapter(target.invokeMethod(0, new Object[] { location }));
	}
}
