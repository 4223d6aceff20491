/*
 * Declares registering DataSourceConfig items and finding one by label.
 */
package SelveVik;

public interface ItemRegistry {
    void register(DataSourceConfig item);

    DataSourceConfig find(String label);
}
