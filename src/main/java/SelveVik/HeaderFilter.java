/*
 * Removes columns whose names start with any configured prefix and writes the rest, in their
 * original order, to the binding's resolvedColumns. Until setExcludedPrefixes is given a non-null
 * array, accept leaves the binding untouched.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

/** Filters out the columns whose names start with one of the excluded prefixes.*/
public class HeaderFilter implements ThrowingConsumer {
   private String[] excludedPrefixes = null;
   
   public void setExcludedPrefixes(String[] prefixes) {
     this.excludedPrefixes = prefixes;
   }

   @Override
   public void accept(SourceBinding in) throws Exception {
     if(excludedPrefixes == null) return;
     
     List<ColumnDescriptor> columns = new ArrayList<>();
     for(ColumnDescriptor col : in.columns) {
       boolean include = true;
       for(String s : excludedPrefixes) {
         // The prefix match is case-sensitive, and an empty prefix matches every name, so it drops
         // all columns.
         if(col.getColumnName().startsWith(s)) {
           include = false;
           break;
         }
       }
       if(include) {
         columns.add(col);
       }
     }
     
     in.resolvedColumns = columns.toArray(new ColumnDescriptor[0]);
   }
}
