package SelveVik;

/**
 * Database class for the CDS driver.
 */
public class CdsDriver extends StandardDriver {
    
    public CdsDriver( ConnectionView metadataSource ) {
        super( metadataSource );
    }

    @Override
    public String getDbName() {
        return "CDS";
    }
    
    /**
     * Opens the connection and then applies the CDS settings.
     * @param readOnly is readOnly.
     * @throws Exception 
     */
    @Override
    protected void openConnection( boolean readOnly ) throws Exception {
        super.openConnection( readOnly );
        // Turns batch support on for this driver's settings each time a connection opens, after
        // the base connection is made.
        getBatchManager();

    }
    
    /**
     * Checks, ignoring case, whether the given driver name refers to this
     * driver.
     * @return true if the name matches
     */
    public static boolean parseList(String sDriver) {
        // Null or empty names never match. Otherwise the short name or the full driver class name
        // is accepted, ignoring case.
        return ((!(TextUtil.isEmpty(sDriver))) && (
            TextUtil.equalsIgnoreCaseDefault(sDriver, "CDS") || 
            TextUtil.equalsIgnoreCaseDefault(sDriver, "cdata.jdbc.cds.CDSDriver")));
    }
    
    private void getBatchManager(){
        capabilities = getSettings();
        capabilities.supportsBatch = true;
    }

}
