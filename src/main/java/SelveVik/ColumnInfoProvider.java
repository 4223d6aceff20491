/*
 * Supplies one result column whose text comes from a channel keyed by the DDL column's name rather
 * than from the row cursor. isTyped returns false and getValue always returns null, so callers get
 * the text through getText. The descriptor reports the column name, the type code derived from the
 * definition's sqlType, and three size values computed by ColumnConverter from that type and the
 * declared length.
 */
package SelveVik;

class ColumnInfoProvider implements ColumnValueSource
{
    private int index;
    private Channel channel;
    private DdlColumnDefinition info;
    private String targetName;
    
    public ColumnInfoProvider(int index, Channel associatedMapping, DdlColumnDefinition columnInfo, String targetName) 
    {
        this.index = index;
        this.channel = associatedMapping;
        this.info = columnInfo;
        this.targetName = targetName;
    }
    
    @Override
    public boolean isTyped()
    {
        return false;
    }
    
    @Override
    public Object getValue(ResultRowCursor innerResults, int innerRow) throws Exception 
    {
        return null;
    }
    
    @Override
    public String getText(ResultRowCursor innerResults) throws Exception
    {
        // Ignores the cursor; the value read is the same for every row until the channel changes.
        return channel.getValue(info.name);
    }
    
    @Override
    public ColumnDescriptor getDescriptor() throws Exception
    {
        // sizes[0], sizes[1] and sizes[2] fill the descriptor's three size slots in order.
        int[] sizes = ColumnConverter.getColumnSizes(SchemaTypeUtils.typeCodeFor(info.sqlType), info.length, null);
        return new ResultColumnInfo(
            index, "", "", 
            "", "",
            info.name, info.name, 
            SchemaTypeUtils.typeCodeFor(info.sqlType), 
            0, sizes[0], sizes[1], 
            sizes[2], false, 
            false, false, 
            true, true, false, false, 
            null, 
            null, null
        );        
    }
    
}
