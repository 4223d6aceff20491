/*
 * Concatenates two string arrays and hands the result to the subclass's invoke, so subclasses only
 * ever receive one flat array.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins string arrays; invokeMerged passes both arrays in sequence to invoke.
 */
public abstract class ArrayJoiner {

  public abstract String invoke(String[] inputValues) throws CodedException2 ;

  public String invokeMerged(String[] pre, String[] after) throws CodedException2 {
    List<String> mpre = new ArrayList<String>();
    if(pre!=null && pre.length>0){
      for(String s:pre){
        mpre.add(s);
      }
    }
    if(after.length>0){
      for(String s:after){
        mpre.add(s);
      }
    }

    // Order is kept, pre first and then after: {a} and {b,c} become {a,b,c}. A null or empty pre
    // adds nothing.
    return invoke(mpre.toArray(new String[0]));
  }

}
