/*
 * Holds five packet buffers and exposes the text of the fifth one as both the digest and the
 * region.
 */
package SelveVik;

public class Request implements Cloneable {
    private PacketBuffer stateOne = new PacketBuffer();
    private PacketBuffer stateTwo = new PacketBuffer();
    private PacketBuffer stateThree = new PacketBuffer();
    private PacketBuffer stateFour = new PacketBuffer();
    private PacketBuffer stateFive = new PacketBuffer();
        
    public String getDigest() {
        return this.stateFive.getText();
    }

    // A bucket's fifth field is its region (BucketRegion).
    public String getRegion() {
        return getDigest();
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone is shallow, so a copy shares the same PacketBuffer instances with the
        // original.
        return super.clone();
    }
}
