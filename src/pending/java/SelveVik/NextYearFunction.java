package SelveVik;

/**
 * Range from January 1 of next year to January 1 of the year after, at midnight.
 */
class NextYearFunction extends AbstractRowSource
{
    public NextYearFunction ( RowCursor cursor )
    {
        super ( cursor );
    }
    @Override
    public String getName ( )
    {
        return "NEXT_YEAR";
    }
    @Override
    public NamedValueRef getMinValue ( )
    {
        ConnectionString date = new ConnectionString ( );

        // Only the year of the shifted date is kept, so the current month and day do not matter.
        date.addYears ( 1 );

        date = new ConnectionString( date.getYear ( ), 1, 1, 0, 0, 0 );

        return new NamedValueRef ( ValueType.DATETIME, this.cursor.L ( )
            .a ( date ) );
    }
    @Override
    public NamedValueRef getMaxValue ( )
    {
        ConnectionString date = new ConnectionString ( );

        date.addYears ( 2 );

        date = new ConnectionString( date.getYear ( ), 1, 1, 0, 0, 0 );

        return new NamedValueRef ( ValueType.DATETIME, this.cursor.L ( )
            .a ( date ) );
    }
}
