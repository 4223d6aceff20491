package SelveVik;

public class HttpNameValuePair implements Cloneable {
   private PacketBuffer primary = new PacketBuffer();
   private PacketBuffer secondary = new PacketBuffer();
   /** The mode the value was set up with (setSecondaryMode); nothing reads it yet. */
   private int secondaryMode = 0;

   public String getPrimary() {
      return this.primary.getText();
   }

   public void setPrimary(String needle) {
      this.primary.setText(needle);
   }

   public void setPrimaryAt(String needle, int maxAllocation) {
      this.primary.setTextPrefix(needle, maxAllocation);
   }

   public void putPrimaryEntry(String value, String expectedValue) {
      // Replaces the name only when it is the expected one.
      if (this.primary.equalsText(expectedValue)) this.primary.setText(value);
   }

   // The clients read and write the pair as name (primary) and value (secondary).
   public String getName() {
      return getPrimary();
   }

   public void setName(String name) {
      setPrimary(name);
   }

   public String getValue() {
      return getSecondary();
   }

   public void setValue(String value) {
      setSecondary(value);
   }

   public String getSecondary() {
      return this.secondary.getText();
   }

   public void setSecondary(String value) {
      this.secondary.setText(value);
   }

   public void setSecondaryMode(int mode) {
      this.secondary.reset();
      this.secondaryMode = mode;
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }

   void addSecondary(String lit) {
      this.secondary.appendText(lit);
   }

   /**
    * searchKeys chooses the search comparison instead of the default one, and the same choice
    * applies to both the primary and the secondary parts.
    */
   int compareWith(HttpNameValuePair nameValuePair, boolean searchKeys) {
      return compareKeys(this.primary.getText(), this.secondary.getText(), nameValuePair.primary.getText(), nameValuePair.secondary.getText(), searchKeys);
   }

   // Compares the primary parts first and falls back to the secondary parts on a tie.
   static int compareKeys(String paramPrimary, String paramSecondary, String searchPrimary, String searchSecondary, boolean searchKeys) {
      int codePointLineCompare = searchKeys ? PacketBuffer.compareForSearch(paramPrimary, searchPrimary) : PacketBuffer.compareDefault(paramPrimary, searchPrimary);
      if (codePointLineCompare != 0) {
         return codePointLineCompare;
      } else {
         codePointLineCompare = searchKeys ? PacketBuffer.compareForSearch(paramSecondary, searchSecondary) : PacketBuffer.compareDefault(paramSecondary, searchSecondary);
         return codePointLineCompare != 0 ? codePointLineCompare : codePointLineCompare;
      }
   }
}
