/*
 * Returns the n-th smallest of the most frequent values in data, where n comes from args[0] and
 * defaults to 1. It counts occurrences in a Hashtable, keeps the keys whose count equals the
 * maximum, parses them as BigDecimal and sorts them in ascending order.
 */
package SelveVik;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

public class StatisticalMode  implements StringArrayFunction
    {
	public StatisticalMode(  )
    	{
    	}


    /**
     * Invoke the function with the specified arguments
     *
     * @param data
     *            An array of strings to work on.
     * @param args an array where args[0] contains the occurrence of the value wanted
     * @return the value of the function.
     */
    @Override
    public String invokeMerged( String[] data, String[] args )
    throws CodedException2
        {

        ArrayList counts = new ArrayList();
        int n = 1;

        if ( ( args != null ) && ( args.length > 0 ) )
            {
            // A value that does not parse, or one below 1, gives n = 1.
            n = StringUtil.parseInt( args[0], 1 );
            if ( n < 1 )
                n = 1;
            }

        Hashtable distinctdata = new Hashtable();

        int max = 0;
        for ( int i = 0; ( data != null ) && ( i < data.length ); i++ )
            {
            int x;

            if ( distinctdata.containsKey( data[i] ) )
                x = StringUtil.parseInt( distinctdata.get( data[i] ).toString(), 0 ) + 1;
            else
                x = 1;

            distinctdata.put( data[i], x );
            if ( x > max )
                max = x;
            }

        for ( Enumeration e = distinctdata.keys(); e.hasMoreElements(); )
            {
            String key = (String)e.nextElement();
            if ( max == StringUtil.toInt( distinctdata.get( key ).toString() ) )
                counts.add( key );
            }

        BigDecimal v[] = new BigDecimal[counts.size()];

        for ( int i = 0; i < counts.size(); i++ )
            v[i] = NumericUtils.parseBigDecimal( counts.get( i ).toString(), BigDecimal.ZERO );

        Arrays.sort( v );

        // If every value is distinct, there is no mode and the result is empty. For example, data
        // {"3","5","3","5","1"} has max count 2 and modes 3 and 5; n=2 returns the formatted 5,
        // and n=3 returns "".
        if ( ( distinctdata.size() != data.length ) && v.length >= n )
            return NumericUtils.formatBigDecimal( v[n - 1] );

        return "";
        }

}
