/*
 * Holds per-session settings and stores. lookupScope returns the global variables for the scope
 * name GLOBAL in any letter case, and the local variables for null or any other name.
 */
package SelveVik;

class ScopeContext {
	public boolean enabled;
	public boolean strict;
	public SessionVariables globalStore;
	public SessionVariables localStore;
	public RecordStore recordStore;
	public AbstractEndpointRegistry writer;
	public AbstractDatabaseDriver sharedDriver;

	public static byte[] sharedKey = null;

	public SessionVariables lookupScope(final String aScope) {
		if ((aScope != null) && aScope.equalsIgnoreCase("GLOBAL")) {
			return this.globalStore;
		} else {
			return this.localStore;
		}
	}
}
