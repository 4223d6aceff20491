package SelveVik;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import org.xml.sax.InputSource;

/**
 * Flattens XML to text: the first parameter is an XPath expression, and the text of every node
 * it selects is returned, joined by the second parameter (default ",").
 */
public class XmlFlattener extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String xml, String[] params) throws CodedException2
	{
		if (params.length < 1)
			throw new FunctionException(StringUtil.getClassName(this), "You must set at least one parameter.");
		if (StringUtil.isEmpty(xml))
			return "";
		String separator = params.length > 1 && params[1] != null ? params[1] : ",";
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			// Documents are data: no DTDs or outside entities are read.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(params[0], doc, XPathConstants.NODESET);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < nodes.getLength(); i++)
			{
				if (i > 0)
					sb.append(separator);
				sb.append(nodes.item(i).getTextContent());
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			throw new FunctionException(StringUtil.getClassName(this), StringUtil.getMessage(e));
		}
	}
}
