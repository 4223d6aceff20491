/*
 * Derives query engine settings once, in the constructor, from a DatabaseMetaDataImpl: a
 * case-sensitivity flag, a default column size, value accessors over the server and client
 * converters, and a metadata callback. The overrides only return these fields, except getFormat,
 * which asks the settings for its value converter on each call.
 */
package SelveVik;

public class QueryEngineSettings extends FunctionCallContext
{

    private final ConvertingValueAccessor rowSource;
    private final ConvertingValueAccessor columnSource;
    private final Callback2 metadata;
    private final boolean caseSensitive;
    private final DatabaseMetaDataImpl settings;
    private final int defaultColumnSize;

    public QueryEngineSettings(DatabaseMetaDataImpl settings)
    {
        this.settings = settings;
        // Case sensitivity is on only when QueryEngineMode equals CaseSensitive ignoring case; any
        // other value turns it off.
        if (StringUtil.equalsIgnoreCase(this.settings.getSetting("QueryEngineMode"),
                                "CaseSensitive"))
        {
            caseSensitive = true;
        }
        else
        {
            caseSensitive = false;
        }
        // Only the first entry of the array that columnSizes returns is kept.
        this.defaultColumnSize = SchemaTypeUtils.columnSizes(this.settings,
                                                              12,
                                                              null,
                                                              null,
                                                              false)[0];

        // The server converter feeds the right-hand source and the client converter the left-hand source; the
        // metadata also uses the client converter (as SqlContext).
        columnSource = new ConvertingValueAccessor(settings.serverConverter());
        rowSource = new ConvertingValueAccessor(settings.clientConverter());
        metadata = new DefaultMetadata(settings.clientConverter());

    }

    @Override
    public boolean isEnabled()
    {
        return this.caseSensitive;
    }

    @Override
    public Object getValue(String id) throws Exception
    {
        // defaultcolumnsize is matched ignoring case; every other id goes to the superclass.
        if (StringUtil.equalsIgnoreCase("defaultcolumnsize", id))
            return this.defaultColumnSize;

        return super.getValue(id);
    }

    @Override
    public ConnectionView getBindings()
    {
        return this.settings;
    }

    @Override
    public Callback2 getSourceInfo()
    {
        return this.metadata;
    }

    @Override
    public ValueAccessor getLeftInfo()
    {
        return this.rowSource;
    }

    @Override
    public ValueAccessor getRightInfo()
    {
        return this.columnSource;
    }

    @Override
    public SqlTypeConverter getFormat()
    {
        return this.settings.getValueConverter();
    }

}
