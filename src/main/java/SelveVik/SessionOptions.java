package SelveVik;

import java.util.Hashtable;

/**
 * Session context that also exposes settings, a mode and an attribute table.
 */
public interface SessionOptions extends ProviderConnection {
	DataAccessCapabilities getSettings();

	void open() throws Exception;

	void setMode(int newMode);

	Hashtable getAttributes();

	// Names the callers use for the members above.
	default Hashtable getProperties() { return getAttributes(); }

	default void close() throws Exception { closeConnection(); }
}
