/*
 * Decodes an ASN.1 element under the given tag that holds two optional lists, in this order:
 * SectionReader entries inside tag 160 and HolderChoice entries inside tag 161.
 */
package SelveVik;

import java.util.Vector;

class ResultPairs
{
  public Vector<SectionReader> pairs = null;
  public Vector<HolderChoice> handles = null;

  public void read( AsnParser dec, int tag ) 
  {
    dec.beginElement( tag );
    
    // With no children, both lists stay null. A list that is absent also stays null rather than
    // empty.
    if( dec.hasMoreChildren() ) {
      if( dec.getTag() == 160 ) {
        dec.beginElement( 160 );
        
        pairs = new Vector<>();
        while( dec.hasMoreChildren() ) {
          SectionReader pair = new SectionReader();
          pair.parseSection(dec);
          pairs.add(pair);
        }
        
        dec.endElement();
      }
      
      if( dec.hasMoreChildren() && dec.getTag() == 161 ) {
        dec.beginElement( 161 );
       
        handles = new Vector<>();
        while( dec.hasMoreChildren() ) {
          HolderChoice h = new HolderChoice();
          h.decode( dec );
          handles.add( h );
        }
        
        dec.endElement();
      }
    }
    
    dec.endElement();
  }
}
