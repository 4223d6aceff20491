/*
 * Builds the equality test of an if-tag from an XML element. Attribute names are matched
 * case-insensitively, attr, item and value are parsed as FormatParser expressions, and any other
 * attribute name is rejected. The case attribute picks between a case-sensitive and a
 * case-insensitive operator, and attr and value are both required.
 */
package SelveVik;

import java.util.Enumeration;

class EqualsCondition extends IfTag
{
  static final PrefixedNames EQUALS_KEYWORDS = new PrefixedNames("equals", "rsb:equals", "api:equals", "arc:equals", "equal");
  private String conditionName = null;
  
  public EqualsCondition(XmlElement element)
    throws ContextualException
  {
    this.element = element;
    // The resolved tag name is used in every error message and returned by getTagName.
    conditionName = EQUALS_KEYWORDS.resolveForRequest(element);
    elseHandler = null;
    String caseSensitive = null;
    int attributes = 0;
    Enumeration enumeration = this.element.attributes.elements();
    while (enumeration.hasMoreElements())
    {
      XmlAttribute attribute = (XmlAttribute)enumeration.nextElement();
      String attributeName = attribute.getName();
      String attributeValue = attribute.getValue();
      // Each branch stores one attribute, so a repeated attribute keeps the last value seen.
      if (attributeName.equalsIgnoreCase("attr"))
        attr = new FormatParser(attributeValue, this.element);
      else if (attributeName.equalsIgnoreCase("action"))
        action = attributeValue;
      else if (attributeName.equalsIgnoreCase("item"))
      {
         item = new FormatParser(attributeValue, this.element);
      }
      else if (attributeName.equalsIgnoreCase("value"))
         value = new FormatParser(attributeValue, this.element);
      else if (attributeName.equalsIgnoreCase("case"))
         caseSensitive = attributeValue;
      else
        throw new ContextualException(conditionName, new StringBuilder().append("Unknown attribute ").append(attributeName).append(".").toString(), this.element);
      attributes++;
    }
    operator = "equals";
    // Only "ignore" or "insensitive", in any letter case, switch to "equalsignorecase"; an absent
    // or other case value keeps "equals".
    if ((caseSensitive != null) && ((caseSensitive.equalsIgnoreCase("ignore")) || (caseSensitive.equalsIgnoreCase("insensitive"))))
    {
      operator = "equalsignorecase";
    }
    // Checked after the loop, so attribute order does not matter; an element without attr or
    // without value fails here.
    if ((attr == null) || (value == null))
      throw new ContextualException(conditionName, new StringBuilder().append("Attribute 'attr' and 'value' must be specified for ").append(conditionName).append(".").toString(), this.element);
  }
  
  @Override
  public String getTagName()
  {
    return conditionName;
  }
}
