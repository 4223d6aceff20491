/*
 * XML attribute value object holding a local name, namespace, prefix and value. matches and
 * equals(String) compare it against a written name, and equals(XmlNodeAttribute) compares
 * namespace and local name. toString renders the attribute as it appears in markup.
 */
package SelveVik;

public class XmlNodeAttribute extends CloneableBase {
   String name;
   String namespace;
   String prefix;
   String value;

   public XmlNodeAttribute(String name, String namespace, String prefix, String value) {
      this.name = name;
      this.namespace = namespace;
      this.prefix = prefix;
      this.value = value;
   }

   public XmlNodeAttribute() {
      // Sets every field to "", so matches, equals and toString never meet nulls. The
      // four-argument constructor stores whatever it receives, and toString then needs a non-null
      // prefix and value.
      this.name = this.namespace = this.prefix = this.value = "";
   }

   public String getName() {
      return this.name;
   }

   public String getPrefix() {
      return this.prefix;
   }

   public String getValue() {
      return this.value;
   }

   public boolean matches(String qualifiedName) {
      // A colon after the first character marks a prefixed name: "xml:lang" matches only prefix
      // xml with name lang. Without a colon, only the local name is compared, so "lang" matches
      // whatever the prefix is. ":lang" has its colon at position 0 and is compared whole against
      // the name.
      if (qualifiedName.indexOf(58) > 0) {
         return qualifiedName.equals(this.prefix + ":" + this.name);
      } else {
         boolean same = qualifiedName.equals(this.name);
         return same;
      }
   }

   @Override
   public boolean equals(Object other) {
      if (other instanceof String) {
         return this.matches((String)other);
      } else {
         if (other instanceof XmlNodeAttribute) {
            XmlNodeAttribute attribute = (XmlNodeAttribute)other;
            // Prefix and value are ignored, so two attributes with the same namespace and name but
            // different prefixes are equal.
            return this.namespace.equals(attribute.namespace) && this.name.equals(attribute.name);
         }

         return super.equals(other);
      }
   }

   @Override
   public int hashCode() {
      return super.hashCode();
   }

   @Override
   public String toString() {
      StringBuffer buffer = new StringBuffer();
      if (this.prefix.length() > 0) {
         buffer.append(this.prefix + ":");
      }

      // Quotes with apostrophes when the value contains a double quote
      byte quote = '"';
      if (this.value.indexOf(34) >= 0) {
         quote = '\'';
      }

      // For example, prefix "a", name "b" and value say "hi" give a:b='say "hi"'.
      buffer.append(this.name + "=" + (char)quote + this.value + (char)quote);
      return buffer.toString();
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }
}
