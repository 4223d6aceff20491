/*
 * Writes records as a JSONP callback call. visitNode marks the settings as jsonp, runs the base
 * setup, reads the chosen columns and opens the callback with a data array. Each later visit
 * appends one record as a JSON array of string values. The column list is shared state that grows
 * as records arrive when the wildcard column is selected, so visitNode must run before the first
 * visit.
 */
package SelveVik;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes feed values as a JSON Array formatted string
 */
public class JsonpRecordWriter extends JsonRecordWriter implements FeedSink {
	public Attribute fieldFilter = null;
	
	/** If we'll grab everything */
	private boolean includeAll = false;
	
	private Vector fieldNames = new Vector();
	
	private Hashtable fieldLabels = new Hashtable();
	
	/**
	 * Cleared after the first record so every later record is preceded by a comma.
	 */
	private boolean first = true;
	
	@Override
    public void visit(Context context, Attribute fields) throws CodedException2 {
	    if(!first)
	        output.append(",");
	    output.append("[");
	   
        // With the wildcard, each record's field names not seen before are appended, so later
        // records may carry more values than earlier ones.
        if(includeAll){
            Vector nfields = fields.getFieldNames((String)null, false);
            for(int x=0; x<nfields.size(); x++){
                if(!fieldNames.contains(nfields.get(x))){
                    fieldNames.add(nfields.get(x));
                }
            }
        }
        
        boolean nf = true;
        for(int x=0; x<fieldNames.size(); x++){
            // A non-empty selection map without the wildcard drops columns it does not name.
            if(selectMap.size() > 0 &&
                    !selectMap.containsKey(fieldNames.get(x)) &&
                    !selectMap.containsKey("*")){
                continue;
            }
            if(!nf)
                output.append(",");
            else nf = false;
            output.append("\"");
            output.append(this.escapeJson(fields.getFieldValue((String)fieldNames.get(x))));
            output.append("\"");
        }
        output.append("]");
        first = false;
        loadColumnInfo(context);
    }
    
    @Override
    public void visitNode(Context context) throws CodedException2 {
        context.getSettings().setValue("jsonp", "true");
        super.visitNode(context);
        
        // Start the callback
        loadFieldNames();
        output.append(callbackName(context.getSettings().title));
        output.append("({\"data\":[");
    }
    
    /**
     * Reduces the callback to the characters of a (possibly dotted) script identifier
     */
    private static String callbackName(String name) {
        if (name == null)
            return null;
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Any other character is dropped, so a title such as my-cb() becomes mycb.
            if (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.')
                sb.append(c);
        }
        return sb.toString();
    }
    
    /**
     * Loads the filtered names, if any, from the filter
     */
    private void loadFieldNames(){
        if(columnMap == null)
            return;
        // Hashtable keys come in no set order, so named columns appear in whatever order the
        // enumeration gives.
        Enumeration filtEnum = columnMap.keys();
        while(filtEnum.hasMoreElements()){
            String key = filtEnum.nextElement().toString();
            if(key.equals("*")){
                this.includeAll = true;
            } else {
                this.fieldNames.add(key);
                ODataColumnSupport.ColumnInfo ci = (ODataColumnSupport.ColumnInfo)columnMap.get(key);
                if(!StringUtil.isEmpty(ci.columnName))
                    this.fieldLabels.put(key, ci.columnName);
            }
        }
    }	

}
