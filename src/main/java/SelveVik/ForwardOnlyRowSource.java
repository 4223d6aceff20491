/*
 * Wraps a delegate row cursor, passing navigation and size queries to it when it implements
 * Cursor3 or Sized and returning fixed fallbacks otherwise. It keeps its own column descriptors,
 * per-column converters and allowed type codes parsed from the ignoretypeerrors property at
 * construction. Subclasses must fill columns before calling buildConverters, which picks a date
 * converter for DATE, TIME and TIMESTAMP columns and a general value converter for the rest.
 */
package SelveVik;

import java.sql.Types;

public abstract class ForwardOnlyRowSource extends DelegatingHandler
implements Cursor3, Sized
{

    protected boolean closed = false;
    protected DatabaseMetaDataImpl properties;
    protected ConnectionLogger factory;
    protected ColumnDescriptor[] columns;
    protected AbstractColumnConverter[] converters;
    /**
     * A null array allows no type, an empty array allows every type, and otherwise only the listed
     * type codes are allowed.
     */
    protected int[] allowedTypes;
    protected boolean hideCustomerData;

    protected ForwardOnlyRowSource(DatabaseMetaDataImpl properties, ResultRowCursor resultCursor)
    {
        super(resultCursor);
        this.properties = properties;
        factory = properties.getLogger();
        hideCustomerData = this.properties.getBooleanProperty("HideCustomerDataInExceptions", false);

        // A parse failure is swallowed so construction still succeeds; allowedTypes then keeps
        // whatever setIgnoreTypes last assigned, which may be a partly filled array.
        try {
            setIgnoreTypes(properties.getProperty("ignoretypeerrors"));
        }
        catch (Exception e) {
        }
    }

    @Override
    public void close() throws Exception
    {
        // The local arrays are dropped before the delegate closes, so afterwards getColumnCount
        // falls back to the delegate's count.
        closed = true;
        columns = null;
        converters = null;
        allowedTypes = null;
        super.close();
    }

    @Override
    public ColumnDescriptor[] getColumns() throws Exception
    {
        return columns;
    }

    @Override
    public int getColumnCount() {
        if (columns != null) {
            return columns.length;
        }
        else {
            return super.getColumnCount();
        }
    }

    @Override
    public int size3()
    {
        // Returns 0 when the delegate is not Sized; the Cursor3 methods below follow the same
        // pattern, with 0 or false as the fallback.
        if (delegate instanceof Sized)
            return ((Sized) delegate).size3();
        else
            return 0;
    }

    @Override
    public int getRowCount() throws Exception
    {
        return delegate.getRowCount();
    }

    @Override
    public boolean moveToRow(int direction) throws Exception
    {
        if (delegate instanceof Cursor3)
            return ((Cursor3) delegate).moveToRow(direction);
        else
            return false;
    }

    @Override
    public int rowCount() throws Exception
    {
        if (delegate instanceof Cursor3)
            return ((Cursor3) delegate).rowCount();
        else
            return 0;
    }

    @Override
    public void advance(int direction) throws Exception
    {
        if (delegate instanceof Cursor3)
            ((Cursor3) delegate).advance(direction);
    }

    @Override
    public int remaining() throws Exception
    {
        if (delegate instanceof Cursor3)
            return ((Cursor3) delegate).remaining();
        else
            return 0;
    }

    @Override
    public boolean atEnd() throws Exception
    {
        if (delegate instanceof Cursor3)
            return ((Cursor3) delegate).atEnd();
        else
            return false;
    }

    @Override
    public boolean hasNext() throws Exception
    {
        if (delegate instanceof Cursor3)
            return ((Cursor3) delegate).hasNext();
        else
            return false;
    }

    @Override
    public boolean isClosed()
    {
        // Without a Cursor3 delegate, the local flag set by close is reported instead.
        if (delegate instanceof Cursor3)
            return ((Cursor3) delegate).isClosed();
        else
            return closed;
    }

    public void setIgnoreTypes(String ignoredTypes)
    {
        // Cleared first, so an empty string leaves no type allowed.
        allowedTypes = null;

        if (!StringUtil.isEmpty(ignoredTypes))
        {
            // For "INTEGER,*" the first entry is stored, then "*" replaces the whole array with an
            // empty one and stops.
            String[] types = StringUtil.split(ignoredTypes, ',');
            allowedTypes = new int[types.length];

            for (int i = 0; i < types.length; i++)
            {
                String typeName = types[i];

                // "*" selects every type, stored as an empty array
                if(typeName.equals("*"))
                {
                    allowedTypes = new int[0];
                    return;
                }

                allowedTypes[i] = SchemaTypeUtils.typeCodeFor(typeName);
            }
        }
    }

    /**
     * With allowedTypes {4, 12}, code 12 returns true and code 93 returns false.
     */
    protected boolean isAllowedType(int typeCode) {
        if (allowedTypes == null)
            return false;
        if (allowedTypes.length == 0)
            return true;
        for(int t : allowedTypes) {
            if(t == typeCode)
                return true;
        }
        return false;
    }

    protected void buildConverters() throws Exception
    {
        // The subclass must set columns first; converters[i] serves columns[i].
        int columnCount = columns.length;
        converters = new AbstractColumnConverter[columnCount];

        for (int i = 0; i < columnCount; i++) {
            ColumnDescriptor column = columns[i];

            switch (column.getDataType()) {
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    converters[i] = DateConverter.open(properties, column);
                    break;
                default:
                    converters[i] = ValueConverter.create(properties, column);
                    break;
            }
        }
    }

}
