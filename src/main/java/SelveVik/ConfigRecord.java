package SelveVik;

class ConfigRecord {
  
  public boolean enabled = false;
  
  public int level = -1;
  
  public void read(AsnParser rd){
    rd.beginSequence();
    if (rd.hasMoreChildren()) {
      enabled = rd.readBoolean();
    }
    if (rd.hasMoreChildren()) {
      level = rd.readInt32();
    }
    rd.endSequence();
  }  
}
