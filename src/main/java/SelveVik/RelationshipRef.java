/*
 * Reads and prints relationship references of the form [*][@]name(entity.attribute), with several
 * references joined by "|". parse splits the text, skips malformed pieces, and maps the leading
 * markers to cardinality and backRef. toString writes the same shape back from the fields.
 */
package SelveVik;

import java.util.Vector;

public class RelationshipRef {
   public String name = "";
   // 0 for a reference written with a leading "*", otherwise 1
   public int cardinality;
   /**
    * Set when the name was written with a leading "@"; toString then prints "@" after any "*".
    */
   public boolean backRef;
   public String label = "";
   public String entity = "";
   public String attribute = "";

   /**
    * Fields default to "", so missing parts print as empty text. For example, a reference with
    * only a name prints "name(.)".
    */
   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();

      if (cardinality == 0) {
         sb.append("*");
      }

      if (backRef) {
         sb.append("@");
      }

      sb.append(name).append("(");
      sb.append(entity).append(".").append(attribute);
      sb.append(")");

      return sb.toString();
   }
   
   public static Vector<RelationshipRef> parse(String attr) throws CodedException2 {
      if (StringUtil.isEmpty(attr))
         throw new CodedException2("Parse", "The relationship can not be empty");

      String[] refs = StringUtil.split(attr, true, "|");

      if (refs != null && refs.length > 0) {
         Vector<RelationshipRef> ret = new Vector<RelationshipRef>();
         for (String ref : refs) {
            int i = ref.indexOf("(");
            int j = ref.indexOf(")");
            // Skips pieces with no text before "(" (e.g. "(a.b)") and pieces whose ")" is missing
            // or comes before "(".
            if (i <= 0 || j <= i) {
               continue;
            }

            RelationshipRef relRef = new RelationshipRef();
            String local = "";
            String key = "";
            int card = 1;

            if (ref.startsWith("*")) {
               card = 0;
               key = ref.substring(1, i);
            }
            else {
               key = ref.substring(0, i);
            }

            if (key.startsWith("@")) {
               relRef.backRef = true;
               key = key.substring(1);
            }

            relRef.name = key;
            relRef.cardinality = card;

            local = ref.substring(i + 1, j);
            if (!StringUtil.isEmpty(local)) {
               String[] parts = StringUtil.split(local, true, ".");
               if (parts.length == 2) {
                  relRef.entity = parts[0];
                  relRef.attribute = parts[1];
               }
            }

            ret.add(relRef);
         }

         return ret;
      }

      return null;
   }
}
