/*
 * Builds a WSDL 1.1 document as one string for a single SOAP document/literal operation. toWsdl
 * writes the root definitions element, then a schema with request and response elements, two
 * messages, a port type, a binding and a service, in that order. The pieces refer to each other by
 * names built from the service name plus fixed suffixes (PortType, Binding, Response, Item), so a
 * suffix changed in one place must change wherever it is referenced. The service name comes from
 * the current request context, and the schema shape depends on the operation's fields and the
 * request's wildcard values.
 */
package SelveVik;

import java.util.Vector;

public class WsdlGenerator {
	/**
	 * Falls back to a fixed default when there is no thread context or any step throws. Otherwise
	 * it takes the file name from the path of a ParsedUri built on getEscapeChar() and cuts it at
	 * the first dot, e.g. report.v2.page becomes report; a name starting with a dot stays whole
	 * because pos must be above 0.
	 */
	static String getServiceName() {
		String fileName = "ZxCall";
		if	(ThreadContext.current() != null) 
		{
			ScriptHostRequest si = ThreadContext.current().getParser();
			try 
			{
				ParsedUri pn = new ParsedUri(si.getEscapeChar());
				fileName = NameUtil.getFileName(pn.getPath());
				int pos = fileName.indexOf('.');
				if (pos > 0 ) {
					fileName = fileName.substring(0, pos);
				}
			} catch(Exception ex) {
				// Eat it
				fileName = "ZxCall";
			}
		}
		return fileName;
	}
	
	public String toWsdl(final Operation op, Attribute request) 
	{
		// The same namespace string is also written in appendSchema and appendBinding; the tns:
		// references resolve only while all three copies match.
		final String         ns = "http://www.zentrix.example/ns?ZxOps/v2/anonymous/";
		final StringBuffer	 sb = new StringBuffer();
		final String	  reqUrl = getSessionPrefix();
		final String		name = getServiceName();
		// The request element uses the bare service name and the response element adds Response;
		// the messages below reference these element names.
		final String   callName = name;
		final String respStName = name + "Response";
		
		sb.append("<definitions name='Zentrix' ")
		  .append("targetNamespace='").append(ns).append("' ")
		  .append("xmlns:tns='").append(ns).append("' ")
		  .append("xmlns:soap='").append("http://schemas.xmlsoap.org/wsdl/soap/").append("' ")
		  .append("xmlns='").append("http://schemas.xmlsoap.org/wsdl/").append("'>\r\n");
		sb.append("<types>\r\n");
		this.appendSchema(sb, callName, respStName, op.inputs, op.outputs, request);
		sb.append("</types>\r\n");
		this.appendMessage(sb, "soapReq", "tns:" + callName);
		this.appendMessage(sb, "soapResp", "tns:" + respStName);
		this.appendPortType(sb, name, "soapReq", "soapResp");
		this.appendBinding(sb, name);
		// The address is the server URL from NameUtil with ?@soap= appended, and op.title becomes
		// the service documentation.
		this.appendService(sb, name, op.title, reqUrl + "?@soap=" );
		sb.append("</definitions>");
		return sb.toString();
	}
	
	private String getSessionPrefix() {	
		return NameUtil.getServerUrl();
	}
	
	/**
	 * True when the request holds more than one value under *; appendSchema then keeps only fields
	 * that appear in the request.
	 */
	private boolean hasMultipleWildcards(Attribute request) 
	{
		return (request.getValues("*").size() > 1);
	}
	
	/**
	 * The port type is referenced as name + PortType, and the port below refers to this binding as
	 * name + Binding; soapAction is the namespace plus # and the name.
	 */
	private void appendBinding(final StringBuffer 	 sb, 
	                           final String 		name
	                          ) {
	    sb.append("<binding name='").append(name).append("Binding' ")
	      .append("type='").append("tns").append(':').append(name).append("PortType'>\r\n")
	 	  .append("<soap:binding transport='").append("http://schemas.xmlsoap.org/soap/http").append("'/>\r\n")
	 	  .append("<operation name='").append(name).append("'>\r\n")
	 	  .append("<soap:operation style='document' soapAction='").append("http://www.zentrix.example/ns?ZxOps/v2/anonymous/").append('#').append(name).append("'/>\r\n")
	 	  .append("<input>").append("<soap:body use='literal'/>").append("</input>\r\n")
		  .append("<output>").append("<soap:body use='literal'/>").append("</output>\r\n") 
	 	  .append("</operation>\r\n")
	 	  .append("</binding>\r\n");	
	}
	
	/**
	 * Each message has one part named parameters pointing at a schema element, the shape
	 * document/literal style uses.
	 */
	private void appendMessage(final StringBuffer sb, 
	                           final String       name, 
	                           final String    element
	                          ) {
	    sb.append("<message name='").append(name).append("'>\r\n")
	      .append("<part name='parameters' element='").append(element).append("'/>\r\n") 
		  .append("</message>\r\n");	    
	}
	
	/**
	 * Declares the one operation with the two messages, prefixed with tns so they resolve in the
	 * target namespace.
	 */
	private void appendPortType(final StringBuffer       	sb,
	                            final String 			name,
	                            final String       inputMsg,
	                            final String      outputMsg
	                           ) {
	    sb.append("<portType name='").append(name).append("PortType'>\r\n")
	     .append("<operation name='").append(name).append("'>\r\n")
	     .append("<input message='").append("tns").append(':').append(inputMsg).append("'/>\r\n")
	     .append("<output message='").append("tns").append(':').append(outputMsg).append("'/>\r\n") 
	     .append("</operation>\r\n")
	     .append("</portType>\r\n");	    
	}
	
	private void appendSchema(final StringBuffer	     sb, 
	                          final String            name,
		                      final String typeName,
	                          final Vector inputFields, 
	                          final Vector outputFields,
	                          final Attribute request) 
	{
	    // With several wildcard values, fields whose request count is zero or whose count lookup
	    // throws are left out of both the item type and the request element; otherwise every field
	    // is written.
	    final boolean multi = hasMultipleWildcards(request);
		sb.append("<schema targetNamespace='").append("http://www.zentrix.example/ns?ZxOps/v2/anonymous/").append("' ")
		  .append("xmlns='").append("http://www.w3.org/2001/XMLSchema").append("' ")
		  .append("elementFormDefault='qualified'>\r\n");

		// check to see if we have an item attributes field
		boolean hasItemFields = false;
		// Any output field named * switches the response items to the generic attribute-list types
		// instead of one element per field.
		for (int i=0; i<outputFields.size(); i++) {
			FieldDef fd = (FieldDef) outputFields.get(i);
			if (fd.name.equals("*")) {
				hasItemFields = true;
			}
		}
		if (hasItemFields) 
		{
			sb.append("<complexType name='ZxAttr'>\r\n")			    
			  .append("<sequence>\r\n")														   
			  .append("<element name='Name' type='string' />\r\n")
			  .append("<element name='Value' type='string' minOccurs='0' maxOccurs='unbounded' />\r\n")
			  .append("</sequence>\r\n")
			  .append("</complexType>\r\n")
		      .append("<complexType name='ZxItem'>\r\n")			    
		      .append("<sequence>\r\n")														   
		      .append("<element name='Attr' type='tns:ZxAttr' minOccurs='0' maxOccurs='unbounded' />\r\n")
			  .append("</sequence>\r\n")
			  .append("</complexType>\r\n");
		} else 
		{
			sb.append("<complexType name='" + typeName + "Item'>\r\n")
			  .append("<sequence>\r\n");
			for (int i=0; i<outputFields.size(); i++) 
			{
				FieldDef fd = (FieldDef) outputFields.get(i);
				String elemName = fd.name;
				int    elCount = 0;
				try {
				    elCount = request.getCount(elemName);
				} catch(Exception ex) {
					// Eat it
				}
				if (!multi || elCount > 0)
				{				    
					String maxOccurs = "1";
					// A # after the first character marks a repeating field: the last character is
					// dropped and maxOccurs becomes unbounded, e.g. Tag# becomes Tag.
					if (elemName.indexOf('#') > 0)
					{
						elemName = elemName.substring(0, elemName.length()-1);
						maxOccurs = "unbounded";
					}

					sb.append("<element name='" + elemName + "' type='" + getTypeName(fd) + "' minOccurs='0' maxOccurs='" + maxOccurs + "' />\r\n");
				}
			}
			sb.append("</sequence>\r\n");
			sb.append("</complexType>\r\n");
		}
	    
		sb.append("<element name='").append(name).append("'>\r\n")
		  .append("<complexType><sequence>\r\n");
		
		
		// Input fields form the request element's inline sequence under the same filtering and #
		// rules as the output fields, all optional through minOccurs 0.
		for (int i=0; i<inputFields.size(); i++) 
		{
			final FieldDef fd = (FieldDef) inputFields.get(i);
			String elemName = fd.name;
			int elCount = 0;
			try {
			    elCount = request.getCount(elemName);
			} catch(Exception ex) {
				// Eat it
			}
			if (!multi || elCount > 0) {
				String maxOccurs = "1";
				if (elemName.indexOf('#') > 0)
				{
					elemName = elemName.substring(0, elemName.length()-1);
					maxOccurs = "unbounded";
				}
				sb.append("<element name='" + elemName + "' "
						+ "type='" + getTypeName(fd) + "' "
						+ "minOccurs='0' "
						+ "maxOccurs='" + maxOccurs + "' />\r\n");
			}
		}
		sb.append("</sequence></complexType>\r\n");

		sb.append("</element>\r\n");
		// The response type is a sequence of optional, repeating Item elements typed as the
		// generic item or typeName + Item, and the global element of the same name lets the
		// response message refer to it.
		sb.append("<complexType name='").append(typeName).append("'><sequence>\r\n");
		if (hasItemFields)
		{
			sb.append("<element name='Item' type='tns:ZxItem' minOccurs='0' maxOccurs='unbounded'/>");
		} else {
			sb.append("<element name='Item' type='tns:" + typeName + "Item' minOccurs='0' maxOccurs='unbounded'/>");
		}
		sb.append("</sequence></complexType>\r\n");
		sb.append("<element name='").append(typeName).append("' type='tns:").append(typeName).append("' />\r\n");
		
		sb.append("</schema>\r\n");
	}
	
	private void appendService(final StringBuffer sb, 
	                           final String name, 
	                           final String documentation,
	                           final String stdUrl
	                           ) 
	{
	    // The port points at name + Binding and carries the SOAP address; documentation is
	    // inserted as given.
	    sb.append("<service name='").append(name).append("Service'>\r\n")
		  .append("<documentation>").append(documentation).append("</documentation>\r\n")
		  .append("<port name='").append(name).append("Port' binding='").append("tns").append(':').append(name).append("Binding'>\r\n")
		  .append("<soap:address location='").append(stdUrl).append("'/>\r\n")
		  .append("</port>\r\n")
		  .append("</service>\r\n");	    
	}
	
	/**
	 * An empty data type defaults to string, which resolves in the XML Schema namespace declared
	 * as the schema default; any other value is written as is and must name a type visible there.
	 */
	private String getTypeName(FieldDef fd) 
	{
		if (NameUtil.isEmpty(fd.dataType))
		{
			return "string";
		} else {
			return fd.dataType;
		}
	}
}
