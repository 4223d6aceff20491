package SelveVik;

import java.util.Enumeration;

/**
 * The setc element: a set (same attributes) that only fills an attribute which has no value yet,
 * so it gives a default and keeps a value set before.
 */
public class SetcProperty extends XmlSetElement {
   static final PrefixedNames SETC_LOOKUP = new PrefixedNames("setc", "rsb:setc", "api:setc", "arc:setc");
   private FormatParser itemExpr;
   private FormatParser attrExpr;

   public SetcProperty(XmlElement element) throws ContextualException {
      super(element);
      Enumeration attributes = element.attributes.elements();
      while (attributes.hasMoreElements()) {
         XmlAttribute2 attribute = (XmlAttribute2)attributes.nextElement();
         if (attribute.getName().equals("item")) {
            this.itemExpr = new FormatParser(attribute.getValue(), element);
         } else if (attribute.getName().equals("attr")) {
            this.attrExpr = new FormatParser(attribute.getValue(), element);
         }
      }
   }

   @Override
   public void accept(Context context) throws CodedException2 {
      if (this.attrExpr != null) {
         String attrName = this.attrExpr.evaluate(context);
         Attribute target = this.itemExpr != null ? context.getOrCreateItem(this.itemExpr.evaluate(context)) : context.currentOutput();
         // "item.attr" names the item before the dot, as in set
         int dotIndex = attrName.indexOf('.');
         if (this.itemExpr == null && dotIndex != -1) {
            target = context.getOrCreateItem(attrName.substring(0, dotIndex));
            attrName = attrName.substring(dotIndex + 1);
         }
         if (!StringUtil.isEmpty(target.getValue(attrName))) {
            return;
         }
      }
      super.accept(context);
   }
}
