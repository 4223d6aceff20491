package SelveVik;

/**
 * Optional server hook: started with the server, told of per-connection flag events, and used as
 * the access check of new sessions.
 */
interface FlagWriter extends RecordStore {
	void start() throws Exception;

	void writeIndexed(String key, int offset, boolean[] flags);
}
