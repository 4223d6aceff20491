package SelveVik;

/**
 * A lock on a named resource, such as a table being replicated: handle takes it, waiting at most
 * the given time, and close gives it back.
 */
abstract class ProtocolHandler
{
	/** Kind of a lock shared by every connection of this process. */
	public static final int PROCESS = 0;

	/**
	 * A lock on the named resource; PROCESS is the only kind there is.
	 */
	public static ProtocolHandler create(String name, int kind) throws CodedException2
	{
		if (kind != PROCESS)
			throw ErrorChainFactory.create("Unknown lock kind: {0}.", kind);
		return new NamedLock(name);
	}

	public abstract void handle(int timeout) throws Exception;

	public abstract void close() throws Exception;
}
