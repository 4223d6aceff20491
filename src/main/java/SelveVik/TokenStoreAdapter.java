package SelveVik;

/**
 * Adapter for token storage operations using ITokenStore interface.
 *
 * Provides storage access operations for tokens with key-based
 * read, write and locking capabilities.
 *
 */
public class TokenStoreAdapter implements StorageAccess {

	private MethodInvoker tokenProxy;

	/**
	 * Constructs a new TokenStoreAdapter wrapping the specified token store.
	 *
	 * @param tokenStore the ITokenStore instance to wrap
	 * @throws Exception if method registration fails
	 */
	public TokenStoreAdapter(Object tokenStore) throws Exception {

		if (tokenStore == null) {
            // Rejected here so the failure shows up at construction rather than at the first
            // reflective call.
            throw new IllegalArgumentException(
                    JdbcMessages.localize("ITokenStore implementation cannot return null token store"));
		}

		// Slots 0 to 3 are fixed indices that the methods below invoke by number, so any change
		// here must match them.
		tokenProxy = new MethodInvoker(tokenStore,4);
		tokenProxy.registerMethod(0,"readToken", new Class[] {MethodInvoker.STRING_CLASS});
		tokenProxy.registerMethod(1,"writeToken", new Class[] {MethodInvoker.STRING_CLASS, MethodInvoker.STRING_CLASS});
		tokenProxy.registerMethod(2,"acquireLock", new Class[] {MethodInvoker.STRING_CLASS, MethodInvoker.INT_CLASS});
		tokenProxy.registerMethod(3,"releaseLock", new Class[] {MethodInvoker.STRING_CLASS});
	}

	/**
	 * Checks whether a token is stored.
	 *
	 * @param key the storage key for the token
	 * @return always true
	 */
	@Override
	public boolean exists(String key) throws Exception {
		// Always true, without asking the store, so callers go straight to readValue.
		return true;
	}

	/**
	 * Reads a token from the wrapped token store.
	 *
	 * @param key the storage key to read
	 * @return the token string returned by the store
	 */
	@Override
	public String readValue(String key) throws Exception {
		return (String)tokenProxy.invokeMethod(0,new Object[] {key});
	}

	/**
	 * Writes a token to the wrapped token store.
	 *
	 * @param key the storage key
	 * @param value the token string to store
	 */
	@Override
	public void writeValue(String key, String value) throws Exception {
		// The string arguments go straight to writeToken.
		tokenProxy.invokeMethod(1,key, value);
	}

	/**
	 * Acquires a lock for the key through the wrapped token store.
	 *
	 * @param key the storage key
	 * @param value the integer argument passed to acquireLock
	 */
	@Override
	public void writeInt(String key, int value) throws Exception {
		 // writeInt is mapped onto acquireLock, with value as its int argument.
		 tokenProxy.invokeMethod(2, key,value);
	}

	/**
	 * Releases the lock for the key through the wrapped token store.
	 *
	 * @param key the storage key
	 */
	@Override
	public void removeValue(String key) throws Exception {
		// removeValue is mapped onto releaseLock and does not delete the stored token.
		tokenProxy.invokeMethod(3, new Object[] {key});
	}
}
