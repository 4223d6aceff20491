/*
 * SQLException whose shorter constructors default the vendor code to 0 and the SQLState to
 * "HY000", each passing down to the three-argument form.
 */
package SelveVik;

import java.sql.SQLException;

public class SqlAnywhereException extends SQLException
{

    public SqlAnywhereException(String reason)
    {
        this(reason, 0);
    }

    public SqlAnywhereException(String reason, int vendorCode)
    {
        this(reason, "HY000", vendorCode);
    }

    public SqlAnywhereException(String reason, String SQLstate, int vendorCode)
    {
        super(reason, SQLstate, vendorCode);
    }
}
