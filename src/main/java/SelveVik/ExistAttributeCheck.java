/*
 * Builds a conditional tag from an XML element by reading its attr, action and item attributes and
 * fixing the test operator to notnull. The name it reports through getTagName is resolved from a
 * set of aliases, so the same check can be written under any of them.
 */
package SelveVik;

import java.util.Enumeration;

/**
 * This class implements the existence check.
 */
class ExistAttributeCheck extends IfTag {
    /**
     * The constructor resolves the element's tag name against these aliases, and getTagName
     * reports the result.
     */
    static final PrefixedNames existNames = new PrefixedNames("exist",
        "rsb:exist", "api:exist", "arc:exist", "exists", "notnull");
    private String name = null;

    /**
    * Constructor.
    */
    public ExistAttributeCheck(XmlElement _element) throws ConfigError, ContextualException {
        this.element = _element;
        name = existNames.resolveForRequest(_element);
        elseHandler = null;

        // Attribute names are compared case-insensitively, and any name other than attr, action or
        // item stops construction with a ConfigError carrying the resolved tag name.
        for (Enumeration attrs = this.element.attributes.elements();
                attrs.hasMoreElements();) {
            XmlAttribute attr = (XmlAttribute) attrs.nextElement();
            String attributeName = attr.getName();
            String attributeValue = attr.getValue();

            if (attributeName.equalsIgnoreCase("attr")) {
                this.attr = new FormatParser(attributeValue, element);
            } else if (attributeName.equalsIgnoreCase("action")) {
                action = attributeValue;
            } else if (attributeName.equalsIgnoreCase("item")) {
                item = new FormatParser(attributeValue, element);
            } else {
                throw new ConfigError(name, "Unknown attribute " +
                    attributeName + ".", element);
            }
        }

        operator = "notnull";

        // Either attr or item on its own passes this check; only an element with neither is
        // rejected.
        if ((attr == null) && (item == null)) {
            throw new ConfigError(name, "Attribute 'attr' must be specified " +
                "for " + name + ".", element);
        }
    }

    @Override
    public String getTagName() {
        return name;
    }
}
