/*
 * Implements a script element that writes into the evaluation context: it sets an attribute on a
 * named item or on the current output, can set a namespace on that target, and can copy another
 * item into it. The element constructor reads the item, attr, value, ns and copyfrom attributes,
 * and configure compiles them into FormatParser expressions and enforces which combinations are
 * allowed. At run time, accept wraps applyTo with the context's start, error and end
 * notifications, and applyTo evaluates the expressions against the context on each call.
 */
package SelveVik;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class XmlSetElement implements Visitable {
   static final PrefixedNames SET_NAMES = new PrefixedNames("set", "rsb:set", "api:set", "arc:set");
   /**
    * Used as the source name for every error this element raises.
    */
   private String name = null;
   private FormatParser attrExpr;
   private FormatParser copyFromExpr;
   private FormatParser itemExpr;
   private FormatParser namespaceExpr;
   protected XmlElement element;
   /**
    * Raw text of the value attribute; evaluateBody builds a FormatParser from it on each use
    * instead of storing one.
    */
   protected String selectValue;

   public XmlSetElement(XmlElement element) throws ContextualException {
      this.element = element;
      this.name = SET_NAMES.resolveForRequest(element);
      String item = null;
      String attr = null;
      String value = null;
      String namespace = null;
      String copyFrom = null;
      Enumeration attributes = this.element.attributes.elements();

      // Any attribute name other than the five known ones aborts construction, with the element
      // attached to the error.
      for(int count = 0; attributes.hasMoreElements(); ++count) {
         XmlAttribute attribute = (XmlAttribute)attributes.nextElement();
         String attrName = attribute.getName();
         String attrValue = attribute.getValue();
         if (attrName.equals("item")) {
            item = attrValue;
         } else if (attrName.equals("attr")) {
            attr = attrValue;
         } else if (attrName.equals("value")) {
            value = attrValue;
         } else if (attrName.equals("ns")) {
            namespace = attrValue;
         } else {
            if (!attrName.equals("copyfrom")) {
               throw new ContextualException(this.getName(), "Unknown attribute \"" + attrName + "\".", element);
            }

            copyFrom = attrValue;
         }
      }

      this.configure(item, attr, value, namespace, copyFrom);
   }

   /**
    * This constructor leaves element null, so expressions are built without an element, and a body
    * with no value evaluates to an empty string.
    */
   public XmlSetElement(String name, String item, String attr, String value, String namespace, String copyFrom) throws ContextualException {
      this.name = name;
      this.configure(item, attr, value, namespace, copyFrom);
   }

   private void configure(String item, String attr, String value, String namespace, String copyFrom) throws ContextualException {
      if (item != null) {
         this.itemExpr = new FormatParser(item, this.element);
      }

      if (attr != null) {
         this.attrExpr = new FormatParser(attr, this.element);
      }

      if (value != null) {
         this.selectValue = value;
      }

      if (namespace != null) {
         this.namespaceExpr = new FormatParser(namespace, this.element);
      }

      if (copyFrom != null) {
         this.copyFromExpr = new FormatParser(copyFrom, this.element);
      }

      // At least one of attr or item is required, and copyfrom may only go with item. For example,
      // item="a" with copyfrom="b" is accepted, while attr="x" with copyfrom="b" is rejected.
      if (this.attrExpr == null && this.itemExpr == null) {
         throw new ContextualException(this.getName(), "The 'attr' or the 'item' parameter  must be specified.", this.element);
      } else if (this.copyFromExpr != null && this.attrExpr != null) {
         throw new ContextualException(this.getName(), "You cannot copy an item into an attribute.", this.element);
      }
   }

   /**
    * The error is reported to the context before it is rethrown, and notifyEnd runs in every case,
    * so each start notification gets a matching end.
    */
   @Override
   public void accept(Context context) throws CodedException2 {
      XmlElement element = this.element;
      context.setLocation(element.location);
      context.notifyStart(this);

      try {
         applyTo(this, context);
      } catch (CodedException2 e) {
         context.notifyError(this, e);
         throw e;
      } finally {
         context.notifyEnd(this);
      }

   }

   public static void applyTo(XmlSetElement setElement, Context context) throws CodedException2 {
      String itemName = null;
      Attribute target;
      // The item expression names the target, which is created if missing; without it, the target
      // is the context's current output.
      if (setElement.itemExpr != null) {
         itemName = setElement.itemExpr.evaluate(context);
         target = context.getOrCreateItem(itemName);
      } else {
         target = context.currentOutput();
      }

      String attrName = null;
      if (setElement.attrExpr != null) {
         attrName = setElement.attrExpr.evaluate(context);
      }

      // attr may carry its own item as "item.attr" (46 is '.') and is split at the first dot, so
      // "row.name" sets attribute name on item row. Combining that form with the item parameter is
      // an error, and the body has already been evaluated when this check runs.
      if (attrName != null) {
         String value = setElement.evaluateBody(context);
         int dotIndex = attrName.indexOf(46);
         if (setElement.itemExpr != null && dotIndex != -1) {
            throw new ContextualException(setElement.getName(), "You can either specify an item name using the item parameter or as part of the attr not both. Item parameter specified is " + setElement.itemExpr.evaluate(context) + " and attr parameter specified is " + attrName + ".", setElement.element);
         }

         // "item.attr" form names the item before the dot
         if (dotIndex != -1) {
            context.getOrCreateItem(attrName.substring(0, dotIndex)).setValue(attrName.substring(dotIndex + 1), value);
         } else {
            target.setValue(attrName, value);
         }
      }

      // Runs after any attribute write and before any copy, putting the declaration's prefix and
      // uri on the target.
      if (setElement.namespaceExpr != null) {
         XmlNamespaceDeclaration declaration = new XmlNamespaceDeclaration(setElement.namespaceExpr.evaluate(context));
         if (declaration == null) {
            throw new ContextualException(setElement.getName(), "Invalid namespace: " + setElement.namespaceExpr.evaluate(context), setElement.element);
         }

         target.setNamespace(declaration.prefix, declaration.uri);
      }

      // The source item must already exist and, unlike the target, is never created. Since
      // configure rejects copyfrom with attr and demands attr or item, this step only runs when
      // the target is a named item.
      if (setElement.copyFromExpr != null) {
         Attribute source = context.getItem(setElement.copyFromExpr.evaluate(context));
         if (source == null) {
            throw new ContextualException(setElement.getName(), "The item " + setElement.copyFromExpr.evaluate(context) + " does not exist.", setElement.element);
         }

         target.copyFrom(source, true);
      }

   }

   /**
    * With no value attribute, the children run with the context output swapped for an in-memory
    * buffer, whose bytes become the result through Base64Codec.bytesToTrimmedString; the previous
    * output is restored in finally even if a child throws. With a value attribute, that text is
    * evaluated as an expression instead and the children are not run.
    */
   protected String evaluateBody(Context context) throws CodedException2 {
      String result = "";
      if (this.selectValue == null && this.element != null) {
         ByteArrayOutputStream buffer = null;
         OutputStream previous = null;

         try {
            buffer = new ByteArrayOutputStream();
            previous = context.getOutputStream();
            context.setOutput(buffer);

            Enumeration children = this.element.getChildren().elements();
            while (children.hasMoreElements()) {
               // Children without a handler are skipped.
               Visitable node = (Visitable)((XmlElement)children.nextElement()).handler;
               if (node != null) {
                  node.accept(context);
               }
            }

            result = Base64Codec.bytesToTrimmedString(buffer.toByteArray());
         } finally {
            context.setOutput(previous);
         }
      } else if (this.selectValue != null) {
         result = (new FormatParser(this.selectValue, this.element)).evaluate(context);
      }

      return result;
   }

   public String getName() {
      return this.name;
   }
}
