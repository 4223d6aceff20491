/*
 * Connector whose prepare step enables it when a license check reports days remaining. It also
 * names its sub-protocol and vendor and supplies a ProtocolFactory.
 */
package SelveVik;

public class RemotingDaemon extends AbstractConnector{
    @Override
    public void prepare() throws Exception {
       // One-element array passed to verifyLicenseKey and read afterwards as the remaining day
       // count.
       int[] daysLeft = new int[1];
       LicenseChecker.verifyLicenseKey(15, getClass(), rtkPath, false, daysLeft);
       String serialNumber = LicenseChecker.getSerialNumber();
       String licensedTo = MachineId.productCode(serialNumber);

       // With no days left and no serial number, nothing is set, so enabled keeps whatever value
       // it already had.
       if (daysLeft[0] > 0) {
           this.enabled = true;
       }else if(serialNumber!=null&&(serialNumber).length()>0){
           // Stores a fixed text under the key that productCode derives from the serial number.
           this.setRawProperty(licensedTo, "Acme JDBC Driver For xBase 2025");

       }
    }

    @Override
    protected String getSubProtocolName() {
        return subProtocol +" Remoting JDBC";
    }
    
    @Override
    public String getVendor() {
        return "Acme JDBC remoting daemon";
    }

    @Override
    protected ConnectionFactory createFactory() {
        return new ProtocolFactory();
    }
    
}
