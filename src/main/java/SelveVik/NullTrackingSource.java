package SelveVik;

import java.sql.SQLException;

public interface NullTrackingSource
{
        
        /**
         * Reports whether the last value read was SQL NULL; a SQLException passes through to the caller.
         */
        boolean wasNull() throws SQLException;
       
}
