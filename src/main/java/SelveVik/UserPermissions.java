package SelveVik;

/**
 * What the data model panel offers for the current connection: the user defined views tab, and
 * defining new tables and views.
 */
class UserPermissions {
    public boolean canUseViews;
    public boolean canDefineTable;
    public boolean canDefineView;
}
