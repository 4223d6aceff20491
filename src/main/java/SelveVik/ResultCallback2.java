package SelveVik;

/**
 * Callback receiving each produced record.
 */
interface ResultCallback2
{
    void accept(CreateViewRequest record);
}
