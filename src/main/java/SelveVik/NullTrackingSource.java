package SelveVik;

import java.sql.SQLException;

public interface NullTrackingSource
{
        
        /**
         * Reports whether another row follows; a SQLException passes through to the caller.
         */
        boolean hasNextRow() throws SQLException;
       
}
