/*
 * Holds the preamble's authority code, version and timestamp in buffers and its usage as an
 * integer. The constructor names the header "Preamble" and fills each value with its empty
 * default. reset calls writeField for each buffer with paths chosen by isLenient(): mode 1 uses
 * two nested paths, mode 0 uses four flat paths and turns the usage code text into the integer.
 */
package SelveVik;

/// <summary>
/// Preamble header holding the authority code, version, usage
/// and timestamp of a message.
/// </summary>
public class PreambleReader extends RnifMessageHeader {

    private PacketBuffer globalAuthority = new PacketBuffer();
    private PacketBuffer version = new PacketBuffer();
    private int usage = 0;
    private PacketBuffer timestamp = new PacketBuffer();
    private boolean valid = true;
	
    public PreambleReader(Object parent) {
        super(parent, "Preamble");
        init();
    }
 
    protected void init() {
        try {
            setGlobalAuthority("");
            setVersion("");
            setUsage(0);
            setTimestamp("");
        } catch (ProviderException e) {

        } finally {
            // resetState runs in finally, so the header leaves construction reset even if a setter
            // throws; setter errors are otherwise dropped.
            super.resetState();
        }
    }
    
    @Override
    protected void reset() throws ProviderException {
        if (isLenient() == 1) {
            writeField(globalAuthority, "/Preamble/standardName/GlobalAdministeringAuthorityCode", true);
            writeField(version, "/Preamble/standardVersion/VersionIdentifier", true);
        } else if (isLenient() == 0) {    	
            writeField(version, "/Preamble/VersionIdentifier", true);
            writeField(timestamp, "/Preamble/DateTimeStamp", true);
            writeField(globalAuthority, "/Preamble/GlobalAdministeringAuthorityCode", true);        
            // Usage goes through a local buffer because the field is an int; any text other than
            // test or production fails reset with code 3008.
            PacketBuffer usage = new PacketBuffer();
            writeField(usage, "/Preamble/GlobalUsageCode", true);
            // 0 = test, 1 = production
            if (usage.contentEquals("test")) {
                this.usage = 0;
            } else if (usage.contentEquals("production")) {
                this.usage = 1;
            } else {
                throw new ProviderException(3008, "Unknown value for GlobalUsageCode.");
            }
        }
    }
    
    
	public boolean isValid() {
		return valid;
	}
 
	public void setValid(boolean valid) {
		this.valid = valid;
	}
 	
    public void setGlobalAuthority(String code) throws ProviderException {
        writeValue(globalAuthority, code);
    }
    
    public void setVersion(String version) throws ProviderException {
        writeValue(this.version, version);
    }

    public void setUsage(int usage) throws ProviderException {
        this.usage = usage;
        // Usage has no buffer to pass to writeValue, so the inherited written flag is set here
        // directly.
        written = true;
    }

    public void setTimestamp(String timestamp) throws ProviderException {
        writeValue(this.timestamp, timestamp);
    }

}
