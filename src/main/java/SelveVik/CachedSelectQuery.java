package SelveVik;

/**
 * A statement whose target is a "Name#CACHE" table; BulkRowsManager resolves that suffix to the
 * cache store, so it runs like any other virtual-table statement.
 */
class CachedSelectQuery extends TableSelectQuery {
}
