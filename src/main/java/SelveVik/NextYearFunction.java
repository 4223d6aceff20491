/*
 * Row source named NEXT_YEAR whose bounds are midnight on January 1 of next year and midnight on
 * January 1 of the year after, each formatted by the cursor. During year Y the range runs from the
 * start of Y+1 to the start of Y+2.
 */
package SelveVik;

class NextYearFunction extends AbstractRowSource
{
    public NextYearFunction ( LiteralContext cursor )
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
        DateTime date = new DateTime ( );

        date.addYears ( 1 );

        date = new DateTime( date.getYear ( ), 1, 1, 0, 0, 0 );

        return new NamedValueRef ( ValueType.DATETIME, cursor.formatDate( date ) );
    }
    @Override
    public NamedValueRef getMaxValue ( )
    {
        DateTime date = new DateTime ( );

        date.addYears ( 2 );

        date = new DateTime( date.getYear ( ), 1, 1, 0, 0, 0 );

        return new NamedValueRef ( ValueType.DATETIME, cursor.formatDate( date ) );
    }
}
