package SelveVik;

import java.util.Vector;

/**
 * AtomXmlWriter writes result rows as Atom XML.
 */
public class AtomXmlWriter extends AbstractOdataWriter {
    protected boolean headerWritten = false;
    protected int itemCount = 0;

    public AtomXmlWriter() {
    }

    /**
     * Writes the header before the first row and flushes every 150 rows.
     */
    @Override
    public void visit(Context cx,Attribute r) throws CodedException2 {
        if(!headerWritten) {
            writeXmlHeader();
            headerWritten = true;
        }
        writeProperties(r);
        itemCount++;
        if(itemCount>150) {
            flush(cx);
            itemCount = 0;
        }
    }

    /**
     * Writes xml header data.
     */
    protected void writeXmlHeader() {
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        buffer.append("<"+feedTitle+" xmlns=\"http://www.w3.org/2005/Atom\" ");
        buffer.append("xmlns:m=\""+getMetadataNamespace()+"\" >\r\n");
    }

    /**
     * Writes row data.
     * @param rs the row to write.
     */
    protected void writeProperties(Attribute rs) throws CodedException2 {
        String type = "\""+containerName+"."+feedTitle+"Output\"";
        buffer.append(indentUnit+"<element m:type="+type+">\r\n");
        if(hasWildcardEntity(currentOperation)) {
            Vector fields = rs.getNames("*",false);
            int n=0;
            for(int i=0;i<fields.size();i++) {
                String ff=(String)fields.get(i);
                if(ff.endsWith("@type")) continue;
                String value = rs.getValue(ff);
                if(value!=null) {
                    buffer.append(indent2+"<"+ff+">");
                    buffer.append(escapeXmlText(value));
                    buffer.append("</"+ff+">\r\n");
                }
                else {
                    buffer.append(indent2+"<"+ff+" m:null=\"true\"/>\r\n");
                }
                n++;
            }
        }
        else {
            for(int i=0;i<currentOperation.outputs.size();i++) {
                String name = ((FieldDef)currentOperation.outputs.get(i)).name;
                String value = rs.getValue(name);
                if(value!=null) {
                    buffer.append(indent2+"<"+name+">");
                    buffer.append(escapeXmlText(value));
                    buffer.append("</"+name+">\r\n");
                }
                else {
                    buffer.append(indent2+"<"+name+" m:null=\"true\"/>\r\n");
                }
            }
        }
        buffer.append(indentUnit+"</element>\r\n");
    }

    /**
     * Escapes the five XML special characters, so values are safe both as text and inside quotes.
     */
    private static String escapeXmlText(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for(int i=0;i<s.length();i++) {
            char c = s.charAt(i);
            switch(c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
