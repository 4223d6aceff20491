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
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
