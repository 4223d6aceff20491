package SelveVik;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
* RssResponseWriter takes a Feed Object and streams out an RSS Feed.
**/
public class RssResponseWriter implements FeedSink {
	private boolean headerWritten = false;
    public Attribute channel = null;
    public OutputStream output = null;
    private StringBuffer buffer = new StringBuffer();
	private Operation currentOperation = null;
	private XmlNamespaceDeclaration attributeWriter = new XmlNamespaceDeclaration();
	private Hashtable namespaces = new Hashtable();

	
	/**
	 * Writes nothing when sortInfo is null. Only keys of the form prefix:name whose prefix
	 * resolves become ls:sort entries; other keys are skipped.
	 */
	private void writeListInfo(Attribute sortInfo) {
		if (sortInfo == null) return;

		buffer.append("<ls:treatAs>list</ls:treatAs>\n");
        buffer.append("<ls:listinfo>\n");
		Vector fields = sortInfo.getKeys("*");
		for (int i = 0; i < fields.size(); i++) { 
			String field = (String) fields.elementAt(i);
			int pos = field.indexOf(':');
			if (pos != -1) {
				String prefix = sortInfo.resolvePrefix(field.substring(0,pos));
				if (prefix != null) {
					String labelName = field.substring(pos + 1);
					buffer.append("<ls:sort ns=\""+ prefix +"\" label=\""+ labelName +"\" RSBCXMLElement=\""+ labelName +"\"/>\n");
				}				
			}
		}
        buffer.append("</ls:listinfo>\n");
	}

	/**
	 * Sets headerWritten first, then opens the rss and channel elements. The namespaces table
	 * records every prefix already declared, so later declarations and row builders do not declare
	 * it again.
	 */
	private void writeHeader(Context context, Attribute sortInfo) throws CodedException2 {
		headerWritten = true;
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        buffer.append("<rss version=\"2.0\" ");
		buffer.append("xmlns:rsb=\"http://www.feedhub.example/ns?FeedOps/v2/\" ");
        buffer.append("xmlns:ls=\"http://www.microsoft.com/schemas/rss/core/2005\" ");
        buffer.append("xmlns:dc=\"http://purl.org/dc/elements/1.1/\" ");
		namespaces.put("rsb", "xmlns:rsb=\"http://www.feedhub.example/ns?FeedOps/v2/\"");
        buffer.append("xmlns:x=\"http://www.feedhub.example/ns?FeedOps/v2/anonymous/\" ");
		namespaces.put("x", "xmlns:x=\"http://www.feedhub.example/ns?FeedOps/v2/anonymous/\"");
		namespaces.put("ls", "xmlns:ls=\"http://www.microsoft.com/schemas/rss/core/2005");
		namespaces.put("dc", "xmlns:dc=\"http://purl.org/dc/elements/1.1/\"");
		// An explicitly set channel wins over the context's root item.
		if (context != null && channel == null) {
			channel = context.getRootItem();
		}
		if (channel != null) {
			channel.setAttribute("rss:generator",NameUtil.escapeXml("FeedHub - http://www.feedhub.example"));
			HashMap channalAttrs = channel.getAttributes();
			Enumeration it = NameUtil.keysOf(channalAttrs);
			while (it.hasMoreElements()) {
				String key = (String) it.nextElement();
				String uri = (String) channalAttrs.get(key);
				// Each channel attribute key is declared as a prefix. It is appended only when the
				// prefix is not yet in the namespaces table, which avoids duplicate xmlns
				// attributes on the rss element.
				attributeWriter.declarePrefix(key,uri);
				if (namespaces.get(key) == null) {
					namespaces.put(key, attributeWriter.declaration);
					buffer.append(" "+ attributeWriter.declaration);
				}
			}
			buffer.append(NameUtil.declareNamespaces(channel,namespaces,false));
		}
        if (sortInfo != null) {
            buffer.append(NameUtil.declareNamespaces(sortInfo,namespaces,false));
        }
		buffer.append(">");
        buffer.append("<channel>\n");
        // The rss:treatas value is cleared after use, so it is not written again as a channel
        // element by the builder below.
        if (channel != null && channel.getAttribute("rss:treatas",false) != null) {
            if (channel.getValue("rss:treatas",false).equals("list")) {        
				// an rss:treatas on the channel decides whether the list info is written.
				writeListInfo(sortInfo);
			}
            channel.setAttributeValue("rss:treatas",(String) null);
        } else {
            // otherwise write list info for objects in this resource.
            writeListInfo(sortInfo);
        }
		
		if (currentOperation != null) {
            buffer.append(currentOperation.toInfoXml());
        }
		
		// With no channel the header still carries a generator element, so the channel is never
		// left without one.
		if (channel != null) {
			AtomFeedBuilder builder = new AtomFeedBuilder(namespaces,true, channel);
			builder.addDefaultId = false;
			buffer.append(builder.toXml());
		} else {
			// always write the generator element even if there was no item etc
	        buffer.append("<generator>" + NameUtil.escapeXml("FeedHub - http://www.feedhub.example") + "</generator>");
		}

	}

    /**
    * Add a row to the RSS Listing.
    * @param row The row to write out.
    **/
    @Override
    public void visit(Context context,Attribute row) throws CodedException2 {
		// The first row also supplies the sort info for the header, so list info comes from the
		// first row's attributes.
		if (!headerWritten) {
            writeHeader(context, row);
			headerWritten = true;
        }

		AtomFeedBuilder atomFeedBuilder = new AtomFeedBuilder(namespaces,false, row);
		
		// rows get no default id when the context option is off
		if ( context != null && !context.options.enabled ) {
			atomFeedBuilder.addDefaultId = false;
		}
		buffer.append(atomFeedBuilder.toXml());
		// Every row is flushed as soon as it is built; the buffer never holds more than one row
		// after the header.
		flushBuffer(context);
	}
    
    /**
    * The end of the stream.  Terminate the channel and write out the closing </rss> element.	
    **/
    public void end(Context context) throws CodedException2 {
        // An empty feed still gets a full header before the closing tags, so the output is always
        // a complete rss document.
        if (!headerWritten) {
            writeHeader(context, null);
			headerWritten = true;
        }
        buffer.append("</channel>\n");
		buffer.append("</rss>\n");
		flushBuffer(context);
    }

    /**
    * Write the contents of the buffer to the response and empty the buffer.
    **/
    private void flushBuffer(Context context) throws CodedException2 {
        try {
            OutputStream responseStream = null;
			if (output != null) {
				responseStream = output;
			}
            // The whole buffer is encoded as UTF-8, matching the encoding declared in the header.
            byte[] bytes = Base64Codec.stringToUtf8Bytes(buffer.toString());
			if (responseStream == null && context != null && context.stream != null) {
				responseStream = context.stream;
			}
			if (responseStream != null) {
				// write to the http output stream
				responseStream.write(bytes);
				responseStream.flush();
			}
			buffer = new StringBuffer();
        } catch (Exception e) {
            throw new CodedException2("rsb:rss_repsonse","Unable to write RSS to the response." + "The write failed because of the following error." + ExceptionUtils.messageOf(e));
        }
    }
    
    /**
    * Write an error to the feed, writing an error header first if no header was written yet.
    * @param context The context of the request.
    * @param e The error that occurred.
    **/
    public void writeError(Context context,CodedException2  e) throws CodedException2 {
		// Concatenating with an empty string turns a null message into the text "null" instead of
		// failing.
		String message = ""+ e.getMessage();
        if (!headerWritten) {
			// statusCode is always 0 here, so the reportStatus branch below never runs.
			int statusCode = 0; 
            SessionContext config = ThreadContext.current();
            if (config != null && statusCode != 0) {
                try {
                    config.getEvaluator().reportStatus(501,message);
                } catch (Exception ex) {}
            }

			if (context != null && channel == null) {
				channel = context.getRootItem();
			}

			// The error title and description are set on the channel only when a channel is
			// available.
			if (channel != null) {
				channel.putAttribute("rss:title","Error: " + message);
	            channel.putAttribute("rss:description","Error Code: "+e.getErrorCode() + " -- Error Description: "+ message);
			}
             
			// write a error header with a description
			writeHeader(context, null);
			headerWritten = true;
		}		

        // write error strings to the stream
		buffer.append("<rsb:ecode>"+ NameUtil.escapeXml(e.getErrorCode()) +"</rsb:ecode>");
        buffer.append("<rsb:emessage>"+ NameUtil.escapeXml(message) +"</rsb:emessage>");
        flushBuffer(context);
    }
    
    /**
    * Bind a feed to the operation.
    **/
    @Override
    public void visitNode(Context context) throws CodedException2 {
        // The channel falls back to the context root item, as in writeHeader.
        if (channel == null) {
			channel = context.getRootItem();
		}
        // An operation on the stack takes priority; otherwise the channel's _opname value is
        // looked up by name.
        if (context.options.stack.size() > 0) {
            // use the operation on top of the stack.
            OperationRef pe = (OperationRef) context.options.stack.peek();
            if (pe != null) {
                currentOperation = pe.getScript();
            }
        } else {
            String operationId = channel.getValue("_opname",false);
            // this is the operation id, so look it up by name
            if (operationId != null) {
                currentOperation = (Operation) context.options.operationsByName.get(operationId);
            }
        }
    }
}
