/*
 * Holds a validate element's expressions and, when visited, checks that the named item exists and,
 * if an attribute is named, that it has a non-empty value, throwing ConfigError otherwise. The
 * constructor parses the attributes and requires item or attr. accept wraps validateSetting with
 * start, error and end notifications on the context.
 */
package SelveVik;

import java.util.Enumeration;

/**
 * <p>Represents structure &lt;VALIDATE&gt; element</p>
 */
public class ValidatedSetting implements Visitable {
    /**
     * The element's name is resolved against these keywords and is used as the default error code
     * and in constructor errors.
     */
    final static NameSet validateKeywords = new NameSet(
        "validate", "rsb:validate", "api:validate", "arc:validate", "assert");
    
    private String name = null;
    
    protected FormatParser itemExpr = null;
    protected FormatParser attrExpr = null;
    protected FormatParser codeExpr = null;
    protected FormatParser descExpr = null;
    protected XmlElement definition;

    public ValidatedSetting(XmlElement structure)
        throws ConfigError, ContextualException {
        this.definition = structure;
        
        // Determine the source name
        name = validateKeywords.resolveForRequest(definition);

        // Parse all attributes
        Enumeration attrs = definition.attributes.elements();
        while (attrs.hasMoreElements()) {
            XmlAttribute2 attr = (XmlAttribute2)attrs.nextElement();
            String key = attr.getName();
            String value = attr.getValue();
            // Matching is case-insensitive and by prefix for attr, desc and mes, so "attribute",
            // "description" and "message" are accepted as well. Any other attribute name fails the
            // constructor.
            String key2 = key.toLowerCase();
            if (key2.equals("item")) {
                itemExpr = new FormatParser(value, definition);
            } else if (key2.startsWith("attr")) {
                attrExpr = new FormatParser(value, definition);
            } else if (key2.equals("code")) {
                codeExpr = new FormatParser(value, definition);
            } else if (key2.startsWith("desc") || key2.startsWith("mes")) {
                descExpr = new FormatParser(value, definition);
            } else {
                throw new ConfigError(getName(), "Unknown attribute " + key2 + ".", definition);
            }
        }
        
        // At least one of item and attr must be present, otherwise there is nothing to validate.
        if (attrExpr == null &&
            itemExpr == null) {
            throw new ConfigError(getName(), "Attribute 'item' or 'attr' " +
                "must be specified for " + getName() + ".", definition);
        }
    }

    /**
     * The error is reported to the context and rethrown, and notifyEnd runs whether validation
     * passes or fails.
     */
    @Override
    public void accept(Context context) throws CodedException2 {
        context.setLocation(definition.location);
        context.notifyStart(this);
        try {
            ValidatedSetting.validateSetting(this, context);
        } catch (CodedException2 ex) {
            context.notifyError(this, ex);
            throw ex;
        } finally {
            context.notifyEnd(this);
        }
    }
    
    /**
     * The item comes from the item expression, from the part of attr before a dot, or from the
     * context's current item. The check fails when no item is found, or when an attribute is named
     * and the item has no length for it or its value is empty.
     */
    public static void validateSetting(ValidatedSetting setting,
        Context context) throws CodedException2 {
        boolean valid = true;
        String attrName = "";
        String itemName = "";

        Attribute item = null;
        // If item name explicitly specified, evaluate it to obtain the item
        if (setting.itemExpr != null) {
            itemName = setting.itemExpr.evaluate(context);
            item = context.findItem(itemName);
        }

        // If attribute name explicitly specified, evaluate it
        if (setting.attrExpr != null) {
            attrName = setting.attrExpr.evaluate(context);
            int pos = attrName.indexOf('.');
            // The part before the first dot names the item and overrides any item expression.
            // Example: "order.id" looks up item "order" and checks attribute "id".
            if (pos >= 0) {
                // Override item name with the new one
                itemName = attrName.substring(0, pos);
                item = context.findItem(itemName);
                attrName = attrName.substring(pos + 1);
            } else if (setting.itemExpr == null) {
                // Otherwise, default the source item to current one if not specified
                item = context.currentItem();
            }
        }

        // Check the object if it is valid
        if (valid && item == null)
            valid = false;

        if (valid && !NameUtil.isEmpty(attrName)) {
            // item cannot be null here, because the check above already cleared valid in that
            // case.
            if (valid && item.lengthOf(attrName) <= 0)
                valid = false;
            
            if (valid) {
                if (NameUtil.isEmpty(item.getValue(attrName)))
                    valid = false;
            }
        }
        
        if (!valid) {
            // The error code defaults to the element name. The default message is "The <name>
            // setting is required.", using the attribute name or, when none is given, the item
            // name; the code and desc expressions replace these defaults.
            String code = setting.getName();
            if (setting.codeExpr != null)
                code = setting.codeExpr.evaluate(context);

            String desc = ("The ");
            if (NameUtil.isEmpty(attrName))
                desc = desc + (itemName);
            else
                desc = desc + (attrName);
            desc = (desc + " setting is required.");
            if (setting.descExpr != null)
                desc = setting.descExpr.evaluate(context);

            throw new ConfigError(code, desc,
                setting.definition);
        }
    }

    public String getName() {
        return name;
    }
}
