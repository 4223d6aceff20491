/*
 * Adapts an Attribute to the ResultRow interface, passing reads and writes through to the wrapped
 * item. Writes throw ReadOnlyItemException unless the wrapper was made writable, and names without
 * a colon get the namespace prefix once setNamespace has set one. The returnAll flag is handed to
 * every name and value lookup, and toString renders the names and values as an HTML table.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class RssItemWrapper implements ResultRow {
    private String namespace=null;
    private String namespacePrefix=null;
    private Attribute item;

    private boolean writable=false;
    private boolean returnAll=true;

    public RssItemWrapper(Attribute v)
    {
        item = v;
    }
    
    public RssItemWrapper(Attribute v, boolean writeable)
    {
        item = v;
        writable = writeable;
    }
    
    public void setReturnAll(boolean returnAll){
        this.returnAll=returnAll;
    }

    public boolean isReturnAll(){
        return returnAll;
    }
    
    @Override
    public void setValue(String aName,String aValue) throws CodedException2{
        if (!writable) throw new ReadOnlyItemException();
        
        // The prefix is applied only to unqualified names: with namespace "ex", "title" becomes
        // "ex:title" while "dc:title" is kept as it is.
        if (namespace!=null&&aName.indexOf(':')==-1) aName=namespacePrefix+aName;
        
        item.storeAttribute(aName,aValue);
    }
       
    public void removeValue(String aName) throws CodedException2{
        if (!writable) throw new ReadOnlyItemException();
        
        item.removeAttribute(aName);
    }
    
    @Override
    public void copyFrom(ResultRow aRow) throws CodedException2 {
        Attribute newItem=null;

        if (!writable) throw new ReadOnlyItemException();

        if (aRow instanceof RssItemWrapper){
            newItem=((RssItemWrapper)aRow).getItem();
            if ((newItem.isItem()^aRow.isEnabled())){
                throw new CodedException2("rsb:item","You can only copy from similar items.");
            }
            // For items, the map and child vector are set from the source's, and the source's
            // children are then appended when the two child lists are different objects; other
            // nodes are merged instead.
            if (newItem.isItem()){
                item.setMap(newItem.getMap());
                item.setChildVector(newItem.getChildVector());

                ArrayList children1=item.getChildren();
                ArrayList children2=newItem.getChildren();
                // The index loop reads size() on every pass, so appending a list to itself would
                // grow it forever; the identity check prevents that.
                if (children1!=children2){
                    for (int i=0;i<children2.size();i++){
                        children1.add((Attribute)children2.get(i));
                    }
                }
            }
            else {
                item.merge(newItem,true);
            }
        }
        else throw new CodedException2("rsb:item","The item specified to copy the values from is not an RSSBus item.");
    }
    
    @Override
    public String getValue(String aName) throws CodedException2{
        return item.getValue(aName,returnAll);
    }

    @Override
    public String getValueWithDefault(String aName,int index) throws CodedException2 {
        // The caller's index is zero-based while getIndexedValue is given index+1, so index 0 asks
        // for the first value.
        return item.getIndexedValue(aName,returnAll,index+1);
    }

    
    @Override
    public String getNameAt(int index) throws CodedException2 {
        return item.getItemValue(index);
    }
    
    /**
     * The result is the number of values stored under the name, not a parsed number; toString uses
     * it as the loop bound for each field.
     */
    @Override
    public int getIntValue(String aName) throws CodedException2{
        return item.countValues(aName,returnAll);
    }  
    
    public Attribute getItem(){
        return item;
    }
    
    public boolean isWritable(){
        return writable;
    }
    
    @Override
    public String[] getNames(){
        return getValues(null);
    }
    
    @Override
    public String [] getValues(String aPrefix){
        String [] names;
        
        Vector namesVector=item.getNames(aPrefix,returnAll);
        names = new String[namesVector.size()];

        for (int i=0;i<namesVector.size();i++){
            names[i]=(String)namesVector.elementAt(i);
        }
        
        return names;
    }

    @Override
    public void putValue(String aName,String aValue) throws CodedException2{
        if (!writable) throw new ReadOnlyItemException();
        
        if (namespace!=null&&aName.indexOf(':')==-1) aName=namespacePrefix+aName;
        
        item.setAttributeValue(aName,aValue);
    }
    
    @Override
    public void setValueAt(String aField,String aValue,int index) throws CodedException2 {
            if (!writable) throw new ReadOnlyItemException();
        
            if (namespace!=null&&aField.indexOf(':')==-1) aField=namespacePrefix+aField;
        
            // Items set the indexed value directly; other nodes store it under a numbered name, so
            // index 0 of "price" is written as "price#1".
            if (item.isItem())
                item.setAttributeIndexed(aField,aValue,index);
            else
                item.setAttributeValue(aField+"#"+(index+1),aValue);
    }
    
    public void setNamespace(String aValue) {
        // A null value leaves any earlier namespace in place; otherwise the namespace and its
        // colon-terminated prefix are set together.
        if (aValue!=null){
            namespace=aValue;namespacePrefix=aValue+":";
        }
    }
    
    public void setWritable(boolean aValue){
        writable=aValue;
    } 

    @Override
    public String toString(){
        String fields[]=getNames();
        String html="<table>";
        // A field with several values is listed once per value with a #n suffix, so a count of 2
        // for "tag" gives rows "tag#1" and "tag#2", while a single value keeps the bare name; an
        // exception for one field is swallowed so the others still print.
        for (int i=0;i<fields.length;i++){
            try {
                int count=getIntValue(fields[i]);
                for (int k=0;k<count;k++){
                    String field=fields[i];
                    if (count>1) field=field+"#"+(k+1);
                    String value=getValueWithDefault(fields[i],k);
                    html+="<tr>";
                    html+="<td>"+field+"</td>";
                    html+="<td>"+value+"</td>";
                    html+="</tr>";
                }
            } catch (Exception ignore){}
        }
        html+="</table>";
        return html;
    }

    @Override
    public void setEnabled(boolean status){
            // The enabled state is the wrapped attribute's item flag, the same flag copyFrom
            // tests.
            item.setItem(status);
    }
    @Override
    public boolean isEnabled(){return item.isItem();}

    @Override
    public HashMap toMap() throws CodedException2 {
            return item.getMap();
    }

    @Override
    public void fromMap(HashMap attributeMap) throws CodedException2 {
            item.setMap(attributeMap);
    }

    public Vector getChildVector() throws CodedException2 {
            return item.getChildVector();
    }

    // The values of a row kept by position and its map from column name to position.
    public Vector getValues() throws CodedException2 {
            return getChildVector();
    }

    public boolean hasKeyMap() throws CodedException2 {
            return hasIndexMap();
    }

    public HashMap getKeyMap() throws CodedException2 {
            return getIndexMap();
    }

    @Override
    public void fromList(Vector children) throws CodedException2 {
        item.setChildVector(children);
    }
}
