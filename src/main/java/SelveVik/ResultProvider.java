/*
 * Source of ResultRow lists that can be switched on or off and can have its results cleared.
 */
package SelveVik;

import java.util.List;

public interface ResultProvider
{
    void setActive(boolean active);

    void clearResults();

    List<ResultRow> listItems()
        throws Exception;
}
