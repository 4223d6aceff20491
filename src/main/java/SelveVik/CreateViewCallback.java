package SelveVik;

/**
 * Callback receiving each produced record.
 */
interface CreateViewCallback
{
    void accept(CreateViewRequest record);
}
