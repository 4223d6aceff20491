package SelveVik;

import java.util.List;

public interface ResultProvider
{
    void setActive(boolean active);

    void reset6();

    List<ResultRow> listItems()
        throws Exception;
}
