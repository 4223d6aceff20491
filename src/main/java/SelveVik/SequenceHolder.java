package SelveVik;

import java.util.Vector;

class SequenceHolder {

  public Vector<GeneralName> items = null;
  
  public TaggedSequence tagged = null;

  public void parse(AsnParser reader) {
    if (reader.getTag() == 160) {
      tagged = new TaggedSequence();
      tagged.decode(reader, 160);
    } else {
      items = new Vector<GeneralName>();
      GeneralName.readNames(reader, items);
    }
  }
}
