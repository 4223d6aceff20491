package SelveVik;

import java.util.Hashtable;

/**
 * Session context that also exposes settings, a mode and an attribute table.
 */
public interface SessionOptions extends SessionContext, MetadataConnection2 {
	ConnectionOptions2 getSettings();

	void setMode(int newMode);

	Hashtable getAttributes();
}
