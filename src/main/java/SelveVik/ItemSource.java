package SelveVik;

import java.util.List;

/**
 * Abstract interface to something that can supply a list of items.
 */
public interface ItemSource {
    /**
     * The list holds SqlErrorInfo entries.
     */
    List<SqlErrorInfo> getWarnings();

    void clearWarnings();
}
