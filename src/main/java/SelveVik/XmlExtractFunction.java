package SelveVik;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * XML_EXTRACT(xml, xpath): the text of the first node the XPath selects, or null when it selects
 * none.
 */
public class XmlExtractFunction extends SqlFunction
{
  public XmlExtractFunction()
  {
    super("XML_EXTRACT", 12, 2, 2);
  }

  @Override
  public Object invoke(FunctionCallContext context, Object[] args) throws Exception
  {
    checkArgCount(args);
    if (isNullValue(args[0]) || isNullValue(args[1])) {
      return null;
    }
    String xml = calendar.asString(args[0], (String)null);
    String path = calendar.asString(args[1], (String)null);
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // The document comes from the data, so no DTDs or external entities are read.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Node doc = builder.parse(new InputSource(new StringReader(xml)));
      XPath xpath = XPathFactory.newInstance().newXPath();
      Node node = (Node)xpath.evaluate(path, doc, XPathConstants.NODE);
      return node == null ? null : node.getTextContent();
    }
    catch (Exception e)
    {
      throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("{0}  For xpath = {1}.", new Object[] { StringUtil.getMessage(e), path }), new Object[0]);
    }
  }
}
